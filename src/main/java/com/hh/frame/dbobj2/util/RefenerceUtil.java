/*
 * Builds one catalog query, chosen by the connection's database type, that finds the foreign keys
 * pointing at a given set of tables in one schema, and returns the rows as string maps.
 * getByRefInfoMap first resolves the database type and that type's foreign-key code, then quotes
 * the schema and table names, then picks the dialect. Every branch names its columns
 * constraint_name, table_schema, table_name (the referencing table) and ref_table_name (the
 * referenced table); the pgsql/hhdb branch also returns oid. main runs the lookup for two sample
 * tables on a dm test connection and prints the result.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RefenerceUtil {

     /**
     * 查询引用了指定表的外键信息
     * @param conn
     * @param schema 被引用表所在的schema
     * @param tableNameList 已传入的表名
     * @param exclude 是否排除schema内对已传入表之间的引用
     * @return 外键信息，表名为空或数据库类型不支持时返回空集合
     */
    public static List<Map<String,String>> getByRefInfoMap(Connection conn, String schema, List<String> tableNameList, boolean exclude) throws SQLException {

        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        // The foreign-key type code is looked up per database from TabObjEnum. Each branch
        // compares it against its catalog's constraint type column.
        String type = TabObjEnum.getDBTypeName(TabObjEnum.FK,dbTypeEnum);
        // Every branch splices newSchema in without adding quotes, so it must come from
        // dealSingleQuote as a complete literal.
        String newSchema = SqlStrUtil.dealSingleQuote(dbTypeEnum,schema);
        StringBuffer sql = new StringBuffer();
        // A null or empty list returns an empty list before any SQL is built, since an empty IN ()
        // list would not be valid.
        if (tableNameList == null || tableNameList.isEmpty()){
            return new ArrayList<>();
        }else {
            // Each name is quoted with inner single quotes doubled, and the list is wrapped in
            // parentheses: [DEP_1, O'X] becomes ('DEP_1','O''X'). The same string serves both the
            // IN filter and the exclude filter.
            String tabs = tableNameList.stream().map(t->"'"+t.replaceAll("'","''")+"'").collect(Collectors.joining(",", "(", ")"));

            switch (dbTypeEnum){
                case pgsql:
                case hhdb:
                    // pgsql and hhdb share one query. Only the catalog prefix differs, and its
                    // string form is joined to names such as _class and _constraint.
                    HHdbPgsqlPrefixEnum prefix = dbTypeEnum == DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh;
                    sql.append(" SELECT ct.oid,");
                    sql.append(" ct.conname AS constraint_name,");
                    sql.append(" np.nspname AS table_schema,");
                    sql.append(" cl2.relname AS table_name,");
                    sql.append(" cl1.relname AS ref_table_name");
                    sql.append(" FROM ");
                    sql.append(prefix+"_class cl1");
                    // Starting from the referenced tables cl1, confrelid finds the constraints
                    // pointing at them, conrelid gives the referencing table cl2, and connamespace
                    // gives its schema.
                    sql.append(" LEFT JOIN "+prefix+"_constraint ct ON ct.confrelid = cl1.oid");
                    sql.append(" LEFT JOIN "+prefix+"_namespace np ON np.oid = ct.connamespace");
                    sql.append(" LEFT JOIN "+prefix+"_class cl2 ON cl2.oid = ct.conrelid");
                    sql.append(" WHERE");
                    sql.append(" cl1.relnamespace = (SELECT oid FROM "+prefix+"_namespace WHERE nspname = "+newSchema+")");
                    sql.append(" AND ct.contype = '"+type+"'");
                    sql.append(" AND cl1.relname in "+tabs);
                    // With exclude, a row is kept only when the referencing table is outside the
                    // schema, or is in the schema but not in the list. With DEP_1 and EMP_1 in
                    // schema S, a key on S.EMP_1 referencing S.DEP_1 is dropped, while keys from
                    // S.BONUS or T.EMP_1 stay. The other branches apply the same rule to their own
                    // columns.
                    if (exclude){
                        sql.append(String.format(" AND ((np.nspname = %s and cl2.relname not in %s) OR (np.nspname != %s))",newSchema, tabs, newSchema));
                    }
                    break;
                case oracle :{

                    sql.append(" SELECT con2.CONSTRAINT_NAME AS constraint_name,");
                    sql.append(" con2.OWNER AS table_schema,");
                    sql.append(" con2.TABLE_NAME AS table_name,");
                    sql.append(" con1.TABLE_NAME AS ref_table_name ");
                    sql.append(" FROM ");
                    sql.append(" ALL_CONSTRAINTS con1 ");
                    // con1 is the key constraint on the referenced table, and con2 is the foreign
                    // key whose R_CONSTRAINT_NAME names it. The owner check below keeps each pair
                    // within one owner, since constraint names are unique only per owner.
                    sql.append(" LEFT JOIN ALL_CONSTRAINTS con2 ON con1.CONSTRAINT_NAME = con2.R_CONSTRAINT_NAME ");
                    sql.append(" LEFT JOIN ALL_OBJECTS o ON con2.TABLE_NAME = o.OBJECT_NAME AND o.OWNER = con2.OWNER ");  // 只保留普通表上的外键
                    sql.append(" LEFT JOIN ALL_NESTED_TABLES nt ON o.OBJECT_NAME = nt.TABLE_NAME AND nt.OWNER = con2.OWNER ");
                    sql.append(" WHERE ");
                    // Only ordinary tables remain. Nested tables, objects of other types,
                    // materialized view log tables and the RUPD$_ tables of primary-key logs are
                    // filtered out.
                    sql.append(" nt.TABLE_NAME is null ");
                    sql.append(" AND O.OBJECT_TYPE = 'TABLE'");
                    sql.append(" AND con1.OWNER = con2.R_OWNER");
                    sql.append(" AND con1.OWNER = "+newSchema);
                    sql.append(" AND con1.TABLE_NAME IN "+ tabs);
                    sql.append(" AND con2.CONSTRAINT_TYPE = '" + type + "'");
                    sql.append(" AND con2.TABLE_NAME NOT IN (SELECT LOG_TABLE FROM ALL_MVIEW_LOGS WHERE ALL_MVIEW_LOGS.LOG_OWNER =  con2.OWNER)");// 去除物化视图日志外键影响
                    sql.append(" AND con2.TABLE_NAME NOT IN (SELECT 'RUPD$_' || MASTER FROM ALL_MVIEW_LOGS WHERE ALL_MVIEW_LOGS.LOG_OWNER = con2.OWNER AND PRIMARY_KEY = 'YES') ");

                    if (exclude){
                        sql.append(String.format(" AND ((con2.OWNER = %s and con2.TABLE_NAME not in %s) OR (con2.OWNER != %s))",newSchema, tabs, newSchema));
                    }
                    sql.append(" ORDER BY con2.CONSTRAINT_NAME");
                }
                    break;
                case mysql:
                    // KEY_COLUMN_USAGE has one row per key column, so a multi-column key would
                    // repeat. DISTINCT collapses those rows, and BINARY keeps names that differ
                    // only in case apart.
                    sql.append(" SELECT DISTINCT (BINARY k.CONSTRAINT_NAME) AS constraint_name,");
                    sql.append(" k.TABLE_SCHEMA AS table_schema,");
                    sql.append(" k.TABLE_NAME AS table_name,");
                    sql.append(" k.REFERENCED_TABLE_NAME AS ref_table_name ");
                    sql.append(" FROM  ");
                    sql.append(" INFORMATION_SCHEMA.KEY_COLUMN_USAGE k,INFORMATION_SCHEMA.TABLE_CONSTRAINTS t  WHERE ");
                    sql.append(" k.CONSTRAINT_NAME = t.CONSTRAINT_NAME");
                    sql.append(" AND t.CONSTRAINT_TYPE = '" + type + "'");
                    sql.append(" AND k.REFERENCED_TABLE_NAME IN "+ tabs);
                    sql.append(" AND k.REFERENCED_TABLE_SCHEMA = "+ newSchema);
                    if (exclude){
                        sql.append(String.format(" AND ((k.TABLE_SCHEMA = %s and k.TABLE_NAME not in %s) OR (k.TABLE_SCHEMA != %s))",newSchema, tabs, newSchema));
                    }
                    sql.append(" ORDER BY CONSTRAINT_NAME");
                    break;
                case sqlserver:
                    sql.append(" SELECT  s1.NAME AS constraint_name,");
                    sql.append(" s.NAME AS table_schema,");
                    sql.append(" s2.NAME AS table_name,");
                    sql.append(" t.TABLE_NAME ref_table_name");
                    sql.append(" FROM");
                    // REFERENTIAL_CONSTRAINTS pairs each foreign key with the unique or primary
                    // key it targets. t supplies the referenced table, and the sysobjects row
                    // found by name leads through parent_obj to the referencing table s2 and its
                    // schema.
                    sql.append(" INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r");
                    sql.append(" LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON (r.UNIQUE_CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND r.UNIQUE_CONSTRAINT_NAME = t.CONSTRAINT_NAME)");
                    sql.append(" LEFT JOIN sys.sysobjects s1 ON s1.name = r.CONSTRAINT_NAME");
                    sql.append(" LEFT JOIN sys.objects s2 ON s1.parent_obj = s2.object_id");
                    sql.append(" LEFT JOIN sys.schemas s ON s2.schema_id = s.schema_id");
                    sql.append(" WHERE ");
                    // s1 is matched by name alone, so requiring its table's schema to equal
                    // CONSTRAINT_SCHEMA discards same-named constraints from other schemas.
                    sql.append(" s.name = r.CONSTRAINT_SCHEMA");
                    sql.append(" AND t.TABLE_SCHEMA  = "+ newSchema);
                    sql.append(" AND t.TABLE_NAME IN"+ tabs);
                    sql.append(" AND s1.xtype = '" + type + "'");
                    if (exclude){
                        sql.append(String.format(" AND ((s.name = %s and s2.name not in %s) OR (s.name != %s))",newSchema, tabs, newSchema));
                    }
                    break;
                case db2:
                    sql.append(" SELECT t.CONSTNAME AS constraint_name,");
                    sql.append(" t.TABSCHEMA AS table_schema,");
                    sql.append(" t.TABNAME  AS table_name,");
                    sql.append(" r.REFTABNAME AS ref_table_name");
                    sql.append(" FROM  ");
                    // SYSCAT.REFERENCES holds one row per foreign key, with both tables. TABCONST
                    // supplies the constraint type, and rows are ordered by creation time.
                    sql.append(" SYSCAT.REFERENCES r ");
                    sql.append(" LEFT JOIN SYSCAT.TABCONST t on r.CONSTNAME = t.CONSTNAME AND r.TABSCHEMA = t.TABSCHEMA  AND r.TABNAME = t.TABNAME");
                    sql.append(" WHERE ");
                    sql.append(" REFTABSCHEMA  = "+newSchema);
                    sql.append(" AND REFTABNAME IN" + tabs);
                    sql.append(" AND t.TYPE = '" + type + "'");
                    if (exclude){
                        sql.append(String.format(" AND ((t.TABSCHEMA = %s and t.TABNAME not in %s) OR (t.TABSCHEMA != %s))",newSchema, tabs, newSchema));
                    }
                    sql.append(" ORDER BY r.CREATE_TIME");

                    break;

                case oscar:
                case kingbase:
                    sql.append(" SELECT cons.CONNAME AS constraint_name,");
                    sql.append(" nsp.NSPNAME AS table_schema,");
                    sql.append(" c2.RELNAME AS table_name,");
                    sql.append(" c1.RELNAME as ref_table_name ");
                    sql.append(" FROM ");
                    // Same shape as the pgsql query, on the SYS_ catalogs: CONFRELID gives the
                    // referenced table c1 and CONRELID the referencing table c2.
                    sql.append(" SYS_CONSTRAINT cons ");
                    sql.append(" LEFT JOIN SYS_CLASS c1 ON cons.CONFRELID = c1.OID ");
                    sql.append(" LEFT JOIN SYS_CLASS c2 ON cons.CONRELID = c2.OID ");
                    sql.append(" LEFT JOIN SYS_NAMESPACE nsp ON c2.RELNAMESPACE = nsp.OID ");
                    sql.append(" WHERE ");
                    sql.append(" c1.RELNAMESPACE= (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME="+newSchema+")");
                    sql.append(" AND  cons.CONTYPE='"+ type +"' ");
                    sql.append(" AND c1.relname in "+ tabs);
                    if (exclude){
                        sql.append(String.format(" AND ((nsp.NSPNAME = %s and c2.RELNAME not in %s) OR (nsp.NSPNAME != %s))",newSchema, tabs, newSchema));
                    }

                    break;
                case dm:{

                    sql.append(" SELECT con2.CONSTRAINT_NAME AS constraint_name,");
                    sql.append(" con2.OWNER AS table_schema,");
                    sql.append(" con2.TABLE_NAME AS table_name,");
                    sql.append(" con1.TABLE_NAME AS ref_table_name ");
                    sql.append(" FROM ");
                    // Same pairing of con1 and con2 as the oracle branch, without the nested-table
                    // and materialized view log filters.
                    sql.append(" ALL_CONSTRAINTS con1 ");
                    sql.append(" LEFT JOIN ALL_CONSTRAINTS con2 ON con1.CONSTRAINT_NAME = con2.R_CONSTRAINT_NAME ");
                    sql.append(" WHERE ");
                    sql.append(" con1.OWNER = con2.R_OWNER");
                    sql.append(" AND con1.OWNER = "+newSchema);
                    sql.append(" AND con1.TABLE_NAME IN "+ tabs);
                    sql.append(" AND con2.CONSTRAINT_TYPE = '" + type + "'");
                    if (exclude){
                        sql.append(String.format(" AND ((con2.OWNER = %s and con2.TABLE_NAME not in %s) OR (con2.OWNER != %s))",newSchema, tabs, newSchema));
                    }

                    sql.append(" ORDER BY con2.CONSTRAINT_NAME");
                }
                break;
                case informix:
                    sql.append(" select a.constrname as constraint_name,b.owner as table_schema,b.tabname as table_name,");
                    // sysreferences links each constraint to ptabid, the referenced table d, while
                    // b is the table the constraint is defined on. Rows are ordered by constraint
                    // id.
                    sql.append(" d.tabname as ref_table_name from sysconstraints a ");
                    sql.append(" join systables b on a.tabid=b.tabid ");
                    sql.append(" join sysreferences c on c.constrid = a.constrid ");
                    sql.append(" join systables d on c.ptabid=d.tabid ");
                    sql.append(" where a.constrtype='").append(type).append("' and d.owner =").append(newSchema);
                    sql.append(" and d.tabname in").append(tabs);
                    if (exclude){
                        sql.append(String.format(" and ((b.owner = %s and b.tabname not in %s) OR (b.owner != %s)) ",newSchema, tabs, newSchema));
                    }
                    sql.append(" order by a.constrid ");
                    break;

                default:
                    // Types without a branch return an empty list without querying.
                    return new ArrayList<>();
            }

            // Each row comes back as a map from the aliased column names to their string values.
            return SqlQueryUtil.selectStrMapList(conn,sql.toString());
        }



    }

    public static void main(String[] args) throws Exception {
        JdbcBean jdbcBean = FrameTestUtil.getJdbcBean(DBTypeEnum.dm);
        Connection conn = ConnUtil.getConn(jdbcBean);

        List<String> list = new ArrayList<>();
        list.add("DEP_1");
        list.add("EMP_1");

        // exclude is true, so keys between DEP_1 and EMP_1 inside the test schema are left out of
        // the printed list.
        List<Map<String, String>> byRefInfoMap = getByRefInfoMap(conn, jdbcBean.getSchema(), list, true);
        System.out.println(byRefInfoMap);
    }
}
