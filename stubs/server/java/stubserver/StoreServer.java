/*
 * Every request runs through the synchronized handle, so one request at a time reads and changes
 * the shared users, libraries and counters. handle branches on the path and sends /aj to api,
 * which answers uc, smd and signup without a session. For any other act, api finds the user by a
 * token decrypted from p1 with the decrypted user address plus the app key, or by a plain t
 * parameter. Without a match it answers Signout, wrapped in an array for books, except that logout
 * succeeds. Each library or shelf change bumps the user's modified counter, which gmlmd reports.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AppConfig;
import unnamed.BookDecryptor;

/**
 * Stand-in for the store's server, for runs and tests on this machine (127.0.0.1 only). It keeps
 * users, their libraries, shelves, read flags, last-read order, audio bookmarks and highlights in
 * memory and answers the app's JSON API (form POSTs to /aj chosen by "act"), serves the book
 * files encrypted as the app decrypts them, covers, audio chapters (with Range), and plain store,
 * account, sign-in and payment pages. Payment always answers unpaid; only a test's own call to
 * giveCredit lets a wallet purchase pass. Books come from data/books.tsv, the EPUB from
 * data/epub (for the older viewers also as one HTML file, /html/<id>), the covers from data/epub/images/book-cover.jpg;
 * the PDF and the sound are made here.
 * Run: java -cp ... stubserver.StoreServer [port]   (README)
 */
public class StoreServer {
    /** One book of the catalogue. */
    static class Book {
        int id, type, price, pages;
        String title, author;
        List<String[]> chapters = new ArrayList<>();
        String key;
    }

    /** A book in a user's library. */
    static class Entry {
        Book book;
        boolean sample, read;
        int collection, lastRead;
    }

    static class User {
        String email, name, token, accountId, pushToken;
        int credit, modified = 1, nextLastRead = 1;
        Map<Integer, Entry> library = new LinkedHashMap<>();
        Map<Integer, String> collections = new LinkedHashMap<>();
        Map<Integer, int[]> bookmarks = new LinkedHashMap<>();
        List<JsonObject> highlights = new ArrayList<>();
    }

    private final HttpServer http;
    private final Path data;
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new LinkedHashMap<>();
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<String> delivered = new ArrayList<>();
    /** Shelf ids start above 10: the app keeps 0 to 10 for its own shelves (reading, read, all). */
    private final AtomicInteger shelfIds = new AtomicInteger(11);
    private final String base;

    public StoreServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        for (String line : Files.readAllLines(data.resolve("books.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\t", -1);
            Book b = new Book();
            b.id = Integer.parseInt(f[0]);
            b.type = Integer.parseInt(f[1]);
            b.price = Integer.parseInt(f[2]);
            b.pages = Integer.parseInt(f[3]);
            b.title = f[4];
            b.author = f[5];
            b.key = "book-key-" + b.id;
            for (String c : f[6].split(",")) if (!c.isEmpty()) b.chapters.add(c.split(":"));
            books.put(b.id, b);
        }
        http.createContext("/", this::handle);
    }

    public static StoreServer start(int port) throws IOException {
        StoreServer server = new StoreServer(port, Paths.get(System.getProperty("stubs.data", "stubs/server/data")));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("store stand-in at " + server.baseUrl());
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return base;
    }

    /** A user as the sign-in page makes one; returns the token. */
    public synchronized String addUser(String email, String name) {
        User u = usersByEmail.get(email);
        if (u == null) {
            u = new User();
            u.email = email;
            u.name = name;
            u.accountId = String.valueOf(1000 + usersByEmail.size());
            usersByEmail.put(email, u);
        }
        u.token = UUID.randomUUID().toString();
        usersByToken.put(u.token, u);
        return u.token;
    }

    public synchronized String accountId(String email) {
        return usersByEmail.get(email).accountId;
    }

