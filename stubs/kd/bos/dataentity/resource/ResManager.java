/* Stand-in for the host platform's resource manager: returns the given text (formatted with the
 * arguments when there are any) instead of looking up a translation. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
