/*
 * Holds logging events in memory until openFile supplies a file stream, then writes them in
 * arrival order and sends later events straight to the stream. Events that arrive with no stream
 * before start are dropped.
 */
package com.beltavia.logging.appender;

import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.spi.DeferredProcessingAware;
import ch.qos.logback.core.status.ErrorStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DeferredFileAppender<E> extends OutputStreamAppender<E> {

    // Events logged before an output file has been opened
    private List<E> pending = new ArrayList<E>();
    
    @Override
    public void start() {
        int errors = 0;
        if (encoder == null) {
            addStatus(new ErrorStatus("No encoder set for the appender named \"" + name + "\".", this));
            errors++;
        }
        if (errors == 0) {
            // Sets started directly instead of calling the parent start, so the appender starts
            // without an output stream.
            started = true;
        }
    }
    
    @Override
    protected synchronized void append(E event) {
        if (getOutputStream() != null) {
            super.append(event);
        } else if (started) {
            // Lets the event capture its context now, because it is encoded only later, when
            // openFile replays it.
            if (event instanceof DeferredProcessingAware) {
                ((DeferredProcessingAware) event).prepareForDeferredProcessing();
            }
            pending.add(event);
        }
    }
    
    public synchronized void openFile(File outputLog) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputLog);
        } catch (Throwable t) {
            stop();
            throw new Exception("Failed to open log file", t);
        }
        setOutputStream(fos);
        // The lock on openFile keeps append from adding new events while the buffered ones are
        // replayed.
        for (E event : pending) {
            super.append(event);
        }
        pending.clear();
    }
}
