/*
 * Flags the connection as timed out, then closes its socket and streams.
 */
package unnamed;

class TlsTimeoutTask implements Runnable {
	final TlsHttpConnection connection;

	TlsTimeoutTask(TlsHttpConnection connection) {
		this.connection = connection;
	}

	public void run() {
		TlsHttpConnection.setTimedOut(this.connection, true);
		this.connection.close();
	}
}
