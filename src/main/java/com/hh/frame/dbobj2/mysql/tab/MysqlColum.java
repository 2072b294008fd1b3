package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Column definitions and comments of one MySQL/MariaDB table, read from information_schema.COLUMNS.
 */
public class MysqlColum extends AbsColumn {
    private static final Pattern GENERATED = Pattern.compile("(VIRTUAL|STORED|PERSISTENT) GENERATED", Pattern.CASE_INSENSITIVE);
    private static final Pattern ON_UPDATE = Pattern.compile("on update (\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURRENT_TIMESTAMP = Pattern.compile("current_timestamp(\\(\\d*\\))?", Pattern.CASE_INSENSITIVE);
    /** Types whose raw default is written without quotes. */
    private static final Set<String> UNQUOTED_TYPES = new HashSet<>(Arrays.asList(
            "tinyint", "smallint", "mediumint", "int", "integer", "bigint", "decimal", "numeric",
            "float", "double", "real", "bit", "year"));

    public MysqlColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * Column name to its definition as CREATE TABLE writes it, e.g. "int(11) NOT NULL DEFAULT 0", in
     * column order.
     */
    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // select * keeps older servers working that lack GENERATION_EXPRESSION.
        List<Map<String, String>> cols = SqlQueryUtil.selectStrMapList(conn,
                "select * from information_schema.COLUMNS where TABLE_SCHEMA=? and TABLE_NAME=? order by ORDINAL_POSITION",
                schema, tabName);
        boolean mariadb = SqlQueryUtil.selectOneColumn(conn, "select version()").get(0).contains("MariaDB");
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        for (Map<String, String> col : cols) {
            String extra = StringUtils.defaultString(col.get("extra"));
            StringBuilder def = new StringBuilder(col.get("column_type"));
            Matcher generated = GENERATED.matcher(extra);
            boolean isGenerated = generated.find();
            if (isGenerated) {
                def.append(" GENERATED ALWAYS AS (").append(col.get("generation_expression")).append(") ")
                        .append(generated.group(1).toUpperCase());
            }
            if ("NO".equalsIgnoreCase(col.get("is_nullable"))) {
                def.append(" NOT NULL");
            }
            // A generated column has no default, though MariaDB shows NULL for it.
            String dft = isGenerated ? null : toDefault(col, extra, mariadb);
            if (dft != null) {
                def.append(" DEFAULT ").append(dft);
            }
            Matcher onUpdate = ON_UPDATE.matcher(extra);
            if (onUpdate.find()) {
                def.append(" ON UPDATE ").append(onUpdate.group(1));
            }
            if (StringUtils.containsIgnoreCase(extra, "auto_increment")) {
                def.append(" AUTO_INCREMENT");
            }
            if (StringUtils.containsIgnoreCase(extra, "INVISIBLE")) {
                def.append(" INVISIBLE");
            }
            defMap.put(col.get("column_name"), def.toString());
        }
        return defMap;
    }

    /**
     * MariaDB (10.2.7 on) gives COLUMN_DEFAULT as SQL already: 'x' quoted, NULL for a nullable column
     * without default, expressions as written. MySQL gives the raw value, and marks expression
     * defaults DEFAULT_GENERATED (8.0.13 on). Null means no DEFAULT clause.
     */
    private static String toDefault(Map<String, String> col, String extra, boolean mariadb) {
        String dft = col.get("column_default");
        if (dft == null || mariadb) {
            return dft;
        }
        boolean currentTimestamp = CURRENT_TIMESTAMP.matcher(dft).matches();
        if (StringUtils.containsIgnoreCase(extra, "DEFAULT_GENERATED") && !currentTimestamp) {
            return "(" + dft + ")";
        }
        if (currentTimestamp || UNQUOTED_TYPES.contains(StringUtils.lowerCase(col.get("data_type")))) {
            return dft;
        }
        return SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, dft);
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        List<Map<String, String>> cols = SqlQueryUtil.selectStrMapList(conn,
                "select COLUMN_NAME, COLUMN_COMMENT from information_schema.COLUMNS where TABLE_SCHEMA=? and TABLE_NAME=? order by ORDINAL_POSITION",
                schema, tabName);
        LinkedHashMap<String, String> commentMap = new LinkedHashMap<>();
        // A column without a comment maps to "".
        for (Map<String, String> col : cols) {
            commentMap.put(col.get("column_name"), col.get("column_comment"));
        }
        return commentMap;
    }
}
