/*
 * Sends HTTP requests to the server and turns each reply into an ApiResponse, either as lines of
 * the ZT1 text protocol or as raw image or audio bytes. get and post go through request and
 * sendRequest. sendRequest first calls probeServer, which checks /health and may switch baseUrl to
 * a plain-HTTP address or turn on TlsConnector's pinned mode. It then calls doRequest, which sends
 * the request and reads the reply. The static fields baseUrl, token, healthy and sslFailed are
 * shared by every call, so a failure in one request changes how the next one connects.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/* HTTP client for the server's ZT1 text protocol. */

public final class ApiClient {
    /* base URL of the server. */
    public static String baseUrl;

    /* bearer token, sent with every request except /health. */
    public static String token;

    /* User-Agent sent with every request. */
    public static String userAgent = "Lockstep";

    /* true if the last request failed in a way that looks like TLS while a
     * plain-HTTP base URL is available. Cleared at the start of each request. */
    public static volatile boolean sslFailed;

    /* bytes of the request body written so far. */
    static volatile long bytesSent;

    /* is baseUrl a plain http:// URL? */
    static boolean usesHttp() {
        return baseUrl != null && baseUrl.startsWith("http://");
    }

    /* plain-HTTP base URL for the known HTTPS ports, else null. */
    public static String toHttpBaseUrl() {
        // With no base URL there is no fallback, so markTlsFailure never sets sslFailed and
        // probeServer returns the first failed probe.
        if (baseUrl == null) {
            return null;
        }
        String host = "m.service.example";
        String https9543 = new StringBuffer("https://").append(host).append(":9543").toString();
        String https9544 = new StringBuffer("https://").append(host).append(":9544").toString();
        String https9545 = new StringBuffer("https://").append(host).append(":9545").toString();
        if (baseUrl.equals(https9543) || baseUrl.equals(https9544) || baseUrl.equals(https9545)) {
            return new StringBuffer("http://").append(host).toString();
        }
        return null;
    }

    /* Switches to the plain-HTTP base URL after a TLS failure. */
    public static void useHttpBaseUrl() {
        // doRequest clears sslFailed at the start of every request, so this has effect only if it
        // is called after the failing request and before the next one.
        String fallback = toHttpBaseUrl();
        if (sslFailed && fallback != null) {
            baseUrl = fallback;
            sslFailed = false;
        }
    }

    /* Sets sslFailed when the error looks like a TLS failure and a
       plain-HTTP base URL exists. */
    static void markTlsFailure(IOException e) {
        // The message is lowercased, so the checks below ignore case. toString includes the
        // exception's class name, so a class name containing "SSL" matches even when the message
        // is empty.
        String msg = e.toString().toLowerCase();
        // Only a connection made to one of the known HTTPS base URLs can be marked.
        if (toHttpBaseUrl() != null
                && (msg.indexOf("certificate") >= 0 || msg.indexOf("handshake") >= 0
                || msg.indexOf("https.protocol") >= 0 || msg.indexOf("protocol.https") >= 0
                || msg.indexOf("ssl") >= 0 || isTlsAlert(msg))) {
            sslFailed = true;
        }
    }

