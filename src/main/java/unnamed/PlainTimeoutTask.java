/*
 * Marks the connection as timed out and then closes it, so the constructor and sendRequest report
 * a timeout instead of carrying on.
 */
package unnamed;

class PlainTimeoutTask implements Runnable {
	final PlainHttpConnection connection;

	PlainTimeoutTask(PlainHttpConnection connection) {
		this.connection = connection;
	}

	public void run() {
		PlainHttpConnection.setTimedOut(this.connection, true);
		this.connection.close();
	}
}
