/*
 * Builds the statement that recreates one index or constraint of a MySQL or MariaDB table from
 * information_schema rows. getIndexSql writes a create index statement itself from STATISTICS
 * rows. getPkName and getConSql read TABLE_CONSTRAINTS, joined to CHECK_CONSTRAINTS for checks.
 * Other keys pass their KEY_COLUMN_USAGE rows to the inherited conSql. The inherited alter is
 * overridden so that the primary key's name is dropped. Connection, schema, table and database
 * type all come from the superclass fields set in the constructor.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MySQL and MariaDB, from information_schema.
 */
class MysqlTabObjSql extends AbsTabObjSql {

    MysqlTabObjSql(Connection conn, String schema, String tabName, DBTypeEnum dbType) {
        super(conn, schema, tabName, dbType);
    }

    @Override
    String getIndexSql(String name) throws SQLException {
        // select * because only MySQL 8 has the EXPRESSION column of functional key parts.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select * from information_schema.STATISTICS"
                + " where TABLE_SCHEMA=? and TABLE_NAME=? and INDEX_NAME=? order by SEQ_IN_INDEX", schema, tabName, name);
        // An index name that is unknown for this table gives no rows, and null then signals that
        // no such index exists.
        if (rows.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // A functional key part has no column name, so its EXPRESSION text is wrapped in
            // parentheses. Otherwise the column name goes through q.
            String part = row.get("column_name") == null ? "(" + row.get("expression") + ")" : q(row.get("column_name"));
            // SUB_PART is set only for prefix key parts: a SUB_PART of 10 appends (10) after the
            // column or expression.
            if (row.get("sub_part") != null) {
                part += "(" + row.get("sub_part") + ")";
            }
            // COLLATION D marks a descending part. A, null or anything else is written with no
            // order keyword.
            parts.add("D".equals(row.get("collation")) ? part + " desc" : part);
        }
        // Index type and uniqueness are read from the first row only.
        String indexType = rows.get(0).get("index_type");
        String kind = "0".equals(rows.get(0).get("non_unique")) ? "unique " : "";
        // FULLTEXT and SPATIAL replace the unique prefix, so index type FULLTEXT gives create
        // fulltext index. Other types, such as BTREE, add nothing.
        if ("FULLTEXT".equals(indexType) || "SPATIAL".equals(indexType)) {
            kind = indexType.toLowerCase() + " ";
        }
        return "create " + kind + "index " + q(name) + " on " + qTab() + " (" + String.join(", ", parts) + ")";
    }

    @Override
    String getPkName() throws SQLException {
        return first("select CONSTRAINT_NAME from information_schema.TABLE_CONSTRAINTS"
                + " where TABLE_SCHEMA=? and TABLE_NAME=? and CONSTRAINT_TYPE='PRIMARY KEY'", schema, tabName);
    }

    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        if (type == TabObjEnum.CK) {
            // MariaDB names checks per table and lists their TABLE_NAME; MySQL names them per
            // schema and has no such column.
            List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select c.* from information_schema.CHECK_CONSTRAINTS c"
                    + " join information_schema.TABLE_CONSTRAINTS t on t.CONSTRAINT_SCHEMA=c.CONSTRAINT_SCHEMA and t.CONSTRAINT_NAME=c.CONSTRAINT_NAME"
                    + " where t.TABLE_SCHEMA=? and t.TABLE_NAME=? and t.CONSTRAINT_TYPE='CHECK' and c.CONSTRAINT_NAME=?", schema, tabName, name);
            for (Map<String, String> row : rows) {
                // A row without table_name is taken at once. A row that has one is used only when
                // it names this table, because the join on schema and name can also pull in
                // same-named checks of other tables.
                if (row.get("table_name") == null || row.get("table_name").equals(tabName)) {
                    return ckSql(name, row.get("check_clause"));
                }
            }
            // No matching check constraint on this table gives null.
            return null;
        }
        // RESTRICT is the default rule and acts as NO ACTION.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select k.COLUMN_NAME, k.REFERENCED_TABLE_SCHEMA as ref_schema,"
                + " k.REFERENCED_TABLE_NAME as ref_table, k.REFERENCED_COLUMN_NAME as ref_column, nullif(r.DELETE_RULE,'RESTRICT') as DELETE_RULE,"
                + " nullif(r.UPDATE_RULE,'RESTRICT') as UPDATE_RULE from information_schema.KEY_COLUMN_USAGE k"
                + " left join information_schema.REFERENTIAL_CONSTRAINTS r on r.CONSTRAINT_SCHEMA=k.CONSTRAINT_SCHEMA"
                + " and r.TABLE_NAME=k.TABLE_NAME and r.CONSTRAINT_NAME=k.CONSTRAINT_NAME"
                + " where k.TABLE_SCHEMA=? and k.TABLE_NAME=? and k.CONSTRAINT_NAME=? order by k.ORDINAL_POSITION", schema, tabName, name);
        // One row per key column in ORDINAL_POSITION order. Without a REFERENTIAL_CONSTRAINTS
        // match the rule columns come back null from the left join.
        return conSql(name, type, rows);
    }

    /** 主键名总是PRIMARY，不能写出 */
    @Override
    protected String alter(String name, String body) {
        // Any other constraint name is passed through to the inherited alter unchanged.
        return super.alter("PRIMARY".equals(name) ? null : name, body);
    }
}
