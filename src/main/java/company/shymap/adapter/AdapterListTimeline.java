/*
 * Turns a list of timeline activities into rows of three kinds: a news or question post, a
 * display-name change, and a profile-picture change. getView asks getItemViewType for each
 * position's kind and passes the work to the matching builder. Each builder inflates its own
 * layout once and keeps the child views in a holder stored as the view's tag, so recycled rows
 * skip the lookups. Because getViewTypeCount reports three kinds, the list only passes back a
 * recycled view of the same kind, which keeps the holder casts valid. Delete taps on news rows go
 * by position to an optional Listener, and avatar taps open the user's profile.
 */
package company.shymap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelUser;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.uihelper.ViewLikeCommentBarHelper;
import company.shymap.uihelper.ViewNewsDialogHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;

import java.util.ArrayList;
import java.util.List;

public class AdapterListTimeline extends AbstractArrayAdapter<ModelActivity> {

    /**
     * Null until setListener is called. The click handlers read it at click time, so a listener
     * set after the rows are drawn still receives the taps.
     */
    private Listener listener;
    /**
     * The type values must stay in the range 0 to VIEW_TYPE_COUNT - 1, because the list uses them
     * as indexes into its recycling buckets.
     */
    private final static int TYPE_NEWS = 0;
    private final static int TYPE_CHANGE_NAME = 1;
    private final static int TYPE_CHANGE_PROFPIC = 2;
    private final static int VIEW_TYPE_COUNT = 3;
    private LayoutInflater inflater = null;

    public AdapterListTimeline(Context context) {
        super(context, R.layout.list_news_timeline);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Builds a new list in adapter order on each call, so adding to or removing from the result
     * leaves the adapter's contents unchanged.
     */
    public List<ModelActivity> getAllItems(){
        List<ModelActivity> array = new ArrayList<ModelActivity>();
        for(int i=0;i<getCount();i++){
            array.add(getItem(i));
        }
        return array;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Only "news", "newscomments" and "newslikes" reftables are mapped, and only by the news_type
     * of activity.news. Any other combination is logged and returns -1, for which getView gives an
     * empty row.
     */
    @Override
    public int getItemViewType(int position) {
        // The reftable only gates entry, and the row kind comes from news_type alone. For example,
        // reftable "newslikes" with news_type "chpic" gives TYPE_CHANGE_PROFPIC, so a like on a
        // picture change is drawn as a picture-change row.
        ModelActivity activity = getItem(position);
        if (activity.activities_reftable.equals("news")
                || activity.activities_reftable.equals("newscomments") || activity.activities_reftable.equals("newslikes")){
            ModelNews news = activity.news;
            if(news.news_type.equals("news") || news.news_type.equals("ask")){
                return TYPE_NEWS;
            }else if(news.news_type.equals("chname")){
                return TYPE_CHANGE_NAME;
            }else if(news.news_type.equals("chpic")){
                return TYPE_CHANGE_PROFPIC;
            }else{
                Log.e("AdapterListTimeline", "Unknown news type: " + news.news_type);
            }
        }else{
            Log.e("AdapterListTimeline", "Unknown activity: " + activity.activities_reftable + " " + activity.activities_field);
        }
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle these rows or
        // hand them to the other builders.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // The type is computed again here rather than stored, so it always matches the item
        // currently at this position.
        int type = getItemViewType(position);
        if(type==TYPE_NEWS){
            v = getViewNews(position, convertView, parent);
        }else if(type==TYPE_CHANGE_NAME){
            v = getViewChangeName(position, convertView, parent);
        }else if(type==TYPE_CHANGE_PROFPIC){
            v = getViewChangeProfpic(position, convertView, parent);
        }else{
            // An unknown item gets an empty row: the list needs a view for every position.
            v = new View(getContext());
        }
        return v;
    }

    public View getViewNews(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ModelActivity activity = getItem(position);
        ViewNewsDialogHelper.Holder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_news_timeline, parent,
                    false);
            holder = new ViewNewsDialogHelper.Holder();
            ViewNewsDialogHelper.assignViewHolder(getContext(),vi, holder);
            vi.setTag(holder);
        } else {
            holder = (ViewNewsDialogHelper.Holder) vi.getTag();
        }
        //Configurar dialogo para esconder la notificacion del timeline
        holder.canDelete = true;
        // A new listener is built on every bind so that it captures this row's position. A
        // listener left over on a recycled holder would report the position the row showed before.
        holder.listener = new ViewNewsDialogHelper.Listener() {
            @Override
            public void onClickDelete(ModelActivity activity) {
                if(AdapterListTimeline.this.listener!=null){
                    AdapterListTimeline.this.listener.onClickDelete(position);
                }
            }
        };

        // Runs on every bind, for fresh and recycled rows alike, so that every field reflects the
        // current activity.
        ViewNewsDialogHelper.setViewContent(getContext(), holder, activity);

        return vi;
    }

