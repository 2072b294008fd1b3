/*
 * Answers the AbsTabObjSql queries from information_schema and hands the results to the shared
 * builders. The primary key name comes from table_constraints and check text from
 * check_constraints. Key columns come from key_column_usage joined to referential_constraints.
 * Index SQL is always null.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * CirroData, from the standard information_schema views, which show no indexes.
 */
class CirrTabObjSql extends AbsTabObjSql {

    CirrTabObjSql(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName, DBTypeEnum.cirrodata);
    }

    /**
     * Every index name gives null, so IndexTool returns a list of nulls for this type.
     */
    @Override
    String getIndexSql(String name) {
        return null;
    }

    @Override
    String getPkName() throws SQLException {
        // Only the first PRIMARY KEY row is used; none gives null.
        return first("select constraint_name from information_schema.table_constraints"
                + " where table_schema=? and table_name=? and constraint_type='PRIMARY KEY'", schema, tabName);
    }

    /**
     * For PK and UK the left joins find no referential row, so the ref_ and rule columns are null
     * and conSql ignores them.
     */
    @Override
    String getConSql(String name, TabObjEnum type) throws SQLException {
        if (type == TabObjEnum.CK) {
            return ckSql(name, first("select c.check_clause from information_schema.check_constraints c"
                    + " join information_schema.table_constraints t on t.constraint_schema=c.constraint_schema and t.constraint_name=c.constraint_name"
                    + " where t.table_schema=? and t.table_name=? and t.constraint_name=?", schema, tabName, name));
        }
        // The referenced column stands at the position the key column names in the unique constraint.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select k.column_name, u.table_schema as ref_schema,"
                + " u.table_name as ref_table, u.column_name as ref_column, r.delete_rule, r.update_rule"
                + " from information_schema.key_column_usage k"
                + " left join information_schema.referential_constraints r on r.constraint_schema=k.constraint_schema and r.constraint_name=k.constraint_name"
                + " left join information_schema.key_column_usage u on u.constraint_schema=r.unique_constraint_schema"
                + " and u.constraint_name=r.unique_constraint_name and u.ordinal_position=k.position_in_unique_constraint"
                + " where k.table_schema=? and k.table_name=? and k.constraint_name=? order by k.ordinal_position", schema, tabName, name);
        // An unknown name has no key_column_usage rows and gives null.
        return conSql(name, type, rows);
    }
}
