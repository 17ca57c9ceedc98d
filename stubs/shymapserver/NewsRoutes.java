/*
 * Part of the server replacement (see ShymapServer): news and check-ins (db.activities), the friends'
 * feed, and likes and comments on news.
 */
package shymapserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static shymapserver.PlaceRoutes.arr;
import static shymapserver.PlaceRoutes.num;
import static shymapserver.PlaceRoutes.obj;
import static shymapserver.PlaceRoutes.str;

class NewsRoutes {
    private final PlaceRoutes p;

    NewsRoutes(PlaceRoutes p) {
        this.p = p;
    }

    void register() {
        ShymapServer s = p.server;
        s.route("POST", "/v/3/user/news/news", this::postNews);
        s.route("DELETE", "/v/3/user/news/news/{news_id}", this::deleteNews);
        s.route("GET", "/v/3/user/activity", r -> activities(r, p.visibleUsers(r.userId())));
        s.route("GET", "/v/3/user/activity/{user_id}", this::userActivities);
        s.route("GET", "/v/3/user/getLastActivityChpic/{user_id}", this::lastChpic);
        s.route("POST", "/v/3/user/news/like", r -> p.like(r, key(r, "newsid"), owner(r, "newsid"), true, "newslikes"));
        s.route("DELETE", "/v/3/user/news/like/{news_id}", r -> p.like(r, key(r, "news_id"), owner(r, "news_id"), false, "newslikes"));
        s.route("GET", "/v/3/user/news/like/{news_id}", r -> p.likes(r, key(r, "news_id")));
        s.route("POST", "/v/3/user/news/comment", r -> p.comment(r, key(r, "newsid"), owner(r, "newsid"), "newscomments", this::newsComment));
        s.route("GET", "/v/3/user/news/comment/{news_id}", r -> p.comments(r, key(r, "news_id"), this::newsComment));
        s.route("GET", "/v/3/user/getNewslikecomment", p::newsNotifs);
    }

    /** The activity holding this news, or null. */
    JsonObject activityOfNews(long newsId) {
        for (JsonObject a : p.db.activities) {
            JsonElement news = a.get("news");
            if (news != null && news.isJsonObject() && news.getAsJsonObject().get("id").getAsLong() == newsId) {
                return a;
            }
        }
        return null;
    }

    /** The vendor of a check-in activity, or null. */
    static JsonObject vendorOf(JsonObject activity) {
        JsonElement news = activity == null ? null : activity.get("news");
        JsonElement vendor = news != null && news.isJsonObject() ? news.getAsJsonObject().get("vendor") : null;
        return vendor != null && vendor.isJsonObject() ? vendor.getAsJsonObject() : null;
    }

    JsonObject activity(long id) {
        for (JsonObject a : p.db.activities) {
            if (a.get("id").getAsLong() == id) {
                return a;
            }
        }
        return null;
    }

    private JsonObject requireNews(ShymapServer.Req r, String param) {
        JsonObject a = activityOfNews(r.longParam(param));
        if (a == null || !p.canSee(r.userId(), PlaceRoutes.ownerId(a)) && vendorOf(a) == null) {
            throw new ShymapServer.ApiError("Post not found");
        }
        return a;
    }

    private String key(ShymapServer.Req r, String param) {
        requireNews(r, param);
        return "news:" + r.longParam(param);
    }

    private long owner(ShymapServer.Req r, String param) {
        return PlaceRoutes.ownerId(requireNews(r, param));
    }

    /** The news of an activity for the viewer, or null when it is gone. */
    JsonObject newsOf(long newsId, long me) {
        JsonObject a = activityOfNews(newsId);
        return a == null ? null : render(a, me).getAsJsonObject("news");
    }

    JsonObject newsComment(PlaceRoutes.Mark m, long me) {
        return obj("id", m.id, "created_at", m.date, "updated_at", m.date, "newscomments_text", m.text, "user", arr(p.user(me, m.user)));
    }

