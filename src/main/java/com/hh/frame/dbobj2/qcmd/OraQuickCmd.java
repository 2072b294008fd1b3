/*
 * Answers the psql-style quick commands for an Oracle connection by building queries over the ALL_
 * dictionary views and handing them to the inherited list and describeAll helpers, together with
 * the filter column names and, for schema-scoped listings, the owner column and the current
 * schema. For d, describeAll gets two object queries, one without and one with indexes, plus a
 * callback that fills each matched object's result. That result holds index columns, sequence
 * settings or column rows, and tables also get an index and constraint summary. The schema is read
 * once in the constructor, and \l returns a message-only result.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.util.List;

/**
 * Oracle的快捷命令，读ALL_视图；模式不转大写
 */
public class OraQuickCmd extends BaseQuickCmd {
    /** 表、视图和序列：name, owner, type(T、V、S), table_name */
    private static final String RELATIONS = "select table_name as name, owner, 'T' as type, table_name from all_tables"
            + " union all select view_name, owner, 'V', null from all_views"
            + " union all select sequence_name, sequence_owner, 'S', null from all_sequences";
    /**
     * Appended only to the pattern query of d, so indexes show up when describing by name but not
     * in the plain object list; table_name carries the indexed table, which INDEX_COLUMNS binds
     * second.
     */
    private static final String INDEXES = " union all select index_name, owner, 'I', table_name from all_indexes";
    /**
     * The display type is DATA_TYPE plus a suffix: VARCHAR2 with char_length 20 gives
     * VARCHAR2(20), and NUMBER with precision 10 and scale 2 gives NUMBER(10,2). For DATE the case
     * yields null and Oracle's || skips null, leaving just DATE. The left join keeps columns that
     * have no comment.
     */
    private static final String COLUMNS = "select c.column_name, c.data_type || case when c.data_type in ('VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR') then '(' || c.char_length || ')'"
            + " when c.data_type = 'NUMBER' and c.data_precision is not null then '(' || c.data_precision || ',' || c.data_scale || ')' end as data_type,"
            + " c.nullable, c.data_default as default_value, m.comments as \"comment\""
            + " from all_tab_columns c left join all_col_comments m on m.owner = c.owner and m.table_name = c.table_name and m.column_name = c.column_name"
            + " where c.owner = ? and c.table_name = ? order by c.column_id";
    /**
     * Binds index owner, table name and index name, in that order.
     */
    private static final String INDEX_COLUMNS = "select column_name, column_position, descend from all_ind_columns"
            + " where index_owner = ? and table_name = ? and index_name = ? order by column_position";
    private static final String SEQUENCE = "select min_value, max_value, increment_by, cycle_flag, order_flag, cache_size, last_number"
            + " from all_sequences where sequence_owner = ? and sequence_name = ?";
    /** 表的索引、检查约束(不含NOT NULL)和外键：kind, name, def */
    private static final String TABLE_DES = "select 'I' as kind, i.index_name as name, case when c.constraint_name is not null then 'PRIMARY KEY, '"
            + " when i.uniqueness = 'UNIQUE' then 'UNIQUE, ' end || i.index_type || ' (' || listagg(ic.column_name, ', ') within group (order by ic.column_position) || ')' as def"
            + " from all_indexes i join all_ind_columns ic on ic.index_owner = i.owner and ic.index_name = i.index_name"
            + " left join all_constraints c on c.owner = i.table_owner and c.table_name = i.table_name and c.index_name = i.index_name and c.constraint_type = 'P'"
            + " where i.table_owner = ? and i.table_name = ? group by i.index_name, i.uniqueness, i.index_type, c.constraint_name"
            + " union all select 'C', constraint_name, 'CHECK (' || search_condition_vc || ')' from all_constraints"
            + " where constraint_type = 'C' and owner = ? and table_name = ? and search_condition_vc not like '\"%\" IS NOT NULL'"
            + " union all select 'R', a.constraint_name, 'FOREIGN KEY (' || listagg(ac.column_name, ', ') within group (order by ac.position) || ') REFERENCES '"
            + " || b.owner || '.' || b.table_name || '(' || listagg(bc.column_name, ', ') within group (order by ac.position) || ')'"
            + " from all_constraints a join all_cons_columns ac on ac.owner = a.owner and ac.constraint_name = a.constraint_name"
            + " join all_constraints b on b.owner = a.r_owner and b.constraint_name = a.r_constraint_name"
            + " join all_cons_columns bc on bc.owner = b.owner and bc.constraint_name = b.constraint_name and bc.position = ac.position"
            + " where a.constraint_type = 'R' and a.owner = ? and a.table_name = ? group by a.constraint_name, b.owner, b.table_name order by name";

