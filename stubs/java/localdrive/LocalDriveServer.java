/*
 * Stand-in for the Google Drive server: a small local replacement of the Drive v3 calls that
 * DriveServiceHelper makes (files.list with pageSize, pageToken and fields; create a folder;
 * create and update with media, as resumable uploads; get the metadata; get alt=media; delete).
 * It keeps the files in a folder: their contents as <id>, their metadata in index.json.
 * As the JVM's http proxy it also stands in for the hosts that CommonUtils.isNetworkAvailable
 * probes: a GET in proxy form (an absolute URI) answers 200. Any other path answers 404, and a
 * method that it doesn't implement 405.
 *
 * Run beside the app: java -cp target/classes:<gson jar> localdrive.LocalDriveServer FOLDER PORT
 * and point the app at it with -Dfloatingnotekeeper.drive.rootUrl=http://127.0.0.1:PORT/
 */
package localdrive;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOADS = "/upload/drive/v3/files";
    private static final Gson GSON = new Gson();

    /** A Drive file's metadata, in Drive's own field names. */
    public static class DriveFile {
        public String id;
        public String name;
        String mimeType;
        List<String> parents;
        boolean trashed;
        String createdTime;
        public String modifiedTime;
        String md5Checksum;
        String kind = "drive#file";
    }

    private final File folder;
    private final HttpServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, DriveFile> pendingUploads = new HashMap<>();

    public LocalDriveServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        File index = new File(folder, "index.json");
        if (index.exists()) {
            Map<String, DriveFile> stored = GSON.fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, DriveFile>>() { }.getType());
            files.putAll(stored);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The files currently stored, by id. */
    public synchronized Map<String, DriveFile> listing() {
        return new LinkedHashMap<>(files);
    }

    public synchronized byte[] content(String id) throws IOException {
        return Files.readAllBytes(new File(folder, id).toPath());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : exchange.getRequestMethod();
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            if (exchange.getRequestURI().isAbsolute()) {
                if (method.equals("GET")) {
                    sendBytes(exchange, 200, "text/plain", "reachable".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 405, null); // no tunnels
                }
            } else if (path.startsWith(UPLOADS)) {
                upload(exchange, method, path.substring(UPLOADS.length()), query, body);
            } else if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals(FILES) && method.equals("POST")) {
                DriveFile created = newFile(metadata(body));
                store(created, null);
                send(exchange, 200, GSON.toJson(created));
            } else if (path.equals(FILES)) {
                send(exchange, 405, null);
            } else if (path.startsWith(FILES + "/")) {
                DriveFile file = files.get(path.substring(FILES.length() + 1));
                if (file == null) {
                    send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                } else if (method.equals("DELETE")) {
                    files.remove(file.id);
                    new File(folder, file.id).delete();
                    saveIndex();
                    send(exchange, 204, null);
                } else if (!method.equals("GET")) {
                    // A metadata-only PATCH on a file answers 405 here, while Drive updates the
                    // metadata.
                    send(exchange, 405, null);
                } else if ("media".equals(query.get("alt"))) {
                    // Content is always served as text/plain here, whatever mimeType the file
                    // holds, while Drive serves the stored type.
                    sendBytes(exchange, 200, "text/plain", content(file.id));
                } else {
                    send(exchange, 200, GSON.toJson(file));
                }
            } else {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
    }

    /** Resumable uploads: the first request names the file, the second sends its content. */
    private void upload(HttpExchange exchange, String method, String rest, Map<String, String> query, byte[] body) throws Exception {
        if ("resumable".equals(query.get("uploadType")) && query.get("upload_id") == null) {
            JsonObject meta = metadata(body);
            DriveFile target;
            if (method.equals("POST")) {
                target = newFile(meta);
            } else if (!method.equals("PATCH")) {
                send(exchange, 405, null);
                return;
            } else {
                target = files.get(rest.substring(1));
                if (target == null) {
                    send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                    return;
                }
                // Only the name is taken from the update metadata here. Drive applies the other
                // writable fields as well.
                if (meta.has("name")) target.name = meta.get("name").getAsString();
            }
            String uploadId = UUID.randomUUID().toString();
            pendingUploads.put(uploadId, target);
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().add("Location", "http://" + host + UPLOADS + rest + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, null);
        } else if (!method.equals("PUT")) {
            send(exchange, 405, null);
        } else {
            DriveFile target = pendingUploads.remove(query.get("upload_id"));
            if (target == null) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Upload not found\"}}");
                return;
            }
            store(target, body);
            send(exchange, 200, GSON.toJson(target));
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        // The page token is a plain index into the stored files here, and nextPageToken is from +
        // pageSize (size 10 at token 20 gives 30), while Drive issues opaque tokens. The q, fields
        // and orderBy parameters are ignored, so each page holds stored files in insertion order
        // with all their fields, whatever the query asks.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        List<DriveFile> all = new ArrayList<>(files.values());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("kind", "drive#fileList");
        page.put("files", all.subList(Math.min(from, all.size()), Math.min(from + pageSize, all.size())));
        if (from + pageSize < all.size()) {
            page.put("nextPageToken", String.valueOf(from + pageSize));
        }
        send(exchange, 200, GSON.toJson(page));
    }

    private DriveFile newFile(JsonObject meta) {
        DriveFile file = new DriveFile();
        file.id = UUID.randomUUID().toString().replace("-", "");
        file.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        file.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "text/plain";
        if (meta.has("parents")) {
            file.parents = GSON.fromJson(meta.get("parents"), new TypeToken<List<String>>() { }.getType());
        }
        file.createdTime = now();
        return file;
    }

    private void store(DriveFile file, byte[] content) throws Exception {
        if (content != null) {
            Files.write(new File(folder, file.id).toPath(), content);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", b));
            file.md5Checksum = md5.toString();
        }
        file.modifiedTime = now();
        files.put(file.id, file);
        saveIndex();
    }

    private void saveIndex() throws IOException {
        Files.write(new File(folder, "index.json").toPath(), GSON.toJson(files).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject metadata(byte[] body) {
        JsonObject meta = body.length == 0 ? null : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        return meta == null ? new JsonObject() : meta;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] all = in.readAllBytes();
        in.close();
        return all;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        sendBytes(exchange, status, "application/json; charset=UTF-8", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer server = new LocalDriveServer(new File(args.length > 0 ? args[0] : "target/local-drive"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Local Drive replacement on http://127.0.0.1:" + server.getPort() + "/");
    }
}
