package com.hh.frame.dbobj2.hive.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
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

/**
 * A Hive table, read through show and describe statements.
 */
public class HiveTable extends AbsTab {

    /**
     * Top-level lines of show create table from which on Hive writes only storage details: row
     * format, serde properties, input and output formats, location and table properties.
     */
    private static final String[] STORE_CLAUSES = {"ROW FORMAT", "WITH SERDEPROPERTIES", "STORED AS", "STORED BY",
            "OUTPUTFORMAT", "LOCATION", "TBLPROPERTIES"};

    public HiveTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        String sql = StringUtils.isBlank(schema) ? "show tables"
                : "show tables in " + SqlStrUtil.dealDoubleQuote(DBTypeEnum.hive, schema);
        // Hive keeps names in lower case and matches them without regard to case.
        for (String name : SqlQueryUtil.selectOneColumn(conn, sql)) {
            if (tabName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hive's own DDL, one row per line. Without constainStoreInfo it ends before the storage
     * clauses, after the columns, comment, partitioning and bucketing.
     */
    @Override
    public String getCreateSql() throws SQLException {
        List<String> lines = SqlQueryUtil.selectOneColumn(conn, "show create table " + getFullName());
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (!constainStoreInfo && StringUtils.startsWithAny(line, STORE_CLAUSES)) {
                break;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * The comment entry of the table parameters.
     */
    @Override
    public String getComment() throws SQLException {
        return getTableParams().get("comment");
    }

    /**
     * BYTES from the totalSize table parameter, OWNER_NAME from the detailed table information.
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> params = getTableParams();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", params.get("totalSize"));
        map.put("OWNER_NAME", params.get("Owner:"));
        return map;
    }

    /**
     * Columns from describe, partition columns included; Hive keeps no constraints or indexes
     * here, so other types give an empty set.
     */
    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (subObjType != TabObjEnum.COLUMN) {
            return names;
        }
        // The column list ends at the blank row or the "# Partition Information" section, which
        // repeats the partition columns.
        for (String name : SqlQueryUtil.selectOneColumn(conn, "describe " + getFullName())) {
            if (StringUtils.isBlank(name) || name.trim().startsWith("#")) {
                break;
            }
            names.add(name.trim());
        }
        return names;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }

    private String getFullName() {
        String name = SqlStrUtil.dealDoubleQuote(DBTypeEnum.hive, tabName);
        return StringUtils.isBlank(schema) ? name : SqlStrUtil.dealDoubleQuote(DBTypeEnum.hive, schema) + "." + name;
    }

    /**
     * Rows of describe formatted: in the detailed table information the key is in the first column
     * (e.g. "Owner:") and the value in the second; under "Table Parameters:" the first column is
     * blank, the key in the second (e.g. comment, totalSize) and the value in the third. All are
     * padded with spaces.
     */
    private Map<String, String> getTableParams() throws SQLException {
        List<List<String>> rows = SqlQueryUtil.selectLinesStrList(false, conn, "describe formatted " + getFullName(), 0);
        Map<String, String> params = new LinkedHashMap<>();
        boolean inDetail = false;
        boolean inParams = false;
        for (List<String> row : rows) {
            String col = StringUtils.trim(row.get(0));
            String key = StringUtils.trim(row.get(1));
            String value = row.size() > 2 ? StringUtils.trim(row.get(2)) : null;
            if (StringUtils.startsWith(col, "# Detailed Table Information")) {
                inDetail = true;
                continue;
            }
            if (StringUtils.startsWith(col, "Table Parameters:")) {
                inParams = true;
                continue;
            }
            if (StringUtils.isNotBlank(col)) {
                inParams = false;
                if (inDetail && col.endsWith(":")) {
                    params.putIfAbsent(col, key);
                }
            } else if (inParams && StringUtils.isNotBlank(key)) {
                params.putIfAbsent(key, value);
            }
        }
        return params;
    }
}
