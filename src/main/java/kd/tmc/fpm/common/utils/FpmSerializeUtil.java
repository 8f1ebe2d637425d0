/*
 * JSON serialization for fpm values (cache entries, MQ error info, saved schemes).
 */
package kd.tmc.fpm.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class FpmSerializeUtil {

    /**
     * Writes the value as JSON. An exception is written as its stack trace text, so the stored
     * error can be read.
     */
    public static String serialize(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Throwable) {
            StringWriter writer = new StringWriter();
            ((Throwable) value).printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
        return JSON.toJSONString(value);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> deserializeList(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }
}
