/*
 * Configures a Log4j2 logger at runtime and writes invocation lines through it. The logger sends
 * to a console appender and a rolling file appender built from DynamicDapLogLoggerInfo settings.
 * The constructor reads the settings, and initialize builds the logger once. log writes each line,
 * and when it finds the logger's level is no longer INFO or its appenders are gone, it rebuilds
 * everything with forceInit before writing. realLogger stays null when logger mode is off or the
 * first setup throws, and log then drops messages.
 */
package com.drarenor.app.log.log4j2;

import com.drarenor.app.log.DynamicDapLogLoggerInfo;
import com.drarenor.app.log.ESPLogLogger;

import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * @desc This class using Log4j2 API responsible for print Dap invocation info
 **/
public class Log4j2ESPLogger implements ESPLogLogger {
    private static Log log = LogFactory.getLog(Log4j2ESPLogger.class);
    /**
     * Null until initLogger completes once; later writes go through this reference.
     */
    private Logger realLogger;
    private LoggerContext log4jLoggerContext;
    private DynamicDapLogLoggerInfo espLogConfig;

    /**
     * A null context is accepted here and replaced by LoggerContext.getContext(false) inside
     * initLogger.
     */
    public Log4j2ESPLogger(LoggerContext targetLoggerContext) {
        this.log4jLoggerContext = targetLoggerContext;
        this.espLogConfig = DynamicDapLogLoggerInfo.createFilePathInfo();
    }

    @Override
    public DynamicDapLogLoggerInfo getEspLogConfig() {
        return this.espLogConfig;
    }

    @Override
    public void initialize() {
        // forceInit false means a second call only logs a warning once realLogger exists.
        this.initLogger(this.log4jLoggerContext, false);
    }

    @Override
    public void log(String invocationLog) {
        // With logger mode off, or after initialization failed, there is no logger to write to.
        if (this.realLogger == null) {
            log.warn("dap-hive Log4j2ESPLogger.realLogger is null, logger mode is off or initialization failed, the log is dropped.");
            return;
        }
        // Either condition means the logger no longer has the setup built by initLogger, so it is
        // rebuilt before this write.
        if (this.realLogger.getLevel() != Level.INFO || this.realLogger.getAppenders().size() == 0) {
            this.fixDynamicLogger();
        }
        // Just print to log4j2, a instance one medium will handle the appender related
        // things.
        this.realLogger.info(invocationLog);
    }

