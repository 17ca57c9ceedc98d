/*
 * Fills the friend popup's views from a ModelUser and attaches its three button actions. A caller
 * first binds the sub-views into a Holder with assignViewHolder, then calls one of the
 * setViewContent overloads, which all end in the six-argument version. That version writes the
 * name, photo, last-login text and distance, relabels the left and middle buttons through
 * updateButtons in suggestion mode, and installs click listeners. The listeners read the
 * suggestion flag, the block state and the contact state when clicked, not when bound. Network
 * callbacks write the server's answer back into the shared user object and redraw the buttons only
 * while the holder still shows that user's id.
 */
package company.shymap.uihelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapFriendStatusResponse;
import company.shymap.service.response.ShymapUserBlockResponse;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

import retrofit.client.Response;

/**
 * Helpers for creating view for displaying friend info in the friend popup dialog
 */
public class ViewFriendDialogHelper {

	/**
	 * View holder containing reference to all the sub-views
	 */
	public static class Holder{
		/**
		 * Id of the user the holder currently shows, or 0 after binding a null user; callbacks
		 * compare it with their captured user's id so a holder rebound to someone else is not
		 * redrawn with stale data.
		 */
		public long userId;
		/**
		 * Optional pair: setViewContent toggles them only when both were found, so layouts lacking
		 * either still bind.
		 */
		public View containerRemoved, containerExist;
		public TextView textName, textLastLogin, textDistance;
		public ImageView imageProfpic;
		/**
		 * May be null, in which case setViewContent skips the online indicator.
		 */
		public ImageView iconOnline;
		
		/**
		 * buttonChat and buttonTimeline act as the left and middle buttons; updateButtons restyles
		 * them through the icon and text fields below, and their listeners branch on the same user
		 * state.
		 */
		public View buttonChat, buttonTimeline, buttonSendto;
		public ImageView iconButtonLeft, iconButtonMid;
		public TextView textButtonLeft, textButtonMid;
	}
	
	/**
	 * Assign view holder from the parent view
	 * 
	 * @param context
	 * @param vi
	 * @param holder
	 */
	public static void assignViewHolder(Context context, View vi, Holder holder){
		// Only containerRemoved, containerExist and iconOnline are null-checked later, so every
		// other id here must exist in the inflated layout.
		holder.containerRemoved = vi.findViewById(R.id.containerRemoved);
		holder.containerExist = vi.findViewById(R.id.containerExist);
		holder.textName = (TextView) vi.findViewById(R.id.nameuserfriend);
		holder.imageProfpic = (ImageView) vi.findViewById(R.id.profpic);
		holder.textLastLogin = (TextView) vi.findViewById(R.id.textLastLogin);
		holder.textDistance	= (TextView) vi.findViewById(R.id.textDistance);
		holder.buttonChat = vi.findViewById(R.id.btnchatfrienddialog);
		holder.buttonTimeline = vi.findViewById(R.id.btntimelinefrienddialog);
		holder.buttonSendto = vi.findViewById(R.id.btnsendtofrienddialog);
		
		holder.iconOnline = (ImageView) vi.findViewById(R.id.iconOnline);
		holder.iconButtonLeft = (ImageView) vi.findViewById(R.id.iconButtonLeft);
		holder.iconButtonMid = (ImageView) vi.findViewById(R.id.iconButtonMid);
		holder.textButtonLeft = (TextView) vi.findViewById(R.id.textButtonLeft);
		holder.textButtonMid = (TextView) vi.findViewById(R.id.textButtonMid);
	}
	
