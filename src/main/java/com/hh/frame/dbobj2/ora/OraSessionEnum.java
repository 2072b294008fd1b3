/*
 * Enumerates the Oracle object categories shown for a schema, each with a type keyword and a
 * Chinese label. The categories can be resolved by constant name or returned as a label map in
 * declaration order. OraSchema uses these constants as keys for its listing queries, but only some
 * of them have a query there.
 */
package com.hh.frame.dbobj2.ora;

import java.util.LinkedHashMap;
import java.util.Map;

public enum OraSessionEnum {

    table("TABLE", "表格集合"),
    view("VIEW", "视图集合"),
    function("FUNCTION", "函数集合"),
    procedure("PROCEDURE", "存储过程"),
    /**
     * getEnum matches short names such as pack and packhead. Spaced keywords like "PACKAGE HEAD"
     * come only from getDbType.
     */
    pack("PACKAGE", "包"),
    packhead("PACKAGE HEAD", "包头"),
    packbody("PACKAGE BODY", "包体"),
    recycle_bin("RECYCLE BIN", "回收站"),
    type("TYPE", "类型"),
    typebody("TYPE BODY", "类型体"),
    mview("MATERIALIZED VIEW", "物化视图"),
    mviewlog("MATERIALIZED VIEW LOG", "物化视图日志"),
    dblink("DATABASE LINK", "DBLINK"),
    sequence("SEQUENCE", "序列"),
    trigger("TRIGGER", "触发器"),
    synonym("SYNONYM", "同义词"),
    user("USER", "用户"),
    role("ROLE", "角色"),
    privilege("PRIVILEGE", "权限"),
    tab_space("TABLE SPACE", "表空间"),
    cluster("CLUSTER", "集群"),
    window_group("WINDOW GROUP", "窗口组"),
    window("WINDOW", "窗口"),
    schedule("SCHEDULE", "时间表"),
    program("PROGRAM", "程序"),
    chain("CHAIN", "链"),
    job("JOB", "定时任务集合"),
    job_class("JOB CLASS", "任务类");

    private final String dbType;
    private final String desc;

    OraSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getDbType() { return dbType; }

    /**
     * Creates a new LinkedHashMap on each call, so iteration follows the declaration order above,
     * starting with table and ending with job_class.
     */
    public static Map<Enum<?>, String> getEnumMap(){
        Map<Enum<?>,String> rootenums = new LinkedHashMap<>();
        OraSessionEnum[] enums = OraSessionEnum.values();
        for(OraSessionEnum sessionEnum:enums){
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * The match is exact and case-sensitive on the constant name, so getEnum("job_class") finds a
     * constant but "JOB CLASS" returns null.
     */
    public static Enum<?> getEnum(String enumName){
        OraSessionEnum[] enums = OraSessionEnum.values();
        for(OraSessionEnum sessionEnum:enums){
            if(sessionEnum.name().equals(enumName)){
                return sessionEnum;
            }
        }
        return null;
    }
}
