/*
 * Builds small mutable lists and sets from the given elements, in the given order.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ListHelper {

    @SafeVarargs
    public static <T> List<T> asList(T... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * Keeps insertion order, so two sets built from the same elements in the same order are equal
     * and iterate alike (used as composite keys, e.g. org id + period id).
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
