/*
 * Shows each group as a row with its name and its photo, using placeholder_group as the fallback
 * image.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelGroup;
import company.shymap.utils.UtilImage;

public class AdapterListNewInvitation extends AbstractArrayAdapter<ModelGroup> {

	private LayoutInflater inflater = null;
	/**
	 * Reassigned on every getView, so these fields only ever hold the views of the most recently
	 * bound row.
	 */
	private TextView userInvitation;
	private TextView userInviteStatus;

	public AdapterListNewInvitation(Context context) {
		super(context, R.layout.list_invitation_contact);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		ModelGroup group = getItem(position);

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_invitation_contact, null);
		}

		// The views are looked up on every call because no holder is cached in the view tag.
		userInvitation = (TextView) vi.findViewById(R.id.userorgroupinvite);
		userInviteStatus = (TextView) vi.findViewById(R.id.statusormembergroup);
		ImageView imagePhoto = (ImageView) vi.findViewById(R.id.imagePhoto);

		userInvitation.setText(group.name);

		UtilImage.setImageWithPlaceholder(this.getContext(), imagePhoto,
				group.groups_photo, R.drawable.placeholder_group);

		return vi;
	}
}
