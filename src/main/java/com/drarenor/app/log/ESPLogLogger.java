package com.drarenor.app.log;

/**
 * Writes invocation records through a dedicated logger built from DynamicDapLogLoggerInfo.
 */
public interface ESPLogLogger {
    /**
     * Logger configuration (file path, rolling and delete settings)
     */
    DynamicDapLogLoggerInfo getEspLogConfig();

    /**
     * Init logger configurations
     */
    void initialize();

    /**
     * Log invocation information
     */
    void log(String invocationInfo);
}
