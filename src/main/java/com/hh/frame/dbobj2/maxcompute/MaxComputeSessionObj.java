/*
 * Checks whether one named table or view exists in a schema and builds its DDL. Tables go to
 * MaxComputeTable, while views are looked up in Information_Schema.tables by the VIRTUAL_VIEW
 * type. Any other object type makes exist return false and getCreateSql return an empty string.
 */
package com.hh.frame.dbobj2.maxcompute;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.maxcompute.tab.MaxComputeTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class MaxComputeSessionObj extends AbsSessionObj {

    public MaxComputeSessionObj(Connection conn, String schema, String objName, Enum<?> objType) {
        super(conn, schema, objType, objName);
    }
    @Override
    public Boolean exist() throws SQLException {
        if (objType == MaxComputeSessionEnum.table) {
            return new MaxComputeTable(conn, schema, objName).exist();
        } else if (objType == MaxComputeSessionEnum.view) {
            String sql = "select table_name from Information_Schema.tables where table_type='VIRTUAL_VIEW' and table_schema='%s' and table_name='%s'";
            // Single quotes are doubled in both schema and name, so o'x is sent as o''x.
            return SqlQueryUtil.existData(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));
        }
        return false;
    }

    @Override
    public String getCreateSql() throws SQLException {
        if (objType == MaxComputeSessionEnum.table) {
            return new MaxComputeTable(conn, schema, objName).getCreateSql();
        } else if (objType == MaxComputeSessionEnum.view) {
            return getCreateViewSql();
        }
        return "";
    }

    private String getCreateViewSql() throws SQLException {
        StringBuilder sb = new StringBuilder();
        String sql = "select * from Information_Schema.tables where table_type='VIRTUAL_VIEW' and table_schema='%s' and table_name='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));
        // A view with no matching row gives null, which callers can tell apart from the empty
        // string returned for other object types.
        if (map.isEmpty()) {
            return null;
        }
        // The stored view_original_text is appended as-is after the header, e.g. view v1 yields
        // CREATE OR REPLACE VIEW `v1` AS with the view's text on the next line.
        String definition = map.get("view_original_text");
        sb.append(String.format("CREATE OR REPLACE VIEW `%s` AS \n", objName.replaceAll("\"", "\"\"")));
        sb.append(definition);
        return sb.toString();
    }
}
