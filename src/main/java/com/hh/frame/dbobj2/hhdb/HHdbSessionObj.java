/*
 * Answers three questions about one named database object: whether it exists, what DDL text
 * recreates it, and a map of its catalog properties. Every catalog relation and function name is
 * built by placing the prefix in front of a suffix. The constructors fix the connection, schema,
 * name, kind and prefix, and they also record an id that the function, trigger and procedure
 * branches match against. exist, getCreateSql and getProp each branch on the object kind to a
 * per-kind query, and tables are handed to HHdbTable. Rows come back through SqlQueryUtil as
 * string lists or maps, and the DDL is assembled with string builders.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HHdbSessionObj extends AbsSessionObj {

    /**
     * Its string form, from the enum's toString, is put in front of every catalog name, so
     * "_views" becomes prefix + "_views". The same value is also used for the schema-qualified
     * functions such as prefix + "_catalog." + prefix + "_get_function_result".
     */
    protected HHdbPgsqlPrefixEnum prefix;

    /**
     * Catalog id of the object, compared as a quoted literal against p.oid in the function,
     * trigger and procedure queries. Its single quotes are doubled through escapeLiteral before it
     * goes into the literal.
     */
    protected String funId;


    /**
     * Takes the id as given and runs no query, so the caller must supply an id that matches the
     * object kind.
     */
    public HHdbSessionObj(Connection conn, String schema, String objName, String funId, Enum<?> objType, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, objType, objName);
        this.prefix = prefix;
        this.funId = funId;
    }

    /**
     * Looks up the id eagerly with a query, whatever the kind. A failing lookup surfaces here as
     * SQLException, before any other method can be called.
     */
    public HHdbSessionObj(Connection conn, String schema, String objName, Enum<?> objType, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        super(conn, schema, objType, objName);
        this.prefix = prefix;
        funId = HHdbObjSqlUtil.getObjId(conn, schema, objName, objType, prefix);
    }

    @Override
    public Boolean exist() throws SQLException {
        StringBuilder sql = new StringBuilder();
        // Returns at once through HHdbTable, so the query built below is never run for tables.
        if (objType == HHdbSessionEnum.table) {
            return new HHdbTable(conn, schema, objName, prefix).exist();
        } else if (objType == HHdbSessionEnum.view) {
            sql.append("select viewname from ").append(prefix).append("_views where schemaname=")
                    .append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, schema))
                    .append(" and viewname=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName));
        } else if (objType == HHdbSessionEnum.mview) {
            sql.append("select matviewname from ").append(prefix).append("_matviews where schemaname=")
                    .append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, schema))
                    .append(" and matviewname=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName));
        } else if (objType == HHdbSessionEnum.function || objType == HHdbSessionEnum.trigger || objType == HHdbSessionEnum.procedure) {
            // Functions, triggers and procedures are matched by their stored id rather than by
            // name. Two routines that share a name in the schema therefore resolve to the one this
            // object was built for.
            sql.append("select p.proname from ").append(prefix).append("_proc p where p.oid='").append(escapeLiteral(funId)).append("'");
        } else if (objType == HHdbSessionEnum.type) {
            // The type catalog keys a type's schema by id, not by name, so the schema id is
            // fetched first and put inside the quotes.
            String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
            // The first branch finds composite types (typtype 'c') backed by a relation of kind
            // 'c'. The UNION branch finds domains, enums, ranges and pseudo-types by their own id.
            sql.append("SELECT c.oid as oid FROM ").append(prefix).append("_type t, ").append(prefix).append("_class c WHERE t.typnamespace = '")
                    .append(schemaOid).append("' AND t.typname=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName))
                    .append(" AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' ");
            sql.append("UNION SELECT d.oid as oid FROM ").append(prefix).append("_type d  WHERE d.typnamespace = '")
                    .append(schemaOid).append("' AND d.typname=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName))
                    .append(" AND d.typtype IN ('d', 'e','r','p')");
        } else if (objType == HHdbSessionEnum.sequence) {
            // A sequence is found as a relation of kind 'S' in the schema, looked up by the
            // schema's id.
            String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
            sql.append("select relname from ").append(prefix).append("_class where relnamespace='").append(schemaOid)
                    .append("' and relname=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName)).append(" and relkind = 'S'");

        }
        // The result is true when at least one row comes back, even if several rows match.
        List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql.toString());
        return objNameList.size() > 0;
    }

    @Override
    public String getCreateSql() throws SQLException {
        String createSql = "";
        if (objType == HHdbSessionEnum.table) {
            createSql = new HHdbTable(conn, schema, objName, prefix).getCreateSql();
        } else if (objType == HHdbSessionEnum.view || objType == HHdbSessionEnum.mview) {
            createSql = getCreateViewSql();
        } else if (objType == HHdbSessionEnum.function || objType == HHdbSessionEnum.trigger || objType == HHdbSessionEnum.procedure) {
            createSql = getCreateFunSql(objType);
        } else if (objType == HHdbSessionEnum.type) {
            createSql = getCreateTypeSql();
        } else if (objType == HHdbSessionEnum.sequence) {
            createSql = getCreateSequenceSql();
        }
        return createSql;
    }

    /**
     * Reads the stored query text from the view or materialized-view catalog and puts a CREATE
     * header in front of it. Single quotes in the schema and name are doubled before they go into
     * the literals.
     */
    private String getCreateViewSql() throws SQLException {
        StringBuilder sb = new StringBuilder();
        String sql = "";
        if (objType == HHdbSessionEnum.view) {
            sql = "select definition from " + prefix + "_views where schemaname='%s' and  viewname='%s'";
        } else if (objType == HHdbSessionEnum.mview) {
            sql = "select definition from " + prefix + "_matviews where schemaname='%s' and  matviewname='%s'";
        }
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));
        String definition = map.get("definition");
        if (objType == HHdbSessionEnum.view) {
            // Double quotes inside the name are doubled, so a view named a"b becomes "a""b". The
            // name is not schema-qualified.
            sb.append(String.format("CREATE OR REPLACE VIEW \"%s\" AS \n", objName.replaceAll("\"", "\"\"")));
        } else {
            sb.append(String.format("CREATE MATERIALIZED VIEW \"%s\" AS \n", objName.replaceAll("\"", "\"\"")));

        }
        sb.append(definition);
        return sb.toString();
    }

    /**
     * Fetches the routine's name, argument list, body, language and result type by its id, then
     * assembles a CREATE OR REPLACE statement. Triggers take the FUNCTION path. For example, a
     * function add(a int, b int) returning int in plpgsql yields CREATE OR REPLACE FUNCTION
     * "add"(a integer, b integer) RETURNS integer AS $BODY$ … $BODY$ LANGUAGE plpgsql VOLATILE;
     */
    private String getCreateFunSql(Enum<?> type) throws SQLException {
        String sql = "select p.proname," + prefix + "_get_userbyid(p.proowner) proowner, " +
                prefix + "_catalog." + prefix + "_get_function_arguments(p.oid) arguments,p.prosrc,lng.lanname," +
                prefix + "_catalog." + prefix + "_get_function_result(p.oid) result from " + prefix + "_proc  p left join " + prefix + "_language lng on lng.oid=p.prolang where p.oid='%s' ";
        Map<String, String> prop = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, escapeLiteral(funId)));
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("CREATE OR REPLACE %s %s", type == HHdbSessionEnum.procedure?"PROCEDURE":"FUNCTION", "\"" + prop.get("proname") + "\"" + "(" + prop.get("arguments") + ")"));
        // Procedures have no result type, so RETURNS is left out for them, and the closing line
        // omits VOLATILE.
        if(type!=HHdbSessionEnum.procedure){
            sb.append(" RETURNS ").append(prop.get("result"));
        }
        // The body is wrapped in $BODY$ dollar quoting, so single quotes inside the body need no
        // escaping.
        sb.append(" AS $BODY$\n");
        sb.append(prop.get("prosrc")).append("\n");
        sb.append("$BODY$ LANGUAGE ").append(prop.get("lanname"));
        sb.append(type == HHdbSessionEnum.procedure?";":" VOLATILE;");
        return sb.toString();
    }

    /**
     * Loads one row giving the type's kind, name and id, then builds DDL for that kind: composite
     * 'c', domain 'd', enum 'e', range 'r' or pseudo 'p'. Any other kind, or a kind branch with
     * nothing to emit, leaves the result empty.
     */
    private String getCreateTypeSql() throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        String sql = "SELECT t.typname as typname, t.typtype as typtype, c.oid as oid FROM " + prefix + "_type t, " + prefix + "_class c WHERE " +
                "t.typnamespace = '%s' AND t.typname='%s' AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' " +
                "UNION SELECT d.typname as typname, d.typtype as typtype, d.oid as oid FROM " + prefix + "_type d  " +
                "WHERE d.typnamespace = '%s' AND d.typname='%s' AND d.typtype IN ('d', 'e','r','p') ORDER BY typname";
        String typeName = objName.replaceAll("'", "''");
        Map<String, String> typeMap = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaOid, typeName, schemaOid, typeName));
        String typeKind = typeMap.get("typtype");
        String name = typeMap.get("typname");
        String typeoid = typeMap.get("oid");
        StringBuilder result = new StringBuilder();
        // For a composite type the attributes are read in attnum order. Rows with attnum <= 0 and
        // dropped columns are skipped, so only the user-visible fields appear.
        if (typeKind.equalsIgnoreCase("c")) {
            String attSql = "SELECT a.attname, " + prefix + "_catalog.format_type(a.atttypid, a.atttypmod) as datatype FROM " + prefix + "_type t, " +
                    prefix + "_class c, " + prefix + "_attribute a WHERE t.typrelid = c.oid AND c.reltype=t.oid AND c.oid = a.attrelid AND t.typtype = 'c' " +
                    "AND c.relkind = 'c' AND c.oid = '%s' AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
            List<Map<String, Object>> list = SqlQueryUtil.select(conn, String.format(attSql, typeoid));
            StringBuilder atts = new StringBuilder();
            for (Map<String, Object> ma : list) {
                atts.append("\t").append((String) ma.get("attname")).append("\t").append((String) ma.get("datatype")).append(",\n");
            }
            if (!atts.toString().equals("")) {
                // Removes the final ",\n". For fields a integer and b text,
                // "\ta\tinteger,\n\tb\ttext,\n" becomes "\ta\tinteger,\n\tb\ttext". A type with no
                // fields produces no statement at all.
                atts = new StringBuilder(atts.substring(0, atts.length() - 2));
                result.append("CREATE TYPE \"").append(name.replaceAll("\"", "\"\"")).append("\"").append(" AS ( \n");
                result.append(atts).append("\n)");
            }
        } else if (typeKind.equalsIgnoreCase("d")) {
            // For a domain, reads the base type with its modifier, the default, the not-null flag,
            // and all constraint definitions joined by single spaces into one "check" value.
            String domainSql = "SELECT " + prefix + "_catalog.format_type(t.typbasetype, t.typtypmod) as base_type," + prefix + "_catalog.array_to_string(ARRAY(SELECT "
                    + prefix + "_catalog." + prefix + "_get_constraintdef(r.oid, true) FROM " + prefix + "_catalog." + prefix
                    + "_constraint r WHERE t.oid = r.contypid), ' ') as check, typdefault, typnotnull FROM " + prefix + "_type t WHERE t.typtype = 'd' AND t" +
                    ".oid = '%s'";
            List<Map<String, Object>> list = SqlQueryUtil.select(conn, String.format(domainSql, typeoid));
            for (Map<String, Object> map : list) {
                // A DEFAULT or NOT NULL line is added only when set, and the constraint text comes
                // last with no trailing newline.
                result.append("CREATE DOMAIN \"").append(name.replaceAll("\"", "\"\"")).append("\"").append(" AS ").append(map.get("base_type")).append("\n");
                if (map.get("typdefault") != null && !map.get("typdefault").equals("")) {
                    result.append("\tDEFAULT ").append(map.get("typdefault")).append("\n");
                }
                // The flag is cast from the generic select's Object value to boolean, so it relies
                // on the driver returning a Boolean for typnotnull.
                if ((boolean) map.get("typnotnull")) {
                    result.append("\tNOT NULL\n");
                }
                if (map.get("check") != null && !map.get("check").equals("")) {
                    result.append("\t").append(map.get("check"));
                }
            }
        } else if (typeKind.equalsIgnoreCase("e")) {
            // Enum labels are read in enumsortorder, so the emitted order matches the order the
            // type defines.
            String enumSql = "SELECT e.enumlabel FROM " + prefix + "_type t, " + prefix + "_enum e WHERE t.oid = e.enumtypid AND " +
                    "t.typtype = 'e' AND t.oid = '%s' ORDER BY e.enumsortorder ";
            StringBuilder enums = new StringBuilder();
            List<Map<String, Object>> list = SqlQueryUtil.select(conn, String.format(enumSql, typeoid));
            for (Map<String, Object> map : list) {
                enums.append("'").append(map.get("enumlabel")).append("',");
            }
            if (!enums.toString().equals("")) {
                // Drops the trailing comma, so labels red and green give ('red','green'). An enum
                // with no labels produces nothing.
                enums = new StringBuilder(enums.substring(0, enums.length() - 1));
                result.append("CREATE TYPE \"").append(name.replaceAll("\"", "\"\"")).append("\"").append(" AS ENUM \n");
                result.append("\t(").append(enums).append(")");
            }
        } else if (typeKind.equalsIgnoreCase("r")) {
            // For a range type, reads the subtype, the operator class from a left join, and the
            // subtype difference function as text.
            String rangeSql = "SELECT " + prefix + "_catalog.format_type(r.rngsubtype, NULL) as typname, o.opcname, r.rngsubdiff::text as rngsubdiff FROM "
                    + prefix + "_range r LEFT JOIN " + prefix + "_opclass o ON o.oid = r.rngsubopc WHERE r.rngtypid = '%s'";
            StringBuilder content = new StringBuilder();
            content.append("create type ").append("\"").append(name.replaceAll("\"", "\"\"")).append("\"").append(" as range (");
            List<Map<String, Object>> list = SqlQueryUtil.select(conn, String.format(rangeSql, typeoid));
            for (Map<String, Object> map : list) {

                content.append("SUBTYPE=").append(map.get("typname")).append(",");
                content.append("SUBTYPE_OPCLASS = ").append(map.get("opcname"));
                // "-" stands for a range without a difference function
                if (!"-".equals(map.get("rngsubdiff"))) {
                    content.append(",SUBTYPE_DIFF = ").append(map.get("rngsubdiff"));
                }
            }
            // The range statement replaces the result whether or not the loop found a row.
            result = new StringBuilder(content.append(")").toString());
        } else if (typeKind.equalsIgnoreCase("p")) {
            // A pseudo-type yields only a bare create type with the name unquoted.
            result = new StringBuilder("create type " + name);
        }
        return result.toString();
    }

    /**
     * Rebuilds a CREATE SEQUENCE from the sequence's current state. It then appends extra
     * statements for the column that owns the sequence and for table columns whose default calls
     * nextval on it.
     */
    private String getCreateSequenceSql() throws SQLException {
        String sql = "";
        String version = (String) SqlQueryUtil.select(conn, "select version();").get(0).get("version");
        // Takes the text between the first space and the first dot of version(). For "X 12.4 on …"
        // that gives "12".
        String majorVersion = version.substring(version.indexOf(" ") + 1, version.indexOf("."));
        String seqOid = HHdbObjSqlUtil.getSequenceOid(conn, schema, objName, prefix);
        Map<String, String> prop = new HashMap<>();
        // older servers keep the sequence settings in the sequence relation itself
        if (Integer.parseInt(majorVersion) < 10 && version.indexOf("9.4.5") == -1) {
            sql = "select sequence_name,start_value,increment_by,max_value,min_value,last_value,cache_value,is_cycled from  \"%s\".\"%s\" ";
            prop = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schema.replaceAll("\"", "\"\""), objName.replaceAll("\"", "\"\"")));
            prop.put("seqid", seqOid);
        } else {
            sql = "SELECT seqstart AS \"Start\",seqmin AS \"Minimum\",seqmax AS \"Maximum\"," +
                    "seqincrement AS \"Increment\",CASE WHEN seqcycle THEN 'yes' ELSE 'no' END AS \"Cycles?\"," +
                    "seqcache AS \"Cache\", (select last_value from \"" + schema.replaceAll("\"", "\"\"") + "\".\"" + objName.replaceAll("\"", "\"\"") + "\") " +
                    "FROM " + prefix + "_catalog." + prefix + "_sequence WHERE seqrelid = '" + seqOid + "'";
            Map<String, String> seqMap = SqlQueryUtil.selectOneStrMap(true, conn, sql);
            prop.put("sequence_name", objName);
            prop.put("start_value", seqMap.get("Start"));
            prop.put("last_value", seqMap.get("last_value"));
            prop.put("min_value", seqMap.get("Minimum"));
            prop.put("seqid", seqOid);
            prop.put("increment_by", seqMap.get("Increment"));
            prop.put("is_cycled", seqMap.get("Cycles?"));
            prop.put("max_value", seqMap.get("Maximum"));
            prop.put("cache_value", seqMap.get("Cache"));
        }
        // Increment and cache are parsed as int, and min and max as long, so a value outside those
        // ranges throws NumberFormatException.
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("CREATE SEQUENCE \"%s\"\n", objName.replaceAll("\"", "\"\"")));
        sb.append(String.format(" INCREMENT %s\n", Integer.parseInt(prop.get("increment_by"))));
        sb.append(String.format(" MINVALUE %s\n", Long.parseLong(prop.get("min_value"))));
        sb.append(String.format(" MAXVALUE %s\n", Long.parseLong(prop.get("max_value"))));
        // START is last_value + 1, so the new sequence continues after the last issued value:
        // last_value 41 gives START 42.
        sb.append(String.format(" START %s\n", Long.parseLong(prop.get("last_value")) + 1L));
        sb.append(String.format(" CACHE %s;\n", Integer.parseInt(prop.get("cache_value"))));
        // Counts appended sections. Each section is separated by "\n/\n" and gets a dashed header
        // name__i, so the first is name__0 and the next name__1.
        int i = 0;
        // A dependency row with refobjsubid > 0 names the owning table by id and the column by its
        // number. Only one such row is read.
        sql = "select refobjid,refobjsubid from " + prefix + "_depend where objid='" + seqOid + "' and refobjsubid>0 ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql);
        String refobjid = map.get("refobjid");
        String refobjsubid = map.get("refobjsubid");
        if (refobjid != null && refobjsubid != null) {
            // Maps the table id and column number to names by matching ordinal_position in
            // information_schema.columns. No match means no OWNED BY statement.
            sql = "select b.column_name,b.table_name from " + prefix + "_class a join " + prefix + "_namespace n on n.oid=a.relnamespace join information_schema.columns b on(a.relname=b.table_name and n.nspname=b.table_schema) where " +
                    "a.oid='%s' and b.ordinal_position='%s' ";
            Map<String, String> colMap = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, refobjid, refobjsubid));
            if (!colMap.isEmpty()) {
                sb.append("\n/\n");
                sb.append(String.format("----------%s----------\n", objName.replaceAll("'", "''") + "__" + i++));
                sb.append("ALTER SEQUENCE \"" + objName.replaceAll("\"", "\"\"") + "\" OWNED  BY \"" + colMap.get("table_name") + "\".\"" + colMap.get("column_name") + "\" ;");
            }
        }
        // Looks in ordinary and partitioned tables (relkind 'r' or 'p') of the same schema. It
        // matches columns whose default expression text contains nextval('name'::regclass) with
        // the unqualified sequence name.
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        sql = "select  c.relname,a.attname,a.attnum from " + prefix + "_class c left join " + prefix + "_attribute  a  on a.attrelid = c.oid " +
                "left join " + prefix + "_attrdef f on f.adrelid = c.oid and f.adnum = a.attnum where  c.relnamespace = '" + schemaOid + "' and a.attnum>0 " +
                "and c.relkind in ('r','p') and position('nextval(''" + objName.replaceAll("'", "''") + "''::regclass)' in " + prefix + "_get_expr(f.adbin,f" +
                ".adrelid)) >0";
        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, sql);
        if (!list.isEmpty()) {
            // Each matching column gets its own numbered section that sets the default back to
            // NEXTVAL on this sequence.
            for (Map<String, String> ma : list) {
                sb.append("\n/\n");
                sb.append(String.format("----------%s----------\n", objName.replaceAll("'", "''") + "__" + i++));
                sb.append("ALTER TABLE \"" + ma.get("relname") + "\"  ALTER COLUMN \"" + ma.get("attname") + "\" SET DEFAULT NEXTVAL('" + objName.replaceAll("'", "''") + "');");
            }
        }
        return sb.toString();
    }

    /**
     * Returns a kind-specific property map. Tables and triggers reach the default branch and throw
     * IllegalStateException. The cast throws ClassCastException if objType belongs to some other
     * enum.
     */
    public Map<String, String> getProp(String version) throws SQLException {
        Map<String, String> prop = new HashMap<>();
        switch ((HHdbSessionEnum) objType) {
            case view:
                prop = getViewProp();
                break;
            case mview:
                prop = getMViewProp();
                break;
            case sequence:
                prop = getSequenceProp(version);
                break;
            case type:
                prop = getTypeProp();
                break;
            case function:
                prop = getFunctionProp();
                break;
            case procedure:
                prop = getProcedureProp();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + ((HHdbSessionEnum) objType).getDbType());
        }
        return prop;
    }

    /**
     * Returns oid, procedure_name, param, define, return, type and comment. Filtering on both
     * schema and id means an id from another schema yields no row.
     */
    private Map<String, String> getProcedureProp() throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        String sql = "select p.oid as oid,proname as procedure_name, " + prefix + "_catalog." + prefix + "_get_function_arguments(p.oid) AS param ," +
                "p.prosrc as define," + prefix + "_catalog." + prefix + "_get_function_result(p.oid) AS return ,l.lanname as type,obj_description(p.oid," +
                "'" + prefix + "_proc') as comment from " + prefix + "_proc p," + prefix + "_language l where " + "p.prolang = l.oid and p" +
                ".pronamespace='%s' and p.oid='%s'";
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schemaOid, escapeLiteral(funId)));
    }

    /**
     * Same query as for procedures, but the name column is labelled function_name.
     */
    private Map<String, String> getFunctionProp() throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        String sql = "select p.oid as oid,proname as function_name, " + prefix + "_catalog." + prefix + "_get_function_arguments(p.oid) AS param ," +
                "p.prosrc as define," + prefix + "_catalog." + prefix + "_get_function_result(p.oid) AS return ,l.lanname as type,obj_description(p.oid," +
                "'" + prefix + "_proc') as comment from " + prefix + "_proc p," + prefix + "_language l where " + "p.prolang = l.oid and p" +
                ".pronamespace='%s' and p.oid='%s'";
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schemaOid, escapeLiteral(funId)));
    }

    /**
     * Returns oid, type_name and type, where type is the raw typtype letter. Unlike the existence
     * and DDL queries, neither branch filters on kind, so the second branch matches any type with
     * this name in the schema.
     */
    private Map<String, String> getTypeProp() throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        String sql = "SELECT c.oid as oid,t.typname as type_name,t.typtype as type FROM " + prefix + "_type t, " + prefix + "_class c " +
                "WHERE t.typnamespace = '%s' AND t.typname=%s AND t.typrelid = c.oid UNION SELECT d.oid as oid,d.typname as type_name,d.typtype as " +
                "type FROM " + prefix + "_type d  WHERE d.typnamespace = '%s' AND d.typname=%s";
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schemaOid, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName), schemaOid, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName)));

    }

    /**
     * Joins the view to its relation by name and schema id to get the relation's id and comment.
     * The left join keeps the view row even when no relation matches.
     */
    private Map<String, String> getViewProp() throws SQLException {
        String sql = "select c.oid as oid ,v.viewname as view_name,v.schemaname as schema_name,v.definition as " +
                "define,obj_description(c.oid,'" + prefix + "_class') as comment from " + prefix + "_views v left join " + prefix + "_class c on viewname = c" +
                ".relname and c.relnamespace = (select oid from " + prefix + "_namespace where nspname = schemaname) where schemaname=%s and viewname=%s";
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, schema), SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName)));
    }

    /**
     * Same shape as the view lookup, but against the materialized-view catalog and its mview_name
     * key.
     */
    private Map<String, String> getMViewProp() throws SQLException {
        String sql = "select c.oid as oid,v.matviewname as mview_name,v.schemaname as schema_name,v.definition as define,obj_description(c.oid,'" + prefix + "_class') as comment from " + prefix + "_matviews v left join " + prefix + "_class c on matviewname = c.relname and c.relnamespace = (select oid from " + prefix + "_namespace where nspname = schemaname) where schemaname=%s and matviewname=%s";
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, schema), SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName)));
    }

    /**
     * Always reads settings from the catalog sequence table, with last_value from the relation.
     * The keys are renamed for callers: newest_value, is_cycle, cache, increment and oid.
     */
    private Map<String, String> getSequenceProp(String version) throws SQLException {
        String seqOid = HHdbObjSqlUtil.getSequenceOid(conn, schema, objName, prefix);
        String sql = "";
        Map<String, String> prop = new HashMap<>();
        sql = "SELECT seqstart AS \"Start\",seqmin AS \"Minimum\",seqmax AS \"Maximum\",seqincrement AS \"Increment\"," +
                "CASE WHEN seqcycle THEN 'yes' ELSE 'no' END AS \"Cycles?\",seqcache AS \"Cache\", (select last_value from %s" +
                ".%s) as last_value FROM " + prefix + "_catalog." + prefix + "_sequence WHERE seqrelid = '%s'";
        // Schema and name go through dealDoubleQuote because they are used as identifiers here,
        // not as literals.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn,
                String.format(sql, SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, schema), SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, objName), seqOid));
        prop.put("sequence_name", objName);
        prop.put("start_value", map.get("Start"));
        prop.put("newest_value", map.get("last_value"));
        prop.put("min_value", map.get("Minimum"));
        prop.put("max_value", map.get("Maximum"));
        prop.put("is_cycle", map.get("Cycles?"));
        prop.put("cache", map.get("Cache"));
        prop.put("increment", map.get("Increment"));
        prop.put("oid", seqOid);

        // The comment is fetched in a separate query by name and schema id. An empty result is
        // stored as the empty string.
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        Map<String, String> commentMap = SqlQueryUtil.selectOneStrMap(conn, String.format(
                "select obj_description(oid,'" + prefix + "_class') as comment from " + prefix + "_class c  where relname=%s and relnamespace='%s'",
                SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, objName), schemaOid
        ));
        prop.put("comment", commentMap.isEmpty() ? ""
                : commentMap.get("comment"));
        return prop;
    }

    /**
     * Doubles single quotes so the value can sit inside a '…' literal, so 1'2 becomes 1''2. A null
     * is passed through, and String.format and append then render it as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
