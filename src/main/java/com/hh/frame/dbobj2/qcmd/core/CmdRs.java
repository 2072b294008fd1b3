/*
 * Holds one quick command result, filled through the setters; getEmpty builds one that carries
 * only a message and a title.
 */
package com.hh.frame.dbobj2.qcmd.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个快捷命令结果：标题，数据(首行为列名)，描述或错误信息
 */
public class CmdRs {
    private String title;
    /**
     * Starts as an empty list, so a result never given data, such as one from getEmpty, returns an
     * empty list rather than null.
     */
    private List<List<String>> data = new ArrayList<>();
    private String des;

    /** 无数据、只带信息的结果 */
    public static CmdRs getEmpty(String des, String title) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setDes(des);
        cmdRs.setTitle(title);
        return cmdRs;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<List<String>> getData() {
        return data;
    }

    public void setData(List<List<String>> data) {
        this.data = data;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