    public void initLogger(LoggerContext targetLoggerContext, boolean forceInit) {
        try {
            // Settings are re-read on every call, including forced repairs, so changed properties
            // take effect then.
            this.espLogConfig = DynamicDapLogLoggerInfo.createFilePathInfo();
            // With logger mode off, setup stops here and realLogger keeps its previous value.
            if (!this.espLogConfig.isLoggerMode())
                return;
            if (!forceInit && this.realLogger != null) {
                log.warn("dap-hive Log4j2ESPLogger.realLogger is not null, you can not initialize logger twice!");
                return;
            }
            // The argument is only tested for null; the context actually configured is the field
            // set by the constructor or by this branch.
            if (targetLoggerContext == null) {
                log.warn(
                        "dap-hive NULL log4j context pass to constructor, will use LoggerContext.getContext(false) return Context instead.");
                this.log4jLoggerContext = LoggerContext.getContext(false);
            } else {
                log.info("dap-hive DapLogService.initLogger ready to init Target LoggerContext...");
            }
            Configuration currentConfiguration = this.log4jLoggerContext.getConfiguration();
            // The layout writes only the message and a newline, encoded as UTF-8, so each
            // invocation line appears verbatim.
            Layout espLogLayout = PatternLayout.newBuilder()
                    .withConfiguration(currentConfiguration)
                    .withPattern("%msg%n")
                    .withCharset(Charset.forName("UTF-8"))
                    .build();

            TriggeringPolicy timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.newBuilder().build();
            TriggeringPolicy sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy
                    .createPolicy(this.espLogConfig.getSizeBasedTriggeringPolicySize());

            // The file rolls over when the date in the pattern changes (daily, given yyyy-MM-dd)
            // or when it exceeds the configured size, whichever comes first.
            CompositeTriggeringPolicy compositeTriggeringPolicy = CompositeTriggeringPolicy
                    .createPolicy(timeBasedTriggeringPolicy, sizeBasedTriggeringPolicy);

            // Both conditions must match: a file is deleted only if its name fits the glob and it
            // is older than the configured age.
            PathCondition fileNameCondition = IfFileName.createNameCondition(
                    this.espLogConfig.getDeleteActionNameCondition(), null, new PathCondition[]{});
            PathCondition lastModifiedCondition = IfLastModified
                    .createAgeCondition(Duration.parse(this.espLogConfig.getDeleteActionLastModifiedAge()), null);
            // Depth 1 limits deletion to files directly in the log directory, links are followed,
            // and test mode is off, so matching files are really removed.
            Action deleteAction = DeleteAction.createDeleteAction(this.espLogConfig.getDeleteActionBasePath(), true, 1,
                    false, null, new PathCondition[]{fileNameCondition, lastModifiedCondition}, null,
                    currentConfiguration);
            // The max bounds %i per date; with "15", the sixteenth size rollover in one day reuses
            // indexes instead of adding files.
            RolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder().withConfig(currentConfiguration)
                    .withCustomActions(new Action[]{deleteAction})
                    .withMax(this.espLogConfig.getRollingFileMaxValueOfCounter()).build();

            RollingFileAppender espLogRollingFileAppender = RollingFileAppender.newBuilder()
                    .setName("espLogRollingFileAppender").setConfiguration(currentConfiguration)
                    .withFileName(this.espLogConfig.getLogFileName())
                    .withFilePattern(this.espLogConfig.getRollingFilePattern())
                    .withPolicy(compositeTriggeringPolicy).withStrategy(rolloverStrategy).setLayout(espLogLayout)
                    .build();
            // Each threshold filter accepts events at or above its level and passes others on. The
            // last one denies anything below DEBUG, so TRACE never reaches the file.
            espLogRollingFileAppender.addFilter(
                    ThresholdFilter.createFilter(Level.FATAL, Filter.Result.ACCEPT, Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(
                    ThresholdFilter.createFilter(Level.ERROR, Filter.Result.ACCEPT, Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(
                    ThresholdFilter.createFilter(Level.WARN, Filter.Result.ACCEPT, Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(
                    ThresholdFilter.createFilter(Level.INFO, Filter.Result.ACCEPT, Filter.Result.NEUTRAL));
            espLogRollingFileAppender.addFilter(
                    ThresholdFilter.createFilter(Level.DEBUG, Filter.Result.ACCEPT, Filter.Result.DENY));
            // Appenders are started before registration, because a stopped appender would not
            // write.
            espLogRollingFileAppender.start();

            Appender espLogConsoleAppender = ConsoleAppender.newBuilder().setName("espLogConsoleAppender")
                    .setConfiguration(currentConfiguration).setLayout(espLogLayout)
                    .build();
            espLogConsoleAppender.start();

            // cover previous appenders: those of an earlier initialization are removed and stopped,
            // so their files are released.
            ((AbstractConfiguration) currentConfiguration).removeAppender("espLogConsoleAppender");
            ((AbstractConfiguration) currentConfiguration).removeAppender("espLogRollingFileAppender");
            currentConfiguration.addAppender(espLogConsoleAppender);
            currentConfiguration.addAppender(espLogRollingFileAppender);

            AppenderRef consoleAppenderRef = AppenderRef.createAppenderRef("espLogConsoleAppender", Level.INFO, null);
            AppenderRef rollingFileAppenderRef = AppenderRef.createAppenderRef("espLogRollingFileAppender", Level.INFO,
                    null);
            AppenderRef[] appenderRefs = {consoleAppenderRef, rollingFileAppenderRef};
            // Additivity false keeps these events out of parent loggers' appenders; the refs
            // record the appender names at INFO.
            LoggerConfig espLogLoggerConfig = LoggerConfig.createLogger(false, Level.INFO, this.espLogConfig.getLoggerName(),
                    "true", appenderRefs, null, currentConfiguration, null);

            // The refs only name the appenders; these calls attach the started instances so the
            // logger config can write to them.
            espLogLoggerConfig.addAppender(espLogConsoleAppender, Level.INFO, null);
            espLogLoggerConfig.addAppender(espLogRollingFileAppender, Level.INFO, null);

            // cover previous definition
            currentConfiguration.removeLogger(this.espLogConfig.getLoggerName());
            // Removing first means a repeated or forced init replaces the old logger config.
            // updateLoggers then pushes the change to live loggers.
            currentConfiguration.addLogger(this.espLogConfig.getLoggerName(), espLogLoggerConfig);
            this.log4jLoggerContext.updateLoggers();

            // Fetched after updateLoggers so the returned logger uses the new config.
            this.realLogger = this.log4jLoggerContext.getLogger(this.espLogConfig.getLoggerName());
        } catch (Exception e) {
            // Any failure leaves realLogger unchanged, so on a first run log keeps dropping
            // messages.
            log.error("dap-hive DapLogService.initLogger failed!", e);
        }
    }

    /**
     * Synchronized so concurrent log calls that find a broken logger rebuild one at a time. The
     * state is logged before the rebuild replaces it.
     */
    private synchronized void fixDynamicLogger() {
        log.warn("dap-hive dapLogLogger status is not correct...");
        log.warn(String.format("...dap-hive dapLogLogger log level=%s", this.realLogger.getLevel()));
        log.warn(String.format("...dap-hive dapLogLogger appender size=%s", this.realLogger.getAppenders().size()));
        log.warn("...ready to fix dap-hive dapLogLogger, forceInit to initialize again....");
        this.initLogger(this.log4jLoggerContext, true);
    }

}
