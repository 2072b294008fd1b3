/*
 * Tests RefenerceUtil.getByRefInfoMap against live MySQL and PostgreSQL databases by pointing
 * three foreign keys at ref_dep: two from tables in the default schema and one from a table in a
 * second schema. The shared check method builds the tables, queries with the outside flag off and
 * on, and drops everything in a finally block. Each test passes its database type plus the
 * statements that create and drop the second schema. Results are compared by sorted
 * constraint_name, so row order does not matter.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbobj2.TestDb;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RefenerceUtilTest {

    /** ref_emp (in the list) and ref_x (outside it) point at ref_dep; so does a table of another schema. */
    private void check(DBTypeEnum dbType, String other, String dropOther, String... create) throws Exception {
        try (Connection conn = TestDb.conn(dbType)) {
            String schema = TestDb.schema(dbType);
            // Referencing tables are dropped before ref_dep, which a foreign key would otherwise
            // block, so a rerun starts clean after a failed run.
            TestDb.exec(conn, dropOther, "drop table if exists ref_x", "drop table if exists ref_emp", "drop table if exists ref_dep");
            // The second schema must exist before ref_o is created inside it.
            TestDb.exec(conn, create);
            TestDb.exec(conn,
                    "create table ref_dep (id int primary key)",
                    "create table ref_emp (id int primary key, dep int, constraint fk_emp_dep foreign key (dep) references ref_dep (id))",
                    "create table ref_x (id int primary key, dep int, constraint fk_x_dep foreign key (dep) references ref_dep (id))",
                    "create table " + other + ".ref_o (id int primary key, dep int, constraint fk_o_dep foreign key (dep) references " + schema + ".ref_dep (id))");
            try {
                List<String> tables = Arrays.asList("ref_dep", "ref_emp");
                // With false, every key pointing into the listed tables comes back, including
                // fk_emp_dep from ref_emp, which is itself in the list.
                List<Map<String, String>> all = RefenerceUtil.getByRefInfoMap(conn, schema, tables, false);
                assertEquals(Arrays.asList("fk_emp_dep", "fk_o_dep", "fk_x_dep"), names(all));
                // With true, fk_emp_dep drops out because its table ref_emp is listed, while ref_x
                // and ref_o are not.
                List<Map<String, String>> outside = RefenerceUtil.getByRefInfoMap(conn, schema, tables, true);
                assertEquals(Arrays.asList("fk_o_dep", "fk_x_dep"), names(outside));
                Map<String, String> row = outside.stream().filter(m -> m.get("constraint_name").equals("fk_o_dep")).findFirst().get();
                assertEquals(other, row.get("table_schema"));
                assertEquals("ref_o", row.get("table_name"));
                assertEquals("ref_dep", row.get("ref_table_name"));
                // An empty table list yields an empty result rather than every key in the schema.
                assertTrue(RefenerceUtil.getByRefInfoMap(conn, schema, Collections.emptyList(), true).isEmpty());
            } finally {
                TestDb.exec(conn, dropOther, "drop table ref_x", "drop table ref_emp", "drop table ref_dep");
            }
        }
    }

    private static List<String> names(List<Map<String, String>> rows) {
        return rows.stream().map(m -> m.get("constraint_name")).sorted().collect(Collectors.toList());
    }

    @Test
    void mysql() throws Exception {
        // In MySQL a database plays the role of the second schema.
        check(DBTypeEnum.mysql, "ref_other", "drop database if exists ref_other", "create database ref_other");
    }

    @Test
    void pgsql() throws Exception {
        check(DBTypeEnum.pgsql, "ref_other", "drop schema if exists ref_other cascade", "create schema ref_other");
    }
}
