package com.hh.frame.dbobj2.ora.pack;

import com.hh.frame.dbobj2.ora.OraSessionEnum;

import java.sql.Connection;

/**
 * An Oracle package (its specification and body together).
 */
public class OraPackObj extends AbsOraPackObj {

    public OraPackObj(Connection conn, String schema, String objName) {
        super(conn, schema, OraSessionEnum.pack, objName);
    }
}