    /** A copy of a stored activity for the viewer: fresh user, like/comment counts and distance. */
    JsonObject render(JsonObject stored, long me) {
        JsonObject a = stored.deepCopy();
        a.add("user", arr(p.user(me, PlaceRoutes.ownerId(stored))));
        JsonElement newsElement = a.get("news");
        Double distance = null;
        if (newsElement != null && newsElement.isJsonObject()) {
            JsonObject news = newsElement.getAsJsonObject();
            p.counts(news, "news:" + news.get("id").getAsLong(), me);
            JsonObject at = vendorOf(a);
            if (at != null) {
                distance = p.distanceFrom(me, num(at, "vendors_latitude"), num(at, "vendors_longitude"));
                at.add("distance", PlaceRoutes.json(distance));
            } else {
                distance = p.distanceFrom(me, num(news, "latitude"), num(news, "longitude"));
            }
        }
        a.add("distance", PlaceRoutes.json(distance));
        return a;
    }

    private JsonObject activities(ShymapServer.Req r, Set<Long> users) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (int i = p.db.activities.size() - 1; i >= 0; i--) {
            JsonObject a = p.db.activities.get(i);
            if (users.contains(PlaceRoutes.ownerId(a))) {
                items.add(render(a, r.userId()));
            }
        }
        return PlaceRoutes.paged(items, r);
    }

    private Object userActivities(ShymapServer.Req r) {
        long user = r.longParam("user_id");
        if (!p.canSee(r.userId(), user)) {
            throw new ShymapServer.ApiError("Only friends can see this timeline");
        }
        return activities(r, java.util.Collections.singleton(user));
    }

    private Object lastChpic(ShymapServer.Req r) {
        long user = r.longParam("user_id");
        for (int i = p.db.activities.size() - 1; i >= 0; i--) {
            JsonObject a = p.db.activities.get(i);
            JsonElement news = a.get("news");
            if (PlaceRoutes.ownerId(a) == user && news != null && news.isJsonObject()
                    && "chpic".equals(str(news.getAsJsonObject(), "news_type"))) {
                return render(a, r.userId());
            }
        }
        throw new ShymapServer.ApiError("No photo change");
    }

    /** Multipart: text, media (photo), vendorid (a check-in), latitude/longitude (without vendor). */
    private Object postNews(ShymapServer.Req r) throws Exception {
        String text = r.param("text") == null ? "" : r.param("text").trim();
        ShymapServer.Req.Part media = r.files.get("media");
        String vendorId = r.param("vendorid");
        if (text.isEmpty() && media == null && vendorId == null) {
            throw new ShymapServer.ApiError("Write something, add a photo or pick a place");
        }
        JsonObject vendor = vendorId == null ? null : p.vendors.brief(Long.parseLong(vendorId));
        String now = ShymapServer.now();
        JsonObject news = obj("id", p.server.newId(), "created_at", now, "updated_at", now, "news_text", text, "news_type", "news",
                "file", media == null ? arr() : arr(obj("id", p.server.newId(), "created_at", now, "updated_at", now,
                        "newsfiles_url", p.server.saveFile(r, media))),
                "vendor", vendor, "news_json", null,
                "latitude", vendor != null ? vendor.get("vendors_latitude") : PlaceRoutes.optDouble(r, "latitude"),
                "longitude", vendor != null ? vendor.get("vendors_longitude") : PlaceRoutes.optDouble(r, "longitude"));
        JsonObject activity = obj("id", p.server.newId(), "created_at", now, "updated_at", now, "activities_reftable", "news",
                "activities_field", "news", "activities_refid", news.get("id"), "activities_text", text,
                "user", arr(p.user(r.userId(), r.userId())), "news", news);
        p.db.activities.add(activity);
        return render(activity, r.userId());
    }

    private Object deleteNews(ShymapServer.Req r) {
        long id = r.longParam("news_id");
        JsonObject a = activityOfNews(id);
        if (a == null || PlaceRoutes.ownerId(a) != r.userId()) {
            throw new ShymapServer.ApiError("You can only delete your own posts");
        }
        p.db.activities.remove(a);
        p.feeds.remove("news:" + id);
        p.notifs.removeIf(n -> n.key.equals("news:" + id));
        return null;
    }
}
