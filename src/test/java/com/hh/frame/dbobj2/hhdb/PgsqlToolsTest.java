/*
 * Tests ColumTool, TableTool, SessionObjTool and SessionTool against a PostgreSQL connection by
 * checking their output for known objects. Every test goes through withObjects. It drops
 * leftovers, creates a fixed set of objects, runs the test body on the same connection, then rolls
 * back any open transaction and drops everything again. All names start with pt_, so drop can
 * remove them and the name lists can be filtered to them.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.ColumTool;
import com.hh.frame.dbobj2.SessionObjTool;
import com.hh.frame.dbobj2.SessionTool;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.TableTool;
import com.hh.frame.dbobj2.TestDb;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PgsqlToolsTest {
    private static final DBTypeEnum PG = DBTypeEnum.pgsql;
    /**
     * The schema is read once per test instance from the pgsql JdbcBean. Every tool below is given
     * this schema.
     */
    private final String schema = TestDb.schema(PG);

    /**
     * Lets the test lambdas throw checked exceptions such as SQLException, which a plain Consumer
     * would not allow.
     */
    private interface Body {
        void run(Connection conn) throws Exception;
    }

    /** pt_tab with every kind of sub-object, and one object of each session kind. */
    private void withObjects(Body body) throws Exception {
        try (Connection conn = TestDb.conn(PG)) {
            // Drops first so that leftovers from an earlier run that was cut short do not make the
            // create statements fail.
            drop(conn);
            // The order matters: pt_dep must exist before pt_tab references it, pt_tab before the
            // views and the trigger, and pt_trg_fn before the trigger that calls it.
            TestDb.exec(conn,
                    "create table pt_dep (id int primary key)",
                    "create table pt_tab (id integer primary key, code varchar(20) not null default 'x' unique,"
                            + " dep int references pt_dep (id), amount numeric(10,2) check (amount > 0), note text)",
                    "create index pt_tab_note on pt_tab (note)",
                    "comment on table pt_tab is 'tab c'",
                    "comment on column pt_tab.id is 'id c'",
                    "comment on column pt_tab.note is 'note c'",
                    "create view pt_v as select id, code from pt_tab",
                    "create materialized view pt_mv as select id from pt_tab",
                    "create function pt_fn(a int) returns int language plpgsql as 'begin return a + 41; end'",
                    "create procedure pt_pr(a int) language plpgsql as 'begin insert into pt_dep values (a + 42); end'",
                    "create function pt_trg_fn() returns trigger language plpgsql as 'begin new.note := ''43''; return new; end'",
                    "create trigger pt_trg before insert on pt_tab for each row execute function pt_trg_fn()",
                    "create sequence pt_seq increment 5 minvalue 3 maxvalue 999 start 3 cache 2",
                    "create type pt_ct as (a int, b text)",
                    "create type pt_en as enum ('lo', 'hi')",
                    "create type pt_rng as range (subtype = float8, subtype_diff = float8mi)",
                    "create domain pt_dom as numeric(5,1) not null check (value > 0)");
            try {
                body.run(conn);
            } finally {
                // The session test turns autocommit off and inserts a row. Rolling back and
                // turning autocommit on again makes the drops below commit one by one, instead of
                // staying in that open transaction.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                    conn.setAutoCommit(true);
                }
                drop(conn);
            }
        }
    }

    private static void drop(Connection conn) throws Exception {
        // The tables go first, with cascade, so the views, the materialized view and the trigger
        // are dropped with them. After that pt_trg_fn has no trigger left that depends on it.
        // pt_copy is the table that the table test creates.
        TestDb.exec(conn, "drop table if exists pt_copy, pt_tab, pt_dep cascade", "drop function if exists pt_fn, pt_trg_fn",
                "drop procedure if exists pt_pr", "drop sequence if exists pt_seq", "drop type if exists pt_ct, pt_en, pt_rng",
                "drop domain if exists pt_dom");
    }

    /**
     * Builds a map from alternating key and value arguments in insertion order. An odd count
     * throws ArrayIndexOutOfBoundsException. Map equality ignores order, so the tests check key
     * order separately.
     */
    private static LinkedHashMap<String, String> map(String... kv) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void columns() throws Exception {
        withObjects(conn -> {
            ColumTool tool = new ColumTool(conn, schema, "pt_tab");
            // PostgreSQL prints the types in its own form and shows the default with its cast. The
            // id column is NOT NULL because of its primary key.
            assertEquals(map("id", "integer NOT NULL", "code", "character varying(20) DEFAULT 'x'::character varying NOT NULL",
                    "dep", "integer", "amount", "numeric(10,2)", "note", "text"), tool.getDefMap());
            // This checks that the columns come in table order, which the map equality above does
            // not check.
            assertEquals(Arrays.asList("id", "code", "dep", "amount", "note"), Arrays.asList(tool.getDefMap().keySet().toArray()));
            // Columns without a comment map to null here, while MySQL gives an empty string.
            assertEquals(map("id", "id c", "code", null, "dep", null, "amount", null, "note", "note c"), tool.getCommentMap());
        });
    }

    @Test
    void table() throws Exception {
        withObjects(conn -> {
            TableTool tool = new TableTool(conn, schema, "pt_tab");
            assertTrue(tool.exist());
            assertFalse(new TableTool(conn, schema, "pt_none").exist());
            String ddl = tool.getCreateSql();
            // The DDL quotes the table name and puts one column per line, so replacing the quoted
            // name gives a statement that creates a copy.
            assertTrue(ddl.startsWith("create table \"pt_tab\" (\n\"id\" integer NOT NULL,\n"), ddl);
            TestDb.exec(conn, ddl.replace("\"pt_tab\"", "\"pt_copy\""));
            // The copy must have the same column definitions as pt_tab, so the DDL round trip
            // keeps types, defaults and NOT NULL.
            assertEquals(new ColumTool(conn, schema, "pt_tab").getDefMap(), new ColumTool(conn, schema, "pt_copy").getDefMap());
            assertEquals("tab c", tool.getComment());
            Map<String, String> stat = tool.getStat();
            assertTrue(Long.parseLong(stat.get("BYTES")) > 0);
            assertEquals("pg_default", stat.get("TAB_SPACE"));
            // These are PostgreSQL's default constraint and index names, such as table plus column
            // plus "_check" for the check on amount.
            assertEquals("pt_tab_pkey", tool.getPkName());
            assertEquals(Collections.singleton("pt_tab_code_key"), tool.getUkNames());
            assertEquals(Collections.singleton("pt_tab_dep_fkey"), tool.getFkNames());
            assertEquals(Collections.singleton("pt_tab_amount_check"), tool.getCkNames());
            assertEquals(Collections.singleton("pt_tab_note"), tool.getIndexNames());
            assertEquals(Arrays.asList("id", "code", "dep", "amount", "note"), Arrays.asList(tool.getSubObjNames(TabObjEnum.COLUMN).toArray()));
            // pt_tab has a column, key, foreign key, check, index and comment, and the tool must
            // report every TabObjEnum kind for it.
            assertEquals(EnumSet.allOf(TabObjEnum.class), tool.getSubObjTypes());
            // The copy made from getCreateSql gets no primary key, so getPkName gives null.
            assertNull(new TableTool(conn, schema, "pt_copy").getPkName());
        });
    }

    @Test
    void sessionObjs() throws Exception {
        withObjects(conn -> {
            // Each row gives a HHdbSessionEnum name, an object name and a piece the generated DDL
            // must contain. The trigger kind takes the trigger function, and the type kind covers
            // the composite, enum, range and domain types.
            String[][] cases = {
                    {"table", "pt_tab", "\"amount\" numeric(10,2)"},
                    {"view", "pt_v", "FROM pt_tab"},
                    {"mview", "pt_mv", "FROM pt_tab"},
                    {"function", "pt_fn", "a + 41"},
                    {"procedure", "pt_pr", "a + 42"},
                    {"trigger", "pt_trg_fn", "'43'"},
                    {"sequence", "pt_seq", "INCREMENT 5\n MINVALUE 3\n MAXVALUE 999"},
                    {"type", "pt_ct", "b\ttext"},
                    {"type", "pt_en", "('lo','hi')"},
                    {"type", "pt_rng", "SUBTYPE=double precision,SUBTYPE_OPCLASS = float8_ops,SUBTYPE_DIFF = float8mi)"},
                    {"type", "pt_dom", "AS numeric(5,1)"},
            };
            for (String[] c : cases) {
                SessionObjTool tool = new SessionObjTool(conn, schema, HHdbSessionEnum.valueOf(c[0]), c[1]);
                assertTrue(tool.exist(), c[1]);
                String ddl = tool.getCreateSql();
                assertTrue(ddl.contains(c[2]), ddl);
            }
            // The domain DDL must carry both the NOT NULL and the CHECK. (?s) lets the dot match
            // across line breaks.
            assertTrue(new SessionObjTool(conn, schema, HHdbSessionEnum.type, "pt_dom").getCreateSql().matches("(?s).*NOT NULL.*CHECK \\(VALUE > .*"));
            // A missing name must not exist under any kind.
            for (HHdbSessionEnum kind : HHdbSessionEnum.values()) {
                assertFalse(new SessionObjTool(conn, schema, kind, "pt_none").exist(), kind.name());
            }
            // a kind filters the routines: the trigger function is no function
            assertFalse(new SessionObjTool(conn, schema, HHdbSessionEnum.function, "pt_trg_fn").exist());
        });
    }

    @Test
    void session() throws Exception {
        withObjects(conn -> {
            SessionTool tool = new SessionTool(conn, schema);
            // Tables and views are listed apart: a view is not a table, and a materialized view is
            // not a view.
            assertTrue(tool.getTabNames().containsAll(Arrays.asList("pt_tab", "pt_dep")));
            assertFalse(tool.getTabNames().contains("pt_v"));
            assertTrue(tool.getViewNames().contains("pt_v"));
            assertFalse(tool.getViewNames().contains("pt_mv"));
            Set<String> funs = tool.getFunNames();
            assertTrue(funs.contains("pt_fn"));
            // The function list keeps out procedures and trigger functions, so each routine shows
            // up under one kind only.
            assertFalse(funs.contains("pt_pr") || funs.contains("pt_trg_fn"));
            assertTrue(tool.getOtherNames("mview").contains("pt_mv"));
            assertTrue(tool.getOtherNames("procedure").contains("pt_pr"));
            assertTrue(tool.getOtherNames("sequence").contains("pt_seq"));
            Set<String> types = tool.getOtherNames("type");
            assertTrue(types.containsAll(Arrays.asList("pt_ct", "pt_en", "pt_dom")));
            // PostgreSQL makes a row type for each table and an array type named with a leading
            // underscore for each type. Neither may show up among the type names.
            assertFalse(types.contains("pt_tab") || types.contains("_pt_en"));
            // The trigger list names the trigger function, not the trigger. filter drops names
            // without the pt_ prefix that other objects in the schema may add.
            assertEquals(Collections.singleton("pt_trg_fn"), filter(tool.getOtherNames("trigger")));
            assertTrue(tool.getSynonyms().isEmpty());
            // An unknown kind gives an empty set, not an exception.
            assertTrue(tool.getOtherNames("nope").isEmpty());
            // The session id must equal the backend pid of this same connection.
            assertEquals(SqlQueryUtil.selectOneColumn(conn, "select pg_backend_pid()").get(0), tool.getSessionId());
            Map<String, String> stat = tool.getStat();
            // Fixed key order, one count per object kind.
            assertEquals(Arrays.asList("表格", "视图", "物化视图", "函数", "存储过程", "序列", "类型", "触发器"), Arrays.asList(stat.keySet().toArray()));
            // The counts are lower bounds because the schema may hold other objects: at least
            // pt_tab and pt_dep, and at least the three types checked above.
            assertTrue(Integer.parseInt(stat.get("表格")) >= 2 && Integer.parseInt(stat.get("类型")) >= 3);
            // hasCommit is false with autocommit on, still false right after autocommit is turned
            // off, and true once a statement has run in the open transaction. withObjects rolls
            // that insert back.
            assertFalse(tool.hasCommit());
            conn.setAutoCommit(false);
            assertFalse(tool.hasCommit());
            TestDb.exec(conn, "insert into pt_dep values (1)");
            assertTrue(tool.hasCommit());
        });
    }

    /**
     * Changes the given set in place and returns it.
     */
    private static Set<String> filter(Set<String> names) {
        names.removeIf(n -> !n.startsWith("pt_"));
        return names;
    }
}
