/*
 * Tests ApiClient from inside its package. One test calls the private parseResponse by reflection
 * to see how ZT1 bodies fill ApiResponse. The others check, through ApiClient.get, which baseUrl
 * and transport remain after a key mismatch or a successful probe. Each test first resets the
 * static healthy and forcePinnedTls flags, because they persist between tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import stubs.ZtServer;

/* ZT1 parsing and probeServer's choice of transport. */
public class ApiClientTest {
    @Before
    public void fresh() {
        ApiClient.healthy = false;
        TlsConnector.forcePinnedTls = false;
    }

    /**
     * Always passes status 502, so any message built from the HTTP status reads 502.
     */
    static ApiResponse parse(String body) throws Exception {
        ApiResponse response = new ApiResponse();
        Method parse = ApiClient.class.getDeclaredMethod("parseResponse", ApiResponse.class, String.class, int.class);
        parse.setAccessible(true);
        parse.invoke(null, response, body, 502);
        return response;
    }

    @Test
    public void zt1Responses() throws Exception {
        // Lines stay escaped until splitFields, which splits at tabs (two tabs give an empty
        // field) and unescapes: backslash-n becomes a newline, a doubled backslash becomes one,
        // and backslash-t becomes t.
        ApiResponse ok = parse("ZT1 ok\nline\\none\t\tb\\\\c\\t\n\nlast\n");
        assertTrue(ok.ok);
        assertArrayEquals(new String[] {"line\\none\t\tb\\\\c\\t", "", "last"}, ok.lines);
        assertArrayEquals(new String[] {"line\none", "", "b\\ct"}, ApiClient.splitFields(ok.lines[0]));
        assertTrue(parse("ZT1 wait\n").waiting && !parse("ZT1 wait\n").ok);
        // The kind is trimmed, so "auth " gives "auth". Without a second line, as in "ZT1 err
        // big", the message is "Error.".
        ApiResponse auth = parse("ZT1 err auth \nPair this phone again.\n");
        assertEquals("auth", auth.errorKind);
        assertEquals("Pair this phone again.", auth.errorMessage);
        assertEquals("Error.", parse("ZT1 err big").errorMessage);
        ApiResponse other = parse("<html>Bad gateway</html>");
        assertFalse(other.ok);
        assertEquals("net", other.errorKind);
        assertEquals("Unexpected server response (HTTP 502).", other.errorMessage);
    }

    @Test
    public void noFallbackAfterKeyMismatch() throws Exception {
        ZtServer server = new ZtServer("src/test/resources/other-key.p12", "stubs/chats.txt");
        server.start();
        try {
            ApiClient.baseUrl = "https://m.service.example:9543";
            ApiResponse response = ApiClient.get("/health");
            assertTrue(response.keyMismatch);
            assertEquals("https://m.service.example:9543", ApiClient.baseUrl);
            assertTrue(server.plainRequests.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void lastProbeGoesOverPinnedTls() throws Exception {
        // Nothing listens on 9544, and answer serves TLS on 9543. The asserts require get to
        // settle on the http baseUrl with forcePinnedTls set, which TlsConnector.open sends to
        // https on port 9543.
        ApiClient.baseUrl = "https://m.service.example:9544";
        try (AutoCloseable server = HttpRulesTest.answer(true, "HTTP/1.1 200 OK\r\nContent-Length: 7\r\n\r\nZT1 ok\n")) {
            assertTrue(ApiClient.get("/health").ok);
        }
        assertEquals("http://m.service.example", ApiClient.baseUrl);
        assertTrue(TlsConnector.forcePinnedTls && TlsConnector.isPinnedTls());
    }
}
