/*
 * Builds SQL Server index statements from sys.indexes, sys.index_columns and sys.columns, and
 * finds the primary key in sys.key_constraints. Constraint statements are delegated to SqlConDdl.
 * The index and key lookups locate the table by passing qTab() to object_id, so they depend on the
 * inherited form of the qualified name.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.sqlserver.tab.SqlConDdl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQL Server, from the sys views; constraint statements come from the table package.
 */
class SqlServerTabObjSql extends AbsTabObjSql {

    SqlServerTabObjSql(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName, DBTypeEnum.sqlserver);
    }

    @Override
    String getIndexSql(String name) throws SQLException {
        // Sorting on is_included_column puts key columns before included ones. key_ordinal then
        // orders the keys and index_column_id orders the included columns, so the loop only splits
        // the rows.
        List<Map<String, Object>> rows = SqlQueryUtil.select(conn, "select i.is_unique, i.type_desc, i.filter_definition,"
                + " c.name, ic.is_descending_key, ic.is_included_column from sys.indexes i"
                + " join sys.index_columns ic on ic.object_id=i.object_id and ic.index_id=i.index_id"
                + " join sys.columns c on c.object_id=ic.object_id and c.column_id=ic.column_id"
                + " where i.object_id=object_id(?) and i.name=? order by ic.is_included_column, ic.key_ordinal, ic.index_column_id", qTab(), name);
        if (rows.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        List<String> includes = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String col = (String) row.get("name");
            // Flags are compared with Boolean.TRUE, so a null or non-Boolean value counts as
            // false.
            if (Boolean.TRUE.equals(row.get("is_included_column"))) {
                includes.add(col);
            } else {
                parts.add(q(col) + (Boolean.TRUE.equals(row.get("is_descending_key")) ? " desc" : ""));
            }
        }
        Map<String, Object> index = rows.get(0);
        String typeDesc = (String) index.get("type_desc");
        String kind = Boolean.TRUE.equals(index.get("is_unique")) ? "unique " : "";
        // Only these two type descriptions add a word, after unique: is_unique true with
        // NONCLUSTERED gives create unique nonclustered index. Other descriptions add nothing.
        if ("CLUSTERED".equals(typeDesc) || "NONCLUSTERED".equals(typeDesc)) {
            kind += typeDesc.toLowerCase() + " ";
        }
        // Included columns go through the inherited cols helper. A filtered index appends its
        // filter_definition text after where.
        return "create " + kind + "index " + q(name) + " on " + qTab() + " (" + String.join(", ", parts) + ")"
                + (includes.isEmpty() ? "" : " include (" + cols(includes) + ")")
                + (index.get("filter_definition") == null ? "" : " where " + index.get("filter_definition"));
    }

    @Override
    String getPkName() throws SQLException {
        // object_id resolves the qualified name from qTab, and type PK selects the primary key
        // among the table's key constraints.
        return first("select name from sys.key_constraints where type='PK' and parent_object_id=object_id(?)", qTab());
    }

    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        // Every constraint kind is delegated with the raw schema and table name, not the qTab
        // form.
        return SqlConDdl.getConSql(conn, schema, tabName, name, type);
    }
}
