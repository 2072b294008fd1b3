/*
 * Describes eleven DB2 object kinds as constants holding a type keyword and a description, with
 * static lookups by constant name and a description map.
 */
package com.hh.frame.dbobj2.db2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DB2所有数据对象.
 */
public enum Db2SessionEnum {
    /**
     * 表格
     */
    table("TABLE", "表格"),
    /**
     * 视图
     */
    view("VIEW", "视图"),
    /**
     * 函数
     */
    function("FUNCTION", "函数"),
    /**
     * 存储过程
     */
    procedure("PROCEDURE", "存储过程"),
    /**
     * 方法.
     */
    method("METHOD", "方法"),
    /**
     * 序列.
     */
    sequence("SEQUENCE", "序列"),
    /**
     * 触发器.
     */
    trigger("TRIGGER", "触发器"),
    /**
     * 同义词.
     */
    synonym("ALIAS", "同义词"),
    /**
     * 用法列表.
     */
    usage("USAGE", "用法列表"),
    /**
     * 类型.
     */
    type("TYPE", "类型"),
    /**
     * 表空间.
     */
    tab_space("TABLE SPACE", "表空间");


    /**
     * The keyword can differ from the constant name, as synonym holds ALIAS and tab_space holds
     * TABLE SPACE.
     */
    private final String dbType;
    private final String desc;

    /**
     * 构造函数.
     *
     * @param dbType
     * @param desc
     */
    Db2SessionEnum(String dbType, String desc) {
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
     * Returns a new LinkedHashMap per call, ordered as declared from table to tab_space, with each
     * description as the value.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<Enum<?>, String>();
        Db2SessionEnum[] enums = Db2SessionEnum.values();
        for (Db2SessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }

    /**
     * Compares against name(), not dbType, so "synonym" finds synonym but "ALIAS" returns null; an
     * unmatched or null string also returns null.
     */
    public static Enum<?> getEnum(String str) {
        Db2SessionEnum[] enums = Db2SessionEnum.values();
        for (Db2SessionEnum sessionEnum : enums) {
            if (sessionEnum.name().equals(str)) {
                return sessionEnum;
            }
        }
        return null;
    }

}
