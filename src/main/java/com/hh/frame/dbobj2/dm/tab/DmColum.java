/*
 * Reads the columns of one DM table from the syscolumns catalog and turns each into the text it
 * would carry in a CREATE TABLE, plus a separate map of column comments. getDefMap fetches the
 * rows in colid order and builds the type with getTypeDef. It then adds either an identity clause
 * from getIdentity or a DEFAULT, and finally NOT NULL. Both maps bind schema and qConTabName to
 * their catalog query and keep column order through LinkedHashMap.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Columns of one DM table, read from SYSCOLUMNS (type$, length$, scale, defval, as DmSessionObj
 * reads a domain) in colid order.
 */
public class DmColum extends AbsColumn {

    public DmColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * 字段名 -> 建表时的完整定义，如 VARCHAR(20) DEFAULT 'a' NOT NULL、INT IDENTITY(1,1) NOT NULL
     */
    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // The subquery turns owner and name into the table's object id; when no table matches it
        // yields null, the outer query returns no rows and the map comes back empty.
        String sql = "select c.name,c.type$,c.length$,c.scale,c.nullable$,c.defval,c.info2 from syscolumns c"
                + " where c.id=(select object_id from all_objects where owner=? and object_name=? and object_type='TABLE')"
                + " order by c.colid";
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, sql, schema, qConTabName);
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            // The type text comes first so every suffix follows it, e.g. VARCHAR(20), then DEFAULT
            // 'a', then NOT NULL.
            StringBuilder def = new StringBuilder(getTypeDef(row.get("type$"), row.get("length$"), row.get("scale")));
            // bit 0 of info2 marks the identity column
            if (StringUtils.isNumeric(row.get("info2")) && (Long.parseLong(row.get("info2")) & 1) == 1) {
                // An identity column gets its IDENTITY clause in place of any DEFAULT, so defval
                // is never written for it.
                def.append(getIdentity());
            } else if (StringUtils.isNotBlank(row.get("defval"))) {
                // defval is appended as stored, with no quoting added here.
                def.append(" DEFAULT ").append(row.get("defval"));
            }
            // Only the value N adds NOT NULL; any other value, null included, leaves the column
            // nullable.
            if ("N".equals(row.get("nullable$"))) {
                def.append(" NOT NULL");
            }
            defMap.put(row.get("name"), def.toString());
        }
        return defMap;
    }

    /**
     * Length and precision as DmSessionObj writes a domain's type: NUMBER(10,2), VARCHAR(20),
     * TIMESTAMP(6); the precision of a WITH TIME ZONE type goes after its first word.
     */
    private static String getTypeDef(String type, String length, String scale) {
        switch (type) {
            case "NUMERIC":
            case "DECIMAL":
            case "NUMBER":
            case "DEC":
                // A zero or missing length gives the bare type, so NUMBER with length 0 stays
                // NUMBER.
                if (length == null || "0".equals(length)) {
                    return type;
                }
                // Scale is added only when non-zero: length 10 and scale 2 give NUMBER(10,2),
                // while length 10 and scale 0 give NUMBER(10).
                return type + "(" + length + (scale == null || "0".equals(scale) ? ")" : "," + scale + ")");
            case "VARCHAR2":
            case "VARCHAR":
            case "CHAR":
            case "CHARACTER":
            case "BINARY":
            case "VARBINARY":
                return type + "(" + length + ")";
            default:
                // Only types whose name starts with TIME or DATETIME take the scale as precision;
                // DATE and every other type fall through bare.
                if (scale != null && (type.startsWith("TIME") || type.startsWith("DATETIME"))) {
                    int space = type.indexOf(' ');
                    // With a space, the precision goes after the first word, so TIMESTAMP WITH
                    // TIME ZONE and scale 6 give TIMESTAMP(6) WITH TIME ZONE.
                    return space < 0 ? type + "(" + scale + ")" : type.substring(0, space) + "(" + scale + ")" + type.substring(space);
                }
                return type;
        }
    }

    /** IDENTITY(seed,increment) of this table */
    private String getIdentity() throws SQLException {
        String fullName = schema + "." + qConTabName;
        // ident_seed and ident_incr each take the same schema-qualified name, so it is bound
        // twice; this query runs once for each identity column found.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "select ident_seed(?) as seed,ident_incr(?) as incr", fullName, fullName);
        // When no seed comes back, the clause is written without seed or increment.
        if (map.get("seed") == null) {
            return " IDENTITY";
        }
        return " IDENTITY(" + map.get("seed") + "," + map.get("incr") + ")";
    }

    /**
     * 字段名 -> 注释，只含有注释的字段
     */
    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // DM's ALL_COL_COMMENTS names the owner schema_name, as DmTable.getAllColumn reads it
        String sql = "select a.column_name,b.comments from all_tab_columns a join all_col_comments b"
                + " on b.schema_name=a.owner and b.table_name=a.table_name and b.column_name=a.column_name"
                + " where a.owner=? and a.table_name=? and b.comments is not null order by a.column_id";
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Because of the inner join and the not-null filter, only columns with a comment appear,
        // in column_id order.
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql, schema, qConTabName)) {
            map.put(row.get("column_name"), row.get("comments"));
        }
        return map;
    }
}
