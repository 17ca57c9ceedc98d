/*
 * Part of the server replacement (see ShymapServer): sign-up and sign-in, users, friends, blocks,
 * contacts, groups, threads and messages, and location sharing.
 */
package shymapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shymapserver.ShymapServer.ApiError;
import shymapserver.ShymapServer.Req;

class UserRoutes {
    /** ISO country code followed by its phone code, as in the app's country list. */
    private static final String COUNTRIES = ""
            + "AF93 AL355 DZ213 AS1684 AD376 AO244 AI1264 AG1268 AR54 AM374 AW297 AU61 AT43 AZ994 BS1242 BH973 BD880 BB1246 "
            + "BY375 BE32 BZ501 BJ229 BM1441 BT975 BO591 BA387 BW267 BR55 IO246 VG1284 BN673 BG359 BF226 BI257 KH855 CM237 "
            + "CA1 CV238 KY1345 CF236 TD235 CL56 CN86 CX61 CC61 CO57 KM269 CG242 CD243 CK682 CR506 CI225 HR385 CU53 CW599 "
            + "CY357 CZ420 DK45 DJ253 DM1767 DO1809 TL670 EC593 EG20 SV503 GQ240 ER291 EE372 SZ268 ET251 FK500 FO298 FJ679 "
            + "FI358 FR33 GF594 PF689 GA241 GM220 GE995 DE49 GH233 GI350 GR30 GL299 GD1473 GP590 GU1671 GT502 GG44 GN224 "
            + "GW245 GY592 HT509 HN504 HK852 HU36 IS354 IN91 ID62 IR98 IQ964 IE353 IM44 IL972 IT39 JM1876 JP81 JE44 JO962 KZ7 "
            + "KE254 KI686 XK383 KW965 KG996 LA856 LV371 LB961 LS266 LR231 LY218 LI423 LT370 LU352 MO853 MG261 MW265 MY60 "
            + "MV960 ML223 MT356 MH692 MQ596 MR222 MU230 YT262 MX52 FM691 MD373 MC377 MN976 ME382 MS1664 MA212 MZ258 MM95 "
            + "NA264 NR674 NP977 NL31 NC687 NZ64 NI505 NE227 NG234 NU683 NF672 KP850 MK389 MP1670 NO47 OM968 PK92 PW680 PS970 "
            + "PA507 PG675 PY595 PE51 PH63 PN64 PL48 PT351 PR1787 QA974 RE262 RO40 RU7 RW250 BL590 SH290 KN1869 LC1758 MF590 "
            + "PM508 VC1784 WS685 SM378 ST239 SA966 SN221 RS381 SC248 SL232 SG65 SX1721 SK421 SI386 SB677 SO252 ZA27 KR82 "
            + "SS211 ES34 LK94 SD249 SR597 SJ47 SE46 CH41 SY963 TW886 TJ992 TZ255 TH66 TG228 TK690 TO676 TT1868 TN216 TR90 "
            + "TM993 TC1649 TV688 VI1340 UG256 UA380 AE971 GB44 US1 UY598 UZ998 VU678 VA379 VE58 VN84 WF681 EH212 YE967 ZM260 "
            + "ZW263 "
            ;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ShymapServer server;
    private final Db db;

    UserRoutes(ShymapServer server) {
        this.server = server;
        this.db = server.db;
    }

