/*
 * Gives the column definitions and comments of one OceanBase table. It chooses an Oracle or MySQL
 * column reader once, in the constructor, from the tenant's compatibility mode, and passes both
 * map queries to it unchanged.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.mysql.tab.MysqlColum;
import com.hh.frame.dbobj2.ora.tab.OraColum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * The columns of one OceanBase table, read through the MySQL or Oracle column class of the tenant's
 * compatibility mode.
 */
public class OceanBaseColum extends AbsColumn {
    private final AbsColumn column;

    public OceanBaseColum(Connection conn, String schema, String tabName) throws SQLException {
        super(conn, schema, tabName);
        // The mode is read at construction; both maps keep whatever column order the chosen reader
        // returns.
        column = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle ? new OraColum(conn, schema, tabName) : new MysqlColum(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        return column.getDefMap();
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        return column.getCommentMap();
    }
}
