/*
 * Binds one news activity into a reused row or dialog layout. assignViewHolder looks up the child
 * views once and stores them in a Holder, and setViewContent then fills them from a ModelActivity
 * each time the row is shown. The Holder keeps state across binds: the id of the bound activity
 * and whether the message image has had a layout pass. The deferred image load checks both, so a
 * reused holder loads only the picture of the activity it currently shows. The like/comment bar is
 * filled by ViewLikeCommentBarHelper through the nested holder, delete clicks go to the caller's
 * Listener, and assignViewHolder must run before setViewContent.
 */
package company.shymap.uihelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelNews;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.ui.ActivityZoomTimeline;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

public class ViewNewsDialogHelper {
	/**
	 * Cached child views plus per-bind state; one instance belongs to one inflated view and is
	 * rebound each time that view is reused.
	 */
	public static class Holder{
		public View containerRemoved;
		public View containerExist;
		public TextView textUserName;
		public TextView textVendorName;
		public TextView textMessage;
		public TextView textDate;
		public TextView textTime;
		public TextView textDistance;
		public ImageView imageUser;
		public ImageView imageMessage;
		public ImageView buttonSuggest;
		public View buttonDelete;
		public ImageView iconCheckin;
		
		/**
		 * Set true by the first global layout pass of imageMessage; after that the photo is loaded
		 * at once instead of waiting for another pass.
		 */
		public boolean imageMessageHasLayout;
		/**
		 * Id of the activity bound last; the layout listener compares it with its own activity to
		 * skip a load for a row that has been rebound since.
		 */
		public long activityId;
		/**
		 * Callers set this to allow the delete button; even then it is shown only when the
		 * signed-in user is also the author.
		 */
		public boolean canDelete=false;
		
		public HolderLikeCommentBar holderLikecommentbar=new HolderLikeCommentBar();
		
		/**
		 * Receives delete clicks; when it is null a delete click does nothing.
		 */
		public Listener listener;
	}
	
	public interface Listener{
		void onClickDelete(ModelActivity activity);
	}
	
	public static class HolderLikeCommentBar extends ViewLikeCommentBarHelper.Holder{
	}
	
	/**
	 * findViewById returns null for ids missing from the layout; setViewContent null-checks the
	 * two containers and buttonDelete but uses the other fields directly.
	 */
	public static void assignViewHolder(final Context context, View vi, final Holder holder){
		
		holder.containerRemoved = vi.findViewById(R.id.containerRemoved);
		holder.containerExist = vi.findViewById(R.id.containerExist);
		
		holder.textUserName=(TextView) vi.findViewById(R.id.usernamearrroundmenews);
        holder.textVendorName=(TextView) vi.findViewById(R.id.chekinPositionTimeline);
        holder.textMessage=(TextView) vi.findViewById(R.id.titlephototimeline);
        holder.imageUser=(ImageView) vi.findViewById(R.id.usericonnewsarroundme);
        holder.imageMessage=(ImageView) vi.findViewById(R.id.userphototimeline);
        holder.iconCheckin=(ImageView) vi.findViewById(R.id.iconcheckinpositionarroundmenews);
        holder.buttonSuggest=(ImageView) vi.findViewById(R.id.icontimelinesendto);
        holder.buttonDelete=vi.findViewById(R.id.buttonDelete);
        
        holder.textDate=(TextView) vi.findViewById(R.id.usertimelinedate);
        holder.textTime=(TextView) vi.findViewById(R.id.usertimelinetime);
        holder.textDistance=(TextView) vi.findViewById(R.id.usertimelinedistance);
        
        ViewLikeCommentBarHelper.assignViewHolder(context, vi, holder.holderLikecommentbar);
	}
	
	public static void setViewContent(final Context context, final Holder holder, final ModelActivity activity){
		setViewContent(context, holder, activity, false);
	}
	
