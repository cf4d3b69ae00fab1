/*
 * Runs the same response-head cases through the plain and TLS connection paths, and the same chunk
 * cases through both chunk decoders, expecting identical messages. It also checks that
 * PinnedTlsClient refuses an altered RSA key. answer serves one canned reply per connection from a
 * loopback socket. fetch opens a TlsConnector connection to it and returns the body or the
 * IOException message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Function;

import javax.microedition.io.HttpConnection;

import org.bouncycastle.crypto.tls.TlsClientProtocol;
import org.junit.Test;

import stubs.ZtServer;

/* The response-head and chunk rules of both connection twins, and the pinned key's size. */
public class HttpRulesTest {
    /* Answers each connection with the same raw bytes: plain on port 80, or over TLS with the server's key on 9543. */
    static AutoCloseable answer(boolean tls, String response) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server = tls
                ? ZtServer.sslContext("stubs/server.p12").getServerSocketFactory().createServerSocket(9543, 1, loopback)
                : new ServerSocket(80, 1, loopback);
        Thread thread = new Thread(() -> {
            // Serves one connection at a time until the closer closes the socket; the pending
            // accept then throws, the exception is swallowed and the loop ends.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // Skips the request head up to \r\n\r\n. ends counts matched bytes, expecting
                    // \r at even counts and \n at odd ones, and any other byte resets it to 0.
                    for (int ends = 0; ends < 4; ) {
                        ends = in.read() == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
                    }
                    socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
                    socket.getOutputStream().flush();
                } catch (IOException closed) {
                }
            }
        });
        thread.start();
        // Closing the socket ends the accept loop, and join waits for the thread, so the port is
        // free before the next answer call.
        return () -> {
            server.close();
            thread.join();
        };
    }

    /* The body read through the connection, or the message of the error it gave. */
    static String fetch(boolean tls, String response) throws Exception {
        try (AutoCloseable server = answer(tls, response)) {
            // The https URL takes the TlsHttpConnection path and the http URL the
            // PlainHttpConnection path, unless forcePinnedTls is set.
            HttpConnection connection = TlsConnector.open(tls ? "https://m.service.example:9543/x" : "http://m.service.example/x");
            try {
                return new String(connection.openInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return e.getMessage();
            } finally {
                connection.close();
            }
        }
    }

    @Test
    public void responseHeadRules() throws Exception {
        // Seventeen headers of 1005 or 1006 bytes plus the status line make a head of about 17100
        // bytes, which both paths must refuse.
        StringBuilder large = new StringBuilder("HTTP/1.1 200 OK\r\n");
        for (int i = 0; i < 17; i++) {
            large.append("X-").append(i).append(": ").append("a".repeat(1000)).append("\r\n");
        }
        for (boolean tls : new boolean[] {false, true}) {
            // Each path must decode one 5-byte chunk and the zero chunk to hello. It must refuse
            // an HTTP/2 status line, a non-digit status, X-A and x-a as the same header, and
            // Content-Length together with chunked.
            assertEquals("hello", fetch(tls, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"));
            assertEquals("HTTP: invalid response", fetch(tls, "HTTP/2 200 OK\r\n\r\n"));
            assertEquals("HTTP: invalid status", fetch(tls, "HTTP/1.1 2x0 OK\r\n\r\n"));
            assertEquals("HTTP: header too large", fetch(tls, large + "\r\n"));
            assertEquals("HTTP: duplicate header", fetch(tls, "HTTP/1.1 200 OK\r\nX-A: 1\r\nx-a: 2\r\n\r\n"));
            assertEquals("HTTP: encoding not supported",
                    fetch(tls, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nTransfer-Encoding: chunked\r\n\r\nhello"));
        }
    }

    static String read(Function<InputStream, InputStream> decoder, String body) {
        try {
            return new String(decoder.apply(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)))
                    .readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void chunkRules() {
        for (Function<InputStream, InputStream> decoder : java.util.List.<Function<InputStream, InputStream>>of(
                ChunkedInputStream::new, TlsChunkedInputStream::new)) {
            // The extension after ';' does not change the data, and chunks of 5 and 6 bytes join
            // into 11.
            assertEquals("hello world", read(decoder, "5;name=value\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"));
            // Each decoder must refuse a non-CRLF byte after a chunk's data and a size with a
            // non-hex char. It must refuse size 0x100001 (1048577 bytes) as too large, data that
            // ends before its size as truncated, and a size line that never ends as incomplete.
            assertEquals("HTTP: missing chunk separator", read(decoder, "5\r\nhelloX\r\n0\r\n\r\n"));
            assertEquals("HTTP: invalid chunk size", read(decoder, "5z\r\nhello"));
            assertEquals("HTTP: chunk too large", read(decoder, "100001\r\n"));
            assertEquals("HTTP: truncated chunk", read(decoder, "5\r\nhel"));
            assertEquals("HTTP: incomplete chunk", read(decoder, "5"));
        }
    }

    @Test
    public void pinnedKeyMustHave2048Bits() throws Exception {
        byte[] pin = HttpRulesTest.class.getResourceAsStream("/server-cert.sha256").readAllBytes();
        byte[] shortKey = HttpRulesTest.class.getResourceAsStream("/server-rsa.bin").readAllBytes();
        // With its first byte cleared, the key no longer matches what PinnedTlsClient accepts, so
        // the handshake must stop with the RSA-key error and set rejected.
        shortKey[0] = 0;
        PinnedTlsClient client = new PinnedTlsClient(pin, shortKey);
        try (AutoCloseable server = answer(true, ""); Socket socket = new Socket("127.0.0.1", 9543)) {
            IOException e = assertThrows(IOException.class,
                    () -> new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom()).connect(client));
            assertEquals("TLS: unexpected RSA key", e.getMessage());
            assertTrue(client.rejected);
        }
    }
}
