/*
 * Reads one Kingbase table, ordinary or partitioned, from the sys_ catalogs over the connection
 * held by AbsTab. exist, getComment and getStat each put their own joins between the shared FROM
 * and WHERE fragments, and bind schema then tabName to the two placeholders. getCreateSql takes
 * the column SQL from KingbaseColumn through the inherited builder. When constainStoreInfo is set,
 * it adds the tablespace that getStat reports. getSubObjNames lists columns, indexes, or the
 * constraint names of one contype, and returns null for a type it cannot map.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One Kingbase table (ordinary or partitioned), read from the sys_ catalogs.
 */
public class KingbaseTable extends AbsTab {

    /**
     * Joins each relation to its schema so that WHERE can filter by schema name; any further joins
     * a query needs must sit between this fragment and WHERE.
     */
    private static final String FROM = " from sys_class c join sys_namespace n on n.oid = c.relnamespace";

    /**
     * The placeholders take schema first, then table name; relkind 'r' is an ordinary table and
     * 'p' a partitioned one, so views, indexes and sequences never match.
     */
    private static final String WHERE = " where n.nspname = ? and c.relname = ? and c.relkind in ('r', 'p')";

    public KingbaseTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        return SqlQueryUtil.existData(conn, "select 1" + FROM + WHERE, schema, tabName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        StringBuilder sb = new StringBuilder(getColumnsCreateSql(DBTypeEnum.kingbase, new KingbaseColumn(conn, schema, tabName).getDefMap()));
        if (constainStoreInfo) {
            // getStat falls back to the database's default tablespace, so this clause is written
            // even for a table that was placed there without naming one.
            String tabSpace = getStat().get("TAB_SPACE");
            if (StringUtils.isNotBlank(tabSpace)) {
                sb.append(" tablespace ").append(quote(tabSpace));
            }
        }
        return sb.toString();
    }

    @Override
    public String getComment() throws SQLException {
        List<String> list = SqlQueryUtil.selectOneColumn(conn, "select d.description" + FROM
                + " left join sys_description d on d.objoid = c.oid and d.classoid = c.tableoid and d.objsubid = 0" + WHERE, schema, tabName);
        // An empty result means no matching table and yields null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * BYTES为主数据文件大小，TAB_SPACE未单独指定时为数据库默认表空间
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        // sys_relation_size counts only the main data file. The left joins to sys_database and its
        // tablespace supply the default that coalesce uses when reltablespace points to no
        // tablespace.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "select sys_relation_size(c.oid) as bytes,"
                + " coalesce(t.spcname, dt.spcname) as tab_space" + FROM
                + " left join sys_tablespace t on t.oid = c.reltablespace"
                + " left join sys_database d on d.datname = current_database()"
                + " left join sys_tablespace dt on dt.oid = d.dattablespace" + WHERE, schema, tabName);
        Map<String, String> map = new LinkedHashMap<>();
        // Callers read these upper-case keys; getCreateSql, for example, reads TAB_SPACE.
        map.put("BYTES", row.get("bytes"));
        map.put("TAB_SPACE", row.get("tab_space"));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        if (subObjType == TabObjEnum.COLUMN) {
            return new LinkedHashSet<>(new KingbaseColumn(conn, schema, tabName).getDefMap().keySet());
        }
        if (subObjType == TabObjEnum.INDEX) {
            // indexes that back a primary key, unique or exclusion constraint are left out
            return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, "select i.relname from sys_index x"
                    + " join sys_class i on i.oid = x.indexrelid join sys_class c on c.oid = x.indrelid"
                    + " join sys_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relname = ?"
                    + " and not exists (select 1 from sys_constraint k where k.conindid = x.indexrelid and k.contype in ('p', 'u', 'x'))"
                    + " order by i.relname", schema, tabName));
        }
        // A type outside TabObjEnum, or one without a Kingbase contype, returns null rather than
        // an empty set.
        String conType = subObjType instanceof TabObjEnum ? TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.kingbase) : null;
        if (conType == null) {
            return null;
        }
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, "select k.conname from sys_constraint k"
                + " join sys_class c on c.oid = k.conrelid join sys_namespace n on n.oid = c.relnamespace"
                + " where n.nspname = ? and c.relname = ? and k.contype = ? order by k.conname", schema, tabName, conType));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        return new LinkedHashSet<>(EnumUtils.getEnumList(TabObjEnum.class));
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase, name);
    }
}
