/*
 * Runs catalog queries for one DM schema over a caller-supplied JDBC connection. getChildList
 * picks a SQL template from GET_CHILD_SQL_MAP by object kind, fills in the quoted schema name and
 * returns rows as string maps, which getAllTabName and getAllViewName reduce to one column.
 * getProp reads the schema's id and owner, and getCreateSql uses that owner to build a
 * drop-and-create script.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmSchema {
    private final String schemaName;

    private final Connection conn;

    public DmSchema(Connection conn, String schemaName){
        this.conn=conn;
        this.schemaName=schemaName;
    }

    /**
     * 根据后缀树形获取所有子节点(子节点的子节点没有展开),所有字段均小写.
     *
     * @param childType DM数据集合类型.
     * @return 集合列表
     * @throws SQLException
     */
    public List<Map<String, String>> getChildList(DmSessionEnum childType) throws SQLException {
        // The quoted name is passed twice because GET_ALL_VIEW and GET_ALL_M_VIEW hold two %s
        // slots; String.format ignores the unused argument for one-slot templates.
        String quotedSchema = SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), schemaName);
        // Only the eight kinds put into GET_CHILD_SQL_MAP have a template; for any other kind,
        // such as procedure, the lookup yields null and String.format throws NullPointerException.
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_CHILD_SQL_MAP.get(childType), quotedSchema, quotedSchema));
    }

    /**
     * 获取用户下的所有表名.
     * @return 表名列表
     */
    public List<String> getAllTabName() throws SQLException {
        List<Map<String, String>> list = getChildList(DmSessionEnum.table);
        List<String> l = new ArrayList<String>();
        for(Map<String,String> map:list){
            // The key must match the column label in GET_ALL_TABLE; order follows its order by
            // table_name.
            l.add(map.get("table_name"));
        }
        return l;
    }

    /**
     * 获取用户下的所有视图名.
     *
     * @return 视图名列表.
     * @throws SQLException
     */
    public List<String> getAllViewName() throws SQLException {
        List<Map<String, String>> list = getChildList(DmSessionEnum.view);
        List<String> l = new ArrayList<String>();
        for (Map<String, String> map : list) {
            // Rows come from GET_ALL_VIEW, which leaves out views sharing a name with a
            // materialized view of this schema.
            l.add(map.get("view_name"));
        }
        return l;
    }

    /**
     * 查询模式属性.
     *
     * @return 模式属性.
     * @throws SQLException
     */
    public Map<String, String> getProp() throws SQLException {
        // Finds the schema as an all_objects row of type SCH joined to all_users on its owner,
        // with columns aliased to oid, schema_name and owner.
        String sql = "select object_id as oid,object_name as schema_name,owner from all_objects o,all_users u where o.owner=u.username and object_type = 'SCH' and object_name=%s";
        return SqlQueryUtil.selectOneStrMap(false, conn, String.format(sql,
                SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), schemaName)));
    }

    public String getCreateSql() throws SQLException {
        Map<String, String> valueMap = getProp();
        StringBuilder sb = new StringBuilder();
        // Quoting here uses DBTypeEnum.dm directly, while the other methods ask the connection for
        // its type.
        String quotedSchema = SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, schemaName);
        // For schema S owned by U the script is DROP SCHEMA S CASCADE, then CREATE SCHEMA S
        // AUTHORIZATION U, each ending in a semicolon and newline; the owner is appended unquoted.
        sb.append("DROP SCHEMA ").append(quotedSchema).append(" CASCADE;").append("\n");
        sb.append("CREATE SCHEMA ").append(quotedSchema).append("\tAUTHORIZATION ").append(valueMap.get("owner")).append(";").append("\n");
        return sb.toString();
    }

    /**
     * 查询对象是否有效.
     *
     * @param objName object name
     * @return 集合列表
     * @throws SQLException
     */
    public List<Map<String, String>> queryIsVaild(String objName) throws SQLException {
        // Returns one row per PACKAGE or PACKAGE BODY object named objName in this schema, read
        // from DBA_OBJECTS, with its type and status.
        String sql = "SELECT OBJECT_TYPE TYPE, STATUS\n" +
                "  FROM DBA_OBJECTS\n" +
                " WHERE OWNER = %s\n" +
                "   AND OBJECT_TYPE in ('PACKAGE', 'PACKAGE BODY')\n" +
                "   and OBJECT_NAME = %s\n";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,
                SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), schemaName),
                SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), objName)));
    }

    /**
     * 节点与子节点映射.
     */
    private final Map<DmSessionEnum, String> GET_CHILD_SQL_MAP = new HashMap<DmSessionEnum, String>() {
        private static final long serialVersionUID = -5942071816905925031L;

        {
            put(DmSessionEnum.table, GET_ALL_TABLE);
            put(DmSessionEnum.view, GET_ALL_VIEW);
            put(DmSessionEnum.mview, GET_ALL_M_VIEW);
            put(DmSessionEnum.sequence, GET_ALL_SEQUENCE);
            put(DmSessionEnum.function, GET_ALL_FUNCTION);
            put(DmSessionEnum.trigger, GET_ALL_TRIGGER);
            put(DmSessionEnum.type, GET_ALL_TYPE);
            put(DmSessionEnum.pack, GET_ALL_PACKAGE);
        }
    };
    private static final String GET_ALL_TABLE = "select t.table_name,t.owner,TABLESPACE_NAME,tc.COMMENTS from all_tables t,all_tab_COMMENTS tc where t.table_name=tc.table_name and t.owner=tc.owner and t.owner=%s order by t.table_name";
    private static final String GET_ALL_VIEW = "select a.view_name,a.owner from all_views a,all_objects c "
            + "where a.owner=%s and a.owner=c.owner and c.object_name=a.view_name and c.object_type='VIEW' and not exists(select 1 from user_mviews b "
            + "where b.schid in(select object_id from all_objects where object_name=%s and object_type='SCH') and b.mview_name= a.view_name) order by a.view_name";
    /**
     * Filters user_mviews by the schema's object id and fills the owner column with the quoted
     * schema name as a literal.
     */
    private static final String GET_ALL_M_VIEW = "select mview_name,%s as owner from user_mviews where schid in(select object_id from all_objects where object_name=%s and object_type='SCH') order by mview_name";
    /**
     * Procedures and functions come back in one list, labelled function_name.
     */
    private static final String GET_ALL_FUNCTION = "select object_name as function_name,owner from all_objects where owner=%s and object_type IN ('PROCEDURE', 'FUNCTION') order by object_name";
    private static final String GET_ALL_SEQUENCE = "select object_name as sequence_name,owner from all_objects where owner=%s and object_type='SEQUENCE' order by object_name";
    private static final String GET_ALL_TYPE = "select object_name as type_name,owner from all_objects where owner=%s and object_type in('CLASS','TYPE') order by object_name";
    private static final String GET_ALL_TRIGGER = "select object_name as trigger_name,owner from all_objects where owner=%s and object_type='TRIGGER' and GENERATED = 'N' order by object_name";
    private static final String GET_ALL_PACKAGE = "select object_id as id,object_name as package_name,owner from all_objects where owner=%s and object_type='PACKAGE' order by object_name";
}
