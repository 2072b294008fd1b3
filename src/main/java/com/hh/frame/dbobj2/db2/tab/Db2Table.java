/*
 * Reads one DB2 table's existence, create statement, comment, size and child object names from the
 * catalog. TAB_INFO is the shared lookup: exist tests for its row, getCreateSql reads its
 * tablespace columns, getComment its REMARKS and getStat its TBSPACE, each call running the query
 * afresh. The column list of the create statement comes from Db2Colum through AbsTab's
 * getColumnsCreateSql. The storage clauses are added only when the inherited constainStoreInfo
 * flag is set.
 */
package com.hh.frame.dbobj2.db2.tab;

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
 * One DB2 table (SYSCAT.TABLES type T); names are compared as stored in the catalog.
 */
public class Db2Table extends AbsTab {
    /**
     * TYPE 'T' means a view or alias of the same name fails exist and yields no row here.
     */
    private static final String TAB_INFO = "SELECT TBSPACE, INDEX_TBSPACE, LONG_TBSPACE, REMARKS FROM SYSCAT.TABLES"
            + " WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE = 'T'";

    public Db2Table(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        return SqlQueryUtil.existData(conn, TAB_INFO, schema, tabName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        StringBuilder sb = new StringBuilder(getColumnsCreateSql(DBTypeEnum.db2, new Db2Colum(conn, schema, tabName).getDefMap()));
        if (constainStoreInfo) {
            // Each blank tablespace column is skipped. For example, TBSPACE USERSPACE1 with blank
            // index and long columns appends only IN and the quoted USERSPACE1.
            Map<String, String> info = SqlQueryUtil.selectOneStrMap(conn, TAB_INFO, schema, tabName);
            // data, index and long data may each sit in their own tablespace
            if (StringUtils.isNotBlank(info.get("tbspace"))) {
                sb.append(" IN ").append(quote(info.get("tbspace")));
            }
            if (StringUtils.isNotBlank(info.get("index_tbspace"))) {
                sb.append(" INDEX IN ").append(quote(info.get("index_tbspace")));
            }
            if (StringUtils.isNotBlank(info.get("long_tbspace"))) {
                sb.append(" LONG IN ").append(quote(info.get("long_tbspace")));
            }
        }
        return sb.toString();
    }

    @Override
    public String getComment() throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, TAB_INFO, schema, tabName).get("remarks");
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Physical sizes are in KB, one row per partition; null when the table is not found.
        String sql = "SELECT SUM(DATA_OBJECT_P_SIZE + LONG_OBJECT_P_SIZE + LOB_OBJECT_P_SIZE + XML_OBJECT_P_SIZE) * 1024"
                + " FROM TABLE(SYSPROC.ADMIN_GET_TAB_INFO(CAST(? AS VARCHAR(128)), CAST(? AS VARCHAR(128)))) AS T";
        // The casts give the two parameter markers a type so the table function can be resolved.
        // SUM without GROUP BY always returns one row, so get(0) always has a value, which is null
        // when no partition rows come back. For example, 64 KB in total is stored as 65536.
        map.put("BYTES", SqlQueryUtil.selectOneColumn(conn, sql, schema, tabName).get(0));
        map.put("TAB_SPACE", SqlQueryUtil.selectOneStrMap(conn, TAB_INFO, schema, tabName).get("tbspace"));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        String sql;
        // COLUMN and INDEX set sql and reach the shared two-parameter return at the end.
        // Constraint kinds bind a third value and return early. Any other kind returns null, not
        // an empty set.
        if (subObjType == TabObjEnum.COLUMN) {
            sql = "SELECT COLNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA = ? AND TABNAME = ? ORDER BY COLNO";
        } else if (subObjType == TabObjEnum.INDEX) {
            // Regular and clustering indexes and XML indexes, leaving out those that back a
            // constraint.
            sql = "SELECT I.INDNAME FROM SYSCAT.INDEXES I WHERE I.TABSCHEMA = ? AND I.TABNAME = ?"
                    + " AND I.INDEXTYPE IN ('REG', 'CLUS', 'XVIL') AND NOT EXISTS (SELECT 1 FROM SYSCAT.CONSTDEP D"
                    + " WHERE D.TABSCHEMA = I.TABSCHEMA AND D.TABNAME = I.TABNAME AND D.BTYPE = 'I'"
                    + " AND D.BSCHEMA = I.INDSCHEMA AND D.BNAME = I.INDNAME) ORDER BY I.INDNAME";
        } else if (subObjType == TabObjEnum.PK || subObjType == TabObjEnum.UK
                || subObjType == TabObjEnum.FK || subObjType == TabObjEnum.CK) {
            // TABCONST.TYPE is P, U, F or K
            String type = TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.db2);
            // The constraint letter comes from TabObjEnum's DB2 mapping, and names come back
            // sorted by CONSTNAME rather than by creation.
            sql = "SELECT CONSTNAME FROM SYSCAT.TABCONST WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE = ? ORDER BY CONSTNAME";
            return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema, tabName, type));
        } else {
            return null;
        }
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, schema, tabName));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Every TabObjEnum constant is offered, in declaration order, whether or not
        // getSubObjNames has a query for it.
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2, name);
    }
}
