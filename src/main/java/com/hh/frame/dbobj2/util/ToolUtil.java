/*
 * Produces the DDL text for one database object described by a DDLBean. getDDL reads the
 * connection, schema, object name, owning table name and tree node type from the bean, and detects
 * the database type from the connection. It then picks a tool by node type: tables, indexes and
 * constraints go to dedicated tools, and every other type goes to SessionObjTool. For those other
 * types, objType2Enum turns a lowercase type key into the matching constant of the detected
 * database's session enum, which SessionObjTool is built with.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.CKTool;
import com.hh.frame.dbobj2.FKTool;
import com.hh.frame.dbobj2.IndexTool;
import com.hh.frame.dbobj2.PKTool;
import com.hh.frame.dbobj2.SessionObjTool;
import com.hh.frame.dbobj2.TableTool;
import com.hh.frame.dbobj2.UKTool;
import com.hh.frame.dbobj2.cirrodata.CirrSessionEnum;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hive.HiveSessionEnum;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.maxcompute.MaxComputeSessionEnum;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;
import com.hh.frame.dbobj2.util.bean.DDLBean;

import java.sql.Connection;
import java.util.Collections;

public class ToolUtil {

    /**
     * 获取对象的DDL
     */
    public static String getDDL(DDLBean ddlBean) throws Exception {


        Connection conn = ddlBean.getConn();
        String schema = ddlBean.getSchema();
        String objName = ddlBean.getObjName();
        TreeMrType treeMrType = ddlBean.getTreeMrType();
        String tableName = ddlBean.getTableName();
        // Only the SessionObjTool branches use the detected type; the table, index and key
        // branches do not read it.
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);

        switch (treeMrType) {
            case TABLE:

                TableTool tableTool = new TableTool(conn, schema, objName);
                return tableTool.getCreateSql();
            case INDEX:

                // The index name is wrapped in a one-element list, so get(0) takes the statement
                // for that single index; an empty result list would throw
                // IndexOutOfBoundsException.
                IndexTool indexTool = new IndexTool(conn, schema, tableName, Collections.singletonList(objName));
                return indexTool.getCreateSqls().get(0);
            case PRIMARY_KEY:

                // Unlike the other key branches, objName is not passed: the primary key is looked
                // up from schema and tableName alone.
                PKTool pkTool = new PKTool(conn, schema, tableName);
                return pkTool.getAlterSql();
            case FOREIGN_KEY:

                FKTool fkTool = new FKTool(conn, schema, tableName, Collections.singletonList(objName));
                return fkTool.getAlterSqls().get(0);
            case CHECK_KEY:

                CKTool ckTool = new CKTool(conn, schema, tableName, Collections.singletonList(objName));
                return ckTool.getAlterSqls().get(0);
            case UNIQUE_KEY:

                UKTool ukTool = new UKTool(conn, schema, tableName, Collections.singletonList(objName));
                return ukTool.getAlterSqls().get(0);
            case M_VIEW:

                // The key is taken from an OraSessionEnum constant name and then resolved against
                // the enum of the detected database, so valueOf throws IllegalArgumentException if
                // that enum has no constant of the same name.
                SessionObjTool objTool = new SessionObjTool(conn,schema, objType2Enum(dbTypeEnum, OraSessionEnum.mview.name()), objName);
                return objTool.getCreateSql();
            case M_VIEW_LOG:

                objTool = new SessionObjTool(conn,schema, objType2Enum(dbTypeEnum, OraSessionEnum.mviewlog.name()), objName);
                return objTool.getCreateSql();
            case TYPE_BODY:

                objTool = new SessionObjTool(conn, schema,objType2Enum(dbTypeEnum, OraSessionEnum.typebody.name()), objName);
                return objTool.getCreateSql();
            case PACKAGE:

                objTool = new SessionObjTool(conn, schema,objType2Enum(dbTypeEnum, OraSessionEnum.pack.name()), objName);
                return objTool.getCreateSql();
            case PACKAGE_FUNCTION:
            case PACKAGE_PROCEDURE:

                // Package members arrive as package.member; splitting on the literal dot and
                // keeping the first part turns "PKG_A.FUNC_B" into "PKG_A", so the DDL of the
                // enclosing package is returned.
                objTool = new SessionObjTool(conn,schema, objType2Enum(dbTypeEnum, OraSessionEnum.pack.name()), objName.split("\\.")[0]);
                return objTool.getCreateSql();
            case PACKAGE_BODY:

                objTool = new SessionObjTool(conn,schema, objType2Enum(dbTypeEnum, OraSessionEnum.packbody.name()), objName);
                return objTool.getCreateSql();
            default:

                // For any other tree type, the constant name is lowercased to form the key, e.g.
                // FOO becomes "foo", which must exactly match a constant in the current database's
                // session enum.
                objTool = new SessionObjTool(conn ,schema, objType2Enum(dbTypeEnum, treeMrType.name().toLowerCase()), objName);
                return objTool.getCreateSql();
        }
    }

    /**
     * 字符串转枚举
     *
     * @param dbTypeEnum 数据库类型
     * @param objType    对象类型
     * @return 枚举
     */
    public static Enum<?> objType2Enum(DBTypeEnum dbTypeEnum, String objType) {
        // Stays null for hsql and for any database type not listed below, so callers get null back
        // instead of an exception.
        Enum<?> key = null;

        if (dbTypeEnum == DBTypeEnum.oracle) {

            // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown
            // name and NullPointerException for a null objType.
            key = OraSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.hhdb) {

            key = HHdbSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.mariadb) {

            // MariaDB resolves against the MySQL enum, just as pgsql resolves against the HHdb
            // enum below.
            key = MysqlSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.pgsql) {

            key = HHdbSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.hive) {

            key = HiveSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.sqlserver) {

            key = SqlSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.mysql) {

            key = MysqlSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.mongodb) {

            key = MongoDbSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.informix) {

            key = InformixSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.cirrodata) {

            key = CirrSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.db2) {

            key = Db2SessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.hsql) {
            // hsql 返回 null
        } else if (dbTypeEnum == DBTypeEnum.oceanbase) {

            key = OceanBaseSessionEnum.valueOf(objType);
        }else if (dbTypeEnum == DBTypeEnum.dm) {

            key = DmSessionEnum.valueOf(objType);
        }else if (dbTypeEnum == DBTypeEnum.oscar) {

            key = OscarSessionEnum.valueOf(objType);
        }else if (dbTypeEnum == DBTypeEnum.kingbase) {

            key = KingbaseSessionEnum.valueOf(objType);
        } else if (dbTypeEnum == DBTypeEnum.maxcompute) {

            key = MaxComputeSessionEnum.valueOf(objType);
        }

        return key;
    }
}
