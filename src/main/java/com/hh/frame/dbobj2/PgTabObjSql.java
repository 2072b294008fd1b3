/*
 * Reads index and constraint definitions from PostgreSQL-style catalogs whose table and function
 * names share a prefix given at construction, so one query text serves each catalog family. Each
 * query joins through fromTab to restrict rows to the schema and table. Parameters are bound as
 * schema, table and then, where used, the object name. The database writes the definitions;
 * constraint bodies are only wrapped by alter.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * PostgreSQL-like catalogs: pg_ for pgsql, hh_ for hhdb, sys_ for kingbase and oscar. The
 * database writes the index and constraint definitions itself.
 */
class PgTabObjSql extends AbsTabObjSql {
    /**
     * Concatenated into the SQL text in front of every catalog table and function name, not bound
     * as a parameter.
     */
    private String prefix;

    PgTabObjSql(Connection conn, String schema, String tabName, DBTypeEnum dbType, String prefix) {
        super(conn, schema, tabName, dbType);
        this.prefix = prefix;
    }

    @Override
    String getIndexSql(String name) throws SQLException {
        // The index name is matched against relname of the index's own _class row (c.oid =
        // indexrelid), while fromTab matches the table through indrelid.
        return first("select " + prefix + "_get_indexdef(i.indexrelid) from " + prefix + "_index i"
                + " join " + prefix + "_class c on c.oid=i.indexrelid" + fromTab("i.indrelid") + " and c.relname=?", schema, tabName, name);
    }

    @Override
    String getPkName() throws SQLException {
        return first("select c.conname from " + prefix + "_constraint c" + fromTab("c.conrelid") + " and c.contype='p'", schema, tabName);
    }

    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        String def = first("select " + prefix + "_get_constraintdef(c.oid) from " + prefix + "_constraint c"
                + fromTab("c.conrelid") + " and c.conname=?", schema, tabName, name);
        // get_constraintdef gives the constraint body without its name, such as PRIMARY KEY (id),
        // so alter adds the name. No row gives null.
        return def == null ? null : alter(name, def);
    }

    /** 按模式名与表名限定relOid所指的表 */
    private String fromTab(String relOid) {
        // Leaves two placeholders, schema and then table; conditions appended after it bind after
        // them.
        return " join " + prefix + "_class t on t.oid=" + relOid + " join " + prefix + "_namespace n on n.oid=t.relnamespace"
                + " where n.nspname=? and t.relname=?";
    }
}
