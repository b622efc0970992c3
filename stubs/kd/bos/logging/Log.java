/* Stand-in of the platform API (kd.bos): the platform log, written to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes info as INFO and each error form as SEVERE.
 */
public class Log {
    private final Logger logger;

    Log(Class<?> owner) {
        logger = Logger.getLogger(owner.getName());
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable error) {
        logger.log(Level.SEVERE, error.getMessage(), error);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
