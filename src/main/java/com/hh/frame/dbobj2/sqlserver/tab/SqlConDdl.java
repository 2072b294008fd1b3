package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Constraint statements of a SQL Server table, for callers outside this package.
 */
public class SqlConDdl {

    public static String getConSql(Connection conn, String schema, String tableName, String objName, TabObjEnum enumType) throws SQLException {
        return SqlConUtil.getConSql(conn, schema, tableName, objName, enumType);
    }
}
