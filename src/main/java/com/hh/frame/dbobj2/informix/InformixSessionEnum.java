/*
 * Lists the Informix object kinds, each pairing the keyword text used for the database type with a
 * display description. getEnumMap keeps declaration order through a LinkedHashMap. getEnum matches
 * only the case-sensitive constant name, returning null for an unknown or null string.
 */
package com.hh.frame.dbobj2.informix;

import java.util.LinkedHashMap;
import java.util.Map;

public enum InformixSessionEnum {
    table("TABLE", "表格集合"), view("VIEW", "视图集合"), sequence("SEQUENCE", "序列"), synonym("SYNONYM", "同义词"),
    function("FUNCTION", "函数集合"), procedure("PROCEDURE", "存储过程"), trigger("TRIGGER", "触发器"),
    /**
     * The dbType text need not match the constant name: schema carries "SCH" and tab_space carries
     * "TABLE SPACE", so a lookup by getEnum must use "schema" or "tab_space".
     */
    type("TYPE", "类型"), schema("SCH", "模式"), tab_space("TABLE SPACE", "表空间");

    private String dbType;

    private String desc;

    InformixSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getDbType() {
        return dbType;
    }

    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        InformixSessionEnum[] enums = InformixSessionEnum.values();
        for (InformixSessionEnum s : enums) {
            rootenums.put(s, s.getDesc());
        }
        return rootenums;
    }

    public static Enum<?> getEnum(String str) {
        InformixSessionEnum[] enums = InformixSessionEnum.values();
        for (InformixSessionEnum s : enums) {
            if (s.name().equals(str))
                return s;
        }
        return null;
    }
}
