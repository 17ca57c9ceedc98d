/*
 * Routes message operations for one conversation, either a group or a single user, to the API
 * service returned by ShymapClient.getApiService(). The abstract class fixes the set of
 * operations, and each one comes as a pair: one hands its result to a ShymapCallback, the other
 * returns the ModelMessage straight from the API service call. GroupMessageService and
 * UserMessageService each keep the id given to their constructor and pass it on to the group or
 * user variant of the matching API method. No state beyond that id is held, so one instance can
 * serve any number of calls.
 */
package company.shymap.service;

import company.shymap.model.ModelMessage;
import company.shymap.model.PagingArrayList;

/**
 * Code typed against this class works unchanged for both subclasses; whether a group or a user is
 * addressed is decided only by which subclass is constructed.
 */
public abstract class ShymapMessageServiceWrapper {

    /**
     * Pages through the conversation's messages. Offset and size are passed on as given, nulls
     * included.
     */
    public abstract void getMessages(Integer offset, Integer size, ShymapCallback<PagingArrayList<ModelMessage>> callback);

    /**
     * lastMessageId goes through together with the paging values; offset and size are boxed
     * Integers here too and reach the API service unchanged.
     */
    public abstract void getNewMessages(long lastMessageId, Integer offset, Integer size, ShymapCallback<PagingArrayList<ModelMessage>> callback);

    /**
     * Callback form of the text post; the overload below takes the same input and returns the
     * message instead of reporting through a callback.
     */
    public abstract void postMessageText(String message, ShymapCallback<ModelMessage> callback);

    public abstract ModelMessage postMessageText(String message);

    /**
     * The userId here is a separate argument from the conversation target, naming whose location
     * is asked for.
     */
    public abstract void askMessageLocation(long userId, ShymapCallback<ModelMessage> callback);

    public abstract ModelMessage askMessageLocation(long userId);

    public abstract void postMessageLocation(double latitude, double longitude, ShymapCallback<ModelMessage> callback);

    public abstract ModelMessage postMessageLocation(double latitude, double longitude);

    public abstract void postMessageSuggestion(String refTable, long refId, ShymapCallback<ModelMessage> callback);

    public abstract ModelMessage postMessageSuggestion(String refTable, long refId);

    /**
     * Only the int fileType is sent by this call; no file content passes through it.
     */
    public abstract void postMessageAttachment(int fileType, ShymapCallback<ModelMessage> callback);

    public abstract ModelMessage postMessageAttachment(int fileType);

    public static class GroupMessageService extends ShymapMessageServiceWrapper {
        /**
         * Set once by the constructor and given as the first argument to every API call this
         * subclass makes.
         */
        private long groupId;

        public GroupMessageService(long groupId) {
            this.groupId = groupId;
        }

        @Override
        public void getMessages(Integer offset, Integer size, ShymapCallback<PagingArrayList<ModelMessage>> callback) {
            ShymapClient.getApiService().getMessagesByGroup(groupId, offset, size, callback);
        }

        @Override
        public void getNewMessages(long lastMessageId, Integer offset, Integer size, ShymapCallback<PagingArrayList<ModelMessage>> callback) {
            ShymapClient.getApiService().getNewMessagesByGroup(groupId, lastMessageId, offset, size, callback);
        }

        @Override
        public void postMessageText(String message, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageTextToGroup(groupId, message, callback);
        }

        @Override
        public ModelMessage postMessageText(String message) {
            return ShymapClient.getApiService().postMessageTextToGroup(groupId, message);
        }

        @Override
        public void askMessageLocation(long userId, ShymapCallback<ModelMessage> callback) {
            // Both the group and the asked user go to the API, so the request is scoped to this
            // group.
            ShymapClient.getApiService().askMessageLocationToUserInGroup(groupId, userId, callback);
        }

        @Override
        public ModelMessage askMessageLocation(long userId) {
            return ShymapClient.getApiService().askMessageLocationToUserInGroup(groupId, userId);
        }

        @Override
        public void postMessageLocation(double latitude, double longitude, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageLocationToGroup(groupId, latitude, longitude, callback);
        }

        @Override
        public ModelMessage postMessageLocation(double latitude, double longitude) {
            return ShymapClient.getApiService().postMessageLocationToGroup(groupId, latitude, longitude);
        }

        @Override
        public void postMessageSuggestion(String refTable, long refId, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageSuggestionToGroup(groupId, refTable, refId, callback);
        }

        @Override
        public ModelMessage postMessageSuggestion(String refTable, long refId) {
            return ShymapClient.getApiService().postMessageSuggestionToGroup(groupId, refTable, refId);
        }

        @Override
        public void postMessageAttachment(int fileType, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageAttachmentToGroup(groupId, fileType, callback);
        }

        @Override
        public ModelMessage postMessageAttachment(int fileType) {
            return ShymapClient.getApiService().postMessageAttachmentToGroup(groupId, fileType);
        }
    }

    public static class UserMessageService extends ShymapMessageServiceWrapper {
        /**
         * Set once by the constructor and used as the target of every call in this subclass except
         * the two askMessageLocation overloads.
         */
        private long userId;

        public UserMessageService(long userId) {
            this.userId = userId;
        }

        @Override
        public void getMessages(Integer offset, Integer size, ShymapCallback<PagingArrayList<ModelMessage>> callback) {
            ShymapClient.getApiService().getMessagesByUser(userId, offset, size, callback);
        }

        @Override
        public void getNewMessages(long lastMessageId, Integer offset, Integer size, ShymapCallback<PagingArrayList<ModelMessage>> callback) {
            ShymapClient.getApiService().getNewMessagesByUser(userId, lastMessageId, offset, size, callback);
        }

        @Override
        public void postMessageText(String message, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageTextToUser(userId, message, callback);
        }

        @Override
        public ModelMessage postMessageText(String message) {
            return ShymapClient.getApiService().postMessageTextToUser(userId, message);
        }

        /**
         * The parameter userId shadows the field, so the request goes to the user passed in here,
         * not to the user given to the constructor.
         */
        @Override
        public void askMessageLocation(long userId, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().askMessageLocationToUser(userId, callback);
        }

        /**
         * Same shadowing as the callback form: only the argument reaches askMessageLocationToUser.
         */
        @Override
        public ModelMessage askMessageLocation(long userId) {
            return ShymapClient.getApiService().askMessageLocationToUser(userId);
        }

        @Override
        public void postMessageLocation(double latitude, double longitude, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageLocationToUser(userId, latitude, longitude, callback);
        }

        @Override
        public ModelMessage postMessageLocation(double latitude, double longitude) {
            return ShymapClient.getApiService().postMessageLocationToUser(userId, latitude, longitude);
        }

        @Override
        public void postMessageSuggestion(String refTable, long refId, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageSuggestionToUser(userId, refTable, refId, callback);
        }

        @Override
        public ModelMessage postMessageSuggestion(String refTable, long refId) {
            return ShymapClient.getApiService().postMessageSuggestionToUser(userId, refTable, refId);
        }

        @Override
        public void postMessageAttachment(int fileType, ShymapCallback<ModelMessage> callback) {
            ShymapClient.getApiService().postMessageAttachmentToUser(userId, fileType, callback);
        }

        @Override
        public ModelMessage postMessageAttachment(int fileType) {
            return ShymapClient.getApiService().postMessageAttachmentToUser(userId, fileType);
        }
    }
}
