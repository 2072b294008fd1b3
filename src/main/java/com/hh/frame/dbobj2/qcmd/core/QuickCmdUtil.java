/*
 * Converts map rows into the header-plus-rows list form used for command data.
 */
package com.hh.frame.dbobj2.qcmd.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuickCmdUtil {

    /**
     * 转成与selectLinesStrList相同的形式：首行为第一行数据的键，其后最多maxRow行(maxRow小于1时全部)；无数据时为空
     */
    public static List<List<String>> mapStrToList(List<Map<String, String>> maps, int maxRow) {
        List<List<String>> list = new ArrayList<>();
        if (maps.isEmpty()) {
            return list;
        }
        list.add(new ArrayList<>(maps.get(0).keySet()));
        for (Map<String, String> map : maps) {
            // The header row counts toward list.size(), so maxRow 2 stops after the header plus
            // two data rows.
            if (maxRow > 0 && list.size() > maxRow) {
                break;
            }
            list.add(new ArrayList<>(map.values()));
        }
        return list;
    }
}
