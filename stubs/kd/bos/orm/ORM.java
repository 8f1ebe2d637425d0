/* Stand-in for the host platform's ORM: counts and DataSet queries over the in-memory store (kd.bos.orm.Store). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The number of objects of the entity that match the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.find(entityName, filters).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }
}