	/**
	 * Picks one of three label pairs: blocked gives Blocked / Unblock, in contacts gives Chat /
	 * History, otherwise Block / Add to Contact. The listeners use the same three states to choose
	 * their action.
	 */
	private static void updateButtons(Holder holder, ModelUser user){
		
		if( user.isblocked ){
			
			holder.buttonChat.setBackgroundResource(R.drawable.shape_rectangle_leftrounded_pink);
			holder.iconButtonLeft.setImageResource(R.drawable.ic_blocked);
			holder.textButtonLeft.setText("Blocked");
			
			holder.buttonTimeline.setBackgroundResource(R.drawable.shape_rectangle_leftrounded_lightgreen);
			holder.iconButtonMid.setImageResource(R.drawable.ic_unblock);
			holder.textButtonMid.setText("Unblock");
			
		} else {
			
			if( user.isAddedToContact() ){
				
				holder.buttonChat.setBackgroundResource(R.drawable.shape_rectangle_leftrounded_green);
				holder.iconButtonLeft.setImageResource(R.drawable.ic_chat_icon_white);
				holder.textButtonLeft.setText("Chat");

				holder.buttonTimeline.setBackgroundResource(R.drawable.shape_rectangle_leftrounded_green);
				holder.iconButtonMid.setImageResource(R.drawable.ic_history_white);
				holder.textButtonMid.setText("History");
				
			} else {
				
				holder.buttonChat.setBackgroundResource(R.drawable.shape_rectangle_leftrounded_pink);
				holder.iconButtonLeft.setImageResource(R.drawable.ic_block_white);
				holder.textButtonLeft.setText("Block");

				holder.buttonTimeline.setBackgroundResource(R.drawable.shape_rectangle_leftrounded_lightgreen);
				holder.iconButtonMid.setImageResource(R.drawable.ic_addfriend);
				holder.textButtonMid.setText("Add to Contact");

			}

			
		}
		
		
	}
	
