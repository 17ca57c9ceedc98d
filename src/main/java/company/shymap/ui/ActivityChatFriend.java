/*
 * Runs the chat screen for either one other user or one group, picked in onCreate from a "user" or
 * "group" JSON extra and kept in mode. Messages are shown from the disk cache first and then
 * fetched through messageService: onLoadItems, driven by PullEndlessListHelper, does refreshes and
 * older pages, and loadNewItems asks only for messages after the newest one already sent. Every
 * outgoing text, location, suggestion or attachment goes through queuePendingMessage to
 * PendingMessageNewIntentService, and the list learns about saving, sending, upload progress and
 * failure only from local broadcasts handled by pendingMessageReceiver. Push broadcasts trigger
 * reloads, read-count updates and location-share changes, which HeaderTopHelper draws in the
 * header, while VoiceRecorder handles the record footer. Receivers are registered in onStart and
 * removed in onStop, and in user mode the other user's online status is polled every ten seconds.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.squareup.picasso.Callback;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.FetchAddressIntentService;
import company.shymap.GPSService;
import company.shymap.PendingMessageNewIntentService;
import company.shymap.PendingMessageProcessIntentService;
import company.shymap.PendingMessageUploadIntentService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterMessage;
import company.shymap.db.PendingMessage;
import company.shymap.model.ModelAccount;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessageThread;
import company.shymap.model.ModelMessagefile;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelMessagelocation;
import company.shymap.model.ModelRecordedlocation;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelVendor;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.model.SendLocationData;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapMessageServiceWrapper;
import company.shymap.service.response.ShymapFriendStatusResponse;
import company.shymap.service.response.ShymapLocationshareResponse;
import company.shymap.service.response.ShymapMessageReadercountResponse;
import company.shymap.service.response.ShymapUserBlockResponse;
import company.shymap.service.response.ShymapUserCounterResponse;
import company.shymap.service.response.ShymapUserOnlineStatusResponse;
import company.shymap.service.response.ShymapUserSharedLocationResponse;
import company.shymap.uihelper.HistoryPointHelper;
import company.shymap.uihelper.ViewSendLocationMapHelper;
import company.shymap.uihelper.ViewUserHelper;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilBadgeCount;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilDevice;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilFile;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilMap;
import company.shymap.utils.UtilText;
import company.shymap.utils.UtilView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import map.mapchat.widget.CustomSlidingDrawer;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Implements PullEndlessListActor so that the list helper calls onLoadItems for both a full
 * refresh and the next older page. The otheruser/group pair, mode, attachedFile and the two
 * loading flags are shared state read by the callbacks, receivers and nested helpers below.
 */
public class ActivityChatFriend extends BaseActivity implements PullEndlessListHelper.PullEndlessListActor {
    private static final String TAG = "ActivityChatFriend";
    /**
     * Extra keys exchanged with dialog activities: PAGE_KEY is sent to the attach dialog,
     * CENTER_TYPE_KEY to the centre icon dialog, and ATTACH_TYPE_KEY is read back from the attach
     * dialog's result.
     */
    private final String PAGE_KEY = "REQUEST_FROM_PAGE";
    private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
    private final String CENTER_TYPE_KEY = "REQUEST_CENTER_ICON_DIALOG";
    private final String ATTACH_TYPE_KEY = "REQUEST_ATTACH";
    private final String PROFILE_KEY = "REQUEST_PROFILE_USER";

    private Button btnMenu = null;
    private Button btnEndChat = null;
    /**
     * Toggled between 0 and 1 by the menu button to show or hide the end-chat button; 0 means
     * hidden, which matches the GONE state set in onCreate.
     */
    private int showMenu = 0;
    private int showMenuChat = 0;
    private int showFooter = 0;
    private TableLayout menuPost = null;

    private TextView chatName;
    private ImageView chatPicture;
    private ImageView btnMenuPost;
    private Button btnMenuShop;
    private View containerCameraVoice;
    private View btnCamera;
    private View btnVoice;
    private TextView textStatus;
    private TextView textDistance;
    private ImageView iconDistance;
    private EditText textMessage;
    private View btnPostChat;
    private ListView listView;
    private AdapterMessage adapter;
    private ViewGroup containerProgressBar;
    private ViewGroup layoutFooter;
    private ViewGroup layoutFooterRecord;
    private View attach;
    private View askLocation;
    private View myLocation;
    private View suggestFriend;
    private View suggestPlace;

    private int requestTypeValue = 0,requestTypeValueAttach = 0;;

    /**
     * Each request code tells onActivityResult which screen returned, so the codes must stay
     * distinct. Results that come back with anything other than RESULT_OK are ignored for all of
     * them.
     */
    private static final int REQUEST_CODE_ATTACH = 1;
    private static final int REQUEST_CODE_CAMERA_PICTURE = 2;
    private static final int REQUEST_CODE_LIBRARY_PICTURE = 3;
    private static final int REQUEST_CODE_VOICE = 4;
    private static final int REQUEST_CODE_FILE = 5;
    private static final int REQUEST_CODE_SENDLOCATION = 6;
    private static final int REQUEST_CODE_SUGGESTFRIEND = 7;
    private static final int REQUEST_CODE_SUGGESTSHOP = 8;
    private static final int REQUEST_CODE_ASKLOCATIONGROUP = 9;
    private static final int REQUEST_CODE_CAMERA_VIDEO = 10;
    private static final int REQUEST_CODE_LIBRARY_VIDEO = 11;
    private static final int REQUEST_CODE_LOCATION_SHARE = 12;
    private static final int REQUEST_CODE_LOCATION_SHARE_OFF = 13;
    private static final int REQUEST_CODE_RESENDCANCEL = 14;

    /**
     * Thirteen fixed thumbnail slots for group members. The array length is also the page size
     * asked for in loadGroupMembers.
     */
    private ImageView[] imageMembers;
    private View containerMembers;

    private PullEndlessListHelper listHelper;
    private VoiceRecorder voiceRecorder;

    /**
     * Set by setAttachedFile just before every sendAttachment call, which reads it for the path
     * and the MIME type. The two calls must stay paired, or an attachment would reuse the previous
     * file.
     */
    private File attachedFile;

    private boolean firstCreate = true;
    /**
     * The first onResume triggers a full refresh. Later resumes only fetch messages newer than the
     * ones already listed.
     */
    boolean firstResume = true;

    /**
     * onCreate fills exactly one of these from the intent, and mode records which one. The rest of
     * the class branches on mode rather than testing these fields for null.
     */
    private ModelUser otheruser;
    private ModelGroup group;

    // One of the values: MODE_USER | MODE_GROUP
    private int mode;
    private static final int MODE_USER = 0;
    private static final int MODE_GROUP = 1;

    /**
     * Bound to the user id or group id in onCreate. Both onLoadItems and loadNewItems page through
     * it without knowing which kind of chat this is.
     */
    private ShymapMessageServiceWrapper messageService;

    /**
     * Owns the user-mode header (contact/block bar or location-share strip). It is built after the
     * list so its callbacks can use the activity's views.
     */
    private HeaderTopHelper headerTopHelper;

    /**
     * VoiceRecorder calls this when the user sends a finished recording, with the recorded file
     * and its length in seconds.
     */
    public interface OnVoiceSendListener {
        void onSend(File file, double duration);
    }

