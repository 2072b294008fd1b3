/*
 * Answers whether one named Informix object exists and rebuilds its create statement from the
 * catalog, choosing the query by the kind that InformixSession.toEnum yields. Tables are handed to
 * InformixTable for both questions. View, routine and trigger text is read as pieces and rejoined
 * by join. Sequences, synonyms and types are assembled clause by clause from their catalog rows,
 * with names passed through quote.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.informix.tab.InformixColum;
import com.hh.frame.dbobj2.informix.tab.InformixTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Existence and create statements of one Informix object; tables go to InformixTable. View,
 * routine and trigger text is stored in fixed-size pieces, joined here in seqno order.
 */
public class InformixSessionObj extends AbsSessionObj {

    public InformixSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        InformixSessionEnum type = InformixSession.toEnum(objType);
        switch (type) {
            case table:
                return new InformixTable(conn, schema, objName).exist();
            case view:
            case sequence:
            case synonym:
                // These use the same tabtype codes as the list query, so a synonym matches either
                // P or S.
                return SqlQueryUtil.existData(conn, "select 1 from systables where owner = ? and tabname = ? and tabtype in "
                        + InformixSession.tabTypes(type), schema, objName);
            case function:
            case procedure:
                // isproc t marks a procedure and f a function, as in the list queries.
                return SqlQueryUtil.existData(conn, "select 1 from sysprocedures where owner = ? and procname = ? and isproc = ?",
                        schema, objName, type == InformixSessionEnum.procedure ? "t" : "f");
            case trigger:
                return SqlQueryUtil.existData(conn, "select 1 from systriggers where owner = ? and trigname = ?", schema, objName);
            case type:
                return SqlQueryUtil.existData(conn, "select 1 from sysxtdtypes where owner = ? and name = ?", schema, objName);
            case schema:
                // For the schema kind objName is the owner, and the check is true when that owner
                // has any systables row.
                return SqlQueryUtil.existData(conn, "select 1 from systables where owner = ?", objName);
            default:
                // Remaining kinds are matched against dbspace names.
                return SqlQueryUtil.existData(conn, "select 1 from sysmaster:sysdbspaces where name = ?", objName);
        }
    }

    @Override
    public String getCreateSql() throws SQLException {
        InformixSessionEnum type = InformixSession.toEnum(objType);
        switch (type) {
            case table:
                return new InformixTable(conn, schema, objName).getCreateSql();
            case view:
                // A null separator keeps all rows in one part, so the view text is its pieces
                // concatenated in seqno order.
                return join(SqlQueryUtil.select(conn, "select v.viewtext as text from sysviews v join systables t on t.tabid = v.tabid"
                        + " where t.owner = ? and t.tabname = ? order by v.seqno", schema, objName), null);
            case function:
            // Each procid forms one part, so overloaded routines come out as separate texts
            // divided by a blank line.
            case procedure:
                // datakey T is the routine's text; overloaded routines follow one another
                return join(SqlQueryUtil.select(conn, "select b.procid as part, b.data as text from sysprocbody b join sysprocedures p"
                                + " on p.procid = b.procid where p.owner = ? and p.procname = ? and p.isproc = ? and b.datakey = 'T'"
                                + " order by b.procid, b.seqno", schema, objName,
                        type == InformixSessionEnum.procedure ? "t" : "f"), "\n\n");
            // Ordering datakey descending puts D before A, and the two parts are joined by a
            // newline.
            case trigger:
                // datakey D is the header, A the action
                return join(SqlQueryUtil.select(conn, "select b.datakey as part, b.data as text from systrigbody b join systriggers t"
                        + " on t.trigid = b.trigid where t.owner = ? and t.trigname = ? and b.datakey in ('D', 'A')"
                        + " order by b.datakey desc, b.seqno", schema, objName), "\n");
            case sequence:
                return getSequenceSql();
            case synonym:
                return getSynonymSql();
            case type:
                return getTypeSql();
            default:
                // Remaining kinds have no create statement here.
                return null;
        }
    }

    /**
     * Joins the text pieces of each part (rows with the same "part" value) as they are, pads
     * included, and the parts with the separator. Null when there are no rows.
     */
    private static String join(List<Map<String, Object>> rows, String separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = null;
        Object part = null;
        for (Map<String, Object> row : rows) {
            // A new part starts on the first row and, when there is a separator, whenever the part
            // value changes; part values 5, 5, 7 give two parts.
            if (sb == null || (separator != null && !row.get("part").equals(part))) {
                if (sb != null) {
                    // Trailing whitespace is stripped only at the end of each part, never between
                    // pieces.
                    parts.add(StringUtils.stripEnd(sb.toString(), null));
                }
                sb = new StringBuilder();
                part = row.get("part");
            }
            sb.append(row.get("text"));
        }
        // No rows give null rather than an empty string.
        if (sb == null) {
            return null;
        }
        parts.add(StringUtils.stripEnd(sb.toString(), null));
        // Texts A and B under part 5 and C under part 7, with separator two newlines, give AB, a
        // blank line, then C.
        return String.join(separator == null ? "" : separator, parts);
    }

    private String getSequenceSql() throws SQLException {
        // s.* gives every sequence column keyed by name, read as strings.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "select s.* from syssequences s join systables t on t.tabid = s.tabid"
                + " where t.owner = ? and t.tabname = ?", schema, objName);
        // An unknown sequence gives an empty map and so null.
        if (map.isEmpty()) {
            return null;
        }
        // The name is written without its owner.
        StringBuilder sb = new StringBuilder("CREATE SEQUENCE ").append(quote(objName));
        // Increment, start and limits are copied as read.
        sb.append(" INCREMENT BY ").append(map.get("inc_val"));
        sb.append(" START WITH ").append(map.get("start_val"));
        sb.append(" MAXVALUE ").append(map.get("max_val"));
        sb.append(" MINVALUE ").append(map.get("min_val"));
        // cycle and order are '1' when set; a cache of 0 means none
        sb.append("1".equals(map.get("cycle")) ? " CYCLE" : " NOCYCLE");
        // For example cycle 1, cache 20 and order 0 produce " CYCLE CACHE 20 NOORDER".
        sb.append("0".equals(map.get("cache")) ? " NOCACHE" : " CACHE " + map.get("cache"));
        sb.append("1".equals(map.get("order")) ? " ORDER" : " NOORDER");
        return sb.toString();
    }

    /**
     * A synonym names a table of this database (btabid) or one elsewhere: database@server:owner.table.
     */
    private String getSynonymSql() throws SQLException {
        // The left join fills bowner and btabname only when btabid names a table in this database;
        // otherwise they are null and the remote fields are used.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "select t.tabtype, s.servername, s.dbname, s.owner as sowner,"
                + " s.tabname as stabname, b.owner as bowner, b.tabname as btabname from systables t join syssyntable s on s.tabid = t.tabid"
                + " left join systables b on b.tabid = s.btabid where t.owner = ? and t.tabname = ? and t.tabtype in ('P', 'S')", schema, objName);
        if (map.isEmpty()) {
            return null;
        }
        // tabtype P gives PRIVATE; the only other value the filter lets through, S, gives PUBLIC.
        StringBuilder sb = new StringBuilder("CREATE ").append("P".equals(map.get("tabtype")) ? "PRIVATE" : "PUBLIC");
        sb.append(" SYNONYM ").append(quote(objName)).append(" FOR ");
        if (map.get("btabname") != null) {
            // The owner is trimmed before quoting, and the table name is quoted as read.
            sb.append(quote(map.get("bowner").trim())).append(".").append(quote(map.get("btabname")));
        } else {
            // Produces dbname@servername:owner.table, with @servername dropped when blank.
            sb.append(StringUtils.trim(map.get("dbname")));
            if (StringUtils.isNotBlank(map.get("servername"))) {
                sb.append("@").append(map.get("servername").trim());
            }
            sb.append(":").append(quote(map.get("sowner").trim())).append(".").append(quote(map.get("stabname")));
        }
        return sb.toString();
    }

    /**
     * sysxtdtypes.mode: R named row type (fields in sysattrtypes), D distinct type; others give
     * null.
     */
    private String getTypeSql() throws SQLException {
        // The self left join adds the source type's name when a distinct type is built on a named
        // type.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "select x.extended_id, x.mode, x.type, x.length, x.maxlen, s.name as sourcename"
                + " from sysxtdtypes x left join sysxtdtypes s on s.extended_id = x.source where x.owner = ? and x.name = ?", schema, objName);
        if ("D".equals(map.get("mode"))) {
            // the source is a named type (read as an opaque type, code 40) or a built-in one; length is
            // 0 for a variable-length source, whose size is maxlen
            int length = Integer.parseInt("0".equals(map.get("length")) ? map.get("maxlen") : map.get("length"));
            // For example length 0 with maxlen 255 passes 255 to typeText.
            return "CREATE DISTINCT TYPE " + quote(objName) + " AS " + (map.get("sourcename") != null
                    ? InformixColum.typeText(40, length, map.get("sourcename")) : InformixColum.typeText(Integer.parseInt(map.get("type")), length, null));
        }
        // Any other mode, or an unknown type whose map has no mode, returns null.
        if (!"R".equals(map.get("mode"))) {
            return null;
        }
        StringBuilder sb = new StringBuilder("CREATE ROW TYPE ").append(quote(objName)).append(" (\n");
        // Only the fields with levelno 1 of this type's extended_id are read, in fieldno order.
        List<Map<String, String>> fields = SqlQueryUtil.selectStrMapList(conn, "select a.fieldname, a.type, a.length, x.name as xtdname"
                + " from sysattrtypes a left join sysxtdtypes x on x.extended_id = a.xtd_type_id where a.extended_id = ? and a.levelno = 1"
                + " order by a.fieldno", Integer.parseInt(map.get("extended_id")));
        for (int i = 0; i < fields.size(); i++) {
            Map<String, String> f = fields.get(i);
            int type = Integer.parseInt(f.get("type"));
            // Fields after the first are preceded by a comma and newline; a type code with bit
            // 0x100 set, such as 258, adds NOT NULL and is passed whole to typeText.
            sb.append(i > 0 ? ",\n" : "").append(quote(f.get("fieldname"))).append(" ")
                    .append(InformixColum.typeText(type, Integer.parseInt(f.get("length")), f.get("xtdname")))
                    .append((type & 0x100) != 0 ? " NOT NULL" : "");
        }
        return sb.append("\n)").toString();
    }

    /**
     * All object and owner names pass through here for Informix quoting.
     */
    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, name);
    }
}
