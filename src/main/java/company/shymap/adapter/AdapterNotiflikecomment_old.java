/*
 * Fills each row of a notification list about likes and comments on news posts, using the same row
 * layout as the history notifications. Each row shows the actor's profile photo, a relative time,
 * an HTML sentence with the actor's name in bold black, a like icon for likes only, and the post's
 * first photo when the post has one. Child views are cached in a Holder stored as the view tag, so
 * a recycled row skips inflation and lookups.
 */
package company.shymap.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelActivity;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;

public class AdapterNotiflikecomment_old extends AbstractArrayAdapter<ModelActivity> {

    private static final String TAG = "AdapterNotifLikecomment";
    private final LayoutInflater inflater;

    public AdapterNotiflikecomment_old(Context context) {
        super(context, R.layout.list_notif_likecomment);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        Holder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_notif_likecomment, null);

            holder = new Holder();
            holder.imageProfile = (ImageView) vi.findViewById(R.id.imageProfile);
            holder.textNotif = (TextView) vi.findViewById(R.id.textNotif);
            holder.textTime = (TextView) vi.findViewById(R.id.textTime);
            holder.imageLike = (ImageView) vi.findViewById(R.id.imageLike);
            // imageNews is looked up by an id in the shared list_notif_likecomment layout.
            holder.imageNews = (ImageView) vi.findViewById(R.id.imageNews);
            vi.setTag(holder);
        } else {
            holder = (Holder) vi.getTag();
        }

        ModelActivity activity = getItem(position);

        // set image profile
        UtilImage.setImageWithPlaceholder(getContext(), holder.imageProfile, activity.user[0].users_oauth_photo,
                R.drawable.placeholder_user);

        // set time
        holder.textTime.setText(UtilDate.formatTimeContactFriend(activity.created_at));

        // set text
        String userName = "<b><font color=\"black\">" + activity.user[0].users_oauth_name + "</font></b>";
        // Only "newslikes" and "newscomments" set the text; any other reftable value leaves a
        // recycled row's previous text and icon state in place.
        if (activity.activities_reftable.equals("newslikes")) {
            // like
            String text = userName + " liked your post";
            holder.textNotif.setText(Html.fromHtml(text));
            holder.imageLike.setVisibility(View.VISIBLE);
        } else if (activity.activities_reftable.equals("newscomments")) {
            // comment
            String text = userName + " left a comment on your post: " + activity.newscomment.newscomments_text;
            // The comment text is appended after the markup, so it passes through Html.fromHtml
            // along with the user name.
            holder.textNotif.setText(Html.fromHtml(text));
            holder.imageLike.setVisibility(View.GONE);
        }

        // set image news
        if (activity.news.hasPhoto()) {
            // Only the first file of the post is shown, and only when hasPhoto reports one.
            UtilImage.setImageWithPlaceholder(getContext(), holder.imageNews, activity.news.file[0].newsfiles_url,
                    R.drawable.placeholder_timeline);
            holder.imageNews.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled row does not keep the photo of an earlier post.
            holder.imageNews.setVisibility(View.GONE);
        }

        return vi;
    }

    /**
     * Cached child views of one inflated row.
     */
    static class Holder {
        ImageView imageProfile;
        TextView textNotif;
        TextView textTime;
        ImageView imageLike;
        ImageView imageNews;
    }
}
