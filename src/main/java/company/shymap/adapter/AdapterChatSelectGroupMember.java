/*
 * Shows users as list rows with a photo, a name and a check button, and keeps at most one row
 * selected by its position. getView binds each row and gives its button a click listener. A click
 * on an unselected row stores that position, marks its button, and has the parent list redraw the
 * previously selected row so its mark clears. getSelectedPosition returns null until a button is
 * clicked.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilView;

public class AdapterChatSelectGroupMember extends AbstractArrayAdapter<ModelUser> {

	LayoutInflater inflater;
	/**
	 * Null means nothing has been chosen yet.
	 */
	private Integer selectedPosition = null;

	public AdapterChatSelectGroupMember(Context context) {
		super(context, R.layout.list_chat_select_group_member_item);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public Integer getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_chat_select_group_member_item,
					null);
		}

		ModelUser user = getItem(position);

		ImageView imagePhoto = (ImageView) vi.findViewById(R.id.imagePhoto);
		TextView textName = (TextView) vi.findViewById(R.id.textName);
		final Button buttonCheck = (Button) vi.findViewById(R.id.buttonCheck);
		
		UtilImage.setImageWithPlaceholder(getContext(), imagePhoto, user.users_oauth_photo, R.drawable.placeholder_user);
		textName.setText(user.users_oauth_name);

		// Rows are recycled, so every bind sets the mark again. For example, with row 3 selected,
		// a view reused for row 7 gets the white circle.
		if (selectedPosition != null && position == selectedPosition)
			buttonCheck.setBackgroundResource(R.drawable.icon_invite_to_group);
		else
			buttonCheck.setBackgroundResource(R.drawable.shape_circle_white_blackborder);
		
		buttonCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking the selected row again does nothing, so a selection can't be cleared.
				if (selectedPosition == null || position != selectedPosition) {
					Integer oldPosition = selectedPosition;
					selectedPosition = position;
					buttonCheck.setBackgroundResource(R.drawable.icon_invite_to_group);
					if (oldPosition != null)
						refreshView(oldPosition, parent);
				}
			}
		});

		return vi;
	}
	
	/**
	 * The parent passed to getView must be a ListView, or this cast fails.
	 */
	private void refreshView(int position, ViewGroup parent) {
		ListView list = (ListView) parent;
		UtilView.refreshListViewItem(position, list);
	}

}
