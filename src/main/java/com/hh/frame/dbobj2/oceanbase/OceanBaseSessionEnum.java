/*
 * Lists four OceanBase object categories, each with a type keyword and a Chinese label. It exposes
 * them as an ordered label map or as a lookup by constant name.
 */
package com.hh.frame.dbobj2.oceanbase;

import java.util.LinkedHashMap;
import java.util.Map;

public enum OceanBaseSessionEnum {
    table("TABLE", "表格集合"),
    view("VIEW", "视图集合"),
    sequence("SEQUENCE", "序列"),
    synonym("SYNONYM", "同义词");

    private final String dbType;
    private final String desc;

    OceanBaseSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Builds a new map on each call, so callers can change it freely, and its keys keep
     * declaration order: table, view, sequence, synonym.
     */
    public static Map<Enum<?>, String> getEnumMap(){
        Map<Enum<?>,String> rootenums = new LinkedHashMap<>();
        OceanBaseSessionEnum[] enums = OceanBaseSessionEnum.values();
        for(OceanBaseSessionEnum sessionEnum:enums){
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Returns null unless a constant name equals enumName exactly. A null argument or a type
     * keyword such as "SEQUENCE" also returns null.
     */
    public static Enum<?> getEnum(String enumName){
        OceanBaseSessionEnum[] enums = OceanBaseSessionEnum.values();
        for(OceanBaseSessionEnum sessionEnum:enums){
            if(sessionEnum.name().equals(enumName)){
                return sessionEnum;
            }
        }
        return null;
    }
}
