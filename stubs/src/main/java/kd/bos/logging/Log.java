// Stand-in for the host platform: the logging facade (over log4j 1.2).
package kd.bos.logging;

import org.apache.log4j.Logger;

public class Log {
    private final Logger logger;

    Log(Class<?> cls) {
        this.logger = Logger.getLogger(cls);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void error(Throwable t) {
        logger.error(t == null ? null : t.getMessage(), t);
    }
}
