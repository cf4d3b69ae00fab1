/*
 * Implements the MIDP HttpConnection interface over a raw socket to one fixed host on port 80. The
 * constructor opens the socket. sendRequest writes the request line and headers once, either when
 * a body stream is opened or when anything about the response is first asked for. readResponse
 * then flushes, parses the status and headers, and wraps chunked replies in a ChunkedInputStream.
 * requestSent and a zero responseCode make each step run once, and the setters fail after the
 * request has gone out; timedOut and close are shared with PlainTimeoutTask.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

final class PlainHttpConnection implements HttpConnection {
	private final String url;
	private final String path;
	/**
	 * Volatile because PlainTimeoutTask sets timedOut and calls close, which reads these fields,
	 * possibly from another thread.
	 */
	private volatile StreamConnection socket;
	private volatile InputStream socketIn;
	private volatile OutputStream socketOut;
	/**
	 * input starts as the raw socket stream and is replaced by a chunked decoder in readResponse;
	 * output stays the socket stream.
	 */
	private InputStream input;
	private OutputStream output;
	private final Hashtable requestHeaders = new Hashtable();
	private final Hashtable responseHeaders = new Hashtable();
	private final TimeoutWatchdog timer;
	private volatile boolean timedOut;
	private boolean requestSent;
	/**
	 * Zero means the response has not been parsed yet; readResponse works only while it is zero.
	 */
	private int responseCode;
	/**
	 * Stays -1 when the response has no Content-Length header.
	 */
	private long contentLength = -1L;
	private String method = "GET";

	PlainHttpConnection(String url) throws IOException {
		String prefix = "http://m.service.example";
		// The slash after the prefix is required, so a host name that merely starts with the same
		// text is refused; path keeps the rest, e.g. a URL ending in "/a?b=1" gives path "/a?b=1".
		if (!url.startsWith(prefix + "/")) {
			throw new IOException("TLS: address not allowed");
		}

		this.url = url;
		this.path = url.substring(prefix.length());
		this.timer = new TimeoutWatchdog(new PlainTimeoutTask(this));
		try {
			this.socket = (StreamConnection) Connector.open("socket://m.service.example:80", Connector.READ_WRITE, true);

			// the watchdog may have fired while the socket was opening
			if (this.timedOut) {
				this.socket.close();
				throw new IOException("TLS: timed out");
			}

			this.socketIn = this.socket.openInputStream();
			this.socketOut = this.socket.openOutputStream();
			this.input = this.socketIn;
			this.output = this.socketOut;
		} catch (IOException e) {
			// Any failure closes whatever was opened so far before rethrowing; close tolerates
			// null socket and streams.
			this.close();
			throw e;
		} catch (RuntimeException e) {
			this.close();
			throw e;
		}
	}

	/**
	 * Builds the request line, a Host header, Connection: close and the stored headers, and writes
	 * them without flushing; later calls only recheck the timeout. Header names go out lowercased,
	 * as setRequestProperty stored them, in Hashtable order.
	 */
	private void sendRequest() throws IOException {
		if (this.timedOut) {
			throw new IOException("TLS: timed out");
		} else if (!this.requestSent) {
			// Set before the write, so the setters refuse changes even if the write then fails.
			this.requestSent = true;
			StringBuffer request = new StringBuffer();
			request.append(this.method).append(' ').append(this.path).append(" HTTP/1.1\r\n")
					.append("Host: ").append("m.service.example").append("\r\n")
					.append("Connection: close\r\n");
			Enumeration headerNames = this.requestHeaders.keys();

			while (headerNames.hasMoreElements()) {
				String name = (String) headerNames.nextElement();
				request.append(name).append(": ").append(this.requestHeaders.get(name)).append("\r\n");
			}

			request.append("\r\n");
			this.output.write(AsciiEncoder.toBytes(request.toString()));
		}
	}

	/**
	 * Reads one response line, dropping CR and stopping at LF; fails on end of stream or once the
	 * line exceeds 1024 characters.
	 */
	private String readLine() throws IOException {
		StringBuffer line = new StringBuffer();

		while (line.length() <= 1024) {
			int value = this.input.read();
			if (value < 0) {
				throw new IOException("HTTP: incomplete response");
			}

			if (value == '\n') {
				return line.toString();
			}

			if (value != '\r') {
				line.append((char) value);
			}
		}

		throw new IOException("HTTP: line too long");
	}

	/**
	 * Does nothing once responseCode is set; otherwise sends the request if needed and parses the
	 * reply up to the first body byte.
	 */
	private void readResponse() throws IOException {
		if (this.responseCode == 0) {
			this.sendRequest();
			// Flushing pushes out the headers and any body written through PlainBodyStream before
			// the reply is awaited.
			this.output.flush();
			String statusLine = this.readLine();
			// The status line needs at least 12 characters so that characters 9 to 11 hold the
			// code: "HTTP/1.1 200 OK" yields 200.
			if ((!statusLine.startsWith("HTTP/1.1 ") && !statusLine.startsWith("HTTP/1.0 ")) || statusLine.length() < 12) {
				throw new IOException("HTTP: invalid response");
			}

			try {
				this.responseCode = Integer.parseInt(statusLine.substring(9, 12));
			} catch (NumberFormatException e) {
				throw new IOException("HTTP: invalid status");
			}

			// The header size counts the status line, then each line plus 2 for its CRLF: a
			// 15-character status line and one 17-character header make 34, and a total above
			// 16384 fails.
			int responseBytes = statusLine.length();

			String line;
			while (true) {
				line = this.readLine();
				responseBytes += line.length() + 2;
				if (responseBytes > 16384) {
					throw new IOException("HTTP: header too large");
				}

				if (line.length() == 0) {
					break;
				}

				// A colon at index 0 or no colon at all fails; names are lowercased, so lookups
				// ignore case.
				int separator = line.indexOf(':');
				if (separator <= 0) {
					throw new IOException("HTTP: invalid header");
				}

				String name = line.substring(0, separator).toLowerCase();
				// A repeated header name fails rather than being merged or overwritten.
				if (this.responseHeaders.get(name) != null) {
					throw new IOException("HTTP: duplicate header");
				}

				this.responseHeaders.put(name, line.substring(separator + 1).trim());
			}

			// line is reused here and stays non-null only when Content-Length was present, which
			// the Transfer-Encoding check below relies on.
			line = (String) this.responseHeaders.get("content-length");
			if (line != null) {
				try {
					this.contentLength = Long.parseLong(line);
				} catch (NumberFormatException e) {
					throw new IOException("HTTP: invalid size");
				}

				if (this.contentLength < 0L) {
					throw new IOException("HTTP: negative size");
				}
			}

			String transferEncoding = (String) this.responseHeaders.get("transfer-encoding");
			if (transferEncoding != null) {
				// Transfer-Encoding is accepted only as "chunked", in any case, and only without
				// Content-Length.
				if (line != null || !transferEncoding.toLowerCase().equals("chunked")) {
					throw new IOException("HTTP: encoding not supported");
				}

				this.input = new ChunkedInputStream(this.input);
			}

		}
	}

	/**
	 * Returns the stream positioned at the first body byte, because readResponse has consumed the
	 * headers.
	 */
	public InputStream openInputStream() throws IOException {
		this.readResponse();
		return this.input;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}

	/**
	 * Sends the headers first, so the body written through the returned stream follows them; from
	 * then on the method and headers are fixed.
	 */
	public OutputStream openOutputStream() throws IOException {
		this.sendRequest();
		return new PlainBodyStream(this);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.openOutputStream());
	}

	/**
	 * Cancels the watchdog and closes the socket and both streams, ignoring errors, so it can run
	 * more than once and on a partly built connection.
	 */
	public void close() {
		this.timer.cancel();
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
			}
		}

		if (this.socketIn != null) {
			try {
				this.socketIn.close();
			} catch (IOException e) {
			}
		}

		if (this.socketOut != null) {
			try {
				this.socketOut.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Accepts only GET and POST, and only before the request is sent.
	 */
	public void setRequestMethod(String method) throws IOException {
		if (!this.requestSent && (method.equals("GET") || method.equals("POST"))) {
			this.method = method;
		} else {
			throw new IOException("HTTP: method not allowed");
		}
	}

	/**
	 * CR and LF are refused in names and values so each header stays on its own line; names are
	 * stored lowercased, so setting one name in two cases keeps the last value.
	 */
	public void setRequestProperty(String key, String value) throws IOException {
		if (this.requestSent || key.indexOf('\r') >= 0 || key.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
			throw new IOException("HTTP: header not allowed");
		}

		this.requestHeaders.put(key.toLowerCase(), value);
	}

	public int getResponseCode() throws IOException {
		this.readResponse();
		return this.responseCode;
	}

	/**
	 * These getters read the header table without calling readResponse, so they return null until
	 * the response has been parsed.
	 */
	public String getType() {
		return (String) this.responseHeaders.get("content-type");
	}

	public String getEncoding() {
		return (String) this.responseHeaders.get("content-encoding");
	}

	/**
	 * Also -1 until readResponse has run.
	 */
	public long getLength() {
		return this.contentLength;
	}

	public String getURL() {
		return this.url;
	}

	public String getProtocol() {
		return "http";
	}

	public String getHost() {
		return "m.service.example";
	}

	public int getPort() {
		return 80;
	}

	/**
	 * For path "/a?b=1" this gives "/a" and getQuery gives "b=1"; without a '?', getQuery returns
	 * null.
	 */
	public String getFile() {
		int query = this.path.indexOf('?');
		return query < 0 ? this.path : this.path.substring(0, query);
	}

	public String getQuery() {
		int query = this.path.indexOf('?');
		return query < 0 ? null : this.path.substring(query + 1);
	}

	public String getRef() {
		return null;
	}

	public String getRequestMethod() {
		return this.method;
	}

	public String getRequestProperty(String key) {
		return (String) this.requestHeaders.get(key.toLowerCase());
	}

	/**
	 * The reason phrase of the status line is not kept.
	 */
	public String getResponseMessage() {
		return null;
	}

	public String getHeaderField(String name) throws IOException {
		this.readResponse();
		return (String) this.responseHeaders.get(name.toLowerCase());
	}

	/**
	 * A missing value and a non-integer value both give def.
	 */
	public int getHeaderFieldInt(String name, int def) throws IOException {
		String value = this.getHeaderField(name);
		try {
			return value == null ? def : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Indexes follow the Hashtable's enumeration order, not the order the server sent; an index
	 * that is negative or past the end gives null.
	 */
	public String getHeaderFieldKey(int index) throws IOException {
		this.readResponse();
		Enumeration names = this.responseHeaders.keys();
		for (int i = 0; names.hasMoreElements(); i++) {
			String name = (String) names.nextElement();
			if (i == index) {
				return name;
			}
		}

		return null;
	}

	public String getHeaderField(int index) throws IOException {
		String name = this.getHeaderFieldKey(index);
		return name == null ? null : (String) this.responseHeaders.get(name);
	}

	/**
	 * Dates are not parsed: each date is unknown.
	 */
	public long getHeaderFieldDate(String name, long def) {
		return def;
	}

	public long getExpiration() {
		return 0L;
	}

	public long getDate() {
		return 0L;
	}

	public long getLastModified() {
		return 0L;
	}

	/**
	 * Static accessors let PlainTimeoutTask and PlainBodyStream reach private state.
	 */
	static void setTimedOut(PlainHttpConnection connection, boolean timedOut) {
		connection.timedOut = timedOut;
	}

	static OutputStream getOutput(PlainHttpConnection connection) {
		return connection.output;
	}

}
