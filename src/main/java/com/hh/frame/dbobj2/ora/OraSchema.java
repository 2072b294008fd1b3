/*
 * Lists and inspects the objects of one Oracle schema over a JDBC connection the caller supplies.
 * A listing picks a query template from GET_CHILD_SQL_MAP by OraSessionEnum type and fills in the
 * schema name after doubling its single quotes. SqlQueryUtil runs the resulting SQL and returns
 * the rows as string maps. getAllTabName and getAllViewName reduce those rows to name lists.
 * queryIsVaild and getRecycleBinObjs build their own SQL on the same connection, which is fixed at
 * construction together with the schema name.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 架构
 */
public class OraSchema {

    /**
     * This is the owner value put into every owner filter, but the window-group, window and
     * job-class templates have no placeholder and ignore it.
     */
    private final String schemaName;

    private final Connection conn;

    public OraSchema(Connection conn, String schemaName){
        this.conn = conn;
        this.schemaName = schemaName;
    }

    /**
     * A type with no entry in GET_CHILD_SQL_MAP, such as procedure or user, gives a null format
     * string, and String.format then throws NullPointerException. When a template has no %s,
     * String.format ignores the extra argument.
     */
    public List<Map<String, String>> getChildList(OraSessionEnum childType) throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_CHILD_SQL_MAP.get(childType), escape(schemaName)));
    }

    /**
     * Keeps the result order, which the table query sorts by TABLE_NAME. That query skips IOT
     * overflow tables, nested tables, secondary objects and tables that back materialized views.
     * It outer-joins the comments, so tables without a comment are still listed. A row lacking the
     * "table_name" key adds null to the list.
     */
    public List<String> getAllTabName() throws SQLException {
        List<Map<String, String>> list = getChildList(OraSessionEnum.table);
        List<String> l = new ArrayList<>();
        for(Map<String, String> map:list){
            l.add(map.get("table_name"));
        }
        return l;
    }

    /**
     * The view query sorts by owner and then by view name, and this method reads the "view_name"
     * key of each row.
     */
    public List<String> getAllViewName() throws SQLException {
        List<Map<String, String>> list = getChildList(OraSessionEnum.view);
        List<String> l = new ArrayList<>();
        for(Map<String, String> map:list){
            l.add(map.get("view_name"));
        }
        return l;
    }

    /**
     * Returns one row, holding TYPE and STATUS, for each PACKAGE or PACKAGE BODY named objName in
     * this schema. A package with a body gives two rows, and an unknown name gives an empty list.
     */
    public List<Map<String, String>> queryIsVaild(String objName) throws SQLException {
        String sql = "SELECT OBJECT_TYPE TYPE, STATUS\n" +
                "  FROM ALL_OBJECTS\n" +
                " WHERE OWNER = '%s'\n" +
                "   AND OBJECT_TYPE in ('PACKAGE', 'PACKAGE BODY')\n" +
                "   and OBJECT_NAME = '%s'\n";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escape(schemaName), escape(objName)));
    }


    /**
     * An anonymous HashMap subclass fills this instance field in its initializer. The static
     * templates it reads are already set before any constructor runs. procedure has no key because
     * the function template returns procedures as well.
     */
    private final Map<OraSessionEnum, String> GET_CHILD_SQL_MAP = new HashMap<OraSessionEnum, String>(){
        // This is declared because the anonymous subclass inherits Serializable from HashMap.
        private static final long serialVersionUID = -5942071816905925031L;

        {put(OraSessionEnum.table, GET_ALL_TABLE);
            put(OraSessionEnum.view, GET_ALL_VIEW);
            put(OraSessionEnum.mview, GET_ALL_M_VIEW);
            put(OraSessionEnum.sequence, GET_ALL_SEQUENCE);
            put(OraSessionEnum.function, GET_ALL_FUNCTION);
            put(OraSessionEnum.trigger, GET_ALL_TRIGGER);
            put(OraSessionEnum.type, GET_ALL_TYPE);
            put(OraSessionEnum.typebody, GET_ALL_TYPE_BODY);
            put(OraSessionEnum.pack, GET_ALL_PACKAGE);
            put(OraSessionEnum.synonym, GET_ALL_SYNONYM);
            put(OraSessionEnum.mviewlog, GET_ALL_MVIEW_LOG);
            put(OraSessionEnum.dblink, GET_ALL_DBLINK);
            put(OraSessionEnum.cluster, GET_ALL_CLUSTER);
            put(OraSessionEnum.window_group, GET_ALL_WINDOW_GROUP);
            put(OraSessionEnum.window, GET_ALL_WINDOW);
            put(OraSessionEnum.schedule, GET_ALL_SCHEDULE);
            put(OraSessionEnum.program, GET_ALL_PROGRAM);
            put(OraSessionEnum.chain, GET_ALL_CHAIN);
            put(OraSessionEnum.job, GET_ALL_SCHEDULER_JOB);
            put(OraSessionEnum.job_class, GET_ALL_SCHEDULER_JOB_CLASS);
        }
    };

    /**
     * 包括了分区表和普通表
     */
    private static final String GET_ALL_TABLE =
            "SELECT T.TABLE_NAME as table_name, T.OWNER as owner, T.TABLESPACE_NAME as table_space, TC.COMMENTS as \"comment\"\n" +
                    "FROM SYS.ALL_ALL_TABLES T,\n" +
                    "     SYS.ALL_TAB_COMMENTS TC\n" +
                    "WHERE T.IOT_NAME IS NULL\n" +
                    "  AND T.NESTED = 'NO'\n" +
                    "  AND T.SECONDARY = 'N'\n" +
                    "  AND NOT EXISTS(SELECT 1 FROM SYS.ALL_MVIEWS MV WHERE MV.OWNER = T.OWNER AND MV.MVIEW_NAME = T.TABLE_NAME)\n" +
                    "  AND TC.OWNER(+) = T.OWNER\n" +
                    "  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n" +
                    "  AND T.OWNER = '%s'\n" +
                    "ORDER BY T.TABLE_NAME ";

    /**
     * The comment comes from a scalar subquery, so a view without a comment is still listed, with
     * a null comment.
     */
    private static final String GET_ALL_VIEW = "SELECT V.VIEW_NAME as " +
            "                                                                                view_name,\n" +
            "    V.OWNER as owner,\n" +
            "    (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME) as \"comment\"\n" +
            "FROM SYS.ALL_VIEWS V\n" +
            "WHERE V.OWNER = '%s'\n" +
            "ORDER BY V.OWNER, V.VIEW_NAME";

    /**
     * This query names the comment column COMMENTS, not "comment" as the table and view queries
     * do.
     */
    private static final String GET_ALL_M_VIEW = "SELECT MV.MVIEW_NAME "+
            "as mview_name,        MV.OWNER " +
            "as owner,        (SELECT MVC.COMMENTS" +
            "         FROM ALL_MVIEW_COMMENTS MVC " +
            "        WHERE MVC.OWNER = MV.OWNER AND " +
            "MVC.MVIEW_NAME = MV.MVIEW_NAME) COMMENTS" +
            " FROM ALL_MVIEWS MV " +
            "WHERE MV.OWNER = '%s'" +
            " ORDER BY MV.MVIEW_NAME ";


    /**
     * Returns procedures and functions together, told apart by the type column. It leaves out any
     * object whose ID appears as PURGE_OBJECT in RECYCLEBIN, so dropped objects still in the
     * recycle bin are not listed.
     */
    private static final String GET_ALL_FUNCTION =
            "SELECT O.OBJECT_NAME as function_name, O.OBJECT_TYPE as type," +
                    "O.OBJECT_ID as id\n" +
                    "FROM SYS.ALL_OBJECTS O\n" +
                    "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
                    "  AND O.OWNER = '%s'\n" +
                    "  AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\n" +
                    "ORDER BY O.OBJECT_NAME  ";

    private static final String GET_ALL_SEQUENCE = "SELECT SEQUENCE_NAME " +
            " sequence_name , " +
            "      SEQUENCE_OWNER owner FROM SYS.ALL_SEQUENCES " +
            "WHERE SEQUENCE_OWNER = '%s'" +
            " ORDER BY SEQUENCE_NAME ";


    private static final String GET_ALL_TYPE =
            "SELECT T.OWNER owner, T.TYPE_NAME type_name, T.TYPECODE type\n" +
                    "FROM SYS.ALL_TYPES T\n" +
                    "WHERE T.OWNER = '%s'\n" +
                    "ORDER BY T.TYPE_NAME";


    private static final String GET_ALL_TYPE_BODY = "SELECT OBJECT_ID id, OBJECT_NAME AS " +
            "type_body_name, OWNER, CREATED create_time, LAST_DDL_TIME FROM ALL_OBJECTS" +
            " WHERE OWNER = '%s'\n" +
            " AND OBJECT_TYPE = 'TYPE BODY' ORDER BY OBJECT_NAME";


    /**
     * The id column is the constant 1 for every row, and rows are sorted by the table the trigger
     * belongs to, not by trigger name.
     */
    private static final String GET_ALL_TRIGGER = "SELECT AT.TRIGGER_NAME" +
            "     as \"trigger_name\",        AT.OWNER            AS \"owner\",        " +
            "AT.BASE_OBJECT_TYPE AS \"type\",        AT.TABLE_NAME       AS \"table_name\",        1               " +
            "    as \"id\" FROM SYS.ALL_TRIGGERS " +
            "AT WHERE AT.OWNER = '%s'" +
            " ORDER BY AT.TABLE_NAME ";


    /**
     * Only package specifications are listed, and they are sorted by creation time rather than by
     * name.
     */
    private static final String GET_ALL_PACKAGE = "SELECT \n" +
            "   O.OWNER, \n" +
            "   O.OBJECT_NAME package_name, \n" +
            "   O.OBJECT_ID id, \n" +
            "   O.OBJECT_TYPE type, \n" +
            "   o.created create_time,\n" +
            "   o.last_ddl_time \n" +
            "FROM ALL_OBJECTS O \n" +
            "WHERE O.OBJECT_TYPE = 'PACKAGE' \n" +
            "AND O.OWNER = '%s'\n" +
            "ORDER BY O.created";

    private static final String GET_ALL_SYNONYM = "select * from all_synonyms " +
            "where owner = '%s' order by synonym_name";

    private static final String GET_ALL_MVIEW_LOG = "SELECT \n" +
            "   LOG_OWNER OWNER, \n" +
            "   LOG_TABLE mview_log_name, \n" +
            "   MASTER \n" +
            "FROM ALL_MVIEW_LOGS O \n" +
            "WHERE LOG_OWNER = '%s'\n" +
            "ORDER BY LOG_TABLE";


    /**
     * The owner filter also admits PUBLIC, so public database links appear next to the schema's
     * own links.
     */
    private static final String GET_ALL_DBLINK = "SELECT \n" +
            "   OWNER, \n" +
            "   DB_LINK dblink_name, \n" +
            "   username, \n" +
            "   host, \n" +
            "   created create_time \n" +
            "FROM all_db_links O \n" +
            "WHERE owner in ('%s', 'PUBLIC')\n" +
            "ORDER BY DB_LINK";


    private static final String GET_ALL_CLUSTER = "select * from all_clusters where owner = '%s' order by cluster_name";


    /**
     * With no %s placeholder, the schema name is dropped and every visible window group is
     * returned. The window and job-class templates below behave the same way.
     */
    private static final String GET_ALL_WINDOW_GROUP = "select * from all_scheduler_window_groups order by window_group_name";


    private static final String GET_ALL_WINDOW = "select * from all_scheduler_windows order by window_name";

    private static final String GET_ALL_SCHEDULE = "select * from all_scheduler_schedules where owner = '%s' order by schedule_name";

    private static final String GET_ALL_PROGRAM = "select * from all_scheduler_programs where owner = '%s' order by program_name";

    private static final String GET_ALL_CHAIN = "select * from all_scheduler_chains where owner = '%s' order by chain_name";

    private static final String GET_ALL_SCHEDULER_JOB = "select * from all_scheduler_jobs where owner = '%s' order by job_name";


    private static final String GET_ALL_SCHEDULER_JOB_CLASS = "select * from all_scheduler_job_classes order by job_class_name";


    /**
     * 查询回收站的表
     */
    public List<Map<String, String>> getRecycleBinObjs(String user) throws SQLException {
        // The user argument is checked separately from schemaName, and the result picks the
        // database-wide recycle bin over the user's own.
        if(isDba(user)){
            return SqlQueryUtil.selectStrMapList(conn, "select * from dba_recyclebin");
        }else{
            return SqlQueryUtil.selectStrMapList(conn, "select * from user_recyclebin");
        }
    }


    /**
     * Counts a user as DBA when V$PWFILE_USERS has a row with that username. Any SQLException is
     * printed and counts as false, so getRecycleBinObjs falls back to user_recyclebin.
     */
    private boolean isDba(String user){
        try {
            String sql = "select * from V$PWFILE_USERS where username = '%s'";
            return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escape(user))).size() > 0;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    // 转义单引号，使值可以安全地放入 SQL 字符串字面量
    private static String escape(String value){
        // For example, O'HARA becomes O''HARA. A null value stays null, and String.format then
        // writes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }
}
