// Stand-in for the host platform: the message queue, as in-process lists per queue.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }

    /** A copy of the messages published to the queue so far (empty if none). */
    public static List<Object> getMessages(String queue) {
        List<Object> list = QUEUES.get(queue);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    static void add(String queue, Object message) {
        List<Object> list = QUEUES.computeIfAbsent(queue, q -> new ArrayList<>());
        synchronized (list) {
            list.add(message);
        }
    }
}
