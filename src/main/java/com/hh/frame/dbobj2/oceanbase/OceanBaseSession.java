/*
 * Lets an OceanBase tenant be browsed as one schema session whatever its compatibility mode. The
 * constructor asks the driver for the mode once and builds an Oracle or MySQL session on the same
 * connection and schema. Every query method then hands its work to that session. Object kinds are
 * offered as OceanBaseSessionEnum constants and are turned into the mode's own enum by constant
 * name before delegating.
 */
package com.hh.frame.dbobj2.oceanbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSession;
import com.hh.frame.dbobj2.mysql.MysqlSession;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.ora.OraSession;
import com.hh.frame.dbobj2.ora.OraSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * An OceanBase schema, read through the MySQL or Oracle session class of the tenant's compatibility
 * mode.
 */
public class OceanBaseSession extends AbsSession {
    /**
     * Fixed at construction; it decides which enum getSubObjNames maps kind names into.
     */
    private final boolean oraMode;
    private final AbsSession session;

    public OceanBaseSession(Connection conn, String schema) throws SQLException {
        super(conn, schema);
        oraMode = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
        // The delegate gets the same conn and schema as this object, so both read one schema.
        session = oraMode ? new OraSession(conn, schema) : new MysqlSession(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // Counts and their labels come from the delegate, so they follow the kinds of the active
        // mode.
        return session.getStat();
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Kinds are matched by constant name; a kind the mode does not have (sequence or synonym in
        // MySQL mode) gives an empty set.
        Enum<?> modeType = oraMode ? OraSessionEnum.getEnum(subObjType.name()) : MysqlSessionEnum.getEnum(subObjType.name());
        if (modeType == null) {
            return new LinkedHashSet<>();
        }
        return session.getSubObjNames(modeType);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<OceanBaseSessionEnum> sessionEnums = EnumUtils.getEnumList(OceanBaseSessionEnum.class);
        return new LinkedHashSet<>(sessionEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        return session.getSessionId();
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        return session.hasCommit();
    }
}
