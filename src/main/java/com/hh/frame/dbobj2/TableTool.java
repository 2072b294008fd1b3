/*
 * Reads metadata for a single table through a per-database AbsTab implementation: existence,
 * create SQL, comment, statistics, and the names of its constraints and indexes. The constructor
 * chooses the implementation from the connection's type and sets its storage-info flag before
 * returning, so every later query sees that setting. The shorter constructor passes false. The
 * remaining methods delegate, with the constraint and index getters passing a TabObjEnum member to
 * the shared getSubObjNames.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.cirrodata.tab.CirrTable;
import com.hh.frame.dbobj2.db2.tab.Db2Table;
import com.hh.frame.dbobj2.dm.tab.DmTable;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;
import com.hh.frame.dbobj2.hive.tab.HiveTable;
import com.hh.frame.dbobj2.informix.tab.InformixTable;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;
import com.hh.frame.dbobj2.maxcompute.tab.MaxComputeTable;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseTable;
import com.hh.frame.dbobj2.ora.tab.OraTable;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;
import com.hh.frame.dbobj2.sqlserver.tab.SqlTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"Duplicates"})
public class TableTool {
    private AbsTab tab;
    // constainStoreInfo is applied to the table object right after it is built; this class offers
    // no way to change it later.
    public TableTool(Connection conn,String schema,String tabName,boolean constainStoreInfo) throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch (dbTypeEnum){
            case oracle:
                tab = new OraTable(conn,schema,tabName);
                break;
            case sqlserver:
                tab = new SqlTable(conn,schema,tabName);
                break;
            case hive:
                tab = new HiveTable(conn,schema,tabName);
                break;
            case mysql:
            case mariadb:
                tab = new MysqlTable(conn,schema,tabName);
                break;
            case pgsql:
            case hhdb:
                // pgsql and hhdb share HHdbTable, told apart by the pg or hh prefix.
                tab = new HHdbTable(conn,schema,tabName,dbTypeEnum==DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh);
                break;
            case db2:
                tab = new Db2Table(conn,schema,tabName);
                break;
            case oscar:
                tab = new OscarTable(conn,schema,tabName);
                break;
            case dm:
                tab = new DmTable(conn,schema,tabName);
                break;
            case kingbase:
                tab = new KingbaseTable(conn,schema,tabName);
                break;
            case informix:
                tab = new InformixTable(conn,schema,tabName);
                break;
            case cirrodata:
                tab = new CirrTable(conn,schema,tabName);
                break;
            case oceanbase:
                tab = new OceanBaseTable(conn,schema,tabName);
                break;
            case maxcompute:
                tab = new MaxComputeTable(conn,schema,tabName);
                break;
            default:
                // hive and maxcompute are both accepted here. Any unlisted type fails with this
                // unchecked exception, so the flag setter below always runs on an assigned tab.
                throw new RuntimeException("暂不支持的数据库类型");
        }
        // Set before any query method can be called, so every later query runs with the chosen
        // flag.
        tab.setConstainStoreInfo(constainStoreInfo);
    }
    public TableTool(Connection conn,String schema,String tabName) throws SQLException {
        this(conn,schema,tabName,false);
    }

    /**返回是否存在*/
    public Boolean exist() throws SQLException {
        return tab.exist();
    }

    /**返回创建语句*/
    public String getCreateSql() throws SQLException {
        return tab.getCreateSql();
    }

    /**获得备注*/
    public String getComment() throws SQLException {
        return tab.getComment();
    }

    /**获得统计信息，不同库内容可能不一致*/
    public Map<String,String> getStat() throws SQLException {
        return tab.getStat();
    }

    /**获得ck约束名集合*/
    public LinkedHashSet<String> getCkNames() throws SQLException {
        return tab.getSubObjNames(TabObjEnum.CK);
    }
    /**获得uk约束名集合*/
    public LinkedHashSet<String> getUkNames() throws SQLException {
        return tab.getSubObjNames(TabObjEnum.UK);
    }
    /**获得fk约束名集合*/
    public LinkedHashSet<String> getFkNames() throws SQLException {
        return tab.getSubObjNames(TabObjEnum.FK);
    }
    /**获取索引名集合*/
    public LinkedHashSet<String> getIndexNames() throws SQLException {
        return tab.getSubObjNames(TabObjEnum.INDEX);
    }
    /**获得唯一主键名称*/
    public String getPkName() throws SQLException {
        // The primary key uses the same sub-object lookup as the other constraints, and only the
        // first name in iteration order is kept.
        LinkedHashSet<String> pkSet = tab.getSubObjNames(TabObjEnum.PK);
        // An empty set, as for a table with no primary key, gives null rather than an exception;
        // if the set held two names, the first one inserted would be returned.
        if(pkSet.size()!=0) {
            return pkSet.iterator().next();
        }else{
            return null;
        }
    }

    /**获取子对象集合，便于多数据库统一处理逻辑*/
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType)throws SQLException {
        // Takes any enum, not only TabObjEnum, so callers can pass a type obtained from
        // getSubObjTypes.
        return tab.getSubObjNames(subObjType);
    }

    /**获得子类型集合*/
    public Set<Enum<?>> getSubObjTypes()throws SQLException {
        return tab.getSubObjTypes();
    }
}
