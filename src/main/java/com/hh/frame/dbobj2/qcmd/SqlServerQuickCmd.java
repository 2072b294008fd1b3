/*
 * Answers the quick commands for SQL Server from the current database's sys catalog views, handing
 * each query to the inherited list and describeAll helpers. For d, the callback addresses objects
 * through object_id with a quoted schema.name string built from the matched row. It then fetches
 * index columns, sequence settings or column rows, and for tables a summary of indexes, check
 * constraints and foreign keys. db lists filegroups, and the current schema read in the
 * constructor scopes the object listings.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.util.List;

/**
 * SQL Server的快捷命令，读当前库的sys视图；表空间对应文件组
 */
public class SqlServerQuickCmd extends BaseQuickCmd {
    /** 表、视图和序列：name, owner, type(T、V、S), table_name */
    private static final String RELATIONS = "select o.name, s.name as owner, case o.type when 'U' then 'T' when 'V' then 'V' else 'S' end as type,"
            + " cast(null as sysname) as table_name from sys.objects o join sys.schemas s on s.schema_id = o.schema_id where o.type in ('U', 'V', 'SO')";
    /**
     * Added only to the pattern query of d. i.name is not null drops heaps, which sys.indexes
     * records without a name, and o.type keeps indexes on tables and views. table_name holds the
     * owning object, which the callback needs for object_id. RELATIONS casts its null table_name
     * to sysname so that these rows' names fit the union column.
     */
    private static final String INDEXES = " union all select i.name, s.name, 'I', o.name from sys.indexes i join sys.objects o on o.object_id = i.object_id"
            + " join sys.schemas s on s.schema_id = o.schema_id where i.name is not null and o.type in ('U', 'V')";
    /** 以下参数 object_id(?) 为 [schema].[name] */
    private static final String COLUMNS = "select c.name as column_name, t.name + case when t.name in ('varchar', 'char', 'varbinary', 'binary', 'nvarchar', 'nchar')"
            + " then '(' + case when c.max_length = -1 then 'max' when t.name in ('nvarchar', 'nchar') then cast(c.max_length / 2 as varchar(10))"
            + " else cast(c.max_length as varchar(10)) end + ')' when t.name in ('decimal', 'numeric') then '(' + cast(c.precision as varchar(10)) + ','"
            + " + cast(c.scale as varchar(10)) + ')' else '' end as data_type, case when c.is_nullable = 1 then 'YES' else 'NO' end as is_nullable,"
            + " d.definition as default_value, cast(p.value as nvarchar(4000)) as comment"
            + " from sys.columns c join sys.types t on t.user_type_id = c.user_type_id left join sys.default_constraints d on d.object_id = c.default_object_id"
            + " left join sys.extended_properties p on p.class = 1 and p.major_id = c.object_id and p.minor_id = c.column_id and p.name = 'MS_Description'"
            + " where c.object_id = object_id(?) order by c.column_id";
    /**
     * Included columns are listed too, flagged by is_included_column, in index_column_id order;
     * the binds are the table's quoted id and then the index name.
     */
    private static final String INDEX_COLUMNS = "select c.name as column_name, ic.key_ordinal, ic.is_descending_key, ic.is_included_column"
            + " from sys.indexes i join sys.index_columns ic on ic.object_id = i.object_id and ic.index_id = i.index_id"
            + " join sys.columns c on c.object_id = ic.object_id and c.column_id = ic.column_id"
            + " where i.object_id = object_id(?) and i.name = ? order by ic.index_column_id";
    /**
     * Bound by the sequence's own quoted id.
     */
    private static final String SEQUENCE = "select type_name(user_type_id) as type, start_value, minimum_value, maximum_value, increment, is_cycling,"
            + " cache_size, current_value from sys.sequences where object_id = object_id(?)";
    /** 表的索引、检查约束和外键：kind, name, def */
    private static final String TABLE_DES = "select 'I' as kind, i.name, case when i.is_primary_key = 1 then 'PRIMARY KEY, ' when i.is_unique = 1 then 'UNIQUE, ' else '' end"
            + " + lower(i.type_desc) + ' (' + stuff((select ', ' + c.name from sys.index_columns ic join sys.columns c on c.object_id = ic.object_id and c.column_id = ic.column_id"
            + " where ic.object_id = i.object_id and ic.index_id = i.index_id and ic.key_ordinal > 0 order by ic.key_ordinal for xml path('')), 1, 2, '') + ')' as def"
            + " from sys.indexes i where i.object_id = object_id(?) and i.name is not null"
            + " union all select 'C', k.name, 'CHECK ' + k.definition from sys.check_constraints k where k.parent_object_id = object_id(?)"
            + " union all select 'R', f.name, 'FOREIGN KEY (' + stuff((select ', ' + col_name(fc.parent_object_id, fc.parent_column_id) from sys.foreign_key_columns fc"
            + " where fc.constraint_object_id = f.object_id order by fc.constraint_column_id for xml path('')), 1, 2, '') + ') REFERENCES '"
            + " + object_schema_name(f.referenced_object_id) + '.' + object_name(f.referenced_object_id) + '('"
            + " + stuff((select ', ' + col_name(fc.referenced_object_id, fc.referenced_column_id) from sys.foreign_key_columns fc"
            + " where fc.constraint_object_id = f.object_id order by fc.constraint_column_id for xml path('')), 1, 2, '') + ')'"
            + " from sys.foreign_keys f where f.parent_object_id = object_id(?) order by name";

