/* Stand-in for the host platform's distributed cache: regions of string maps in this JVM.
 * Timeouts are accepted but entries live until removed. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    /** Region of the plain key/value entries put without a region. */
    private static final String NO_REGION = "";

    private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        put(NO_REGION, key, value);
    }

    public void put(String region, String key, String value) {
        region(region).put(key, value);
    }

    public void put(String region, Map<String, String> values, long timeout, TimeUnit unit) {
        region(region).putAll(values);
    }

    public String get(String region, String key) {
        return region(region).get(key);
    }

    /** Values of the keys in the order given, null where a key is absent. */
    public List<String> get(String region, String[] keys) {
        List<String> values = new ArrayList<>(keys.length);
        for (String key : keys) {
            values.add(region(region).get(key));
        }
        return values;
    }

    public void remove(String region, String[] keys) {
        for (String key : keys) {
            region(region).remove(key);
        }
    }

    public void remove(String region) {
        regions.remove(region);
    }

    private Map<String, String> region(String region) {
        return regions.computeIfAbsent(region, k -> new HashMap<>());
    }
}
