/*
 * Looks up one named database object of a given kind in a schema through a per-database
 * implementation, answering whether it exists and what its create statement is. The constructor
 * picks the AbsSessionObj subclass from the connection's type, and exist and getCreateSql delegate
 * to it. Oracle alone has an opt-in DBA query mode, switched on through setOraDBAQuery, which has
 * no effect on other databases.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.cirrodata.CirrSessionObj;
import com.hh.frame.dbobj2.db2.Db2SessionObj;
import com.hh.frame.dbobj2.dm.DmSessionObj;
import com.hh.frame.dbobj2.hhdb.HHdbSessionObj;
import com.hh.frame.dbobj2.informix.InformixSessionObj;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionObj;
import com.hh.frame.dbobj2.maxcompute.MaxComputeSessionObj;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionObj;
import com.hh.frame.dbobj2.ora.OraSessionObj;
import com.hh.frame.dbobj2.oscar.OscarSessionObj;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;

import java.sql.Connection;
import java.sql.SQLException;

@SuppressWarnings("Duplicates")
public class SessionObjTool {
    /**
     * Assigned once in the constructor; an unsupported type throws before construction completes,
     * so the delegating methods always find it set.
     */
    private AbsSessionObj session;
    public SessionObjTool(Connection conn, String schema, Enum<?> objType, String objName) throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch (dbTypeEnum){
            case oracle:
                session = new OraSessionObj(conn,schema,objType,objName);
                break;
            case sqlserver:
                session = new SqlSessionObj(conn,schema,objType,objName);
                break;
            case mysql:
            case mariadb:
                session = new MysqlSessionObj(conn,schema,objType,objName);
                break;
            case db2:
                session = new Db2SessionObj(conn,schema,objType,objName);
                break;
            case dm:
                session = new DmSessionObj(conn,schema,objType,objName);
                break;
            case informix:
                session = new InformixSessionObj(conn,schema,objType,objName);
                break;
            case hhdb:
            case pgsql:
                // The hhdb, kingbase, oscar and maxcompute constructors take objName before
                // objType, the reverse of the other branches; keep each call's argument order when
                // editing.
                session = new HHdbSessionObj(conn,schema,objName,objType,dbTypeEnum == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh);
                break;
            case kingbase:
                session = new KingbaseSessionObj(conn,schema,objName,objType);
                break;
            case oscar:
                session = new OscarSessionObj(conn,schema,objName,objType);
                break;
            case cirrodata:
                session = new CirrSessionObj(conn,schema,objType,objName);
                break;
            case oceanbase:
                session = new OceanBaseSessionObj(conn,schema,objType,objName);
                break;
            case maxcompute:
                session = new MaxComputeSessionObj(conn,schema,objName,objType);
                break;
            default:
                // hive has no branch here, unlike SessionTool and TableTool, so a hive connection
                // fails with this unchecked exception.
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    /**
     * 查询dba权限，需要手动启用
     */
    public void setOraDBAQuery(){
        // For any non-Oracle session this is a silent no-op, so callers can invoke it without
        // checking the database type first.
        if(session!=null && session instanceof OraSessionObj){
            ((OraSessionObj) session).setDbaQuery();
        }
    }

    /**返回是否存在*/
    public Boolean exist() throws SQLException {
        return session.exist();
    }

    /**返回创建语句*/
    public String getCreateSql() throws SQLException {
        return session.getCreateSql();
    }
}
