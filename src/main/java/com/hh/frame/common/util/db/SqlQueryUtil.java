/*
 * Every public method routes through query. It runs the SQL plainly or as a prepared statement,
 * hands the metadata once to RowReader.start, then passes each row to RowReader.read up to a row
 * limit, and closes the statement. Each public method supplies a reader that gathers what it
 * returns: string or object maps, first-column strings, header-and-row lists, a row count or an
 * existence flag.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs queries and returns their rows. Map keys are the column labels in lower case unless the
 * caller passes true to keep the driver's case. Values are bound to '?' placeholders from params.
 */
public class SqlQueryUtil {

    /** Reads rows of the query; maxRow below 1 reads them all. */
    private interface RowReader {
        /**
         * Called once per row, in cursor order, with the same metadata object each time.
         */
        void read(ResultSet rs, ResultSetMetaData md) throws SQLException;

        /**
         * Called once before any row, even when the result has none; the default does nothing.
         */
        default void start(ResultSetMetaData md) throws SQLException {
        }
    }

    /**
     * maxRow below 1 means no limit. Example: maxRow 1 reads at most one row, while maxRow 0 reads
     * until next returns false.
     */
    private static void query(Connection conn, String sql, Object[] params, int maxRow, RowReader reader) throws SQLException {
        Statement stmt = null;
        ResultSet rs;
        try {
            // Without params the statement is not prepared, so a '?' inside given SQL stays text.
            if (params == null || params.length == 0) {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
            } else {
                PreparedStatement ps = conn.prepareStatement(sql);
                stmt = ps;
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                rs = ps.executeQuery();
            }
            ResultSetMetaData md = rs.getMetaData();
            reader.start(md);
            int n = 0;
            // The limit is checked before rs.next(), so once it is reached the cursor is not moved
            // past the last row read.
            while ((maxRow < 1 || n < maxRow) && rs.next()) {
                reader.read(rs, md);
                n++;
            }
            // If the reader or next throws, this line is skipped; closing the statement in finally
            // also closes its current result set under JDBC.
            rs.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Column index i is 1-based; the label is the alias where the SQL gives one.
     */
    private static String label(ResultSetMetaData md, int i, boolean keepCase) throws SQLException {
        String label = md.getColumnLabel(i);
        return keepCase ? label : label.toLowerCase();
    }

    /**
     * Each row becomes a LinkedHashMap in column order. When two columns share a label, the later
     * value replaces the earlier one.
     */
    private static List<Map<String, String>> strMaps(boolean keepCase, Connection conn, String sql, int maxRow, Object[] params) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        query(conn, sql, params, maxRow, (rs, md) -> {
            Map<String, String> map = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                map.put(label(md, i, keepCase), rs.getString(i));
            }
            list.add(map);
        });
        return list;
    }

    /** 每行第一列的值 */
    public static List<String> selectOneColumn(Connection conn, String sql, Object... params) throws SQLException {
        List<String> list = new ArrayList<>();
        // Only column 1 is read, and a NULL value adds a null entry.
        query(conn, sql, params, 0, (rs, md) -> list.add(rs.getString(1)));
        return list;
    }

    public static List<Map<String, String>> selectStrMapList(Connection conn, String sql, Object... params) throws SQLException {
        return strMaps(false, conn, sql, 0, params);
    }

    /** 第一行，无数据时返回空map */
    public static Map<String, String> selectOneStrMap(Connection conn, String sql, Object... params) throws SQLException {
        return selectOneStrMap(false, conn, sql, params);
    }

    public static Map<String, String> selectOneStrMap(boolean keepCase, Connection conn, String sql, Object... params) throws SQLException {
        // maxRow 1 reads only the first row. With no rows the caller gets a new empty map instead
        // of null.
        List<Map<String, String>> list = strMaps(keepCase, conn, sql, 1, params);
        return list.isEmpty() ? new LinkedHashMap<>() : list.get(0);
    }

    /** 按原始类型取值 */
    public static List<Map<String, Object>> select(Connection conn, String sql, Object... params) throws SQLException {
        return select(false, conn, sql, params);
    }

    public static List<Map<String, Object>> select(boolean keepCase, Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        query(conn, sql, params, 0, (rs, md) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                map.put(label(md, i, keepCase), rs.getObject(i));
            }
            list.add(map);
        });
        return list;
    }

    /** 第一行，无数据时返回空map */
    public static Map<String, Object> selectOne(Connection conn, String sql, Object... params) throws SQLException {
        // Reads every row via select and keeps the first; unlike selectOneStrMap, no row limit is
        // applied.
        List<Map<String, Object>> list = select(conn, sql, params);
        return list.isEmpty() ? new LinkedHashMap<>() : list.get(0);
    }

    /**
     * 首行为列名(withHeader为true时)，其后最多maxRow行数据
     */
    public static List<List<String>> selectLinesStrList(boolean withHeader, Connection conn, String sql, int maxRow, Object... params) throws SQLException {
        List<List<String>> list = new ArrayList<>();
        query(conn, sql, params, maxRow, new RowReader() {
            @Override
            public void start(ResultSetMetaData md) throws SQLException {
                // Header labels keep the driver's case, unlike the map keys elsewhere. With
                // withHeader the list holds one more entry than rows read.
                if (withHeader) {
                    List<String> header = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        header.add(md.getColumnLabel(i));
                    }
                    list.add(header);
                }
            }

            @Override
            public void read(ResultSet rs, ResultSetMetaData md) throws SQLException {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                list.add(row);
            }
        });
        return list;
    }

    /** 查询结果的行数 */
    public static int getCountSql(Connection conn, String sql, Object... params) throws SQLException {
        // One-element array because the lambda can only change state through an effectively final
        // reference.
        int[] count = {0};
        query(conn, sql, params, 0, (rs, md) -> count[0]++);
        return count[0];
    }

    /** 查询是否有数据 */
    public static boolean existData(Connection conn, String sql, Object... params) throws SQLException {
        boolean[] exist = {false};
        // maxRow 1 stops the loop after the first row, so at most one row is fetched.
        query(conn, sql, params, 1, (rs, md) -> exist[0] = true);
        return exist[0];
    }
}
