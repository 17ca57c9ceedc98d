/*
 * Part of the server replacement (see ShymapServer): shops (vendors) from seed.json with their menus,
 * contacts and promos, favourites, promo likes/comments/views and check-ins.
 */
package shymapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static shymapserver.PlaceRoutes.arr;
import static shymapserver.PlaceRoutes.num;
import static shymapserver.PlaceRoutes.obj;
import static shymapserver.PlaceRoutes.str;

class VendorRoutes {
    private static final int CHECKIN_AVATARS = 7;
    private static final String[] BRIEF = {"id", "created_at", "updated_at", "vendors_name", "vendors_address", "vendors_description",
            "vendors_photo", "vendors_cover", "vendors_latitude", "vendors_longitude", "vendors_email", "vendors_opensince"};

    private final PlaceRoutes p;
    private final Map<Long, JsonObject> vendors = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> promos = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> menus = new HashMap<Long, JsonObject>();
    private final Map<Long, Set<Long>> favorites = new HashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> seenBy = new HashMap<Long, Set<Long>>();

    VendorRoutes(PlaceRoutes p) {
        this.p = p;
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                VendorRoutes.class.getResourceAsStream("/shymapserver/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] image = Base64.getDecoder().decode(seed.get("image").getAsString());
        for (JsonElement e : seed.getAsJsonArray("vendors")) {
            JsonObject v = e.getAsJsonObject();
            long id = v.get("id").getAsLong();
            vendors.put(id, v);
            if (!v.get("vendors_photo").isJsonNull()) {
                seedFile(str(v, "vendors_photo"), image);
            }
            for (JsonElement m : v.getAsJsonArray("menu")) {
                m.getAsJsonObject().add("vendor", brief(id));
                menus.put(m.getAsJsonObject().get("id").getAsLong(), m.getAsJsonObject());
                seedFile(str(m.getAsJsonObject(), "vendormenus_url"), image);
            }
            for (JsonElement pr : v.remove("promos").getAsJsonArray()) {
                pr.getAsJsonObject().addProperty("vendor_id", id);
                promos.put(pr.getAsJsonObject().get("id").getAsLong(), pr.getAsJsonObject());
                for (JsonElement f : pr.getAsJsonObject().getAsJsonArray("file")) {
                    seedFile(str(f.getAsJsonObject(), "promofiles_url"), image);
                }
            }
        }
    }

    /** Seed images are "/files/<name>" paths, served like uploads; replies carry them with the base URL. */
    private void seedFile(String url, byte[] image) {
        try {
            Files.write(new File(p.server.filesDir, url.substring("/files/".length())).toPath(), image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void register() {
        ShymapServer s = p.server;
        s.route("GET", "/v/3/lookaround/vendor", this::lookaround);
        s.route("GET", "/v/3/vendor/listFavorite", this::listFavorite);
        s.route("GET", "/v/3/vendor/vendor/{vendor_id}", r -> arr(vendor(vendor(r.longParam("vendor_id")), r.userId(), null, null)));
        s.route("POST", "/v/3/vendor/addFavorite", r -> favorite(r, true));
        s.route("POST", "/v/3/vendor/removeFavorite", r -> favorite(r, false));
        s.route("GET", "/v/3/vendor/promo/promo/{vendor_id}", this::vendorPromos);
        s.route("POST", "/v/3/vendor/promo/like", r -> p.like(r, promoKey(r, "promoid"), 0, true, "promolikes"));
        s.route("DELETE", "/v/3/vendor/promo/like/{promo_id}", r -> p.like(r, promoKey(r, "promo_id"), 0, false, "promolikes"));
        s.route("GET", "/v/3/vendor/promo/like/{promo_id}", r -> p.likes(r, promoKey(r, "promo_id")));
        s.route("POST", "/v/3/vendor/promo/comment", r -> p.comment(r, promoKey(r, "promoid"), 0, "promocomments", this::promoComment));
        s.route("GET", "/v/3/vendor/promo/comment/{promo_id}", r -> p.comments(r, promoKey(r, "promo_id"), this::promoComment));
        s.route("POST", "/v/3/direct/see", this::see);
        s.route("GET", "/v/3/vendor/getCheckinsRelative", this::checkinsRelative);
    }

    private JsonObject vendor(long id) {
        JsonObject v = vendors.get(id);
        if (v == null) {
            throw new ShymapServer.ApiError("Shop not found");
        }
        return v;
    }

    /** The vendor's own fields only (no menus, contacts, counts), as news and menus carry it. */
    JsonObject brief(long id) {
        JsonObject v = vendor(id), b = new JsonObject();
        for (String key : BRIEF) {
            if (v.has(key)) {
                b.add(key, v.get(key).deepCopy());
            }
        }
        return b;
    }

    /** The vendor for the viewer: distance from the point (else from the viewer), favourite, counts, check-ins. */
    private JsonObject vendor(JsonObject stored, long me, Double lat, Double lng) {
        JsonObject v = stored.deepCopy();
        long id = v.get("id").getAsLong();
        Double vLat = num(v, "vendors_latitude"), vLng = num(v, "vendors_longitude");
        v.add("distance", PlaceRoutes.json(lat != null && lng != null && vLat != null && vLng != null
                ? (Double) PlaceRoutes.distance(lat, lng, vLat, vLng) : p.distanceFrom(me, vLat, vLng)));
        v.addProperty("isfavorite", favorites(me).contains(id));
        int unread = 0, comments = 0;
        for (JsonObject promo : promos.values()) {
            if (promo.get("vendor_id").getAsLong() == id) {
                unread += seen(promo).contains(me) ? 0 : 1;
                PlaceRoutes.Feed f = p.feeds.get("promo:" + promo.get("id").getAsLong());
                comments += f == null ? 0 : f.comments.size();
            }
        }
        List<JsonObject> checkins = checkins(id);
        JsonArray avatars = new JsonArray();
        for (JsonObject a : checkins.subList(0, Math.min(CHECKIN_AVATARS, checkins.size()))) {
            JsonObject u = p.user(me, PlaceRoutes.ownerId(a));
            avatars.add(obj("activity_id", a.get("id"), "user_id", u.get("id"), "users_oauth_photo", u.get("users_oauth_photo")));
        }
        v.addProperty("unreadpromocount", unread);
        v.addProperty("conversationcount", checkins.size() + comments);
        v.add("checkin", page(avatars, checkins.size(), 0, CHECKIN_AVATARS));
        return v;
    }

    private static JsonObject page(JsonArray data, int total, int offset, int limit) {
        return obj("data", data, "paging", obj("total", total, "offset", offset, "limit", limit));
    }

    private Set<Long> favorites(long user) {
        Set<Long> set = favorites.get(user);
        if (set == null) {
            set = new LinkedHashSet<Long>();
            favorites.put(user, set);
        }
        return set;
    }

    private Set<Long> seen(JsonObject promo) {
        long id = promo.get("id").getAsLong();
        if (!seenBy.containsKey(id)) {
            seenBy.put(id, new HashSet<Long>());
        }
        return seenBy.get(id);
    }

    /** Check-in activities (news with a vendor) at the vendor, newest first. */
    List<JsonObject> checkins(long vendorId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = p.db.activities.size() - 1; i >= 0; i--) {
            JsonObject a = p.db.activities.get(i), vendor = NewsRoutes.vendorOf(a);
            if (vendor != null && vendor.get("id").getAsLong() == vendorId) {
                list.add(a);
            }
        }
        return list;
    }

    private static boolean matches(JsonObject v, String filter) {
        return filter == null || filter.trim().isEmpty()
                || str(v, "vendors_name").toLowerCase().contains(filter.trim().toLowerCase());
    }

    private Object lookaround(ShymapServer.Req r) {
        Double lat = PlaceRoutes.optDouble(r, "latitude"), lng = PlaceRoutes.optDouble(r, "longitude");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject v : vendors.values()) {
            if (matches(v, r.param("filter_name"))) {
                list.add(vendor(v, r.userId(), lat, lng));
            }
        }
        list.sort((a, b) -> Double.compare(dist(a), dist(b)));
        return ShymapServer.page(list, r);
    }

    private static double dist(JsonObject v) {
        Double d = num(v, "distance");
        return d == null ? Double.MAX_VALUE : d;
    }

    private Object listFavorite(ShymapServer.Req r) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (long id : favorites(r.userId())) {
            if (matches(vendors.get(id), r.param("filter_name"))) {
                list.add(vendor(vendors.get(id), r.userId(), null, null));
            }
        }
        return ShymapServer.page(list, r);
    }

    private Object favorite(ShymapServer.Req r, boolean on) {
        long id = vendor(r.longParam("vendorid")).get("id").getAsLong();
        if (on) {
            favorites(r.userId()).add(id);
        } else {
            favorites(r.userId()).remove(id);
        }
        return obj("isfavorite", on);
    }

    /** A promo for the viewer, with its vendor (brief, with distance) and like/comment counts. */
    private JsonObject promo(JsonObject stored, long me) {
        JsonObject pr = stored.deepCopy();
        JsonObject v = brief(pr.get("vendor_id").getAsLong());
        v.add("distance", PlaceRoutes.json(p.distanceFrom(me, num(v, "vendors_latitude"), num(v, "vendors_longitude"))));
        pr.add("vendor", v);
        return p.counts(pr, "promo:" + pr.get("id").getAsLong(), me);
    }

    private Object vendorPromos(ShymapServer.Req r) {
        long id = vendor(r.longParam("vendor_id")).get("id").getAsLong();
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject pr : promos.values()) {
            if (pr.get("vendor_id").getAsLong() == id) {
                list.add(0, promo(pr, r.userId()));
            }
        }
        return ShymapServer.page(list, r);
    }

