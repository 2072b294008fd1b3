/*
 * Lists one DB2 schema's tables, views, functions and procedures as lists of row maps, each from
 * one parameterised SYSCAT query bound to the schema name given at construction. Functions and
 * procedures share one routine query that differs only in the alias of the name column and the
 * ROUTINETYPE value. That query applies the same user-routine filter that Db2Session uses when it
 * lists and counts routines.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The tables, views, functions and procedures of one DB2 schema, one row map per object with
 * lower-case keys.
 */
public class Db2Schema {
    private final Connection conn;
    private final String schemaName;

    public Db2Schema(Connection conn, String schemaName) {
        this.conn = conn;
        this.schemaName = schemaName;
    }

    /**
     * TYPE 'T' keeps only ordinary tables, so views and aliases stored in the same catalog view
     * are left out here.
     */
    public List<Map<String, String>> getAllTable() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT TABNAME AS table_name, TABSCHEMA AS owner, TBSPACE AS table_space,"
                + " REMARKS AS \"comment\" FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'T' ORDER BY TABNAME", schemaName);
    }

    public List<Map<String, String>> getAllView() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT TABNAME AS view_name, TABSCHEMA AS owner, REMARKS AS \"comment\""
                + " FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TYPE = 'V' ORDER BY TABNAME", schemaName);
    }

    /** One row per routine, so overloaded names repeat with their own specific_name. */
    public List<Map<String, String>> getAllFunction() throws SQLException {
        return getRoutines("function_name", "F");
    }

    public List<Map<String, String>> getAllProcedure() throws SQLException {
        return getRoutines("procedure_name", "P");
    }

    /**
     * nameLabel is joined into the SQL text rather than bound, so it must be a fixed column alias,
     * and both callers pass constants. For example, getAllProcedure selects ROUTINENAME AS
     * procedure_name with ROUTINETYPE bound to P.
     */
    private List<Map<String, String>> getRoutines(String nameLabel, String routineType) throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT ROUTINENAME AS " + nameLabel + ", ROUTINESCHEMA AS owner,"
                + " SPECIFICNAME AS specific_name FROM SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ? AND ROUTINETYPE = ?"
                + Db2Session.USER_ROUTINE + " ORDER BY ROUTINENAME", schemaName, routineType);
    }
}
