/*
 * Finds the table in systables by owner and name. It reads sysindexes for index columns,
 * sysconstraints for a constraint's id and index, syschecks for check text, and sysreferences for
 * the referenced constraint. indexCols turns an index row's part1..part16 column numbers into
 * names via syscolumns. keyCols reuses it for PK, UK and FK columns on both sides of a reference.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Informix, from systables, sysindexes, sysconstraints, sysreferences and syschecks. Key columns of
 * PK, UK and FK are those of the constraint's index.
 */
class InformixTabObjSql extends AbsTabObjSql {

    InformixTabObjSql(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName, DBTypeEnum.informix);
    }

    @Override
    String getIndexSql(String name) throws SQLException {
        // select i.* supplies idxtype, clustered, owner, tabid and part1..part16 as lower-case
        // keys; the first matching row is used.
        Map<String, String> index = SqlQueryUtil.selectOneStrMap(conn, "select i.* from sysindexes i join systables t on t.tabid=i.tabid"
                + " where t.owner=? and t.tabname=? and i.idxname=?", schema, tabName, name);
        if (index.isEmpty()) {
            return null;
        }
        // The index owner is trimmed before quoting, so surrounding blanks do not end up inside
        // the quotes.
        List<String> parts = new ArrayList<>();
        // Example: parts 2 and -4 give "c2", "c4" desc, where c2 and c4 are the names of columns 2
        // and 4.
        for (Map.Entry<String, Boolean> e : indexCols(index).entrySet()) {
            parts.add(q(e.getKey()) + (e.getValue() ? " desc" : ""));
        }
        // idxtype U is unique, clustered C is a cluster index.
        return "create " + ("U".equals(index.get("idxtype")) ? "unique " : "") + ("C".equals(index.get("clustered")) ? "cluster " : "")
                + "index " + q(StringUtils.trim(index.get("owner"))) + "." + q(name) + " on " + qTab() + " (" + String.join(", ", parts) + ")";
    }

    @Override
    String getPkName() throws SQLException {
        return first("select c.constrname from sysconstraints c join systables t on t.tabid=c.tabid"
                + " where t.owner=? and t.tabname=? and c.constrtype='P'", schema, tabName);
    }

    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        // The constraint row gives the id used for syschecks and sysreferences, and the index
        // whose columns are the key.
        Map<String, String> con = SqlQueryUtil.selectOneStrMap(conn, "select c.constrid, c.tabid, c.idxname from sysconstraints c"
                + " join systables t on t.tabid=c.tabid where t.owner=? and t.tabname=? and c.constrname=?", schema, tabName, name);
        if (con.isEmpty()) {
            return null;
        }
        // Parsed so the id binds as a number.
        Integer constrid = Integer.valueOf(con.get("constrid"));
        if (type == TabObjEnum.CK) {
            // The text is kept in CHAR(32) pieces of type T, in seqno order.
            List<String> text = SqlQueryUtil.selectOneColumn(conn, "select checktext from syschecks where constrid=? and type='T' order by seqno", constrid);
            // Pieces are joined with no separator and only trailing whitespace is stripped; no
            // pieces gives null.
            return text.isEmpty() ? null : ckSql(name, StringUtils.stripEnd(String.join("", text), null));
        }
        // Columns come from the constraint's index, for PK, UK and FK alike.
        List<String> cols = keyCols(con.get("tabid"), con.get("idxname"));
        if (type != TabObjEnum.FK) {
            return keySql(name, type, cols);
        }
        // primary is the referenced PK or UK; delrule C is cascade, R (restrict) the default.
        Map<String, String> ref = SqlQueryUtil.selectOneStrMap(conn, "select t.owner, t.tabname, p.tabid, p.idxname, r.delrule"
                + " from sysreferences r join sysconstraints p on p.constrid=r.primary join systables t on t.tabid=p.tabid"
                + " where r.constrid=?", constrid);
        // Only delrule C yields a rule. The update rule passed is null, so fkSql writes no on
        // update clause.
        return fkSql(name, cols, StringUtils.trim(ref.get("owner")), ref.get("tabname"), keyCols(ref.get("tabid"), ref.get("idxname")),
                "C".equals(ref.get("delrule")) ? "CASCADE" : null, null);
    }

    private List<String> keyCols(String tabid, String idxname) throws SQLException {
        // Takes the first matching sysindexes row. With no row the map is empty, and parsing the
        // missing part1 throws NumberFormatException.
        Map<String, String> index = SqlQueryUtil.selectOneStrMap(conn, "select * from sysindexes where tabid=? and idxname=?", Integer.valueOf(tabid), idxname);
        return new ArrayList<>(indexCols(index).keySet());
    }

    /** 索引列名 -> 是否降序；part1..part16为列号，负数为降序，0为结束 */
    private LinkedHashMap<String, Boolean> indexCols(Map<String, String> index) throws SQLException {
        LinkedHashMap<String, Boolean> cols = new LinkedHashMap<>();
        // At most 16 parts are read; a 0 ends the list early.
        for (int i = 1; i <= 16; i++) {
            // Example: part1 3, part2 -5, part3 0 gives column 3 ascending, then column 5
            // descending, then stops. Values are trimmed first because parseInt rejects blanks.
            int colno = Integer.parseInt(StringUtils.trim(index.get("part" + i)));
            if (colno == 0) {
                break;
            }
            // abs turns a negative part back into its column number; a colno with no syscolumns
            // row puts a null name.
            cols.put(first("select colname from syscolumns where tabid=? and colno=?", Integer.valueOf(index.get("tabid")), Math.abs(colno)), colno < 0);
        }
        return cols;
    }
}