    /** Ends the user's session, as signing in on another device would; the app's next call gets Signout. */
    public synchronized void endSession(String email) {
        usersByToken.remove(usersByEmail.get(email).token);
    }

    public synchronized String pushToken(String email) {
        return usersByEmail.get(email).pushToken;
    }

    /** Message ids whose delivery the app reported. */
    public synchronized List<String> delivered() {
        return new ArrayList<>(delivered);
    }

    /** Wallet credit: only a test gives it. */
    public synchronized void giveCredit(String email, int amount) {
        usersByEmail.get(email).credit += amount;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/aj")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.contains("json")) {
                    send(ex, 200, "application/json", api(q, JsonParser.parseString(new String(body, StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    q.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    send(ex, 200, "application/json", api(q, null).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/files/")) {
                Book b = books.get(Integer.parseInt(path.substring(7)));
                send(ex, 200, "application/octet-stream", new BookDecryptor(b.key).decrypt(b.type == 2 ? pdf(b) : epub()));
            } else if (path.startsWith("/html/")) {
                // the older viewers' shape of an EPUB book: one HTML file and its images
                send(ex, 200, "application/octet-stream", new BookDecryptor(books.get(Integer.parseInt(path.substring(6))).key).decrypt(singleHtml()));
            } else if (path.startsWith("/covers/")) {
                send(ex, 200, "image/png", Files.readAllBytes(data.resolve("epub/images/book-cover.jpg")));
            } else if (path.startsWith("/audio/")) {
                range(ex, wav());
            } else {
                page(ex, path, q);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement api(Map<String, String> q, JsonElement json) {
        String act = q.getOrDefault("act", "");
        String key = AppConfig.getKeyString();
        if (act.equals("uc")) {
            // the update check: a suggested book (one the user lacks) when asked for and the token is known
            String dk = q.getOrDefault("dk", "");
            for (User v : usersByEmail.values()) {
                if (v.token == null || !q.getOrDefault("sg", "").equals("sgstbook")) continue;
                String emailKey = AppConfig.encryptToBase64(v.email, dk + key);
                if (!v.token.equals(AppConfig.decrypt(q.getOrDefault("tk", ""), emailKey + dk + key))) continue;
                for (Book b : books.values()) {
                    if (v.library.containsKey(b.id)) continue;
                    JsonObject o = obj("MessageId", "sg-" + v.accountId + "-" + b.id);
                    o.addProperty("Title", "Suggested book");
                    o.addProperty("Text", b.title);
                    o.addProperty("Url", base + "/store?book=" + b.id);
                    o.addProperty("Type", "suggestion");
                    return o;
                }
            }
            return new JsonObject();
        }
        if (act.equals("smd")) {
            delivered.add(q.getOrDefault("messageid", ""));
            return obj("result", "1");
        }
        if (act.equals("signup")) {
            String email = AppConfig.decrypt(q.get("user"), key);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("Result", "2");
            if (usersByEmail.containsKey(email)) return obj("Result", "0");
            JsonObject o = obj("Result", addUser(email, q.get("fn") + " " + q.get("ln")));
            o.addProperty("Name", usersByEmail.get(email).name);
            o.addProperty("AccountId", accountId(email));
            return o;
        }
        User u;
        String email = null;
        if (q.containsKey("user")) {
            email = AppConfig.decrypt(q.get("user"), key);
            u = usersByToken.get(AppConfig.decrypt(q.get("p1"), email + key));
            if (u == null && act.equals("logout")) u = usersByToken.get(AppConfig.decrypt(q.get("p2"), email + key));
        } else {
            u = usersByToken.get(q.getOrDefault("t", ""));
        }
        if (u == null || (email != null && !email.equals(u.email))) {
            // signing out of a session that has already ended succeeds
            if (act.equals("logout")) return obj("Result", "1");
            JsonObject signout = obj("Signout", "1");
            if (act.equals("books")) {
                JsonArray a = new JsonArray();
                a.add(signout);
                return a;
            }
            return signout;
        }
        Book book = q.containsKey("book") ? books.get(parseInt(List.of("gbi", "atl", "pwcaatl", "sbair", "dbfml").contains(act) ? AppConfig.decrypt(q.get("book"), key) : q.get("book"))) : null;
        switch (act) {
            case "books": {
                int before = parseInt(q.getOrDefault("oblrd", "0"));
                List<Entry> entries = new ArrayList<>(u.library.values());
                entries.sort((a, b) -> b.lastRead - a.lastRead);
                JsonArray out = new JsonArray();
                for (Entry e : entries) if (before <= 0 || e.lastRead < before) out.add(bookObject(u, e));
                return out;
            }
            case "gbi": {
                if (book == null) return obj("result", "notfound");
                Entry e = u.library.get(book.id);
                if (e == null) {
                    if (q.get("mbo").equals("1")) return obj("result", "notfound");
                    e = entry(u, book, true);
                }
                return bookObject(u, e);
            }
            case "atl":
            case "pwcaatl": {
                if (book == null) return obj("result", "notfound");
                Entry e = u.library.get(book.id);
                if (e != null && !e.sample) return obj("result", "alreadyadded");
                if (act.equals("pwcaatl")) {
                    if (u.credit < book.price) return obj("result", "notfound");
                    u.credit -= book.price;
                }
                boolean sample = act.equals("atl") && book.price > 0;
                if (e != null && sample) return obj("result", "alreadyadded");
                e = entry(u, book, sample);
                u.library.put(book.id, e);
                u.modified++;
                return bookObject(u, e);
            }
            case "sbair":
            case "dbfml": {
                Entry e = book == null ? null : u.library.get(book.id);
                if (e == null) return obj("result", "0");
                if (act.equals("sbair")) e.read = !e.read;
                else u.library.remove(book.id);
                return obj("result", String.valueOf(++u.modified));
            }
            case "ublrd": {
                for (String id : q.getOrDefault("bil", "").split(",")) {
                    Entry e = id.isEmpty() ? null : u.library.get(parseInt(id));
                    if (e != null) e.lastRead = u.nextLastRead++;
                }
                return obj("result", String.valueOf(++u.modified));
            }
            case "gmlc": {
                JsonArray out = new JsonArray();
                for (Map.Entry<Integer, String> c : u.collections.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("mlcid", c.getKey());
                    o.addProperty("ct", c.getValue());
                    out.add(o);
                }
                return out;
            }
            case "amlc":
            case "emlc": {
                String title = q.getOrDefault("ct", "").trim();
                int id = act.equals("amlc") ? shelfIds.getAndIncrement() : parseInt(q.get("mlcid"));
                if (title.isEmpty() || (act.equals("emlc") && !u.collections.containsKey(id))) return message(0, "error");
                u.collections.put(id, title);
                u.modified++;
                return message(id, title);
            }
            case "dmlc": {
                int id = parseInt(q.get("mlcid"));
                if (u.collections.remove(id) == null) return message(0, "error");
                for (Entry e : u.library.values()) if (e.collection == id) e.collection = 0;
                u.modified++;
                return message(id, "deleted");
            }
            case "ubmlci": {
                Entry e = u.library.get(parseInt(q.get("book")));
                int id = parseInt(q.get("mlcid"));
                if (e == null || (id != 0 && !u.collections.containsKey(id))) return message(0, "error");
                e.collection = id;
                u.modified++;
                return message(1, "moved");
            }
            case "sfrt":
                u.pushToken = q.get("fcmrt");
                return obj("result", "1");
            case "gmlmd":
                return obj("MyLibraryModifiedDate", String.valueOf(u.modified));
            case "logout":
                usersByToken.remove(u.token);
                return obj("Result", "1");
            case "aabb": {
                int id = ids.getAndIncrement();
                u.bookmarks.put(id, new int[]{parseInt(q.get("bi")), parseInt(q.get("abtocid")), parseInt(q.get("ms"))});
                JsonObject o = new JsonObject();
                o.addProperty("MessageId", id);
                return o;
            }
            case "gabb": {
                JsonArray out = new JsonArray();
                for (Map.Entry<Integer, int[]> m : u.bookmarks.entrySet()) {
                    if (m.getValue()[0] != parseInt(q.get("bi"))) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("abbid", m.getKey());
                    o.addProperty("abtocid", m.getValue()[1]);
                    o.addProperty("ms", m.getValue()[2]);
                    out.add(o);
                }
                return out;
            }
            case "dabb": {
                JsonObject o = new JsonObject();
                o.addProperty("MessageId", u.bookmarks.remove(parseInt(q.get("abbid"))) != null ? 1 : 0);
                return o;
            }
            case "gahotb": {
                JsonArray out = new JsonArray();
                for (JsonObject h : u.highlights) if (book != null && h.get("bi").getAsInt() == book.id) out.add(h);
                return out;
            }
            case "sahcws": {
                JsonArray out = new JsonArray();
                for (JsonElement el : json.getAsJsonArray()) {
                    JsonObject h = el.getAsJsonObject();
                    for (Iterator<JsonObject> it = u.highlights.iterator(); it.hasNext(); ) {
                        JsonObject old = it.next();
                        if (same(old, h, "start") && same(old, h, "end") && same(old, h, "hfn") && same(old, h, "bi")) it.remove();
                    }
                    if (h.get("status").getAsInt() != 1) u.highlights.add(h);
                    out.add(h);
                }
                return out;
            }
            default:
                return obj("result", "notfound");
        }
    }

    private static boolean same(JsonObject a, JsonObject b, String k) {
        return a.get(k).getAsString().equals(b.get(k).getAsString());
    }

    private Entry entry(User u, Book book, boolean sample) {
        Entry e = new Entry();
        e.book = book;
        e.sample = sample;
        e.lastRead = u.nextLastRead++;
        return e;
    }

    /** A book object with its fields encrypted as BookRecord.parseFromServer decrypts them. */
    private JsonObject bookObject(User u, Entry e) {
        String s = AppConfig.getKeyString();
        String k = u.email + u.accountId + s;
        Book b = e.book;
        JsonObject o = new JsonObject();
        o.addProperty("bti", AppConfig.encryptToBase64(String.valueOf(b.type), s));
        o.addProperty("ei", AppConfig.encryptToBase64(String.valueOf(b.id), k));
        o.addProperty("en", AppConfig.encryptToBase64(b.title, k));
        o.addProperty("an", AppConfig.encryptToBase64(b.author, k));
        // an audiobook's address is the folder of its chapter files (/audio/<id>/<chapter file name>)
        o.addProperty("du", AppConfig.encryptToBase64(base + (b.type == 3 ? "/audio/" : "/files/") + b.id, s));
        o.addProperty("fn", AppConfig.encryptToBase64(b.id + (b.type == 2 ? ".pdf" : ".epub"), s));
        o.addProperty("dk", AppConfig.encryptToBase64(b.key, b.id + u.email + u.accountId + s));
        o.addProperty("ln", AppConfig.encryptToBase64("fa", k));
        o.addProperty("tp", AppConfig.encryptToBase64(String.valueOf(b.pages), k));
        o.addProperty("ia", AppConfig.encryptToBase64(base + "/covers/" + b.id + ".jpg", k));
        o.addProperty("ias", AppConfig.encryptToBase64(base + "/covers/" + b.id + "s.jpg", s));
        o.addProperty("tc", AppConfig.encryptToBase64("0", s));
        o.addProperty("sb", AppConfig.encryptToBase64(String.valueOf(e.sample), b.id + u.email + u.accountId + s));
        o.addProperty("ir", AppConfig.encryptToBase64(String.valueOf(e.read), k));
        o.addProperty("ig", AppConfig.encryptToBase64("true", s));
        o.addProperty("mlci", AppConfig.encryptToBase64(String.valueOf(e.collection), s));
        o.addProperty("lrd", AppConfig.encryptToBase64(String.valueOf(e.lastRead), s));
        JsonArray ab = new JsonArray();
        int sort = 1;
        for (String[] c : b.chapters) {
            JsonObject ch = new JsonObject();
            ch.addProperty("abtocid", AppConfig.encryptToBase64(c[0], s));
            ch.addProperty("abtocct", AppConfig.encryptToBase64(c[1], s));
            ch.addProperty("abtoccfn", AppConfig.encryptToBase64(c[0] + ".wav", s));
            ch.addProperty("abtoccfs", AppConfig.encryptToBase64(String.valueOf(wav().length / 1048576f), s));
            ch.addProperty("abtocs", AppConfig.encryptToBase64(String.valueOf(sort++), s));
            ch.addProperty("abtocd", AppConfig.encryptToBase64("2000", s));
            ch.addProperty("abtocis", AppConfig.encryptToBase64(c[2], s));
            ab.add(ch);
        }
        o.add("ab", ab);
        return o;
    }

    /** The EPUB archive from data/epub. */
    private byte[] epub() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            Path dir = data.resolve("epub");
            for (Path p : (Iterable<Path>) Files.walk(dir).filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * The EPUB of data/epub as one HTML file (the chapters' bodies in order, links between
     * chapters made links within the file) beside the EPUB's images.
     */
    private byte[] singleHtml() throws IOException {
        StringBuilder body = new StringBuilder();
        List<Path> files;
        try (java.util.stream.Stream<Path> walk = Files.walk(data.resolve("epub"))) {
            files = walk.filter(Files::isRegularFile).sorted().collect(java.util.stream.Collectors.toList());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path p : files) {
                String name = p.getFileName().toString();
                if (name.endsWith(".htm")) {
                    String html = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                    body.append(html, html.indexOf('>', html.indexOf("<body")) + 1, html.indexOf("</body>"));
                } else if (p.getParent().getFileName().toString().equals("images")) {
                    zip.putNextEntry(new ZipEntry("images/" + name));
                    zip.write(Files.readAllBytes(p));
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry("book.htm"));
            zip.write(("<html><body>" + body.toString().replaceAll("href=\"[^\"#]*\\.htm#", "href=\"#") + "</body></html>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A PDF with one numbered page per page of the book. */
    static byte[] pdf(Book b) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 1; i <= b.pages; i++) {
            String text = "BT /F1 24 Tf 72 720 Td (" + b.title + " - page " + i + ") Tj ET";
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
            int content = objects.size();
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + content + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + b.pages + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Two seconds of a 440 Hz tone, 8 kHz mono 8-bit WAV. */
    static byte[] wav() {
        int n = 16000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 8000, 4); le(out, 1, 2); le(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >>> (8 * i));
    }

    /** Serves bytes, or their tail with 206 when a "Range: bytes=N-" header asks for it. */
    private void range(HttpExchange ex, byte[] bytes) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? parseInt(range.substring(6).split("-")[0]) : 0;
        if (from > 0 && from < bytes.length) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] tail = new byte[bytes.length - from];
            System.arraycopy(bytes, from, tail, 0, tail.length);
            send(ex, 206, "audio/wav", tail);
        } else {
            send(ex, 200, "audio/wav", bytes);
        }
    }

    private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        User u = usersByToken.get(q.getOrDefault("t", ""));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        if (path.equals("/users") && "login-submit".equals(q.get("page"))) {
            String email = q.getOrDefault("email", "").trim();
            if (email.isEmpty()) {
                redirect(ex, "/users?page=signin&msg=6");
                return;
            }
            String token = addUser(email, q.getOrDefault("name", email));
            redirect(ex, base + "/users?page=login-done&t=" + enc(token) + "&email-mobile=" + enc(email)
                    + "&full-name=" + enc(usersByEmail.get(email).name) + "&account-id=" + enc(accountId(email)));
            return;
        } else if (path.equals("/users")) {
            h.append("<h1>Sign in</h1><form method=\"get\" action=\"/users\"><input type=\"hidden\" name=\"page\" value=\"login-submit\">")
                    .append("<input name=\"email\" placeholder=\"email\"><input name=\"name\" placeholder=\"name\"><button type=\"submit\">Sign in</button></form>");
        } else if (path.equals("/store") && q.containsKey("book")) {
            Book b = books.get(parseInt(q.get("book")));
            if (b == null) {
                h.append("<p>Not found</p>");
            } else {
                h.append("<h1>").append(b.title).append("</h1><p>").append(b.author).append("</p><p>").append(b.price).append("</p>");
                h.append("<a href=\"addtolibrary\">Add to library</a> <a href=\"read\">Read</a> ");
                if (b.type == 3) h.append("<a href=\"playaudiobooksample\">Listen to the sample</a> ");
                h.append("<a href=\"paywithcredit\">Pay with credit</a> <a href=\"samanonlinepayment\">Pay online</a> ");
                h.append("<a href=\"?share=others&subject=").append(enc(b.title)).append("&body=").append(enc(base + "/store?book=" + b.id)).append("&title=share\">Share</a>");
            }
        } else if (path.equals("/store") && q.containsKey("search")) {
            h.append("<h1>Search</h1><form method=\"get\" action=\"/store\"><input name=\"search\"><button type=\"submit\">Search</button></form>");
            if (!q.get("search").equals("index")) {
                StringBuilder found = new StringBuilder();
                for (Book b : books.values()) {
                    boolean all = true;
                    for (String w : q.get("search").toLowerCase().split("\\s+")) all &= (b.title + " " + b.author).toLowerCase().contains(w);
                    if (all) item(found, b);
                }
                h.append(found.length() == 0 ? "<p>No books found</p>" : "<ul>" + found + "</ul>");
            }
        } else if (path.equals("/store") && q.containsKey("c")) {
            h.append("<h1>Categories</h1>");
            String[] names = {"", "EPUB", "PDF", "Audiobooks"};
            for (int type = 1; type < names.length; type++) {
                h.append("<h2>").append(names[type]).append("</h2><ul>");
                for (Book b : books.values()) if (b.type == type) item(h, b);
                h.append("</ul>");
            }
        } else if (path.equals("/store") && q.containsKey("comments")) {
            Book b = books.get(parseInt(q.getOrDefault("book-id", "")));
            h.append(b == null ? "<p>Not found</p>" : "<h1>" + b.title + "</h1><p>No comments yet</p>");
        } else if (path.equals("/store") && q.containsKey("bookmarks")) {
            h.append("<h1>Bookmarks</h1><p>No bookmarks yet</p>");
        } else if (path.equals("/store")) {
            h.append("<h1>Store</h1><ul>");
            for (Book b : books.values()) item(h, b);
            h.append("</ul>");
        } else if (path.equals("/account")) {
            if (u == null) h.append("<h1>Account</h1><a href=\"signin\">Sign in</a>");
            else h.append("<h1>").append(u.name).append("</h1><p>").append(u.email).append("</p><p>credit ").append(u.credit).append("</p><a href=\"signout\">Sign out</a>");
        } else if (path.equals("/android-onlinepayment")) {
            h.append("<h1>Bank gateway</h1><p>Payment not made.</p><a href=\"veltaren://buy.failure\">Back to the app</a>");
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A catalogue list item linking to the book's store page. */
    private void item(StringBuilder h, Book b) {
        h.append("<li><a href=\"").append(base).append("/store?book=").append(b.id).append("&openactivity=1&title=")
                .append(enc(b.title)).append("\">").append(b.title).append("</a></li>");
    }

    private void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    private static JsonObject message(int id, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("MessageId", String.valueOf(id));
        o.addProperty("MessageText", text);
        return o;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
