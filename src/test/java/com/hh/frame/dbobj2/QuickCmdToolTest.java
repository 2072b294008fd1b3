/*
 * Runs psql-style backslash commands through QuickCmdTool against MySQL and PostgreSQL on a small
 * fixture: two tables linked by a foreign key, a check constraint, an index, a view and a
 * function. PostgreSQL also gets a sequence. check holds the assertions both databases share, and
 * each database test first drops leftovers, then creates the fixture and drops it again in
 * finally. For MariaDB, building the tool itself is expected to fail.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuickCmdToolTest {
    /**
     * The view goes first and qc_emp before qc_dep, because the view reads qc_emp and qc_emp's
     * foreign key references qc_dep.
     */
    private static final String[] DROP = {"drop view if exists qc_v", "drop table if exists qc_emp", "drop table if exists qc_dep",
            "drop function if exists qc_f"};
    /**
     * qc_dep is created before qc_emp so the foreign key has its target, and the view comes last.
     */
    private static final String[] CREATE = {"create table qc_dep (id int primary key)",
            "create table qc_emp (id int primary key, dep int, v int, constraint qc_emp_ck check (v > 0),"
                    + " constraint qc_emp_fk foreign key (dep) references qc_dep (id))",
            "create index qc_emp_v on qc_emp (v)", "create view qc_v as select id, v from qc_emp"};

    private static List<CmdRs> run(DBTypeEnum type, Connection conn, String cmd, int maxRow) throws Exception {
        // Each call builds a new tool for one command on the shared connection.
        return new QuickCmdTool(TestDb.bean(type), conn, cmd).getDataSet(maxRow, 10);
    }

    /** The one result of cmd, with the title, no error and (unless null) name among its rows. */
    private static CmdRs one(DBTypeEnum type, Connection conn, String cmd, String title, String name) throws Exception {
        List<CmdRs> list = run(type, conn, cmd, 0);
        assertEquals(1, list.size(), cmd);
        CmdRs rs = list.get(0);
        assertEquals(title, rs.getTitle(), cmd);
        assertNull(rs.getDes(), cmd);
        // Each row is a list of cell texts, so contains matches a whole cell, not a substring.
        assertTrue(name == null || rs.getData().stream().anyMatch(row -> row.contains(name)), cmd + " " + rs.getData());
        return rs;
    }

    private static CmdRs described(List<CmdRs> list, String title) {
        // Picks the result with exactly this title; if none exists, the test fails with an
        // AssertionError.
        return list.stream().filter(rs -> title.equals(rs.getTitle())).findFirst().orElseThrow(AssertionError::new);
    }

    private static void check(DBTypeEnum type, Connection conn, String schema, String user, String space) throws Exception {
        String rels = "List of relations";
        // \dt lists tables only, so the view must not appear.
        assertTrue(one(type, conn, "\\dt", rels, "qc_emp").getData().stream().noneMatch(row -> row.contains("qc_v")));
        // The double space checks that extra blanks before the pattern are accepted. qc_e* matches
        // qc_emp but not qc_dep.
        CmdRs some = one(type, conn, "\\dt  qc_e*", rels, "qc_emp");
        assertTrue(some.getData().stream().noneMatch(row -> row.contains("qc_dep")));
        // qc_* matches both tables, but maxRow 1 keeps one, so the two rows are the header line
        // and that table.
        assertEquals(2, run(type, conn, "\\dt qc_*", 1).get(0).getData().size());
        // \d with no name lists views as well as tables.
        one(type, conn, "\\d", rels, "qc_v");
        one(type, conn, "\\dn", "List of schemas", schema);
        one(type, conn, "\\l", "List of databases", "test");
        one(type, conn, "\\du", "List of roles", user);
        // MySQL passes null here, so only the title and the absence of an error are checked.
        one(type, conn, "\\db", "List of tablespaces", space);
        one(type, conn, "\\di qc_*", rels, "qc_emp_v");
        one(type, conn, "\\df", "List of functions", "qc_f");
        one(type, conn, "\\dv", rels, "qc_v");

        List<CmdRs> emp = run(type, conn, "\\d qc_emp", 0);
        CmdRs tab = described(emp, "Table \"" + schema + ".qc_emp\"");
        // Row 0 is the header, so four rows are the header plus the columns id, dep and v.
        assertEquals(4, tab.getData().size());
        assertTrue(tab.getData().stream().anyMatch(row -> row.contains("dep")));
        // The description must list the index and both constraints under their headings, with
        // REFERENCES taken from the foreign key.
        for (String s : new String[]{"Indexes:", "qc_emp_v", "Check constraints:", "qc_emp_ck", "Foreign-key constraints:", "qc_emp_fk", "REFERENCES"}) {
            assertTrue(tab.getDes().contains(s), tab.getDes());
        }
        CmdRs view = described(run(type, conn, "\\d qc_v", 0), "View \"" + schema + ".qc_v\"");
        // The header plus the view's two columns, id and v.
        assertEquals(3, view.getData().size());
        assertEquals("Index \"" + schema + ".qc_emp_v\"", run(type, conn, "\\d qc_emp_v", 0).get(0).getTitle());
        // For \x only the description is checked, and it must quote the command.
        assertTrue(run(type, conn, "\\x", 0).get(0).getDes().contains("\\x"));
    }

    @Test
    void mysql() throws Exception {
        DBTypeEnum type = DBTypeEnum.mysql;
        try (Connection conn = TestDb.conn(type)) {
            TestDb.exec(conn, DROP);
            TestDb.exec(conn, CREATE);
            // The body is a single RETURN, so MySQL needs no delimiter change to run it.
            TestDb.exec(conn, "create function qc_f() returns int return 1");
            try {
                // The MySQL test server is expected to have schema test and user root, and no
                // tablespace name is required.
                check(type, conn, "test", "root", null);
                // MySQL has no sequences, so for \ds only the description is checked to quote the
                // command.
                assertTrue(run(type, conn, "\\ds", 0).get(0).getDes().contains("\\ds"));
            } finally {
                TestDb.exec(conn, DROP);
            }
        }
    }

    @Test
    void pgsql() throws Exception {
        DBTypeEnum type = DBTypeEnum.pgsql;
        try (Connection conn = TestDb.conn(type)) {
            TestDb.exec(conn, DROP);
            // The sequence is not in DROP, so it is dropped here and again in finally.
            TestDb.exec(conn, "drop sequence if exists qc_s");
            TestDb.exec(conn, CREATE);
            // An increment of 5 differs from the default, so the described sequence can be checked
            // by that value.
            TestDb.exec(conn, "create function qc_f() returns int language sql as 'select 1'", "create sequence qc_s increment by 5");
            try {
                check(type, conn, "public", "postgres", "pg_default");
                one(type, conn, "\\ds", "List of relations", "qc_s");
                CmdRs seq = described(run(type, conn, "\\d qc_s", 0), "Sequence \"public.qc_s\"");
                // Row 0 holds the column names, and the increment cell of row 1 must read 5.
                assertEquals("5", seq.getData().get(1).get(seq.getData().get(0).indexOf("increment")));
            } finally {
                TestDb.exec(conn, DROP);
                TestDb.exec(conn, "drop sequence qc_s");
            }
        }
    }

    @Test
    void mariadb() {
        // The constructor itself throws for mariadb, so a null connection is enough.
        Exception e = assertThrows(Exception.class, () -> new QuickCmdTool(TestDb.bean(DBTypeEnum.mariadb), null, "\\dt"));
        assertEquals("未实现的数据库类型:mariadb", e.getMessage());
    }
}
