/*
 * Lists a schema's objects by kind and reports on the current session, over a per-database
 * AbsSession implementation. The constructor stores the connection's database type and builds the
 * matching session class. getOtherNames later uses that stored type to turn a plain kind name such
 * as "table" into the dialect's own enum before asking the session for names. The table, view,
 * function and synonym getters are thin wrappers over getOtherNames. The session-id, transaction
 * and stat methods delegate directly to the session.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSession;
import com.hh.frame.dbobj2.cirrodata.CirrSession;
import com.hh.frame.dbobj2.cirrodata.CirrSessionEnum;
import com.hh.frame.dbobj2.db2.Db2Session;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.dm.DmSession;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSession;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hive.HiveSession;
import com.hh.frame.dbobj2.hive.HiveSessionEnum;
import com.hh.frame.dbobj2.informix.InformixSession;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSession;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSession;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSession;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionEnum;
import com.hh.frame.dbobj2.ora.OraSession;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSession;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSession;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;

@SuppressWarnings("Duplicates")
public class SessionTool {
    private AbsSession session;
    /**
     * Kept after construction because getOtherNames switches on it to pick the dialect's enum
     * class.
     */
    private DBTypeEnum dbTypeEnum;
    public SessionTool(Connection conn,String schema) throws SQLException {
        dbTypeEnum = DriverUtil.getDbType(conn);
        switch (dbTypeEnum){
            case oracle:
                session = new OraSession(conn,schema);
                break;
            case sqlserver:
                session = new SqlSession(conn,schema);
                break;
            case mysql:
            case mariadb:
                session = new MysqlSession(conn,schema);
                break;
            case hive:
                session = new HiveSession(conn,schema);
                break;
            case pgsql:
            case hhdb:
                // pgsql and hhdb share HHdbSession, differing only by the pg or hh prefix;
                // getOtherNames likewise maps both to HHdbSessionEnum.
                session = new HHdbSession(conn,schema,dbTypeEnum == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh);
                break;
            case db2:
                session = new Db2Session(conn,schema);
                break;
            case oscar:
                session = new OscarSession(conn,schema);
                break;
            case dm:
                session = new DmSession(conn,schema);
                break;
            case kingbase:
                session = new KingbaseSession(conn,schema);
                break;
            case informix:
                session = new InformixSession(conn,schema);
                break;
            case cirrodata:
                session = new CirrSession(conn,schema);
                break;
            case oceanbase:
                session = new OceanBaseSession(conn,schema);
                break;
            default:
                // maxcompute has no branch here, though ColumTool and TableTool accept it, so it
                // fails with this unchecked exception.
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    /**
     * 查询dba权限，需要手动启用
     */
    public void setOraDBAQuery(){
        // On a non-Oracle session this does nothing.
        if(session!=null && session instanceof OraSession){
            ((OraSession) session).setDbaQuery();
        }
    }

    /**获得表名集合*/
    public LinkedHashSet<String> getTabNames() throws SQLException {
        // Like the three getters below, this passes a fixed lower-case kind name; whether a
        // dialect recognises it is decided by that dialect enum's getEnum.
        return this.getOtherNames("table");
    }
    /**获得视图名集合*/
    public LinkedHashSet<String> getViewNames() throws SQLException {
        return this.getOtherNames("view");
    }
    /**获得函数名集合*/
    public LinkedHashSet<String> getFunNames() throws SQLException {
        return this.getOtherNames("function");
    }
    /**获得同义词名集合*/
    @SuppressWarnings("unused")
    public LinkedHashSet<String> getSynonyms() throws SQLException {
        return this.getOtherNames("synonym");
    }
    /**按类型名获得对象名集合，类型不支持时返回空集合*/
    public LinkedHashSet<String> getOtherNames(String type) throws SQLException {
        Enum<?> enumType;
        // The cases match the constructor's list exactly, so a dialect added there must be added
        // here too, or its lookups reach the default and throw.
        switch (dbTypeEnum){
            case oracle:
                enumType = OraSessionEnum.getEnum(type);
                break;
            case sqlserver:
                enumType = SqlSessionEnum.getEnum(type);
                break;
            case mysql:
            case mariadb:
                enumType = MysqlSessionEnum.getEnum(type);
                break;
            case hive:
                enumType = HiveSessionEnum.getEnum(type);
                break;
            case pgsql:
            case hhdb:
                enumType = HHdbSessionEnum.getEnum(type);
                break;
            case db2:
                enumType = Db2SessionEnum.getEnum(type);
                break;
            case oscar:
                enumType = OscarSessionEnum.getEnum(type);
                break;
            case dm:
                enumType = DmSessionEnum.getEnum(type);
                break;
            case kingbase:
                enumType = KingbaseSessionEnum.getEnum(type);
                break;
            case informix:
                enumType = InformixSessionEnum.getEnum(type);
                break;
            case cirrodata:
                enumType = CirrSessionEnum.getEnum(type);
                break;
            case oceanbase:
                enumType = OceanBaseSessionEnum.getEnum(type);
                break;
            default:
                // Reached only if dbTypeEnum held a type the constructor rejected, and in that
                // case the constructor has already thrown.
                throw new RuntimeException("暂不支持的数据库类型");
        }
        // When the dialect enum does not map the name, getEnum returns null and the caller gets a
        // new empty set; the session is not queried at all.
        if(enumType == null){
            return new LinkedHashSet<>();
        }
        // The set comes straight from the session, and its LinkedHashSet order is the order the
        // session added the names.
        return session.getSubObjNames(enumType);
    }

    /**当前session的id*/
    public String getSessionId() throws SQLException {
        return session.getSessionId();
    }

    /**session中是否存在未提交的事务*/
    public Boolean hasCommit() throws SQLException {
        return session.hasCommit();
    }

    /**
     * @return 返回session运行时信息
     */
    public Map<String,String> getStat() throws SQLException {
         return session.getStat();
    }
}
