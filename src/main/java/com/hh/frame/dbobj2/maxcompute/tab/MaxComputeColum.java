/*
 * Reads column metadata for one table from Information_Schema.COLUMNS, keyed by column name in
 * ordinal_position order. getDefMap turns each row into a type with an optional default clause.
 * getCommentMap pairs names with column_comment, and getProp returns one column's row under
 * renamed keys. The connection, schema, tabName and qConTabName come from AbsColumn, and both map
 * queries stop at 1000 columns.
 */
package com.hh.frame.dbobj2.maxcompute.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MaxComputeColum extends AbsColumn {
    public MaxComputeColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select column_name, data_type, column_default,is_nullable from   ");
        sb.append(" Information_Schema.COLUMNS ");
        sb.append(" where table_name='%s' ");
        sb.append(" and table_schema='%s' ");
        sb.append(" order by ordinal_position limit 1000");
        // The first %s takes qConTabName for table_name and the second takes the quote-doubled
        // schema, matching the order of the String.format arguments.
        List<Map<String, String>> colList = SqlQueryUtil.selectStrMapList(conn, String.format(sb.toString(), qConTabName, schema.replaceAll("'", "''")));
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        // Each definition is data_type plus " default X" when column_default is not blank, e.g.
        // bigint with default 0 gives "bigint default 0". The default is copied verbatim, and a
        // later row with the same column name replaces the earlier entry.
        colList.forEach(x -> {
            StringBuffer colDefine = new StringBuffer();
            colDefine.append(x.get("data_type"));
            if (StringUtils.isNotBlank(x.get("column_default"))) {
                colDefine.append(String.format(" default %s", x.get("column_default")));
            }
            defMap.put(x.get("column_name"), colDefine.toString().trim());
        });
        return defMap;
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select column_name, column_comment as comments from ");
        sb.append(" Information_Schema.COLUMNS");
        sb.append(" where table_name='%s' ");
        sb.append(" and table_schema='%s' ");
        sb.append(" order by ordinal_position limit 1000");
        String schemaStr = schema.replaceAll("'", "''");
        List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(conn, String.format(sb.toString(), qConTabName, schemaStr));
        LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
        comList.forEach(x -> {
            // A column with no comment is stored with whatever value the row holds for comments,
            // which may be null.
            comMap.put(x.get("column_name"), x.get("comments"));
        });
        return comMap;
    }


    public Map<String, String> getProp(String columnName) throws SQLException {
        String sql = "SELECT column_name  as \"column_name\",\n" +
                "       data_type    as \"type\",\n" +
                "       is_nullable     as \"is_null_value\",\n" +
                "       column_default as \"default_value\",\n" +
                "       column_comment     as \"comment\"\n" +
                "FROM Information_Schema.COLUMNS\n" +
                "WHERE table_schema = '%s'\n" +
                "  and table_name = '%s' and column_name = '%s'";
        // Single quotes are doubled in schema, table and column names; the result keys follow the
        // quoted aliases column_name, type, is_null_value, default_value and comment.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, StringUtils.replace(schema, "'", "''"), StringUtils.replace(tabName, "'", "''"), StringUtils.replace(columnName, "'", "''")));
    }


}
