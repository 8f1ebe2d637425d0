/* Stand-in for the host platform's MQ publisher: hands each message to MQFactory, which passes it to
 * the consumer registered for the publisher's queue in this JVM. */
package kd.bos.mq;

public class MessagePublisher {

    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    /** In this JVM the message is delivered at once; there is no separate commit to wait for. */
    public void publishInDbTranscation(String dbRouteKey, Object message) {
        MQFactory.get().deliver(queue, message);
    }

    public void close() {
    }
}
