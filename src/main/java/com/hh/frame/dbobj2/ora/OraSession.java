/*
 * Lists the objects of one Oracle schema by kind, counts the main kinds, and reports the current
 * session's id and whether it holds an open transaction. getSubObjNames turns each OraSessionEnum
 * kind into a catalog query, mostly filtered by owner=? bound to the schema. It runs that query
 * through names, which returns ordered unique strings, and getStat is built on top of it. The
 * version is read once per instance and switches version-dependent filters, while setDbaQuery
 * flips a flag that later name queries use to choose DBA_ rather than ALL_ or USER_ views.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;
import com.hh.frame.dbobj2.base.VersionBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * Session view over one Oracle schema: object names by OraSessionEnum, counts and transaction
 * state. Names are read from the ALL_ views, or from the DBA_ views after setDbaQuery.
 */
public class OraSession extends AbsSession {
    private boolean isDbaQuery = false;
    /**
     * Read once in the constructor; getBigVer decides the dropped filter for tables and which job
     * views are unioned.
     */
    private final VersionBean versionBean;

    public OraSession(Connection conn, String schema) {
        super(conn, schema);
        this.versionBean = new VersionBean(conn);
    }

    /**
     * One-way: nothing here resets the flag, and it changes only what later getSubObjNames calls
     * read.
     */
    public void setDbaQuery() {
        this.isDbaQuery = true;
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Each count lists all names of a kind and takes the set size, so one call runs ten
        // queries; kinds such as jobs or links are not counted.
        map.put("表格", getSubObjNames(OraSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(OraSessionEnum.view).size() + "");
        map.put("物化视图", getSubObjNames(OraSessionEnum.mview).size() + "");
        map.put("类型", getSubObjNames(OraSessionEnum.type).size() + "");
        map.put("函数", getSubObjNames(OraSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(OraSessionEnum.procedure).size() + "");
        map.put("包", getSubObjNames(OraSessionEnum.pack).size() + "");
        map.put("序列", getSubObjNames(OraSessionEnum.sequence).size() + "");
        map.put("触发器", getSubObjNames(OraSessionEnum.trigger).size() + "");
        map.put("同义词", getSubObjNames(OraSessionEnum.synonym).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Enums of other classes are accepted by constant name; valueOf throws
        // IllegalArgumentException when OraSessionEnum has no such constant.
        OraSessionEnum type = subObjType instanceof OraSessionEnum ? (OraSessionEnum) subObjType : OraSessionEnum.valueOf(subObjType.name());
        String pre = isDbaQuery ? "dba" : "all";
        String sql;
        switch (type) {
            case table:
                // as OraSchema: no IOT overflow, nested, secondary or materialized-view tables
                sql = "select t.table_name from " + pre + "_all_tables t where t.owner=? and t.iot_name is null"
                        + " and t.nested='NO' and t.secondary='N'"
                        + (versionBean.getBigVer() >= 10 ? " and t.dropped='NO'" : "")
                        + " and not exists(select 1 from " + pre + "_mviews mv where mv.owner=t.owner and mv.mview_name=t.table_name)"
                        + " order by t.table_name";
                return names(sql, schema);
            case view:
                return names("select view_name from " + pre + "_views where owner=? order by view_name", schema);
            case mview:
                return names("select mview_name from " + pre + "_mviews where owner=? order by mview_name", schema);
            case mviewlog:
                return names("select log_table from " + pre + "_mview_logs where log_owner=? order by log_table", schema);
            case sequence:
                return names("select sequence_name from " + pre + "_sequences where sequence_owner=? order by sequence_name", schema);
            case synonym:
                return names("select synonym_name from " + pre + "_synonyms where owner=? order by synonym_name", schema);
            case dblink:
                // owner.link, the form OraSessionObj reads back; public links come along
                return names("select owner||'.'||db_link from " + pre + "_db_links where owner in (?, 'PUBLIC') order by db_link", schema);
            case job:
                // The inner SQL already has the schema quoted into its text, so no bind parameter
                // is passed; wrapping it lets the DBMS_JOB and scheduler rows of the union be
                // sorted together.
                return names("select job_name from (" + OraObjSqlUtil.getQueryJobSubObjNamesSQL(versionBean, schema, isDbaQuery) + ") order by job_name");
            case schedule:
                return names("select schedule_name from " + pre + "_scheduler_schedules where owner=? order by schedule_name", schema);
            case program:
                return names("select program_name from " + pre + "_scheduler_programs where owner=? order by program_name", schema);
            case chain:
                return names("select chain_name from " + pre + "_scheduler_chains where owner=? order by chain_name", schema);
            // windows, window groups and job classes belong to SYS
            case window:
                return names("select window_name from " + pre + "_scheduler_windows order by window_name");
            case window_group:
                return names("select window_group_name from " + pre + "_scheduler_window_groups order by window_group_name");
            case job_class:
                return names("select job_class_name from " + pre + "_scheduler_job_classes order by job_class_name");
            case recycle_bin:
                // Without DBA access the list is the connected user's own recycle bin, not the
                // given schema's; entries come oldest drop first.
                return isDbaQuery ? names("select object_name from dba_recyclebin where owner=? order by droptime", schema)
                        : names("select object_name from user_recyclebin order by droptime");
            case user:
                // All users of the database, not filtered by schema.
                return names("select username from " + pre + "_users order by username");
            case role:
                return isDbaQuery ? names("select role from dba_roles order by role")
                        : names("select granted_role from user_role_privs order by granted_role");
            case privilege:
                return isDbaQuery ? names("select privilege from dba_sys_privs where grantee=? order by privilege", schema)
                        : names("select privilege from user_sys_privs order by privilege");
            case tab_space:
                // Switches between DBA_ and USER_ views rather than ALL_.
                return names("select tablespace_name from " + (isDbaQuery ? "dba" : "user") + "_tablespaces order by tablespace_name");
            default:
                // dropped objects keep their rows under BIN$ names
                return names(OraObjSqlUtil.getQueryObjectSubObjNameSQL(schema, type, isDbaQuery)
                        + " and object_name not like 'BIN$%' order by object_name");
        }
    }

    private LinkedHashSet<String> names(String sql, Object... params) throws SQLException {
        // A LinkedHashSet keeps the query's ORDER BY order and drops repeated names, keeping the
        // first.
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, params));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<OraSessionEnum> oraEnums = EnumUtils.getEnumList(OraSessionEnum.class);
        return new LinkedHashSet<>(oraEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        // Returns sid,serial# of this connection's session, e.g. "135,40217", found through the
        // sid in the first V$MYSTAT row.
        List<String> l = SqlQueryUtil.selectOneColumn(conn, "select s.sid||','||s.serial# from v$session s"
                + " where s.sid=(select sid from v$mystat where rownum=1)");
        // No row gives null.
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * 当前session是否有未提交的事务
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // Joins the session's address to V$TRANSACTION; any row means a transaction has started
        // and has not yet ended.
        return SqlQueryUtil.existData(conn, "select 1 from v$transaction t, v$session s where t.ses_addr=s.saddr"
                + " and s.sid=(select sid from v$mystat where rownum=1)");
    }
}
