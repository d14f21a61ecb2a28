/*
 * Stand-in for the app's REST server (the Retrofit APIs UserApi, PlaylistsApi, RadioShowApi, ShowsApi and
 * OnBoardingApi under /api/v1/), with the catalogue from catalogue.json beside this file; it also serves what the
 * Firebase stand-ins need (/stub/firestore, /stub/storage, /stub/outbox, /stub/auth/email-link) and generated
 * media: a sine WAV for every /media/<id>.wav and for the live stream /live/stream (also /live_aac, the path of the
 * app's live radio URL), a plain PNG for /image/<id>.png.
 * Users are known by the uid in the ID token of the Firebase Auth stand-in (Bearer header, an unsigned JWT).
 * Run: StubServer.start(port) (0 = a free port), or main(port) from the README command.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {

    private static final String API = "/api/v1/";
    private static final String ORIGIN = "{origin}";
    private static final int ANONYMOUS = 5, FREE = 4, FAMILY_PRO = 2, FAMILY_LIMIT = 5;
    private static final int PUBLIC = 0, TOKEN = 1, USER = 2;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject data;

    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    private final List<Program> programs = new ArrayList<>();
    private final Map<String, JsonObject> artists = new LinkedHashMap<>();
    private final Map<String, JsonObject> venues = new LinkedHashMap<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byUid = new HashMap<>();
    private final List<Family> families = new ArrayList<>();
    private final List<JsonObject> contactMessages = new ArrayList<>();
    private final Map<String, JsonObject> documents = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private int ids;

    /** Starts a server on this machine's localhost; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Stub server at " + server.origin() + " (API " + server.origin() + API + "), Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public String origin() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** This server's own copy of the catalogue; a test may change it (e.g. config.allowContent) while running. */
    public JsonObject data() {
        return data;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("catalogue.json");
        if (in == null) throw new IOException("catalogue.json is not on the classpath");
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        loadCatalogue();
        defineRoutes();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- catalogue

    private static final class Program {
        String id, category, name;
        long date;
        int seconds;
        JsonObject json;
    }

    private void loadCatalogue() {
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject();
            playlists.put(str(p, "originalId"), p);
        }
        for (JsonElement e : data.getAsJsonArray("artists")) artists.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("venues")) venues.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("firestore").entrySet()) {
            documents.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        // Programs come in series: count programs of one category, the newest startDaysAgo days back, then one
        // every everyDays days, named after the series and a topic from the topics list in turn.
        JsonArray topics = data.getAsJsonArray("topics");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 6);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (JsonElement e : data.getAsJsonArray("programSeries")) {
            JsonObject s = e.getAsJsonObject();
            for (int i = 1; i <= s.get("count").getAsInt(); i++) {
                Program p = new Program();
                p.id = str(s, "prefix") + i;
                p.category = str(s, "category");
                p.name = str(s, "name") + ": " + topics.get((i - 1) % topics.size()).getAsString() + " " + i;
                Calendar c = (Calendar) day.clone();
                c.add(Calendar.DATE, -(s.get("startDaysAgo").getAsInt() + (i - 1) * s.get("everyDays").getAsInt()));
                p.date = c.getTimeInMillis();
                p.seconds = s.get("seconds").getAsInt();
                JsonObject j = new JsonObject();
                j.addProperty("_id", p.id);
                j.addProperty("originalId", p.id);
                j.addProperty("name", p.name);
                j.addProperty("description", "פרק " + i + " של " + str(s, "name"));
                j.addProperty("credit", "הפקה: צוות התכנית");
                j.addProperty("insertDate", iso(p.date));
                j.addProperty("image_url", ORIGIN + "/image/" + p.id + ".png");
                j.addProperty("mobile_image_url", ORIGIN + "/image/" + p.id + ".png");
                j.addProperty("url", ORIGIN + "/media/" + p.id + ".wav");
                j.addProperty("downloadUrl", s.get("download").getAsBoolean() ? ORIGIN + "/media/" + p.id + ".wav" : "");
                p.json = j;
                programs.add(p);
            }
        }
        Collections.sort(programs, (a, b) -> Long.compare(b.date, a.date));
    }

    private JsonObject playlistJson(JsonObject p, Account a, boolean withSongs) {
        String id = str(p, "originalId");
        JsonObject j = new JsonObject();
        for (String k : new String[]{"originalId", "nameHe", "nameEn", "category", "shortDescription", "credit", "recommended", "isNew"}) {
            j.add(k, p.get(k));
        }
        j.addProperty("imageMobile", ORIGIN + "/image/" + id + ".png");
        j.addProperty("url", ORIGIN + "/media/" + id + ".wav");
        JsonArray songs = new JsonArray();
        int start = 0, n = 0;
        for (JsonElement e : p.getAsJsonArray("songs")) {
            JsonArray s = e.getAsJsonArray();
            JsonObject song = new JsonObject();
            song.addProperty("_id", id + "-" + (++n));
            song.addProperty("songName", s.get(0).getAsString());
            song.addProperty("artistName", s.get(1).getAsString());
            song.addProperty("start", start);
            start += s.get(2).getAsInt();
            song.addProperty("end", start);
            song.addProperty("smallImage", ORIGIN + "/image/" + id + "-" + n + ".png");
            song.addProperty("bigImage", ORIGIN + "/image/" + id + "-" + n + ".png");
            songs.add(song);
        }
        if (withSongs) j.add("songList", songs);
        j.addProperty("length", start);
        j.addProperty("isLiked", a != null && a.liked.contains(id));
        return j;
    }

    private JsonArray playlistsJson(List<String> ids, Account a, boolean withSongs) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject p = playlists.get(id);
            if (p != null) out.add(playlistJson(p, a, withSongs));
        }
        return out;
    }

    private List<String> playlistsOfCategory(String category) {
        List<String> out = new ArrayList<>();
        for (JsonObject p : playlists.values()) if (str(p, "category").equals(category)) out.add(str(p, "originalId"));
        return out;
    }

    private JsonObject find(String array, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject listResponse(String title, JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.add("items", items);
        return o;
    }

    private JsonObject categoryJson(String id, Account a, boolean withSongs) {
        JsonObject c = find("categories", "originalId", id);
        JsonObject j = new JsonObject();
        for (String k : new String[]{"originalId", "nameHe", "nameEn", "description"}) j.add(k, c.get(k));
        j.addProperty("image", ORIGIN + "/image/cat" + id + ".png");
        j.add("playlists", playlistsJson(playlistsOfCategory(id), a, withSongs));
        return j;
    }

    private JsonObject subMood(String id) {
        for (JsonElement m : data.getAsJsonArray("moods")) {
            for (JsonElement s : m.getAsJsonObject().getAsJsonArray("subs")) {
                if (id.equals(str(s.getAsJsonObject(), "originalId"))) return s.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject subMoodJson(JsonObject s, Account a, boolean withPlaylists) {
        JsonObject j = new JsonObject();
        for (String k : new String[]{"originalId", "title", "description"}) j.add(k, s.get(k));
        j.addProperty("image", s.has("image") ? str(s, "image") : ORIGIN + "/image/" + str(s, "originalId") + ".png");
        if (withPlaylists) j.add("playlists", playlistsJson(strings(s.getAsJsonArray("playlists")), a, true));
        return j;
    }

    private JsonObject moodsJson(Account a, boolean withPlaylists) {
        JsonArray items = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("moods")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject j = new JsonObject();
            j.add("originalId", m.get("originalId"));
            j.add("title", m.get("title"));
            j.addProperty("image", ORIGIN + "/image/" + str(m, "originalId") + ".png");
            JsonArray subs = new JsonArray();
            for (JsonElement s : m.getAsJsonArray("subs")) subs.add(subMoodJson(s.getAsJsonObject(), a, withPlaylists));
            j.add("subs", subs);
            items.add(j);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private JsonObject showJson(JsonObject s) {
        JsonObject v = venues.get(str(s, "venue"));
        JsonObject j = new JsonObject();
        j.add("showId", s.get("showId"));
        j.addProperty("eventDate", iso(showDate(s)));
        j.add("eventNameHe", s.get("eventNameHe"));
        j.add("eventNameEn", s.get("eventNameEn"));
        j.addProperty("eventUrl", "https://tickets.radio.example/show/" + str(s, "showId"));
        j.addProperty("showImageMobile", ORIGIN + "/image/" + str(s, "showId") + ".png");
        JsonArray list = new JsonArray();
        for (String id : strings(s.getAsJsonArray("artists"))) list.add(artistJson(artists.get(id)));
        j.add("artists", list);
        j.add("venueNameHe", v.get("nameHe"));
        j.add("venueNameEn", v.get("nameEn"));
        j.add("cityNameHe", v.get("cityHe"));
        j.add("cityNameEn", v.get("cityEn"));
        j.add("countryName", v.get("country"));
        j.addProperty("toDisplay", true);
        j.add("source", s.get("source"));
        j.add("soldOut", s.get("soldOut"));
        return j;
    }

    private static JsonObject artistJson(JsonObject a) {
        JsonObject j = new JsonObject();
        for (String k : new String[]{"id", "nameHe", "nameEn"}) j.add(k, a.get(k));
        return j;
    }

    /** A show's date: inDays days from today at its time of day (HH:mm), in this machine's time zone. */
    private static long showDate(JsonObject s) {
        Calendar c = Calendar.getInstance();
        String[] t = str(s, "time").split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, s.get("inDays").getAsInt());
        return c.getTimeInMillis();
    }

    /**
     * Shows from start to end (yyyy/MM/dd, inclusive; no start = from today), in or out of Israel by geoRestriction
     * (IL, ABROAD, NONE), by artist names (comma separated), venue or city name, and free text; by date.
     */
    private List<JsonObject> shows(Call c, String text, boolean recommendedOnly) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String start = c.query("start"), end = c.query("end"), geo = c.query("geoRestriction");
        if (start.isEmpty()) start = day.format(new Date());
        Set<String> names = new LinkedHashSet<>();
        for (String n : c.query("artist").split(",")) if (!n.trim().isEmpty()) names.add(n.trim().toLowerCase(Locale.ROOT));
        String location = c.query("location").trim();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("shows")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject v = venues.get(str(s, "venue"));
            String date = day.format(new Date(showDate(s)));
            boolean israel = "Israel".equals(str(v, "country"));
            if (date.compareTo(start) < 0 || (!end.isEmpty() && date.compareTo(end) > 0)) continue;
            if (("IL".equals(geo) && !israel) || ("ABROAD".equals(geo) && israel)) continue;
            if (recommendedOnly && !s.get("recommended").getAsBoolean()) continue;
            List<String> words = new ArrayList<>();
            boolean byArtist = names.isEmpty();
            for (String id : strings(s.getAsJsonArray("artists"))) {
                JsonObject a = artists.get(id);
                byArtist |= names.contains(str(a, "nameHe").toLowerCase(Locale.ROOT)) || names.contains(str(a, "nameEn").toLowerCase(Locale.ROOT));
                words.add(str(a, "nameHe"));
                words.add(str(a, "nameEn"));
            }
            if (!byArtist) continue;
            if (!location.isEmpty() && !anyEquals(location, str(v, "nameHe"), str(v, "nameEn"), str(v, "cityHe"), str(v, "cityEn"))) continue;
            words.addAll(Arrays.asList(str(s, "eventNameHe"), str(s, "eventNameEn"), str(v, "nameHe"), str(v, "nameEn"), str(v, "cityHe"), str(v, "cityEn")));
            if (!contains(text, words.toArray(new String[0]))) continue;
            out.add(s);
        }
        Collections.sort(out, (a, b) -> Long.compare(showDate(a), showDate(b)));
        return out;
    }

    private JsonObject showsResponse(List<JsonObject> list) {
        JsonArray items = new JsonArray();
        for (JsonObject s : list) items.add(showJson(s));
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    /** Venues matching the text, each city's venues after a header row for the city (a row with empty names). */
    private JsonArray venueRows(String text) {
        Map<String, List<JsonObject>> byCity = new LinkedHashMap<>();
        for (JsonObject v : venues.values()) {
            if (contains(text, str(v, "nameHe"), str(v, "nameEn"), str(v, "cityHe"), str(v, "cityEn"))) {
                List<JsonObject> list = byCity.get(str(v, "cityHe"));
                if (list == null) byCity.put(str(v, "cityHe"), list = new ArrayList<>());
                list.add(v);
            }
        }
        JsonArray rows = new JsonArray();
        for (List<JsonObject> list : byCity.values()) {
            JsonObject first = list.get(0);
            rows.add(venueRow(str(first, "cityHe"), "", "", first));
            for (JsonObject v : list) rows.add(venueRow(str(v, "nameHe"), str(v, "nameHe"), str(v, "nameEn"), v));
        }
        return rows;
    }

    private static JsonObject venueRow(String title, String nameHe, String nameEn, JsonObject v) {
        JsonObject j = new JsonObject();
        j.addProperty("title", title);
        j.addProperty("nameHe", nameHe);
        j.addProperty("nameEn", nameEn);
        j.add("cityHe", v.get("cityHe"));
        j.add("cityEn", v.get("cityEn"));
        return j;
    }

    // ---------------------------------------------------------------- accounts

    private static final class Account {
        String id, email, nickname = "", profilePhoto = "";
        JsonElement dateOfBirth = JsonNull.INSTANCE;
        int gender = 3, subscription;
        boolean notificationActive;
        final JsonObject meta = new JsonObject();
        final Set<String> deviceTokens = new LinkedHashSet<>();
        final LinkedList<String> liked = new LinkedList<>(), listened = new LinkedList<>();
        JsonArray onBoarding = new JsonArray();
        JsonObject card;
        Family family;

        Account() {
            for (String k : new String[]{"isSendNotifications", "isFinishedOnBoarding", "isFinishedTermsOfUse",
                    "hasSeenPushApproval", "pushActive", "hasSeenEmailApproval", "emailActive"}) {
                meta.addProperty(k, false);
            }
        }
    }

    private static final class Family {
        String id;
        Account admin;
        final List<Member> members = new ArrayList<>();
    }

    /** A family plan member; user is null while the invitation (whose id is this member's id) is pending. */
    private static final class Member {
        String id, email;
        Account user;
    }

    private String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & 0xffffffffffffL) + (++ids);
    }

    private Account newAccount(int subscription) {
        Account a = new Account();
        a.id = newId("u");
        a.subscription = subscription;
        accounts.put(a.id, a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private static boolean paid(Account a) {
        return a.subscription >= 1 && a.subscription <= 3;
    }

    private JsonObject personalData(Account a) {
        JsonObject j = new JsonObject();
        j.addProperty("email", a.email);
        j.add("dateOfBirth", a.dateOfBirth);
        j.addProperty("gender", a.gender);
        j.addProperty("profilePhoto", a.profilePhoto);
        j.addProperty("nickname", a.nickname);
        return j;
    }

    private JsonObject userJson(Account a) {
        JsonObject j = new JsonObject();
        j.addProperty("_id", a.id);
        j.add("personalData", personalData(a));
        JsonObject payment = new JsonObject();
        payment.addProperty("subscription", a.subscription);
        if (a.family != null) payment.add("settings", familyJson(a.family));
        j.add("paymentData", payment);
        if (a.card != null) {
            JsonObject card = a.card.deepCopy();
            card.addProperty("expireNotification", expiring(str(card, "cardExpiryDate")));
            j.add("paymentMethodData", card);
        }
        JsonObject meta = a.meta.deepCopy();
        meta.addProperty("isSendNotifications", a.notificationActive);
        j.add("metaData", meta);
        j.addProperty("notificationActive", a.notificationActive);
        Member invitation = pendingInvitation(a);
        if (invitation != null) {
            Account admin = familyOf(invitation).admin;
            JsonObject p = new JsonObject();
            p.addProperty("id", invitation.id);
            p.addProperty("invitingUserName", admin.nickname.isEmpty() ? admin.email : admin.nickname);
            j.add("pendingInvitation", p);
        }
        return j;
    }

    private JsonObject familyJson(Family f) {
        JsonObject admin = new JsonObject();
        admin.addProperty("type", "admin");
        admin.addProperty("email", f.admin.email);
        admin.addProperty("_id", f.admin.id);
        admin.addProperty("userId", f.admin.id);
        admin.add("personalData", personalData(f.admin));
        JsonArray members = new JsonArray();
        for (Member m : f.members) {
            JsonObject j = new JsonObject();
            j.addProperty("_id", m.id);
            j.addProperty("type", m.user == null ? "pending" : "member");
            j.addProperty("email", m.email);
            j.addProperty("userId", m.user == null ? "" : m.user.id);
            if (m.user != null) {
                JsonObject user = new JsonObject();
                user.add("personalData", personalData(m.user));
                j.add("user", user);
            }
            members.add(j);
        }
        JsonObject j = new JsonObject();
        j.addProperty("_id", f.id);
        j.add("admin", admin);
        j.add("members", members);
        return j;
    }

    private Member pendingInvitation(Account a) {
        if (a.family != null || a.email == null) return null;
        for (Family f : families) {
            for (Member m : f.members) if (m.user == null && m.email.equalsIgnoreCase(a.email)) return m;
        }
        return null;
    }

    private Family familyOf(Member member) {
        for (Family f : families) if (f.members.contains(member)) return f;
        return null;
    }

    /** Ends a's part in a family plan: an admin's family is dissolved (members back to free), a member leaves. */
    private void leaveFamily(Account a) {
        Family f = a.family;
        if (f == null) return;
        if (f.admin == a) {
            for (Member m : f.members) {
                if (m.user != null) {
                    m.user.family = null;
                    m.user.subscription = FREE;
                }
            }
            families.remove(f);
        } else {
            for (Iterator<Member> it = f.members.iterator(); it.hasNext(); ) if (it.next().user == a) it.remove();
        }
        a.family = null;
        a.subscription = FREE;
    }

    /** A card expiring within a month (expiry MMYY, MM/YY or MMYYYY: valid through the end of that month). */
    private static boolean expiring(String expiry) {
        String d = expiry == null ? "" : expiry.replaceAll("\\D", "");
        if (d.length() != 4 && d.length() != 6) return false;
        int month = Integer.parseInt(d.substring(0, 2)), year = Integer.parseInt(d.substring(2));
        if (year < 100) year += 2000;
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(year, month, 1);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MONTH, 1);
        return !end.after(soon);
    }

    /**
     * POST logister/ (and PUT logister/link/): the Bearer token's user. An anonymous token makes an anonymous user.
     * A signed-in token (email link, Google, Facebook) takes the existing account of its email, or else becomes a
     * new free user that takes over the anonymous user before it (body idToken, or the same uid upgraded).
     */
    private Object logister(Call c) throws Fail {
        Account a = byUid.get(c.uid);
        boolean anonymous = "anonymous".equals(c.provider);
        if (a == null && anonymous) {
            a = newAccount(ANONYMOUS);
            byUid.put(c.uid, a);
        } else if (a == null || (a.subscription == ANONYMOUS && !anonymous)) {
            String email = c.email != null ? c.email : c.bodyString("email");
            if (email == null || !email.contains("@")) throw new Fail(400, "No email for this sign-in");
            Account before = a;
            boolean sameUid = a != null;
            if (before == null) {
                JsonObject previous = claims(c.bodyString("idToken"));
                if (previous != null) before = byUid.get(str(previous, "user_id"));
            }
            a = byEmail(email);
            if (a == null && sameUid) {
                a = before;
                a.subscription = FREE;
            } else if (a == null) {
                a = newAccount(FREE);
                if (before != null && before.subscription == ANONYMOUS) takeOver(a, before);
            }
            if (a.email == null) a.email = email;
            String photo = c.bodyString("profilePhoto");
            if (a.profilePhoto.isEmpty() && photo != null && !photo.equals("null")) a.profilePhoto = photo;
            byUid.put(c.uid, a);
        }
        addDeviceToken(a, c.header("device-token"));
        return userJson(a);
    }

    private static void takeOver(Account a, Account anonymous) {
        a.liked.addAll(anonymous.liked);
        a.listened.addAll(anonymous.listened);
        a.onBoarding = anonymous.onBoarding.deepCopy();
        a.nickname = anonymous.nickname;
        a.gender = anonymous.gender;
        a.dateOfBirth = anonymous.dateOfBirth;
        for (Map.Entry<String, JsonElement> e : anonymous.meta.entrySet()) a.meta.add(e.getKey(), e.getValue());
        a.notificationActive = anonymous.notificationActive;
        a.deviceTokens.addAll(anonymous.deviceTokens);
    }

    private static void addDeviceToken(Account a, String token) {
        if (token != null && !token.isEmpty()) a.deviceTokens.add(token);
    }

    private Object editUser(Call c) {
        Account a = c.account;
        JsonObject b = c.body;
        if (c.bodyString("nickname") != null) a.nickname = c.bodyString("nickname");
        a.dateOfBirth = b.has("dateOfBirth") ? b.get("dateOfBirth") : JsonNull.INSTANCE;
        if (b.has("gender")) a.gender = b.get("gender").getAsInt();
        a.profilePhoto = c.bodyString("profilePhoto") == null ? "" : c.bodyString("profilePhoto");
        if (b.has("isFinishedTermsOfUse") && b.get("isFinishedTermsOfUse").getAsBoolean()) a.meta.addProperty("isFinishedTermsOfUse", true);
        if (b.has("isSendNotifications")) a.notificationActive = b.get("isSendNotifications").getAsBoolean();
        return userJson(a);
    }

    private Object setOnBoarding(Call c) throws Fail {
        Account a = c.account;
        JsonArray answers = c.body.has("questions") ? c.body.getAsJsonArray("questions") : new JsonArray();
        for (JsonElement e : answers) {
            JsonObject q = find(data.getAsJsonObject("onBoarding").getAsJsonArray("questions"), str(e.getAsJsonObject(), "questionId"));
            if (q == null) throw new Fail(400, "Unknown question");
            for (String id : strings(e.getAsJsonObject().getAsJsonArray("answersIds"))) {
                if (find(q.getAsJsonArray("answers"), id) == null) throw new Fail(400, "Unknown answer");
            }
        }
        a.onBoarding = answers;
        if (c.bodyString("nickname") != null) a.nickname = c.bodyString("nickname");
        if (c.body.has("gender")) a.gender = c.body.get("gender").getAsInt();
        a.meta.addProperty("isFinishedOnBoarding", true);
        return userJson(a);
    }

    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement e : array) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private Object approvals(Call c) {
        Account a = c.account;
        for (String k : new String[]{"push", "email"}) {
            JsonElement v = c.body.get(k + "Active");
            if (v != null && !v.isJsonNull()) {
                a.meta.addProperty(k + "Active", v.getAsBoolean());
                a.meta.addProperty(k.equals("push") ? "hasSeenPushApproval" : "hasSeenEmailApproval", true);
            }
        }
        addDeviceToken(a, c.bodyString("deviceToken"));
        return userJson(a);
    }

    private Object setNotification(Call c) {
        Account a = c.account;
        a.deviceTokens.remove(c.bodyString("removeToken"));
        String add = c.bodyString("addToken");
        addDeviceToken(a, add);
        a.notificationActive = add != null && !add.isEmpty();
        return userJson(a);
    }

    private Object like(Call c, boolean like) throws Fail {
        if (!"one_track_playlist".equals(c.path(1))) throw new Fail(400, "Unknown object type");
        String id = c.path(2);
        if (!playlists.containsKey(id)) throw new Fail(404, "No such playlist");
        LinkedList<String> list = like ? c.account.liked : c.account.listened;
        boolean removed = list.remove(id);
        String action = like && removed ? "unlike" : like ? "like" : "listen";
        if (!action.equals("unlike")) list.addFirst(id);
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        return o;
    }

    private Object payment(Call c) throws Fail {
        String token = c.bodyString("paymentToken"), mask = c.bodyString("cardMask"), expiry = c.bodyString("cardExpiryDate");
        if (c.account.subscription == ANONYMOUS) throw new Fail(403, "Sign in first");
        if (token == null || token.isEmpty() || mask == null || mask.isEmpty() || expiry == null || expiry.isEmpty()) {
            throw new Fail(400, "Payment details missing");
        }
        JsonObject card = new JsonObject();
        card.addProperty("cardType", 0);
        card.addProperty("cardMask", mask);
        card.addProperty("cardExpiryDate", expiry);
        card.addProperty("expiryPopup", expiring(expiry));
        c.account.card = card;
        return userJson(c.account);
    }

    /** PUT user/subscription/{plan}: 1 PRIVATE_PRO, 2 FAMILY_PRO (its buyer is the family's admin), 3 PRO_LITE. */
    private Object changePlan(Call c) throws Fail {
        Account a = c.account;
        int plan = Integer.parseInt(c.path(1));
        if (plan < 1 || plan > 3) throw new Fail(400, "Unknown plan");
        if (a.subscription == ANONYMOUS) throw new Fail(403, "Sign in first");
        if (a.card == null) throw new Fail(402, "No payment method");
        if (a.subscription != plan || (plan == FAMILY_PRO && a.family.admin != a)) {
            leaveFamily(a);
            a.subscription = plan;
            if (plan == FAMILY_PRO) {
                Family f = new Family();
                f.id = newId("f");
                f.admin = a;
                families.add(f);
                a.family = f;
            }
        }
        return userJson(a);
    }

    private Object cancelPlan(Call c) {
        leaveFamily(c.account);
        if (c.account.subscription != ANONYMOUS) c.account.subscription = FREE;
        return userJson(c.account);
    }

    private Family adminFamily(Account a) throws Fail {
        if (a.family == null || a.family.admin != a) throw new Fail(403, "Only the family plan's admin can do this");
        return a.family;
    }

    private Object invite(Call c) throws Fail {
        Family f = adminFamily(c.account);
        String email = c.bodyString("email") == null ? "" : c.bodyString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid email");
        if (email.equalsIgnoreCase(c.account.email)) throw new Fail(409, "That is the admin's own email");
        for (Member m : f.members) if (m.email.equalsIgnoreCase(email)) throw new Fail(409, "Already invited");
        if (f.members.size() >= FAMILY_LIMIT) throw new Fail(409, "The family plan is full");
        Member m = new Member();
        m.id = newId("i");
        m.email = email;
        f.members.add(m);
        return familyJson(f);
    }

    private Object removeMember(Call c) throws Fail {
        Family f = adminFamily(c.account);
        for (Member m : f.members) {
            if (m.email.equalsIgnoreCase(c.path(1))) {
                if (m.user != null) leaveFamily(m.user);
                f.members.remove(m);
                return familyJson(f);
            }
        }
        throw new Fail(404, "No such member");
    }

    private Object acceptInvitation(Call c) throws Fail {
        Account a = c.account;
        Member invitation = null;
        for (Family f : families) for (Member m : f.members) if (m.id.equals(c.path(1)) && m.user == null) invitation = m;
        if (invitation == null) throw new Fail(404, "No such invitation");
        if (a.email == null || !invitation.email.equalsIgnoreCase(a.email)) throw new Fail(403, "The invitation is for another email");
        if (paid(a)) throw new Fail(409, "Already on a paid plan");
        Family f = familyOf(invitation);
        declineInvitations(a);
        invitation.user = a;
        f.members.add(invitation);
        a.family = f;
        a.subscription = FAMILY_PRO;
        return familyJson(f);
    }

    private void declineInvitations(Account a) {
        for (Family f : families) {
            for (Iterator<Member> it = f.members.iterator(); it.hasNext(); ) {
                Member m = it.next();
                if (m.user == null && a.email != null && m.email.equalsIgnoreCase(a.email)) it.remove();
            }
        }
    }

    private Object leavePlan(Call c) throws Fail {
        Family f = c.account.family;
        if (f == null || f.admin == c.account) throw new Fail(403, "Not a member of a family plan");
        leaveFamily(c.account);
        return familyJson(f);
    }

    // ---------------------------------------------------------------- routes

    private interface Handler {
        Object on(Call c) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final int access;
        final Handler handler;

        Route(String method, String path, int access, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.access = access;
            this.handler = handler;
        }
    }

    private void route(String method, String path, int access, Handler handler) {
        routes.add(new Route(method, path, access, handler));
    }

    private void defineRoutes() {
        // API routes: paths relative to /api/v1/, without a trailing slash; the first match wins
        route("GET", "config", USER, c -> data.getAsJsonObject("config"));
        route("GET", "config/paymentPlans", USER, c -> object("items", data.get("paymentPlans")));
        route("GET", "public/config/versions", PUBLIC, c -> data.getAsJsonObject("config").getAsJsonObject("versions"));
        route("POST", "public/auth/signin/email", PUBLIC, c -> {
            String email = c.bodyString("email");
            if (email == null || !email.contains("@")) throw new Fail(400, "Invalid email");
            String code = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            emailCodes.put(code, email.toLowerCase(Locale.ROOT));
            // Firebase Auth's email-link sign-in sends this link by email; here nothing is sent,
            // and the link waits in the outbox map under the lower-cased address until
            // /stub/outbox hands it out, a later request for the same address replacing it.
            outbox.put(email.toLowerCase(Locale.ROOT), "https://radio-app.example/login?mode=signIn&oobCode=" + code + "&lang=he");
            return new JsonObject();
        });
        route("POST", "logister", TOKEN, this::logister);
        route("PUT", "logister/link", TOKEN, this::logister);
        route("GET", "user", USER, c -> {
            addDeviceToken(c.account, c.header("device-token"));
            return userJson(c.account);
        });
        route("PUT", "user", USER, this::editUser);
        route("PUT", "user/logout", USER, c -> {
            c.account.deviceTokens.remove(c.bodyString("deviceToken"));
            return new JsonObject();
        });
        route("PUT", "user/approvals", USER, this::approvals);
        route("POST", "user/set-notification", USER, this::setNotification);
        route("POST", "contactUs", USER, c -> {
            if (c.bodyString("content") == null || c.bodyString("content").trim().isEmpty()) throw new Fail(400, "Empty message");
            JsonObject m = c.body.deepCopy();
            m.addProperty("userId", c.account.id);
            m.addProperty("date", iso(System.currentTimeMillis()));
            contactMessages.add(m);
            return new JsonObject();
        });
        route("GET", "user/listened-content/one_track_playlist", USER,
                c -> listResponse("שמעתי לאחרונה", playlistsJson(page(c.account.listened, c), c.account, true)));
        route("GET", "user/like/one_track_playlist", USER,
                c -> listResponse("אהבתי", playlistsJson(page(c.account.liked, c), c.account, true)));
        route("PUT", "user/like/([^/]+)/([^/]+)", USER, c -> like(c, true));
        route("PUT", "user/listen/([^/]+)/([^/]+)", USER, c -> like(c, false));
        route("PUT", "user/payment", USER, this::payment);
        route("PUT", "user/expiry-notification", USER, c -> {
            if (c.account.card == null) throw new Fail(404, "No payment method");
            c.account.card.addProperty("expiryPopup", c.body.has("expiryPopup") && c.body.get("expiryPopup").getAsBoolean());
            return userJson(c.account);
        });
        route("PUT", "user/subscription/family-pro/member", USER, this::invite);
        route("PUT", "user/subscription/family-pro/member/verify/([^/]+)", USER, this::acceptInvitation);
        route("DELETE", "user/subscription/family-pro/member/decline-invitation", USER, c -> {
            declineInvitations(c.account);
            return userJson(c.account);
        });
        route("DELETE", "user/subscription/family-pro/member/leave", USER, this::leavePlan);
        route("DELETE", "user/subscription/family-pro/member/([^/]+)", USER, this::removeMember);
        route("PUT", "user/subscription/(\\d+)", USER, this::changePlan);
        route("DELETE", "user/subscription", USER, this::cancelPlan);

        route("GET", "onBoarding", USER, c -> data.getAsJsonObject("onBoarding"));
        route("PUT", "onBoarding/user", USER, this::setOnBoarding);

        route("GET", "daytime/current", USER, c -> {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            for (JsonElement e : data.getAsJsonArray("dayTimes")) {
                JsonObject d = e.getAsJsonObject();
                int from = d.get("fromHour").getAsInt(), to = d.get("toHour").getAsInt();
                if (from < to ? hour >= from && hour < to : hour >= from || hour < to) {
                    JsonObject item = new JsonObject();
                    for (String k : new String[]{"welcomeTitle", "title", "subTitle"}) item.add(k, d.get(k));
                    item.add("playlists", playlistsJson(strings(d.getAsJsonArray("playlists")), c.account, true));
                    return object("item", item);
                }
            }
            return new JsonObject();
        });
        route("GET", "mood-tag/all", USER, c -> moodsJson(c.account, true));
        route("GET", "mood-tag/tags", USER, c -> moodsJson(c.account, false));
        route("GET", "mood-tag/sub-mood/car/all", USER, c -> {
            JsonArray items = new JsonArray();
            JsonObject mood = find("moods", "originalId", data.get("carMood").getAsString());
            for (JsonElement s : mood.getAsJsonArray("subs")) items.add(subMoodJson(s.getAsJsonObject(), c.account, true));
            return object("items", items);
        });
        route("GET", "mood-tag/sub-mood/([^/]+)/content", USER, c -> {
            JsonObject s = subMood(c.path(1));
            if (s == null) throw new Fail(404, "No such mood");
            return listResponse(str(s, "title"), playlistsJson(page(strings(s.getAsJsonArray("playlists")), c), c.account, true));
        });
        route("GET", "playlist/promotion", USER, c -> promotion(c, true));
        route("GET", "playlist/promotion/lean", USER, c -> promotion(c, false));
        route("GET", "playlist", USER, c -> {
            String id = c.query("category_id");
            JsonObject category = find("categories", "originalId", id);
            return listResponse(category == null ? "" : str(category, "nameHe"), playlistsJson(page(playlistsOfCategory(id), c), c.account, true));
        });
        route("GET", "playlist/([^/]+)/similar", USER, c -> {
            JsonObject p = playlists.get(c.path(1));
            if (p == null) throw new Fail(404, "No such playlist");
            List<String> similar = playlistsOfCategory(str(p, "category"));
            similar.remove(c.path(1));
            return listResponse("פלייליסטים דומים", playlistsJson(page(similar, c), c.account, true));
        });
        route("GET", "playlist/([^/]+)", USER, c -> {
            JsonObject p = playlists.get(c.path(1));
            if (p == null) throw new Fail(404, "No such playlist");
            return object("item", playlistJson(p, c.account, true));
        });

        route("GET", "programs", USER, this::programs);
        route("GET", "programs/program/([^/]+)", USER, c -> {
            for (Program p : programs) if (p.id.equals(c.path(1))) return object("item", p.json);
            throw new Fail(404, "No such program");
        });

        route("GET", "shows", USER, c -> showsResponse(page(shows(c, c.query("s"), false), c)));
        route("GET", "shows/search", USER, c -> showsResponse(page(shows(c, c.query("text"), false), c)));
        route("GET", "shows/recommended", USER, c -> showsResponse(shows(c, "", true)));
        route("GET", "shows/search/venue", USER, c -> object("items", page(venueRows(c.query("text")), c)));
        route("GET", "shows/search/artist", USER, c -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : artists.values()) if (contains(c.query("text"), str(a, "nameHe"), str(a, "nameEn"))) found.add(a);
            Collections.sort(found, (a, b) -> str(a, "nameHe").compareTo(str(b, "nameHe")));
            JsonArray items = new JsonArray();
            for (JsonObject a : page(found, c)) items.add(artistJson(a));
            return object("items", items);
        });
        route("GET", "shows/([^/]+)", USER, c -> {
            JsonObject s = find("shows", "showId", c.path(1));
            if (s == null) throw new Fail(404, "No such show");
            return object("item", showJson(s));
        });
        route("GET", "artists/popular", USER, c -> {
            JsonArray items = new JsonArray();
            for (JsonObject a : artists.values()) if (a.get("popular").getAsBoolean()) items.add(artistJson(a));
            return object("items", items);
        });
    }

    /** GET playlist/promotion[/lean]: a playlist carousel (title, items) or a page of categories with their playlists. */
    private Object promotion(Call c, boolean full) throws Fail {
        JsonElement promotion = data.getAsJsonObject("promotions").get(c.query("promotion_type_id"));
        if (promotion == null) throw new Fail(404, "No such promotion");
        JsonObject p = promotion.getAsJsonObject();
        if (p.has("playlists")) return listResponse(str(p, "title"), playlistsJson(page(strings(p.getAsJsonArray("playlists")), c), c.account, full));
        JsonArray items = new JsonArray();
        for (String id : page(strings(p.getAsJsonArray("categories")), c)) items.add(categoryJson(id, c.account, full));
        return listResponse(str(p, "title"), items);
    }

    /**
     * GET programs/: newest first, of the given category_id values (none = all), of the month of date_filter
     * (yyyy-MM-dd'T'HH:mm:ss in UTC, the 1st of a month at some time of the app's day, so 14 hours on it is in that
     * month whatever the app's zone), and with name_filter in the name.
     */
    private Object programs(Call c) throws Fail {
        List<String> categories = c.queries("category_id");
        String month = null;
        if (!c.query("date_filter").isEmpty()) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                month = utc.format(new Date(utc.parse(c.query("date_filter")).getTime() + 14 * 3600_000L)).substring(0, 7);
            } catch (ParseException e) {
                throw new Fail(400, "Bad date_filter");
            }
        }
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM", Locale.US);
        String name = c.query("name_filter");
        List<JsonObject> found = new ArrayList<>();
        for (Program p : programs) {
            if (!categories.isEmpty() && !categories.contains(p.category)) continue;
            if (month != null && !month.equals(local.format(new Date(p.date)))) continue;
            if (!contains(name, p.name)) continue;
            found.add(p.json);
        }
        JsonArray items = new JsonArray();
        for (JsonObject p : page(found, c)) items.add(p);
        return object("programs", items);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Call {
        HttpExchange exchange;
        Matcher path;
        Map<String, List<String>> query = new HashMap<>();
        JsonObject body = new JsonObject();
        String uid, email, provider;
        Account account;

        String path(int group) {
            return path.group(group);
        }

        String query(String name) {
            List<String> v = query.get(name);
            return v == null ? "" : v.get(0);
        }

        List<String> queries(String name) {
            List<String> v = query.get(name);
            return v == null ? new ArrayList<String>() : v;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bodyString(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** Page page (1-based) of itemsPerPage items; pages past the end are empty, itemsPerPage 0 means all. */
    private static <T> List<T> page(List<T> list, Call c) {
        int page = intQuery(c, "page", 1), size = intQuery(c, "itemsPerPage", 0);
        if (size <= 0) return page <= 1 ? list : new ArrayList<T>();
        int from = Math.min(list.size(), Math.max(0, (page - 1) * size));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static JsonArray page(JsonArray array, Call c) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e);
        JsonArray out = new JsonArray();
        for (JsonElement e : page(list, c)) out.add(e);
        return out;
    }

    private static int intQuery(Call c, String name, int otherwise) {
        try {
            return c.query(name).isEmpty() ? otherwise : Integer.parseInt(c.query(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Matcher m;
            if (path.startsWith(API)) {
                api(ex, path.substring(API.length()).replaceAll("/+$", ""));
            } else if ((m = Pattern.compile("/media/([^/]+)\\.wav").matcher(path)).matches()) {
                sendRange(ex, "audio/wav", wav(m.group(1), mediaSeconds(m.group(1))));
            } else if (path.equals("/live/stream") || path.equals("/live_aac")) {
                sendRange(ex, "audio/wav", wav("live", 30));
            } else if ((m = Pattern.compile("/image/([^/]+)\\.png").matcher(path)).matches()) {
                send(ex, 200, "image/png", png(m.group(1)));
            } else if (path.startsWith("/stub/")) {
                stub(ex, method, path, ex.getRequestURI().getRawPath());
            } else {
                sendJson(ex, 404, error("Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Call c = new Call();
        c.exchange = ex;
        Object result;
        int status = 200;
        synchronized (this) {
            try {
                Route route = null;
                boolean pathKnown = false;
                for (Route r : routes) {
                    Matcher m = r.path.matcher(path);
                    if (m.matches()) {
                        pathKnown = true;
                        if (r.method.equals(ex.getRequestMethod())) {
                            route = r;
                            c.path = m;
                            break;
                        }
                    }
                }
                if (route == null) throw new Fail(pathKnown ? 405 : 404, "No route for " + ex.getRequestMethod() + " " + path);
                String appAuth = c.header("eco99fm-App-Auth");
                if (appAuth == null || appAuth.isEmpty()) throw new Fail(401, "App auth header missing");
                readQuery(c, ex.getRequestURI().getRawQuery());
                readBody(c);
                if (route.access != PUBLIC) {
                    String auth = c.header("Authorization");
                    JsonObject claims = auth != null && auth.startsWith("Bearer ") ? claims(auth.substring(7).trim()) : null;
                    if (claims == null) throw new Fail(401, "Missing or invalid ID token");
                    c.uid = str(claims, "user_id");
                    c.email = claims.has("email") && !claims.get("email").isJsonNull() ? claims.get("email").getAsString() : null;
                    c.provider = str(claims, "sign_in_provider");
                    c.account = byUid.get(c.uid);
                    if (route.access == USER && c.account == null) throw new Fail(401, "Unknown user");
                }
                result = route.handler.on(c);
            } catch (Fail f) {
                status = f.status;
                result = error(f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                result = error(String.valueOf(e));
            }
        }
        sendJson(ex, status, result);
    }

    /** The routes the Firebase stand-ins use (contract: /stub/firestore, /stub/storage, /stub/outbox, /stub/auth). */
    private void stub(HttpExchange ex, String method, String path, String rawPath) throws IOException {
        Matcher m;
        synchronized (this) {
            // Only a two-segment collection/document path matches; Firestore also has documents in
            // subcollections, whose longer paths get 404 here, and a PUT replaces the whole stored
            // object.
            if ((m = Pattern.compile("/stub/firestore/([^/]+/[^/]+)").matcher(path)).matches()) {
                if (method.equals("PUT")) {
                    JsonElement doc = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                    if (!doc.isJsonObject()) {
                        sendJson(ex, 400, error("A document is a JSON object"));
                        return;
                    }
                    documents.put(m.group(1), doc.getAsJsonObject());
                }
                JsonObject doc = documents.get(m.group(1));
                sendJson(ex, doc == null ? 404 : 200, doc == null ? error("No such document") : doc);
            } else if (rawPath.startsWith("/stub/storage/") && rawPath.length() > "/stub/storage/".length()) {
                String key = rawPath.substring("/stub/storage/".length());
                if (method.equals("PUT")) {
                    files.put(key, readAll(ex.getRequestBody()));
                    // Firebase Storage download URLs name a bucket and carry an access token; this
                    // one is only this server's own path for the key, which a later GET to it
                    // reads back.
                    sendJson(ex, 200, object("downloadUrl", new JsonPrimitive(origin(ex) + "/stub/storage/" + key)));
                } else if (files.containsKey(key)) {
                    String type = URLConnection.guessContentTypeFromName(key);
                    send(ex, 200, type == null ? "application/octet-stream" : type, files.get(key));
                } else {
                    sendJson(ex, 404, error("No such file"));
                }
            } else if (path.equals("/stub/outbox")) {
                Call c = new Call();
                readQuery(c, ex.getRequestURI().getRawQuery());
                String link = outbox.get(c.query("email").toLowerCase(Locale.ROOT));
                sendJson(ex, link == null ? 404 : 200, link == null ? error("Nothing sent to that email") : object("link", new JsonPrimitive(link)));
            } else if (path.equals("/stub/auth/email-link") && method.equals("POST")) {
                JsonObject b = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                String email = str(b, "email").toLowerCase(Locale.ROOT), code = str(b, "oobCode");
                boolean ok = !email.isEmpty() && email.equals(emailCodes.get(code));
                if (ok) emailCodes.remove(code);
                sendJson(ex, ok ? 200 : 400, ok ? new JsonObject() : error("Invalid or used code"));
            } else if (path.equals("/stub/device-tokens")) {
                Call c = new Call();
                readQuery(c, ex.getRequestURI().getRawQuery());
                Account a = byUid.get(c.query("uid"));
                JsonArray list = new JsonArray();
                if (a != null) for (String t : a.deviceTokens) list.add(t);
                sendJson(ex, a == null ? 404 : 200, a == null ? error("Unknown user") : object("items", list));
            } else if (path.equals("/stub/contact-us")) {
                JsonArray list = new JsonArray();
                for (JsonObject o : contactMessages) list.add(o);
                sendJson(ex, 200, object("items", list));
            } else {
                sendJson(ex, 404, error("Not found"));
            }
        }
    }

    private static void readQuery(Call c, String raw) throws UnsupportedEncodingException {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> list = c.query.get(k);
            if (list == null) c.query.put(k, list = new ArrayList<>());
            list.add(v);
        }
    }

    private static void readBody(Call c) throws IOException, Fail {
        String text = new String(readAll(c.exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) throw new Fail(400, "The body is not a JSON object");
            c.body = e.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new Fail(400, "The body is not JSON");
        }
    }

    /** The payload of an unsigned JWT (contract of the Firebase Auth stand-in), null when it is not one. */
    private static JsonObject claims(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            JsonElement e = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return e.isJsonObject() && e.getAsJsonObject().has("user_id") ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        String json = body instanceof JsonElement ? gson.toJson((JsonElement) body) : gson.toJson(body);
        send(ex, status, "application/json; charset=utf-8", json.replace(ORIGIN, origin(ex)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /** Sends bytes, or the part a "Range: bytes=a-[b]" header asks for (206), as the players seek. */
    private static void sendRange(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // A suffix range such as bytes=-500 or a list of ranges does not match this pattern, so
        // the whole body goes out with 200, as HTTP lets a server ignore a Range header.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            send(ex, 200, type, bytes);
            return;
        }
        int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(m.group(2)));
        if (from >= bytes.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(bytes, from, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- media

    private synchronized int mediaSeconds(String id) {
        JsonObject p = playlists.get(id);
        if (p != null) return Math.max(1, playlistJson(p, null, false).get("length").getAsInt());
        for (Program program : programs) if (program.id.equals(id)) return program.seconds;
        return 5;
    }

    /** A mono 16-bit 8 kHz PCM WAV: a sine whose pitch depends on the id. */
    private static byte[] wav(String id, int seconds) {
        int rate = 8000, samples = rate * seconds, dataSize = samples * 2;
        double hz = 220 + Math.abs(id.hashCode() % 440);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return b.array();
    }

    /** A 16x16 PNG of one colour taken from the id. */
    private static byte[] png(String id) throws IOException {
        int size = 16, rgb = id.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(zipped);
        z.write(raw.toByteArray());
        z.close();
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(name);
        out.write(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    /** Whether text (case ignored) is in one of the values; an empty text is in all. */
    private static boolean contains(String text, String... values) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return true;
        for (String v : values) if (v != null && v.toLowerCase(Locale.ROOT).contains(t)) return true;
        return false;
    }

    private static boolean anyEquals(String text, String... values) {
        for (String v : values) if (v.equalsIgnoreCase(text)) return true;
        return false;
    }

    /** UTC ISO-8601 with milliseconds, which Gson's default Date adapter reads. */
    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
