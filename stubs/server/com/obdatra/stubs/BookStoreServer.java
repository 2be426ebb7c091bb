/*
 * Stand-in for the book store's HTTP API (/ObdaTra/api/...), which can't be had here. It serves
 * the catalogue in stubs/catalogue.json: lists filtered by language and category, searched and
 * paged; books and chapter lists; book and chapter versions; each book's key and each chapter's
 * audio (a silent MP3 it makes, encrypted with the book's key unless the book is public domain);
 * cover and shop-icon PNGs it makes. It records device registrations, feedback and free
 * purchases in memory. The app reaches it through the JVM's http.proxyHost/http.proxyPort, so it
 * routes on the path of absolute-form request targets.
 */
package com.obdatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BookStoreServer {
    public static final String HOST = "http://service.example";
    private static final String API = "/ObdaTra/api/";

    private final JSONObject catalogue;
    private final Map<Long, JSONObject> books = new LinkedHashMap<>();
    private final Map<Long, JSONObject> chapters = new HashMap<>();
    private final Map<Long, Long> chapterBook = new HashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    private final Map<Long, Integer> purchases = new ConcurrentHashMap<>();
    private HttpServer server;

    public BookStoreServer(String cataloguePath) throws IOException, JSONException {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(cataloguePath)), StandardCharsets.UTF_8));
        JSONArray list = catalogue.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            JSONObject book = list.getJSONObject(i);
            books.put(book.getLong("id"), book);
            JSONArray bookChapters = book.getJSONArray("chapters");
            for (int j = 0; j < bookChapters.length(); j++) {
                chapters.put(bookChapters.getJSONObject(j).getLong("id"), bookChapters.getJSONObject(j));
                chapterBook.put(bookChapters.getJSONObject(j).getLong("id"), book.getLong("id"));
            }
        }
    }

    /** Starts on a free loopback port and returns that port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String bookName(long id) {
        return books.containsKey(id) ? books.get(id).optString("name") : "?";
    }

    public List<JSONObject> feedback() {
        return feedback;
    }

    public Map<String, JSONObject> devices() {
        return devices;
    }

    public Map<Long, Integer> purchases() {
        return purchases;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status) {
        return new Reply(status, "text/plain", new byte[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    query(exchange.getRequestURI().getRawQuery()), readAll(exchange.getRequestBody()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body) throws Exception {
        if (path.startsWith("/ObdaTra/images/")) {
            return get(method) ? new Reply(200, "image/png", png(path.hashCode())) : status(405);
        }
        if (path.startsWith("/ObdaTra/preview/")) {
            return get(method) ? new Reply(200, "audio/mpeg", silentMp3(20)) : status(405);
        }
        if (!path.startsWith(API)) {
            return status(404);
        }
        String[] parts = path.substring(API.length()).split("/");
        String endpoint = parts[0];
        String argument = parts.length > 1 ? parts[1] : null;
        boolean post = endpoint.equals("PurchaseFreeBook") || endpoint.equals("Device") || endpoint.equals("Feedback");
        if (post != method.equals("POST") || (!post && !get(method))) {
            return status(405);
        }
        switch (endpoint) {
            case "Category":
                return json(named(catalogue.getJSONArray("categories")));
            case "Language":
                return json(named(catalogue.getJSONArray("languages")));
            case "PopularBooks":
            case "NewBooks":
            case "BooksByCategory":
            case "SearchBookForMobile":
            case "SearchBooksByCategory":
                return bookList(endpoint, query);
            case "BookById": {
                JSONObject book = books.get(parseId(query.get("ID")));
                return book == null ? status(404) : json(details(book));
            }
            case "FreeBookMedia":
                return chapterList(parseId(argument));
            case "EncryptionKey": {
                JSONObject book = books.get(parseId(argument));
                return book == null ? status(404) : json(JSONObject.quote(key(book)));
            }
            case "DownloadBook":
                return audio(parseId(argument));
            case "GetBookVersion":
                return bookVersions(query.get("IdList"));
            case "GetBookChapterVersion":
                return chapterVersions(query.get("IdList"));
            case "PurchaseFreeBook":
                return purchase(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "Device":
                return device(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "Feedback":
                return feedback(body);
            case "PlayerLink":
                JSONObject link = catalogue.getJSONObject("playerLink");
                return json(new JSONObject().put("link", link.getString("link")).put("text", link.getString("text")));
            default:
                return status(404);
        }
    }

    private static boolean get(String method) {
        return method.equals("GET");
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private static JSONArray named(JSONArray items) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            result.put(new JSONObject().put("id", items.getJSONObject(i).getLong("id")).put("name", items.getJSONObject(i).getString("name")));
        }
        return result;
    }

    /** A book's version rises whenever one of its chapters' file version rises. */
    private static int version(JSONObject book) throws JSONException {
        int version = book.getInt("version");
        JSONArray bookChapters = book.getJSONArray("chapters");
        for (int i = 0; i < bookChapters.length(); i++) {
            version += bookChapters.getJSONObject(i).getInt("fileVersion") - 1;
        }
        return version;
    }

    private JSONObject details(JSONObject book) throws JSONException {
        long id = book.getLong("id");
        String icon = book.getString("affiliateIcon");
        return new JSONObject().put("id", id).put("name", book.getString("name"))
                .put("authorName", book.getString("authorName")).put("isbn", book.getString("isbn"))
                .put("narratedBy", book.getString("narratedBy")).put("description", book.getString("description"))
                .put("duration", book.getString("duration"))
                .put("coverPhotoLink", HOST + "/ObdaTra/images/cover/" + id + ".png")
                .put("previewLink", HOST + "/ObdaTra/preview/" + id + ".mp3")
                .put("price", book.getDouble("price")).put("discount", book.getDouble("discount"))
                .put("discountPercentage", book.getString("discountPercentage")).put("version", version(book))
                .put("bookTypeId", book.getInt("bookTypeId")).put("affiliatedLink", book.getString("affiliatedLink"))
                .put("affiliateText", book.getString("affiliateText"))
                .put("affiliateIconPath", icon.isEmpty() ? "" : HOST + "/ObdaTra/images/icon/" + icon);
    }

    private int popularity(JSONObject book) throws JSONException {
        Integer bought = purchases.get(book.getLong("id"));
        return book.getInt("popularity") + (bought == null ? 0 : bought);
    }

    private Reply bookList(String endpoint, Map<String, String> query) throws JSONException {
        int pageIndex = (int) parseId(query.get("PageIndex"));
        int pageLength = (int) parseId(query.get("PageLength"));
        if (pageIndex < 0 || pageLength < 1) {
            return status(400);
        }
        long languageId = query.containsKey("LanguageId") ? parseId(query.get("LanguageId")) : 0;
        long categoryId = query.containsKey("ID") ? parseId(query.get("ID")) : 0;
        String filter = query.get("filter");
        final List<JSONObject> found = new ArrayList<>();
        for (JSONObject book : books.values()) {
            if (languageId > 0 && book.getLong("languageId") != languageId) continue;
            if (categoryId > 0 && !book.getJSONArray("categoryIds").toString().matches(".*\\b" + categoryId + "\\b.*")) continue;
            if (filter != null && !(book.getString("name") + "\n" + book.getString("authorName")).toLowerCase(Locale.ROOT)
                    .contains(filter.toLowerCase(Locale.ROOT))) continue;
            found.add(book);
        }
        final Map<JSONObject, Integer> popular = new HashMap<>();
        for (JSONObject book : found) popular.put(book, popularity(book));
        Comparator<JSONObject> order;
        if (endpoint.equals("PopularBooks")) {
            order = Comparator.comparing((JSONObject book) -> -popular.get(book));
        } else if ("Name".equals(query.get("ColumnName"))) {
            order = Comparator.comparing((JSONObject book) -> book.optString("name"));
        } else {
            order = Comparator.comparingLong((JSONObject book) -> book.optLong("id"));
        }
        if (endpoint.equals("NewBooks") || (!endpoint.equals("PopularBooks") && "false".equals(query.get("Ascending")))) {
            order = order.reversed();
        }
        Collections.sort(found, order);
        JSONArray data = new JSONArray();
        for (int i = pageIndex * pageLength; i < Math.min(found.size(), (pageIndex + 1) * pageLength); i++) {
            data.put(new JSONObject().put("isPurchased", false).put("bookDetails", details(found.get(i))));
        }
        return json(new JSONObject().put("currentIndex", pageIndex).put("totalRecords", found.size())
                .put("totalPage", (found.size() + pageLength - 1) / pageLength).put("data", data));
    }

    private Reply chapterList(long bookId) throws JSONException {
        JSONObject book = books.get(bookId);
        if (book == null) {
            return status(404);
        }
        JSONArray result = new JSONArray();
        JSONArray bookChapters = book.getJSONArray("chapters");
        for (int i = 0; i < bookChapters.length(); i++) {
            JSONObject chapter = bookChapters.getJSONObject(i);
            result.put(new JSONObject().put("id", chapter.getLong("id")).put("name", chapter.getString("name"))
                    .put("fileVersion", chapter.getInt("fileVersion")).put("order", chapter.getInt("order")));
        }
        return json(result);
    }

    private Reply bookVersions(String idList) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject book : listed(idList)) {
            JSONObject details = details(book);
            result.put(new JSONObject().put("id", book.getLong("id")).put("version", version(book))
                    .put("affiliatedLink", details.getString("affiliatedLink")).put("affiliateText", details.getString("affiliateText"))
                    .put("affiliateIconPath", details.getString("affiliateIconPath")));
        }
        return json(result);
    }

    private Reply chapterVersions(String idList) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject book : listed(idList)) {
            JSONArray list = new JSONArray();
            JSONArray bookChapters = book.getJSONArray("chapters");
            for (int i = 0; i < bookChapters.length(); i++) {
                JSONObject chapter = bookChapters.getJSONObject(i);
                list.put(new JSONObject().put("chapterId", chapter.getLong("id")).put("chapterOrder", chapter.getInt("order"))
                        .put("chapterVersion", chapter.getInt("fileVersion")));
            }
            result.put(new JSONObject().put("bookId", book.getLong("id")).put("bookVersion", version(book)).put("chapterList", list));
        }
        return json(result);
    }

    private List<JSONObject> listed(String idList) {
        List<JSONObject> result = new ArrayList<>();
        for (String id : (idList == null ? "" : idList).split(",")) {
            JSONObject book = books.get(parseId(id.trim()));
            if (book != null) result.add(book);
        }
        return result;
    }

    private Reply purchase(JSONObject request) {
        long bookId = request.optLong("BookId", -1);
        if (!books.containsKey(bookId)) {
            return status(404);
        }
        purchases.merge(bookId, 1, Integer::sum);
        return status(200);
    }

    private Reply device(JSONObject request) throws JSONException {
        String id = request.optString("ID");
        if (id.isEmpty() || !devices.containsKey(id)) {
            id = UUID.randomUUID().toString();
        }
        devices.put(id, request);
        return json(new JSONObject().put("deviceId", id).put("deviceUpdateDetail", new JSONObject()
                .put("lastCompulsoryVersion", 1).put("locationPath", "").put("version", 10)));
    }

    private Reply feedback(byte[] body) {
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!request.has("EmailId")) {
                return status(400);
            }
            feedback.add(request);
            return status(200);
        } catch (JSONException e) {
            return status(400);
        }
    }

    /** The book's fixed 16-character AES key. */
    public static String key(JSONObject book) throws JSONException {
        return String.format(Locale.ROOT, "obdatra-key-%04d", book.getLong("id") % 10000);
    }

    private Reply audio(long chapterId) throws Exception {
        JSONObject chapter = chapters.get(chapterId);
        if (chapter == null) {
            return status(404);
        }
        JSONObject book = books.get(chapterBook.get(chapterId));
        byte[] mp3 = silentMp3(35 + (int) (chapterId % 4) * 10);
        if (book.getInt("bookTypeId") != 1) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(book).getBytes(StandardCharsets.US_ASCII), "AES"));
            mp3 = cipher.doFinal(mp3);
        }
        return new Reply(200, "audio/mpeg", mp3);
    }

    /**
     * Silent MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono: 144-byte frames of 36 ms whose zero side
     * information holds no sound.
     */
    public static byte[] silentMp3(int seconds) {
        int frames = seconds * 1000 / 36;
        byte[] mp3 = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            mp3[i * 144] = (byte) 0xFF;
            mp3[i * 144 + 1] = (byte) 0xFB;
            mp3[i * 144 + 2] = (byte) 0x18;
            mp3[i * 144 + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    /** A 64x64 PNG of one colour taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] compressed = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", compressed);
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
