package com.hh.frame.common.base;

/**
 * A connection descriptor: JDBC URL, user, password and the schema to work in.
 */
public class JdbcBean {
    private String url;
    private String user;
    private String password;
    private String schema;

    public JdbcBean(String url, String user, String password, String schema) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.schema = schema;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }
}
