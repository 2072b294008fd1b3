/*
 * get picks a subclass by the connection's database type. The subclass runs catalog queries for
 * index SQL, the primary key name and constraint SQL, and builds statements with the shared
 * helpers here. Every identifier passes through q, so quoting follows dbType. Subclasses that read
 * one row per key column can hand those rows to conSql, which expects fixed column aliases.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads one table's indexes and constraints from a database family's catalog and writes them as
 * DDL. A name the catalog does not hold gives null.
 */
abstract class AbsTabObjSql {
    /**
     * Used by the subclasses' catalog queries; this class neither opens nor closes it.
     */
    protected Connection conn;
    /**
     * schema and tabName are bound as catalog query parameters and also quoted by qTab in the
     * generated statements.
     */
    protected String schema;
    protected String tabName;
    /** 标识符按此类型加引号；OceanBase为其兼容模式 */
    protected DBTypeEnum dbType;

    AbsTabObjSql(Connection conn, String schema, String tabName, DBTypeEnum dbType) {
        this.conn = conn;
        this.schema = schema;
        this.tabName = tabName;
        this.dbType = dbType;
    }

    /**
     * DriverUtil returns null for an unrecognized URL, and a switch on a null enum throws
     * NullPointerException before any case is tried.
     */
    static AbsTabObjSql get(Connection conn, String schema, String tabName) throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch (dbTypeEnum) {
            case oracle:
            case dm:
                return new OraTabObjSql(conn, schema, tabName, dbTypeEnum);
            case sqlserver:
                return new SqlServerTabObjSql(conn, schema, tabName);
            case mysql:
            case mariadb:
                return new MysqlTabObjSql(conn, schema, tabName, dbTypeEnum);
            case pgsql:
            case hhdb:
                // The enum's name, "pg" or "hh", is the prefix passed to PgTabObjSql.
                HHdbPgsqlPrefixEnum prefix = dbTypeEnum == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh;
                return new PgTabObjSql(conn, schema, tabName, dbTypeEnum, prefix.toString());
            case oscar:
            case kingbase:
                // The same catalogs under the SYS_ prefix.
                return new PgTabObjSql(conn, schema, tabName, dbTypeEnum, "sys");
            case db2:
                return new Db2TabObjSql(conn, schema, tabName);
            case informix:
                return new InformixTabObjSql(conn, schema, tabName);
            case oceanbase:
                // The mode, not oceanbase, becomes dbType, so quoting follows mysql backticks or
                // oracle double quotes.
                DBTypeEnum mode = DriverUtil.getOceanBaseMode(conn);
                if (mode == DBTypeEnum.oracle) {
                    return new OraTabObjSql(conn, schema, tabName, mode);
                }
                return new MysqlTabObjSql(conn, schema, tabName, mode);
            case cirrodata:
                return new CirrTabObjSql(conn, schema, tabName);
            // hive and maxcompute fall through to the default and throw, like any other
            // unsupported type.
            case hive:
            case maxcompute:
                // 无可导出的索引与约束
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    /** 索引的创建语句 */
    abstract String getIndexSql(String name) throws SQLException;

    /** 主键名，无主键时为null */
    abstract String getPkName() throws SQLException;

    /** PK、UK、FK或CK约束的添加语句 */
    abstract String getConSql(String name, TabObjEnum type) throws SQLException;

    protected String q(String name) {
        return SqlStrUtil.dealDoubleQuote(dbType, name);
    }

    /**
     * Example for pgsql with schema s and table T: "s"."T".
     */
    protected String qTab() {
        return q(schema) + "." + q(tabName);
    }

    /**
     * Example for mysql with a and b: `a`, `b`.
     */
    protected String cols(List<String> names) {
        return names.stream().map(this::q).collect(Collectors.joining(", "));
    }

    /** 首行首列，无数据时为null */
    protected String first(String sql, Object... params) throws SQLException {
        // Reads all rows of the query and keeps the first column of the first row. A NULL value
        // there also gives null.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, params);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A row without the key adds null, so the result has one entry per row.
     */
    protected static List<String> column(List<Map<String, String>> rows, String key) {
        List<String> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            list.add(row.get(key));
        }
        return list;
    }

    /** name为null时不写约束名 */
    protected String alter(String name, String body) {
        // Example for oracle, schema S, table T, name PK_T, body primary key ("ID"): alter table
        // "S"."T" add constraint "PK_T" primary key ("ID").
        return "alter table " + qTab() + " add " + (name == null ? "" : "constraint " + q(name) + " ") + body;
    }

    /** PK或UK */
    protected String keySql(String name, TabObjEnum type, List<String> cols) {
        // Any type other than PK, FK and CK included, is written as unique.
        return alter(name, (type == TabObjEnum.PK ? "primary key (" : "unique (") + cols(cols) + ")");
    }

    /** 规则为null或NO ACTION（默认）时不写 */
    protected String fkSql(String name, List<String> cols, String refSchema, String refTab, List<String> refCols, String deleteRule, String updateRule) {
        StringBuilder sb = new StringBuilder("foreign key (").append(cols(cols)).append(") references ")
                .append(q(refSchema)).append(".").append(q(refTab)).append(" (").append(cols(refCols)).append(")");
        // The rule is lower-cased, so CASCADE becomes on delete cascade; NO ACTION in any case is
        // left out.
        if (deleteRule != null && !"NO ACTION".equalsIgnoreCase(deleteRule)) {
            sb.append(" on delete ").append(deleteRule.toLowerCase());
        }
        if (updateRule != null && !"NO ACTION".equalsIgnoreCase(updateRule)) {
            sb.append(" on update ").append(updateRule.toLowerCase());
        }
        return alter(name, sb.toString());
    }

    /**
     * 由约束各列的行写出PK、UK或FK：列名为column_name，外键另有ref_schema、ref_table、ref_column、
     * delete_rule、update_rule；无行时为null
     */
    protected String conSql(String name, TabObjEnum type, List<Map<String, String>> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        // Keys are lower case because selectStrMapList lower-cases labels, so subclass queries
        // must use these aliases.
        List<String> cols = column(rows, "column_name");
        if (type != TabObjEnum.FK) {
            return keySql(name, type, cols);
        }
        // The referenced table and rules come from the first row only. ref_column is taken per
        // row, so it stays paired with column_name in row order.
        Map<String, String> row = rows.get(0);
        return fkSql(name, cols, row.get("ref_schema"), row.get("ref_table"), column(rows, "ref_column"),
                row.get("delete_rule"), row.get("update_rule"));
    }

    /**
     * A null condition, meaning the catalog had no check text, gives null instead of a statement.
     */
    protected String ckSql(String name, String condition) {
        return condition == null ? null : alter(name, "check (" + condition + ")");
    }
}
