/*
 * Lists the tables and views of one Hive database through show statements, and getStat reports
 * only the table count. Session id and commit state are not queried and come back null.
 */
package com.hh.frame.dbobj2.hive;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Session view over one Hive database. Tables and views are listed.
 */
public class HiveSession extends AbsSession {

    public HiveSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // The count is the size of whatever show tables lists.
        map.put("表格", getSubObjNames(HiveSessionEnum.table).size() + "");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Kinds are matched by name, ignoring case, so a constant named table or view from any
        // enum is accepted.
        if (subObjType.name().equalsIgnoreCase(HiveSessionEnum.table.name())) {
            return getNames("tables");
        }
        if (subObjType.name().equalsIgnoreCase(HiveSessionEnum.view.name())) {
            return getNames("views");
        }
        // Every other type gives an empty set.
        return new LinkedHashSet<>();
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<HiveSessionEnum> hiveEnums = EnumUtils.getEnumList(HiveSessionEnum.class);
        return new LinkedHashSet<>(hiveEnums);
    }

    /**
     * show tables (which also lists the views) or show views (Hive 2.2 and later); a blank schema
     * lists the current database.
     */
    private LinkedHashSet<String> getNames(String kind) throws SQLException {
        // The schema is quoted with dealDoubleQuote; a blank one drops the in clause.
        String sql = StringUtils.isBlank(schema) ? "show " + kind
                : "show " + kind + " in " + SqlStrUtil.dealDoubleQuote(DBTypeEnum.hive, schema);
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql));
    }

    @Override
    public String getSessionId() throws SQLException {
        // No query is made, so callers get null for the session id.
        return null;
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        // No transaction state is read, so callers get null.
        return null;
    }
}
