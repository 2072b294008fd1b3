/*
 * Builds the partition clause of a DM table's create statement from ALL_PART_TABLES, the key
 * column views and the partition views. The main method reads the partitioning kinds, then the key
 * columns, then each partition in position order. For a composite table it also reads each
 * partition's subpartitions, with one extra query per partition. getKeyColumns and getBound supply
 * the quoted key list and each partition's VALUES bound, so the text grows in the order the
 * statement needs.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the DM table reader: the partition clause of the table DDL.
 */
public abstract class AbsDmTable extends AbsTab {

    public AbsDmTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * 分区子句，接在 create table "T" (...) 之后；非分区表返回空串。
     * For example ` PARTITION BY RANGE("ID")\n(\nPARTITION "P1" VALUES LESS THAN (100),\n...\n)`,
     * with SUBPARTITION BY and each partition's subpartitions for a composite table.
     */
    String getNestedTableOrPartitionInfo(String schema, String qConTabName) throws SQLException {
        Map<String, String> part = SqlQueryUtil.selectOneStrMap(conn,
                "select partitioning_type,subpartitioning_type from all_part_tables where owner=? and table_name=?", schema, qConTabName);
        if (part.isEmpty()) {
            return "";
        }
        String type = part.get("partitioning_type");
        String subType = part.get("subpartitioning_type");
        // A null or NONE subpartitioning type means a single-level table, so no SUBPARTITION BY
        // and no subpartition lists are written.
        boolean composite = subType != null && !"NONE".equals(subType);

        StringBuilder sb = new StringBuilder(" PARTITION BY ").append(type).append("(");
        sb.append(getKeyColumns("all_part_key_columns", schema, qConTabName)).append(")");
        if (composite) {
            sb.append(" SUBPARTITION BY ").append(subType).append("(");
            sb.append(getKeyColumns("all_subpart_key_columns", schema, qConTabName)).append(")");
        }

        List<Map<String, String>> parts = SqlQueryUtil.selectStrMapList(conn, "select partition_name,high_value from all_tab_partitions"
                + " where table_owner=? and table_name=? order by partition_position", schema, qConTabName);
        List<String> partDefs = new ArrayList<>();
        for (Map<String, String> p : parts) {
            StringBuilder def = new StringBuilder("PARTITION ").append(quote(p.get("partition_name")));
            // A HASH partition has no bound, so it becomes just PARTITION and its quoted name.
            def.append(getBound(type, p.get("high_value")));
            if (composite) {
                List<Map<String, String>> subs = SqlQueryUtil.selectStrMapList(conn, "select subpartition_name,high_value from all_tab_subpartitions"
                        + " where table_owner=? and table_name=? and partition_name=? order by subpartition_position",
                        schema, qConTabName, p.get("partition_name"));
                List<String> subDefs = new ArrayList<>();
                for (Map<String, String> s : subs) {
                    subDefs.add("SUBPARTITION " + quote(s.get("subpartition_name")) + getBound(subType, s.get("high_value")));
                }
                // A partition with no subpartition rows gets no parenthesised list. With rows,
                // each subpartition sits on its own line indented by two spaces.
                if (!subDefs.isEmpty()) {
                    def.append(" (\n  ").append(String.join(",\n  ", subDefs)).append("\n )");
                }
            }
            partDefs.add(def.toString());
        }
        // With no partition rows, only the PARTITION BY and SUBPARTITION BY parts are returned.
        if (!partDefs.isEmpty()) {
            sb.append("\n(\n").append(String.join(",\n", partDefs)).append("\n)");
        }
        return sb.toString();
    }

    private String getKeyColumns(String view, String schema, String qConTabName) throws SQLException {
        // The view name is joined into the SQL unbound, so only the two fixed view names are
        // passed. Names come back quoted and joined by commas without spaces, so ID and DT become
        // ID,DT, each quoted.
        List<String> cols = SqlQueryUtil.selectOneColumn(conn, "select column_name from " + view
                + " where owner=? and name=? and object_type='TABLE' order by column_position", schema, qConTabName);
        List<String> quoted = new ArrayList<>();
        for (String col : cols) {
            quoted.add(quote(col));
        }
        return String.join(",", quoted);
    }

    /** VALUES LESS THAN (..) for range, VALUES (..) for list, nothing for hash */
    private static String getBound(String type, String highValue) {
        // A null high value also gives no bound. For example, a LIST partition with high value
        // 'A','B' gives VALUES ('A','B'), and any type other than LIST or HASH is written as a
        // range bound.
        if (highValue == null || "HASH".equals(type)) {
            return "";
        }
        return ("LIST".equals(type) ? " VALUES (" : " VALUES LESS THAN (") + highValue + ")";
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, name);
    }
}
