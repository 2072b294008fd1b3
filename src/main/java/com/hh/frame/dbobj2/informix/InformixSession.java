/*
 * Lists and counts the objects of one Informix owner from the database catalog, with the schema
 * bound as the owner. getSubObjNames picks a query per kind after toEnum maps the requested
 * constant onto InformixSessionEnum. Table-like kinds share systables and take their tabtype codes
 * from tabTypes. The schema kind and the default branch ignore the owner and list database-wide
 * names. toEnum and tabTypes are also called by InformixSessionObj.
 */
package com.hh.frame.dbobj2.informix;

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
 * Object names and counts of one Informix schema, that is of one owner in the current database.
 * Catalog tables themselves (tabid below 100) are left out.
 */
public class InformixSession extends AbsSession {

    public InformixSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // Each count runs the full name query for that kind.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(InformixSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(InformixSessionEnum.view).size() + "");
        map.put("类型", getSubObjNames(InformixSessionEnum.type).size() + "");
        map.put("函数", getSubObjNames(InformixSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(InformixSessionEnum.procedure).size() + "");
        map.put("序列", getSubObjNames(InformixSessionEnum.sequence).size() + "");
        map.put("触发器", getSubObjNames(InformixSessionEnum.trigger).size() + "");
        map.put("同义词", getSubObjNames(InformixSessionEnum.synonym).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        String sql;
        switch (toEnum(subObjType)) {
            case table:
            case view:
            case sequence:
            case synonym:
                // tabtype: T table, V view, Q sequence, P private and S public synonym
                sql = "select tabname from systables where owner = ? and tabid > 99 and tabtype in " + tabTypes(toEnum(subObjType))
                        + " order by tabname";
                break;
            case function:
                // isproc f selects functions, and only rows with internal f are listed.
                sql = "select procname from sysprocedures where owner = ? and isproc = 'f' and internal = 'f' order by procname";
                break;
            case procedure:
                sql = "select procname from sysprocedures where owner = ? and isproc = 't' and internal = 'f' order by procname";
                break;
            case trigger:
                sql = "select trigname from systriggers where owner = ? order by trigname";
                break;
            case type:
                // Rows with a null name are skipped.
                sql = "select name from sysxtdtypes where owner = ? and name is not null order by name";
                break;
            case schema:
                // every owner of a table, view, synonym or sequence
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, "select distinct trim(owner) from systables where tabid > 99 order by 1"));
            default:
                // Reached for any remaining kind: names come from sysmaster, ordered by dbsnum and
                // not filtered by owner.
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, "select trim(name) from sysmaster:sysdbspaces order by dbsnum"));
        }
        // The only bound parameter is the schema, matched against owner.
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema));
    }

    /** Another enum's constant is taken by name; valueOf throws when InformixSessionEnum has no such name. */
    static InformixSessionEnum toEnum(Enum<?> type) {
        return type instanceof InformixSessionEnum ? (InformixSessionEnum) type : InformixSessionEnum.valueOf(type.name());
    }

    /** The systables.tabtype codes of a table-like kind, as an SQL list. */
    static String tabTypes(InformixSessionEnum type) {
        // Table, and any kind not named below, map to ('T').
        switch (type) {
            case view:
                return "('V')";
            case sequence:
                return "('Q')";
            case synonym:
                return "('P', 'S')";
            default:
                return "('T')";
        }
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<InformixSessionEnum> enums = EnumUtils.getEnumList(InformixSessionEnum.class);
        return new LinkedHashSet<>(enums);
    }

    @Override
    public String getSessionId() throws SQLException {
        // Filtering on tabid 1 yields exactly one row, so dbinfo gives a single value.
        return SqlQueryUtil.selectOneColumn(conn, "select dbinfo('sessionid') from systables where tabid = 1").get(0);
    }

    /**
     * 当前会话的事务是否已写日志，即有未提交的修改
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // The transaction is found by linking its owner address to the sysrstcb row whose sid is
        // this session.
        return SqlQueryUtil.existData(conn, "select 1 from sysmaster:systrans x, sysmaster:sysrstcb r where x.tx_owner = r.address"
                + " and r.sid = dbinfo('sessionid') and x.tx_logbeg > 0");
    }
}
