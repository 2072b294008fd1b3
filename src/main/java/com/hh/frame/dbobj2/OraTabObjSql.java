/*
 * Builds the statement for one index or constraint of an Oracle or DM table from the ALL_
 * dictionary views. getIndexSql joins ALL_INDEXES with ALL_IND_COLUMNS and, on Oracle only,
 * ALL_IND_EXPRESSIONS, and then names the index with its owner. getConSql reads the constraint row
 * once and routes it by kind: check text goes to ckSql and key columns go to keySql. For a foreign
 * key, a second keyCols lookup on the referenced constraint supplies the columns passed to fkSql.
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
 * Oracle and DM, from the ALL_ views.
 */
class OraTabObjSql extends AbsTabObjSql {

    OraTabObjSql(Connection conn, String schema, String tabName, DBTypeEnum dbType) {
        super(conn, schema, tabName, dbType);
    }

    @Override
    String getIndexSql(String name) throws SQLException {
        // Oracle keeps descending and function-based key parts as hidden columns whose text is in
        // ALL_IND_EXPRESSIONS.
        boolean ora = dbType == DBTypeEnum.oracle;
        // For DM the query has neither the expressions join nor the COLUMN_EXPRESSION column, so
        // every key part there uses its column name.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select i.OWNER, i.UNIQUENESS, i.INDEX_TYPE,"
                + " c.COLUMN_NAME, c.DESCEND" + (ora ? ", e.COLUMN_EXPRESSION" : "")
                + " from ALL_INDEXES i join ALL_IND_COLUMNS c on c.INDEX_OWNER=i.OWNER and c.INDEX_NAME=i.INDEX_NAME"
                + (ora ? " left join ALL_IND_EXPRESSIONS e on e.INDEX_OWNER=c.INDEX_OWNER and e.INDEX_NAME=c.INDEX_NAME"
                + " and e.COLUMN_POSITION=c.COLUMN_POSITION" : "")
                + " where i.TABLE_OWNER=? and i.TABLE_NAME=? and i.INDEX_NAME=? order by c.COLUMN_POSITION", schema, tabName, name);
        // An unknown index gives no rows and null.
        if (rows.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // An expression text is used verbatim and not passed through q; only plain columns go
            // through q.
            String part = row.get("column_expression") == null ? q(row.get("column_name")) : row.get("column_expression");
            // DESCEND is DESC only for descending parts; ASC or null add nothing.
            parts.add("DESC".equals(row.get("descend")) ? part + " desc" : part);
        }
        Map<String, String> index = rows.get(0);
        String kind = "UNIQUE".equals(index.get("uniqueness")) ? "unique " : "";
        // Any index type containing BITMAP replaces unique, so type BITMAP gives create bitmap
        // index. The null test guards the contains call.
        if (index.get("index_type") != null && index.get("index_type").contains("BITMAP")) {
            kind = "bitmap ";
        }
        // The index is qualified with OWNER from ALL_INDEXES, which is matched on INDEX_OWNER and
        // not on the table's schema.
        return "create " + kind + "index " + q(index.get("owner")) + "." + q(name) + " on " + qTab()
                + " (" + String.join(", ", parts) + ")";
    }

    @Override
    String getPkName() throws SQLException {
        return first("select CONSTRAINT_NAME from ALL_CONSTRAINTS where OWNER=? and TABLE_NAME=? and CONSTRAINT_TYPE='P'", schema, tabName);
    }

    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        Map<String, String> con = SqlQueryUtil.selectOneStrMap(conn, "select c.SEARCH_CONDITION, c.DELETE_RULE, c.R_OWNER,"
                + " r.TABLE_NAME as R_TABLE_NAME, c.R_CONSTRAINT_NAME from ALL_CONSTRAINTS c"
                + " left join ALL_CONSTRAINTS r on r.OWNER=c.R_OWNER and r.CONSTRAINT_NAME=c.R_CONSTRAINT_NAME"
                + " where c.OWNER=? and c.TABLE_NAME=? and c.CONSTRAINT_NAME=?", schema, tabName, name);
        // The empty map from a lookup that matched no constraint is answered with null.
        if (con.isEmpty()) {
            return null;
        }
        if (type == TabObjEnum.CK) {
            return ckSql(name, con.get("search_condition"));
        }
        // Key columns in POSITION order serve both the plain key statement and the local side of a
        // foreign key.
        List<String> cols = keyCols(schema, tabName, name);
        if (type != TabObjEnum.FK) {
            return keySql(name, type, cols);
        }
        String refOwner = con.get("r_owner");
        String refTab = con.get("r_table_name");
        // R_OWNER and the referenced table are resolved through the self-join, and DELETE_RULE is
        // passed on. No update rule is read here, so the last argument is null.
        return fkSql(name, cols, refOwner, refTab, keyCols(refOwner, refTab, con.get("r_constraint_name")), con.get("delete_rule"), null);
    }

    /**
     * Column names of one constraint, ordered by POSITION. The same lookup serves this table's
     * constraint and, with the R_ values, the key a foreign key refers to.
     */
    private List<String> keyCols(String owner, String table, String conName) throws SQLException {
        return SqlQueryUtil.selectOneColumn(conn, "select COLUMN_NAME from ALL_CONS_COLUMNS"
                + " where OWNER=? and TABLE_NAME=? and CONSTRAINT_NAME=? order by POSITION", owner, table, conName);
    }
}
