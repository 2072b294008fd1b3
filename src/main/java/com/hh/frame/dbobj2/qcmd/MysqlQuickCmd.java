/*
 * Answers the shortcut commands for MySQL from information_schema. A database is a schema there,
 * so \dn and \l run the same query and \ds reports no support. The current database is read once
 * at construction and filters listings that have no pattern. \d maps tables and views into name,
 * owner, type, table_name rows for describeAll. Each match is described by its columns or index
 * columns, with a base table also getting its index, check and foreign-key summary.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.util.List;

/**
 * MySQL的快捷命令，读information_schema；库即schema，无序列
 */
public class MysqlQuickCmd extends BaseQuickCmd {
    /** 表和视图：name, owner, type(T、V), table_name */
    private static final String RELATIONS = "select table_name as name, table_schema as owner, case when table_type = 'BASE TABLE' then 'T' else 'V' end as type, table_name"
            + " from information_schema.tables where table_type in ('BASE TABLE', 'VIEW', 'SYSTEM VIEW')";
    /**
     * statistics has one row per index column, so distinct leaves one row per index. table_name is
     * kept because index names such as PRIMARY repeat across tables.
     */
    private static final String INDEXES = " union all select distinct index_name, table_schema, 'I', table_name from information_schema.statistics";
    /**
     * column_type already holds the full type with size, e.g. varchar(20), so no size is rebuilt.
     */
    private static final String COLUMNS = "select column_name, column_type as data_type, is_nullable, column_default as default_value, column_comment as comment"
            + " from information_schema.columns where table_schema = ? and table_name = ? order by ordinal_position";
    /**
     * Bound with schema, table and index name, since an index name is unique only within its
     * table.
     */
    private static final String INDEX_COLUMNS = "select seq_in_index, column_name, collation, sub_part, non_unique, index_type"
            + " from information_schema.statistics where table_schema = ? and table_name = ? and index_name = ? order by seq_in_index";
    /** 表的索引、检查约束和外键：kind, name, def */
    private static final String TABLE_DES = "select 'I' as kind, index_name as name, concat(case when index_name = 'PRIMARY' then 'PRIMARY KEY, ' when non_unique = 0 then 'UNIQUE, ' else '' end,"
            + " index_type, ' (', group_concat(column_name order by seq_in_index separator ', '), ')') as def"
            + " from information_schema.statistics where table_schema = ? and table_name = ? group by index_name, non_unique, index_type"
            + " union all select 'C', tc.constraint_name, concat('CHECK (', cc.check_clause, ')') from information_schema.table_constraints tc"
            + " join information_schema.check_constraints cc on cc.constraint_schema = tc.constraint_schema and cc.constraint_name = tc.constraint_name"
            + " where tc.constraint_type = 'CHECK' and tc.table_schema = ? and tc.table_name = ?"
            + " union all select 'R', constraint_name, concat('FOREIGN KEY (', group_concat(column_name order by ordinal_position separator ', '), ') REFERENCES ',"
            + " referenced_table_schema, '.', referenced_table_name, '(', group_concat(referenced_column_name order by ordinal_position separator ', '), ')')"
            + " from information_schema.key_column_usage where table_schema = ? and table_name = ? and referenced_table_name is not null"
            + " group by constraint_name, referenced_table_schema, referenced_table_name";
    private static final String SCHEMAS = "select schema_name, default_character_set_name, default_collation_name from information_schema.schemata where 1 = 1";

    /**
     * Fixed at construction: each command filters by the database that was current when this
     * object was built.
     */
    private final String schema;

    public MysqlQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * Wrapping the union as select * from (...) t lets the appended filter and order by use the
     * name and owner aliases.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        // 无模式时列出当前库的表和视图，有模式时逐个描述匹配的表、视图和索引(最多maxSet个)
        return describeAll(maxRow, maxSet, "select * from (" + RELATIONS + ") t where 1 = 1",
                "select * from (" + RELATIONS + INDEXES + ") t where 1 = 1", "name", "owner", schema, (cmdRs, name, owner, type, tabName) -> {
            if ("I".equals(type)) {
                // tabName, the fourth objects column, is needed to find the index. Views get their
                // columns without the TABLE_DES summary.
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, INDEX_COLUMNS, maxRow, owner, tabName, name));
            } else {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, COLUMNS, maxRow, owner, name));
                if ("T".equals(type)) {
                    // Each of the three union branches takes its own schema and table pair. The
                    // index branch groups statistics rows into one line per index, so PRIMARY on
                    // id gives PRIMARY KEY, BTREE (id).
                    cmdRs.setDes(tableDes(SqlQueryUtil.selectStrMapList(conn, TABLE_DES, owner, name, owner, name, owner, name)));
                }
            }
        });
    }

    @Override
    protected CmdRs dn_data(int maxRow) {
        return list(QuickCmdEnum.dn, maxRow, SCHEMAS, "schema_name", null, null);
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        // Only file rows with a tablespace name are listed, with no schema filter.
        return list(QuickCmdEnum.db, maxRow, "select tablespace_name, engine, file_type, file_name from information_schema.files where tablespace_name is not null",
                "tablespace_name", null, null);
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        return list(QuickCmdEnum.l, maxRow, SCHEMAS, "schema_name", null, null);
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        // The pattern and order use the user column itself, since the user_name alias is not
        // visible in the where clause. Each host entry of a user is its own row.
        return list(QuickCmdEnum.du, maxRow, "select user as user_name, host from mysql.user where 1 = 1", "user", null, null);
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        return list(QuickCmdEnum.dt, maxRow, "select table_name, table_schema, engine, table_rows, create_time, table_comment"
                + " from information_schema.tables where table_type = 'BASE TABLE'", "table_name", "table_schema", schema);
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        // Grouping sits in a derived table so the appended schema or pattern condition filters
        // after aggregation. This gives one row per index, with its columns joined by comma in key
        // order.
        return list(QuickCmdEnum.di, maxRow, "select * from (select index_name, table_name, non_unique, index_type,"
                + " group_concat(column_name order by seq_in_index separator ', ') as column_name, table_schema from information_schema.statistics"
                + " group by table_schema, table_name, index_name, non_unique, index_type) t where 1 = 1", "index_name", "table_schema", schema);
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        return CmdRs.getEmpty("此数据库不支持\\ds命令！", getTitle(QuickCmdEnum.ds));
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        // 函数和存储过程一起列出，routine_type区分
        return list(QuickCmdEnum.df, maxRow, "select routine_name, routine_type, data_type, routine_schema, created from information_schema.routines where 1 = 1",
                "routine_name", "routine_schema", schema);
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        // The filter uses table_name because the view_name alias is not visible in the where
        // clause of the same query.
        return list(QuickCmdEnum.dv, maxRow, "select table_name as view_name, table_schema, is_updatable, definer, security_type from information_schema.views where 1 = 1",
                "table_name", "table_schema", schema);
    }
}