    /**
     * The steps run in a fixed order: the extras choose the mode and service, setContentView must
     * come before every findViewById, and the adapter, list helper and progress container must
     * exist before firstLoadItems shows cached messages at the end. The server refresh itself
     * waits for the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The "user" key is checked first, so an intent carrying both extras opens a user chat.
        if (extras.containsKey("user")) {
            String userJson = (String) extras.get("user");
            otheruser = Statics.gson.fromJson(userJson, ModelUser.class);
        } else if (extras.containsKey("group")) {
            String groupJson = extras.getString("group");
            group = Statics.gson.fromJson(groupJson, ModelGroup.class);
        }

        // mode starts at 0, which is MODE_USER, so it only changes when a group was parsed.
        if (otheruser != null) {
            mode = MODE_USER;
        } else if (group != null) {
            mode = MODE_GROUP;
        }

        if (mode == MODE_USER) {
            messageService = new ShymapMessageServiceWrapper.UserMessageService(otheruser.id);
        } else if (mode == MODE_GROUP) {
            messageService = new ShymapMessageServiceWrapper.GroupMessageService(group.id);
        }

        // The layout has to be inflated before any of the view lookups below.
        setContentView(R.layout.activity_user_chat);

        View buttonBack = findViewById(R.id.btn_nav_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before leaving, because onBackPressed starts another
                // activity instead of finishing this one.
                UtilDevice.closeSoftKeyboard(ActivityChatFriend.this, textMessage);
                onBackPressed();
            }
        });

        btnMenu = (Button) findViewById(R.id.menuuserchat);
        btnEndChat = (Button) findViewById(R.id.endchatwithfriend);
        btnMenuPost = (ImageView) findViewById(R.id.btnaddinchat);
        menuPost = (TableLayout) findViewById(R.id.addtouser);
        menuPost.setVisibility(View.GONE);
        btnEndChat.setVisibility(View.GONE);
        chatName = (TextView) findViewById(R.id.userchattitle);
        chatPicture = (ImageView) findViewById(R.id.iconuserheader);
        textStatus = (TextView) findViewById(R.id.statususeronline);
        textDistance = (TextView) findViewById(R.id.getuserdistance);
        // iconOnline is declared further down, next to the online-status polling that updates it.
        iconOnline = (ImageView) findViewById(R.id.userstatus);
        iconDistance = (ImageView) findViewById(R.id.icondistancetouser);
        containerCameraVoice = findViewById(R.id.containerCameraVoice);
        containerMembers = findViewById(R.id.containerMembers);
        // The order of the ids fixes slot order: member i of the returned page goes into
        // imageMembers[i].
        imageMembers = new ImageView[] {
            (ImageView) findViewById(R.id.imageMember0),
            (ImageView) findViewById(R.id.imageMember1),
            (ImageView) findViewById(R.id.imageMember2),
            (ImageView) findViewById(R.id.imageMember3),
            (ImageView) findViewById(R.id.imageMember4),
            (ImageView) findViewById(R.id.imageMember5),
            (ImageView) findViewById(R.id.imageMember6),
            (ImageView) findViewById(R.id.imageMember7),
            (ImageView) findViewById(R.id.imageMember8),
            (ImageView) findViewById(R.id.imageMember9),
            (ImageView) findViewById(R.id.imageMember10),
            (ImageView) findViewById(R.id.imageMember11),
            (ImageView) findViewById(R.id.imageMember12),
        };

        // In a user chat the header shows the name, photo, online text and distance taken from the
        // intent's user. The online text is refreshed later by polling.
        if (mode == MODE_USER) {

            containerMembers.setVisibility(View.GONE);

            chatName.setText(otheruser.users_oauth_name);
            UtilImage.setImageWithPlaceholder(this, chatPicture, otheruser.users_oauth_photo, R.drawable.placeholder_user);
            // Uses the islogin and last_location values that came with the intent's user until the
            // first status poll replaces them.
            updateTextUserOnline();

            textDistance.setText(UtilText.formatDistance(otheruser.distance));
            ViewUserHelper.setUserOnlineIcon(iconOnline, otheruser);
        } else if (mode == MODE_GROUP) {

            // Loads the member thumbnails asynchronously. The container stays hidden until at
            // least one member comes back.
            loadGroupMembers();

            chatName.setText(group.name);
            UtilImage.setImageWithPlaceholder(this, chatPicture, group.groups_photo, R.drawable.placeholder_group);
            // The member count comes from the intent's group; for example, a membercount of 5
            // shows "5 members".
            textStatus.setText(group.membercount + " members");
            textDistance.setVisibility(View.GONE);
            iconDistance.setVisibility(View.GONE);
            iconOnline.setVisibility(View.GONE);
        }

        textMessage = (EditText) findViewById(R.id.textMessage);
        // Typing swaps the camera and voice buttons for the send button. onTextChanged reads
        // btnPostChat, which is assigned just below; no text is set on textMessage before that
        // point in onCreate.
        textMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace counts toward the length, so spaces alone show the send button, but
                // onClickPostChat trims and ignores such text.
                if (s.length() > 0) {
                    containerCameraVoice.setVisibility(View.GONE);
                    btnPostChat.setVisibility(View.VISIBLE);
                } else {
                    containerCameraVoice.setVisibility(View.VISIBLE);
                    btnPostChat.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnPostChat = findViewById(R.id.btnpostchat);
        btnPostChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPostChat();
            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        // The other user is passed only in user mode; a group chat gives the adapter null. The
        // listener lets rows ask the activity for new items, address lookups, replies to location
        // requests and resend dialogs.
        adapter = new AdapterMessage(this, listView, (mode == MODE_USER) ? otheruser : null, new AdapterMessage.AdapterMessageListener() {
            @Override
            public void OnLoadNewItems() {
                loadNewItems();
            }

            @Override
            public void OnLoadLocationAddress(double latitude, double longitude, FetchAddressIntentService.LocationAddressCallback callback) {
                getLocationAddress(latitude, longitude, callback);
            }

            // Accepting a location request marks the row accepted at once, then lets the server
            // reply overwrite the status. If the request fails, the row keeps the optimistic
            // status.
            @Override
            public void OnAskLocationYesClick(final int position) {
                // Kept final so that the async callback below updates the same row object that was
                // clicked.
                final ModelMessage messageAsk = adapter.getItem(position);
                // Both replying and sending the position need a current fix, so without one only
                // an alert is shown and nothing is sent.
                GPSService gpsService = getServiceBinder().getGPSService();
                if (!gpsService.hasLocation()) {
                    UtilDialog.showAlert(ActivityChatFriend.this, "Error", getResources().getString(R.string.shymap_error_gps));
                } else {
                    Location location = gpsService.getLocation();
                    final double lat = location.getLatitude();
                    final double lng = location.getLongitude();

                    messageAsk.location.messagelocations_status = ModelMessagelocation.STATUS_ACCEPTED;
                    adapter.refreshView(position, listView);

                    ShymapClient.getApiService().replyAskMessageLocation(messageAsk.id, ModelMessagelocation.STATUS_ACCEPTED, new ShymapCallback<ModelMessage>() {
                        @Override
                        public void onSuccess(ModelMessage obj, Response response) {
                            messageAsk.location.messagelocations_status = obj.location.messagelocations_status;
                            adapter.refreshView(position, listView);
                        }

                        @Override
                        public void onFailure(ShymapError error) {

                        }
                    });

                    // Accepting a location request also sends our current position as a location
                    // message of type TYPE_SEND. This needs a GPS fix, which is checked above.
                    ModelMessage message = new ModelMessage();
                    message.messages_type = ModelMessage.TYPE_LOCATION;
                    message.location = new ModelMessagelocation();
                    message.location.messagelocations_type = ModelMessagelocation.TYPE_SEND;
                    message.location.messagelocations_latitude = lat;
                    message.location.messagelocations_longitude = lng;
                    queuePendingMessage(message);
                }
            }

            // Unlike accepting, declining needs no GPS fix and sends no location message.
            @Override
            public void OnAskLocationNoClick(final int position) {
                final ModelMessage message = adapter.getItem(position);
                // Declining is also shown at once, as STATUS_REJECTED, before the server confirms.
                message.location.messagelocations_status = ModelMessagelocation.STATUS_REJECTED;
                adapter.refreshView(position, listView);
                ShymapClient.getApiService().replyAskMessageLocation(message.id, ModelMessagelocation.STATUS_REJECTED, new ShymapCallback<ModelMessage>() {
                    @Override
                    public void onSuccess(ModelMessage obj, Response response) {
                        message.location.messagelocations_status = obj.location.messagelocations_status;
                        adapter.refreshView(position, listView);
                    }

                    @Override
                    public void onFailure(ShymapError error) {

                    }
                });
            }

            // The whole message is passed as JSON. The dialog returns it with a resend or cancel
            // choice, which is handled under REQUEST_CODE_RESENDCANCEL.
            @Override
            public void OnPendingResendClick(final ModelMessage message) {
                Intent intent = new Intent(ActivityChatFriend.this, ActivityMessageResendCancelDialog.class);
                intent.putExtra("message", Statics.gson.toJson(message));
                startActivityForResult(intent, REQUEST_CODE_RESENDCANCEL);
            }
        });
        listView.setAdapter(adapter);

        containerProgressBar = (ViewGroup) findViewById(R.id.containerProgressBar);
        TextView errorText = (TextView) findViewById(R.id.errorText);
        // Created with EndlessScrollType.REVERSE and the error text view. The helper then drives
        // onLoadItems and shows or hides the progress container.
        listHelper = new PullEndlessListHelper(this, listView, containerProgressBar,
                PullEndlessListHelper.EndlessScrollType.REVERSE, null, errorText);

        voiceRecorder = new VoiceRecorder();
        // A finished recording becomes a TYPE_VOICENOTE attachment with its duration. The display
        // name is "Voice Note-" plus the current time in the pattern yyyy-MM-dd hh:mm:ss and the
        // .3gp extension that matches the recorder's container.
        voiceRecorder.init(new OnVoiceSendListener() {
            @Override
            public void onSend(File file, double duration) {
                setAttachedFile(file);
                final String filename = "Voice Note-" + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()) + ".3gp";
                sendAttachment(ModelMessagefile.TYPE_VOICENOTE, filename, duration);
            }
        });

        // init reads the saved hide-header preference and draws the header once before any server
        // data arrives.
        headerTopHelper = new HeaderTopHelper();
        headerTopHelper.init();

        setupMenus();
        // Fills the list from the disk cache so something is visible before the network refresh
        // that onResume posts.
        firstLoadItems();
    }

    /**
     * Only user chats have location sharing. The fresh state goes through
     * updateUserLocationShareStatus, which may open the share dialog when the other user has
     * requested sharing. Failures are ignored.
     */
    private void checkUserLocationShareStatus() {
        if (mode == MODE_USER) {
            ShymapClient.getApiService().getUserLocationshareStatus(otheruser.id, new ShymapCallback<ShymapLocationshareResponse>() {
                @Override
                public void onSuccess(ShymapLocationshareResponse obj, Response response) {
                    otheruser.locationshare = obj.locationshare;
                    updateUserLocationShareStatus();
                }

                @Override
                public void onFailure(ShymapError error) {

                }
            });
        }
    }

    /**
     * Requests the first page of members, starting at offset 0 with the number of slots as the
     * limit. Slots 0 to 11 show a member whenever one exists at that index, while slot 12 shows
     * only when exactly 13 members come back. For example, 5 members fill slots 0 to 4 and hide 5
     * to 12. An empty result or a failure leaves the container hidden.
     */
    private void loadGroupMembers() {
        containerMembers.setVisibility(View.GONE);
        ShymapClient.getApiService().getGroupsMembers(group.id, 0, imageMembers.length, new ShymapCallback<PagingArrayList<ModelUser>>() {
            @Override
            public void onSuccess(PagingArrayList<ModelUser> array, Response response) {
                if (array.size() > 0) {
                    int memberCount = array.size();
                    int imageCount = imageMembers.length;
                    for (int i = 0; i < imageCount; i++) {
                        if ((i < imageCount - 1 && i < memberCount) || (i == imageCount - 1 && memberCount == imageCount)) {
                            UtilImage.setImageWithPlaceholder(ActivityChatFriend.this, imageMembers[i], array.get(i).users_oauth_photo,
                                    R.drawable.placeholder_user);
                            imageMembers[i].setVisibility(View.VISIBLE);

                            // Captured per iteration so each thumbnail opens the dialog for its
                            // own member.
                            final ModelUser user = array.get(i);
                            imageMembers[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UtilActivityDispatcher.showFriendDialog(ActivityChatFriend.this, user);
                                }
                            });
                        } else {
                            imageMembers[i].setVisibility(View.GONE);
                        }
                    }
                    containerMembers.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(ShymapError error) {

            }
        });
    }

    /**
     * Instead of finishing, this returns to the dashboard's chat tab using CLEAR_TOP and
     * SINGLE_TOP. When a sent (non-pending) message exists, the chat partner and that newest
     * message are passed as JSON so the dashboard can update its thread entry. The back button and
     * end-chat both come here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivityDashboard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tab_pos", ActivityDashboard.TAB_CHAT);
        ModelMessage lastMessage = adapter.getNewestNormal();
        if (lastMessage != null) {
            if (mode == MODE_USER) {
                intent.putExtra("chat.user", Statics.gson.toJson(otheruser));
            } else if (mode == MODE_GROUP) {
                intent.putExtra("chat.group", Statics.gson.toJson(group));
            }
            intent.putExtra("chat.lastmessage", Statics.gson.toJson(lastMessage));
        }
        startActivity(intent);
    }

    /**
     * Reader counts refresh on every resume. The first resume posts refreshItems through a
     * Handler, so it runs after onResume returns and the list is attached. Later resumes reload
     * from the cache if it was marked changed, post a fetch of newer messages, and poll the online
     * status at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateReadercount();
        if (firstResume) {
            firstResume = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listHelper.refreshItems();
                }
            });
        } else {
            // The changed flag is a Boolean in the disk cache under the public changed key, which
            // other code can set. It is removed before reloading so the reload happens once per
            // flag.
            Boolean isCacheChanged = DiskCacheManager.getFromJson(getChangedDiskCacheKey(), Boolean.class);
            if (isCacheChanged != null && isCacheChanged) {
                DiskCacheManager.remove(getChangedDiskCacheKey());
                firstLoadItems();
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadNewItems();
                }
            });

            // Polls online status right away. In user mode the runnable reposts itself every
            // UPDATE_USER_ONLINE_INTERVAL; in group mode it does nothing.
            userOnlineRunnable.run();
        }
        checkUserLocationShareStatus();
    }

    /**
     * Public so that other screens can reach the same cache entries. A user takes precedence over
     * a group; for example, user id 42 gives "api.chat/user/42" and group id 7 gives
     * "api.chat/group/7". With both null the key is null.
     */
    public static String getDiskCacheKey(ModelUser user, ModelGroup group) {
        return user != null ? "api.chat/user/" + user.id : group != null ? "api.chat/group/" +group.id : null;
    }

    /**
     * Key for the flag that makes onResume reload from the cache; it uses the same user-first
     * rule, for example "api.chat_changed/user/42".
     */
    public static String getChangedDiskCacheKey(ModelUser user, ModelGroup group) {
        return user != null ? "api.chat_changed/user/" + user.id : group != null ? "api.chat_changed/group/" + group.id : null;
    }

    /**
     * Key for the stored server total, which lets PullEndlessListHelper know how many messages
     * exist before the first network page arrives.
     */
    public static String getTotalcountDiskCacheKey(ModelUser user, ModelGroup group) {
        return user != null ? "api.chat_totalcount/user/" + user.id : group != null ? "api.chat_totalcount/group/" + group.id : null;
    }

    private String getDiskCacheKey() {
        return getDiskCacheKey(otheruser, group);
    }

    private String getChangedDiskCacheKey() {
        return getChangedDiskCacheKey(otheruser, group);
    }

    private String getTotalcountDiskCacheKey() {
        return getTotalcountDiskCacheKey(otheruser, group);
    }

