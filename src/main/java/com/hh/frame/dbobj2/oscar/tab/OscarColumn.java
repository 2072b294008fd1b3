/*
 * Builds column definitions and column comments for one Oscar table from all_tab_columns. Both
 * maps are keyed by column name in column_id order. getDefMap rebuilds each definition as type,
 * size suffix, DEFAULT and NOT NULL, in that order. getCommentMap joins all_col_comments so each
 * column appears once.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The columns of one Oscar table from the Oracle-compatible all_tab_columns view, in column_id
 * order.
 */
public class OscarColumn extends AbsColumn {

    public OscarColumn(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        String sql = "select column_name, data_type, data_length, data_precision, data_scale, nullable, data_default"
                + " from all_tab_columns where owner = ? and table_name = ? order by column_id";
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql, schema, tabName)) {
            String type = row.get("data_type");
            String preci = row.get("data_precision");
            String scale = row.get("data_scale");
            StringBuilder def = new StringBuilder(type);
            // e.g. NUMBER(10,2), VARCHAR2(20); other types carry their own size in data_type
            switch (type.toUpperCase()) {
                case "NUMERIC":
                case "DECIMAL":
                case "NUMBER":
                case "DEC":
                    // With no precision the type stays bare, e.g. NUMBER. Precision 10 with scale
                    // 2 gives NUMBER(10,2), and a null scale gives NUMBER(10).
                    if (preci != null) {
                        def.append("(").append(preci).append(scale == null ? "" : "," + scale).append(")");
                    }
                    break;
                case "VARCHAR2":
                case "VARCHAR":
                case "CHAR":
                case "CHARACTER":
                case "BINARY":
                case "VARBINARY":
                    // data_length is appended as returned; a VARCHAR2 of length 20 gives
                    // VARCHAR2(20).
                    def.append("(").append(row.get("data_length")).append(")");
                    break;
                default:
                    break;
            }
            // data_default keeps the text as written, often with a trailing line break
            String defValue = StringUtils.trim(row.get("data_default"));
            // A missing or blank default adds nothing. A default of 0 on a non-null NUMBER(10,2)
            // gives NUMBER(10,2) DEFAULT 0 NOT NULL.
            if (StringUtils.isNotBlank(defValue)) {
                def.append(" DEFAULT ").append(defValue);
            }
            // Only the value N adds NOT NULL; any other value, null included, leaves the column
            // nullable.
            if ("N".equals(row.get("nullable"))) {
                def.append(" NOT NULL");
            }
            map.put(row.get("column_name"), def.toString());
        }
        return map;
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // The left join keeps columns that have no comment row, and their value is null.
        String sql = "select c.column_name, m.comments from all_tab_columns c left join all_col_comments m"
                + " on m.owner = c.owner and m.table_name = c.table_name and m.column_name = c.column_name"
                + " where c.owner = ? and c.table_name = ? order by c.column_id";
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql, schema, tabName)) {
            map.put(row.get("column_name"), row.get("comments"));
        }
        return map;
    }
}
