/*
 * Stands in for the platform's logger factory.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log();
    }
}
