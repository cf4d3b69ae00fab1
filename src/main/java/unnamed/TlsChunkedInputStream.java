/*
 * Turns a chunked HTTP body from the decrypted TLS stream back into plain body bytes, returning -1
 * after the zero-size chunk. Before each read, readChunkHeader checks whether the current chunk is
 * exhausted. If so, it requires the empty separator line, parses the next hex size into remaining
 * and sets eof for size zero. Reads then never take more than remaining bytes. The three fields
 * carry that state between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class TlsChunkedInputStream extends InputStream {
	private final InputStream source;
	/**
	 * Zero at first, so the first read parses a chunk header.
	 */
	private int remaining;
	private boolean eof;
	private boolean firstChunk = true;

	TlsChunkedInputStream(InputStream source) {
		this.source = source;
	}

	/**
	 * Returns one line without its CR and LF; fails on end of stream or past 1024 characters.
	 */
	private String readChunkLine() throws IOException {
		StringBuffer line = new StringBuffer();

		while (line.length() <= 1024) {
			int value = this.source.read();
			if (value < 0) {
				throw new IOException("HTTP: incomplete chunk");
			}

			if (value == '\n') {
				return line.toString();
			}

			if (value != '\r') {
				line.append((char) value);
			}
		}

		throw new IOException("HTTP: invalid chunk");
	}

	private void readChunkHeader() throws IOException {
		if (!this.eof && this.remaining <= 0) {
			// every chunk after the first is preceded by the CRLF ending the previous one
			if (!this.firstChunk && this.readChunkLine().length() != 0) {
				throw new IOException("HTTP: missing chunk separator");
			}

			this.firstChunk = false;
			String line = this.readChunkLine();
			// Text after ';' is dropped, so "1a;x=y" gives size 26.
			int extension = line.indexOf(';');
			if (extension >= 0) {
				line = line.substring(0, extension);
			}

			try {
				this.remaining = Integer.parseInt(line.trim(), 16);
			} catch (NumberFormatException e) {
				throw new IOException("HTTP: invalid chunk size");
			}

			// Only 0 to 1048576 passes; a negative hex value such as "-5" parses but is rejected
			// here.
			if (this.remaining >= 0 && this.remaining <= 1048576) {
				if (this.remaining == 0) {
					this.eof = true;
				}

			} else {
				throw new IOException("HTTP: chunk too large");
			}
		}
	}

	public int read() throws IOException {
		this.readChunkHeader();
		if (this.eof) {
			return -1;
		} else {
			int value = this.source.read();
			if (value < 0) {
				throw new IOException("HTTP: truncated chunk");
			} else {
				--this.remaining;
				return value;
			}
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		} else {
			this.readChunkHeader();
			if (this.eof) {
				return -1;
			} else {
				// The cap stops a read at the chunk boundary: with 10 bytes left and length 100,
				// at most 10 bytes come back.
				int bytes = this.source.read(buffer, offset, Math.min(length, this.remaining));
				if (bytes < 0) {
					throw new IOException("HTTP: truncated chunk");
				} else {
					this.remaining -= bytes;
					return bytes;
				}
			}
		}
	}
}
