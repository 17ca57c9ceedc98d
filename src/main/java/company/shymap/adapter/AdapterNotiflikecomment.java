/*
 * Fills each row of a notification list about likes and comments on a recorded location history.
 * Each row shows the actor's profile photo, a relative time, an HTML sentence naming the actor, a
 * like icon for likes only, and a static map centred on the history's newest recorded point with
 * that point's marker. Recycled rows keep their child views in a Holder stored as the view tag, so
 * inflation and view lookups happen once per row view. The map URL needs the image's measured
 * size, so it is built in a one-shot layout listener.
 */
package company.shymap.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelRecordedlocation;
import company.shymap.uihelper.HistoryPointHelper;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilMap;

public class AdapterNotiflikecomment extends AbstractArrayAdapter<ModelActivity> {

    private static final String TAG = "AdapterNotifLikecomment";
    private final LayoutInflater inflater;

    public AdapterNotiflikecomment(Context context) {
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
            holder.imageMap = (ImageView) vi.findViewById(R.id.imageMap);
            holder.imagePoint = (ImageView) vi.findViewById(R.id.imagePoint);
            holder.textPointNumber = (TextView) vi.findViewById(R.id.textNumber);
            // The tag carries the Holder so a recycled row in the else branch gets its children
            // back without another findViewById pass.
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
        // Only these two reftable values are handled; for any other value, textNotif and imageLike
        // keep whatever a recycled row last showed.
        if (activity.activities_reftable.equals("archivedlocationlikes")) {
            // like
            String text = userName + " liked "
                    + UtilDate.formatDateHistory(activity.archivedlocation.local_date) + " history";
            // Html.fromHtml turns the bold black font markup around the user name into styled
            // text.
            holder.textNotif.setText(Html.fromHtml(text));
            // The like icon is set in both branches because a recycled row may come from the other
            // kind of notification.
            holder.imageLike.setVisibility(View.VISIBLE);
        } else if (activity.activities_reftable.equals("archivedlocationcomments")) {
            // comment
            String text = userName + " left a comment on "
                    + UtilDate.formatDateHistory(activity.archivedlocation.local_date) + " history: "
                    + activity.archivedlocationcomment.text;
            holder.textNotif.setText(Html.fromHtml(text));
            holder.imageLike.setVisibility(View.GONE);
        }

        // set image map, and map point
        final ImageView imageMap = holder.imageMap;
        // The last element of records is used as the newest point; an empty records array throws
        // ArrayIndexOutOfBoundsException here.
        final ModelRecordedlocation newestRecord = activity.archivedlocation.records[activity.archivedlocation.records.length -1];
        final LatLng location = newestRecord.getPosition();
        // The listener is added on every getView call because the view has no width or height
        // until layout runs.
        holder.imageMap.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Zoom 16 and a map size equal to the view's pixel size, so a 300 by 150
                        // image asks for a 300 by 150 map.
                        String url = UtilMap.getGoogleStaticMapsUrl(
                                location.latitude, location.longitude,
                                16, imageMap.getWidth(), imageMap.getHeight(), "", true);
                        Statics.picasso
                                .load(url)
                                .into(imageMap);

                        // Removing the listener after the first layout pass loads the map once per
                        // registration instead of on every later layout; this deprecated call is
                        // why SuppressWarnings sits on the method.
                        imageMap.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });

        // set point
        HistoryPointHelper.setHistoryPoint(holder.imagePoint, holder.textPointNumber, newestRecord);

        return vi;
    }

    /**
     * Cached child views of one inflated row, reused on recycling.
     */
    static class Holder {
        ImageView imageProfile;
        TextView textNotif;
        TextView textTime;
        ImageView imageLike;
        ImageView imageMap;
        ImageView imagePoint;
        TextView textPointNumber;
    }
}
