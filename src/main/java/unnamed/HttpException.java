/*
 * Checked exception type that adds nothing beyond an optional detail message.
 */
package unnamed;

public class HttpException extends Exception {
	public HttpException() {
	}

	public HttpException(String detailMessage) {
		super(detailMessage);
	}
}
