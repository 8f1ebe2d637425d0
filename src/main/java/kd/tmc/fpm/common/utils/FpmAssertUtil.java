/*
 * Argument checks that throw a business exception with the given message when they fail.
 */
package kd.tmc.fpm.common.utils;

import java.util.Collection;

import kd.bos.exception.KDBizException;

public class FpmAssertUtil {

    public static void isNotNull(Object object, String message) {
        if (object == null) {
            throw new KDBizException(message);
        }
    }

    /**
     * Fails for null, empty or whitespace-only text.
     */
    public static void isNotBlank(String text, String message) {
        if (text == null || text.trim().isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void isNotEmpty(Collection<?> collection, String message) {
        if (collection == null || collection.isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new KDBizException(message);
        }
    }
}
