/*
 * Hands out globally unique long ids through the platform's id generator.
 */
package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }
}
