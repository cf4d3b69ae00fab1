/*
 * Forwards request-body bytes to the connection's TLS output, fetched through getOutput on every
 * write; close only flushes, leaving the connection open for the response.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class TlsBodyStream extends OutputStream {
	final TlsHttpConnection connection;

	TlsBodyStream(TlsHttpConnection connection) {
		this.connection = connection;
	}

	public void write(int value) throws IOException {
		TlsHttpConnection.getOutput(this.connection).write(value);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		TlsHttpConnection.getOutput(this.connection).write(buffer, offset, length);
	}

	public void close() throws IOException {
		TlsHttpConnection.getOutput(this.connection).flush();
	}
}
