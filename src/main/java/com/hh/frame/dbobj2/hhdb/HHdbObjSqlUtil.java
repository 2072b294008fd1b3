package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Oid lookups in the pg or hh catalog of one schema.
 */
public class HHdbObjSqlUtil {

    /**
     * 函数、存储过程、触发器函数的oid；其他类型返回null
     */
    public static String getObjId(Connection conn, String schema, String objName, Enum<?> objType, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String cond = getProcCond(conn, objType, prefix);
        if (cond == null) {
            return null;
        }
        String sql = "select p.oid from " + prefix + "_proc p, " + prefix + "_namespace n where n.oid = p.pronamespace"
                + " and n.nspname = ? and p.proname = ? and " + cond + " order by p.oid";
        List<String> ids = SqlQueryUtil.selectOneColumn(conn, sql, schema, objName);
        // Oid 0 belongs to no object, so a missing routine is looked up as p.oid='0' and found absent.
        return ids.isEmpty() ? "0" : ids.get(0);
    }

    public static String getSchemaId(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        List<String> ids = SqlQueryUtil.selectOneColumn(conn, "select oid from " + prefix + "_namespace where nspname = ?", schema);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public static String getSequenceOid(Connection conn, String schema, String seqName, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String sql = "select c.oid from " + prefix + "_class c, " + prefix + "_namespace n where n.oid = c.relnamespace"
                + " and n.nspname = ? and c.relname = ? and c.relkind = 'S'";
        List<String> ids = SqlQueryUtil.selectOneColumn(conn, sql, schema, seqName);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Condition on the routine alias p for function, procedure or trigger; null for other kinds.
     * Functions leave out trigger functions, which are listed as triggers. prokind came in 11.
     */
    static String getProcCond(Connection conn, Enum<?> objType, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        boolean hasKind = conn.getMetaData().getDatabaseMajorVersion() >= 11;
        String trigger = "p.prorettype in (select oid from " + prefix + "_type where typname = 'trigger' and typtype = 'p')";
        if (objType == HHdbSessionEnum.function) {
            return (hasKind ? "p.prokind = 'f'" : "not p.proisagg and not p.proiswindow") + " and not " + trigger;
        } else if (objType == HHdbSessionEnum.procedure) {
            return hasKind ? "p.prokind = 'p'" : "false";
        } else if (objType == HHdbSessionEnum.trigger) {
            return trigger;
        }
        return null;
    }
}
