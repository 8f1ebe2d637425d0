/*
 * One timed step of an fpm trace. Tags mark how far the step got; closing the span ends it and
 * records it in the tracer of its thread.
 */
package kd.tmc.fpm.common.trace;

public interface IFpmTraceSpan extends AutoCloseable {

    void addTag(String tag);

    @Override
    void close();
}
