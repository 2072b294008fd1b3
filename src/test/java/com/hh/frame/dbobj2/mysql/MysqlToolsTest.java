/*
 * Tests the same tools on MySQL, and each test runs twice, once for mysql and once for mariadb.
 * with drops the fixture's objects, creates them, runs the body with the connection and schema,
 * and drops them again in finally. EMP builds a table with named constraints and comments for the
 * column and table tests. OBJS builds one object of each session kind for the session tests.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.ColumTool;
import com.hh.frame.dbobj2.SessionObjTool;
import com.hh.frame.dbobj2.SessionTool;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.TableTool;
import com.hh.frame.dbobj2.TestDb;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each test runs on a jdbc:mysql and a jdbc:mariadb connection to the same server. */
class MysqlToolsTest {

    /**
     * Takes the schema as well as the connection, because each database type has its own schema.
     */
    interface Body {
        void run(Connection conn, String schema) throws Exception;
    }

    /**
     * Named constraints keep the asserted names fixed. A doubled quote inside a literal stores one
     * quote, so the comments read co'de and emp's.
     */
    private static final String[] EMP = {
            "create table mt_dep (id int primary key)",
            "create table mt_emp (id int not null comment 'key', code varchar(20) not null comment 'co''de',"
                    + " name varchar(30) default 'x', amount decimal(10,2) not null default 0, dep int,"
                    + " constraint mt_pk primary key (id), constraint mt_uk unique (code),"
                    + " constraint mt_fk foreign key (dep) references mt_dep (id), constraint mt_ck check (amount >= 0),"
                    + " index mt_idx (name)) comment 'emp''s'"};
    /**
     * mt_emp2 is the copy made by the table test. mt_emp goes before mt_dep because its foreign
     * key references mt_dep.
     */
    private static final String[] EMP_DROP = {"drop table if exists mt_emp2", "drop table if exists mt_emp", "drop table if exists mt_dep"};

    private static final String[] OBJS = {
            "create table mt_so (id int primary key, a int)",
            "create view mt_v as select id from mt_so",
            "create function mt_f(x int) returns int deterministic return x + 1",
            "create procedure mt_p() select 1",
            "create trigger mt_trg before insert on mt_so for each row set new.a = 1",
            "create event mt_ev on schedule every 1 day do delete from mt_so where id < 0"};
    /**
     * Objects go before the table they depend on, mt_so last.
     */
    private static final String[] OBJS_DROP = {"drop event if exists mt_ev", "drop trigger if exists mt_trg",
            "drop procedure if exists mt_p", "drop function if exists mt_f", "drop view if exists mt_v", "drop table if exists mt_so"};

