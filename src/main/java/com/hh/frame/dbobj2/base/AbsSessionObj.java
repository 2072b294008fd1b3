/*
 * Base for one named object of a schema. It holds the connection, schema, kind and name, and in
 * the constructor derives two values from the connection: the condition form of the name, which
 * depends on the database type, and the major version. Subclasses answer exist and getCreateSql.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One object of a schema. qCondObjName is objName prepared to stand between single quotes.
 */
public abstract class AbsSessionObj {
    protected Connection conn;
    protected String schema;
    protected Enum<?> objType;
    protected String objName;
    protected String qCondObjName;
    protected VersionBean versionBean;

    public AbsSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        this.conn = conn;
        this.schema = schema;
        this.objType = objType;
        this.objName = objName;
        // If the type lookup throws, the stack trace is printed, dbType stays null and
        // construction goes on, so toWhereStr is called with null.
        DBTypeEnum dbType = null;
        try {
            dbType = DriverUtil.getDbType(conn);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.qCondObjName = SqlStrUtil.toWhereStr(dbType, objName);
        // The major version is read once here and is not refreshed later.
        this.versionBean = new VersionBean(conn);
    }

    public abstract Boolean exist() throws SQLException;

    public abstract String getCreateSql() throws SQLException;
}
