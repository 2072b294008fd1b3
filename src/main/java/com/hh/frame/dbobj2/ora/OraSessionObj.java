/*
 * Builds DDL text and existence checks for one Oracle schema object, identified by the connection,
 * schema, type and name passed to the base class. exist() and getCreateSql() dispatch on the
 * OraSessionEnum type: tables are handed to OraTable, and every other kind is read from
 * data-dictionary views and assembled into statement text from the returned columns. Each
 * dictionary query here picks the DBA_ or ALL_ view from the isDbaQuery flag at the moment it
 * runs, so setDbaQuery must be called before exist or getCreateSql for it to take effect. getProp
 * separately fetches one property row through the per-type query templates in SQL_MAP, and it can
 * rewrite the schema and objName fields when the name is qualified.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class OraSessionObj extends AbsSessionObj {
    /**
     * Selects the DBA_ dictionary views when true and the ALL_ views when false; it starts false,
     * and setDbaQuery only ever sets it to true, so once switched it stays on for this instance.
     */
    private boolean isDbaQuery = false;

    public OraSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    public void setDbaQuery() {
        this.isDbaQuery = true;
    }

    /**
     * Returns null for tab_space rather than false, so callers must handle a null Boolean. Jobs
     * are checked through existsJobSubObj, tables through OraTable, and every other type through
     * existsSubObj.
     */
    @Override
    public Boolean exist() throws SQLException {
        if (objType == OraSessionEnum.table) {
            return new OraTable(conn, schema, objName).exist();
        }

        if (objType == OraSessionEnum.job) {
            return existsJobSubObj(schema);
        }

        if (objType == OraSessionEnum.tab_space) {
            return null;
        }

        return existsSubObj(schema);
    }

    /**
     * The cast throws ClassCastException if the base class was given an enum other than
     * OraSessionEnum. Most branches return null when the object is not found. The
     * procedure/function branch returns an empty string in that case, and the default branch
     * returns the bare "create or replace " prefix.
     */
    @Override
    public String getCreateSql() throws SQLException {
        OraSessionEnum type = (OraSessionEnum) objType;
        switch (type) {
            case table: {
                return new OraTable(conn, schema, objName).getCreateSql();
            }
            case job: {
                // numeric names are DBMS_JOB job ids, others are scheduler jobs
                if (objName.matches("^[1-9]\\d*$")) {
                    return getDBMSJobCreateSql(schema);
                } else {
                    return getScheduleJobCreateSql(schema);
                }
            }
            case tab_space: {
                return null;
            }
            case dblink: {
                return getDbLinkCreateSql(schema);
            }
            case sequence: {
                return getCreateSequenceSql(schema);
            }
            case mview: {
                return getMViewCreateSql(schema);
            }
            case view: {
                return getCreateViewSql(schema);
            }
            case synonym: {
                return getSynCreateSql(schema);
            }
            case trigger: {
                return getTriggerCreateSql(schema);
            }
            // mviewlog looks up by log table name. procedure and function fall through to one
            // shared builder.
            case mviewlog:
                return getMViewLogCreateSql(schema);
            case procedure:
            case function:
                return getFuncAndProCreateSql(schema);
            // Every remaining type reads its source from the _SOURCE view, using the type string
            // returned by getDbType.
            default: {
                return getCommonObjCreateSql(schema);
            }
        }
    }

    /**
     * Concatenates the TEXT rows in NAME, LINE order with no separator, so line breaks come only
     * from the stored text. The "CREATE OR REPLACE " prefix is added only when at least one row
     * comes back; otherwise the result is an empty string, not null.
     */
    private String getFuncAndProCreateSql(String schema) throws SQLException {
        StringBuilder result = new StringBuilder();
        //存储过程/存储函数src
        String sql = "SELECT  A.TEXT FROM " + (isDbaQuery ? "DBA" : "ALL") + "_SOURCE  A WHERE" +
                "  A.TYPE IN ( 'PROCEDURE', 'FUNCTION' ) AND A.name='" + toWhere(objName) + "' and A.owner ='" + toWhere(schema) + "' ORDER BY A.NAME, A.LINE";
        List<Map<String, Object>> mapList = SqlQueryUtil.select(true, conn, sql);
        if (mapList != null && mapList.size() > 0) {
            // Replacing the builder here, instead of seeding it earlier, keeps the empty-result
            // case free of the prefix.
            result = new StringBuilder("CREATE OR REPLACE ");
            for (Map<String, Object> map : mapList) {
                result.append(map.get("TEXT").toString());
            }
        }
        return result.toString();
    }


    /**
     * Runs two queries: the view text from the dba/all _views table, then the ordered column list.
     * The column list always reads all_tab_columns, whichever way isDbaQuery is set. Example with
     * columns A and B: create or replace force view "V"  ("A","B")  as <text>. With no columns the
     * list is omitted, and a missing view returns null.
     */
    private String getCreateViewSql(String schema) throws SQLException {
        StringBuilder sql = new StringBuilder("select text from ");
        sql.append(String.format((isDbaQuery ? "dba" : "all") + "_views where   owner='%s' ", toWhere(schema)));
        sql.append(String.format(" and view_name = '%s'", qCondObjName));

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("create or replace force view \"").append(objName).append("\" ");

            // Reuses the same builder for the second query; setLength(0) discards the first query
            // text.
            sql.setLength(0);
            sql.append("select column_name from ");
            sql.append(String.format("  all_tab_columns where   owner='%s' ", toWhere(schema)));
            sql.append(String.format(" and table_name='%s'", qCondObjName));
            sql.append(" order by column_id");

            List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, sql.toString());
            // The delimiter is empty before the first name and a comma after it, so no leading or
            // trailing comma is written.
            String delimiter = "";
            if (columnNames.size() != 0) {
                sb.append(" (");
                for (String name : columnNames) {
                    sb.append(delimiter).append("\"").append(name).append("\"");
                    delimiter = ",";
                }
                sb.append(") ");
            }

            sb.append(" as ");
            sb.append(map.get("text"));

            return sb.toString();
        }

        return null;
    }

    /**
     * Rebuilds a create sequence statement from the dictionary row. The start value is
     * last_number, raised to min_value when it is lower. Example: last_number 1, min_value 5,
     * cache_size 20, cycle N, order N gives: create sequence "S" minvalue 5 maxvalue … start with
     * 5 increment by … cache 20 nocycle  noorder. A missing sequence returns null.
     */
    private String getCreateSequenceSql(String schema) throws SQLException {

        String sql = "select * from " + String.format((isDbaQuery ? "dba" : "all") + "_sequences where   sequence_owner='%s' ", toWhere(schema)) +
                " and sequence_name='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            String minvalue = map.get("min_value");
            String maxvalue = map.get("max_value");
            String increment = map.get("increment_by");
            String cycle = map.get("cycle_flag");
            String order = map.get("order_flag");
            String cache = map.get("cache_size");
            String start = map.get("last_number");
            // If either value is null, non-numeric or outside the long range, parsing throws, the
            // catch swallows it, and last_number is kept unchanged.
            try {
                if (Long.parseLong(start) < Long.parseLong(minvalue)) {
                    start = minvalue;
                }
            } catch (Exception e) {
                //ignore
            }

            StringBuilder sb = new StringBuilder();
            sb.append("create sequence \"");
            sb.append(objName);
            sb.append("\" minvalue ");
            sb.append(minvalue);
            sb.append(" maxvalue ");
            sb.append(maxvalue);
            sb.append(" start with ");
            sb.append(start);
            sb.append(" increment by ");
            sb.append(increment);

            // A cache size of "0" becomes nocache. Any other value, including null, is written
            // after "cache".
            if ("0".equals(cache)) {
                sb.append(" nocache ");
            } else {
                sb.append(" cache ");
                sb.append(cache);
            }

            // Flags other than "N" or "Y" add nothing, leaving the database default. The same
            // holds for the order flag below.
            if ("N".equals(cycle)) {
                sb.append(" nocycle ");
            } else if ("Y".equals(cycle)) {
                sb.append(" cycle");
            }

            if ("N".equals(order)) {
                sb.append(" noorder ");
            } else if ("Y".equals(order)) {
                sb.append(" order");
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Joins _mviews with _snapshots on owner and name. The statement is built as: name, an
     * optional ON PREBUILT TABLE line, then "refresh <method> on <mode>", then "with rowid" when
     * the snapshot refresh method is ROWID, then "as" and the stored query. Example: create
     * MATERIALIZED VIEW "MV" / refresh FAST on DEMAND / as / select …. No matching row returns
     * null.
     */
    private String getMViewCreateSql(String schema) throws SQLException {
        String sql = "select t1.mview_name,t1.query,t1.REFRESH_MODE,t1.REFRESH_METHOD,t1.BUILD_MODE,t2.refresh_method as refresh_value from "
                + String.format((isDbaQuery ? "dba" : "all") + "_mviews t1," + (isDbaQuery ? "dba" : "all") + "_snapshots t2 "
                + " where t1.owner=t2.owner and t1.mview_name=t2.name and t1.owner='%s' ", toWhere(schema)) +
                " and t1.mview_name='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("create  MATERIALIZED VIEW ").append("\"").append(objName).append("\"").append("\n");
            String buildMode = map.get("build_mode");
            if (buildMode != null && buildMode.equalsIgnoreCase("PREBUILT")) {
                sb.append("ON PREBUILT TABLE ").append(" ").append("\n");
            }
            sb.append("refresh ").append(map.get("refresh_method")).append(" on ").append(map.get("refresh_mode")).append("\n");
            String refreshValue = map.get("refresh_value");
            if ("ROWID".equalsIgnoreCase(refreshValue)) {
                sb.append("with rowid ").append("\n");
            }
            sb.append("as").append(" ").append("\n");
            sb.append(map.get("query"));
            return sb.toString();
        }

        return null;
    }

    private String getSynCreateSql(String schema) throws SQLException {
        String sql = "select * from " + String.format((isDbaQuery ? "dba" : "all") + "_synonyms where   owner='%s' ", toWhere(schema)) +
                " and synonym_name='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            String tabOwner = map.get("table_owner");
            String tabName = map.get("table_name");
            String dbLink = map.get("db_link");

            StringBuilder sb = new StringBuilder();
            sb.append("PUBLIC".equals(map.get("owner")) ? "create or replace public synonym \"" : "create or replace synonym \"");
            sb.append(objName);
            sb.append("\" for \"");
            sb.append(tabOwner);
            sb.append("\".\"");
            sb.append(tabName);
            sb.append("\"");

            if (StringUtils.isNotBlank(dbLink)) {
                sb.append("@");
                sb.append(dbLink);
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Expects the inherited qCondObjName in OWNER.LINK form and splits it on dots. Any other part
     * count returns null; for example, PUBLIC.LINK.EXAMPLE.COM splits into 4 parts. The first part
     * is the owner filter and the second the link name. The owner PUBLIC adds the "public "
     * keyword.
     */
    private String getDbLinkCreateSql(String schema) throws SQLException {
        String[] names = qCondObjName.split("\\.");
        if (names.length == 2) {
            String sql = "select * from  " + String.format((isDbaQuery ? "dba" : "all") + "_db_links where owner = '%s' ", names[0]) +
                    " and db_link='%s'";

            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, names[1]));
            if (map.size() > 0) {
                String userName = map.get("username");
                String host = map.get("host");
                String owner = map.get("owner");
                return "create " + ("PUBLIC".equals(owner) ? "public " : "") + "database link \"" + names[1] + "\" connect to " + userName +
                        " identified by abc using '" + host + "'";
            }
        }

        return null;
    }

    /**
     * Writes an anonymous block that calls dbms_scheduler.create_job. Each argument is added only
     * when its column is non-null, except enabled, which is always written. Embedded strings have
     * single quotes doubled, so job_action p('x') becomes 'p(''x'')'. A missing job returns null.
     */
    private String getScheduleJobCreateSql(String schema) throws SQLException {
        String sql = "select * " + " from " + String.format((isDbaQuery ? "dba" : "all") + "_scheduler_jobs where   owner='%s' ", toWhere(schema)) +
                " and job_name='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("BEGIN\n");
            sb.append("\tdbms_scheduler.create_job(job_name => '").append(qCondObjName).append("',\n");

            if (map.get("JOB_TYPE") != null) {
                sb.append(String.format("job_type => '%s',\n", map.get("JOB_TYPE")));
            }

            if (map.get("JOB_ACTION") != null) {
                sb.append(String.format("job_action => '%s',\n", map.get("JOB_ACTION").replaceAll("'", "''")));
            }

            if (map.get("START_DATE") != null) {
                // Keeps the first 19 characters as yyyy-mm-dd hh24:mi:ss for to_date. A START_DATE
                // string shorter than 19 characters throws StringIndexOutOfBoundsException.
                sb.append(String.format("start_date => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),\n", map.get("START_DATE").substring(0, 19)));
            }

            if (map.get("REPEAT_INTERVAL") != null) {
                sb.append(String.format("repeat_interval => '%s',\n", map.get("REPEAT_INTERVAL").replaceAll("'", "''")));
            }

            if (map.get("AUTO_DROP") != null) {
                sb.append(String.format("auto_drop => %s,\n", map.get("AUTO_DROP")));
            }

            sb.append(String.format("enabled => %s,\n", map.get("ENABLED")));

            if (map.get("COMMENTS") != null) {
                sb.append(String.format("comments => '%s',\n", map.get("COMMENTS").replaceAll("'", "''")));
            }

            // Each argument line ends with ",\n", and enabled is always written, so a trailing
            // comma is always present. Trimming drops the newline, and the shortened length then
            // cuts the comma. This relies on the builder having no leading whitespace, because
            // trim also strips leading characters while the length is applied to the untrimmed
            // builder.
            if (sb.toString().trim().endsWith(",")) {
                sb.setLength(sb.toString().trim().length() - 1);
            }

            sb.append(");\n");
            sb.append("\tCOMMIT;\n");
            sb.append("END;");
            return sb.toString();
        }

        return null;
    }

    /**
     * The job number is the object name. next_date is re-read through to_char in the same mask
     * that the generated to_date uses, so it round-trips. WHAT and INTERVAL have single quotes
     * doubled, so p('x'); becomes 'p(''x'');'. A missing job returns null.
     */
    private String getDBMSJobCreateSql(String schema) throws SQLException {
        String sql = "select aj.*,to_char(next_date,'yyyy-mm-dd hh24:mi:ss') as next_date_value from " + String.format((isDbaQuery ? "dba" : "all") + "_jobs aj where   schema_user='%s' ", toWhere(schema)) +
                " and job='%s'";
        Map<String, String> map =
                SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, qCondObjName));

        if (map.size() > 0) {
            return "DECLARE\n" +
                    "\tjob number;\n" +
                    "BEGIN\n" +
                    "\tDBMS_JOB.SUBMIT(JOB => job,\n" +
                    String.format("\t\tWHAT => '%s',\n", map.get("WHAT").replaceAll("'", "''")) +
                    String.format("\t\tNEXT_DATE => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),\n", map.get("NEXT_DATE_VALUE")) +
                    String.format("\t\tINTERVAL => '%s');\n", map.get("INTERVAL").replaceAll("'", "''")) +
                    "\tCOMMIT;\n" +
                    "END;";
        }

        return null;
    }

    /**
     * The dictionary description starts with the trigger name and may carry an owner prefix. A
     * quoted prefix is always removed. An unquoted prefix is removed only when it equals the
     * schema or the connection user, ignoring case. Example: description HR.TRG_A before insert on
     * EMP, schema HR gives create or replace trigger TRG_A before insert on EMP followed by the
     * body. A missing trigger returns null.
     */
    private String getTriggerCreateSql(String schema) throws SQLException {
        StringBuilder content = new StringBuilder();

        String sql = "select description,trigger_body from  " + String.format((isDbaQuery ? "dba" : "all") + "_triggers where   owner='%s' ", toWhere(schema))
                + " and trigger_name='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.isEmpty()) {
            return null;
        }
        String description = map.get("description");
        String triggerBody = map.get("trigger_body");

        // strip a leading quoted owner prefix such as "OWNER".
        Pattern pattern = Pattern.compile("^\"[^\"]*\"\\s*\\.");
        Matcher matcher = pattern.matcher(description);
        if (matcher.find()) {
            description = description.substring(matcher.group().length());
        }

        // Finds the first dot anywhere in the description. For "TRG before insert on HR.EMP" the
        // text before the dot is "TRG before insert on HR", which matches no user, so nothing is
        // cut.
        int first = description.indexOf(".");
        if (first != -1) {
            String descUserInfo = description.substring(0, description.indexOf("."));
            if (StringUtils.isNotBlank(schema) &&
                    descUserInfo.equalsIgnoreCase(schema)) {
                description = description.substring(first + 1);
            } else {
                // Used only when the schema is blank or different. The connection user name is
                // normalised for Oracle before the comparison.
                String connUser = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.oracle);
                if (descUserInfo.equalsIgnoreCase(connUser)) {
                    description = description.substring(first + 1);
                }
            }
        }

        // The description and the body are joined directly, with no separator added.
        content.append("create or replace trigger ").append(description).append(triggerBody);

        return content.toString();

    }

    /**
     * The object is looked up by its log table name; the statement is written on its master table.
     */
    private String getMViewLogCreateSql(String schema) throws SQLException {
        // Looks up by log owner and log table, but the statement is written on the MASTER column.
        // The options rowid, object id, sequence and primary key are appended in that order, each
        // followed by a comma.
        String sql = "select l.MASTER,l.LOG_TABLE,l.ROWIDS,l.PRIMARY_KEY,l.OBJECT_ID,l.FILTER_COLUMNS,l.SEQUENCE,l.INCLUDE_NEW_VALUES FROM " +
                String.format((isDbaQuery ? "dba" : "all") + "_mview_logs l  where l.log_owner='%s' ", toWhere(schema)) +
                " and l.log_table='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String master = map.get("master");
            sb.append("create MATERIALIZED VIEW LOG on ").append(master).append(" with");
            String logTable = map.get("log_table");
            String rowids = map.get("rowids");
            String primaryKey = map.get("primary_key");
            String objectId = map.get("object_id");
            String sequence = map.get("sequence");
            String filterColumns = map.get("filter_columns");
            String includeNewVal = map.get("include_new_values");

            if (rowids != null && rowids.equalsIgnoreCase("YES")) {
                sb.append(" rowid,");
            }

            if (objectId != null && objectId.equalsIgnoreCase("YES")) {
                sb.append(" object id,");
            }

            // With filter columns, the sequence list is the set of columns found in both the
            // master and the log table, minus the master's primary key columns. Example: master
            // EMP(ID pk, NAME, DEPT) and a log with ID and NAME give sequence (NAME).
            if (sequence != null && sequence.equalsIgnoreCase("YES")) {
                if (filterColumns != null && filterColumns.equalsIgnoreCase("YES")) {
                    List<String> keyList = getTabKeyNames(conn, master);
                    List<String> sameConList = getTabSameConNames(conn, master, logTable);
                    //有filterColumns则满足有主键和log表数据都相同
                    sameConList.removeAll(keyList);

                    // If nothing remains after removing the key columns, this falls back to a bare
                    // "sequence" with no column list.
                    if (!sameConList.isEmpty()) {
                        sb.append(" sequence (");
                        for (String column : sameConList) {
                            sb.append(column).append(",");
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append("),");
                    } else {
                        sb.append(" sequence,");
                    }
                } else {
                    sb.append(" sequence,");
                }
            }

            if (primaryKey != null && primaryKey.equalsIgnoreCase("YES")) {
                sb.append(" primary key,");
            }

            // When at least one option was appended, this drops its trailing comma. Example
            // result: create MATERIALIZED VIEW LOG on EMP with rowid, sequence (NAME), primary key
            // including new values.
            sb.deleteCharAt(sb.length() - 1);
            if (includeNewVal != null && includeNewVal.equalsIgnoreCase("YES")) {
                sb.append(" including new values ");
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Reads the source lines in NAME, LINE order and appends each one with no separator. It never
     * returns null: when no rows match, the result is just "create or replace ".
     * try-with-resources closes both the result set and the statement, even when the query throws.
     */
    private String getCommonObjCreateSql(String schema) throws SQLException {
        StringBuilder content = new StringBuilder("create or replace ");

        StringBuilder fromSql = new StringBuilder(" from ");
        fromSql.append(String.format((isDbaQuery ? "dba" : "all") + "_source where  owner='%s' ", toWhere(schema)));
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(String.format(" and type = '%s'", ((OraSessionEnum) objType).getDbType()));
        whereSql.append(String.format(" and name='%s'", qCondObjName));

        String sql = String.format("select text %s%s order by NAME, LINE", fromSql, whereSql);

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                content.append(rs.getString(1));
            }
        }

        return content.toString();
    }

    /**
     * Filters the job-name query from OraObjSqlUtil, built with the inherited versionBean, as a
     * subquery on job_name. True when at least one row comes back.
     */
    private boolean existsJobSubObj(String schema) throws SQLException {
        String sql = "select * from (" + OraObjSqlUtil.getQueryJobSubObjNamesSQL(versionBean, schema, isDbaQuery) + ") " +
                String.format(" where job_name='%s' ", qCondObjName);
        List<String> jobList = SqlQueryUtil.selectOneColumn(conn, sql);

        return jobList.size() > 0;
    }


    /**
     * Appends an AND clause directly to the query from OraObjSqlUtil, so that query must end where
     * another condition can follow. True when at least one name comes back.
     */
    private Boolean existsSubObj(String schema) throws SQLException {
        String sql = OraObjSqlUtil.getQueryObjectSubObjNameSQL(schema, objType, isDbaQuery) + String.format(" and object_name='%s'", qCondObjName);
        List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql);

        return objNameList.size() > 0;
    }

    /**
     * Here the objName parameter shadows the field and holds the master table name. It returns the
     * distinct column names of that table's primary key constraint in the current schema.
     */
    private List<String> getTabKeyNames(Connection conn, String objName) throws SQLException {
        String sql = "select distinct a.column_name from " +
                String.format(" all_cons_columns a, all_constraints b where a.owner='%s' ", toWhere(schema)) +
                String.format(" and a.constraint_name = b.constraint_name and b.constraint_type = 'P' and a.table_name = '%s' ", toWhere(objName));
        return SqlQueryUtil.selectOneColumn(conn, sql);
    }

    /**
     * Groups the columns of the two named tables in the current schema by name and keeps names
     * that occur more than once. Example: tables with (ID, NAME, DEPT) and (ID, NAME, SNAPTIME$$)
     * give ID and NAME.
     */
    private List<String> getTabSameConNames(Connection conn, String objName, String logTable) throws SQLException {
        String sql = "select b.column_name from " +
                String.format(" all_tables a,all_tab_columns b where a.table_name = b.table_name and a.owner=b.owner and a.owner='%s' ", toWhere(schema)) +
                String.format(" and a.table_name in ('%s','%s') group by b.column_name having count(b.column_name)>1 ", toWhere(objName), toWhere(logTable));
        return SqlQueryUtil.selectOneColumn(conn, sql);
    }

    /**
     * Applies the Oracle form of SqlStrUtil.toWhereStr before a value is placed in a quoted
     * literal.
     */
    private static String toWhere(String value) {
        return SqlStrUtil.toWhereStr(DBTypeEnum.oracle, value);
    }

    /**
     * The anonymous HashMap subclass fills itself in an instance initializer, which is why it
     * declares a serialVersionUID. It can read the GET_* constants declared below it only because
     * each is a compile-time constant string; making one a non-constant expression would put null
     * into the map. getProp needs an entry for objType, because String.format throws
     * NullPointerException on a null template.
     */
    private static final Map<Enum<?>, String> SQL_MAP = new HashMap<Enum<?>, String>() {
        private static final long serialVersionUID = 6369933016511817406L;

        {
            put(OraSessionEnum.table, GET_TABLE_PROP);
            put(OraSessionEnum.sequence, GET_SEQUENCE_PROP);
            put(OraSessionEnum.view, GET_VIEW_PROP);
            put(OraSessionEnum.mview, GET_M_VIEW_PROP);
            put(OraSessionEnum.mviewlog, GET_MVIEW_LOG);
            put(OraSessionEnum.trigger, GET_TRIGGER_PROP);
            put(OraSessionEnum.function, GET_FUNCTION_PROP);
            put(OraSessionEnum.procedure, GET_FUNCTION_PROP);
            put(OraSessionEnum.type, GET_TYPE_PROP);
            put(OraSessionEnum.typebody, GET_TYPE_BODY_PROP);
            put(OraSessionEnum.pack, GET_PACKAGE_PROP);
            put(OraSessionEnum.synonym, GET_SYNONYM_PROP);
            put(OraSessionEnum.dblink, GET_DBLINK_PROP);
            put(OraSessionEnum.cluster, GET_CLUSTER_PROP);
            put(OraSessionEnum.window_group, GET_WINDOW_GROUP_PROP);
            put(OraSessionEnum.window, GET_WINDOW_PROP);
            put(OraSessionEnum.schedule, GET_SCHEDULE_PROP);
            put(OraSessionEnum.program, GET_PROGRAM_PROP);
            put(OraSessionEnum.chain, GET_CHAIN_PROP);
            put(OraSessionEnum.job, GET_SCHEDULER_JOB_PROP);
            put(OraSessionEnum.job_class, GET_SCHEDULER_JOB_CLASS_PROP);
        }
    };

    /**
     * Templates take the object name as the first %s and the owner as the second, matching the
     * argument order in getProp. The aliases here, such as "increase", differ from the names read
     * by getCreateSequenceSql.
     */
    private static final String GET_SEQUENCE_PROP = "SELECT SEQUENCE_NAME \"sequence_name\"," +
            "       MIN_VALUE     \"min_value\"," +
            "       MAX_VALUE     \"max_value\"," +
            "       INCREMENT_BY  \"increase\"," +
            "       CYCLE_FLAG    \"is_cycle\"," +
            "       ORDER_FLAG    \"is_order\"," +
            "       CACHE_SIZE    \"cache\"," +
            "       LAST_NUMBER   \"last_number\"" +
            "FROM SYS.ALL_SEQUENCES\n" +
            "WHERE SEQUENCE_NAME = '%s'\n" +
            "  AND SEQUENCE_OWNER = '%s'";

    private static final String GET_VIEW_PROP = "SELECT OWNER       \"owner\"," +
            "       OBJECT_NAME \"name\"," +
            "       OBJECT_ID   \"id\"," +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    private static final String GET_M_VIEW_PROP = "SELECT OWNER       \"owner\"," +
            "       OBJECT_NAME \"name\",\n" +
            "       OBJECT_ID   \"id\",\n" +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'MATERIALIZED VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    private static final String GET_TRIGGER_PROP = "SELECT a.OBJECT_ID AS     \"id\"," +
            "       a.OWNER            \"owner\"," +
            "       a.OBJECT_NAME      \"name\"," +
            "       a.STATUS  \"status\"," +
            "       b.TABLE_NAME       \"table_name\"," +
            "       b.BASE_OBJECT_TYPE \"type\"\n" +
            "FROM ALL_OBJECTS a,\n" +
            "     ALL_TRIGGERS b\n" +
            "WHERE a.OBJECT_TYPE = 'TRIGGER'\n" +
            "  AND a.OBJECT_NAME = b.trigger_name\n" +
            "  AND a.OBJECT_NAME = '%s'\n" +
            "  AND a.owner = '%s'";

    private static final String GET_FUNCTION_PROP = "SELECT OWNER \"owner\"," +
            "       OBJECT_NAME \"name\"," +
            "       OBJECT_ID   \"id\"," +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    private static final String GET_TYPE_PROP = "SELECT OWNER        \"owner\"," +
            "       OBJECT_NAME  \"name\"," +
            "       OBJECT_ID AS \"id\"," +
            "       STATUS as \"status\" " +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'TYPE'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    /**
     * The unquoted aliases here are folded to upper case by Oracle, unlike the quoted lower-case
     * aliases in most other templates.
     */
    private static final String GET_TYPE_BODY_PROP = "SELECT OBJECT_ID id, OBJECT_NAME AS type_body_name, OWNER, CREATED create_time, LAST_DDL_TIME FROM ALL_OBJECTS WHERE OBJECT_NAME = '%s'\n" +
            " and owner = '%s'\n" +
            " AND OBJECT_TYPE = 'TYPE BODY' ORDER BY OBJECT_NAME";

    public static final String GET_TABLE_PROP = "SELECT OWNER       \"owner\"," +
            "       OBJECT_NAME \"name\"," +
            "       OBJECT_ID   as \"id\"," +
            "       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'TABLE'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    public static final String GET_PACKAGE_PROP = "SELECT\n" +
            "            OBJECT_ID id,\n" +
            "            OBJECT_NAME package_name,\n" +
            "            OWNER,\n" +
            "            CREATED create_time,\n" +
            "            last_ddl_time last_ddl_time\n" +
            "    FROM ALL_OBJECTS\n" +
            "    WHERE OBJECT_TYPE = 'PACKAGE'\n" +
            "    AND OBJECT_NAME = '%s'    AND OWNER = '%s'";

    public static final String GET_SYNONYM_PROP = "select * from all_synonyms where synonym_name = '%s' and owner = '%s' order by synonym_name";

    private static final String GET_MVIEW_LOG = "SELECT \n" +
            "   LOG_OWNER OWNER, \n" +
            "   LOG_TABLE mview_log_name, \n" +
            "   MASTER \n" +
            "FROM ALL_MVIEW_LOGS O \n" +
            "WHERE LOG_TABLE = '%s'\n" +
            "and LOG_OWNER = '%s'\n" +
            "ORDER BY LOG_TABLE";

    private static final String GET_DBLINK_PROP = "SELECT \n" +
            "   OWNER, \n" +
            "   DB_LINK dblink_name, \n" +
            "   username, \n" +
            "   host, \n" +
            "   created create_time \n" +
            "FROM all_db_links O \n" +
            "WHERE DB_LINK = '%s'\n" +
            "and owner = '%s'\n" +
            "ORDER BY DB_LINK";

    private static final String GET_CLUSTER_PROP = "select * from all_clusters where cluster_name = '%s' and owner = '%s' order by cluster_name";

    /**
     * Only one placeholder is present, so the schema argument passed by getProp is ignored by
     * String.format. The same holds for the window and job class templates.
     */
    private static final String GET_WINDOW_GROUP_PROP = "select * from all_scheduler_window_groups where window_group_name = '%s'";

    private static final String GET_WINDOW_PROP = "select * from all_scheduler_windows where window_name = '%s'";

    private static final String GET_SCHEDULE_PROP = "select * from all_scheduler_schedules where schedule_name = '%s' " +
            "and owner = '%s' order by schedule_name";

    private static final String GET_PROGRAM_PROP = "select * from all_scheduler_programs where program_name = '%s' " +
            "and owner = '%s' order by program_name";

    private static final String GET_CHAIN_PROP = "select * from all_scheduler_chains where chain_name = '%s' " +
            "and owner = '%s' order by chain_name";

    private static final String GET_SCHEDULER_JOB_PROP = "select * from all_scheduler_jobs where job_name = '%s' and owner = '%s' order by job_name";

    private static final String GET_SCHEDULER_JOB_CLASS_PROP = "select * from all_scheduler_job_classes where job_class_name = '%s' order by job_class_name";

    /**
     * For a qualified name, this overwrites the schema and objName fields, so later calls on the
     * same instance use the split values. Only the first two parts are kept: "A.B.C" gives schema
     * A and name B. Both values go through Oracle literal escaping before being formatted into the
     * template for objType.
     */
    public Map<String, String> getProp() throws SQLException {
        if (objName.contains(".")) {
            this.schema = objName.split("\\.")[0];
            this.objName = objName.split("\\.")[1];
        }
        return SqlQueryUtil.selectOneStrMap(conn,
                String.format(SQL_MAP.get(objType), SqlStrUtil.toWhereStr(DBTypeEnum.oracle, objName), SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema)));
    }

}
