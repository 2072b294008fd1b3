/*
 * Lists session-level database object kinds, each with its object type keyword and a Chinese
 * display label. getEnumMap maps every constant to its label in declaration order. getEnum finds a
 * constant by its Java name, e.g. "mview" rather than "MATERIALIZED VIEW".
 */
package com.hh.frame.dbobj2.hhdb;

import java.util.LinkedHashMap;
import java.util.Map;

public enum HHdbSessionEnum {
    table("TABLE","表格集合"),view("VIEW","视图集合"),mview("MATERIALIZED VIEW","物化视图"),
    function("FUNCTION","函数集合"),
    type("TYPE","类型"),
    sequence("SEQUENCE","序列"),
    trigger("TRIGGER","触发器"),
    procedure("PROCEDURE","存储过程"),
    ;

    /**
     * 数据库对象类型
     */
    private String dbType;

    /**
     * 描述
     */
    private String desc;

    private HHdbSessionEnum(String dbType,String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getDbType() {
        return dbType;
    }

    public static Map<Enum<?>,String> getEnumMap(){
        Map<Enum<?>,String> rootenums = new LinkedHashMap<Enum<?>,String>();
        HHdbSessionEnum[] enums = HHdbSessionEnum.values();
        for(HHdbSessionEnum sessionEnum :enums){
            rootenums.put(sessionEnum,sessionEnum.getDesc());
        }
        return rootenums;
    };

    public static Enum<?> getEnum(String str){
        HHdbSessionEnum[] enums = HHdbSessionEnum.values();
        for(HHdbSessionEnum sessionEnum :enums){
            // The match is exact and case-sensitive, so "TABLE" finds nothing and the method
            // returns null.
            if(sessionEnum.name().equals(str)){
                return sessionEnum;
            }
        }
        return null;
    }
}