    void register() {
        seed();
        server.open("POST", "/v/3/phoneauths/registerPhone", r -> sendCode(r, true));
        server.open("POST", "/v/3/phoneauths/loginPhone", r -> sendCode(r, false));
        server.open("POST", "/v/3/phoneauths/registerVerify", r -> verify(r, true));
        server.open("POST", "/v/3/phoneauths/loginVerify", r -> verify(r, false));
        server.open("GET", "/auths/bypass/facebook", this::facebook);
        server.open("POST", "/auths/signin", this::signin);
        server.route("GET", "/v/3/signout", r -> none(db.tokens.remove(r.token)));
        server.route("POST", "/v/3/auths/registerPushNotif", r -> none(db.pushIds.put(r.userId(), r.required("regid"))));

        server.route("GET", "/v/3/user/me", r -> one(db.userView(r.userId(), r.userId())));
        server.route("GET", "/v/3/user/user/{user_id}", r -> one(db.userView(r.userId(), r.longParam("user_id"))));
        server.route("GET", "/v/3/user/getOnlineStatus/{user_id}", r -> obj("islogin", db.online(user(r, "user_id")),
                "last_login", db.lastTime(user(r, "user_id"))));
        server.route("GET", "/v/3/user/counter", this::counter);
        server.route("POST", "/v/3/user/changeProfile", this::changeProfile);
        server.route("POST", "/v/3/user/setUsername", this::setUsername);
        server.route("GET", "/v/3/user/searchUsername/{username}", r -> one(db.userView(r.userId(), byUsername(r.required("username")))));
        server.route("POST", "/v/3/user/setCountry", r -> setCountry(r.user, country(r.required("country_code"))));
        server.route("POST", "/v/3/user/uploadProfpic", r -> uploadPhoto(r, "users_oauth_photo"));
        server.route("POST", "/v/3/user/uploadCover", r -> uploadPhoto(r, "users_cover"));
        server.route("POST", "/v/3/user/feedback", r -> none(db.feedback.add(obj("user_id", r.userId(), "email", r.required("email"),
                "phone", r.param("phone"), "subject", r.required("subject"), "content", r.required("content"), "created_at", ShymapServer.now()))));
        server.route("POST", "/v/3/user/friend/addContacts", this::addContacts);
        server.route("GET", "/v/3/user/friend/getRegisteredPhoneContacts", this::registeredContacts);

        server.route("POST", "/v/3/user/friend/friend", this::addFriend);
        server.route("PUT", "/v/3/user/friend/friend/{friend_id}", this::approveFriend);
        server.route("GET", "/v/3/user/friend/request", this::friendRequests);
        server.route("GET", "/v/3/user/friend/friend", this::friendList);
        server.route("POST", "/v/3/user/friend/block", r -> block(r, user(r, "userid_block"), true));
        server.route("DELETE", "/v/3/user/friend/block/{user_id}", r -> block(r, user(r, "user_id"), false));
        server.route("GET", "/v/3/user/friend/block", this::blockList);

        server.route("POST", "/v/3/user/group/group", this::groupCreate);
        server.route("PUT", "/v/3/user/group/group/{group_id}", this::groupEditName);
        server.route("POST", "/v/3/user/group/uploadProfpic", this::groupPhoto);
        server.route("GET", "/v/3/user/group/group", r -> groups(r, false));
        server.route("GET", "/v/3/user/group/invitation", r -> groups(r, true));
        server.route("GET", "/v/3/user/group/members", this::groupMembers);
        server.route("POST", "/v/3/user/group/inviteUsers", this::groupInvite);
        server.route("POST", "/v/3/user/group/approveInvitation", r -> answerInvite(r, true));
        server.route("POST", "/v/3/user/group/rejectInvitation", r -> answerInvite(r, false));
        server.route("POST", "/v/3/user/group/kickUser", this::groupKick);
        server.route("POST", "/v/3/user/group/leave", r -> leave(group(r, "groupid"), r.userId()));

        server.route("GET", "/v/3/user/thread/thread", r -> ShymapServer.page(threads(r.userId()), r));
        server.route("POST", "/v/3/user/thread/hide", this::hideThread);
        server.route("GET", "/v/3/user/thread/message", this::messages);
        server.route("GET", "/v/3/user/thread/getReadercount", this::readercount);
        server.route("POST", "/v/3/user/message", this::postMessage);
        server.route("POST", "/v/3/user/message/uploadAttachment", this::uploadAttachment);
        server.route("PUT", "/v/3/user/message/{message_id}", this::updateMessage);
        server.route("GET", "/v/3/user/message/{message_id}", r -> {
            JsonObject m = message(r);
            db.set(db.readers, id(m)).add(r.userId());
            return messageView(m, r.userId());
        });

        server.route("POST", "/v/3/user/locationshare/share", this::shareAsk);
        server.route("PUT", "/v/3/user/locationshare/share/{user_id}", this::shareReply);
        server.route("DELETE", "/v/3/user/locationshare/share/{user_id}", r -> {
            db.shares.remove(db.share(r.userId(), user(r, "user_id")));
            return obj("locationshare", 0);
        });
        server.route("POST", "/v/3/user/locationshare/stopLocationNotif", r -> {
            Db.Share s = db.share(r.userId(), user(r, "userid"));
            if (s != null) {
                s.notif = false;
            }
            return null;
        });
        server.route("GET", "/v/3/user/getLocationshareStatus/{user_id}", r -> obj("locationshare", db.shareStatus(r.userId(), user(r, "user_id"))));
        server.route("GET", "/v/3/user/locationshare/getFriendsLocation", this::sharedFriends);
        server.route("GET", "/v/3/user/locationshare/getRecentLocation", this::sharedRecent);
        server.route("GET", "/v/3/user/locationshare/getLocation/{user_id}", this::sharedLocation);
    }

    // ---- JSON helpers

    /** A JSON object from key, value pairs; values may be JSON elements, strings, numbers, booleans or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : ShymapServer.GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    /** A null reply (data null) after a side effect. */
    static Object none(Object ignored) {
        return null;
    }

    static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject child(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
    }

