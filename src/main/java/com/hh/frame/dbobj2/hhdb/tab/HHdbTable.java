/*
 * Describes one table of a PostgreSQL-style database through catalog queries whose prefix comes
 * from the prefix field. tabOid gives a subquery that maps schema and table name to the table's
 * oid, and names runs any query built around it, binding schema and tabName ahead of any extra
 * parameters. Existence, comment, size, tablespace and sub-object lists all reuse that subquery,
 * so they see only relations of relkind r or p. The create statement takes its column definitions
 * from HHdbColumn and adds a tablespace clause when constainStoreInfo is set.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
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

/**
 * One pgsql or hhdb table. Every query binds schema and table name, in that order, to the oid
 * lookup.
 */
public class HHdbTable extends AbsTab {

    private HHdbPgsqlPrefixEnum prefix;

    public HHdbTable(Connection conn, String schema, String tabName, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName);
        this.prefix = prefix;
    }

    /**
     * The subquery holds two placeholders, so any query that embeds it once must bind schema and
     * then tabName before its own parameters.
     */
    private String tabOid() {
        return "(select c.oid from " + prefix + "_class c, " + prefix + "_namespace n where n.oid = c.relnamespace"
                + " and n.nspname = ? and c.relname = ? and c.relkind in ('r', 'p'))";
    }

    /**
     * Extra arguments follow the two table parameters, e.g. the constraint type bound to contype =
     * ?.
     */
    private LinkedHashSet<String> names(String sql, Object... more) throws SQLException {
        Object[] params = new Object[more.length + 2];
        params[0] = schema;
        params[1] = tabName;
        System.arraycopy(more, 0, params, 2, more.length);
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, params));
    }

    @Override
    public Boolean exist() throws SQLException {
        // The subquery yields null when no table matches, so the select returns a row only for an
        // existing table.
        return SqlQueryUtil.existData(conn, "select 1 where " + tabOid() + " is not null", schema, tabName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        StringBuilder sb = new StringBuilder(getColumnsCreateSql(DBTypeEnum.hhdb, new HHdbColumn(conn, schema, tabName, prefix).getDefMap()));
        if (constainStoreInfo) {
            // reltablespace 0 is the database default, which is left out
            for (String space : names("select t.spcname from " + prefix + "_class c join " + prefix + "_tablespace t on t.oid = c.reltablespace where c.oid = " + tabOid())) {
                sb.append(" tablespace ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, space));
            }
        }
        return sb.toString();
    }

    @Override
    public String getComment() throws SQLException {
        // obj_description returns null for a table without a comment; the single row still comes
        // back, so get(0) gives null.
        return SqlQueryUtil.selectOneColumn(conn, "select obj_description(" + tabOid() + ", '" + prefix + "_class')", schema, tabName).get(0);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // The size counts the table together with its indexes and toast data; a reltablespace of 0
        // falls back to the current database's default tablespace, so TAB_SPACE names that one.
        String sql = "select " + prefix + "_total_relation_size(c.oid) as bytes, t.spcname as tab_space from " + prefix + "_class c"
                + " left join " + prefix + "_tablespace t on t.oid = coalesce(nullif(c.reltablespace, 0),"
                + " (select dattablespace from " + prefix + "_database where datname = current_database()))"
                + " where c.oid = " + tabOid();
        // The keys are the lower-case aliases bytes and tab_space, copied into upper-case keys
        // below.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql, schema, tabName);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", row.get("bytes"));
        map.put("TAB_SPACE", row.get("tab_space"));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        if (subObjType == TabObjEnum.COLUMN) {
            // attnum > 0 drops system columns, and attisdropped drops columns removed by ALTER
            // TABLE.
            return names("select attname from " + prefix + "_attribute where attrelid = " + tabOid()
                    + " and attnum > 0 and not attisdropped order by attnum");
        } else if (subObjType == TabObjEnum.INDEX) {
            // Indexes behind a primary key, unique or exclusion constraint belong to that constraint.
            return names("select ic.relname from " + prefix + "_index i join " + prefix + "_class ic on ic.oid = i.indexrelid"
                    + " where i.indrelid = " + tabOid() + " and not exists (select 1 from " + prefix + "_constraint k"
                    + " where k.conindid = i.indexrelid and k.contype <> 'f') order by ic.relname");
        } else if (subObjType == TabObjEnum.PK || subObjType == TabObjEnum.UK || subObjType == TabObjEnum.FK || subObjType == TabObjEnum.CK) {
            // The type letter is whatever TabObjEnum.getDBTypeName gives for hhdb; names binds it
            // after schema and table name.
            return names("select conname from " + prefix + "_constraint where conrelid = " + tabOid() + " and contype = ? order by conname",
                    TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.hhdb));
        }
        // Any other sub-object type gives null rather than an empty set.
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }
}
