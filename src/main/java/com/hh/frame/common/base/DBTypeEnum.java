package com.hh.frame.common.base;

/**
 * Database types; the JDBC URL's sub-protocol decides which one a connection is.
 */
public enum DBTypeEnum {
    oracle, sqlserver, mysql, mariadb, hive, pgsql, hhdb, db2, oscar, dm, kingbase, informix, cirrodata, oceanbase, maxcompute, mongodb, hsql
}
