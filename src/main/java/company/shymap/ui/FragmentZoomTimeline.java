/*
 * Shows one timeline activity as a full page. The ModelActivity is rebuilt from the JSON that
 * newInstance stores in the arguments. onCreateView fills a HolderNews through
 * ViewNewsDialogHelper and then branches on the news type. "news" entries get the helper's
 * content, a download button and a delete button shown only to the author. "chpic" entries are
 * filled by hand with the user's new picture. Downloads go to UtilActivityDispatcher, and deletion
 * goes to a confirmation dialog whose result returns to the host activity under
 * ActivityZoomTimeline.REQUEST_CODE_DELETE_NEWS.
 */
package company.shymap.ui;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.uihelper.ViewLikeCommentBarHelper;
import company.shymap.uihelper.ViewNewsDialogHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;

public class FragmentZoomTimeline extends BaseFragment {

    /**
     * Set in onCreate from the arguments, so it is null before that callback; getActivityId and
     * every click handler below read it.
     */
    private ModelActivity activity;
    /**
     * Index given to newInstance and returned by getPosition.
     */
    int position;

    public static FragmentZoomTimeline newInstance(ModelActivity activity, int position) {
        FragmentZoomTimeline f = new FragmentZoomTimeline();
        Bundle args = new Bundle();
        // The activity travels as a JSON string made with the shared Gson instance, and onCreate
        // parses it back into a new ModelActivity.
        args.putString("activity", Statics.gson.toJson(activity));
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    public long getActivityId() {
        return activity.id;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // getArguments must be non-null here, which holds when the fragment was built by
        // newInstance.
        activity = Statics.gson.fromJson(extras.getString("activity"), ModelActivity.class);
        position = extras.getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_zoom_user_timeline_fragment, container, false);
        // The holder gets its two extra buttons before assignViewHolder fills the shared fields
        // from the same view.
        HolderNews holder = new HolderNews();
        holder.buttonDelete = (ImageButton) v.findViewById(R.id.buttonDelete);
        holder.buttonDownload = v.findViewById(R.id.buttonDownload);
        ViewNewsDialogHelper.assignViewHolder(getActivity(), v, holder);

        // Only "news" and "chpic" are handled; any other type skips both branches and returns the
        // inflated view with no content set here.
        if (activity.news.news_type.equals("news")) {
            ViewNewsDialogHelper.setViewContent(getActivity(), holder, activity, true);
            // download
            if (activity.news.hasPhoto()) {
                holder.buttonDownload.setVisibility(View.VISIBLE);
                holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadManager.Request request =
                                new DownloadManager.Request(Uri.parse(activity.news.file[0].newsfiles_url));
                        // Every download is saved under this same fixed name in the public
                        // Downloads folder.
                        String filename = "WhoMove-News-Image.jpg";
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                        UtilActivityDispatcher.downloadFile(getActivity(), request);
                    }
                });
            }
            else {
                holder.buttonDownload.setVisibility(View.GONE);
            }
            // delete
            ModelUser user = activity.user[0];
            if (user.id == ShymapClient.getUser().id) {
                holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ActivityCenterIconMessageDialog.class);
                        intent.putExtra(ActivityCenterIconMessageDialog.CENTER_TYPE_KEY, ActivityCenterIconMessageDialog.TYPE_DELETE_NEWS);
                        intent.putExtra("activity", Statics.gson.toJson(activity));
                        // Started from the host activity rather than the fragment, so the result
                        // for REQUEST_CODE_DELETE_NEWS is delivered to the activity's
                        // onActivityResult.
                        getActivity().startActivityForResult(intent, ActivityZoomTimeline.REQUEST_CODE_DELETE_NEWS);
                    }
                });
                holder.buttonDelete.setVisibility(View.VISIBLE);
            } else {
                holder.buttonDelete.setVisibility(View.GONE);
            }

        }
        else if (activity.news.news_type.equals("chpic")) {
            // A picture change shows no delete, suggest or distance view. The download button is
            // moved to the parent's right edge, which requires its parent to be a RelativeLayout
            // for the cast to succeed.
            holder.buttonDelete.setVisibility(View.GONE);
            holder.buttonSuggest.setVisibility(View.GONE);
            holder.textDistance.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.buttonDownload.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.buttonDownload.setLayoutParams(layoutParams);

            // Declared final so the click listeners below can capture them.
            final ModelUser user = activity.user[0];
            final ModelNews news = activity.news;

            holder.textUserName.setText(user.users_oauth_name);
            UtilImage.setImageWithPlaceholder(getActivity(), holder.imageUser, user.users_oauth_photo, R.drawable.placeholder_user);
            holder.imageUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityProfileUser.class);
                    intent.putExtra("user", Statics.gson.toJson(user));
                    getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
                }
            });
            // Vendor name and message are cleared for this type. INVISIBLE hides the check-in icon
            // but keeps its space in the layout.
            holder.textVendorName.setText("");
            holder.iconCheckin.setVisibility(View.INVISIBLE);
            holder.textMessage.setText("");
            holder.textDate.setText(UtilDate.formatDateTimeline(activity.created_at));
            holder.textTime.setText(UtilDate.formatTimeTimeline(activity.created_at));
            ViewLikeCommentBarHelper.setViewContent(getActivity(), holder.holderLikecommentbar, activity);

            // This branch requires the news JSON to carry a "newValue" string, which is used as
            // the URL of the new picture.
            final String photoChange = activity.news.getNewsJson().get("newValue").getAsString();
            // Picasso scales the image to fit inside the view while keeping its aspect ratio, and
            // shows the user placeholder while it loads.
            Statics.picasso.load(photoChange)
                    .placeholder(R.drawable.placeholder_user)
                    .fit()
                    .centerInside()
                    .into(holder.imageMessage);
            // Downloads the same newValue URL shown above, saved under the same fixed Downloads
            // name as news photos.
            holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager.Request request =
                            new DownloadManager.Request(Uri.parse(photoChange));
                    String filename = "WhoMove-News-Image.jpg";
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    UtilActivityDispatcher.downloadFile(getActivity(), request);
                }
            });
        }

        return v;
    }

    /**
     * Adds the delete and download buttons, set in onCreateView, to the fields of
     * ViewNewsDialogHelper.Holder.
     */
    static class HolderNews extends ViewNewsDialogHelper.Holder {
        public ImageButton buttonDelete;
        public View buttonDownload;
    }
}
