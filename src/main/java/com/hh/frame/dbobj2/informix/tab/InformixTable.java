/*
 * Reads an Informix table's existence, CREATE text, comment, storage statistics and child object
 * names from the system catalogs, filtering each query on owner and table name. getCreateSql
 * builds the column list from InformixColum's definition map through the inherited
 * getColumnsCreateSql. When the inherited constainStoreInfo flag is set, it then appends the
 * dbspace, extent sizes and lock mode. getStat reads sysmaster for the partitions that belong to
 * the current database. getSubObjNames picks one query per sub-object kind and returns null for
 * kinds it does not handle.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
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
 * One Informix table (systables tabtype T); the schema is the owner.
 */
public class InformixTable extends AbsTab {
    public InformixTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        // Only tabtype 'T' counts, so a view or synonym with the same owner and name reports
        // false.
        return SqlQueryUtil.existData(conn, "select 1 from systables where owner = ? and tabname = ? and tabtype = 'T'", schema, tabName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        // getDefMap yields column name to definition in colno order, and getColumnsCreateSql turns
        // it into the column part of the statement. Storage clauses are appended after it.
        StringBuilder sb = new StringBuilder(getColumnsCreateSql(DBTypeEnum.informix, new InformixColum(conn, schema, tabName).getDefMap()));
        if (constainStoreInfo) {
            // partnum is 0 for a fragmented table, which has no single dbspace
            Map<String, String> info = SqlQueryUtil.selectOneStrMap(conn, "select t.fextsize, t.nextsize, t.locklevel,"
                    + " case when t.partnum > 0 then dbinfo('dbspace', t.partnum) end as dbspace"
                    + " from systables t where t.owner = ? and t.tabname = ?", schema, tabName);
            // A fragmented table's dbspace comes back null, so it gets no IN clause.
            if (info.get("dbspace") != null) {
                sb.append(" IN ").append(info.get("dbspace").trim());
            }
            // An empty map means no systables row matched, so no extent or lock text is written.
            // Lock levels other than R and P add no LOCK MODE clause; for example, locklevel R
            // gives " LOCK MODE ROW".
            if (!info.isEmpty()) {
                sb.append(" EXTENT SIZE ").append(info.get("fextsize")).append(" NEXT SIZE ").append(info.get("nextsize"));
                if ("R".equals(info.get("locklevel")) || "P".equals(info.get("locklevel"))) {
                    sb.append(" LOCK MODE ").append("R".equals(info.get("locklevel")) ? "ROW" : "PAGE");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getComment() throws SQLException {
        // With no syscomms row there is no comments key, so null is returned.
        return SqlQueryUtil.selectOneStrMap(conn, "select c.comments from syscomms c join systables t on t.tabid = c.tabid"
                + " where t.owner = ? and t.tabname = ?", schema, tabName).get("comments");
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // The table's partitions in the current database, from sysmaster: pages in use times their
        // page size (null when none is found), and the dbspace of each fragment.
        String partitions = " from sysmaster:systabnames n where n.dbsname = dbinfo('dbname') and n.owner = ? and n.tabname = ?";
        // BYTES sums pages used times page size over every partition of the table. get(0) takes
        // the single aggregate row, which holds null when no partition matched.
        map.put("BYTES", SqlQueryUtil.selectOneColumn(conn, "select sum(i.ti_npused * i.ti_pagesize) from sysmaster:systabinfo i"
                + " where i.ti_partnum in (select n.partnum" + partitions + ")", schema, tabName).get(0));
        // Returns one dbspace name per partition, so a fragmented table can repeat a name.
        List<String> spaces = SqlQueryUtil.selectOneColumn(conn, "select trim(dbinfo('dbspace', n.partnum))" + partitions, schema, tabName);
        // The LinkedHashSet drops repeats and keeps first-seen order. For example, fragments in
        // dbs1, dbs1 and dbs2 give "dbs1,dbs2".
        map.put("TAB_SPACE", spaces.isEmpty() ? null : String.join(",", new LinkedHashSet<>(spaces)));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        String sql;
        if (subObjType == TabObjEnum.COLUMN) {
            // Columns come in colno order, the same order getDefMap uses.
            sql = "select c.colname from syscolumns c join systables t on t.tabid = c.tabid where t.owner = ? and t.tabname = ? order by c.colno";
        } else if (subObjType == TabObjEnum.INDEX) {
            // indexes that a constraint uses are left to the constraint
            sql = "select i.idxname from sysindexes i join systables t on t.tabid = i.tabid where t.owner = ? and t.tabname = ?"
                    + " and not exists (select 1 from sysconstraints c where c.tabid = i.tabid and c.idxname = i.idxname) order by i.idxname";
        } else if (subObjType == TabObjEnum.PK || subObjType == TabObjEnum.UK
                || subObjType == TabObjEnum.FK || subObjType == TabObjEnum.CK) {
            // constrtype is P, U, R or C
            String type = TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.informix);
            // This query binds a third parameter, the constraint type letter, so it returns here
            // instead of reaching the two-parameter call below.
            sql = "select c.constrname from sysconstraints c join systables t on t.tabid = c.tabid where t.owner = ? and t.tabname = ?"
                    + " and c.constrtype = ? order by c.constrname";
            return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema, tabName, type));
        } else {
            // Kinds other than column, index and the four constraint kinds yield null, not an
            // empty set, so callers must check.
            return null;
        }
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema, tabName));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Returns every TabObjEnum constant in declaration order, including any that
        // getSubObjNames answers with null.
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }
}
