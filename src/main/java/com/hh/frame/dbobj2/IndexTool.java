package com.hh.frame.dbobj2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * CREATE INDEX statements of a table's indexes, read from the catalog of the connected database.
 */
public class IndexTool {
    private AbsTabObjSql objSql;
    private List<String> indexNames;

    public IndexTool(Connection conn, String schema, String tableName, List<String> indexNames) throws SQLException {
        this.objSql = AbsTabObjSql.get(conn, schema, tableName);
        this.indexNames = indexNames;
    }

    /** 每个索引的创建语句，与名称顺序一致；不存在的索引为null */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String name : indexNames) {
            sqls.add(objSql.getIndexSql(name));
        }
        return sqls;
    }
}
