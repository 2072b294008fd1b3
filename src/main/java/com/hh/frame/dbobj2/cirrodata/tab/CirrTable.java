/*
 * Describes one CirroData table from information_schema. Existence and comment come from the
 * tables row whose table_type is the table constant's dbType, the create statement from
 * CirrColum's ordered column definitions, and sub-object names from columns and table_constraints.
 * Because views share information_schema.tables, the type filter keeps a view of the same name
 * from passing as the table. No statistics are gathered.
 */
package com.hh.frame.dbobj2.cirrodata.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.cirrodata.CirrSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * A CirroData table, read from information_schema.
 */
public class CirrTable extends AbsTab {

    /**
     * Bound as schema, table name and table type; exist and getComment run the same query.
     */
    private static final String GET_TABLE = "select * from information_schema.tables " +
            "where table_schema = ? and table_name = ? and table_type = ?";

    private static final String GET_COLUMN_NAMES = "select column_name from information_schema.columns " +
            "where table_schema = ? and table_name = ? order by ordinal_position";

    /**
     * Constraint type is bound as standard text such as PRIMARY KEY, and names come back sorted
     * alphabetically.
     */
    private static final String GET_CONSTRAINT_NAMES = "select constraint_name from information_schema.table_constraints " +
            "where table_schema = ? and table_name = ? and constraint_type = ? order by constraint_name";

    public CirrTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        return SqlQueryUtil.existData(conn, GET_TABLE, schema, tabName, CirrSessionEnum.table.getDbType());
    }

    /**
     * Columns only; information_schema shows no storage details to add.
     */
    @Override
    public String getCreateSql() throws SQLException {
        // constainStoreInfo is not read here, so the result is the same whether or not it was set.
        return getColumnsCreateSql(DBTypeEnum.cirrodata, new CirrColum(conn, schema, tabName).getDefMap());
    }

    /**
     * table_comment is not a standard column; null when the view has none.
     */
    @Override
    public String getComment() throws SQLException {
        // Reads the same row as exist and returns its table_comment entry.
        return SqlQueryUtil.selectOneStrMap(conn, GET_TABLE, schema, tabName, CirrSessionEnum.table.getDbType()).get("table_comment");
    }

    /**
     * No statistics are collected; the map is always empty.
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        return new LinkedHashMap<>();
    }

    /**
     * Columns and constraints; information_schema has no index view, so INDEX gives an empty set.
     */
    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        List<String> names;
        // Each constraint kind maps to its standard constraint_type text, for example UK to
        // UNIQUE. The kinds are compared by identity with TabObjEnum constants.
        if (subObjType == TabObjEnum.COLUMN) {
            names = SqlQueryUtil.selectOneColumn(conn, GET_COLUMN_NAMES, schema, tabName);
        } else if (subObjType == TabObjEnum.PK) {
            names = getConstraintNames("PRIMARY KEY");
        } else if (subObjType == TabObjEnum.UK) {
            names = getConstraintNames("UNIQUE");
        } else if (subObjType == TabObjEnum.FK) {
            names = getConstraintNames("FOREIGN KEY");
        } else if (subObjType == TabObjEnum.CK) {
            names = getConstraintNames("CHECK");
        } else {
            // INDEX, and any value that is not one of these TabObjEnum constants, gives an empty
            // set.
            return new LinkedHashSet<>();
        }
        // Names keep the query order: ordinal position for columns and constraint name for
        // constraints.
        return new LinkedHashSet<>(names);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Every TabObjEnum constant is offered, INDEX included, even though INDEX names always
        // come back empty here.
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }

    /**
     * Shared by the four constraint kinds; only the bound constraint_type differs.
     */
    private List<String> getConstraintNames(String constraintType) throws SQLException {
        return SqlQueryUtil.selectOneColumn(conn, GET_CONSTRAINT_NAMES, schema, tabName, constraintType);
    }
}
