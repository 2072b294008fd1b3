/*
 * Names sixteen DM object kinds, each carrying a type keyword and a description, and gives static
 * lookups by constant name plus a description map.
 */
package com.hh.frame.dbobj2.dm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DM所有数据对象.
 */
public enum DmSessionEnum {
    /**
     * 表格.
     */
    table("TABLE", "表格集合"),
    /**
     * 包.
     */
    pack("PACKAGE", "包"),
    /**
     * 包体.
     */
    packbody("PACKAGE BODY", "包体"),
    /**
     * 存储过程.
     */
    procedure("PROCEDURE", "存储过程"),
    /**
     * 视图.
     */
    view("VIEW", "视图集合"),
    /**
     * 函数.
     */
    function("FUNCTION", "函数集合"),
    /**
     * 类型.
     */
    type("TYPE", "类型"),
    /**
     * 类型体.
     */
    typebody("TYPE BODY", "类型体"),
    /**
     * 序列.
     */
    sequence("SEQUENCE", "序列"),
    /**
     * 触发器.
     */
    trigger("TRIGGER", "触发器"),
    /**
     * 物化视图.
     */
    mview("MATERIALIZED VIEW", "物化视图"),
    /**
     * 物化视图日志.
     */
    mviewlog("MATERIALIZED VIEW LOG", "物化视图日志"),
    /**
     * 同义词.
     */
    synonym("SYNONYM", "同义词"),
    /**
     * 域.
     */
    domain("DOMAIN", "域"),
    /**
     * 模式.
     */
    schema("SCH", "模式"),
    /**
     * 表空间.
     */
    tab_space("TABLE SPACE", "表空间");

    /**
     * Set only by the constructor; schema holds SCH, the same object_type DmSchema filters on when
     * locating a schema.
     */
    private String dbType;
    private String desc;

    DmSessionEnum(String dbType, String desc) {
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
     * Ordered as declared, starting with table and pack and ending with schema and tab_space; a
     * new map is built per call.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<Enum<?>, String>();
        DmSessionEnum[] enums = DmSessionEnum.values();
        for (DmSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Looks up by constant name, so "pack" returns pack while the keyword "PACKAGE" returns null;
     * no lookup by dbType exists here.
     */
    public static Enum<?> getEnum(String str) {
        DmSessionEnum[] enums = DmSessionEnum.values();
        for (DmSessionEnum sessionEnum : enums) {
            if (sessionEnum.name().equals(str)) {
                return sessionEnum;
            }
        }
        return null;
    }
}