	/**
	 * Update the view to display the provided user information
	 * 
	 * @param context
	 * @param holder
	 * @param user
	 * @param chatWithUser
	 * @param fromUserProfile
	 * @param isFriendSuggestion
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final ModelUser user,
			final ModelUser chatWithUser,
			final boolean fromUserProfile,
			final boolean isFriendSuggestion
			){
		
		// A null user shows the removed container, resets userId to 0 and leaves the earlier click
		// listeners in place.
		if( user != null ){
			
			// Set before anything else so pending callbacks from an earlier binding see a
			// different id and stop redrawing this holder.
			holder.userId = user.id;
			
			if( holder.containerExist != null && holder.containerRemoved != null ){
				holder.containerExist.setVisibility(View.VISIBLE);
				holder.containerRemoved.setVisibility(View.GONE);
			}
			
			holder.textName.setText(user.users_oauth_name);
			UtilImage.setImageWithPlaceholder(context, holder.imageProfpic, user.users_oauth_photo, R.drawable.placeholder_user);
			holder.textLastLogin.setText(UtilText.formatOnlineTime(user.islogin, user.last_location));
			holder.textDistance.setText(UtilText.formatDistance(user.distance));
			
			if( holder.iconOnline != null ){
				ViewUserHelper.setUserOnlineIcon(holder.iconOnline, user);
			}
			
			// The current user is excluded, so on their own card the buttons keep whatever labels
			// they already have.
			if( isFriendSuggestion && user.id != ShymapClient.getUser().id ){
				updateButtons(holder, user);
			}
			
			holder.buttonChat.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Same states updateButtons labels Blocked or Block; in those states the left
					// button never chats. Blocked does nothing, Block posts a block request; every
					// other case falls through to the self, already-chatting and open-chat checks.
					if( isFriendSuggestion && user.id != ShymapClient.getUser().id
							&& ( user.isblocked || !user.isAddedToContact() ) ){
						if( !user.isblocked ){
							final ProgressDialog progress = UtilDialog.showProgress(context, "", "Please wait");
							// The progress dialog is dismissed in both callbacks; on success the
							// server's isblocked replaces the local flag, so the next click takes
							// the matching branch.
							ShymapClient.getApiService().postUserBlock(user.id, new ShymapCallback<ShymapUserBlockResponse>() {
								@Override
								public void onSuccess(ShymapUserBlockResponse obj, Response response) {
									progress.dismiss();
									user.isblocked = obj.isblocked;
									// The user object is updated even when the holder has moved
									// on; only the redraw is skipped.
									if( holder.userId == user.id ){
										updateButtons(holder, user);
									}
								}
								@Override
								public void onFailure(ShymapError error) {
									progress.dismiss();
									UtilDialog.showAlert(context, "Error", error.message);
								}
							});
						}
					} else if( user.id == ShymapClient.getUser().id ){
						UtilDialog.showAlert(context, "", "This user is you");
					} else if( chatWithUser != null && user.id == chatWithUser.id ){
						UtilDialog.showAlert(context, "", "You are currently chatting");
					} else {
						// start chat activity
						Intent intent = new Intent(context, ActivityChatFriend.class);
						intent.putExtra("user", Statics.gson.toJson(user));
						context.startActivity(intent);
					}
				}
			
			});
			
			holder.buttonTimeline.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same gate as the left button; here the middle button reads Unblock or Add to
					// Contact.
					if( isFriendSuggestion && user.id != ShymapClient.getUser().id
							&& ( user.isblocked || !user.isAddedToContact() ) ){
						if( !user.isblocked ){
							final ProgressDialog progress = UtilDialog.showProgress(context, "", "Please wait");
							// FRIEND_REQUEST_NONE calls addAsFriend and FRIEND_REQUEST_APPROVE calls
							// approveAsFriend. Any other status sends nothing.
							if( user.friendRequestStatus == ModelUser.FRIEND_REQUEST_NONE ){
								// Sends the request tagged ADDMETHOD_SUGGESTION; the response's
								// isfriend and friendRequestStatus overwrite the local values
								// before the buttons are redrawn.
								ShymapClient.getApiService().addAsFriend(user.id, ModelFriend.ADDMETHOD_SUGGESTION, new ShymapCallback<ShymapFriendStatusResponse>() {
									@Override
									public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
										progress.dismiss();
										user.isfriend = obj.isfriend;
										user.friendRequestStatus = obj.friendRequestStatus;
										if( holder.userId == user.id ){
											updateButtons(holder, user);
										}
									}
									@Override
									public void onFailure(ShymapError error) {
										progress.dismiss();
										UtilDialog.showAlert(context, "Error", error.message);
									}
								});
							} else if( user.friendRequestStatus == ModelUser.FRIEND_REQUEST_APPROVE ) {
								// Approves an incoming request; the reply overwrites the same two
								// fields as the add path.
								ShymapClient.getApiService().approveAsFriend(user.id, new ShymapCallback<ShymapFriendStatusResponse>() {
									@Override
									public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
										progress.dismiss();
										user.isfriend = obj.isfriend;
										user.friendRequestStatus = obj.friendRequestStatus;
										if( holder.userId == user.id ){
											updateButtons(holder, user);
										}
									}
									@Override
									public void onFailure(ShymapError error) {
										progress.dismiss();
										UtilDialog.showAlert(context, "Error", error.message);
									}
								});
							} else {
								// no request is sent, so nothing would close the progress dialog
								progress.dismiss();
							}
						} else {
							// Blocked user: the middle button unblocks, and the reply's isblocked
							// decides which labels appear next.
							final ProgressDialog progress = UtilDialog.showProgress(context, "", "Please wait");
							ShymapClient.getApiService().postUserUnblock(user.id, new ShymapCallback<ShymapUserBlockResponse>() {
								@Override
								public void onSuccess(ShymapUserBlockResponse obj, Response response) {
									progress.dismiss();
									user.isblocked = obj.isblocked;
									if( holder.userId == user.id ){
										updateButtons(holder, user);
									}
								}
								@Override
								public void onFailure(ShymapError error) {
									progress.dismiss();
									UtilDialog.showAlert(context, "Error", error.message);
								}
							});
						}
					} else if( fromUserProfile ){
						// close activity
						Activity activity = (Activity) context;
						// With fromUserProfile the popup sits on top of that user's profile, so
						// going back replaces opening a second profile; context must be an
						// Activity here or the cast throws.
						activity.onBackPressed();
					} else {
						// start user profile activity
						Intent intent = new Intent(context, ActivityProfileUser.class);
						// The user travels as JSON under the key "user", the same form the chat
						// intent uses.
						intent.putExtra("user",	Statics.gson.toJson(user));
						context.startActivity(intent);
					}
				}
			
			});
			
			holder.buttonSendto.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Works in every state, including blocked users and the current user.
					ModelMessagelink messagelink = new ModelMessagelink(user);
					UtilActivityDispatcher.sendSuggestion(context, messagelink);
				}
			
			});
			
		} else {
			
			holder.userId = 0;
			if( holder.containerExist != null && holder.containerRemoved != null ){
				holder.containerExist.setVisibility(View.GONE);
				holder.containerRemoved.setVisibility(View.VISIBLE);
			}
			
		}

		
	}
	
	/**
	 * Update the view to display the provided user information
	 * 
	 * @param context
	 * @param holder
	 * @param user
	 * @param chatWithUser
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final ModelUser user,
			final ModelUser chatWithUser
			){
		// Neither profile nor suggestion mode: the left button opens chat and the middle one opens
		// the profile.
		setViewContent(context, holder, user, chatWithUser, false, false);
	}
	
	/**
	 * User doesn't need to declare chatWithUser parameter, if no such user available
	 * @param context
	 * @param holder
	 * @param user
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final ModelUser user
			){
		// With no chat partner, the already-chatting alert is never shown.
		setViewContent(context, holder, user, null);
	}
	
}
