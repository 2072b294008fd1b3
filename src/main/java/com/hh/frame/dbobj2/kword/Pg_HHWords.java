/*
 * Holds keyword lists that PostgreSQL and hhdb share, as public static arrays: reserved words and
 * further SQL keywords in upper case, and system catalog and view names in lower case. The hhdb
 * view names are not written out; the static block derives them from PG_SYS_VIEWS by swapping the
 * two-letter prefix. Java runs field initializers and static blocks in textual order. PG_SYS_VIEWS
 * must therefore stay declared above HH_SYS_VIEWS, whose length it fixes, and the block must
 * follow both.
 */
package com.hh.frame.dbobj2.kword;

/**
 * PostgreSQL 与 hhdb 共用的保留字和SQL关键字; 系统表和系统视图 pg_ 前缀, hhdb 同名以 hh_ 为前缀.
 */
public class Pg_HHWords {

    /**
     * Every entry is upper case, so a match against typed SQL must upper-case the word first.
     */
    public static String[] PGHH_RESERVE_KWORDS = { "ALL", "ANALYSE", "ANALYZE", "AND", "ANY", "ARRAY", "AS", "ASC",
            "ASYMMETRIC", "AUTHORIZATION", "BINARY", "BOTH", "CASE", "CAST", "CHECK", "COLLATE", "COLLATION",
            "COLUMN", "CONCURRENTLY", "CONSTRAINT", "CREATE", "CROSS", "CURRENT_CATALOG", "CURRENT_DATE",
            "CURRENT_ROLE", "CURRENT_SCHEMA", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT",
            "DEFERRABLE", "DESC", "DISTINCT", "DO", "ELSE", "END", "EXCEPT", "FALSE", "FETCH", "FOR", "FOREIGN",
            "FREEZE", "FROM", "FULL", "GRANT", "GROUP", "HAVING", "ILIKE", "IN", "INITIALLY", "INNER", "INTERSECT",
            "INTO", "IS", "ISNULL", "JOIN", "LATERAL", "LEADING", "LEFT", "LIKE", "LIMIT", "LOCALTIME",
            "LOCALTIMESTAMP", "NATURAL", "NOT", "NOTNULL", "NULL", "OFFSET", "ON", "ONLY", "OR", "ORDER", "OUTER",
            "OVERLAPS", "PLACING", "PRIMARY", "REFERENCES", "RETURNING", "RIGHT", "SELECT", "SESSION_USER",
            "SIMILAR", "SOME", "SYMMETRIC", "TABLE", "TABLESAMPLE", "THEN", "TO", "TRAILING", "TRUE", "UNION",
            "UNIQUE", "USER", "USING", "VARIADIC", "VERBOSE", "WHEN", "WHERE", "WINDOW", "WITH" };

    /**
     * Statement words, type names and common functions that are not reserved; these are upper case
     * too.
     */
    public static String[] PGHH_SQL_KWORDS = { "INSERT", "UPDATE", "DELETE", "VALUES", "SET", "ALTER", "DROP",
            "TRUNCATE", "BEGIN", "COMMIT", "ROLLBACK", "SAVEPOINT", "RELEASE", "TRANSACTION", "INDEX", "VIEW",
            "MATERIALIZED", "SEQUENCE", "FUNCTION", "PROCEDURE", "TRIGGER", "SCHEMA", "DATABASE", "ROLE",
            "EXTENSION", "TYPE", "DOMAIN", "RULE", "POLICY", "TABLESPACE", "TEMPORARY", "TEMP", "UNLOGGED", "IF",
            "EXISTS", "CASCADE", "RESTRICT", "REPLACE", "RETURNS", "LANGUAGE", "DECLARE", "RAISE", "EXCEPTION",
            "PERFORM", "LOOP", "WHILE", "EXECUTE", "CALL", "EXPLAIN", "VACUUM", "REINDEX", "CLUSTER", "COPY",
            "LISTEN", "NOTIFY", "LOCK", "REVOKE", "OWNER", "RENAME", "ADD", "KEY", "NULLS", "FIRST", "LAST", "OVER",
            "PARTITION", "RANGE", "ROWS", "BETWEEN", "CONFLICT", "NOTHING", "RECURSIVE", "FILTER", "WITHIN",
            "SMALLINT", "INTEGER", "BIGINT", "SERIAL", "BIGSERIAL", "NUMERIC", "REAL", "DOUBLE", "PRECISION",
            "VARCHAR", "CHAR", "TEXT", "BOOLEAN", "DATE", "TIME", "TIMESTAMP", "TIMESTAMPTZ", "INTERVAL", "BYTEA",
            "JSON", "JSONB", "UUID", "COALESCE", "NULLIF", "GREATEST", "LEAST", "EXTRACT", "COUNT", "SUM", "AVG",
            "MIN", "MAX", "STRING_AGG", "ARRAY_AGG", "ROW_NUMBER", "RANK", "DENSE_RANK", "NOW", "TO_CHAR",
            "TO_DATE", "SUBSTRING", "POSITION", "TRIM", "LOWER", "UPPER", "LENGTH", "CONCAT" };

    /**
     * Every entry starts with "pg", which the derivation below relies on; an entry without that
     * prefix would still lose its first two characters.
     */
    public static String[] PG_SYS_VIEWS = { "pg_class", "pg_namespace", "pg_attribute", "pg_attrdef",
            "pg_constraint", "pg_index", "pg_proc", "pg_type", "pg_trigger", "pg_rewrite", "pg_description",
            "pg_depend", "pg_inherits", "pg_database", "pg_tablespace", "pg_authid", "pg_auth_members", "pg_am",
            "pg_language", "pg_extension", "pg_sequence", "pg_enum", "pg_range", "pg_collation", "pg_operator",
            "pg_opclass", "pg_cast", "pg_aggregate", "pg_partitioned_table", "pg_policy", "pg_event_trigger",
            "pg_foreign_table", "pg_foreign_server", "pg_foreign_data_wrapper", "pg_statistic", "pg_tables",
            "pg_views", "pg_matviews", "pg_indexes", "pg_sequences", "pg_rules", "pg_policies", "pg_roles",
            "pg_user", "pg_shadow", "pg_group", "pg_user_mappings", "pg_settings", "pg_file_settings", "pg_locks",
            "pg_stats", "pg_cursors", "pg_prepared_statements", "pg_prepared_xacts", "pg_available_extensions",
            "pg_timezone_names", "pg_replication_slots", "pg_stat_activity", "pg_stat_database",
            "pg_stat_all_tables", "pg_stat_user_tables", "pg_stat_all_indexes", "pg_stat_user_indexes",
            "pg_statio_user_tables", "pg_stat_user_functions", "pg_stat_replication", "pg_stat_bgwriter" };

    /**
     * Same length and order as PG_SYS_VIEWS, so index i in one names the same object as index i in
     * the other; its slots stay null until the static block has run.
     */
    public static String[] HH_SYS_VIEWS = new String[PG_SYS_VIEWS.length];

    static {
        for (int i = 0; i < PG_SYS_VIEWS.length; i++) {
            // substring(2) drops the "pg" and keeps the underscore, so "pg_class" becomes "hh" +
            // "_class", giving "hh_class".
            HH_SYS_VIEWS[i] = "hh" + PG_SYS_VIEWS[i].substring(2);
        }
    }
}
