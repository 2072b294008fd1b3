/*
 * Reports on one Oscar schema through the all_objects view. getSubObjNames maps an
 * OscarSessionEnum constant to the object_type value it filters on and lists the matching names in
 * name order. getStat counts ten of those kinds by calling getSubObjNames once per kind. No query
 * is made for the session id or commit state; both come back as null.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * One Oscar schema, read from the Oracle-compatible all_objects view; each enum's text is its
 * object_type.
 */
public class OscarSession extends AbsSession {

    public OscarSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Each count is the size of a full name list, so every entry runs its own query. The keys
        // keep insertion order, so callers see the kinds in this order.
        map.put("表格", getSubObjNames(OscarSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(OscarSessionEnum.view).size() + "");
        map.put("物化视图", getSubObjNames(OscarSessionEnum.mview).size() + "");
        map.put("类型", getSubObjNames(OscarSessionEnum.type).size() + "");
        map.put("函数", getSubObjNames(OscarSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(OscarSessionEnum.procedure).size() + "");
        map.put("包", getSubObjNames(OscarSessionEnum.pack).size() + "");
        map.put("序列", getSubObjNames(OscarSessionEnum.sequence).size() + "");
        map.put("触发器", getSubObjNames(OscarSessionEnum.trigger).size() + "");
        map.put("同义词", getSubObjNames(OscarSessionEnum.synonym).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // The enum is matched by constant name. A constant of another enum whose name
        // OscarSessionEnum lacks makes Enum.valueOf throw IllegalArgumentException before any
        // query runs.
        String type = OscarSessionEnum.valueOf(subObjType.name()).getDbType();
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn,
                "select object_name from all_objects where owner = ? and object_type = ? order by object_name", schema, type));
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        return new LinkedHashSet<>(EnumUtils.getEnumList(OscarSessionEnum.class));
    }

    /**
     * 无可用的会话号查询，返回null
     */
    @Override
    public String getSessionId() throws SQLException {
        return null;
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        return null;
    }
}
