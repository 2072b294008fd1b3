/*
 * Lists and counts the objects of one Kingbase schema and reports the current connection's backend
 * id and transaction state. getSubObjNames maps the incoming enum to KingbaseSessionEnum by name
 * and picks a catalog query per kind. Relation kinds share REL_SQL with a relkind list filled in
 * by String.format, and functions and procedures share PROC_SQL with a prokind parameter. The
 * remaining kinds fall back to all_objects. getStat calls getSubObjNames once per counted kind and
 * stores each set size as a string under its label.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * One Kingbase schema, read from the sys_ catalogs. Packages and synonyms exist only in Oracle
 * mode and are read from its all_objects view.
 */
public class KingbaseSession extends AbsSession {

    /**
     * The %s slot takes a comma-separated list of quoted relkind letters; String.format fills it
     * before the query runs, so only the schema is a bound parameter.
     */
    private static final String REL_SQL = "select c.relname from sys_class c join sys_namespace n on n.oid = c.relnamespace"
            + " where n.nspname = ? and c.relkind in (%s) order by c.relname";

    /**
     * prokind is bound as the second parameter: 'f' for functions, 'p' for procedures.
     */
    private static final String PROC_SQL = "select p.proname from sys_proc p join sys_namespace n on n.oid = p.pronamespace"
            + " where n.nspname = ? and p.prokind = ? order by p.proname";

    /** 用户定义的类型：组合类型(不含表的行类型)、域、枚举、范围 */
    static final String TYPE_COND = " t.typtype in ('c', 'd', 'e', 'r')"
            + " and (t.typrelid = 0 or (select r.relkind from sys_class r where r.oid = t.typrelid) = 'c')";

    public KingbaseSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Each count runs a full name-list query, so getStat issues eight queries; packages and
        // synonyms are not counted.
        map.put("表格", getSubObjNames(KingbaseSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(KingbaseSessionEnum.view).size() + "");
        map.put("物化视图", getSubObjNames(KingbaseSessionEnum.mview).size() + "");
        map.put("类型", getSubObjNames(KingbaseSessionEnum.type).size() + "");
        map.put("函数", getSubObjNames(KingbaseSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(KingbaseSessionEnum.procedure).size() + "");
        map.put("序列", getSubObjNames(KingbaseSessionEnum.sequence).size() + "");
        map.put("触发器", getSubObjNames(KingbaseSessionEnum.trigger).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // valueOf throws IllegalArgumentException when the passed enum's name has no
        // KingbaseSessionEnum constant.
        KingbaseSessionEnum type = KingbaseSessionEnum.valueOf(subObjType.name());
        String sql;
        switch (type) {
            case table:
                // 'p' adds partitioned tables to ordinary ones.
                sql = String.format(REL_SQL, "'r', 'p'");
                break;
            case view:
                sql = String.format(REL_SQL, "'v'");
                break;
            case mview:
                sql = String.format(REL_SQL, "'m'");
                break;
            case sequence:
                // Sequences use the uppercase relkind 'S'.
                sql = String.format(REL_SQL, "'S'");
                break;
            case function:
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, PROC_SQL, schema, "f"));
            case procedure:
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, PROC_SQL, schema, "p"));
            case type:
                sql = "select t.typname from sys_type t join sys_namespace n on n.oid = t.typnamespace"
                        + " where n.nspname = ? and" + TYPE_COND + " order by t.typname";
                break;
            case trigger:
                // tgisinternal excludes triggers the server creates on its own, such as those
                // behind foreign keys. Names are collected schema-wide, so equal trigger names on
                // two tables appear once in the set.
                sql = "select t.tgname from sys_trigger t join sys_class c on c.oid = t.tgrelid"
                        + " join sys_namespace n on n.oid = c.relnamespace"
                        + " where n.nspname = ? and not t.tgisinternal order by t.tgname";
                break;
            default:
                // pack, packbody, synonym: the enum's text is all_objects.object_type
                return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn,
                        "select object_name from all_objects where owner = ? and object_type = ? order by object_name",
                        schema, type.getDbType()));
        }
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        // Returns all KingbaseSessionEnum constants in declaration order.
        return new LinkedHashSet<>(EnumUtils.getEnumList(KingbaseSessionEnum.class));
    }

    @Override
    public String getSessionId() throws SQLException {
        // sys_backend_pid gives the server process id serving this connection, returned as text.
        return SqlQueryUtil.selectOneColumn(conn, "select sys_backend_pid()").get(0);
    }

    /**
     * 当前事务已分配事务号(有写入)即为未提交
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // txid_current_if_assigned stays null until the transaction first writes, so a read-only
        // transaction yields false.
        return SqlQueryUtil.existData(conn, "select 1 where txid_current_if_assigned() is not null");
    }
}
