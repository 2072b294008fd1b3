/*
 * Picks a per-database column reader for one table and forwards the two column queries to it. The
 * constructor reads the database type from the connection and builds the matching AbsColumn
 * subclass once, with the same connection, schema and table name. getDefMap and getCommentMap then
 * delegate to that instance. PostgreSQL and hhdb share one class that differs only by the prefix
 * enum, and MySQL and MariaDB share the MySQL class.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.cirrodata.tab.CirrColum;
import com.hh.frame.dbobj2.db2.tab.Db2Colum;
import com.hh.frame.dbobj2.dm.tab.DmColum;
import com.hh.frame.dbobj2.hhdb.tab.HHdbColumn;
import com.hh.frame.dbobj2.informix.tab.InformixColum;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseColumn;
import com.hh.frame.dbobj2.maxcompute.tab.MaxComputeColum;
import com.hh.frame.dbobj2.mysql.tab.MysqlColum;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseColum;
import com.hh.frame.dbobj2.ora.tab.OraColum;
import com.hh.frame.dbobj2.oscar.tab.OscarColumn;
import com.hh.frame.dbobj2.sqlserver.tab.SqlColum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

@SuppressWarnings("Duplicates")
public class ColumTool {
    /**
     * Set once in the constructor: every branch assigns it or the default throws, so the two
     * getters never run against an unset reader.
     */
    private AbsColumn absColumn;
    public ColumTool(Connection conn,String schema,String tabName) throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch (dbTypeEnum){
            case oracle:
                absColumn = new OraColum(conn,schema,tabName);
                break;
            case sqlserver:
                absColumn = new SqlColum(conn,schema,tabName);
                break;
            case pgsql:
            case hhdb:
                // pgsql maps to the pg prefix and hhdb to hh; no other type reaches this branch.
                absColumn = new HHdbColumn(conn,schema,tabName,dbTypeEnum == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh);
                break;
            case mysql:
            case mariadb:
                absColumn = new MysqlColum(conn,schema,tabName);
                break;
            case db2:
                absColumn = new Db2Colum(conn,schema,tabName);
                break;
            case informix:
                absColumn = new InformixColum(conn,schema,tabName);
                break;
            case cirrodata:
                absColumn = new CirrColum(conn,schema,tabName);
                break;
            case dm:
                absColumn = new DmColum(conn,schema,tabName);
                break;
            case oceanbase:
                absColumn = new OceanBaseColum(conn,schema,tabName);
                break;
            case oscar:
                absColumn = new OscarColumn(conn,schema,tabName);
                break;
            case kingbase:
                absColumn = new KingbaseColumn(conn,schema,tabName);
                break;
            case maxcompute:
                absColumn = new MaxComputeColum(conn,schema,tabName);
                break;
            default:
                // Types with no branch, hive among them, fail here with an unchecked exception
                // rather than SQLException, so callers catching only SQLException will not catch
                // it.
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    public LinkedHashMap<String,String> getDefMap() throws SQLException {
        // The map keeps the insertion order the dialect class filled it in, since it is a
        // LinkedHashMap.
        return absColumn.getDefMap();
    }

    public LinkedHashMap<String,String> getCommentMap() throws SQLException {
        return absColumn.getCommentMap();
    }
}
