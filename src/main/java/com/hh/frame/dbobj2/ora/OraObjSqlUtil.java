package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.VersionBean;

/**
 * Name queries for Oracle objects, returned as SQL text so that callers can wrap or extend them.
 */
public class OraObjSqlUtil {

    /**
     * One column job_name: DBMS_JOB job numbers, and from 10g on the scheduler jobs too. From 19c
     * DBMS_JOB jobs also appear as scheduler jobs named DBMS_JOB$_n; those are left to their
     * number.
     */
    public static String getQueryJobSubObjNamesSQL(VersionBean versionBean, String schema, boolean isDba) {
        String pre = isDba ? "dba" : "all";
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema);
        StringBuilder sql = new StringBuilder();
        sql.append("select to_char(job) as job_name from ").append(pre).append("_jobs where schema_user=").append(owner);
        if (versionBean.getBigVer() >= 10) {
            sql.append(" union all select job_name from ").append(pre).append("_scheduler_jobs where owner=").append(owner);
            if (versionBean.getBigVer() >= 19) {
                sql.append(" and job_name not like 'DBMS\\_JOB$\\_%' escape '\\'");
            }
        }
        return sql.toString();
    }

    /**
     * First column object_name; the SQL ends inside its WHERE clause, so conditions can be
     * appended. A package head is the PACKAGE object, a materialized view log its log table, a
     * database link OWNER.DB_LINK as OraSession lists it (owner the schema or PUBLIC).
     */
    public static String getQueryObjectSubObjNameSQL(String schema, Enum<?> objType, boolean isDba) {
        String pre = isDba ? "dba" : "all";
        OraSessionEnum type = objType instanceof OraSessionEnum ? (OraSessionEnum) objType : OraSessionEnum.valueOf(objType.name());
        String owner = SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema);
        if (type == OraSessionEnum.dblink) {
            return "select object_name from (select owner||'.'||db_link as object_name, owner from " + pre
                    + "_db_links) where owner in (" + owner + ", 'PUBLIC')";
        }
        StringBuilder sql = new StringBuilder("select object_name from ").append(pre).append("_objects where owner=").append(owner);
        switch (type) {
            case packhead:
                sql.append(" and object_type='PACKAGE'");
                break;
            case mviewlog:
                sql.append(" and object_type='TABLE' and object_name in (select log_table from ").append(pre)
                        .append("_mview_logs where log_owner=").append(owner).append(")");
                break;
            default:
                sql.append(" and object_type=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, type.getDbType()));
        }
        return sql.toString();
    }
}
