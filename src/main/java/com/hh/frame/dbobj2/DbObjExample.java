/*
 * Connects with the test JdbcBean for the named type and prints, in order: the schema's table
 * names, the table's existence, primary key, index names and create SQL, its column definitions,
 * and its existence as a session object. It then prints the result of a \d quick command and the
 * keyword count.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbobj2.kword.KeyWordUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.util.ToolUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;

/**
 * Prints what the tools give for one table: args are the database type (mysql, mariadb or pgsql)
 * and the table name.
 */
public class DbObjExample {

    public static void main(String[] args) throws Exception {
        // args[0] must be the exact name of a DBTypeEnum constant; any other string makes valueOf
        // throw.
        DBTypeEnum dbType = DBTypeEnum.valueOf(args[0]);
        String tabName = args[1];
        JdbcBean jdbcBean = FrameTestUtil.getJdbcBean(dbType);
        // The connection is closed by try-with-resources after all output.
        try (Connection conn = ConnUtil.getConn(jdbcBean)) {
            String schema = jdbcBean.getSchema();
            SessionTool sessionTool = new SessionTool(conn, schema);
            System.out.println("tables: " + sessionTool.getTabNames());
            TableTool tableTool = new TableTool(conn, schema, tabName);
            System.out.println("exist: " + tableTool.exist() + ", pk: " + tableTool.getPkName() + ", indexes: " + tableTool.getIndexNames());
            System.out.println(tableTool.getCreateSql());
            System.out.println("columns: " + new ColumTool(conn, schema, tabName).getDefMap());
            SessionObjTool objTool = new SessionObjTool(conn, schema, ToolUtil.objType2Enum(dbType, "table"), tabName);
            System.out.println("exist as object: " + objTool.exist());
            // A failure of the \d command is printed, and the keyword count still runs.
            try {
                for (CmdRs rs : new QuickCmdTool(jdbcBean, conn, "\\d " + tabName).getDataSet(20, 5)) {
                    System.out.println(rs.getTitle() + ": " + rs.getData());
                }
            } catch (Exception e) {
                System.out.println("\\d: " + e.getMessage());
            }
            System.out.println("keywords: " + KeyWordUtil.getKeyWordJson(conn).size());
        }
    }
}
