/*
 * Per-thread bag of values that fpm services hand to each other during one call (the plan
 * system, the period, the metrics to compute, ...). get() gives the current thread's context.
 */
package kd.tmc.fpm.common.bean;

import java.util.HashMap;
import java.util.Map;

public class FpmContext {

    private static final ThreadLocal<FpmContext> CONTEXT = ThreadLocal.withInitial(FpmContext::new);

    private final Map<String, Object> values = new HashMap<>(8);

    /**
     * The context of the current thread, created on first use.
     */
    public static FpmContext get() {
        return CONTEXT.get();
    }

    public Object get(String key) {
        return values.get(key);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Removes every value, so later calls on this thread start empty.
     */
    public void clear() {
        values.clear();
    }
}
