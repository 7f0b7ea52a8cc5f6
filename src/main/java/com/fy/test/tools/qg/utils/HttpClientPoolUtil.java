package com.fy.test.tools.qg.utils;

import com.fy.test.tools.qg.TestReporter;
import com.fy.test.tools.qg.model.TestReporrItem;
import com.fy.test.tools.qg.model.VUser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Every HTTP call of the virtual users goes through this one pooled client, and each call is timed
 * for the report.
 */
public class HttpClientPoolUtil {
    // many virtual users call the same gateway and game hosts at once
    private static final int MAX_CONNECTIONS = 1000;

    private static final CloseableHttpClient HTTP_CLIENT;

    private static volatile TestReporter testReporter;

    static {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        HTTP_CLIENT = HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    public static void setTestReporter(TestReporter reporter) {
        testReporter = reporter;
    }

    /**
     * POSTs params as the body (none when null) with the given headers and returns the response
     * text.
     */
    public static String execute(String url, String params, Map<String, String> headers, VUser vuser) {
        HttpPost post = new HttpPost(url);
        headers.forEach(post::setHeader);
        if (params != null) {
            post.setEntity(new StringEntity(params, StandardCharsets.UTF_8));
        }

        long start = System.nanoTime();
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(post)) {
            String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            double millis = (System.nanoTime() - start) / 1_000_000.0;
            if (testReporter != null) {
                TestReporrItem item = new TestReporrItem(vuser.getVuConfig(), millis, url, responseBody);
                item.setDes(vuser.getGameGroupConfig().getGameType().name());
                testReporter.add(item);
            }
            return responseBody;
        } catch (IOException e) {
            throw new UncheckedIOException("request to " + url + " failed", e);
        }
    }
}