    static long millis(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whether the filter_name parameter is absent or found in name, ignoring case. */
    static boolean matches(Req r, String name) {
        String filter = r.param("filter_name");
        return filter == null || filter.trim().isEmpty() || (name != null && name.toLowerCase().contains(filter.trim().toLowerCase()));
    }

    // ---- Sign-up and sign-in

    private void seed() {
        JsonObject seed = server.seed;
        if (seed.has("users")) {
            for (JsonElement e : seed.getAsJsonArray("users")) {
                JsonObject s = e.getAsJsonObject();
                boolean fb = s.has("facebook_id");
                JsonObject u = newUser(id(s), fb ? 0 : 2, fb ? str(s, "facebook_id") : str(s, "phone"), str(s, "name"),
                        s.has("country_code") ? country(str(s, "country_code")) : null);
                u.add("shymap_username", s.get("username"));
                u.add("users_oauth_photo", s.get("photo"));
            }
        }
        if (seed.has("friends")) {
            for (JsonElement e : seed.getAsJsonArray("friends")) {
                befriend(e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray().get(1).getAsLong(), 1);
            }
        }
    }

    /** The country of an ISO code: {id, name, code, phonecode}, as ModelCountry. */
    static JsonObject country(String code) {
        code = code.trim().toUpperCase();
        Matcher m = Pattern.compile("(?:^| )" + Pattern.quote(code) + "(\\d+) ").matcher(COUNTRIES);
        if (code.length() != 2 || !m.find()) {
            throw new ApiError("Unknown country: " + code);
        }
        return obj("id", (code.charAt(0) - 'A') * 26 + code.charAt(1) - 'A' + 1, "name", new Locale("", code).getDisplayCountry(Locale.ENGLISH),
                "code", code, "phonecode", Integer.parseInt(m.group(1)));
    }

    private JsonObject setCountry(JsonObject user, JsonObject country) {
        user.add("country_id", country.get("id"));
        user.add("country", country);
        return null;
    }

    /** The phone number in international digits without "+", as the app's UtilText.standardizePhoneNumber does; null if invalid. */
    static String standardize(String raw, String phoneCode) {
        raw = raw.replace("-", "").replace(" ", "");
        if (!raw.matches("\\+?\\d+")) {
            return null;
        }
        if (raw.startsWith("+")) {
            return raw.substring(1);
        }
        raw = raw.startsWith("0") ? raw.substring(1) : raw;
        return raw.startsWith(phoneCode) ? raw : phoneCode + raw;
    }

    private String phone(Req r) {
        String phone = standardize(r.required("phone"), country(r.required("country_code")).get("phonecode").getAsString());
        if (phone == null || phone.length() < 6) {
            throw new ApiError("Please enter a valid phone number");
        }
        return phone;
    }

    private JsonObject byLogin(int type, String username) {
        for (JsonObject u : db.users.values()) {
            if (num(u, "users_oauth_type") == type && username.equals(str(u, "users_oauth_username"))) {
                return u;
            }
        }
        return null;
    }

    private Object sendCode(Req r, boolean register) {
        String phone = phone(r);
        boolean known = byLogin(2, phone) != null;
        if (register && known) {
            throw new ApiError("This phone number is already registered. Please sign in instead.");
        }
        if (!register && !known) {
            throw new ApiError("This phone number is not registered yet. Please sign up first.");
        }
        int digits = 4 + RANDOM.nextInt(3);
        int low = (int) Math.pow(10, digits - 1);
        String code = String.valueOf(low + RANDOM.nextInt(9 * low));
        db.smsCodes.put(phone, code);
        db.smsCodes.put(r.required("phone").trim(), code);
        System.out.println("SMS to +" + phone + ": Your WhoMove verification code is " + code);
        return null;
    }

    private Object verify(Req r, boolean register) {
        String phone = phone(r);
        String code = db.smsCodes.get(phone);
        if (code == null) {
            throw new ApiError("No verification code was sent to this phone number. Please ask for a new one.");
        }
        if (!code.equals(r.required("verify_code").trim())) {
            throw new ApiError("Wrong verification code");
        }
        JsonObject user = byLogin(2, phone);
        if (user == null && register) {
            user = newUser(server.newId(), 2, phone, "", country(r.required("country_code")));
        }
        if (user == null) {
            throw new ApiError("This phone number is not registered yet. Please sign up first.");
        }
        db.smsCodes.remove(phone);
        db.smsCodes.remove(r.required("phone").trim());
        return obj("token", tempToken(id(user)));
    }

    private Object facebook(Req r) {
        String code = r.required("code");
        if (!code.startsWith("fb:") || code.length() < 4) {
            throw new ApiError("Facebook sign-in failed: invalid access token");
        }
        String fbId = code.substring(3);
        JsonObject user = byLogin(0, fbId);
        boolean created = user == null;
        if (created) {
            user = newUser(server.newId(), 0, fbId, "Facebook user " + fbId, null);
        }
        return obj("token", tempToken(id(user)), "register", created);
    }

    private String tempToken(long userId) {
        String token = "tmp-" + UUID.randomUUID();
        db.tempTokens.put(token, userId);
        return token;
    }

    private Object signin(Req r) {
        Long userId = r.token == null ? null : db.tempTokens.remove(r.token);
        if (userId == null) {
            throw new ApiError("Sign-in failed: the temporary token is invalid or was already used");
        }
        String token = UUID.randomUUID().toString();
        db.tokens.put(token, userId);
        db.lastSeen.put(userId, System.currentTimeMillis());
        return obj("token", token);
    }

    private JsonObject newUser(long id, int type, String login, String name, JsonObject country) {
        String now = ShymapServer.now();
        JsonObject u = obj("id", id, "created_at", now, "updated_at", now, "users_oauth_name", name, "users_oauth_photo", null,
                "users_oauth_username", login, "users_oauth_type", type, "users_cover", null, "shymap_username", null,
                "isprivate", false, "issocialshare", false, "account", obj("id", id, "type", 0), "country_id", null, "country", null);
        if (country != null) {
            setCountry(u, country);
        }
        db.users.put(id, u);
        String key = contactKey(u);
        for (Map.Entry<Long, Map<String, Long>> e : db.contacts.entrySet()) {
            if (e.getValue().containsKey(key)) {
                autoRequest(e.getKey(), id);
            }
        }
        return u;
    }

    // ---- Users

    /** The id in the given parameter, refused if no such user. */
    private long user(Req r, String param) {
        long id = r.longParam(param);
        if (!db.users.containsKey(id)) {
            throw new ApiError("User not found");
        }
        return id;
    }

    private long byUsername(String username) {
        for (JsonObject u : db.users.values()) {
            if (username.trim().equalsIgnoreCase(str(u, "shymap_username"))) {
                return id(u);
            }
        }
        throw new ApiError("No user with username " + username);
    }

    private Object counter(Req r) {
        long me = r.userId();
        int threadsNew = 0, messagesNew = 0;
        for (JsonObject t : threads(me)) {
            int n = t.get("unreadcount").getAsInt();
            threadsNew += n > 0 ? 1 : 0;
            messagesNew += n;
        }
        boolean requestsRead = true, invitesRead = true, activitiesRead = true;
        for (Db.FriendRequest q : db.requests) {
            requestsRead &= q.to != me || q.seen;
        }
        for (Db.Invite i : db.invites) {
            invitesRead &= i.user != me || i.seen;
        }
        Long seen = db.seenActivityId.get(me);
        for (JsonObject a : db.activities) {
            JsonElement users = a.get("user");
            if (id(a) > (seen == null ? 0 : seen) && users != null && users.isJsonArray() && users.getAsJsonArray().size() > 0
                    && db.areFriends(me, id(users.getAsJsonArray().get(0).getAsJsonObject()))) {
                activitiesRead = false;
            }
        }
        Integer likes = db.unseenLikeComments.get(me);
        return obj("thread_user_new", threadsNew, "message_new", messagesNew, "friendactivity_hasread", activitiesRead,
                "groupinvite_hasread", invitesRead, "friendrequest_hasread", requestsRead, "notiflikecomment_new", likes == null ? 0 : likes);
    }

    private Object changeProfile(Req r) {
        String name = r.required("name").trim();
        String old = str(r.user, "users_oauth_name");
        r.user.addProperty("users_oauth_name", name);
        r.user.addProperty("updated_at", ShymapServer.now());
        if (old != null && !old.isEmpty() && !old.equals(name)) {
            db.activities.add(activity(r.userId(), "chname", old, name));
        }
        return null;
    }

    private Object setUsername(Req r) {
        String username = r.required("username").trim();
        if (!username.matches("[A-Za-z0-9._]{4,30}")) {
            throw new ApiError("A username has 4 to 30 letters, digits, dots or underscores");
        }
        for (JsonObject u : db.users.values()) {
            if (username.equalsIgnoreCase(str(u, "shymap_username")) && id(u) != r.userId()) {
                throw new ApiError("Username " + username + " is already taken");
            }
        }
        r.user.addProperty("shymap_username", username);
        return null;
    }

    private Object uploadPhoto(Req r, String field) throws Exception {
        Req.Part part = r.files.get("media");
        if (part == null) {
            throw new ApiError("Missing media");
        }
        String old = str(r.user, field);
        String url = server.saveFile(r, part);
        r.user.addProperty(field, url);
        r.user.addProperty("updated_at", ShymapServer.now());
        if (field.equals("users_oauth_photo")) {
            db.activities.add(activity(r.userId(), "chpic", old, url));
        }
        return db.userView(r.userId(), r.userId());
    }

    /** A ModelActivity for the friends' feed: a "news" row of type chpic or chname with news_json {oldValue, newValue}. */
    private JsonObject activity(long userId, String type, String oldValue, String newValue) {
        String now = ShymapServer.now();
        JsonArray files = new JsonArray();
        if (type.equals("chpic")) {
            files.add(obj("id", server.newId(), "created_at", now, "newsfiles_url", newValue));
        }
        JsonObject news = obj("id", server.newId(), "created_at", now, "updated_at", now, "news_text", "", "news_type", type,
                "news_json", obj("oldValue", oldValue == null ? "" : oldValue, "newValue", newValue), "file", files, "vendor", null,
                "commentcount", 0, "commenthasread", true, "like", 0, "islike", false);
        return obj("id", server.newId(), "created_at", now, "updated_at", now, "activities_field", "", "activities_refid", id(news),
                "activities_reftable", "news", "activities_text", "", "distance", null, "user", one(db.users.get(userId).deepCopy()), "news", news);
    }

    /** What a user is found by in others' uploaded contacts: the phone, or "fb:" + Facebook id. */
    private static String contactKey(JsonObject u) {
        return (num(u, "users_oauth_type") == 0 ? "fb:" : "") + str(u, "users_oauth_username");
    }

    private Object addContacts(Req r) {
        long me = r.userId();
        Map<String, Long> mine = db.contacts.get(me);
        if (mine == null) {
            db.contacts.put(me, mine = new LinkedHashMap<String, Long>());
        }
        JsonObject country = child(r.user, "country");
        String phoneCode = country == null ? "" : country.get("phonecode").getAsString();
        long now = System.currentTimeMillis();
        int phones = 0, fbIds = 0;
        for (String p : r.params("arr_phones[]")) {
            String phone = standardize(p, phoneCode);
            if (phone != null && mine.put(phone, now) == null) {
                phones++;
            }
        }
        for (String f : r.params("arr_fbids[]")) {
            if (mine.put("fb:" + f.trim(), now) == null) {
                fbIds++;
            }
        }
        for (JsonObject u : db.users.values()) {
            if (mine.containsKey(contactKey(u))) {
                autoRequest(me, id(u));
            }
        }
        return obj("phones", phones, "fbids", fbIds);
    }

    /** A friend request by contacts (addmethod 0), unless the two are already linked or blocked. */
    private void autoRequest(long from, long to) {
        if (from != to && !db.areFriends(from, to) && db.request(from, to) == null && db.request(to, from) == null
                && !db.blocked(from, to) && !db.blocked(to, from)) {
            addRequest(from, to, 0);
        }
    }

    private Object registeredContacts(Req r) {
        long after = r.longParam("after_timestamp") * 1000;
        Map<String, Long> mine = db.contacts.get(r.userId());
        JsonArray out = new JsonArray();
        for (JsonObject u : db.users.values()) {
            Long uploaded = mine == null ? null : mine.get(contactKey(u));
            if (uploaded != null && id(u) != r.userId() && Math.max(uploaded, millis(str(u, "created_at"))) >= after) {
                boolean phone = num(u, "users_oauth_type") == 2;
                out.add(obj("contacts_uid", str(u, "users_oauth_username"), "contacts_type", phone ? 2 : 0));
            }
        }
        return out;
    }

    // ---- Friends and blocks

    private void addRequest(long from, long to, int addmethod) {
        Db.FriendRequest q = new Db.FriendRequest();
        q.id = server.newId();
        q.from = from;
        q.to = to;
        q.addmethod = addmethod;
        q.created = ShymapServer.now();
        db.requests.add(q);
    }

    private void dropRequests(long a, long b) {
        db.requests.remove(db.request(a, b));
        db.requests.remove(db.request(b, a));
    }

    private void befriend(long a, long b, int addmethod) {
        dropRequests(a, b);
        db.set(db.friends, a).add(b);
        db.set(db.friends, b).add(a);
        db.friendships.put(Db.pairKey(a, b), obj("id", server.newId(), "created_at", ShymapServer.now(), "friends_addmethod", addmethod));
    }

    /** ShymapFriendStatusResponse: isfriend and, while a request is open, friend_request "pending" (sent) or "approve" (received). */
    private JsonObject friendStatus(long me, long other) {
        JsonObject u = db.userView(me, other), status = obj("isfriend", u.get("isfriend"));
        Db.putIfAny(status, "friend_request", u.get("friend_request"));
        return status;
    }

    private Object addFriend(Req r) {
        long me = r.userId(), other = user(r, "userid_friend");
        if (other == me) {
            throw new ApiError("You can't add yourself as a friend");
        }
        if (db.blocked(me, other)) {
            throw new ApiError("Unblock this user first");
        }
        if (db.blocked(other, me)) {
            throw new ApiError("You can't add this user as a friend");
        }
        Db.FriendRequest theirs = db.request(other, me);
        if (theirs != null) {
            befriend(other, me, theirs.addmethod);
        } else if (!db.areFriends(me, other) && db.request(me, other) == null) {
            addRequest(me, other, r.intParam("addmethod", 1));
        }
        return friendStatus(me, other);
    }

    private Object approveFriend(Req r) {
        long me = r.userId(), other = user(r, "friend_id");
        Db.FriendRequest q = db.request(other, me);
        if (q != null) {
            befriend(other, me, q.addmethod);
        } else if (!db.areFriends(me, other)) {
            throw new ApiError("There is no friend request from this user");
        }
        return friendStatus(me, other);
    }

    /** ModelFriend: {id, created_at, friends_addmethod, userfriend}. */
    private Object friendRequests(Req r) {
        long me = r.userId();
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Db.FriendRequest q : db.requests) {
            if (q.to == me && matches(r, str(db.users.get(q.from), "users_oauth_name"))) {
                q.seen = true;
                out.add(obj("id", q.id, "created_at", q.created, "friends_addmethod", q.addmethod, "userfriend", db.userView(me, q.from)));
            }
        }
        return ShymapServer.page(out, r);
    }