    private String promoKey(ShymapServer.Req r, String param) {
        if (!promos.containsKey(r.longParam(param))) {
            throw new ShymapServer.ApiError("Promo not found");
        }
        return "promo:" + r.longParam(param);
    }

    private JsonObject promoComment(PlaceRoutes.Mark m, long me) {
        JsonObject u = p.user(me, m.user);
        JsonElement account = u.get("account");
        JsonElement accountId = account != null && account.isJsonObject() ? account.getAsJsonObject().get("id") : u.get("id");
        return obj("id", m.id, "created_at", m.date, "updated_at", m.date, "comments_text", m.text,
                "account", obj("id", accountId, "type", 0, "data", u));
    }

    private Object see(ShymapServer.Req r) {
        JsonObject promo = promos.get(r.longParam("promoid"));
        if (promo == null) {
            throw new ShymapServer.ApiError("Promo not found");
        }
        seen(promo).add(r.userId());
        promo.addProperty("see", (promo.has("see") ? promo.get("see").getAsInt() : 0) + 1);
        return obj("promoid", promo.get("id"), "see", promo.get("see"));
    }

    /** Check-ins at the same vendor as the given one, newest first: around it, newer or older than it. */
    private Object checkinsRelative(ShymapServer.Req r) {
        JsonObject anchor = p.news.activity(r.longParam("activityid")), vendor = NewsRoutes.vendorOf(anchor);
        if (vendor == null) {
            throw new ShymapServer.ApiError("Check-in not found");
        }
        List<JsonObject> list = checkins(vendor.get("id").getAsLong());
        int at = list.indexOf(anchor), limit = Math.max(1, r.intParam("limit", 20)), from, to;
        String direction = r.required("direction");
        if ("newer".equals(direction)) {
            to = at;
            from = Math.max(0, at - limit);
        } else if ("older".equals(direction)) {
            from = at + 1;
            to = Math.min(list.size(), from + limit);
        } else {
            to = Math.min(list.size(), Math.max(0, at - limit / 2) + limit);
            from = Math.max(0, to - limit);
        }
        JsonArray data = new JsonArray();
        for (JsonObject a : list.subList(from, to)) {
            data.add(p.news.render(a, r.userId()));
        }
        return page(data, list.size(), from, limit);
    }

    /** The object a chat message link points at (reftable vendors, promos or vendormenus), or null. */
    JsonObject link(String table, long id, long me) {
        if ("vendors".equals(table) && vendors.containsKey(id)) {
            return vendor(vendors.get(id), me, null, null);
        } else if ("promos".equals(table) && promos.containsKey(id)) {
            return promo(promos.get(id), me);
        } else if ("vendormenus".equals(table) && menus.containsKey(id)) {
            return menus.get(id).deepCopy();
        }
        return null;
    }
}
