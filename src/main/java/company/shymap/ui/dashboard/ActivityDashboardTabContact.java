/*
 * Shows the user's contacts as an expandable list whose sections depend on the MODE argument. The
 * full tab shows invitations, friends, share and send-contacts buttons and device contacts; a
 * select mode returns the chosen friend to the caller; a suggestion mode confirms sending a link
 * to a friend or group. Each section's index in contactSectionTypes is its group position in
 * AdapterListContact, and each loader finds its section by type. onCreateView fills sections from
 * the disk cache, then onResume calls refreshList to ask the server and rewrite the cache. Push
 * and contact-sync broadcasts, received between onStart and onStop, trigger reloads.
 */
package company.shymap.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.PendingMessageNewIntentService;
import company.shymap.R;
import company.shymap.SendContactsIntentService;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListContact;
import company.shymap.model.LocalContact;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapFriendStatusResponse;
import company.shymap.service.response.ShymapLocationshareResponse;
import company.shymap.service.response.ShymapUserBlockResponse;
import company.shymap.ui.ActivityAddFriends;
import company.shymap.ui.ActivityCenterIconMessageDialog;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityGroupDetail;
import company.shymap.ui.ActivityJoinGroupDialog;
import company.shymap.ui.ActivityLocationShareDialog;
import company.shymap.ui.ActivityLocationShareOffDialog;
import company.shymap.ui.BaseFragment;
import company.shymap.utils.EndlessScrollListener;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDevice;
import company.shymap.utils.UtilDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.client.Response;

public class ActivityDashboardTabContact extends BaseFragment {
    private static final String TAG                 = ActivityDashboardTabContact.class.getSimpleName();

    /**
     * Argument key read in onCreateView; when the arguments or this key are absent the fragment
     * runs as MODE_TAB.
     */
    public static final String KEY_MODE             = "MODE";
    public static final int    MODE_TAB             = 0;
    public static final int    MODE_SELECT          = 1;
    public static final int    MODE_SUGGESTION      = 2;

    /**
     * Request codes for dialogs started with this fragment's own startActivityForResult, so their
     * results reach this fragment's onActivityResult.
     */
    private static final int   REQUEST_CODE_BLOCK_USER = 1;
  	private static final int REQUEST_CODE_LOCATION_SHARE = 2;
  	private static final int REQUEST_CODE_LOCATION_SHARE_OFF = 3;

    /**
     * Root view inflated in onCreateView; setupExpandableList looks up the list in it, so it must
     * be assigned before that call.
     */
    private View                     v;
    private View                     containerLanding;
    private RelativeLayout         containerProgressBar;
    private SwipeRefreshLayout     swipeRefreshLayout;
    private ExpandableListView     expandableListView;
    private EndlessScrollListener  endlessScrollListener;
    private AdapterListContact          adapterContact;
    private EditText               textSearch;
    private TextView               errorText;

    /**
     * The committed search query, trimmed by onSearch; an empty string means no filter, and every
     * server request and the local contact filter use it.
     */
    private String                 searchText      = "";
    private int                    mode;
    /**
     * Only set when the arguments carry a "messagelink" JSON string; used by the suggestion-mode
     * confirm dialog and the queued message.
     */
    private ModelMessagelink messagelink;
    /**
     * Section types in display order; a type's index here is its adapter group position, and
     * indexOf returns -1 when a mode does not show that section.
     */
    private List<Integer>         contactSectionTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get options
        mode = MODE_TAB;
        // Mode and messagelink must be read before setupExpandableList, because the section list
        // and adapter are built from them.
        Bundle extras = this.getArguments();
        if (extras != null) {
            if (extras.containsKey(KEY_MODE)) {
                mode = extras.getInt(KEY_MODE);
            }
            if (extras.containsKey("messagelink")) {
            	messagelink = Statics.gson.fromJson(extras.getString("messagelink"), ModelMessagelink.class);
            }
        }

        // create view
        v = inflater.inflate(R.layout.activity_contact_list_friend, container, false);

