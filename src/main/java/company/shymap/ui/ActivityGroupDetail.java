/*
 * Shows one group's detail screen: its name, photo, member count and a paged member list loaded
 * from the API, with actions to chat, edit, invite and leave. onCreate parses the group JSON from
 * the launching intent, wires the views, and picks an admin adapter with kick support or a normal
 * one depending on whether the signed-in user owns the group. The list is driven by
 * PullEndlessListHelper, which gets this activity as its actor, so onLoadItems supplies pages with
 * an offset and a clear flag, and onResume triggers a reload. Edit, kick and leave go through
 * child screens started for result, and onActivityResult applies the returned group or makes the
 * kick or leave call. The group field is shared state that an edit result replaces.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListMembers;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import retrofit.client.Response;

public class ActivityGroupDetail extends BaseActivity
        implements PullEndlessListHelper.PullEndlessListActor {
    /**
     * Request codes tell apart the child results handled in onActivityResult, so each must stay
     * distinct.
     */
    private static final int REQUEST_CODE_EDIT_GROUP = 1;
    private static final int REQUEST_CODE_KICK_USER = 2;
    private static final int REQUEST_CODE_LEAVE_GROUP = 3;
    /**
     * Extra names shared with other screens: TYPE_KEY is sent as 1 to the chat and edit screens,
     * and CENTER_TYPE_KEY selects which kind of confirmation the center-icon dialog shows.
     */
    private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
    private final String CENTER_TYPE_KEY = "REQUEST_CENTER_ICON_DIALOG";

    private PullEndlessListHelper listHelper;
    private AdapterListMembers adapter;
    /**
     * Parsed from the intent in onCreate and replaced after a successful edit; its id is used by
     * every member, kick and leave request.
     */
    private ModelGroup group;
    /**
     * Both counters show the same "(total)" text, and stay blank until the first page of members
     * arrives.
     */
    private TextView textMemberCount, textMemberCount2 = null;
    private ImageView imagePhoto;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry the group serialized as JSON under "group".
        String groupJson = getIntent().getExtras().getString("group");
        group = Statics.gson.fromJson(groupJson, ModelGroup.class);

        setContentView(R.layout.activity_group_detail);
        ListView list = (ListView) findViewById(R.id.listMembersGroup);

        View header = findViewById(R.id.headerPageDetailGroup);
        LinearLayout headerBackButton = (LinearLayout) header.findViewById(R.id.leftHeader);
        // INVISIBLE keeps the back button's space in the header, while the splitter below uses
        // GONE and frees its space.
        headerBackButton.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout splitter = (LinearLayout) findViewById(R.id.headerSplit);
        splitter.setVisibility(View.GONE);

        title = (TextView) findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        // The title gets full width with zero margins so it fills the header row.
        llp.setMargins(0, 0, 0, 0);
        title.setLayoutParams(llp);
        title.setText(group.name);

        textMemberCount = (TextView) findViewById(R.id.displaycountmembersgroup);
        textMemberCount.setText("");
        textMemberCount2 = (TextView) findViewById(R.id.countfriendsgroup);
        textMemberCount2.setText("");

        LinearLayout rightHeader = (LinearLayout) findViewById(R.id.rightHeader);
        rightHeader.setVisibility(View.INVISIBLE);

        imagePhoto = (ImageView) findViewById(R.id.icongroupprofile);
        // The group placeholder drawable is passed as the fallback image for the group photo.
        UtilImage.setImageWithPlaceholder(ActivityGroupDetail.this, imagePhoto, group.groups_photo, R.drawable.placeholder_group);
        imagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* zoom photo group here */

                UtilActivityDispatcher.zoomProfpicGroup(ActivityGroupDetail.this, group);

            }
        });



        View chatgroupmembers = findViewById(R.id.chatgroupmembers);
        chatgroupmembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ActivityGroupDetail.this, ActivityChatFriend.class);
                i.putExtra("group", Statics.gson.toJson(group));
                i.putExtra(TYPE_KEY, 1);

                startActivity(i);
            }
        });

        View settinggroupmembers = findViewById(R.id.settinggroupmembers);
        settinggroupmembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ActivityGroupDetail.this, ActivityNewGroup.class);
                i.putExtra(ActivityNewGroup.KEY_MODE, ActivityNewGroup.MODE_EDIT_GROUP);
                i.putExtra("group", Statics.gson.toJson(group));
                i.putExtra(TYPE_KEY, 1);

                // Started for result so the edited group can come back and update the title and
                // photo.
                startActivityForResult(i, REQUEST_CODE_EDIT_GROUP);
            }
        });

        View leavegroupmembers = findViewById(R.id.leavegroupmembers);
        leavegroupmembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ActivityGroupDetail.this, ActivityCenterIconMessageDialog.class);
                i.putExtra(CENTER_TYPE_KEY, ActivityCenterIconMessageDialog.TYPE_LEAVE_GROUP); // for leave group request
                i.putExtra("group", Statics.gson.toJson(group));

                // Leaving is only confirmed in this dialog; the leave request is sent from
                // onActivityResult once the dialog returns RESULT_OK.
                startActivityForResult(i, REQUEST_CODE_LEAVE_GROUP);
            }
        });

        View inviteToGroup = findViewById(R.id.inviteNewMembers);
        inviteToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent i = new Intent(ActivityGroupDetail.this, ActivityNewGroup.class);

                i.putExtra(ActivityNewGroup.KEY_MODE, ActivityNewGroup.MODE_INVITE_MEMBERS);
                i.putExtra("group", Statics.gson.toJson(group));
                i.putExtra(CENTER_TYPE_KEY, 0);

                // No result is needed here, because onResume reloads the member list when this
                // screen comes back.
                startActivity(i);

            }
        });




        // Owner check decides the adapter mode (MODE_LIST_ADMIN with a kick listener, MODE_LIST_NORMAL
        // without) and whether settings is shown. It is evaluated once, so it does not change while
        // the screen is open.
        if (group.user_id_owner == ShymapClient.getUser().id) {
            adapter = new AdapterListMembers(this, AdapterListMembers.MODE_LIST_ADMIN);
            adapter.setListener(new AdapterListMembers.Listener() {
                @Override
                public void onClickKickUser(ModelUser user) {
                    // Only the group's name goes to the kick dialog, with the user as JSON;
                    // onActivityResult reads that user back from the result's "user" extra to know
                    // whom to kick.
                    Intent intent = new Intent(ActivityGroupDetail.this, ActivityCenterIconMessageDialog.class);
                    intent.putExtra(CENTER_TYPE_KEY, ActivityCenterIconMessageDialog.TYPE_DELETE_FROM_GROUP); // for kick out
                    intent.putExtra("group", group.name);
                    intent.putExtra("user", Statics.gson.toJson(user));
                    startActivityForResult(intent, REQUEST_CODE_KICK_USER);
                }

            });

            settinggroupmembers.setVisibility(View.VISIBLE);

        } else {
            adapter = new AdapterListMembers(this, AdapterListMembers.MODE_LIST_NORMAL);
            settinggroupmembers.setVisibility(View.GONE);
        }

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position maps straight to the adapter item because no header views are
                // added to this list.
                ModelUser user = adapter.getItem(position);
                Intent intent = new Intent(ActivityGroupDetail.this, ActivityProfileUser.class);
                intent.putExtra("user", Statics.gson.toJson(user));
                startActivity(intent);
            }
        });

        RelativeLayout containerProgressBar = (RelativeLayout) findViewById(R.id.containerProgressBar);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        TextView errorText = (TextView) findViewById(R.id.errorText);

        // Built last, after the adapter is attached, and given the progress container, swipe
        // layout and error text so it can show loading and error states.
        listHelper = new PullEndlessListHelper(this, list, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return, so the list also picks up changes from the
        // invite or edit screens.
        listHelper.refreshItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child screens are ignored; only RESULT_OK leads to an update or a
        // request.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_EDIT_GROUP) {
                // The edit screen is expected to return the updated group JSON and an optional
                // "photo_change" flag, which defaults to false.
                String groupJson = data.getStringExtra("group");
                final boolean photoChange = data.getBooleanExtra("photo_change", false);
                // Replacing the field means later member, kick and leave requests use the edited
                // group.
                group = Statics.gson.fromJson(groupJson, ModelGroup.class);
                title.setText(group.name);
                // The photo is reloaded only when the edit screen reports a change, saving a fetch
                // when just the name changed.
                if (photoChange) {
                    UtilImage.setImageWithPlaceholder(ActivityGroupDetail.this, imagePhoto, group.groups_photo, R.drawable.placeholder_group);
                }
            } else if (requestCode == REQUEST_CODE_KICK_USER) {
                String userJson = data.getStringExtra("user");
                final ModelUser user = Statics.gson.fromJson(userJson, ModelUser.class);

                // The progress dialog is dismissed in both callbacks, so it never stays up after
                // the request ends.
                final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");
                ShymapClient.getApiService().groupKickUser(group.id, user.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object obj, Response response) {
                        progress.dismiss();
                        UtilDialog.showAlert(ActivityGroupDetail.this, "Success", user.users_oauth_name + " has been deleted from group");
                        // Reloading after the kick removes the user from the list and updates the
                        // member count.
                        listHelper.refreshItems();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progress.dismiss();
                        UtilDialog.showAlert(ActivityGroupDetail.this, "Error", error.message);
                    }
                });

            } else if (requestCode == REQUEST_CODE_LEAVE_GROUP) {
                final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");
                // Leaving uses the group id and no user id.
                ShymapClient.getApiService().groupLeave(group.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object obj, Response response) {
                        progress.dismiss();
                        AlertDialog alert = UtilDialog.showAlert(ActivityGroupDetail.this, "Success",
                                "You have left group " + group.name);
                        // Finishing only when the alert is dismissed lets the user read the
                        // message before the screen closes.
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progress.dismiss();
                        UtilDialog.showAlert(ActivityGroupDetail.this, "Error", error.message);
                    }
                });
            }
        }
    }

    @Override
    public void onLoadItems(int offset, final boolean clear) {
        // Requests one page of at most PAGING_LIMIT members, starting at the offset the helper
        // passes in.
        ShymapClient.getApiService().getGroupsMembers(group.id, offset, Constants.PAGING_LIMIT,
                new ShymapCallback<PagingArrayList<ModelUser>>() {
                    @Override
                    public void onSuccess(PagingArrayList<ModelUser> array, Response response) {
                        // The count comes from the paging total, not from the page size; a total
                        // of 12 shows "(12)" even when fewer rows have been loaded.
                        String memberCount = "(" + array.getPaging().getTotal() + ")";
                        textMemberCount.setText(memberCount);

                        textMemberCount2.setText(memberCount);
                        // The helper is told the total member count on each successful page.
                        listHelper.onItemsLoadSuccess(array.getPaging().getTotal());
                        // When clear is set, existing rows are dropped first so the page replaces
                        // them; otherwise the page is appended after the rows already shown.
                        if (clear) {
                            adapter.clear();
                        }
                        adapter.addAll(array);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        // On failure the adapter and counters are left as they were, and only the
                        // helper is notified.
                        listHelper.onItemsLoadFailed();
                    }
                });
    }
}
