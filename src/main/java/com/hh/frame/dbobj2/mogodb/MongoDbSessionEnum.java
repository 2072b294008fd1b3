package com.hh.frame.dbobj2.mogodb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object categories of a MongoDB database; each pairs a type keyword with a display label.
 */
public enum MongoDbSessionEnum {

    /**
     * collection and view are the type values that listCollections reports.
     */
    collection("collection", "集合"),
    view("view", "视图"),
    index("index", "索引"),
    /**
     * Stored JavaScript functions, kept in system.js.
     */
    function("function", "函数"),
    user("user", "用户"),
    role("role", "角色");

    private final String dbType;
    private final String desc;

    MongoDbSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType() { return dbType; }

    public String getDesc() {
        return desc;
    }

    public static Map<Enum<?>, String> getEnumMap(){
        Map<Enum<?>,String> rootenums = new LinkedHashMap<>();
        MongoDbSessionEnum[] enums = MongoDbSessionEnum.values();
        for(MongoDbSessionEnum sessionEnum:enums){
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Matches the constant name case-sensitively; returns null if nothing matches.
     */
    public static Enum<?> getEnum(String enumName){
        MongoDbSessionEnum[] enums = MongoDbSessionEnum.values();
        for(MongoDbSessionEnum sessionEnum:enums){
            if(sessionEnum.name().equals(enumName)){
                return sessionEnum;
            }
        }
        return null;
    }
}
