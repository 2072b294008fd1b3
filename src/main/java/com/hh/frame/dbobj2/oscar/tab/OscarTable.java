/*
 * Reads one Oscar table. Existence, tablespace and comment come from all_tables and
 * all_tab_comments. DDL is OscarColumn's definitions plus an optional tablespace clause. For
 * sub-objects, columns come from OscarColumn and constraints from sys_constraint, filtered by the
 * contype code TabObjEnum gives for Oscar. Indexes come from all_indexes, minus any whose name
 * equals one of the table's constraint names. first binds schema then table name.
 */
package com.hh.frame.dbobj2.oscar.tab;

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
 * One Oscar table, read from the Oracle-compatible all_ views. Constraint names come from
 * SYS_CONSTRAINT, whose contype codes are the ones TabObjEnum gives for Oscar.
 */
public class OscarTable extends AbsTab {

    /** 本表的约束，按SYS_CONSTRAINT.CONTYPE过滤 */
    private static final String CONS_SQL = "select k.conname from sys_constraint k join sys_class c on c.oid = k.conrelid"
            + " join sys_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relname = ?";

    public OscarTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        return SqlQueryUtil.existData(conn, "select 1 from all_tables where owner = ? and table_name = ?", schema, tabName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        StringBuilder sb = new StringBuilder(getColumnsCreateSql(DBTypeEnum.oscar, new OscarColumn(conn, schema, tabName).getDefMap()));
        // constainStoreInfo is inherited. When it is false, or the tablespace is blank, the DDL
        // holds only the column part.
        if (constainStoreInfo) {
            String tabSpace = getTabSpace();
            if (StringUtils.isNotBlank(tabSpace)) {
                sb.append(" tablespace ").append(quote(tabSpace));
            }
        }
        return sb.toString();
    }

    @Override
    public String getComment() throws SQLException {
        return first("select comments from all_tab_comments where owner = ? and table_name = ?");
    }

    /**
     * BYTES取自dba_segments，需要查询DBA视图的权限
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", first("select sum(bytes) from dba_segments where owner = ? and segment_name = ? and segment_type = 'TABLE'"));
        map.put("TAB_SPACE", getTabSpace());
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        if (subObjType == TabObjEnum.COLUMN) {
            // The names are the keys of the definition map, so they follow column_id order.
            return new LinkedHashSet<>(new OscarColumn(conn, schema, tabName).getDefMap().keySet());
        }
        // Bind order matters: the first schema and table name fill the all_indexes filter, and the
        // second pair fills CONS_SQL inside the not in.
        if (subObjType == TabObjEnum.INDEX) {
            // indexes named after one of the table's constraints belong to that constraint
            return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, "select index_name from all_indexes"
                    + " where table_owner = ? and table_name = ? and index_name not in (" + CONS_SQL + ") order by index_name",
                    schema, tabName, schema, tabName));
        }
        // Anything that is not a TabObjEnum, or a kind with no Oscar contype code, gives null.
        // Otherwise the code is bound to the k.contype condition appended after CONS_SQL, which is
        // why CONS_SQL ends in a where condition.
        String conType = subObjType instanceof TabObjEnum ? TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.oscar) : null;
        if (conType == null) {
            return null;
        }
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, CONS_SQL + " and k.contype = ? order by k.conname",
                schema, tabName, conType));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Every TabObjEnum constant is offered, including any for which getSubObjNames returns
        // null.
        return new LinkedHashSet<>(EnumUtils.getEnumList(TabObjEnum.class));
    }

    private String getTabSpace() throws SQLException {
        return first("select tablespace_name from all_tables where owner = ? and table_name = ?");
    }

    private String first(String sql) throws SQLException {
        List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, schema, tabName);
        // An empty result gives null. The query must take owner then table name.
        return list.isEmpty() ? null : list.get(0);
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, name);
    }
}
