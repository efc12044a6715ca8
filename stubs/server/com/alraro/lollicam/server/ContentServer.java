/*
 * Stand-in for the app's content servers: the catalogue API (categories and filters), the static
 * host (floating buttons, geofence list) and the CDN (item archives, watermark files). It serves
 * the files of a data folder on localhost and nothing else: no answer is made up here.
 *
 * Routes (the query string is ignored; repeated slashes count as one):
 *   GET /api/v3/...               -> <data>/categories.json        (CategoryListRequest)
 *   GET /api/v1/floatingButtons   -> <data>/floating_buttons.json  (FloatingButtonsRequest; the
 *                                    file holds the whole envelope {"status":{"code","msg"},"content":{...}})
 *   GET /api/geo                  -> <data>/geofences.json         (GeofenceListRequest; same envelope)
 *   GET /<path>                   -> <data>/<path>                 (item zips, watermark files, anything else)
 * A missing file answers 404. In .json files the text ${server} is replaced by this server's base
 * URL (e.g. http://127.0.0.1:PORT), so the data can name archive URLs without knowing the port.
 *
 * Start: java com.alraro.lollicam.server.ContentServer <data folder> [port]   (port 0 or none: any
 * free port; the base URL is printed), or ContentServer.start(folder, port) from a test.
 * Point the app at it with the dev-mode URL preferences (see the README).
 */
package com.alraro.lollicam.server;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentServer {

    private final File dataDir;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private ContentServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static ContentServer start(File dataDir, int port) throws IOException {
        ContentServer contentServer = new ContentServer(dataDir, port);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Points the app's content URLs at this server through its developer URL settings, as a
     * developer sets them in Settings.
     */
    public void pointAppAt(Context context) {
        AppPreferences pref = AppPreferences.getInstance(context);
        pref.setDevModeUrlCustomEnable(true);
        pref.setDevHostnamesDynamic(getBaseUrl());
        pref.setDevHostnameStatic(getBaseUrl());
        pref.setDevHostnameContentsZipfile(getBaseUrl());
        pref.setDevHostnameContentsThumbnail(getBaseUrl());
    }

    /**
     * Request lines seen so far ("GET /api/geo?..."), in arrival order.
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * The file a request path is answered with, or null when the path leaves the data folder.
     */
    File resolve(String path) throws IOException {
        String clean = path.replaceAll("/+", "/");
        String name;
        if (clean.startsWith("/api/v3/") || clean.equals("/api/v3")) {
            name = "categories.json";
        } else if (clean.equals("/api/v1/floatingButtons")) {
            name = "floating_buttons.json";
        } else if (clean.equals("/api/geo")) {
            name = "geofences.json";
        } else {
            name = clean.startsWith("/") ? clean.substring(1) : clean;
        }
        File file = new File(dataDir, name).getCanonicalFile();
        if (!file.getPath().startsWith(dataDir.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Read from the raw request target: a path starting with "//" (a dev hostname ending in
        // "/" followed by "/api/...") would otherwise be taken for an authority.
        String target = exchange.getRequestURI().toString();
        int mark = target.indexOf('?');
        String query = mark >= 0 ? target.substring(mark + 1) : null;
        String path = URLDecoder.decode((mark >= 0 ? target.substring(0, mark) : target).replace("+", "%2B"), "UTF-8");
        requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        try {
            File file = resolve(path);
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String type = "application/octet-stream";
            if (file.getName().endsWith(".json")) {
                type = "application/json; charset=utf-8";
                body = new String(body, StandardCharsets.UTF_8).replace("${server}", getBaseUrl())
                        .getBytes(StandardCharsets.UTF_8);
            } else if (file.getName().endsWith(".zip")) {
                type = "application/zip";
            } else if (file.getName().endsWith(".png")) {
                type = "image/png";
            }
            send(exchange, 200, type, body);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ContentServer <data folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        ContentServer contentServer = start(new File(args[0]), port);
        System.out.println("content server: " + contentServer.getBaseUrl() + " serving " + contentServer.dataDir);
    }
}
