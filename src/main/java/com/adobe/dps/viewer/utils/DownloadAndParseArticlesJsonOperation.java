package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches articles.json over HTTP from a given host on the background executor, parses it into
 * article descriptors, and blocks the caller until the work ends.
 */
public class DownloadAndParseArticlesJsonOperation {
    @Inject HttpUtils _httpUtils;
    @Inject ArticlesJsonParser _articlesJsonParser;
    @Inject BackgroundExecutor _executor;
    private ArrayList<ArticleDescriptor> _articleDescriptors;

    public ArrayList<ArticleDescriptor> execute(final String server) {
        // The latch, counted down once, makes execute block until the background task finishes,
        // whether it succeeds or fails.
        final CountDownLatch _latch = new CountDownLatch(1);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // The server string is used as host, or host and port, under plain http.
                String articlesJsonUrl = "http://" + server + "/articles.json";
                try {

                    Request request = _httpUtils.createRequestBuilder().url(articlesJsonUrl).build();
                    Response response = _httpUtils.getHttpClient().newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    try {
                        if (response.isSuccessful()) {
                            // Only a successful response is parsed. Otherwise the field keeps its
                            // value, which is null on a fresh instance.
                            _articleDescriptors = _articlesJsonParser.parse(responseBody.byteStream());
                        }
                    } finally {
                        if (responseBody!=null) responseBody.close();
                    }

                } catch (IOException e) {
                } finally {
                    // Counting down in finally releases the waiting caller even when the request
                    // throws.
                    _latch.countDown();
                }
            }
        });
        try {
            _latch.await();
        } catch (InterruptedException e) {
        }
        // Null when nothing was parsed.
        return _articleDescriptors;
    }
}
