/*
 * Tests that DeferredFileAppender keeps events appended before a file is opened and writes them
 * there afterwards, in order, alongside later ones. It checks this through AppenderRedirector and
 * logback configuration, and directly under concurrent appends. It also checks the error paths: an
 * unknown appender name, a missing encoder and an unopenable file.
 */
package com.beltavia.logging.appender;

import static org.junit.Assert.*;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.EchoEncoder;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeferredFileAppenderTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writesEventsLoggedBeforeAndAfterRedirectInOrder() throws Exception {
        Logger log = LoggerFactory.getLogger(getClass());
        File file = new File(dir.getRoot(), "app.log");
        log.info("one");
        log.info("two");
        AppenderRedirector.redirectAppender("FILE", file);
        log.info("three");
        // The two events logged before the redirect must come first, followed by the one logged
        // after it.
        assertEquals("one\ntwo\nthree\n", Files.readString(file.toPath()));
    }

    @Test
    public void keepsEventsAppendedFromSeveralThreads() throws Exception {
        DeferredFileAppender<String> appender = new DeferredFileAppender<>();
        appender.setContext(new LoggerContext());
        appender.setEncoder(new EchoEncoder<>());
        appender.start();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            // EchoEncoder writes each event followed by a line separator, so every "x" becomes one
            // line.
            threads[i] = new Thread(() -> { for (int n = 0; n < 100000; n++) appender.doAppend("x"); });
            threads[i].start();
        }
        for (Thread thread : threads) thread.join();
        File file = new File(dir.getRoot(), "threads.log");
        appender.openFile(file);
        // 4 threads × 100000 appends = 400000 lines; a lower count means held events were lost
        // under contention.
        assertEquals(400000, Files.readAllLines(file.toPath()).size());
    }

    @Test
    public void errorPaths() throws Exception {
        File file = new File(dir.getRoot(), "none.log");
        // No appender is expected under this name, so no file may be created.
        AppenderRedirector.redirectAppender("NONE", file);
        assertFalse(file.exists());

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        DeferredFileAppender<ILoggingEvent> appender = new DeferredFileAppender<>();
        appender.setContext(context);
        appender.start();
        // Starting without an encoder must fail, leaving the appender stopped and recording an
        // error status.
        assertFalse(appender.isStarted());
        assertTrue(new StatusUtil(context).containsMatch(Status.ERROR, "No encoder"));

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%msg%n");
        encoder.start();
        appender.setEncoder(encoder);
        appender.start();
        try {
            appender.openFile(dir.getRoot());
            fail("a directory was opened");
        } catch (Exception expected) {
            assertFalse(appender.isStarted());
        }
    }
}
