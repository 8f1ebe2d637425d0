/* Stand-in for the host platform's URL helper: reads a query parameter out of a URL. */
package kd.bos.form.control;

public class UrlUtil {

    /** Value of the first name=value pair of the query part, or null when absent. */
    public static String getParam(String url, String name) {
        int at = url.indexOf('?');
        for (String pair : url.substring(at + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
