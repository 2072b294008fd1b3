/*
 * Names the two object kinds a MaxCompute session holds, each with a type label and a display
 * description, and maps constants to descriptions and names back to constants.
 */
package com.hh.frame.dbobj2.maxcompute;

import java.util.LinkedHashMap;
import java.util.Map;

public enum MaxComputeSessionEnum {
    table("TABLE", "表格"),
    view("VIEW", "视图集合");

    private String dbType;
    private String desc;

    MaxComputeSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Descriptions are keyed by constant in declaration order, so table comes before view.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        MaxComputeSessionEnum[] enums = MaxComputeSessionEnum.values();
        for (MaxComputeSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Matching is exact and case-sensitive, so "table" finds a constant while "TABLE" or null
     * returns null.
     */
    public static Enum<?> getEnum(String name) {
        MaxComputeSessionEnum[] enums = MaxComputeSessionEnum.values();
        for (MaxComputeSessionEnum sessionEnum : enums) {
            if (sessionEnum.name().equals(name)) {
                return sessionEnum;
            }
        }
        return null;
    }
}