    /**
     * Spaces, tabs and line breaks are removed first, so "Alert (2, 40)" also matches, because
     * lowercasing and compacting turn it into "alert(2,40)".
     */
    private static boolean isTlsAlert(String msg) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                sb.append(c);
            }
        }
        String compact = sb.toString();
        return compact.indexOf("alert(2,40)") >= 0
                || compact.indexOf("alert(2,70)") >= 0
                || compact.indexOf("alert(2,71)") >= 0;
    }

    public static ApiResponse get(String path) {
        // A null body makes doRequest send a GET with no Content-Type or Content-Length.
        return request("GET", path, null);
    }

    /* POST with a text body; null is sent as an empty body. */
    public static ApiResponse post(String path, String body) {
        // An empty string is not null, so the request stays a POST with Content-Length 0.
        return request("POST", path, body == null ? "" : body);
    }

    private static ApiResponse request(String method, String path, String body) {
        byte[] bytes = null;
        if (body != null) {
            bytes = AsciiEncoder.encode(body);
        }
        // Every text request uses this content type, with no extra bytes and no stream, and it
        // passes through the health probe.
        return sendRequest(method, path, "text/plain; charset=utf-8", bytes, null, null, 0L);
    }

    /* true once /health answered ok; cleared after a network error. */
    static boolean healthy;

    /* Checks /health before a request. If HTTPS fails, tries the plain-HTTP
     * base URL, then once more with TlsConnector's pinned mode on. Returns null
     * when the server is reachable, else the failed response. */
    private static synchronized ApiResponse probeServer() {
        // The probe runs only for the first request and after a request ended in a "net" or "cert"
        // error.
        if (healthy) {
            return null;
        }
        // Saved so the base URL can be put back if the fallback also fails.
        String original = baseUrl;
        String fallback = toHttpBaseUrl();
        // doRequest sends no Authorization header for /health, so the probe works before a token
        // exists.
        ApiResponse probe = doRequest("GET", "/health", "text/plain", null, null, null, 0L);
        if (probe.ok) {
            healthy = true;
            return null;
        }
        // Stop here when there is no plain-HTTP alternative, when the pinned key was rejected, or
        // when the error is not "net" or "cert". For example, a reply of "ZT1 err busy" is
        // returned unchanged.
        if (fallback == null || probe.keyMismatch
                || !(probe.errorKind.equals("net") || probe.errorKind.equals("cert"))) {
            return probe;
        }
        // If this probe succeeds, the plain-HTTP URL stays in baseUrl for every later request.
        baseUrl = fallback;
        if (doRequest("GET", "/health", "text/plain", null, null, null, 0L).ok) {
            healthy = true;
            return null;
        }
        // Third attempt, still on the fallback URL, with pinned mode on. If it succeeds, both the
        // flag and the fallback URL stay set.
        TlsConnector.forcePinnedTls = true;
        probe = doRequest("GET", "/health", "text/plain", null, null, null, 0L);
        if (probe.ok) {
            healthy = true;
            return null;
        }
        // If all attempts fail, the flag and URL are put back, so the next probe starts again from
        // the original HTTPS address.
        TlsConnector.forcePinnedTls = false;
        baseUrl = original;
        return probe;
    }

    private static ApiResponse sendRequest(
            String method, String path, String contentType, byte[] body, byte[] extra,
            InputStream source, long length) {
        // probeServer is synchronized, so concurrent requests wait for a single probe and then see
        // healthy already set.
        ApiResponse startupFailure = probeServer();
        if (startupFailure != null) {
            return startupFailure;
        }
        ApiResponse response = doRequest(method, path, contentType, body, extra, source, length);
        // Errors the server reported with other kinds leave healthy set. Only transport-level
        // kinds force a new probe.
        if (response.errorKind.equals("net") || response.errorKind.equals("cert")) {
            healthy = false;
        }
        return response;
    }

    /**
     * Performs one HTTP request and reads either a ZT1 text response or a
     * media body.
     */
    private static ApiResponse doRequest(String method, String path, String contentType,
            byte[] body, byte[] extra, InputStream source, long length) {
        ApiResponse response = new ApiResponse();
        // The flag is cleared here, so after this call it describes only this request. The probe
        // requests inside probeServer reset it too.
        ApiClient.sslFailed = false;
        HttpConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // path is appended as is, e.g. baseUrl + "/health", so it must start with the
            // separator.
            http = TlsConnector.open(new StringBuffer(String.valueOf(baseUrl)).append(path).toString());
            // Whenever there is no body, the request is sent as GET, whatever method the caller
            // passed.
            http.setRequestMethod(body == null ? "GET" : method);
            if (ApiClient.usesHttp()) {
                http.setRequestProperty("X-ZT-HTTP-Consent", "1");
            }
            http.setRequestProperty("User-Agent", userAgent);
            /* server messages are requested in English */
            http.setRequestProperty("Accept-Language", "en");
            // The token is left off for /health, matching the probe, which must work without
            // credentials.
            if (token != null && !path.equals("/health")) {
                http.setRequestProperty("Authorization", new StringBuffer("Bearer ").append(token).toString());
            }

            if (body != null) {
                // The length covers the fixed body plus either the extra array or the stated
                // stream length. Example: a 20-byte body plus a 10000-byte extra array gives
                // 10020. The stream must therefore supply all of length.
                long n = (body.length
                        + (extra != null ? extra.length : source != null ? length : 0L));
                http.setRequestProperty("Content-Type", contentType);
                http.setRequestProperty("Content-Length", String.valueOf(n));
                // bytesSent is volatile, so another thread reading it sees the running count. It
                // is reset before each upload.
                bytesSent = 0;
                out = http.openOutputStream();
                out.write(body);
                bytesSent = body.length;

                /* extra bytes go out in 4 KB chunks; a stream is copied up to length bytes. */
                if (extra != null) {
                    // Example: 10000 extra bytes are written as 4096, 4096 and 1808, and bytesSent
                    // grows after each write.
                    for (int i = 0; i < extra.length; i += 4096) {
                        int chunk = Math.min(4096, extra.length - i);
                        out.write(extra, i, chunk);
                        bytesSent += chunk;
                    }
                } else if (source != null) {
                    byte[] chunk = new byte[4096];
                    long remaining = length;
                    while (remaining > 0L) {
                        // The read size is at most 4096, so the cast to int cannot overflow even
                        // for a long length.
                        int read = source.read(chunk, 0, (int) Math.min(chunk.length, remaining));
                        if (read < 0) {
                            // A stream shorter than length ends here. The IOException is caught
                            // below and reported as a "net" error.
                            throw new IOException("file ended early");
                        }
                        out.write(chunk, 0, read);
                        remaining -= read;
                        bytesSent += read;
                    }
                }
                // The output is closed before reading the response and then set to null, so
                // closeQuietly does not close it a second time.
                out.close();
                out = null;
            }

            int status = http.getResponseCode();
            String ctype = http.getType();
            boolean isImage = ctype != null && ctype.startsWith("image/");
            boolean isAudio = ctype != null && ctype.startsWith("audio/");

            // The most bytes that will be read: 98304 for images, 327680 for audio and 32768 for
            // everything else.
            int capacity = isImage ? 98304 : isAudio ? 327680 : 32768;
            long declared = http.getLength();
            // Only media is refused early when the declared length is over the limit. For text, at
            // most capacity bytes are read and the rest is left unread.
            if (isImage && declared > capacity) {
                response.errorKind = "big";
                response.errorMessage =
                        new StringBuffer("The phone could not open this photo. (image > ")
                        .append(capacity).append("B)").toString();
                return response;
            }
            if (isAudio && declared > capacity) {
                response.errorKind = "big";
                response.errorMessage = "Audio too large for this phone.";
                return response;
            }
            // A known, smaller length shrinks the buffer. Example: a declared 1200 bytes gives a
            // 1200-byte buffer. A length of -1 (unknown) or 0 keeps the full limit.
            if (declared > 0 && declared < capacity) {
                capacity = (int) declared;
            }

            in = http.openInputStream();
            byte[] buffer = new byte[capacity];
            int count = 0;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends.
            while (count < capacity) {
                int n = in.read(buffer, count, capacity - count);
                if (n < 0) {
                    break;
                }
                count += n;
            }

            if (isImage || isAudio) {
                // A media type with a non-200 status is parsed as ZT1 text, so a server error line
                // still reaches the caller.
                if (status != HttpConnection.HTTP_OK) {
                    parseResponse(response, AsciiEncoder.decode(buffer, 0, count), status);
                    return response;
                }
                // Example: a declared 5000 bytes with only 4200 received gives "incomplete media
                // 4200/5000B".
                if (declared >= 0 && count != declared) {
                    response.errorKind = "net";
                    response.errorMessage =
                            new StringBuffer("Connection error: incomplete media ")
                            .append(count).append("/").append(declared).append("B").toString();
                    return response;
                }
                // With no declared length and a full buffer, one more byte is read. If it is not
                // end-of-stream, the media exceeds the limit.
                if (declared < 0 && count == capacity) {
                    if (in.read() != -1) {
                        response.errorKind = "big";
                        response.errorMessage =
                                new StringBuffer("Connection error: media > ")
                                .append(capacity).append("B").toString();
                        return response;
                    }
                }
                response.ok = true;
                // When the buffer fits exactly it is used as is. Otherwise it is trimmed to count
                // bytes.
                if (count == buffer.length) {
                    response.body = buffer;
                } else {
                    byte[] media = new byte[count];
                    System.arraycopy(buffer, 0, media, 0, count);
                    response.body = media;
                }
                return response;
            }

            // For text, the HTTP status is not checked here. The ZT1 status line decides the
            // outcome, and the status appears only in the fallback message.
            parseResponse(response, AsciiEncoder.decode(buffer, 0, count), status);
            return response;
        } catch (SecurityException e) {
            response.errorKind = "net";
            response.errorMessage = "Network access was denied to the app.";
            return response;
        } catch (IOException e) {
            // A key mismatch is flagged only in pinned mode, and only for the exact messages
            // thrown by PinnedTlsClient and PinnedKeyExchange. It skips TLS fallback marking and
            // makes probeServer return at once.
            response.keyMismatch = TlsConnector.isPinnedTls()
                    && ("TLS: server key does not match".equals(e.getMessage())
                    || "TLS: missing certificate".equals(e.getMessage())
                    || "TLS: unexpected RSA key".equals(e.getMessage()));
            if (!response.keyMismatch) {
                markTlsFailure(e);
            }
            response.errorKind = "net";
            String detail = e.getMessage();
            // A proxy activation failure gets its own advice. Every other I/O error shows the
            // class name and any detail in parentheses.
            if (detail != null && detail.indexOf("Proxy activate fail") >= 0) {
                response.errorMessage = "The phone could not open the internet connection. "
                        + "Check the Java data profile and turn off its proxy.\n(Proxy activate fail)";
            } else {
                // Example: an IOException with message "timeout" ends with "(java.io.IOException:
                // timeout)". With an empty message, only the class name is shown.
                response.errorMessage =
                        new StringBuffer("Cannot reach the server. Check your phone's internet connection.\n(")
                        .append(e.getClass().getName())
                        .append(detail == null || detail.length() == 0
                        ? "" : new StringBuffer(": ").append(detail).toString())
                        .append(")").toString();
            }
            return response;
        } catch (RuntimeException e) {
            // Runtime failures are also classed as "net", so sendRequest clears healthy for them
            // too.
            response.errorKind = "net";
            response.errorMessage = new StringBuffer("Connection error: ").append(e.toString()).toString();
            return response;
        } finally {
            // This runs on every return path, including the early "big" returns taken before the
            // input stream is opened.
            closeQuietly(in, out, http);
        }
    }

    private static void parseResponse(
            ApiResponse response, String body, int status) {
        // split drops a trailing empty piece, so "ZT1 ok\nA\n" gives ["ZT1 ok", "A"] and lines
        // becomes ["A"].
        String[] lines = split(body, '\n');
        String statusLine = lines.length > 0 ? lines[0] : "";
        String[] rest = new String[Math.max(0, lines.length - 1)];
        System.arraycopy(lines, 1, rest, 0, rest.length);

        // Matching is exact, so extra characters after "ok" or "wait" fall through to the
        // unexpected-response branch.
        if (statusLine.equals("ZT1 ok")) {
            response.ok = true;
            response.lines = rest;
        } else if (statusLine.equals("ZT1 wait")) {
            response.waiting = true;
        } else if (statusLine.startsWith("ZT1 err ")) {
            // Example: "ZT1 err auth\nBad token" gives errorKind "auth" and message "Bad token".
            // With no second line, the message is "Error.".
            response.errorKind = statusLine.substring(8).trim();
            response.errorMessage = rest.length > 0 ? rest[0] : "Error.";
        } else {
            // Any other reply, such as an HTML page, becomes a "net" error that shows the HTTP
            // status.
            response.errorKind = "net";
            response.errorMessage = "Unexpected server response (HTTP "
                    + status + ").";
        }
    }

    private static void closeQuietly(
            InputStream in, OutputStream out, HttpConnection http) {
        // Each close has its own try, so a failure closing one does not skip the others.
        try { if (in != null) { in.close(); } } catch (IOException ignored) {}
        try { if (out != null) { out.close(); } } catch (IOException ignored) {}
        try { if (http != null) { http.close(); } } catch (IOException ignored) {}
    }

    /* Splits on a one-char separator (produces "" when consecutive separators
     * occur; a trailing separator adds no empty piece). */
    static String[] split(String s, char sep) {
        Vector tokens = new Vector();
        int start = 0;
        // Example: "a\n\nb\n" gives ["a", "", "b"]. A leading separator gives an empty first
        // piece.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                tokens.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        // Only a non-empty tail is added, so an empty string gives an empty array.
        if (start < s.length()) {
            tokens.addElement(s.substring(start));
        }
        String[] out = new String[tokens.size()];
        tokens.copyInto(out);
        return out;
    }

    /* Splits a line on tabs and undoes each field's escapes. */
    public static String[] splitFields(String line) {
        // Splitting happens before unescaping, so every raw tab separates fields, even one right
        // after a backslash.
        String[] fields = split(line, '\t');
        for (int i = 0; i < fields.length; i++) {
            fields[i] = unescape(fields[i]);
        }
        return fields;
    }

    /* Undoes backslash escapes: backslash-n becomes a newline, any other
     * escaped char stands for itself. */
    public static String unescape(String s) {
        // Without a backslash the same string object is returned.
        if (s.indexOf('\\') < 0) { return s; }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end has nothing to escape and is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                // Example: "a\nb" written with a backslash and n becomes a, newline, b. A
                // backslash followed by t becomes "t", and two backslashes become one.
                sb.append(c == 'n' ? '\n' : c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /* parts[index], or "" past the end. */
    public static String getOrEmpty(String[] parts, int index) {
        // Only indexes past the end are guarded. A negative index still throws.
        return index < parts.length ? parts[index] : "";
    }
}
