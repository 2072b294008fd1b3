/*
 * Lists the Kingbase object kinds, each pairing a database type keyword with a display
 * description. KeyWordUtil.getDbObjectJson calls getEnum to confirm a requested kind and then
 * valueOf to pass it to a KingbaseSession.
 */
package com.hh.frame.dbobj2.kingbase;

import java.util.LinkedHashMap;
import java.util.Map;

public enum KingbaseSessionEnum {
    table("TABLE", "表格集合"), view("VIEW", "视图集合"), mview("MATERIALIZED VIEW", "物化视图"), function("FUNCTION", "函数集合"),
    type("TYPE", "类型"), sequence("SEQUENCE", "序列"), trigger("TRIGGER", "触发器"), procedure("PROCEDURE", "存储过程"), pack("PACKAGE", "包"),
    packbody("PACKAGE BODY", "包体"), synonym("SYNONYM", "同义词");

    private String dbType;

    private String desc;

    private KingbaseSessionEnum(String dbType, String desc) {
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
        KingbaseSessionEnum[] enums = KingbaseSessionEnum.values();
        for (KingbaseSessionEnum s : enums) {
            rootenums.put(s, s.getDesc());
        }
        return rootenums;
    }

    public static Enum<?> getEnum(String str) {
        KingbaseSessionEnum[] enums = KingbaseSessionEnum.values();
        for (KingbaseSessionEnum s : enums) {
            // The comparison uses name(), so abbreviated constants such as pack, packbody and
            // mview must be requested by those names; "PACKAGE" or "PACKAGE BODY" returns null.
            if (s.name().equals(str))
                return s;
        }
        return null;
    }
}