    /**
     * The drop array runs twice, before create to clear leftovers and in finally after the body,
     * so every statement in it needs "if exists".
     */
    private static void with(DBTypeEnum db, String[] create, String[] drop, Body body) throws Exception {
        try (Connection conn = TestDb.conn(db)) {
            TestDb.exec(conn, drop);
            TestDb.exec(conn, create);
            try {
                body.run(conn, TestDb.schema(db));
            } finally {
                TestDb.exec(conn, drop);
            }
        }
    }

    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = {"mysql", "mariadb"})
    void columnDefsAndComments(DBTypeEnum db) throws Exception {
        with(db, EMP, EMP_DROP, (conn, schema) -> {
            ColumTool tool = new ColumTool(conn, schema, "mt_emp");
            // The map's toString shows the insertion order. int shows a display width of 11, the
            // nullable dep gets DEFAULT NULL, and the default 0 on amount shows as 0.00.
            assertEquals("{id=int(11) NOT NULL, code=varchar(20) NOT NULL, name=varchar(30) DEFAULT 'x',"
                    + " amount=decimal(10,2) NOT NULL DEFAULT 0.00, dep=int(11) DEFAULT NULL}", tool.getDefMap().toString());
            // Columns without a comment map to an empty string, and the doubled quote comes back
            // as one.
            assertEquals("{id=key, code=co'de, name=, amount=, dep=}", tool.getCommentMap().toString());
        });
    }

    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = {"mysql", "mariadb"})
    void table(DBTypeEnum db) throws Exception {
        with(db, EMP, EMP_DROP, (conn, schema) -> {
            TableTool tool = new TableTool(conn, schema, "mt_emp");
            assertTrue(tool.exist());
            assertFalse(new TableTool(conn, schema, "mt_none").exist());
            assertEquals("emp's", tool.getComment());
            // MySQL names the primary key PRIMARY whatever name the constraint was given.
            assertEquals("PRIMARY", tool.getPkName());
            assertEquals(Collections.singleton("mt_uk"), tool.getUkNames());
            assertEquals(Collections.singleton("mt_fk"), tool.getFkNames());
            assertEquals(Collections.singleton("mt_ck"), tool.getCkNames());
            // The index the foreign key made for itself and the unique key's index are not listed.
            assertEquals(Collections.singleton("mt_idx"), tool.getIndexNames());
            assertEquals("[id, code, name, amount, dep]", tool.getSubObjNames(TabObjEnum.COLUMN).toString());
            assertEquals(EnumSet.allOf(TabObjEnum.class), tool.getSubObjTypes());
            Map<String, String> stat = tool.getStat();
            assertEquals("InnoDB", stat.get("ENGINE"));
            assertTrue(Long.parseLong(stat.get("BYTES")) > 0);

            String sql = tool.getCreateSql();
            // By default the DDL leaves out the table options. The constructor flag true adds
            // ENGINE and charset.
            assertFalse(sql.contains("ENGINE="));
            assertTrue(new TableTool(conn, schema, "mt_emp", true).getCreateSql().contains(" ENGINE=InnoDB DEFAULT CHARSET="));
            // Renames only the first quoted occurrence, the table name. The copy must then match
            // the original in columns, definitions, comments and table comment.
            TestDb.exec(conn, sql.replaceFirst("`mt_emp`", "`mt_emp2`"));
            assertEquals(tool.getSubObjNames(TabObjEnum.COLUMN), new TableTool(conn, schema, "mt_emp2").getSubObjNames(TabObjEnum.COLUMN));
            assertEquals(new ColumTool(conn, schema, "mt_emp").getDefMap(), new ColumTool(conn, schema, "mt_emp2").getDefMap());
            assertEquals(new ColumTool(conn, schema, "mt_emp").getCommentMap(), new ColumTool(conn, schema, "mt_emp2").getCommentMap());
            assertEquals("emp's", new TableTool(conn, schema, "mt_emp2").getComment());
        });
    }

    /** The statement, run after the object is dropped, creates it again with the same statement. */
    private static void recreate(Connection conn, String schema, MysqlSessionEnum type, String name, String drop) throws Exception {
        SessionObjTool tool = new SessionObjTool(conn, schema, type, name);
        assertTrue(tool.exist());
        String sql = tool.getCreateSql();
        TestDb.exec(conn, drop);
        assertFalse(tool.exist());
        TestDb.exec(conn, sql);
        assertTrue(tool.exist());
        assertEquals(sql, tool.getCreateSql());
    }

    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = {"mysql", "mariadb"})
    void sessionObjects(DBTypeEnum db) throws Exception {
        with(db, OBJS, OBJS_DROP, (conn, schema) -> {
            recreate(conn, schema, MysqlSessionEnum.view, "mt_v", "drop view mt_v");
            recreate(conn, schema, MysqlSessionEnum.function, "mt_f", "drop function mt_f");
            recreate(conn, schema, MysqlSessionEnum.procedure, "mt_p", "drop procedure mt_p");
            recreate(conn, schema, MysqlSessionEnum.trigger, "mt_trg", "drop trigger mt_trg");
            recreate(conn, schema, MysqlSessionEnum.job, "mt_ev", "drop event mt_ev");
            // The table goes last because dropping mt_so also drops mt_trg, which is checked one
            // step before.
            recreate(conn, schema, MysqlSessionEnum.table, "mt_so", "drop table mt_so");
            // A function is not found as a procedure.
            assertFalse(new SessionObjTool(conn, schema, MysqlSessionEnum.procedure, "mt_f").exist());
        });
    }

    @ParameterizedTest
    @EnumSource(value = DBTypeEnum.class, names = {"mysql", "mariadb"})
    void session(DBTypeEnum db) throws Exception {
        with(db, OBJS, OBJS_DROP, (conn, schema) -> {
            SessionTool tool = new SessionTool(conn, schema);
            assertTrue(tool.getTabNames().contains("mt_so"));
            assertFalse(tool.getTabNames().contains("mt_v"));
            assertTrue(tool.getViewNames().contains("mt_v"));
            assertTrue(tool.getFunNames().contains("mt_f"));
            assertFalse(tool.getFunNames().contains("mt_p"));
            assertTrue(tool.getOtherNames("procedure").contains("mt_p"));
            assertTrue(tool.getOtherNames("trigger").contains("mt_trg"));
            assertTrue(tool.getOtherNames("job").contains("mt_ev"));
            assertTrue(tool.getSynonyms().isEmpty());
            // An unknown kind gives an empty set.
            assertTrue(tool.getOtherNames("no_such_kind").isEmpty());

            Map<String, String> stat = tool.getStat();
            // Fixed key order, one count per object kind. The job count must include mt_ev.
            assertEquals(Arrays.asList("表格", "视图", "函数", "存储过程", "触发器", "定时任务"), Arrays.asList(stat.keySet().toArray()));
            assertTrue(Integer.parseInt(stat.get("定时任务")) >= 1);

            // The id is the one the server shows for the statement this connection is running.
            String info = SqlQueryUtil.selectOneColumn(conn, "select INFO from information_schema.PROCESSLIST where ID = ?",
                    Long.valueOf(tool.getSessionId())).get(0);
            assertTrue(info.contains("PROCESSLIST"));

            // With autocommit off, hasCommit stays false until the insert opens a transaction. The
            // finally block rolls back and turns autocommit on again, so the cleanup drops run as
            // usual.
            conn.setAutoCommit(false);
            try {
                assertFalse(tool.hasCommit());
                TestDb.exec(conn, "insert into mt_so (id) values (1)");
                Thread.sleep(200); // InnoDB refreshes INNODB_TRX at most every 0.1 s
                assertTrue(tool.hasCommit());
            } finally {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        });
    }
}
