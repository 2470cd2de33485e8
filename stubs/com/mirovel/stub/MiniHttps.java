// Stand-in for the SDK's OAuth and push-authentication server, for the tests and the example only (see README).
package com.mirovel.stub;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Minimal HTTPS/1.1 transport of the stand-in OAuth server ({@link StubServer}), for tests and the
 * example only; not a real web server. One request per connection, answered with
 * {@code Connection: close}.
 * <p>
 * It replaces {@code com.sun.net.httpserver.HttpsServer}, which rewrites response header names
 * (e.g. {@code WWW-Authenticate} goes out as {@code Www-authenticate}); the SDK matches that name
 * exactly, so header names must reach the wire as written.
 */
final class MiniHttps {

    /** A parsed request. Header names are lower-case; query and form values are URL-decoded. */
    record Request(String method, String path, Map<String, String> query, Map<String, String> form,
            Map<String, String> headers) {
        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** A response: status, JSON body (null for none) and extra headers, sent exactly as named. */
    static final class Reply {
        final int status;
        final String json;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String json) {
            this.status = status;
            this.json = json;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Answers one request. An exception becomes a 500. */
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 302, "Found", 400, "Bad Request",
            401, "Unauthorized", 404, "Not Found", 500, "Internal Server Error", 503, "Service Unavailable");

    private final SSLServerSocket server;
    private final Handler handler;
    private final ExecutorService workers = Executors.newFixedThreadPool(8, runnable -> {
        Thread thread = new Thread(runnable, "stub-https-worker");
        thread.setDaemon(true);
        return thread;
    });

    MiniHttps(SSLContext tls, int port, Handler handler) throws IOException {
        this.handler = handler;
        server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "stub-https-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        workers.shutdownNow();
    }

    /** Loads a PKCS12 key store. */
    static KeyStore loadKeyStore(File file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    /** Server side TLS with the store's key. */
    static SSLContext serverContext(KeyStore store, char[] password) throws GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Client side TLS trusting only the store's certificate. */
    static SSLContext clientContext(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** Splits {@code a=1&b=2} into URL-decoded pairs; the first of repeated names wins. */
    static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(name, value);
        }
        return values;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                try {
                    workers.execute(() -> serve(socket));
                } catch (RejectedExecutionException e) {
                    socket.close();
                }
            } catch (IOException e) {
                // closed by stop(), or one failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket socket = connection) {
            socket.setSoTimeout(15_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request request;
            try {
                request = read(in);
            } catch (IllegalArgumentException e) {
                request = null; // malformed request line, length or encoding
            }
            Reply reply;
            try {
                reply = request == null ? new Reply(400, "{\"error\":\"invalid_request\"}") : handler.handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, "{\"error\":\"server_error\"}");
            }
            write(socket.getOutputStream(), reply);
        } catch (SSLException e) {
            System.err.println("stub server: TLS failure: " + e);
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    private static Request read(InputStream in) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        if (requestLine.length != 3) {
            throw new IllegalArgumentException("bad request line");
        }
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        if (headers.containsKey("transfer-encoding")) {
            throw new IllegalArgumentException("only Content-Length bodies are supported");
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
        if (length < 0 || length > 1 << 20) {
            throw new IllegalArgumentException("bad Content-Length");
        }
        byte[] body = in.readNBytes(length);
        if (body.length != length) {
            throw new EOFException();
        }
        URI target = URI.create(requestLine[1]);
        return new Request(requestLine[0].toUpperCase(Locale.ROOT), target.getPath(), parseForm(target.getRawQuery()),
                parseForm(new String(body, StandardCharsets.UTF_8)), headers);
    }

    /** Reads one CRLF (or LF) terminated line as ISO-8859-1. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        byte[] body = reply.json == null ? new byte[0] : reply.json.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                .append(REASONS.getOrDefault(reply.status, "Status")).append("\r\n");
        if (reply.json != null) {
            head.append("Content-Type: application/json; charset=UTF-8\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n");
        reply.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
