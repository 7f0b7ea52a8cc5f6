/*
 * Rebuilds each outgoing OkHttp request with headers for form-encoded bodies and JSON responses
 * plus fixed tenant and Type values, then passes it down the chain. addHeader appends, so any
 * header already set stays beside the added one.
 */
package com.fy.test.tools.qg;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 请求头
 *
 */
public class QGRequestInterceptor implements Interceptor {
    private static final Logger LOG = LoggerFactory.getLogger(QGRequestInterceptor.class);
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request()
                .newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("tenant", "QGSIT")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Type", "APP")
                .build();
        if (LOG.isDebugEnabled()){
            LOG.info("request: {}", request.toString());
            LOG.info("header: {}", request.headers().toString());
        }
        return chain.proceed(request);
    }
}
