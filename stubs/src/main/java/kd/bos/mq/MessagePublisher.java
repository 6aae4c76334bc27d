// Stand-in for the host platform: a message publisher that keeps messages in process.
package kd.bos.mq;

public class MessagePublisher {
    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        MQFactory.add(queue, message);
    }
}
