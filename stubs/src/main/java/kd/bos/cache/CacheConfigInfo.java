// Stand-in for the host platform: local cache settings (the in-process caches neither expire nor shrink).
package kd.bos.cache;

public class CacheConfigInfo {
    public void setTimeout(int timeout) {
    }

    public void setMaxMemSize(int maxMemSize) {
    }
}
