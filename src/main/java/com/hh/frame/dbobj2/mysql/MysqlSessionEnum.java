/*
 * Lists the MySQL object categories, each pairing a database type keyword with a Chinese display
 * label. It can return them as a label map in declaration order or look one up by constant name.
 */
package com.hh.frame.dbobj2.mysql;

import java.util.LinkedHashMap;
import java.util.Map;

public enum MysqlSessionEnum {

    table("TABLE", "表格"),
    view("VIEW", "视图"),
    function("FUNCTION", "函数"),
    procedure("PROCEDURE", "存储过程"),
    trigger("TRIGGER", "触发器"),
    /**
     * The constant name and the type keyword differ here: getEnum("job") finds this entry, and its
     * getDbType returns EVENT.
     */
    job("EVENT", "定时任务"),
    tab_space("TABLE SPACE", "表空间");

    private final String dbType;
    private final String desc;

    MysqlSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType() { return dbType; }

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a fresh LinkedHashMap on each call, so the keys follow declaration order from table
     * to tab_space.
     */
    public static Map<Enum<?>, String> getEnumMap(){
        Map<Enum<?>,String> rootenums = new LinkedHashMap<>();
        MysqlSessionEnum[] enums = MysqlSessionEnum.values();
        for(MysqlSessionEnum sessionEnum:enums){
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Matches on name(), so the match is exact and case-sensitive: "table" finds a constant but
     * "TABLE" returns null. A null argument also returns null.
     */
    public static Enum<?> getEnum(String enumName){
        MysqlSessionEnum[] enums = MysqlSessionEnum.values();
        for(MysqlSessionEnum sessionEnum:enums){
            if(sessionEnum.name().equals(enumName)){
                return sessionEnum;
            }
        }
        return null;
    }
}
