/*
 * Downloads the bytes of one Glide URL through the OkHttp client and request builder of the
 * injected HttpUtils. Glide calls loadData, which opens the response and keeps both the body and
 * the stream in fields; cleanup later closes and clears them.
 */
package com.adobe.dps.viewer.glide;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Glide DataFetcher that downloads a url with the viewer's OkHttp client and DPS request headers.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

	@Inject HttpUtils _httpUtils;

	private final GlideUrl _url;
	private InputStream _stream = null;
	private ResponseBody _responseBody = null;

	public DpsOkHttpFetcher(final GlideUrl url) {
		_url = url;
		// Injection runs in the constructor, so _httpUtils is set before any call to loadData.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public InputStream loadData(final Priority priority) throws Exception {
		Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(_url.toStringUrl());
		// The GlideUrl's own headers are added on top of whatever the shared builder already sets.
		for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
			requestBuilder.addHeader(header.getKey(), header.getValue());
		}

		Response response = _httpUtils.getHttpClient().newCall(requestBuilder.build()).execute();
		// The body is kept before the status check, so a failed response still has its body closed
		// by cleanup.
		_responseBody = response.body();
		if (!response.isSuccessful()) {
			throw new IOException("Request failed with code: " + response.code());
		}

		// The stream is wrapped with the body's reported content length.
		_stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
		return _stream;
	}

	@Override
	public void cleanup() {
		// Each field is nulled after closing, so a second cleanup call does nothing.
		if (_stream != null) {
			try {
				_stream.close();
			} catch (IOException e) {
				// Nothing to do, not much can be done here
			}
			_stream = null;
		}
		if (_responseBody != null) {
			_responseBody.close();
			_responseBody = null;
		}
	}

	@Override
	public String getId() {
		// The URL's cache key serves as the id of this fetch.
		return _url.getCacheKey();
	}

	@Override
	public void cancel() {
	}
}
