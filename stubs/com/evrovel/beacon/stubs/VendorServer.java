/*
 * Stand-in for the vendor's HTTP server, written for this project's tests and example; it is not
 * the vendor's code. It answers what BeaconConnection and BRTHttpRequest ask of it:
 *   POST or GET rest/version/deviceVersion  the newest firmware in the folder for the hardwareType
 *                                           asked: {"firmwareNum", "firmwareAUrl", "firmwareBUrl"}
 *   GET  firmware/NAME                      the image NAME from the folder
 *   POST rest/analyse/insertDeviceInfo      keeps the posted body, answers {"code":200}
 * Images are named TYPE-NUM-A.bin and TYPE-NUM-B.bin, TYPE as the library posts it.
 * Run on its own: java stubs/com/evrovel/beacon/stubs/VendorServer.java PORT FOLDER
 */
package com.evrovel.beacon.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {

    private static final Pattern IMAGE = Pattern.compile("(.+)-(\\d+)-([AB])\\.bin");

    private final HttpServer server;
    private final File folder;
    private final List<String> deviceInfo = new CopyOnWriteArrayList<>();

    private VendorServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/version/deviceVersion", this::deviceVersion);
        server.createContext("/rest/analyse/insertDeviceInfo", this::insertDeviceInfo);
        server.createContext("/firmware/", this::firmware);
        server.createContext("/", exchange -> answer(exchange, 404, new byte[0]));
    }

    public static VendorServer start(int port, File folder) throws IOException {
        VendorServer vendorServer = new VendorServer(port, folder);
        vendorServer.server.start();
        return vendorServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies posted to insertDeviceInfo, oldest first. */
    public List<String> deviceInfo() {
        return deviceInfo;
    }

    private void deviceVersion(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String type = "POST".equals(exchange.getRequestMethod())
                ? jsonValue(body(exchange), "hardwareType") : queryValue(query, "hardwareType");
        int newest = 0;
        File[] images = folder.listFiles();
        for (File image : images == null ? new File[0] : images) {
            Matcher m = IMAGE.matcher(image.getName());
            if (m.matches() && m.group(1).equals(type)) {
                newest = Math.max(newest, Integer.parseInt(m.group(2)));
            }
        }
        String json = "{\"firmwareNum\":" + newest;
        if (newest > 0) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/firmware/" + type + "-" + newest;
            json += ",\"firmwareAUrl\":\"" + base + "-A.bin\",\"firmwareBUrl\":\"" + base + "-B.bin\"";
        }
        answer(exchange, 200, (json + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void insertDeviceInfo(HttpExchange exchange) throws IOException {
        deviceInfo.add(body(exchange));
        answer(exchange, 200, "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
    }

    private void firmware(HttpExchange exchange) throws IOException {
        File image = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (image.isFile()) {
            answer(exchange, 200, Files.readAllBytes(image.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The value of a top-level "name": value pair, quoted or not. */
    private static String jsonValue(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String queryValue(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VendorServer vendorServer = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Vendor stand-in on http://127.0.0.1:" + vendorServer.server.getAddress().getPort()
                + "/ serving " + args[1]);
    }
}
