/*
 * Collects the spans of the current thread and prints them to the log. getInstance gives the
 * thread's tracer (made on first use); closing the tracer drops it from the thread. Only the last
 * spans are kept, so a thread that never prints does not grow without end.
 */
package kd.tmc.fpm.common.trace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface IFpmTracer extends AutoCloseable {

    static IFpmTracer getInstance() {
        IFpmTracer tracer = ThreadTracer.CURRENT.get();
        if (tracer == null) {
            tracer = new ThreadTracer();
            ThreadTracer.CURRENT.set(tracer);
        }
        return tracer;
    }

    IFpmTraceSpan createSpan(String name);

    /**
     * Writes the finished spans (name, milliseconds, tags) to the log and forgets them.
     */
    void print();

    @Override
    void close();

    /**
     * The tracer kept per thread.
     */
    class ThreadTracer implements IFpmTracer {

        private static final ThreadLocal<IFpmTracer> CURRENT = new ThreadLocal<>();
        private static final Log LOGGER = LogFactory.getLog(IFpmTracer.class);
        private static final int MAX_FINISHED = 1000;

        private final LinkedList<String> finished = new LinkedList<>();

        @Override
        public IFpmTraceSpan createSpan(String name) {
            return new Span(name);
        }

        @Override
        public void print() {
            for (String line : finished) {
                LOGGER.info(line);
            }
            finished.clear();
        }

        @Override
        public void close() {
            CURRENT.remove();
        }

        private void finish(String line) {
            finished.add(line);
            if (finished.size() > MAX_FINISHED) {
                finished.removeFirst();
            }
        }

        private class Span implements IFpmTraceSpan {

            private final String name;
            private final long start = System.currentTimeMillis();
            private final List<String> tags = new ArrayList<>();
            private boolean closed;

            Span(String name) {
                this.name = name;
            }

            @Override
            public void addTag(String tag) {
                tags.add(tag);
            }

            @Override
            public void close() {
                if (closed) {
                    return;
                }
                closed = true;
                finish("[fpm-trace] " + name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
            }
        }
    }
}
