/*
 * Owns the signed-in session and the way the app talks to its server. createInstance builds the
 * single instance and restores token and user from a private SharedPreferences file named after
 * the package; the setters and the store and clear methods keep memory and that file in step.
 * getApiService builds a Retrofit RestAdapter whose requests take headers from addRequestHeader,
 * pass BodyFillingClient into OkHttp and are unwrapped by EnvelopeConverter with the custom Gson.
 * createInstance must run first, because getBaseUrl, getApiService, setUser and toShymapError all
 * read instance.
 */
package company.shymap.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.model.ModelAccount;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelVendor;
import company.shymap.model.PagingArrayList;
import company.shymap.service.response.ShymapFriendStatusResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * The app's session (token, signed-in user, device id) and its HTTP clients for the Shymap server.
 * Every reply is the envelope {status, code, message, data}; status false reaches
 * ShymapCallback.onFailure with the server's message.
 */
public class ShymapClient {

    /**
     * Keys in that preferences file; the server URL key has no prefix and falls back to
     * R.string.server_url.
     */
    private static final String PREF_TOKEN = "ShymapClient.token";
    private static final String PREF_USER = "ShymapClient.user";
    private static final String PREF_ALLOW_SEND_CONTACTS = "ShymapClient.allowSendContacts";
    private static final String PREF_WHOMOVE_MAPOFF = "ShymapClient.whomoveMapoff";
    private static final String PREF_SERVER_URL = "server_url";

    /**
     * Gson without the custom adapters, for the envelope, the hidden-user set and error bodies;
     * JsonDateDeserializer falls back to it so its last attempt does not re-enter itself.
     */
    private static final Gson plainGson = new Gson();

    private static ShymapClient instance;
    /**
     * Static and volatile because the Retrofit and Picasso interceptors read these on network
     * threads while the main thread sets them, so a request that starts after a write sees it.
     */
    private static volatile String token;
    private static volatile String deviceId;
    private static volatile ModelUser user;

    /**
     * Only touched inside the static synchronized getters, under the class lock.
     */
    private static OkHttpClient client;
    private static ShymapServiceDefinition apiService;
    private static String apiServiceUrl;

    private final Context context;
    private final Gson gson;
    /**
     * Built on first use by getApiPicasso, under this instance's lock.
     */
    private Picasso apiPicasso;

    private ShymapClient(Context context) {
        this.context = context;
        // The API Gson: custom deserializers for dates and several models, plus a factory that
        // handles PagingArrayList of any element type.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDateDeserializer())
                .registerTypeAdapter(ModelUser.class, new ModelUser.ModelUserDeserializer())
                .registerTypeAdapter(ModelAccount.class, new ModelAccount.ModelAccountDeserializer())
                .registerTypeAdapter(ModelArchivedlocation.class, new ModelArchivedlocation.Deserializer())
                .registerTypeAdapter(ShymapFriendStatusResponse.class,
                        new ShymapFriendStatusResponse.ShymapFriendStatusResponseDeserializer())
                .registerTypeAdapter(ModelVendor.class, new ModelVendor.ModelVendorDeserializer())
                .registerTypeAdapterFactory(new PagingArrayListAdapterFactory())
                .create();
    }

    /**
     * Restores the stored token and user and creates the upload service. Called once from
     * ShymapApplication.onCreate.
     */
    public static void createInstance(Context context) {
        // The application context is kept when there is one, so the long-lived instance does not
        // hold an Activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new ShymapClient(appContext);
        SharedPreferences prefs = prefs(appContext);
        token = prefs.getString(PREF_TOKEN, null);
        String userJson = prefs.getString(PREF_USER, null);
        // Cleared first so a repeated createInstance never keeps an earlier user. An unreadable
        // stored user is removed so the next start does not fail on it again; the token stays, so
        // hasLoginToken can be true while isLoggedIn is false.
        user = null;
        if (userJson != null) {
            try {
                user = instance.gson.fromJson(userJson, ModelUser.class);
            } catch (JsonParseException e) {
                prefs.edit().remove(PREF_USER).apply();
            }
        }
        ShymapUploadService.createInstance(appContext);
    }

    public static ShymapClient getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static boolean hasLoginToken() {
        return token != null;
    }

    public static boolean isLoggedIn() {
        return token != null && user != null;
    }

    public static ModelUser getUser() {
        return user;
    }

    /**
     * Stored at once; instance must already exist.
     */
    public static void setUser(Context context, ModelUser newUser) {
        user = newUser;
        instance.storeUser(context);
    }

    /**
     * Used for the following requests only; storeToken keeps it across restarts.
     */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Stores the current in-memory token; a null token removes the key, since SharedPreferences
     * treats putString with null like remove.
     */
    public void storeToken(Context context) {
        prefs(context).edit().putString(PREF_TOKEN, token).apply();
    }

