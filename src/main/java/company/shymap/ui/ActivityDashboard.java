package company.shymap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelUser;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapUserCounterResponse;
import company.shymap.ui.dashboard.ActivityDashboardTabChat;
import company.shymap.ui.dashboard.ActivityDashboardTabContact;
import company.shymap.ui.dashboard.ActivityDashboardTabHistory;
import company.shymap.ui.dashboard.ActivityDashboardTabNews;
import company.shymap.ui.dashboard.ActivityDashboardTabSetting;
import company.shymap.ui.dashboard.ActivityDashboardTabShop;
import company.shymap.ui.dashboard.ActivityDashboardTabWhomove;
import company.shymap.utils.GCMHelper;
import company.shymap.utils.UtilBadgeCount;
import company.shymap.utils.UtilText;

import retrofit.client.Response;

/**
 * Home screen: a row of seven tabs over one container. A tab's fragment is added the first time it
 * is shown and afterwards only hidden and shown again. Extras: "tab_pos" (TAB_*), "chat.user" or
 * "chat.group" with "chat.lastmessage" (JSON, handed once to the chat tab), and
 * "userplacetrackingNotif" (push payload JSON; selects its sender on the who-move tab).
 */
public class ActivityDashboard extends BaseFragmentActivity {
    private static final String TAG = "ActivityDashboard";

    public static final String WHOMOVE_CHANGE_ACTION = "company.shymap.ActivityDashboard::onWhomoveChange";

    public static final int TAB_CHAT = 0;
    public static final int TAB_CONTACT = 1;
    public static final int TAB_WHOMOVE = 2;
    public static final int TAB_SHOP = 3;
    public static final int TAB_NEWS = 4;
    public static final int TAB_HISTORY = 5;
    public static final int TAB_SETTING = 6;
    /**
     * Fragment tags, also the names customActionbar takes: "tab1" is TAB_CHAT ... "tab7" TAB_SETTING.
     */
    private static final String[] TAB_TAGS = {"tab1", "tab2", "tab3", "tab4", "tab5", "tab6", "tab7"};
    private static final int[] TAB_BUTTON_IDS = {R.id.tabChat, R.id.tabContact, R.id.tabWhomove, R.id.tabShop,
            R.id.tabNews, R.id.tabHistory, R.id.tabSetting};

    private int currentTab = -1;
    private TextView textUnreadChat;
    private TextView textUnreadContact;
    private TextView textUnreadNews;
    private TextView textUnreadSetting;
    private View buttonBarShopAll;
    private View buttonBarShopFavorite;

