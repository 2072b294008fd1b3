/*
 * Parses quick command text into a command and its pattern.
 */
package com.hh.frame.dbobj2.qcmd.core;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 解析后的快捷命令，如 \dt EMP* 的命令为dt、模式为EMP*；无法识别的命令为null
 */
public class CmdBean {
    private QuickCmdEnum cmd;
    private String pattern;

    public CmdBean(String text) {
        // Splits at the first whitespace run, so \dt  EMP* gives dt and EMP*. Text without a
        // leading backslash or with an unknown name leaves cmd null, and empty text gives an empty
        // pattern.
        String[] parts = StringUtils.trimToEmpty(text).split("\\s+", 2);
        if (parts[0].startsWith("\\")) {
            cmd = EnumUtils.getEnum(QuickCmdEnum.class, parts[0].substring(1));
        }
        pattern = parts.length > 1 ? parts[1].trim() : "";
    }

    public QuickCmdEnum getCmd() {
        return cmd;
    }

    public String getPattern() {
        return pattern;
    }
}