    public View getViewChangeName(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ModelActivity activity = getItem(position);
        // Only the first user in the activity's user array is shown and opened from this row.
        final ModelUser user = activity.user[0];
        HolderChangeName holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_news_timeline_change_display_name, parent,
                    false);
            holder = new HolderChangeName();
            holder.imagePhoto =(ImageView) vi.findViewById(R.id.iconUserChangeName);
            holder.textName = (TextView) vi.findViewById(R.id.userNameChangeName);
            holder.textOldName = (TextView) vi.findViewById(R.id.textOldName);
            holder.textNewName = (TextView) vi.findViewById(R.id.textNewName);
            holder.textTime = (TextView) vi.findViewById(R.id.userNameChangeDate);
            // Binds the like/comment bar's views into the bar holder that was created together
            // with this row holder.
            ViewLikeCommentBarHelper.assignViewHolder(getContext(),vi, holder.holderLikeCommentBar);
            vi.setTag(holder);
        } else {
            holder = (HolderChangeName) vi.getTag();
        }

        //Rellenar Holder (PROFILE PICTURE)
        UtilImage.setImageWithPlaceholder(getContext(), holder.imagePhoto,
                activity.user[0].users_oauth_photo,
                R.drawable.placeholder_user);
        // The click listener is replaced on each bind so that it opens the profile of this row's
        // user, not the user of a previously recycled row.
        holder.imagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostrar Profile info
                Intent intent = new Intent(getContext(),ActivityProfileUser.class);
                // The user is passed to the profile screen as a Gson JSON string under the "user"
                // extra.
                intent.putExtra("user",Statics.gson.toJson(user));
                // startActivityForResult is only available on an Activity. Any other context
                // starts the profile screen without asking for a result.
                if(getContext() instanceof Activity){
                    ((Activity) getContext()).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
                }else{
                    getContext().startActivity(intent);
                }
            }
        });

        holder.textName.setText(activity.user[0].users_oauth_name);

        // The news JSON must carry string values under "oldValue" and "newValue". For example, an
        // oldValue of abc and a newValue of abd are shown as "abc" and 'abd'.
        String oldvalue = activity.news.getNewsJson().get("oldValue").getAsString();
        String newvalue = activity.news.getNewsJson().get("newValue").getAsString();
        holder.textOldName.setText("\""+ oldvalue +"\"");
        holder.textNewName.setText("'"+ newvalue +"'");

        // The bar content is filled on each bind, after the name and time fields are set.
        holder.textTime.setText(UtilDate.formatTimeActivityUser(activity.created_at));

        ViewLikeCommentBarHelper.setViewContent(getContext(), holder.holderLikeCommentBar, activity);

        return vi;
    }

    public View getViewChangeProfpic(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        final ModelActivity activity = getItem(position);
        final ModelUser user = activity.user[0];
        HolderChangeProfpic holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_news_timeline_change_profile_picture, parent,
                    false);
            holder = new HolderChangeProfpic();
            holder.imagePhoto =(ImageView) vi.findViewById(R.id.iconUserChangePicture);
            holder.textName = (TextView) vi.findViewById(R.id.userNameChangePicture);

            holder.imagePhotoChange = (ImageView) vi.findViewById(R.id.userNewPicture);
            holder.textNameChange = (TextView) vi.findViewById(R.id.userNameChangePictureNew);

            holder.textTime = (TextView) vi.findViewById(R.id.userNameChangePictureDate);
            ViewLikeCommentBarHelper.assignViewHolder(getContext(),vi, holder.holderLikeCommentBar);
            vi.setTag(holder);
        } else {
            holder = (HolderChangeProfpic) vi.getTag();
        }

        //Rellenar Holder (PROFILE PICTURE)
        UtilImage.setImageWithPlaceholder(getContext(), holder.imagePhoto,
                user.users_oauth_photo,
                R.drawable.placeholder_user);
        holder.imagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostrar Profile info
                Intent intent = new Intent(getContext(),ActivityProfileUser.class);
                intent.putExtra("user",Statics.gson.toJson(user));
                if(getContext() instanceof Activity){
                    ((Activity) getContext()).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
                }else{
                    getContext().startActivity(intent);
                }
            }
        });
        holder.textName.setText(user.users_oauth_name);


        // The same user name is shown both in the header and under the new picture.
        holder.textNameChange.setText(user.users_oauth_name);
        holder.textTime.setText(UtilDate.formatTimeActivityUser(activity.created_at));

        // The "newValue" string from the news JSON is used as the image source for the new
        // picture, with the user placeholder shown until it loads.
        String newvalue = activity.news.getNewsJson().get("newValue").getAsString();
        UtilImage.setImageWithPlaceholder(getContext(), holder.imagePhotoChange, newvalue,
                R.drawable.placeholder_user);
        // Tapping the new picture passes the whole activity, not only the image, to the zoom
        // screen.
        holder.imagePhotoChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilActivityDispatcher.zoomTimeline(AdapterListTimeline.this.getContext(), activity);
            }
        });

        ViewLikeCommentBarHelper.setViewContent(getContext(), holder.holderLikeCommentBar, activity);

        return vi;
    }

    /**
     * Adds nothing to the helper's holder. It gives each row holder its own bar holder, which is
     * created together with that row holder.
     */
    static class HolderLikeCommentBar extends ViewLikeCommentBarHelper.Holder{
    }

    /**
     * Filled once when the layout is inflated and then reused through the view tag. Only its
     * contents change on later binds.
     */
    static class HolderChangeName{
        public ImageView imagePhoto;
        public TextView textName;
        public TextView textOldName;
        public TextView textNewName;
        public TextView textTime;
        public HolderLikeCommentBar holderLikeCommentBar = new HolderLikeCommentBar();
    }

    static class HolderChangeProfpic{
        public ImageView imagePhoto;
        public TextView textName;
        public ImageView imagePhotoChange;
        public TextView textNameChange;
        public TextView textTime;
        public HolderLikeCommentBar holderLikeCommentBar = new HolderLikeCommentBar();
    }

    /**
     * Receives the adapter position of the news row whose delete action was chosen.
     */
    public interface Listener{
        public void onClickDelete(int position);
    }

}
