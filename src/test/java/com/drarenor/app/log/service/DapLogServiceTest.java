/*
 * Covers both outputs of DapLogService.saveLog. With a Log4j2ESPLogger set, the entry is written
 * as one JSON-array line whose ptxid is the supplier's trace id. With no logger, the same array
 * shape is POSTed to the entry's logUrl and captured by an in-process HttpServer. The logger is
 * static state, so each test clears it before use and the first test clears it again in finally.
 */
package com.drarenor.app.log.service;

import static com.drarenor.app.log.DynamicDapLogLoggerInfo.*;
import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.app.log.dto.DapLogDto;
import com.drarenor.app.log.log4j2.Log4j2ESPLogger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DapLogServiceTest {

    private static DapLogDto entry(String reqId, String logUrl) {
        DapLogDto dto = new DapLogDto();
        dto.setReq_id(reqId);
        dto.setLogUrl(logUrl);
        return dto;
    }

    @Test
    void loggerModeWritesTheEntryAsJsonArrayThroughTheLogger(@TempDir Path dir) throws Exception {
        // Starts from no logger; getEspLogLogger then throws IllegalArgumentException instead of
        // returning null.
        DapLogService.setEspLogLogger(null, null);
        assertThrows(IllegalArgumentException.class, DapLogService::getEspLogLogger);

        System.setProperty(KEY_IS_LOGGER_MODE, "true");
        System.setProperty(KEY_FILE_PATH, dir + File.separator);
        System.setProperty("HOSTNAME", "node1");
        try {
            Log4j2ESPLogger logger = new Log4j2ESPLogger(LoggerContext.getContext(false));
            DapLogService.setEspLogLogger(logger, () -> "trace-1");
            assertSame(logger, DapLogService.getEspLogLogger());

            // The null logUrl is not needed, since the logger writes the entry to the file.
            DapLogService.saveLog(entry("req-1", null));

            String line = Files.readAllLines(dir.resolve("esp_node1.log")).get(0);
            // The entry is wrapped in an array, so the line runs from "[{" to "}]".
            assertTrue(line.startsWith("[{") && line.endsWith("}]"), line);
            assertTrue(line.contains("\"req_id\":\"req-1\"") && line.contains("\"ptxid\":\"trace-1\""), line);
        } finally {
            DapLogService.setEspLogLogger(null, null);
            for (String key : new String[]{KEY_IS_LOGGER_MODE, KEY_FILE_PATH, "HOSTNAME"}) {
                System.clearProperty(key);
            }
        }
    }

    @Test
    void withoutLoggerTheEntryIsPostedToItsLogUrl() throws Exception {
        // Clears any logger left by another test, because a set logger would send the entry to a
        // file instead of over HTTP.
        DapLogService.setEspLogLogger(null, null);
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the OS choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dap/log", exchange -> {
            // The "\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body would throw NoSuchElementException.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
            // Queued after the reply is sent; the test thread picks the body up from the queue.
            bodies.add(body);
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dap/log";
            DapLogService.saveLog(entry("req-2", url));

            // Waits up to 10 s and returns null if no POST arrived, which assertNotNull then
            // reports.
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            assertTrue(body.startsWith("[{") && body.endsWith("}]"), body);
            assertTrue(body.contains("\"req_id\":\"req-2\""), body);
        } finally {
            // A delay of 0 stops the server at once and frees the port.
            server.stop(0);
        }
    }
}
