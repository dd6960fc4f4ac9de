/*
 * Runs the library end to end from main, in three steps. First DapLogService writes two entries
 * through a Log4j2ESPLogger in logger mode. Then, with the logger cleared, it sends two entries to
 * the receiver URL given as the first argument. Last, a Spring context runs
 * DefaultEaiCallbackAlarmService with two queued callbacks, and only the one left unacknowledged
 * reaches the listener. The system properties are set before the logger is installed, because the
 * logger reads them when it sets up.
 */
package com.drarenor.app.example;

import com.drarenor.app.commons.eai.alarm.EAICallbackDelayed;
import com.drarenor.app.commons.eai.alarm.EaiAlarmApplicationEvent;
import com.drarenor.app.log.DynamicDapLogLoggerInfo;
import com.drarenor.app.log.dto.DapLogDto;
import com.drarenor.app.log.log4j2.Log4j2ESPLogger;
import com.drarenor.app.log.service.DapLogService;
import com.drarenor.app.service.alarm.DefaultEaiCallbackAlarmService;
import com.drarenor.app.service.alarm.EaiCallbackArarmService;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Sets both parts of the library going as a caller would. Argument: the DAP log receiver's URL.
 */
public class DapLogExample {

    /**
     * Only req_id and logUrl are filled in; a null logUrl is enough in logger mode, where the
     * entry goes to the log file.
     */
    private static DapLogDto entry(String reqId, String logUrl) {
        DapLogDto dto = new DapLogDto();
        dto.setReq_id(reqId);
        dto.setLogUrl(logUrl);
        return dto;
    }

    public static void main(String[] args) throws Exception {
        // The first argument is required; without it this line throws
        // ArrayIndexOutOfBoundsException before anything runs.
        String logUrl = args[0];

        // 1. Logger mode: entries go to the console and to target/esplog/.
        System.setProperty(DynamicDapLogLoggerInfo.KEY_IS_LOGGER_MODE, "true");
        System.setProperty(DynamicDapLogLoggerInfo.KEY_FILE_PATH, "target/esplog/");
        // The supplier's value is the trace id, which DapLogServiceTest shows appearing as "ptxid"
        // in each written entry.
        DapLogService.setEspLogLogger(new Log4j2ESPLogger(LoggerContext.getContext(false)), () -> "trace-example");
        DapLogService.saveLog(entry("req-file-1", null));
        DapLogService.saveLog(entry("req-file-2", null));
        // The name follows path + "esp_" + HOSTNAME + ".log" by default, e.g.
        // target/esplog/esp_node1.log when HOSTNAME is node1.
        System.out.println("Log file: " + DapLogService.getEspLogLogger().getEspLogConfig().getLogFileName());

        // 2. No logger: entries are POSTed to the receiver.
        DapLogService.setEspLogLogger(null, null);
        // With no logger set, the tests show each entry sent as a one-element JSON array to its
        // own logUrl.
        DapLogService.saveLog(entry("req-http-1", logUrl));
        DapLogService.saveLog(entry("req-http-2", logUrl));

        // 3. Alarms: of two callbacks, only the unacknowledged one raises an alarm.
        CountDownLatch alarmed = new CountDownLatch(1);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added first, so this value overrides any other source of the same key; with false, every
        // service call returns false.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example",
                Collections.singletonMap("dwMetrics.eaiCallBack.alarm.enable", true)));
        context.register(DefaultEaiCallbackAlarmService.class);
        // The listener is added before refresh so that it is already registered when the service
        // starts publishing alarms.
        context.addApplicationListener(event -> {
            if (event instanceof EaiAlarmApplicationEvent) {
                System.out.println("Alarm: callback " + event.getSource() + " was not acknowledged in time");
                alarmed.countDown();
            }
        });
        context.refresh();
        EaiCallbackArarmService alarmService = context.getBean(EaiCallbackArarmService.class);
        // A predicate is required (null is rejected); accepting every callback leaves
        // acknowledgement as the only thing that stops an alarm.
        alarmService.startArarm(callback -> true);
        // Both delays end 500 ms after construction, so the acknowledgement below has that long to
        // arrive.
        EAICallbackDelayed acknowledged = new EAICallbackDelayed(500);
        EAICallbackDelayed unacknowledged = new EAICallbackDelayed(500);
        System.out.println("Queued callbacks " + acknowledged + " and " + unacknowledged);
        alarmService.dealEaiCallbackTimeOut(acknowledged);
        alarmService.dealEaiCallbackTimeOut(unacknowledged);
        // Acknowledged well before its 500 ms run out, so only the other callback should raise an
        // alarm.
        alarmService.ackCallBack(acknowledged);

        // Has no timeout: if no alarm is ever published, main blocks here for good.
        alarmed.await();
        Thread.sleep(500); // lets a second, wrong alarm show if there were one
        context.close();
        // Ends the JVM even if non-daemon threads started above are still running.
        System.exit(0);
    }
}
