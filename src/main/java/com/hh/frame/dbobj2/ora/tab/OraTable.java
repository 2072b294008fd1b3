/*
 * Reads one Oracle table: whether it exists, its CREATE TABLE text, comment, size and tablespace,
 * and the names of its columns, constraints and indexes. getCreateSql takes the column definitions
 * from OraColum and wraps them through the inherited getColumnsCreateSql. It then adds the
 * temporary-table clause, or, when constainStoreInfo is set, the physical attributes from
 * ALL_TABLES. Sub-object lists go through names, which binds the schema and qConTabName ahead of
 * any extra parameter, while check constraints are filtered in Java.
 */
package com.hh.frame.dbobj2.ora.tab;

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
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;

/**
 * One Oracle table, read from the ALL_ views.
 */
public class OraTable extends AbsTab {
    /** search_condition of the check that a column NOT NULL creates, e.g. "NAME" IS NOT NULL */
    private static final Pattern NOT_NULL_CHECK = Pattern.compile("^\\s*\"[^\"]+\" IS NOT NULL\\s*$");

    public OraTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        // ALL_ALL_TABLES covers object tables as well as relational ones, so both count as
        // existing.
        return SqlQueryUtil.existData(conn, "select 1 from all_all_tables where owner=? and table_name=?", schema, qConTabName);
    }

    /**
     * 建表语句；约束、索引由各自的工具生成
     */
    @Override
    public String getCreateSql() throws SQLException {
        LinkedHashMap<String, String> definedMap = new OraColum(conn, schema, tabName).getDefMap();
        // One ALL_TABLES row supplies temporary, duration and the storage values used below.
        Map<String, String> info = SqlQueryUtil.selectOneStrMap(conn, "select * from all_tables where owner=? and table_name=?", schema, qConTabName);
        boolean temporary = "Y".equals(info.get("temporary"));

        String columnsSql = getColumnsCreateSql(DBTypeEnum.oracle, definedMap);
        // Only the first "create table" in the generated text is rewritten, so that text must
        // contain the lower-case phrase for a temporary table to be marked.
        StringBuilder sb = new StringBuilder(temporary ? columnsSql.replaceFirst("create table", "create global temporary table") : columnsSql);

        if (temporary) {
            // SYS$TRANSACTION: rows go at commit, SYS$SESSION: at the end of the session
            sb.append("SYS$SESSION".equals(info.get("duration")) ? " on commit preserve rows" : " on commit delete rows");
        } else if (constainStoreInfo) {
            sb.append(getStorageInfo(info));
        }
        return sb.toString();
    }

    /**
     * tablespace, pctfree/initrans/maxtrans and storage(...) for the values the catalog holds;
     * a partitioned table holds none of them.
     */
    private String getStorageInfo(Map<String, String> info) {
        StringBuilder sb = new StringBuilder();
        if (info.get("tablespace_name") != null) {
            sb.append("\ntablespace ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, info.get("tablespace_name")));
        }
        StringBuilder attrs = new StringBuilder();
        appendAttr(attrs, "pctfree", info.get("pct_free"));
        appendAttr(attrs, "initrans", info.get("ini_trans"));
        appendAttr(attrs, "maxtrans", info.get("max_trans"));
        // appendAttr leaves a leading space, which trim removes: pct_free 10, ini_trans 1 and
        // max_trans 255 give the line pctfree 10 initrans 1 maxtrans 255.
        if (attrs.length() > 0) {
            sb.append("\n").append(attrs.toString().trim());
        }
        StringBuilder storage = new StringBuilder();
        appendAttr(storage, "initial", info.get("initial_extent"));
        appendAttr(storage, "next", info.get("next_extent"));
        appendAttr(storage, "minextents", info.get("min_extents"));
        appendAttr(storage, "maxextents", info.get("max_extents"));
        if (storage.length() > 0) {
            // With only initial_extent 65536 and min_extents 1 set, this gives storage(initial
            // 65536 minextents 1); with none set, no storage line is written.
            sb.append("\nstorage(").append(storage.toString().trim()).append(")");
        }
        return sb.toString();
    }

    /**
     * Null values are skipped; each written pair starts with a space.
     */
    private static void appendAttr(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(" ").append(name).append(" ").append(value);
        }
    }

    @Override
    public String getComment() throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "select comments from all_tab_comments where owner=? and table_name=?", schema, qConTabName);
        return map.get("comments");
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", getBytes());
        // TAB_SPACE is null when no row is found or when the catalog holds no tablespace for the
        // table.
        List<String> l = SqlQueryUtil.selectOneColumn(conn, "select tablespace_name from all_tables where owner=? and table_name=?", schema, qConTabName);
        map.put("TAB_SPACE", l.isEmpty() ? null : l.get(0));
        return map;
    }

    /**
     * Segment bytes of the table and its partitions. Oracle has no ALL_SEGMENTS: the connected
     * user's own tables are read from USER_SEGMENTS, others from DBA_SEGMENTS, and without the
     * right to read that the size is unknown (null).
     */
    private String getBytes() throws SQLException {
        String segTypes = " segment_type in ('TABLE','TABLE PARTITION','TABLE SUBPARTITION')";
        // The login name is brought to Oracle's stored case so that it can compare equal to
        // schema.
        String user = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.oracle);
        List<String> l;
        if (user != null && user.equals(schema)) {
            l = SqlQueryUtil.selectOneColumn(conn, "select sum(bytes) from user_segments where segment_name=? and" + segTypes, qConTabName);
        } else {
            try {
                // Every SQLException from this query is taken as no access and gives null.
                l = SqlQueryUtil.selectOneColumn(conn, "select sum(bytes) from dba_segments where owner=? and segment_name=? and" + segTypes, schema, qConTabName);
            } catch (SQLException e) {
                return null;
            }
        }
        // sum over no matching segments still returns one row, whose value is null.
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        if (subObjType == TabObjEnum.COLUMN) {
            // Every query passed to names must bind owner and then table name first, in that
            // order.
            return names("select column_name from all_tab_columns where owner=? and table_name=? order by column_id");
        }
        if (subObjType == TabObjEnum.PK || subObjType == TabObjEnum.UK || subObjType == TabObjEnum.FK) {
            // PK, UK and FK share one query; the constraint_type letter comes from TabObjEnum and
            // is bound third.
            return names("select constraint_name from all_constraints where owner=? and table_name=? and constraint_type=? order by constraint_name",
                    TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.oracle));
        }
        if (subObjType == TabObjEnum.CK) {
            return getCkNameSet();
        }
        if (subObjType == TabObjEnum.INDEX) {
            // LOB indexes and the indexes named after the table's constraints are left out
            return names("select i.index_name from all_indexes i where i.table_owner=? and i.table_name=? and i.index_type<>'LOB'"
                    + " and not exists(select 1 from all_constraints c where c.owner=i.table_owner and c.table_name=i.table_name"
                    + " and c.constraint_name=i.index_name) order by i.index_name");
        }
        // Other kinds have no query here and give null rather than an empty set.
        return null;
    }

    /**
     * Check constraints without the ones that NOT NULL columns create; those already stand in the
     * column definitions. search_condition is a LONG, so it is matched here and not in SQL.
     */
    private LinkedHashSet<String> getCkNameSet() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select constraint_name,search_condition from all_constraints"
                + " where owner=? and table_name=? and constraint_type='C' order by constraint_name", schema, qConTabName);
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Map<String, String> row : rows) {
            String cond = row.get("search_condition");
            // A check with no condition text is kept; only the exact "COL" IS NOT NULL form is
            // dropped, so "A" IS NOT NULL AND "B" > 0 stays.
            if (cond == null || !NOT_NULL_CHECK.matcher(cond).matches()) {
                set.add(row.get("constraint_name"));
            }
        }
        return set;
    }

    private LinkedHashSet<String> names(String sql, Object... more) throws SQLException {
        // Extra parameters follow schema and qConTabName, e.g. names(sql, "P") binds (schema,
        // table, "P").
        Object[] params = new Object[2 + more.length];
        params[0] = schema;
        params[1] = qConTabName;
        System.arraycopy(more, 0, params, 2, more.length);
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, params));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }
}
