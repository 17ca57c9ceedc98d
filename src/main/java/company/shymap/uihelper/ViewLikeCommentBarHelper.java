package company.shymap.uihelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.BaseModelLikeCommentable;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelPromo;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapLikeCommentServiceWrapper;
import company.shymap.service.response.ShymapLikeResponse;
import company.shymap.ui.ActivityNewsComments;

import retrofit.client.Response;

/**
 * Helpers for creating view for displaying the like and comment bar
 */
public class ViewLikeCommentBarHelper {

	/**
	 * Holder containing reference to all its subviews
	 */
	public static class Holder{
		/**
		 * Id of the model currently bound. Like callbacks check it before redrawing, because the
		 * holder may have been rebound to another item.
		 */
		public long modelId;
		public TextView captionLike, captionComment;
		public ImageView iconUnread, iconLikeHeart;
		public TextView textLikeCount, textCommentCount;

		/**
		 * May be null. It is told only about like changes confirmed by the server while the holder
		 * still shows that model.
		 */
		public Listener listener; 
		
		/**
		 * Set this to false if the comment clicking is handled by other view element (for example, root view)
		 * and want to avoid duplicate action
		 */
		public boolean canClickCaptionComment = true;
	}
	
	/**
	 * Interface for listener that can get notified about like updating 
	 */
	public static interface Listener{
		void OnLikeUpdate(BaseModelLikeCommentable model);
	}
	
	/**
	 * Assign subviews into the view holder
	 * 
	 * @param context
	 * @param vi
	 * @param holder
	 */
	public static void assignViewHolder(Context context, View vi, Holder holder){
		holder.captionLike = (TextView) vi.findViewById(R.id.captionLike);
		holder.captionComment = (TextView) vi.findViewById(R.id.captionComment);
		holder.iconUnread = (ImageView) vi.findViewById(R.id.iconUnread);
		holder.iconLikeHeart = (ImageView) vi.findViewById(R.id.iconLikeHeart);
		holder.textLikeCount = (TextView) vi.findViewById(R.id.textLikeCount);
		holder.textCommentCount = (TextView) vi.findViewById(R.id.textCommentCount);
	}
	
	/**
	 * The caption offers the opposite action: a liked item reads "Unlike".
	 */
	private static void updateLike(Holder holder, BaseModelLikeCommentable model){
		if( model.islike ){
			holder.captionLike.setText("Unlike");
			holder.iconLikeHeart.setImageResource(R.drawable.ic_like_pink);
		} else {
			holder.captionLike.setText("Like");
			holder.iconLikeHeart.setImageResource(R.drawable.ic_like);
		}
		holder.textLikeCount.setText(Integer.toString(model.like));
	}
	
	/**
	 * Update the view to display like and comment count for the provided model item.
	 * It will also register action when user click on like or comment
	 * @param context
	 * @param holder
	 * @param activity
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final ModelActivity activity){
		// The like and comment target is the activity's news item. The activity itself is passed
		// on so the comment screen receives it.
		setViewContent(context, holder, activity.news, activity);
	}
	
	/**
	 * Update the view to display like and comment count for the provided model item.
	 * It will also register action when user click on like or comment
	 * @param context
	 * @param holder
	 * @param promo
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final ModelPromo promo){
		// No wrapping activity exists here, so the comment screen receives the promo itself.
		setViewContent(context, holder, promo, null);
	}
	
	/**
	 * Update the view to display like and comment count for the provided model item.
	 * It will also register action when user click on like or comment
	 * @param context
	 * @param holder
	 * @param archive
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final ModelArchivedlocation archive){
		setViewContent(context, holder, archive, null);
	}
	
	/**
	 * Update the view to display like and comment count for the provided model item.
	 * It will also register action when user click on like or comment
	 * @param context
	 * @param holder
	 * @param model
	 * @param activity
	 */
	public static void setViewContent(
			final Context context,
			final Holder holder, 
			final BaseModelLikeCommentable model,
			final ModelActivity activity){
		
		holder.modelId = model.id;
		
		updateLike(holder, model);
		holder.textCommentCount.setText(Integer.toString(model.commentcount));
		
		// Comment unread icon
		if( model.commenthasread ){
			holder.iconUnread.setVisibility(View.GONE);
		} else {
			holder.iconUnread.setVisibility(View.VISIBLE);
		}
		
		holder.captionLike.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The flip is optimistic: the views change at once, and the server's answer
				// replaces them on success. On failure the local change stays until the next bind.
				if( model.islike ){
					model.islike = !model.islike;
					model.like--;
					updateLike(holder, model);
					ShymapLikeCommentServiceWrapper.createFor(model).postUnlike(new ShymapCallback<ShymapLikeResponse>() {
						@Override
						public void onSuccess(ShymapLikeResponse obj, Response response) {
							// The server count overwrites the local estimate. For example, 5 likes
							// show as 6 after the tap, and a reply of 7 then shows 7.
							model.like = obj.count;
							model.islike = obj.islike;
							// The model is always updated, but views and listener only if this
							// holder still shows the same id.
							if( holder.modelId == model.id ){
								updateLike(holder, model);
								if( holder.listener != null ){
									holder.listener.OnLikeUpdate(model);
								}
							}
						}
						@Override
						public void onFailure(ShymapError error) {
						}
					});
				} else {
					model.islike = !model.islike;
					model.like++;
					updateLike(holder, model);
					ShymapLikeCommentServiceWrapper.createFor(model).postLike(new ShymapCallback<ShymapLikeResponse>() {
						@Override
						public void onSuccess(ShymapLikeResponse obj, Response response) {
							model.like = obj.count;
							model.islike = obj.islike;
							if( holder.modelId == model.id ){
								updateLike(holder, model);
								if( holder.listener != null ){
									holder.listener.OnLikeUpdate(model);
								}
							}
						}
						@Override
						public void onFailure(ShymapError error) {
						}
					});
				}
				
			}
			
		});
		
		holder.captionComment.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is read at click time, so changing it after binding still takes effect.
				if( holder.canClickCaptionComment ){
					
					// start News comment activity
					
					Intent intent = new Intent(context, ActivityNewsComments.class);
					// News sends the wrapping activity, which is null when called through the
					// promo or archive overloads. Models outside these three types send no extra.
					if( model instanceof ModelNews ){
						intent.putExtra("activity", Statics.gson.toJson(activity));
					} else if( model instanceof ModelPromo ){
						intent.putExtra("promo", Statics.gson.toJson(model));
					} else if( model instanceof ModelArchivedlocation ){
						intent.putExtra("archive", Statics.gson.toJson(model));
					}
					
					// Only an Activity can receive the result with request code REQUEST_CODE_DETECT_BACK_BUTTON. Other
					// contexts just start the screen.
					if( context instanceof Activity ){
						((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);	
					} else {
						context.startActivity(intent);
					}
				}
			}
		
		});
		
		
	}
	
}
