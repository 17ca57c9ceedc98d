/*
 * Settings tab showing the user's photo and three buttons that open the feedback, profile edit and
 * like/comment notification screens. The unread badge starts hidden and is set on every resume
 * from the counter held by the hosting ActivityDashboard, so this fragment must be hosted by that
 * activity.
 */
package company.shymap.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.service.ShymapClient;
import company.shymap.service.response.ShymapUserCounterResponse;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityFeedback;
import company.shymap.ui.ActivityNotifLikecomment;
import company.shymap.ui.ActivityProfileEdit;
import company.shymap.ui.BaseFragment;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

public class ActivityDashboardTabSetting extends BaseFragment {

	private ImageView imageProfile;
	private TextView textUnread;

	private View buttonContactUs;
	private View buttonProfile;
	private View buttonNotif;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.fragment_setting, container, false);

		buttonContactUs = vi.findViewById(R.id.buttonContactUs);
		buttonProfile = vi.findViewById(R.id.buttonProfile);
		buttonNotif = vi.findViewById(R.id.buttonNotif);
		imageProfile = (ImageView) vi.findViewById(R.id.imageProfile);
		textUnread = (TextView) vi.findViewById(R.id.textUnread);

		// The photo is read from the current user only when the view is created; onResume does not
		// reload it.
		UtilImage.setImageWithPlaceholder(getActivity(), imageProfile, ShymapClient.getUser().users_oauth_photo, R.drawable.placeholder_user);
		// The badge stays hidden until updateTextUnread runs in onResume.
		textUnread.setVisibility(View.GONE);
		buttonContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityFeedback.class);
				startActivity(intent);
			}
		});

		buttonProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityProfileEdit.class);
				startActivity(intent);
			}
		});

		buttonNotif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityNotifLikecomment.class);
				startActivity(intent);
			}
		});

		return vi;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTextUnread();
	}

	/**
	 * Needs an ActivityDashboard host whose counter is non-null. A positive count is formatted and
	 * shown; zero or less hides the badge.
	 */
	public void updateTextUnread() {
		ShymapUserCounterResponse userCounter = ((ActivityDashboard) getActivity()).getUserCounter();
		if (userCounter.notiflikecomment_new > 0) {
			textUnread.setText(UtilText.formatReadercount(userCounter.notiflikecomment_new));
			textUnread.setVisibility(View.VISIBLE);
		} else {
			textUnread.setVisibility(View.GONE);
		}
	}
}
