/*
 * Builds two maps for one table, each in column order: the definition text that follows each
 * column name in CREATE TABLE, and each column's MS_Description comment. getDefMap runs
 * GET_COLUMNS with the schema and table name bound. It passes each row to getColumnDef, which adds
 * the length or precision from getTypeSuffix for types that are not computed. getCommentMap runs
 * GET_COMMENTS by itself, so the two maps can be built in either order. The connection, schema and
 * table name are passed to the AbsColumn constructor and used by both queries.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Column definitions and comments of one SQL Server table, read from sys.columns in column_id order.
 */
public class SqlColum extends AbsColumn {

    /**
     * BIT flags are cast to INT so they read back as "1" or "0", which the Java code compares
     * against. The left joins keep every column, and identity, computed and default values come
     * back NULL when a column has none. getColumnDef uses those NULLs to choose its path.
     */
    private static final String GET_COLUMNS = "SELECT c.name AS column_name,\n" +
            "       t.name AS type_name,\n" +
            "       CAST(t.is_user_defined AS INT) AS is_user_defined,\n" +
            "       c.max_length, c.precision, c.scale,\n" +
            "       CAST(c.is_nullable AS INT) AS is_nullable,\n" +
            "       CAST(c.is_identity AS INT) AS is_identity,\n" +
            "       CONVERT(VARCHAR(40), ic.seed_value) AS seed_value,\n" +
            "       CONVERT(VARCHAR(40), ic.increment_value) AS increment_value,\n" +
            "       cc.definition AS computed_definition,\n" +
            "       CAST(cc.is_persisted AS INT) AS is_persisted,\n" +
            "       dc.definition AS default_definition\n" +
            "FROM sys.columns c\n" +
            "         INNER JOIN sys.objects o ON o.object_id = c.object_id\n" +
            "         INNER JOIN sys.schemas s ON s.schema_id = o.schema_id\n" +
            "         LEFT JOIN sys.types t ON t.user_type_id = c.user_type_id\n" +
            "         LEFT JOIN sys.identity_columns ic ON ic.object_id = c.object_id AND ic.column_id = c.column_id\n" +
            "         LEFT JOIN sys.computed_columns cc ON cc.object_id = c.object_id AND cc.column_id = c.column_id\n" +
            "         LEFT JOIN sys.default_constraints dc ON dc.object_id = c.default_object_id\n" +
            "WHERE s.name = ? AND o.name = ?\n" +
            "ORDER BY c.column_id";

    /**
     * The extended-property filters sit in the LEFT JOIN's ON clause, not in WHERE. This way a
     * column without an MS_Description still yields a row, with comments NULL.
     */
    private static final String GET_COMMENTS = "SELECT c.name AS column_name,\n" +
            "       CONVERT(NVARCHAR(4000), ep.value) AS comments\n" +
            "FROM sys.columns c\n" +
            "         INNER JOIN sys.objects o ON o.object_id = c.object_id\n" +
            "         INNER JOIN sys.schemas s ON s.schema_id = o.schema_id\n" +
            "         LEFT JOIN sys.extended_properties ep ON ep.class = 1 AND ep.major_id = c.object_id\n" +
            "    AND ep.minor_id = c.column_id AND ep.name = 'MS_Description'\n" +
            "WHERE s.name = ? AND o.name = ?\n" +
            "ORDER BY c.column_id";

    public SqlColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // The bind values follow the placeholder order: schema first, then table name.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, GET_COLUMNS, schema, tabName);
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            // Insertion order follows the query's ORDER BY, so the map lists columns as the table
            // declares them.
            defMap.put(row.get("column_name"), getColumnDef(row));
        }
        return defMap;
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, GET_COMMENTS, schema, tabName);
        LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
        // A column without a description maps to null.
        for (Map<String, String> row : rows) {
            comMap.put(row.get("column_name"), row.get("comments"));
        }
        return comMap;
    }

    /**
     * e.g. nvarchar(20) NOT NULL, int IDENTITY(1,1) NOT NULL, decimal(10,2) DEFAULT ((0)) NULL,
     * AS ([a]*(2)) PERSISTED
     */
    private String getColumnDef(Map<String, String> row) {
        StringBuilder def = new StringBuilder();
        // Only "1" counts as nullable, so a missing flag is treated as NOT NULL.
        boolean nullable = "1".equals(row.get("is_nullable"));
        // A computed column has no type of its own; NOT NULL is allowed only when persisted.
        if (row.get("computed_definition") != null) {
            // A computed column skips the type, DEFAULT, IDENTITY and NULL text, and a
            // non-persisted one gets no nullability at all. Example: definition ([a]*(2)) with
            // is_persisted 1 and is_nullable 0 gives AS ([a]*(2)) PERSISTED NOT NULL.
            def.append("AS ").append(row.get("computed_definition"));
            if ("1".equals(row.get("is_persisted"))) {
                def.append(" PERSISTED");
                if (!nullable) {
                    def.append(" NOT NULL");
                }
            }
            return def.toString();
        }
        // The parts go in the order type, DEFAULT, IDENTITY, nullability. For example, int with
        // seed 1, step 1 and not nullable gives int IDENTITY(1,1) NOT NULL.
        def.append(row.get("type_name")).append(getTypeSuffix(row));
        if (row.get("default_definition") != null) {
            def.append(" DEFAULT ").append(row.get("default_definition"));
        }
        if ("1".equals(row.get("is_identity"))) {
            def.append(String.format(" IDENTITY(%s,%s)", row.get("seed_value"), row.get("increment_value")));
        }
        def.append(nullable ? " NULL" : " NOT NULL");
        return def.toString();
    }

    /**
     * Length, precision or scale after the type name. Alias types carry their own, so they get none.
     */
    private String getTypeSuffix(Map<String, String> row) {
        // Lower-casing makes the checks below independent of the case of the type name. A null
        // type_name stays null, matches none of the checks and gets an empty suffix.
        String type = StringUtils.lowerCase(row.get("type_name"));
        if ("1".equals(row.get("is_user_defined"))) {
            return "";
        }
        String maxLength = row.get("max_length");
        if (StringUtils.equalsAny(type, "char", "varchar", "binary", "varbinary")) {
            // max_length -1 marks a (max) column. For example, varchar with max_length 50 gives
            // (50).
            return "-1".equals(maxLength) ? "(max)" : "(" + maxLength + ")";
        }
        // max_length counts bytes, two per nchar/nvarchar character.
        if (StringUtils.equalsAny(type, "nchar", "nvarchar")) {
            // For example, nvarchar with max_length 40 gives (20). The -1 test comes first, so
            // (max) never reaches Integer.parseInt.
            return "-1".equals(maxLength) ? "(max)" : "(" + Integer.parseInt(maxLength) / 2 + ")";
        }
        if (StringUtils.equalsAny(type, "decimal", "numeric")) {
            // For example, decimal with precision 10 and scale 2 gives (10,2).
            return "(" + row.get("precision") + "," + row.get("scale") + ")";
        }
        if (StringUtils.equalsAny(type, "time", "datetime2", "datetimeoffset")) {
            // These types take only a fractional-seconds precision, which sys.columns keeps in
            // scale. For example, datetime2 with scale 7 gives (7).
            return "(" + row.get("scale") + ")";
        }
        // Any other type, such as int, bit or datetime, gets no suffix.
        return "";
    }
}
