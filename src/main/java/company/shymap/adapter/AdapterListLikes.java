/*
 * Lists the users behind BaseModelLike items, reusing each row's views through a Holder stored in
 * the row's tag; photos load through UtilImage with a user placeholder.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.BaseModelLike;
import company.shymap.model.ModelUser;
import company.shymap.utils.UtilImage;

/**
 * Rows of likers: photo and name of each like's user.
 */
public class AdapterListLikes extends AbstractArrayAdapter<BaseModelLike> {

	LayoutInflater inflater;

	public AdapterListLikes(Context context) {
		super(context, R.layout.list_like_item);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View vi = convertView;

		// Only a fresh row is inflated and searched; a reused row takes its Holder from the tag.
		if (vi == null) {
			vi = inflater.inflate(R.layout.list_like_item, parent, false);

			holder = new Holder();
			holder.imageUser = (ImageView) vi.findViewById(R.id.imageUser);
			holder.textName = (TextView) vi.findViewById(R.id.textName);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		// getUser may return null; such a row gets a null photo, so the placeholder shows, and an
		// empty name instead of the previous row's.
		ModelUser user = getItem(position).getUser();
		UtilImage.setImageWithPlaceholder(getContext(), holder.imageUser, user != null ? user.users_oauth_photo : null, R.drawable.placeholder_user);
		holder.textName.setText(user != null ? user.users_oauth_name : "");

		return vi;
	}

	static class Holder {
		ImageView imageUser;
		TextView textName;
	}
}
