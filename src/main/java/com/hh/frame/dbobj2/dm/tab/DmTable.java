/*
 * Reads one table's metadata from dictionary views (all_tables, all_constraints, all_indexes,
 * all_tab_columns, user_segments and comment views) over the JDBC connection, and rebuilds a
 * create-table statement from it. Each query method formats escaped values into a SQL template and
 * runs it through SqlQueryUtil. They share only the connection, schema, tabName and qConTabName
 * fields inherited from AbsDmTable. getSubObjNames sends each sub-object kind to a name query.
 * getCreateSql joins column definitions from DmColum with the parent's nested-table or partition
 * text and a storage clause built from the table's all_tables row.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class DmTable extends AbsDmTable {

    public DmTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    public DmTable(Connection conn, String tabName) {
        super(conn, null, tabName);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // The LinkedHashMap keeps BYTES ahead of TAB_SPACE, and either value is null when its
        // query finds no row.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("BYTES", this.getBytes(this.schema));
        map.put("TAB_SPACE", this.getTabSpace(this.schema));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Check, foreign and primary keys are read by constraint type code (C, R, P). Unique keys
        // use a join query instead.
        if(subObjType == TabObjEnum.INDEX){
            return this.getIndexNameSet(this.schema);
        }

        if(subObjType == TabObjEnum.COLUMN){
            return this.getColumnNameList();
        }

        if(subObjType==TabObjEnum.CK){
            return this.getConsNameSetByType(this.schema,"C");
        }

        if(subObjType==TabObjEnum.FK){
            return this.getConsNameSetByType(this.schema,"R");
        }

        if(subObjType==TabObjEnum.PK){
            return this.getConsNameSetByType(this.schema,"P");
        }

        if(subObjType==TabObjEnum.UK){
            return this.getUkNameSet(this.schema);
        }
        // Any kind not handled above gives null rather than an empty set, so callers must check
        // for null.
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // EnumUtils returns the constants in declaration order, and the LinkedHashSet keeps that
        // order.
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for(Enum<?> e: tabEnums){
            enums.add(e);
        }
        return enums;
    }

    /**
     * 获取建表语句
     * @return
     * @throws SQLException
     */
    @Override
    public String getCreateSql() throws SQLException {
        // The definition map is keyed by column name, and each value is the text written after the
        // quoted name.
        DmColum colum = new DmColum(conn,schema, tabName);
        LinkedHashMap<String, String> definedMap = colum.getDefMap();

        StringBuffer createSql = new StringBuffer();
        // The statement uses tabName without a schema prefix. The queries below look the table up
        // by qConTabName.
        createSql.append(this.getTabCreateSql(definedMap, tabName));
        createSql.append(this.getNestedTableOrPartitionInfo(this.schema, this.qConTabName));

        StringBuffer otherInfo = new StringBuffer();
        Map<String, String> tableInfo = this.getTabInfo(this.schema, this.qConTabName);
        // The tablespace clause is added only when the parent's constainStoreInfo flag is set and
        // all_tables gives a non-blank tablespace_name.
        if(this.constainStoreInfo && !StringUtils.isBlank(tableInfo.get("tablespace_name"))) {
            otherInfo.append(" on \"").append(tableInfo.get("tablespace_name")).append("\" ");
        }

        // NOBRANCH is added when iot_type is absent or holds the text NULL. For example,
        // tablespace MAIN with a null iot_type yields ` storage( on "MAIN" ,NOBRANCH) `.
        if(tableInfo.get("iot_type")==null||"NULL".equalsIgnoreCase(tableInfo.get("iot_type"))){
            if(otherInfo.length()>0) {
                otherInfo.append(",NOBRANCH");
            }else {
                otherInfo.append("NOBRANCH");
            }
        }

        // If neither option applies, no storage clause is written at all.
        if(otherInfo.length()>0) {
            createSql.append(" storage(").append(otherInfo.toString()).append(") ");
        }
        return createSql.toString();
    }

    /**
     * num skips the separator before the first column. For example, {ID: "INT", NAME:
     * "VARCHAR(10)"} gives `create table "T" ( \n"ID" INT,\n"NAME" VARCHAR(10)\n)`. An empty map
     * gives an empty parenthesised list.
     */
    private String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("create table \"%s\" ( \n",tableName));
        int num = 0;
        for(Map.Entry<String, String> entry : definedMap.entrySet()){
           if(num>0){
              sb.append(",\n");
           }
           sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
           num++;
        }
        sb.append("\n)");
        return sb.toString();
    }

    private Map<String,String> getTabInfo(String schema,String qConTabName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" select * from all_tables  where owner='"+escapeLiteral(schema)+"'");
        sql.append(" and table_name ='"+escapeLiteral(qConTabName)+"'");
        // Returns a single row of all_tables, and getCreateSql reads its keys in lower case.
        return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
    }

    /**
     * Doubles each single quote so the value stays inside the '...' literals these queries build.
     * For example, O'X becomes O''X. A null passes through, and String.format then writes the text
     * null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取UNQUESTS名称
     *
     * @return
     * @throws SQLException
     */
    private LinkedHashSet<String> getUkNameSet(String schema) throws SQLException {
        // Joining to the constraint and table columns gives one row per constraint column. The
        // group by collapses these to one name, so a two-column unique key appears once. The owner
        // filter is applied to the constraint-columns view.
        StringBuffer sql = new StringBuffer("select a.constraint_name from all_constraints a ");
        sql.append(" join all_cons_columns b on a.constraint_name = b.constraint_name ");
        sql.append(" join all_tab_columns  c on b.column_name = c.COLUMN_NAME and b.table_name = c.TABLE_NAME ");
        sql.append(String.format(" where a.table_name='%s'",escapeLiteral(this.qConTabName)));
        sql.append(" and a.constraint_type = 'U'");
        sql.append(String.format(" and b.owner='%s'" ,escapeLiteral(schema)));
        sql.append(" group by a.constraint_name");

        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Map<String,String>> mapList = SqlQueryUtil.selectStrMapList(conn,sql.toString());
        for(Map<String,String> map : mapList){
            set.add(map.get("constraint_name"));
        }
        return  set;
    }

    public LinkedHashSet<String> getColumnNameList() throws SQLException{
        StringBuffer sb = new StringBuffer();
        sb.append("select COLUMN_NAME  FROM all_tab_columns ");
        sb.append(" where table_name='%s'");
        sb.append(" AND OWNER='%s'");
        // Ordering by column_id keeps the table's column order, and the LinkedHashSet preserves
        // it.
        sb.append(" order by column_id");
        List<String> dataList =  SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), escapeLiteral(qConTabName), escapeLiteral(schema)));
        return new LinkedHashSet<String>(dataList);
    }

    /**
     * 获取索引名称集合
     * @param schema
     * @return
     * @throws SQLException
     */
    private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException{
        StringBuffer sql = new StringBuffer("select INDEX_NAME from all_indexes ");
        sql.append(String.format(" where table_name='%s'",escapeLiteral(this.qConTabName)));
        sql.append(String.format(" and owner='%s'",escapeLiteral(schema)));
        LinkedHashSet<String> result = new LinkedHashSet<>();
        List<Map<String,String>> mapList = SqlQueryUtil.selectStrMapList(conn,sql.toString());
        for(Map<String,String> map : mapList){
            result.add(map.get("index_name"));
        }

        // A null type fetches every constraint name. Index names equal to any constraint name are
        // then dropped, so those indexes are reported only as constraints.
        LinkedHashSet<String> conSet = this.getConsNameSetByType(schema,null);
        for(String consName: conSet){
            result.remove(consName);
        }
        return result;
    }

    /**
     * 获取约束名称集合
     * @param consType
     * @return
     * @throws SQLException
     */
    private LinkedHashSet<String> getConsNameSetByType(String schema,String consType) throws SQLException{
        StringBuffer sql = new StringBuffer("select CONSTRAINT_NAME from all_constraints ");
        sql.append(String.format(" where table_name='%s'",escapeLiteral(this.qConTabName)));
        // With a null consType the type filter is left out, and every constraint of the table is
        // returned.
        if(consType!=null) {
            sql.append(String.format(" and CONSTRAINT_TYPE='%s'", escapeLiteral(consType)));
        }
        sql.append(String.format(" and owner='%s'",escapeLiteral(schema)));
        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Map<String,String>> mapList = SqlQueryUtil.selectStrMapList(conn,sql.toString());
        for(Map<String,String> map : mapList){
            set.add(map.get("constraint_name"));
        }
        return  set;
    }

    /**
     * 获取大小
     * @param schema
     * @return
     * @throws SQLException
     */
    private String getBytes(String schema) throws SQLException{
        // The schema argument is not used. user_segments is filtered only by segment name, and
        // only the first row's bytes is returned, or null if there are none.
        String sql = "select bytes from user_segments where segment_type = 'TABLE' and segment_name = '%s' ";
        List<String> l = SqlQueryUtil.selectOneColumn(conn, String.format(sql, escapeLiteral(this.qConTabName)));
        if(l.size()>0){
            return l.get(0);
        }
        return null;
    }

    /**
     * 获取表空间名
     * @param schema
     * @return
     * @throws SQLException
     */
    private String getTabSpace(String schema) throws SQLException{
        String sql = "select tablespace_name from all_tables where table_name='%s' and owner='%s'";
        // Returns the first row's tablespace_name, or null when the table is not found.
        List<String> l = SqlQueryUtil.selectOneColumn(conn, String.format(sql, escapeLiteral(this.qConTabName),escapeLiteral(schema)));
        if(l.size()>0){
            return l.get(0);
        }
        return null;
    }

    @Override
    public Boolean exist() throws SQLException{
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT table_name from all_tables t ");
        sb.append(" where table_name='%s' ");
        sb.append(" and owner = '%s'  ");
        List<String> l = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), escapeLiteral(this.qConTabName), escapeLiteral(schema)));
        // True when at least one all_tables row matches both the name and the owner.
        if(l.size()>0){
            return true;
        }
        return false;
    }

    @Override
    public String getComment() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT t.comments FROM all_tab_comments t ");
        sb.append(" where table_name = '%s'");
        sb.append(" and owner = '%s'  ");
        // Expects a single row and returns its comments value.
        Map<String,String> commentofTableMap=SqlQueryUtil.selectOneStrMap(conn,String.format(sb.toString(),escapeLiteral(this.qConTabName),escapeLiteral(schema)));
        return commentofTableMap.get("comments");
    }

    public Map<String, String> getProp() throws SQLException {
        // The template has no quotes of its own. Quoting is left to SqlStrUtil.dealSingleQuote,
        // chosen by the driver's database type. This method uses tabName, where most other queries
        // use qConTabName.
        String sql = "select owner,table_name as name from all_tables  where owner=%s and table_name=%s";
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        return SqlQueryUtil.selectOneStrMap(false,conn,String.format(sql, SqlStrUtil.dealSingleQuote(dbTypeEnum,this.schema),SqlStrUtil.dealSingleQuote(dbTypeEnum,this.tabName)));
    }

    public List<Map<String,String>> getAllColumn() throws SQLException{
        StringBuffer sb = new StringBuffer();
        sb.append("select a.column_name,a.data_type,a.nullable as is_null_value,a.data_default as default_value,b.comments from ");
        sb.append(" all_tab_columns a left join all_col_comments b");
        sb.append(" on a.table_name=b.table_name and a.column_name=b.column_name");
        sb.append(" where a.table_name='%s' ");
        // The schema is formatted in twice: once for the comment view's schema_name and once for
        // the column owner.
        sb.append(" and b.schema_name='%s' ");
        sb.append(" and a.owner='%s' ");
        sb.append(" order by a.column_id ");
        return SqlQueryUtil.selectStrMapList(conn,String.format(sb.toString(),escapeLiteral(tabName),escapeLiteral(schema),escapeLiteral(schema)));
    }

    public List<Map<String, String>> getAllIndex() throws SQLException{
        // WM_CONCAT packs each index's column names into one string, and ROWNUM numbers the rows
        // as oid. Indexes with no all_ind_columns rows are dropped by the not-null filter.
        String sql = "SELECT ROWNUM           oid,\n" +
                "       i.index_name  as \"index_name\",\n" +
                "       i.table_name  as \"table_name\",\n" +
                "       i.uniqueness  as \"type\",\n" +
                "       t.column_name as \"column_name\"\n" +
                "FROM ALL_INDEXES i\n" +
                "         LEFT JOIN\n" +
                "     (SELECT WM_CONCAT(column_name) column_name, index_owner, index_name\n" +
                "      FROM all_ind_columns\n" +
                "      GROUP BY index_owner, index_name) t ON i.OWNER = t.INDEX_OWNER AND i.INDEX_NAME = t.INDEX_NAME\n" +
                "WHERE i.TABLE_OWNER = '%s'\n" +
                "  AND i.table_name = '%s'\n" +
                " and t.column_name is not null";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escapeLiteral(this.schema), escapeLiteral(this.tabName)));
    }

    public List<Map<String,String>> getAllConstraint() throws SQLException{
        // The quoted lower-case aliases fix the key names that callers read from each row map.
        String sql = "SELECT ac.constraint_name  as \"constraint_name\",\n" +
                "       ac.constraint_type  AS \"type\",\n" +
                "       ac.deferrable       AS \"deferrable\",\n" +
                "       ac.search_condition AS \"condition\"\n" +
                "FROM all_constraints ac\n" +
                "WHERE ac.OWNER = '%s'\n" +
                "  and ac.table_name = '%s'";
        return SqlQueryUtil.selectStrMapList(conn,String.format(sql, escapeLiteral(this.schema), escapeLiteral(this.tabName)));
    }
}
