/*
 * Shows friends as profile thumbnails with an optional map-off badge and a border for selected
 * users. Whether a user is map-off or selected is asked of the Delegate on every getView call, so
 * the adapter keeps no such state. A change shows only after the rows are bound again.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.utils.UtilImage;

public class AdapterWhomoveFriends extends AbstractArrayAdapter<ModelUser> {

    /**
     * The caller supplies per-user state; both methods are called for every bound row and must not
     * be null.
     */
    public interface Delegate {
        public boolean isUserMapOff(ModelUser user);
        public boolean isUserSelected(ModelUser user);
    }

    private Delegate delegate;
    private final LayoutInflater inflater;

    public AdapterWhomoveFriends(Context context, Delegate delegate) {
        super(context, R.layout.activity_who_move_friend_thumbnail);
        this.delegate = delegate;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ModelUser user = getItem(position);
        Holder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.activity_who_move_friend_thumbnail, null);

            holder = new Holder();
            holder.containerBorder = vi.findViewById(R.id.containerBorder);
            holder.imageProfile = (ImageView) vi.findViewById(R.id.imageProfile);
            holder.imageMapoff = (ImageView) vi.findViewById(R.id.imageMapoff);
            vi.setTag(holder);
        } else {
            holder = (Holder) vi.getTag();
        }

        // The placeholder stands in for the user photo.
        UtilImage.setImageWithPlaceholder(getContext(), holder.imageProfile, user.users_oauth_photo,
                R.drawable.placeholder_user);

        // set map off
        if (delegate.isUserMapOff(user)) {
            holder.imageMapoff.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled row does not keep a badge from another user.
            holder.imageMapoff.setVisibility(View.GONE);
        }

        // set border
        if (delegate.isUserSelected(user)) {
            holder.containerBorder.setBackgroundResource(R.drawable.shape_whomove_friend_border);
        } else {
            // A null background clears a border left over from a recycled, previously selected
            // row.
            holder.containerBorder.setBackgroundDrawable(null);
        }

        return vi;
    }

    private static class Holder {
        View containerBorder;
        ImageView imageProfile;
        ImageView imageMapoff;
    }

}
