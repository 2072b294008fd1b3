/*
 * Lists and counts the objects of one schema in a PostgreSQL-style database, where the prefix
 * field supplies the catalog name prefix, as in prefix_class and prefix_namespace. getSubObjNames
 * dispatches on the kind: relations go through getRelNames by relkind, types through prefix_type,
 * and routines through prefix_proc with the condition that HHdbObjSqlUtil.getProcCond builds.
 * getStat calls getSubObjNames once per kind and keeps only the set sizes. Each query runs on the
 * shared connection with the schema bound as nspname.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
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
 * Object names of one pgsql or hhdb schema, read from the catalog named by the prefix.
 */
public class HHdbSession extends AbsSession {

    private HHdbPgsqlPrefixEnum prefix;

    public HHdbSession(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema);
        this.prefix = prefix;
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // Each count runs the full name query for its kind; the keys stay in insertion order for
        // display.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(HHdbSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(HHdbSessionEnum.view).size() + "");
        map.put("物化视图", getSubObjNames(HHdbSessionEnum.mview).size() + "");
        map.put("函数", getSubObjNames(HHdbSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(HHdbSessionEnum.procedure).size() + "");
        map.put("序列", getSubObjNames(HHdbSessionEnum.sequence).size() + "");
        map.put("类型", getSubObjNames(HHdbSessionEnum.type).size() + "");
        map.put("触发器", getSubObjNames(HHdbSessionEnum.trigger).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        String sql;
        // The cast needs an HHdbSessionEnum constant; a constant of any other enum throws
        // ClassCastException.
        switch ((HHdbSessionEnum) subObjType) {
            case table:
                // relkind r is an ordinary table and p a partitioned one, so both count as tables.
                return getRelNames("'r', 'p'");
            case view:
                return getRelNames("'v'");
            case mview:
                return getRelNames("'m'");
            case sequence:
                return getRelNames("'S'");
            case type:
                // Composite types made by CREATE TYPE have a relation of kind c; table row types
                // and array types are left out.
                sql = "select t.typname from " + prefix + "_type t join " + prefix + "_namespace n on n.oid = t.typnamespace"
                        + " left join " + prefix + "_class c on c.oid = t.typrelid"
                        + " where n.nspname = ? and (t.typtype in ('e', 'd', 'r') or c.relkind = 'c') order by t.typname";
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema));
            // Reached for function, procedure and trigger, whose conditions getProcCond supplies.
            default:
                // function, procedure, and trigger as the functions that return trigger
                sql = "select p.proname from " + prefix + "_proc p join " + prefix + "_namespace n on n.oid = p.pronamespace"
                        + " where n.nspname = ? and " + HHdbObjSqlUtil.getProcCond(conn, subObjType, prefix) + " order by p.proname";
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema));
        }
    }

    /**
     * relkinds is spliced into the SQL as a quoted list, and every caller here passes a fixed
     * literal; the schema stays a bound parameter.
     */
    private LinkedHashSet<String> getRelNames(String relkinds) throws SQLException {
        String sql = "select c.relname from " + prefix + "_class c join " + prefix + "_namespace n on n.oid = c.relnamespace"
                + " where n.nspname = ? and c.relkind in (" + relkinds + ") order by c.relname";
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        // All constants, in declaration order.
        List<HHdbSessionEnum> hhdbEnums = EnumUtils.getEnumList(HHdbSessionEnum.class);
        return new LinkedHashSet<>(hhdbEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        // The backend process id of this connection serves as the session id.
        return SqlQueryUtil.selectOneColumn(conn, "select " + prefix + "_backend_pid()").get(0);
    }

    /**
     * 当前事务是否已写入数据而未提交
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // A transaction id is assigned only once the transaction writes.
        return SqlQueryUtil.existData(conn, "select 1 where txid_current_if_assigned() is not null");
    }
}
