/*
 * Adapts Retrofit's Callback to two app methods: success hands result and response straight on,
 * failure first turns the RetrofitError into a ShymapError through ShymapClient.toShymapError.
 */
package company.shymap.service;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Result of an asynchronous API call, delivered on the main thread. A reply with status false,
 * an HTTP error or a network error arrives at onFailure with the text to show.
 */
public abstract class ShymapCallback<T> implements Callback<T> {

    public abstract void onSuccess(T result, Response response);

    public abstract void onFailure(ShymapError error);

    @Override
    public void success(T result, Response response) {
        onSuccess(result, response);
    }

    @Override
    public void failure(RetrofitError error) {
        onFailure(ShymapClient.toShymapError(error));
    }
}
