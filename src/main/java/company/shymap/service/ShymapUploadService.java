/*
 * Sends multipart form uploads for news posts, profile and cover images, group pictures and
 * message attachments over the OkHttp client from ShymapClient. Each public method puts its fields
 * in an insertion-ordered map and hands it to upload, which turns non-null entries into form
 * parts, adds ShymapClient's request headers and then runs the call on the current thread or
 * enqueues it. Replies are read as a ShymapResponse envelope whose data is deserialized to the
 * requested model class. createInstance must run before getInstance returns anything but null.
 * UploadProgressProxy ties one call to progress reporting and cancellation.
 */
package company.shymap.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import company.shymap.Statics;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelUser;
import company.shymap.utils.CountingFileRequestBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.Buffer;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public class ShymapUploadService {

    private static final String TAG = "ShymapUploadService";

    /**
     * Stays null until createInstance is called; a later createInstance replaces it.
     */
    private static ShymapUploadService instance;

    public static ShymapUploadService getInstance() {
        return instance;
    }

    public static void createInstance(Context context) {
        ShymapUploadService.instance = new ShymapUploadService(context);
    }

    /**
     * Used only for its main looper, so asynchronous callbacks run on the main thread.
     */
    private Context context;

    public ShymapUploadService(Context context) {
        this.context = context;
    }

    /**
     * The body builds the request itself, using the same path and part names that the annotations
     * list.
     */
    @POST("/v/3/user/news/news")
    @Multipart
    public void postNews(
            @Part("latitude") Double latitude,
            @Part("longitude") Double longitude,
            @Part("text") String text,
            @Part("media") TypedFile media,
            @Part("vendorid") Long vendorid,
            ShymapUploadCallback<Object> callback, UploadProgressProxy progress) {
        // LinkedHashMap keeps insertion order, so parts appear in the body in the order they are
        // put; a null value is skipped, so a post with media null carries no media part at all.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("latitude", latitude);
        data.put("longitude", longitude);
        data.put("text", text);
        data.put("media", media);
        data.put("vendorid", vendorid);
        // Returns at once; the outcome arrives through callback on the main thread, with data
        // deserialized as Object.
        uploadAsync(ShymapClient.getBaseUrl() + "/v/3/user/news/news", data, callback, Object.class, progress);
    }

    @POST("/v/3/user/uploadCover")
    @Multipart
    public void uploadCover(@Part("media") TypedFile photo,
                            ShymapUploadCallback<ModelUser> callback, UploadProgressProxy progress) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("media", photo);
        uploadAsync(ShymapClient.getBaseUrl() + "/v/3/user/uploadCover", data, callback, ModelUser.class, progress);
    }

    @POST("/v/3/user/uploadProfpic")
    @Multipart
    public void uploadProfpic(@Part("media") TypedFile photo,
                              ShymapUploadCallback<ModelUser> callback, UploadProgressProxy progress) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("media", photo);
        uploadAsync(ShymapClient.getBaseUrl() + "/v/3/user/uploadProfpic", data, callback, ModelUser.class, progress);
    }

    @POST("/v/3/user/group/uploadProfpic")
    @Multipart
    public void groupUploadProfpic(@Part("groupid") long groupId,
                                   @Part("media") TypedFile photo,
                                   ShymapUploadCallback<ModelGroup> callback,
                                   UploadProgressProxy progress) {
        Map<String, Object> data = new LinkedHashMap<>();
        // The long id is sent as its decimal text, since non-file values go through toString.
        data.put("groupid", groupId);
        data.put("media", photo);
        uploadAsync(ShymapClient.getBaseUrl() + "/v/3/user/group/uploadProfpic", data, callback, ModelGroup.class, progress);
    }

    @POST("/v/3/user/message/uploadAttachment")
    @Multipart
    public ModelMessage uploadMessageAttachment(@Part("messageid") long messageId,
                                                @Part("file") TypedFile file,
                                                @Part("filename") String filename,
                                                @Part("duration") Double duration,
                                                @Part("thumbnail") TypedFile thumbnail, ShymapUploadCallback<ModelMessage> callback, UploadProgressProxy progress, boolean synchronous) {
        // Order matters for progress: file is put before thumbnail, so file gets the counting
        // body; if file is null it is skipped and thumbnail becomes the first file part and
        // reports progress instead.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("messageid", messageId);
        data.put("file", file);
        data.put("filename", filename);
        data.put("duration", duration);
        data.put("thumbnail", thumbnail);
        // With synchronous true the parsed message, or null on any failure, is returned and
        // callback is not used; with false this returns null and the result goes to callback.
        return upload(ShymapClient.getBaseUrl() + "/v/3/user/message/uploadAttachment", data, callback, ModelMessage.class, progress, synchronous);
    }

    /**
     * Asynchronous path: the null that upload returns is discarded.
     */
    private <T> void uploadAsync(String url, Map<String, Object> data, ShymapUploadCallback<T> callback, Class<T> clasz, UploadProgressProxy progress) {
        upload(url, data, callback, clasz, progress, false);
    }

    private <T> T uploadSync(String url, Map<String, Object> data, ShymapUploadCallback<T> callback, Class<T> clasz, UploadProgressProxy progress) {
        return upload(url, data, callback, clasz, progress, true);
    }

    /**
     * Needs ShymapClient to be set up and, for asynchronous calls, this service's context, because
     * the callbacks are posted to its main looper.
     */
    private <T> T upload(String url, Map<String, Object> data, final ShymapUploadCallback<T> callback, final Class<T> clasz, UploadProgressProxy progress, boolean sync) {
        OkHttpClient client = ShymapClient.getClient();
        MultipartBuilder bodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
            if (dataEntry.getValue() != null) {
                if (dataEntry.getValue() instanceof TypedFile) {
                    TypedFile tfile = (TypedFile) dataEntry.getValue();
                    // The file part's disposition names the map key as field and the TypedFile's
                    // fileName as filename.
                    String headerString = "form-data; name=\"" + dataEntry.getKey() + "\"; filename=\"" + tfile.fileName() + "\"";
                    RequestBody requestBody;
                    MediaType mediaType = MediaType.parse(tfile.mimeType());
                    File file = tfile.file();
                    // only the first file part reports progress
                    if (progress != null && !progress.isListening) {
                        requestBody = new CountingFileRequestBody(file, tfile.mimeType(), progress);
                        // Setting the flag makes later file parts in the same request use a plain
                        // body; nothing here clears it, so a proxy reused for another upload gets
                        // no counting body.
                        progress.isListening = true;
                    } else {
                        requestBody = RequestBody.create(mediaType, file);
                    }
                    bodyBuilder.addPart(Headers.of("Content-Disposition", headerString), requestBody);
                } else {
                    String headerString = "form-data; name=\"" + dataEntry.getKey() + "\"";
                    // Non-file values are sent as their toString text with no media type, e.g. a
                    // Double latitude of 1.5 becomes the part body "1.5".
                    RequestBody requestBody = RequestBody.create(null, dataEntry.getValue().toString());
                    bodyBuilder.addPart(Headers.of("Content-Disposition", headerString), requestBody);
                }
            }
        }
        RequestBody requestBody = bodyBuilder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url).post(requestBody);
        // ShymapClient supplies its headers through this proxy; header() replaces any earlier
        // value of the same name on the builder.
        ShymapClient.getInstance().addRequestHeader(new ShymapClient.HeaderSetterProxy() {
            @Override
            public void addHeader(String paramName, String paramValue) {
                requestBuilder.header(paramName, paramValue);
            }
        });
        Request request = requestBuilder.build();

        Call call = client.newCall(request);
        // The call is stored before it is executed or enqueued, so cancelUpload can stop it while
        // the body is still being sent.
        if (progress != null) {
            progress.setCall(call);
        }
        if (sync) {
            return callSynchronous(call, clasz);
        } else {
            callAsynchronous(call, callback, clasz);
        }
        // Reached only on the asynchronous path, where the result goes to the callback instead.
        return null;
    }

    private <T> void callAsynchronous(final Call call, final ShymapUploadCallback<T> callback, final Class<T> clasz) {
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream()));
                    ShymapResponse envelope = Statics.gson.fromJson(reader, ShymapResponse.class);
                    // The envelope is parsed with Statics.gson; a true status delivers data, a
                    // false one delivers the envelope's message as the error.
                    if (envelope.status) {
                        postCallbackSuccess(envelope.data);
                    } else {
                        postCallbackFailure(envelope.message);
                    }
                } else {
                    // A non-2xx reply reports the HTTP reason phrase, and the body is not parsed.
                    postCallbackFailure(response.message());
                }
            }

            @Override
            public void onFailure(Request request, final IOException e) {
                // Network errors arrive here, including the IOException from a call that was
                // cancelled.
                postCallbackFailure(e.getMessage());
            }

            private void postCallbackSuccess(final JsonElement je) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null class yields onSuccess with a null object; every caller shown
                        // passes a class.
                        if (clasz == null) {
                            callback.onSuccess(null, null);
                        } else {
                            // Deserialization of data runs on the main thread inside the posted
                            // runnable, using ShymapClient's deserializer rather than the
                            // Statics.gson instance that read the envelope.
                            T object = ShymapClient.getInstance().getGsonDeserializer().fromJson(je, clasz);
                            callback.onSuccess(object, null);
                        }
                    }
                });
            }

            private void postCallbackFailure(final String message) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked when the runnable runs, so any failure of a call
                        // cancelled by then (IO error, HTTP error or false status) reaches
                        // onCancelled instead of onFailure; the success path makes no such check.
                        if (!call.isCanceled())
                            callback.onFailure(new ShymapError(message));
                        else
                            callback.onCancelled();
                    }
                });
            }
        });

    }

    /**
     * Runs the call on the calling thread and returns null on an HTTP error, a false status or an
     * IOException, only logging the latter two, so callers cannot tell these apart.
     */
    private <T> T callSynchronous(Call call, Class<T> clasz) {
        T returnObject = null;
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream()));
                ShymapResponse envelope = Statics.gson.fromJson(reader, ShymapResponse.class);
                if (envelope.status) {
                    if (clasz != null) {
                        returnObject = ShymapClient.getInstance().getGsonDeserializer().fromJson(envelope.data, clasz);
                    }
                } else
                    Log.e(TAG, "Failed uploading: " + envelope.message);
            }
        } catch (IOException e) {
            Log.e(TAG, "fail", e);
        }
        return returnObject;
    }

    /**
     * Writes the body of a rebuilt request into an in-memory buffer and decodes it as UTF-8; an
     * IOException yields a fixed text instead of the body.
     */
    private static String bodyToString(final Request request) {

        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Adds onCancelled, which replaces onFailure when the call was cancelled before a failure is
     * delivered.
     */
    public static abstract class ShymapUploadCallback<T> extends ShymapCallback<T> {
        public abstract void onCancelled();
    }

    /**
     * One proxy per upload: upload stores the call in it and gives it to the first file part,
     * which reports byte counts through transferred.
     */
    public static class UploadProgressProxy implements CountingFileRequestBody.ProgressListener {
        private Call call;
        private CountingFileRequestBody.ProgressListener progressListener;
        /**
         * Public and set by upload once a counting body uses this proxy; it is not reset anywhere
         * shown.
         */
        public boolean isListening = false;

        public void setProgressListener(CountingFileRequestBody.ProgressListener progressListener) {
            this.progressListener = progressListener;
        }

        public void setCall(Call call) {
            this.call = call;
        }

        /**
         * Forwards to the listener if one is set; otherwise the counts are dropped.
         */
        @Override
        public void transferred(long num, long total) {
            if (progressListener != null) {
                progressListener.transferred(num, total);
            }
        }

        /**
         * Cancels on a background thread via AsyncTask; the outer check only avoids starting a
         * task when no call is stored.
         */
        public void cancelUpload() {
            if (call != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Checked again because an earlier cancel task may already have cleared
                        // the field.
                        if (call != null) {
                            call.cancel();
                            // Clearing the field makes a repeated cancelUpload a no-op.
                            call = null;
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }
}
