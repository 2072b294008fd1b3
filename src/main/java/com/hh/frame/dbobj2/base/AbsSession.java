package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One schema of a session: its object names by kind, statistics and transaction state.
 */
public abstract class AbsSession {
    protected Connection conn;
    protected String schema;

    public AbsSession(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /** 统计信息 */
    public abstract Map<String, String> getStat() throws SQLException;

    /** 某类对象的名称集合 */
    public abstract LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException;

    public abstract Set<Enum<?>> getSubObjTypes() throws SQLException;

    public abstract String getSessionId() throws SQLException;

    /** 是否存在未提交的事务 */
    public abstract Boolean hasCommit() throws SQLException;
}
