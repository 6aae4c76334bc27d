// Stand-in for the host platform: the consumer of a queue, named in META-INF/mq-consumers.properties.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message);
}