        //------------------------------------------
        // set loading status
        //------------------------------------------
        containerProgressBar = (RelativeLayout) v.findViewById(R.id.containerProgressBar);
        // The spinner stays until firstLoadItems finds cached data or the first friends request
        // finishes, whether it succeeds or fails.
        containerProgressBar.setVisibility(View.VISIBLE);

        //------------------------------------------
        // swipe
        //------------------------------------------
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        // A pull reloads every present section; the refreshing indicator is only turned off in the
        // friends request callbacks.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        //-------------------------------------
        // error
        //-------------------------------------
        errorText = (TextView) v.findViewById(R.id.errorText);
        errorText.setVisibility(View.GONE);

        //-------------------------------------
        // setup list
        //-------------------------------------
        setupExpandableList();

        //-------------------------------------
        // search text
        //-------------------------------------
        textSearch = (EditText) v.findViewById(R.id.textsearch);
        textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; other actions return false so
                // the default handling still applies.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch();
                    UtilDevice.closeSoftKeyboard(getActivity(), textSearch);
                    handled = true;
                }
                return handled;
            }
        });

        // Runs last because it clears textSearch and fills the adapter, both created above.
        firstLoadItems();

        return v;
    }

    /**
     * Builds the sections for the current mode, creates the adapter, expands every group and wires
     * child clicks and row buttons. Needs v, mode and messagelink to be set first.
     */
    private void setupExpandableList() {
        // find view
        expandableListView = (ExpandableListView) v.findViewById(R.id.expandableListView);

        //------------------------------------------------
        // create landing
        //------------------------------------------------
        containerLanding = getActivity().getLayoutInflater().inflate(R.layout.landing_friend, null);
        View buttonLandingFriend = (View) containerLanding.findViewById(R.id.buttonLandingFriend);
        buttonLandingFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityAddFriends.class);
                startActivity(intent);
            }
        });
        // The landing footer is present while setAdapter runs, so the later addFooterView in
        // getFriendsList also works on platform versions that only accept footers before an
        // adapter is set. It is removed again at the end of this method.
        expandableListView.addFooterView(containerLanding);

        //---------------------------------
        // create adapter
        //---------------------------------
        expandableListView.setGroupIndicator(getResources().getDrawable(android.R.color.transparent));

        // build groups (section types are AdapterListContact's VIEW_TYPE_ child kinds)
        contactSectionTypes   = new ArrayList<Integer>();

        // Tab mode order, for example: when sending contacts is not yet allowed, invitations are
        // group 0, friends 1, share 2, send-contacts 3 and local contacts 4. When it is allowed,
        // local contacts become group 3.
        if (mode == MODE_TAB) {
            contactSectionTypes.add(AdapterListContact.VIEW_TYPE_INVITATION);
            contactSectionTypes.add(AdapterListContact.VIEW_TYPE_FRIEND);
            contactSectionTypes.add(AdapterListContact.VIEW_TYPE_BTNSHARE);
            if (!ShymapClient.getInstance().checkAllowSendContacts(getActivity())) {
                contactSectionTypes.add(AdapterListContact.VIEW_TYPE_BTNSENDCONTACT);
            }
            contactSectionTypes.add(AdapterListContact.VIEW_TYPE_LOCALCONTACT);
            adapterContact = new AdapterListContact(getActivity(), expandableListView, contactSectionTypes, true);
        }
        else if (mode == MODE_SELECT) {
            contactSectionTypes.add(AdapterListContact.VIEW_TYPE_FRIEND);
            adapterContact = new AdapterListContact(getActivity(), expandableListView, contactSectionTypes, false);
        }
        else if (mode == MODE_SUGGESTION) {
            contactSectionTypes.add(AdapterListContact.VIEW_TYPE_FRIEND);
            adapterContact = new AdapterListContact(getActivity(), expandableListView, contactSectionTypes, true);
        }
        expandableListView.setAdapter(adapterContact);

        // expand groups on load
        for (int i=0; i<contactSectionTypes.size(); i++) {
            expandableListView.expandGroup(i);
        }

        // set onclick listener
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The branch is chosen by the child's view type, not by its group, because one
                // group can hold children of different kinds.
                int section = adapterContact.getChildType(groupPosition, childPosition);
                switch (section) {
                    case AdapterListContact.VIEW_TYPE_GROUP: {
                        final ModelGroup group = (ModelGroup) adapterContact.getChild(groupPosition, childPosition);

                        // Select mode has no branch here, so a group row does nothing in that
                        // mode.
                        if (mode == MODE_TAB) {
                            // launch group detail
                            Intent intent = new Intent(getActivity(), ActivityGroupDetail.class);
                            intent.putExtra("group", Statics.gson.toJson(group));
                            // This is started through the host activity, so the result reaches the
                            // activity's onActivityResult under this code. This fragment only sees
                            // REQUEST_CODE_DETECT_BACK_BUTTON if the activity passes the result on.
                            getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
                        }
                        else if (mode == MODE_SUGGESTION) {
                        	// Only the positive button acts. It queues the suggestion message
                        	// first, then opens the chat with the group and finishes the host
                        	// activity.
                        	UtilDialog.showShymapSuggestConfirmDialog(getActivity(), messagelink, new DialogInterface.OnClickListener() {
      							@Override
      							public void onClick(DialogInterface dialog, int which) {
      								if (which == DialogInterface.BUTTON_POSITIVE){
      									queuePendingMessagelink(messagelink, null, group);
      									
      									Intent intent = new Intent(getActivity(), ActivityChatFriend.class);
      									intent.putExtra("group", Statics.gson.toJson(group));
      									getActivity().startActivity(intent);
      									getActivity().finish();
      								}
      							}
      						});
                        }
                        break;
                    }
                    case AdapterListContact.VIEW_TYPE_FRIEND: {
                        final ModelFriend friend = (ModelFriend) adapterContact.getChild(groupPosition, childPosition);

                        if (mode == MODE_TAB) {
                            UtilActivityDispatcher.showFriendDialog(getActivity(), friend.userfriend);
                        }
                        else if (mode == MODE_SELECT) {
                            // return the selected friend
                            Intent intent = getActivity().getIntent();
                            intent.putExtra("user", Statics.gson.toJson(friend.userfriend));
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                        else if (mode == MODE_SUGGESTION) {
                        	// Same flow as the group case, but the message and chat target the
                        	// friend's user, and the group argument is null.
                        	UtilDialog.showShymapSuggestConfirmDialog(getActivity(), messagelink, new DialogInterface.OnClickListener() {
      							@Override
      							public void onClick(DialogInterface dialog, int which) {
      								if (which == DialogInterface.BUTTON_POSITIVE){
      									queuePendingMessagelink(messagelink, friend.userfriend, null);
      									
      									Intent intent = new Intent(getActivity(), ActivityChatFriend.class);
      									intent.putExtra("user", Statics.gson.toJson(friend.userfriend));
      									getActivity().startActivity(intent);
      									getActivity().finish();
      								}
      							}
      						});
                        }
                        break;
                    }
                    case AdapterListContact.VIEW_TYPE_INVITATION: {
                        if (mode == MODE_TAB) {
                        	// The invitation section mixes ModelGroup group invites and
                        	// ModelFriend friend requests, as firstLoadItems and getInvitations
                        	// fill it, so the row is dispatched by its runtime class. Other
                        	// classes are ignored.
                        	Object child = adapterContact.getChild(groupPosition, childPosition);

                            if (child instanceof ModelGroup) {
                                ModelGroup group = (ModelGroup) child;

                            	Intent intent = new Intent(getActivity(), ActivityJoinGroupDialog.class);
    	  						intent.putExtra("group", Statics.gson.toJson(group));
    	  						getActivity().startActivity(intent);
                            } else if (child instanceof ModelFriend) {
                                ModelFriend friend = (ModelFriend) child;

                                UtilActivityDispatcher.showFriendDialog(getActivity(), friend.userfriend);
                            }
                        }
                        break;
                    }
                    case AdapterListContact.VIEW_TYPE_BTNSHARE: {
                        String text = getString(R.string.shymap_share_intent_text);
                        // Opens the system chooser with a plain-text share of the app's share
                        // string; this works in any mode that shows the button.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "Share"));
                        break;
                    }
                    case AdapterListContact.VIEW_TYPE_BTNSENDCONTACT: {
                        UtilDialog.showAlertYesNo(getActivity(), "Add friends", getString(R.string.shymap_share_send_contacts), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On yes, the permission is stored so later builds of the tab
                                // leave this button out, and the contact upload service is
                                // started.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ShymapClient.getInstance().setAllowSendContacts(getActivity());

                                    // launch service
                                    Intent intent = new Intent(getActivity(), SendContactsIntentService.class);
                                    getActivity().startService(intent);

                                    // remove button
                                    contactSectionTypes.remove(Integer.valueOf(AdapterListContact.VIEW_TYPE_BTNSENDCONTACT));
                                    adapterContact.removeButtonSendcontact();
                                }
                            }
                        });
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every child click reports itself handled, including types that fall to the
                // default branch.
                return true;
            }
        });

        //---------------------------------
        // add listener
        //---------------------------------
        adapterContact.setListener(new AdapterListContact.Listener() {
            @Override
            public void onClickAcceptInvitation(final ModelGroup group) {
                final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
                ShymapClient.getApiService().groupApproveInvitation(group.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object obj, Response response) {
                        progress.dismiss();
                        UtilDialog.showAlert(getActivity(), "Success", "You have joined group " + group.name);
                        // After joining, both joined groups and invitations are reloaded;
                        // getGroupsJoined returns early when no section shows joined groups.
                        getGroupsJoined();
                        getInvitations();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progress.dismiss();
                        UtilDialog.showAlert(getActivity(), "Error", error.message);
                    }
                });
            }

            @Override
            public void onClickRejectInvitation(final ModelGroup group) {
                final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
                ShymapClient.getApiService().groupRejectInvitation(group.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object obj, Response response) {
                        progress.dismiss();
                        UtilDialog.showAlert(getActivity(), "Success", "You have ignored invitation to group " + group.name);
                        // After a rejection only the invitations section is reloaded.
                        getInvitations();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progress.dismiss();
                        UtilDialog.showAlert(getActivity(), "Error", error.message);
                    }
                });
            }

            @Override
            public void onClickApproveFriend(final ModelFriend friend) {
                // Asks first; the approve request is sent only when the positive button is
                // pressed.
                UtilDialog.showShymapAlertYesNo(getActivity(), "Do you want to add " + friend.userfriend.users_oauth_name + " as friend?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
                            ShymapClient.getApiService().approveAsFriend(friend.userfriend.id, new ShymapCallback<ShymapFriendStatusResponse>() {
                                @Override
                                public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
                                    progress.dismiss();
                                    AlertDialog alert = UtilDialog.showAlert(getActivity(), "Success", friend.userfriend.users_oauth_name + " is now your friend");
                                    // The list reloads when the success alert is dismissed, not as
                                    // soon as the request returns.
                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            refreshList();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(ShymapError error) {
                                    progress.dismiss();
                                    UtilDialog.showAlert(getActivity(), "Error", error.message);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onClickInviteContact(LocalContact contact) {
                // Opens an SMS composer for the contact's phone through an smsto URI, with the
                // same number in the "address" extra and the share text prefilled as "sms_body".
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("address", contact.phone);
                sendIntent.putExtra("sms_body", getString(R.string.shymap_share_intent_text));
                sendIntent.setData(Uri.fromParts("smsto", contact.phone, null));
                startActivity(sendIntent);
            }

            @Override
            public void onClickBlock(ModelFriend friend) {
                Intent intent = new Intent(getActivity(), ActivityCenterIconMessageDialog.class);
                intent.putExtra(ActivityCenterIconMessageDialog.CENTER_TYPE_KEY, ActivityCenterIconMessageDialog.TYPE_BLOCK_USER);
                intent.putExtra("user", Statics.gson.toJson(friend.userfriend));
                // The block dialog must return the user as a "user" extra with RESULT_OK, since
                // onActivityResult parses it before calling the block API.
                startActivityForResult(intent, REQUEST_CODE_BLOCK_USER);
            }

            @Override
            public void onClickShareSwitch(final ModelFriend friend) {
                ModelUser user = friend.userfriend;
                // LOCATION_SHARE_APPROVED opens the turn-off dialog, and NONE, REQUESTED or
                // IGNORING open the share dialog. Any other value only shows the pending notice and
                // starts no activity.
                if (user.locationshare == ModelUser.LOCATION_SHARE_APPROVED) {
                  Intent intent = new Intent(getActivity(), ActivityLocationShareOffDialog.class);
                  intent.putExtra("user", Statics.gson.toJson(user));
                  startActivityForResult(intent, REQUEST_CODE_LOCATION_SHARE_OFF);
              	}else if(user.locationshare == ModelUser.LOCATION_SHARE_NONE
              		|| user.locationshare == ModelUser.LOCATION_SHARE_REQUESTED
              		|| user.locationshare == ModelUser.LOCATION_SHARE_IGNORING){
	              	Intent intent = new Intent(getActivity(), ActivityLocationShareDialog.class);
	              	intent.putExtra("user", Statics.gson.toJson(user));
	              	startActivityForResult(intent, REQUEST_CODE_LOCATION_SHARE);
              	}else{
              		UtilDialog.showAlert(getActivity(), "", getString(R.string.shymap_location_share_info_pending));
              	}
            }
        });

        // remove cta
        expandableListView.removeFooterView(containerLanding);
    }

    /**
     * Reloads the whole list for push payload types TYPE_FRIENDREQUEST, TYPE_GROUPINVITE and
     * TYPE_LOCATIONSHARE and ignores all others. It expects
     * the intent to carry a "payload" extra.
     */
    private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String payloadStr = intent.getExtras().getString("payload");
            PushNotifPayload payload = Statics.gson.fromJson(payloadStr, PushNotifPayload.class);
            if (payload.type == PushNotifPayload.TYPE_FRIENDREQUEST
                    || payload.type == PushNotifPayload.TYPE_GROUPINVITE
                    || payload.type == PushNotifPayload.TYPE_LOCATIONSHARE) {
                refreshList();
            }
        }
    };

    /**
     * Reloads device contacts from the phone, dropping the in-memory copy, after the upload
     * service reports its unregistered contacts saved; it does nothing when the section is not
     * shown.
     */
    private BroadcastReceiver localContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("company.shymap.SendContactsIntentService::onUnregisteredSaved")) {
                if (contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_LOCALCONTACT) >= 0) {
                    getLocalContacts(true);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop on the same LocalBroadcastManager, so
        // broadcasts only reach the fragment while it is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotifReceiver, new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localContactsReceiver, new IntentFilter("company.shymap.SendContactsIntentService::onUnregisteredSaved"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotifReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localContactsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads from the server, so the cached rows shown by firstLoadItems are
        // replaced once responses arrive.
        refreshList();
    }

    /**
     * Builds a message of type TYPE_SUGGESTION carrying the link and hands it to the pending-message
     * service. A user id wins over a group id. When both are null, neither id extra is set.
     */
    private void queuePendingMessagelink(ModelMessagelink messagelink, ModelUser otheruser, ModelGroup group) {
    	ModelMessage message = new ModelMessage();
    	message.messages_type = ModelMessage.TYPE_SUGGESTION;
    	message.link = messagelink;
    	
    	// The service receives the message as JSON plus at most one target id extra.
    	Intent intent = new Intent(getActivity(), PendingMessageNewIntentService.class);
		intent.putExtra("message", Statics.gson.toJson(message));
		if (otheruser != null){
			intent.putExtra("user_id", otheruser.id);
		} else if (group != null){
			intent.putExtra("group_id", group.id);
		}
		getActivity().startService(intent);
	}

	/**
	 * Fills sections from the disk cache before any network reply. Loop index i is the group
	 * position, and cache keys match the ones the loaders write. The invitation section gets
	 * cached groups before cached friend requests, the same order getInvitations uses. The search
	 * is reset first so the unfiltered cache matches an empty query.
	 */
	private void firstLoadItems() {
        // reset data
        searchText = "";
        textSearch.setText("");

        // use cache first
        boolean hasCache = false;
        for (int i=0; i<contactSectionTypes.size(); i++) {
            int type = contactSectionTypes.get(i);
            switch (type) {
                case AdapterListContact.VIEW_TYPE_GROUP: {
                    ModelGroup[] array = DiskCacheManager.getFromJson("api.group", ModelGroup[].class);
                    if (array != null) {
                        adapterContact.addAll(i, Arrays.asList(array));
                        hasCache = true;
                    }
                    break;
                }
                case AdapterListContact.VIEW_TYPE_INVITATION: {
                    ModelGroup[] arrayGroup = DiskCacheManager.getFromJson("api.group_invite", ModelGroup[].class);
                    if (arrayGroup != null) {
                        adapterContact.addAll(i, Arrays.asList(arrayGroup));
                        hasCache = true;
                    }

                    ModelFriend[] arrayFriend = DiskCacheManager.getFromJson("api.friend_request", ModelFriend[].class);
                    if (arrayFriend != null) {
                        adapterContact.addAll(i, Arrays.asList(arrayFriend));
                        hasCache = true;
                    }
                    break;
                }
                case AdapterListContact.VIEW_TYPE_FRIEND: {
                    ModelFriend[] array = DiskCacheManager.getFromJson("api.friend", ModelFriend[].class);
                    if (array != null) {
                        adapterContact.addAll(i, Arrays.asList(array));
                        hasCache = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // set total friends count
        String friendsTotalCount = DiskCacheManager.get("api.friend_totalcount");
        if (friendsTotalCount != null) {
            // The value is written by getFriendsList with Integer.toString, so it parses as a
            // decimal int.
            int count = Integer.parseInt(friendsTotalCount);
            adapterContact.setFriendsTotalCount(count);
        }

        // Without any cached section the spinner keeps showing until the friends request finishes.
        if (hasCache) {
            adapterContact.notifyDataSetChanged();
            containerProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Starts one request per shown section; they run independently, may finish in any order, and
     * each replaces only its own group. Friends restart at offset 0 with clear set, so the section
     * is replaced rather than appended to.
     */
    private void refreshList() {
        errorText.setVisibility(View.GONE);

        if (contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_INVITATION) >= 0) {
            getInvitations();
        }
        if (contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_GROUP) >= 0) {
            getGroupsJoined();
        }
        if (contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_FRIEND) >= 0) {
            getFriendsList(0, true);
        }
        if (contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_LOCALCONTACT) >= 0) {
            getLocalContacts(false);
        }
    }

    /**
     * Appends the next friends page without clearing, and leaves the "api.friend" cache unchanged
     * because clear is false.
     */
    private void loadMoreItems(int offset) {
        errorText.setVisibility(View.GONE);

        getFriendsList(offset, false);
    }

    /**
     * Reloads only when the trimmed text differs from the current query; typing " ann " after
     * "ann" causes no request.
     */
    private void onSearch() {
        String text = textSearch.getText().toString().trim();
        if (!text.equals(searchText)) {
            searchText = text;
            refreshList();
        }
    }

    private boolean isOnBackPressed = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_CODE_DETECT_BACK_BUTTON: group detail
        if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON) {
            if (resultCode == Activity.RESULT_CANCELED) {
                isOnBackPressed = true;
            }
        }
        else if (requestCode == REQUEST_CODE_BLOCK_USER) {
            isOnBackPressed = true;
            if (resultCode == Activity.RESULT_OK) {
                // data is read only on RESULT_OK, and must carry the "user" JSON extra.
                final ModelUser user = Statics.gson.fromJson(data.getStringExtra("user"), ModelUser.class);

                final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
                ShymapClient.getApiService().postUserBlock(user.id, new ShymapCallback<ShymapUserBlockResponse>() {
                    @Override
                    public void onSuccess(ShymapUserBlockResponse obj, Response response) {
                        progress.dismiss();

                        // The server's new block count is saved into the stored user before the
                        // friend row is removed locally, with no list reload.
                        ShymapClient.getUser().blockcount = obj.count;
                        ShymapClient.getInstance().storeUser(getActivity());

                        UtilDialog.showAlert(getActivity(), "", user.users_oauth_name + " has been blocked");

                        adapterContact.removeFriendUser(user.id);
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progress.dismiss();
                        UtilDialog.showAlert(getActivity(), "Error", error.message);
                    }
                });
            }
        }else if (requestCode == REQUEST_CODE_LOCATION_SHARE || requestCode == REQUEST_CODE_LOCATION_SHARE_OFF) {
			isOnBackPressed = true;
		      if (resultCode == Activity.RESULT_OK){
		      	// The dialog returns both the user and the server response as JSON; the new share
		      	// state is copied from the response into the user before the row is updated.
		      	Bundle extras = data.getExtras();
		    	  	ModelUser user = Statics.gson.fromJson(extras.getString("user"), ModelUser.class);
		      	ShymapLocationshareResponse response = Statics.gson.fromJson(extras.getString("response"), ShymapLocationshareResponse.class);
		      	user.locationshare = response.locationshare;
		      	adapterContact.updateLocationshare(user);
              // Only a dashboard host has an unread icon to refresh; other hosts skip this step.
              if (getActivity() instanceof ActivityDashboard) {
                  ((ActivityDashboard) getActivity()).updateIconUnread();
              }
		      }
		  }
    }

    private void getGroupsJoined() {
        // The result is cached before the section check, so "api.group" is written even when no
        // group is shown. Failures leave the section as it was.
        ShymapClient.getApiService().getGroupsJoined(searchText, new ShymapCallback<PagingArrayList<ModelGroup>>() {
            @Override
            public void onSuccess(PagingArrayList<ModelGroup> array, Response response) {
                DiskCacheManager.putAsJson("api.group", array);

                int groupPosition = contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_GROUP);
                if (groupPosition < 0) return; // no mode shows joined groups
                adapterContact.clear(groupPosition);
                adapterContact.addAll(groupPosition, array);
                adapterContact.notifyDataSetChanged();
            }

            @Override
            public void onFailure(ShymapError error) {
            }
        });
    }

    private void getInvitations() {
        // Group invites and friend requests come from two chained calls; friend requests are only
        // requested after group invites succeed. If the first call fails nothing changes.
        ShymapClient.getApiService().getGroupsInvitations(searchText, new ShymapCallback<PagingArrayList<ModelGroup>>() {
            @Override
            public void onSuccess(final PagingArrayList<ModelGroup> arrayGroup, Response response) {
                DiskCacheManager.putAsJson("api.group_invite", arrayGroup);

                // Captured as final for the nested callback; getInvitations relies on the
                // invitation section being present.
                final int groupPosition = contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_INVITATION);

                ShymapClient.getApiService().getFriendsRequest(searchText, new ShymapCallback<PagingArrayList<ModelFriend>>() {
                    @Override
                    public void onSuccess(PagingArrayList<ModelFriend> arrayFriend, Response response) {
                        DiskCacheManager.putAsJson("api.friend_request", arrayFriend);

                        // The section is cleared only once both replies are in, then filled with
                        // groups before friends, matching firstLoadItems.
                        adapterContact.clear(groupPosition);
                        adapterContact.addAll(groupPosition, arrayGroup);
                        adapterContact.addAll(groupPosition, arrayFriend);
                        adapterContact.notifyDataSetChanged();

                        // The contact unread icon is hidden only when both lists loaded.
                        if (getActivity() instanceof ActivityDashboard) {
                            ((ActivityDashboard) getActivity()).hideContactUnreadIcon();
                        }
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        // When friend requests fail, the section shows only the new group invites
                        // and the dashboard icon is left as is.
                        adapterContact.clear(groupPosition);
                        adapterContact.addAll(groupPosition, arrayGroup);
                        adapterContact.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(ShymapError error) {
            }
        });
    }

    /**
     * Loads friends into the friends section. With clear set, the section is replaced and the
     * "api.friend" cache rewritten; otherwise rows are appended. Either way the total count is
     * shown and cached. On failure the network error shows and existing rows stay.
     */
    private void getFriendsList(int offset, final boolean clear) {
        if (mode == MODE_TAB) {
            // The landing is taken off before each request so the zero-friends check below cannot
            // add it twice.
            if (expandableListView.getFooterViewsCount() > 0) {
                expandableListView.removeFooterView(containerLanding);
            }
        }

        ShymapClient.getApiService().getAllFriends(searchText, null, new ShymapCallback<PagingArrayList<ModelFriend>>() {
            @Override
            public void onSuccess(PagingArrayList<ModelFriend> array, Response response) {
                containerProgressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                if (endlessScrollListener != null) {
                    // The server's total caps how many items the endless scroll listener will try
                    // to load.
                    endlessScrollListener.setItemCountLimit(array.getPaging().getTotal());
                }

                // Every mode shows the friends section, so this index is never -1.
                int groupPosition = contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_FRIEND);
                if (clear) {
                    adapterContact.clear(groupPosition);
                    DiskCacheManager.putAsJson("api.friend", array);
                }
                adapterContact.addAll(groupPosition, array);
                // set total friends count
                adapterContact.setFriendsTotalCount(array.getPaging().getTotal());
                adapterContact.notifyDataSetChanged();

                DiskCacheManager.put("api.friend_totalcount", Integer.toString(array.getPaging().getTotal()));
                // With no friends yet, the tab shows the landing that leads to adding friends.
                if (mode == MODE_TAB && array.getPaging().getTotal() == 0 && searchText.isEmpty()) {
                    expandableListView.addFooterView(containerLanding);
                }
            }

            @Override
            public void onFailure(ShymapError error) {
                containerProgressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                errorText.setText(R.string.shymap_error_network);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * In-memory copy of device contacts without an account; read once and reread only when the
     * contact-sync broadcast passes clearCache.
     */
    List<LocalContact> localContacts;
    private void getLocalContacts(boolean clearCache) {
        if (clearCache || localContacts == null) {
            localContacts = SendContactsIntentService.getUnregisteredContacts(getActivity());
        }

        // Only called when the local contacts section is shown, so the position is valid.
        int groupPosition = contactSectionTypes.indexOf(AdapterListContact.VIEW_TYPE_LOCALCONTACT);
        adapterContact.clear(groupPosition);

        // An empty or blank query shows every unregistered contact.
        if (searchText.trim().length() == 0) {
            adapterContact.addAll(groupPosition, localContacts);
        }
        else {
            String search = searchText.trim();

            List<LocalContact> filteredContacts = new ArrayList<>();
            // Pattern.quote makes the query literal, so "a.b" matches only the text "a.b".
            // CASE_INSENSITIVE with find() gives a substring match, so "an" matches "Ann" and
            // "Dan". One matcher is reused by resetting it on each name.
            Matcher matcher = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE).matcher("");
            for (LocalContact lc : localContacts) {
                if (matcher.reset(lc.name).find()) {
                    filteredContacts.add(lc);
                }
            }
            adapterContact.addAll(groupPosition, filteredContacts);
        }

        adapterContact.notifyDataSetChanged();
    }

}
