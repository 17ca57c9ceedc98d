/*
 * Working replacement for the app's HTTP server, which can't be had here: a small in-memory server on
 * the JDK's HttpServer that answers every path of ShymapServiceDefinition and ShymapUploadService in
 * the {status, code, message, data} envelope. Routes are registered by the *Routes classes beside it.
 * Run alone: java -cp <classes and deps> shymapserver.ShymapServer [port]
 */
package shymapserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShymapServer {

    public interface Route {
        Object handle(Req r) throws Exception;
    }

    /** A refused request: the reply is status false with this message. */
    public static class ApiError extends RuntimeException {
        public ApiError(String message) {
            super(message);
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static class Entry {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<String>();
        final boolean open;
        final Route route;

        Entry(String method, String path, boolean open, Route route) {
            this.method = method;
            this.open = open;
            this.route = route;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(sb, "([^/]+)");
            }
            m.appendTail(sb);
            pattern = Pattern.compile(sb.toString());
        }
    }

    private final HttpServer http;
    private final List<Entry> routes = new ArrayList<Entry>();
    private final AtomicLong ids = new AtomicLong(1000);
    final Db db = new Db();
    final File filesDir;
    /** stubs/shymapserver/seed.json from the class path, or an empty object. */
    final JsonObject seed;

    public ShymapServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        filesDir = Files.createTempDirectory("shymapserver").toFile();
        http.createContext("/", this::serve);
        InputStream in = ShymapServer.class.getResourceAsStream("seed.json");
        seed = in == null ? new JsonObject() : JsonParser.parseString(new String(Req.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        new UserRoutes(this).register();
        new PlaceRoutes(this).register();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The last verification code sent by SMS to this phone number, or null. */
    public String lastCode(String phone) {
        synchronized (db) {
            return db.smsCodes.get(phone.startsWith("+") ? phone.substring(1) : phone);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ShymapServer server = new ShymapServer(port);
        server.start();
        System.out.println("Shymap server replacement on http://127.0.0.1:" + server.getPort());
    }

    /** Registers a route that needs a signed-in user (the bearer token). */
    void route(String method, String path, Route route) {
        routes.add(new Entry(method, path, false, route));
    }

    /** Registers a route open without a token (sign-up, sign-in, files). */
    void open(String method, String path, Route route) {
        routes.add(new Entry(method, path, true, route));
    }

    long newId() {
        return ids.incrementAndGet();
    }

    /** Now in the format ShymapClient.JsonDateDeserializer reads. */
    static String now() {
        return date(new Date());
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A page of items as PagingArrayList reads it: {data: [...], paging: {total, offset, limit}}. */
    static JsonObject page(List<? extends JsonElement> items, Req r) {
        int total = items.size();
        int offset = Math.max(0, r.intParam("offset", 0));
        String limitText = r.param("limit");
        int limit = limitText == null || "all".equals(limitText) ? total : Integer.parseInt(limitText);
        JsonArray data = new JsonArray();
        for (int i = offset; i < Math.min(total, offset + limit); i++) {
            data.add(items.get(i));
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("total", total);
        paging.addProperty("offset", offset);
        paging.addProperty("limit", limit);
        JsonObject page = new JsonObject();
        page.add("data", data);
        page.add("paging", paging);
        return page;
    }

    /** Stores an uploaded file and returns the URL it is handed out at. */
    String saveFile(Req r, Req.Part part) throws IOException {
        String name = newId() + "-" + part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(filesDir, name).toPath(), part.data);
        return r.baseUrl + "/files/" + name;
    }

    private void serve(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            Req r = new Req(ex);
            Entry found = null;
            Matcher match = null;
            for (Entry e : routes) {
                Matcher m = e.pattern.matcher(path);
                if (e.method.equals(ex.getRequestMethod()) && m.matches()) {
                    found = e;
                    match = m;
                    break;
                }
            }
            if (found == null) {
                throw new ApiError("Not found: " + ex.getRequestMethod() + " " + path);
            }
            for (int i = 0; i < found.names.size(); i++) {
                r.path.put(found.names.get(i), URLDecoder.decode(match.group(i + 1), "UTF-8"));
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                r.token = auth.substring(7);
                r.user = db.userByToken(r.token);
            }
            if (r.user != null) {
                synchronized (db) {
                    db.lastSeen.put(r.userId(), System.currentTimeMillis());
                }
            }
            if (!found.open && r.user == null) {
                reply.addProperty("code", 401);
                throw new ApiError("Please sign in again");
            }
            Object data;
            synchronized (db) {
                data = found.route.handle(r);
                if (r.user != null && path.equals("/v/3/user/activity") && !db.activities.isEmpty()) {
                    db.seenActivityId.put(r.userId(), db.activities.get(db.activities.size() - 1).get("id").getAsLong());
                }
            }
            reply.addProperty("status", true);
            reply.addProperty("code", 200);
            reply.addProperty("message", "OK");
            reply.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        } catch (ApiError e) {
            reply.addProperty("status", false);
            if (!reply.has("code")) {
                reply.addProperty("code", 400);
            }
            reply.addProperty("message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply.addProperty("status", false);
            reply.addProperty("code", 500);
            reply.addProperty("message", "Server error: " + e);
        }
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1");
        byte[] body = GSON.toJson(reply).replace("\"/files/", "\"" + base + "/files/").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(filesDir, name.replace("/", ""));
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /** One request: path, query and form parameters, JSON body, multipart parts and the signed-in user. */
    public static class Req {
        public static class Part {
            public String filename;
            public String contentType;
            public byte[] data;
        }

        final Map<String, String> path = new LinkedHashMap<String, String>();
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final Map<String, Part> files = new LinkedHashMap<String, Part>();
        JsonElement json;
        JsonObject user;
        /** The bearer token sent, if any. */
        String token;
        final String baseUrl;

        Req(HttpExchange ex) throws IOException {
            String host = ex.getRequestHeaders().getFirst("Host");
            baseUrl = "http://" + (host != null ? host : "127.0.0.1");
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || body.length == 0) {
                return;
            }
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("application/json")) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        /** A path parameter, else the first query or form value, else null. */
        String param(String name) {
            if (path.containsKey(name)) {
                return path.get(name);
            }
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values != null ? values : new ArrayList<String>();
        }

        String required(String name) {
            String value = param(name);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError("Missing " + name);
            }
            return value;
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        long longParam(String name) {
            return Long.parseLong(required(name));
        }

        double doubleParam(String name) {
            return Double.parseDouble(required(name));
        }

        long userId() {
            return user.get("id").getAsLong();
        }

        private void parseForm(String text) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> values = params.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    params.put(key, values);
                }
                values.add(value);
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            for (String section : text.split(Pattern.quote(delimiter))) {
                int headerEnd = section.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = section.substring(0, headerEnd);
                String content = section.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) {
                    continue;
                }
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (filename.find()) {
                    Part part = new Part();
                    part.filename = filename.group(1);
                    Matcher ct = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
                    part.contentType = ct.find() ? ct.group(1) : "application/octet-stream";
                    part.data = content.getBytes(StandardCharsets.ISO_8859_1);
                    files.put(name.group(1), part);
                } else {
                    List<String> values = new ArrayList<String>();
                    values.add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    params.put(name.group(1), values);
                }
            }
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
