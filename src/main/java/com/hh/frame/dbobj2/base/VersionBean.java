package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connected database's version; bigVer is the major version.
 */
public class VersionBean {
    public int bigVer;

    public VersionBean(Connection conn) {
        try {
            bigVer = conn.getMetaData().getDatabaseMajorVersion();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getBigVer() {
        return bigVer;
    }
}
