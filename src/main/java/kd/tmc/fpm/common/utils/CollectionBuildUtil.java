/*
 * Builds collections from other collections: the cartesian product of several lists.
 */
package kd.tmc.fpm.common.utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionBuildUtil {

    /**
     * Cartesian product of the lists, in order: [[1,2],[3]] gives [[1,3],[2,3]]. An empty input
     * gives one empty combination; an empty inner list gives no combination.
     */
    public static <T> List<List<T>> descartes(List<List<T>> lists) {
        List<List<T>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<T> values : lists) {
            List<List<T>> next = new ArrayList<>(result.size() * Math.max(values.size(), 1));
            for (List<T> prefix : result) {
                for (T value : values) {
                    List<T> combination = new ArrayList<>(prefix.size() + 1);
                    combination.addAll(prefix);
                    combination.add(value);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }
}
