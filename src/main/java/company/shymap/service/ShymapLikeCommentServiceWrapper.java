/*
 * Gives screens one interface for comments and likes on three kinds of item. createFor picks a
 * subclass from the model's runtime type. Each subclass keeps only the item's key, an id or a user
 * id with a local day, and forwards every call to ShymapServiceDefinition. It fetches that service
 * from ShymapClient.getApiService on each call, so a changed server URL applies. The forward
 * helpers turn the non-generic CallbackWrapper callbacks into the typed ShymapCallbacks the
 * service takes.
 */
package company.shymap.service;

import company.shymap.model.BaseModelComment;
import company.shymap.model.BaseModelLike;
import company.shymap.model.BaseModelLikeCommentable;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelPromo;
import company.shymap.model.PagingArrayList;
import company.shymap.service.response.ShymapLikeResponse;

import retrofit.client.Response;

/**
 * Comment and like calls for news, promos and day histories, routed to the matching
 * ShymapServiceDefinition call of the model's kind.
 */
public abstract class ShymapLikeCommentServiceWrapper {

    /**
     * A null model fails every instanceof and reaches the IllegalArgumentException, as does any
     * other kind.
     */
    public static ShymapLikeCommentServiceWrapper createFor(BaseModelLikeCommentable model) {
        if (model instanceof ModelNews) {
            return new News(model.id);
        } else if (model instanceof ModelPromo) {
            return new Promo(model.id);
        } else if (model instanceof ModelArchivedlocation) {
            ModelArchivedlocation archive = (ModelArchivedlocation) model;
            // Day histories are keyed by the owner's user_id and local_date, not by the model's
            // id, and both go into every call.
            return new History(archive.user_id, archive.local_date);
        }
        throw new IllegalArgumentException("Not likeable or commentable: " + model);
    }

    /**
     * offset and limit go to the server unchanged; the reply comes back as one PagingArrayList
     * page through the callback.
     */
    public abstract void getComments(int offset, int limit, CallbackWrapperComments callback);

    /**
     * Same as getComments, plus newId, which is passed on to the service call as given.
     */
    public abstract void getNewComments(long newId, int offset, int limit, CallbackWrapperComments callback);

    public abstract void getLikes(int offset, int limit, CallbackWrapperLikes callback);

    /**
     * The reply's data is converted to Object, so callers get whatever Gson makes of it, such as a
     * map or a list, or null.
     */
    public abstract void postComment(String text, ShymapCallback<Object> callback);

    public abstract void postLike(ShymapCallback<ShymapLikeResponse> callback);

    public abstract void postUnlike(ShymapCallback<ShymapLikeResponse> callback);

    /**
     * Non-generic so a caller can take comments of any kind as BaseModelComment, whatever element
     * type the service call declares.
     */
    public static abstract class CallbackWrapperComments {
        public abstract void onSuccess(PagingArrayList<BaseModelComment> array, Response response);

        public abstract void onFailure(ShymapError error);
    }

    /**
     * Same for likes, with BaseModelLike as the element type.
     */
    public static abstract class CallbackWrapperLikes {
        public abstract void onSuccess(PagingArrayList<BaseModelLike> array, Response response);

        public abstract void onFailure(ShymapError error);
    }

    /**
     * T is inferred from the service call's callback parameter, so one helper serves every comment
     * model. The raw cast hands the PagingArrayList of T over as a list of BaseModelComment, and
     * paging survives because it is the same object. Failures pass the ShymapError through
     * unchanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends BaseModelComment> ShymapCallback<PagingArrayList<T>> forward(final CallbackWrapperComments callback) {
        return new ShymapCallback<PagingArrayList<T>>() {
            @Override
            public void onSuccess(PagingArrayList<T> array, Response response) {
                callback.onSuccess((PagingArrayList) array, response);
            }

            @Override
            public void onFailure(ShymapError error) {
                callback.onFailure(error);
            }
        };
    }

    /**
     * Overload chosen by the callback's type; the like counterpart of the comments helper.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends BaseModelLike> ShymapCallback<PagingArrayList<T>> forward(final CallbackWrapperLikes callback) {
        return new ShymapCallback<PagingArrayList<T>>() {
            @Override
            public void onSuccess(PagingArrayList<T> array, Response response) {
                callback.onSuccess((PagingArrayList) array, response);
            }

            @Override
            public void onFailure(ShymapError error) {
                callback.onFailure(error);
            }
        };
    }

    /**
     * Routes every call to the news endpoints with newsId.
     */
    private static class News extends ShymapLikeCommentServiceWrapper {
        private final long newsId;

