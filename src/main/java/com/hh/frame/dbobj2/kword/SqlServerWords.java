/*
 * Holds SQL Server word lists as public static arrays: reserved words, further T-SQL keywords, and
 * catalog view names. The two keyword arrays are upper case. View names keep their schema prefix,
 * either lower-case sys. or upper-case INFORMATION_SCHEMA., so a lookup by a bare view name such
 * as tables finds nothing. Nothing here is computed; each array is a plain literal, and since none
 * is final, other code can read the arrays or replace them.
 */
package com.hh.frame.dbobj2.kword;

/**
 * SQL Server 保留字, SQL关键字和目录视图(sys., INFORMATION_SCHEMA.).
 */
public class SqlServerWords {

    /**
     * SQL Server's reserved words, all in upper case, including underscored ones such as
     * CURRENT_TIMESTAMP and TRY_CONVERT; compare them against input after upper-casing it.
     */
    public static String[] RESERVE_KWORDS = { "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUTHORIZATION",
            "BACKUP", "BEGIN", "BETWEEN", "BREAK", "BROWSE", "BULK", "BY", "CASCADE", "CASE", "CHECK", "CHECKPOINT",
            "CLOSE", "CLUSTERED", "COALESCE", "COLLATE", "COLUMN", "COMMIT", "COMPUTE", "CONSTRAINT", "CONTAINS",
            "CONTAINSTABLE", "CONTINUE", "CONVERT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME",
            "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATABASE", "DBCC", "DEALLOCATE", "DECLARE", "DEFAULT",
            "DELETE", "DENY", "DESC", "DISK", "DISTINCT", "DISTRIBUTED", "DOUBLE", "DROP", "DUMP", "ELSE", "END",
            "ERRLVL", "ESCAPE", "EXCEPT", "EXEC", "EXECUTE", "EXISTS", "EXIT", "EXTERNAL", "FETCH", "FILE",
            "FILLFACTOR", "FOR", "FOREIGN", "FREETEXT", "FREETEXTTABLE", "FROM", "FULL", "FUNCTION", "GOTO", "GRANT",
            "GROUP", "HAVING", "HOLDLOCK", "IDENTITY", "IDENTITY_INSERT", "IDENTITYCOL", "IF", "IN", "INDEX",
            "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "KILL", "LEFT", "LIKE", "LINENO", "LOAD",
            "MERGE", "NATIONAL", "NOCHECK", "NONCLUSTERED", "NOT", "NULL", "NULLIF", "OF", "OFF", "OFFSETS", "ON",
            "OPEN", "OPENDATASOURCE", "OPENQUERY", "OPENROWSET", "OPENXML", "OPTION", "OR", "ORDER", "OUTER", "OVER",
            "PERCENT", "PIVOT", "PLAN", "PRECISION", "PRIMARY", "PRINT", "PROC", "PROCEDURE", "PUBLIC", "RAISERROR",
            "READ", "READTEXT", "RECONFIGURE", "REFERENCES", "REPLICATION", "RESTORE", "RESTRICT", "RETURN",
            "REVERT", "REVOKE", "RIGHT", "ROLLBACK", "ROWCOUNT", "ROWGUIDCOL", "RULE", "SAVE", "SCHEMA",
            "SECURITYAUDIT", "SELECT", "SEMANTICKEYPHRASETABLE", "SEMANTICSIMILARITYDETAILSTABLE",
            "SEMANTICSIMILARITYTABLE", "SESSION_USER", "SET", "SETUSER", "SHUTDOWN", "SOME", "STATISTICS",
            "SYSTEM_USER", "TABLE", "TABLESAMPLE", "TEXTSIZE", "THEN", "TO", "TOP", "TRAN", "TRANSACTION", "TRIGGER",
            "TRUNCATE", "TRY_CONVERT", "TSEQUAL", "UNION", "UNIQUE", "UNPIVOT", "UPDATE", "UPDATETEXT", "USE",
            "USER", "VALUES", "VARYING", "VIEW", "WAITFOR", "WHEN", "WHERE", "WHILE", "WITH", "WRITETEXT" };

