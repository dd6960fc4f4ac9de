/*
 * Writes each invocation log string at info level to the slf4j logger named espInvocationLog.
 */
package com.drarenor.app.log.slf4j;

import com.drarenor.app.log.DynamicDapLogLoggerInfo;
import com.drarenor.app.log.ESPLogLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jESPLogger implements ESPLogLogger {

    private static Logger logger = LoggerFactory.getLogger("espInvocationLog");

    private DynamicDapLogLoggerInfo espLogConfig;

    @Override
    public DynamicDapLogLoggerInfo getEspLogConfig() {
        return espLogConfig;
    }

    @Override
    public void initialize() {
        // The config stays null until initialize runs, and setEspLogLogger calls it.
        espLogConfig = DynamicDapLogLoggerInfo.createFilePathInfo();
    }

    @Override
    public void log(String invocationLog) {
        logger.info(invocationLog);
    }
}
