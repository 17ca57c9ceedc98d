/*
 * Shows one timeline activity as a small author photo. The photo whose position equals the
 * selected position is marked with a bottom margin. Unlike FragmentZoomTimeline, it reads its
 * arguments in onCreateView, and updateSelectedPosition can be called again later to move the
 * mark. Taps are passed to the Listener given to setListener, which receives this fragment so its
 * position or activity id can be read.
 */
package company.shymap.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelActivity;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilView;

public class FragmentZoomTimelineThumbnail extends BaseFragment {

    private ModelActivity activity;
    int position;
    /**
     * Optional; taps are ignored while it is null.
     */
    Listener listener;

    private ImageButton imageUser;

    public static FragmentZoomTimelineThumbnail newInstance(ModelActivity activity, int position,
                                                            int selectedPosition
    ) {
        FragmentZoomTimelineThumbnail f = new FragmentZoomTimelineThumbnail();
        Bundle args = new Bundle();
        args.putString("activity", Statics.gson.toJson(activity));
        args.putInt("position", position);
        args.putInt("selectedPosition", selectedPosition);
        f.setArguments(args);
        return f;
    }

    public long getActivityId() {
        return activity.id;
    }

    public int getPosition() {
        return position;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        activity = Statics.gson.fromJson(extras.getString("activity"), ModelActivity.class);
        position = extras.getInt("position");
        // selectedPosition is used only for this first layout and is not stored.
        int selectedPosition = extras.getInt("selectedPosition");

        View v = inflater.inflate(R.layout.activity_zoom_user_timeline_thumbnail, container, false);

        imageUser = (ImageButton) v.findViewById(R.id.imageUser);
        UtilImage.setImageWithPlaceholder(getActivity(), imageUser, activity.user[0].users_oauth_photo, R.drawable.placeholder_user);

        // Needs imageUser assigned just above, since it edits that button's layout params.
        updateSelectedPosition(selectedPosition);

        imageUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.OnClickListener(FragmentZoomTimelineThumbnail.this);
            }
        });

        return v;
    }

    /**
     * The selected thumbnail gets a 13 dp bottom margin and all others get zero. For example, with
     * position 2, selecting 2 sets the margin and selecting 3 clears it. It must run after
     * onCreateView has set imageUser, and the button's parent must be a FrameLayout for the cast.
     */
    public void updateSelectedPosition(int selectedPosition) {
        if (position == selectedPosition) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageUser.getLayoutParams();
            int elevation = UtilView.dp2px(13);
            layoutParams.setMargins(0, 0, 0, elevation);
            imageUser.setLayoutParams(layoutParams);
        }
        else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageUser.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            imageUser.setLayoutParams(layoutParams);
        }
    }

    public interface Listener {
        /**
         * Called with the tapped thumbnail itself.
         */
        public void OnClickListener(FragmentZoomTimelineThumbnail thumbnail);
    }
}
