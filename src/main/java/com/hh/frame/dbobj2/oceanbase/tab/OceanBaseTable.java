/*
 * Serves one OceanBase table through an Oracle or MySQL table object, chosen from the tenant's
 * compatibility mode when this object is built. Every read, from existence and DDL to comment,
 * size stats and sub-object lists, goes straight to that delegate.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One OceanBase table, read through the MySQL or Oracle table class of the tenant's compatibility
 * mode.
 */
public class OceanBaseTable extends AbsTab {
    private final AbsTab tab;

    public OceanBaseTable(Connection conn, String schema, String tabName) throws SQLException {
        super(conn, schema, tabName);
        tab = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle ? new OraTable(conn, schema, tabName) : new MysqlTable(conn, schema, tabName);
    }

    @Override
    public void setConstainStoreInfo(boolean constainStoreInfo) {
        // Set on both objects because getCreateSql runs in the delegate and reads the delegate's
        // own flag; setting only this one would leave the generated storage clauses unchanged.
        super.setConstainStoreInfo(constainStoreInfo);
        tab.setConstainStoreInfo(constainStoreInfo);
    }

    @Override
    public Boolean exist() throws SQLException {
        return tab.exist();
    }

    @Override
    public String getCreateSql() throws SQLException {
        return tab.getCreateSql();
    }

    @Override
    public String getComment() throws SQLException {
        return tab.getComment();
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        return tab.getStat();
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // The kind is passed as given, with no mapping by constant name as OceanBaseSession does.
        return tab.getSubObjNames(subObjType);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        return tab.getSubObjTypes();
    }
}
