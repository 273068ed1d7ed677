// Stand-in for the Ubikit platform logger: only the static calls this project makes.
// Each call writes one line on standard error: bundle name, level, message.
package org.ubikit;

public final class Logger {

    private Logger() {}

    public static void debug(LoggerConfigurator configurator, Object source, String message) {
        if (configurator.debug()) {
            log(configurator, "DEBUG", message);
        }
    }

    public static void error(LoggerConfigurator configurator, Object source, String message) {
        log(configurator, "ERROR", message);
    }

    public static void error(LoggerConfigurator configurator, Object source, String message, Throwable t) {
        log(configurator, "ERROR", message + " " + t);
    }

    private static void log(LoggerConfigurator configurator, String level, String message) {
        System.err.println("[" + configurator.bundleName() + "] " + level + " " + message);
    }
}
