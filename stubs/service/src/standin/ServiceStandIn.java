/*
 * Stand-in for the company's attendance web service (MobileAppService/Service1.svc), which cannot be had; serves the
 * endpoints the app calls, computed from stubs/service/seed.json and what the app sends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceStandIn {
    private static final String SERVICE_PATH = "/MobileAppService/Service1.svc/";

    private final HttpServer server;
    private final ExecutorService pool;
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
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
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