	/**
	 * zoomPicture switches the photo scaling from centerCrop, which fills the box and cuts the
	 * edges, to centerInside, which shows the whole picture. A null news means the activity was
	 * removed: only the container visibility changes, and every other view keeps the content of
	 * the previous bind.
	 */
	public static void setViewContent(final Context context, final Holder holder, final ModelActivity activity, final boolean zoomPicture){
        // The first element of user is taken as the author, so activity.user must hold at least
        // one entry.
        final ModelUser user = activity.user[0];
        // Stored before any listener is built, so the deferred image load compares against this
        // bind's id.
        holder.activityId=activity.id;
        
        if(activity.news!=null){
        	if(holder.containerExist!=null && holder.containerRemoved!=null){
        		holder.containerExist.setVisibility(View.VISIBLE);
        		holder.containerRemoved.setVisibility(View.GONE);
        	}
	        final ModelNews news = activity.news;
	        
	        holder.textUserName.setText(user.users_oauth_name);
	        
	        UtilImage.setImageWithPlaceholder(context, holder.imageUser, user.users_oauth_photo,R.drawable.placeholder_user);
	        holder.imageUser.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent intent = new Intent(context, ActivityProfileUser.class);
	            	intent.putExtra("user", Statics.gson.toJson(user));
	    	        // With an Activity the profile is started for a result with the back-button
	    	        // request code; a plain Context has no startActivityForResult, so it starts
	    	        // the screen normally.
	    	        if(context instanceof Activity){
	    	        	((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	    	        }else{
	    	        	context.startActivity(intent);
	    	        }
	            }
	        });
	        
	        if(news.vendor!=null){
	            holder.textVendorName.setText(news.vendor.vendors_name);
	            holder.iconCheckin.setVisibility(View.VISIBLE);
	            holder.textVendorName.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent=new Intent(context, ActivityShopProfile.class);
	                    intent.putExtra("vendor", Statics.gson.toJson(news.vendor));
	                    if(context instanceof Activity){
	                    	((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	                    }else{
	                    	context.startActivity(intent);
	                    }
	                }
	            });
	        }else{
	            // Cleared so that a reused row does not keep the previous vendor's name.
	            holder.textVendorName.setText("");
	            holder.iconCheckin.setVisibility(View.INVISIBLE);
	        }
	        
	        holder.textMessage.setText(news.news_text);
	        
	        holder.textDate.setText(UtilDate.formatDateTimeline(activity.created_at));
	        holder.textTime.setText(UtilDate.formatTimeTimeline(activity.created_at));
	        holder.textDistance.setText(UtilText.formatDistance(activity.distance));
	        
	        ViewLikeCommentBarHelper.setViewContent(context, holder.holderLikecommentbar, activity);
	        
	        // Reset to the placeholder first, so a reused row does not show the previous
	        // activity's photo while the new one loads.
	        holder.imageMessage.setImageResource(R.drawable.placeholder_timeline);
	        if(news.hasPhoto()){
	        	holder.imageMessage.setVisibility(View.VISIBLE);
	        	// the image is loaded once the view has been laid out, so fit() knows its size
	        	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	        		@SuppressWarnings("deprecation")
	        		public void onGlobalLayout() {
	        			holder.imageMessageHasLayout=true;
	        			// Example: the holder is bound to activity 7 and then rebound to 9 before
	        			// layout; when the listener from the first bind fires, 9 differs from 7,
	        			// so that load is skipped and only the second listener loads.
	        			if(holder.activityId==activity.id){
	        				RequestCreator  requestCreator = Statics.picasso.load(news.file[0].newsfiles_url).placeholder( R.drawable.placeholder_timeline);
	        				if(!zoomPicture){
	        					requestCreator = requestCreator.fit().centerCrop();
	        				}else{
	        					requestCreator = requestCreator.fit().centerInside();
	        				}
	        				requestCreator.into(holder.imageMessage);
	        			}
	        			// Removed after the first pass, loaded or skipped, so later layout passes do
	        			// not start another load.
	        			holder.imageMessage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        		}
	        	};
	        	// After the first layout the view already has a size, so the listener is called
	        	// directly rather than waiting for a layout pass that may never come.
	        	if(!holder.imageMessageHasLayout){
	        		holder.imageMessage.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	        	}else{
	        		globalLayoutListener.onGlobalLayout();
	        	}
	        	// Inside ActivityZoomTimeline the photo gets no click listener, so it cannot open
	        	// another zoom screen on top of itself.
	        	if(!(context instanceof ActivityZoomTimeline)){
	        		holder.imageMessage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
				        	UtilActivityDispatcher.zoomTimeline(context, activity);
						}
					});
	        	}
	        }else{
	        	holder.imageMessage.setVisibility(View.GONE);
	        }
	        
	        
	        holder.buttonSuggest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ModelMessagelink messagelink = new ModelMessagelink(activity);
		            UtilActivityDispatcher.sendSuggestion(context, messagelink);
				}
			});
	        
	        // Ownership is decided by comparing the author's id with the signed-in user returned
	        // by ShymapClient.getUser().
	        if(holder.canDelete && activity.user[0].id==ShymapClient.getUser().id){
		        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(holder.listener!=null){
							holder.listener.onClickDelete(activity);
						}
					}
				});
		        holder.buttonDelete.setVisibility(View.VISIBLE);
	        }else{
	        	if(holder.buttonDelete!=null){
	        		holder.buttonDelete.setVisibility(View.GONE);
	        	}
	        }
        }else{
        	// Removed state: only the removed container is shown, and only when the layout has
        	// both containers.
        	if(holder.containerExist!=null && holder.containerRemoved!=null){
        		holder.containerExist.setVisibility(View.GONE);
        		holder.containerRemoved.setVisibility(View.VISIBLE);
        	}
        }
	}
}
