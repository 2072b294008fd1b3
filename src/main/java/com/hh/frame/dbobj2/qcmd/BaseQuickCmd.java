/*
 * Runs psql-style shortcut commands against a JDBC connection and returns each answer as a CmdRs
 * with title, rows and message. The command text is parsed once into CmdBean. getDataSet
 * dispatches on the parsed command to one abstract method per command. Subclasses answer through
 * list, select and describeAll, which append a name pattern or schema filter to SQL that ends in a
 * where condition. relTitle and tableDes format the detail pages of \d.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.qcmd.core.CmdBean;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import org.apache.commons.lang3.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * psql风格的快捷命令(如 \dt EMP*，模式中'*'为通配符)，结果为数据集
 */
public abstract class BaseQuickCmd {
    protected Connection conn;
    protected CmdBean cmdbean;
    private final String cmd;

    public BaseQuickCmd(Connection conn, String cmd) {
        this.conn = conn;
        this.cmd = cmd;
        cmdbean = new CmdBean(cmd);
    }

    /**
     * \d 每个对象一个结果，其余命令一个结果；无法识别的命令返回只带信息的结果
     */
    public List<CmdRs> getDataSet(int maxRow, int maxSet) {
        QuickCmdEnum type = cmdbean.getCmd();
        List<CmdRs> list = new ArrayList<>();
        // An unrecognised command gives one result holding only the message, with the raw command
        // text as its second argument.
        if (type == null) {
            list.add(CmdRs.getEmpty("不支持的命令：" + cmd, cmd));
            return list;
        }
        switch (type) {
            case d: return d_data(maxRow, maxSet);
            case dn: list.add(dn_data(maxRow)); break;
            case db: list.add(db_data(maxRow)); break;
            case l: list.add(l_data(maxRow)); break;
            case du: list.add(du_data(maxRow)); break;
            case dt: list.add(dt_data(maxRow)); break;
            case di: list.add(di_data(maxRow)); break;
            case ds: list.add(ds_data(maxRow)); break;
            case df: list.add(df_data(maxRow)); break;
            // Any command not matched above, dv included, goes to dv_data.
            default: list.add(dv_data(maxRow));
        }
        return list;
    }

    String getTitle(QuickCmdEnum type) {
        switch (type) {
            case dn: return "List of schemas";
            case db: return "List of tablespaces";
            case l: return "List of databases";
            case du: return "List of roles";
            case df: return "List of functions";
            default: return "List of relations";
        }
    }

    /**
     * sql以where条件结尾：有模式时加 nameCol like 模式，否则schemaCol不为null时限定为schema；按nameCol排序。
     * 首行为列名，其后最多maxRow行
     */
    protected List<List<String>> select(int maxRow, String sql, String nameCol, String schemaCol, String schema) throws SQLException {
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            // With a pattern the schema filter is skipped, so matches come from every schema. Each
            // * becomes %, so EMP* gives like 'EMP%', and any % or _ typed by the user also act as
            // LIKE wildcards.
            return SqlQueryUtil.selectLinesStrList(true, conn, sql + " and " + nameCol + " like ? order by " + nameCol, maxRow, pattern.replace("*", "%"));
        } else if (schemaCol != null) {
            // Without a pattern, rows are limited to the given schema; both subclasses pass the
            // schema current when they were built.
            return SqlQueryUtil.selectLinesStrList(true, conn, sql + " and " + schemaCol + " = ? order by " + nameCol, maxRow, schema);
        }
        return SqlQueryUtil.selectLinesStrList(true, conn, sql + " order by " + nameCol, maxRow);
    }

    /** 以命令标题返回select的结果，出错时错误信息放在des中 */
    protected CmdRs list(QuickCmdEnum type, int maxRow, String sql, String nameCol, String schemaCol, String schema) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(type));
        try {
            cmdRs.setData(select(maxRow, sql, nameCol, schemaCol, schema));
        } catch (SQLException e) {
            // On an SQLException the data stays unset and the message goes to des, so the
            // exception does not propagate.
            cmdRs.setDes(e.getMessage());
        }
        return cmdRs;
    }

    /** 填充 \d 中一个对象的数据与描述 */
    protected interface Describer {
        void describe(CmdRs cmdRs, String name, String owner, String type, String tabName) throws SQLException;
    }

    /**
     * \d：无模式时以relations列出当前schema的对象；有模式时以objects查出匹配的对象(列为name, owner, type,
     * table_name，最多maxSet个)，逐个由describer填充。两条sql都以where条件结尾
     */
    protected List<CmdRs> describeAll(int maxRow, int maxSet, String relations, String objects, String nameCol, String schemaCol,
                                      String schema, Describer describer) {
        List<CmdRs> rsList = new ArrayList<>();
        if (StringUtils.isEmpty(cmdbean.getPattern())) {
            rsList.add(list(QuickCmdEnum.d, maxRow, relations, nameCol, schemaCol, schema));
            return rsList;
        }
        try {
            // maxSet, not maxRow, caps how many objects are described. Row 0 is the header, so the
            // loop starts at 1. Each row must hold name, owner, type and table_name in that order.
            List<List<String>> objs = select(maxSet, objects, nameCol, schemaCol, schema);
            for (List<String> obj : objs.subList(1, objs.size())) {
                CmdRs cmdRs = new CmdRs();
                cmdRs.setTitle(relTitle(obj.get(2), obj.get(1), obj.get(0)));
                describer.describe(cmdRs, obj.get(0), obj.get(1), obj.get(2), obj.get(3));
                rsList.add(cmdRs);
            }
        } catch (SQLException e) {
            // A failure after some objects were described keeps those results and appends one
            // error result.
            rsList.add(CmdRs.getEmpty(e.getMessage(), getTitle(QuickCmdEnum.d)));
        }
        return rsList;
    }

    /** \d 中一个对象的标题，type为T、V、I、S，如 Table "HR.EMP" */
    protected static String relTitle(String type, String schema, String name) {
        String kind = "T".equals(type) ? "Table" : "V".equals(type) ? "View" : "I".equals(type) ? "Index" : "Sequence";
        return kind + " \"" + schema + "." + name + "\"";
    }

    /**
     * 表的描述：每行的kind为I(索引)、C(检查约束)或R(外键)，name为名称，def为定义，
     * 按此顺序分节，每行为 "name" def
     */
    protected static String tableDes(List<Map<String, String>> rows) {
        StringBuilder res = new StringBuilder();
        String[][] kinds = {{"I", "Indexes:"}, {"C", "Check constraints:"}, {"R", "Foreign-key constraints:"}};
        for (String[] kind : kinds) {
            String head = kind[1] + "\n";
            for (Map<String, String> row : rows) {
                if (kind[0].equals(row.get("kind"))) {
                    res.append(head).append("    \"").append(row.get("name")).append("\" ").append(row.get("def")).append("\n");
                    head = "";
                }
            }
        }
        return res.toString();
    }

    /**
     * Each hook returns one result, except d_data, which may return several, one per described
     * object.
     */
    protected abstract List<CmdRs> d_data(int maxRow, int maxSet);

    protected abstract CmdRs dn_data(int maxRow);

    protected abstract CmdRs db_data(int maxRow);

    protected abstract CmdRs l_data(int maxRow);

    protected abstract CmdRs du_data(int maxRow);

    protected abstract CmdRs dt_data(int maxRow);

    protected abstract CmdRs di_data(int maxRow);

    protected abstract CmdRs ds_data(int maxRow);

    protected abstract CmdRs df_data(int maxRow);

    protected abstract CmdRs dv_data(int maxRow);
}
