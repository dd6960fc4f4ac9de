/*
 * Builds the settings for a dedicated invocation log. Each setting starts from a field default and
 * can be overridden by a system property or an environment variable with the same key. The file
 * name, rollover pattern and delete condition are then derived from those values plus the host
 * name. The static factory createFilePathInfo is the only code that fills the derived fields; it
 * applies the overrides, derives, logs every value and returns the instance. The getters only read
 * what it stored.
 */
package com.drarenor.app.log;

import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @desc This class responsible for init Dap log Logger and setting variant
 **/
public class DynamicDapLogLoggerInfo {
    private static Log log = LogFactory.getLog(DynamicDapLogLoggerInfo.class);

    /**
     * Each KEY_ constant is looked up by getSystemOrEnvProperty both as a system property name and
     * as an environment variable name.
     */
    public final static String KEY_LOGGER_NAME = "espDapLogLoggerName";
    public final static String KEY_IS_LOGGER_MODE = "espDapLogIsLoggerMode";
    public final static String KEY_FILE_PATH = "espDapLogFilePath";
    public final static String KEY_ROLLING_FILE_MAX_VALUE_OF_COUNTER = "espDapLogRollingFileMaxValueOfCounter";
    public final static String KEY_FILE_NAME_WITHOUT_EXTENSION = "espDapLogFileNameWithoutExtension";
    public final static String KEY_FILE_EXTENSION = "espDapLogFileExtension";
    public final static String KEY_SIZE_BASED_TRIGGERING_POLICY_SIZE = "espDapLogSizeBasedTriggeringPolicySize";
    public final static String KEY_SIZE_DELETE_ACTION_LAST_MODIFIED_AGE = "espDapLogDeleteActionLastModifiedAge";

    /**
     * Off by default. An override sets it through Boolean.parseBoolean, so "TRUE" turns it on
     * while "yes" or "1" leaves it false.
     */
    private boolean isLoggerMode = false;
    private String loggerName = "dweaiEspDapLogLogger";

    /**
     * Concatenated directly in front of the file name with no separator added, so an override must
     * keep the trailing slash. Without it, "logs" gives "logsesp_web1.log".
     */
    private String logFilePath = "platform/log/esplog/";
    private String logFileNameWithoutExtension = "esp";
    private String logFileExtension = "log";
    /**
     * Null until createFilePathInfo derives it, as are the pattern and the delete-action fields
     * below.
     */
    private String logFileName;
    private String rollingFilePattern;
    /**
     * Kept as a string because it is handed unparsed to the rollover strategy's max setting.
     */
    private String rollingFileMaxValueOfCounter = "15";
    private String deleteActionBasePath;
    private String deleteActionNameCondition;
    /**
     * Parsed later as a Log4j2 Duration, so it must use that format, for example "7d".
     */
    private String deleteActionLastModifiedAge = "7d";

    /**
     * Passed to the size-based triggering policy, which parses values such as "10MB".
     */
    private String sizeBasedTriggeringPolicySize = "10MB";

    public boolean isLoggerMode() {
        return this.isLoggerMode;
    }

    public String getLoggerName() {
        return this.loggerName;
    }

    public String getLogFilePath() {
        return this.logFilePath;
    }

    public String getLogFileNameWithoutExtension() {
        return this.logFileNameWithoutExtension;
    }

    public String getLogFileExtension() {
        return this.logFileExtension;
    }

    public String getLogFileName() {
        return this.logFileName;
    }

    public String getRollingFilePattern() {
        return this.rollingFilePattern;
    }

    public String getRollingFileMaxValueOfCounter() {
        return this.rollingFileMaxValueOfCounter;
    }

    public String getDeleteActionBasePath() {
        return this.deleteActionBasePath;
    }

    public String getDeleteActionNameCondition() {
        return this.deleteActionNameCondition;
    }

    public String getDeleteActionLastModifiedAge() {
        return this.deleteActionLastModifiedAge;
    }

    public String getSizeBasedTriggeringPolicySize() {
        return this.sizeBasedTriggeringPolicySize;
    }

    /**
     * Only keys with a non-empty value reach the lambdas, so an unset or empty key keeps the field
     * default. These overrides run before derivation, so the derived names reflect them.
     */
    private void initLogPathBaseInfo() {
        initCustomizableFieldValue(KEY_IS_LOGGER_MODE, "Is Logger Mode",
                customValue -> this.isLoggerMode = Boolean.parseBoolean(customValue));
        initCustomizableFieldValue(KEY_LOGGER_NAME, "Logger Name", customValue -> {
            if (customValue != null && !customValue.isEmpty())
                this.loggerName = customValue;
        });
        initCustomizableFieldValue(KEY_SIZE_DELETE_ACTION_LAST_MODIFIED_AGE, "Delete action last modified age",
                customValue -> this.deleteActionLastModifiedAge = customValue);
        initCustomizableFieldValue(KEY_FILE_PATH, "File Path", customValue -> this.logFilePath = customValue);
        initCustomizableFieldValue(KEY_FILE_NAME_WITHOUT_EXTENSION, "File Name without extension",
                customValue -> this.logFileNameWithoutExtension = customValue);
        initCustomizableFieldValue(KEY_FILE_EXTENSION, "File extension",
                customValue -> this.logFileExtension = customValue);
        initCustomizableFieldValue(KEY_ROLLING_FILE_MAX_VALUE_OF_COUNTER, "Rolling file max value of counter",
                customValue -> this.rollingFileMaxValueOfCounter = customValue);
    }

