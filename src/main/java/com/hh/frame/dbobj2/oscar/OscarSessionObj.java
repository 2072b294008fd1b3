/*
 * Checks whether one named object of an Oscar schema exists and rebuilds its DDL. Tables go to
 * OscarTable for both tasks, and other kinds are checked in all_objects. getCreateSql picks a
 * source per kind: view or materialized view text, a sequence clause assembled in SQL, a synonym
 * row, or ordered all_source lines. first binds schema then object name, and withHead turns a
 * missing row into null.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One object of an Oscar schema, read from the Oracle-compatible all_ views.
 */
public class OscarSessionObj extends AbsSessionObj {

    public OscarSessionObj(Connection conn, String schema, String objName, Enum<?> objType) {
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        if (objType == OscarSessionEnum.table) {
            return new OscarTable(conn, schema, objName).exist();
        }
        return SqlQueryUtil.existData(conn, "select 1 from all_objects where owner = ? and object_name = ? and object_type = ?",
                schema, objName, OscarSessionEnum.valueOf(objType.name()).getDbType());
    }

    /**
     * 不存在或不支持的类型(物化视图日志、DBLINK、定时任务)返回null
     */
    @Override
    public String getCreateSql() throws SQLException {
        // Enum.valueOf throws IllegalArgumentException when objType's name is not an
        // OscarSessionEnum constant, before any query runs.
        OscarSessionEnum type = OscarSessionEnum.valueOf(objType.name());
        String name = quote(objName);
        switch (type) {
            case table:
                return new OscarTable(conn, schema, objName).getCreateSql();
            case view:
                return withHead("CREATE OR REPLACE VIEW " + name + " AS\n",
                        first("select text from all_views where owner = ? and view_name = ?"));
            case mview:
                return withHead("CREATE MATERIALIZED VIEW " + name + " AS\n",
                        first("select query from all_mviews where owner = ? and mview_name = ?"));
            case sequence:
                // The clause is built in SQL. For example, increment_by 1, last_number 21,
                // min_value 1, max_value 999, cycle_flag N and cache_size 20 give INCREMENT BY 1
                // START WITH 21 MINVALUE 1 MAXVALUE 999 NOCYCLE CACHE 20. START WITH takes
                // last_number.
                return withHead("CREATE SEQUENCE " + name + " ", first("select 'INCREMENT BY ' || increment_by"
                        + " || ' START WITH ' || last_number || ' MINVALUE ' || min_value || ' MAXVALUE ' || max_value"
                        + " || case when cycle_flag = 'Y' then ' CYCLE' else ' NOCYCLE' end"
                        + " || case when cache_size = 0 then ' NOCACHE' else ' CACHE ' || cache_size end"
                        + " from all_sequences where sequence_owner = ? and sequence_name = ?"));
            case synonym:
                return getCreateSynonymSql(name);
            case function:
            case procedure:
            case type:
            case typebody:
            case pack:
            case packbody:
            case trigger:
                // the source lines start after CREATE OR REPLACE, e.g. "PACKAGE P AS"
                List<String> lines = SqlQueryUtil.selectOneColumn(conn,
                        "select text from all_source where owner = ? and name = ? and type = ? order by line",
                        schema, objName, type.getDbType());
                // Lines are joined with no separator, so any line break must come from the stored
                // text itself. No rows gives null.
                return lines.isEmpty() ? null : "CREATE OR REPLACE " + String.join("", lines);
            // Any other constant returns null without running a query.
            default:
                return null;
        }
    }

    private String getCreateSynonymSql(String name) throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
                "select table_owner, table_name, db_link from all_synonyms where owner = ? and synonym_name = ?", schema, objName);
        // With no synonym row the method returns null rather than a statement.
        if (map.isEmpty()) {
            return null;
        }
        String dbLink = map.get("db_link");
        // For example, table_owner HR, table_name EMP and a blank db_link give CREATE OR REPLACE
        // SYNONYM name FOR HR.EMP after quoting. A non-blank db_link appends @ and the link,
        // unquoted.
        return "CREATE OR REPLACE SYNONYM " + name + " FOR " + quote(map.get("table_owner")) + "." + quote(map.get("table_name"))
                + (StringUtils.isNotBlank(dbLink) ? "@" + dbLink : "");
    }

    /** 按schema和对象名查询，取第一行第一列 */
    private String first(String sql) throws SQLException {
        // The query must have exactly two placeholders, owner then object name; each caller here
        // follows that.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, schema, objName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String withHead(String head, String body) {
        // A null body means no row was found, and it yields null instead of a bare header.
        return body == null ? null : head + body;
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, name);
    }
}
