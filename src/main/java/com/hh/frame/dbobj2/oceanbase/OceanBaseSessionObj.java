package com.hh.frame.dbobj2.oceanbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionObj;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One OceanBase object, read through the MySQL or Oracle class of the tenant's compatibility mode.
 */
public class OceanBaseSessionObj extends AbsSessionObj {
    /** Null when the mode has no kind of that name (sequence or synonym in MySQL mode). */
    private AbsSessionObj sessionObj;

    public OceanBaseSessionObj(Connection conn, String schema, Enum<?> objType, String objName) throws SQLException {
        super(conn, schema, objType, objName);
        if (DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle) {
            Enum<?> oraType = OraSessionEnum.getEnum(objType.name());
            sessionObj = oraType == null ? null : new OraSessionObj(conn, schema, oraType, objName);
        } else {
            Enum<?> mysqlType = MysqlSessionEnum.getEnum(objType.name());
            sessionObj = mysqlType == null ? null : new MysqlSessionObj(conn, schema, mysqlType, objName);
        }
    }

    @Override
    public Boolean exist() throws SQLException {
        return sessionObj == null ? null : sessionObj.exist();
    }

    @Override
    public String getCreateSql() throws SQLException {
        return sessionObj == null ? null : sessionObj.getCreateSql();
    }
}
