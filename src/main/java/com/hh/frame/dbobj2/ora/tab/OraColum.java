/*
 * Builds the column part of Oracle DDL. getDefMap queries the column catalog with
 * version-dependent columns and joins, and for each row writes the type text from getTypeDef, then
 * an identity, virtual-column or DEFAULT clause, then NOT NULL. getCommentMap reads column
 * comments separately. Both key their maps by column name in column_id order, so the two maps
 * follow the table's column order.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.base.VersionBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Columns of one Oracle table, read from the ALL_ views in column_id order.
 */
public class OraColum extends AbsColumn {

    public OraColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * 字段名 -> 建表时的完整定义，如 VARCHAR2(20 BYTE) DEFAULT 'a' NOT NULL
     */
    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // The version is read on every call; it decides which optional columns and views the SQL
        // uses.
        int bigVer = new VersionBean(conn).getBigVer();
        // virtual columns from 11g, identity columns from 12c; data_default is a LONG and comes last
        StringBuilder sql = new StringBuilder("select c.column_name,c.data_type,c.data_type_mod,c.data_type_owner,c.data_length,");
        sql.append("c.data_precision,c.data_scale,c.char_length,c.char_used,c.nullable");
        if (bigVer >= 11) {
            sql.append(",c.virtual_column");
        }
        if (bigVer >= 12) {
            sql.append(",c.default_on_null,i.generation_type");
        }
        // ALL_TAB_COLS also lists hidden columns, which the hidden_column filter below removes.
        sql.append(",c.data_default from ").append(bigVer >= 11 ? "all_tab_cols c" : "all_tab_columns c");
        if (bigVer >= 12) {
            // Left join: columns without an identity row keep generation_type null.
            sql.append(" left join all_tab_identity_cols i on i.owner=c.owner and i.table_name=c.table_name and i.column_name=c.column_name");
        }
        sql.append(" where c.owner=? and c.table_name=?");
        if (bigVer >= 11) {
            sql.append(" and c.hidden_column='NO'");
        }
        sql.append(" order by c.column_id");

        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        // Binds schema and qConTabName; a table with no matching rows gives an empty map.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, sql.toString(), schema, qConTabName);
        for (Map<String, String> row : rows) {
            StringBuilder def = new StringBuilder(getTypeDef(row));
            // Surrounding whitespace is trimmed, and an all-blank default counts as no default.
            String dataDefault = StringUtils.trimToNull(row.get("data_default"));
            // Identity is tested first, so its data_default is not written a second time as
            // DEFAULT; e.g. generation_type BY DEFAULT with default_on_null YES on a NUMBER NOT
            // NULL column gives NUMBER GENERATED BY DEFAULT ON NULL AS IDENTITY NOT NULL.
            if (row.get("generation_type") != null) {
                def.append(" GENERATED ").append(row.get("generation_type"));
                if ("YES".equals(row.get("default_on_null"))) {
                    def.append(" ON NULL");
                }
                def.append(" AS IDENTITY");
            } else if ("YES".equals(row.get("virtual_column"))) {
                // For a virtual column, data_default holds the expression.
                def.append(" GENERATED ALWAYS AS (").append(dataDefault).append(") VIRTUAL");
            } else if (dataDefault != null) {
                def.append(" DEFAULT ");
                if ("YES".equals(row.get("default_on_null"))) {
                    def.append("ON NULL ");
                }
                def.append(dataDefault);
            }
            // Only "N" adds NOT NULL; a null nullable value adds nothing.
            if ("N".equals(row.get("nullable"))) {
                def.append(" NOT NULL");
            }
            defMap.put(row.get("column_name"), def.toString());
        }
        return defMap;
    }

    /**
     * TIMESTAMP(6) and INTERVAL types already carry their precision in data_type.
     */
    private String getTypeDef(Map<String, String> row) {
        String type = row.get("data_type");
        String precision = row.get("data_precision");
        String scale = row.get("data_scale");
        // user-defined types, e.g. "HR"."ADDRESS_T" or REF "ADDRESS_T"
        if (row.get("data_type_owner") != null) {
            String owner = row.get("data_type_owner");
            String name = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, type);
            if (!owner.equals(schema)) {
                name = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, owner) + "." + name;
            }
            return row.get("data_type_mod") != null ? row.get("data_type_mod") + " " + name : name;
        }
        switch (type) {
            case "VARCHAR2":
            case "CHAR":
                // The length is char_length with its unit: char_used "C" gives e.g. VARCHAR2(20
                // CHAR), anything else gives VARCHAR2(20 BYTE).
                return type + "(" + row.get("char_length") + ("C".equals(row.get("char_used")) ? " CHAR)" : " BYTE)");
            case "NVARCHAR2":
            case "NCHAR":
                // National types count characters, so no unit is written.
                return type + "(" + row.get("char_length") + ")";
            case "RAW":
            case "UROWID":
                return type + "(" + row.get("data_length") + ")";
            case "NUMBER":
                if (precision == null) {
                    // With no precision, a null scale gives plain NUMBER and scale 0 gives
                    // NUMBER(*,0).
                    return scale == null ? type : type + "(*," + scale + ")";
                }
                // A scale of 0 or null is dropped: precision 10 with scale 0 gives NUMBER(10), and
                // with scale 2 gives NUMBER(10,2).
                return type + ("0".equals(scale) || scale == null ? "(" + precision + ")" : "(" + precision + "," + scale + ")");
            case "FLOAT":
                return precision == null ? type : type + "(" + precision + ")";
            default:
                return type;
        }
    }

    /**
     * 字段名 -> 注释，只含有注释的字段
     */
    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // The inner join and the not-null test keep only commented columns; ALL_TAB_COLUMNS leaves
        // hidden columns out.
        String sql = "select c.column_name,m.comments from all_tab_columns c join all_col_comments m"
                + " on m.owner=c.owner and m.table_name=c.table_name and m.column_name=c.column_name"
                + " where c.owner=? and c.table_name=? and m.comments is not null order by c.column_id";
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql, schema, qConTabName)) {
            map.put(row.get("column_name"), row.get("comments"));
        }
        return map;
    }
}
