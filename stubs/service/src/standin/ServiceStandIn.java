/*
 * Stand-in for the company's attendance web service (MobileAppService/Service1.svc), which cannot be had; serves the
 * endpoints the app calls, computed from stubs/service/seed.json and what the app sends. The same endpoints are also
 * served over TLS behind an HTTPS proxy port, for the app's fixed https registration address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Answers the app's HTTP calls on a loopback port picked at start. Each request's path and query
 * is logged for requests(). Service endpoints are answered by Service from the seed JSON and the
 * parsed query, any /profile/….png gets one generated 64×64 solid-colour image whatever the name,
 * and other paths get 404. The same handler also runs on a loopback HTTPS server whose self-signed
 * key is made once per run by keytool. That server is reached through a proxy port that answers
 * any request head with 200, ignores the named host and pipes bytes both ways. stop() closes both
 * servers, the proxy socket and the daemon thread pool.
 */
public final class ServiceStandIn {
    private static final String SERVICE_PATH = "/MobileAppService/Service1.svc/";
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static KeyStore keyStore;

    private final HttpServer server;
    private final ExecutorService pool;
    private HttpsServer tls;
    private ServerSocket tunnel;
    private final List<String> requests = new ArrayList<>();
    private Service service;
    private byte[] profilePng;

    private ServiceStandIn(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    public static ServiceStandIn start(Path seedFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "service-stand-in");
            t.setDaemon(true);
            return t;
        });
        ServiceStandIn s = new ServiceStandIn(server, pool);
        try {
            s.service = new Service(new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8)), s.baseUrl());
        } catch (Exception e) {
            throw new IOException("Cannot read seed " + seedFile + ": " + e, e);
        }
        s.profilePng = solidPng(0x4CAF50);
        server.createContext("/", s::handle);
        server.setExecutor(pool);
        server.start();
        s.tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(true)));
        s.tls.createContext("/", s::handle);
        s.tls.setExecutor(pool);
        s.tls.start();
        s.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(s::acceptTunnels);
        return s;
    }

    /** The port to give a client as https.proxyPort: it tunnels any host's CONNECT to the TLS server. */
    public int httpsProxyPort() {
        return tunnel.getLocalPort();
    }

    /**
     * The server's side holds the stand-in's key; the client's side trusts its certificate, which names
     * portal.example. The key pair is made once a run with the JDK's keytool.
     */
    public static SSLContext tlsContext(boolean server) throws IOException {
        try {
            KeyStore store = keyStore();
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, STORE_PASSWORD);
                context.init(keys.getKeyManagers(), null, null);
            } else {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("stand-in", store.getCertificate("stand-in"));
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(trusted);
                context.init(null, trust.getTrustManagers(), null);
            }
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS: " + e, e);
        }
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            Path file = Files.createTempDirectory("stand-in").resolve("stand-in.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-validity", "2", "-dname", "CN=portal.example",
                    "-ext", "SAN=dns:portal.example", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, STORE_PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads a proxy's CONNECT request head, answers 200 and then joins the client to the TLS server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int b, ends = 0; ends < 4 && (b = in.read()) >= 0; ) ends = b == "\r\n\r\n".charAt(ends) ? ends + 1 : b == '\r' ? 1 : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            c.getOutputStream().flush();
            Future<?> up = pool.submit(() -> {
                in.transferTo(target.getOutputStream());
                target.shutdownOutput();
                return null;
            });
            target.getInputStream().transferTo(c.getOutputStream());
            up.get();
        } catch (Exception e) {
            // the client or the TLS server closed the tunnel
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Map<String, String>> applications() {
        return service.applications();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String query = uri.getRawQuery();
            synchronized (requests) {
                requests.add(uri.getRawPath() + (query == null ? "" : "?" + query));
            }
            String path = uri.getPath();
            int at = path.indexOf(SERVICE_PATH);
            if (path.startsWith("/profile/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", profilePng);
            } else if (path.equals("/help/TimeTrackHelp.html")) {
                send(ex, 200, "text/html; charset=utf-8", service.helpDocument().getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject answer = at < 0 ? null : service.answer(path.substring(at + SERVICE_PATH.length()), parseQuery(query));
                if (answer == null) {
                    send(ex, 404, "text/plain; charset=utf-8", ("No such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] solidPng(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
