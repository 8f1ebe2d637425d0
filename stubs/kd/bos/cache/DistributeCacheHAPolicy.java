/* Stand-in for the host platform's distributed-cache availability policy: nothing to choose in one JVM. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean allowFallback, boolean allowLocal) {
    }
}
