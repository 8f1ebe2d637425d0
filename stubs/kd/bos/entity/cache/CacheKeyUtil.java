/* Stand-in for the host platform's CacheKeyUtil: the account id used in cache keys and the page cache timeout. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    /** Seconds a page cache entry lives. */
    public static int getPageCacheKeyTimeout() {
        return 3600;
    }
}
