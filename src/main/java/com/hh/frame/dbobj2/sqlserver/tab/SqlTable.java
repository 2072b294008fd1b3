/*
 * Reads metadata of one SQL Server table over a JDBC connection. It builds catalog queries as text
 * and runs them through SqlQueryUtil, doubling single quotes in schema and table names before
 * splicing them in. getSubObjNames sends each sub-object kind to a name lookup. The constraint
 * lookups choose between the sys.objects/sys.schemas catalogs and the older sysobjects/sysusers
 * catalogs, based on the major version held in versionBean. Most lookups name the table through
 * qConTabName, while the column lookup and getCreateSql use tabName.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlTable extends AbsTab {

    public SqlTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * 获取对象信息描述：表空间、大小、所属用户
     *
     * @return 对象信息
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        // Insertion order fixes the key order BYTES, OWNER_NAME, TAB_SPACE for callers. TAB_SPACE
        // is always null because getTabSpace returns null.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", this.getBytes());
        map.put("OWNER_NAME", this.schema);
        map.put("TAB_SPACE", this.getTabSpace(this.schema));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Kinds are compared by identity against TabObjEnum constants. FK and PK pass the SQL
        // Server object type codes F and PK. CK is widened inside the constraint lookup to C, R
        // and D, and UK reaches the code UQ through getUkNameSet.
        if (subObjType == TabObjEnum.INDEX) {
            return this.getIndexNameSet(this.schema);
        } else if (subObjType == TabObjEnum.COLUMN) {
            return this.getColumnNameList(this.schema);
        } else if (subObjType == TabObjEnum.CK) {
            return this.getConsNameSetByType(this.schema, "CK");
        } else if (subObjType == TabObjEnum.FK) {
            return this.getConsNameSetByType(this.schema, "F");
        } else if (subObjType == TabObjEnum.PK) {
            return this.getConsNameSetByType(this.schema, "PK");
        } else if (subObjType == TabObjEnum.UK) {
            return this.getUkNameSet(this.schema);
        }

        // Any other kind, including null or a constant of another enum, yields null rather than an
        // empty set, so callers must check before iterating.
        return null;
    }

    /**
     * 获取对象的子对象类型
     *
     * @return 子对象类型集合
     */
    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // EnumUtils lists the constants in declaration order, and the LinkedHashSet keeps that
        // order, so every TabObjEnum constant is reported.
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabEnums) {
            enums.add(e);
        }
        return enums;
    }

    /**
     * @return 获取sql DBOBJ类型对象创建sql
     */
    @Override
    public String getCreateSql() throws SQLException {
        // SqlColum supplies an ordered map from column name to definition text, and its order
        // becomes the column order of the generated statement.
        SqlColum sqlColum = new SqlColum(this.conn, this.schema, this.tabName);
        LinkedHashMap<String, String> definedMap = sqlColum.getDefMap();
        return getTabCreateSql(definedMap, this.tabName);
    }


    /**
     * 获取唯一索引约束名集合
     *
     * @param schema
     * @return
     * @throws SQLException
     */
    private LinkedHashSet<String> getUkNameSet(String schema) throws SQLException {
        // UQ is the SQL Server object type of a UNIQUE constraint, so only unique constraints are
        // listed here, not unique indexes created without a constraint.
        return this.getConsNameSetByType(schema, "UQ");
    }

    public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT c.name FROM sys.columns c LEFT JOIN sys.objects o ON c.object_id =o.object_id ");
        sb.append("LEFT JOIN sys.types t ON c.system_type_id=t.system_type_id AND c.user_type_id=t.user_type_id ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id  WHERE s.name='%s' AND o.name='%s' ORDER BY c.column_id");
        // Doubling single quotes keeps a name like O'Neil inside its literal as O''Neil. The
        // format arguments go schema first, then table name, matching the placeholder order.
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sb.toString(), schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
        List<String> nameList = new ArrayList<>();
        for (Map<String, String> map : mapList) {
            nameList.add(map.get("name"));
        }
        // Rows arrive ordered by column_id, and the LinkedHashSet keeps that order while dropping
        // any repeated name.
        return new LinkedHashSet<>(nameList);
    }

    /**
     * 判断此情形的对象是否存在
     *
     * @return
     * @throws SQLException
     */
    @Override
    public Boolean exist() throws SQLException {
        // xtype 'U' limits sysobjects to user tables. Joining sys.objects on both name and id lets
        // the schema be checked through sys.schemas.
        String sql = "select obj.name from  sysobjects obj " +
                "left join sys.objects o on obj.name=o.name and obj.id=o.object_id " +
                "left join sys.schemas s on o.schema_id=s.schema_id " +
                "WHERE obj.xtype = 'U' AND s.name='%s' AND obj.name='%s'";
        int count = SqlQueryUtil.getCountSql(this.conn, String.format(sql, this.schema.replaceAll("'", "''"), this.qConTabName.replaceAll("'", "''")));
        // Any nonzero count, not only one, means the table exists.
        return count != 0;
    }

    /**
     * 获取对象备注
     *
     * @return
     * @throws SQLException
     */
    @Override
    public String getComment() throws SQLException {
        StringBuffer sb = new StringBuffer();
        // The table's description is the MS_Description extended property with minor_id 0, which
        // belongs to the table itself rather than to a column. Converting it to varchar(500) cuts
        // longer text to 500 characters.
        sb.append("SELECT convert(varchar(500),se.[value]) as remarks from sysobjects so ");
        sb.append("left join sys.extended_properties se on so.id=se.major_id ");
        sb.append("left join sys.schemas s  ON  s.schema_id=so.uid ");
        sb.append("where type= 'U' and se.minor_id='0' AND se.name='MS_Description'  AND s.name='%s'  and so.name='%s' ");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, String.format(sb.toString(), this.schema.replaceAll("'", "''"), this.qConTabName.replaceAll("'", "''")));
        return map.get("remarks");
    }


    private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select b.name  from sys.tables a  ");
        sql.append("inner join sys.indexes b on a.object_id=b.object_id ");
        sql.append("inner JOIN sys.schemas s ON a.schema_id=s.schema_id  ");
        sql.append(String.format("where a.name='%s' ", StringUtils.replace(this.qConTabName, "'", "''")));
        // A blank schema falls back to dbo here, unlike in getColumnNameList and exist.
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format(" and s.name='%s' ", schema.replaceAll("'", "''")));
        }else {
            sql.append(" and s.name='dbo' ");
        }

        List<String> list = SqlQueryUtil.selectOneColumn(this.conn, sql.toString());
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String name : list) {
            // sys.indexes lists a heap table with a null-named row, so null names are skipped and
            // only real indexes remain.
            if (name != null) {
                set.add(name);
            }
        }
        return set;
    }


    /**
     * 按约束类型获取其下的约束名集合
     *
     * @param schema 用户
     * @param type   约束类型
     * @return
     * @throws SQLException
     */
    private LinkedHashSet<String> getConsNameSetByType(String schema, String type) throws SQLException {
        // Major versions below 8 take the sysobjects/sysusers path; 8 and above use sys.objects.
        // Only the older path also adds not-null column names for CK.
        return this.versionBean.bigVer < 8 ? this.getConsNameSetByTypeLowVer(schema, type) : this.getConsNameSetByTypeHighVer(schema, type);
    }


    private LinkedHashSet<String> getConsNameSetByTypeHighVer(String schema, String type) throws SQLException {
        // Rows b are the objects whose parent_object_id is the table. The table is found in
        // sys.sysobjects by name alone, and the schema filter applies to the constraint's schema.
        String sql = "select b.name\n" +
                "from sys.sysobjects a,\n" +
                "     sys.objects b\n" +
                "         LEFT JOIN sys.schemas s ON s.schema_id = b.schema_id\n" +
                "where a.ID = b.parent_object_id\n" +
                "  and b.name is not null\n" +
                "  and a.name = '%s'\n" +
                "  and s.name = '%s' ";
        // CK covers check-like objects: types C (check), R (rule) and D (default). Any other code
        // must match b.type exactly.
        if (type.equalsIgnoreCase("CK")) {
            sql += " and b.type in ('C','R','D')";
        } else {
            sql += " and b.type = '" + type + "'";
        }
        // The format arguments go table name first, then schema, following the placeholders. Each
        // row is reduced to its name column, in query order.
        return SqlQueryUtil.selectStrMapList(this.conn, String.format(sql, StringUtils.replace(this.qConTabName, "'", "''"), StringUtils.replace(schema, "'", "''"))).stream()
                .map(item -> item.get("name")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 老版本sql server环境使用
     */
    private LinkedHashSet<String> getConsNameSetByTypeLowVer(String schema, String type) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The old catalogs link a constraint b to its table a through parent_obj, and to its owner
        // through sysusers.
        sql.append("select b.name from sysobjects a,sysobjects b ");
        sql.append(" LEFT JOIN sysusers s ON s.uid=b.uid  ");
        sql.append(String.format("where a.ID=b.parent_obj and a.name='%s' ",StringUtils.replace(this.qConTabName, "'", "''")));
        // A blank schema falls back to the dbo user.
        if (StringUtils.isNotBlank(schema)){
            sql.append(String.format(" AND  s.name='%s' ", schema.replaceAll("'", "''")));
        }else {
            sql.append("AND  s.name='dbo' ");
        }
        if (StringUtils.isNotBlank(type) && type.equalsIgnoreCase("CK")) {
            sql.append(" AND b.xtype in ('C','R','D')");
        } else {
            sql.append(" AND b.xtype = '" + type + "'");
        }

        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(this.conn, sql.toString());
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Map<String, String> map : mapList) {
            set.add(map.get("name"));
        }

        // For CK this path also appends the table.column names from getNotNullConsName, after the
        // constraint names.
        if (StringUtils.isNotBlank(type) && type.equalsIgnoreCase("CK")) {
            for (String conName : this.getNotNullConsName(schema)) {
                set.add(conName);
            }
        }
        return set;
    }


    /**
     * 获取对象大小
     *
     * @return
     * @throws SQLException
     */
    private String getBytes() throws SQLException {
        // sp_spaceused is given the table name with its schema.
        String sql = "exec sp_spaceused '%s.%s'";
        // The reserved column of sp_spaceused is the total space allocated to the table, as text
        // such as 72 KB. Concatenating with an empty string turns a missing value into the text
        // null.
        Map<String, Object> map = SqlQueryUtil.selectOne(this.conn, String.format(sql, this.schema.replaceAll("'", "''"), this.qConTabName.replaceAll("'", "''")));
        return map.get("reserved") + "";
    }

    /**
     * 获取表空间，暂不支持，返回null
     *
     * @param schema
     * @return
     * @throws SQLException
     */
    private String getTabSpace(String schema) throws SQLException {
        // Always returns null, so getStat reports TAB_SPACE without a value.
        return null;
    }


    /**
     * 获取创建表的sql
     *
     * @param definedMap
     * @param tableName
     * @return
     */

    private String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName) {
        StringBuffer sb = new StringBuffer();
        // The table name is wrapped in double quotes with inner double quotes doubled, so a"b
        // becomes "a""b". No schema prefix is written.
        sb.append(String.format("create table %s ( \n", "\"" + (tableName.replaceAll("\"", "\"\"")) + "\""));
        int num = 0;
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            // num counts the columns already written, so a comma goes before every column but the
            // first. With {id=int, name=varchar(20)} and table t, the result is create table "t" (
            // , then "id" int, then "name" varchar(20), then ), each on its own line. An empty map
            // gives empty parentheses.
            if (num > 0) sb.append(",\n");
            // Column names are quoted as given, and the definition text follows unchanged.
            sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
            num++;
        }
        sb.append("\n)");
        return sb.toString();
    }

    /**
     * 获取包含非空约束的字段
     *
     * @param schema
     * @return
     * @throws SQLException
     */
    private List<String> getNotNullConsName(String schema) throws SQLException {


        StringBuffer sql = new StringBuffer();
        // Selects the columns that are not nullable, not computed and not identity. Type, scale,
        // precision, collation and default details are fetched, but only the table, column and
        // type names are read below.
        sql.append("SELECT b.name as tableName,c.name as colName,t.name as typeName,c.scale,c.prec,c.collation,d.name,d.definition   ");
        sql.append("FROM syscolumns c  ");
        sql.append("INNER JOIN sys.tables b ON b.object_id = c.id ");
        sql.append("LEFT JOIN sys.schemas s ON b.schema_id = s.schema_id  ");
        sql.append("LEFT JOIN sys.types t on c.xtype=t.user_type_id  ");
        sql.append("LEFT JOIN sys.default_constraints d ON (d.schema_id=s.schema_id  and  d.parent_column_id=c.colid  AND d.parent_object_id=c.id)  ");
        // A blank schema falls back to dbo. The table filter is appended afterwards in both cases.
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format("WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY(c.id,c.NAME,'IsIdentity')=0 ", schema.replaceAll("'", "''")));
        }else {
            sql.append(String.format("WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY(c.id,c.NAME,'IsIdentity')=0 ", "dbo"));
        }
        
        sql.append(String.format(" and b.NAME = '%s'", this.qConTabName.replaceAll("'", "''")));
        List<Map<String, Object>> listMap = SqlQueryUtil.select(this.conn, sql.toString());

        List<String> names = new ArrayList<>();

        for (Map<String, Object> map : listMap) {
            // The aliases tableName, colName and typeName are looked up by their lower-case
            // spellings.
            String tableName = (String) map.get("tablename");
            String colName = (String) map.get("colname");
            String typeName = (String) map.get("typename");
            // Columns whose type name contains sysname or timestamp are skipped. A null type name
            // is kept, since containsAny returns false for null.
            if (StringUtils.containsAny(typeName, "sysname", "timestamp")) {

            } else {
                // Each kept column is named table.column, for example EMP.ID, and the CK lookup
                // adds these names to its set.
                String name = tableName + "." + colName;
                names.add(name);
            }

        }

        return names;
    }


}
