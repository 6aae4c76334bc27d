// Stand-in for the host platform: the logging factory.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls);
    }
}
