/*
 * Lists a CirroData schema's objects by kind from information_schema. Tables and views come from
 * information_schema.tables and functions and procedures from information_schema.routines, each
 * filtered by the enum constant's dbType and sorted by name. getStat runs that listing once per
 * kind and reports only the counts. Session id and transaction state are not read and come back
 * null.
 */
package com.hh.frame.dbobj2.cirrodata;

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
 * Session view over one CirroData schema, read from information_schema. The enum's dbType is the
 * table_type of tables and views and the routine_type of functions and procedures.
 */
public class CirrSession extends AbsSession {

    /**
     * Bound as schema and then the constant's type value; routines use the same two parameters.
     */
    private static final String GET_TABLES = "select table_name from information_schema.tables " +
            "where table_schema = ? and table_type = ? order by table_name";

    private static final String GET_ROUTINES = "select routine_name from information_schema.routines " +
            "where routine_schema = ? and routine_type = ? order by routine_name";

    public CirrSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Each count runs its own listing query, so one call issues four queries.
        map.put("表格", getSubObjNames(CirrSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(CirrSessionEnum.view).size() + "");
        map.put("函数", getSubObjNames(CirrSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(CirrSessionEnum.procedure).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Any other enum is mapped by constant name: a name with no CirrSessionEnum constant makes
        // valueOf throw IllegalArgumentException, and null throws NullPointerException at name().
        CirrSessionEnum cirrType = subObjType instanceof CirrSessionEnum ? (CirrSessionEnum) subObjType
                : CirrSessionEnum.valueOf(subObjType.name());
        List<String> names;
        switch (cirrType) {
            case table:
            case view:
                names = SqlQueryUtil.selectOneColumn(conn, GET_TABLES, schema, cirrType.getDbType());
                break;
            case function:
            case procedure:
                names = SqlQueryUtil.selectOneColumn(conn, GET_ROUTINES, schema, cirrType.getDbType());
                break;
            default:
                // information_schema has no view of database links.
                return new LinkedHashSet<>();
        }
        // LinkedHashSet keeps the query's name order and drops any repeated name.
        return new LinkedHashSet<>(names);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        // Every CirrSessionEnum constant in declaration order, including any kind for which
        // getSubObjNames returns an empty set.
        List<CirrSessionEnum> cirrEnums = EnumUtils.getEnumList(CirrSessionEnum.class);
        return new LinkedHashSet<>(cirrEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        return null;
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        return null;
    }
}
