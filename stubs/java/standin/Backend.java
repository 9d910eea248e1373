/*
 * Stand-in for the app's backend (the REST API under api/v1/, the /users, /terms and /info pages,
 * the images, and the push socket of Routes.getSockyUrl, which PushServer serves). The real server
 * can't be had here. It keeps in memory what the app sends, starting from stubs/data/seed.json, and
 * computes every answer from that.
 *
 * On its own: mvn -q compile exec:java -Dexec.mainClass=standin.Backend [-Dexec.args="PORT PUSH_PORT"]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    static final int PAGE_SIZE = 10;
    static final double NEAR_METRES = 500;
    static final long COOLDOWN_MS = 60 * 60 * 1000L;
    static final int POINTS_CHECKIN = 5, POINTS_POST = 2, POINTS_PHOTO = 3, POINTS_COMMENT = 1, POINTS_PLACE = 5;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static class User {
        int id; String email, password, name, description = "", sex = "1", facebookUid = "", avatar = "";
    }
    static class Place {
        int id, creator; String name, description = "", address = "", image = ""; double lat, lng; Integer category;
    }
    static class Category {
        int id; String name; Integer parent;
    }
    static class Quest {
        int id, totalSteps, points; String name, description = "", company = "", type, instructions = "", answer = "", nextQuest = "";
        List<Integer> places = new ArrayList<>();
    }
    static class Activity {
        int id, user, points; Integer place, subject, parent; String type, postContent = "", commentContent = "", questName = "", photo = "";
        long time; boolean silent;
    }
    static class Checkin {
        int user, place; long time; boolean valid;
    }
    static class Friendship {
        int id, sender, receiver; String state = "pending"; long time;
    }
    static class Notification {
        int id, user, partner; Integer activity, achievement; String type, subject, body, icon = "", points = ""; long time;
        Long previewed, read;
    }
    static class Achievement {
        int id, user, quest; String placeName = ""; long time;
    }
    static class Answer {
        int user, quest, place; boolean proper;
    }

    final List<User> users = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<Quest> quests = new ArrayList<>();
    final List<Activity> activities = new ArrayList<>();
    final List<Checkin> checkins = new ArrayList<>();
    final List<Friendship> friendships = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Achievement> achievements = new ArrayList<>();
    final List<Answer> answers = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<Integer, double[]> lastPosition = new HashMap<>();
    int nextId = 1;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private HttpServer http;
    private PushServer push;
    private String base;

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Backend: " + b.baseUrl() + "   push socket: " + b.socketUrl());
        System.out.println("Point the app at it with -Dnorlaria.host=" + b.baseUrl() + " -Dnorlaria.socket=" + b.socketUrl());
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1; a port of 0 takes a free one. */
    public static Backend start(int port, int pushPort) throws IOException {
        Backend b = new Backend();
        b.seed();
        b.push = new PushServer(pushPort);
        b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.http.createContext("/", b::handle);
        b.http.setExecutor(Executors.newCachedThreadPool());
        b.http.start();
        b.base = "http://127.0.0.1:" + b.http.getAddress().getPort() + "/";
        return b;
    }

    public String baseUrl() {
        return base;
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + push.port() + "/client_id/";
    }

    public void stop() {
        http.stop(0);
        push.stop();
    }

    // ------------------------------------------------------------------ seed

    void seed() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            JsonObject s = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : s.getAsJsonArray("users")) {
                JsonObject o = e.getAsJsonObject();
                User u = new User();
                u.id = nextId++;
                u.email = str(o, "email"); u.password = str(o, "password"); u.name = str(o, "screen_name");
                u.description = str(o, "description"); u.sex = str(o, "sex"); u.facebookUid = str(o, "facebook_uid");
                users.add(u);
            }
            for (JsonElement e : s.getAsJsonArray("categories")) {
                Category c = category(e.getAsJsonObject().get("name").getAsString(), null);
                for (JsonElement child : e.getAsJsonObject().getAsJsonArray("children")) {
                    category(child.getAsString(), c.id);
                }
            }
            for (JsonElement e : s.getAsJsonArray("places")) {
                JsonObject o = e.getAsJsonObject();
                Place p = new Place();
                p.id = nextId++;
                p.creator = users.get(0).id;
                p.name = str(o, "name"); p.description = str(o, "description"); p.address = str(o, "full_address");
                p.lat = o.get("lat").getAsDouble(); p.lng = o.get("lng").getAsDouble();
                String cat = str(o, "category");
                categories.stream().filter(c -> c.name.equals(cat)).findFirst().ifPresent(c -> p.category = c.id);
                places.add(p);
            }
            Map<Quest, String> next = new HashMap<>();
            for (JsonElement e : s.getAsJsonArray("quests")) {
                JsonObject o = e.getAsJsonObject();
                Quest q = new Quest();
                q.id = o.get("id").getAsInt();
                q.name = str(o, "name"); q.description = str(o, "description"); q.company = str(o, "company");
                q.type = str(o, "type"); q.instructions = str(o, "instructions"); q.answer = str(o, "answer");
                q.totalSteps = o.get("total_steps").getAsInt(); q.points = o.get("points").getAsInt();
                for (JsonElement pn : o.getAsJsonArray("places")) {
                    places.stream().filter(p -> p.name.equals(pn.getAsString())).findFirst().ifPresent(p -> q.places.add(p.id));
                }
                next.put(q, str(o, "next_quest"));
                quests.add(q);
            }
            next.forEach((q, n) -> quests.stream().filter(x -> x.name.equals(n)).findFirst().ifPresent(x -> q.nextQuest = String.valueOf(x.id)));
            nextId = Math.max(nextId, quests.stream().mapToInt(q -> q.id).max().orElse(0) + 1);
        }
    }

    private Category category(String name, Integer parent) {
        Category c = new Category();
        c.id = nextId++; c.name = name; c.parent = parent;
        categories.add(c);
        return c;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    // ------------------------------------------------------------------ HTTP plumbing

    static class Req {
        String method, path; Map<String, String> query = new HashMap<>(); Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>(); User user; Matcher m;

        String q(String k) { return query.get(k); }
        double num(String k, double def) {
            try { return Double.parseDouble(query.get(k)); } catch (Exception e) { return def; }
        }
        int page() {
            try { return Math.max(1, Integer.parseInt(query.get("page"))); } catch (Exception e) { return 1; }
        }
        int id(int group) { return Integer.parseInt(m.group(group)); }
    }

    static class Reply {
        int status; String type; byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req req = parse(ex);
            synchronized (this) {
                r = route(req, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "server error: " + e);
        }
        if (r.status == 401) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"norlaria\"");
        }
        ex.getResponseHeaders().add("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        parseForm(ex.getRequestURI().getRawQuery(), req.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.form);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, req.form, req.files);
        }
        return req;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        return json(status, Map.of("error", message));
    }

    private Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private Reply html(String title, String body) {
        String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private User authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] cred = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return cred.length < 2 ? null : users.stream().filter(u -> u.email.equalsIgnoreCase(cred[0]) && u.password.equals(cred[1])).findFirst().orElse(null);
    }

    private boolean at(Req req, String method, String regex) {
        if (!req.method.equals(method)) {
            return false;
        }
        Matcher m = Pattern.compile(regex).matcher(req.path);
        if (m.matches()) {
            req.m = m;
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ routes

    private Reply route(Req req, String auth) {
        if (at(req, "GET", "/users")) return rankingPage();
        if (at(req, "GET", "/terms")) return html("Regulamin", "<p>Korzystając z aplikacji, zgadzasz się dzielić swoimi czekinami, wpisami i zdjęciami z innymi użytkownikami.</p>");
        if (at(req, "GET", "/info")) return html("Pomoc", "<p>Rób czekiny w miejscach wokół siebie, dodawaj wpisy i zdjęcia, wykonuj misje i zdobywaj odznaki. Punkty ustalają Twoje miejsce w rankingu.</p>");
        if (at(req, "GET", "/(images/.+|uploads/.+)")) {
            byte[] img = images.get(req.m.group(1));
            return img == null ? error(404, "no such image") : new Reply(200, "image/jpeg", img);
        }
        if (!req.path.startsWith("/api/v1/")) return error(404, "not found");
        if (at(req, "POST", "/api/v1/users.json")) return signUp(req);
        req.user = authenticate(auth);
        if (req.user == null) return error(401, "unauthorized");
        User me = req.user;
        String a = "/api/v1/";

        if (at(req, "GET", a + "current_user.json")) return json(200, user(me, me, true));
        if (at(req, "GET", a + "current_user/friends.json")) return json(200, users(friendsOf(me.id), me));
        if (at(req, "GET", a + "current_user/activities.json")) return json(200, page(req, stream(x -> x.user == me.id), me));
        if (at(req, "GET", a + "current_user/achievements.json")) return json(200, achievementsOf(me.id));
        if (at(req, "GET", a + "current_user/achievements/(\\d+).json")) {
            Achievement ach = find(achievements, x -> x.id == req.id(1) && x.user == me.id);
            return ach == null ? error(404, "no such achievement") : json(200, achievement(ach));
        }
        if (at(req, "GET", a + "users.json")) return searchUsers(req);
        if (at(req, "GET", a + "users/facebookers.json")) return facebookers(req);
        if (at(req, "GET", a + "users/(\\d+).json")) {
            User u = userById(req.id(1));
            return u == null ? error(404, "no such user") : json(200, user(u, me, false));
        }
        if (at(req, "PUT", a + "users/(\\d+).json")) return updateProfile(req);
        if (at(req, "GET", a + "users/(\\d+)/friends.json")) return json(200, users(friendsOf(req.id(1)), me));
        if (at(req, "GET", a + "users/(\\d+)/activities.json")) {
            int uid = req.id(1);
            return json(200, page(req, stream(x -> x.user == uid && (!x.silent || uid == me.id)), me));
        }
        if (at(req, "GET", a + "users/(\\d+)/achievements.json")) return json(200, achievementsOf(req.id(1)));

        if (at(req, "GET", a + "places.json")) return nearbyPlaces(req, places);
        if (at(req, "POST", a + "places.json")) return createPlace(req);
        if (at(req, "GET", a + "place_categories.json")) return categoriesTree();
        if (req.path.matches(a + "places/\\d+.*") && placeById(Integer.parseInt(req.path.replaceAll(a + "places/(\\d+).*", "$1"))) == null) {
            return error(404, "no such place");
        }
        if (at(req, "GET", a + "places/(\\d+).json")) return json(200, place(placeById(req.id(1)), me));
        if (at(req, "POST", a + "places/(\\d+)/checkins.json")) return checkin(req);
        if (at(req, "GET", a + "places/(\\d+)/posts.json")) {
            int pid = req.id(1);
            return json(200, page(req, stream(x -> pid == nz(x.place) && x.type.equals("Activity::CreatePostActivity")), me));
        }
        if (at(req, "POST", a + "places/(\\d+)/posts.json")) return post(req);
        if (at(req, "GET", a + "places/(\\d+)/photos.json")) return photos(req);
        if (at(req, "POST", a + "places/(\\d+)/photos.json")) return uploadPhoto(req);
        if (at(req, "GET", a + "places/(\\d+)/activities.json")) {
            int pid = req.id(1);
            return json(200, page(req, stream(x -> pid == nz(x.place) && !x.silent), me));
        }
        if (at(req, "GET", a + "places/(\\d+)/quests.json")) {
            int pid = req.id(1);
            List<Object> out = new ArrayList<>();
            for (Quest q : quests) if (q.places.contains(pid)) out.add(quest(q, me, null));
            return json(200, out);
        }
        if (at(req, "POST", a + "places/(\\d+)/answers.json")) return answer(req);

        if (at(req, "GET", a + "quests.json")) {
            List<Object> out = new ArrayList<>();
            for (Quest q : quests) out.add(quest(q, me, new double[] {req.num("lat", 0), req.num("lng", 0)}));
            return json(200, out);
        }
        if (at(req, "GET", a + "quests/featured.json")) {
            List<Object> out = new ArrayList<>();
            for (Quest q : quests) if (!q.company.isEmpty()) out.add(quest(q, me, null));
            return json(200, out);
        }
        if (at(req, "GET", a + "quests/(\\d+).json")) {
            Quest q = questById(req.id(1));
            return q == null ? error(404, "no such quest") : json(200, quest(q, me, null));
        }
        if (at(req, "GET", a + "quests/(\\d+)/places.json")) {
            Quest q = questById(req.id(1));
            if (q == null) return error(404, "no such quest");
            List<Place> in = new ArrayList<>();
            for (Place p : places) if (q.places.contains(p.id)) in.add(p);
            return nearbyPlaces(req, in);
        }
        if (at(req, "GET", a + "quests/(\\d+)/ranking.json")) return questRanking(req);

        if (at(req, "GET", a + "activities.json")) return json(200, page(req, stream(x -> !x.silent), me));
        if (at(req, "GET", a + "activities/(\\d+).json")) {
            Activity x = activityById(req.id(1));
            return x == null ? error(404, "no such activity") : json(200, activity(x, me));
        }
        if (at(req, "DELETE", a + "activities/(\\d+).json")) return deleteActivity(req);
        if (at(req, "GET", a + "activities/(\\d+)/comments.json")) {
            int aid = req.id(1);
            List<Object> out = new ArrayList<>();
            for (Activity c : activities) if (c.type.equals("Activity::CreateCommentActivity") && nz(c.parent) == aid) out.add(comment(c, me));
            return json(200, out);
        }
        if (at(req, "POST", a + "activities/(\\d+)/comments.json")) return addComment(req);
        if (at(req, "DELETE", a + "activities/(\\d+)/comments/(\\d+).json")) return deleteComment(req);

        if (at(req, "GET", a + "notifications.json")) {
            List<Notification> mine = new ArrayList<>();
            for (Notification n : notifications) if (n.user == me.id) mine.add(n);
            mine.sort(Comparator.comparingLong((Notification n) -> n.time).thenComparingInt(n -> n.id).reversed());
            List<Object> out = new ArrayList<>();
            for (Notification n : slice(mine, req.page())) out.add(notification(n));
            return json(200, out);
        }
        if (at(req, "GET", a + "notifications/unread_count")) return text(String.valueOf(unread(me.id)));
        if (at(req, "GET", a + "notifications/(\\d+).json")) {
            Notification n = find(notifications, x -> x.id == req.id(1) && x.user == me.id);
            return n == null ? error(404, "no such notification") : json(200, notification(n));
        }
        if (at(req, "GET", a + "notifications/(\\d+)/invalidate")) {
            Notification n = find(notifications, x -> x.id == req.id(1) && x.user == me.id);
            if (n == null) return error(404, "no such notification");
            long now = System.currentTimeMillis();
            if (n.previewed == null) n.previewed = now;
            if ("true".equals(req.q("read")) && n.read == null) n.read = now;
            return json(200, Map.of("status", "ok", "unread_notifications_count", unread(me.id)));
        }

        if (at(req, "POST", a + "friendships.json")) return invite(req);
        if (at(req, "DELETE", a + "friendships/(\\d+)")) return friendship(req, "delete");
        if (at(req, "POST", a + "friendships/(\\d+)/confirm")) return friendship(req, "confirm");
        if (at(req, "POST", a + "friendships/(\\d+)/decline")) return friendship(req, "decline");
        return error(404, "not found");
    }

    // ------------------------------------------------------------------ users and friends

    private Reply signUp(Req req) {
        String name = req.form.getOrDefault("user[screen_name]", "").trim();
        String email = req.form.getOrDefault("user[email]", "").trim();
        String password = req.form.getOrDefault("user[password]", "");
        List<String> errors = new ArrayList<>();
        if (name.isEmpty()) errors.add("Nazwa nie może być pusta");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("E-mail jest nieprawidłowy");
        else if (users.stream().anyMatch(u -> u.email.equalsIgnoreCase(email))) errors.add("E-mail jest już zajęty");
        if (password.length() < 6) errors.add("Hasło jest za krótkie (co najmniej 6 znaków)");
        if (!password.equals(req.form.getOrDefault("user[password_confirmation]", ""))) errors.add("Hasła się nie zgadzają");
        if (!errors.isEmpty()) return json(422, errors);
        User u = new User();
        u.id = nextId++;
        u.name = name; u.email = email; u.password = password;
        u.sex = req.form.getOrDefault("user[sex]", "1");
        users.add(u);
        return json(201, user(u, u, true));
    }

    private Reply updateProfile(Req req) {
        User me = req.user;
        if (req.form.containsKey("user[description]")) me.description = req.form.get("user[description]");
        if (!req.files.isEmpty()) {
            String key = "images/avatars/" + me.id + "-" + (nextId++) + ".jpg";
            images.put(key, req.files.values().iterator().next());
            me.avatar = base + key;
        }
        return json(200, user(me, me, true));
    }

    private Reply searchUsers(Req req) {
        String q = req.q("query") == null ? "" : req.q("query").toLowerCase();
        List<User> found = new ArrayList<>();
        for (User u : users) if (u.name.toLowerCase().contains(q)) found.add(u);
        return json(200, users(found, req.user));
    }

    private Reply facebookers(Req req) {
        Set<String> uids = new LinkedHashSet<>(List.of((req.q("uids") == null ? "" : req.q("uids")).split(",")));
        List<Object> out = new ArrayList<>();
        for (User u : users) {
            if (!u.facebookUid.isEmpty() && uids.contains(u.facebookUid) && u.id != req.user.id) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", String.valueOf(u.id));
                r.put("uid", u.facebookUid);
                r.put("related_friendship", friendshipJson(between(u.id, req.user.id)));
                out.add(r);
            }
        }
        return json(200, out);
    }

    private Reply invite(Req req) {
        User to;
        try {
            to = userById(Integer.parseInt(req.form.getOrDefault("friendship[receiver_id]", "")));
        } catch (NumberFormatException e) {
            to = null;
        }
        if (to == null || to.id == req.user.id) return error(422, "no such user");
        if (between(to.id, req.user.id) != null) return error(422, "already invited");
        Friendship f = new Friendship();
        f.id = nextId++; f.sender = req.user.id; f.receiver = to.id; f.time = System.currentTimeMillis();
        friendships.add(f);
        Notification n = notify(to.id, "Notification::FriendRequestNotification", "Zaproszenie do znajomych",
                req.user.name + " zaprasza Cię do grona znajomych.");
        n.partner = req.user.id;
        n.icon = req.user.avatar;
        push(n, null);
        return json(201, friendshipJson(f));
    }

    private Reply friendship(Req req, String action) {
        Friendship f = find(friendships, x -> x.id == req.id(1));
        int me = req.user.id;
        if (f == null) return error(404, "no such friendship");
        boolean allowed = action.equals("delete") ? (f.sender == me || f.receiver == me) : f.receiver == me;
        if (!allowed) return error(403, "forbidden");
        if (action.equals("confirm")) f.state = "confirmed";
        else friendships.remove(f);
        return text("OK");
    }

    List<User> friendsOf(int uid) {
        List<User> out = new ArrayList<>();
        for (Friendship f : friendships) {
            if (f.state.equals("confirmed") && (f.sender == uid || f.receiver == uid)) out.add(userById(f.sender == uid ? f.receiver : f.sender));
        }
        return out;
    }

    Friendship between(int a, int b) {
        return find(friendships, f -> (f.sender == a && f.receiver == b) || (f.sender == b && f.receiver == a));
    }

    int points(int uid) {
        int sum = 0;
        for (Activity x : activities) if (x.user == uid) sum += x.points;
        return sum;
    }

    int position(User u) {
        int pos = 1, mine = points(u.id);
        for (User o : users) {
            int p = points(o.id);
            if (p > mine || (p == mine && o.id < u.id)) pos++;
        }
        return pos;
    }

    int unread(int uid) {
        int c = 0;
        for (Notification n : notifications) if (n.user == uid && n.read == null) c++;
        return c;
    }

    private Reply rankingPage() {
        List<User> sorted = new ArrayList<>(users);
        sorted.sort(Comparator.comparingInt(this::position));
        StringBuilder sb = new StringBuilder("<ol>");
        for (User u : sorted) sb.append("<li>").append(escape(u.name)).append(" – ").append(points(u.id)).append(" pkt.</li>");
        return html("Ranking", sb.append("</ol>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ places

    private Reply nearbyPlaces(Req req, List<Place> from) {
        double lat = req.num("lat", 0), lng = req.num("lng", 0);
        lastPosition.put(req.user.id, new double[] {lat, lng});
        List<Place> sorted = new ArrayList<>(from);
        sorted.sort(Comparator.comparingDouble((Place p) -> distance(lat, lng, p.lat, p.lng)).thenComparingInt(p -> p.id));
        List<Object> out = new ArrayList<>();
        for (Place p : slice(sorted, req.page())) out.add(place(p, req.user));
        return json(200, out);
    }

    private Reply createPlace(Req req) {
        String name = req.form.getOrDefault("place[name]", "").trim();
        List<String> errors = new ArrayList<>();
        if (name.isEmpty()) errors.add("Nazwa nie może być pusta");
        Integer category = null;
        if (req.form.containsKey("place[place_category_id]")) {
            String cid = req.form.get("place[place_category_id]");
            Category c = find(categories, x -> String.valueOf(x.id).equals(cid));
            if (c == null) errors.add("Nie ma takiej kategorii");
            else category = c.id;
        }
        if (!errors.isEmpty()) return json(422, errors);
        Place p = new Place();
        p.id = nextId++;
        p.creator = req.user.id;
        p.name = name;
        p.description = req.form.getOrDefault("place[description]", "");
        p.category = category;
        if (req.form.containsKey("place[geo][lat]")) {
            p.lat = Double.parseDouble(req.form.get("place[geo][lat]"));
            p.lng = Double.parseDouble(req.form.get("place[geo][lng]"));
        } else {
            double[] pos = lastPosition.getOrDefault(req.user.id, new double[] {0, 0});
            p.lat = pos[0]; p.lng = pos[1];
            p.address = req.form.getOrDefault("place[full_address]", "");
        }
        byte[] img = req.files.get("place[image]");
        if (img != null) {
            String key = "images/places/" + p.id + ".jpg";
            images.put(key, img);
            p.image = base + key;
        }
        places.add(p);
        Activity x = act("Activity::CreatePlaceActivity", req.user.id, p.id, POINTS_PLACE);
        x.subject = p.id;
        completeQuests(req.user, p.id);
        return json(201, place(p, req.user));
    }

    private Reply categoriesTree() {
        List<Object> out = new ArrayList<>();
        for (Category c : categories) {
            if (c.parent != null) continue;
            Map<String, Object> top = categoryJson(c);
            List<Object> kids = new ArrayList<>();
            for (Category k : categories) if (k.parent != null && k.parent == c.id) kids.add(categoryJson(k));
            top.put("children", kids);
            out.add(top);
        }
        return json(200, out);
    }

    private Map<String, Object> categoryJson(Category c) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(c.id));
        r.put("name", c.name);
        r.put("parent_id", c.parent == null ? null : String.valueOf(c.parent));
        r.put("children", new ArrayList<>());
        return r;
    }

    private Reply checkin(Req req) {
        Place p = placeById(req.id(1));
        long now = System.currentTimeMillis();
        int me = req.user.id;
        if (checkins.stream().anyMatch(c -> c.user == me && c.place == p.id && now - c.time < COOLDOWN_MS)) {
            return error(400, "Czekin w tym miejscu był przed chwilą");
        }
        double lat = Double.parseDouble(req.form.getOrDefault("checkin[lat]", "0"));
        double lng = Double.parseDouble(req.form.getOrDefault("checkin[lng]", "0"));
        lastPosition.put(me, new double[] {lat, lng});
        Checkin c = new Checkin();
        c.user = me; c.place = p.id; c.time = now; c.valid = distance(lat, lng, p.lat, p.lng) <= NEAR_METRES;
        checkins.add(c);
        Activity x = act("Activity::CreateCheckinActivity", me, p.id, c.valid ? POINTS_CHECKIN : 0);
        x.silent = "true".equals(req.form.get("checkin[silent]"));
        x.subject = checkins.size();
        completeQuests(req.user, p.id);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("place_id", String.valueOf(p.id));
        r.put("valid_distance", c.valid);
        return json(201, r);
    }

    private Reply post(Req req) {
        String content = req.form.getOrDefault("post[content]", "").trim();
        if (content.isEmpty()) return error(422, "Wpis nie może być pusty");
        Activity x = act("Activity::CreatePostActivity", req.user.id, req.id(1), POINTS_POST);
        x.postContent = content;
        completeQuests(req.user, x.place);
        return json(201, activity(x, req.user));
    }

    private Reply photos(Req req) {
        int pid = req.id(1);
        List<Activity> list = stream(x -> pid == nz(x.place) && x.type.equals("Activity::CreatePhotoActivity"));
        List<Object> out = new ArrayList<>();
        for (Activity x : slice(list, req.page())) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(x.id));
            r.put("name", "");
            r.put("thumb_image_url", x.photo);
            r.put("original_image_url", x.photo.replace("/thumb/", "/original/"));
            out.add(r);
        }
        return json(200, out);
    }

    private Reply uploadPhoto(Req req) {
        byte[] img = req.files.get("photo[image]");
        if (img == null) return error(422, "Brak zdjęcia");
        int id = nextId++;
        images.put("uploads/photos/" + id + "/thumb/photo.jpg", img);
        images.put("uploads/photos/" + id + "/original/photo.jpg", img);
        Activity x = act("Activity::CreatePhotoActivity", req.user.id, req.id(1), POINTS_PHOTO);
        x.photo = base + "uploads/photos/" + id + "/thumb/photo.jpg";
        x.subject = id;
        completeQuests(req.user, x.place);
        return json(200, activity(x, req.user));
    }

    // ------------------------------------------------------------------ quests

    /** Steps done by the user on the quest; with place, only what was done there. */
    int progress(Quest q, int uid, Integer place) {
        Predicate<Integer> here = pid -> pid != null && q.places.contains(pid) && (place == null || place.equals(pid));
        switch (q.type) {
            case "Quest::CheckinQuest":
                return (int) checkins.stream().filter(c -> c.user == uid && c.valid && here.test(c.place)).count();
            case "Quest::DistinctCheckinQuest":
                return (int) checkins.stream().filter(c -> c.user == uid && c.valid && here.test(c.place)).map(c -> c.place).distinct().count();
            case "Quest::PostQuest":
                return count(uid, "Activity::CreatePostActivity", here);
            case "Quest::PhotoQuest":
                return count(uid, "Activity::CreatePhotoActivity", here);
            case "Quest::NewPlaceQuest":
                return count(uid, "Activity::CreatePlaceActivity", pid -> true);
            case "Quest::AnswerQuest":
                return answers.stream().anyMatch(a -> a.user == uid && a.quest == q.id && a.proper && here.test(a.place)) ? 1 : 0;
            default:
                return 0;
        }
    }

    private int count(int uid, String type, Predicate<Integer> where) {
        return (int) activities.stream().filter(x -> x.user == uid && x.type.equals(type) && where.test(x.place)).count();
    }

    /** Completes, once, every quest whose steps the user has now done (the last one at place). */
    void completeQuests(User u, Integer place) {
        for (Quest q : quests) {
            if (achievements.stream().anyMatch(a -> a.user == u.id && a.quest == q.id) || progress(q, u.id, null) < q.totalSteps) {
                continue;
            }
            Achievement ach = new Achievement();
            ach.id = nextId++; ach.user = u.id; ach.quest = q.id; ach.time = System.currentTimeMillis();
            Place where = place == null ? null : placeById(place);
            ach.placeName = where == null ? "" : where.name;
            achievements.add(ach);
            Activity x = act("Activity::CompleteQuestActivity", u.id, where == null ? null : where.id, q.points);
            x.questName = q.name;
            x.subject = ach.id;
            Notification n = notify(u.id, "Notification::CompleteQuestNotification", "Misja ukończona: " + q.name,
                    "Ukończyłeś misję " + q.name + " i zdobywasz " + q.points + " pkt.");
            n.achievement = ach.id;
            n.points = String.valueOf(q.points);
            push(n, achievement(ach));
        }
    }

    private Reply answer(Req req) {
        Place p = placeById(req.id(1));
        Quest q;
        try {
            q = questById(Integer.parseInt(req.form.getOrDefault("answer[quest_id]", "")));
        } catch (NumberFormatException e) {
            q = null;
        }
        if (q == null || !q.places.contains(p.id)) return error(422, "no such quest here");
        double lat = Double.parseDouble(req.form.getOrDefault("answer[lat]", "0"));
        double lng = Double.parseDouble(req.form.getOrDefault("answer[lng]", "0"));
        boolean near = distance(lat, lng, p.lat, p.lng) <= NEAR_METRES;
        boolean proper = near && q.type.equals("Quest::AnswerQuest")
                && req.form.getOrDefault("answer[content]", "").trim().equalsIgnoreCase(q.answer.trim());
        Answer a = new Answer();
        a.user = req.user.id; a.quest = q.id; a.place = p.id; a.proper = proper;
        answers.add(a);
        if (proper) completeQuests(req.user, p.id);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(nextId++));
        r.put("place_id", p.id);
        r.put("quest_id", q.id);
        r.put("is_valid", near);
        r.put("proper", proper);
        return json(201, r);
    }

    private Reply questRanking(Req req) {
        Quest q = questById(req.id(1));
        if (q == null) return error(404, "no such quest");
        Integer place = req.q("place_id") == null || req.q("place_id").isEmpty() ? null : Integer.valueOf(req.q("place_id"));
        List<Object[]> scored = new ArrayList<>();
        for (User u : users) {
            int steps = Math.min(progress(q, u.id, place), q.totalSteps);
            if (steps > 0) scored.add(new Object[] {u, q.points * steps / q.totalSteps});
        }
        scored.sort(Comparator.comparingInt((Object[] s) -> -(Integer) s[1]).thenComparingInt(s -> ((User) s[0]).id));
        List<Object> out = new ArrayList<>();
        for (Object[] s : scored) {
            Map<String, Object> r = user((User) s[0], req.user, false);
            r.put("points", s[1]);
            out.add(r);
        }
        return json(200, out);
    }

    // ------------------------------------------------------------------ activities and comments

    private Reply addComment(Req req) {
        Activity parent = activityById(req.id(1));
        if (parent == null) return error(404, "no such activity");
        String content = req.form.getOrDefault("comment[content]", "").trim();
        if (content.isEmpty()) return error(422, "Komentarz nie może być pusty");
        Activity c = act("Activity::CreateCommentActivity", req.user.id, parent.place, POINTS_COMMENT);
        c.commentContent = content;
        c.parent = parent.id;
        Set<Integer> told = new LinkedHashSet<>();
        if (parent.user != req.user.id) {
            told.add(parent.user);
            pushAbout(notify(parent.user, "Notification::MyActivityCommentedNotification", "Nowy komentarz",
                    req.user.name + " skomentował(a) Twoją aktywność: " + content), parent.id);
        }
        for (Activity o : new ArrayList<>(activities)) {
            if (nz(o.parent) == parent.id && o.user != req.user.id && o.user != parent.user && told.add(o.user)) {
                pushAbout(notify(o.user, "Notification::OtherActivityCommentedNotification", "Nowy komentarz",
                        req.user.name + " też skomentował(a): " + content), parent.id);
            }
        }
        return json(201, comment(c, req.user));
    }

    private void pushAbout(Notification n, int activityId) {
        n.activity = activityId;
        push(n, null);
    }

    private Reply deleteActivity(Req req) {
        Activity x = activityById(req.id(1));
        if (x == null) return error(404, "no such activity");
        if (x.user != req.user.id) return error(403, "forbidden");
        activities.removeIf(o -> o == x || nz(o.parent) == x.id);
        return json(200, Map.of("status", "ok"));
    }

    private Reply deleteComment(Req req) {
        Activity c = activityById(req.id(2));
        if (c == null || nz(c.parent) != req.id(1)) return error(404, "no such comment");
        if (c.user != req.user.id) return error(403, "forbidden");
        activities.remove(c);
        return json(200, Map.of("status", "ok"));
    }

    private Activity act(String type, int user, Integer place, int points) {
        Activity x = new Activity();
        x.id = nextId++; x.type = type; x.user = user; x.place = place; x.points = points; x.time = System.currentTimeMillis();
        activities.add(x);
        return x;
    }

    /** Newest first, comments left out (they show under their parent). */
    List<Activity> stream(Predicate<Activity> which) {
        List<Activity> out = new ArrayList<>();
        for (Activity x : activities) if (which.test(x)) out.add(x);
        out.sort(Comparator.comparingLong((Activity x) -> x.time).thenComparingInt(x -> x.id).reversed());
        return out;
    }

    private List<Object> page(Req req, List<Activity> list, User me) {
        List<Object> out = new ArrayList<>();
        for (Activity x : slice(list, req.page())) out.add(activity(x, me));
        return out;
    }

    static <T> List<T> slice(List<T> list, int page) {
        int from = (page - 1) * PAGE_SIZE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    // ------------------------------------------------------------------ notifications and push

    private Notification notify(int user, String type, String subject, String body) {
        Notification n = new Notification();
        n.id = nextId++; n.user = user; n.type = type; n.subject = subject; n.body = body; n.time = System.currentTimeMillis();
        notifications.add(n);
        return n;
    }

    /** Sends the notification to its user's socket as one ShortNotification. */
    private void push(Notification n, Map<String, Object> achievement) {
        Map<String, Object> wrapper = new LinkedHashMap<>();
        wrapper.put("id", String.valueOf(n.id));
        wrapper.put("type", n.type);
        wrapper.put("unread_notifications_count", unread(n.user));
        if (achievement != null) wrapper.put("achievement", achievement);
        Map<String, Object> shortNotification = new LinkedHashMap<>();
        shortNotification.put("id", String.valueOf(n.id));
        shortNotification.put("unread_notifications_count", unread(n.user));
        shortNotification.put("body", gson.toJson(wrapper));
        push.send(String.valueOf(n.user), gson.toJson(shortNotification));
    }

    // ------------------------------------------------------------------ JSON views

    Map<String, Object> user(User u, User me, boolean self) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(u.id));
        r.put("screen_name", u.name);
        r.put("description", u.description);
        r.put("avatar_url", u.avatar);
        r.put("points", points(u.id));
        r.put("position", position(u));
        r.put("achievements_count", (int) achievements.stream().filter(a -> a.user == u.id).count());
        r.put("checkins_count", (int) checkins.stream().filter(c -> c.user == u.id).count());
        r.put("related_friendship", u.id == me.id ? null : friendshipJson(between(u.id, me.id)));
        r.put("unread_notifications_count", self ? unread(u.id) : 0);
        if (self) r.put("email", u.email);
        return r;
    }

    private List<Object> users(List<User> list, User me) {
        List<Object> out = new ArrayList<>();
        for (User u : list) out.add(user(u, me, false));
        return out;
    }

    private Map<String, Object> friendshipJson(Friendship f) {
        if (f == null) return null;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(f.id));
        r.put("sender_id", String.valueOf(f.sender));
        r.put("receiver_id", String.valueOf(f.receiver));
        r.put("state", f.state);
        r.put("created_at_utc", TIME.format(Instant.ofEpochMilli(f.time)));
        return r;
    }

    Map<String, Object> place(Place p, User me) {
        long now = System.currentTimeMillis();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(p.id));
        r.put("name", p.name);
        r.put("full_address", p.address);
        r.put("description", p.description);
        r.put("img_url", p.image);
        r.put("lat", p.lat);
        r.put("lng", p.lng);
        r.put("recently_visited", checkins.stream().anyMatch(c -> c.user == me.id && c.place == p.id && now - c.time < COOLDOWN_MS));
        r.put("checkin_count", (int) checkins.stream().filter(c -> c.user == me.id && c.place == p.id).count());
        return r;
    }

    Map<String, Object> quest(Quest q, User me, double[] from) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(q.id));
        r.put("name", q.name);
        r.put("description", q.description);
        r.put("company", q.company);
        r.put("instructions", q.instructions);
        r.put("logo_url", "");
        r.put("badge_url", "");
        r.put("type", q.type);
        r.put("completed_steps", Math.min(progress(q, me.id, null), q.totalSteps));
        r.put("total_steps", q.totalSteps);
        int distance = -1;
        if (from != null) {
            for (int pid : q.places) {
                Place p = placeById(pid);
                int d = (int) distance(from[0], from[1], p.lat, p.lng);
                if (distance < 0 || d < distance) distance = d;
            }
        }
        r.put("distance", distance);
        r.put("points", String.valueOf(q.points));
        return r;
    }

    Map<String, Object> activity(Activity x, User me) {
        Place p = x.place == null ? null : placeById(x.place);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(x.id));
        r.put("type", x.type);
        r.put("points", x.points);
        r.put("created_at_utc", TIME.format(Instant.ofEpochMilli(x.time)));
        r.put("place_id", p == null ? "" : String.valueOf(p.id));
        r.put("place_name", p == null ? null : p.name);
        r.put("quest_name", x.questName);
        r.put("post_content", x.postContent);
        r.put("comment_content", x.commentContent);
        r.put("subjectId", x.subject);
        r.put("parent_activity_id", x.parent == null ? "" : String.valueOf(x.parent));
        r.put("comments_count", (int) activities.stream().filter(c -> nz(c.parent) == x.id).count());
        r.put("photo_thumbnail_url", x.photo);
        r.put("user", user(userById(x.user), me, false));
        return r;
    }

    private Map<String, Object> comment(Activity c, User me) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(c.id));
        r.put("content", c.commentContent);
        r.put("created_at_utc", TIME.format(Instant.ofEpochMilli(c.time)));
        r.put("user", user(userById(c.user), me, false));
        return r;
    }

    Map<String, Object> achievement(Achievement a) {
        Quest q = questById(a.quest);
        User u = userById(a.user);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(a.id));
        r.put("quest_id", String.valueOf(q.id));
        r.put("quest_name", q.name);
        r.put("description", q.description);
        r.put("success_description", "Gratulacje! Ukończyłeś misję " + q.name + ".");
        r.put("user_screen_name", u.name);
        r.put("next_quest_id", q.nextQuest);
        r.put("badge_url", "");
        r.put("points", String.valueOf(q.points));
        r.put("user_id", String.valueOf(u.id));
        r.put("user_avatar_url", u.avatar);
        r.put("created_at_utc", TIME.format(Instant.ofEpochMilli(a.time)));
        r.put("place_name", a.placeName);
        return r;
    }

    private List<Object> achievementsOf(int uid) {
        List<Achievement> mine = new ArrayList<>();
        for (Achievement a : achievements) if (a.user == uid) mine.add(a);
        mine.sort(Comparator.comparingLong((Achievement a) -> a.time).thenComparingInt(a -> a.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Achievement a : mine) out.add(achievement(a));
        return out;
    }

    private Map<String, Object> notification(Notification n) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", String.valueOf(n.id));
        r.put("created_at_utc", TIME.format(Instant.ofEpochMilli(n.time)));
        r.put("subject_string", n.subject);
        r.put("preview_body", n.body);
        r.put("icon_url", n.icon);
        r.put("activity_id", n.activity == null ? "" : String.valueOf(n.activity));
        r.put("icon_badge_url", "");
        r.put("points", n.points);
        r.put("achievement_id", n.achievement == null ? "" : String.valueOf(n.achievement));
        r.put("type", n.type);
        r.put("partner_user_id", n.partner == 0 ? "" : String.valueOf(n.partner));
        r.put("previewed_at_utc", n.previewed == null ? null : TIME.format(Instant.ofEpochMilli(n.previewed)));
        r.put("read_at_utc", n.read == null ? null : TIME.format(Instant.ofEpochMilli(n.read)));
        return r;
    }

    // ------------------------------------------------------------------ lookups

    static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    static int nz(Integer i) {
        return i == null ? -1 : i;
    }

    User userById(int id) { return find(users, u -> u.id == id); }
    Place placeById(int id) { return find(places, p -> p.id == id); }
    Quest questById(int id) { return find(quests, q -> q.id == id); }
    Activity activityById(int id) { return find(activities, x -> x.id == id); }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
