/*
 * Part of the server replacement (see ShymapServer): the in-memory state shared by all routes.
 */
package shymapserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Db {
    /** Users by id, each in the JSON shape of company.shymap.model.ModelUser (viewer-free fields only). */
    final Map<Long, JsonObject> users = new LinkedHashMap<Long, JsonObject>();
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    /** Approved friendships, both directions. */
    final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
    /** Each user's last posted location (written by PlaceRoutes, read by location sharing):
     *  {users_latitude, users_longitude, last_location (date), userplace, movement (ModelMovementSummary)}. */
    final Map<Long, JsonObject> lastLocation = new HashMap<Long, JsonObject>();
    /** Friends' activities (news, check-ins, photo changes), newest last, in ModelActivity's shape. */
    final List<JsonObject> activities = new ArrayList<JsonObject>();
    /** Likes and comments on a user's news and history that the user has not seen yet. */
    final Map<Long, Integer> unseenLikeComments = new HashMap<Long, Integer>();
    /** Highest activity id each user has seen in the friends' feed (for friendactivity_hasread). */
    final Map<Long, Long> seenActivityId = new HashMap<Long, Long>();

    final Map<String, Long> tempTokens = new HashMap<String, Long>();
    final Map<Long, Long> lastSeen = new HashMap<Long, Long>();
    final Map<Long, String> pushIds = new HashMap<Long, String>();
    final List<JsonObject> feedback = new ArrayList<JsonObject>();
    /** Contacts each user uploaded: standardized phone or "fb:" + id, with the upload time in ms. */
    final Map<Long, Map<String, Long>> contacts = new HashMap<Long, Map<String, Long>>();
    /** Friendship details (id, created_at, friends_addmethod) by pairKey. */
    final Map<String, JsonObject> friendships = new HashMap<String, JsonObject>();
    final List<FriendRequest> requests = new ArrayList<FriendRequest>();
    final Map<Long, Set<Long>> blocks = new HashMap<Long, Set<Long>>();
    /** Groups in ModelGroup's shape (without membercount), and their members in join order. */
    final Map<Long, JsonObject> groups = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, Set<Long>> members = new HashMap<Long, Set<Long>>();
    final List<Invite> invites = new ArrayList<Invite>();
    /** Messages in ModelMessage's shape without viewer fields; "to_user"/"group_id" say where they went. */
    final List<JsonObject> messages = new ArrayList<JsonObject>();
    final Map<Long, Set<Long>> readers = new HashMap<Long, Set<Long>>();
    final Map<String, Long> threadIds = new HashMap<String, Long>();
    /** Per user: thread key -> id of the last message hidden by postHideThread. */
    final Map<Long, Map<String, Long>> hidden = new HashMap<Long, Map<String, Long>>();
    final List<Share> shares = new ArrayList<Share>();

    static class FriendRequest {
        long id, from, to;
        int addmethod;
        String created;
        boolean seen;
    }

    static class Invite {
        long group, user, inviter;
        boolean seen;
    }

    /** A location share asked by sender of receiver; status 0 pending, 1 approved, 2 ignored. */
    static class Share {
        long id, sender, receiver;
        int status;
        boolean notif = true;
    }

    JsonObject userByToken(String token) {
        Long id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    boolean areFriends(long a, long b) {
        Set<Long> set = friends.get(a);
        return set != null && set.contains(b);
    }

    Set<Long> friendIds(long user) {
        Set<Long> set = friends.get(user);
        return set != null ? set : new HashSet<Long>();
    }

    static String pairKey(long a, long b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    static <K, V> Set<V> set(Map<K, Set<V>> map, K key) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<V>();
            map.put(key, set);
        }
        return set;
    }

    boolean blocked(long by, long user) {
        return set(blocks, by).contains(user);
    }

    FriendRequest request(long from, long to) {
        for (FriendRequest q : requests) {
            if (q.from == from && q.to == to) {
                return q;
            }
        }
        return null;
    }

    Share share(long a, long b) {
        for (Share s : shares) {
            if ((s.sender == a && s.receiver == b) || (s.sender == b && s.receiver == a)) {
                return s;
            }
        }
        return null;
    }

    /** ModelUser.LOCATION_SHARE_* of other as seen by viewer. */
    int shareStatus(long viewer, long other) {
        Share s = share(viewer, other);
        if (s == null) {
            return 0;
        }
        if (s.status == 1) {
            return 1;
        }
        boolean asked = s.sender == viewer;
        return s.status == 0 ? (asked ? 2 : 3) : (asked ? 4 : 5);
    }

    /** Meters between the last locations of two users, or null. */
    Double distance(long a, long b) {
        return distance(lastLocation.get(a), lastLocation.get(b));
    }

    /** Meters between two {users_latitude, users_longitude} objects, or null. */
    static Double distance(JsonObject p, JsonObject q) {
        if (p == null || q == null) {
            return null;
        }
        double lat1 = Math.toRadians(p.get("users_latitude").getAsDouble()), lat2 = Math.toRadians(q.get("users_latitude").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(q.get("users_longitude").getAsDouble() - p.get("users_longitude").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    boolean online(long user) {
        Long seen = lastSeen.get(user);
        return seen != null && System.currentTimeMillis() - seen < 5 * 60 * 1000 && tokens.containsValue(user);
    }

    /** Last location time, else last request time, as a date string, or null. */
    String lastTime(long user) {
        JsonObject loc = lastLocation.get(user);
        if (loc != null && loc.has("last_location")) {
            return loc.get("last_location").getAsString();
        }
        Long seen = lastSeen.get(user);
        return seen == null ? null : ShymapServer.date(new java.util.Date(seen));
    }

    /** The user as viewer sees it: ModelUser with friend, block, share, distance and online fields. */
    JsonObject userView(long viewer, long id) {
        JsonObject base = users.get(id);
        if (base == null) {
            throw new ShymapServer.ApiError("User not found");
        }
        JsonObject u = base.deepCopy();
        boolean self = viewer == id;
        u.addProperty("isfriend", areFriends(viewer, id));
        String fr = request(viewer, id) != null ? "pending" : request(id, viewer) != null ? "approve" : null;
        if (fr != null) {
            u.addProperty("friend_request", fr);
        }
        u.addProperty("isblocked", blocked(viewer, id));
        u.addProperty("blockcount", self ? set(blocks, id).size() : 0);
        int share = self ? 0 : shareStatus(viewer, id);
        u.addProperty("locationshare", share);
        u.addProperty("islogin", online(id));
        u.addProperty("last_location", lastTime(id));
        u.addProperty("distance", !self && areFriends(viewer, id) ? distance(viewer, id) : null);
        JsonObject loc = lastLocation.get(id);
        if (loc != null && (self || share == 1)) {
            for (String key : new String[]{"users_latitude", "users_longitude", "userplace", "movement"}) {
                putIfAny(u, key, loc.get(key));
            }
        }
        return u;
    }

    static void putIfAny(JsonObject o, String key, JsonElement value) {
        if (value != null && !value.isJsonNull()) {
            o.add(key, value);
        }
    }
}
