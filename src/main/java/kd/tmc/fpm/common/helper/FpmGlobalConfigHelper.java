/*
 * Reads global fpm settings. Each setting is one row of the global config entity
 * (fpm_globalconfig) with its key and value.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FpmGlobalConfigHelper {

    private static final String ENTITY = "fpm_globalconfig";

    /**
     * The stored value of the setting, or null when it is not set.
     */
    public static Object loadConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne(ENTITY, "configkey,configvalue",
                new QFilter[]{new QFilter("configkey", "=", key)});
        return config == null ? null : config.get("configvalue");
    }

    /**
     * Whether the setting is on: "true" or "1" (any case); an unset setting is off.
     */
    public static boolean getBooleanConfigByKey(String key) {
        Object value = loadConfig(key);
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
