/*
 * Checks SqlQueryUtil against live databases opened through TestDb. The first test uses PostgreSQL
 * only; the second repeats for MySQL, MariaDB and PostgreSQL.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.TestDb;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The key-case, empty-result, header-row and quoting rules every reader rests on. */
class SqlQueryUtilTest {

    @Test
    void keysRowsAndHeader() throws Exception {
        try (Connection conn = TestDb.conn(DBTypeEnum.pgsql)) {
            // Mixed is double-quoted so PostgreSQL keeps its case, which lets the test tell
            // lower-cased map keys apart from the raw label.
            String sql = "select 1 as \"Mixed\", null as other";
            Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql);
            // String maps lower-case the keys and keep the select-list order.
            assertEquals(Arrays.asList("mixed", "other"), new ArrayList<>(row.keySet()));
            // A SQL NULL stays in the map as a key with a null value.
            assertTrue(row.containsKey("other") && row.get("other") == null);
            // With true as the first argument, the key keeps the label's own case.
            assertEquals("Mixed", SqlQueryUtil.select(true, conn, sql).get(0).keySet().iterator().next());
            // selectOne keeps the typed value (Integer 1 here), not its text.
            assertEquals(1, SqlQueryUtil.selectOne(conn, sql).get("mixed"));
            Map<String, String> none = SqlQueryUtil.selectOneStrMap(conn, "select 1 as a where 1 = 0");
            assertTrue(none.isEmpty());
            // No row gives an empty map, not null, and the put shows that map is mutable.
            none.put("a", "1");

            String series = "select g as n from generate_series(1, 5) g where g > ?";
            // With true, the first line is the header. The last argument binds ?, so g > 1 leaves
            // 2, 3, 4 and 5, and the limit of 2 keeps 2 and 3.
            List<List<String>> lines = SqlQueryUtil.selectLinesStrList(true, conn, series, 2, 1);
            assertEquals(Arrays.asList(Collections.singletonList("n"), Collections.singletonList("2"), Collections.singletonList("3")), lines);
            // With g > 9 no row matches, yet the header line is still returned.
            assertEquals(Collections.singletonList(Collections.singletonList("n")), SqlQueryUtil.selectLinesStrList(true, conn, series, 2, 9));
            // g > 1 leaves 2, 3, 4 and 5, a count of 4.
            assertEquals(4, SqlQueryUtil.getCountSql(conn, series, 1));
            // g > 5 matches nothing in 1 to 5.
            assertFalse(SqlQueryUtil.existData(conn, series, 5));
        }
    }

    /** A quoted literal reads back as the text it came from, and the URL decides the type. */
    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = {"mysql", "mariadb", "pgsql"})
    void quotingAndType(DBTypeEnum db) throws Exception {
        try (Connection conn = TestDb.conn(db)) {
            // The type read back from the connection must equal the type that opened it.
            assertEquals(db, DriverUtil.getDbType(conn));
            // The text holds a single quote and a backslash. MySQL treats a backslash as an escape
            // in literals, while PostgreSQL by default does not.
            String text = "it's a\\b";
            assertEquals(text, SqlQueryUtil.selectOneColumn(conn, "select " + SqlStrUtil.dealSingleQuote(db, text)).get(0));
            // The name holds both a double quote and a backtick, so whichever one the database
            // uses as its identifier quote must be escaped.
            String name = SqlStrUtil.dealDoubleQuote(db, "a\"b`c");
            assertEquals("x", SqlQueryUtil.selectOneColumn(conn, "select 'x' as " + name).get(0));
        }
    }
}
