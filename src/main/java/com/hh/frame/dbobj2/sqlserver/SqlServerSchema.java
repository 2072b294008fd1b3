/*
 * Reads SQL Server catalog metadata for one schema: lists of child objects, one object's
 * properties, user-defined types and the source text of modules. Each public method fills one of
 * the SQL templates below with String.format and runs it on the stored connection through
 * SqlQueryUtil, which returns rows as string maps. Single quotes in the schema and object names
 * are doubled before formatting. Tree node types are turned into sysobjects type codes by
 * getSqlServerObjType, so any type outside its switch makes those paths throw.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class SqlServerSchema {

	private final Connection conn;

	private final String schemaName;

	/**
	 * Lists objects of one xtype (first %s) in one schema (second %s); callers may append further
	 * "and" conditions because the text ends inside the WHERE clause.
	 */
	private static final String GET_ALL_CHILD = "select obj.id,\n" +
			"       obj.name      as name,\n" +
			"       s.name        as schema_name,\n" +
			"       u.name        as owner,\n" +
			"       o.create_date as create_time,\n" +
			"       o.modify_date as alter_time\n" +
			"from sys.sysobjects obj\n" +
			"         left join sys.objects o on obj.id = o.object_id\n" +
			"         left join sys.schemas s on o.schema_id = s.schema_id\n" +
			"         left join sys.sysusers u on obj.uid = u.uid\n" +
			"where xtype = '%s' and s.name='%s'";

	/**
	 * Joining sysindexes on indid 0 or 1 keeps one row per table, the heap or clustered index, and
	 * its rows column orders the result largest first. The second %s is an extra filter placed
	 * before ORDER BY, which is why single-table lookups pass their name condition here instead of
	 * appending it.
	 */
	private static final String GET_ALL_TABLE = "SELECT obj.id,\n" +
			"       obj.name      as name,\n" +
			"       s.name        as schema_name,\n" +
			"       u.name        as owner,\n" +
			"       o.create_date as create_time,\n" +
			"       o.modify_date as alter_time\n" +
			"FROM sysobjects obj\n" +
			"         LEFT JOIN sys.objects o ON obj.name = o.name\n" +
			"    AND obj.id = o.object_id\n" +
			"         LEFT JOIN sys.sysusers u ON obj.uid = u.uid\n" +
			"         LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id\n" +
			"         INNER JOIN sysindexes AS i on obj.id = i.id\n" +
			"WHERE obj.xtype = 'U'\n" +
			"  AND (i.indid IN (0, 1))\n" +
			"  AND s.NAME = '%s' %s \n" +
			"ORDER BY i.rows DESC;";

	/**
	 * xtype FN, IF and TF cover scalar, inline table-valued and multi-statement table-valued
	 * functions, all filtered to one schema.
	 */
	private static final String GET_ALL_FUNCTION = "select obj.id,\n" +
			"       obj.name      as name,\n" +
			"       s.name        as schema_name,\n" +
			"       u.name        as owner,\n" +
			"       o.create_date as create_time,\n" +
			"       o.modify_date as alter_time\n" +
			"from sys.sysobjects obj\n" +
			"         left join sys.objects o on obj.id = o.object_id\n" +
			"         left join sys.schemas s on o.schema_id = s.schema_id\n" +
			"         left join sys.sysusers u on obj.uid = u.uid\n" +
			"where xtype in ('FN', 'IF','TF') and s.name='%s'";

	/**
	 * Placeholders are object type, schema and object name; the left join to sys.sql_modules gives
	 * a null definition for objects that have no module text.
	 */
	private static final String GET_DEFINE = "select m.definition\n" +
			"from sys.objects o\n" +
			"         left join sys.sql_modules m on o.object_id = m.object_id\n" +
			"         left join sys.schemas s on s.schema_id = o.schema_id\n" +
			"where o.type = '%s'\n" +
			"  and s.name = '%s'\n" +
			"  and o.name = '%s'";
	/**
	 * 获取所有的自定义类型 定义
	 */
	private static final String GET_ALL_TYPE = "SELECT t.user_type_id                              as id,\n" +
								 "       t.name                                      as type_name,\n" +
								 "       s.name                                      as schema_name,\n" +
								 "       t.max_length                                as length,\n" +
								 "       t.precision,\n" +
								 "       t.is_nullable                               as is_null_value,\n" +
								 "       t.is_user_defined                           as is_user_defined\n" +
								 "FROM sys.types t\n" +
								 "         LEFT JOIN sys.schemas s ON t.schema_id = s.schema_id\n" +
								 "WHERE t.is_user_defined = 1\n" +
								 "  and s.name = '%s' ";

	public SqlServerSchema(Connection conn, String schemaName){
		this.conn = conn;
		this.schemaName = schemaName;
	}

	/**
	 * TABLE_GROUP and the two function types have dedicated queries, and the table call passes an
	 * empty extra filter. Every other type is mapped to an xtype code, so VIEW_GROUP becomes "V"
	 * and lists the schema's views, while an unmapped type throws.
	 */
	public List<Map<String, String>> getAllChild( TreeMrType type) throws Exception {
		// 表
		if (type == TreeMrType.TABLE_GROUP) {
			return SqlQueryUtil.selectStrMapList(conn,String.format(GET_ALL_TABLE, escapeLiteral(schemaName),""));
		} else if (type == TreeMrType.FUNCTION || type== TreeMrType.FUNCTION_GROUP) {
			return 	SqlQueryUtil.selectStrMapList(conn,String.format(GET_ALL_FUNCTION, escapeLiteral(schemaName)));

		} else {
			return   SqlQueryUtil.selectStrMapList(conn,String.format(GET_ALL_CHILD, getSqlServerObjType(type).getDbType(), escapeLiteral(schemaName)));
		}
	}

	public List<Map<String, String>> getAllType() throws SQLException {
		return SqlQueryUtil.selectStrMapList(conn,String.format(GET_ALL_TYPE, escapeLiteral(schemaName)));
	}

	/**
	 * Returns the "definition" column of the matched row, which is the module source text for
	 * objects such as views, procedures and triggers.
	 */
	public String getChildCreateSql(TreeMrType type, String name) throws Exception {
		return SqlQueryUtil.selectOneStrMap(conn,String.format(GET_DEFINE, getSqlServerObjType(type).getDbType(), escapeLiteral(schemaName), escapeLiteral(name))).get("definition");
	}

	/**
	 * Only TABLE uses the table template, with the name filter inserted before its ORDER BY; every
	 * other type appends the name condition to the end of the child template.
	 */
	public Map<String, String> getChildProp(TreeMrType type, String name) throws Exception {
		// 表
		if (type == TreeMrType.TABLE) {
			return SqlQueryUtil.selectOneStrMap(conn,String.format(GET_ALL_TABLE, escapeLiteral(schemaName), "AND obj.name = '" + escapeLiteral(name) + "'"));
		} else {
			return SqlQueryUtil.selectOneStrMap(conn,String.format(GET_ALL_CHILD, getSqlServerObjType(type).getDbType(), escapeLiteral(schemaName)) + " and obj.name = '" + escapeLiteral(name) + "'");
		}
	}

	/**
	 * Appends an exact name condition to the type template, so the row holds that one type's id,
	 * length, precision and nullability.
	 */
	public Map<String, String> getTypeProp(String name ) throws SQLException {
		return SqlQueryUtil.selectOneStrMap(conn,String.format(GET_ALL_TYPE, escapeLiteral(schemaName))+" and t.name ='".concat(escapeLiteral(name)).concat("'"));
	}

	/**
	 * Doubles each single quote, so a'b becomes a''b inside a quoted SQL literal; null passes
	 * through as null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * A group node and its single-object node map to the same constant; TABLE, TABLE_GROUP,
	 * FUNCTION and every other unlisted type reach default and throw.
	 */
	private SqlSessionEnum getSqlServerObjType(TreeMrType type) throws Exception {
		switch (type) {
		case PROCEDURE_GROUP:
		case PROCEDURE:
			return SqlSessionEnum.procedure;
		case SEQUENCE_GROUP:
		case SEQUENCE:
			return SqlSessionEnum.sequence;
		case TRIGGER_GROUP:
		case TRIGGER:
			return SqlSessionEnum.trigger;
		case TYPE_GROUP:
		case TYPE:
			return SqlSessionEnum.type;
		case VIEW_GROUP:
		case VIEW:
			return SqlSessionEnum.view;
		case SYNONYM_GROUP:
		case SYNONYM:
			return SqlSessionEnum.synonym;
		case RULE_GROUP:
		case RULE:
			return SqlSessionEnum.rule;
		default:
			throw new Exception("type not found");
		}
	}
}
