package com.hh.frame.dbobj2;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The ALTER TABLE statement that adds a table's primary key.
 */
public class PKTool {
    private AbsTabObjSql objSql;

    public PKTool(Connection conn, String schema, String tableName) throws SQLException {
        this.objSql = AbsTabObjSql.get(conn, schema, tableName);
    }

    /** 主键的添加语句，无主键时为null */
    public String getAlterSql() throws SQLException {
        String pkName = objSql.getPkName();
        return pkName == null ? null : objSql.getConSql(pkName, TabObjEnum.PK);
    }
}
