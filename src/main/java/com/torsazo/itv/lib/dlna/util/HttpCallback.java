/*
 * Adapts an Apache HttpClient response to the two methods of HttpCallbackListener.
 */
package com.torsazo.itv.lib.dlna.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Response handler for HttpUtils: a 200 goes to onSucceed with the body as UTF-8 text, any other
 * status to onError with the status code and body.
 */
public class HttpCallback implements ResponseHandler<Object> {
	private HttpCallbackListener listener;

	public HttpCallback(HttpCallbackListener listener) {
		this.listener = listener;
	}

	@Override
	public Object handleResponse(HttpResponse response) throws IOException {
		// The body is read before the status is checked, so onError gets it too. A response with
		// no entity gives the empty string rather than null.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			listener.onSucceed(response.getAllHeaders(), body);
		} else {
			listener.onError(status, body);
		}
		// Always null: results reach the caller only through the listener, never as execute's
		// return value.
		return null;
	}
}
