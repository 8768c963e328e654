/*
 * Sends an HTTP GET through one shared, lazily created DefaultHttpClient and keeps the response so
 * callers can read it. A request can be conditional, with If-Modified-Since. Instances come only
 * from connect(), which throws IOException unless the status is 200 or 304. The body can then be
 * read as a stream, a reader or a whole string. The static client stays alive across instances
 * until shutdown() releases its connections and clears it, so the next connect() builds a fresh
 * one with the same timeouts.
 */
package com.pellelia.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClient {

	private static final int SOCKET_BUFFER_SIZE = 8192;

	public static final int CONNECTION_TIMEOUT = 15000;

	public static final int SOCKET_TIMEOUT = 30000;

	private final HttpResponse response;

	private final long lastModified;

	private static DefaultHttpClient client;

	/**
	 * Create an instance binded to a HTTP resource.
	 * 
	 * @param url
	 *            HTTP resource URL to open a connection.
	 */
	private HttpClient(final String url, final long lastModified) throws IOException {
		// The first instance creates and configures the client, and every later instance reuses it
		// until shutdown() sets it back to null.
		if (client == null) {
			client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		}
		HttpGet get = new HttpGet(url);
		// A negative value, such as the -1 passed by connect(url), sends an unconditional request;
		// otherwise the timestamp goes out in HTTP date format.
		if (lastModified >= 0) {
			get.setHeader("If-Modified-Since", DateUtils.formatDate(new Date(lastModified)));
		}
		response = client.execute(get);
		int responseCode = getResponseCode();
		// A 304 is accepted so the caller can check isModifiedSince(). Any other code aborts the
		// request to free the connection before throwing with the status code and reason phrase.
		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			this.lastModified = lastModified;
		} else {
			get.abort();
			throw new IOException("Invalid HTTP response: " + responseCode + " "
					+ response.getStatusLine().getReasonPhrase());
		}
	}

	public static HttpClient connect(final String url) throws IOException {
		return new HttpClient(url, -1);
	}

	public static HttpClient connect(final String url, final long lastModified) throws IOException {
		return new HttpClient(url, lastModified);
	}

	public static void shutdown() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	public int getResponseCode() {
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Returns the Last-Modified header as epoch milliseconds, or -1 when the header is absent or
	 * cannot be parsed; the parse error is swallowed.
	 */
	public long getLastModified() {
		long modifiedSince = -1;
		Header hLastModified = response.getFirstHeader("Last-Modified");
		if (hLastModified != null && hLastModified.getValue() != null) {
			try {
				modifiedSince = DateUtils.parseDate(hLastModified.getValue()).getTime();
			} catch (DateParseException e) {
			}
		}
		return modifiedSince;
	}

	/**
	 * True only when the server did not answer 304 and either gave no usable Last-Modified or gave
	 * one that differs from the value passed to connect. Example: connect with 1000 and a 200
	 * whose header parses to 1000 gives false, while the same 200 without the header gives true.
	 */
	public boolean isModifiedSince() {
		final long modifiedSince = getLastModified();
		return getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED
				&& (modifiedSince == -1 || modifiedSince != lastModified);
	}

	public final HttpEntity getEntity() throws IOException {
		return response.getEntity();
	}

	/**
	 * Get an input stream. The stream must be closed when the caller finished
	 * or data may be lost.
	 */
	public final InputStream getInputStream() throws IOException {
		// Returns null when the response has no entity. If opening the content fails, the entity
		// is consumed so the connection is released before the exception is rethrown.
		InputStream stream = null;
		HttpEntity entity = response.getEntity();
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
	 * Get an input stream reader. The stream must be closed when the caller
	 * finished or data may be lost.
	 */
	public final InputStreamReader getInputStreamReader() throws IOException {
		InputStreamReader reader = null;
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				reader = getInputStreamReader(entity);
			} catch (IOException ex) {
				entity.consumeContent();
				throw ex;
			}
		}
		return reader;
	}

	/**
	 * Takes the charset from the entity's Content-Type. If there is none, or the runtime does not
	 * support the named one, it decodes as UTF-8 instead of failing.
	 */
	public static final InputStreamReader getInputStreamReader(HttpEntity entity) throws IOException {
		InputStreamReader reader;
		// The content is taken once: a streamed entity may not hand it out a second time.
		InputStream content = entity.getContent();
		String charset = getCharset(entity);
		if (charset != null) {
			try {
				reader = new InputStreamReader(content, charset);
			} catch (UnsupportedEncodingException e) {
				reader = new InputStreamReader(content, "UTF-8");
			}
		} else {
			reader = new InputStreamReader(content, "UTF-8");
		}
		return reader;
	}

	/**
	 * Get response as string.
	 * 
	 * @return The response or empty string if the response was empty.
	 */
	public final String getResponse() throws IOException {
		// Returns an empty string when there is no entity. The finally block consumes the entity
		// even if reading throws.
		String response = "";
		HttpEntity entity = this.response.getEntity();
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
		// An unknown length comes back negative and becomes 8192. A known length sizes both the
		// builder and the read buffer. Reading stops once read() returns -1 at end of stream.
		int length = (int) entity.getContentLength();
		if (length <= 0) {
			length = 8192; // We have no idea, let's use a buffer large enough
		}
		InputStreamReader reader = getInputStreamReader(entity);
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

	/**
	 * Splits Content-Type on "; " and keeps whatever follows the first parameter that starts with
	 * charset=, in any case. Example: "text/html; Charset=ISO-8859-1" yields "ISO-8859-1".
	 */
	private static final String getCharset(HttpEntity entity) {
		String charset = null;
		Header contentType = entity.getContentType();
		if (contentType != null) {
			String values[] = contentType.getValue().split("; ");
			for (String param : values) {
				if (param != null && param.toLowerCase(Locale.US).startsWith("charset=")) {
					charset = param.substring(8);
					break;
				}
			}
		}
		return charset;
	}
}
