/*
 * Describes one MaxCompute table, meaning a non-VIRTUAL_VIEW row of Information_Schema.tables, and
 * rebuilds a simple create statement from its columns. getCreateSql reads the table row first,
 * then takes the column map from MaxComputeColum and joins its entries into backtick-quoted lines.
 * getComment reads table_comment from the same row. Column names are listed from
 * Information_Schema.COLUMNS, and every other TabObjEnum type yields an empty set.
 */
package com.hh.frame.dbobj2.maxcompute.tab;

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
import org.apache.commons.lang3.StringUtils;

public class MaxComputeTable extends AbsTab {
    public MaxComputeTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        String sql = "select table_name from Information_Schema.tables where table_type!='VIRTUAL_VIEW' and table_schema='%s' and table_name='%s'";
        return SqlQueryUtil.existData(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // No statistics are gathered for a table, so the map is always empty.
        return new LinkedHashMap<>();
    }
    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // TabObjEnum.COLUMN is compared by identity, and the inherited schema is passed on as the
        // filter.
        if (subObjType == TabObjEnum.COLUMN) {
            return getColumnNameList(schema);
        }
        return new LinkedHashSet<>();
    }
    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Every TabObjEnum constant is reported, though getSubObjNames only fills in COLUMN.
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabEnums) {
            enums.add(e);
        }
        return enums;
    }


    @Override
    public String getCreateSql() throws SQLException {
        StringBuffer createSql = new StringBuffer();
        Map<String, String> tableInfoMap = getTableInfoMap(schema);
        // a missing table yields null, a partitioned one no DDL
        if (tableInfoMap.isEmpty()) {
            return null;
        }
        // is_partitioned is compared as text ignoring case, so "TRUE" also skips DDL generation.
        if ("true".equalsIgnoreCase(tableInfoMap.get("is_partitioned"))) {
            return "";
        }
        MaxComputeColum mcc = new MaxComputeColum(conn, schema, tabName);
        LinkedHashMap<String, String> definedMap = mcc.getDefMap();
        createSql.append(String.format("create table `%s` ( \n", tabName));
        int num = 0;
        // For columns id bigint and name string the result is "create table `t` ( \n`id`
        // bigint,\n`name` string\n)"; num keeps the separator off the first entry.
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            if (num > 0) {
                createSql.append(",\n");
            }
            createSql.append("`").append(entry.getKey()).append("` ").append(entry.getValue());
            num++;
        }
        createSql.append("\n)");
        return createSql.toString();
    }

    @Override
    public String getComment() throws SQLException {
        // The whole table row is queried again on each call, and the comment is read from its
        // table_comment key.
        return getTableInfoMap(schema).get("table_comment");
    }

    public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException {
        String escapedTabName = StringUtils.replace(tabName, "'", "''");
        String sql = "select column_name from Information_Schema.COLUMNS where table_name = '" + escapedTabName + "'";
        // With a blank schema only the name filter applies, so same-named tables in several
        // schemas all contribute, and the set merges duplicates.
        if (StringUtils.isNotBlank(schema)) {
            sql = "select column_name from Information_Schema.COLUMNS where table_name = '" + escapedTabName + "' and table_schema = '" + schema.replace("'", "''") + "'";
        }
        List<String> cols = SqlQueryUtil.selectOneColumn(conn, sql);
        return new LinkedHashSet<>(cols);
    }

    private Map<String, String> getTableInfoMap(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The type filter matches exist, so a view with the same name is never returned here.
        sql.append(String.format("select * from Information_Schema.tables where table_type!='VIRTUAL_VIEW' and table_schema='%s' and table_name='%s'", StringUtils.replace(schema, "'", "''"), StringUtils.replace(tabName, "'", "''")));
        return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
    }
}
