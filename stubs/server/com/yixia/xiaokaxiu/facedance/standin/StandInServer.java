/*
 * Stand-in for the game's server (sign-in, cover files, video records) and the upload server
 * (create an upload, part addresses, parts, finish) with the download of the app videos are synced
 * to, which can't be had here. A plain JDK
 * HttpServer on 127.0.0.1 that keeps its records in memory and its files in a temporary folder;
 * started by the tests and the README's start through AndroidHost.prepare().
 */
package com.yixia.xiaokaxiu.facedance.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StandInServer {

    /** Size of the video parts the upload server asks for: 128 KiB unless a test sets another. */
    public volatile int chunkSize = 128 * 1024;
    /** The part number whose upload is answered 403; -1 for none. */
    public volatile int refusedPart = -1;

    private static StandInServer started;

    /** http://127.0.0.1:port, the game server's base; the upload server's is base + "/open". */
    public final String base;
    /** The video records created so far, each the posted fields plus its videoid. */
    public final List<Map<String, String>> videos = new ArrayList<>();
    /** The package of the app that videos are synced to, served at /download/xiaokaxiu.apk. */
    public final byte[] apk = new byte[96 * 1024];

    private final File dir;
    private final Map<String, JsonObject> members = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long nextMemberId = 10001;

    private static class Upload {
        String uploadId;
        long size;
        String md5;
        boolean finished;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    /**
     * Starts the stand-in once on a free loopback port and points facedance.api and
     * facedance.upload at it.
     */
    public static synchronized StandInServer startOnce() throws IOException {
        if (started == null) {
            started = new StandInServer();
            System.setProperty("facedance.api", started.base);
            System.setProperty("facedance.upload", started.base + "/open");
        }
        return started;
    }

    private StandInServer() throws IOException {
        dir = Files.createTempDirectory("facedance-standin").toFile();
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), null);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = decode(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), q, files);
        } else if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(decode(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.equals("/member/api/app_login")) {
            signIn(ex, q);
        } else if (path.equals("/common/api/upload_file")) {
            byte[] file = files.get("file");
            if (file == null) {
                answer(ex, 0, "file is required", null);
                return;
            }
            String name = UUID.randomUUID() + ".webp";
            Files.write(new File(dir, name).toPath(), file);
            JsonObject data = new JsonObject();
            data.addProperty("url", base + "/files/" + name);
            answer(ex, 1, "", data);
        } else if (path.equals("/video/api/create_video")) {
            createVideo(ex, q);
        } else if (path.startsWith("/files/") && new File(dir, path.substring(7)).isFile()) {
            send(ex, 200, Files.readAllBytes(new File(dir, path.substring(7)).toPath()), null);
        } else if (path.equals("/download/xiaokaxiu.apk")) {
            download(ex);
        } else if (path.equals("/open/video/create.json")) {
            createUpload(ex, q);
        } else if (path.equals("/open/video/block_url.json")) {
            Upload upload = uploads.get(q.get("scid"));
            if (upload == null || upload.finished) {
                uploadError(ex, 26902, "no open upload " + q.get("scid"));
                return;
            }
            JsonObject json = new JsonObject();
            json.addProperty("status", 200);
            json.addProperty("uploadId", upload.uploadId);
            json.addProperty("host", base);
            json.addProperty("url", "/open/part/" + q.get("scid") + "/" + Integer.parseInt(q.get("number")) + "?uploadId=" + upload.uploadId);
            json.addProperty("restart", 0);
            send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), null);
        } else if (path.startsWith("/open/part/") && "PUT".equals(ex.getRequestMethod())) {
            String[] names = path.substring(11).split("/");
            Upload upload = uploads.get(names[0]);
            if (upload == null || upload.finished || !upload.uploadId.equals(q.get("uploadId"))
                    || Integer.parseInt(names[1]) == refusedPart) {
                send(ex, 403, new byte[0], null);
                return;
            }
            upload.parts.put(Integer.parseInt(names[1]), body);
            send(ex, 200, new byte[0], md5(body));
        } else if (path.equals("/open/video/finish_upload.json")) {
            finishUpload(ex, q);
        } else {
            send(ex, 404, new byte[0], null);
        }
    }

    /** Signs in by username: the first time registers the member, later times find it again. */
    private void signIn(HttpExchange ex, Map<String, String> q) throws IOException {
        String username = q.get("username");
        if (username == null || username.isEmpty()) {
            answer(ex, 0, "username is required", null);
            return;
        }
        JsonObject member = members.get(username);
        if (member == null) {
            member = new JsonObject();
            member.addProperty("memberid", nextMemberId++);
            member.addProperty("username", username);
            String nickname = q.get("nickname");
            member.addProperty("nickname", nickname == null || nickname.isEmpty() ? username : nickname);
            member.addProperty("accesstoken", UUID.randomUUID().toString().replace("-", ""));
            member.addProperty("createtime", System.currentTimeMillis() / 1000);
            members.put(username, member);
        }
        member.addProperty("lastlogintime", System.currentTimeMillis() / 1000);
        answer(ex, 1, "", member);
    }

    /** Records a video of a signed-in member whose upload has finished. */
    private void createVideo(HttpExchange ex, Map<String, String> q) throws IOException {
        boolean member = false;
        for (JsonObject m : members.values()) {
            member |= m.get("memberid").getAsString().equals(q.get("memberid"));
        }
        Upload upload = uploads.get(q.get("scid"));
        if (!member || upload == null || !upload.finished) {
            answer(ex, 0, !member ? "unknown member" : "no finished upload " + q.get("scid"), null);
            return;
        }
        Map<String, String> video = new HashMap<>(q);
        video.put("videoid", String.valueOf(videos.size() + 1));
        videos.add(video);
        JsonObject data = new JsonObject();
        data.addProperty("videoid", videos.size());
        answer(ex, 1, "", data);
    }

    private void createUpload(HttpExchange ex, Map<String, String> q) throws IOException {
        long size = q.get("file_size") == null ? 0 : Long.parseLong(q.get("file_size"));
        if (size <= 0 || q.get("file_md5") == null || q.get("file_md5").isEmpty()) {
            uploadError(ex, 26901, "file_size and file_md5 are required");
            return;
        }
        Upload upload = new Upload();
        upload.uploadId = UUID.randomUUID().toString();
        upload.size = size;
        upload.md5 = q.get("file_md5");
        String scid = UUID.randomUUID().toString().replace("-", "");
        uploads.put(scid, upload);
        JsonObject json = new JsonObject();
        json.addProperty("status", 200);
        json.addProperty("scid", scid);
        json.addProperty("uploadId", upload.uploadId);
        json.addProperty("server", "127.0.0.1");
        json.addProperty("base_storage", "s3");
        json.addProperty("chunkSize", chunkSize);
        json.addProperty("media_token", "secret-m" + upload.uploadId);
        json.addProperty("image_token", "secret-i" + upload.uploadId);
        json.addProperty("createTime", System.currentTimeMillis() / 1000);
        json.addProperty("expireTime", System.currentTimeMillis() / 1000 + 86400);
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Joins video parts 1..n in order into scid.mp4 and keeps part 0, the cover, as scid.jpg; the
     * joined file must have the size and MD5 the upload was created with.
     */
    private void finishUpload(HttpExchange ex, Map<String, String> q) throws Exception {
        String scid = q.get("scid");
        Upload upload = uploads.get(scid);
        if (upload == null || upload.finished) {
            uploadError(ex, 26902, "no open upload " + scid);
            return;
        }
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        for (int n = 1; upload.parts.containsKey(n); n++) {
            video.write(upload.parts.get(n));
        }
        byte[] joined = video.toByteArray();
        if (joined.length != upload.size || !md5(joined).equals(upload.md5)) {
            uploadError(ex, 26903, "joined parts give " + joined.length + " bytes, not the file created");
            return;
        }
        Files.write(new File(dir, scid + ".mp4").toPath(), joined);
        String img = "";
        if (upload.parts.containsKey(0)) {
            Files.write(new File(dir, scid + ".jpg").toPath(), upload.parts.get(0));
            img = base + "/files/" + scid + ".jpg";
        }
        upload.finished = true;
        JsonObject json = new JsonObject();
        json.addProperty("status", 200);
        json.addProperty("scid", scid);
        json.addProperty("img", img);
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** The game server's answer: {"result":1|0,"msg":...,"data":...}. */
    private void answer(HttpExchange ex, int result, String msg, JsonObject data) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("msg", msg);
        if (data != null) {
            json.add("data", data);
        }
        send(ex, 200, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), null);
    }

    private void uploadError(HttpExchange ex, int code, String error) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error_code", code);
        json.addProperty("error", error);
        send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** Serves the package from the start of the asked range on, so a download can resume. */
    private void download(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        send(ex, range == null ? 200 : 206, Arrays.copyOfRange(apk, from, apk.length), null);
    }

    private static void send(HttpExchange ex, int code, byte[] body, String etag) throws IOException {
        if (etag != null) {
            ex.getResponseHeaders().set("ETag", etag);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Splits a multipart/form-data body: text fields go to fields, file parts to files. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int end = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd);
            if (end < 0) {
                return;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, end);
            if (headers.contains("filename=")) {
                files.put(name, content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String md5(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
