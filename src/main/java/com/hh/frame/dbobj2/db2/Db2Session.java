/*
 * Answers schema-level questions for a DB2 connection: which objects of each kind a schema holds,
 * how many of each, the connection's application handle and whether its unit of work has written
 * log. getSubObjNames picks one SYSCAT query per Db2SessionEnum kind, and getStat calls it once
 * per counted kind, so the counts follow the same filters. toEnum and routineType are shared with
 * Db2SessionObj, and USER_ROUTINE with Db2Schema, so name lists, existence checks and create
 * statements agree on which routines count.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * Object names and counts of one DB2 schema, read from the SYSCAT views.
 */
public class Db2Session extends AbsSession {
    /** System-generated routines (cast functions of distinct types, transforms) are left out. */
    static final String USER_ROUTINE = " AND ORIGIN NOT IN ('S', 'T', 'R')";

    public Db2Session(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // LinkedHashMap keeps the labels in insertion order. Each count runs its own catalog
        // query, nine in all, and usage lists and tablespaces are not counted. Routine counts are
        // of distinct names, because the name set merges overloads.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(Db2SessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(Db2SessionEnum.view).size() + "");
        map.put("类型", getSubObjNames(Db2SessionEnum.type).size() + "");
        map.put("函数", getSubObjNames(Db2SessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(Db2SessionEnum.procedure).size() + "");
        map.put("方法", getSubObjNames(Db2SessionEnum.method).size() + "");
        map.put("序列", getSubObjNames(Db2SessionEnum.sequence).size() + "");
        map.put("触发器", getSubObjNames(Db2SessionEnum.trigger).size() + "");
        map.put("同义词", getSubObjNames(Db2SessionEnum.synonym).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        Db2SessionEnum type = toEnum(subObjType);
        String sql;
        // Kinds whose query binds only the schema break out to the shared return at the end.
        // Routine kinds return early because they also bind ROUTINETYPE.
        switch (type) {
            case table:
                sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'T' ORDER BY TABNAME";
                break;
            case view:
                sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'V' ORDER BY TABNAME";
                break;
            case synonym:
                sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'A' ORDER BY TABNAME";
                break;
            case function:
            case procedure:
            case method:
                sql = "SELECT ROUTINENAME FROM SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ? AND ROUTINETYPE = ?" + USER_ROUTINE
                        + " ORDER BY ROUTINENAME";
                // The set keeps the ORDER BY order and drops repeats, so two overloads of one
                // function name appear once.
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema, routineType(type)));
            case sequence:
                sql = "SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA = ? AND SEQTYPE = 'S' ORDER BY SEQNAME";
                break;
            case trigger:
                sql = "SELECT TRIGNAME FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = ? ORDER BY TRIGNAME";
                break;
            case usage:
                sql = "SELECT USAGELISTNAME FROM SYSCAT.USAGELISTS WHERE USAGELISTSCHEMA = ? ORDER BY USAGELISTNAME";
                break;
            case type:
                sql = "SELECT TYPENAME FROM SYSCAT.DATATYPES WHERE TYPESCHEMA = ? ORDER BY TYPENAME";
                break;
            // Every kind without its own case lands here and gets the database's tablespaces,
            // ordered by id.
            default:
                // tablespaces belong to the database, not to a schema
                List<String> spaces = SqlQueryUtil.selectOneColumn(conn, "SELECT TBSPACE FROM SYSCAT.TABLESPACES ORDER BY TBSPACEID");
                return new LinkedHashSet<>(spaces);
        }
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema));
    }

    /** Another enum's constant is taken by name; valueOf throws when Db2SessionEnum has no such name. */
    static Db2SessionEnum toEnum(Enum<?> type) {
        return type instanceof Db2SessionEnum ? (Db2SessionEnum) type : Db2SessionEnum.valueOf(type.name());
    }

    /** ROUTINETYPE of a routine kind: F, P or M, the first letter of its dbType */
    static String routineType(Db2SessionEnum type) {
        return type.getDbType().substring(0, 1);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        // EnumUtils.getEnumList returns the constants in declaration order, and the LinkedHashSet
        // keeps that order.
        List<Db2SessionEnum> enums = EnumUtils.getEnumList(Db2SessionEnum.class);
        return new LinkedHashSet<>(enums);
    }

    /** 当前连接的应用句柄 */
    @Override
    public String getSessionId() throws SQLException {
        // The single row of SYSIBM.SYSDUMMY1 makes the query yield exactly one value, which get(0)
        // reads.
        return SqlQueryUtil.selectOneColumn(conn, "SELECT SYSPROC.MON_GET_APPLICATION_HANDLE() FROM SYSIBM.SYSDUMMY1").get(0);
    }

    /**
     * 当前工作单元是否已写日志，即有未提交的修改
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // The -1 member argument asks for the current member. A row appears only when this
        // connection's unit of work has used log space.
        String sql = "SELECT 1 FROM TABLE(SYSPROC.MON_GET_UNIT_OF_WORK(SYSPROC.MON_GET_APPLICATION_HANDLE(), -1)) AS U"
                + " WHERE U.UOW_LOG_SPACE_USED > 0";
        return SqlQueryUtil.existData(conn, sql);
    }
}
