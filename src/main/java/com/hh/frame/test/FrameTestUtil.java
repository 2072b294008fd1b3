/*
 * Builds a JdbcBean for one database type from four keys prefixed with the enum name: url, user,
 * password and schema.
 */
package com.hh.frame.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Test connection settings, read from jdbc.properties beside this class; a system property of the
 * same name overrides each value.
 */
public class FrameTestUtil {

    public static JdbcBean getJdbcBean(DBTypeEnum dbType) {
        Properties props = new Properties();
        try (InputStream in = FrameTestUtil.class.getResourceAsStream("jdbc.properties")) {
            props.load(in);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        String[] values = new String[4];
        String[] keys = {"url", "user", "password", "schema"};
        for (int i = 0; i < keys.length; i++) {
            // For example, mysql looks up mysql.url, mysql.user, mysql.password and mysql.schema.
            String key = dbType.name() + "." + keys[i];
            // A key found neither as a system property nor in the file stays null.
            values[i] = System.getProperty(key, props.getProperty(key));
        }
        // The constructor arguments follow the keys array order: url, user, password, schema.
        return new JdbcBean(values[0], values[1], values[2], values[3]);
    }
}