    private ShymapUserCounterResponse userCounter;
    private ActivityDashboardTabChat.LastmessageData lastmessageParam;
    private Long whomoveSelectUserId;
    private ModelUser whomoveUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        textUnreadChat = (TextView) findViewById(R.id.textUnreadChat);
        textUnreadContact = (TextView) findViewById(R.id.textUnreadContact);
        textUnreadNews = (TextView) findViewById(R.id.textUnreadNews);
        textUnreadSetting = (TextView) findViewById(R.id.textUnreadSetting);
        for (int i = 0; i < TAB_BUTTON_IDS.length; i++) {
            final int pos = i;
            findViewById(TAB_BUTTON_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(pos);
                }
            });
        }

        findViewById(R.id.buttonBarAddFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityDashboard.this, ActivityAddFriends.class));
            }
        });
        buttonBarShopAll = findViewById(R.id.buttonBarShopAll);
        buttonBarShopFavorite = findViewById(R.id.buttonBarShopFavorite);
        buttonBarShopAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShopFilter(ActivityDashboardTabShop.FILTER_ALL);
            }
        });
        buttonBarShopFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShopFilter(ActivityDashboardTabShop.FILTER_FAVORITE);
            }
        });
        markShopFilter(ActivityDashboardTabShop.FILTER_ALL);

        userCounter = DiskCacheManager.getFromJson("api.usercounter", ShymapUserCounterResponse.class);
        if (userCounter == null) {
            userCounter = new ShymapUserCounterResponse();
        }
        showUnread();

        if (savedInstanceState != null) {
            selectTab(savedInstanceState.getInt("tab_pos", TAB_CHAT));
        } else {
            handleIntent(getIntent());
        }

        registerPushNotif();
        loadRecentLocation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab_pos", currentTab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotifReceiver, new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotifReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateIconUnread();
    }

    /**
     * Results of requests a fragment started come back to it through super. Requests a tab started
     * on this activity (REQUEST_CODE_DETECT_BACK_BUTTON from UtilActivityDispatcher and the dialog
     * helpers) go to the shown tab, which started them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0 && currentTab >= 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[currentTab]);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void handleIntent(Intent intent) {
        int tab = currentTab < 0 ? TAB_CHAT : currentTab;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            tab = extras.getInt("tab_pos", tab);

            if (extras.containsKey("chat.lastmessage")) {
                ActivityDashboardTabChat.LastmessageData data = new ActivityDashboardTabChat.LastmessageData();
                data.message = Statics.gson.fromJson(extras.getString("chat.lastmessage"), ModelMessage.class);
                if (extras.containsKey("chat.user")) {
                    data.user = Statics.gson.fromJson(extras.getString("chat.user"), ModelUser.class);
                }
                if (extras.containsKey("chat.group")) {
                    data.group = Statics.gson.fromJson(extras.getString("chat.group"), ModelGroup.class);
                }
                lastmessageParam = data;
            }

            if (extras.containsKey("userplacetrackingNotif")) {
                PushNotifPayload notif = Statics.gson.fromJson(extras.getString("userplacetrackingNotif"), PushNotifPayload.class);
                if (notif instanceof PushNotifPayload.UserplacetrackingNotif) {
                    PushNotifPayload.SenderData sender = ((PushNotifPayload.UserplacetrackingNotif) notif).data.sender;
                    ModelUser user = new ModelUser();
                    user.id = sender.id;
                    user.users_oauth_name = sender.name;
                    user.users_oauth_photo = sender.photo;
                    whomoveSelectUserId = user.id;
                    setWhomoveUser(user);
                    tab = TAB_WHOMOVE;
                }
            }
        }
        selectTab(tab);
    }

    private void selectTab(int pos) {
        if (pos < 0 || pos >= TAB_TAGS.length) {
            pos = TAB_CHAT;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == pos) {
                if (fragment == null) {
                    ft.add(R.id.containerTab, createTab(i), TAB_TAGS[i]);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
            View button = findViewById(TAB_BUTTON_IDS[i]);
            button.setSelected(i == pos);
            button.setBackgroundColor(i == pos ? 0xFFDDDDDD : 0x00000000);
        }
        ft.commit();
        currentTab = pos;
        findViewById(R.id.barContact).setVisibility(pos == TAB_CONTACT ? View.VISIBLE : View.GONE);
        findViewById(R.id.barShop).setVisibility(pos == TAB_SHOP ? View.VISIBLE : View.GONE);
    }

    /**
     * The shop tab's bar: shows all nearby shops or only the favourites in the shop tab, unless
     * that filter is the one shown.
     */
    private void setShopFilter(int filter) {
        Fragment shop = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[TAB_SHOP]);
        if (shop != null && !(filter == ActivityDashboardTabShop.FILTER_ALL ? buttonBarShopAll : buttonBarShopFavorite).isSelected()) {
            ((ActivityDashboardTabShop) shop).setShopFilter(filter);
            markShopFilter(filter);
        }
    }

    private void markShopFilter(int filter) {
        boolean all = filter == ActivityDashboardTabShop.FILTER_ALL;
        buttonBarShopAll.setSelected(all);
        buttonBarShopFavorite.setSelected(!all);
        (all ? buttonBarShopAll : buttonBarShopFavorite).setBackgroundResource(R.drawable.ic_button_selected);
        (all ? buttonBarShopFavorite : buttonBarShopAll).setBackgroundColor(getResources().getColor(R.color.font_gray));
    }

    private Fragment createTab(int pos) {
        switch (pos) {
            case TAB_CONTACT: {
                Fragment fragment = new ActivityDashboardTabContact();
                Bundle args = new Bundle();
                args.putInt(ActivityDashboardTabContact.KEY_MODE, ActivityDashboardTabContact.MODE_TAB);
                fragment.setArguments(args);
                return fragment;
            }
            case TAB_WHOMOVE:
                return new ActivityDashboardTabWhomove();
            case TAB_SHOP: {
                Fragment fragment = new ActivityDashboardTabShop();
                Bundle args = new Bundle();
                args.putInt(ActivityDashboardTabShop.KEY_MODE, ActivityDashboardTabShop.MODE_TAB);
                fragment.setArguments(args);
                return fragment;
            }
            case TAB_NEWS:
                return new ActivityDashboardTabNews();
            case TAB_HISTORY:
                return new ActivityDashboardTabHistory();
            case TAB_SETTING:
                return new ActivityDashboardTabSetting();
            default:
                return new ActivityDashboardTabChat();
        }
    }

    /**
     * Shows the tab with the given tag ("tab1" ... "tab7") under its own bar: "Add friends" on the
     * contacts ("tab2", which the who-move add-friend button opens), "All" and "Favourites" on the
     * shops, none on the others.
     */
    public void customActionbar(String tag) {
        for (int i = 0; i < TAB_TAGS.length; i++) {
            if (TAB_TAGS[i].equals(tag)) {
                selectTab(i);
                break;
            }
        }
    }

    /**
     * The last message of the chat just left, or null; cleared once read.
     */
    public ActivityDashboardTabChat.LastmessageData popLastmessageParam() {
        ActivityDashboardTabChat.LastmessageData data = lastmessageParam;
        lastmessageParam = null;
        return data;
    }

    public ShymapUserCounterResponse getUserCounter() {
        return userCounter;
    }

    public void decreaseChatUnreadCount(int count) {
        userCounter.message_new = Math.max(0, userCounter.message_new - count);
        storeUserCounter();
        UtilBadgeCount.updateBadgeCount(this, userCounter.message_new);
    }

    public void hideNewsUnreadIcon() {
        userCounter.friendactivity_hasread = true;
        storeUserCounter();
    }

    public void hideContactUnreadIcon() {
        userCounter.friendrequest_hasread = true;
        userCounter.groupinvite_hasread = true;
        storeUserCounter();
    }

    /**
     * Reloads the counters from the server, then redraws the unread marks.
     */
    public void updateIconUnread() {
        ShymapClient.getApiService().getUserCounter(new ShymapCallback<ShymapUserCounterResponse>() {
            @Override
            public void onSuccess(ShymapUserCounterResponse obj, Response response) {
                if (obj != null) {
                    userCounter = obj;
                    DiskCacheManager.remove("api.usercounter_changed");
                    storeUserCounter();
                }
            }

            @Override
            public void onFailure(ShymapError error) {
                Log.e(TAG, "usercounter error: " + error.message);
            }
        });
    }

    private void storeUserCounter() {
        DiskCacheManager.putAsJson("api.usercounter", userCounter);
        showUnread();
    }

    private void showUnread() {
        showBadge(textUnreadChat, userCounter.message_new);
        textUnreadContact.setVisibility(!userCounter.friendrequest_hasread || !userCounter.groupinvite_hasread ? View.VISIBLE : View.GONE);
        textUnreadNews.setVisibility(!userCounter.friendactivity_hasread ? View.VISIBLE : View.GONE);
        showBadge(textUnreadSetting, userCounter.notiflikecomment_new);

        Fragment setting = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[TAB_SETTING]);
        if (setting != null && setting.getView() != null) {
            ((ActivityDashboardTabSetting) setting).updateTextUnread();
        }
    }

    private void showBadge(TextView badge, int count) {
        if (count > 0) {
            badge.setText(UtilText.formatReadercount(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public Long getWhomoveSelectUserId() {
        return whomoveSelectUserId;
    }

    public void removeWhomoveSelectUserId() {
        whomoveSelectUserId = null;
    }

    /**
     * The friend who moved last, or null.
     */
    public ModelUser getWhomoveUser() {
        return whomoveUser;
    }

    private void setWhomoveUser(ModelUser user) {
        whomoveUser = user;
        Intent intent = new Intent(WHOMOVE_CHANGE_ACTION);
        intent.putExtra("user", Statics.gson.toJson(user));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void loadRecentLocation() {
        ShymapClient.getApiService().getSharedRecentLocation(new ShymapCallback<ModelUser>() {
            @Override
            public void onSuccess(ModelUser user, Response response) {
                if (user != null) {
                    setWhomoveUser(user);
                }
            }

            @Override
            public void onFailure(ShymapError error) {
                Log.e(TAG, "recent location error: " + error.message);
            }
        });
    }

    private void registerPushNotif() {
        if (!Statics.gcm.checkPlayServices(this)) {
            return;
        }
        Statics.gcm.register(this, new GCMHelper.Listener() {
            @Override
            public void OnSuccessRegistrationId(String regId) {
                ShymapClient.getApiService().registerPushNotif(regId, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object obj, Response response) {
                        Log.d(TAG, "registerPushNotif success");
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        Log.e(TAG, "registerPushNotif error: " + error.message);
                    }
                });
            }

            @Override
            public void OnFailRegistrationId(String error) {
                Log.e(TAG, "GCM register error: " + error);
            }
        });
    }

    /**
     * Type 12 (a friend moved) reloads the who-move user; location fixes (2) change no counter;
     * every other push reloads the counters.
     */
    private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushNotifPayload notif = Statics.gson.fromJson(intent.getStringExtra("payload"), PushNotifPayload.class);
            if (notif == null || notif.type == PushNotifPayload.TYPE_LOCATION) {
                return;
            }
            if (notif.type == PushNotifPayload.TYPE_RECENTLOCATION) {
                loadRecentLocation();
            } else {
                updateIconUnread();
            }
        }
    };
}