    public void storeUser(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (user == null) {
            editor.remove(PREF_USER);
        } else {
            // Written with the API Gson, the same one createInstance reads it back with.
            editor.putString(PREF_USER, gson.toJson(user));
        }
        editor.apply();
    }

    /**
     * Signs the session out: token, user and the consent to send contacts are forgotten.
     */
    public void clearToken(Context context) {
        // Only memory and preferences change. The API service is not rebuilt; the next request
        // simply carries no Authorization header, because addRequestHeader reads token afresh.
        token = null;
        user = null;
        prefs(context).edit().remove(PREF_TOKEN).remove(PREF_USER).remove(PREF_ALLOW_SEND_CONTACTS).apply();
    }

    public boolean checkAllowSendContacts(Context context) {
        return prefs(context).getBoolean(PREF_ALLOW_SEND_CONTACTS, false);
    }

    /**
     * Only ever sets true; clearToken is the only place the consent goes back to false.
     */
    public void setAllowSendContacts(Context context) {
        prefs(context).edit().putBoolean(PREF_ALLOW_SEND_CONTACTS, true).apply();
    }

    /**
     * Ids of the users hidden from the Whomove map; a new set each call.
     */
    public Set<Long> getWhomoveMapoff(Context context) {
        String json = prefs(context).getString(PREF_WHOMOVE_MAPOFF, null);
        Set<Long> set = null;
        if (json != null) {
            // The TypeToken makes Gson read the numbers as Long, so a stored [3,7] gives {3, 7}. A
            // missing key or a stored null gives an empty set, and changes to the returned set
            // persist only through saveWhomoveMapoff.
            set = plainGson.fromJson(json, new TypeToken<HashSet<Long>>() {}.getType());
        }
        return set != null ? set : new HashSet<Long>();
    }

    public void saveWhomoveMapoff(Context context, Set<Long> set) {
        // Replaces the whole stored set.
        prefs(context).edit().putString(PREF_WHOMOVE_MAPOFF, plainGson.toJson(set)).apply();
    }

    /**
     * Setting "server_url" or R.string.server_url, without a trailing "/".
     */
    public static String getBaseUrl() {
        Context context = instance.context;
        // Read on every call, so a changed setting reaches the next getApiService. Every trailing
        // slash goes: "x/api//" becomes "x/api".
        String url = prefs(context).getString(PREF_SERVER_URL, context.getString(R.string.server_url));
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static synchronized OkHttpClient getClient() {
        // One shared OkHttpClient, so Retrofit and the Picasso clone start from the same
        // configuration.
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static synchronized ShymapServiceDefinition getApiService() {
        String url = getBaseUrl();
        // Rebuilt only when the URL differs from the one it was built for. A caller holding an
        // older ShymapServiceDefinition keeps the old endpoint; ShymapLikeCommentServiceWrapper
        // avoids this by asking on every call.
        if (apiService == null || !url.equals(apiServiceUrl)) {
            // BodyFillingClient sits in front of OkClient, so every request passes its body check
            // before OkHttp sees it.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(url)
                    .setClient(new BodyFillingClient(new OkClient(getClient())))
                    .setConverter(new EnvelopeConverter(instance.gson))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(final RequestFacade request) {
                            // Runs for each request, so the token and device id current at send
                            // time are used, not those current when the adapter was built.
                            instance.addRequestHeader(new HeaderSetterProxy() {
                                @Override
                                public void addHeader(String name, String value) {
                                    request.addHeader(name, value);
                                }
                            });
                        }
                    })
                    .build();
            apiService = restAdapter.create(ShymapServiceDefinition.class);
            apiServiceUrl = url;
        }
        return apiService;
    }

    /**
     * The headers every request to the server carries: bearer token, device id and platform.
     */
    public void addRequestHeader(HeaderSetterProxy proxy) {
        // Read once into a local so the null check and the header see the same value even if
        // another thread clears the token in between.
        String currentToken = token;
        if (currentToken != null) {
            proxy.addHeader("Authorization", "Bearer " + currentToken);
        }
        if (deviceId != null) {
            proxy.addHeader("X-Device-Id", deviceId);
        }
        proxy.addHeader("X-Device-Platform", Constants.DEVICE_PLATFORM);
    }

    public Gson getGsonDeserializer() {
        return gson;
    }

