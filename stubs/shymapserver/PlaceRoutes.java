/*
 * Part of the server replacement (see ShymapServer): posted locations and the day histories made from
 * them, user places, and the like/comment store and notifications shared with NewsRoutes and VendorRoutes.
 */
package shymapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

class PlaceRoutes {
    static final double STAY_RADIUS = 150, MOVE_STEP = 100;
    static final long STAY_SECONDS = 10 * 60;
    private static final Map<ShymapServer, PlaceRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<ShymapServer, PlaceRoutes>());

    /** One like or comment. */
    static class Mark {
        final long id, user;
        final String date, text;

        Mark(long id, long user, String text) {
            this.id = id;
            this.user = user;
            this.text = text;
            date = ShymapServer.now();
        }
    }

    /** Likes and comments of one item, newest first, and who has read its comments. */
    static class Feed {
        final List<Mark> likes = new ArrayList<Mark>(), comments = new ArrayList<Mark>();
        final Set<Long> readers = new HashSet<Long>();
    }

    /** A like or comment by someone else on the owner's history ("archive:...") or news ("news:..."). */
    static class Notif {
        final long id, owner;
        final String table, key;
        final Mark mark;

        Notif(long id, long owner, String table, String key, Mark mark) {
            this.id = id;
            this.owner = owner;
            this.table = table;
            this.key = key;
            this.mark = mark;
        }
    }

    final ShymapServer server;
    final Db db;
    final NewsRoutes news;
    final VendorRoutes vendors;
    final Map<String, Feed> feeds = new HashMap<String, Feed>();
    final List<Notif> notifs = new ArrayList<Notif>();
    /** Per user, per local date: points {time in s, latitude, longitude} in time order. */
    private final Map<Long, TreeMap<String, List<double[]>>> tracks = new HashMap<Long, TreeMap<String, List<double[]>>>();
    private final Map<String, Long> archiveIds = new HashMap<String, Long>();
    private final List<JsonObject> places = new ArrayList<JsonObject>();

    PlaceRoutes(ShymapServer server) {
        this.server = server;
        this.db = server.db;
        news = new NewsRoutes(this);
        vendors = new VendorRoutes(this);
        ALL.put(server, this);
    }

    /** The routes of a server, for other route classes (e.g. to resolve message links). */
    static PlaceRoutes of(ShymapServer server) {
        return ALL.get(server);
    }

    void register() {
        server.route("POST", "/v/3/user/location", this::postLocation);
        server.route("GET", "/v/3/user/history/recent", this::recent);
        server.route("GET", "/v/3/user/history/date", this::byDate);
        server.route("GET", "/v/3/user/history/user", this::byUser);
        server.route("GET", "/v/3/user/history/user-date", this::byUserAndDate);
        server.route("POST", "/v/3/user/history/like", r -> like(r, archiveKey(r), ownerOfArchive(r), true, "archivedlocationlikes"));
        server.route("DELETE", "/v/3/user/history/like", r -> like(r, archiveKey(r), ownerOfArchive(r), false, "archivedlocationlikes"));
        server.route("GET", "/v/3/user/history/like", r -> likes(r, archiveKey(r)));
        server.route("POST", "/v/3/user/history/comment", r -> comment(r, archiveKey(r), ownerOfArchive(r), "archivedlocationcomments", this::archiveComment));
        server.route("GET", "/v/3/user/history/comment", r -> comments(r, archiveKey(r), this::archiveComment));
        server.route("GET", "/v/3/user/getArchivedlocationlikecomment", r -> notifs(r, "archive:"));
        server.route("POST", "/v/3/user/place", this::postPlace);
        server.route("GET", "/v/3/user/place", this::getPlaces);
        server.route("DELETE", "/v/3/user/place/{place_id}", this::deletePlace);
        server.route("POST", "/v/3/user/mutualplace", this::mutualPlace);
        news.register();
        vendors.register();
    }

    // ---- JSON helpers

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object v) {
        return v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : ShymapServer.GSON.toJsonTree(v);
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    static Double optDouble(ShymapServer.Req r, String name) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? null : Double.valueOf(v);
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Metres from the user's last posted location to a point, or null when either is unknown. */
    Double distanceFrom(long user, Double lat, Double lng) {
        JsonObject last = db.lastLocation.get(user);
        Double myLat = num(last, "users_latitude"), myLng = num(last, "users_longitude");
        return myLat == null || myLng == null || lat == null || lng == null ? null : distance(myLat, myLng, lat, lng);
    }

    /** The user in ModelUser's shape as the viewer sees it: friend, request, block and distance fields. */
    JsonObject user(long viewer, long id) {
        return db.users.containsKey(id) ? db.userView(viewer, id) : obj("id", id);
    }

    static long ownerId(JsonObject activity) {
        JsonElement u = activity.get("user");
        if (u != null && u.isJsonArray() && u.getAsJsonArray().size() > 0) {
            u = u.getAsJsonArray().get(0);
        }
        return u != null && u.isJsonObject() ? u.getAsJsonObject().get("id").getAsLong() : activity.get("user_id").getAsLong();
    }

    boolean canSee(long me, long user) {
        return me == user || db.areFriends(me, user);
    }

    Set<Long> visibleUsers(long me) {
        Set<Long> ids = new LinkedHashSet<Long>();
        ids.add(me);
        ids.addAll(db.friendIds(me));
        return ids;
    }

    /** A page of items newest first; with "newid" only the items with a greater id, paging total still all. */
    static JsonObject paged(List<JsonObject> all, ShymapServer.Req r) {
        long newId = r.param("newid") == null ? 0 : Long.parseLong(r.param("newid"));
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject o : all) {
            if (o.get("id").getAsLong() > newId) {
                items.add(o);
            }
        }
        JsonObject page = ShymapServer.page(items, r);
        page.getAsJsonObject("paging").addProperty("total", all.size());
        return page;
    }

    // ---- likes, comments and their notifications

    Feed feed(String key) {
        Feed f = feeds.get(key);
        if (f == null) {
            f = new Feed();
            feeds.put(key, f);
        }
        return f;
    }

    /** Sets like, islike, commentcount and commenthasread of item for the viewer. */
    JsonObject counts(JsonObject item, String key, long me) {
        Feed f = feeds.get(key);
        item.addProperty("like", f == null ? 0 : f.likes.size());
        item.addProperty("islike", f != null && find(f.likes, me) != null);
        item.addProperty("commentcount", f == null ? 0 : f.comments.size());
        item.addProperty("commenthasread", f == null || f.comments.isEmpty() || f.readers.contains(me));
        return item;
    }

    private static Mark find(List<Mark> marks, long user) {
        for (Mark m : marks) {
            if (m.user == user) {
                return m;
            }
        }
        return null;
    }

    private void notify(long owner, String table, String key, Mark mark) {
        if (owner != 0 && owner != mark.user) {
            notifs.add(new Notif(server.newId(), owner, table, key, mark));
            Integer n = db.unseenLikeComments.get(owner);
            db.unseenLikeComments.put(owner, n == null ? 1 : n + 1);
        }
    }

    JsonObject like(ShymapServer.Req r, String key, long owner, boolean on, String table) {
        Feed f = feed(key);
        final Mark mine = find(f.likes, r.userId());
        if (on && mine == null) {
            Mark m = new Mark(server.newId(), r.userId(), null);
            f.likes.add(0, m);
            notify(owner, table, key, m);
        } else if (!on && mine != null) {
            f.likes.remove(mine);
            notifs.removeIf(n -> n.mark == mine);
        }
        return obj("islike", on, "count", f.likes.size());
    }

    JsonObject likes(ShymapServer.Req r, String key) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (Mark m : feed(key).likes) {
            items.add(obj("id", m.id, "created_at", m.date, "updated_at", m.date, "user", user(r.userId(), m.user)));
        }
        return ShymapServer.page(items, r);
    }

    JsonObject comment(ShymapServer.Req r, String key, long owner, String table, BiFunction<Mark, Long, JsonObject> render) {
        Feed f = feed(key);
        Mark m = new Mark(server.newId(), r.userId(), r.required("text"));
        f.comments.add(0, m);
        f.readers.clear();
        f.readers.add(r.userId());
        notify(owner, table, key, m);
        return render.apply(m, r.userId());
    }

    JsonObject comments(ShymapServer.Req r, String key, BiFunction<Mark, Long, JsonObject> render) {
        Feed f = feed(key);
        f.readers.add(r.userId());
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (Mark m : f.comments) {
            items.add(render.apply(m, r.userId()));
        }
        return paged(items, r);
    }

    /** The viewer's like/comment notifications whose item key starts with prefix, as ModelActivity. */
    private JsonObject notifs(ShymapServer.Req r, String prefix) {
        long me = r.userId();
        db.unseenLikeComments.put(me, 0);
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (int i = notifs.size() - 1; i >= 0; i--) {
            Notif n = notifs.get(i);
            if (n.owner == me && n.key.startsWith(prefix)) {
                JsonObject a = obj("id", n.id, "created_at", n.mark.date, "updated_at", n.mark.date, "activities_reftable", n.table,
                        "activities_field", n.table, "activities_refid", n.mark.id, "activities_text", n.mark.text, "user", arr(user(me, n.mark.user)));
                boolean comment = n.mark.text != null;
                if (prefix.equals("archive:")) {
                    String[] parts = n.key.substring(8).split("_");
                    a.add("archivedlocation", archive(Long.parseLong(parts[0]), parts[1], me));
                    a.add("archivedlocationcomment", comment ? archiveComment(n.mark, me) : null);
                } else {
                    a.add("news", news.newsOf(Long.parseLong(n.key.substring(5)), me));
                    a.add("newscomment", comment ? news.newsComment(n.mark, me) : null);
                }
                items.add(a);
            }
        }
        return paged(items, r);
    }

    /** The object a chat message link points at (reftable activities, vendors, promos, vendormenus), or null. */
    JsonObject link(String table, long id, long me) {
        JsonObject activity = "activities".equals(table) ? news.activity(id) : null;
        return activity != null ? news.render(activity, me) : vendors.link(table, id, me);
    }

    JsonObject newsNotifs(ShymapServer.Req r) {
        return notifs(r, "news:");
    }

    // ---- locations and day histories

    private Object postLocation(ShymapServer.Req r) {
        long me = r.userId();
        JsonElement list = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject().get("locations") : null;
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return null;
        }
        TreeMap<String, List<double[]>> track = tracks.get(me);
        if (track == null) {
            track = new TreeMap<String, List<double[]>>();
            tracks.put(me, track);
        }
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject();
            double[] p = {l.get("time").getAsLong(), l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble()};
            String date = str(l, "local_date");
            if (date == null) {
                date = ShymapServer.date(new Date((long) p[0] * 1000)).substring(0, 10);
            }
            List<double[]> day = track.get(date);
            if (day == null) {
                day = new ArrayList<double[]>();
                track.put(date, day);
            }
            boolean known = false;
            for (double[] q : day) {
                known |= q[0] == p[0];
            }
            if (!known) {
                day.add(p);
            }
            day.sort((a, b) -> Double.compare(a[0], b[0]));
        }
        String date = track.lastKey();
        List<double[]> day = track.get(date);
        double[] p = day.get(day.size() - 1);
        List<JsonObject> records = records(me, date);
        int stays = 0;
        for (JsonObject rec : records) {
            stays += rec.get("type").getAsInt();
        }
        db.lastLocation.put(me, obj("users_latitude", p[1], "users_longitude", p[2], "last_location", time(p),
                "userplace", placeNear(me, p[1], p[2]), "movement", obj("move_count", records.size() - stays, "stay_count", stays,
                        "local_date", date, "newest_record", records.get(records.size() - 1))));
        return null;
    }

    private static String time(double[] p) {
        return ShymapServer.date(new Date((long) p[0] * 1000));
    }

    /**
     * Records of a day in time order: points that stay within STAY_RADIUS of the first for at least
     * STAY_SECONDS make one stay (type 1); other points are moves (type 0), merged while closer than MOVE_STEP.
     */
    List<JsonObject> records(long user, String date) {
        List<double[]> points = tracks.get(user).get(date);
        List<JsonObject> out = new ArrayList<JsonObject>();
        double[] lastMove = null;
        for (int i = 0; i < points.size(); ) {
            double[] a = points.get(i);
            int j = i;
            while (j + 1 < points.size() && distance(a[1], a[2], points.get(j + 1)[1], points.get(j + 1)[2]) <= STAY_RADIUS) {
                j++;
            }
            if (points.get(j)[0] - a[0] >= STAY_SECONDS) {
                out.add(record(user, date, a, points.get(j), 1));
                lastMove = null;
                i = j + 1;
            } else {
                if (lastMove != null && distance(lastMove[1], lastMove[2], a[1], a[2]) < MOVE_STEP) {
                    out.get(out.size() - 1).addProperty("end_time", time(a));
                    out.get(out.size() - 1).addProperty("updated_at", time(a));
                } else {
                    out.add(record(user, date, a, a, 0));
                    lastMove = a;
                }
                i++;
            }
        }
        return out;
    }

    private JsonObject record(long user, String date, double[] start, double[] end, int type) {
        JsonObject place = type == 1 ? placeNear(user, start[1], start[2]) : null;
        return obj("id", user * 10000000000L + (long) start[0], "created_at", time(start), "updated_at", time(end),
                "start_time", time(start), "end_time", time(end), "local_date", date, "latitude", start[1], "longitude", start[2],
                "user_id", user, "type", type, "number", 0, "userplace", place, "userplace_id", place == null ? null : place.get("id"));
    }

    /** The user's day in ModelArchivedlocation's shape, or null when there is none. */
    JsonObject archive(long user, String date, long me) {
        TreeMap<String, List<double[]>> track = tracks.get(user);
        if (track == null || !track.containsKey(date)) {
            return null;
        }
        List<JsonObject> records = records(user, date);
        List<double[]> points = track.get(date);
        String key = user + "_" + date;
        Long id = archiveIds.get(key);
        if (id == null) {
            id = server.newId();
            archiveIds.put(key, id);
        }
        JsonObject a = obj("id", id, "created_at", time(points.get(0)), "updated_at", time(points.get(points.size() - 1)),
                "user_id", user, "local_date", date, "last_timestamp", time(points.get(points.size() - 1)), "user", user(me, user),
                "records", arr(records));
        return counts(a, "archive:" + key, me);
    }

    private JsonObject archiveComment(Mark m, long me) {
        return obj("id", m.id, "created_at", m.date, "updated_at", m.date, "text", m.text, "user", user(me, m.user));
    }

    private String archiveKey(ShymapServer.Req r) {
        long user = r.longParam("user_id");
        String date = r.required("local_date");
        if (!canSee(r.userId(), user) || archive(user, date, r.userId()) == null) {
            throw new ShymapServer.ApiError("History not found");
        }
        return "archive:" + user + "_" + date;
    }

    private long ownerOfArchive(ShymapServer.Req r) {
        return r.longParam("user_id");
    }

    private static List<JsonObject> newestDayFirst(List<JsonObject> archives) {
        archives.sort((a, b) -> {
            int c = str(b, "local_date").compareTo(str(a, "local_date"));
            return c != 0 ? c : str(b, "last_timestamp").compareTo(str(a, "last_timestamp"));
        });
        return archives;
    }

    /** The latest day of me and each friend, newest first. */
    private Object recent(ShymapServer.Req r) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (long user : visibleUsers(r.userId())) {
            if (tracks.containsKey(user)) {
                list.add(archive(user, tracks.get(user).lastKey(), r.userId()));
            }
        }
        return arr(newestDayFirst(list));
    }

    private Object byDate(ShymapServer.Req r) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (long user : visibleUsers(r.userId())) {
            JsonObject a = archive(user, r.required("local_date"), r.userId());
            if (a != null) {
                list.add(a);
            }
        }
        return arr(newestDayFirst(list));
    }

    private Object byUser(ShymapServer.Req r) {
        long user = r.longParam("user_id");
        if (!canSee(r.userId(), user)) {
            throw new ShymapServer.ApiError("Only friends can see this history");
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (tracks.containsKey(user)) {
            for (String date : tracks.get(user).descendingKeySet()) {
                list.add(archive(user, date, r.userId()));
            }
        }
        return ShymapServer.page(list, r);
    }

    private Object byUserAndDate(ShymapServer.Req r) {
        long user = r.longParam("user_id");
        String date = r.required("local_date");
        JsonObject archive = canSee(r.userId(), user) ? archive(user, date, r.userId()) : null;
        if (archive == null) {
            throw new ShymapServer.ApiError("No history on " + date);
        }
        TreeMap<String, List<double[]>> track = tracks.get(user);
        return obj("archive", archive, "prevDate", track.lowerKey(date), "nextDate", track.higherKey(date));
    }

    // ---- user places

    /** The user's place nearest to a point within STAY_RADIUS, or null. */
    JsonObject placeNear(long user, double lat, double lng) {
        JsonObject best = null;
        double bestDistance = STAY_RADIUS;
        for (JsonObject p : places) {
            double d = distance(lat, lng, num(p, "userplaces_latitude"), num(p, "userplaces_longitude"));
            if (p.get("user_id").getAsLong() == user && d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best == null ? null : best.deepCopy();
    }

    private Object postPlace(ShymapServer.Req r) {
        String now = ShymapServer.now();
        JsonObject place = obj("id", server.newId(), "created_at", now, "updated_at", now, "user_id", r.userId(),
                "name", r.required("name").trim(), "address", r.param("address"),
                "userplaces_latitude", r.doubleParam("latitude"), "userplaces_longitude", r.doubleParam("longitude"));
        places.add(place);
        return place.deepCopy();
    }

    private Object getPlaces(ShymapServer.Req r) {
        JsonArray mine = new JsonArray();
        for (JsonObject p : places) {
            if (p.get("user_id").getAsLong() == r.userId()) {
                mine.add(p.deepCopy());
            }
        }
        return mine;
    }

    private Object deletePlace(ShymapServer.Req r) {
        long id = r.longParam("place_id");
        for (Iterator<JsonObject> it = places.iterator(); it.hasNext(); ) {
            JsonObject p = it.next();
            if (p.get("id").getAsLong() == id && p.get("user_id").getAsLong() == r.userId()) {
                it.remove();
                return null;
            }
        }
        throw new ShymapServer.ApiError("Place not found");
    }

    /** Friends whose last location, and places of me and my friends, within 200 m of a point. */
    private Object mutualPlace(ShymapServer.Req r) {
        double lat = r.doubleParam("latitude"), lng = r.doubleParam("longitude");
        JsonArray users = new JsonArray(), near = new JsonArray();
        Set<Long> visible = visibleUsers(r.userId());
        for (long friend : db.friendIds(r.userId())) {
            Double d = distanceFrom(friend, lat, lng);
            if (d != null && d <= 200) {
                users.add(user(r.userId(), friend));
            }
        }
        for (JsonObject p : places) {
            if (visible.contains(p.get("user_id").getAsLong())
                    && distance(lat, lng, num(p, "userplaces_latitude"), num(p, "userplaces_longitude")) <= 200) {
                near.add(p.deepCopy());
            }
        }
        return obj("latitude", lat, "longitude", lng, "users", users, "userplaces", near);
    }
}