    /**
     * Words that are not reserved but that SQL Server scripts commonly use. They include the
     * client batch separator GO, the error-handling words TRY, CATCH and THROW, locking hints,
     * data type names and built-in functions. Every entry is upper case, so matching must
     * upper-case the input.
     */
    public static String[] SQL_KWORDS = { "GO", "NOCOUNT", "OUTPUT", "INSERTED", "DELETED", "TRY", "CATCH",
            "THROW", "APPLY", "OFFSET", "ROWS", "NEXT", "ONLY", "PARTITION", "NOLOCK", "ROWLOCK", "UPDLOCK",
            "ISOLATION", "LEVEL", "SNAPSHOT", "RETURNS", "OUT", "SYNONYM", "SEQUENCE", "TYPE", "LOGIN", "ROLE",
            "ENABLE", "DISABLE", "INT", "BIGINT", "SMALLINT", "TINYINT", "BIT", "DECIMAL", "NUMERIC", "MONEY",
            "FLOAT", "REAL", "DATE", "TIME", "DATETIME", "DATETIME2", "DATETIMEOFFSET", "SMALLDATETIME", "CHAR",
            "VARCHAR", "NCHAR", "NVARCHAR", "TEXT", "NTEXT", "BINARY", "VARBINARY", "IMAGE", "UNIQUEIDENTIFIER",
            "XML", "MAX", "COUNT", "SUM", "AVG", "MIN", "STRING_AGG", "ROW_NUMBER", "RANK", "DENSE_RANK", "NTILE",
            "ISNULL", "IIF", "CHOOSE", "CAST", "FORMAT", "GETDATE", "GETUTCDATE", "SYSDATETIME", "DATEADD",
            "DATEDIFF", "DATENAME", "DATEPART", "LEN", "DATALENGTH", "SUBSTRING", "CHARINDEX", "LTRIM", "RTRIM",
            "REPLACE", "STUFF", "UPPER", "LOWER", "CONCAT", "NEWID", "SCOPE_IDENTITY", "OBJECT_ID", "OBJECT_NAME",
            "SCHEMA_NAME", "DB_NAME" };

    /**
     * Mixes catalog views, dynamic management views with the sys.dm_ prefix, compatibility views
     * such as sys.sysobjects, and INFORMATION_SCHEMA views. Each entry is the qualified name
     * exactly as a query writes it. A dot-qualified token must therefore be compared whole, and
     * sys. names are matched in lower case unless the caller folds case.
     */
    public static String[] SYS_VIEWS = { "sys.objects", "sys.all_objects", "sys.tables", "sys.views",
            "sys.columns", "sys.all_columns", "sys.types", "sys.table_types", "sys.schemas", "sys.indexes",
            "sys.index_columns", "sys.key_constraints", "sys.foreign_keys", "sys.foreign_key_columns",
            "sys.check_constraints", "sys.default_constraints", "sys.procedures", "sys.parameters",
            "sys.sql_modules", "sys.triggers", "sys.sequences", "sys.synonyms", "sys.extended_properties",
            "sys.identity_columns", "sys.partitions", "sys.allocation_units", "sys.databases", "sys.database_files",
            "sys.master_files", "sys.filegroups", "sys.database_principals", "sys.server_principals",
            "sys.database_permissions", "sys.database_role_members", "sys.configurations", "sys.dm_exec_sessions",
            "sys.dm_exec_requests", "sys.dm_exec_connections", "sys.dm_tran_locks", "sys.dm_os_wait_stats",
            "sys.sysobjects", "sys.syscolumns", "sys.sysindexes", "sys.sysusers", "sys.sysprocesses",
            "INFORMATION_SCHEMA.TABLES", "INFORMATION_SCHEMA.COLUMNS", "INFORMATION_SCHEMA.VIEWS",
            "INFORMATION_SCHEMA.ROUTINES", "INFORMATION_SCHEMA.PARAMETERS", "INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
            "INFORMATION_SCHEMA.KEY_COLUMN_USAGE", "INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS",
            "INFORMATION_SCHEMA.CHECK_CONSTRAINTS", "INFORMATION_SCHEMA.SCHEMATA" };
}
