/*
 * Produces existence checks and CREATE text for one named object of a Kingbase schema, dispatching
 * on objType mapped to KingbaseSessionEnum by name. Tables are delegated to KingbaseTable. Views,
 * sequences, routines and triggers are read through sys_get_* functions or a sys_sequence
 * concatenation via first. Types and synonyms have their own builders, and packages join
 * all_source lines. first returns the first row's value or null, and withHead adds a header only
 * when a body was found, so a missing object yields null rather than a bare header.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One object of a Kingbase schema. Definitions come from the sys_ catalogs and sys_get_* functions;
 * packages and synonyms from the Oracle-mode all_source and all_synonyms views.
 */
public class KingbaseSessionObj extends AbsSessionObj {

    /**
     * REL ends in three bound parameters: schema, relation name and relkind letter. Callers
     * prepend their own select list.
     */
    private static final String REL = " from sys_class c join sys_namespace n on n.oid = c.relnamespace"
            + " where n.nspname = ? and c.relname = ? and c.relkind = ?";

    public KingbaseSessionObj(Connection conn, String schema, String objName, Enum<?> objType) {
        // The superclass takes the type before the name, the reverse of this constructor's
        // parameter order.
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        // Tables ask KingbaseTable. Every other kind lists all names of that kind in the schema
        // and tests membership.
        if (objType == KingbaseSessionEnum.table) {
            return new KingbaseTable(conn, schema, objName).exist();
        }
        return new KingbaseSession(conn, schema).getSubObjNames(objType).contains(objName);
    }

    /**
     * 不存在时返回null
     */
    @Override
    public String getCreateSql() throws SQLException {
        KingbaseSessionEnum type = KingbaseSessionEnum.valueOf(objType.name());
        // The double-quoted name is used only in generated headers; the raw objName is what gets
        // bound into catalog queries.
        String name = quote(objName);
        switch (type) {
            case table:
                return new KingbaseTable(conn, schema, objName).getCreateSql();
            case view:
                return withHead("CREATE OR REPLACE VIEW " + name + " AS\n",
                        first("select sys_get_viewdef(c.oid, true)" + REL, schema, objName, "v"));
            case mview:
                return withHead("CREATE MATERIALIZED VIEW " + name + " AS\n",
                        first("select sys_get_viewdef(c.oid, true)" + REL, schema, objName, "m"));
            case sequence:
                // The options are concatenated in SQL into one string, for example "INCREMENT BY 1
                // MINVALUE 1 MAXVALUE 100 START WITH 1 CACHE 1 NO CYCLE". No row gives null, and
                // therefore no statement.
                return withHead("CREATE SEQUENCE " + name + " ", first("select 'INCREMENT BY ' || s.seqincrement"
                        + " || ' MINVALUE ' || s.seqmin || ' MAXVALUE ' || s.seqmax || ' START WITH ' || s.seqstart"
                        + " || ' CACHE ' || s.seqcache || case when s.seqcycle then ' CYCLE' else ' NO CYCLE' end"
                        + " from sys_sequence s join sys_class c on c.oid = s.seqrelid"
                        + " join sys_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relname = ?", schema, objName));
            case function:
            case procedure:
                // 重载的各个定义以分号分隔；无定义时聚合为null
                return first("select string_agg(sys_get_functiondef(p.oid), ';' || chr(10) order by p.oid)"
                        + " from sys_proc p join sys_namespace n on n.oid = p.pronamespace"
                        + " where n.nspname = ? and p.proname = ? and p.prokind = ?",
                        schema, objName, type == KingbaseSessionEnum.function ? "f" : "p");
            case trigger:
                // sys_get_triggerdef returns a complete statement, so no header is prepended.
                return first("select sys_get_triggerdef(t.oid, true) from sys_trigger t join sys_class c on c.oid = t.tgrelid"
                        + " join sys_namespace n on n.oid = c.relnamespace"
                        + " where n.nspname = ? and t.tgname = ? and not t.tgisinternal", schema, objName);
            case type:
                return getCreateTypeSql(name);
            case synonym:
                return getCreateSynonymSql(name);
            case pack:
            case packbody:
                // Source lines are read in line order for the package spec or body type given by
                // the enum.
                List<String> lines = SqlQueryUtil.selectOneColumn(conn,
                        "select text from all_source where owner = ? and name = ? and type = ? order by line",
                        schema, objName, type.getDbType());
                // Lines are concatenated with no separator and prefixed with CREATE OR REPLACE; no
                // lines gives null.
                return lines.isEmpty() ? null : "CREATE OR REPLACE " + String.join("", lines);
            default:
                return null;
        }
    }

    private String getCreateTypeSql(String name) throws SQLException {
        // A single row yields the kind (DOMAIN for typtype 'd', TYPE otherwise) and the body. A
        // composite lists live attributes with their formatted types, an enum lists quoted labels
        // in sort order, and a range gives its subtype. A domain gives its base type, default, NOT
        // NULL and check constraints. TYPE_COND keeps this lookup in step with the type list.
        String sql = "select case t.typtype when 'd' then 'DOMAIN' else 'TYPE' end as kind, case t.typtype"
                + " when 'c' then 'AS (' || (select string_agg(quote_ident(a.attname) || ' ' || format_type(a.atttypid, a.atttypmod), ', ' order by a.attnum)"
                + "   from sys_attribute a where a.attrelid = t.typrelid and a.attnum > 0 and not a.attisdropped) || ')'"
                + " when 'e' then 'AS ENUM (' || (select string_agg(quote_literal(e.enumlabel), ', ' order by e.enumsortorder)"
                + "   from sys_enum e where e.enumtypid = t.oid) || ')'"
                + " when 'r' then (select 'AS RANGE (SUBTYPE = ' || format_type(r.rngsubtype, null) || ')' from sys_range r where r.rngtypid = t.oid)"
                + " else 'AS ' || format_type(t.typbasetype, t.typtypmod) || coalesce(' DEFAULT ' || t.typdefault, '')"
                + "   || case when t.typnotnull then ' NOT NULL' else '' end"
                + "   || coalesce(' ' || (select string_agg(sys_get_constraintdef(k.oid), ' ') from sys_constraint k where k.contypid = t.oid), '')"
                + " end as body"
                + " from sys_type t join sys_namespace n on n.oid = t.typnamespace"
                + " where n.nspname = ? and t.typname = ? and" + KingbaseSession.TYPE_COND;
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, schema, objName);
        if (map.isEmpty()) {
            return null;
        }
        // For example, an enum with labels a and b gives CREATE TYPE name AS ENUM ('a', 'b').
        return "CREATE " + map.get("kind") + " " + name + " " + map.get("body");
    }

    private String getCreateSynonymSql(String name) throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
                "select table_owner, table_name, db_link from all_synonyms where owner = ? and synonym_name = ?", schema, objName);
        if (map.isEmpty()) {
            return null;
        }
        String dbLink = map.get("db_link");
        // Owner and target are quoted the same way as the synonym. @link is appended only when
        // db_link is non-blank, for example FOR owner.tab@link.
        return "CREATE OR REPLACE SYNONYM " + name + " FOR " + quote(map.get("table_owner")) + "." + quote(map.get("table_name"))
                + (StringUtils.isNotBlank(dbLink) ? "@" + dbLink : "");
    }

    private String first(String sql, Object... params) throws SQLException {
        // Returns the first row's single column. A null aggregate also passes through as null.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, params);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String withHead(String head, String body) {
        // A null body stays null, so getCreateSql never returns a header followed by "null".
        return body == null ? null : head + body;
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase, name);
    }
}
