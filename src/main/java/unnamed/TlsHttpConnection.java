/*
 * Implements the MIDP HttpConnection interface over TLS to one fixed host on port 9543. The
 * constructor loads a certificate fingerprint and a public key from bundled resources and opens
 * the socket through SocketOpener. It then runs the Bouncy Castle handshake with a PinnedTlsClient
 * built from those bytes, after which input and output are the protocol's application streams. The
 * request and response flow matches PlainHttpConnection: sendRequest writes the headers once, and
 * readResponse flushes, parses the reply and wraps chunked bodies in a TlsChunkedInputStream.
 * timedOut and close are shared with TlsTimeoutTask.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.tls.TlsClientProtocol;

final class TlsHttpConnection implements HttpConnection {
	private final String url;
	private final String path;
	/**
	 * Volatile because TlsTimeoutTask sets timedOut and calls close, which reads these fields,
	 * possibly from another thread.
	 */
	private volatile StreamConnection socket;
	private volatile InputStream socketIn;
	private volatile OutputStream socketOut;
	/**
	 * Carries the handshake and the encryption over the raw socket streams.
	 */
	private TlsClientProtocol tls;
	/**
	 * Starts as the TLS input stream and may be wrapped by a chunked decoder in readResponse.
	 */
	private InputStream input;
	private OutputStream output;
	private final Hashtable requestHeaders = new Hashtable();
	private final Hashtable responseHeaders = new Hashtable();
	private final TimeoutWatchdog timer;
	private volatile boolean timedOut;
	private boolean requestSent;
	/**
	 * Zero until the status line is parsed; readResponse does its work only while it is zero.
	 */
	private int responseCode;
	/**
	 * Stays -1 when the response carries no Content-Length.
	 */
	private long contentLength = -1L;
	private String method = "GET";

	TlsHttpConnection(String url) throws IOException {
		String prefix = "https://m.service.example:9543";
		// The prefix includes the port, and the slash after it is required; path keeps the rest,
		// e.g. a URL ending in "/a?b=1" gives "/a?b=1".
		if (!url.startsWith(prefix + "/")) {
			throw new IOException("TLS: address not allowed");
		}

		this.url = url;
		this.path = url.substring(prefix.length());
		this.timer = new TimeoutWatchdog(new TlsTimeoutTask(this));
		try {
			// Both resources are read before any network work, so a missing or wrongly sized
			// resource fails without opening a socket.
			byte[] certificateFingerprint = this.loadEmbeddedKey("/server-cert.sha256", 32);
			byte[] publicKey = this.loadEmbeddedKey("/server-rsa.bin", 256);
			SecureRandom random = TlsCryptoFactory.createRandom();
			this.socket = SocketOpener.open();

			// the watchdog may have fired while the socket was opening
			if (this.timedOut) {
				this.socket.close();
				throw new IOException("TLS: timed out");
			}

			this.socketIn = this.socket.openInputStream();
			this.socketOut = this.socket.openOutputStream();
			// The handshake runs over the raw socket streams; after connect returns, all HTTP
			// traffic goes through the protocol's own streams.
			this.tls = new TlsClientProtocol(this.socketIn, this.socketOut, random);
			PinnedTlsClient client = new PinnedTlsClient(certificateFingerprint, publicKey);

			try {
				this.tls.connect(client);
			} catch (IOException e) {
				// When PinnedTlsClient has set rejected, the handshake failure is reported as a
				// key mismatch instead of the library's own error.
				if (client.rejected) {
					throw new IOException("TLS: server key does not match");
				}

				throw e;
			}

			this.input = this.tls.getInputStream();
			this.output = this.tls.getOutputStream();
		} catch (IOException e) {
			this.close();
			throw e;
		} catch (RuntimeException e) {
			this.close();
			throw e;
		}
	}

	/**
	 * The resource must hold exactly size bytes: a shorter one fails as incomplete and a longer
	 * one as invalid; once the resource is found, its stream is closed on every path.
	 */
	private byte[] loadEmbeddedKey(String resource, int size) throws IOException {
		byte[] key = new byte[size];
		InputStream input = this.getClass().getResourceAsStream(resource);
		if (input == null) {
			throw new IOException("TLS: missing embedded key");
		}

		try {
			int totalRead = 0;

			// read may return fewer bytes than asked, so the loop keeps filling from totalRead.
			while (totalRead < size) {
				int read = input.read(key, totalRead, size - totalRead);
				if (read < 0) {
					throw new IOException("TLS: incomplete embedded key");
				}

				totalRead += read;
			}

			// One extra byte past size is enough to reject the resource.
			if (input.read() != -1) {
				throw new IOException("TLS: invalid embedded key");
			}

			return key;
		} finally {
			input.close();
		}
	}

	/**
	 * Writes the request line, Host with the port, Connection: close and the stored headers once,
	 * without flushing; a timeout reported by TlsTimeoutTask makes every later call fail.
	 */
	private void sendRequest() throws IOException {
		if (this.timedOut) {
			throw new IOException("TLS: timed out");
		} else if (!this.requestSent) {
			this.requestSent = true;
			StringBuffer request = new StringBuffer();
			request.append(this.method).append(' ').append(this.path).append(" HTTP/1.1\r\n")
					.append("Host: ").append("m.service.example").append(":9543\r\n")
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
	 * Reads one decrypted response line, dropping CR and ending at LF; fails on end of stream or
	 * once the line exceeds 1024 characters.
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
	 * Runs once: sends the request if needed, flushes it and any body through the TLS stream, then
	 * parses the reply up to the first body byte.
	 */
	private void readResponse() throws IOException {
		if (this.responseCode == 0) {
			this.sendRequest();
			this.output.flush();
			String statusLine = this.readLine();
			// At least 12 characters are needed so characters 9 to 11 exist: "HTTP/1.0 404 Not
			// Found" yields 404.
			if ((!statusLine.startsWith("HTTP/1.1 ") && !statusLine.startsWith("HTTP/1.0 ")) || statusLine.length() < 12) {
				throw new IOException("HTTP: invalid response");
			}

			try {
				this.responseCode = Integer.parseInt(statusLine.substring(9, 12));
			} catch (NumberFormatException e) {
				throw new IOException("HTTP: invalid status");
			}

			// The count starts at the status line length and adds each line plus 2 for CRLF; a
			// total above 16384 fails.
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

				// Names are lowercased for case-insensitive lookup, and a repeated name fails
				// rather than being overwritten.
				int separator = line.indexOf(':');
				if (separator <= 0) {
					throw new IOException("HTTP: invalid header");
				}

				String name = line.substring(0, separator).toLowerCase();
				if (this.responseHeaders.get(name) != null) {
					throw new IOException("HTTP: duplicate header");
				}

				this.responseHeaders.put(name, line.substring(separator + 1).trim());
			}

			// line is reused and stays non-null only when Content-Length was sent; the
			// Transfer-Encoding check depends on that.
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
				// Only "chunked", compared ignoring case, is accepted, and never together with
				// Content-Length.
				if (line != null || !transferEncoding.toLowerCase().equals("chunked")) {
					throw new IOException("HTTP: encoding not supported");
				}

				this.input = new TlsChunkedInputStream(this.input);
			}

		}
	}

	/**
	 * Returns the body stream with the headers already consumed.
	 */
	public InputStream openInputStream() throws IOException {
		this.readResponse();
		return this.input;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}

	/**
	 * Sends the headers first so the body follows them; method and headers cannot change
	 * afterwards.
	 */
	public OutputStream openOutputStream() throws IOException {
		this.sendRequest();
		return new TlsBodyStream(this);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.openOutputStream());
	}

	/**
	 * Cancels the watchdog and closes the socket and both socket streams, ignoring errors, so
	 * repeated or partial closes are harmless.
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
	 * Only GET or POST, and only before the request is sent.
	 */
	public void setRequestMethod(String method) throws IOException {
		if (!this.requestSent && (method.equals("GET") || method.equals("POST"))) {
			this.method = method;
		} else {
			throw new IOException("HTTP: method not allowed");
		}
	}

	/**
	 * CR or LF in a name or value fails; names are stored lowercased, so the last of two
	 * differently cased names wins.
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
	 * Reads the table without triggering readResponse, so it returns null before the response is
	 * parsed.
	 */
	public String getType() {
		return (String) this.responseHeaders.get("content-type");
	}

	public String getEncoding() {
		return (String) this.responseHeaders.get("content-encoding");
	}

	/**
	 * -1 until readResponse has run or when Content-Length was absent.
	 */
	public long getLength() {
		return this.contentLength;
	}

	public String getURL() {
		return this.url;
	}

	public String getProtocol() {
		return "https";
	}

	public String getHost() {
		return "m.service.example";
	}

	public int getPort() {
		return 9543;
	}

	/**
	 * For path "/a?b=1" this gives "/a", and getQuery gives "b=1", or null without '?'.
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
	 * def is returned both for a missing header and for a non-integer value.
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
	 * Positions follow the Hashtable's enumeration order, not the server's order; out-of-range
	 * indexes give null.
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
	 * Static accessors give TlsTimeoutTask and TlsBodyStream access to private state.
	 */
	static void setTimedOut(TlsHttpConnection connection, boolean timedOut) {
		connection.timedOut = timedOut;
	}

	static OutputStream getOutput(TlsHttpConnection connection) {
		return connection.output;
	}

}
