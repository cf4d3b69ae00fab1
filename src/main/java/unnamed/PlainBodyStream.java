/*
 * Forwards request-body bytes to the connection's output stream, fetched through getOutput on
 * every write; close only flushes that stream and leaves the socket open so the response can still
 * be read.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class PlainBodyStream extends OutputStream {
	final PlainHttpConnection connection;

	PlainBodyStream(PlainHttpConnection connection) {
		this.connection = connection;
	}

	public void write(int value) throws IOException {
		PlainHttpConnection.getOutput(this.connection).write(value);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		PlainHttpConnection.getOutput(this.connection).write(buffer, offset, length);
	}

	public void close() throws IOException {
		PlainHttpConnection.getOutput(this.connection).flush();
	}
}
