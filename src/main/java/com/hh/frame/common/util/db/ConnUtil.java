package com.hh.frame.common.util.db;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection from a JdbcBean; the driver is found by its URL.
 */
public class ConnUtil {

    public static Connection getConn(JdbcBean jdbcBean) throws SQLException {
        return DriverManager.getConnection(jdbcBean.getUrl(), jdbcBean.getUser(), jdbcBean.getPassword());
    }
}
