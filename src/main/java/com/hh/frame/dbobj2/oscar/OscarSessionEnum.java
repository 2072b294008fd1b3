/*
 * Enumerates the object kinds shown for an Oscar session, each pairing a database type string with
 * a Chinese display label. Two static helpers list every constant with its label in declaration
 * order, and resolve a constant back from its name.
 */
package com.hh.frame.dbobj2.oscar;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @className: OscarSessionEnum 类对象类型
 */
public enum OscarSessionEnum {
    table("TABLE","表格集合"),
    view("VIEW","视图集合"),
    mview("MATERIALIZED VIEW","物化视图"),
    function("FUNCTION","函数集合"),
    type("TYPE","类型"),
    sequence("SEQUENCE","序列"),
    trigger("TRIGGER","触发器"),
    procedure("PROCEDURE","存储过程"),
    pack("PACKAGE","包"),
    packbody("PACKAGE BODY","包体"),
    typebody("TYPE BODY","类型体"),
    mviewlog("MATERIALIZED V LOG","物化视图日志"),
    dblink("DATABASE LINK","DBLINK"),
    synonym("SYNONYM","同义词"),
    job("JOB","定时任务集合");

    private String dbType;
    private String desc;

    OscarSessionEnum(String dbType,String desc){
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
     * Builds a new LinkedHashMap on each call, so entries keep declaration order (table first, job
     * last) and the caller gets its own map.
     */
    public static Map<Enum<?>,String> getEnumMap(){
        Map<Enum<?>,String> rootenums = new LinkedHashMap<>();
        OscarSessionEnum[] enums = OscarSessionEnum.values();
        for (OscarSessionEnum sessionEnum:enums){
            rootenums.put(sessionEnum,sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Matches the Java constant name case-sensitively, not dbType: "pack" returns pack, while
     * "PACKAGE" or null yields null.
     */
    public static Enum<?> getEnum(String enumName){
        OscarSessionEnum[] enums = OscarSessionEnum.values();
        for (OscarSessionEnum sessionEnum:enums){
            if (sessionEnum.name().equals(enumName)){
                return sessionEnum;
            }
        }
        return null;
    }
}
