/*
 * Lists users for a group in one of three modes fixed at construction. Invite mode shows a toggle
 * per user, stored in invitedUsers keyed by user id. Admin mode shows a kick button, except on the
 * row whose id matches ShymapClient.getUser().id, and forwards its clicks to the listener. Normal
 * mode shows neither control. Name, photo, distance, online text and icon are set in every mode.
 * getInvitedUserIds returns the toggled ids.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.uihelper.ViewUserHelper;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterListMembers extends AbstractArrayAdapter<ModelUser> {
	private LayoutInflater inflater = null;

	public static final int MODE_INVITE = 0;
	public static final int MODE_LIST_NORMAL = 1;
	public static final int MODE_LIST_ADMIN = 2;

	public interface Listener{
		void onClickKickUser(ModelUser user);
	}

	private final String CENTER_TYPE_KEY = "REQUEST_CENTER_ICON_DIALOG";

	private int mode = MODE_INVITE;

	/**
	 * Used as a set: presence of an id means invited, and the value is always true.
	 */
	private Map<Long, Boolean> invitedUsers;

	private Listener listener;
	public AdapterListMembers(Context context, int mode) {
		super(context, R.layout.list_item_group);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mode = mode;

		invitedUsers = new HashMap<>();
	}

	public void setListener(Listener l){
		this.listener = l;
	}

	public List<Long> getInvitedUserIds(){
		// A new list copied from the key set, so later toggles do not change it; the order follows
		// the HashMap and is not defined.
		List<Long> userIds = new ArrayList<Long>();
		userIds.addAll(invitedUsers.keySet());

		return userIds;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// No holder is kept, so each bind looks up every child view again.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_item_group, null);
		}
		View inviteToGroup = vi.findViewById(R.id.inviteMembers);
		View deleteFromGroup = vi.findViewById(R.id.statusMemberUserGroup);

		final ModelUser user = getItem(position);

		switch (mode) {
		case MODE_INVITE:

			inviteToGroup.setVisibility(View.VISIBLE);
			deleteFromGroup.setVisibility(View.GONE);

			final ImageView buttonInvite = (ImageView) vi
					.findViewById(R.id.btninvitenewgroup);
			
			// The icon is set from the map on every bind because a recycled view still shows the
			// previous user's state.
			if (!invitedUsers.containsKey(user.id)) {
				buttonInvite
						.setImageResource(R.drawable.shape_circle_white_blackborder);
			} else {
				buttonInvite.setImageResource(R.drawable.icon_invite_to_group);
			}

			// Replaced on each bind so the listener toggles the user now shown in this row,
			// updating both the map and the icon.
			buttonInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!invitedUsers.containsKey(user.id)) {
						invitedUsers.put(user.id, true);
						buttonInvite
								.setImageResource(R.drawable.icon_invite_to_group);
					} else {
						invitedUsers.remove(user.id);

						buttonInvite
								.setImageResource(R.drawable.shape_circle_white_blackborder);
					}
				}
			});

			break;
		case MODE_LIST_NORMAL:
			inviteToGroup.setVisibility(View.GONE);
			deleteFromGroup.setVisibility(View.GONE);
			break;
		case MODE_LIST_ADMIN:
			inviteToGroup.setVisibility(View.GONE);
			deleteFromGroup.setVisibility(View.VISIBLE);
			if (user.id != ShymapClient.getUser().id) {
				deleteFromGroup.setVisibility(View.VISIBLE);
				View deleteUserGroup = vi.findViewById(R.id.btnkickfromgroup);
				deleteUserGroup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Clicks do nothing until setListener has been called.
						if(listener!=null){
							listener.onClickKickUser(user);
						}
					}

				});
			} else
				deleteFromGroup.setVisibility(View.GONE);
			break;
		}

		TextView userinvitenewgroup = (TextView) vi
				.findViewById(R.id.userinvitenewgroup);

		TextView textLastLogin = (TextView) vi.findViewById(R.id.statustime);

		TextView textIsfriend = (TextView) vi
				.findViewById(R.id.statusfriendornot);

		ImageView iconOnline = (ImageView) vi
				.findViewById(R.id.iconstatususerinvite);

		TextView textDistance = (TextView) vi
				.findViewById(R.id.userdistancegroup);

		userinvitenewgroup.setText(user.users_oauth_name);

		ImageView imageProfpic = (ImageView) vi
				.findViewById(R.id.imageProfpic);
		UtilImage.setImageWithPlaceholder(this.getContext(), imageProfpic,
				user.users_oauth_photo, R.drawable.placeholder_user);

		textDistance.setText(UtilText.formatDistance(user.distance));

		textLastLogin.setText(UtilText.formatOnlineTime(user.islogin,
				user.last_location));

		// The friend label is shown only in invite mode and is empty for non-friends.
		if (mode == MODE_INVITE) {
			textIsfriend.setVisibility(View.VISIBLE);
			textIsfriend.setText(user.isfriend ? "( friend )" : "");
		} else {
			textIsfriend.setVisibility(View.GONE);
		}

		ViewUserHelper.setUserOnlineIcon(iconOnline, user);

		return vi;
	}
}
