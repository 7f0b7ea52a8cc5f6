/*
 * Rebuilds each outgoing OkHttp request with fixed JSON Content-Type, tenant and Type headers and
 * passes it down the chain. addHeader appends, so a header the caller already set stays beside the
 * added one.
 */
package com.fy.test.tools.qg;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppRequestInterceptor implements Interceptor {

    private static final Logger LOG = LoggerFactory.getLogger(AppRequestInterceptor.class);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request()
                .newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("tenant", "QGSIT")
                .addHeader("Type", "APP");

        Request request = builder.build();
        // The request line and full header list are written only when the logger has debug
        // enabled.
        if (LOG.isDebugEnabled()){
            LOG.info("request: {}", request.toString());
            LOG.info("header: {}", request.headers().toString());
        }
        return chain.proceed(request);
    }
}
