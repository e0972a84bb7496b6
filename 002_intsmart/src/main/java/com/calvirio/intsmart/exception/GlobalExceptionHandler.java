/*
 * Installs one JVM-wide handler that logs every uncaught exception with the name of the thread it
 * ended.
 */
package com.calvirio.intsmart.exception;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the exceptions that end any thread.
 */
public class GlobalExceptionHandler {

    private static final Logger log = LogManager.getLogger(GlobalExceptionHandler.class);

    public static void register() {
        // Replaces any default handler set before; passing e last lets Log4j print the stack
        // trace.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> log.error("uncaught exception in thread {}", thread.getName(), e));
    }
}
