/*
 * Performs a blocking GET on the URL that UrlBuilder builds and maps the JSON body onto the given
 * class with Gson, so callers run it off the main thread. Every failure ends in null rather than
 * an exception, and an opened connection is disconnected in finally.
 */
package com.ixbetra.du.data;

import com.google.gson.Gson;
import com.ixbetra.du.log.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs an API URL and reads its JSON reply into a model class.
 */
public class HttpClient {

	private static final Logger LOG = Logger.forClass(HttpClient.class);

	private final Gson gson = new Gson();

	/**
	 * Returns null on any I/O, status or JSON error.
	 */
	public <T> T request(UrlBuilder builder, Class<T> type) {
		String url = builder.toString();
		LOG.debug("request. url={}", url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 6 s to connect, 30 s to wait for data, as ImageUploader.
			conn.setConnectTimeout(6 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setUseCaches(false);
			// Any status other than 200 yields null, and the body is never read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOG.warn("request failed. status={}", conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			String json = IOUtils.toString(in, "UTF-8");
			in.close();
			LOG.debug("json={}", json);
			// fromJson also gives null for an empty body.
			return gson.fromJson(json, type);
		} catch (IOException e) {
			LOG.warn("request failed. err={}", e.toString());
		} catch (RuntimeException e) {
			// Gson's JsonParseException and a reply that is not an object of the type.
			LOG.warn("invalid json. err={}", e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
