package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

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
 * One MySQL/MariaDB table, read from information_schema.
 */
public class MysqlTable extends AbsTab {

    public MysqlTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Boolean exist() throws SQLException {
        // SYSTEM VERSIONED is MariaDB's type for a table with history; views and sequences do not count.
        return SqlQueryUtil.existData(conn, "select 1 from information_schema.TABLES where TABLE_SCHEMA=? and TABLE_NAME=?"
                + " and TABLE_TYPE in ('BASE TABLE','SYSTEM VERSIONED')", schema, tabName);
    }

    /**
     * Columns with their comments and the table comment; ENGINE, charset and collation only when
     * constainStoreInfo is set. Keys and checks are left to their own tools; MySQL takes an
     * AUTO_INCREMENT column only together with its key.
     */
    @Override
    public String getCreateSql() throws SQLException {
        MysqlColum colum = new MysqlColum(conn, schema, tabName);
        LinkedHashMap<String, String> defMap = colum.getDefMap();
        LinkedHashMap<String, String> commentMap = colum.getCommentMap();
        StringBuilder sb = new StringBuilder("create table ").append(quote(tabName)).append(" (\n");
        int num = 0;
        for (Map.Entry<String, String> entry : defMap.entrySet()) {
            if (num++ > 0) {
                sb.append(",\n");
            }
            sb.append(quote(entry.getKey())).append(" ").append(entry.getValue());
            String comment = commentMap.get(entry.getKey());
            if (StringUtils.isNotEmpty(comment)) {
                sb.append(" COMMENT ").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, comment));
            }
        }
        sb.append("\n)");
        Map<String, String> info = getTabInfo();
        if (constainStoreInfo) {
            // Every collation name starts with its character set's name.
            String collation = info.get("table_collation");
            sb.append(" ENGINE=").append(info.get("engine"));
            sb.append(" DEFAULT CHARSET=").append(StringUtils.substringBefore(collation, "_"));
            sb.append(" COLLATE=").append(collation);
        }
        String comment = info.get("table_comment");
        if (StringUtils.isNotEmpty(comment)) {
            sb.append(" COMMENT=").append(SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, comment));
        }
        return sb.toString();
    }

    @Override
    public String getComment() throws SQLException {
        return getTabInfo().get("table_comment");
    }

    /**
     * BYTES is data plus indexes; MySQL keeps no tablespace per table in its catalog, so the storage
     * engine stands in its place.
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "select DATA_LENGTH + INDEX_LENGTH as BYTES, ENGINE"
                + " from information_schema.TABLES where TABLE_SCHEMA=? and TABLE_NAME=?", schema, tabName);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", row.get("bytes"));
        map.put("ENGINE", row.get("engine"));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        if (subObjType == TabObjEnum.COLUMN) {
            return names("select COLUMN_NAME from information_schema.COLUMNS where TABLE_SCHEMA=? and TABLE_NAME=? order by ORDINAL_POSITION",
                    schema, tabName);
        }
        if (subObjType == TabObjEnum.PK || subObjType == TabObjEnum.UK || subObjType == TabObjEnum.FK || subObjType == TabObjEnum.CK) {
            // The primary key is always named PRIMARY; CHECK rows exist from MySQL 8.0.16 and MariaDB 10.2.
            return names("select CONSTRAINT_NAME from information_schema.TABLE_CONSTRAINTS where TABLE_SCHEMA=? and TABLE_NAME=?"
                    + " and CONSTRAINT_TYPE=?", schema, tabName, TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.mysql));
        }
        if (subObjType == TabObjEnum.INDEX) {
            // Indexes that carry a constraint's name are left out: PRIMARY, unique keys and the index
            // a foreign key creates for itself come back with their constraint.
            return names("select distinct s.INDEX_NAME from information_schema.STATISTICS s where s.TABLE_SCHEMA=? and s.TABLE_NAME=?"
                    + " and s.INDEX_NAME not in (select c.CONSTRAINT_NAME from information_schema.TABLE_CONSTRAINTS c"
                    + " where c.TABLE_SCHEMA=? and c.TABLE_NAME=?)", schema, tabName, schema, tabName);
        }
        // Any other type gives null, not an empty set.
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        List<TabObjEnum> tabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        return new LinkedHashSet<>(tabEnums);
    }

    private Map<String, String> getTabInfo() throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, "select * from information_schema.TABLES where TABLE_SCHEMA=? and TABLE_NAME=?",
                schema, tabName);
    }

    private LinkedHashSet<String> names(String sql, Object... params) throws SQLException {
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, sql, params));
    }

    private static String quote(String name) {
        return SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, name);
    }
}
