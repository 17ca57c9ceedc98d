/*
 * Shows ModelFriend items from the array adapter as rows with the friend's name and photo, and
 * reports a tap on a row to the listener with that friend's user. Each getView call reuses the
 * recycled row if one is given, looks up its subviews again, and attaches a new click handler for
 * the friend at that position.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelUser;
import company.shymap.utils.UtilImage;

public class AdapterListFriends extends AbstractArrayAdapter<ModelFriend>
{
	//--------------------------------------------------------------------------
	private LayoutInflater inflater = null;

	//--------------------------------------------------------------------------
	private TextView userFriendName;
	/**
	 * These fields hold only the row being bound during the current getView call; they are
	 * overwritten on each call and carry nothing between rows.
	 */
	private TextView userFriendStatus;
	private TextView userFriendDistance;
	private ImageView userFriendPicture;

	//--------------------------------------------------------------------------
	public interface AdapterListFriendsListener
	{
		void onClickUser(ModelUser modelUser);
	}

	//--------------------------------------------------------------------------
	private AdapterListFriendsListener listener;

	//--------------------------------------------------------------------------
	public AdapterListFriends(Context context, AdapterListFriendsListener listener)
	{
		super(context, R.layout.list_friend_contact);

		this.listener = listener;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//--------------------------------------------------------------------------
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View vi=convertView;

		if (convertView==null) {
			vi = inflater.inflate(R.layout.list_friend_contact, null);
		}

		// Data binding, to set the view by good layout...
		LinearLayout friendList = (LinearLayout) vi.findViewById(R.id.userlist);

		// Subviews are looked up on every call because no holder is stored on the row.
		userFriendName = (TextView) vi.findViewById(R.id.friendName);
		userFriendStatus = (TextView) vi.findViewById(R.id.friendStatustime);
		userFriendDistance = (TextView) vi.findViewById(R.id.friendDistance);
		userFriendPicture = (ImageView) vi.findViewById(R.id.friendPicture);

		ModelFriend friend = getItem(position);
		final ModelUser userfriend = friend.userfriend;

		// Assign the text to the view...
		userFriendName.setText(userfriend.users_oauth_name);

		// Assign Picture
		UtilImage.setImageWithPlaceholder(getContext(), userFriendPicture, userfriend.users_oauth_photo, R.drawable.placeholder_user);

		// The whole row is the click target. The listener is not checked for null, so the
		// constructor must receive one.
		friendList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				listener.onClickUser(userfriend);
			}
		});

		return vi;
	}
	//--------------------------------------------------------------------------
}
