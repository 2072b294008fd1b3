/*
 * Tests KeyWordUtil. It gives static keyword sets per KWorkType and database type, and JSON arrays
 * of completion items that carry meta, caption, value and score fields. Some sets come from live
 * mysql and pgsql connections. The has helper looks up an item by meta and caption in any of these
 * arrays.
 */
package com.hh.frame.dbobj2.kword;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbobj2.TestDb;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeyWordUtilTest {

    @Test
    void kWords() {
        // The two-argument form picks one keyword kind, and the one-argument form merges all kinds
        // for the database. For oracle that takes in functions and catalog view names as well as
        // reserved words.
        assertTrue(KeyWordUtil.getKWords(KWorkType.RESERVE, DBTypeEnum.mysql).contains("SELECT"));
        assertTrue(KeyWordUtil.getKWords(DBTypeEnum.oracle).containsAll(Arrays.asList("SELECT", "NVL", "ALL_TABLES", "USER_TABLES")));
        // A database type with no keyword lists gives an empty set, not null.
        assertTrue(KeyWordUtil.getKWords(DBTypeEnum.hive).isEmpty());
        // hhdb reads the pg catalogs under the hh prefix
        Set<String> hh = KeyWordUtil.getKWords(KWorkType.SYS_VIEW, DBTypeEnum.hhdb);
        assertTrue(hh.contains("hh_class") && !hh.contains("pg_class"));
        assertTrue(KeyWordUtil.getKWords(KWorkType.SYS_VIEW, DBTypeEnum.pgsql).contains("pg_class"));
    }

    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = { "mysql", "pgsql" })
    void keyWordJson(DBTypeEnum db) throws Exception {
        try (Connection conn = TestDb.conn(db)) {
            // Each item must have caption equal to value and score "0". The meta values are
            // collected to check which groups occur.
            JsonArray items = KeyWordUtil.getKeyWordJson(conn);
            Set<String> metas = new HashSet<>();
            for (JsonValue v : items) {
                JsonObject o = v.asObject();
                metas.add(o.getString("meta", null));
                assertEquals(o.getString("caption", null), o.getString("value", null));
                assertEquals("0", o.getString("score", null));
            }
            // no user view list for these two
            assertEquals(new HashSet<>(Arrays.asList("reserve", "key", "sys_view")), metas);
            assertTrue(has(items, "reserve", "SELECT"));
        }
    }

    @Test
    void vmKeyWords() throws Exception {
        // Needs no connection. Every item is in the "key" group.
        JsonArray items = KeyWordUtil.getVMkeyWordsJson();
        for (JsonValue v : items) {
            assertEquals("key", v.asObject().getString("meta", null));
            assertEquals("0", v.asObject().getString("score", null));
        }
        assertTrue(has(items, "key", "#foreach"));
    }

    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = { "mysql", "pgsql" })
    void dbObjectJson(DBTypeEnum db) throws Exception {
        try (Connection conn = TestDb.conn(db)) {
            // Drops the view before the table it selects from, to clear leftovers, then creates
            // both again.
            TestDb.exec(conn, "drop view if exists kw_v", "drop table if exists kw_t",
                    "create table kw_t (id int)", "create view kw_v as select id from kw_t");
            try {
                JsonArray items = new JsonArray();
                // Appends to the given array one group per kind named in the varargs. An unknown
                // kind adds nothing and does not throw.
                KeyWordUtil.getDbObjectJson(items, conn, TestDb.schema(db), "table", "view", "nosuchkind");
                assertTrue(has(items, "table", "kw_t"));
                assertTrue(has(items, "view", "kw_v"));
                for (JsonValue v : items) {
                    assertFalse("nosuchkind".equals(v.asObject().getString("meta", null)));
                }
            } finally {
                // The same order as above, view first. Without "if exists", so a failure here
                // shows that the setup did not run as expected.
                TestDb.exec(conn, "drop view kw_v", "drop table kw_t");
            }
        }
    }

    /**
     * Linear search. getString with a null default means items without a meta or caption never
     * match, since equals(null) is false.
     */
    private static boolean has(JsonArray items, String meta, String caption) {
        for (JsonValue v : items) {
            JsonObject o = v.asObject();
            if (meta.equals(o.getString("meta", null)) && caption.equals(o.getString("caption", null)))
                return true;
        }
        return false;
    }
}
