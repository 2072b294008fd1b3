/*
 * Represents an Oracle package or package body for dictionary lookups. Every query reads the ALL_
 * views by default and the DBA_ views once setDbaQuery has run. Functions and procedures are told
 * apart by joining each subprogram to its unnamed top-level argument row. Type names come from a
 * dictionary view or from parsing the package source. Dependency, compile and status SQL is built
 * from the schema, object name and object type passed to the constructor. SQL failures are printed
 * and swallowed, so callers get null, an empty collection or false instead of an exception.
 */
package com.hh.frame.dbobj2.ora.pack;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionObj;
import com.hh.frame.parser.ora_pack.OraPackParser;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsOraPackObj extends OraSessionObj {

    /**
     * Picks the DBA_ or ALL_ view prefix in every query below; only setDbaQuery sets it, and
     * nothing here clears it.
     */
    protected boolean isDbaQuery = false;

    public AbsOraPackObj(Connection conn, String schema, OraSessionEnum objType, String objName) {
        super(conn, schema, objType, objName);
    }

    @Override
    public void setDbaQuery() {
        // Keeps the superclass behaviour, then raises the flag read by this class's queries.
        super.setDbaQuery();
        isDbaQuery = true;
    }

    /**
     * 获取函数名称
     */
    public List<String> getFunNames() {
        // ARGUMENT_NAME 如果 是 null 代表着是函数，DATA_TYPE 的类型 有 函数的返回数据类型
        String sql = String.format(" SELECT P.PROCEDURE_NAME "
                + "FROM " + (isDbaQuery ? "DBA" : "ALL") + "_PROCEDURES P "
                + "LEFT OUTER JOIN " + (isDbaQuery ? "DBA" : "ALL") + "_ARGUMENTS A "
                + "ON A.OWNER = P.OWNER AND A.PACKAGE_NAME = P.OBJECT_NAME AND A.OBJECT_NAME = P.PROCEDURE_NAME "
                + "AND A.ARGUMENT_NAME IS NULL AND A.DATA_LEVEL = 0 "
                + "WHERE P.OWNER = %s AND P.OBJECT_NAME = %s "
                + "AND A.DATA_TYPE IS NOT NULL AND PROCEDURE_NAME IS NOT NULL "
                + "GROUP BY P.PROCEDURE_NAME "
                + "ORDER BY P.PROCEDURE_NAME",
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema),
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName)
        );
        // The join keeps only the level-0 argument row with no name, and a non-null DATA_TYPE
        // there marks a function; GROUP BY folds overloads, so two overloads of GET_X yield one
        // GET_X. Stays null when the query throws.
        List<String> list = null;
        try {
            list = SqlQueryUtil.selectOneColumn(conn, sql);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return list;
    }

    /**
     * 获取过程名称 列表
     */
    public List<String> getProcNames() {
        // ARGUMENT_NAME 如果 是 null 代表着是过程，DATA_TYPE 的类型为空
        String sql = String.format(" SELECT P.PROCEDURE_NAME "
                + "FROM " + (isDbaQuery ? "DBA" : "ALL") + "_PROCEDURES P "
                + "LEFT OUTER JOIN " + (isDbaQuery ? "DBA" : "ALL") + "_ARGUMENTS A "
                + "ON A.OWNER = P.OWNER AND A.PACKAGE_NAME = P.OBJECT_NAME AND A.OBJECT_NAME = P.PROCEDURE_NAME "
                + "AND A.ARGUMENT_NAME IS NULL AND A.DATA_LEVEL = 0 "
                + "WHERE P.OWNER = %s AND P.OBJECT_NAME = %s "
                + "AND A.DATA_TYPE IS NULL AND PROCEDURE_NAME IS NOT NULL "
                + "GROUP BY P.PROCEDURE_NAME "
                + "ORDER BY P.PROCEDURE_NAME",
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema),
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName)
        );
        // Because the join is outer, a procedure with no return row gets a null DATA_TYPE and
        // passes the filter, while functions are dropped; overloads appear once, and null comes
        // back when the query throws.
        List<String> list = null;
        try {
            list = SqlQueryUtil.selectOneColumn(conn, sql);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return list;
    }

    /**
     * 获取类型名称列表
     */
    public List<String> getTypeNames() {
        List<String> list = new ArrayList<>();
        try {
            // Major version 12 and above read the PL/SQL types view; older servers parse the
            // package source instead.
            if (versionBean.getBigVer() >= 12) {
                // 从12c开始 有个视图
                String sql = String.format("SELECT TYPE_NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_PLSQL_TYPES "
                        + "WHERE OWNER = %s "
                        + "AND PACKAGE_NAME = %s "
                        + "ORDER BY ATTRIBUTES",
                        SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema),
                        SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName)
                );
                list = SqlQueryUtil.selectOneColumn(conn, sql);
            } else {
                // 12c之前 通过 解析包头语句来获取 类型名称列表
                OraPackParser oraPackParser = new OraPackParser(getCreateSql());
                oraPackParser.doParse();
                list = oraPackParser.typeNames
                        .stream()
                        .map(typeName -> {
                            // A quoted name keeps its case with the quotes stripped, so "MyRec"
                            // becomes MyRec, while an unquoted rec_t becomes REC_T.
                            if (StringUtils.startsWith(typeName, "\"")
                                    && StringUtils.endsWith(typeName, "\"")) {
                                return StringUtils.removeEnd(
                                        StringUtils.removeStart(typeName, "\""),
                                        "\""
                                );
                            } else {
                                return typeName.toUpperCase();
                            }
                        })
                        .collect(Collectors.toList());
            }
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }

        // 按照 字母升序排序
        Collections.sort(list);
        return list;
    }

    //region get - 被依赖项
    /**
     * 获取 - 被依赖项
     */
    public LinkedHashMap<String, OraSessionEnum> getRefs() {
        // Each reference is named OWNER.NAME, or just NAME when the owner is null; a pack object
        // matches PACKAGE rows and any other type matches PACKAGE BODY.
        String sql = String.format("SELECT  nvl2(REFERENCED_OWNER, REFERENCED_OWNER || '.', '') || REFERENCED_NAME AS NAME, REFERENCED_TYPE AS TYPE "
                + "FROM " + (isDbaQuery ? "DBA" : "ALL") + "_DEPENDENCIES "
                + "WHERE REFERENCED_TYPE <> 'NON-EXISTENT' AND TYPE = '%s' AND NAME = %s AND OWNER = %s "
                + "ORDER BY REFERENCED_TYPE",
                objType == OraSessionEnum.pack ? "PACKAGE" : "PACKAGE BODY",
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName),
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema)
        );

        LinkedHashMap<String, OraSessionEnum> responseMap = new LinkedHashMap<>();
        try {
            OraSessionEnum[] OraSessionEnums = OraSessionEnum.values();
            Map<String, OraSessionEnum> OraSessionEnumMap = Arrays.stream(OraSessionEnums)
                    .collect(Collectors.toMap(OraSessionEnum::getDbType, Function.identity()));
            List<Map<String, String>> maps = SqlQueryUtil.selectStrMapList(conn, sql);

            for (Map<String, String> map : maps) {
                String name = map.get("name");
                // With schema HR, the row HR.EMP becomes EMP, while SYS.DBMS_OUTPUT stays
                // qualified.
                name = StringUtils.removeStart(name, schema + ".");
                String type = map.get("type");
                // 获取 类型
                OraSessionEnum SessionEnum = OraSessionEnumMap.get(type);
                // The map keeps the REFERENCED_TYPE order; a repeated name overwrites its value
                // but keeps its first position.
                responseMap.put(name, SessionEnum);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return responseMap;
    }
    //endregion

    /**
     * 编译当前对象
     */
    public void compile() {
        // Compiles the specification for a pack object and the body for any other type; failures
        // are only printed, so callers cannot tell here whether it succeeded.
        String sql = String.format("ALTER PACKAGE %s.%s COMPILE %s",
                SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, schema),
                SqlStrUtil.dealDoubleQuote(DBTypeEnum.oracle, objName),
                objType == OraSessionEnum.pack ? "PACKAGE" : "BODY"
        );

        try {
            SqlExeUtil.execute(conn, sql);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * 判断当前对象是否正常
     */
    public boolean isValid() {
        String sql = String.format("SELECT STATUS FROM " + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS "
                        + "WHERE OBJECT_TYPE = '%s' AND OBJECT_NAME = %s AND OWNER = %s ",
                objType == OraSessionEnum.pack ? "PACKAGE" : "PACKAGE BODY",
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName),
                SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema));

        try {
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql);
            String status = map.get("status");
            // Only an exact VALID counts; any other status or a failed query yields false.
            return "VALID".equals(status);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        return false;
    }

    /**
     * Prints the type names of one package through a test connection.
     */
    public static void main(String[] args) {
        try {
            JdbcBean jdbcBean = FrameTestUtil.getJdbcBean(DBTypeEnum.oracle);

            Connection conn = ConnUtil.getConn(jdbcBean);

            OraPackObj oraPackObj = new OraPackObj(conn, jdbcBean.getSchema(), "CTP_MX_PCKG_STAT");

            System.out.println(oraPackObj.getTypeNames());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
