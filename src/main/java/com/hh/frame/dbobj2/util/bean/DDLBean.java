/*
 * Carries the five values one DDL request needs as a single read-only object. Every field is final
 * and set once in the constructor, and the getters only hand the values back, so a bean never
 * changes after it is built.
 */
package com.hh.frame.dbobj2.util.bean;

import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;

/**
 * One tree node whose DDL is wanted. tableName is the owning table of an index or constraint node.
 */
public class DDLBean {
    private final Connection conn;
    private final String schema;
    private final String objName;
    private final TreeMrType treeMrType;
    private final String tableName;

    /**
     * Arguments are stored as given, without checks.
     */
    public DDLBean(Connection conn, String schema, String objName, TreeMrType treeMrType, String tableName) {
        this.conn = conn;
        this.schema = schema;
        this.objName = objName;
        this.treeMrType = treeMrType;
        this.tableName = tableName;
    }

    public Connection getConn() {
        return conn;
    }

    public String getSchema() {
        return schema;
    }

    public String getObjName() {
        return objName;
    }

    public TreeMrType getTreeMrType() {
        return treeMrType;
    }

    public String getTableName() {
        return tableName;
    }
}
