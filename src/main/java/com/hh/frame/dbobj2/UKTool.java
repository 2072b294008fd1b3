/*
 * For a given list of unique constraint names on one table, returns the statements that add them.
 * It asks the dialect-specific AbsTabObjSql chosen from the connection for each one.
 */
package com.hh.frame.dbobj2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * ALTER TABLE statements that add a table's unique constraints.
 */
public class UKTool {
    private AbsTabObjSql objSql;
    private List<String> names;

    public UKTool(Connection conn, String schema, String tableName, List<String> names) throws SQLException {
        this.objSql = AbsTabObjSql.get(conn, schema, tableName);
        this.names = names;
    }

    /** 每个唯一约束的添加语句，与名称顺序一致；不存在的约束为null */
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            // Each name is looked up on its own. A constraint that is not found keeps its slot as
            // null instead of shortening the list, and a repeated name gives a repeated statement.
            sqls.add(objSql.getConSql(name, TabObjEnum.UK));
        }
        return sqls;
    }
}
