/*
 * Answers schema-level questions for a DM connection: the names of each kind of object in a
 * schema, counts of the main kinds, the session's id and whether it has pending changes.
 * getSubObjNames maps each DmSessionEnum kind to a dictionary-view query, mostly over ALL_OBJECTS,
 * and getStat counts its results, so the counts follow the same filters. Materialized views are
 * kept out of the view list because the view and mview cases share one subquery.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * Session view over one DM schema: object names by DmSessionEnum, counts and transaction state.
 */
public class DmSession extends AbsSession {

    public DmSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Eleven kinds are counted, one query each, in the label order kept by the LinkedHashMap.
        // Mview logs, schemas and tablespaces are not counted.
        map.put("表格", getSubObjNames(DmSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(DmSessionEnum.view).size() + "");
        map.put("物化视图", getSubObjNames(DmSessionEnum.mview).size() + "");
        map.put("类型", getSubObjNames(DmSessionEnum.type).size() + "");
        map.put("函数", getSubObjNames(DmSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(DmSessionEnum.procedure).size() + "");
        map.put("包", getSubObjNames(DmSessionEnum.pack).size() + "");
        map.put("序列", getSubObjNames(DmSessionEnum.sequence).size() + "");
        map.put("触发器", getSubObjNames(DmSessionEnum.trigger).size() + "");
        map.put("同义词", getSubObjNames(DmSessionEnum.synonym).size() + "");
        map.put("域", getSubObjNames(DmSessionEnum.domain).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // A constant of another enum is matched by name, and valueOf throws when DmSessionEnum has
        // no constant of that name.
        DmSessionEnum type = subObjType instanceof DmSessionEnum ? (DmSessionEnum) subObjType : DmSessionEnum.valueOf(subObjType.name());
        // DM keeps materialized views in USER_MVIEWS under the schema's id (schid), as DmSchema reads them
        String mviewNames = "select mview_name from user_mviews where schid in"
                + " (select object_id from all_objects where object_name=? and object_type='SCH')";
        switch (type) {
            case table:
                return names("select table_name from all_tables where owner=? order by table_name", schema);
            // The schema is bound twice, first for the owner and then inside the mview subquery.
            case view:
                // a materialized view is a view too; it is listed under mview only
                return names("select view_name from all_views where owner=? and view_name not in (" + mviewNames + ") order by view_name",
                        schema, schema);
            case mview:
                return names(mviewNames + " order by mview_name", schema);
            // The Java literal passes SQL a backslash escape, so the underscore after MLOG$
            // matches only an underscore rather than any one character.
            case mviewlog:
                // the log of table T is the table MLOG$_T
                return names("select object_name from all_objects where owner=? and object_type='TABLE'"
                        + " and object_name like 'MLOG$\\_%' escape '\\' order by object_name", schema);
            case synonym:
                return names("select synonym_name from all_synonyms where owner=? order by synonym_name", schema);
            case type:
                return names("select object_name from all_objects where owner=? and object_type in ('CLASS','TYPE') order by object_name", schema);
            // generated='N' leaves out triggers the database generated itself.
            case trigger:
                return names("select object_name from all_objects where owner=? and object_type='TRIGGER' and generated='N' order by object_name", schema);
            // Schemas and tablespaces belong to the database, so these two queries bind no owner.
            case schema:
                return names("select object_name from all_objects where object_type='SCH' order by object_name");
            case tab_space:
                return names("select name from v$tablespace order by id");
            // Every remaining kind binds its own dbType as the OBJECT_TYPE, so that string must
            // match DM's object type name.
            default:
                return names("select object_name from all_objects where owner=? and object_type=? order by object_name", schema, type.getDbType());
        }
    }

    /**
     * The set keeps the query's order and drops repeated names.
     */
    private LinkedHashSet<String> names(String sql, Object... params) throws SQLException {
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, params));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<DmSessionEnum> dmEnums = EnumUtils.getEnumList(DmSessionEnum.class);
        return new LinkedHashSet<>(dmEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        List<String> l = SqlQueryUtil.selectOneColumn(conn, "select sessid()");
        // No row gives null rather than an exception.
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * 当前session是否有已修改未提交的数据
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // A row exists only while the current session's transaction has counted at least one
        // insert, delete or update.
        return SqlQueryUtil.existData(conn, "select 1 from v$trx where sess_id=sessid()"
                + " and (ins_cnt>0 or del_cnt>0 or upd_cnt>0)");
    }
}
