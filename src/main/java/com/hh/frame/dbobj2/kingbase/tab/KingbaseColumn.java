/*
 * Reads the column definitions and comments of one Kingbase table, both keyed by column name in
 * attnum order. The two queries share the FROM and WHERE fragments and differ only in the joined
 * catalog and the selected value. toMap runs either one with schema and table name and copies one
 * value column per row.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns of one Kingbase table from sys_attribute, in attnum order.
 */
public class KingbaseColumn extends AbsColumn {

    /**
     * FROM stops before any filter so each caller can insert its left join between FROM and WHERE.
     */
    private static final String FROM = " from sys_attribute a join sys_class c on c.oid = a.attrelid"
            + " join sys_namespace n on n.oid = c.relnamespace";

    /**
     * attnum > 0 skips system columns, and attisdropped skips dropped columns that still have
     * sys_attribute rows.
     */
    private static final String WHERE = " where n.nspname = ? and c.relname = ? and a.attnum > 0 and not a.attisdropped"
            + " order by a.attnum";

    public KingbaseColumn(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // e.g. character varying(20) DEFAULT 'a'::character varying NOT NULL
        String sql = "select a.attname, format_type(a.atttypid, a.atttypmod)"
                + " || coalesce(' DEFAULT ' || sys_get_expr(d.adbin, d.adrelid), '')"
                + " || case when a.attnotnull then ' NOT NULL' else '' end as def" + FROM
                + " left join sys_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum" + WHERE;
        // The whole definition is assembled in SQL; the DEFAULT and NOT NULL parts appear only
        // when present.
        return toMap(sql, "def");
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // The classoid match limits descriptions to those on relations, and objsubid picks the
        // column's own comment.
        String sql = "select a.attname, d.description" + FROM
                + " left join sys_description d on d.objoid = c.oid and d.classoid = c.tableoid and d.objsubid = a.attnum" + WHERE;
        return toMap(sql, "description");
    }

    private LinkedHashMap<String, String> toMap(String sql, String valueKey) throws SQLException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Map<String, String> row : SqlQueryUtil.selectStrMapList(conn, sql, schema, tabName)) {
            // The key column must be aliased attname. A column without a comment still gets an
            // entry whose value is null.
            map.put(row.get("attname"), row.get(valueKey));
        }
        return map;
    }
}
