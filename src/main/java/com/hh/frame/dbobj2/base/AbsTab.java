/*
 * Base for one table. It keeps the connection, schema, table name and major version, and offers
 * getColumnsCreateSql, which turns an ordered column-definition map into create table text.
 * Subclasses supply existence, the statement, comment, statistics and sub-object names.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One table. qConTabName is the table name for query conditions; callers escape it themselves.
 */
public abstract class AbsTab {
    protected Connection conn;
    protected String schema;
    protected String tabName;
    /**
     * Starts equal to tabName; it is protected and not final, so subclasses can replace it.
     */
    protected String qConTabName;
    /** 建表语句是否包含存储信息 */
    protected boolean constainStoreInfo;
    protected VersionBean versionBean;

    public AbsTab(Connection conn, String schema, String tabName) {
        this.conn = conn;
        this.schema = schema;
        this.tabName = tabName;
        this.qConTabName = tabName;
        this.versionBean = new VersionBean(conn);
    }

    /**
     * The flag is false until this is called.
     */
    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    /** create table "T" (\n"A" 定义,\n...\n)，名称按数据库类型加引号 */
    protected String getColumnsCreateSql(DBTypeEnum dbType, LinkedHashMap<String, String> defMap) {
        // The map's iteration order sets the column order, which is why a LinkedHashMap is
        // required.
        StringBuilder sb = new StringBuilder("create table ").append(SqlStrUtil.dealDoubleQuote(dbType, tabName)).append(" (\n");
        int num = 0;
        for (Map.Entry<String, String> entry : defMap.entrySet()) {
            // num++ tests and then counts, so the separator goes before every entry but the first.
            // Entries A int and B text give create table T (\nA int,\nB text\n), with the names as
            // dealDoubleQuote returns them.
            if (num++ > 0) {
                sb.append(",\n");
            }
            sb.append(SqlStrUtil.dealDoubleQuote(dbType, entry.getKey())).append(" ").append(entry.getValue());
        }
        // An empty map still yields the header and the closing parenthesis, with a blank line
        // between them.
        return sb.append("\n)").toString();
    }

    public abstract Boolean exist() throws SQLException;

    public abstract String getCreateSql() throws SQLException;

    public abstract String getComment() throws SQLException;

    public abstract Map<String, String> getStat() throws SQLException;

    public abstract LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException;

    public abstract Set<Enum<?>> getSubObjTypes() throws SQLException;
}