    private Object friendList(Req r) {
        long me = r.userId();
        String group = r.param("filter_excgroupid");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (long f : db.friendIds(me)) {
            JsonObject u = db.userView(me, f);
            if (matches(r, str(u, "users_oauth_name")) && (group == null || group.isEmpty() || !inOrInvited(Long.parseLong(group), f))) {
                JsonObject fs = db.friendships.containsKey(Db.pairKey(me, f)) ? db.friendships.get(Db.pairKey(me, f)).deepCopy()
                        : obj("id", f, "friends_addmethod", 1);
                fs.add("userfriend", u);
                out.add(fs);
            }
        }
        Collections.sort(out, (a, b) -> String.valueOf(str(a.getAsJsonObject("userfriend"), "users_oauth_name"))
                .compareToIgnoreCase(String.valueOf(str(b.getAsJsonObject("userfriend"), "users_oauth_name"))));
        return ShymapServer.page(out, r);
    }

    /** ShymapUserBlockResponse: {count (users the caller blocks), isblocked}. */
    private Object block(Req r, long other, boolean on) {
        long me = r.userId();
        if (other == me) {
            throw new ApiError("You can't block yourself");
        }
        Set<Long> blocked = db.set(db.blocks, me);
        if (on) {
            blocked.add(other);
            db.set(db.friends, me).remove(other);
            db.set(db.friends, other).remove(me);
            dropRequests(me, other);
            db.shares.remove(db.share(me, other));
        } else {
            blocked.remove(other);
        }
        return obj("count", blocked.size(), "isblocked", on);
    }

