/*
 * Opens the socket to one fixed host on port 9543 and picks connection URL parameters by platform.
 * When isBlackBerry matches the microedition.platform name, it tries the Wi-Fi URL and then the
 * device-side URL. Other platforms try the bare URL first and fall back to the same two tries only
 * when the failure message contains "Invalid url parameter". When both fallbacks fail, one
 * IOException carries both causes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class SocketOpener {
	static StreamConnection open() throws IOException {
		String platform = null;

		try {
			// A SecurityException leaves platform null, which takes the non-matching branch.
			platform = System.getProperty("microedition.platform");
		} catch (SecurityException e) {
		}


		if (isBlackBerry(platform)) {
			try {
				return openSocket("socket://m.service.example:9543;deviceside=true;interface=wifi");
			} catch (IOException wifi) {
				try {
					return openSocket("socket://m.service.example:9543;deviceside=true");
				} catch (IOException deviceSide) {
					throw new IOException("BlackBerry Wi-Fi: " + wifi.toString() + "\nMobile data: " + deviceSide.toString());
				}
			}
		} else {
			try {
				return openSocket("socket://m.service.example:9543");
			} catch (IOException direct) {
				// platforms rejecting the plain URL are treated like BlackBerry devices
				String message = direct.getMessage();
				if (message != null && message.indexOf("Invalid url parameter") >= 0) {
					try {
						return openSocket("socket://m.service.example:9543;deviceside=true;interface=wifi");
					} catch (IOException wifi) {
						try {
							return openSocket("socket://m.service.example:9543;deviceside=true");
						} catch (IOException deviceSide) {
							throw new IOException("BlackBerry Wi-Fi: " + wifi.toString() + "\nMobile data: " + deviceSide.toString());
						}
					}
				} else {
					throw direct;
				}
			}
		}
	}

	private static StreamConnection openSocket(String url) throws IOException {
		return (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
	}

	/**
	 * Case-insensitive: matches names containing "blackberry", starting with "rim " or "rim/", or
	 * equal to "rim"; "rimx" does not match.
	 */
	static boolean isBlackBerry(String platform) {
		if (platform == null) {
			return false;
		} else {
			platform = platform.toLowerCase();
			return platform.indexOf("blackberry") >= 0 || platform.startsWith("rim ") || platform.startsWith("rim/") || platform.equals("rim");
		}
	}
}
