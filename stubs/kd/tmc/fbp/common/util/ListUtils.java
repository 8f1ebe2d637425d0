/* Stand-in for the base library's list helpers: cuts a list into consecutive batches. */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /** Consecutive sub-lists of at most size elements each, in order; an empty list gives none. */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> result = new ArrayList<>();
        for (int from = 0; from < list.size(); from += (int) size) {
            result.add(new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + size))));
        }
        return result;
    }
}
