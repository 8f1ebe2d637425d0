/*
 * One SQL update to run over a list of rows: the database route, the statement with its
 * placeholders, and the rows whose values fill the placeholders.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.db.DBRoute;

public class SqlEntity<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private DBRoute dbRoute;

    private String sql;

    private List<T> dataList;

    public SqlEntity(DBRoute dbRoute, String sql, List<T> dataList) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.dataList = dataList;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public List<T> getDataList() {
        return dataList;
    }
}