    /**
     * Example with defaults and HOSTNAME=web1: logFileName is "platform/log/esplog/esp_web1.log",
     * rollingFilePattern is "platform/log/esplog/esp_web1-%d{yyyy-MM-dd}.%i.log" and
     * deleteActionNameCondition is "esp*.log".
     */
    public static DynamicDapLogLoggerInfo createFilePathInfo() {
        DynamicDapLogLoggerInfo pathInfo = new DynamicDapLogLoggerInfo();
        pathInfo.initLogPathBaseInfo();
        // HOSTNAME is checked first and COMPUTERNAME only when it is empty. If neither is set, no
        // suffix is added and the file becomes "platform/log/esplog/esp.log".
        String hostName = getSystemOrEnvProperty("HOSTNAME");
        if (hostName == null || hostName.isEmpty()) {
            hostName = getSystemOrEnvProperty("COMPUTERNAME"); // For Windows OS.
        }
        log.info("> Host name = " + hostName);
        String actualLogFileNameWithoutExtension = pathInfo.logFileNameWithoutExtension;
        if (hostName != null && !hostName.isEmpty()) {
            actualLogFileNameWithoutExtension = String.format("%s_%s", actualLogFileNameWithoutExtension, hostName);
        }
        actualLogFileNameWithoutExtension = pathInfo.logFilePath + actualLogFileNameWithoutExtension; // append log
                                                                                                      // path prefix

        pathInfo.logFileName = actualLogFileNameWithoutExtension + "." + pathInfo.logFileExtension;
        // %d{yyyy-MM-dd} and %i are Log4j2 placeholders for the rollover date and the per-date
        // index.
        pathInfo.rollingFilePattern = actualLogFileNameWithoutExtension + "-%d{yyyy-MM-dd}.%i."
                + pathInfo.logFileExtension;

        pathInfo.deleteActionBasePath = pathInfo.logFilePath;
        // Built from the base name without the host suffix, so the glob matches current and rolled
        // files of every host that share the directory.
        pathInfo.deleteActionNameCondition = pathInfo.logFileNameWithoutExtension + "*." + pathInfo.logFileExtension;
        // Read after derivation, since the size is not part of any derived string.
        initCustomizableFieldValue(KEY_SIZE_BASED_TRIGGERING_POLICY_SIZE, "Size based triggering policy size",
                customValue -> pathInfo.sizeBasedTriggeringPolicySize = customValue);

        // Logs final values after all overrides and derivation, so the output shows what the
        // logger will actually use.
        logFieldValue(pathInfo.isLoggerMode, "isLoggerMode");
        logFieldValue(pathInfo.loggerName, "loggerName");
        logFieldValue(pathInfo.logFilePath, "logFilePath");
        logFieldValue(pathInfo.logFileNameWithoutExtension, "logFileNameWithoutExtension");
        logFieldValue(pathInfo.logFileExtension, "logFileExtension");
        logFieldValue(pathInfo.logFileName, "logFileName");
        logFieldValue(pathInfo.rollingFilePattern, "rollingFilePattern");
        logFieldValue(pathInfo.rollingFileMaxValueOfCounter, "rollingFileMaxValueOfCounter");
        logFieldValue(pathInfo.deleteActionBasePath, "deleteActionBasePath");
        logFieldValue(pathInfo.deleteActionNameCondition, "deleteActionNameCondition");
        logFieldValue(pathInfo.deleteActionLastModifiedAge, "deleteActionLastModifiedAge");
        logFieldValue(pathInfo.sizeBasedTriggeringPolicySize, "sizeBasedTriggeringPolicySize");

        return pathInfo;
    }

    /**
     * An empty or missing value is ignored and nothing is logged, leaving the caller's default in
     * place.
     */
    private static void initCustomizableFieldValue(String propertyKey, String description, Consumer<String> customValueConsumer) {
        String customValue = getSystemOrEnvProperty(propertyKey);
        if (customValue != null && !customValue.isEmpty()) {
            customValueConsumer.accept(customValue);
            log.info(String.format("dap-hive Found custom ESP Dap Log - %s, variable %s = %s", description, propertyKey, customValue));
        }
    }

    private static void logFieldValue(Object value, String description) {
        log.info(String.format(">dap-hive Dap Log Logger - %s = %s", description, value));
    }

    /**
     * Reads a system property, falling back to the environment variable of the same name.
     */
    public static String getSystemOrEnvProperty(String key) {
        // A non-empty system property wins. An empty one falls through to the environment, and the
        // result is null when neither is set.
        String systemValue = System.getProperty(key);
        if (systemValue != null && !systemValue.isEmpty())
            return systemValue;
        return System.getenv(key);
    }

}
