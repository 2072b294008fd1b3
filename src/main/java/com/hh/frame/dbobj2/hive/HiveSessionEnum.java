/*
 * Lists the two Hive object kinds, table and view, each pairing a database type keyword with a
 * display description. getEnumMap maps every constant to its description in declaration order.
 * getEnum finds a constant by its Java constant name, so callers pass "table" or "view" rather
 * than the dbType text, and get null when nothing matches.
 */
package com.hh.frame.dbobj2.hive;

import java.util.LinkedHashMap;
import java.util.Map;

public enum HiveSessionEnum {
    table("TABLE", "表格"), view("VIEW", "视图");

    private String dbType;

    private String desc;

    private HiveSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDesc() {
        return desc;
    }

    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        HiveSessionEnum[] enums = HiveSessionEnum.values();
        for (HiveSessionEnum s : enums) {
            rootenums.put(s, s.getDesc());
        }
        return rootenums;
    }

    public static Enum<?> getEnum(String str) {
        HiveSessionEnum[] enums = HiveSessionEnum.values();
        for (HiveSessionEnum s : enums) {
            if (s.name().equals(str))
                return s;
        }
        return null;
    }
}
