/*
 * Builds SQL Server DDL text that recreates one database object, named by schema and name, by
 * querying catalog views over the connection held by the base class. The kind in objType picks the
 * path. Tables go to SqlTable. User-defined types are split into table types and alias types. The
 * tablespace kind yields null. Every other kind is dispatched by its database type code to a
 * synonym, view, rule, default, sequence or module-definition lookup. Names are put into the
 * queries with single quotes doubled, and an object that is not found yields null or an empty
 * string, depending on the branch.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.sqlserver.tab.SqlTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlSessionObj extends AbsSessionObj {

	public SqlSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
		super(conn, schema, objType, objName);
	}

	@Override
	public Boolean exist() throws SQLException {
		if (objType == SqlSessionEnum.table) {
			return new SqlTable(conn, schema, objName).exist();
		}
		return null;
	}

	@Override
	public String getCreateSql() throws SQLException {
		if (objType == SqlSessionEnum.table) {
			return new SqlTable(conn, schema, objName).getCreateSql();
		} else if (objType == SqlSessionEnum.tab_space) {
			// No DDL is produced for tablespaces, so callers get null here.
			return null;
		} else if (objType == SqlSessionEnum.type) {
			// 是否是自定义table类型
			String tableTypeSql = "SELECT t.is_table_type FROM sys.types t 	LEFT JOIN sys.schemas s ON t.schema_id = s.schema_id"//
					+ "  WHERE t.is_table_type=1 and t.is_user_defined = 1 and t.name='"
					+ StringUtils.replace(objName, "'", "''") + "' and s.name='"
					+ StringUtils.replace(schema, "'", "''") + "'";
			// Counts catalog rows where the named user-defined type in this schema is a table
			// type; a count above zero rebuilds it as "create type ... as table", otherwise it is
			// rebuilt as an alias of a system type.
			int isTableType = SqlQueryUtil.getCountSql(conn, tableTypeSql);
			if (isTableType > 0) {
				return getTableTypeSql(conn, schema, objName);
			}

			return getTypeSql(conn, schema, objName);

		} else {
			// The cast requires objType to be a SqlSessionEnum; its database type code (SN, V, R,
			// D, SO or a sysobjects xtype) selects the branch below.
			return getCreateSql(conn, schema, ((SqlSessionEnum) objType).getDbType(), objName);
		}

	}

	/**
	 * sys.types is joined to itself so that t2, the non-user-defined row whose user_type_id equals
	 * t1's system_type_id, supplies the base type name of the alias t1.
	 */
	private String getTypeSql(Connection conn, String schemaName, String objName) throws SQLException {
		String sql = "SELECT\n"//
				+ " t1.name,\n"//
				+ " t2.name AS type,t1.precision,t1.scale,t1.max_length AS bytes,\n"//
				+ "	t1.is_nullable \n"//
				+ "FROM\n"//
				+ "	sys.types t1\n"//
				+ "	JOIN sys.types t2 ON t2.user_type_id = t1.system_type_id \n"//
				+ "	AND t2.is_user_defined = 0 \n"//
				+ "	left join sys.schemas s ON t1.schema_id = s.schema_id \n"//
				+ "WHERE\n"//
				+ "	t1.is_user_defined = 1 \n"//
				+ "	AND s.name = '%s'\n"//
				+ "	AND t1.name = '%s' \n"//
				+ "ORDER BY\n"//
				+ "	t1.name";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql, schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
		// When no row matches, the result is an empty string, not null.
		if (map.size() != 0) {
			StringBuilder createSqlBuf = new StringBuilder();
			// varchar的length -1为max；nchar、nvarchar的max_length是字节数，长度为其一半
			String length = map.get("bytes");
			if ("-1".equals(length)) {
				length = "max";
			} else if (StringUtils.equalsAny(map.get("type"), "nchar", "nvarchar")) {
				// The -1 test runs first, so max is never halved; for example, nvarchar with
				// max_length 100 bytes gives a length of 50, while char, varchar and varbinary
				// keep the byte count.
				length = String.valueOf(Integer.parseInt(length) / 2);
			}
			String dataPrecision = map.get("precision");
			String dataScale = map.get("scale");
			// type_name
			createSqlBuf.append("create type ").append(map.get("name")).append(" from ").append(map.get("type"));

			// 字符类型取长度
			if (StringUtils.equalsAny(map.get("type"), "char", "nchar", "varchar", "nvarchar", "varbinary")) {
				// Trace: for name phone, type nvarchar and bytes 40, the text becomes "create type
				// phone from nvarchar (20) ".
				createSqlBuf.append(" (").append(length).append(") ");
			} else if (StringUtils.equalsAny(map.get("type"), "numeric", "decimal")) {
				// precision,scale
				createSqlBuf.append(String.format("(%s,%s)", dataPrecision, dataScale));
			}
			// is_nullable arrives as the string "0" or "1"; "0" appends " not null", so the
			// example above ends "(20)  not null".
			if ("0".equals(map.get("is_nullable"))) {
				createSqlBuf.append(" not null");
			}
			return createSqlBuf.toString();
		}
		return "";
	}

	/**
	 * The query builds each column's type text on the server, for example [nvarchar](50) from
	 * max_length 100, (MAX) for -1 and (p, s) for numeric and decimal, and it returns the rows in
	 * column_id order so the columns keep their declared sequence.
	 */
	private String getTableTypeSql(Connection conn, String schemaName, String objName) throws SQLException {
		String sql = "select TYPE.name as table_name,COL.name as col_name ,''+QUOTENAME(STYPE.[name], '[') +  CASE STYPE.[name] \n"
				+ "WHEN 'char' THEN (CASE ISNULL(COL.max_length, 0) WHEN 0 THEN '' WHEN -1 THEN '(MAX)' ELSE '(' + convert(varchar(10), COL.max_length) + ')' END)\n"
				+ "WHEN 'nchar' THEN (CASE ISNULL(COL.max_length, 0) WHEN 0 THEN '' WHEN -1 THEN '(MAX)' ELSE '(' + convert(varchar(10), COL.max_length/2) + ')' END)\n"
				+ "WHEN 'varchar' THEN (CASE ISNULL(COL.max_length, 0) WHEN 0 THEN '' WHEN -1 THEN '(MAX)' ELSE '(' + convert(varchar(10), COL.max_length) + ')' END)\n"
				+ "WHEN 'nvarchar' THEN (CASE ISNULL(COL.max_length, 0) WHEN 0 THEN '' WHEN -1 THEN '(MAX)' ELSE '(' + convert(varchar(10), COL.max_length/2) + ')' END)\n"
				+ "WHEN 'numeric' THEN (CASE ISNULL(COL.[precision], 0) WHEN 0 THEN '' ELSE '(' + convert(varchar(10), COL.[precision]) + ', ' + convert(varchar(10), COL.[scale]) + ')' END)\n"
				+ "WHEN 'decimal' THEN (CASE ISNULL(COL.[precision], 0) WHEN 0 THEN '' ELSE '(' + convert(varchar(10), COL.[precision]) + ', ' + convert(varchar(10), COL.[scale]) + ')' END)\n"
				+ " WHEN 'varbinary' THEN (CASE COL.max_length WHEN -1 THEN '(max)' ELSE '(' + convert(varchar(10), COL.max_length) + ')' END)\n"
				+ "ELSE '' END as type ,COL.is_nullable from sys.table_types TYPE inner join sys.columns COL on TYPE.type_table_object_id = COL.object_id left join \n"
				+ "sys.types STYPE on STYPE.user_type_id = COL.user_type_id \n"
				+ "left join sys.schemas s ON TYPE.schema_id = s.schema_id\n" + "where s.name = '%s' and TYPE.name='%s'\n"
				+ "order by table_name, COL.column_id";
		List<Map<String, Object>> list = SqlQueryUtil.select(conn,
				String.format(sql, schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
		int i = 0;
		if (list != null && list.size() != 0) {
			StringBuilder createSqlBuf = new StringBuilder();
			// objName is written as given, without a schema prefix or quoting.
			createSqlBuf.append("create type ").append(objName).append(" as table \n");
			createSqlBuf.append("(\n");
			for (Map<String, Object> map : list) {
				createSqlBuf.append("    ").append(map.get("col_name"));
				createSqlBuf.append("    ").append(map.get("type"));
				// is_nullable is read as a Boolean; a column where it is false gets "  not null".
				if (!(Boolean) map.get("is_nullable")) {
					createSqlBuf.append("  not null");
				}
				// The for-each loop has no index, so i counts the rows and every column except the
				// last is followed by ",\n".
				if (i < list.size() - 1) {
					createSqlBuf.append(",\n");
				}
				i++;
			}
			createSqlBuf.append("\n)\n");

			return createSqlBuf.toString();
		}

		return "";
	}

	/**
	 * dbType is compared case-insensitively against the codes SN, V, R, D and SO; any other code
	 * is treated as an xtype in the last branch.
	 */
	private String getCreateSql(Connection conn, String schemaName, String dbType, String objName)
			throws SQLException {
		Map<String, String> map = null;
		StringBuilder sb = new StringBuilder();
		String sql = null;
		if ("SN".equalsIgnoreCase(dbType)) {
			sb.append(" SELECT sy.base_object_name , sc.name FROM sys.synonyms sy  ");
			sb.append(" LEFT JOIN sys.schemas sc ON sy.schema_id=sc.schema_id ");
			sb.append(" WHERE sc.name='%s' AND sy.name='%s'");

			map = SqlQueryUtil.selectOneStrMap(conn,
					String.format(sb.toString(), schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
			// A synonym that is not found returns null before any text is built.
			if (map.isEmpty()) {
				return null;
			}
			sql = " CREATE SYNONYM ";
			// The schema comes from the query row, and the schema and name are double-quoted with
			// embedded double quotes doubled; base_object_name is appended exactly as the catalog
			// stores it.
			sql += "\"" + map.get("name").replaceAll("\"", "\"\"") + "\".\"" + objName.replaceAll("\"", "\"\"") + "\" ";
			sql += "FOR " + map.get("base_object_name");
			return sql;
		} else if ("V".equalsIgnoreCase(dbType)) {
			sql = "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS where table_schema='%s' and table_name='%s'";
			map = SqlQueryUtil.selectOneStrMap(conn,
					String.format(sql, schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
			// View text comes from INFORMATION_SCHEMA.VIEWS.VIEW_DEFINITION, read here under the
			// lower-case key.
			return map.get("view_definition");
		} else if ("R".equalsIgnoreCase(dbType)) {
			String sqlExist = " SELECT s.name FROM sys.objects o  LEFT JOIN sys.schemas s "
					+ "ON s.schema_id=o.schema_id  WHERE o.type='R' AND s.name='%s' AND o.name='%s'";
			int count = SqlQueryUtil.getCountSql(conn,
					String.format(sqlExist, schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
			// The rule is first confirmed in sys.objects with type 'R'; only then is sp_helptext
			// run, and a rule that is not found gives null.
			if (count > 0) {
				sql = "EXECUTE sp_helptext \"%s.%s\"";
				// sp_helptext gives one row per line of the text
				return String.join("", SqlQueryUtil.selectOneColumn(conn, String.format(sql, schemaName, objName)));
			}
			return null;

		} else if ("D".equalsIgnoreCase(dbType)) {
			String sqlExist = " SELECT s.name FROM sys.objects o  LEFT JOIN sys.schemas s "
					+ "ON s.schema_id=o.schema_id  WHERE o.type='D' "
					+ " AND s.name='%s' AND o.name='%s'";
			int count = SqlQueryUtil.getCountSql(conn,
					String.format(sqlExist, schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
			// Same sequence as the rule branch, but sys.objects type 'D' identifies a default.
			if (count > 0) {
				sql = "EXECUTE sp_helptext \"%s.%s\"";
				// sp_helptext gives one row per line of the text
				return String.join("", SqlQueryUtil.selectOneColumn(conn, String.format(sql, schemaName, objName)));
			}
			return null;
		} else if ("SO".equalsIgnoreCase(dbType)) {
			// The sequence lookup reads this.objName and this.schema from the fields, not the
			// parameters passed to this method.
			return this.getSequenceCreateSql();
		} else {
			sb.append("select m.definition from  sysobjects obj ");
			sb.append(" left join sys.objects o on (obj.name=o.name and obj.id=o.object_id) ");
			sb.append(" left join sys.schemas s on o.schema_id=s.schema_id ");
			sb.append(" left join sys.sql_modules m on m.object_id=obj.id ");
			sb.append("WHERE  obj.xtype = '%s' AND s.name='%s' AND obj.name='%s'");

			// dbType is matched against sysobjects.xtype, e.g. 'P' for a stored procedure, and
			// the text comes from sys.sql_modules.
			map = SqlQueryUtil.selectOneStrMap(conn, String.format(sb.toString(), dbType,
					schemaName.replaceAll("'", "\'\'"), objName.replaceAll("'", "\'\'")));
			// Yields the module's definition text from sys.sql_modules.
			return map.get("definition");
		}
	}

	/**
	 * 获得 create sequence 语句
	 *
	 * @return create sequence 语句
	 * @throws SQLException 查询异常
	 */
	private String getSequenceCreateSql() throws SQLException {
		// START WITH takes current_value, so the rebuilt sequence continues from where the
		// existing one stands rather than from its first value. decimal types get
		// (precision,scale), and the sequence is matched by schema and name.
		String querySql = "SELECT ('CREATE SEQUENCE ' + so.name\n" +
				"           + ' AS '\n" +
				"           + t.name\n" +
				"           +\n" +
				"       IIF(t.name = 'decimal', '(' + CAST(so.precision AS VARCHAR(20)) + ',' + CAST(so.scale AS VARCHAR(20)) + ')',\n" +
				"           '')\n" +
				"           + ' START WITH ' + CAST(so.current_value AS VARCHAR(20))\n" +
				"           + ' INCREMENT BY ' + CAST(so.increment AS VARCHAR(10))\n" +
				"           + IIF(so.minimum_value = null, '', ' MINVALUE ' + CAST(so.minimum_value AS VARCHAR(20)))\n" +
				"           + IIF(so.maximum_value = null, '', ' MAXVALUE ' + CAST(so.maximum_value AS VARCHAR(20)))\n" +
				"           + IIF(so.is_cycling = 1, ' CYCLE ', '')\n" +
				"           + IIF(so.is_cached = 1, ' CACHE ' + CAST(so.cache_size AS VARCHAR(20)), '')) AS so_sql\n" +
				"FROM sys.sequences so\n" +
				"         INNER JOIN\n" +
				"     sys.types t ON so.user_type_id = t.user_type_id\n" +
				"where so.name = '%s' and schema_name(so.schema_id) = '%s'";
		// The name is passed first and the schema second, matching the order of the two
		// placeholders in the where clause.
		Map<String, String> res = SqlQueryUtil.selectOneStrMap(conn,
				String.format(querySql, StringUtils.replace(this.objName, "'", "''"), StringUtils.replace(this.schema, "'", "''")));
		// A sequence that is not found gives null; otherwise the single so_sql column holds the
		// whole statement.
		if (res.entrySet().size() == 0) {
			return null;
		}
		return res.get("so_sql");
	}

}
