/*
 * Lists five kinds of database object, each pairing a type keyword with a display description,
 * with two static lookups: getEnumMap maps every constant to its description, and getEnum finds a
 * constant by its exact name.
 */
package com.hh.frame.dbobj2.cirrodata;

import java.util.LinkedHashMap;
import java.util.Map;

public enum CirrSessionEnum{
    /**
     * 表格
     */
    table("LOCAL TABLE", "表格集合") ,
    /**
     * 视图
     */
    view("LOCAL VIEW", "视图集合") ,
    /**
     * 函数
     */
    function("FUNCTION", "函数集合") ,
    /**
     * 存储过程
     */
    procedure("PROCEDURE", "存储过程") ,
    /**
     * dblink.
     */
    dblink("DATABASE LINK", "DBLINK") ;
    private final String dbType;
    private final String desc;

    /**
     * 构造函数.
     * @param dbType
     * @param desc
     */
    CirrSessionEnum(String dbType, String desc) {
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
     * Builds a fresh LinkedHashMap on each call, so entries follow declaration order, table first
     * and dblink last.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<Enum<?>, String>();
        CirrSessionEnum[] enums = CirrSessionEnum.values();
        for (CirrSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Matching is exact and case-sensitive on the constant name, so "view" returns view while
     * "VIEW" or null returns null.
     */
    public static Enum<?> getEnum(String str) {
        CirrSessionEnum[] enums = CirrSessionEnum.values();
        for (CirrSessionEnum sessionEnum : enums) {
            if(sessionEnum.name().equals(str)) {
                return sessionEnum;
            }
        }
        return null;
    }
}
