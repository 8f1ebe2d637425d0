/*
 * Records which entity, app, bill and permission item a download of a temporary export file must
 * be checked against, by writing that data to a distributed cache keyed by the file id taken from
 * the download URL. Both control methods take the entity, app and primary key from a form view and
 * pass the fixed export permission item into putPermission.
 */
package kd.tmc.fpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.UrlUtil;

public class DownloadPermissionHelper {
    public static final String EXPORT_PERMISSION_ITEM_ID = "4730fc9f000004ae";

    /**
     * 这里是针对的非列表页面的
     * 列表页面的应该调用controlListExportPermission方法
     */
    public static void controlExportPermission(String url, IFormView formView) {
        putPermission(url, formView.getEntityId(), formView.getFormShowParameter().getServiceAppId(),
                formView.getModel().getDataEntity().getPkValue(),EXPORT_PERMISSION_ITEM_ID);
    }

    public static void controlListExportPermission(String url, List<Long> selectedIdList, IFormView formView) {
        // Only the first selected id is stored, so the list must hold at least one element, and
        // the check then rests on that one bill.
        putPermission(url,formView.getEntityId(), formView.getFormShowParameter().getServiceAppId(),selectedIdList.get(0),EXPORT_PERMISSION_ITEM_ID);
    }

    public static void putPermission(String url, Object entity, Object appId, Object billPkId, Object permissionItemId){
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        String tempFileId = UrlUtil.getParam(url,"id");
        Map<String,Object> refEntitiyMap = new HashMap<>(4);
        refEntitiyMap.put("entityNum",entity);
        refEntitiyMap.put("appId",appId);
        refEntitiyMap.put("billPkId",billPkId);
        refEntitiyMap.put("permissionItemId",permissionItemId);
        // The data is stored as a JSON map under "TempFileCheckId:" plus the file id, with a
        // timeout of 60*60*2 = 7200. A second call for the same file overwrites the earlier entry.
        redisCache.put("TempFileCheckId:"+tempFileId,SerializationUtils.toJsonString(refEntitiyMap),60*60*2);
    }
}
