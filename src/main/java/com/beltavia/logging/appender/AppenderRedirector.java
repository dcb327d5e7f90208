/*
 * Finds a named appender on the root logback logger and, if it is a DeferredFileAppender, opens
 * the given file on it so that buffered and later events go there.
 */
package com.beltavia.logging.appender;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import java.io.File;

import org.slf4j.LoggerFactory;

public class AppenderRedirector {
    public static void redirectAppender(String appenderName, File outputLog) throws Exception {
        Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        Appender<ILoggingEvent> appender = logger.getAppender(appenderName);
        // A missing or different appender fails this test, and the call then does nothing.
        if (appender instanceof DeferredFileAppender<?>) {
            DeferredFileAppender<ILoggingEvent> outputFileAppender 
                = (DeferredFileAppender<ILoggingEvent>) appender;
            outputFileAppender.openFile(outputLog);
        }
    }
}
