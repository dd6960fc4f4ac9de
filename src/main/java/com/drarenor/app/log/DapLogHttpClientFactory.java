package com.drarenor.app.log;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Creates the HTTP client that sends Dap logs to their log url.
 */
public class DapLogHttpClientFactory {

    public static CloseableHttpClient createHttpClient() {
        return HttpClients.createDefault();
    }
}
