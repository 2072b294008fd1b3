package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * The columns of one table: name to its definition in CREATE TABLE, and name to comment.
 */
public abstract class AbsColumn {
    protected Connection conn;
    protected String schema;
    protected String tabName;
    protected String qConTabName;

    public AbsColumn(Connection conn, String schema, String tabName) {
        this.conn = conn;
        this.schema = schema;
        this.tabName = tabName;
        this.qConTabName = tabName;
    }

    public abstract LinkedHashMap<String, String> getDefMap() throws SQLException;

    public abstract LinkedHashMap<String, String> getCommentMap() throws SQLException;
}
