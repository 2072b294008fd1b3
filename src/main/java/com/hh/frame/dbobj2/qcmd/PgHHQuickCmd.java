/*
 * Answers the same quick commands over PostgreSQL-style system catalogs whose names are all built
 * from a prefix, so one class serves both the pg and the hh catalogs. The constructor stores the
 * prefix, reads the current schema and builds rel, the relation-plus-namespace from-clause that
 * most queries reuse. For d, describeAll gets one select whose relkind list is left open and
 * closed two ways, plus a callback. The callback uses the private helpers to fetch columns,
 * sequence settings, a table's index and constraint summary, or an index's definition.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * PostgreSQL(前缀pg)和恒辉数据库(前缀hh)的快捷命令，读 前缀_class 等系统表
 */
public class PgHHQuickCmd extends BaseQuickCmd {
    private final String schema;
    private final HHdbPgsqlPrefixEnum prefix;
    /** 对象c及其schema n */
    private final String rel;

    public PgHHQuickCmd(Connection conn, String cmd, HHdbPgsqlPrefixEnum prefix) throws Exception {
        super(conn, cmd);
        this.prefix = prefix;
        schema = SqlWinUtil.getCurrSchema(conn);
        // Every catalog name comes from the prefix's string form, e.g. a prefix printing as pg
        // gives pg_class and pg_namespace; rel is reused by d_data, the index definition lookup
        // and the dt, di, ds and dv listings.
        rel = " from " + prefix + "_class c join " + prefix + "_namespace n on n.oid = c.relnamespace";
    }

    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        // name, owner, type(T、V、S、I), table_name(索引所在的表)
        String sql = "select c.relname as name, n.nspname as owner, case when c.relkind in ('v', 'm') then 'V' when c.relkind = 'S' then 'S'"
                + " when c.relkind in ('i', 'I') then 'I' else 'T' end as type, t.relname as table_name" + rel
                + " left join " + prefix + "_index x on x.indexrelid = c.oid left join " + prefix + "_class t on t.oid = x.indrelid"
                + " where c.relkind in ('r', 'p', 'f', 'v', 'm', 'S'";
        // 无模式时列出当前schema的表、视图和序列，有模式时逐个描述匹配的表、视图、序列和索引(最多maxSet个)
        return describeAll(maxRow, maxSet, sql + ")", sql + ", 'i', 'I')", "c.relname", "n.nspname", schema, (cmdRs, name, owner, type, tabName) -> {
            if ("S".equals(type)) {
                cmdRs.setData(getSequence(maxRow, owner, name));
            } else {
                // Tables, views and indexes all get column rows, since _attribute also stores an
                // index's columns; only sequences take the settings query instead.
                cmdRs.setData(getColumns(maxRow, owner, name));
                if ("T".equals(type)) {
                    cmdRs.setDes(getTableDes(owner, name));
                } else if ("I".equals(type)) {
                    // The index's full CREATE statement is looked up again by schema and name, and
                    // the first value of the one-column result becomes the description.
                    cmdRs.setDes(SqlQueryUtil.selectOneColumn(conn, "select " + prefix + "_get_indexdef(c.oid)" + rel
                            + " where n.nspname = ? and c.relname = ?", owner, name).get(0));
                }
            }
        });
    }

    /** 表、视图或索引的列 */
    private List<List<String>> getColumns(int maxRow, String owner, String name) throws SQLException {
        // attnum > 0 drops system columns and not attisdropped drops dropped ones. format_type
        // renders the type with its modifier, e.g. character varying(20), and the left join to
        // _attrdef yields the default expression or null.
        String sql = "select a.attname as column_name, format_type(a.atttypid, a.atttypmod) as data_type, case when a.attnotnull then 'NO' else 'YES' end as is_nullable,"
                + " " + prefix + "_get_expr(d.adbin, d.adrelid) as default_value, col_description(a.attrelid, a.attnum) as comment"
                + " from " + prefix + "_attribute a join " + prefix + "_class c on c.oid = a.attrelid join " + prefix + "_namespace n on n.oid = c.relnamespace"
                + " left join " + prefix + "_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum"
                + " where n.nspname = ? and c.relname = ? and a.attnum > 0 and not a.attisdropped order by a.attnum";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow, owner, name);
    }

    private List<List<String>> getSequence(int maxRow, String owner, String name) throws SQLException {
        // format_type with a null modifier gives the plain type name, and the cycle flag is shown
        // as yes or no.
        String sql = "select format_type(s.seqtypid, null) as type, s.seqstart as start, s.seqmin as minimum, s.seqmax as maximum, s.seqincrement as increment,"
                + " case when s.seqcycle then 'yes' else 'no' end as cycles, s.seqcache as cache"
                + " from " + prefix + "_sequence s join " + prefix + "_class c on c.oid = s.seqrelid join " + prefix + "_namespace n on n.oid = c.relnamespace"
                + " where n.nspname = ? and c.relname = ?";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow, owner, name);
    }

    private String getTableDes(String owner, String name) throws SQLException {
        // Index rows cut the definition through ' USING ', so CREATE UNIQUE INDEX emp_pk ON
        // public.emp USING btree (id) with indisprimary set becomes PRIMARY KEY, btree (id).
        // Constraint rows are limited to checks and foreign keys, so the case maps c to C and the
        // rest to R.
        String sql = "select 'I' as kind, ci.relname as name, case when x.indisprimary then 'PRIMARY KEY, ' when x.indisunique then 'UNIQUE, ' else '' end"
                + " || regexp_replace(" + prefix + "_get_indexdef(x.indexrelid), '^.* USING ', '') as def"
                + " from " + prefix + "_index x join " + prefix + "_class ci on ci.oid = x.indexrelid join " + prefix + "_class c on c.oid = x.indrelid"
                + " join " + prefix + "_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relname = ?"
                + " union all select case con.contype when 'c' then 'C' else 'R' end, con.conname, " + prefix + "_get_constraintdef(con.oid, true)"
                + " from " + prefix + "_constraint con join " + prefix + "_class c on c.oid = con.conrelid join " + prefix + "_namespace n on n.oid = c.relnamespace"
                + " where con.contype in ('c', 'f') and n.nspname = ? and c.relname = ? order by name";
        // One owner and name pair is bound per union branch.
        return tableDes(SqlQueryUtil.selectStrMapList(conn, sql, owner, name, owner, name));
    }

    @Override
    protected CmdRs dn_data(int maxRow) {
        return list(QuickCmdEnum.dn, maxRow, "select n.nspname as name, " + prefix + "_get_userbyid(n.nspowner) as owner from " + prefix + "_namespace n where 1 = 1",
                "n.nspname", null, null);
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        return list(QuickCmdEnum.db, maxRow, "select t.spcname as name, " + prefix + "_get_userbyid(t.spcowner) as owner, " + prefix + "_tablespace_location(t.oid) as location"
                + " from " + prefix + "_tablespace t where 1 = 1", "t.spcname", null, null);
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        // Unlike the Oracle class, databases are listed, each with its owner and encoding name.
        return list(QuickCmdEnum.l, maxRow, "select d.datname as name, " + prefix + "_get_userbyid(d.datdba) as owner, " + prefix + "_encoding_to_char(d.encoding) as encoding,"
                + " d.datcollate, d.datctype from " + prefix + "_database d where 1 = 1", "d.datname", null, null);
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        return list(QuickCmdEnum.du, maxRow, "select r.rolname as role_name, r.rolsuper, r.rolinherit, r.rolcreaterole, r.rolcreatedb, r.rolcanlogin, r.rolreplication,"
                + " r.rolconnlimit, r.rolvaliduntil from " + prefix + "_roles r where 1 = 1", "r.rolname", null, null);
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        // relkind r and p take ordinary and partitioned tables, and the comment is read with
        // obj_description against the prefixed _class catalog.
        return list(QuickCmdEnum.dt, maxRow, "select c.relname as name, n.nspname as schema, " + prefix + "_get_userbyid(c.relowner) as owner,"
                + " obj_description(c.oid, '" + prefix + "_class') as comment" + rel + " where c.relkind in ('r', 'p')", "c.relname", "n.nspname", schema);
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        return list(QuickCmdEnum.di, maxRow, "select c.relname as name, n.nspname as schema, t.relname as table_name, " + prefix + "_get_userbyid(c.relowner) as owner,"
                + " " + prefix + "_get_indexdef(c.oid) as definition" + rel + " join " + prefix + "_index x on x.indexrelid = c.oid"
                + " join " + prefix + "_class t on t.oid = x.indrelid where 1 = 1", "c.relname", "n.nspname", schema);
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        return list(QuickCmdEnum.ds, maxRow, "select c.relname as name, n.nspname as schema, " + prefix + "_get_userbyid(c.relowner) as owner" + rel
                + " where c.relkind = 'S'", "c.relname", "n.nspname", schema);
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        // The result and argument helpers are called schema-qualified, in the prefix's _catalog
        // schema.
        return list(QuickCmdEnum.df, maxRow, "select p.proname as name, n.nspname as schema, " + prefix + "_catalog." + prefix + "_get_function_result(p.oid) as result_type,"
                + " " + prefix + "_catalog." + prefix + "_get_function_arguments(p.oid) as arguments from " + prefix + "_proc p"
                + " join " + prefix + "_namespace n on n.oid = p.pronamespace where 1 = 1", "p.proname", "n.nspname", schema);
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        // relkind v and m cover both views and materialized views.
        return list(QuickCmdEnum.dv, maxRow, "select c.relname as name, n.nspname as schema, " + prefix + "_get_userbyid(c.relowner) as owner,"
                + " obj_description(c.oid, '" + prefix + "_class') as comment" + rel + " where c.relkind in ('v', 'm')", "c.relname", "n.nspname", schema);
    }
}
