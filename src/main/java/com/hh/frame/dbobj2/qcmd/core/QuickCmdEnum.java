package com.hh.frame.dbobj2.qcmd.core;

/**
 * psql风格的快捷命令：d 对象，dn 模式，db 表空间，l 数据库，du 用户/角色，dt 表，di 索引，ds 序列，df 函数，dv 视图
 */
public enum QuickCmdEnum {
    d, dn, db, l, du, dt, di, ds, df, dv
}
