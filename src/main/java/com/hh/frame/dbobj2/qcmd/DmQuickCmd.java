/*
 * Answers quick commands (d, dn, db, l, du, dt, di, ds, df, dv) for a DM database, using the
 * inherited conn, cmdbean and title helper. Each *_data method builds catalog SQL, runs it through
 * SqlQueryUtil with a row cap and wraps the rows in a CmdRs. An SQLException becomes the result's
 * description instead of being thrown. The current schema is read once in the constructor and
 * limits listings when no pattern is given. A pattern instead filters object names across all
 * owners, with * turned into % and single quotes doubled.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.dm.tab.DmTable;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * @className: DmQuickCmd
 * @description: 达梦数据库的快捷命令实现
 */
public class DmQuickCmd extends BaseQuickCmd {
    /**
     * Owner filter for every listing run without a pattern; it is fixed for the life of this
     * object.
     */
    private final String schema;

    /**
     * Reads the current schema once here, so later commands reuse it instead of querying for it
     * again.
     */
    public DmQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn,cmd);
        schema = SqlWinUtil.getCurrSchema(conn);
    }

    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        List<CmdRs> list  = new ArrayList<>();
        // Without a pattern, one combined "List of relations" result is returned. If the query
        // fails, the result is still added, without data and with the error as its description.
        if (StringUtils.isBlank(cmdbean.getPattern())){
            CmdRs cmdRs = new CmdRs();
            cmdRs.setTitle("List of relations");
            try {
                String sql = getSql(false);
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow));
            } catch (SQLException e) {
                e.printStackTrace();
                cmdRs.setDes(e.getMessage());
            }
            list.add(cmdRs);
        }else {
            try {
                // With a pattern, indexes are included, and each matching object gets its own
                // detailed result; maxSet, not maxRow, caps the listing of objects.
                String sql = getSql(true);
                List<List<String>> resList = SqlQueryUtil.selectLinesStrList(true,conn,sql,maxSet);
                // Skips row 0, which the loop treats as a header row. Columns follow getSql's
                // order: name, owner, one-letter type, table name.
                for (int i=1;i< resList.size();i++){
                    List<String> item = resList.get(i);
                    String objName = item.get(0);
                    String schemaName = item.get(1);
                    String type = item.get(2);
                    String tabName = item.get(3);
                    CmdRs cmdRs = new CmdRs();
                    cmdRs.setTitle(getTitle(type.trim(),schemaName,objName));
                    // Each type gets its own detail query. Only an index uses the table name,
                    // which getSql leaves empty for views and sequences. Any other code throws
                    // IllegalStateException, which this method does not catch.
                    switch (type.trim()){
                        case "T":
                            cmdRs.setData(getAllColumn(maxRow,schemaName,objName));
                            cmdRs.setDes(getTableDes(schemaName,objName));
                            break;
                        case "V":
                            cmdRs.setData(getViewColumn(maxRow,schemaName,objName));
                            break;
                        case "I" :
                            cmdRs.setData(getIndexColumn(maxRow,schemaName,tabName,objName));
                            break;
                        case "S" :
                            cmdRs.setData(getSequenceColumn(maxRow,schemaName,objName));
                            break;
                        default:
                            throw new IllegalStateException("Unexpected value: " + type.trim());
                    }
                    list.add(cmdRs);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                list.add(CmdRs.getEmpty(e.getMessage(), getTitle(QuickCmdEnum.d)));
            }
        }
        return list;
    }

    @Override
    protected CmdRs dn_data(int maxRow) {
        // Lists schemas as all_objects rows of type 'SCH', with object_name relabelled as
        // schema_name.
        String sql = "select object_name schema_name, owner, status, created from all_objects where object_type = 'SCH'";

        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)){
            // Example: pattern TEST* becomes like 'TEST%'. A quote in the pattern is doubled, so
            // O'K stays inside the string literal.
            sql += " and object_name like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dn));
        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow));
        } catch (SQLException e) {
            // Unlike the sibling methods, this uses toString, so the description also carries the
            // exception class name.
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.db));
        try {
            cmdRs.setData(getTableSpaces(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        // Returns an empty result whose description says this database does not support the \l
        // command; no query runs.
        return CmdRs.getEmpty("此数据库不支持\\l命令！",getTitle(QuickCmdEnum.l));
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.du));
        try {
            cmdRs.setData(getUsers(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dt));
        try {
            cmdRs.setData(getTables(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.di));
        try {
            cmdRs.setData(getIndexs(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.ds));
        try {
            cmdRs.setData(getSequences(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.df));
        try {
            cmdRs.setData(getFunctions(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dv));
        try {
            cmdRs.setData(getViews(maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    /**
     * Unions tables, views and sequences, plus indexes when withIndexes is true, into rows of
     * name, owner, one-letter type and table name. The outer WHERE keeps the current schema when
     * there is no pattern, or else matches names against the pattern in any schema.
     */
    private String getSql(boolean withIndexes){
        String sql = "SELECT * FROM (\n" +
                " SELECT T.TABLE_NAME AS name, T.OWNER, 'T' AS TYPE, t.TABLE_NAME\n" +
                " FROM SYS.ALL_ALL_TABLES T, SYS.ALL_TAB_COMMENTS TC\n" +
                " WHERE TC.OWNER(+) = T.OWNER\n" +
                " AND TC.TABLE_NAME(+) = T.TABLE_NAME\n" +
                " UNION\n" +
                " SELECT V.VIEW_NAME AS name, V.OWNER, 'V' AS TYPE, ''  AS TABLE_NAME\n" +
                " FROM SYS.ALL_VIEWS V\n" +
                " UNION\n" +
                " SELECT SEQUENCE_NAME name , SEQUENCE_OWNER owner, 'S' AS TYPE, ''  AS TABLE_NAME\n" +
                " FROM SYS.ALL_SEQUENCES \n" ;
        if (withIndexes){
            sql += " UNION SELECT index_name name, OWNER , 'I'AS TYPE, TABLE_NAME FROM ALL_INDEXES";
        }
        // Aliasing the union as T lets the outer WHERE use T.OWNER and T.NAME.
        sql += " ) T \n";

        String pattern = cmdbean.getPattern();

        if (StringUtils.isEmpty(pattern)){
            sql += "WHERE T.OWNER = '"+schema+"'\n";
        }else {
            sql += "WHERE T.NAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        // Sorting by the type letter groups rows as I, S, T, V, and d_data emits its results in
        // that order.
        sql += "ORDER BY TYPE, name";
        return sql;
    }

    /**
     * Example: type "T", schema "HR" and object "EMP" give Table "HR.EMP". An empty schema drops
     * the prefix and the dot, and an unknown type yields an empty string.
     */
    private String getTitle(String type,String schemaName,String objName){
        String suffix ;
        if (StringUtils.isEmpty(schemaName)){
            suffix = objName+"\"";
        }else {
            suffix = schemaName+"."+objName+"\"";
        }
        switch (type){
            case "T":return  "Table \""+suffix;
            case "V":return  "View \""+suffix;
            case "I":return  "Index \""+suffix;
            case "S":return  "Sequence \""+suffix;
            default: return "";
        }
    }
    /**
     * Returns one row per column in column_id order, with the column comment taken from a left
     * join, so uncommented columns still appear.
     */
    public List<List<String>> getAllColumn(int maxRow,String schema,String tabName) throws  SQLException{
        String sql = "SELECT distinct ut.COLUMN_ID,ut.COLUMN_NAME  as \"column_name\",\n" +
                "       ut.DATA_TYPE    as \"data_type\",\n" +
                "       ut.NULLABLE     as \"is_null_value\",\n" +
                "       ut.DATA_DEFAULT as \"default_value\",\n" +
                "       uc.COMMENTS     as \"comment\"\n" +
                "FROM all_tab_columns ut\n" +
                "         LEFT JOIN all_col_comments uc ON (ut.owner = uc.owner\n" +
                "    AND ut.COLUMN_NAME = uc.column_name AND ut.TABLE_NAME=uc.TABLE_NAME)\n" +
                "WHERE ut.owner = '%s'\n" +
                "  and ut.table_name = '%s' order by ut.COLUMN_ID";
        return SqlQueryUtil.selectLinesStrList(true,conn,String.format(sql,schema,tabName),maxRow);
    }

    /**
     * Builds a text footer with Indexes, Check constraints (type C) and Foreign-key constraints
     * (type R) sections. Each section is left out when it has no entries, so a table with none of
     * these gives an empty string.
     */
    private String getTableDes(String schemaName,String tableName) throws SQLException{
        DmTable dmTable = new DmTable(conn,schemaName,tableName);
        List<Map<String, String>> allIndex = dmTable.getAllIndex();
        StringBuilder res = new StringBuilder();
        if (allIndex.size()>0){
            res.append("Indexes:\n");
            for (Map<String, String> item:allIndex){
                res.append("    \"").append(item.get("index_name")).append("\" ").append(item.get("type")).append(" (").append(item.get("column_name")).append(")\n");
            }
        }

        // getAllConstraint is queried separately for the check filter and the foreign-key filter
        // below.
        List<Map<String, String>> checkConstraints = dmTable.getAllConstraint().stream().filter(item -> "C".equals(item.get("type"))).collect(Collectors.toList());
        if (checkConstraints.size()>0){
            res.append("Check constraints:\n");
            for (Map<String, String> item:checkConstraints){

                res.append("    \"").append(item.get("constraint_name")).append("\" CHECK ");
                res.append(" (").append(item.get("condition")).append(")\n");
            }
        }

        List<Map<String, String>> foreConstraints = dmTable.getAllConstraint().stream().filter(item -> "R".equals(item.get("type"))).collect(Collectors.toList());
        if (foreConstraints.size()>0){
            res.append("Foreign-key constraints:\n");
            for (Map<String, String> item:foreConstraints){
                String constName = item.get("constraint_name");
                // For each foreign key, reads its columns and the referenced table and columns
                // from user_constraints and user_cons_columns. Only constraints owned by the
                // connected user can match, and substr shortens column names to 127 characters.
                String sql = "select a.table_name, substr(c.column_name,1,127) columns,\n" +
                        "b.table_name fktable, substr(d.column_name,1,127) fkcolumns, a.CONSTRAINT_NAME \n" +
                        "from user_constraints a, user_constraints b, user_cons_columns c, user_cons_columns d\n" +
                        "where a.r_constraint_name=b.constraint_name \n" +
                        "    and a.constraint_type='R' \n" +
                        "    and a.r_owner=b.owner \n" +
                        "    and a.constraint_name=c.constraint_name \n" +
                        "    and b.constraint_name=d.constraint_name \n" +
                        "    and a.owner=c.owner \n" +
                        "    and a.table_name=c.table_name \n" +
                        "    and b.owner=d.owner \n" +
                        "    and b.table_name=d.table_name\n" +
                        "\tAND a.constraint_name = '%s'";
                // The keys read below (columns, fktable, fkcolumns) are the aliases given in the
                // query above.
                Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,String.format(sql,constName));

                res.append("    \"").append(constName).append("\" FOREIGN KEY ");
                res.append(" (").append(map.get("columns")).append(")");
                res.append(" REFERENCES ").append(map.get("fktable"));
                res.append("(").append(map.get("fkcolumns")).append(")\n");
            }
        }

        return res.toString();
    }

    /**
     * View columns come from DmTable metadata rather than SQL here; mapStrToList turns them into
     * rows capped at maxRow.
     */
    private List<List<String>> getViewColumn(int maxRow,String schema,String viewName) throws SQLException {
        DmTable dmTable = new DmTable(conn,schema,viewName);
        return QuickCmdUtil.mapStrToList(dmTable.getAllColumn(),maxRow);
    }

    /**
     * Reads dba_ind_columns, ordered by column position within the index. An SQLException here
     * reaches d_data's catch.
     */
    private List<List<String>> getIndexColumn(int maxRow,String schema,String tableName,String indexName) throws SQLException {
        String sql = "Select  *\n" +
                "FROM dba_ind_columns\n" +
                "Where index_owner='%s' \n" +
                "AND table_name='%s'\n" +
                "AND index_name = '%s'\n" +
                "ORDER BY column_position";
        return SqlQueryUtil.selectLinesStrList(true,conn,String.format(sql,schema,tableName,indexName),maxRow);
    }

    /**
     * Selects every all_sequences column for the one sequence matching both owner and name.
     */
    private List<List<String>> getSequenceColumn(int maxRow,String schema,String seqName) throws SQLException{
        String sql = "SELECT * FROM all_sequences WHERE SEQUENCE_owner = '%s' AND SEQUENCE_name = '%s'";
        return SqlQueryUtil.selectLinesStrList(true,conn,String.format(sql,schema,seqName),maxRow);
    }

    /**
     * No owner filter applies here, so with no pattern every tablespace is listed.
     */
    private List<List<String>> getTableSpaces(int maxRow) throws SQLException{
        String sql = "select * from dba_tablespaces\n";

        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)){
            sql += " where tablespace_name like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += " order by tablespace_name";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }

    /**
     * With no pattern every user is listed, ordered by user id rather than by name.
     */
    private List<List<String>> getUsers(int maxRow) throws SQLException{
        String sql = "SELECT USERNAME as user_name,USER_ID as user_id,CREATED as create_time FROM SYS.ALL_USERS\n";

        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)){
            sql += " where USERNAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }

        sql += "ORDER BY USER_ID ASC";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }

    /**
     * The (+) markers outer-join the comments, so tables without a comment still appear with an
     * empty comment.
     */
    private List<List<String>> getTables(int maxRow) throws SQLException{
        String sql = "SELECT T.TABLE_NAME as table_name,\n" +
                " T.OWNER as owner, \n" +
                "T.TABLESPACE_NAME as table_space,\n" +
                " TC.COMMENTS as \"comment\"\n" +
                "FROM SYS.ALL_ALL_TABLES T,\n" +
                "     SYS.ALL_TAB_COMMENTS TC\n" +
                "WHERE TC.OWNER(+) = T.OWNER\n" +
                "  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)){
            sql += "AND T.OWNER = '"+schema+"'\n";
        }else {
            sql += "AND T.TABLE_NAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += "ORDER BY T.TABLE_NAME ";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }
    /**
     * Without a pattern, lists indexes owned by the current schema; with one, matches index names
     * in any schema.
     */
    private List<List<String>> getIndexs(int maxRow) throws SQLException{
        String sql = "select \n" +
                "INDEX_NAME,\n" +
                "INDEX_TYPE,\n" +
                "TABLE_NAME,\n" +
                "UNIQUENESS,\n" +
                "VISIBILITY,\n" +
                "OWNER\n" +
                "from ALL_INDEXES\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)){
            sql += "WHERE OWNER = '"+schema+"'\n";
        }else {
            sql += "WHERE INDEX_NAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += "ORDER BY INDEX_NAME ";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }
    /**
     * Lists sequence settings and last number, limited by owner or by name pattern in the same way
     * as the other listings.
     */
    private List<List<String>> getSequences(int maxRow) throws SQLException{
        String sql = "select \n" +
                "SEQUENCE_NAME, \n" +
                "MIN_VALUE, \n" +
                "MAX_VALUE, \n" +
                "INCREMENT_BY,\n" +
                "CYCLE_FLAG, \n" +
                "ORDER_FLAG, \n" +
                "CACHE_SIZE, \n" +
                "LAST_NUMBER,\n" +
                "SEQUENCE_OWNER\n" +
                "from ALL_SEQUENCES\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)){
            sql += "WHERE SEQUENCE_OWNER = '"+schema+"'\n";
        }else {
            sql += "WHERE SEQUENCE_NAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += "ORDER BY SEQUENCE_NAME ";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }
    /**
     * Procedures and functions are listed together and are told apart by the TYPE column.
     */
    private List<List<String>> getFunctions(int maxRow) throws SQLException{
        String sql = "SELECT O.OBJECT_NAME as NAME, \n" +
                "O.OBJECT_TYPE as TYPE, \n" +
                "O.OWNER, \n" +
                "O.STATUS, \n" +
                "O.CREATED, \n" +
                "O.LAST_DDL_TIME\n" +
                "FROM SYS.ALL_OBJECTS O\n" +
                "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)){
            sql += "AND O.OWNER = '"+schema+"'\n";
        }else {
            sql += "AND O.OBJECT_NAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += "ORDER BY O.OBJECT_NAME";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }
    /**
     * Selects the view text as well as its metadata, so rows can be long for large views.
     */
    private List<List<String>> getViews(int maxRow) throws SQLException{
        String sql = "SELECT view_name, text_length, text, type_text_length, type_text, oid_text_length, oid_text, view_type_owner, view_type, superview_name,editioning_view, read_only, owner FROM SYS.ALL_VIEWS\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)){
            sql += "WHERE OWNER = '"+schema+"'\n";
        }else {
            sql += "WHERE VIEW_NAME like '"+pattern.replace("*","%").replace("'","''")+"'\n";
        }
        sql += "ORDER BY VIEW_NAME";
        return SqlQueryUtil.selectLinesStrList(true,conn,sql,maxRow);
    }

}
