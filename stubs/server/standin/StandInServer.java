/*
 * A small stand-in, written for this project, for the hotel, review and theme APIs, the URL
 * shortener and the update check that can't be had here. It runs on the JDK's own HTTP server at
 * http://localhost:18765 and computes every answer from the request and from its one data file,
 * server-data.json beside this class (read from the class path, UTF-8).
 *
 *   /hotel/hotels/search.json                 hotel search (rg pf ar geocode q+mode hotel_no sd sn cp rn
 *                                             pn px mc ha pa st sc sr rpp page; ext_kbn ignored)
 *   /hotel/hotels/<no>/plans/search.json      plans of one hotel (the plan filters, rt, q with mode=plan)
 *   /review/hotel_add_info.json               reviews (calmebex_hotel_id eval_page eval_nitem eval_site_code)
 *   /selection/categorize.json                theme categories
 *   /bitly/shorten, /s/<code>                 URL shortener and its redirect
 *   /update/<versionName>                     APK URL (text/plain) when the version is older, else 404
 *   /images/<name>.png                        placeholder PNG for each image named in the data
 *
 * Start it with: java -cp <classes>:<org.json> standin.StandInServer   (tests: StandInServer.start())
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private static final int PORT = 18765;
    private static final String DATA = "server-data.json";
    /** Hotel keys that are the server's own bookkeeping and never part of an answer. */
    private static final Set<String> INTERNAL = Set.of("rg", "pf", "ar", "image", "ha", "sc", "plans",
            "reviews", "pictures");
    private static StandInServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JSONObject data;
    private final List<JSONObject> hotels = new ArrayList<>();
    private final Set<String> images = new HashSet<>();
    private final Map<String, String> shortUrls = new LinkedHashMap<>();

    /** Starts the server on port 18765, or returns the one already running. */
    public static StandInServer start() {
        return start(PORT);
    }

    public static synchronized StandInServer start(int port) {
        if (running == null) {
            try {
                running = new StandInServer(port);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    /** Stops the running server, if any; requests then fail as with a server that is down. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server on " + running.base);
        Thread.currentThread().join();
    }

    private StandInServer(int port) throws IOException, JSONException {
        base = "http://localhost:" + port;
        data = new JSONObject(readData());
        JSONArray list = data.getJSONArray("hotels");
        for (int i = 0; i < list.length(); i++) {
            JSONObject h = list.getJSONObject(i);
            hotels.add(h);
            images.add(h.optString("image"));
            for (JSONObject p : objects(h.optJSONArray("pictures"))) {
                String name = p.getString("image");
                images.addAll("RKT".equals(p.getString("site"))
                        ? List.of(name + "_s", name + "_m", name + "_l") : List.of(name));
            }
        }
        for (JSONObject c : objects(data.getJSONArray("categories"))) images.add(c.optString("image"));
        images.remove("");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The data file from the class path; failing that (sources not copied as resources), from the source tree. */
    private static String readData() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(DATA)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Path.of("stubs/server/standin", DATA), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- HTTP

    private record Reply(int status, String type, byte[] body, String location) {
        static Reply json(JSONObject o) {
            // org.json writes "/" as "\\/"; plain "/" is the same JSON and easier to read.
            String text = o.toString().replace("\\/", "/");
            return new Reply(200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), null);
        }
        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static final Pattern PLANS = Pattern.compile("/hotel/hotels/([^/]+)/plans/search\\.json");
    private static final Pattern IMAGE = Pattern.compile("/images/([^/]+)\\.png");

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply r;
            try {
                r = "GET".equals(ex.getRequestMethod())
                        ? route(ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()))
                        : Reply.text(405, "method not allowed");
            } catch (RuntimeException | JSONException e) {
                r = Reply.text(500, String.valueOf(e));
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        }
    }

    private Reply route(String path, Map<String, String> q) throws JSONException, IOException {
        Matcher plans = PLANS.matcher(path), m;
        if (path.equals("/hotel/hotels/search.json")) return apiCall(() -> searchHotels(q));
        if (plans.matches()) return apiCall(() -> searchPlans(decode(plans.group(1)), q));
        if (path.equals("/review/hotel_add_info.json")) return Reply.json(reviews(q));
        if (path.equals("/selection/categorize.json")) return Reply.json(categories());
        if (path.equals("/bitly/shorten")) return Reply.json(shorten(q));
        if (path.startsWith("/s/")) {
            String url;
            synchronized (shortUrls) {
                url = shortUrls.get(path.substring(3));
            }
            return url == null ? notFound() : new Reply(302, null, new byte[0], url);
        }
        if (path.startsWith("/update/")) return update(decode(path.substring(8)));
        if ((m = IMAGE.matcher(path)).matches() && images.contains(decode(m.group(1)))) {
            return new Reply(200, "image/png", png(decode(m.group(1))), null);
        }
        return notFound();
    }

    private interface Api {
        JSONObject answer() throws JSONException;
    }

    /** Runs a hotel API call; a parameter it can't read gives {"error": ...}. */
    private static Reply apiCall(Api api) throws JSONException {
        try {
            return Reply.json(api.answer());
        } catch (IllegalArgumentException | java.time.DateTimeException e) {
            return Reply.json(new JSONObject().put("error", "invalid parameter: " + e.getMessage()));
        }
    }

    private static Reply notFound() {
        return Reply.text(404, "not found");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (part.isEmpty()) continue;
            q.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- hotels and plans

    /** A hotel that passed the filters, with its plans that fit and its distance from the geocode point. */
    private record Hit(int index, JSONObject hotel, List<JSONObject> plans, double km) {}

    private JSONObject searchHotels(Map<String, String> q) throws JSONException {
        String no = q.get("hotel_no");
        String[] geo = q.containsKey("geocode") ? q.get("geocode").split(",") : null;
        if (geo != null && (geo.length != 3 || !geo[2].endsWith("km"))) throw new IllegalArgumentException("geocode");
        Set<Integer> ha = ints(q.get("ha"));
        List<Hit> hits = new ArrayList<>();
        for (int i = 0; i < hotels.size(); i++) {
            JSONObject h = hotels.get(i);
            if (no != null && !no.equals(h.getString("hotel_no"))) continue;
            if (!same(q, "rg", h) || !same(q, "pf", h) || !same(q, "ar", h)) continue;
            if (!intSet(h.optJSONArray("ha")).containsAll(ha)) continue;
            double km = geo == null ? 0 : distance(Double.parseDouble(geo[0]), Double.parseDouble(geo[1]),
                    h.getDouble("lat"), h.getDouble("lng"));
            if (geo != null && km > Double.parseDouble(geo[2].substring(0, geo[2].length() - 2))) continue;
            List<JSONObject> candidates = keywordPlans(h, q);
            if (candidates == null) continue;
            List<JSONObject> fit = new ArrayList<>();
            for (JSONObject p : candidates) if (fits(h, p, q)) fit.add(p);
            if (fit.isEmpty() && no == null) continue;
            // The hotel_no lookup answers its hotel whatever the plan filters say.
            hits.add(new Hit(i, h, fit.isEmpty() ? objects(h.getJSONArray("plans")) : fit, km));
        }
        Integer cp = number(q, "cp");
        Comparator<Hit> byNo = Comparator.comparing(hit -> hit.hotel.optString("hotel_no"));
        Comparator<Hit> order = switch (q.getOrDefault("sr", "osusume")) {
            case "low" -> Comparator.<Hit>comparingInt(hit -> minPrice(hit, cp)).thenComparing(byNo);
            case "high" -> Comparator.<Hit>comparingInt(hit -> -minPrice(hit, cp)).thenComparing(byNo);
            case "rate" -> Comparator.<Hit>comparingDouble(hit -> -rating(hit.hotel)).thenComparing(byNo);
            default -> Comparator.<Hit>comparingDouble(hit -> hit.km).thenComparingInt(Hit::index);
        };
        hits.sort(order);
        JSONObject reply = page(q, hits.size());
        JSONArray out = new JSONArray();
        for (Hit hit : slice(q, hits)) {
            JSONObject o = new JSONObject();
            for (String key : keys(hit.hotel)) if (!INTERNAL.contains(key)) o.put(key, hit.hotel.get(key));
            if (hit.hotel.has("image")) {
                o.put("image_urls", new JSONObject().put("medium", image(hit.hotel.getString("image"))));
            }
            o.put("min_price", minPrice(hit, cp));
            int max = 0;
            for (JSONObject p : hit.plans) max = Math.max(max, roomPrice(p, cp));
            o.put("max_price", max);
            out.put(o);
        }
        return reply.put("hotels", out);
    }

    private JSONObject searchPlans(String no, Map<String, String> q) throws JSONException {
        JSONObject h = null;
        for (JSONObject hotel : hotels) if (hotel.getString("hotel_no").equals(no)) h = hotel;
        if (h == null) return new JSONObject().put("error", "not found");
        Integer cp = number(q, "cp"), rt = number(q, "rt");
        List<String> terms = "plan".equals(q.get("mode")) ? terms(q.get("q")) : List.of();
        List<JSONObject> plans = objects(h.getJSONArray("plans"));
        List<JSONObject> fit = new ArrayList<>();
        for (JSONObject p : plans) {
            boolean room = rt == null || p.getInt("rt") == rt;
            if (room && fits(h, p, q) && matches(terms, p.getString("name"))) fit.add(p);
        }
        Comparator<JSONObject> byIndex = Comparator.comparingInt(plans::indexOf);
        fit.sort(switch (q.getOrDefault("sr", "osusume")) {
            case "low" -> Comparator.<JSONObject>comparingInt(p -> roomPrice(p, cp)).thenComparing(byIndex);
            case "high" -> Comparator.<JSONObject>comparingInt(p -> -roomPrice(p, cp)).thenComparing(byIndex);
            default -> byIndex;
        });
        JSONObject reply = page(q, fit.size());
        JSONArray out = new JSONArray();
        for (JSONObject p : slice(q, fit)) {
            JSONObject site = data.getJSONObject("sites").getJSONObject(p.getString("site"));
            String url = site.getString("url").replace("{hotel}", no)
                    .replace("{plan}", String.valueOf(plans.indexOf(p) + 1));
            out.put(new JSONObject().put("name", p.getString("name")).put("room", p.getString("room"))
                    .put("meal", p.getString("meal")).put("price", roomPrice(p, cp))
                    .put("site", new JSONObject().put("code", p.getString("site")).put("name", site.getString("name")))
                    .put("url", url));
        }
        return reply.put("plans", out);
    }

    /**
     * The hotel's plans that the keyword leaves in play, or null when the keyword rules the hotel out:
     * mode=hotel matches the hotel's texts, mode=plan a plan's name, mode=all either.
     */
    private static List<JSONObject> keywordPlans(JSONObject h, Map<String, String> q) throws JSONException {
        List<JSONObject> plans = objects(h.getJSONArray("plans"));
        List<String> terms = terms(q.get("q"));
        if (terms.isEmpty()) return plans;
        String mode = q.getOrDefault("mode", "all");
        String text = String.join("\n", h.optString("name"), h.optString("name_kana"), h.optString("address"),
                h.optString("detail"), h.optString("access"));
        if (!mode.equals("plan") && matches(terms, text)) return plans;
        if (mode.equals("hotel")) return null;
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject p : plans) if (matches(terms, p.getString("name"))) named.add(p);
        return named.isEmpty() ? null : named;
    }

    /** Keyword terms: split on ASCII and full-width whitespace, lower-cased. */
    private static List<String> terms(String q) {
        List<String> terms = new ArrayList<>();
        for (String t : q == null ? new String[0] : q.split("[\\s\\u3000]+")) {
            if (!t.isEmpty()) terms.add(t.toLowerCase(Locale.ROOT));
        }
        return terms;
    }

    private static boolean matches(List<String> terms, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String t : terms) if (!lower.contains(t)) return false;
        return true;
    }

    /** The plan-level filters: sd+sn, cp, rn, pn/px (per person per night), mc, pa (AND), st, sc. */
    private static boolean fits(JSONObject h, JSONObject p, Map<String, String> q) throws JSONException {
        Integer cp = number(q, "cp"), rn = number(q, "rn"), pn = number(q, "pn"), px = number(q, "px"),
                mc = number(q, "mc");
        if (cp != null && (cp < p.getInt("min") || cp > p.getInt("max"))) return false;
        if (rn != null && rn > p.getInt("rooms")) return false;
        if (pn != null && p.getInt("price") < pn || px != null && p.getInt("price") > px) return false;
        if (mc != null && mc != p.getInt("mc")) return false;
        if (!intSet(p.optJSONArray("pa")).containsAll(ints(q.get("pa")))) return false;
        if (q.containsKey("st") && !List.of(q.get("st").split("-")).contains(p.getString("site"))) return false;
        String sc = q.get("sc");
        if (sc != null && !strings(p.optJSONArray("sc")).contains(sc)
                && !strings(h.optJSONArray("sc")).contains(sc)) return false;
        if (q.containsKey("sd")) {
            LocalDate day = LocalDate.parse(q.get("sd"), DateTimeFormatter.BASIC_ISO_DATE);
            Integer sn = number(q, "sn");
            List<String> closed = strings(p.optJSONArray("closed"));
            List<String> closedDays = strings(p.optJSONArray("closed_days"));
            for (int n = 0; n < (sn == null ? 1 : sn); n++, day = day.plusDays(1)) {
                if (closed.contains(day.format(DateTimeFormatter.ofPattern("MMdd")))
                        || closedDays.contains(day.getDayOfWeek().name())) return false;
            }
        }
        return true;
    }

    /** Price per room per night: the per-person price times cp (2 if absent), kept within the plan's persons range. */
    private static int roomPrice(JSONObject p, Integer cp) {
        int persons = Math.max(p.optInt("min", 1), Math.min(cp == null ? 2 : cp, p.optInt("max", 2)));
        return p.optInt("price") * persons;
    }

    private static int minPrice(Hit hit, Integer cp) {
        int min = Integer.MAX_VALUE;
        for (JSONObject p : hit.plans) min = Math.min(min, roomPrice(p, cp));
        return min;
    }

    private static double rating(JSONObject h) {
        try {
            return Double.parseDouble(h.optString("rating").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private static boolean same(Map<String, String> q, String key, JSONObject h) {
        return !q.containsKey(key) || q.get(key).equals(h.optString(key));
    }

    // ---------------------------------------------------------------- paging

    private static int rpp(Map<String, String> q) {
        Integer rpp = number(q, "rpp");
        if (rpp != null && rpp < 1) throw new IllegalArgumentException("rpp");
        return rpp == null ? 20 : rpp;
    }

    private static int pageNo(Map<String, String> q) {
        Integer page = number(q, "page");
        if (page != null && page < 1) throw new IllegalArgumentException("page");
        return page == null ? 1 : page;
    }

    private static JSONObject page(Map<String, String> q, int hits) throws JSONException {
        return new JSONObject().put("hits", hits).put("page", pageNo(q)).put("pages", (hits + rpp(q) - 1) / rpp(q));
    }

    private static <T> List<T> slice(Map<String, String> q, List<T> all) {
        int from = (pageNo(q) - 1) * rpp(q);
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + rpp(q)));
    }

    // ---------------------------------------------------------------- reviews, themes, shortener, update, images

    private JSONObject reviews(Map<String, String> q) throws JSONException {
        long started = System.nanoTime();
        String no = q.get("calmebex_hotel_id");
        int page, perPage;
        try {
            page = q.containsKey("eval_page") ? Integer.parseInt(q.get("eval_page")) : 1;
            perPage = q.containsKey("eval_nitem") ? Integer.parseInt(q.get("eval_nitem")) : 20;
        } catch (NumberFormatException e) {
            page = perPage = 0;
        }
        if (no == null || no.isEmpty() || page < 1 || perPage < 1) {
            return new JSONObject().put("status", 99).put("message", "").put("hits", 0);
        }
        List<String> sites = q.containsKey("eval_site_code") ? List.of(q.get("eval_site_code").split("-")) : null;
        JSONObject h = null;
        for (JSONObject hotel : hotels) if (hotel.getString("hotel_no").equals(no)) h = hotel;
        JSONObject reply = new JSONObject().put("status", 200).put("message", "");
        if (h == null) return reply.put("hits", 0).put("hotel_info", new JSONArray());
        List<JSONObject> reviews = new ArrayList<>();
        for (JSONObject r : objects(h.optJSONArray("reviews"))) {
            if (sites == null || sites.contains(r.getString("site"))) reviews.add(r);
        }
        double total = 0;
        JSONArray details = new JSONArray();
        for (JSONObject r : reviews) total += Double.parseDouble(r.getString("rating"));
        int from = (page - 1) * perPage;
        for (JSONObject r : reviews.subList(Math.min(from, reviews.size()), Math.min(from + perPage, reviews.size()))) {
            details.put(new JSONObject().put("evaluation_detail_site_cd", r.getString("site"))
                    .put("evaluation_detail_id", r.getString("id"))
                    .putOpt("evaluation_detail_title", r.optString("title", null))
                    .put("evaluation_detail_author", r.getString("author"))
                    .put("evaluation_detail_rating", r.getString("rating"))
                    .put("evaluation_detail_created_at", r.getString("date"))
                    .put("evaluation_detail_body", r.getString("body")));
        }
        String count = String.valueOf(reviews.size());
        JSONObject evaluation = new JSONObject().put("review_count", count)
                .put("evaluation_total", String.format(Locale.ROOT, "%.1f", reviews.isEmpty() ? 0 : total / reviews.size()))
                .put("evaluation_count", count).put("evaluation_detail", details);
        JSONArray pictures = new JSONArray();
        for (JSONObject p : objects(h.optJSONArray("pictures"))) {
            String site = p.getString("site"), name = p.getString("image");
            JSONObject o = new JSONObject().put("site_code", site);
            if ("RKT".equals(site)) {
                o.put("picture_url_s", image(name + "_s")).put("picture_url_m", image(name + "_m"))
                        .put("picture_url_l", image(name + "_l"));
            } else {
                o.put("picture_url_l", image(name));
            }
            pictures.put(o.put("picture_caption", p.getString("caption")));
        }
        JSONObject info = new JSONObject().put("evaluation_info", new JSONArray().put(evaluation))
                .put("picture_info", new JSONArray().put(new JSONObject().put("picture_detail", pictures)));
        return reply.put("hits", 1)
                .put("completed_in", String.format(Locale.ROOT, "%.3f", (System.nanoTime() - started) / 1e9))
                .put("hotel_info", new JSONArray().put(info));
    }

    private JSONObject categories() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : objects(data.getJSONArray("categories"))) {
            JSONObject o = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"));
            if (c.has("image")) o.put("image_url", image(c.getString("image")));
            out.put(o.put("plans", c.getJSONArray("plans")));
        }
        return new JSONObject().put("categories", out);
    }

    private JSONObject shorten(Map<String, String> q) throws JSONException {
        JSONObject account = data.getJSONObject("bitly");
        String longUrl = q.get("longUrl");
        String error = !account.getString("login").equals(q.get("login")) ? "INVALID_LOGIN"
                : !account.getString("apiKey").equals(q.get("apiKey")) ? "INVALID_APIKEY"
                : longUrl == null || longUrl.isEmpty() ? "MISSING_ARG_LONGURL"
                : !longUrl.matches("(?i)https?://\\S+") ? "INVALID_URI" : null;
        if (error != null) return new JSONObject().put("status_code", 500).put("status_txt", error);
        String code;
        boolean isNew = false;
        synchronized (shortUrls) {
            code = null;
            for (Map.Entry<String, String> e : shortUrls.entrySet()) {
                if (e.getValue().equals(longUrl)) code = e.getKey();
            }
            if (code == null) {
                code = Integer.toString(60466176 + (shortUrls.size() + 1) * 104729, 36);
                shortUrls.put(code, longUrl);
                isNew = true;
            }
        }
        // Unlike bit.ly's v3 answer, data carries no global_hash.
        return new JSONObject().put("status_code", 200).put("status_txt", "OK")
                .put("data", new JSONObject().put("url", base + "/s/" + code).put("hash", code)
                        .put("long_url", longUrl).put("new_hash", isNew ? 1 : 0));
    }

    private Reply update(String version) throws JSONException {
        JSONObject update = data.getJSONObject("update");
        return olderThan(version, update.getString("version")) ? Reply.text(200, update.getString("apk")) : notFound();
    }

    /** Compares the numbers in two version names ("1.0p" < "1.1p" < "1.10p"). */
    private static boolean olderThan(String version, String newest) {
        Matcher a = Pattern.compile("\\d+").matcher(version), b = Pattern.compile("\\d+").matcher(newest);
        while (b.find()) {
            if (!a.find()) return true;
            int c = new java.math.BigInteger(a.group()).compareTo(new java.math.BigInteger(b.group()));
            if (c != 0) return c < 0;
        }
        return false;
    }

    private String image(String name) {
        return base + "/images/" + name + ".png";
    }

    /** A 120x90 PNG in one colour derived from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small JSON and parameter helpers

    private static Integer number(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? null : Integer.valueOf(v.trim());
    }

    private static Set<Integer> ints(String dashed) {
        Set<Integer> set = new HashSet<>();
        if (dashed != null) for (String s : dashed.split("-")) if (!s.isEmpty()) set.add(Integer.valueOf(s.trim()));
        return set;
    }

    private static Set<Integer> intSet(JSONArray a) {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) set.add(a.optInt(i));
        return set;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }
}
