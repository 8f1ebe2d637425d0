/*
 * Looks up an entity's main type in the metadata cache and returns its database route key; both
 * the class and the method carry the SDK-deprecated marker.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DbRouteUtil {
    /**
     * 获取实体关联的数据库路由标记
     * @deprecated
     * @param entityName 实体名称
     * @return 数据库路由标记
     */
    @SdkDeprecated
    public static String getDbRouteKey(String entityName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        return dataEntityType.getDBRouteKey();
    }
}
