/*
 * A single JDBC helper that names the namespace a connection currently works in.
 */
package com.hh.frame.sqlwin.util;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlWinUtil {

    /**
     * 连接的当前schema；驱动不给schema时(如mysql，库即schema)取catalog
     */
    public static String getCurrSchema(Connection conn) throws SQLException {
        String schema = conn.getSchema();
        // The result is null only when the driver returns neither a schema nor a catalog.
        return schema != null ? schema : conn.getCatalog();
    }
}
