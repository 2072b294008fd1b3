/*
 * Runs a command through a dialect-specific quick-command executor and returns its result sets.
 * The executor is chosen from the JdbcBean's database type and built with the given connection and
 * command text. getDataSet then hands the row and set limits to that executor.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.qcmd.BaseQuickCmd;
import com.hh.frame.dbobj2.qcmd.Db2QuickCmd;
import com.hh.frame.dbobj2.qcmd.DmQuickCmd;
import com.hh.frame.dbobj2.qcmd.MysqlQuickCmd;
import com.hh.frame.dbobj2.qcmd.OraQuickCmd;
import com.hh.frame.dbobj2.qcmd.PgHHQuickCmd;
import com.hh.frame.dbobj2.qcmd.SqlServerQuickCmd;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;

import java.sql.Connection;
import java.util.List;

public class QuickCmdTool {
    private BaseQuickCmd quickCmd;
    /**
     * The type comes from the JdbcBean, not the connection. A type with no matching branch,
     * mariadb or a null type included, throws a checked Exception.
     */
    public QuickCmdTool(JdbcBean jdbc, Connection conn,String cmd) throws Exception{
        DBTypeEnum dbType = DriverUtil.getDbType(jdbc);
        if(dbType == DBTypeEnum.oracle){
            quickCmd = new OraQuickCmd(conn,cmd);
        }else if(dbType == DBTypeEnum.mysql){
            quickCmd = new MysqlQuickCmd(conn,cmd);
        }else if(dbType == DBTypeEnum.sqlserver){
            quickCmd = new SqlServerQuickCmd(conn,cmd);
        }else if(dbType == DBTypeEnum.db2){
            quickCmd = new Db2QuickCmd(conn,cmd);
        }else if(dbType == DBTypeEnum.pgsql){
            // pgsql and hhdb use the same executor, told apart only by the pg or hh prefix.
            quickCmd = new PgHHQuickCmd(conn,cmd, HHdbPgsqlPrefixEnum.pg);
        }else if(dbType == DBTypeEnum.hhdb){
            quickCmd = new PgHHQuickCmd(conn,cmd, HHdbPgsqlPrefixEnum.hh);
        }else if(dbType == DBTypeEnum.dm){
            quickCmd = new DmQuickCmd(conn,cmd);
        }else{
            throw new Exception("未实现的数据库类型:"+dbType);
        }
    }

    /**
     * maxRow and maxSet pass through unchanged; how they limit rows per set and the number of sets
     * is decided by the executor chosen in the constructor.
     */
    public List<CmdRs> getDataSet(int maxRow, int maxSet){
        return quickCmd.getDataSet(maxRow,maxSet);
    }
}
