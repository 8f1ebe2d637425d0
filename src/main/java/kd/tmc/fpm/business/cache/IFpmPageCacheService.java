/*
 * Defines a page-scoped string cache: single values and string lists are read and staged by key,
 * batchCommit pushes the staged changes, removeAll clears the page, and getPageId reports which
 * page the cache belongs to.
 */
package kd.tmc.fpm.business.cache;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * putDistValue has an empty default, so any implementation that does not override it drops those
 * direct writes without notice.
 */
@SdkDeprecated
public interface IFpmPageCacheService {

    /**
     * 放入一个值
     * @param key   数据key
     * @param value 值
     */
    void put(String key, String value);

    /**
     * 获取
     * @param key 数据key
     * @return 返回key的value
     */
    String get(String key);

    /**
     * 放入list值
     * @param key   数据key
     * @param value 值
     */
    void addList(String key, String[] value);

    /**
     * 获取 list 值
     * @param key 数据key
     * @return key 的value list
     */
    String[] getList(String key);

    /**
     * 批量获取数据
     * @param keyS  数据key
     * @return key 的value list
     */
    List<String[]> getList(List<String> keyS);

    /**
     * 清除缓存
     * @param key   数据key
     */
    void remove(String key);

    /**
     * 批量清除缓存
     * @param keyS  数据key
     */
    void remove(String[] keyS);

    /**
     * 提交本次修改的数据到分布式缓存
     */
    void batchCommit();

    /**
     * 清除全部缓存
     */
    void removeAll();

    /**
     * 获取页面id
     * @return 页面id
     */
    String getPageId();

    /**
     * 直接写入分布式缓存，默认不处理
     * @param key   数据key
     * @param value 值
     */
    default void putDistValue(String key, String value){};

}
