/*
 * Sends a request through each interceptor and checks the headers it leaves on the request, with
 * no server involved.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

class InterceptorTest {

    @Test
    void interceptorsAddTheAppAndFormHeaders() throws IOException {
        Headers app = headersSentThrough(new AppRequestInterceptor());
        assertEquals("application/json", app.get("Content-Type"));
        assertEquals("QGSIT", app.get("tenant"));
        assertEquals("APP", app.get("Type"));

        // The form interceptor adds Accept and a form Content-Type, plus the same tenant and Type
        // headers as the app one.
        Headers form = headersSentThrough(new QGRequestInterceptor());
        assertEquals("application/json", form.get("Accept"));
        assertEquals("application/x-www-form-urlencoded", form.get("Content-Type"));
        assertEquals("QGSIT", form.get("tenant"));
        assertEquals("APP", form.get("Type"));
    }

    /** the headers of the request that leaves the interceptor; the next one answers in place of a server */
    private static Headers headersSentThrough(Interceptor interceptor) throws IOException {
        AtomicReference<Request> sent = new AtomicReference<>();
        // The second interceptor records the request as the first one passed it on and answers 200
        // itself, so no network call is made.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(chain -> {
            sent.set(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build();
        }).build();
        // The address is never contacted; close releases the canned response.
        client.newCall(new Request.Builder().url("http://127.0.0.1:9/").build()).execute().close();
        return sent.get().headers();
    }
}
