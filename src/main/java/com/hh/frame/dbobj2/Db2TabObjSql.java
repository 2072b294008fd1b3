/*
 * Reads the DB2 SYSCAT views: index columns from INDEXES with INDEXCOLUSE, key columns from
 * KEYCOLUSE, referenced tables and rules from REFERENCES, and check text from CHECKS. A foreign
 * key's referenced columns come from running keyCols on the referenced key.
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
 * DB2, from the SYSCAT views.
 */
class Db2TabObjSql extends AbsTabObjSql {

    Db2TabObjSql(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName, DBTypeEnum.db2);
    }

    @Override
    String getIndexSql(String name) throws SQLException {
        // Map keys come back lower case, so the uppercase catalog columns are read as indschema,
        // uniquerule, colname and colorder. Rows follow COLSEQ.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select i.INDSCHEMA, i.UNIQUERULE, u.COLNAME, u.COLORDER"
                + " from SYSCAT.INDEXES i join SYSCAT.INDEXCOLUSE u on u.INDSCHEMA=i.INDSCHEMA and u.INDNAME=i.INDNAME"
                + " where i.TABSCHEMA=? and i.TABNAME=? and i.INDNAME=? order by u.COLSEQ", schema, tabName, name);
        // No rows means no such index on this table.
        if (rows.isEmpty()) {
            return null;
        }
        // COLORDER: A ascending, D descending, I include column.
        List<String> parts = new ArrayList<>();
        List<String> includes = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if ("I".equals(row.get("colorder"))) {
                includes.add(row.get("colname"));
            } else {
                // Example: COLORDER A for ID and D for TS gives "ID", "TS" desc.
                parts.add(q(row.get("colname")) + ("D".equals(row.get("colorder")) ? " desc" : ""));
            }
        }
        // Schema and uniqueness come from the first row, since they are the same on every row of
        // one index.
        Map<String, String> index = rows.get(0);
        // UNIQUERULE: D duplicates allowed, U unique, P primary key.
        return "create " + ("D".equals(index.get("uniquerule")) ? "" : "unique ") + "index " + q(index.get("indschema")) + "." + q(name)
                + " on " + qTab() + " (" + String.join(", ", parts) + ")" + (includes.isEmpty() ? "" : " include (" + cols(includes) + ")");
    }

    @Override
    String getPkName() throws SQLException {
        // With no primary key, first returns null.
        return first("select CONSTNAME from SYSCAT.TABCONST where TABSCHEMA=? and TABNAME=? and TYPE='P'", schema, tabName);
    }

    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        if (type == TabObjEnum.CK) {
            return ckSql(name, first("select TEXT from SYSCAT.CHECKS where TABSCHEMA=? and TABNAME=? and CONSTNAME=?", schema, tabName, name));
        }
        // An unknown constraint has no key columns and gives null; this also covers the FK path.
        List<String> cols = keyCols(schema, tabName, name);
        if (cols.isEmpty()) {
            return null;
        }
        if (type != TabObjEnum.FK) {
            return keySql(name, type, cols);
        }
        // Rule codes: A no action, C cascade, N set null, R restrict.
        Map<String, String> ref = SqlQueryUtil.selectOneStrMap(conn, "select REFTABSCHEMA, REFTABNAME, REFKEYNAME,"
                + " case DELETERULE when 'C' then 'CASCADE' when 'N' then 'SET NULL' when 'R' then 'RESTRICT' end as DELETE_RULE,"
                + " case UPDATERULE when 'R' then 'RESTRICT' end as UPDATE_RULE"
                + " from SYSCAT.REFERENCES where TABSCHEMA=? and TABNAME=? and CONSTNAME=?", schema, tabName, name);
        // DELETERULE A, or an UPDATERULE other than R, matches no CASE branch and comes back null,
        // so fkSql writes no clause. Example: DELETERULE C gives on delete cascade.
        String refSchema = ref.get("reftabschema");
        String refTab = ref.get("reftabname");
        // REFKEYNAME names the referenced table's key, whose columns in COLSEQ order pair with
        // this key's columns.
        return fkSql(name, cols, refSchema, refTab, keyCols(refSchema, refTab, ref.get("refkeyname")), ref.get("delete_rule"), ref.get("update_rule"));
    }

    private List<String> keyCols(String tabSchema, String table, String conName) throws SQLException {
        return SqlQueryUtil.selectOneColumn(conn, "select COLNAME from SYSCAT.KEYCOLUSE"
                + " where TABSCHEMA=? and TABNAME=? and CONSTNAME=? order by COLSEQ", tabSchema, table, conName);
    }
}
