/*
 * Static logging facade taking a tag and a message; every method body is empty, so calls have no
 * effect.
 */
package app.security.certs;

public class Logger {

    public static void info(String tag, String message) {
    }

    public static void warn(String tag, String message) {
    }

    public static void error(String tag, String message, Throwable exc) {
    }

    public static void debug(String tag, String message) {
    }

}