    /**
     * A Picasso for server files that need the request headers.
     */
    public synchronized Picasso getApiPicasso(Context context) {
        if (apiPicasso == null) {
            // The header interceptor goes on a clone, not on the client from getClient, so
            // Retrofit requests do not get the headers twice.
            OkHttpClient picassoClient = getClient().clone();
            picassoClient.interceptors().add(new Interceptor() {
                @Override
                public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                    // header() replaces any same-named header the request already has, so each
                    // name appears once.
                    final com.squareup.okhttp.Request.Builder builder = chain.request().newBuilder();
                    addRequestHeader(new HeaderSetterProxy() {
                        @Override
                        public void addHeader(String name, String value) {
                            builder.header(name, value);
                        }
                    });
                    return chain.proceed(builder.build());
                }
            });
            // Built once with the application context; the context passed to later calls is
            // ignored.
            apiPicasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttpDownloader(picassoClient))
                    .build();
        }
        return apiPicasso;
    }

    /**
     * The text shown for a failed call: the server's message when it sent one.
     */
    static ShymapError toShymapError(RetrofitError error) {
        // A ServerFailure from EnvelopeConverter carries the envelope's message, and an HTTP error
        // is searched for one in its body. If that yields nothing or an empty text, a network
        // error, the generic-text constant or a missing Retrofit message give the localized
        // network text; any other case shows Retrofit's own message. Example: HTTP 500 with an
        // HTML body fails to parse, so the text shown depends on SHOW_GENERIC_ERROR_TEXT.
        String message = null;
        if (error.getCause() instanceof ServerFailure) {
            message = error.getCause().getMessage();
        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
            message = serverMessage(error.getResponse());
        }
        if (message == null || message.isEmpty()) {
            if (error.getKind() == RetrofitError.Kind.NETWORK || Constants.SHOW_GENERIC_ERROR_TEXT
                    || error.getMessage() == null) {
                message = instance.context.getString(Constants.TEXT_ERROR_NETWORK);
            } else {
                message = error.getMessage();
            }
        }
        return new ShymapError(message);
    }

    private static String serverMessage(Response response) {
        // Only a body already held as bytes is read; any other body type, or none, gives null and
        // leaves the fallback to the caller.
        if (response == null || !(response.getBody() instanceof TypedByteArray)) {
            return null;
        }
        try {
            String body = new String(((TypedByteArray) response.getBody()).getBytes(), "UTF-8");
            ShymapResponse envelope = plainGson.fromJson(body, ShymapResponse.class);
            return envelope != null ? envelope.message : null;
        } catch (IOException | RuntimeException e) {
            // Bad encoding or non-JSON text also give null, never an exception.
            return null;
        }
    }

    /**
     * Lets addRequestHeader write both to Retrofit's RequestFacade and to an OkHttp
     * Request.Builder without knowing which one it has.
     */
    public interface HeaderSetterProxy {
        void addHeader(String name, String value);
    }

    /**
     * OkHttp 2.7 refuses a POST/PUT/PATCH without a body, which Retrofit 1 sends for calls that
     * only have @Query parameters; those get an empty form body.
     */
    private static class BodyFillingClient implements Client {
        private final Client client;

        BodyFillingClient(Client client) {
            this.client = client;
        }

        @Override
        public Response execute(Request request) throws IOException {
            String method = request.getMethod();
            // Requests that have a body, and other methods such as GET, pass unchanged; the
            // replacement keeps method, URL and headers.
            if (request.getBody() == null
                    && ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))) {
                request = new Request(method, request.getUrl(), request.getHeaders(),
                        new TypedByteArray("application/x-www-form-urlencoded", new byte[0]));
            }
            return client.execute(request);
        }
    }

    /**
     * A reply whose envelope says status false; its message is the server's.
     */
    static class ServerFailure extends ConversionException {
        /**
         * A ConversionException subclass, so Retrofit reports it as a conversion failure with this
         * as the cause, which is what toShymapError looks for.
         */
        ServerFailure(String message) {
            super(message);
        }
    }

    /**
     * Reads the envelope and converts its data to the type asked for (the whole envelope for
     * ShymapResponse); writes bodies as JSON.
     */
    private static class EnvelopeConverter implements Converter {
        private final Gson gson;

        EnvelopeConverter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            ShymapResponse envelope;
            // The reader is closed either way. Unreadable or malformed input becomes a plain
            // ConversionException, which toShymapError does not treat as a server message.
            try (Reader reader = new InputStreamReader(body.in(), "UTF-8")) {
                envelope = plainGson.fromJson(reader, ShymapResponse.class);
            } catch (IOException | JsonParseException e) {
                throw new ConversionException(e);
            }
            // Only a literal true status passes. A missing or null status is a ServerFailure, and
            // so is an empty body, which parses to null and leaves the message null.
            if (envelope == null || !Boolean.TRUE.equals(envelope.status)) {
                throw new ServerFailure(envelope != null ? envelope.message : null);
            }
            // Exact class match: callers asking for ShymapResponse get the whole envelope instead
            // of its data.
            if (type == ShymapResponse.class) {
                return envelope;
            }
            JsonElement data = envelope.data;
            // Missing data for a PagingArrayList becomes an empty array, so the caller gets an
            // empty list with paging 0, 0, 0 rather than null; other types get the data as it is.
            if ((data == null || data.isJsonNull()) && getRawType(type) == PagingArrayList.class) {
                data = new JsonArray();
            }
            try {
                // Uses the API Gson, so the registered deserializers and the paging factory apply.
                return gson.fromJson(data, type);
            } catch (JsonParseException e) {
                throw new ConversionException(e);
            }
        }

        @Override
        public TypedOutput toBody(Object object) {
            // Serialized with the API Gson, so a PagingArrayList body is written as an object with
            // data and paging.
            byte[] bytes = gson.toJson(object).getBytes(Charset.forName("UTF-8"));
            return new TypedByteArray("application/json; charset=UTF-8", bytes);
        }
    }

    private static Class<?> getRawType(Type type) {
        // Strips type arguments, e.g. PagingArrayList<ModelNews> gives PagingArrayList.class.
        return TypeToken.get(type).getRawType();
    }

    /**
     * PagingArrayList from {"data": [...], "paging": {...}}, or from a plain array (paging then
     * covers the whole array).
     */
    private static class PagingArrayListAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() != PagingArrayList.class) {
                return null;
            }
            Type type = typeToken.getType();
            Type elementType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            // Taken from the same Gson, so element types with registered deserializers use them.
            final TypeAdapter<Object> elementAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(elementType));
            final TypeAdapter<JsonElement> treeAdapter = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<PagingArrayList<Object>>() {
                @Override
                public void write(JsonWriter out, PagingArrayList<Object> list) throws IOException {
                    if (list == null) {
                        out.nullValue();
                        return;
                    }
                    JsonArray array = new JsonArray();
                    for (Object item : list) {
                        array.add(elementAdapter.toJsonTree(item));
                    }
                    JsonObject object = new JsonObject();
                    object.add("data", array);
                    object.add("paging", gson.toJsonTree(list.getPaging(), PagingArrayList.PagingInfo.class));
                    treeAdapter.write(out, object);
                }

                @Override
                public PagingArrayList<Object> read(JsonReader in) throws IOException {
                    JsonElement json = treeAdapter.read(in);
                    if (json == null || json.isJsonNull()) {
                        return null;
                    }
                    PagingArrayList<Object> list = new PagingArrayList<>();
                    JsonArray array;
                    PagingArrayList.PagingInfo paging = null;
                    if (json.isJsonArray()) {
                        array = json.getAsJsonArray();
                    } else {
                        JsonObject object = json.getAsJsonObject();
                        // An object without an array under data yields an empty list, not an
                        // error.
                        array = object.has("data") && object.get("data").isJsonArray()
                                ? object.getAsJsonArray("data") : new JsonArray();
                        if (object.has("paging") && object.get("paging").isJsonObject()) {
                            paging = gson.fromJson(object.get("paging"), PagingArrayList.PagingInfo.class);
                        }
                    }
                    for (JsonElement item : array) {
                        list.add(elementAdapter.fromJsonTree(item));
                    }
                    if (paging == null) {
                        // Example: a plain array of 3 items gives total 3, offset 0, limit 3.
                        paging = new PagingArrayList.PagingInfo(list.size(), 0, list.size());
                    }
                    list.setPaging(paging);
                    return list;
                }
            };
        }
    }

    /**
     * Dates as the server sends them ("yyyy-MM-dd HH:mm:ss" in UTC), day strings "yyyy-MM-dd"
     * (local day), and Gson's default Date text.
     */
    public static class JsonDateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            String text = json.getAsString();
            if (text.isEmpty()) {
                return null;
            }
            // A text with date and time is read as UTC. A day-only text fails that pattern,
            // because the parse stops short of its end, and is then read as local midnight.
            Date date = parse("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"), text);
            if (date == null) {
                date = parse("yyyy-MM-dd", TimeZone.getDefault(), text);
            }
            if (date == null) {
                // The last try uses plainGson so this deserializer is not entered again; a text no
                // pattern accepts fails there.
                date = plainGson.fromJson(json, Date.class);
            }
            return date;
        }

        private static Date parse(String pattern, TimeZone timeZone, String text) {
            // A new SimpleDateFormat each call, since that class is not thread-safe and
            // deserialization may run on several network threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(timeZone);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // Non-lenient and requiring the whole text, so trailing characters or out-of-range
            // fields such as month 13 give null and the next pattern is tried.
            return position.getIndex() == text.length() ? date : null;
        }
    }
}
