/*
 * Lists the object kinds a SQL Server session can browse, pairing each with a type code and a
 * display label. Most codes are sysobjects xtype values used in WHERE clauses; TABLE, TYPE and
 * TABLE SPACE are not and are served by separate queries.
 */
package com.hh.frame.dbobj2.sqlserver;

import java.util.LinkedHashMap;
import java.util.Map;

public enum SqlSessionEnum {
	// 表
	table("TABLE", "表格集合"),

	/**
	 * 视图
	 */
	view("V", "视图集合"),
	/**
	 * 函数
	 */
	function("FN", "函数集合"),

	/**
	 * 存储过程
	 */
	procedure("P", "存储过程"),

	/**
	 * 类型
	 */
	type("TYPE", "类型"),

	/**
	 * 序列
	 */
	sequence("SO", "序列"),

	/**
	 * 触发器
	 */
	trigger("TR", "触发器"),

	/**
	 * 同义词
	 */
	synonym("SN", "同义词"),

	/*
	 * 规则
	 */
	rule("R", "规则"),

	/*
	 * 默认约束
	 */
	def("D", "默认约束"),

	/*
	 * 表空间
	 */
	tab_space("TABLE SPACE", "表空间集合")

	;
	private String dbType;

	private String desc;

	private SqlSessionEnum(String dbType, String desc) {
		this.dbType = dbType;
		this.desc = desc;
	}

	public String getDbType() {
		return dbType;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Maps every constant to its label in declaration order.
	 */
	public static Map<Enum<?>, String> getEnumMap() {
		Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
		SqlSessionEnum[] enums = SqlSessionEnum.values();
		for (SqlSessionEnum sessionEnum : enums) {
			rootenums.put(sessionEnum, sessionEnum.getDesc());
		}
		return rootenums;
	}

	/**
	 * Matches the constant name exactly and case-sensitively, so "view" finds view but "VIEW"
	 * returns null.
	 */
	public static Enum<?> getEnum(String str) {
		SqlSessionEnum[] enums = SqlSessionEnum.values();
		for (SqlSessionEnum sessionEnum : enums) {
			if (sessionEnum.name().equals(str))
				return sessionEnum;
		}
		return null;
	}
}