        News(long newsId) {
            this.newsId = newsId;
        }

        @Override
        public void getComments(int offset, int limit, CallbackWrapperComments callback) {
            // forward(callback) builds a new adapter per request, so one CallbackWrapperComments
            // may serve several calls.
            ShymapClient.getApiService().getNewsComments(newsId, offset, limit, forward(callback));
        }

        @Override
        public void getNewComments(long newId, int offset, int limit, CallbackWrapperComments callback) {
            ShymapClient.getApiService().getNewNewsComments(newsId, newId, offset, limit, forward(callback));
        }

        @Override
        public void getLikes(int offset, int limit, CallbackWrapperLikes callback) {
            ShymapClient.getApiService().getNewsLikes(newsId, offset, limit, forward(callback));
        }

        @Override
        public void postComment(String text, ShymapCallback<Object> callback) {
            ShymapClient.getApiService().postNewsComment(newsId, text, callback);
        }

        @Override
        public void postLike(ShymapCallback<ShymapLikeResponse> callback) {
            // postLike and postUnlike send nothing beyond the id; the reply comes as
            // ShymapLikeResponse.
            ShymapClient.getApiService().postNewsLike(newsId, callback);
        }

        @Override
        public void postUnlike(ShymapCallback<ShymapLikeResponse> callback) {
            ShymapClient.getApiService().postNewsUnlike(newsId, callback);
        }
    }

    /**
     * Same routing as News, on the promo endpoints.
     */
    private static class Promo extends ShymapLikeCommentServiceWrapper {
        private final long promoId;

        Promo(long promoId) {
            this.promoId = promoId;
        }

        @Override
        public void getComments(int offset, int limit, CallbackWrapperComments callback) {
            ShymapClient.getApiService().getPromoComments(promoId, offset, limit, forward(callback));
        }

        @Override
        public void getNewComments(long newId, int offset, int limit, CallbackWrapperComments callback) {
            ShymapClient.getApiService().getNewPromoComments(promoId, newId, offset, limit, forward(callback));
        }

        @Override
        public void getLikes(int offset, int limit, CallbackWrapperLikes callback) {
            ShymapClient.getApiService().getPromoLikes(promoId, offset, limit, forward(callback));
        }

        @Override
        public void postComment(String text, ShymapCallback<Object> callback) {
            ShymapClient.getApiService().postPromoComment(promoId, text, callback);
        }

        @Override
        public void postLike(ShymapCallback<ShymapLikeResponse> callback) {
            ShymapClient.getApiService().postPromoLike(promoId, callback);
        }

        @Override
        public void postUnlike(ShymapCallback<ShymapLikeResponse> callback) {
            ShymapClient.getApiService().postPromoUnlike(promoId, callback);
        }
    }

    /**
     * Routes every call to the user history endpoints.
     */
    private static class History extends ShymapLikeCommentServiceWrapper {
        private final long userId;
        /**
         * Stored as given from the model, with no check.
         */
        private final String localDate;

        History(long userId, String localDate) {
            this.userId = userId;
            this.localDate = localDate;
        }

        @Override
        public void getComments(int offset, int limit, CallbackWrapperComments callback) {
            ShymapClient.getApiService().getUserHistoryComments(userId, localDate, offset, limit, forward(callback));
        }

        @Override
        public void getNewComments(long newId, int offset, int limit, CallbackWrapperComments callback) {
            ShymapClient.getApiService().getNewUserHistoryComments(userId, localDate, newId, offset, limit, forward(callback));
        }

        @Override
        public void getLikes(int offset, int limit, CallbackWrapperLikes callback) {
            ShymapClient.getApiService().getUserHistoryLikes(userId, localDate, offset, limit, forward(callback));
        }

        @Override
        public void postComment(String text, ShymapCallback<Object> callback) {
            // The comment text goes with both key parts.
            ShymapClient.getApiService().postUserHistoryComment(userId, localDate, text, callback);
        }

        @Override
        public void postLike(ShymapCallback<ShymapLikeResponse> callback) {
            ShymapClient.getApiService().postUserHistoryLike(userId, localDate, callback);
        }

        @Override
        public void postUnlike(ShymapCallback<ShymapLikeResponse> callback) {
            ShymapClient.getApiService().postUserHistoryUnlike(userId, localDate, callback);
        }
    }
}
