/*
 * Tests ToolUtil.getDDL by round trip against MySQL and PostgreSQL. For an index, primary,
 * foreign, check and unique key, it reads the DDL, drops the object, expects null, reruns the DDL
 * and expects identical text. For a table and a view, it drops both and checks they exist again
 * after their DDL runs. Per-database tests pass drop statements in each dialect's syntax, in a
 * fixed order. A last test checks objType2Enum.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.SessionObjTool;
import com.hh.frame.dbobj2.TableTool;
import com.hh.frame.dbobj2.TestDb;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.util.bean.DDLBean;
import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToolUtilTest {

    /** The node's DDL, run after the drop, brings back the same catalog entry; while dropped it has none. */
    private static void roundTrip(Connection conn, DDLBean bean, String drop) throws Exception {
        String ddl = ToolUtil.getDDL(bean);
        // The node type's name is the assertion message, so a failure shows which kind of object
        // broke.
        assertNotNull(ddl, bean.getTreeMrType().name());
        TestDb.exec(conn, drop);
        // Null after the drop, from the same bean, shows the result follows the live catalog.
        assertNull(ToolUtil.getDDL(bean), bean.getTreeMrType().name());
        TestDb.exec(conn, ddl);
        // Exact equality requires the generated DDL to be stable: recreating from it must
        // reproduce the same text.
        assertEquals(ddl, ToolUtil.getDDL(bean));
    }

    /** drops: index, primary key, foreign key, check, unique, each as that database writes it. */
    private void keys(DBTypeEnum dbType, String... drops) throws Exception {
        try (Connection conn = TestDb.conn(dbType)) {
            String s = TestDb.schema(dbType);
            // dd_c goes first because its foreign key references dd_p. The index on (n desc, pid)
            // makes the DDL carry both column order and a descending sort.
            TestDb.exec(conn, "drop table if exists dd_c", "drop table if exists dd_p",
                    "create table dd_p (id int primary key, code int, constraint dd_uk unique (code))",
                    "create table dd_c (id int not null, pid int, n int, constraint dd_pk primary key (id),"
                            + " constraint dd_fk foreign key (pid) references dd_p (id) on delete cascade, constraint dd_ck check (n > 0))",
                    "create index dd_ix on dd_c (n desc, pid)");
            try {
                // The drops array is indexed as 0 index, 1 primary key, 2 foreign key, 3 check, 4
                // unique, matching the order of these calls.
                roundTrip(conn, new DDLBean(conn, s, "dd_ix", TreeMrType.INDEX, "dd_c"), drops[0]);
                // The primary key bean gives no constraint name, only the table dd_c.
                roundTrip(conn, new DDLBean(conn, s, null, TreeMrType.PRIMARY_KEY, "dd_c"), drops[1]);
                DDLBean fk = new DDLBean(conn, s, "dd_fk", TreeMrType.FOREIGN_KEY, "dd_c");
                roundTrip(conn, fk, drops[2]);
                // Beyond equal text, the delete rule must survive at the end of the foreign key
                // DDL.
                assertTrue(ToolUtil.getDDL(fk).toLowerCase().endsWith("on delete cascade"));
                roundTrip(conn, new DDLBean(conn, s, "dd_ck", TreeMrType.CHECK_KEY, "dd_c"), drops[3]);
                // The unique key belongs to dd_p, not dd_c.
                roundTrip(conn, new DDLBean(conn, s, "dd_uk", TreeMrType.UNIQUE_KEY, "dd_p"), drops[4]);
            } finally {
                TestDb.exec(conn, "drop table dd_c", "drop table dd_p");
            }
        }
    }

    @Test
    void mysqlKeys() throws Exception {
        // MySQL drops the primary key without a name and the unique key through drop index.
        keys(DBTypeEnum.mysql, "drop index dd_ix on dd_c", "alter table dd_c drop primary key", "alter table dd_c drop foreign key dd_fk",
                "alter table dd_c drop constraint dd_ck", "alter table dd_p drop index dd_uk");
    }

    @Test
    void pgsqlKeys() throws Exception {
        // PostgreSQL drops every key by constraint name, and the index without its table.
        keys(DBTypeEnum.pgsql, "drop index dd_ix", "alter table dd_c drop constraint dd_pk", "alter table dd_c drop constraint dd_fk",
                "alter table dd_c drop constraint dd_ck", "alter table dd_p drop constraint dd_uk");
    }

    /** TABLE and VIEW nodes: the DDL recreates both after they are dropped. */
    private void tableView(DBTypeEnum dbType) throws Exception {
        try (Connection conn = TestDb.conn(dbType)) {
            String s = TestDb.schema(dbType);
            TestDb.exec(conn, "drop view if exists dd_v", "drop table if exists dd_t",
                    "create table dd_t (id int not null, n varchar(20))", "create view dd_v as select id, n from dd_t");
            try {
                // Table and view beans have no parent table, so null is passed.
                String table = ToolUtil.getDDL(new DDLBean(conn, s, "dd_t", TreeMrType.TABLE, null));
                String view = ToolUtil.getDDL(new DDLBean(conn, s, "dd_v", TreeMrType.VIEW, null));
                assertNotNull(table);
                assertNotNull(view);
                // The view is dropped before the table it selects from, and recreated after it.
                TestDb.exec(conn, "drop view dd_v", "drop table dd_t", table, view);
                assertTrue(new TableTool(conn, s, "dd_t").exist());
                assertTrue(new SessionObjTool(conn, s, ToolUtil.objType2Enum(dbType, "view"), "dd_v").exist());
            } finally {
                // The if exists guards cover a failure before or after the objects were recreated.
                TestDb.exec(conn, "drop view if exists dd_v", "drop table if exists dd_t");
            }
        }
    }

    @Test
    void mysqlTableView() throws Exception {
        tableView(DBTypeEnum.mysql);
    }

    @Test
    void pgsqlTableView() throws Exception {
        tableView(DBTypeEnum.pgsql);
    }

    @Test
    void objType2Enum() {
        assertEquals(MysqlSessionEnum.view, ToolUtil.objType2Enum(DBTypeEnum.mysql, "view"));
        // hsql has no mapping for view, so null comes back.
        assertNull(ToolUtil.objType2Enum(DBTypeEnum.hsql, "view"));
    }
}
