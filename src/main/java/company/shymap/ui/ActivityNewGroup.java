/*
 * Drives one screen for three group tasks, chosen by the "mode" intent extra: creating a group,
 * inviting friends to an existing group, or editing a group's name and photo. The group to work on
 * arrives as JSON in the "group" extra and is kept in groupParam. initializeLayout shows or hides
 * the name and invite containers by mode, and wires the button and photo picker to match.
 * PullEndlessListHelper then pages in friends through onLoadItems. A picked image is held in
 * photoFile until the create or save chain uploads it. Each chain ends by opening the group detail
 * screen or by returning a result.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListMembers;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelGroup;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapUploadService;
import company.shymap.uihelper.ImagePickerHelper;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

import java.io.File;
import java.util.List;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ActivityNewGroup extends BaseActivity
        implements PullEndlessListHelper.PullEndlessListActor
{
    /**
     * Request codes handed to ImagePickerHelper, which uses them in onActivityResult to tell its
     * own camera and library results apart from any others.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_LIBRARY = 2;

    /**
     * Intent extra key whose int value is one of the MODE constants below; if the extra is absent
     * the mode stays MODE_CREATE_GROUP.
     */
    public static final String KEY_MODE = "mode";

    public static final int MODE_CREATE_GROUP = 0;
    public static final int MODE_INVITE_MEMBERS = 1;
    public static final int MODE_EDIT_GROUP = 2;
    /**
     * Read once in onCreate before initializeLayout runs; it fixes the title, the button label and
     * handler, and which containers stay visible.
     */
    private int mode = MODE_CREATE_GROUP;

    private View containerGroupName;
    private View containerInviteMembers;
    private TextView textCount;
    private EditText textGroupProfile;
    private ImageView imagePhoto;
    private TextView title;

    private ImagePickerHelper imagePickerHelper;
    /**
     * Stays null until the user picks an image. uploadGroupPhoto skips the upload while it is
     * null, and onSuccessEdit reports photo_change from it.
     */
    private TypedFile photoFile;

    private RelativeLayout containerProgressBar;
    private PullEndlessListHelper listHelper;
    private ListView list;
    private AdapterListMembers adapter;
    private TextView errorText;
    /**
     * Shows the server's total friend count in parentheses, for example "(37)", and is updated
     * after every successful page load.
     */
    private TextView textCountFriends = null;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Decoded from the "group" extra. Invite and edit mode read its id and name, so those modes
     * need the extra. In create mode it may be null, and then the friends query is sent with no
     * group id.
     */
    private ModelGroup groupParam;
    /* Initialization Override (Begin) */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Callers must launch this screen with extras, because both key checks below call methods
        // on this bundle.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(KEY_MODE))
        {
            mode = extras.getInt(KEY_MODE);
        }

        if (extras.containsKey("group"))
        {
            String sGroup = extras.getString("group");
            groupParam = Statics.gson.fromJson(sGroup, ModelGroup.class);
        }

        // The layout must be set before initializeLayout looks up views, and the picker helper
        // must exist before the photo click handler can call it.
        setContentView(R.layout.activity_create_group);
        imagePickerHelper = new ImagePickerHelper(this, REQUEST_CODE_CAMERA, REQUEST_CODE_LIBRARY);
        initializeLayout();
    }

    public void onResume()
    {
        super.onResume();
        // Refreshes the friend list every time the screen returns to the foreground. In edit mode
        // no list is built, so listHelper stays null and the guard skips the refresh.
        if (listHelper != null)
            listHelper.refreshItems();
    }

    private void initializeLayout()
    {
        LinearLayout leftHeader = (LinearLayout) findViewById(R.id.headerPageCreateGroup).findViewById(R.id.leftHeader);
        leftHeader.setVisibility(View.INVISIBLE);
        // These params are applied to the title below so it fills the header width with no
        // margins.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  // width
                LinearLayout.LayoutParams.WRAP_CONTENT); // height
        LinearLayout layoutSplit = (LinearLayout) findViewById(R.id.headerSplit);
        layoutSplit.setVisibility(View.GONE);

        title = (TextView) findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        llp.setMargins(0, 0, 0, 0);
        title.setLayoutParams(llp);

        containerGroupName = findViewById(R.id.containerGroupName);
        containerInviteMembers = findViewById(R.id.containerInviteFriends);

        textCount = (TextView) findViewById(R.id.lengthgroupname) ;
        textGroupProfile = (EditText) findViewById(R.id.displaynamegroupprofile);
        // Ties the name field to a counter with a limit of 20, the same upper bound that
        // onClickCreate and onClickSave check.
        UtilText.setupInputTextCounter(textGroupProfile, textCount, 20);
        textCountFriends = (TextView) findViewById(R.id.countfriendsgroup);
        textCountFriends.setText("");

        LinearLayout rightHeader = (LinearLayout) findViewById(R.id.rightHeader);
        rightHeader.setVisibility(View.INVISIBLE);
        imagePhoto = (ImageView) findViewById(R.id.icongroupprofile);
        TextView btnCreate = (TextView) findViewById(R.id.btnGroupCreate);

        // A mode value that matches none of the three branches keeps the default title and leaves
        // the button with no click handler.
        if (mode == MODE_CREATE_GROUP)
        {
            title.setText("Create a Group");
            btnCreate.setText("Create");

            btnCreate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickCreate();
                }
            });
        }
        else if (mode == MODE_INVITE_MEMBERS)
        {
            title.setText("Invite Members");
            containerGroupName.setVisibility(View.GONE);

            btnCreate.setText("Invite");
            btnCreate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickInvite();
                }
            });
        }
        else if (mode == MODE_EDIT_GROUP)
        {
            title.setText("Edit Group");
            // Edit mode pre-fills the current name and photo from groupParam and hides the friend
            // list, since only name and photo can change here.
            textGroupProfile.setText(groupParam.name);
            UtilImage.setImageWithPlaceholder(this, imagePhoto, groupParam.groups_photo, R.drawable.placeholder_group);
            containerInviteMembers.setVisibility(View.GONE);

            btnCreate.setText("Save");
            btnCreate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickSave();
                }

            });

            // Edit Group: move the button to the top
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnCreate.getLayoutParams();
            // Swaps the vertical alignment rule so the button sits at the top of its parent
            // instead of the bottom.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        // The picker is wired only when the name container is visible, which is create and edit
        // mode; invite mode hides that container, so the photo is not clickable there.
        if (containerGroupName.getVisibility() == View.VISIBLE)
        {
            imagePhoto.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onClickImage();
                }
            });
        }

        // The list, adapter and paging helper are built only when the invite container is visible,
        // which is create and invite mode. In edit mode they stay null, and nothing that uses them
        // runs.
        if (containerInviteMembers.getVisibility() == View.VISIBLE)
        {
            list = (ListView) findViewById(R.id.listMembers);
            adapter = new AdapterListMembers(this, AdapterListMembers.MODE_INVITE);
            list.setAdapter(adapter);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
            containerProgressBar = (RelativeLayout) findViewById(R.id.containerProgressBar);
            errorText = (TextView) findViewById(R.id.errorText);

            // From here the helper calls onLoadItems for the first page, for each further page on
            // scroll, and on pull to refresh.
            listHelper = new PullEndlessListHelper(this, list,
                    containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
        }
    }

    /**
     * start is the paging offset and clear is true when the list must be rebuilt. Each request
     * asks for Constants.PAGING_LIMIT friends from that offset.
     */
    public void onLoadItems(int start, final boolean clear)
    {
        Long groupId = null;
        if (groupParam != null)
            groupId = groupParam.id;

        ShymapClient.getApiService().getFriends(null, groupId, start, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelFriend>>()
        {
            @Override
            public void onSuccess(PagingArrayList<ModelFriend> array, Response response)
            {
                // The paging total feeds both the count label and the helper.
                textCountFriends.setText("(" + array.getPaging().getTotal() + ")");
                listHelper.onItemsLoadSuccess(array.getPaging().getTotal());
                // On a first or refreshed load the old rows are dropped before the new page is
                // added. When clear is false, the page is appended to the rows already shown.
                if (clear)
                    adapter.clear();

                adapter.addAll(ModelFriend.arrayFriendsToArrayUsers(array));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(ShymapError error)
            {
                Log.e("ActivityNewGroup", error.message);
                // The error is logged and the helper is told that the load failed.
                listHelper.onItemsLoadFailed();
            }
        });
    }
    /* Initialization Override (End) */

    private String getInputName()
    {
        // Trimmed, so outer spaces do not count toward the 4–20 length rule; for example "  ab  "
        // becomes "ab", length 2, and is rejected.
        return textGroupProfile.getText().toString().trim();
    }

    /* Event OnClick (Begin) */
    private void onClickImage()
    {
        imagePickerHelper.showDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying one of the picker's request codes are handled here.
        if (imagePickerHelper.canHandleResult(requestCode))
        {
            File f = imagePickerHelper.getImageFile(requestCode, resultCode, data);
            // A null file leaves any earlier photoFile and preview as they were.
            if (f != null)
            {
                // Wrapped as an image/jpeg file so the upload service can send it later. The
                // preview skips reading from and writing to Picasso's memory cache, so a new pick
                // at the same file path still shows the fresh image.
                photoFile = new TypedFile("image/jpeg", f);

                Statics.picasso.load(f).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imagePhoto);
            }
        }
    }

    /**
     * Creation runs in steps, each started only after the one before succeeds: create the group,
     * upload the photo if one was picked, then invite any selected friends.
     */
    private void onClickCreate()
    {
        final String name = getInputName();
        // Bounds are inclusive: "abcd" (4) and a 20-character name pass, while "abc" (3) or 21
        // characters show the error alert.
        if (name.length() >= 4 && name.length() <= 20)
        {
            // One progress dialog covers every step of the chain and is dismissed in each final
            // branch, whether it succeeds or fails.
            final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

            ShymapClient.getApiService().groupCreate(name, new ShymapCallback<ModelGroup>()
            {
                @Override
                public void onSuccess(final ModelGroup group, Response response)
                {
                    uploadGroupPhoto(group, new ShymapCallback<ModelGroup>()
                    {
                        @Override
                        public void onSuccess(final ModelGroup group, Response response)
                        {
                            List<Long> invitedUserIds = adapter.getInvitedUserIds();
                            // With no friends selected the invite call is skipped and success is
                            // reported right away.
                            if (invitedUserIds.size() == 0)
                            {
                                progress.dismiss();
                                onSuccessCreate(group);
                            }
                            else
                            {
                                ShymapClient.getApiService().groupInviteUsers(group.id, adapter.getInvitedUserIds(), new ShymapCallback<Object>()
                                {
                                    @Override
                                    public void onSuccess(Object result, Response response)
                                    {
                                        progress.dismiss();
                                        onSuccessCreate(group);
                                    }

                                    @Override
                                    public void onFailure(ShymapError error)
                                    {
                                        progress.dismiss();

                                        // The group already exists on the server at this point, so
                                        // dismissing this alert still leads into the normal
                                        // success flow.
                                        AlertDialog alert = UtilDialog.showAlert(ActivityNewGroup.this, "Error",
                                                "Group created but failed inviting friends. You can try again later:" + error.message);
                                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                onSuccessCreate(group);
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(ShymapError error)
                        {
                            progress.dismiss();
                            // Same as the invite failure: the group exists, so closing this alert
                            // goes on to the success screen without the photo.
                            AlertDialog alert = UtilDialog.showAlert(ActivityNewGroup.this, "Error",
                                    "Group created but failed uploading picture. You can try again later:" + error.message);
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    onSuccessCreate(group);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(ShymapError error)
                {
                    progress.dismiss();

                    // Only a failure of the create call itself keeps the user on this form, where
                    // they can retry.
                    UtilDialog.showAlert(ActivityNewGroup.this, "Error", "Error creating group: " + error.message);
                }
            });
        }
        else
        {
            UtilDialog.showAlert(ActivityNewGroup.this, "Error", "Group name must be between 4 and 20 characters");
        }
    }

    /**
     * With no picked photo, the callback's onSuccess runs at once with the same group and a null
     * response. Otherwise the photo is uploaded under its own progress dialog, and on success the
     * callback gets the group the server returns.
     */
    private void uploadGroupPhoto(final ModelGroup group, final ShymapCallback<ModelGroup> callback)
    {
        if (photoFile != null)
        {
            // The wrapper's progress proxy goes to the upload service, and the dialog is shown
            // once the upload has been started.
            final UploadProgressDialog.Wrapper progressWrapper = new UploadProgressDialog.Wrapper(ActivityNewGroup.this);
            ShymapUploadService.getInstance().groupUploadProfpic(group.id, photoFile, new ShymapUploadService.ShymapUploadCallback<ModelGroup>() {
                @Override
                public void onSuccess(ModelGroup group, Response response) {
                    progressWrapper.dismiss();
                    callback.onSuccess(group, response);
                }

                @Override
                public void onFailure(ShymapError error) {
                    progressWrapper.dismiss();
                    callback.onFailure(error);
                }

                @Override
                public void onCancelled() {
                    // A cancelled upload is reported to callers as a failure with the message
                    // "Upload cancelled", so they take their photo-failure path.
                    callback.onFailure(new ShymapError("Upload cancelled"));
                }
            }, progressWrapper.getProgressProxy());
            progressWrapper.show();
        }
        else
        {
            // Callers here never read the response, so null is passed.
            callback.onSuccess(group, null);
        }
    }

    private void onClickInvite()
    {
        // Invite mode needs at least one selected friend before it makes any server call.
        List<Long> invitedUserIds = adapter.getInvitedUserIds();
        if (invitedUserIds.size() == 0)
        {
            UtilDialog.showAlert(ActivityNewGroup.this, "", "Please choose friends to invite");
        }
        else
        {
            final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

            // groupParam must be set here; its id picks the group and its name is used in the
            // success message.
            ShymapClient.getApiService().groupInviteUsers(groupParam.id, adapter.getInvitedUserIds(), new ShymapCallback<Object>()
            {
                @Override
                public void onSuccess(Object result, Response response)
                {
                    progress.dismiss();
                    AlertDialog alert = UtilDialog.showAlert(ActivityNewGroup.this, "Success",
                            "Your friends have been invited to Group " + groupParam.name);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closes the screen only after the user dismisses the success alert; a
                            // failure keeps the screen open for another try.
                            finish();
                        }
                    });
                }

                @Override
                public void onFailure(ShymapError error)
                {
                    progress.dismiss();
                    UtilDialog.showAlert(ActivityNewGroup.this, "Error", "Failed inviting friends:" + error.message);
                }
            });
        }
    }

    /**
     * Saving renames the group first and then uploads the photo, if one was picked, using the same
     * chaining as creation.
     */
    private void onClickSave()
    {
        final String name = getInputName();
        if (name.length() >= 4 && name.length() <= 20)
        {
            final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

            ShymapClient.getApiService().groupEditName(groupParam.id, name, new ShymapCallback<ModelGroup>()
            {
                @Override
                public void onSuccess(final ModelGroup groupResponse, Response response)
                {
                    // The server-confirmed name is copied into groupParam so the success message
                    // and returned JSON both use it.
                    groupParam.name = groupResponse.name;

                    // When no photo was picked, uploadGroupPhoto passes groupParam itself back, so
                    // the photo assignment below leaves the field unchanged.
                    uploadGroupPhoto(groupParam, new ShymapCallback<ModelGroup>() {
                        @Override
                        public void onSuccess(final ModelGroup groupResponse, Response response) {
                            groupParam.groups_photo = groupResponse.groups_photo;
                            progress.dismiss();

                            AlertDialog alert = UtilDialog.showAlert(ActivityNewGroup.this, "Success",
                                    "Group name has been changed to " + groupParam.name);
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // onSuccessEdit ignores its argument and builds the result
                                    // from groupParam.
                                    onSuccessEdit(groupResponse);
                                }
                            });
                        }

                        @Override
                        public void onFailure(ShymapError error) {
                            progress.dismiss();

                            AlertDialog alert = UtilDialog.showAlert(ActivityNewGroup.this, "Error",
                                    "Group name has been changed but failed uploading picture:" + error.message);
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // A photo failure still returns a result, because the rename
                                    // already succeeded on the server.
                                    onSuccessEdit(groupResponse);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(ShymapError error)
                {
                    progress.dismiss();
                    UtilDialog.showAlert(ActivityNewGroup.this, "Error", "Failed editing group name:" + error.message);
                }
            });
        }
        else
        {
            UtilDialog.showAlert(ActivityNewGroup.this, "Error", "Group name must be between 4 and 20 characters");
        }
    }

    /**
     * The parameter hides the field of the same name; here it is the newly created group from the
     * server.
     */
    private void onSuccessCreate(final ModelGroup groupParam)
    {
        AlertDialog alert = UtilDialog.showAlert(this, "Success", "Group " + groupParam.name + " has been created");
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                Intent intent = new Intent(ActivityNewGroup.this, ActivityGroupDetail.class);
                // The detail screen gets the group as JSON under "group", the same key this
                // activity reads.
                intent.putExtra("group", Statics.gson.toJson(groupParam));
                startActivity(intent);

                // The form is finished after the detail screen starts, so going back does not
                // return to it.
                finish();
            }
        });
    }

    private void onSuccessEdit(ModelGroup groupResponse)
    {
        Intent intent = getIntent();
        // The launching intent is reused as the result data, carrying the updated group JSON.
        // photo_change is true whenever a photo was picked, even if its upload failed.
        intent.putExtra("group", Statics.gson.toJson(groupParam));
        intent.putExtra("photo_change", photoFile != null);
        setResult(RESULT_OK, intent);
        finish();
    }
    /* Event OnClick (End) */
}
