/*
 * Maps the four constraint kinds to the type codes that each database family's catalog uses for
 * them. The first switch picks one four-entry code array per family, always ordered primary,
 * unique, foreign, check. The second switch picks the entry for the kind.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * Sub-objects of a table.
 */
public enum TabObjEnum {
    COLUMN, PK, UK, FK, CK, INDEX;

    /**
     * 约束在该数据库目录中的类型代码，如pgsql的外键为f；无此约束类型时返回null
     */
    public static String getDBTypeName(TabObjEnum tabObj, DBTypeEnum dbType) {
        String[] codes;
        switch (dbType) {
            case pgsql:
            case hhdb:
            case oscar:
            case kingbase:
                codes = new String[]{"p", "u", "f", "c"};
                break;
            case oracle:
            case dm:
            case informix:
                codes = new String[]{"P", "U", "R", "C"};
                break;
            case mysql:
            case mariadb:
            case oceanbase:
                codes = new String[]{"PRIMARY KEY", "UNIQUE", "FOREIGN KEY", "CHECK"};
                break;
            case sqlserver:
                codes = new String[]{"PK", "UQ", "F", "C"};
                break;
            case db2:
                codes = new String[]{"P", "U", "F", "K"};
                break;
            // Any database type not listed has no code table, so every kind gives null.
            default:
                return null;
        }
        switch (tabObj) {
            case PK:
                return codes[0];
            case UK:
                return codes[1];
            case FK:
                return codes[2];
            case CK:
                return codes[3];
            // COLUMN and INDEX are not constraints and give null. For example, FK with oracle
            // takes codes[2], which is R.
            default:
                return null;
        }
    }
}
