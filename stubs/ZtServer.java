/*
 * Stand-in for the app's messaging server (not the real service): a small ZT1 server on 127.0.0.1,
 * TLS 1.2 on port 9543 with the RSA-2048 key in stubs/server.p12, plain HTTP on port 80.
 * Chats and messages live in memory, loaded from stubs/chats.txt. The website's part of pairing is
 * this program's standard input: type the code the phone shows. AI is paid access, and billing is
 * a stand-in too: it answers unpaid unless a test calls grantAi(); the answer is made from the
 * question. Start: java stubs/ZtServer.java [--tls-broken] (the handshake then fails on purpose).
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class ZtServer {
    static final long PAIRING_MILLIS = 15 * 60 * 1000L;

    /* A chat: its service, name, unread count and messages (each the six ZT1 fields). */
    static final class Chat {
        final String service, name;
        int unread;
        final List<String[]> messages = new ArrayList<>();

        Chat(String service, String name, int unread) {
            this.service = service;
            this.name = name;
            this.unread = unread;
        }
    }

    /* A pairing started by a phone, kept under its claim secret: its code, expiry and confirmation. */
    static final class Pairing {
        final String code;
        final long expires;
        boolean confirmed;

        Pairing(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    final Map<String, Boolean> services = new LinkedHashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, Pairing> pairings = new HashMap<>();
    public final Set<String> tokens = new HashSet<>();
    public final Set<String> sentIds = new HashSet<>();
    /* Request lines with their consent header, one a request, for a look at what crossed plain HTTP. */
    public final List<String> plainRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean aiPaid, tlsBroken;
    private final HttpsServer tls;
    private final HttpServer plain;

    public ZtServer(String keyStore, String dataFile) throws Exception {
        load(dataFile);
        SSLContext context = sslContext(keyStore);
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9543), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
                // Broken, it offers only a suite the app does not know, so the handshake fails.
                params.setCipherSuites(new String[] {tlsBroken
                        ? "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" : "TLS_RSA_WITH_AES_128_CBC_SHA"});
            }
        });
        tls.createContext("/", exchange -> handle(exchange, false));
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", exchange -> handle(exchange, true));
    }

    /* A TLS 1.2 context with the key in keyStore, TLS_RSA_* re-enabled: this JDK turns it off by
       default, and the app offers only TLS_RSA_WITH_AES_128_CBC_SHA. */
    public static SSLContext sslContext(String keyStore) throws Exception {
        Security.setProperty("jdk.tls.disabledAlgorithms",
                Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("TLS_RSA_\\*,?\\s*", ""));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public void start() {
        tls.start();
        plain.start();
    }

    public void stop() {
        tls.stop(0);
        plain.stop(0);
    }

    /* Data file lines, tab-separated: service KEY on|off; chat KEY SERVICE NAME UNREAD;
       msg CHAT o|i TIME SENDER TEXT MEDIA1 MEDIA2. */
    private void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("service")) {
                services.put(f[1], f[2].equals("on"));
            } else if (f[0].equals("chat")) {
                chats.put(f[1], new Chat(f[2], f[3], Integer.parseInt(f[4])));
            } else if (f[0].equals("msg")) {
                chats.get(f[1]).messages.add(new String[] {f[2], f[3], f[4], f[5], f[6], f[7]});
            }
        }
    }

    /* The website's confirmation of a code shown on a phone; false for an unknown code. */
    public synchronized boolean confirm(String code) {
        for (Pairing pairing : pairings.values()) {
            if (pairing.code.equals(code) && pairing.expires > System.currentTimeMillis()) {
                pairing.confirmed = true;
                return true;
            }
        }
        return false;
    }

    /* Billing: only a test's own call grants paid AI access. */
    public void grantAi() {
        aiPaid = true;
    }

    public void setTlsBroken(boolean broken) {
        tlsBroken = broken;
    }

    public synchronized void setService(String key, boolean on) {
        services.put(key, on);
    }

    private void handle(HttpExchange exchange, boolean plainHttp) throws IOException {
        String reply;
        try {
            synchronized (this) {
                if (plainHttp) {
                    plainRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                            + " consent=" + exchange.getRequestHeaders().getFirst("X-ZT-HTTP-Consent"));
                }
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply = "ZT1 err bad\n" + escape(e.toString()) + "\n";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String method, String path, String query, String auth, String body) {
        if (path.equals("/health")) {
            return "ZT1 ok\n";
        }
        if (path.equals("/p/pair/start") && method.equals("POST")) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            String secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            pairings.put(secret, new Pairing(code, System.currentTimeMillis() + PAIRING_MILLIS));
            System.out.println("Pairing started by \"" + body + "\": type the code that the phone shows.");
            return "ZT1 ok\n" + code + "\n" + secret + "\n";
        }
        if (path.equals("/p/pair/claim") && method.equals("POST")) {
            Pairing pairing = pairings.get(body.trim());
            if (pairing == null || pairing.expires <= System.currentTimeMillis()) {
                pairings.remove(body.trim());
                return "ZT1 err pair\nThis code is unknown or has expired. Pair again.\n";
            }
            if (!pairing.confirmed) {
                return "ZT1 wait\n";
            }
            pairings.remove(body.trim());
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            tokens.add(token);
            return "ZT1 ok\n" + token + "\n";
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return "ZT1 err auth\nThis phone is not paired. Pair it again.\n";
        }
        StringBuilder out = new StringBuilder("ZT1 ok\n");
        if (path.equals("/p/home")) {
            out.append("ChatBridge\n");
            for (Map.Entry<String, Boolean> service : services.entrySet()) {
                out.append(service.getKey()).append(service.getValue() ? "\ton\n" : "\toff\n");
            }
            return out.append(aiPaid ? "ai\t1\n" : "ai\t0\n").toString();
        }
        if (path.equals("/p/chats")) {
            String service = param(query, "k");
            for (Map.Entry<String, Chat> entry : chats.entrySet()) {
                Chat chat = entry.getValue();
                if (chat.service.equals(service)) {
                    String last = chat.messages.isEmpty() ? "" : chat.messages.get(chat.messages.size() - 1)[3];
                    out.append(escape(entry.getKey())).append('\t').append(chat.unread).append('\t')
                            .append(escape(last)).append('\t').append(escape(chat.name)).append('\n');
                }
            }
            return out.toString();
        }
        if (path.equals("/p/msgs")) {
            Chat chat = chats.get(param(query, "c"));
            if (chat == null) {
                return "ZT1 err chat\nThis chat does not exist.\n";
            }
            chat.unread = 0;
            out.append(escape(chat.name)).append('\n');
            for (String[] message : chat.messages) {
                for (int i = 0; i < message.length; i++) {
                    out.append(i == 0 ? "" : "\t").append(escape(message[i]));
                }
                out.append('\n');
            }
            return out.toString();
        }
        if (path.equals("/p/send") && method.equals("POST")) {
            int blank = body.indexOf("\n\n");
            String head = (blank < 0 ? body : body.substring(0, blank)).replace('\n', '&');
            Chat chat = chats.get(param(head, "c"));
            String id = param(head, "id");
            if (chat == null || blank < 0 || id == null) {
                return "ZT1 err bad\nThe message could not be read.\n";
            }
            if (sentIds.add(id)) {
                chat.messages.add(new String[] {"o", new SimpleDateFormat("HH:mm").format(new Date()), "",
                        body.substring(blank + 2), "", ""});
            }
            return out.toString();
        }
        if (path.equals("/p/ai") && method.equals("POST")) {
            if (!aiPaid) {
                return "ZT1 err paid\nAI requires paid access.\n";
            }
            return out.append(escape("You asked: " + body + "\nThis assistant is a stand-in.")).append('\n').toString();
        }
        return "ZT1 err bad\nUnknown request.\n";
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /* ZT1 field escapes: backslash and newline escaped; a tab, which splits fields, becomes a space. */
    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n").replace('\t', ' ');
    }

    public static void main(String[] args) throws Exception {
        ZtServer server = new ZtServer("stubs/server.p12", "stubs/chats.txt");
        server.setTlsBroken(args.length > 0 && args[0].equals("--tls-broken"));
        server.start();
        System.out.println("ZT1 stand-in server on 127.0.0.1: TLS 9543, HTTP 80. Type a pairing code to confirm it.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.trim().length() > 0) {
                System.out.println(server.confirm(line.trim()) ? "Confirmed." : "Unknown or expired code.");
            }
        }
    }
}
