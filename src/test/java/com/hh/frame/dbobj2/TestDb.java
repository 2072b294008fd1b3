/*
 * Static helpers for the tests: each database type's JdbcBean comes from FrameTestUtil, and a
 * connection and schema are taken from it; exec runs several statements on one connection.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.SQLException;

/** Connections from FrameTestUtil, and statements run in order. */
public class TestDb {

    public static Connection conn(DBTypeEnum dbType) throws SQLException {
        return ConnUtil.getConn(FrameTestUtil.getJdbcBean(dbType));
    }

    public static String schema(DBTypeEnum dbType) {
        return FrameTestUtil.getJdbcBean(dbType).getSchema();
    }

    public static JdbcBean bean(DBTypeEnum dbType) {
        return FrameTestUtil.getJdbcBean(dbType);
    }

    /**
     * Runs the statements in array order. A failing statement throws out of the loop, so the
     * statements after it are not run.
     */
    public static void exec(Connection conn, String... sqls) throws SQLException {
        for (String sql : sqls) {
            SqlExeUtil.execute(conn, sql);
        }
    }
}
