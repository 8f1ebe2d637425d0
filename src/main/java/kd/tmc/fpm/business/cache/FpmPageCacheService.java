/*
 * Keeps one page's string values in a local map and writes them to a shared distributed cache
 * region only when batchCommit runs. Reads look in the local map first, then in the set of pending
 * removals, and only then in the distributed region, storing what they load locally. put, addList
 * and remove record pending work in changeSet and removedKeys. batchCommit sends the deletions,
 * then the changed values, then clears both sets. The region key joins the account id and the page
 * id, so each page of each account gets its own region.
 */
package kd.tmc.fpm.business.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 逻辑：本地缓存----分布式缓存
 */
public class FpmPageCacheService implements IFpmPageCacheService, Serializable {

    /**
     * 页面ID
     */
    private String pageId;

    /**
     * page 所有的缓存数据<数据key,数据value>--本地运行缓存时使用
     */
    private transient Map<String,String> cacheMap = new HashMap<>(16);

    /**
     * 需要更新的数据key集合
     */
    private transient Set<String> changeSet = new HashSet<>();

    /**
     * 已删除、待提交的数据key集合
     */
    private transient Set<String> removedKeys = new HashSet<>();

    private transient String regionKey;

    /**
     * Static, so every instance shares one distributed cache; instances are kept apart only by
     * their regionKey.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fpm-pageCache");

    @SdkDeprecated
    public FpmPageCacheService(String pageId) {
        this.pageId = pageId;
        // Built once here, so every read and write of this instance uses the region of the page id
        // given to the constructor.
        this.regionKey = CacheKeyUtil.getAcctId() + ".fpmPageCache." + this.pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }


    /**
     * 缓存本地Map，最后提交
     * @param key   数据key
     * @param value
     */
    @Override
    public void put(String key, String value) {
        putToLocalMap(key, value);
    }

    @Override
    public String get(String key) {
        // A key held locally wins even when its stored value is null, because get also stores null
        // results loaded from the distributed cache.
        if (cacheMap.containsKey(key)) {
            return cacheMap.get(key);
        } else if (removedKeys.contains(key)) {
            return "";
        }

        String value = (String) cache.get(regionKey, key);
        // Stores the loaded value without marking it changed, so a later batchCommit does not
        // write it back.
        cacheMap.put(key, value);

        return value;
    }

    @Override
    public void addList(String key, String[] value) {
        putToLocalMap(key,FpmSerializeUtil.serialize(value));
    }

    @Override
    public String[] getList(String key) {
        if (cacheMap.containsKey(key)) {
            return FpmSerializeUtil.deserializeList(cacheMap.get(key), String.class).toArray(new String[0]);
        } else if (removedKeys.contains(key)) {
            return new String[0];
        }

        String valueStr = (String) cache.get(regionKey, key);
        // A missing or empty entry gives an empty array and is not stored locally.
        if (StringUtils.isEmpty(valueStr)) {
            return new String[0];
        }
        cacheMap.put(key, valueStr);
        List<String> valueArr = FpmSerializeUtil.deserializeList(valueStr, String.class);
        return valueArr.toArray(new String[0]);
    }

    @Override
    public List<String[]> getList(List<String> keyS) {
        // Missing keys are loaded into the local map first; the result then follows the order of
        // keyS, with pending removals giving an empty array.
        List<String[]> result = new ArrayList<>(keyS.size());
        List<String> needLoadKeyS = new ArrayList<>(keyS);
        for (String key : keyS) {
            if (cacheMap.containsKey(key) || removedKeys.contains(key)) {
                needLoadKeyS.remove(key);
            }
        }
        // One batch read for all missing keys; the loop pairs each returned value with
        // needLoadKeyS by index.
        List<String> valueArr = cache.get(regionKey, needLoadKeyS.toArray(new String[0]));
        for (int i = 0; i < valueArr.size(); i++) {
            cacheMap.put(needLoadKeyS.get(i), valueArr.get(i));
        }
        for (String key : keyS) {
            if (removedKeys.contains(key)) {
                result.add(new String[0]);
            } else {
                result.add(FpmSerializeUtil.deserializeList(cacheMap.get(key), String.class).toArray(new String[0]));
            }
        }
        return result;
    }

    /**
     * 清除本地Map
     * @param key
     */
    @Override
    public void remove(String key) {
        removeLocalMap(key);
    }

    /**
     * 清除本地Map
     * @param keyS
     */
    @Override
    public void remove(String[] keyS) {
        // A null or empty array does nothing.
        if (keyS == null || keyS.length == 0) {
            return;
        }
        for (String key : keyS) {
            remove(key);
        }

    }

    /**
     * 批量提交Map，分布式缓存
     */
    @Override
    public void batchCommit() {
        // Deletions go first and writes second; a key is never in both sets, because putToLocalMap
        // and removeLocalMap each take the key out of the other set.
        if (CollectionUtils.isNotEmpty(removedKeys)) {
            cache.remove(regionKey, removedKeys.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(changeSet)) {
            Map<String, String> changeMap = new HashMap<>(16);
            for (String cacheKey : changeSet) {
                changeMap.put(cacheKey, cacheMap.get(cacheKey));
            }
            // All changed keys are written in one call, with the page cache timeout counted in
            // seconds.
            cache.put(regionKey, changeMap, CacheKeyUtil.getPageCacheKeyTimeout(), TimeUnit.SECONDS);
        }
        // cacheMap is kept, so later reads of committed keys are still served locally.
        removedKeys.clear();
        changeSet.clear();
    }


    /**
     * 退出页面时需要将分布式缓存清除
     */
    @Override
    public void removeAll() {
        // Drops the whole region and all local tracking, so nothing stale can be committed again
        // afterwards.
        cache.remove(regionKey);
        changeSet.clear();
        cacheMap.clear();
        removedKeys.clear();
    }

    /**
     * 直接写入分布式缓存
     * @param key   数据key
     * @param value 值
     */
    @Override
    public void putDistValue(String key, String value) {
        // Writes at once and skips the local map and change tracking; if the local map already
        // holds this key, get keeps returning the local value.
        cache.put(regionKey, key, value);
    }

    private <T> void putToLocalMap(String key, String value) {
        // A null value counts as a removal of the key.
        if (value == null) {
            removeLocalMap(key);
        } else {
            // Writing back the value already held locally records no change, so the commit skips
            // that key.
            if (Objects.equals(value,cacheMap.get(key))) {
                return;
            }
            cacheMap.put(key, value);
            changeSet.add(key);
            // Writing a key again cancels its pending removal.
            removedKeys.remove(key);
        }
    }

    public void removeLocalMap(String keyName) {
        cacheMap.remove(keyName);
        changeSet.remove(keyName);
        // The key is marked for deletion even if it was never loaded, so the commit always removes
        // it from the distributed region.
        removedKeys.add(keyName);
    }

    /**
     * Changes only what getPageId returns; regionKey keeps pointing at the region of the
     * constructor's page id.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
