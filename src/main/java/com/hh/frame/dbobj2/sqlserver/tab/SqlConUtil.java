/*
 * Rebuilds one SQL Server table constraint as executable text, given its schema, table, constraint
 * name and kind. getConSql is the entry point. For a check kind it first builds an ALTER TABLE ...
 * check statement, but returns a bound-rule or bound-default call instead when sysobjects types
 * the name as R or D, and a column NOT NULL alteration when the name has the form "table.column".
 * Primary, unique and foreign keys take their columns from information_schema.key_column_usage in
 * ordinal order, and foreign keys also fetch the referenced table and columns. Each helper runs
 * one catalog query with single quotes doubled, and several fall back to the dbo schema when the
 * schema is blank.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SqlConUtil {

    protected static String getConSql(Connection conn, String schema, String tableName, String objName, TabObjEnum enumType) throws SQLException {
        // Base template shared by every kind; each branch appends its own clause and fills the
        // three quoted identifiers with schema, table and constraint name.
        String sql = "alter table \"%s\".\"%s\" add constraint \"%s\"";
        String createSql;
        if (enumType == TabObjEnum.CK) {
            // The check clause is placed after "check" exactly as information_schema returns it.
            String checkRule = getCheckRule(conn, schema, objName);
            sql = sql + " check %s";
            // The check statement is built before the type lookup and is returned only if the name
            // turns out to be neither a rule, a default nor a dotted column name.
            createSql = String.format(sql, schema, tableName, objName, checkRule);
            // The object's sysobjects type decides the branch: 'R' produces an sp_bindrule call
            // and 'D' an sp_bindefault call.
            String objectType = getObjectType(conn, schema, objName);
            if ("R".equalsIgnoreCase(objectType)) {
                return getBindRuleSql(conn, schema, objName);
            }

            if ("D".equalsIgnoreCase(objectType)) {
                return getBindDefaultSql(conn, schema, objName);
            }

            // 非空约束以 "表名.列名" 表示
            if (objName.contains(".")) {
                // For example, "orders.qty" becomes an ALTER COLUMN ... NOT NULL statement for
                // column qty of table orders.
                return getNotNullConsSql(conn, schema, objName);
            }
        } else {
            List<String> columnNameList = getColumnNameList(enumType, conn, schema, tableName, objName);
            StringBuffer columnName = new StringBuffer();

            for (int i = 0; i < columnNameList.size(); i++) {
                // Each column is double-quoted with embedded double quotes doubled and joined with
                // commas, for example "id","code".
                columnName.append("\"" + columnNameList.get(i).replaceAll("\"", "\"\"") + "\"");
                if (i < columnNameList.size() - 1) {
                    columnName.append(",");
                }
            }

            if (enumType == TabObjEnum.FK) {
                // The referenced columns come back in the referenced key's ordinal order, so they
                // pair by position with the foreign key's own columns.
                List<String> fkeyRefCol = getFkeyRefCol(conn, schema, objName);
                StringBuffer refColumnName = new StringBuffer();

                for (int i = 0; i < fkeyRefCol.size(); i++) {
                    refColumnName.append("\"" + fkeyRefCol.get(i).replaceAll("\"", "\"\"") + "\"");
                    if (i < fkeyRefCol.size() - 1) {
                        refColumnName.append(",");
                    }
                }

                // The referenced table's schema and name are found through the unique or primary
                // key that the foreign key points at.
                Map<String, String> fkeyReftableMap = getFkeyReftable(conn, schema, objName);
                sql = sql + " foreign key(%s) references \"%s\".\"%s\"(%s)";
                // Trace: alter table "dbo"."orders" add constraint "fk1" foreign key("cust_id")
                // references "dbo"."cust"("id").
                createSql = String.format(sql, schema, tableName, objName, columnName.toString(), fkeyReftableMap.get("table_schema"), fkeyReftableMap.get("table_name"), refColumnName.toString());
            } else {
                // Any kind other than PK or UK appends no clause; String.format ignores the
                // surplus column argument, so only the "add constraint" prefix remains.
                if (enumType == TabObjEnum.PK) {
                    sql = sql + " primary key (%s)";
                } else if (enumType == TabObjEnum.UK) {
                    sql = sql + " unique (%s)";
                }

                createSql = String.format(sql, schema, tableName, objName, columnName.toString());
            }
        }

        return createSql;
    }

    /**
     * Wraps each name in the given character without escaping it, for example '"' turns a into
     * "a"; the order of the input collection is kept.
     */
    protected static List<String> renderObjNames(Collection<String> objNames, char render) {
        List<String> renderObjNames = new ArrayList<>();
        for (String cl : objNames) {
            renderObjNames.add(render + cl + render);
        }

        return renderObjNames;
    }

    /**
     * Rows are ordered by ordinal_position, so composite keys keep their declared column order.
     */
    protected static List<String> getColumnNameList(TabObjEnum tabObjEnum, Connection conn, String schema, String tableName, String objName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT k.column_name FROM information_schema.key_column_usage k ");
        sb.append(" WHERE k.table_schema='%s' AND k.table_name='%s' AND k.constraint_name='%s' ORDER BY k.ordinal_position ");
        return SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), schema.replaceAll("'", "\'\'"), tableName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
    }

    /**
     * Runs the same check_constraints query as getCheckRule but returns the whole row map under
     * the key check_rule.
     */
    protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String objName) throws SQLException {
        String sql = "select check_clause AS check_rule from information_schema.check_constraints WHERE constraint_schema='%s' AND constraint_name='%s'";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, StringUtils.replace(schema, "'", "''"), objName.replaceAll("'", "\'\'")));
    }

    private static String getCheckRule(Connection conn, String schema, String objName) throws SQLException {
        String sql = "select check_clause AS check_rule from information_schema.check_constraints WHERE constraint_schema='%s' AND constraint_name='%s'";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'"))).get("check_rule");
    }

    protected static List<String> getFkeyRefCol(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select t.column_name from information_schema.referential_constraints  r ");
        sb.append("LEFT JOIN information_schema.key_column_usage t ");
        sb.append("ON (r.UNIQUE_CONSTRAINT_SCHEMA=t.constraint_schema AND  r.unique_constraint_name=t.constraint_name) ");
        sb.append("WHERE r.CONSTRAINT_schema='%s'  AND  r.constraint_name='%s' ORDER BY t.ordinal_position ");
        return SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), schema.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
    }

    protected static Map<String, String> getFkeyReftable(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select t.table_name,t.table_schema from information_schema.referential_constraints  r ");
        sb.append("LEFT JOIN information_schema.table_constraints t ");
        sb.append("ON (r.UNIQUE_CONSTRAINT_SCHEMA=t.constraint_schema AND  r.unique_constraint_name=t.constraint_name) ");
        sb.append("WHERE r.CONSTRAINT_schema='%s'  AND  r.constraint_name='%s'");
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sb.toString(), schema.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
    }

    /**
     * Finds the column bound to the rule through sys.all_columns.rule_object_id; the single row
     * read supplies the schema, table and column for one sp_bindrule call.
     */
    protected static String getBindRuleSql(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT c.name AS colName,o.name AS tableName,schema_name(o.schema_id) AS schemaName,ro.name as bindName FROM sys.all_columns c LEFT JOIN sys.objects o ON c.object_id=o.object_id");
        sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sql.append(" LEFT JOIN sys.objects ro ON ro.schema_id=o.schema_id AND ro.object_id=c.rule_object_id ");
        // A blank schema falls back to dbo.
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format(" WHERE ro.[type]='R' AND  s.name='%s' And ro.name='%s'", StringUtils.replace(schema, "'", "''"), StringUtils.replace(objName, "'", "''")));
        } else {
            sql.append(String.format(" WHERE ro.[type]='R' AND  s.name='dbo' And ro.name='%s'", StringUtils.replace(objName, "'", "''")));
        }

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        String colName = map.get("colname");
        String tableName = map.get("tablename");
        // Yields e.g. EXEC sp_bindrule  'r1', 'dbo.orders.qty'; with the schema, table and column
        // taken from the bound column row.
        return String.format("EXEC %s  '%s', '%s.%s.%s';", "sp_bindrule", objName, map.get("schemaname"), tableName, colName);
    }

    /**
     * Mirrors getBindRuleSql for standalone defaults, finding the bound column through
     * default_object_id.
     */
    protected static String getBindDefaultSql(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT t.name AS tableName,schema_name(t.schema_id) AS schemaName,ac.name AS colName,o.name as bindName FROM sys.objects o ");
        sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id  ");
        sql.append(" LEFT JOIN sys.all_columns ac ON ac.default_object_id=o.object_id ");
        sql.append(" LEFT JOIN sys.objects t ON ac.object_id=t.object_id ");
        // parent_object_id=0 keeps only standalone defaults created by CREATE DEFAULT; default
        // constraints attached to a table carry that table's id and are excluded.
        sql.append(" WHERE o.type='D' AND o.parent_object_id=0  ");
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format(" AND  s.name='%s' AND o.name ='%s'", StringUtils.replace(schema, "'", "''"), StringUtils.replace(objName, "'", "''")));
        } else {
            sql.append(String.format(" AND  s.name='dbo' AND o.name ='%s'", StringUtils.replace(objName, "'", "''")));
        }

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        String colName = map.get("colname");
        String tableName = map.get("tablename");
        // Yields e.g. EXEC sp_bindefault  'd1', 'dbo.orders.qty';
        return String.format("EXEC %s  '%s', '%s.%s.%s';", "sp_bindefault", objName, map.get("schemaname"), tableName, colName);
    }

    private static String getObjectType(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // sysobjects.uid is joined to sys.schemas.schema_id to filter by schema name.
        sql.append("select o.name,o.type from sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid ");
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format("where  s.name='%s' and o.name='%s'", StringUtils.replace(schema, "'", "''"), StringUtils.replace(objName, "'", "''")));
        } else {
            sql.append(String.format("where  s.name='dbo' and o.name='%s'", StringUtils.replace(objName, "'", "''")));
        }

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        return map.get("type");
    }

    private static String getNotNullConsSql(Connection conn, String schema, String objName) throws SQLException {
        // The name is split on dots: the first part is the table and the second the column, and
        // any further parts are ignored.
        String[] names = objName.split("\\.");
        String tableName = names[0];
        String colName = names[1];
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT b.NAME as tableName,c.NAME as colName,t.name as typeName,c.scale,c.prec,c.collation,d.name,d.definition   ");
        sql.append("FROM syscolumns c  ");
        sql.append("INNER JOIN sys.tables b ON b.object_id = c.id ");
        sql.append("LEFT JOIN sys.schemas s ON b.schema_id = s.schema_id  ");
        sql.append("LEFT JOIN sys.types t on c.xtype=t.user_type_id  ");
        sql.append("LEFT JOIN sys.default_constraints d ON (d.schema_id=s.schema_id  and  d.parent_column_id=c.colid  AND d.parent_object_id=c.id)  ");
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format("WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY(c.id,c.NAME,'IsIdentity')=0 ", StringUtils.replace(schema, "'", "''")));
        } else {
            sql.append(String.format("WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY(c.id,c.NAME,'IsIdentity')=0 ", "dbo"));
        }

        sql.append(String.format(" and b.NAME='%s' and c.NAME = '%s'", StringUtils.replace(tableName, "'", "''"), StringUtils.replace(colName, "'", "''")));
        Map<String, Object> colMap = SqlQueryUtil.selectOne(conn, sql.toString());
        String typeName = (String) colMap.get("typename");
        // prec arrives as a Short and scale as an Integer; concatenating with "" turns them into
        // strings.
        String dataPrecision = (Short) colMap.get("prec") + "";
        String dataScale = (Integer) colMap.get("scale") + "";
        String collationName = (String) colMap.get("collation");
        String define = "";
        // A precision of -1 is written as max, for example nvarchar(max).
        if (dataPrecision != null && dataPrecision.equals("-1")) {
            dataPrecision = "max";
        }

        // Types containing char or binary, and float, get "(precision)"; decimal and numeric get
        // "(precision,scale)", for example (10,2); all other types get no suffix.
        if (!typeName.contains("char") && !typeName.contains("binary") && !StringUtils.equalsAnyIgnoreCase(typeName, "float")) {
            if (StringUtils.equalsAnyIgnoreCase(typeName, "decimal", "numeric")) {
                define = String.format("(%s,%s)", dataPrecision, dataScale);
            }
        } else {
            define = String.format("(%s)", dataPrecision);
        }

        StringBuffer consSql = new StringBuffer();
        // Trace: ALTER TABLE "dbo"."orders" ALTER COLUMN "qty" decimal(10,2) followed by " NOT
        // NULL;".
        consSql.append(String.format("ALTER TABLE \"%s\".\"%s\" ALTER COLUMN \"%s\" %s%s ", StringUtils.isNoneBlank(schema) ? schema : "dbo", tableName, colName, typeName, define));
        // The column's collation is restated because ALTER COLUMN without COLLATE gives a
        // character column the database default collation.
        if (StringUtils.isNotBlank(collationName)) {
            consSql.append(String.format(" COLLATE %s  ", collationName));
        }

        consSql.append(" NOT NULL;");
        return consSql.toString();
    }
}
