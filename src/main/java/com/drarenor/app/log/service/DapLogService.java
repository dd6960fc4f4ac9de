/*
 * Records DAP log entries either through a pluggable ESP logger or by posting them as JSON over
 * HTTP on a shared thread pool. setEspLogLogger installs the logger and trace-id provider in
 * static fields. saveLog stamps each entry with the current trace id, then takes the logger path
 * when the installed logger's config is in logger mode, and the asynchronous HTTP path otherwise,
 * including when no logger is installed. Because the client, pool and logger are static, every
 * instance and caller shares them.
 */
package com.drarenor.app.log.service;

import com.drarenor.app.log.DapLogHttpClientFactory;
import com.drarenor.app.log.ESPLogLogger;
import com.drarenor.app.log.ESPTraceIdProvider;
import com.drarenor.app.log.JsonUtil;
import com.drarenor.app.log.dto.DapLogDto;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Dap日志服务层，负责写入DAP日志
 * <pre>
 * logger模式下写入本地日志，否则由线程池异步发送到远程日志地址。
 * </pre>
 */
public class DapLogService {

    /**
     * Builds a new client and stores it in the static field, replacing for every caller the one
     * made at class load.
     */
    public DapLogService() {
        httpClient = DapLogHttpClientFactory.createHttpClient();
    }

    private static Log log = LogFactory.getLog(DapLogService.class);

    /**
     * 线程池配置参数，核心线程数量10,最大线程30,队列长度1000，队列满时丢弃
     */
    private static ExecutorService executorService =
            new ThreadPoolExecutor(10,30, 60,
                    TimeUnit.SECONDS, new ArrayBlockingQueue<>(1000),
                    (r, executor) -> {
                        // A rejected task is logged and never run, and the caller of submit sees
                        // no exception. With an ArrayBlockingQueue, threads beyond the 10 core
                        // ones start only once 1000 tasks are queued, and rejection happens when
                        // 30 threads are busy and the queue is full.
                        log.error("Dap log send queue is full will discard current work !!!");
                    });

    private static CloseableHttpClient httpClient = DapLogHttpClientFactory.createHttpClient();

    private static ESPLogLogger espLogLogger;

    /**
     * The default provider yields null, so ptxid stays null until a non-null provider is
     * installed.
     */
    private static ESPTraceIdProvider traceIdProvider = () -> null;

    public static void setEspLogLogger(ESPLogLogger espLogger, ESPTraceIdProvider traceIdProvider) {

        DapLogService.espLogLogger = espLogger;

        // A null provider keeps the current one. A null logger, by contrast, is stored and sends
        // later saves down the HTTP path.
        if(traceIdProvider != null){
            DapLogService.traceIdProvider = traceIdProvider;
        }

        log.info("setEspLogLogger, esp log logger instance = " + espLogger);
        log.info("setEspLogLogger, trace id provider instance = " + traceIdProvider);

        if(espLogger != null) {
            espLogger.initialize();
        }
    }

    public static ESPLogLogger getEspLogLogger(){
        if(espLogLogger == null){
            throw new IllegalArgumentException("dap-hive ESP Log Logger is not ready, please contact DAP for this issue!");
        }

        return espLogLogger;
    }

    /**
     * 通过ESP日志记录器写入Dap日志
     */
    protected static void saveLogToFile(DapLogDto dapLogDto){

        // A one-element array gives the written JSON the same shape as the HTTP request body.
        DapLogDto[] logArray = { dapLogDto };
        String logContent = JsonUtil.toString(logArray);

        if(espLogLogger == null) {

            log.warn("dap-hive DapLogService.espLogLogger is null, maybe you forgot to call EspSdkInitialize.initConfig method first?");

        }else{

            espLogLogger.log(logContent);
        }
    }

    /**
     * 写入Dap日志：logger模式下写入本地日志，否则异步发送到日志指定的url
     */
    public static void saveLog(DapLogDto dapLogDto) {

        // Stamped on the caller's thread before any hand-off, so both paths carry it.
        dapLogDto.setPtxid(traceIdProvider.get());

        if(espLogLogger != null && espLogLogger.getEspLogConfig().isLoggerMode()){

            log.info("dap-hive start to log Dap log to log4j logger...");
            saveLogToFile(dapLogDto);
            log.info("dap-hive log Dap log completed.");

            return;
        }

        log.info("dap-hive submit Dap log :" + dapLogDto);

        executorService.submit(() -> {

            boolean result = true;

            log.info("dap-hive start to send Dap log :" + dapLogDto + ", logpath:" + dapLogDto.getLogUrl());

            DapLogDto[] logArray = { dapLogDto };
            HttpPost httpPost = new HttpPost(dapLogDto.getLogUrl());
            StringEntity stringEntity = new StringEntity(JsonUtil.toString(logArray), ContentType.APPLICATION_JSON);
            httpPost.setEntity(stringEntity);

            // result turns false only when executing the request or reading its body throws; the
            // status code is logged, not checked.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");

                log.info(String.format("dap-hive send Dap log, response status code=%s, body=%s", response.getStatusLine().getStatusCode(), body));

            } catch (Exception e) {
                result = false;
                log.error("dap-hive send Dap log "+" error log:" + dapLogDto + ", e:{}", e);
            }


            if (result) {
                log.info("dap-hive send Dap log success log :" + dapLogDto+ ", logpath:" + dapLogDto.getLogUrl());
            }
        });
    }
}
