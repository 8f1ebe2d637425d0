/* Stand-in for the host platform's transaction-service parameter: a map of named values. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
