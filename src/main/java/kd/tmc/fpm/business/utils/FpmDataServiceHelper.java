/*
 * Thin static wrappers over the platform's business data, query and ORM helpers, adding filter
 * lookups and counts to the inherited TmcDataServiceHelper API. Most methods forward their
 * arguments unchanged; loadSingle, count and newDynamicObject add steps of their own.
 */
package kd.tmc.fpm.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class FpmDataServiceHelper extends TmcDataServiceHelper {

	/**
	 * 获取体系缓存
	 * @param systemId 体系id
	 * @return 体系实体
	 */
	public static DynamicObject getBodySystemByCache(Long systemId){
		// Reads the fpm_bodysysmanage entity by primary key through the platform cache rather than
		// by a direct load.
		return BusinessDataServiceHelper.loadSingleFromCache(systemId,"fpm_bodysysmanage");
	}

	/**
	 * 加载数据 获取一行
	 * @return 动态实体
	 */
	public static DynamicObject loadSingle(String entityName, QFilter[] filters){
		// Queries only primary keys, with no sort order and -1 as the limit, then fully loads the
		// first one. With several matches, the one returned depends on the query's row order; with
		// no match, the result is null.
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
		return idList.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(idList.get(0),entityName);
	}

	/**
	 * 获取数据总数
	 * @return int
	 */
	public static int count(String entityName, QFilter[] filters){
		ORM orm = ORM.create();
		// Counts the rows that match the filters through a new ORM instance, passing the entity
		// name as both name arguments.
		return orm.count(entityName, entityName, filters);
	}

	/**
	 * 获取动态实体并设置id
	 * @return 动态实体
	 */
	public static DynamicObject newDynamicObject(String entityName,Object id){
		// The given id is written into the new object's id field, so a caller can build an object
		// whose key is chosen in advance.
		DynamicObject dymObj = TmcDataServiceHelper.newDynamicObject(entityName);
		dymObj.set("id",id);
		return dymObj;
	}

	/**
	 * 加载实体缓存数据
	 * @return 动态实体列表
	 */
	public static Map<Object,DynamicObject> loadFromCache(String entityName,QFilter[] filters){
		return BusinessDataServiceHelper.loadFromCache(entityName, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
	}


	/**
	 * 加载实体缓存数据
	 * @return 动态实体
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
	}
}
