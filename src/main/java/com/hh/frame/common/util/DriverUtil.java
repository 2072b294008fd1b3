/*
 * Maps a JDBC URL to a DBTypeEnum by testing it against a fixed table of lower-case sub-protocol
 * prefixes. The URL can be given directly, through a JdbcBean, or read from an open connection's
 * metadata. The table is filled once in the static block and only read after that. For OceanBase
 * it also asks the server, via SqlQueryUtil, which compatibility mode it runs in.
 */
package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the database type from the JDBC URL's sub-protocol.
 */
public class DriverUtil {
    /**
     * Insertion-ordered, so prefixes are tried in the order they are put, and the first one the
     * URL starts with wins.
     */
    private static final Map<String, DBTypeEnum> PREFIX_MAP = new LinkedHashMap<>();

    static {
        PREFIX_MAP.put("jdbc:oracle:", DBTypeEnum.oracle);
        PREFIX_MAP.put("jdbc:sqlserver:", DBTypeEnum.sqlserver);
        PREFIX_MAP.put("jdbc:jtds:sqlserver:", DBTypeEnum.sqlserver);
        PREFIX_MAP.put("jdbc:mysql:", DBTypeEnum.mysql);
        PREFIX_MAP.put("jdbc:mariadb:", DBTypeEnum.mariadb);
        PREFIX_MAP.put("jdbc:hive2:", DBTypeEnum.hive);
        PREFIX_MAP.put("jdbc:postgresql:", DBTypeEnum.pgsql);
        PREFIX_MAP.put("jdbc:hhdb:", DBTypeEnum.hhdb);
        PREFIX_MAP.put("jdbc:db2:", DBTypeEnum.db2);
        PREFIX_MAP.put("jdbc:oscar:", DBTypeEnum.oscar);
        PREFIX_MAP.put("jdbc:dm:", DBTypeEnum.dm);
        // Has no trailing colon, so it also matches URLs such as jdbc:kingbase8:...
        PREFIX_MAP.put("jdbc:kingbase", DBTypeEnum.kingbase);
        PREFIX_MAP.put("jdbc:informix-sqli:", DBTypeEnum.informix);
        PREFIX_MAP.put("jdbc:cirrodata:", DBTypeEnum.cirrodata);
        PREFIX_MAP.put("jdbc:xcloud:", DBTypeEnum.cirrodata);
        PREFIX_MAP.put("jdbc:oceanbase:", DBTypeEnum.oceanbase);
        PREFIX_MAP.put("jdbc:odps:", DBTypeEnum.maxcompute);
        PREFIX_MAP.put("jdbc:mongodb:", DBTypeEnum.mongodb);
        PREFIX_MAP.put("jdbc:hsqldb:", DBTypeEnum.hsql);
    }

    /** 按连接的url判断数据库类型，无法识别时返回null */
    public static DBTypeEnum getDbType(Connection conn) throws SQLException {
        return getDbType(conn.getMetaData().getURL());
    }

    public static DBTypeEnum getDbType(JdbcBean jdbcBean) {
        return getDbType(jdbcBean.getUrl());
    }

    private static DBTypeEnum getDbType(String url) {
        if (url == null) {
            return null;
        }
        // Prefixes are stored in lower case, so the URL is lowered to match however its case was
        // written.
        String lowerUrl = url.toLowerCase();
        for (Map.Entry<String, DBTypeEnum> entry : PREFIX_MAP.entrySet()) {
            if (lowerUrl.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** OceanBase的兼容模式：mysql或oracle */
    public static DBTypeEnum getOceanBaseMode(Connection conn) throws SQLException {
        // selectOneStrMap lower-cases the labels, so the SHOW VARIABLES column is read as "value".
        // With no matching row the map is empty and get gives null. The comparison then fails and
        // the mode is mysql.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "show variables like 'ob_compatibility_mode'");
        return "ORACLE".equalsIgnoreCase(map.get("value")) ? DBTypeEnum.oracle : DBTypeEnum.mysql;
    }
}
