/*
 * Checks that Slf4jESPLogger writes through the logger named espInvocationLog. It attaches a
 * WriterAppender to that name in the current Log4j2 context, logs one record and compares the
 * captured text with it.
 */
package com.drarenor.app.log.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class Slf4jESPLoggerTest {

    @Test
    void recordReachesTheEspInvocationLogLogger() {
        StringWriter out = new StringWriter();
        // With the "%msg%n" layout the capture holds only the message and a line separator, so the
        // comparison is exact.
        Appender appender = WriterAppender.newBuilder().setName("espInvocationLogCapture").setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%msg%n").build()).build();
        appender.start();
        // Additivity false keeps the record out of parent appenders, so it is written only to the
        // capture.
        LoggerConfig loggerConfig = new LoggerConfig("espInvocationLog", Level.INFO, false);
        loggerConfig.addAppender(appender, null, null);
        LoggerContext context = LoggerContext.getContext(false);
        context.getConfiguration().addLogger("espInvocationLog", loggerConfig);
        // updateLoggers makes existing loggers pick up the added config; without it the record
        // could miss the capture.
        context.updateLoggers();

        Slf4jESPLogger logger = new Slf4jESPLogger();
        logger.initialize();
        logger.log("[{\"req_id\":\"r1\"}]");

        assertEquals("[{\"req_id\":\"r1\"}]" + System.lineSeparator(), out.toString());
    }
}
