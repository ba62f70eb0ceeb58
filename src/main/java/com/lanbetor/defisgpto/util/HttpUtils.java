package com.lanbetor.defisgpto.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client helpers.
 */
public class HttpUtils {

	/** Time allowed to open a connection, in milliseconds. */
	private static final int CONNECTION_TIMEOUT = 15000;

	/** Time allowed between two reads of a reply, in milliseconds. */
	private static final int SOCKET_TIMEOUT = 30000;

	/**
	 * @return a new client for http and https, with connection and read timeouts
	 */
	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
