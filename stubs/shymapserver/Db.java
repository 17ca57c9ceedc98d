/*
 * Part of the server replacement (see ShymapServer): the in-memory state shared by all routes.
 */
package shymapserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Db {
    /** Users by id, each in the JSON shape of company.shymap.model.ModelUser. */
    final Map<Long, JsonObject> users = new LinkedHashMap<Long, JsonObject>();
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    /** Approved friendships, both directions. */
    final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
    /** Each user's last posted location (written by PlaceRoutes, read by location sharing). */
    final Map<Long, JsonObject> lastLocation = new HashMap<Long, JsonObject>();
    /** Friends' activities (news, check-ins, photo changes), newest last, in ModelActivity's shape. */
    final List<JsonObject> activities = new ArrayList<JsonObject>();
    /** Likes and comments on a user's news and history that the user has not seen yet. */
    final Map<Long, Integer> unseenLikeComments = new HashMap<Long, Integer>();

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
}
