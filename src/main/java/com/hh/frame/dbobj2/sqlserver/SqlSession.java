/*
 * Gives the session view of a SQL Server schema: object counts per kind, name lists per kind and
 * disk space figures. getStat calls getSubObjNames once per kind and counts the names it returns.
 * getSubObjNames routes tables and the table-space entry to dedicated queries and every other kind
 * to a sysobjects lookup keyed by the enum's type code, with user-defined types read from
 * sys.types instead. Name lists come back as LinkedHashSet so the query's ordering survives and
 * duplicates collapse.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlSession extends AbsSession {

	public SqlSession(Connection conn, String schema) {
		super(conn,schema);
	}

	/**
	 * Each count runs its own query, so one call costs ten name lookups plus one space query; the
	 * LinkedHashMap keeps the labels in insertion order. A null space result leaves both space
	 * entries empty, an availableSpace of -1 gets the unlimited label, and other values get an
	 * "MB" suffix, so 512 becomes "512MB".
	 */
	@Override
	public Map<String, String> getStat() throws SQLException {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("表格", getSubObjNames(SqlSessionEnum.table).size() + "");
		map.put("视图", getSubObjNames(SqlSessionEnum.view).size() + "");
		map.put("类型", getSubObjNames(SqlSessionEnum.type).size() + "");
		map.put("函数", getSubObjNames(SqlSessionEnum.function).size() + "");
		map.put("存储过程", getSubObjNames(SqlSessionEnum.procedure).size() + "");
		map.put("序列", getSubObjNames(SqlSessionEnum.sequence).size() + "");
		map.put("触发器", getSubObjNames(SqlSessionEnum.trigger).size() + "");
		map.put("同义词", getSubObjNames(SqlSessionEnum.synonym).size() + "");
		map.put("规则", getSubObjNames(SqlSessionEnum.rule).size() + "");
		map.put("默认对象", getSubObjNames(SqlSessionEnum.def).size() + "");
		Map<String, Long> dbFreeSpaceMap = SqlServerObjSqlUtil.getDBFreeSpaceSize(conn);
		if (dbFreeSpaceMap == null) {
			map.put("可用空间", "");
			map.put("已用空间", "");
		} else {
			Long availableSpace = dbFreeSpaceMap.get("availableSpace");
			if (availableSpace == -1) {
				map.put("可用空间", "(UNLIMITED)视数据库版本和磁盘空间而定");
			} else {
				map.put("可用空间", availableSpace + "MB");
			}
			map.put("已用空间", dbFreeSpaceMap.get("usedSpace") + "MB");
		}
		return map;
	}

	/**
	 * Enums of other classes are converted by constant name, so Enum.valueOf throws
	 * IllegalArgumentException when no SqlSessionEnum constant has that name. The original
	 * argument, not the converted one, goes on to getObjectSubObjNames, which converts it again.
	 */
	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		SqlSessionEnum sessionEnum;
		if (subObjType instanceof SqlSessionEnum) {
			sessionEnum = (SqlSessionEnum) subObjType;
		} else {
			sessionEnum = SqlSessionEnum.valueOf(subObjType.name());
		}
		switch (sessionEnum) {
		case table:
			return getTableNames(schema);
		case tab_space:
			return getTabSpaceNames(schema);
		default:
			return getObjectSubObjNames(schema, subObjType);
		}

	}

	@Override
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		// EnumUtils returns the constants in declaration order, which the LinkedHashSet keeps.
		List<SqlSessionEnum> sessionEnums = EnumUtils.getEnumList(SqlSessionEnum.class);
		return new LinkedHashSet<>(sessionEnums);
	}

	private LinkedHashSet<String> getTabSpaceNames(String schema) throws SQLException {
		String sql = SqlServerObjSqlUtil.getQueryTabSpaceSubObjSQL(schema);
		List<String> tabSpaceNameList = SqlQueryUtil.selectOneColumn(conn,sql);
		return new LinkedHashSet<>(tabSpaceNameList);
	}

	/**
	 * indid 0 or 1 limits the join to one sysindexes row per table, so each name appears once,
	 * ordered by row count descending. A blank or null schema falls back to dbo.
	 */
	private LinkedHashSet<String> getTableNames(String schema) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT obj.name \n");
		sb.append("FROM\n");
		sb.append("	sysobjects obj\n");
		sb.append("	LEFT JOIN sys.objects o ON obj.name= o.name \n");
		sb.append("	AND obj.id= o.object_id\n");
		sb.append("	LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id \n");
		sb.append(" INNER JOIN sysindexes AS i on obj.id = i.id \n");
		sb.append("WHERE\n");
		sb.append("	obj.xtype = 'U' \n");
		sb.append("AND (i.indid IN (0, 1)) \n");
		if (StringUtils.isNoneBlank(schema)) {
			sb.append(String.format(" AND s.NAME = '%s' ", schema.replaceAll("'", "''"))); // 转义单引号
		} else {
			sb.append(String.format(" AND s.NAME = '%s' ", "dbo"));
		}
		sb.append(" ORDER BY i.rows DESC");
		List<String> tabNames = SqlQueryUtil.selectOneColumn(conn,sb.toString());
		return new LinkedHashSet<>(tabNames);

	}

	/**
	 * A null type fails fast before conversion. For other kinds the names are filtered by schema
	 * and by xtype equal to the enum's code and sorted by name, so view produces xtype='V'; a
	 * blank schema uses DBO.
	 */
	private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> subObjType) throws SQLException {
		StringBuilder sql = new StringBuilder();
		if (subObjType == null) {
			throw new RuntimeException("subObjType不能为空");
		}
		SqlSessionEnum sqlserverType;
		if (subObjType instanceof SqlSessionEnum) {
			sqlserverType = (SqlSessionEnum) subObjType;
		} else {
			sqlserverType = SqlSessionEnum.valueOf(subObjType.name());
		}
		// The type kind short-circuits to sys.types because its code "TYPE" is not an xtype value.
		if (subObjType.name().equalsIgnoreCase(SqlSessionEnum.type.name())) {
			return  new LinkedHashSet<>(getUserDefinedTypeName(conn, schema));
		}
		// sysobjects.uid is compared with schema_id to resolve each object's schema.
		sql.append("select o.name from sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid ");
		if (StringUtils.isNoneBlank(schema)) {
			sql.append(String.format("  where  s.name='%s' ", schema.replace("'", "''")));
		} else {
			sql.append("  where  s.name ='DBO'");
		}
		// parent_obj 0 keeps only standalone default objects and drops default constraints
		// attached to table columns, which share xtype D.
		if (StringUtils.equalsAnyIgnoreCase(sqlserverType.getDbType(), "D")) {
			sql.append("  AND o.parent_obj=0");
		}
		sql.append(String.format(" and xtype='%s'", sqlserverType.getDbType()));
		sql.append(" order by o.name ");
		List<String> lists = SqlQueryUtil.selectOneColumn(conn,sql.toString());
		return new LinkedHashSet<>(lists);

	}

	@Override
	public String getSessionId() throws SQLException {
		// Joins sid and serial# with a comma and returns the first value of the result list.
		String sql = "SELECT (s.sid || ',' || s.serial#) as sid "
				+ " FROM v$session s WHERE  s.sid = (SELECT SID FROM V$MYSTAT WHERE ROWNUM =1)";
		return  SqlQueryUtil.selectOneColumn(conn,sql).get(0);
	}

	/**
	 * 查询当前session是否键入数据，但是没有提交
	 */
	@Override
	public Boolean hasCommit() throws SQLException {
		// Any row in v$transaction gives true and zero rows give false.
		int count = SqlQueryUtil.getCountSql(conn,"select * from v$transaction");
		return count > 0;
	}

	/**
	 * Returns the names of user-defined types in the given schema, with single quotes in the
	 * schema doubled before formatting.
	 */
	private List<String> getUserDefinedTypeName(Connection conn, String schema) throws SQLException {
		String sql = "SELECT t.NAME FROM\n\tsys.types t\n\tLEFT JOIN sys.schemas s ON t.schema_id = s.schema_id \nWHERE\n\tt.is_user_defined = 1 \n\tAND s.name = '%s'";
		return SqlQueryUtil.selectOneColumn(conn,String.format(sql, schema == null ? null : schema.replace("'", "''")));
	}
}
