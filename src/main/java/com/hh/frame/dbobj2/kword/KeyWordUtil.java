/*
 * Builds JSON word entries, each carrying meta, caption, value and score, from two sources: fixed
 * keyword and system-view lists chosen by database type and category, and live object names read
 * through a database-specific session. getKWords dispatches by database type to private helpers,
 * each copying one static word array into a fresh HashSet. getKeyWordJson and getDbObjectJson
 * detect the database type from a connection and pass the words to keyWordsJson, which turns each
 * word into one entry. The class keeps no state, so its methods can be called in any order.
 */
package com.hh.frame.dbobj2.kword;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.db2.Db2Schema;
import com.hh.frame.dbobj2.dm.DmSession;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSession;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSession;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSession;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSession;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionEnum;
import com.hh.frame.dbobj2.ora.OraSession;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSession;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlServerDatabase;
import com.hh.frame.dbobj2.sqlserver.SqlSession;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class KeyWordUtil {

    /**
     * Picks the word source for one category. oceanbase and any other type without a case fall to
     * default and get an empty set, which is why getKeyWordJson first maps oceanbase to a
     * compatible mode. A type whose helper ignores a category, such as USER_VIEW for pgsql, also
     * yields an empty set.
     */
    public static Set<String> getKWords(KWorkType keyType, DBTypeEnum dbtype) {
        switch (dbtype) {
            case oracle:
                return getOraWords(keyType);
            case pgsql:
                return getPgWords(keyType);
            case hhdb:
                return getHHWords(keyType);
            case mysql:
                return getMysqlWords(keyType);
            case sqlserver:
                return getSqlServerWords(keyType);
            case db2:
                return getDB2Words(keyType);
            case kingbase:
                return getKingbaseWords(keyType);
            case dm:
                return getDmWords(keyType);
            case oscar:
                return getOscarWords(keyType);
            default:
                return new HashSet<>();
        }
    }

    /**
     * Unions every KWorkType category for one database. Because the result is a Set, a word found
     * in both the reserved and SQL lists appears once here.
     */
    public static Set<String> getKWords(DBTypeEnum dbtype) {
        Set<String> list = new HashSet<>();
        for (KWorkType kt : KWorkType.values()) {
            list.addAll(getKWords(kt, dbtype));
        }
        return list;
    }

    /**
     * Appends one entry per word, using the word as both caption and value and the string "0" as
     * score. A null items array makes the call do nothing, while set must be non-null because it
     * is iterated. Entry order follows the collection's iteration order, which for the HashSets
     * built in this class is unspecified.
     */
    public static void keyWordsJson(JsonArray items, final Collection<String> set, String meta) {
        if (items == null)
            return;
        for (String word : set) {
            JsonObject item = Json.object();
            item.add("meta", meta);
            item.add("caption", word);
            item.add("value", word);
            item.add("score", "0");
            items.add(item);
        }
    }

    /**
     * 获取系统关键字的json数组，caption取[0]，value取[1]
     */
    public static JsonArray getVMkeyWordsJson() throws SQLException {
        JsonArray items = new JsonArray();
        List<String[]> list = VM_Words.VM_KWORDS();
        // Each entry must hold at least two elements, or reading entry[1] throws
        // ArrayIndexOutOfBoundsException.
        for (String[] entry : list) {
            JsonObject item = Json.object();
            item.add("meta", "key");
            item.add("caption", entry[0]);
            item.add("value", entry[1]);
            item.add("score", "0");
            items.add(item);
        }
        return items;
    }

    public static JsonArray getKeyWordJson(Connection conn) throws SQLException {
        DBTypeEnum dbtype = DriverUtil.getDbType(conn);
        // getKWords has no oceanbase case, so the type is replaced by whatever getOceanBaseMode
        // returns for this connection. If that type also has no case, the result is an empty
        // array.
        if (dbtype == DBTypeEnum.oceanbase) {
            dbtype = DriverUtil.getOceanBaseMode(conn);
        }
        JsonArray items = new JsonArray();
        // Categories are appended in the fixed order reserve, key, sys_view, user_view, each from
        // its own set. A word listed in two categories therefore yields two entries with different
        // meta values.
        keyWordsJson(items, getKWords(KWorkType.RESERVE, dbtype), "reserve");
        keyWordsJson(items, getKWords(KWorkType.SQL, dbtype), "key");
        keyWordsJson(items, getKWords(KWorkType.SYS_VIEW, dbtype), "sys_view");
        keyWordsJson(items, getKWords(KWorkType.USER_VIEW, dbtype), "user_view");
        return items;
    }

    /**
     * @param type 从枚举类中读取
     */
    public static void getDbObjectJson(JsonArray items, Connection conn, String schema, String... type)
            throws SQLException {
        // Appends the names of existing objects in the schema for each requested kind, using the
        // kind string (for example "table") both to look up the enum and as the meta label. The
        // database type comes straight from the connection, so oceanbase goes to its own session
        // here instead of being mapped to a mode. Types without a case fall to default and add
        // nothing.
        DBTypeEnum dbtype = DriverUtil.getDbType(conn);
        if (null == items) {
            items = new JsonArray();
        }
        switch (dbtype) {
            case oracle:
                OraSession oraSession = new OraSession(conn, schema);
                for (String s : type) {
                    try {
                        // getEnum is checked first because valueOf throws IllegalArgumentException
                        // for an unknown name, so an unsupported kind is skipped silently. The
                        // surrounding try keeps one failing query from stopping the remaining
                        // kinds.
                        if (null != OraSessionEnum.getEnum(s))
                            keyWordsJson(items, oraSession.getSubObjNames(OraSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case pgsql:
            case hhdb:
                // pgsql and hhdb share the same session class and differ only in this prefix. A
                // blank schema defaults to "public".
                HHdbPgsqlPrefixEnum prefix = dbtype == DBTypeEnum.hhdb ? HHdbPgsqlPrefixEnum.hh
                        : HHdbPgsqlPrefixEnum.pg;
                HHdbSession hhdbSession = new HHdbSession(conn, StringUtils.isNotBlank(schema) ? schema : "public",
                        prefix);
                for (String s : type) {
                    try {
                        if (null != HHdbSessionEnum.getEnum(s))
                            keyWordsJson(items, hhdbSession.getSubObjNames(HHdbSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case mysql:
                MysqlSession mysqlSession = new MysqlSession(conn, schema);
                for (String s : type) {
                    try {
                        if (null != MysqlSessionEnum.getEnum(s))
                            keyWordsJson(items, mysqlSession.getSubObjNames(MysqlSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case sqlserver:
                // SQL Server names are gathered across every user schema that getUserSchema
                // returns; the schema argument is not read in this branch.
                SqlServerDatabase database = new SqlServerDatabase(conn);
                for (String s : type) {
                    try {
                        if (null != SqlSessionEnum.getEnum(s)) {
                            // The LinkedHashSet keeps first-seen order and drops repeats. Each
                            // name is qualified with its schema, so table t1 in schema dbo becomes
                            // "dbo.t1", and the same table name in two schemas gives two entries.
                            LinkedHashSet<String> list = new LinkedHashSet<>();
                            for (Map<String, String> map : database.getUserSchema()) {
                                SqlSession sqlSession = new SqlSession(conn, map.get("schema_name"));
                                sqlSession.getSubObjNames(SqlSessionEnum.valueOf(s))
                                        .forEach(a -> list.add(map.get("schema_name") + "." + a));
                            }
                            keyWordsJson(items, list, s);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case db2:
                Db2Schema db2Schema = new Db2Schema(conn, schema);
                for (String s : type) {
                    try {
                        // DB2 has no enum check: the kind is compared with four literal strings.
                        // Any other kind leaves the list empty, so keyWordsJson adds nothing, and
                        // each kind reads its own name column from the returned row maps.
                        List<String> list = new ArrayList<>();
                        if (s.equals("table")) {
                            db2Schema.getAllTable().forEach(a -> list.add(a.get("table_name")));
                        } else if (s.equals("view")) {
                            db2Schema.getAllView().forEach(a -> list.add(a.get("view_name")));
                        } else if (s.equals("function")) {
                            db2Schema.getAllFunction().forEach(a -> list.add(a.get("function_name")));
                        } else if (s.equals("procedure")) {
                            db2Schema.getAllProcedure().forEach(a -> list.add(a.get("procedure_name")));
                        }
                        keyWordsJson(items, list, s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case kingbase:
                KingbaseSession kingbaseSession = new KingbaseSession(conn, schema);
                for (String s : type) {
                    try {
                        if (null != KingbaseSessionEnum.getEnum(s))
                            keyWordsJson(items, kingbaseSession.getSubObjNames(KingbaseSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case dm:
                DmSession dmSession = new DmSession(conn, schema);
                for (String s : type) {
                    try {
                        if (null != DmSessionEnum.getEnum(s))
                            keyWordsJson(items, dmSession.getSubObjNames(DmSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case oscar:
                OscarSession oscarSession = new OscarSession(conn, schema);
                for (String s : type) {
                    try {
                        if (null != OscarSessionEnum.getEnum(s))
                            keyWordsJson(items, oscarSession.getSubObjNames(OscarSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case oceanbase:
                OceanBaseSession oceanBaseSession = new OceanBaseSession(conn, schema);
                for (String s : type) {
                    try {
                        if (null != OceanBaseSessionEnum.getEnum(s))
                            keyWordsJson(items, oceanBaseSession.getSubObjNames(OceanBaseSessionEnum.valueOf(s)), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Prints the sizes of the Oracle word sets, then a timestamp around each keyWordsJson call, so
     * the differences show in milliseconds how long converting each category takes.
     */
    public static void main(String[] args) {

        System.out.println(getKWords(DBTypeEnum.oracle));
        System.out.println(getKWords(KWorkType.SQL, DBTypeEnum.oracle).size());
        System.out.println(getKWords(KWorkType.SYS_VIEW, DBTypeEnum.oracle).size());
        System.out.println(getKWords(KWorkType.USER_VIEW, DBTypeEnum.oracle).size());
        System.out.println(getKWords(DBTypeEnum.oracle).size());
        System.out.println(System.currentTimeMillis());
        JsonArray items = new JsonArray();
        keyWordsJson(items, getKWords(KWorkType.SQL, DBTypeEnum.oracle), "key");
        System.out.println(System.currentTimeMillis());
        keyWordsJson(items, getKWords(KWorkType.SYS_VIEW, DBTypeEnum.oracle), "key");
        System.out.println(System.currentTimeMillis());
        keyWordsJson(items, getKWords(KWorkType.USER_VIEW, DBTypeEnum.oracle), "key");
        System.out.println(System.currentTimeMillis());
    }

    /**
     * Each helper builds a fresh HashSet per call, so callers may change the result without
     * touching the static arrays, and repeated entries in an array collapse to one. The checks are
     * separate ifs, but one keyType matches at most one of them.
     */
    private static Set<String> getOraWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, OraWords.ORA_RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, OraWords.ORA_SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, OraWords.ORA_SYS_VIEWS);
        }
        if (keyType == KWorkType.USER_VIEW) {
            Collections.addAll(list, OraWords.ORA_USER_VIEWS);
        }
        return list;
    }

    /**
     * Oscar has a USER_VIEW list, as do Oracle, Kingbase and DM; the pgsql, hhdb, mysql, SQL
     * Server and DB2 helpers have none and return an empty set for that category.
     */
    private static Set<String> getOscarWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, OscarWords.RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, OscarWords.SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, OscarWords.SYS_VIEWS);
        }
        if (keyType == KWorkType.USER_VIEW) {
            Collections.addAll(list, OscarWords.USER_VIEWS);
        }
        return list;
    }

    private static Set<String> getKingbaseWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, KingbaseWords.RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, KingbaseWords.SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, KingbaseWords.SYS_VIEWS);
        }
        if (keyType == KWorkType.USER_VIEW) {
            Collections.addAll(list, KingbaseWords.USER_VIEWS);
        }
        return list;
    }

    private static Set<String> getDmWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, DMWords.DM_RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, DMWords.DM_SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, DMWords.DM_SYS_VIEWS);
        }

        if (keyType == KWorkType.USER_VIEW) {
            Collections.addAll(list, DMWords.DM_USER_VIEWS);
        }
        return list;
    }

    /**
     * pgsql and hhdb share the reserved and SQL arrays and differ only in their system-view array.
     */
    private static Set<String> getPgWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, Pg_HHWords.PGHH_RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, Pg_HHWords.PGHH_SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, Pg_HHWords.PG_SYS_VIEWS);
        }
        return list;
    }

    private static Set<String> getHHWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, Pg_HHWords.PGHH_RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, Pg_HHWords.PGHH_SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, Pg_HHWords.HH_SYS_VIEWS);
        }
        return list;
    }

    private static Set<String> getMysqlWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, MysqlWords.MYSQL_RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, MysqlWords.MYSQL_SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, MysqlWords.MYSQL_SYS_VIEWS);
        }
        return list;
    }

    private static Set<String> getSqlServerWords(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, SqlServerWords.RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, SqlServerWords.SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, SqlServerWords.SYS_VIEWS);
        }
        return list;
    }

    /**
     * USER_VIEW returns an empty set here, so getKeyWordJson emits no user_view entries for DB2.
     */
    private static Set<String> getDB2Words(KWorkType keyType) {
        Set<String> list = new HashSet<>();
        if (keyType == KWorkType.RESERVE) {
            Collections.addAll(list, DB2Words.RESERVE_KWORDS);
        }
        if (keyType == KWorkType.SQL) {
            Collections.addAll(list, DB2Words.SQL_KWORDS);
        }
        if (keyType == KWorkType.SYS_VIEW) {
            Collections.addAll(list, DB2Words.SYS_VIEWS);
        }
        return list;
    }

}
