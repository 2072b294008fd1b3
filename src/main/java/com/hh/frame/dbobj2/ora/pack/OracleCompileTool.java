/*
 * Compiles a function, procedure, package, package specification or package body, then reports the
 * outcome in a message box or in a dialog that lists the errors. compile records the SQL message
 * of a failed ALTER statement. compile(HFrame) shows that message when it is set, and otherwise
 * shows the rows getErrorMsg reads from the error dictionary view. UI texts come from a language
 * domain named after the class, loaded once when the class is initialised.
 */
package com.hh.frame.dbobj2.ora.pack;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.lang.LangMgr;
import com.hh.frame.lang.LangUtil;
import com.hh.frame.swingui.view.container.HDialog;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.container.HPanel;
import com.hh.frame.swingui.view.container.HSplitTabPanel;
import com.hh.frame.swingui.view.container.LastPanel;
import com.hh.frame.swingui.view.textEditor.HTextArea;
import com.hh.frame.swingui.view.textEditor.base.ConstantsEnum;
import com.hh.frame.swingui.view.util.PopPaneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 编译工具
 */
public class OracleCompileTool extends AbsOraPackObj {

    private static final String DOMAIN_NAME = OracleCompileTool.class.getName();

    // region 国际化
    static {
        // Runs in a static block so the texts exist before any instance calls getLang.
        LangMgr.merge(DOMAIN_NAME, LangUtil.loadLangRes(OracleCompileTool.class));
    }

    private String getLang(String key) {
        return LangMgr.getValue(DOMAIN_NAME, key);
    }
    // endregion

    /**
     * Message of the last compile statement that failed, null after one that ran.
     */
    private String compileError;

    public OracleCompileTool(Connection conn, String schema, OraSessionEnum objType, String objName) {
        super(conn, schema, objType, objName);
    }

    /**
     * 编译 并且 出错后的 弹窗提示
     */
    public void compile(HFrame parent) {

        // 执行编译
        this.compile();

        // 获取错误信息
        String errorMsg = compileError != null ? compileError : this.getErrorMsg(false);

        // An empty message means success; otherwise the text is shown word-wrapped without syntax
        // colouring in an 800 by 500 dialog.
        if (StringUtils.isEmpty(errorMsg)) {
            PopPaneUtil.info(parent.getWindow(), this.getLang("compileSuccess"));
        } else {
            HDialog dialog = new HDialog(parent, 800, 500);
            HPanel panel = new HPanel();
            HTextArea textArea = new HTextArea(false, false);
            textArea.setConstants(ConstantsEnum.SYNTAX_STYLE_NONE);
            textArea.getArea().setWordWrap(true);
            textArea.setText(errorMsg);
            LastPanel lastPanel = new LastPanel();
            lastPanel.set(textArea.getComp());
            panel.setLastPanel(lastPanel);
            dialog.setRootPanel(panel);
            dialog.setWindowTitle(this.getLang("compileFailed"));
            dialog.setIconImage(HSplitTabPanel.getImage("manage_16.png"));
            dialog.show();
        }
    }

    @Override
    public void compile() {
        // Cleared first so a message from an earlier failed run is not shown after a later run
        // succeeds.
        compileError = null;
        try {
            String sql = "ALTER %s %s.%s COMPILE %s";
            String quotedSchema = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schema);
            String quotedName = SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName);

            // The last argument appends PACKAGE or BODY only for packhead and packbody, leaving a
            // bare COMPILE for the others; any other type throws IllegalStateException, which is
            // not caught here.
            switch (OraSessionEnum.valueOf(objType.name())) {
                case function:
                    sql = String.format(sql, "FUNCTION", quotedSchema, quotedName, "");
                    break;
                case procedure:
                    sql = String.format(sql, "PROCEDURE", quotedSchema, quotedName, "");
                    break;
                case pack:
                    sql = String.format(sql, "PACKAGE", quotedSchema, quotedName, "");
                    break;
                case packhead:
                    sql = String.format(sql, "PACKAGE", quotedSchema, quotedName, "PACKAGE");
                    break;
                case packbody:
                    sql = String.format(sql, "PACKAGE", quotedSchema, quotedName, "BODY");
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + objType);
            }

            SqlExeUtil.execute(conn, sql);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            // Kept for compile(HFrame), which then shows it instead of querying the error views.
            compileError = throwables.getMessage();
        }
    }

    /**
     * 获取错误信息
     */
    public String getErrorMsg(boolean isQueryOnly) {
        StringBuilder errorText = new StringBuilder();
        try {
            String table = "";
            // USER_ERRORS covers only the current user's objects and has no OWNER column, so the
            // owner filter is added only for DBA_ERRORS.
            if (isDbaQuery) {
                table = "SYS.DBA_ERRORS";
            } else {
                table = "SYS.USER_ERRORS";
            }

            StringBuilder querySql = new StringBuilder();
            querySql.append("SELECT * FROM %s\n");
            querySql.append("WHERE NAME = %s\n");
            if (isDbaQuery) {
                querySql.append(String.format("AND OWNER = %s\n", SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema)));
            }
            // In query-only mode the errors of both spec and body are listed, and String.format
            // ignores the unused third argument; otherwise the placeholder takes the object type's
            // dictionary name.
            if (isQueryOnly) {
                querySql.append("AND TYPE IN ('PACKAGE', 'PACKAGE BODY')\n");
            } else {
                querySql.append("AND TYPE = '%s'\n");
            }
            querySql.append("ORDER BY TYPE, SEQUENCE");

            // This rewrites the field itself, so a packhead object stays typed as pack for every
            // later compile or query.
            if (OraSessionEnum.valueOf(objType.name()).equals(OraSessionEnum.packhead)) {
                objType = OraSessionEnum.pack;
            }

            String sql = String.format(querySql.toString(),
                    table, SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName), OraSessionEnum.valueOf(objType.name()).getDbType());

            for (Map<String, String> map : SqlQueryUtil.selectStrMapList(conn, sql)) {
                String line = "0".equals(map.get("line")) ? "1" : map.get("line");
                errorText.append(map.get("type"))
                        .append("  ")
                        .append(line)
                        .append("  ")
                        .append((map.get("text") + "").replace("\n", ""))
                        .append("\n");
            }

            // Only query-only mode turns an empty result into the success text; compile(HFrame)
            // relies on an empty string meaning success.
            if (isQueryOnly && StringUtils.isEmpty(errorText.toString())) {
                errorText.append(this.getLang("compileSuccess"));
            }

            return errorText.toString();
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query returns its own message as the error text, so compile(HFrame) treats
            // it as a failure.
            errorText.append(e.getMessage());
            return errorText.toString();
        }
    }

}
