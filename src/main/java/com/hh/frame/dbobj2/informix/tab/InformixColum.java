package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Column definitions and comments of one Informix table; the schema is the table owner. Types
 * are decoded from syscolumns.coltype/collength, defaults come from sysdefaults.
 */
public class InformixColum extends AbsColumn {

    public InformixColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        Map<String, Map<String, String>> defaults = new HashMap<>();
        for (Map<String, String> d : SqlQueryUtil.selectStrMapList(conn, "select d.* from sysdefaults d join systables t on t.tabid = d.tabid"
                + " where t.owner = ? and t.tabname = ?", schema, tabName)) {
            defaults.put(d.get("colno"), d);
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> c : SqlQueryUtil.selectStrMapList(conn, "select c.colno, c.colname, c.coltype, c.collength, x.name as xtdname"
                + " from syscolumns c join systables t on t.tabid = c.tabid left join sysxtdtypes x on x.extended_id = c.extended_id"
                + " where t.owner = ? and t.tabname = ? order by c.colno", schema, tabName)) {
            int coltype = Integer.parseInt(c.get("coltype"));
            int collength = Integer.parseInt(c.get("collength"));
            String type = typeText(coltype, collength, c.get("xtdname"));
            StringBuilder def = new StringBuilder(type);
            Map<String, String> d = defaults.get(c.get("colno"));
            if (d != null) {
                def.append(" DEFAULT ").append(defaultText(coltype, collength, type, d.get("type"), d.get("default")));
            }
            // 256 is added to coltype for NOT NULL
            if ((coltype & 0x100) != 0) {
                def.append(" NOT NULL");
            }
            map.put(c.get("colname"), def.toString());
        }
        return map;
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> c : SqlQueryUtil.selectStrMapList(conn, "select c.colname, m.comments from syscolumns c"
                + " join systables t on t.tabid = c.tabid left join syscolcomms m on m.tabid = c.tabid and m.colno = c.colno"
                + " where t.owner = ? and t.tabname = ? order by c.colno", schema, tabName)) {
            map.put(c.get("colname"), c.get("comments"));
        }
        return map;
    }

    /**
     * sysdefaults.type: L literal, U USER, C CURRENT, N NULL, T TODAY, S DBSERVERNAME. A literal
     * is plain text for character and BOOLEAN columns; for every other type it is an encoded
     * value, a space, then the value as text.
     */
    private static String defaultText(int coltype, int collength, String typeName, String type, String value) {
        switch (type) {
            case "U":
                return "USER";
            case "C":
                return "CURRENT " + qualifier(collength, false);
            case "N":
                return "NULL";
            case "T":
                return "TODAY";
            case "S":
                return "DBSERVERNAME";
            default:
                break;
        }
        switch (coltype & 0xFF) {
            case 0:
            case 13:
            case 15:
            case 16:
            case 40:
                return SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, value.trim());
            default:
                break;
        }
        if ("BOOLEAN".equals(typeName)) {
            return SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, value.trim());
        }
        String text = value.trim().substring(value.trim().indexOf(' ') + 1);
        switch (coltype & 0xFF) {
            case 7:
                return SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, text);
            case 10:
                return "DATETIME (" + text + ") " + qualifier(collength, false);
            case 14:
                return "INTERVAL (" + text + ") " + qualifier(collength, true);
            default:
                return text;
        }
    }

    /**
     * Type text as CREATE TABLE writes it. The low byte of coltype is the type code; 256 (NOT
     * NULL) and the other flag bits are ignored. Opaque, distinct and named row types take the
     * sysxtdtypes name. Also used for the fields of row types.
     */
    public static String typeText(int coltype, int collength, String xtdName) {
        int code = coltype & 0xFF;
        if (xtdName != null && (code == 40 || code == 41 || (coltype & 0x800) != 0 || (coltype & 0x1000) != 0)) {
            String name = xtdName.trim().toUpperCase();
            return "LVARCHAR".equals(name) ? "LVARCHAR(" + collength + ")" : name;
        }
        // VARCHAR length is min * 256 + max, read as unsigned
        int len = collength & 0xFFFF;
        // DECIMAL and MONEY length is precision * 256 + scale; scale 255 is a floating decimal
        int p = len >> 8;
        int s = len & 0xFF;
        switch (code) {
            case 0:
                return "CHAR(" + collength + ")";
            case 1:
                return "SMALLINT";
            case 2:
                return "INTEGER";
            case 3:
                return "FLOAT";
            case 4:
                return "SMALLFLOAT";
            case 5:
                return s == 255 ? "DECIMAL(" + p + ")" : "DECIMAL(" + p + "," + s + ")";
            case 6:
                return "SERIAL";
            case 7:
                return "DATE";
            case 8:
                return "MONEY(" + p + "," + s + ")";
            case 10:
                return "DATETIME " + qualifier(collength, false);
            case 11:
                return "BYTE";
            case 12:
                return "TEXT";
            case 13:
            case 16:
                return (code == 13 ? "VARCHAR(" : "NVARCHAR(") + s + (p > 0 ? "," + p : "") + ")";
            case 14:
                return "INTERVAL " + qualifier(collength, true);
            case 15:
                return "NCHAR(" + collength + ")";
            case 17:
                return "INT8";
            case 18:
                return "SERIAL8";
            case 40:
            case 43:
                return "LVARCHAR(" + collength + ")";
            case 45:
                return "BOOLEAN";
            case 52:
                return "BIGINT";
            case 53:
                return "BIGSERIAL";
            default:
                return xtdName != null ? xtdName.trim().toUpperCase() : "COLTYPE " + coltype;
        }
    }

    /**
     * DATETIME and INTERVAL length is digits * 256 + first field * 16 + last field, with the field
     * codes YEAR 0, MONTH 2, DAY 4, HOUR 6, MINUTE 8, SECOND 10, FRACTION(n) 10+n. An INTERVAL
     * also carries the precision of its first field.
     */
    private static String qualifier(int collength, boolean interval) {
        int digits = collength >> 8;
        int first = (collength >> 4) & 0xF;
        int last = collength & 0xF;
        String start = first > 10 ? "FRACTION" : field(first);
        if (interval && first <= 10) {
            start += "(" + (digits - (last - first)) + ")";
        }
        return start + " TO " + field(last);
    }

    private static String field(int code) {
        switch (code) {
            case 0:
                return "YEAR";
            case 2:
                return "MONTH";
            case 4:
                return "DAY";
            case 6:
                return "HOUR";
            case 8:
                return "MINUTE";
            case 10:
                return "SECOND";
            default:
                return "FRACTION(" + (code - 10) + ")";
        }
    }
}
