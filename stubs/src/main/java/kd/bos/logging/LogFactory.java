/* Stand-in for the host platform's API (kd.bos): gives loggers. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
        };
    }
}
