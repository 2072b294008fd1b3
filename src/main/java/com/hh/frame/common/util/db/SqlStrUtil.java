/*
 * Builds SQL text from values and names for a given DBTypeEnum. Literals get doubled single
 * quotes, plus doubled backslashes for the MySQL-like group. Identifiers get backticks, brackets
 * or double quotes, with the closing character doubled. toProperDbObjName gives unquoted names the
 * database's default case.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * Quotes literals and identifiers the way each database type writes them.
 */
public class SqlStrUtil {

    /** MySQL-like types also treat the backslash as an escape inside a literal. */
    private static boolean isMysqlLike(DBTypeEnum dbType) {
        // A null dbType matches none of these and is treated like the remaining types.
        return dbType == DBTypeEnum.mysql || dbType == DBTypeEnum.mariadb || dbType == DBTypeEnum.oceanbase
                || dbType == DBTypeEnum.hive || dbType == DBTypeEnum.maxcompute;
    }

    /** 转为带单引号的完整字符串常量，如 O'K 转为 'O''K' */
    public static String dealSingleQuote(DBTypeEnum dbType, String value) {
        if (value == null) {
            // Returned without quotes, so the result can be spliced into SQL as the NULL literal.
            return "null";
        }
        return "'" + toWhereStr(dbType, value) + "'";
    }

    /** 转为带引号的标识符，如 "T"；mysql类为反引号，sqlserver为方括号 */
    public static String dealDoubleQuote(DBTypeEnum dbType, String name) {
        if (isMysqlLike(dbType)) {
            // Example: a`b becomes `a``b`.
            return "`" + name.replace("`", "``") + "`";
        }
        if (dbType == DBTypeEnum.sqlserver) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** 转为可放入单引号中的值，不含两侧引号 */
    public static String toWhereStr(DBTypeEnum dbType, String value) {
        if (value == null) {
            return null;
        }
        if (isMysqlLike(dbType)) {
            // Example: for mysql, O\'K becomes O\\''K; for oracle, the same value becomes O\''K.
            value = value.replace("\\", "\\\\");
        }
        return value.replace("'", "''");
    }

    /**
     * 规范用户名或模式名：带双引号的去掉引号保留大小写，否则按数据库的默认大小写
     */
    public static String toProperDbObjName(String name, DBTypeEnum dbType) {
        if (name == null) {
            return null;
        }
        // length > 1 keeps a lone " from being stripped to an empty name. Example: "MyTab" with
        // its quotes gives MyTab.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        // Types not listed, such as mysql or sqlserver, keep the name as given.
        switch (dbType) {
            case oracle:
            case dm:
            case db2:
            case oscar:
                return name.toUpperCase();
            case pgsql:
            case hhdb:
            case kingbase:
            case informix:
                return name.toLowerCase();
            default:
                return name;
        }
    }
}
