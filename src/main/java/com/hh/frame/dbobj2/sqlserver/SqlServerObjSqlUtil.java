package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Database-level SQL for SQL Server sessions.
 */
public class SqlServerObjSqlUtil {

    /**
     * Space of the current database's data files in MB (size, max_size and SpaceUsed are 8 KB pages).
     * A growing file with max_size -1 may grow until the disk is full, so available space is then -1.
     * A file that does not grow (growth 0) can hold only its current size.
     */
    private static final String GET_DB_SPACE = "SELECT SUM(CAST(FILEPROPERTY(f.name, 'SpaceUsed') AS BIGINT)) * 8 / 1024 AS used_space,\n" +
            "       CASE\n" +
            "           WHEN MAX(CASE WHEN f.max_size = -1 AND f.growth <> 0 THEN 1 ELSE 0 END) = 1 THEN -1\n" +
            "           ELSE SUM(CASE WHEN f.growth = 0 THEN CAST(f.size AS BIGINT) ELSE CAST(f.max_size AS BIGINT) END\n" +
            "                    - CAST(FILEPROPERTY(f.name, 'SpaceUsed') AS BIGINT)) * 8 / 1024\n" +
            "           END AS available_space\n" +
            "FROM sys.database_files f\n" +
            "WHERE f.type = 0";

    /**
     * Keys availableSpace (MB, -1 unlimited) and usedSpace (MB); null when the sizes cannot be read.
     */
    public static Map<String, Long> getDBFreeSpaceSize(Connection conn) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, GET_DB_SPACE);
        // FILEPROPERTY gives NULL without the rights to read the files.
        if (row.get("used_space") == null || row.get("available_space") == null) {
            return null;
        }
        Map<String, Long> map = new LinkedHashMap<>();
        map.put("availableSpace", Long.valueOf(row.get("available_space")));
        map.put("usedSpace", Long.valueOf(row.get("used_space")));
        return map;
    }

    /**
     * Filegroups stand for tablespaces. They belong to the database, so every schema lists the same ones.
     */
    public static String getQueryTabSpaceSubObjSQL(String schema) {
        return "SELECT name FROM sys.filegroups ORDER BY data_space_id";
    }
}
