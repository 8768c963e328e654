/*
 * One-shot GET helpers that build a new DefaultHttpClient for each call, with the same timeouts as
 * HttpClient. They accept only status 200 and return the body either as a raw stream or as a
 * decoded string. There is no conditional request here. getResponse returns null when there is no
 * entity, and text without a declared charset is decoded with the platform default charset.
 */
package com.pellelia.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtils {

	private static final int SOCKET_BUFFER_SIZE = 8192;

	public static final int CONNECTION_TIMEOUT = 15000;

	public static final int SOCKET_TIMEOUT = 30000;

	/**
	 * The caller owns the returned stream and must close it. It is null when the response has no
	 * entity.
	 */
	public static final InputStream getInputStream(final String url) throws IOException {
		InputStream stream = null;
		HttpEntity entity = getEntity(url);
		if (entity != null) {
			try {
				stream = entity.getContent();
			} catch (IOException ex) {
				entity.consumeContent();
				throw ex;
			}
		}
		return stream;
	}

	/**
	 * Get response as string.
	 * 
	 * @return The response or null if the response was empty.
	 */
	public static final String getResponse(final String url) throws IOException {
		// The entity is consumed in the finally block whether or not decoding succeeds.
		String response = null;
		HttpEntity entity = getEntity(url);
		if (entity != null) {
			try {
				response = getResponse(entity);
			} finally {
				entity.consumeContent();
			}
		}
		return response;
	}

	private static final String getResponse(HttpEntity entity) throws IOException {
		int length = (int) entity.getContentLength();
		// A missing or zero Content-Length falls back to a 4096-char buffer. The loop still reads
		// to end of stream, so longer bodies are not cut off.
		if (length <= 0) {
			// We have no idea how long the content is, let's use a large buffer
			// to cover majority of web pages.
			length = 4096;
		}
		String charset = getCharset(entity);
		InputStreamReader reader;
		// A charset name the runtime does not support makes the InputStreamReader constructor
		// throw, and that exception reaches the caller. There is no UTF-8 fallback here.
		if (charset != null) {
			reader = new InputStreamReader(entity.getContent(), charset);
		} else {
			reader = new InputStreamReader(entity.getContent());
		}
		StringBuilder response = new StringBuilder(length);
		char[] buffer = new char[length];
		try {
			int read;
		    while ((read = reader.read(buffer, 0, length)) > 0) {
		    	response.append(buffer, 0, read);
		    }
		} finally {
			reader.close();
		}
		return response.toString();
	}

	private static final String getCharset(HttpEntity entity) {
		String charset = null;
		Header contentType = entity.getContentType();
		if (contentType != null) {
			for (String param : contentType.getValue().split("; ")) {
				if (param != null && param.toLowerCase(Locale.US).startsWith("charset=")) {
					charset = param.substring(8);
					break;
				}
			}
		}
		return charset;
	}

	/**
	 * On any status other than 200, this call's connection manager is shut down before the
	 * IOException is thrown. On 200, the entity is handed back for the caller to read.
	 */
	private static final HttpEntity getEntity(final String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return response.getEntity();
		} else {
			client.getConnectionManager().shutdown();
			throw new IOException("Invalid HTTP response: " + responseCode + " "
					+ response.getStatusLine().getReasonPhrase());
		}
	}
}
