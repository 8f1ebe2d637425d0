/* Stand-in for the host platform's cache factory: hands out caches kept in maps in this JVM. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

import org.apache.commons.io.IOUtils;

/**
 * One shared factory creates in-memory caches per region on first request and ignores the
 * availability policy; temp files are kept as byte arrays under a random id carried in a relative
 * download URL.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private final TempFileCacheDownloadable tempFileCache = new LocalTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Temp files as byte arrays in a map, found again by the id in the download URL. */
    private static class LocalTempFileCache implements TempFileCacheDownloadable {

        private static final String CONFIG_KEY = "local";

        private final Map<String, Content> files = new ConcurrentHashMap<>();

        @Override
        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            String id = "tempfile-" + UUID.randomUUID();
            try {
                byte[] bytes = IOUtils.toByteArray(in);
                files.put(id, new Content(fileName, bytes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
        }

        @Override
        public Content get(String configKey, String id) {
            return files.get(id);
        }
    }
}
