package com.hh.frame.dbobj2.kword;

/**
 * 关键字类别: 保留字, SQL关键字, 系统视图, 用户视图.
 */
public enum KWorkType {
    RESERVE, SQL, SYS_VIEW, USER_VIEW
}
