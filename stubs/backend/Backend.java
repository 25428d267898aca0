// A stand-in for the app's backend (the /classroom/*.php endpoints), which can't be had here.
// A small working HTTP server on 127.0.0.1; all data (users, contents, ratings, reports) is kept in
// memory and starts empty on every start(); categories come from stubs/backend/categories.txt.
// It serves the paths and fields the app's callers use (see README.md). JDK only, no libraries.
// Run from the project root: java stubs/backend/Backend.java 8080
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class Backend {
    static final String CATEGORIES_FILE = "stubs/backend/categories.txt";
    static final int PAGE_SIZE = 10;
    static final int FIRST_USER_ID = 1000;
    static final ZoneOffset SERVER_ZONE = ZoneOffset.ofHours(-5);
    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record Category(int id, String name, List<String> subs) {}

    static final class User {
        final int id;
        String name, code;
        User(int id, String name, String code) { this.id = id; this.name = name; this.code = code; }
    }

    static final class Content {
        final int id, author;
        final Category cat;
        final String body, time, lang, tag;
        final Map<Integer, Double> ratings = new LinkedHashMap<>(); // user id -> that user's rating
        Content(int id, Category cat, String body, String time, int author, String lang, String tag) {
            this.id = id; this.cat = cat; this.body = body; this.time = time;
            this.author = author; this.lang = lang; this.tag = tag;
        }
        double total() { return ratings.values().stream().mapToDouble(Double::doubleValue).sum(); }
    }

    record Report(int contentId, String category, String body, String report, String time) {}

    /** A request that can't be served: the reply is {"success":0,"message":...}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String message) { super(message, null, false, false); }
    }

    // ---- the data of one server instance (guarded by synchronized(this)) ----
    private final List<Category> categories;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Content> contents = new ArrayList<>(); // in rising id order
    private final List<Report> reports = new ArrayList<>();
    private int nextUserId = FIRST_USER_ID, nextContentId = 1;
    private final Map<String, Function<Map<String, String>, Map<String, Object>>> actions = new HashMap<>();

    Backend(List<Category> categories) {
        this.categories = categories;
        actions.put("add_new_user", this::addNewUser);
        actions.put("update_user_name", this::updateUserName);
        actions.put("get_category_new", this::getCategories);
        actions.put("get_content_bypge_new", p -> getContents(p, false));
        actions.put("get_more_content_new", p -> getContents(p, true));
        actions.put("add_ratings", this::addRating);
        actions.put("report_content", this::reportContent);
        actions.put("add_content_new", this::addContent);
        actions.put("get_ratinfo", this::getRatInfo);
        actions.put("get_toppers_list", this::getToppers);
    }

    /** Binds 127.0.0.1:port (0 = a free port), loads the categories, starts serving with fresh, empty data. */
    public static HttpServer start(int port) throws IOException {
        Backend backend = new Backend(loadCategories(Path.of(CATEGORIES_FILE)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        HttpServer server = start(port);
        System.out.println("backend listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static List<Category> loadCategories(Path file) throws IOException {
        List<Category> list = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int colon = line.indexOf(':');
            if (colon <= 0) throw new IOException(file + ": bad line (want \"Name: sub, sub\"): " + line);
            List<String> subs = new ArrayList<>();
            for (String s : line.substring(colon + 1).split(","))
                if (!s.isBlank()) subs.add(s.strip());
            list.add(new Category(list.size() + 1, line.substring(0, colon).strip(), List.copyOf(subs)));
        }
        if (list.isEmpty()) throw new IOException(file + ": no categories");
        return List.copyOf(list);
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/classroom/") && path.endsWith(".php")
                    ? path.substring("/classroom/".length(), path.length() - ".php".length()) : null;
            var action = name == null ? null : actions.get(name);
            int status = 200;
            Map<String, Object> reply;
            if (action == null) {
                status = 404;
                reply = obj("success", 0, "message", "not found: " + path);
            } else {
                try {
                    Map<String, String> params = params(ex);
                    synchronized (this) { reply = action.apply(params); }
                } catch (Fail f) {
                    reply = obj("success", 0, "message", f.getMessage());
                } catch (RuntimeException e) { // bad number, bad percent-encoding, ...
                    reply = obj("success", 0, "message", "bad request: " + e);
                }
            }
            byte[] out = json(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } finally {
            ex.close();
        }
    }

    /** The query string and the form-encoded body, merged (body wins). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- parameter helpers ----

    static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new Fail("missing " + key);
        return v;
    }

    static String reqNonBlank(Map<String, String> p, String key) {
        String v = req(p, key);
        if (v.isBlank()) throw new Fail("empty " + key);
        return v.strip();
    }

    static int reqInt(Map<String, String> p, String key) {
        try { return Integer.parseInt(req(p, key).strip()); }
        catch (NumberFormatException e) { throw new Fail("not a number: " + key); }
    }

    /** The app doubles single quotes in content_body, tag and name. */
    static String unquote(String s) { return s.replace("''", "'"); }

    Category category(Map<String, String> p) {
        String c = reqNonBlank(p, "category");
        for (Category cat : categories)
            if (cat.name.equalsIgnoreCase(c) || String.valueOf(cat.id).equals(c)) return cat;
        throw new Fail("unknown category: " + c);
    }

    Content content(int id) {
        for (Content c : contents) if (c.id == id) return c;
        throw new Fail("unknown content: " + id);
    }

    User userByCode(String code) {
        for (User u : users.values()) if (u.code.equals(code)) return u;
        return null;
    }

    /** Contents of cat in rising id order, only in lang / with tag when those are non-null. */
    List<Content> select(Category cat, String lang, String tag) {
        List<Content> out = new ArrayList<>();
        for (Content c : contents)
            if (c.cat == cat && (lang == null || c.lang.equals(lang)) && (tag == null || c.tag.equals(tag))) out.add(c);
        return out;
    }

    /** Number of contents per language in cat, languages sorted. */
    TreeMap<String, Integer> languages(Category cat) {
        TreeMap<String, Integer> m = new TreeMap<>();
        for (Content c : select(cat, null, null)) m.merge(c.lang, 1, Integer::sum);
        return m;
    }

    /** lang when cat has content in it, else cat's language with most content (ties: alphabetically first). */
    String resolveLanguage(Category cat, String lang) {
        TreeMap<String, Integer> m = languages(cat);
        if (m.isEmpty()) throw new Fail("no content in " + cat.name);
        if (m.containsKey(lang)) return lang;
        String best = null;
        for (var e : m.entrySet()) if (best == null || e.getValue() > m.get(best)) best = e.getKey();
        return best;
    }

    // ---- actions ----

    Map<String, Object> addNewUser(Map<String, String> p) {
        String name = unquote(reqNonBlank(p, "name")), code = reqNonBlank(p, "u_code");
        String old = p.getOrDefault("old_id", "").strip();
        User u = old.isEmpty() ? null : userByCode(old);
        if (u == null) u = userByCode(code);
        if (u == null) {
            u = new User(nextUserId++, name, code);
            users.put(u.id, u);
        }
        u.name = name;
        u.code = code;
        return obj("success", 1, "user_id", u.id, "name", u.name, "u_code", u.code);
    }

    Map<String, Object> updateUserName(Map<String, String> p) {
        User u = users.get(reqInt(p, "uid"));
        if (u == null) throw new Fail("unknown user");
        u.name = unquote(reqNonBlank(p, "name"));
        return obj("success", 1);
    }

    Map<String, Object> getCategories(Map<String, String> p) {
        String lang = reqNonBlank(p, "lang");
        List<Object> list = new ArrayList<>();
        for (Category cat : categories) {
            List<Content> inLang = select(cat, lang, null);
            List<Object> subs = new ArrayList<>();
            for (String s : cat.subs)
                subs.add(obj("sub_cat", s, "sub_total", inLang.stream().filter(c -> c.tag.equals(s)).count()));
            List<Object> langs = new ArrayList<>();
            for (String l : languages(cat).keySet()) langs.add(obj("cat_lang", l));
            if (langs.isEmpty()) langs.add(obj("cat_lang", "null"));
            list.add(obj("category_id", cat.id, "category_name", cat.name, "total_count", inLang.size(),
                    "last_row", inLang.isEmpty() ? "null" : String.valueOf(inLang.get(inLang.size() - 1).id),
                    "sub_category", subs, "language", langs));
        }
        return obj("success", 1, "category", list);
    }

    /** get_content_bypge_new (a page, newest first) and get_more_content_new (the next 10 after content_id). */
    Map<String, Object> getContents(Map<String, String> p, boolean more) {
        Category cat = category(p);
        int userId = reqInt(p, "user_id");
        String lang = resolveLanguage(cat, reqNonBlank(p, "lang"));
        String tag = p.get("category_tag");
        tag = tag == null || tag.isBlank() ? null : unquote(tag.strip());
        List<Content> all = select(cat, lang, tag), page = new ArrayList<>();
        if (!more) {
            long pageNo = p.containsKey("page_no") && !p.get("page_no").isBlank() ? reqInt(p, "page_no") : 1;
            long from = (Math.max(pageNo, 1) - 1) * PAGE_SIZE;
            for (long i = from; i < from + PAGE_SIZE && i < all.size(); i++) page.add(all.get(all.size() - 1 - (int) i));
        } else {
            int after = reqInt(p, "content_id");
            String order = req(p, "order").strip();
            if (order.equals("0")) {
                for (Content c : all) if (c.id > after && page.size() < PAGE_SIZE) page.add(c);
            } else if (order.equals("1")) {
                for (int i = all.size() - 1; i >= 0; i--)
                    if (all.get(i).id < after && page.size() < PAGE_SIZE) page.add(all.get(i));
            } else throw new Fail("order must be 0 or 1");
        }
        if (page.isEmpty()) throw new Fail("no contents");
        List<Object> rows = new ArrayList<>();
        for (Content c : page)
            rows.add(obj("content_id", c.id, "content_body", c.body, "upload_time", c.time,
                    "ratings", c.total(), "raters", c.ratings.size(),
                    "pre_rating", c.ratings.getOrDefault(userId, 0.0), "author", String.valueOf(c.author),
                    "lang", c.lang, "tag", c.tag));
        return obj("success", 1, "contents", rows, "lang_rec", lang);
    }

    Map<String, Object> addRating(Map<String, String> p) {
        Content c = content(reqInt(p, "content_id"));
        int userId = reqInt(p, "user_id");
        double r;
        try { r = Double.parseDouble(req(p, "new_rating").strip()); }
        catch (NumberFormatException e) { throw new Fail("bad new_rating"); }
        if (!(r >= 0 && r <= 5)) throw new Fail("new_rating must be 0..5");
        c.ratings.put(userId, r);
        return obj("success", 1, "new_ratings", c.total(), "new_raters", c.ratings.size());
    }

    Map<String, Object> reportContent(Map<String, String> p) {
        Content c = content(reqInt(p, "content_id"));
        String report = reqNonBlank(p, "report");
        reports.add(new Report(c.id, p.getOrDefault("category", ""), p.getOrDefault("body", ""), report, now()));
        return obj("success", 1);
    }

    Map<String, Object> addContent(Map<String, String> p) {
        String body = unquote(req(p, "content_body"));
        if (body.isBlank()) throw new Fail("empty content_body");
        Category cat = category(p);
        int author = reqInt(p, "author");
        String lang = reqNonBlank(p, "lang"), tag = unquote(req(p, "tag").strip());
        Content c = new Content(nextContentId++, cat, body, now(), author, lang, tag);
        contents.add(c);
        return obj("success", 1, "content_id", c.id);
    }

    Map<String, Object> getRatInfo(Map<String, String> p) {
        User u = users.get(reqInt(p, "user_id"));
        if (u == null) throw new Fail("unknown user");
        List<Object> rows = new ArrayList<>();
        for (Category cat : categories) {
            double total = 0;
            int raters = 0;
            boolean any = false;
            for (Content c : select(cat, null, null))
                if (c.author == u.id && !c.ratings.isEmpty()) { any = true; total += c.total(); raters += c.ratings.size(); }
            if (any) rows.add(obj("category", cat.name, "ratings", total, "raters", raters));
        }
        return obj("success", 1, "name", u.name, "contents", rows);
    }

    Map<String, Object> getToppers(Map<String, String> p) {
        Category cat = category(p);
        int asking = reqInt(p, "u_id");
        String lang = reqNonBlank(p, "lang");
        Map<Integer, double[]> sums = new TreeMap<>(); // author -> {sum of totals, sum of raters}
        for (Content c : select(cat, lang, null)) {
            double[] s = sums.computeIfAbsent(c.author, k -> new double[2]);
            s[0] += c.total();
            s[1] += c.ratings.size();
        }
        List<Integer> ranked = new ArrayList<>(sums.keySet()); // rising ids, so the sort's ties go to the lower id
        Comparator<Integer> byAverage = Comparator.comparingInt(a -> sums.get(a)[1] == 0 ? 1 : 0);
        ranked.sort(byAverage.thenComparingDouble(a -> sums.get(a)[1] == 0 ? 0 : -sums.get(a)[0] / sums.get(a)[1]));
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            int a = ranked.get(i);
            if (i >= PAGE_SIZE && a != asking) continue;
            double[] s = sums.get(a);
            User u = users.get(a);
            rows.add(obj("_id", i + 1, "author", String.valueOf(a), "name", u == null ? "" : u.name,
                    "total_ratings", s[1] == 0 ? "null" : s[0] / s[1]));
        }
        int own = ranked.indexOf(asking);
        if (own >= 0 && own < PAGE_SIZE) rows.add(rows.get(own)); // the app drops this duplicate
        return obj("success", 1, "contents", rows);
    }

    static String now() { return LocalDateTime.now(SERVER_ZONE).format(TIME_FORMAT); }

    // ---- tiny JSON writer ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (!Double.isFinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (var e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        sb.append('"');
    }
}
