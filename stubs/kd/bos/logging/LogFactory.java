/* Stand-in of the platform API (kd.bos): gives the log of a class. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log(owner);
    }
}
