/*
 * Lists the tables and views of one MaxCompute schema by querying Information_Schema.tables, where
 * a table_type of VIRTUAL_VIEW marks a view and any other type counts as a table. getSubObjNames
 * sends the table type to one query and every other type to a second path that only answers for
 * views. getStat counts both lists, and getSubObjTypes reports the enum's constants in declaration
 * order. The connection and schema come from AbsSession, and each call runs fresh queries.
 */
package com.hh.frame.dbobj2.maxcompute;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class MaxComputeSession extends AbsSession {

    public MaxComputeSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // Both listing queries run on each call; the LinkedHashMap keeps the table count ahead of
        // the view count, and each count is turned into a string by concatenation.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(MaxComputeSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(MaxComputeSessionEnum.view).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Matching is by constant name, ignoring case, so a table constant from another enum with
        // the same name also reaches the table query.
        if (subObjType.name().equalsIgnoreCase(MaxComputeSessionEnum.table.name())) {
            return getTableNames(schema);
        }
        return getObjectSubObjNames(schema, subObjType);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<MaxComputeSessionEnum> sessionEnums = EnumUtils.getEnumList(MaxComputeSessionEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : sessionEnums) {
            enums.add(e);
        }
        return enums;
    }

    private LinkedHashSet<String> getTableNames(String schema) throws SQLException {
        // Single quotes in the schema are doubled before it is formatted into the literal, e.g.
        // o'x becomes o''x; the set drops duplicate names and keeps first-seen order.
        List<String> tabNames = SqlQueryUtil.selectOneColumn(conn, String.format("select table_name from Information_Schema.tables where table_type!='VIRTUAL_VIEW' and table_schema='%s'", StringUtils.replace(schema, "'", "''")));
        return new LinkedHashSet<>(tabNames);
    }

    /**
     * 不包括表格类型
     */
    private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> maxcomputeObj) throws SQLException {
        if (maxcomputeObj == null) {
            throw new RuntimeException("maxcomputeObj不能为空");
        }
        String sql = "";
        // Only view builds a query; any other non-null type leaves sql blank and gets an empty set
        // rather than an error.
        if (maxcomputeObj == MaxComputeSessionEnum.view) {

            sql = String.format("select table_name from Information_Schema.tables where table_type='VIRTUAL_VIEW' and table_schema='%s'", StringUtils.replace(schema, "'", "''"));
        }
        if (StringUtils.isNotBlank(sql)) {
            List<String> objNames = SqlQueryUtil.selectOneColumn(conn, sql);
            return new LinkedHashSet<>(objNames);
        } else {
            return new LinkedHashSet<>();
        }
    }

    @Override
    public String getSessionId() throws SQLException {
        return null;
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        return null;
    }
}
