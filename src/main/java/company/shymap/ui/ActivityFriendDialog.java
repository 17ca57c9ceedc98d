/*
 * Opens a dialog-styled screen with one user's friend card. The user arrives as a JSON string in
 * the "user" extra and is parsed with Statics.gson. ViewFriendDialogHelper binds the holder's
 * views and fills them from that user and the fromUserProfile flag. The window has no title, full
 * width, wrapped height and a transparent background.
 */
package company.shymap.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.uihelper.ViewFriendDialogHelper;

public class ActivityFriendDialog extends BaseActivity {


    /**
     * Extra key for a flag that the helper receives; when the extra is absent the flag defaults to
     * false.
     */
    public final static String KEY_FROMUSERPROFILE = "fromUserProfile";


    private ModelUser user;
    private ViewFriendDialogHelper.Holder holder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        String userJson = (String) bundle.get("user");
        boolean fromUserProfile = bundle.getBoolean(ActivityFriendDialog.KEY_FROMUSERPROFILE, false);

        user = Statics.gson.fromJson(userJson, ModelUser.class);
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        // The transparent window background lets only the layout's own background show around the
        // card.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = findViewById(android.R.id.content);
        setContentView(R.layout.activity_friend_dialog);


        holder = new ViewFriendDialogHelper.Holder();
        ViewFriendDialogHelper.assignViewHolder(this, rootView, holder);
        ViewFriendDialogHelper.setViewContent(this, holder, user, null, fromUserProfile, false);

    }








}
