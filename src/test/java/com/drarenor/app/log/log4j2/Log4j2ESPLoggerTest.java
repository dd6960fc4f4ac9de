/*
 * Tests Log4j2ESPLogger against esp_node1.log in a JUnit temp folder. In logger mode each message
 * becomes one line as given. With the mode off, no logger config is added and log still does not
 * throw. A logger whose level is changed after initialize is expected to still write. The
 * properties are set before initialize and cleared after each test, because they are process-wide.
 */
package com.drarenor.app.log.log4j2;

import static com.drarenor.app.log.DynamicDapLogLoggerInfo.*;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Log4j2ESPLoggerTest {

    @TempDir
    Path dir;

    /**
     * Logger mode on, the log file in the temp folder: the caller's part before initialize.
     */
    static void useLoggerMode(Path dir, String loggerName) {
        System.setProperty(KEY_IS_LOGGER_MODE, "true");
        // The separator is appended because the file name is joined straight onto the path, as in
        // "logs/dap/" + "invoke_node1.txt".
        System.setProperty(KEY_FILE_PATH, dir + File.separator);
        System.setProperty(KEY_LOGGER_NAME, loggerName);
        // HOSTNAME becomes part of the file name, which gives the esp_node1.log read by logLines.
        System.setProperty("HOSTNAME", "node1");
    }

    static List<String> logLines(Path dir) throws IOException {
        return Files.readAllLines(dir.resolve("esp_node1.log"));
    }

    /**
     * Clears what useLoggerMode set, so that the mode-off test does not inherit logger mode.
     */
    @AfterEach
    void clearProperties() {
        for (String key : new String[]{KEY_IS_LOGGER_MODE, KEY_FILE_PATH, KEY_LOGGER_NAME, "HOSTNAME"}) {
            System.clearProperty(key);
        }
    }

    private Log4j2ESPLogger startLogger(String loggerName) {
        useLoggerMode(dir, loggerName);
        // All tests share the current LoggerContext, so each uses its own logger name to keep
        // their configs apart.
        Log4j2ESPLogger logger = new Log4j2ESPLogger(LoggerContext.getContext(false));
        logger.initialize();
        return logger;
    }

    @Test
    void loggerModeWritesEachMessageToTheLogFile() throws IOException {
        Log4j2ESPLogger logger = startLogger("espTestFileLogger");
        logger.log("{\"req_id\":\"1\"}");
        logger.log("second");
        // The expected lines equal the messages exactly, so the layout adds nothing around each
        // message.
        assertEquals(Arrays.asList("{\"req_id\":\"1\"}", "second"), logLines(dir));
    }

    @Test
    void loggerModeOffBindsNoLogger() {
        // KEY_IS_LOGGER_MODE is left unset here, which keeps logger mode off.
        System.setProperty(KEY_LOGGER_NAME, "espTestUnboundLogger");
        LoggerContext context = LoggerContext.getContext(false);
        Log4j2ESPLogger logger = new Log4j2ESPLogger(context);
        logger.initialize();
        assertFalse(context.getConfiguration().getLoggers().containsKey("espTestUnboundLogger"));
        assertDoesNotThrow(() -> logger.log("no logger to write to"));
    }

    @Test
    void loggerAlteredInItsConfigIsRebuiltAndStillWrites() throws IOException {
        Log4j2ESPLogger logger = startLogger("espTestRepairedLogger");
        // Raises the level after initialize; the test expects log to rebuild the logger so that
        // the line is still written.
        Configurator.setLevel("espTestRepairedLogger", Level.ERROR);
        logger.log("after repair");
        assertEquals(Collections.singletonList("after repair"), logLines(dir));
    }
}
