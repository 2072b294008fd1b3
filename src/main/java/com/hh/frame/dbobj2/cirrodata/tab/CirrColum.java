package com.hh.frame.dbobj2.cirrodata.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Column definitions and comments of one CirroData table, from information_schema.columns in
 * ordinal order.
 */
public class CirrColum extends AbsColumn {

    private static final String GET_COLUMNS = "select * from information_schema.columns " +
            "where table_schema = ? and table_name = ? order by ordinal_position";

    public CirrColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * e.g. varchar(20) default 'a' not null, decimal(10,2)
     */
    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, GET_COLUMNS, schema, tabName);
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            String type = row.get("data_type");
            StringBuilder def = new StringBuilder(type);
            // Only character and binary types take their length; of the numeric types only
            // decimal and numeric take (precision,scale).
            if (StringUtils.containsAnyIgnoreCase(type, "char", "binary") && row.get("character_maximum_length") != null) {
                def.append("(").append(row.get("character_maximum_length")).append(")");
            } else if (StringUtils.equalsAnyIgnoreCase(type, "decimal", "numeric") && row.get("numeric_precision") != null) {
                def.append("(").append(row.get("numeric_precision")).append(",")
                        .append(StringUtils.defaultString(row.get("numeric_scale"), "0")).append(")");
            }
            if (StringUtils.isNotBlank(row.get("column_default"))) {
                def.append(" default ").append(row.get("column_default"));
            }
            if ("NO".equalsIgnoreCase(row.get("is_nullable"))) {
                def.append(" not null");
            }
            defMap.put(row.get("column_name"), def.toString());
        }
        return defMap;
    }

    /**
     * column_comment is not a standard column; comments are null when the view has none.
     */
    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, GET_COLUMNS, schema, tabName);
        LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            comMap.put(row.get("column_name"), row.get("column_comment"));
        }
        return comMap;
    }
}
