/* Stand-in for the host platform's ORM string helpers: emptiness check that treats null as empty. */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
