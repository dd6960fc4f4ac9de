/*
 * Checks how createFilePathInfo builds the log file name, the rolling pattern and the
 * delete-action settings from system properties, with HOSTNAME joined onto the name.
 */
package com.drarenor.app.log;

import static com.drarenor.app.log.DynamicDapLogLoggerInfo.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DynamicDapLogLoggerInfoTest {

    @Test
    void customPropertiesShapeTheFileNamesAndAnEmptyOneKeepsItsDefault() {
        System.setProperty(KEY_FILE_PATH, "logs/dap/");
        System.setProperty(KEY_FILE_NAME_WITHOUT_EXTENSION, "invoke");
        System.setProperty(KEY_FILE_EXTENSION, "txt");
        // Empty rather than absent; the test expects the default "15" to survive it.
        System.setProperty(KEY_ROLLING_FILE_MAX_VALUE_OF_COUNTER, "");
        System.setProperty("HOSTNAME", "node1");
        try {
            DynamicDapLogLoggerInfo info = DynamicDapLogLoggerInfo.createFilePathInfo();
            // Traced: "logs/dap/" + "invoke" + "_node1" + ".txt"; the rolling pattern inserts
            // "-%d{yyyy-MM-dd}.%i" before the extension.
            assertEquals("logs/dap/invoke_node1.txt", info.getLogFileName());
            assertEquals("logs/dap/invoke_node1-%d{yyyy-MM-dd}.%i.txt", info.getRollingFilePattern());
            assertEquals("logs/dap/", info.getDeleteActionBasePath());
            assertEquals("invoke*.txt", info.getDeleteActionNameCondition());
            assertEquals("15", info.getRollingFileMaxValueOfCounter());
        } finally {
            // System properties are JVM-wide, so they are cleared in finally, and other tests do
            // not see them even after a failed assertion.
            for (String key : new String[]{KEY_FILE_PATH, KEY_FILE_NAME_WITHOUT_EXTENSION, KEY_FILE_EXTENSION,
                    KEY_ROLLING_FILE_MAX_VALUE_OF_COUNTER, "HOSTNAME"}) {
                System.clearProperty(key);
            }
        }
    }
}
