/*
 * Answers the shortcut commands for DB2 from the SYSCAT catalog views. The current schema is read
 * once in the constructor and filters object listings that have no pattern. \d merges tables,
 * views and sequences, plus indexes when a pattern is given, into one name, owner, type,
 * table_name shape. describeAll reads each row by position. Each match is then shown by its
 * columns, index columns or sequence details, with a base table also getting its index, check and
 * foreign-key summary.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.util.List;

/**
 * DB2的快捷命令，读SYSCAT视图；保留字列名加双引号
 */
public class Db2QuickCmd extends BaseQuickCmd {
    /** 表(含物化查询表、临时表)、视图和序列：name, owner, type(T、V、S), table_name */
    private static final String RELATIONS = "select tabname as name, tabschema as owner, case when type = 'V' then 'V' else 'T' end as type,"
            + " cast(null as varchar(128)) as table_name from syscat.tables where type in ('T', 'V', 'S', 'G')"
            + " union all select seqname, seqschema, 'S', cast(null as varchar(128)) from syscat.sequences where seqtype = 'S'";
    /**
     * Appended only to the pattern query, so \d without a pattern lists no indexes. Its fourth
     * column carries the index's table name.
     */
    private static final String INDEXES = " union all select indname, indschema, 'I', tabname from syscat.indexes";
    /**
     * data_type gets a size only for character and DECIMAL types; DECIMAL with length 10 and scale
     * 2 gives DECIMAL(10,2). DEFAULT is quoted because it is a reserved word.
     */
    private static final String COLUMNS = "select colname as column_name, typename || case when typename in ('VARCHAR', 'CHARACTER', 'VARGRAPHIC', 'GRAPHIC')"
            + " then '(' || rtrim(char(length)) || ')' when typename = 'DECIMAL' then '(' || rtrim(char(length)) || ',' || rtrim(char(scale)) || ')' else '' end as data_type,"
            + " nulls as is_nullable, \"DEFAULT\" as default_value, remarks from syscat.columns where tabschema = ? and tabname = ? order by colno";
    /**
     * Bound with index schema and index name, which identify a DB2 index without its table.
     */
    private static final String INDEX_COLUMNS = "select colname as column_name, colseq, colorder from syscat.indexcoluse where indschema = ? and indname = ? order by colseq";
    private static final String SEQUENCE = "select * from syscat.sequences where seqschema = ? and seqname = ?";
    /** 表的索引、检查约束和外键：kind, name, def */
    private static final String TABLE_DES = "select 'I' as kind, i.indname as name, case i.uniquerule when 'P' then 'PRIMARY KEY, ' when 'U' then 'UNIQUE, ' else '' end"
            + " || rtrim(i.indextype) || ' (' || (select listagg(c.colname, ', ') within group (order by c.colseq) from syscat.indexcoluse c"
            + " where c.indschema = i.indschema and c.indname = i.indname) || ')' as def from syscat.indexes i where i.tabschema = ? and i.tabname = ?"
            + " union all select 'C', constname, 'CHECK (' || text || ')' from syscat.checks where type = 'C' and tabschema = ? and tabname = ?"
            + " union all select 'R', r.constname, 'FOREIGN KEY (' || (select listagg(k.colname, ', ') within group (order by k.colseq) from syscat.keycoluse k"
            + " where k.tabschema = r.tabschema and k.tabname = r.tabname and k.constname = r.constname) || ') REFERENCES ' || rtrim(r.reftabschema) || '.' || r.reftabname"
            + " || '(' || (select listagg(k.colname, ', ') within group (order by k.colseq) from syscat.keycoluse k"
            + " where k.tabschema = r.reftabschema and k.tabname = r.reftabname and k.constname = r.refkeyname) || ')'"
            + " from syscat.references r where r.tabschema = ? and r.tabname = ? order by name";

    /**
     * Fixed at construction, so every command on this object filters by the schema that was
     * current then.
     */
    private final String schema;

    public Db2QuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * Both queries are wrapped as select * from (...) t so the name and owner aliases can be used
     * in the appended where and order by.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        // 无模式时列出当前schema的表、视图和序列，有模式时逐个描述匹配的表、视图、序列和索引(最多maxSet个)
        return describeAll(maxRow, maxSet, "select * from (" + RELATIONS + ") t where 1 = 1",
                "select * from (" + RELATIONS + INDEXES + ") t where 1 = 1", "name", "owner", schema, (cmdRs, name, owner, type, tabName) -> {
            // Here owner and name are the index schema and index name. Sequences show every
            // catalog column; tables and views show their columns.
            if ("I".equals(type)) {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, INDEX_COLUMNS, maxRow, owner, name));
            } else if ("S".equals(type)) {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, SEQUENCE, maxRow, owner, name));
            } else {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, COLUMNS, maxRow, owner, name));
                if ("T".equals(type)) {
                    // TABLE_DES has three union branches, each with its own schema and table
                    // placeholders, hence three bound pairs. tableDes keeps its name order within
                    // each section.
                    cmdRs.setDes(tableDes(SqlQueryUtil.selectStrMapList(conn, TABLE_DES, owner, name, owner, name, owner, name)));
                }
            }
        });
    }

    @Override
    protected CmdRs dn_data(int maxRow) {
        // schemaCol is null here and for tablespaces and authorities, so without a pattern every
        // row is listed. where 1 = 1 lets select append its condition with and.
        return list(QuickCmdEnum.dn, maxRow, "select schemaname, owner, create_time, remarks from syscat.schemata where 1 = 1", "schemaname", null, null);
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        return list(QuickCmdEnum.db, maxRow, "select tbspace, tbspacetype, datatype, pagesize, owner, remarks from syscat.tablespaces where 1 = 1", "tbspace", null, null);
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        return CmdRs.getEmpty("此数据库不支持\\l命令！", getTitle(QuickCmdEnum.l));
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        // 有库级权限的用户、组和角色
        return list(QuickCmdEnum.du, maxRow, "select grantee as user_name, granteetype, dbadmauth, connectauth from syscat.dbauth where 1 = 1", "grantee", null, null);
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        // Only type T is listed, so the S and G rows that \d shows as tables do not appear here.
        return list(QuickCmdEnum.dt, maxRow, "select tabname, tabschema, tbspace, card, create_time, remarks from syscat.tables where type = 'T'",
                "tabname", "tabschema", schema);
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        return list(QuickCmdEnum.di, maxRow, "select indname, tabname, uniquerule, indextype, colnames, indschema from syscat.indexes where 1 = 1",
                "indname", "indschema", schema);
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        // Reserved-word column names such as START and CYCLE are quoted.
        return list(QuickCmdEnum.ds, maxRow, "select seqname, seqschema, \"START\", \"INCREMENT\", \"MINVALUE\", \"MAXVALUE\", \"CYCLE\", \"CACHE\""
                + " from syscat.sequences where seqtype = 'S'", "seqname", "seqschema", schema);
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        // 函数和存储过程一起列出，routinetype区分
        return list(QuickCmdEnum.df, maxRow, "select routinename, routinetype, routineschema, \"LANGUAGE\", create_time from syscat.routines"
                + " where routinetype in ('F', 'P')", "routinename", "routineschema", schema);
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        return list(QuickCmdEnum.dv, maxRow, "select viewname, viewschema, owner, readonly, valid from syscat.views where 1 = 1", "viewname", "viewschema", schema);
    }
}
