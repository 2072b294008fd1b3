package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * Session view over one MySQL/MariaDB schema (database): object names by MysqlSessionEnum, counts
 * and the connection's transaction state.
 */
public class MysqlSession extends AbsSession {

    public MysqlSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(MysqlSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(MysqlSessionEnum.view).size() + "");
        map.put("函数", getSubObjNames(MysqlSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(MysqlSessionEnum.procedure).size() + "");
        map.put("触发器", getSubObjNames(MysqlSessionEnum.trigger).size() + "");
        map.put("定时任务", getSubObjNames(MysqlSessionEnum.job).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        MysqlSessionEnum sessionEnum;
        if (subObjType instanceof MysqlSessionEnum) {
            sessionEnum = (MysqlSessionEnum) subObjType;
        } else {
            // Other enum types are matched by constant name; valueOf throws when none has that name.
            sessionEnum = MysqlSessionEnum.valueOf(subObjType.name());
        }
        switch (sessionEnum) {
            case table:
                // SYSTEM VERSIONED is MariaDB's type for a table with history.
                return names("select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA=?"
                        + " and TABLE_TYPE in ('BASE TABLE','SYSTEM VERSIONED') order by TABLE_NAME", schema);
            case view:
                return names("select TABLE_NAME from information_schema.VIEWS where TABLE_SCHEMA=? order by TABLE_NAME", schema);
            case function:
            case procedure:
                return names("select ROUTINE_NAME from information_schema.ROUTINES where ROUTINE_SCHEMA=? and ROUTINE_TYPE=?"
                        + " order by ROUTINE_NAME", schema, sessionEnum.getDbType());
            case trigger:
                return names("select TRIGGER_NAME from information_schema.TRIGGERS where TRIGGER_SCHEMA=? order by TRIGGER_NAME", schema);
            case job:
                return names("select EVENT_NAME from information_schema.EVENTS where EVENT_SCHEMA=? order by EVENT_NAME", schema);
            default:
                // Tablespaces belong to the server, not to a schema; MariaDB lists none here.
                return names("select distinct TABLESPACE_NAME from information_schema.FILES where TABLESPACE_NAME is not null"
                        + " order by TABLESPACE_NAME");
        }
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<MysqlSessionEnum> sessionEnums = EnumUtils.getEnumList(MysqlSessionEnum.class);
        return new LinkedHashSet<>(sessionEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        return SqlQueryUtil.selectOneColumn(conn, "select CONNECTION_ID()").get(0);
    }

    /**
     * 查询当前session是否有修改了数据但未提交的事务。InnoDB refreshes INNODB_TRX at most every 0.1 s,
     * so a change made just before may not show yet.
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // A read under autocommit off also opens a transaction; only one that changed rows counts.
        return SqlQueryUtil.existData(conn, "select 1 from information_schema.INNODB_TRX"
                + " where TRX_MYSQL_THREAD_ID = CONNECTION_ID() and TRX_ROWS_MODIFIED > 0");
    }

    private LinkedHashSet<String> names(String sql, Object... params) throws SQLException {
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, params));
    }
}