    /**
     * With no cached array this does nothing, and the progress container stays until the server
     * load. Otherwise each cached message is preprocessed so pending uploads regain their local
     * state, the adapter contents are replaced, and the cached total is handed to the list helper
     * before the rows are drawn.
     */
    private void firstLoadItems() {
        ModelMessage[] array = DiskCacheManager.getFromJson(getDiskCacheKey(), ModelMessage[].class);
        if (array != null) {
            for (ModelMessage message : array) {
                preprocessMessage(message);
            }
            adapter.clear();
            adapter.addAll(array);
            Integer totalCount = DiskCacheManager.getFromJson(getTotalcountDiskCacheKey(), Integer.class);
            if (totalCount != null) {
                listHelper.setPagingTotal(totalCount);
            }

            adapter.notifyDataSetChanged();
            containerProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the pending rows from the local database for this chat only. Only rows with
     * uploading = "0" are included, ordered by ROWID ascending, which is the order they were
     * stored. Rows already uploading have server ids and are shown as normal messages restored by
     * preprocessMessage. It runs on every onStart because saved-message broadcasts are missed
     * while the receivers are unregistered.
     */
    private void firstLoadPendingMessages() {
        adapter.clearPending();

        List<PendingMessage> pendingMessages = null;
        // The user or group id is bound as a string argument of the query.
        if (mode == MODE_USER) {
            pendingMessages = PendingMessage.find(PendingMessage.class,
                    "user_id = ? and uploading = ?", new String[]{Long.toString(otheruser.id), "0"}, null, "ROWID asc", null);
        } else if (mode == MODE_GROUP) {
            pendingMessages = PendingMessage.find(PendingMessage.class,
                    "group_id = ? and uploading = ?", new String[]{Long.toString(group.id), "0"}, null, "ROWID asc", null);
        }

        if (pendingMessages.size() > 0) {
            for (int i = 0; i < pendingMessages.size(); i++) {
                ModelMessage message = pendingMessages.get(i).getMessage();
                adapter.addNewPending(message);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The header is redrawn first. Then LOCATION_SHARE_REQUESTED opens the share dialog,
     * LOCATION_SHARE_APPROVED starts loading the shared position, LOCATION_SHARE_NONE stops the
     * location subscription, and other values only redraw.
     */
    private void updateUserLocationShareStatus() {
        // The header is redrawn first so the strip matches the new state before any dialog or
        // network request starts.
        headerTopHelper.updateView();
        if (otheruser.locationshare == ModelUser.LOCATION_SHARE_REQUESTED) {
            openLocationShareDialog();
        } else if (otheruser.locationshare == ModelUser.LOCATION_SHARE_APPROVED) {
            headerTopHelper.getSharedLocation();
        } else if (otheruser.locationshare == ModelUser.LOCATION_SHARE_NONE) {
            headerTopHelper.stopSubscribeLocation();
        }
    }

    /**
     * The action strings must match exactly the ones the push and pending-message services
     * broadcast, or the screen will not react.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotifReceiver,
                new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));

        IntentFilter pendingMessageIntentFilter = new IntentFilter();
        pendingMessageIntentFilter.addAction("company.shymap.PendingMessageProcessIntentService::onMessageSent");
        pendingMessageIntentFilter.addAction("company.shymap.PendingMessageProcessIntentService::onMessageFailed");

        pendingMessageIntentFilter.addAction("company.shymap.PendingMessageNewIntentService::onMessageSaved");
        pendingMessageIntentFilter.addAction("company.shymap.PendingMessageUploadIntentService::onMessageUploaded");
        pendingMessageIntentFilter.addAction("company.shymap.PendingMessageUploadIntentService::onProgress");
        pendingMessageIntentFilter.addAction("company.shymap.PendingMessageUploadIntentService::onMessageFailed");

        // Registered before firstLoadPendingMessages so that a message saved during the reload is
        // still delivered as a broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(pendingMessageReceiver, pendingMessageIntentFilter);

        firstLoadPendingMessages();

        startUpdateUserOnlineStatus();
    }

    /**
     * While the activity is stopped no broadcasts arrive. onStart reloads the pending rows and
     * onResume fetches the newer messages to catch up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotifReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingMessageReceiver);

        // Tears down the recorder helper along with the receivers when the screen is no longer
        // visible.
        voiceRecorder.destroy();

        stopUpdateUserOnlineStatus();
    }

    /**
     * Only user chats poll. The first poll waits one full interval, 10000 ms, after onStart.
     */
    private void startUpdateUserOnlineStatus() {
        if (mode == MODE_USER) {
            userOnlineHandler.postDelayed(userOnlineRunnable, UPDATE_USER_ONLINE_INTERVAL);
        }
    }

    /**
     * Removes every queued run of the runnable, which stops the self-reposting chain.
     */
    private void stopUpdateUserOnlineStatus() {
        if (mode == MODE_USER) {
            userOnlineHandler.removeCallbacks(userOnlineRunnable);
        }
    }


    /**
     * Guards against overlapping loads. loadNewItems does nothing while a refresh or another
     * new-items load is in flight, so the same messages are not inserted twice.
     */
    private boolean isRefreshingItems = false;
    private boolean isLoadingNewItems = false;

    /**
     * The "payload" extra is parsed as a PushNotifPayload, and its type field decides which
     * subtype it is cast to. Each branch acts only when the notification concerns this chat's user
     * or group.
     */
    private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String payload = extras.getString("payload");
            PushNotifPayload notif = Statics.gson.fromJson(payload,PushNotifPayload.class);
            if (notif.type == PushNotifPayload.TYPE_MESSAGE) {
                PushNotifPayload.MessageNotif messageNotif = (PushNotifPayload.MessageNotif) notif;
                // In a user chat only direct messages (no group_id) from this exact user matter.
                // Messages from any group are ignored here even if this user sent them.
                if (mode == MODE_USER && messageNotif.data.group_id == null) {
                    if (messageNotif.data.sender.id == otheruser.id) {
                        updateReadercount();
                        loadNewItems();
                    }
                } else if (mode == MODE_GROUP && messageNotif.data.group_id != null && messageNotif.data.group_id == group
                        .id) {
                    updateReadercount();
                    loadNewItems();
                }
            } else if (notif.type == PushNotifPayload.TYPE_THREADREAD) {
                PushNotifPayload.ThreadreadNotif threadreadNotif = (PushNotifPayload.ThreadreadNotif) notif;
                if (mode == MODE_USER && threadreadNotif.data.group_id == null) {
                    if (threadreadNotif.data.user_id == otheruser.id) {
                        updateReadercount();
                    }
                } else if (mode == MODE_GROUP && threadreadNotif.data.group_id != null && threadreadNotif.data
                        .group_id == group.id) {
                    updateReadercount();
                }
            } else if (notif.type == PushNotifPayload.TYPE_LOCATION) {
                PushNotifPayload.LocationNotif locationNotif = (PushNotifPayload.LocationNotif) notif;
                if (mode == MODE_USER) {
                    if (locationNotif.data.user_id == otheruser.id) {
                        headerTopHelper.getSharedLocation();
                    }
                }
            } else if (notif.type == PushNotifPayload.TYPE_LOCATIONSHARE) {
                PushNotifPayload.LocationshareNotif locationshareNotif = (PushNotifPayload.LocationshareNotif) notif;
                if (mode == MODE_USER) {
                    if (locationshareNotif.data.user_id == otheruser.id) {
                        otheruser.locationshare = locationshareNotif.data.locationshare;
                        updateUserLocationShareStatus();
                    }
                }
            } else if (notif.type == PushNotifPayload.TYPE_MESSAGECHANGE) {
                PushNotifPayload.MessagechangeNotif messagechangeNotif = (PushNotifPayload.MessagechangeNotif) notif;
                if ((mode == MODE_USER && messagechangeNotif.data.user_id == otheruser.id) ||
                        (mode == MODE_GROUP && messagechangeNotif.data.group_id != null && messagechangeNotif.data.group_id == group.id)) {
                    ShymapClient.getApiService().getMessage(messagechangeNotif.data.message_id, new ShymapCallback<ModelMessage>() {
                            @Override
                            public void onSuccess(ModelMessage obj, Response response) {
                                if (adapter.replaceMessage(obj)) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailure(ShymapError error) {
                            }
                        });
                }
            }
        }
    };

	/**
	 * Follows a pending message through its life: saved (a new row appears), sent (the row learns
	 * its server id), upload progress, uploaded, and failed. Each branch decodes the
	 * "pendingMessage" extra, except the progress branch, which reads plain ids and byte counts.
	 */
	private BroadcastReceiver pendingMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (intent.getAction().equals("company.shymap.PendingMessageNewIntentService::onMessageSaved")) {
				Log.d(TAG, "PendingMessage EVENT_SAVED");
				PendingMessage pendingMessage = Statics.gson.fromJson(extras.getString("pendingMessage"), PendingMessage.class);
				ModelMessage message = pendingMessage.getMessage();
				// The saved row is added as pending and the list scrolls to the last position so
				// the user sees the outgoing message.
				adapter.addNewPending(message);
				adapter.notifyDataSetChanged();
				listView.smoothScrollToPosition(adapter.getCount() - 1);
			} else if (intent.getAction().equals("company.shymap.PendingMessageProcessIntentService::onMessageSent")) {
				PendingMessage pendingMessage = Statics.gson.fromJson(extras.getString("pendingMessage"), PendingMessage.class);
				ModelMessage message = pendingMessage.getMessage();
				Log.d(TAG, "pending id " + pendingMessage.getId() + " message id " + message.id);
				// Linking the local pending id to the server id lets the later server copy remove
				// this pending row through deletePendingWithSentId. The fetch is posted to the
				// Handler so it runs after this broadcast is handled.
				adapter.assignPendingSentId(pendingMessage.getId(), message.id);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadNewItems();
                    }
                });
			} else if (intent.getAction().equals("company.shymap.PendingMessageUploadIntentService::onMessageUploaded")) {
                PendingMessage pendingMessage = Statics.gson.fromJson(extras.getString("pendingMessage"), PendingMessage.class);
                ModelMessage message = pendingMessage.getMessage();
                // The search runs from the last row backward, where recent uploads sit, and stops
                // at the first row with the same server id.
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    ModelMessage m = adapter.getItem(i);
                    if (m.id == message.id) {
                        // Clearing pendingId turns the row into a normal message. The server
                        // timestamps and file info replace the local ones.
                        m.pendingId = null;
                        m.created_at = message.created_at;
                        m.updated_at = message.updated_at;
                        m.file = message.file;
                        adapter.refreshView(i, listView);
                        return;
                    }
                }
			} else if (intent.getAction().equals("company.shymap.PendingMessageUploadIntentService::onProgress")) {
                long messageId = extras.getLong("message_id");
                long transferred = extras.getLong("bytes_transferred");
                long total = extras.getLong("bytes_total");
                // For example, 512000 of 2048000 bytes gives 25. The product is taken in long
                // before the integer cast, so large files do not overflow.
                int percent = (int) (transferred * 100 / total);
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    ModelMessage m = adapter.getItem(i);
                    if (m.id == messageId) {
                        m.file.uploadProgress = percent;
                        adapter.refreshView(i, listView);
                        return;
                    }
                }
            } else if (intent.getAction().equals("company.shymap.PendingMessageProcessIntentService::onMessageFailed") ||
                    intent.getAction().equals("company.shymap.PendingMessageUploadIntentService::onMessageFailed")) {
                PendingMessage pendingMessage = Statics.gson.fromJson(extras.getString("pendingMessage"), PendingMessage.class);
                ModelMessage message = pendingMessage.getMessage();
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    ModelMessage m = adapter.getItem(i);
                    // isPending() is checked first so that equals is only called on a row that has
                    // a pending id.
                    if (m.isPending() && m.pendingId.equals(message.pendingId)) {
                        m.pendingFailCount = pendingMessage.failCount;
                        if (m.file != null) {
                            m.file.uploadProgress = null;
                        }
                        adapter.refreshView(i, listView);
                        return;
                    }
                }
            }
        }
    };

    private ImageView iconOnline;

    /**
     * 10000 ms, so the online text is at most about ten seconds old while the screen is started.
     */
    private final int UPDATE_USER_ONLINE_INTERVAL = 10000;
    private Handler userOnlineHandler = new Handler();
    /**
     * Reposts itself after every run, whether or not the previous request has answered. Each
     * answer copies islogin, and last_login into last_location, before redrawing the status text.
     */
    private Runnable userOnlineRunnable = new Runnable() {
        @Override
        public void run() {
            if (mode == MODE_USER) {
                ShymapClient.getApiService().getUserOnlineStatus(otheruser.id, new ShymapCallback<ShymapUserOnlineStatusResponse>() {
                    @Override
                    public void onSuccess(ShymapUserOnlineStatusResponse obj, Response response) {
                        otheruser.islogin = obj.islogin;
                        otheruser.last_location = obj.last_login;
                        updateTextUserOnline();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                    }
                });
                userOnlineHandler.postDelayed(this, UPDATE_USER_ONLINE_INTERVAL);
            }
        }
    };

    /**
     * Formats from islogin and last_location. The same fields are updated by the polling runnable.
     */
    private void updateTextUserOnline() {
        textStatus.setText(UtilText.formatOnlineTime(otheruser.islogin, otheruser.last_location));
    }

    /**
     * Shared by the adapter's rows and the header; each caller gets the address back through its
     * own callback.
     */
    private void getLocationAddress(double latitude, double longitude, FetchAddressIntentService.LocationAddressCallback callback) {
        FetchAddressIntentService.getLocationAddress(this, latitude, longitude, callback);
    }

    private void setAttachedFile(File f) {
        attachedFile = f;
    }

    /**
     * For a refresh (clear), the helper's offset is used and the flag blocks loadNewItems. For an
     * older page, the offset is recomputed as the number of sent messages in the list, because
     * pending rows do not exist on the server. For example, 20 sent rows and 2 pending rows give
     * offset 20.
     */
    @Override
    public void onLoadItems(int offset, final boolean clear) {
        if (clear) {
            isRefreshingItems = true;
        } else {
            // Pending rows are not on the server, so the older page starts after the sent ones.
            offset = adapter.getNewestNormalMessages(adapter.getCount()).size();
        }
        messageService.getMessages(offset, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelMessage>>() {
            @Override
            public void onSuccess(PagingArrayList<ModelMessage> array, Response response) {
                // The server total tells the helper whether more older pages remain.
                listHelper.onItemsLoadSuccess(array.getPaging().getTotal());

                // Only a refresh replaces the cached page; older pages are not cached. The total
                // is stored either way, so firstLoadItems can restore it.
                if (clear) {
                    adapter.clear();
                    DiskCacheManager.putAsJson(getDiskCacheKey(), array);
                }
                DiskCacheManager.putAsJson(getTotalcountDiskCacheKey(), array.getPaging().getTotal());

                for (ModelMessage message : array) {
                    preprocessMessage(message);

                    // When the server returns one of our own messages, the pending row with that
                    // server id is dropped so the message is not shown twice.
                    if (message.account_id == ShymapClient.getUser().account.id) {
                        adapter.deletePendingWithSentId(message.id);
                    }
                }
                adapter.addAll(array);

                if (clear) {
                    adapter.notifyDataSetChanged();
                    isRefreshingItems = false;
                } else {
                    // Before an older page is drawn, the first visible index and that row's top
                    // offset are read. The selection is then moved down by the number of loaded
                    // rows. For example, index 0 at top -12 with 20 loaded rows becomes index 20
                    // at -12, so the row in view stays put.
                    int index = listView.getFirstVisiblePosition();
                    int topOffset = listView.getChildAt(0).getTop();
                    adapter.notifyDataSetChanged();
                    listView.setSelectionFromTop(index + array.size(), topOffset);
                }
                // Opening the chat counts as reading it, so the badge and the cached thread list
                // are updated using the page's first message.
                if (array.size() > 0) {
                    updateUnreadCounter(true, array.get(0));

                }

            }

            @Override
            public void onFailure(ShymapError error) {
                listHelper.onItemsLoadFailed();
                if (clear) {
                    isRefreshingItems = false;
                }
            }
        });
    }

    /**
     * Optionally fetches the account counters, caches them under "api.usercounter" and updates the
     * launcher badge. It then edits the cached thread list "api.thread" so this chat reads as
     * fully read with the given message as its latest. Nothing happens to the thread list when no
     * thread cache exists yet.
     */
    private void updateUnreadCounter(boolean updateUserCounter, ModelMessage lastmessage) {
        if (updateUserCounter) {
            ShymapClient.getApiService().getUserCounter(new ShymapCallback<ShymapUserCounterResponse>() {
                @Override
                public void onSuccess(ShymapUserCounterResponse obj, Response response) {
                    DiskCacheManager.putAsJson("api.usercounter", obj);
                    UtilBadgeCount.updateBadgeCount(ActivityChatFriend.this, obj.message_new);
                }

                @Override
                public void onFailure(ShymapError error) {
                }
            });
        }

        ModelMessageThread[] arrCached = DiskCacheManager.getFromJson("api.thread", ModelMessageThread[].class);
        if (arrCached != null) {
            // Copied into an ArrayList because the list from Arrays.asList cannot have elements
            // removed or added.
            List<ModelMessageThread> array = new ArrayList<>();
            array.addAll(Arrays.asList(arrCached));

            ModelMessageThread thread = null;
            ModelUser user = otheruser;
            ModelGroup group = this.group;
            ModelMessage message = lastmessage;
            for (ModelMessageThread t : array) {
                // User threads match on the other user's id and group threads on the group id.
                // Each test checks that side's nulls first.
                if ((!t.isgroup) && (user != null) && (t.getOtherUser() != null) && (t.getOtherUser().id == user.id)) {
                    thread = t;
                    break;
                } else if ((t.isgroup) && (group != null) && (t.group.id == group.id)) {
                    thread = t;
                    break;
                }
            }

            if (thread != null) {
                Log.d(TAG, "thread not null");
                thread.unreadcount = 0;
                // The latest message is replaced only when the given one is at least as new by id,
                // so loading an older page never moves the thread's latest message backward.
                if (message.id >= thread.lastmessage_id) {
                    thread.lastmessage_id = message.id;
                    thread.lastmessage = message;
                    // User threads store the other party as otheraccount on the latest message,
                    // filled from this chat's user and its account id.
                    if (!thread.isgroup) {
                        thread.lastmessage.otheraccount = new ModelAccount();
                        thread.lastmessage.otheraccount.type = ModelAccount.TYPE_USER;
                        thread.lastmessage.otheraccount.id = user.account.id;
                        thread.lastmessage.otheraccount.user = user;
                    }
                }
                // The thread is taken out here and put back at its sorted position below.
                array.remove(thread);
            } else {
                Log.d(TAG, "thread is null");
                Log.d(TAG, "message text " + message.getPlaceholderText());
                // No cached thread exists for this chat yet, so a new one is created with zero
                // unread and the given message as its latest.
                thread = new ModelMessageThread();
                thread.isgroup = group != null;
                thread.unreadcount = 0;
                thread.lastmessage_id = message.id;
                thread.lastmessage = message;
                if (!thread.isgroup) {
                    thread.lastmessage.otheraccount = new ModelAccount();
                    thread.lastmessage.otheraccount.type = ModelAccount.TYPE_USER;
                    thread.lastmessage.otheraccount.id = user.account.id;
                    thread.lastmessage.otheraccount.user = user;
                } else {
                    thread.group = group;
                }
            }

            // Reinserts before the first thread whose lastmessage_id is less than or equal to this
            // one's, keeping the list sorted newest first. For example, ids 90, 70, 50 with this
            // thread at 80 give 90, 80, 70, 50. If all are newer, it goes last.
            int pos;
            for (pos = 0; pos < array.size(); pos++) {
                ModelMessageThread t = array.get(pos);
                if (t.lastmessage_id <= thread.lastmessage_id) {
                    break;
                }
            }
            array.add(pos, thread);

            DiskCacheManager.putAsJson("api.thread", array);
        }

    }

    /**
     * For our own file messages (TYPE_ATTACHMENT) with messagefiles_status STATUS_PENDING, the local
     * PendingMessage is looked up by server id. Its pending id, fail count and local file info are
     * put back onto the message, so the row can show upload progress or a resend control after a
     * reload.
     */
    private void preprocessMessage(ModelMessage message) {
        // All three conditions must hold: it is an attachment, it was sent by the signed-in
        // account, and the server still lists the file as STATUS_PENDING. Other messages pass
        // through unchanged.
        if ((message.messages_type == ModelMessage.TYPE_ATTACHMENT) &&
                (message.account_id == ShymapClient.getUser().account.id) &&
                (message.file.messagefiles_status == ModelMessagefile.STATUS_PENDING)) {
            // At most one row is fetched ("1" is the limit), matched by the server message id
            // stored on the pending record.
            List<PendingMessage> pendingMessages = PendingMessage.find(PendingMessage.class,
                    "message_id = ?", new String[]{Long.toString(message.id)}, null, null, "1");
            if (pendingMessages.size() > 0) {
                PendingMessage pendingMessage = pendingMessages.get(0);
                message.pendingId = pendingMessage.getId();
                message.pendingFailCount = pendingMessage.failCount;
                message.file = pendingMessage.getMessage().file;
            }
        }
    }

    /**
     * With an empty list this falls back to a full refresh. Otherwise it asks only for messages
     * after the newest sent one (0 when only pending rows exist) and skips the call while another
     * load is in flight.
     */
    private void loadNewItems() {
        if (adapter.getCount() == 0) {
            listHelper.refreshItems();
        } else if (!isRefreshingItems && !isLoadingNewItems) {
            Log.d(TAG, "loadNewItems");
            isLoadingNewItems = true;
            long afterMessageId = 0;
            ModelMessage newestMessage = adapter.getNewestNormal();
            if (newestMessage != null) {
                afterMessageId = newestMessage.id;
            }

            messageService.getNewMessages(afterMessageId, 0, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelMessage>>() {
                @Override
                public void onSuccess(PagingArrayList<ModelMessage> array, Response response) {
                    boolean hasFriendMessage = false;
                    // Walking the page from last to first while inserting each message at index 0
                    // leaves the page at the front of the adapter in the order the server returned
                    // it.
                    for (int i = array.size() - 1; i >= 0; i--) {
                        ModelMessage message = array.get(i);
                        preprocessMessage(message);
                        adapter.insert(message, 0);

                        // Our own messages replace their pending rows. Any message from someone
                        // else marks the batch for scrolling.
                        if (message.account_id == ShymapClient.getUser().account.id) {
                            adapter.deletePendingWithSentId(message.id);
                        } else {
                            hasFriendMessage = true;
                        }
                    }
                    // The cache keeps only the newest PAGING_LIMIT sent messages, which is what
                    // firstLoadItems shows on the next open.
                    List<ModelMessage> listNewest = adapter.getNewestNormalMessages(Constants.PAGING_LIMIT);
                    DiskCacheManager.putAsJson(getDiskCacheKey(), listNewest);
                    DiskCacheManager.putAsJson(getTotalcountDiskCacheKey(), array.getPaging().getTotal());
                    adapter.notifyDataSetChanged();
                    // The list scrolls to the bottom only when someone else wrote; our own
                    // messages were already shown there as pending rows.
                    if (hasFriendMessage) {
                        listView.smoothScrollToPosition(adapter.getCount() - 1);
                    }
                    // The flag is cleared on both success and failure, so a failed request does
                    // not block later fetches.
                    isLoadingNewItems = false;
                    if (array.size() > 0) {
                        updateUnreadCounter(true, array.get(0));
                    }
                }

                @Override
                public void onFailure(ShymapError error) {
                    Log.e(TAG, "Error: " + error.message);
                    isLoadingNewItems = false;
                }
            });
        }
    }

    /**
     * Asks for the reader counts of every message between the id at adapter index 0 and the newest
     * sent message, then passes the result to the adapter. An empty list sends no request.
     */
    private void updateReadercount() {
        if (adapter.getCount() > 0) {
            long minId = adapter.getItem(0).id;
            long maxId = adapter.getNewestNormal().id;

            ShymapClient.getApiService().getMessagesReadercount(minId, maxId, new ShymapCallback<ShymapMessageReadercountResponse[]>() {
                @Override
                public void onSuccess(ShymapMessageReadercountResponse[] array, Response response) {
                    adapter.updateReadercount(array);
                }

                @Override
                public void onFailure(ShymapError error) {

                }
            });
        }
    }

    /**
     * The message is sent as JSON with the user_id or group_id of this chat. Nothing is added to
     * the list here; the row appears when the service broadcasts onMessageSaved.
     */
    private void queuePendingMessage(ModelMessage message) {
        Intent intent = new Intent(this, PendingMessageNewIntentService.class);
        intent.putExtra("message", Statics.gson.toJson(message));
        if (mode == MODE_USER) {
            intent.putExtra("user_id", otheruser.id);
        } else if (mode == MODE_GROUP) {
            intent.putExtra("group_id", group.id);
        }
        startService(intent);
    }

    private void onClickPostChat() {
        // Trimmed, so leading and trailing spaces are not sent. Whitespace-only input sends
        // nothing and stays in the box.
        String text = textMessage.getText().toString().trim();
        if (text.length() > 0) {
            ModelMessage message = new ModelMessage();
            message.messages_type = ModelMessage.TYPE_TEXT;
            message.messages_text = text;
            queuePendingMessage(message);
            // Clearing the box also fires the TextWatcher, which swaps the send button back for
            // camera and voice.
            textMessage.setText("");
        }
    }

    /**
     * Wires the header, the menu toggle, and the attach and post buttons. Every choice that needs
     * another screen goes through startActivityForResult and comes back in onActivityResult.
     */
    private void setupMenus() {
        RelativeLayout layoutViewFriend = (RelativeLayout) findViewById(R.id.headerFriendchat);
        layoutViewFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickHeader();
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMenu == 0) {
                    btnEndChat.setVisibility(View.VISIBLE);
                    showMenu = 1;
                } else {
                    btnEndChat.setVisibility(View.GONE);
                    showMenu = 0;
                }
            }
        });

        // Ending the chat takes the same path as the back button, including the extras for the
        // dashboard.
        btnEndChat.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        }));

        // This add button goes straight to the gallery picker, skipping the attach dialog.
        btnMenuPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPictureFromGallery();
            }
        });

        btnCamera = findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPictureFromCamera();
            }
        });

        btnVoice = findViewById(R.id.btn_voiceRecord);
        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceRecorder.open();
            }
        });

        attach = findViewById(R.id.attachChatFriend);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog returns the chosen attachment kind under ATTACH_TYPE_KEY. Page 0 is
                // passed under PAGE_KEY.
                Intent intent = new Intent(ActivityChatFriend.this, ActivityAttachDialog.class);
                intent.putExtra(PAGE_KEY,0);
                startActivityForResult(intent, REQUEST_CODE_ATTACH);
            }
        });

        askLocation = findViewById(R.id.askLocationChatFriend);
        askLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAskLocation();
            }
        });
        myLocation = findViewById(R.id.myLocationChatFriend);
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shows the chat partner's or group's name. The current GPS fix is read
                // and sent only after it returns OK.
                Intent intent = new Intent(ActivityChatFriend.this, ActivityCenterIconMessageDialog.class);
                intent.putExtra(CENTER_TYPE_KEY, ActivityCenterIconMessageDialog.TYPE_SEND_LOCATION);
                if (mode == MODE_USER) {
                    intent.putExtra("name", otheruser.users_oauth_name);
                } else if (mode == MODE_GROUP) {
                    intent.putExtra("name", group.name);
                }
                startActivityForResult(intent, REQUEST_CODE_SENDLOCATION);
            }
        });

        suggestFriend = findViewById(R.id.suggestFriendChatFriend);
        suggestFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityChatFriend.this, ActivitySelectFriend.class);
                startActivityForResult(intent, REQUEST_CODE_SUGGESTFRIEND);
            }
        });
        suggestPlace = findViewById(R.id.suggestPlaceChatFriend);
        suggestPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityChatFriend.this, ActivitySelectShop.class);
                startActivityForResult(intent, REQUEST_CODE_SUGGESTSHOP);
            }
        });

    }

    /**
     * Opens the other user's profile or the group detail screen, each receiving the model as JSON.
     */
    private void onClickHeader() {
        if (mode == MODE_USER) {
            Intent intent = new Intent(this, ActivityProfileUser.class);
            intent.putExtra("user", Statics.gson.toJson(otheruser));
            startActivity(intent);
        } else if (mode == MODE_GROUP) {
            Intent intent = new Intent(this, ActivityGroupDetail.class);
            intent.putExtra("group", Statics.gson.toJson(group));
            startActivity(intent);
        }
    }

    /**
     * A user chat asks after a yes/no confirmation, addressing the TYPE_ASK message to this user.
     * A group chat first opens a member picker, and the confirmation follows in onActivityResult.
     */
    private void onClickAskLocation() {
        if (mode == MODE_USER) {
            UtilDialog.showShymapAlertYesNo(ActivityChatFriend.this, "Are you sure you want to ask " + otheruser.users_oauth_name + "'s location?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ModelMessage message = new ModelMessage();
                        message.messages_type = ModelMessage.TYPE_LOCATION;
                        message.location = new ModelMessagelocation();
                        message.location.messagelocations_type = ModelMessagelocation.TYPE_ASK;
                        message.receiver = new ModelAccount();
                        message.receiver.type = ModelAccount.TYPE_USER;
                        message.receiver.user = otheruser;
                        queuePendingMessage(message);
                    }
                }
            });
        } else if (mode == MODE_GROUP) {
            Intent intent = new Intent(this, ActivityChatSelectGroupMember.class);
            intent.putExtra("group", Statics.gson.toJson(group));
            startActivityForResult(intent, REQUEST_CODE_ASKLOCATIONGROUP);
        }
    }

    /**
     * Shows the share dialog for this user. It returns the server's new share state as a
     * "response" JSON extra.
     */
    private void openLocationShareDialog() {
        Intent intent = new Intent(this, ActivityLocationShareDialog.class);
        intent.putExtra("user", Statics.gson.toJson(otheruser));
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SHARE);
    }

    /**
     * Turn-off counterpart of the share dialog. Its result goes through the same branch of
     * onActivityResult.
     */
    private void openLocationShareOffDialog() {
        Intent intent = new Intent(this, ActivityLocationShareOffDialog.class);
        intent.putExtra("user", Statics.gson.toJson(otheruser));
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SHARE_OFF);
    }

    /**
     * The camera writes to the fixed cache file shymap_temp.jpg, and the result branch reads the
     * same path back, so each capture overwrites the previous one.
     */
    private void getPictureFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(UtilFile.getExternalOrInternalCacheDir(this), "shymap_temp.jpg")));

        startActivityForResult(intent, REQUEST_CODE_CAMERA_PICTURE);
    }

    private void getPictureFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select a Picture"), REQUEST_CODE_LIBRARY_PICTURE);
    }

    /**
     * Every branch runs only for RESULT_OK, so cancelling any picker or dialog leaves the chat
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ATTACH) {
                // The attach dialog only reports a choice. Each choice here starts the matching
                // capture or picker, and the picked media comes back to this method under its own
                // request code.
                int attachType = data.getExtras().getInt(ATTACH_TYPE_KEY);
                if (attachType == ActivityAttachDialog.ATTACH_TAKE_PICTURE) {
                    getPictureFromCamera();
                } else if (attachType == ActivityAttachDialog.ATTACH_CHOOSE_PICTURE) {
                    getPictureFromGallery();
                } else if (attachType == ActivityAttachDialog.ATTACH_VOICE_NOTE) {
                    voiceRecorder.open();
                } else if (attachType == ActivityAttachDialog.ATTACH_CHOOSE_FILE) {

                    Intent getContentIntent = FileUtils.createGetContentIntent();
                    Intent intent = Intent.createChooser(getContentIntent, "Select a File");
                    startActivityForResult(intent, REQUEST_CODE_FILE);

                } else if (attachType == ActivityAttachDialog.ATTACH_TAKE_VIDEO) {

                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // The capture app is asked to stop at the configured duration and size limits.
                    takeVideoIntent.putExtra (MediaStore.EXTRA_DURATION_LIMIT, Constants.VIDEO_UPLOAD_DURATION_LIMIT);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, Constants.VIDEO_UPLOAD_SIZE_LIMIT);
                    // Nothing is started when no app can handle video capture.
                    if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takeVideoIntent, REQUEST_CODE_CAMERA_VIDEO);
                    }
                } else if (attachType == ActivityAttachDialog.ATTACH_CHOOSE_VIDEO) {

                    Intent intent = new Intent(android.content.Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(Intent.createChooser(intent, "Select a Video"), REQUEST_CODE_LIBRARY_VIDEO);

                }
            } else if (requestCode == REQUEST_CODE_CAMERA_PICTURE) {
                File tempFile = new File(UtilFile.getExternalOrInternalCacheDir(this), "shymap_temp.jpg");
                // Gives the capture a display name built from the current time. Gallery picks pass
                // no name, so the file keeps its own.
                final String filename = "Image-" + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()) + ".jpg";
                setAttachedFile(tempFile);
                sendAttachment(ModelMessagefile.TYPE_IMAGE, filename);

            } else if (requestCode == REQUEST_CODE_LIBRARY_PICTURE) {
                Uri selectedImageUri = data.getData();
                // The content URI is turned into a file path through UtilFile.getMediaPath before
                // upload.
                File f = new File(UtilFile.getMediaPath(this, selectedImageUri));
                setAttachedFile(f);
                sendAttachment(ModelMessagefile.TYPE_IMAGE);

            } else if (requestCode == REQUEST_CODE_CAMERA_VIDEO || requestCode == REQUEST_CODE_LIBRARY_VIDEO) {
                Uri selectedVideoUri = data.getData();
                File f = new File(UtilFile.getMediaPath(this, selectedVideoUri));
                // The size is read before upload so a picked video over VIDEO_UPLOAD_SIZE_LIMIT bytes is
                // refused with an alert.
                long fileSize = f.length();

                // The duration is read in milliseconds and stored in seconds; for example, 12500
                // ms becomes 12.5. If the file cannot be prepared, the duration stays 0 and the
                // upload still goes ahead.
                MediaPlayer mp = new MediaPlayer();
                double duration = 0;
                try {
                    mp.setDataSource(f.getAbsolutePath());
                    mp.prepare();
                    duration = mp.getDuration() / 1000.0;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mp.release();

                if (fileSize > Constants.VIDEO_UPLOAD_SIZE_LIMIT) {
                    UtilDialog.showAlert(this, "Cannot upload", "Video size exceeded upload limit");
                } else {
                    // Upload the video
                    Bitmap thumbnailBmp = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(),
                            MediaStore.Video.Thumbnails.MINI_KIND);
                    // A MINI_KIND thumbnail is compressed at quality 85 and uploaded with the
                    // video as its preview.
                    File thumbnail = UtilImage.compressImage(this, thumbnailBmp, 85);
                    setAttachedFile(f);
                    sendAttachment(ModelMessagefile.TYPE_VIDEO, null, duration, thumbnail);
                }

            } else if (requestCode == REQUEST_CODE_FILE) {
                Uri uri = data.getData();
                String path = FileUtils.getPath(this, uri);
                // Only files that resolve to a local path are sent. Anything else is dropped
                // without a message.
                if (path != null && FileUtils.isLocal(path)) {
                    File file = new File(path);
                    setAttachedFile(file);
                    sendAttachment(ModelMessagefile.TYPE_OTHER);
                }
            } else if (requestCode == REQUEST_CODE_SENDLOCATION) {
                // The current fix is read only after the confirm dialog, so the position sent is
                // the one at that moment.
                GPSService gpsService = getServiceBinder().getGPSService();
                if (!gpsService.hasLocation()) {
                    UtilDialog.showAlert(this, "Error", getResources().getString(R.string.shymap_error_gps));
                } else {
                    Location location = gpsService.getLocation();
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();

                    ModelMessage message = new ModelMessage();
                    message.messages_type = ModelMessage.TYPE_LOCATION;
                    message.location = new ModelMessagelocation();
                    message.location.messagelocations_type = ModelMessagelocation.TYPE_SEND;
                    message.location.messagelocations_latitude = lat;
                    message.location.messagelocations_longitude = lng;
                    queuePendingMessage(message);
                }

            } else if (requestCode == REQUEST_CODE_SUGGESTFRIEND) {
                // The picked user arrives as a "user" JSON extra. It is turned into a suggestion
                // link only after a second confirmation.
                UtilDialog.showShymapAlertYesNo(ActivityChatFriend.this, getString(R.string.shymap_suggest_friend_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String userJson = data.getExtras().getString("user");
                            ModelUser suggestedUser = Statics.gson.fromJson(userJson, ModelUser.class);
                            ModelMessage message = new ModelMessage();
                            message.messages_type = ModelMessage.TYPE_SUGGESTION;
                            message.link = new ModelMessagelink(suggestedUser);

                            queuePendingMessage(message);
                        }
                    }
                });
            } else if (requestCode == REQUEST_CODE_SUGGESTSHOP) {
                // Same as the friend suggestion, but the picked shop arrives as a "vendor" extra.
                UtilDialog.showShymapAlertYesNo(ActivityChatFriend.this, getString(R.string.shymap_suggest_shop_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            String vendorJson = data.getExtras().getString("vendor");
                            ModelVendor suggestedVendor = Statics.gson.fromJson(vendorJson, ModelVendor.class);
                            ModelMessage message = new ModelMessage();
                            message.messages_type = ModelMessage.TYPE_SUGGESTION;
                            message.link = new ModelMessagelink(suggestedVendor);

                            queuePendingMessage(message);
                        }
                    }
                });
            } else if (requestCode == REQUEST_CODE_ASKLOCATIONGROUP) {
                // The member picked from the group becomes the receiver of the TYPE_ASK message,
                // after the same confirmation used in user chats.
                Bundle extras = data.getExtras();
                final ModelUser targetUser = Statics.gson.fromJson(extras.getString("user"), ModelUser.class);

                UtilDialog.showShymapAlertYesNo(this, "Are you sure you want to ask " + targetUser.users_oauth_name + "'s location?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ModelMessage message = new ModelMessage();
                            message.messages_type = ModelMessage.TYPE_LOCATION;
                            message.location = new ModelMessagelocation();
                            message.location.messagelocations_type = ModelMessagelocation.TYPE_ASK;
                            message.receiver = new ModelAccount();
                            message.receiver.type = ModelAccount.TYPE_USER;
                            message.receiver.user = targetUser;
                            queuePendingMessage(message);
                        }
                    }
                });
            } else if (requestCode == REQUEST_CODE_LOCATION_SHARE || requestCode == REQUEST_CODE_LOCATION_SHARE_OFF) {
                Bundle extras = data.getExtras();
                ShymapLocationshareResponse response = Statics.gson.fromJson(extras.getString("response"), ShymapLocationshareResponse.class);
                // The dialog's answer comes from the server and replaces the stored share state
                // before the header is redrawn.
                otheruser.locationshare = response.locationshare;

                headerTopHelper.updateView();

                // Loading the shared position is tied to the share dialog returning APPROVED, and
                // stopping the subscription to the turn-off dialog returning NONE.
                if (requestCode == REQUEST_CODE_LOCATION_SHARE && response.locationshare == ModelUser.LOCATION_SHARE_APPROVED) {
                    headerTopHelper.getSharedLocation();
                }
                if (requestCode == REQUEST_CODE_LOCATION_SHARE_OFF && response.locationshare == ModelUser.LOCATION_SHARE_NONE) {
                    headerTopHelper.stopSubscribeLocation();
                }
            } else if (requestCode == REQUEST_CODE_RESENDCANCEL) {
                Bundle extras = data.getExtras();
                // -1 is the default when the dialog sends no response, which matches neither
                // branch.
                int response = extras.getInt("response", -1);
                if (response == ActivityMessageResendCancelDialog.RESPONSE_RESEND) {
                    ModelMessage message = Statics.gson.fromJson(extras.getString("message"), ModelMessage.class);

                    // The local record is found by the pending id carried in the message JSON. If
                    // it has already gone, nothing happens.
                    List<PendingMessage> pendingMessages = PendingMessage.find(PendingMessage.class,
                            "id = ?", new String[]{Long.toString(message.pendingId)}, null, null, "1");

                    if (pendingMessages.size() > 0) {
                        PendingMessage pendingMessage = pendingMessages.get(0);
                        // Resetting failCount to 0 and saving lets the services pick the record up
                        // again.
                        pendingMessage.failCount = 0;
                        pendingMessage.save();

                        // A server id of 0 means the message was never created on the server, so
                        // the processing service is started. Otherwise only the file upload
                        // remains, which the upload service handles.
                        if (message.id == 0) {
                            Intent intent = new Intent(this, PendingMessageProcessIntentService.class);
                            startService(intent);
                        } else {
                            Intent intent = new Intent(this, PendingMessageUploadIntentService.class);
                            startService(intent);
                        }

                        // The message from the dialog is a separate decoded copy. The adapter's
                        // own object is looked up so that the row on screen is the one that
                        // changes.
                        message = adapter.getMessage(message);
                        if (message != null) {
                            message.pendingFailCount = 0;
                            if (message.file != null) {
                                message.file.uploadProgress = null;
                            }

                            adapter.refreshMessage(message);
                        }
                    }
                } else if (response == ActivityMessageResendCancelDialog.RESPONSE_CANCEL) {
                    ModelMessage message = Statics.gson.fromJson(extras.getString("message"), ModelMessage.class);
                    List<PendingMessage> pendingMessages = PendingMessage.find(PendingMessage.class,
                            "id = ?", new String[] { Long.toString(message.pendingId) }, null, null, "1");
                    if (pendingMessages.size() > 0) {
                        PendingMessage pendingMessage = pendingMessages.get(0);
                        // The local record is deleted first, so the services will not retry it.
                        pendingMessage.delete();

                        // Only messages with a server id have an attachment on the server to mark
                        // STATUS_CANCELLED. The result of that call is ignored.
                        if (message.id > 0) {
                            ShymapClient.getApiService().cancelMessageAttachment(message.id,
                                    ModelMessagefile.STATUS_CANCELLED,
                                    new ShymapCallback<ModelMessage>() {
                                        @Override
                                        public void onSuccess(ModelMessage obj, Response response) {

                                        }

                                        @Override
                                        public void onFailure(ShymapError error) {

                                        }
                                    });
                        }

                        // Update UI
                        message = adapter.getMessage(message);
                        if (message != null) {
                            // A message that never reached the server is removed from the list.
                            // One that did stays, with its file status set to STATUS_CANCELLED and its pending
                            // state cleared.
                            if (message.id == 0) {
                                adapter.removeMessage(message);
                                adapter.notifyDataSetChanged();
                            } else {
                                message.pendingId = null;
                                message.pendingFailCount = 0;
                                message.file.messagefiles_status = ModelMessagefile.STATUS_CANCELLED;
                                adapter.refreshMessage(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The short overloads fill the missing arguments with null, so only videos pass a thumbnail
     * and only voice notes and captures pass a name.
     */
    private void sendAttachment(int filetype) {
        sendAttachment(filetype, null);
    }

    private void sendAttachment(int filetype, String filename) {
        sendAttachment(filetype, filename, null);
    }

    private void sendAttachment(int filetype, String filename, Double duration) {
        sendAttachment(filetype, filename, duration, null);
    }

    /**
     * Builds a TYPE_ATTACHMENT message that holds the local file path, MIME type, optional
     * thumbnail path, name and duration, then queues it. The upload services work from these
     * stored paths.
     */
    private void sendAttachment(int filetype, String filename, Double duration, File thumbnailFile) {
        String mimeType = null;
        // Voice notes (TYPE_VOICENOTE) always use audio/3gpp, because the recorder writes AMR_NB into
        // a 3GP file. Other files get a type guessed from the extension, or
        // application/octet-stream when it is unknown.
        if (filetype == ModelMessagefile.TYPE_VOICENOTE) {
            mimeType = "audio/3gpp";
        } else {
            mimeType = getMimeType(attachedFile.getAbsolutePath());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }
        Log.d(TAG, "sendAttachment " + filetype + " " + mimeType);
        TypedFile file = new TypedFile(mimeType, attachedFile);
        TypedFile thumbnail = null;
        if (thumbnailFile != null) {
            thumbnail = new TypedFile("image/jpeg", thumbnailFile);
        }

        // Only paths and metadata go into the message, which queuePendingMessage serialises as
        // JSON.
        ModelMessage message = new ModelMessage();
        message.messages_type = ModelMessage.TYPE_ATTACHMENT;
        message.file = new ModelMessagefile();
        message.file.messagefiles_type = filetype;
        message.file.mimeType = mimeType;
        message.file.filePath = attachedFile.getAbsolutePath();
        if (thumbnailFile != null) {
            message.file.thumbnailPath = thumbnailFile.getAbsolutePath();
        }
        message.file.messagefiles_originalname = filename;
        message.file.messagefiles_duration = duration;
        queuePendingMessage(message);
    }

    /**
     * Guesses the MIME type from the file extension of the path. For example,
     * "/cache/shymap_temp.jpg" gives "jpg" and then "image/jpeg". It returns null when no type is
     * known, and sendAttachment then uses application/octet-stream.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Draws the header area of user chats: an add-contact and block bar for strangers or blocked
     * users, or otherwise a location-share strip with a small static map and a sliding drawer
     * holding a larger map. Group chats hide it. Its state comes from otheruser's isfriend,
     * friendRequestStatus, isblocked and locationshare fields, plus a saved hide preference.
     */
    private class HeaderTopHelper {

        /**
         * Preference key for whether the user collapsed the share strip. It is stored in the
         * package-named preferences, so it applies to every chat.
         */
        private static final String PREFERENCES_HIDEHEADERTOP = "hide_header_top";

        View containerHeaderTop;

        View containerAddContact;
        View buttonAddContact;
        View buttonBlock;
        TextView textBlock;

        View containerLocationShare;

        View rootShareInfo;
        View containerShareInfo;
        View containerSmallMap;
        ImageView iconShareMap;
        ImageView imageSharePoint;
        TextView textPointNumber;
        TextView textShareInfo;
        TextView textSharePlace;
        ImageView buttonShareSwitch;
        CustomSlidingDrawer slidingDrawer;
        View shareProgressBar;
        /**
         * Holds the drawer's map views, which ViewSendLocationMapHelper fills from
         * sendLocationData.
         */
        ViewSendLocationMapHelper.Holder holderSendLocation;
        /**
         * Filled by getSharedLocation; null until the first successful load. updateTextAddress and
         * updateSendLocationMap check for that.
         */
        SendLocationData sendLocationData;

        View buttonHideHeaderTop;
        ImageView imageHideHeaderTop;

        /**
         * Kept so updateSmallMap can remove the previous listener before adding a new one, so
         * listeners do not pile up across reloads.
         */
        View.OnLayoutChangeListener smallMapLayoutChangeListener;
        boolean isHeaderTopHidden = false;

        /**
         * View lookups and the holder setup come first, then the saved hide flag, then the
         * listeners. The final updateView draws the header from the current user state.
         */
        public void init() {
            containerHeaderTop = findViewById(R.id.containerHeaderTop);

            containerAddContact = findViewById(R.id.containerAddContact);
            containerLocationShare = findViewById(R.id.containerLocationShare);

            buttonAddContact = findViewById(R.id.buttonAddContact);
            buttonBlock = findViewById(R.id.buttonBlock);
            textBlock = (TextView) findViewById(R.id.textBlock);

            rootShareInfo = findViewById(R.id.rootShareInfo);
            containerShareInfo = findViewById(R.id.containerShareInfo);
            containerSmallMap = findViewById(R.id.containerSmallMap);
            iconShareMap = (ImageView) findViewById(R.id.iconShareMap);
            imageSharePoint = (ImageView) findViewById(R.id.imageSharePoint);
            textPointNumber = (TextView) findViewById(R.id.textPointNumber);
            textShareInfo = (TextView) findViewById(R.id.textShareInfo);
            textSharePlace = (TextView) findViewById(R.id.textSharePlace);
            buttonShareSwitch = (ImageView) findViewById(R.id.buttonShareSwitch);
            slidingDrawer = (CustomSlidingDrawer) findViewById(R.id.slidingDrawer);
            shareProgressBar = findViewById(R.id.shareProgressBar);

            holderSendLocation = new ViewSendLocationMapHelper.Holder();

            buttonHideHeaderTop = findViewById(R.id.buttonHideHeaderTop);
            imageHideHeaderTop = (ImageView) findViewById(R.id.imageHideHeaderTop);

            ViewSendLocationMapHelper.assignViewHolder(ActivityChatFriend.this, containerLocationShare, holderSendLocation);

            // The history point marker stays hidden until a shared location with a recorded
            // movement is loaded.
            imageSharePoint.setVisibility(View.GONE);
            textPointNumber.setVisibility(View.GONE);

            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            isHeaderTopHidden = prefs.getBoolean(PREFERENCES_HIDEHEADERTOP, false);

            buttonAddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAddContact();
                }
            });

            buttonBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickBlock();
                }
            });

            buttonShareSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickShareSwitch();
                }
            });

            // Opening the drawer draws the larger map if data is already loaded, and darkens the
            // strip's background. Closing clears the background.
            slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    onSlidingDrawerOpened();
                    containerLocationShare.setBackgroundResource(R.color.dark_gray_45);
                }
            });
            slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    containerLocationShare.setBackgroundResource(0);
                }
            });

            buttonHideHeaderTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped and written with commit, so the new value is saved
                    // before the redraw.
                    isHeaderTopHidden = !isHeaderTopHidden;
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    prefs.edit().putBoolean(PREFERENCES_HIDEHEADERTOP, isHeaderTopHidden).commit();
                    updateView();
                }
            });

            updateView();
        }

        /**
         * Only a group chat hides the whole header. A user chat shows either the contact bar or
         * the share strip, and the strip's look depends on whether sharing is approved.
         */
        public void updateView() {
            if (mode == MODE_GROUP) {
                containerHeaderTop.setVisibility(View.GONE);
                buttonHideHeaderTop.setVisibility(View.GONE);
            } else if (mode == MODE_USER) {
                containerHeaderTop.setVisibility(View.VISIBLE);
                // The hide button starts hidden and is shown again only in the share-strip branch
                // below.
                buttonHideHeaderTop.setVisibility(View.GONE);
                // The contact bar shows for users who are not friends and have no
                // FRIEND_REQUEST_PENDING, and for any blocked user, even a friend.
                if ((!otheruser.isfriend && otheruser.friendRequestStatus != ModelUser.FRIEND_REQUEST_PENDING) || otheruser.isblocked) {
                    containerAddContact.setVisibility(View.VISIBLE);
                    containerLocationShare.setVisibility(View.GONE);
                    if (!otheruser.isblocked) {
                        textBlock.setText("Block");
                    } else {
                        textBlock.setText("Unblock");
                    }
                } else {
                    containerAddContact.setVisibility(View.GONE);

                    containerLocationShare.setVisibility(View.VISIBLE);

                    // Hiding collapses only the share strip and closes the drawer. The arrow image
                    // tells which way the button will toggle.
                    if (isHeaderTopHidden) {
                        containerLocationShare.setVisibility(View.GONE);
                        imageHideHeaderTop.setImageResource(R.drawable.ic_arrow_up_white);
                        slidingDrawer.close();
                    } else {
                        containerLocationShare.setVisibility(View.VISIBLE);
                        imageHideHeaderTop.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                    buttonHideHeaderTop.setVisibility(View.VISIBLE);
                    // The place line stays hidden until updateTextAddress has something to show.
                    textSharePlace.setVisibility(View.GONE);

                    // Only LOCATION_SHARE_APPROVED unlocks the drawer and shows the small map. Every other
                    // state closes and locks it.
                    if (otheruser.locationshare == ModelUser.LOCATION_SHARE_APPROVED) {
                        slidingDrawer.unlock();

                        containerSmallMap.setVisibility(View.VISIBLE);
                        
                        rootShareInfo.setBackgroundResource(R.drawable.shape_rectangle_full_rounded_black);

                        containerShareInfo.setBackgroundResource(R.drawable.shape_rectangle_full_rounded_black);

                        // With sharing on, the info box loses its left margin and gets a minimum
                        // height of 50 dp. The root gets 5 dp margins on every side.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerShareInfo.getLayoutParams();
                        UtilView.setLayoutMarginsDp(layoutParams, 0, 0, 0, 0);
                        containerShareInfo.setMinimumHeight(UtilView.dp2px(50));
                        containerShareInfo.setLayoutParams(layoutParams);

                        layoutParams = (LinearLayout.LayoutParams) rootShareInfo.getLayoutParams();
                        int px = UtilView.dp2px(5);
                        layoutParams.setMargins(px, px, px, px);
                        rootShareInfo.setLayoutParams(layoutParams);

                        textShareInfo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        buttonShareSwitch.setImageResource(R.drawable.ic_turn_on_sharelocation);

                        // Shows the address of the last loaded position, or only the loading text
                        // when none has been loaded yet.
                        updateTextAddress();
                    } else {
                        // The drawer is closed before locking, so it cannot stay open while
                        // sharing is off.
                        slidingDrawer.close();
                        containerLocationShare.setBackgroundResource(0);
                        slidingDrawer.lock();

                        containerSmallMap.setVisibility(View.GONE);

                        textShareInfo.setTypeface(null, Typeface.NORMAL);

                        rootShareInfo.setBackgroundColor(getResources().getColor(R.color.dark_gray_45));

                        containerShareInfo.setBackgroundResource(R.drawable.shape_rectangle_full_rounded_gray);

                        // With sharing off, the info box gets a 7 dp left margin and no minimum
                        // height, and the root's margins are cleared, undoing the approved layout
                        // above.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerShareInfo.getLayoutParams();
                        UtilView.setLayoutMarginsDp(layoutParams, 7, 0, 0, 0);
                        containerShareInfo.setMinimumHeight(0);
                        containerShareInfo.setLayoutParams(layoutParams);

                        layoutParams = (LinearLayout.LayoutParams) rootShareInfo.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, 0);
                        rootShareInfo.setLayoutParams(layoutParams);

                        textShareInfo.setGravity(Gravity.CENTER);

                        // LOCATION_SHARE_NONE shows the "none" text. LOCATION_SHARE_PENDING and
                        // LOCATION_SHARE_IGNORED show the pending text, LOCATION_SHARE_REQUESTED and
                        // LOCATION_SHARE_IGNORING the requested text, and any other value keeps the
                        // previous text.
                        if (otheruser.locationshare == ModelUser.LOCATION_SHARE_NONE) {
                            containerShareInfo.setBackgroundResource(R.drawable.shape_rectangle_full_rounded_pink);
                            buttonShareSwitch.setImageResource(R.drawable.ic_turn_off_sharelocation);

                            textShareInfo.setText(R.string.shymap_location_share_info_none);
                        } else {
                            containerShareInfo.setBackgroundResource(R.drawable.shape_rectangle_full_rounded_gray);
                            buttonShareSwitch.setImageResource(R.drawable.ic_pendding_sharelocation);
                            if (otheruser.locationshare == ModelUser.LOCATION_SHARE_PENDING || otheruser.locationshare == ModelUser.LOCATION_SHARE_IGNORED) {
                                textShareInfo.setText(R.string.shymap_location_share_info_pending);
                            } else if (otheruser.locationshare == ModelUser.LOCATION_SHARE_REQUESTED || otheruser.locationshare == ModelUser.LOCATION_SHARE_IGNORING) {
                                textShareInfo.setText(R.string.shymap_location_share_info_requested);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Confirms first, then either sends a new friend request or approves an incoming one,
         * depending on friendRequestStatus. On success the server's friend state is stored and the
         * header redrawn; on failure the server's error text is shown.
         */
        private void onClickAddContact() {
            UtilDialog.showAlertYesNo(ActivityChatFriend.this, "Confirmation", "Add this user to your contact list?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {

                        // FRIEND_REQUEST_NONE sends a request and FRIEND_REQUEST_APPROVE approves one. Any other
                        // status does nothing after confirmation.
                        if (otheruser.friendRequestStatus == ModelUser.FRIEND_REQUEST_NONE) {
                            final ProgressDialog progress = UtilDialog.showProgress(ActivityChatFriend.this, "", "Please wait");
                            // The request is tagged ADDMETHOD_SUGGESTION as the way the friend was
                            // added.
                            ShymapClient.getApiService().addAsFriend(otheruser.id, ModelFriend.ADDMETHOD_SUGGESTION, new ShymapCallback<ShymapFriendStatusResponse>() {
                                @Override
                                public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
                                    progress.dismiss();
                                    otheruser.isfriend = obj.isfriend;
                                    otheruser.friendRequestStatus = obj.friendRequestStatus;
                                    // With the updated friend state the header may switch from the
                                    // contact bar to the share strip.
                                    headerTopHelper.updateView();
                                    UtilDialog.showAlert(ActivityChatFriend.this, "Success", "This user has been added to your contact list");
                                }

                                @Override
                                public void onFailure(ShymapError error) {
                                    progress.dismiss();
                                    UtilDialog.showAlert(ActivityChatFriend.this, "Error", error.message);
                                }
                            });
                        } else if (otheruser.friendRequestStatus == ModelUser.FRIEND_REQUEST_APPROVE) {
                            final ProgressDialog progress = UtilDialog.showProgress(ActivityChatFriend.this, "", "Please wait");
                            ShymapClient.getApiService().approveAsFriend(otheruser.id, new ShymapCallback<ShymapFriendStatusResponse>() {
                                @Override
                                public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
                                    progress.dismiss();
                                    otheruser.isfriend = obj.isfriend;
                                    otheruser.friendRequestStatus = obj.friendRequestStatus;
                                    headerTopHelper.updateView();
                                    UtilDialog.showAlert(ActivityChatFriend.this, "Success", "This user has been added to your contact list");
                                }

                                @Override
                                public void onFailure(ShymapError error) {
                                    progress.dismiss();
                                    UtilDialog.showAlert(ActivityChatFriend.this, "Error", error.message);
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * The blocked flag is flipped and the header redrawn before the request, so the button
         * label changes at once. On success the server's value and block count replace it and the
         * user is stored again; on failure it flips back.
         */
        private void onClickBlock() {
            if (otheruser.isblocked) {
                otheruser.isblocked = !otheruser.isblocked;
                updateView();
                ShymapClient.getApiService().postUserUnblock(otheruser.id, new ShymapCallback<ShymapUserBlockResponse>() {
                    @Override
                    public void onSuccess(ShymapUserBlockResponse obj, Response response) {
                        otheruser.isblocked = obj.isblocked;
                        // The block response also carries the account's new total block count,
                        // which is saved with the signed-in user.
                        ShymapClient.getUser().blockcount = obj.count;
                        ShymapClient.getInstance().storeUser(ActivityChatFriend.this);
                        headerTopHelper.updateView();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        otheruser.isblocked = !otheruser.isblocked;
                        updateView();
                        UtilDialog.showAlert(ActivityChatFriend.this, "Error", error.message);
                    }
                });
            } else {
                otheruser.isblocked = !otheruser.isblocked;
                updateView();
                ShymapClient.getApiService().postUserBlock(otheruser.id, new ShymapCallback<ShymapUserBlockResponse>() {
                    @Override
                    public void onSuccess(ShymapUserBlockResponse obj, Response response) {
                        otheruser.isblocked = obj.isblocked;
                        ShymapClient.getUser().blockcount = obj.count;
                        ShymapClient.getInstance().storeUser(ActivityChatFriend.this);
                        headerTopHelper.updateView();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        otheruser.isblocked = !otheruser.isblocked;
                        updateView();
                        UtilDialog.showAlert(ActivityChatFriend.this, "Error", error.message);
                    }
                });
            }
        }

        /**
         * Sharing on (LOCATION_SHARE_APPROVED) opens the turn-off dialog, and LOCATION_SHARE_NONE,
         * LOCATION_SHARE_REQUESTED or LOCATION_SHARE_IGNORING open the share dialog. For
         * LOCATION_SHARE_PENDING and LOCATION_SHARE_IGNORED the switch does nothing.
         */
        private void onClickShareSwitch() {
            if (otheruser.locationshare == ModelUser.LOCATION_SHARE_APPROVED) {
                openLocationShareOffDialog();
            } else if (otheruser.locationshare == ModelUser.LOCATION_SHARE_NONE ||
                    otheruser.locationshare == ModelUser.LOCATION_SHARE_REQUESTED ||
                    otheruser.locationshare == ModelUser.LOCATION_SHARE_IGNORING) {
                openLocationShareDialog();
            }
        }

        /**
         * Tells the server to stop location notifications about this user. The result is ignored
         * either way.
         */
        public void stopSubscribeLocation() {
            ShymapClient.getApiService().stopLocationShareNotif(otheruser.id, new ShymapCallback<Object>() {
                @Override
                public void onSuccess(Object obj, Response response) {
                    // Do nothing
                }

                @Override
                public void onFailure(ShymapError error) {
                    // Do nothing
                }
            });
        }

        /**
         * Loads the other user's last shared position, place and movement into sendLocationData.
         * It then fills the drawer holder, reloads the small map, redraws the drawer map if it is
         * open, and refreshes the address text. Failures keep the previous data.
         */
        public void getSharedLocation() {
            ShymapClient.getApiService().getUserSharedLocation(otheruser.id, new ShymapCallback<ShymapUserSharedLocationResponse>() {
                @Override
                public void onSuccess(ShymapUserSharedLocationResponse obj, Response response) {
                    shareProgressBar.setVisibility(View.GONE);

                    sendLocationData = new SendLocationData(otheruser, obj.users_latitude, obj.users_longitude,
                            obj.userplace, obj.movement, obj.last_location);
                    ViewSendLocationMapHelper.setViewContent(ActivityChatFriend.this, holderSendLocation, sendLocationData);
                    updateSmallMap();
                    updateSendLocationMap();
                    updateTextAddress();
                }

                @Override
                public void onFailure(ShymapError error) {
                    // Do nothing
                }
            });
        }

        /**
         * The static map image is sized from the view, so it is loaded after layout when the width
         * is still 0, or at once otherwise. A layout change listener reloads it whenever the
         * view's bounds change, and it replaces any earlier listener. The map uses zoom 16 with an
         * empty markers string.
         */
        private void updateSmallMap() {
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    String markers = "";
                    Statics.picasso.load(UtilMap.getGoogleStaticMapsUrl(sendLocationData.latitude, sendLocationData.longitude, 16, iconShareMap.getWidth(), iconShareMap.getHeight(), markers, true)).into(iconShareMap, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });

                    // The global layout listener removes itself after its first run, so it loads
                    // the image once per updateSmallMap call.
                    iconShareMap.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            };

            if (iconShareMap.getWidth() == 0) {

                iconShareMap.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            } else {
                onGlobalLayoutListener.onGlobalLayout();
            }

            if (smallMapLayoutChangeListener != null) {
                iconShareMap.removeOnLayoutChangeListener(smallMapLayoutChangeListener);
            }

            smallMapLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    onGlobalLayoutListener.onGlobalLayout();
                }
            };
            iconShareMap.addOnLayoutChangeListener(smallMapLayoutChangeListener);

            // The history marker and number show only when the movement has a newest record;
            // otherwise both are hidden.
            if (sendLocationData.movement != null && sendLocationData.movement.newest_record != null) {
                HistoryPointHelper.setHistoryPoint(imageSharePoint, textPointNumber,
                        sendLocationData.movement.newest_record);
                imageSharePoint.setVisibility(View.VISIBLE);
                textPointNumber.setVisibility(View.VISIBLE);
            } else {
                imageSharePoint.setVisibility(View.GONE);
                textPointNumber.setVisibility(View.GONE);
            }
        }

        /**
         * Starts with an italic loading text, then fills in the address when
         * FetchAddressIntentService answers. A failed lookup shows its message in italics. The
         * place line is built as HTML from the place name and the newest record's time range.
         */
        private void updateTextAddress() {
            textShareInfo.setText(R.string.shymap_loading_address);
            textShareInfo.setTypeface(null, Typeface.ITALIC);
            textSharePlace.setVisibility(View.GONE);

            if (sendLocationData != null) {
                getLocationAddress(sendLocationData.latitude, sendLocationData.longitude, new FetchAddressIntentService.LocationAddressCallback() {
                    @Override
                    public void OnReceiveLocationAddress(boolean status, String message) {
                        textShareInfo.setText(message);
                        if (status) {
                            textShareInfo.setTypeface(null, Typeface.NORMAL);
                        } else {
                            textShareInfo.setTypeface(null, Typeface.ITALIC);
                        }
                    }
                });

                String str = "";
                if (sendLocationData.userplace != null) {
                    // For example, place "Cafe" with a record from today gives "at Cafe <small>(
                    // time range )</small>". A record from another day is prefixed with
                    // "-date-<br>", putting the date on its own line.
                    str += "at " + sendLocationData.userplace.name + " ";
                }
                if (sendLocationData.movement != null && sendLocationData.movement.newest_record != null) {
                    ModelRecordedlocation record = sendLocationData.movement.newest_record;
                    if (!UtilDate.isTodayDate(record.local_date)) {
                        str = "-" + UtilDate.formatDateHistory(record.local_date) + "-<br>" + str;
                    }
                    str += "<small>( " + record.getTimeRange() + " )</small>";
                }
                if (str.length() > 0) {
                    textSharePlace.setText(Html.fromHtml(str));
                    textSharePlace.setVisibility(View.VISIBLE);
                } else {
                    textSharePlace.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The larger map is drawn only when the drawer is open and data exists. Otherwise it waits
         * for onSlidingDrawerOpened.
         */
        private void updateSendLocationMap() {
            if (slidingDrawer.isOpened() && sendLocationData != null) {
                shareProgressBar.setVisibility(View.GONE);
                ViewSendLocationMapHelper.setViewContent(ActivityChatFriend.this, holderSendLocation, sendLocationData, true);
            }
        }

        private void onSlidingDrawerOpened() {
            updateSendLocationMap();
        }

    }

    /**
     * Drives the record footer that replaces the chat footer. States run from START to RECORDING
     * to FINISH, and then between FINISH and PLAYING, all through one button. Every recording goes
     * to the same cache file shymap_temp.3gp, so each new one overwrites the last.
     */
    private class VoiceRecorder {

        private View startRecordButton;
        private View cancelRecordButton;
        private View sendRecordButton;

        /**
         * The current state decides what the shared start button does next and whether send is
         * allowed.
         */
        private static final int STATE_START = 0;
        private static final int STATE_RECORDING = 1;
        private static final int STATE_FINISH = 2;
        private static final int STATE_PLAYING = 3;

        private int state = STATE_START;

        private View containerRecordStart;

        private View containerRecordFinish;
        private TextView timeEndRecord;
        private TextView timeEndRecord2;
        private TextView textRecord;

        private MediaRecorder mRecorder;
        private MediaPlayer mPlayer;
        private File mFile;
        private String mFileName;
        private double fileDuration;

        private OnVoiceSendListener listener;

        /**
         * Also assigns the activity's layoutFooter and layoutFooterRecord fields, which open and
         * close swap between. The record footer starts hidden in STATE_START.
         */
        public void init(OnVoiceSendListener l) {
            listener = l;
            mFile = new File(UtilFile.getExternalOrInternalCacheDir(ActivityChatFriend.this), "shymap_temp.3gp");
            mFileName = mFile.getAbsolutePath();

            // Refers to views in activity_user_chat.xml
            layoutFooterRecord = (ViewGroup) findViewById(R.id.footerRecord);
            layoutFooter = (ViewGroup) findViewById(R.id.footerChatFriend);
            containerRecordStart = findViewById(R.id.containerRecordStart);
            containerRecordFinish = findViewById(R.id.containerRecordFinish);
            startRecordButton = findViewById(R.id.startRecord);
            cancelRecordButton = findViewById(R.id.cancelFromRecord);
            sendRecordButton = findViewById(R.id.sendRecord);
            timeEndRecord = (TextView) findViewById(R.id.timeEndRecord);
            timeEndRecord2 = (TextView) findViewById(R.id.timeEndRecord2);
            textRecord = (TextView) findViewById(R.id.textRecord);

            layoutFooterRecord.setVisibility(View.GONE);

            setState(STATE_START);

            startRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One button moves forward through the states: start recording, stop
                    // recording, play, stop playing. Stopping playback returns to FINISH, so the
                    // recording can be replayed.
                    if (state == STATE_START) {
                        setState(STATE_RECORDING);
                        startRecording();
                    } else if (state == STATE_RECORDING) {
                        setState(STATE_FINISH);
                        stopRecording();
                    } else if (state == STATE_FINISH) {
                        startPlaying();
                    } else if (state == STATE_PLAYING) {
                        stopPlaying();
                    }
                }
            });

            sendRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Send only works once a recording exists, in FINISH or PLAYING. close stops
                    // any playback before the file and duration go to the listener.
                    if ((state == STATE_FINISH) || (state == STATE_PLAYING)) {
                        close();
                        listener.onSend(mFile, fileDuration);
                    }
                }
            });

            cancelRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the footer and stops any recording or playback, without
                    // sending.
                    close();
                }
            });
        }

        /**
         * START and RECORDING reset the timer label to zero. FINISH copies the elapsed time into
         * the second label shown in the finish container.
         */
        private void setState(int s) {
            state = s;
            if (state == STATE_START) {
                containerRecordStart.setVisibility(View.VISIBLE);
                containerRecordFinish.setVisibility(View.GONE);
                textRecord.setText("record");
                timeEndRecord.setText(UtilText.formatHourMinuteSecond(0));
            } else if (state == STATE_RECORDING) {
                containerRecordStart.setVisibility(View.VISIBLE);
                containerRecordFinish.setVisibility(View.GONE);
                textRecord.setText("stop");
                timeEndRecord.setText(UtilText.formatHourMinuteSecond(0));
            } else if (state == STATE_FINISH) {
                containerRecordStart.setVisibility(View.GONE);
                containerRecordFinish.setVisibility(View.VISIBLE);
                timeEndRecord2.setText(timeEndRecord.getText());
            } else if (state == STATE_PLAYING) {
            }
        }

        public void destroy() {
        }

        /**
         * Each opening starts over in STATE_START, so an earlier finished recording cannot be sent
         * again from here.
         */
        public void open() {
            layoutFooterRecord.setVisibility(View.VISIBLE);
            layoutFooter.setVisibility(View.GONE);
            setState(STATE_START);
        }

        /**
         * Stops whatever is active, using the non-null recorder or player as the sign that it is
         * running.
         */
        public void close() {
            layoutFooter.setVisibility(View.VISIBLE);
            layoutFooterRecord.setVisibility(View.GONE);
            if (mRecorder != null) {
                stopRecording();
            }

            if (mPlayer != null) {
                stopPlaying();
            }
        }

        /**
         * AMR_NB in a THREE_GPP container has to match the audio/3gpp type used by sendAttachment
         * for TYPE_VOICENOTE.
         */
        private void startRecording() {
            // The duration is reset so that it is 0 until stopRecording measures the new file.
            fileDuration = 0;

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // If prepare fails, an alert is shown and no timer starts. The state has already been
            // set to RECORDING by the button.
            try {
                mRecorder.prepare();
                mRecorder.start();
                // The timer starts one second after recording begins and counts whole seconds.
                recordTime = 0;
                recordTimeHandler.removeCallbacks(recordTimeTask);
                recordTimeHandler.postDelayed(recordTimeTask, 1000);
            } catch (IOException e) {
                UtilDialog.showAlert(ActivityChatFriend.this, "Error", "Canot record sound: " + e.getMessage());
            }
        }

        /**
         * The timer stops first. After the recorder is released, the file is opened with
         * MediaPlayer to read its real length; for example, 4200 ms gives 4.2 seconds. If the file
         * cannot be read, the duration stays 0.
         */
        private void stopRecording() {
            recordTimeHandler.removeCallbacks(recordTimeTask);
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped at once, or never started: there is no voice note to send.
                setState(STATE_START);
            }
            mRecorder.release();
            // Nulling the field marks recording as over, so close does not stop it twice.
            mRecorder = null;

            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(mFileName);
                mp.prepare();
                fileDuration = mp.getDuration() / 1000.0;
            } catch (IOException e) {
                e.printStackTrace();
            }
            mp.release();
        }

        /**
         * Counts seconds from the timer ticks, not from the recorder, so the label is approximate.
         */
        private int recordTime = 0;
        Runnable recordTimeTask = new Runnable() {
            @Override
            public void run() {
                ++recordTime;
                timeEndRecord.setText(UtilText.formatHourMinuteSecond(recordTime));
                // Reposts itself every 1000 ms until stopRecording removes it.
                recordTimeHandler.postDelayed(recordTimeTask, 1000);
            }
        };
        private Handler recordTimeHandler = new Handler();

        /**
         * Runs every 250 ms while playback is active, and stopPlaying removes it.
         */
        Runnable playTimeTask = new Runnable() {
            @Override
            public void run() {
                updatePlayTimeDisplay();
                playTimeHandler.postDelayed(playTimeTask, 250);
            }
        };
        private Handler playTimeHandler = new Handler();

        private void updatePlayTimeDisplay() {
            if (mPlayer != null) {
                mPlayer.getCurrentPosition();
            }
        }

        /**
         * Enters PLAYING before preparing, then plays the recorded file. The timer label is set to
         * the total length in seconds. Playback ending by itself calls stopPlaying, which returns
         * to FINISH.
         */
        private void startPlaying() {
            setState(STATE_PLAYING);
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mFileName);
                mPlayer.prepare();
                mPlayer.start();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        updatePlayTimeDisplay();
                        stopPlaying();
                    }
                });

                timeEndRecord.setText(UtilText.formatHourMinuteSecond(mPlayer.getDuration() / 1000.0));
                playTimeHandler.removeCallbacks(playTimeTask);
                playTimeHandler.postDelayed(playTimeTask, 250);
            } catch (IOException e) {
                UtilDialog.showAlert(ActivityChatFriend.this, "Error", "Cannot play sound: " + e.getMessage());
            }
        }

        /**
         * Returns to FINISH whether or not a player exists. The player is released and nulled so
         * close will not stop it again.
         */
        private void stopPlaying() {
            setState(STATE_FINISH);
            if (mPlayer != null) {
                playTimeHandler.removeCallbacks(playTimeTask);
                mPlayer.release();
                mPlayer = null;
            }
        }

    }

}