    /**
     * Current schema, fixed at construction and passed beside the owner column to describeAll and
     * the schema-scoped listings.
     */
    private final String schema;

    public SqlServerQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * As in the Oracle class, the union sits in a derived table so name and owner filter as plain
     * columns; the case in RELATIONS gives type letters U to T, V to V and SO to S.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        // 无模式时列出当前schema的表、视图和序列，有模式时逐个描述匹配的表、视图、序列和索引(最多maxSet个)
        return describeAll(maxRow, maxSet, "select * from (" + RELATIONS + ") t where 1 = 1",
                "select * from (" + RELATIONS + INDEXES + ") t where 1 = 1", "name", "owner", schema, (cmdRs, name, owner, type, tabName) -> {
            // object_id takes a quoted schema.name. For an index the table is quoted instead,
            // because object_id resolves the table and the index is matched by name afterwards;
            // e.g. index IX_A on dbo.T binds the quoted dbo.T and IX_A.
            String id = SqlStrUtil.dealDoubleQuote(DBTypeEnum.sqlserver, owner) + "."
                    + SqlStrUtil.dealDoubleQuote(DBTypeEnum.sqlserver, "I".equals(type) ? tabName : name);
            if ("I".equals(type)) {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, INDEX_COLUMNS, maxRow, id, name));
            } else if ("S".equals(type)) {
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, SEQUENCE, maxRow, id));
            } else {
                // COLUMNS halves max_length for nvarchar and nchar, whose lengths are stored in
                // bytes, so max_length 100 shows as nvarchar(50). A length of -1 shows as max, and
                // decimal shows precision and scale, e.g. decimal(10,2). Other types take ''
                // because + with null yields null in SQL Server. Comments come from the column's
                // MS_Description extended property.
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, COLUMNS, maxRow, id));
                if ("T".equals(type)) {
                    // TABLE_DES has three branches, each filtered by object_id(?), so the id is
                    // bound three times. Only key columns (key_ordinal > 0) are concatenated with
                    // for xml path, and stuff drops the leading comma and space: ', ID, NAME'
                    // becomes 'ID, NAME', giving PRIMARY KEY, clustered (ID, NAME). Foreign key
                    // columns are ordered by constraint_column_id on both sides so local and
                    // referenced columns pair up.
                    cmdRs.setDes(tableDes(SqlQueryUtil.selectStrMapList(conn, TABLE_DES, id, id, id)));
                }
            }
        });
    }

    @Override
    protected CmdRs dn_data(int maxRow) {
        return list(QuickCmdEnum.dn, maxRow, "select s.name as schema_name, p.name as owner from sys.schemas s"
                + " left join sys.database_principals p on p.principal_id = s.principal_id where 1 = 1", "s.name", null, null);
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        // Filegroups are what db lists for this database.
        return list(QuickCmdEnum.db, maxRow, "select name as filegroup_name, type_desc, is_default, is_read_only from sys.filegroups where 1 = 1", "name", null, null);
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        return list(QuickCmdEnum.l, maxRow, "select name as database_name, database_id, create_date, state_desc, collation_name from sys.databases where 1 = 1",
                "name", null, null);
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        return list(QuickCmdEnum.du, maxRow, "select name as user_name, type_desc, default_schema_name, create_date from sys.database_principals where 1 = 1",
                "name", null, null);
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        // minor_id 0 picks the table-level MS_Description rather than a column's.
        return list(QuickCmdEnum.dt, maxRow, "select t.name as table_name, s.name as owner, t.create_date, t.modify_date, cast(p.value as nvarchar(4000)) as comment"
                + " from sys.tables t join sys.schemas s on s.schema_id = t.schema_id left join sys.extended_properties p on p.class = 1"
                + " and p.major_id = t.object_id and p.minor_id = 0 and p.name = 'MS_Description' where 1 = 1", "t.name", "s.name", schema);
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        return list(QuickCmdEnum.di, maxRow, "select i.name as index_name, o.name as table_name, i.type_desc, i.is_unique, i.is_primary_key, s.name as owner"
                + " from sys.indexes i join sys.objects o on o.object_id = i.object_id join sys.schemas s on s.schema_id = o.schema_id"
                + " where i.name is not null and o.type in ('U', 'V')", "i.name", "s.name", schema);
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        return list(QuickCmdEnum.ds, maxRow, "select q.name as sequence_name, s.name as owner, q.start_value, q.increment, q.minimum_value, q.maximum_value,"
                + " q.is_cycling, q.current_value from sys.sequences q join sys.schemas s on s.schema_id = q.schema_id where 1 = 1", "q.name", "s.name", schema);
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        // 函数和存储过程一起列出，type_desc区分
        return list(QuickCmdEnum.df, maxRow, "select o.name, o.type_desc, s.name as owner, o.create_date, o.modify_date from sys.objects o"
                + " join sys.schemas s on s.schema_id = o.schema_id where o.type in ('FN', 'IF', 'TF', 'FS', 'FT', 'P', 'PC')", "o.name", "s.name", schema);
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        return list(QuickCmdEnum.dv, maxRow, "select v.name as view_name, s.name as owner, v.create_date, v.modify_date, v.with_check_option from sys.views v"
                + " join sys.schemas s on s.schema_id = v.schema_id where 1 = 1", "v.name", "s.name", schema);
    }
}
