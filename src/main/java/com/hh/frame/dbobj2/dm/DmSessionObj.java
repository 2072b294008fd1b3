/*
 * Produces property lookups and DDL text for one named object in a DM database session. The
 * constructor settles the schema, and exist and getCreateSql then dispatch on objType: tables go
 * to DmTable, and other kinds have their DDL rebuilt from dictionary views such as all_views,
 * all_sequences, all_synonyms and all_source. Most private builders take the converted schema and
 * the inherited qCondObjName, return null when the first lookup finds no row, and otherwise
 * assemble the statement in a StringBuilder. getProp fills the per-type template in SQL_MAP with
 * the object name first and the schema second.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.dm.tab.DmTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * qCondObjName supplies the name in every dictionary WHERE condition, while most builders quote
 * objName into the generated DDL; objType is compared by identity against DmSessionEnum constants
 * throughout.
 */
public class DmSessionObj extends AbsSessionObj {

	/**
	 * The superclass stores the arguments first, so only a schema that is still blank after that
	 * is replaced.
	 */
	public DmSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
		super(conn, schema, objType, objName);
		if (StringUtils.isBlank(this.schema)) {
			try {
				// The JDBC user name is normalized for DM by toProperDbObjName, so a missing
				// schema defaults to the connecting user.
				this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
			} catch (SQLException e) {
				// A metadata failure is only printed, which leaves the schema blank for every
				// later query.
				e.printStackTrace();
			}
		}
	}

	@Override
	public Boolean exist() throws SQLException {
			// Only tables are checked, via DmTable; any other type yields null rather than false,
			// so callers must treat null as unknown.
			if (objType == DmSessionEnum.table)
				return new DmTable(conn, schema, objName).exist();
			else
				return null;
	}


	@Override
	public String getCreateSql() throws SQLException {
		// Tables return before the schema is converted, because DmTable takes the raw schema.
		if (objType == DmSessionEnum.table)
			return new DmTable(conn, schema, objName).getCreateSql();
		// The converted schema is passed to each builder and shadows the schema field inside it;
		// types matching none of the branches below fall through to the all_source lookup.
		String qCondSchema = SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema);
		if (objType == DmSessionEnum.tab_space)
			return null;
		else if (objType == DmSessionEnum.sequence)
			return getCreateSequenceSql(qCondSchema);
		else if (objType == DmSessionEnum.mview)
			return getCreateMViewSql(qCondSchema);
		else if (objType == DmSessionEnum.view)
			return getCreateViewSql(qCondSchema);
		else if (objType == DmSessionEnum.synonym)
			return getSynCreateSql(qCondSchema);
		else if (objType == DmSessionEnum.domain)
			return getCreateDomainSql(qCondSchema);
		else if (objType == DmSessionEnum.mviewlog)
			return getMViewLogCreateSql(qCondSchema);
		else
			return getCommonObjCreateSql(qCondSchema);
	}


	/**
	 * Builds CREATE DOMAIN text in stages: the domain's object_id from all_objects, its type row
	 * in syscolumns, then an optional check clause from syscons reached through sysobjects.
	 */
	private String getCreateDomainSql(String schema) throws SQLException {

		StringBuilder createSql = new StringBuilder();
		// Unlike the other builders, the DDL name here is qCondObjName, the same form used in the
		// queries.
		createSql.append(" create domain \"").append(qCondObjName).append("\" ");

		// 获取数据类型
		StringBuilder sql = new StringBuilder(" select object_id from all_objects ");
		sql.append(String.format(" where owner='%s' and object_name='%s' and object_type='%s' ", schema, qCondObjName,
				DmSessionEnum.domain.getDbType()));
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
		// No all_objects row means no such domain, and the method returns null.
		if (!map.isEmpty()) {
			String object_id = map.get("object_id");
			// The string keeps %s as a placeholder and is filled with the object id by the
			// String.format call on the next statement.
			sql = new StringBuilder(" select * from syscolumns where id='%s' and colid=0 ");

			map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), object_id));
			String dataType = map.get("type$");
			String dataPreci = map.get("length$");
			String dataDefv = map.get("defval");
			String dataScale = map.get("scale");
			String define = "";

			// dataType decides the suffix: numeric types get (length$,scale), character and binary
			// types get (length$), time types get (scale), and other types get none. Example:
			// NUMBER with length$ 10 and scale 2 becomes NUMBER(10,2).
			switch (dataType) {

			case "NUMERIC":
			case "DECIMAL":
			case "NUMBER":
			case "DEC":
				// When length$ is null the numeric type is written without a suffix.
				if (dataPreci == null) {
				} else
					define = String.format("(%s,%s)", dataPreci, dataScale);
				break;
			case "VARCHAR2":
			case "VARCHAR":
			case "CHAR":
			case "CHARACTER":
			case "BINARY":
			case "VARBINARY":
				define = String.format("(%s)", dataPreci);
				break;
			case "TIME":
			case "TIMESTAMP":
			case "DATETIME":
				// Time types take scale, not length$, so TIMESTAMP with scale 6 becomes
				// TIMESTAMP(6).
				define = String.format("(%s)", dataScale);
			default:
				break;
			}

			StringBuilder colDefine = new StringBuilder();

			// A blank default adds nothing; otherwise the stored default text is appended verbatim
			// after DEFAULT.
			if (StringUtils.isNotBlank(dataDefv)) {
				colDefine.append(String.format(" DEFAULT %s", dataDefv));
			}
			createSql.append(dataType).append(define).append(colDefine);

			// 获取check语句
			sql = new StringBuilder(" select object_id from all_objects ");
			// The schema's own object id is looked up in all_objects by name with object_type SCH,
			// and it scopes the sysobjects search.
			sql.append(String.format(" where object_name='%s' and object_type='SCH' ", schema));
			map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
			String schema_id = map.get("object_id");
			sql = new StringBuilder(" select id from sysobjects where TYPE$='DMNOBJ' ");
			// The DMNOBJ row whose schid is the schema id and whose pid is the domain's object id
			// gives the id to look up in syscons.
			sql.append(String.format(" and schid='%s' and pid='%s' ", schema_id, object_id));
			map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());

			// Without that row, the domain text is returned without a check clause.
			if (!map.isEmpty()) {
				sql = new StringBuilder(" select checkinfo from syscons where TYPE$='C' and id='%s' ");
				map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), map.get("id")));
				if (!map.isEmpty()) {
					// checkinfo that already starts with a parenthesis is appended as is;
					// otherwise it is wrapped, so a > 0 becomes check(a > 0).
					if (map.get("checkinfo").startsWith("("))
						createSql.append(" check ").append(map.get("checkinfo")).append(" ");
					else
						createSql.append(" check(").append(map.get("checkinfo")).append(") ");

				}
			}

			return createSql.toString();
		}
		return null;

	}

	// 创建视图
	private String getCreateViewSql(String schema) throws SQLException {
		// all_views is read first, and with no row the method returns null; the same buffer is
		// then cleared and reused for the column query.
		StringBuilder sql = new StringBuilder();

		sql.append("select text from all_views where owner='").append(schema).append("' ");
		sql.append(" and view_name = '").append(qCondObjName).append("'");

		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
		if (map.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("create or replace force view \"").append(objName).append("\" ");
			// 获取字段
			sql.setLength(0);
			sql.append(" select column_name from all_tab_columns where owner='").append(schema).append("' ");
			sql.append(" and table_name='").append(qCondObjName).append("' ");
			sql.append(" order by column_id");

			List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, sql.toString());
			String delimiter = "";
			// The column list is added only when all_tab_columns returns names, each double-quoted
			// in column_id order, e.g. ("A","B").
			if (columnNames.size() != 0) {
				sb.append(" (");
				for (String name : columnNames) {
					sb.append(delimiter).append("\"").append(name).append("\"");
					delimiter = ",";
				}
				sb.append(") ");
			}

			sb.append(" as ");
			// The stored view text follows AS unchanged.
			sb.append(map.get("text"));
			return sb.toString();
		}
		return null;
	}

	// 创建物化视图
	private String getCreateMViewSql(String schema) throws SQLException {
		// user_mviews is filtered by schid, which is the schema's object id found through
		// all_objects with type SCH, rather than by owner name.
		String sql = "select t1.mview_name,t1.query,t1.refresh_mode,t1.refresh_method,t1.rewrite_enabled  from user_mviews t1 "
				+ " where t1.schid = ( select object_id from all_objects where object_name='" + schema
				+ "' and object_type='SCH') "
				+ " and t1.mview_name='" + qCondObjName + "' ";

		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql);
		if (map.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("create MATERIALIZED VIEW \"").append(objName).append("\"\n");
			// Refresh method and mode are copied from the row; for example, FAST and DEMAND give
			// "refresh FAST on DEMAND".
			sb.append("refresh ").append(map.get("refresh_method")).append(" on ").append(map.get("refresh_mode"))
					.append("\n");
			String rewrite_enabled = map.get("rewrite_enabled");
			// Only Y, in any case, enables query rewrite; any other value, null included, disables
			// it.
			if ("Y".equalsIgnoreCase(rewrite_enabled))
				sb.append(" ENABLE QUERY REWRITE \n");
			else
				sb.append(" DISABLE QUERY REWRITE \n");

			sb.append("as \n");
			sb.append(map.get("query"));

			return sb.toString();

		}
		return null;

	}

	// 创建序列
	private String getCreateSequenceSql(String schema) throws SQLException {
		String sql = " select * from all_sequences where sequence_owner='%s'  and sequence_name='%s' ";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema, qCondObjName));

		if (map.size() > 0) {
			String minvalue = map.get("min_value");
			String maxvalue = map.get("max_value");
			String increment = map.get("increment_by");
			String cycle = map.get("cycle_flag");
			String order = map.get("order_flag");
			String cache = map.get("cache_size");
			// The start value is last_number, so the generated sequence resumes from its current
			// position.
			String start = map.get("last_number");

			try {
				// If last_number is below min_value, the start is raised to min_value: last 0 and
				// min 1 give start with 1. If either value is not numeric, the start stays as
				// read.
				if (Long.parseLong(start) < Long.parseLong(minvalue)) {
					start = minvalue;
				}
			} catch (Exception e) {

			}

			StringBuilder sb = new StringBuilder();
			sb.append("create sequence \"").append(objName).append("\" minvalue ").append(minvalue);
			sb.append(" maxvalue ").append(maxvalue).append(" start with ").append(start);
			sb.append(" increment by ").append(increment);

			// A cache size of 0 means nocache; any other value, null included, is written after
			// cache.
			if ("0".equals(cache))
				sb.append(" nocache ");
			else
				sb.append(" cache ").append(cache);
			// The cycle and order flags emit a clause only for N or Y; any other value adds
			// nothing.
			if ("N".equals(cycle))
				sb.append(" nocycle ");
			else if ("Y".equals(cycle))
				sb.append(" cycle");
			if ("N".equals(order))
				sb.append(" noorder ");
			else if ("Y".equals(order))
				sb.append(" order");
			return sb.toString();
		}

		return null;
	}

	// 创建同义词
	private String getSynCreateSql(String schema) throws SQLException {
		// Only the owner part goes through the first format, so the %s in the appended name
		// condition survives until the second format call.
		String sql = String.format("select * from all_synonyms where owner='%s' ", schema)
				+ " and synonym_name='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));

		if (map.size() > 0) {
			String tabOwner = map.get("table_owner");
			String tabName = map.get("table_name");
			String dbLink = map.get("db_link");

			StringBuilder sb = new StringBuilder();
			sb.append("create or replace synonym \"").append(objName).append("\" for \"");
			sb.append(tabOwner).append("\".\"").append(tabName).append("\"");

			// A non-blank db_link appends @ and the link, giving "OWNER"."T"@LINK.
			if (StringUtils.isNotBlank(dbLink)) {
				sb.append("@");
				sb.append(dbLink);
			}

			return sb.toString();
		}

		return null;

	}

	// 创建物化视图日志
	private String getMViewLogCreateSql(String schema) throws SQLException {
		// The DDL comes from a single TABLEDEF2 call on the schema and name, with the result
		// aliased txt; this builder has no separate no-row check.
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
				"select TABLEDEF2('" + schema + "', '" + qCondObjName + "', 0, 1) as txt");
		return map.get("txt");
	}

	// 创建其它通用类型的对象时候
	private String getCommonObjCreateSql(String schema) throws SQLException {
		StringBuilder sql = new StringBuilder();
		// all_source is read by owner and name; only the first returned row is used, and null is
		// returned when there are none.
		sql.append(String.format("select text from all_source where owner='%s' ", schema));
		sql.append(String.format(" and name='%s'", qCondObjName));

		// Only packages, package bodies and type bodies are narrowed by source type. Other objects
		// match on owner and name alone.
		if (objType == DmSessionEnum.pack || objType == DmSessionEnum.packbody || objType == DmSessionEnum.typebody)
			sql.append(String.format(" and type='%s'", ((DmSessionEnum) objType).getDbType()));

		List<String> sqlList = SqlQueryUtil.selectOneColumn(conn, sql.toString());

		if (sqlList.size() > 0) {
			return sqlList.get(0);
		}
		return null;

	}
				
	/**
	 * Property queries keyed by DmSessionEnum constant, each with two %s slots filled by getProp,
	 * object name first and owner second. Only the types put here have an entry.
	 */
	private static final Map<Enum<?>, String> SQL_MAP = new HashMap<Enum<?>, String>() {
		private static final long serialVersionUID = 6369933016511817406L;

		{
			put(DmSessionEnum.table,
					"SELECT OWNER       \"owner\","
							+ "       OBJECT_NAME \"name\","
							+ "       OBJECT_ID   as \"id\","
							+ "       STATUS as \"status\" FROM ALL_OBJECTS\n"
							+ "WHERE OBJECT_TYPE = 'TABLE'\n" + "  AND OBJECT_NAME = '%s'\n" + "  AND OWNER = '%s'");
			// Sequence columns are aliased to names such as increase and is_cycle, unlike the raw
			// all_sequences keys read in getCreateSequenceSql.
			put(DmSessionEnum.sequence,
					"SELECT SEQUENCE_NAME \"sequence_name\","
							+ "       MIN_VALUE     \"min_value\","
							+ "       MAX_VALUE     \"max_value\","
							+ "       INCREMENT_BY  \"increase\","
							+ "       CYCLE_FLAG    \"is_cycle\","
							+ "       ORDER_FLAG    \"is_order\","
							+ "       CACHE_SIZE    \"cache\","
							+ "       LAST_NUMBER   \"last_number\"FROM SYS.ALL_SEQUENCES\n"
							+ "WHERE SEQUENCE_NAME = '%s'\n" + "  AND SEQUENCE_OWNER = '%s'");
			put(DmSessionEnum.view,
					"SELECT OWNER       \"owner\","
							+ "       OBJECT_NAME \"name\","
							+ "       OBJECT_ID   \"id\","
							+ "       STATUS \"status\"" + "FROM ALL_OBJECTS\n"
							+ "WHERE OBJECT_TYPE = 'VIEW'\n" + "  AND OBJECT_NAME = '%s'\n" + "  AND OWNER = '%s'");
			// The mview entry filters on OBJECT_TYPE VIEW, the same filter as the view entry.
			put(DmSessionEnum.mview,
					"SELECT OWNER       \"owner\","
							+ "       OBJECT_NAME \"name\",\n"
							+ "       OBJECT_ID   \"id\",\n"
							+ "       STATUS \"status\""
							+ "FROM ALL_OBJECTS\n"
							+ "WHERE OBJECT_TYPE = 'VIEW'\n"
							+ "  AND OBJECT_NAME = '%s'\n"
							+ "  AND OWNER = '%s'");
			put(DmSessionEnum.trigger,
					"SELECT a.OBJECT_ID AS     \"id\","
							+ "       a.OWNER            \"owner\","
							+ "       a.OBJECT_NAME      \"name\","
							+ "       a.STATUS  \"status\","
							+ "       b.TABLE_NAME       \"table_name\","
							+ "       b.TRIGGERING_TYPE \"type\"\n" + "FROM ALL_OBJECTS a,\n"
							+ "     ALL_TRIGGERS b\n" + "WHERE a.OBJECT_TYPE = 'TRIGGER'\n"
							+ "  AND a.OBJECT_NAME = b.trigger_name\n" + "  AND a.OBJECT_NAME = '%s'\n"
							+ "  AND a.owner = '%s'");
			// Procedures and functions share one entry through the IN list.
			put(DmSessionEnum.function,
					"SELECT OWNER \"owner\","
							+ "       OBJECT_NAME \"name\","
							+ "       OBJECT_ID   \"id\","
							+ "       STATUS \"status\"" + "FROM ALL_OBJECTS\n"
							+ "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" + "  AND OBJECT_NAME = '%s'\n"
							+ "  AND OWNER = '%s'");
			put(DmSessionEnum.type,
					"SELECT OWNER        \"owner\","
							+ "       OBJECT_NAME  \"name\","
							+ "       OBJECT_ID AS \"id\","
							+ "       STATUS as \"status\" FROM ALL_OBJECTS\n"
							+ "WHERE OBJECT_TYPE IN ('CLASS','TYPE')\n" + "  AND OBJECT_NAME = '%s'\n"
							+ "  AND OWNER = '%s'");
			// Unlike the other entries, the package query leaves its aliases unquoted.
			put(DmSessionEnum.pack,
					"SELECT\n"
							+ "            OBJECT_ID id,\n"
							+ "            OBJECT_NAME package_name,\n"
							+ "            OWNER,\n"
							+ "            CREATED create_time,\n"
							+ "            last_ddl_time last_ddl_time\n"
							+ "    FROM ALL_OBJECTS\n"
							+ "    WHERE OBJECT_TYPE = 'PACKAGE'\n"
							+ "    AND OBJECT_NAME = '%s'"
							+ "    AND OWNER = '%s'");

		}
	};

	/**
	 * Looks up the template for objType and fills it with the name and then the schema, both
	 * converted with the Oracle rules of toWhereStr; the first row comes back as a string map.
	 */
	public Map<String, String> getProp() throws SQLException {
		return SqlQueryUtil.selectOneStrMap(conn, String.format(SQL_MAP.get(objType),
				SqlStrUtil.toWhereStr(DBTypeEnum.oracle, objName), SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema)));
	}

	/**
	 * Each of these constants has the same text as the SQL_MAP entry for its type, with the same
	 * name-then-owner slot order.
	 */
	private static final String GET_SEQUENCE_PROP = "SELECT SEQUENCE_NAME \"sequence_name\","
			+ "       MIN_VALUE     \"min_value\","
			+ "       MAX_VALUE     \"max_value\","
			+ "       INCREMENT_BY  \"increase\","
			+ "       CYCLE_FLAG    \"is_cycle\","
			+ "       ORDER_FLAG    \"is_order\","
			+ "       CACHE_SIZE    \"cache\","
			+ "       LAST_NUMBER   \"last_number\"" + "FROM SYS.ALL_SEQUENCES\n"
			+ "WHERE SEQUENCE_NAME = '%s'\n" + "  AND SEQUENCE_OWNER = '%s'";
	private static final String GET_VIEW_PROP = "SELECT OWNER       \"owner\","
			+ "       OBJECT_NAME \"name\","
			+ "       OBJECT_ID   \"id\","
			+ "       STATUS \"status\"" + "FROM ALL_OBJECTS\n"
			+ "WHERE OBJECT_TYPE = 'VIEW'\n" + "  AND OBJECT_NAME = '%s'\n"
			+ "  AND OWNER = '%s'";
	private static final String GET_M_VIEW_PROP = "SELECT OWNER       \"owner\","
			+ "       OBJECT_NAME \"name\",\n"
			+ "       OBJECT_ID   \"id\",\n"
			+ "       STATUS \"status\""
			+ "FROM ALL_OBJECTS\n"
			+ "WHERE OBJECT_TYPE = 'VIEW'\n"
			+ "  AND OBJECT_NAME = '%s'\n"
			+ "  AND OWNER = '%s'";
	private static final String GET_TRIGGER_PROP = "SELECT a.OBJECT_ID AS     \"id\","
			+ "       a.OWNER            \"owner\","
			+ "       a.OBJECT_NAME      \"name\","
			+ "       a.STATUS  \"status\","
			+ "       b.TABLE_NAME       \"table_name\","
			+ "       b.TRIGGERING_TYPE \"type\"\n" + "FROM ALL_OBJECTS a,\n"
			+ "     ALL_TRIGGERS b\n" + "WHERE a.OBJECT_TYPE = 'TRIGGER'\n"
			+ "  AND a.OBJECT_NAME = b.trigger_name\n" + "  AND a.OBJECT_NAME = '%s'\n"
			+ "  AND a.owner = '%s'";
	private static final String GET_FUNCTION_PROP = "SELECT OWNER \"owner\","
			+ "       OBJECT_NAME \"name\","
			+ "       OBJECT_ID   \"id\","
			+ "       STATUS \"status\"" + "FROM ALL_OBJECTS\n"
			+ "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" + "  AND OBJECT_NAME = '%s'\n"
			+ "  AND OWNER = '%s'";
	private static final String GET_TYPE_PROP = "SELECT OWNER        \"owner\","
			+ "       OBJECT_NAME  \"name\","
			+ "       OBJECT_ID AS \"id\","
			+ "       STATUS as \"status\" FROM ALL_OBJECTS\n"
			+ "WHERE OBJECT_TYPE IN ('CLASS','TYPE')\n" + "  AND OBJECT_NAME = '%s'\n"
			+ "  AND OWNER = '%s'";

	/**
	 * These two are public, so callers that format them must pass the object name before the
	 * owner.
	 */
	public static final String GET_TABLE_PROP = "SELECT OWNER       \"owner\","
			+ "       OBJECT_NAME \"name\","
			+ "       OBJECT_ID   as \"id\","
			+ "       STATUS as \"status\" FROM ALL_OBJECTS\n"
			+ "WHERE OBJECT_TYPE = 'TABLE'\n" + "  AND OBJECT_NAME = '%s'\n" + "  AND OWNER = '%s'";
	public static final String GET_PACKAGE_PROP = "SELECT\n"
			+ "            OBJECT_ID id,\n"
			+ "            OBJECT_NAME package_name,\n"
			+ "            OWNER,\n"
			+ "            CREATED create_time,\n"
			+ "            last_ddl_time last_ddl_time\n"
			+ "    FROM ALL_OBJECTS\n"
			+ "    WHERE OBJECT_TYPE = 'PACKAGE'\n"
			+ "    AND OBJECT_NAME = '%s'"
			+ "    AND OWNER = '%s'";

}
