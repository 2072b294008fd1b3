/*
 * Executes a statement that returns no rows: plain when no params are passed, prepared with bound
 * values otherwise. Either statement is closed by try-with-resources.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs statements that return no rows (DDL, DML).
 */
public class SqlExeUtil {

    public static void execute(Connection conn, String sql, Object... params) throws SQLException {
        // With no params a plain Statement runs the SQL as written, so a '?' inside it stays text.
        if (params.length == 0) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            }
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] binds the first '?'.
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }
}
