/*
 * Reports whether one named object exists in a MySQL or MariaDB schema, and returns its CREATE
 * statement. Tables are passed to MysqlTable. Views, routines, triggers and events use EXIST_SQL
 * and SHOW CREATE, and tablespaces give null from both methods.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * One object of a MySQL/MariaDB schema. Tables go to MysqlTable; the other kinds take the statement
 * the server keeps, through SHOW CREATE.
 */
public class MysqlSessionObj extends AbsSessionObj {
    /**
     * Keyed by enum constant; table and tab_space have no entry, and every query binds schema then
     * object name.
     */
    private static final Map<Enum<?>, String> EXIST_SQL = new HashMap<>();

    static {
        EXIST_SQL.put(MysqlSessionEnum.view, "select 1 from information_schema.VIEWS where TABLE_SCHEMA=? and TABLE_NAME=?");
        EXIST_SQL.put(MysqlSessionEnum.function, "select 1 from information_schema.ROUTINES where ROUTINE_SCHEMA=? and ROUTINE_NAME=? and ROUTINE_TYPE='FUNCTION'");
        EXIST_SQL.put(MysqlSessionEnum.procedure, "select 1 from information_schema.ROUTINES where ROUTINE_SCHEMA=? and ROUTINE_NAME=? and ROUTINE_TYPE='PROCEDURE'");
        EXIST_SQL.put(MysqlSessionEnum.trigger, "select 1 from information_schema.TRIGGERS where TRIGGER_SCHEMA=? and TRIGGER_NAME=?");
        EXIST_SQL.put(MysqlSessionEnum.job, "select 1 from information_schema.EVENTS where EVENT_SCHEMA=? and EVENT_NAME=?");
    }

    public MysqlSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        // The check is by identity, so a constant of another enum that shares the name table is
        // not treated as a table.
        if (objType == MysqlSessionEnum.table) {
            return new MysqlTable(conn, schema, objName).exist();
        }
        String sql = EXIST_SQL.get(objType);
        // Tablespaces give null rather than false.
        if (sql == null) {
            return null;
        }
        return SqlQueryUtil.existData(conn, sql, schema, objName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        if (objType == MysqlSessionEnum.table) {
            return new MysqlTable(conn, schema, objName).getCreateSql();
        }
        if (objType == MysqlSessionEnum.tab_space) {
            return null;
        }
        // SHOW CREATE VIEW|FUNCTION|PROCEDURE|TRIGGER|EVENT; the statement keeps its DEFINER clause
        // and names the object without its schema. A missing object raises an error.
        MysqlSessionEnum type = (MysqlSessionEnum) objType;
        // Qualifies the name with the schema, each part quoted by MySQL rules, so the statement
        // does not depend on the connection's current database.
        String name = SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, schema) + "." + SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, objName);
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "SHOW CREATE " + type.getDbType() + " " + name);
        // The row is read by lower-case column label. SHOW CREATE VIEW returns "Create View", so
        // the key here is "create view". Triggers return their statement under "SQL Original
        // Statement" instead.
        return row.get(type == MysqlSessionEnum.trigger ? "sql original statement" : "create " + type.getDbType().toLowerCase());
    }
}
