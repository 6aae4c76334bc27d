// Stand-in for the host platform: the distributed cache, as in-process maps.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public String get(String type, String key) {
        Map<String, String> m = types.get(type);
        return m == null || key == null ? null : m.get(key);
    }

    /** A copy of the type's entries, empty if none. */
    public Map<String, String> getAll(String type) {
        Map<String, String> m = types.get(type);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    public void put(String type, String key, String value) {
        Map<String, String> m = types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        if (value == null) {
            m.remove(key);
        } else {
            m.put(key, value);
        }
    }

    public void put(String type, Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey() != null) {
                put(type, e.getKey(), e.getValue());
            }
        }
    }

    public void remove(String type) {
        types.remove(type);
    }

    public void remove(String type, String key) {
        Map<String, String> m = types.get(type);
        if (m != null && key != null) {
            m.remove(key);
        }
    }

    public long incr(String key, long step) {
        return counters.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(step);
    }

    public void set(String key, long value) {
        counters.computeIfAbsent(key, k -> new AtomicLong()).set(value);
    }

    public long getLong(String key) {
        AtomicLong v = counters.get(key);
        return v == null ? 0L : v.get();
    }
}
