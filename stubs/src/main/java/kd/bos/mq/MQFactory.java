// Stand-in for the host platform: the message queue, in process. A queue with a consumer (named in a
// META-INF/mq-consumers.properties resource as queue=class) hands each message to it in its own
// transaction; a queue without one keeps its messages in a list.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<String, MessageConsumer> CONSUMERS = loadConsumers();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }

    /** A copy of the messages kept by a queue without a consumer (empty if none). */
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
        MessageConsumer consumer = CONSUMERS.get(queue);
        if (consumer != null) {
            // as on a real queue, a failing consumer does not fail the publisher
            try (TXHandle h = TX.requiresNew("mq_" + queue)) {
                consumer.onMessage(message);
            } catch (RuntimeException e) {
                LOG.error("MQ consumer of " + queue + " failed", e);
            }
            return;
        }
        List<Object> list = QUEUES.computeIfAbsent(queue, q -> new ArrayList<>());
        synchronized (list) {
            list.add(message);
        }
    }

    private static Map<String, MessageConsumer> loadConsumers() {
        Map<String, MessageConsumer> consumers = new HashMap<>();
        try {
            Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources("META-INF/mq-consumers.properties");
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                for (String queue : p.stringPropertyNames()) {
                    Class<?> cls = Class.forName(p.getProperty(queue).trim());
                    consumers.put(queue, (MessageConsumer) cls.getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("MQ consumers cannot be loaded", e);
        }
        return consumers;
    }
}