    private Object blockList(Req r) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (long b : db.set(db.blocks, r.userId())) {
            JsonObject u = db.userView(r.userId(), b);
            if (matches(r, str(u, "users_oauth_name"))) {
                out.add(u);
            }
        }
        return ShymapServer.page(out, r);
    }

    // ---- Groups

    private JsonObject group(Req r, String param) {
        JsonObject g = db.groups.get(r.longParam(param));
        if (g == null) {
            throw new ApiError("Group not found");
        }
        return g;
    }

    private JsonObject member(Req r, String param) {
        JsonObject g = group(r, param);
        if (!db.set(db.members, id(g)).contains(r.userId())) {
            throw new ApiError("You are not a member of this group");
        }
        return g;
    }

    private JsonObject owned(Req r) {
        JsonObject g = member(r, r.param("groupid") != null ? "groupid" : "group_id");
        if (num(g, "user_id_owner") != r.userId()) {
            throw new ApiError("Only the group's owner can do this");
        }
        return g;
    }

    /** ModelGroup: {id, created_at, updated_at, name, user_id_owner, thread_id, groups_photo, membercount}. */
    private JsonObject groupView(JsonObject g) {
        JsonObject v = g.deepCopy();
        v.addProperty("membercount", db.set(db.members, id(g)).size());
        return v;
    }

    private Db.Invite invite(long group, long user) {
        for (Db.Invite i : db.invites) {
            if (i.group == group && i.user == user) {
                return i;
            }
        }
        return null;
    }

    private boolean inOrInvited(long group, long user) {
        return db.set(db.members, group).contains(user) || invite(group, user) != null;
    }

    private Object groupCreate(Req r) {
        String name = r.required("name").trim();
        String now = ShymapServer.now();
        long id = server.newId();
        long thread = server.newId();
        db.threadIds.put("g" + id, thread);
        JsonObject g = obj("id", id, "created_at", now, "updated_at", now, "name", name, "user_id_owner", r.userId(), "thread_id", thread, "groups_photo", null);
        db.groups.put(id, g);
        db.set(db.members, id).add(r.userId());
        return groupView(g);
    }

    private Object groupEditName(Req r) {
        JsonObject g = owned(r);
        g.addProperty("name", r.required("name").trim());
        g.addProperty("updated_at", ShymapServer.now());
        return groupView(g);
    }

    private Object groupPhoto(Req r) throws Exception {
        JsonObject g = owned(r);
        Req.Part part = r.files.get("media");
        if (part == null) {
            throw new ApiError("Missing media");
        }
        g.addProperty("groups_photo", server.saveFile(r, part));
        g.addProperty("updated_at", ShymapServer.now());
        return groupView(g);
    }

    private Object groups(Req r, boolean invitations) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject g : db.groups.values()) {
            Db.Invite i = invite(id(g), r.userId());
            boolean listed = invitations ? i != null : db.set(db.members, id(g)).contains(r.userId());
            if (listed && matches(r, str(g, "name"))) {
                if (i != null) {
                    i.seen = true;
                }
                out.add(groupView(g));
            }
        }
        return ShymapServer.page(out, r);
    }

    private Object groupMembers(Req r) {
        JsonObject g = group(r, "groupid");
        long me = r.userId();
        if (!inOrInvited(id(g), me)) {
            throw new ApiError("You are not a member of this group");
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (long m : db.set(db.members, id(g))) {
            if (m != me || !"1".equals(r.param("excludeself"))) {
                out.add(db.userView(me, m));
            }
        }
        return ShymapServer.page(out, r);
    }

    private Object groupInvite(Req r) {
        JsonObject g = member(r, "groupid");
        for (String text : r.params("arr_userid[]")) {
            long user = Long.parseLong(text);
            if (db.users.containsKey(user) && !inOrInvited(id(g), user)) {
                Db.Invite i = new Db.Invite();
                i.group = id(g);
                i.user = user;
                i.inviter = r.userId();
                db.invites.add(i);
            }
        }
        return null;
    }

    private Object answerInvite(Req r, boolean join) {
        JsonObject g = group(r, "groupid");
        Db.Invite i = invite(id(g), r.userId());
        if (i == null) {
            throw new ApiError("You have no invitation to this group");
        }
        db.invites.remove(i);
        if (join) {
            db.set(db.members, id(g)).add(r.userId());
        }
        return null;
    }

    private Object groupKick(Req r) {
        JsonObject g = owned(r);
        long user = r.longParam("userid");
        if (user == r.userId()) {
            throw new ApiError("Use leave to leave your own group");
        }
        if (!db.set(db.members, id(g)).contains(user)) {
            throw new ApiError("This user is not a member of the group");
        }
        return leave(g, user);
    }

    /** Removes a member; the owner's role passes to the longest-standing member left. */
    private Object leave(JsonObject g, long user) {
        Set<Long> members = db.set(db.members, id(g));
        if (!members.remove(user)) {
            throw new ApiError("You are not a member of this group");
        }
        if (num(g, "user_id_owner") == user && !members.isEmpty()) {
            g.addProperty("user_id_owner", members.iterator().next());
        }
        return null;
    }

    // ---- Threads and messages

    private String threadKey(JsonObject m) {
        long group = num(m, "group_id");
        return group > 0 ? "g" + group : "u" + Db.pairKey(num(m, "account_id"), num(m, "to_user"));
    }

    private long threadId(String key) {
        Long id = db.threadIds.get(key);
        if (id == null) {
            db.threadIds.put(key, id = server.newId());
        }
        return id;
    }

    private boolean visible(JsonObject m, long me) {
        long group = num(m, "group_id");
        boolean mine = group > 0 ? db.set(db.members, group).contains(me) : num(m, "account_id") == me || num(m, "to_user") == me;
        Map<String, Long> hidden = db.hidden.get(me);
        Long hiddenUpTo = hidden == null ? null : hidden.get(threadKey(m));
        return mine && (hiddenUpTo == null || id(m) > hiddenUpTo);
    }

    private boolean unread(JsonObject m, long me) {
        return num(m, "account_id") != me && !db.set(db.readers, id(m)).contains(me);
    }

    private JsonObject account(long viewer, long user) {
        return obj("id", user, "type", 0, "data", db.userView(viewer, user));
    }

    /** ModelMessage as viewer sees it: account, receiver, otheraccount (one-to-one only) and readercount added. */
    private JsonObject messageView(JsonObject m, long viewer) {
        JsonObject v = m.deepCopy();
        long from = num(m, "account_id"), to = num(m, "to_user"), receiver = num(m, "account_id_receiver");
        v.remove("to_user");
        v.remove("group_id");
        v.add("account", account(viewer, from));
        v.add("receiver", receiver > 0 ? account(viewer, receiver) : null);
        v.add("otheraccount", num(m, "group_id") == 0 ? account(viewer, from == viewer ? to : from) : null);
        Set<Long> readers = db.set(db.readers, id(m));
        v.addProperty("readercount", readers.size() - (readers.contains(from) ? 1 : 0));
        v.addProperty("timeago", (System.currentTimeMillis() - millis(str(m, "created_at"))) / 1000);
        JsonObject link = child(v, "link");
        if (link != null && "users".equals(str(link, "messagelinks_reftable"))) {
            link.add("user", db.userView(viewer, num(link, "messagelinks_refid")));
        }
        JsonObject loc = child(v, "location");
        if (loc != null && num(loc, "messagelocations_type") == 1) {
            loc.addProperty("distance", Db.distance(db.lastLocation.get(viewer),
                    obj("users_latitude", loc.get("messagelocations_latitude"), "users_longitude", loc.get("messagelocations_longitude"))));
        }
        return v;
    }

    /** ModelMessageThread per conversation: {id, isgroup, group, unreadcount, lastmessage, lastmessage_id}, newest first. */
    private List<JsonObject> threads(long me) {
        Map<String, JsonObject> last = new LinkedHashMap<String, JsonObject>();
        Map<String, Integer> unread = new HashMap<String, Integer>();
        for (JsonObject m : db.messages) {
            if (visible(m, me)) {
                String key = threadKey(m);
                last.put(key, m);
                unread.put(key, (unread.containsKey(key) ? unread.get(key) : 0) + (unread(m, me) ? 1 : 0));
            }
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Map.Entry<String, JsonObject> e : last.entrySet()) {
            JsonObject m = e.getValue();
            long group = num(m, "group_id");
            out.add(obj("id", threadId(e.getKey()), "created_at", m.get("created_at"), "isgroup", group > 0,
                    "group", group > 0 ? groupView(db.groups.get(group)) : null, "unreadcount", unread.get(e.getKey()),
                    "lastmessage", messageView(m, me), "lastmessage_id", id(m)));
        }
        Collections.sort(out, (a, b) -> Long.compare(num(b, "lastmessage_id"), num(a, "lastmessage_id")));
        return out;
    }

    private Object hideThread(Req r) {
        long thread = r.longParam("threadid");
        for (Map.Entry<String, Long> e : db.threadIds.entrySet()) {
            if (e.getValue() == thread) {
                long lastId = 0;
                for (JsonObject m : db.messages) {
                    if (threadKey(m).equals(e.getKey()) && visible(m, r.userId())) {
                        lastId = id(m);
                    }
                }
                Map<String, Long> hidden = db.hidden.get(r.userId());
                if (hidden == null) {
                    db.hidden.put(r.userId(), hidden = new HashMap<String, Long>());
                }
                hidden.put(e.getKey(), lastId);
                return null;
            }
        }
        throw new ApiError("Thread not found");
    }

    /** A page of one conversation, newest first; with newid only the newer messages. All are marked read. */
    private Object messages(Req r) {
        long me = r.userId();
        String key = r.param("group_id") != null ? "g" + id(member(r, "group_id")) : "u" + Db.pairKey(me, user(r, "user_id"));
        long newId = r.param("newid") == null ? 0 : r.longParam("newid");
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonObject m : db.messages) {
            if (threadKey(m).equals(key) && visible(m, me)) {
                db.set(db.readers, id(m)).add(me);
                all.add(0, m);
            }
        }
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject m : all) {
            if (id(m) > newId) {
                items.add(messageView(m, me));
            }
        }
        JsonObject page = ShymapServer.page(items, r);
        page.getAsJsonObject("paging").addProperty("total", all.size());
        return page;
    }

    /** ShymapMessageReadercountResponse[]: {id, count} for the caller's visible messages with minid <= id <= maxid. */
    private Object readercount(Req r) {
        long min = r.longParam("minid"), max = r.longParam("maxid");
        JsonArray out = new JsonArray();
        for (JsonObject m : db.messages) {
            if (id(m) >= Math.min(min, max) && id(m) <= Math.max(min, max) && visible(m, r.userId())) {
                out.add(obj("id", id(m), "count", messageView(m, r.userId()).get("readercount")));
            }
        }
        return out;
    }

    private JsonObject message(Req r) {
        long id = r.longParam("message_id");
        for (JsonObject m : db.messages) {
            if (id(m) == id && visible(m, r.userId())) {
                return m;
            }
        }
        throw new ApiError("Message not found");
    }

    private Object postMessage(Req r) {
        long me = r.userId(), to = 0, group = 0;
        if (r.param("groupid") != null) {
            group = id(member(r, "groupid"));
        } else {
            to = user(r, "userid");
            if (to == me) {
                throw new ApiError("You can't send a message to yourself");
            }
            if (db.blocked(me, to)) {
                throw new ApiError("Unblock this user first");
            }
            if (db.blocked(to, me)) {
                throw new ApiError("This user doesn't accept your messages");
            }
        }
        int type = r.intParam("type", -1);
        long receiver = to;
        String now = ShymapServer.now();
        JsonObject m = obj("id", server.newId(), "created_at", now, "updated_at", now, "messages_type", type, "messages_text", null,
                "account_id", me, "account_id_receiver", 0, "file", null, "link", null, "location", null, "locationshare", null,
                "to_user", to, "group_id", group);
        if (type == 0) {
            m.addProperty("messages_text", r.required("text"));
        } else if (type == 1) {
            int fileType = r.intParam("filetype", -1);
            if (fileType < 0 || fileType > 3) {
                throw new ApiError("Unknown file type");
            }
            m.add("file", obj("id", server.newId(), "created_at", now, "messagefiles_type", fileType, "messagefiles_status", 0, "messagefiles_size", 0,
                    "messagefiles_originalname", null, "messagefiles_apiurl", null, "messagefiles_apithumbnail", null, "messagefiles_duration", null));
        } else if (type == 2) {
            m.add("link", link(r));
        } else if (type == 3) {
            int locationType = r.intParam("locationtype", -1);
            JsonObject loc = obj("id", server.newId(), "created_at", now, "messagelocations_type", locationType, "messagelocations_status", 0,
                    "messagelocations_latitude", 0, "messagelocations_longitude", 0);
            if (locationType == 0 && group > 0) {
                receiver = user(r, "targetuserid");
                if (receiver == me || !db.set(db.members, group).contains(receiver)) {
                    throw new ApiError("Ask another member of the group");
                }
            } else if (locationType == 1) {
                loc.addProperty("messagelocations_status", 1);
                loc.addProperty("messagelocations_latitude", r.doubleParam("latitude"));
                loc.addProperty("messagelocations_longitude", r.doubleParam("longitude"));
            } else if (locationType != 0) {
                throw new ApiError("Unknown location type");
            }
            m.add("location", loc);
        } else {
            throw new ApiError("Unknown message type");
        }
        m.addProperty("account_id_receiver", receiver);
        db.messages.add(m);
        return messageView(m, me);
    }

    /** ModelMessagelink: {messagelinks_reftable, messagelinks_refid} and the target under user/vendor/promo/activity/vendormenu. */
    private JsonObject link(Req r) {
        String table = r.required("reftable");
        long id = r.longParam("refid");
        JsonObject link = obj("messagelinks_reftable", table, "messagelinks_refid", id);
        if (table.equals("users")) {
            user(r, "refid");
            return link;
        }
        JsonObject target = PlaceRoutes.of(server).link(table, id, r.userId());
        String field = table.equals("activities") ? "activity" : table.equals("vendormenus") ? "vendormenu" : table.replaceAll("s$", "");
        if (target == null || !table.matches("activities|vendors|promos|vendormenus")) {
            throw new ApiError("Nothing to suggest: " + table + " " + id);
        }
        link.add(field, target.deepCopy());
        return link;
    }

    /** PUT on a message: locationstatus answers an ask-location, filestatus 2 cancels one's attachment. */
    private Object updateMessage(Req r) {
        JsonObject m = message(r);
        if (r.param("locationstatus") != null) {
            int status = r.intParam("locationstatus", 0);
            JsonObject loc = child(m, "location");
            if (loc == null || num(loc, "messagelocations_type") != 0) {
                throw new ApiError("This message doesn't ask for a location");
            }
            if (num(m, "account_id_receiver") != r.userId()) {
                throw new ApiError("Only the asked user can answer");
            }
            if (status != 1 && status != 2) {
                throw new ApiError("Unknown location status");
            }
            loc.addProperty("messagelocations_status", status);
        } else {
            JsonObject file = child(m, "file");
            if (file == null || num(m, "account_id") != r.userId()) {
                throw new ApiError("Only the sender can change this attachment");
            }
            if (r.intParam("filestatus", -1) != 2) {
                throw new ApiError("Unknown file status");
            }
            file.addProperty("messagefiles_status", 2);
        }
        m.addProperty("updated_at", ShymapServer.now());
        return messageView(m, r.userId());
    }

    private Object uploadAttachment(Req r) throws Exception {
        r.path.put("message_id", r.required("messageid"));
        JsonObject m = message(r);
        JsonObject file = child(m, "file");
        Req.Part part = r.files.get("file");
        if (file == null || num(m, "account_id") != r.userId()) {
            throw new ApiError("Only the sender can upload this attachment");
        }
        if (num(file, "messagefiles_status") == 2) {
            throw new ApiError("This attachment was cancelled");
        }
        if (part == null) {
            throw new ApiError("Missing file");
        }
        file.addProperty("messagefiles_apiurl", server.saveFile(r, part));
        file.addProperty("messagefiles_size", part.data.length);
        file.addProperty("messagefiles_originalname", r.param("filename") != null ? r.param("filename") : part.filename);
        if (r.param("duration") != null) {
            file.addProperty("messagefiles_duration", r.doubleParam("duration"));
        }
        if (r.files.containsKey("thumbnail")) {
            file.addProperty("messagefiles_apithumbnail", server.saveFile(r, r.files.get("thumbnail")));
        }
        file.addProperty("messagefiles_status", 1);
        return messageView(m, r.userId());
    }

    // ---- Location sharing

    private long friend(Req r, String param) {
        long other = user(r, param);
        if (!db.areFriends(r.userId(), other)) {
            throw new ApiError("Location can only be shared between friends");
        }
        return other;
    }

    /** ShymapLocationshareResponse: {locationshare} as ModelUser.LOCATION_SHARE_* seen by the caller. */
    private Object shareAsk(Req r) {
        long me = r.userId(), other = friend(r, "userid");
        Db.Share s = db.share(me, other);
        if (s == null) {
            s = new Db.Share();
            s.id = server.newId();
            s.sender = me;
            s.receiver = other;
            db.shares.add(s);
        } else if (s.receiver == me) {
            s.status = 1;
        } else if (s.status == 2) {
            s.status = 0;
        }
        s.notif = true;
        return obj("locationshare", db.shareStatus(me, other));
    }

    private Object shareReply(Req r) {
        long me = r.userId(), other = friend(r, "user_id");
        Db.Share s = db.share(me, other);
        int status = r.intParam("status", -1);
        if (s == null || s.receiver != me) {
            throw new ApiError("There is no location share request from this user");
        }
        if (status != 1 && status != 2) {
            throw new ApiError("Unknown location share status");
        }
        s.status = status;
        return obj("locationshare", db.shareStatus(me, other));
    }

    /** ModelUser[] with locations: the filter_userid user alone (self or anyone), else the friends sharing with the caller. */
    private Object sharedFriends(Req r) {
        long me = r.userId();
        JsonArray out = new JsonArray();
        if (r.param("filter_userid") != null) {
            out.add(db.userView(me, user(r, "filter_userid")));
            return out;
        }
        for (long f : db.friendIds(me)) {
            if (db.shareStatus(me, f) == 1) {
                out.add(db.userView(me, f));
            }
        }
        return out;
    }

    private Object sharedRecent(Req r) {
        JsonObject best = null;
        for (JsonElement e : (JsonArray) sharedFriends(r)) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("users_latitude") && (best == null || String.valueOf(str(u, "last_location")).compareTo(String.valueOf(str(best, "last_location"))) > 0)) {
                best = u;
            }
        }
        return best;
    }

    /** ShymapUserSharedLocationResponse: {id, last_location, distance, users_latitude, users_longitude, userplace, movement}. */
    private Object sharedLocation(Req r) {
        long me = r.userId(), other = user(r, "user_id");
        if (other != me && db.shareStatus(me, other) != 1) {
            throw new ApiError("This friend doesn't share location with you");
        }
        JsonObject loc = db.lastLocation.get(other);
        if (loc == null) {
            throw new ApiError("No location yet");
        }
        JsonObject reply = loc.deepCopy();
        reply.addProperty("id", other);
        reply.addProperty("distance", db.distance(me, other));
        return reply;
    }
}
