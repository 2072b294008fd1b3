/*
 * Parses package source once in the constructor and exposes the parser's collected function,
 * procedure and type names, their positions and the package name through plain getters that return
 * the parser's own lists. A parse error is only printed, so the getters then return whatever the
 * parser had gathered.
 */
package com.hh.frame.dbobj2.ora.pack;

import com.hh.frame.parser.PosBean;
import com.hh.frame.parser.ora_pack.OraPackParser;
import com.hh.frame.parser.ora_pack.ParseException;

import java.util.List;

/**
 * Oracle 功能包常用工具
 */
public class PackParserTool {

    OraPackParser oraPack;

    public PackParserTool(String sql) {
        oraPack = new OraPackParser(sql);
        try {
            oraPack.doParse();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public List<String> getFunNames() {
        return oraPack.funNames;
    }

    public List<PosBean> getFunPosList() {
        return oraPack.funPosList;
    }

    public List<String> getProcNames() {
        return oraPack.procNames;
    }

    public List<PosBean> getProcPosList() {
        return oraPack.procPosList;
    }

    public List<String> getTypeNames() {
        return oraPack.typeNames;
    }

    public List<PosBean> getTypePosList() {
        return oraPack.typePosList;
    }

    public String getName() {
        return oraPack.name;
    }
}
