package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapUserBlockResponse;
import company.shymap.utils.UtilImage;

import retrofit.client.Response;

public class AdapterListBlock extends AbstractArrayAdapter<ModelUser> {

	LayoutInflater inflater;

	public AdapterListBlock(Context context) {
		super(context, R.layout.list_block_item);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View vi = convertView;

		// New rows cache their child views in a Holder tag, and recycled rows reuse it.
		if (vi == null) {
			vi = inflater.inflate(R.layout.list_block_item, null);

			holder = new Holder();
			holder.imageUser = (ImageView) vi.findViewById(R.id.imageUser);
			holder.textName = (TextView) vi.findViewById(R.id.textName);
			holder.buttonBlock = (Button) vi.findViewById(R.id.buttonBlock);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		final ModelUser user = getItem(position);
		// Records which user this row now shows, so late callbacks can tell if the view was
		// recycled.
		holder.userId = user.id;
		UtilImage.setImageWithPlaceholder(getContext(), holder.imageUser, user.users_oauth_photo, R.drawable.placeholder_user);
		holder.textName.setText(user.users_oauth_name);
		
		updateButtonBlock(holder, user);

		// Final copy so the click listener and network callbacks can refer to this row's holder.
		final Holder boundHolder = holder;
		
		holder.buttonBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (user.isblocked) {
					// The flag flips before the request so the label changes at once; a successful
					// reply then sets it to the server's value, and a failure flips it back.
					user.isblocked = user.isblocked ? false : true;
					updateButtonBlock(boundHolder, user);
					
					ShymapClient.getApiService()
					.postUserUnblock(user.id, new ShymapCallback<ShymapUserBlockResponse>() {

						@Override
						public void onSuccess(ShymapUserBlockResponse obj, Response response) {
							user.isblocked = obj.isblocked;
							// The server's block count is copied to the current user and stored.
							ShymapClient.getUser().blockcount = obj.count;
							ShymapClient.getInstance().storeUser(getContext());
							
							// To ensure the boundHolder
							// is still tied to the current
							// view that is/was pointing
							// to the relevant object,
							// and not to an object in
							// this position of the list.
							if (boundHolder.userId == user.id) {
								updateButtonBlock(boundHolder, user);
							}
						}

						@Override
						public void onFailure(ShymapError error) {
							user.isblocked = !user.isblocked;
							if (boundHolder.userId == user.id) {
								updateButtonBlock(boundHolder, user);
							}
						}
						
					});
				} else {
					user.isblocked = user.isblocked ? false : true;
					updateButtonBlock(boundHolder, user);
					
					ShymapClient.getApiService()
					.postUserBlock(user.id, new ShymapCallback<ShymapUserBlockResponse>() {

						@Override
						public void onSuccess(ShymapUserBlockResponse obj, Response response) {
							user.isblocked = obj.isblocked;
							ShymapClient.getUser().blockcount = obj.count;
							ShymapClient.getInstance().storeUser(getContext());
							
							// To ensure the boundHolder
							// is still tied to the current
							// view that is/was pointing
							// to the relevant object,
							// and not to an object in
							// this position of the list.
							if (boundHolder.userId == user.id) {
								updateButtonBlock(boundHolder, user);
							}
						}

						@Override
						public void onFailure(ShymapError error) {
							user.isblocked = !user.isblocked;
							if (boundHolder.userId == user.id) {
								updateButtonBlock(boundHolder, user);
							}
						}
						
					});
				}
			}
		});

		return vi;
	}
	
	private void updateButtonBlock (Holder holder, ModelUser user) {
		if (user.isblocked) {
			holder.buttonBlock.setText("Unblock");
		} else {
			holder.buttonBlock.setText("Block");
		}
	}

	/**
	 * Per-row view cache; userId is the user last bound to this row.
	 */
	static class Holder {
		ImageView imageUser;
		TextView textName;
		Button buttonBlock;
		long userId;
	}

}
