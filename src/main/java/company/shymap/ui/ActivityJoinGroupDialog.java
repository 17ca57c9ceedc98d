/*
 * Shows a group invitation as a dialog-style screen with the group's photo, name and member count,
 * and lets the user ignore, join or reject it. Join and reject each call the matching invitation
 * endpoint and show the result; the screen finishes only once a success alert is dismissed, and
 * ignore behaves like back. At the same time it loads the group's first members into six avatar
 * slots plus a counter for members not shown. The member row stays hidden until that load succeeds
 * with at least one member.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import retrofit.client.Response;

public class ActivityJoinGroupDialog extends BaseActivity {

    View containerMembers;
    View containerMoreMember;
    /**
     * Six fixed avatar slots; the last one either shows a sixth member or gives way to the
     * more-members counter.
     */
    ImageView[] imageMembers;
    TextView textMoreMember;
    ModelGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent data
        Bundle extras = getIntent().getExtras();
        // The group arrives as JSON in the group extra, and its id is needed by every request
        // below.
        group = Statics.gson.fromJson(extras.getString("group"), ModelGroup.class);

        // Setup dialog UI
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = findViewById(android.R.id.content);
        setContentView(R.layout.popup_join_group);

        // Get all references
        ImageView imagePhoto = (ImageView)findViewById(R.id.imagePhoto);
        TextView textName = (TextView) findViewById(R.id.textName);
        TextView textMember = (TextView) findViewById(R.id.textMember);
        final View buttonIgnore = findViewById(R.id.buttonIgnore);
        final View buttonReject = findViewById(R.id.buttonReject);
        final View buttonJoin = findViewById(R.id.buttonJoin);
        containerMembers = findViewById(R.id.containerMembers);
        containerMoreMember = findViewById(R.id.containerMoreMember);
        textMoreMember = (TextView) findViewById(R.id.textMoreMember);
        imageMembers = new ImageView[]{
                (ImageView) findViewById(R.id.imageMember0),
                (ImageView) findViewById(R.id.imageMember1),
                (ImageView) findViewById(R.id.imageMember2),
                (ImageView) findViewById(R.id.imageMember3),
                (ImageView) findViewById(R.id.imageMember4),
                (ImageView) findViewById(R.id.imageMember5)
        };

        // Initialize views
        UtilImage.setImageWithPlaceholder(this, imagePhoto, group.groups_photo, R.drawable.placeholder_group);
        textName.setText(group.name);
        textMember.setText(group.membercount + " members");
        // Hidden until the member request returns at least one member.
        containerMembers.setVisibility(View.INVISIBLE);

        // Setup events
        buttonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore sends no request and simply closes the screen the same way back does.
                onBackPressed();
            }
        });
        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progress = UtilDialog.showProgress(ActivityJoinGroupDialog.this, "", "Please wait");
                // On failure the error alert appears and the screen stays open, so the user can
                // try again or pick another button.
                ShymapClient.getApiService().groupApproveInvitation(group.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object model, Response response) {
                        progress.dismiss();
                        AlertDialog alert = UtilDialog.showAlert(ActivityJoinGroupDialog.this, "Success", "You have joined group " + group.name);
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
                        UtilDialog.showAlert(ActivityJoinGroupDialog.this, "Error", error.message);
                    }
                });
            }
        });
        buttonReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progress = UtilDialog.showProgress(ActivityJoinGroupDialog.this, "", "Please wait");
                ShymapClient.getApiService().groupRejectInvitation(group.id, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object model, Response response) {
                        progress.dismiss();
                        AlertDialog alert = UtilDialog.showAlert(ActivityJoinGroupDialog.this, "Success", "You have rejected invitation to group " + group.name);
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
                        UtilDialog.showAlert(ActivityJoinGroupDialog.this, "Error", error.message);
                    }
                });
            }
        });

        // Requests with 0 and 6, matching the six slots; the paging total, not the page size,
        // decides the counter.
        ShymapClient.getApiService().getGroupsMembers(group.id, 0, 6, new ShymapCallback<PagingArrayList<ModelUser>>() {
            @Override
            public void onSuccess(PagingArrayList<ModelUser> model, Response response) {
                // A null or empty page hides the row and skips setting up the slots.
                if(model == null || model.size() == 0) {
                    containerMembers.setVisibility(View.INVISIBLE);
                    return;
                }

                int displayCount = model.size();
                int numImageMember = imageMembers.length;
                int totalCount = model.getPaging().getTotal();
                for (int i = 0; i < numImageMember; i++) {
                    // Slots 0 to 4 show members while the page has them; slot 5 shows a member
                    // only when the group has exactly six, otherwise it is hidden next to the
                    // counter. Example: a total of 10 shows members 0 to 4 and hides slot 5; a
                    // total of 6 shows all six; a total of 3 shows three and hides the rest.
                    if ((i < (numImageMember - 1) && i < displayCount) || (i == (numImageMember - 1) && totalCount == numImageMember)) {
                        // Kept in a final local so each slot's click listener zooms the profile
                        // picture of that slot's own user.
                        final ModelUser user = model.get(i);
                        UtilImage.setImageWithPlaceholder(ActivityJoinGroupDialog.this, imageMembers[i], model.get(i).users_oauth_photo, R.drawable.placeholder_user);
                        imageMembers[i].setVisibility(View.VISIBLE);
                        imageMembers[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UtilActivityDispatcher.zoomProfpicUser(ActivityJoinGroupDialog.this, user);
                            }
                        });
                    } else {
                        imageMembers[i].setVisibility(View.GONE);
                    }
                }
                if (totalCount > numImageMember) {
                    // Counts the members beyond the five shown: total minus six plus one, so 10
                    // members shows 5 and 7 members shows 2.
                    textMoreMember.setText(Integer.toString(totalCount - numImageMember + 1));
                    containerMoreMember.setVisibility(View.VISIBLE);
                } else {
                    containerMoreMember.setVisibility(View.GONE);
                }
                containerMembers.setVisibility(View.VISIBLE);
            }

            // A failed load leaves the member row hidden.
            @Override
            public void onFailure(ShymapError error) {

            }
        });
    }
}
