/*
 * Answers, for one named DB2 object of a Db2SessionEnum kind, whether it exists and what statement
 * would create it. Both methods turn the kind into a Db2SessionEnum with Db2Session.toEnum and
 * switch on it. Tables go to Db2Table; views, triggers and routines read their stored TEXT;
 * sequences, aliases, usage lists and types are assembled from their catalog rows. The catalog
 * filters match the ones Db2Session uses to list names, including USER_ROUTINE for routines. Every
 * kind without its own case is looked up as a tablespace in exist, ignoring the schema, and gets a
 * null create statement.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.db2.tab.Db2Colum;
import com.hh.frame.dbobj2.db2.tab.Db2Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Existence and create statements of one DB2 object; tables go to Db2Table. Views, routines and
 * triggers keep their statement text in the catalog, the other kinds are built from it.
 */
public class Db2SessionObj extends AbsSessionObj {

    public Db2SessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        Db2SessionEnum type = Db2Session.toEnum(objType);
        switch (type) {
            case table:
                return new Db2Table(conn, schema, objName).exist();
            case view:
            case synonym:
                // Views and aliases share SYSCAT.TABLES and differ only in the TYPE value bound
                // here, V or A.
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE = ?",
                        schema, objName, type == Db2SessionEnum.view ? "V" : "A");
            case function:
            case procedure:
            case method:
                // A name passes when any user routine of that kind bears it, whichever overload it
                // is.
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ? AND ROUTINENAME = ?"
                        + " AND ROUTINETYPE = ?" + Db2Session.USER_ROUTINE, schema, objName, Db2Session.routineType(type));
            case sequence:
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA = ? AND SEQNAME = ? AND SEQTYPE = 'S'",
                        schema, objName);
            case trigger:
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = ? AND TRIGNAME = ?", schema, objName);
            case usage:
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.USAGELISTS WHERE USAGELISTSCHEMA = ? AND USAGELISTNAME = ?",
                        schema, objName);
            case type:
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.DATATYPES WHERE TYPESCHEMA = ? AND TYPENAME = ?", schema, objName);
            default:
                // Only the tablespace name is bound, since tablespaces are not owned by a schema.
                return SqlQueryUtil.existData(conn, "SELECT 1 FROM SYSCAT.TABLESPACES WHERE TBSPACE = ?", objName);
        }
    }

    @Override
    public String getCreateSql() throws SQLException {
        Db2SessionEnum type = Db2Session.toEnum(objType);
        switch (type) {
            case table:
                return new Db2Table(conn, schema, objName).getCreateSql();
            case view:
                return SqlQueryUtil.selectOneStrMap(conn, "SELECT TEXT FROM SYSCAT.VIEWS WHERE VIEWSCHEMA = ? AND VIEWNAME = ?",
                        schema, objName).get("text");
            case function:
            case procedure:
            case method:
                return getRoutineSql(type);
            case trigger:
                return SqlQueryUtil.selectOneStrMap(conn, "SELECT TEXT FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA = ? AND TRIGNAME = ?",
                        schema, objName).get("text");
            case sequence:
                return getSequenceSql();
            case synonym:
                return getAliasSql();
            case usage:
                return getUsageListSql();
            case type:
                return getTypeSql();
            default:
                // Tablespaces and any other kind without a case get no statement.
                return null;
        }
    }

    /**
     * Overloaded routines share a name; their statements follow one another in creation order.
     * External routines keep no text and give null.
     */
    private String getRoutineSql(Db2SessionEnum type) throws SQLException {
        // TEXT IS NOT NULL keeps only routines with stored bodies. For example, two overloads
        // created one after the other give the first body, a blank line, then the second.
        List<String> texts = SqlQueryUtil.selectOneColumn(conn, "SELECT TEXT FROM SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ?"
                        + " AND ROUTINENAME = ? AND ROUTINETYPE = ? AND TEXT IS NOT NULL" + Db2Session.USER_ROUTINE + " ORDER BY CREATE_TIME",
                schema, objName, Db2Session.routineType(type));
        // An empty list means no routine of that kind and name has a body, which gives null rather
        // than an empty string.
        return texts.isEmpty() ? null : String.join("\n\n", texts);
    }

    private String getSequenceSql() throws SQLException {
        // The LEFT JOIN keeps the sequence row even when DATATYPEID matches no data type. The
        // datatype columns are then null and the AS clause is left out. S.* supplies the start,
        // increment, minvalue, maxvalue, cycle, cache, order and precision values read below under
        // lower-case keys.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "SELECT S.*, D.TYPESCHEMA AS DATATYPESCHEMA, D.TYPENAME AS DATATYPENAME"
                + " FROM SYSCAT.SEQUENCES S LEFT JOIN SYSCAT.DATATYPES D ON D.TYPEID = S.DATATYPEID"
                + " WHERE S.SEQSCHEMA = ? AND S.SEQNAME = ? AND S.SEQTYPE = 'S'", schema, objName);
        // An empty map stands for no matching sequence.
        if (map.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("CREATE SEQUENCE ").append(quote(objName));
        if (map.get("datatypename") != null) {
            // PRECISION is the DECIMAL precision, whole numbers only
            sb.append(" AS ").append(Db2Colum.typeText(map.get("datatypeschema"), map.get("datatypename"), map.get("precision"), "0", null));
        }
        sb.append(" START WITH ").append(map.get("start"));
        sb.append(" INCREMENT BY ").append(map.get("increment"));
        sb.append(" MINVALUE ").append(map.get("minvalue"));
        sb.append(" MAXVALUE ").append(map.get("maxvalue"));
        // Any CYCLE value but Y, including null, gives NO CYCLE, and ORDER below follows the same
        // rule.
        sb.append("Y".equals(map.get("cycle")) ? " CYCLE" : " NO CYCLE");
        // a cache of 0 means values are not preallocated
        sb.append("0".equals(map.get("cache")) ? " NO CACHE" : " CACHE " + map.get("cache"));
        sb.append("Y".equals(map.get("order")) ? " ORDER" : " NO ORDER");
        return sb.toString();
    }

    private String getAliasSql() throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "SELECT BASE_TABSCHEMA, BASE_TABNAME FROM SYSCAT.TABLES"
                + " WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE = 'A'", schema, objName);
        if (map.isEmpty()) {
            return null;
        }
        // Only the base schema is trimmed of blanks before quoting. The result reads CREATE ALIAS
        // name FOR schema.table, with each of the three parts quoted.
        return "CREATE ALIAS " + quote(objName) + " FOR " + quote(map.get("base_tabschema").trim()) + "." + quote(map.get("base_tabname"));
    }

    private String getUsageListSql() throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "SELECT * FROM SYSCAT.USAGELISTS WHERE USAGELISTSCHEMA = ? AND USAGELISTNAME = ?",
                schema, objName);
        if (map.isEmpty()) {
            return null;
        }
        // OBJECTTYPE is T for a table, I for an index; WHENFULL is W (wrap) or D (deactivate)
        StringBuilder sb = new StringBuilder("CREATE USAGE LIST ").append(quote(objName));
        sb.append(" FOR ").append("I".equals(map.get("objecttype")) ? "INDEX " : "TABLE ");
        // The object schema is trimmed before quoting; the object name is not.
        sb.append(quote(map.get("objectschema").trim())).append(".").append(quote(map.get("objectname")));
        sb.append(" LIST SIZE ").append(map.get("maxlistsize"));
        sb.append(" WHEN FULL ").append("D".equals(map.get("whenfull")) ? "DEACTIVATE" : "WRAP");
        // The start clause is written only when AUTOSTART is exactly Y; any other value adds
        // nothing.
        if ("Y".equals(map.get("autostart"))) {
            sb.append(" ACTIVE ON START DATABASE");
        }
        return sb.toString();
    }

    /**
     * Distinct, array and row types; structured and cursor types give null.
     */
    private String getTypeSql() throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "SELECT * FROM SYSCAT.DATATYPES WHERE TYPESCHEMA = ? AND TYPENAME = ?",
                schema, objName);
        // When no row matches there is no METATYPE, which returns null before any type text is
        // built.
        String metaType = map.get("metatype");
        if (metaType == null) {
            return null;
        }
        // The source or element type is computed once for the distinct and array cases. It is null
        // when SOURCENAME is null, and row types do not use it.
        String source = map.get("sourcename") == null ? null : Db2Colum.typeText(map.get("sourceschema"), map.get("sourcename"),
                map.get("length"), map.get("scale"), map.get("codepage"));
        switch (metaType) {
            case "T":
                return "CREATE DISTINCT TYPE " + quote(objName) + " AS " + source;
            case "A":
                // ordinary array: ARRAY_LENGTH is the maximum cardinality
                return "CREATE TYPE " + quote(objName) + " AS " + source + " ARRAY[" + map.get("array_length") + "]";
            // The index type has no schema, scale 0 and no code page, so only its name and length
            // shape the text inside the brackets.
            case "L":
                // associative array: indexed by INTEGER or VARCHAR(n)
                return "CREATE TYPE " + quote(objName) + " AS " + source + " ARRAY[" + Db2Colum.typeText(null,
                        map.get("arrayindextypename"), map.get("arrayindextypelength"), "0", null) + "]";
            case "F":
                StringBuilder sb = new StringBuilder("CREATE TYPE ").append(quote(objName)).append(" AS ROW (\n");
                List<Map<String, String>> attrs = SqlQueryUtil.selectStrMapList(conn, "SELECT * FROM SYSCAT.ATTRIBUTES"
                        + " WHERE TYPESCHEMA = ? AND TYPENAME = ? ORDER BY ORDINAL", schema, objName);
                // The separator goes before every attribute but the first, so attributes A and B
                // give A's line, a comma and a newline, then B's line, all inside the parentheses.
                for (int i = 0; i < attrs.size(); i++) {
                    Map<String, String> a = attrs.get(i);
                    sb.append(i > 0 ? ",\n" : "").append(quote(a.get("attr_name"))).append(" ").append(Db2Colum.typeText(
                            a.get("attr_typeschema"), a.get("attr_typename"), a.get("length"), a.get("scale"), a.get("codepage")));
                }
                return sb.append("\n)").toString();
            default:
                return null;
        }
    }

    /**
     * This class and Db2Table quote names through the same DB2 rule.
     */
    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2, name);
    }
}