    /**
     * Current schema, fixed at construction and passed beside the owner column to describeAll and
     * the schema-scoped listings.
     */
    private final String schema;

    public OraQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * Both d queries wrap the union in a derived table so the outer where can filter on the
     * unioned name and owner columns, which no single branch's where could do; the callback then
     * picks the detail query by the type letter.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        // 无模式时列出当前schema的表、视图和序列，有模式时逐个描述匹配的表、视图、序列和索引(最多maxSet个)
        return describeAll(maxRow, maxSet, "select * from (" + RELATIONS + ") t where 1 = 1",
                "select * from (" + RELATIONS + INDEXES + ") t where 1 = 1", "name", "owner", schema, (cmdRs, name, owner, type, tabName) -> {
            if ("I".equals(type)) {
                // For an index row, owner is the index owner and tabName its table, which matches
                // the bind order of INDEX_COLUMNS.
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, INDEX_COLUMNS, maxRow, owner, tabName, name));
            } else if ("S".equals(type)) {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, SEQUENCE, maxRow, owner, name));
            } else {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, COLUMNS, maxRow, owner, name));
                if ("T".equals(type)) {
                    // TABLE_DES has three union branches, each bound by owner and table name,
                    // hence the pair three times. Index rows read PRIMARY KEY when a P constraint
                    // uses the index, else UNIQUE if unique, else no prefix, e.g. NORMAL (DEPTNO).
                    // Foreign key rows pair local and referenced columns by position, e.g. FOREIGN
                    // KEY (DEPTNO) REFERENCES SCOTT.DEPT(DEPTNO). All rows sort by name across
                    // kinds.
                    cmdRs.setDes(tableDes(SqlQueryUtil.selectStrMapList(conn, TABLE_DES, owner, name, owner, name, owner, name)));
                }
            }
        });
    }

    /**
     * Wrapped in a derived table so the alias schema_name, which the grouped query's own where
     * can't see, works as the filter column; owner and schema are null here, unlike the object
     * listings.
     */
    @Override
    protected CmdRs dn_data(int maxRow) {
        // 有可见对象的用户即schema
        return list(QuickCmdEnum.dn, maxRow, "select * from (select owner as schema_name, count(*) as object_count from all_objects group by owner) t where 1 = 1",
                "schema_name", null, null);
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        return list(QuickCmdEnum.db, maxRow, "select tablespace_name, status, contents, extent_management, block_size from user_tablespaces where 1 = 1",
                "tablespace_name", null, null);
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        // Returns a result with no data, carrying only the message and the \l title.
        return CmdRs.getEmpty("此数据库不支持\\l命令！", getTitle(QuickCmdEnum.l));
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        // Filters on username, the real column, because a where clause can't use the select-list
        // alias user_name; dt likewise filters on t.table_name.
        return list(QuickCmdEnum.du, maxRow, "select username as user_name, user_id, created from all_users where 1 = 1", "username", null, null);
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        return list(QuickCmdEnum.dt, maxRow, "select t.table_name, t.owner, t.tablespace_name, c.comments from all_tables t"
                + " left join all_tab_comments c on c.owner = t.owner and c.table_name = t.table_name where 1 = 1", "t.table_name", "t.owner", schema);
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        return list(QuickCmdEnum.di, maxRow, "select index_name, index_type, table_name, uniqueness, status, owner from all_indexes where 1 = 1",
                "index_name", "owner", schema);
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        return list(QuickCmdEnum.ds, maxRow, "select sequence_name, min_value, max_value, increment_by, cycle_flag, order_flag, cache_size, last_number, sequence_owner"
                + " from all_sequences where 1 = 1", "sequence_name", "sequence_owner", schema);
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        // 函数和存储过程一起列出，type区分
        return list(QuickCmdEnum.df, maxRow, "select object_name as name, object_type as type, owner, status, created, last_ddl_time from all_objects"
                + " where object_type in ('PROCEDURE', 'FUNCTION')", "object_name", "owner", schema);
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        return list(QuickCmdEnum.dv, maxRow, "select view_name, owner, text_length from all_views where 1 = 1", "view_name", "owner", schema);
    }
}
