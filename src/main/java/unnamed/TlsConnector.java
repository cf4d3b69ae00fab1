package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/* Opens the app's HTTP connections: https over the built-in pinned TLS, http over a plain socket. */
public final class TlsConnector {
    /* per-installation random seed, added to the jar at each download. */
    static final String SEED_RESOURCE = "/tls-seed.bin";

    /* while set, http URLs of the server go over the pinned TLS on port 9543. */
    static volatile boolean forcePinnedTls;

    public static HttpConnection open(String url) throws IOException {
        String http = "http://m.service.example";
        if (forcePinnedTls && url.startsWith(http + "/")) {
            return new TlsHttpConnection(new StringBuffer("https://m.service.example:9543")
                    .append(url.substring(http.length())).toString());
        }
        if (url.startsWith("https://")) {
            return new TlsHttpConnection(url);
        }
        // Any URL that is neither rewritten nor https goes over the plain socket.
        return new PlainHttpConnection(url);
    }

    /* do requests go over the built-in pinned TLS? */
    static boolean isPinnedTls() {
        return forcePinnedTls || (ApiClient.baseUrl != null && ApiClient.baseUrl.startsWith("https://"));
    }

    public static boolean hasRandomSeed() {
        InputStream seed = TlsConnector.class.getResourceAsStream(SEED_RESOURCE);
        if (seed == null) {
            return false;
        }
        // Only whether the resource exists matters; a failed close does not change the answer.
        try { seed.close(); } catch (IOException ignored) {}
        return true;
    }
}
