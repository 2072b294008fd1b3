package com.hh.frame.common.base;

/**
 * Catalog prefix shared by pgsql (pg_class ...) and hhdb (hh_class ...); its name is concatenated
 * into catalog names.
 */
public enum HHdbPgsqlPrefixEnum {
    pg, hh
}
