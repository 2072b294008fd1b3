/*
 * Answers existence and the create statement for one CirroData schema object by dispatching on
 * objType. Tables delegate to a new CirrTable; views and routines query information_schema
 * directly. Routines are matched by schema, name and the enum's routine type, so a function and a
 * procedure with the same name stay apart. Any other kind gets null from both methods.
 */
package com.hh.frame.dbobj2.cirrodata;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.cirrodata.tab.CirrTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * One CirroData object; tables go to CirrTable, views and routines are read from information_schema.
 */
public class CirrSessionObj extends AbsSessionObj {

    private static final String GET_VIEW = "select view_definition from information_schema.views " +
            "where table_schema = ? and table_name = ?";

    private static final String GET_ROUTINE = "select routine_definition from information_schema.routines " +
            "where routine_schema = ? and routine_name = ? and routine_type = ?";

    public CirrSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        if (objType == CirrSessionEnum.table) {
            // objType is compared by identity, so only CirrSessionEnum constants match; a
            // same-named constant of another enum falls through to null.
            return new CirrTable(conn, schema, objName).exist();
        } else if (objType == CirrSessionEnum.view) {
            return SqlQueryUtil.existData(conn, GET_VIEW, schema, objName);
        } else if (objType == CirrSessionEnum.function || objType == CirrSessionEnum.procedure) {
            // The cast holds because the condition has just matched one of two CirrSessionEnum
            // constants.
            return SqlQueryUtil.existData(conn, GET_ROUTINE, schema, objName, ((CirrSessionEnum) objType).getDbType());
        }
        // Database links cannot be looked up in information_schema.
        return null;
    }

    @Override
    public String getCreateSql() throws SQLException {
        if (objType == CirrSessionEnum.table) {
            return new CirrTable(conn, schema, objName).getCreateSql();
        } else if (objType == CirrSessionEnum.view) {
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, GET_VIEW, schema, objName);
            // A missing view gives null rather than a statement with a null body.
            if (map.isEmpty()) {
                return null;
            }
            // view_definition holds only the query.
            return String.format("CREATE VIEW %s AS \n%s", SqlStrUtil.dealDoubleQuote(DBTypeEnum.cirrodata, objName),
                    map.get("view_definition"));
        } else if (objType == CirrSessionEnum.function || objType == CirrSessionEnum.procedure) {
            // The routine text as the database keeps it.
            return SqlQueryUtil.selectOneStrMap(conn, GET_ROUTINE, schema, objName,
                    ((CirrSessionEnum) objType).getDbType()).get("routine_definition");
        }
        // Kinds other than table, view, function and procedure have no create statement.
        return null;
    }
}
