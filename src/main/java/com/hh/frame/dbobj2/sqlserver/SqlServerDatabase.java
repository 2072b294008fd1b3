package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The current SQL Server database.
 */
public class SqlServerDatabase {

    /**
     * User schemas: the fixed database-role schemas and sys, INFORMATION_SCHEMA and guest are left out.
     */
    private static final String GET_USER_SCHEMA = "SELECT s.name AS schema_name\n" +
            "FROM sys.schemas s\n" +
            "WHERE s.name NOT IN ('sys', 'INFORMATION_SCHEMA', 'guest',\n" +
            "                     'db_owner', 'db_accessadmin', 'db_securityadmin', 'db_ddladmin', 'db_backupoperator',\n" +
            "                     'db_datareader', 'db_datawriter', 'db_denydatareader', 'db_denydatawriter')\n" +
            "ORDER BY s.name";

    private final Connection conn;

    public SqlServerDatabase(Connection conn) {
        this.conn = conn;
    }

    /**
     * Rows keyed schema_name.
     */
    public List<Map<String, String>> getUserSchema() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_USER_SCHEMA);
    }
}
