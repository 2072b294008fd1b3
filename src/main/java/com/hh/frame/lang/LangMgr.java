package com.hh.frame.lang;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Language texts by domain (usually a class name) and key.
 */
public class LangMgr {

    private static final Map<String, Properties> DOMAINS = new ConcurrentHashMap<>();

    /**
     * Adds res to the domain's texts; a key already there takes the new text.
     */
    public static void merge(String domain, Properties res) {
        DOMAINS.computeIfAbsent(domain, d -> new Properties()).putAll(res);
    }

    /**
     * Null when the domain or key is unknown.
     */
    public static String getValue(String domain, String key) {
        Properties res = DOMAINS.get(domain);
        return res == null ? null : res.getProperty(key);
    }
}
