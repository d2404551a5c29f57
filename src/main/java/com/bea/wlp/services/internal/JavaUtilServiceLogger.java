/*
 * ServiceLogger backed by java.util.logging: each call builds a LogRecord whose message is a key
 * into a resource bundle, with parameters and an optional throwable, and hands it to one logger.
 * If that logger could not be obtained, messages fall back to debug output.
 */
package com.bea.wlp.services.internal;

import com.bea.wlp.services.Services;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class JavaUtilServiceLogger extends ServiceLogger {

    private final Logger logger;

    JavaUtilServiceLogger() {
        Logger alogger = null;
        try {
            // Logger.getLogger throws if the bundle named after ServiceLogger cannot be found; the
            // exception goes to debug output and logger stays null.
            alogger = Logger.getLogger(Services.class.getName(),
                                       ServiceLogger.class.getName());
        } catch (Exception e) {
            debug.out(e);
        }
        this.logger = alogger;
    }

    private void log(Level level, String msgId, Throwable t, Object... params) {
        if (logger != null) {
            LogRecord lr = new LogRecord(level, msgId);
            lr.setParameters(params);
            lr.setResourceBundle(logger.getResourceBundle());
            lr.setLoggerName(logger.getName());
            if (t != null) {
                lr.setThrown(t);
            }
            logger.log(lr);
        } else {
            // Without a logger only the key and throwable reach debug output; the params are
            // dropped.
            debug.out(msgId, t);
        }
    }

    @Override
    public void logError(String msgId, Throwable t, Object... params) {
        log(Level.SEVERE, msgId, t, params);
    }

    @Override
    public void logError(String msgId, Object... params) {
        log(Level.SEVERE, msgId, null, params);
    }

    @Override
    public void logWarning(String msgId, Throwable t, Object... params) {
        log(Level.WARNING, msgId, t, params);
    }

    @Override
    public void logWarning(String msgId, Object... params) {
        log(Level.WARNING, msgId, null, params);
    }
}
