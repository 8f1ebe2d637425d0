/* Stand-in for the base library's mutex helper: non-reentrant locks on (entity, operation, data id)
 * held within this JVM until released. */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /** True when the lock was free and is now held by the caller. */
    public static boolean request(String dataId, String entityName, String operationKey) {
        return HELD.add(key(dataId, entityName, operationKey));
    }

    public static void release(String dataId, String entityName, String operationKey) {
        HELD.remove(key(dataId, entityName, operationKey));
    }

    /** Whether each id's lock was obtained, by id in the order given. */
    public static Map<String, Boolean> batchRequest(List<String> dataIds, String entityName, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String dataId : dataIds) {
            result.put(dataId, request(dataId, entityName, operationKey));
        }
        return result;
    }

    public static void batchRelease(List<String> dataIds, String entityName, String operationKey) {
        dataIds.forEach(dataId -> release(dataId, entityName, operationKey));
    }

    private static String key(String dataId, String entityName, String operationKey) {
        return entityName + "|" + operationKey + "|" + dataId;
    }
}
