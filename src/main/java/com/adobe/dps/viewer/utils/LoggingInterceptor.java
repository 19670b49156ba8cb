/*
 * OkHttp interceptor that times each request and logs its URL, connection, headers and response to
 * PerformanceLogger. The start and end timestamps use the same URL-based key so they can be
 * paired, and the end entry adds the X-Cache header and status code.
 */
package com.adobe.dps.viewer.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        long t1 = System.nanoTime();

        PerformanceLogger.startTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url());
        PerformanceLogger.addNetworkLog("Sending request " + request.url() + " on " + chain.connection() + " "
                + request.headers() + "\n");
        Response response = chain.proceed(request);

        long t2 = System.nanoTime();

        PerformanceLogger.endTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url(), response.headers().get("X-Cache"), response.code());
        // Nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns becomes 2.5.
        PerformanceLogger.addNetworkLog("Received response for " + response.request().url() + " in "
                + (t2 - t1) / 1e6d + " " + response.headers() + "\n");

        return response;
    }
}
