/* Stand-in for the host platform's MQ factory: one consumer per queue name in this JVM. A message
 * published to a queue without a consumer waits until one is registered. */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new HashMap<>();

    private final Map<String, List<Object>> pending = new HashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }

    /** Makes consumer the receiver of queue and hands it whatever was published there before. */
    public synchronized void registerConsumer(String queue, MessageConsumer consumer) {
        consumers.put(queue, consumer);
        List<Object> waiting = pending.remove(queue);
        if (waiting != null) {
            waiting.forEach(message -> deliver(queue, message));
        }
    }

    synchronized void deliver(String queue, Object message) {
        MessageConsumer consumer = consumers.get(queue);
        if (consumer == null) {
            pending.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
            return;
        }
        // nothing is delivered again here, so an acknowledgement has nothing to stop
        consumer.onMessage(message, UUID.randomUUID().toString(), false, id -> { });
    }
}
