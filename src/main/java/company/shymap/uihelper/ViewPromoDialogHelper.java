/*
 * Binds one promo into a reused layout in two steps. assignViewHolder caches the child views in a
 * Holder, and setViewContent then fills the shop header, promo text, date, distance, promo photo
 * and like/comment bar from a ModelPromo. Taps on the photo, the suggest button and the shop
 * header start other screens, passing models as JSON made by Statics.gson. The Holder remembers
 * whether the promo image has been laid out, so the photo is loaded through a one-time layout
 * listener on the first bind and directly on later binds.
 */
package company.shymap.uihelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelPromo;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.ui.ActivityShopTimelineList;
import company.shymap.ui.ActivityZoomPromo;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

public class ViewPromoDialogHelper {
	/**
	 * Per-view cache that is reused across binds; promoId and imagePromoHasLayout carry over from
	 * one promo to the next.
	 */
	public static class Holder{
		public View containerHeader;
		public View containerRemoved;
		public View containerExist;
		public TextView textName;
		public TextView textAddress;
		public TextView textPromo;
		public TextView textDate;
		public TextView textTime;
		public TextView textDistance;
		public ImageView imageShop;
		public ImageView buttonSuggest;
		public ImageView imagePromo;
		
		public long promoId;
		/**
		 * Becomes true on the first layout pass of imagePromo and stays true, so later binds load
		 * the photo at once.
		 */
		public boolean imagePromoHasLayout;
		
		HolderLikeCommentBar holderLikecommentbar=new HolderLikeCommentBar();
	}
	
	public static class HolderLikeCommentBar extends ViewLikeCommentBarHelper.Holder{
	}
	
	public static void assignViewHolder(Context context, View vi, Holder holder){
		holder.containerHeader=vi.findViewById(R.id.containerHeader);
		holder.containerRemoved = vi.findViewById(R.id.containerRemoved);
		holder.containerExist = vi.findViewById(R.id.containerExist);
		holder.textName=(TextView) vi.findViewById(R.id.shopnametimeline);
        holder.textAddress=(TextView) vi.findViewById(R.id.shopdesctimeline);
        holder.imageShop=(ImageView) vi.findViewById(R.id.shopicontimeline);
        holder.buttonSuggest=(ImageView) vi.findViewById(R.id.icontimelinesendto);
        holder.imagePromo=(ImageView) vi.findViewById(R.id.shopproducttimeline);
        holder.textPromo=(TextView) vi.findViewById(R.id.titleproducttimeline);
        
        holder.textDate=(TextView) vi.findViewById(R.id.shoptimelinedate);
        holder.textTime=(TextView) vi.findViewById(R.id.shoptimelinetime);
        holder.textDistance=(TextView) vi.findViewById(R.id.shoptimelinedistance);
        
        ViewLikeCommentBarHelper.assignViewHolder(context, vi, holder.holderLikecommentbar);
	}
	
	/**
	 * A null promo only switches the container visibility, and only when both containers exist;
	 * all other views keep their previous content.
	 */
	public static void setViewContent(final Context context, final Holder holder, final ModelPromo promo){
		 if(promo!=null){
			 if(holder.containerExist!=null && holder.containerRemoved!=null){
				 holder.containerExist.setVisibility(View.VISIBLE);
				 holder.containerRemoved.setVisibility(View.GONE);
			 }
	         holder.promoId=promo.id;
	         // vendor must be non-null: its name, address, photo and distance are read without
	         // checks.
	         final ModelVendor vendor=promo.vendor;
	         holder.textName.setText(vendor.vendors_name);
	         holder.textAddress.setText(vendor.vendors_address);
	         holder.textDate.setText(UtilDate.formatDateTimeline(promo.created_at));
	         holder.textTime.setText(UtilDate.formatTimeTimeline(promo.created_at));
	         // The distance shown is the vendor's, not a value stored on the promo.
	         holder.textDistance.setText(UtilText.formatDistance(promo.vendor.distance));
	         
	         ViewLikeCommentBarHelper.setViewContent(context, holder.holderLikecommentbar, promo);
	         
	         UtilImage.setImageWithPlaceholder(context, holder.imageShop, vendor.vendors_photo,R.drawable.placeholder_shop);
	         if(promo.hasPhoto()){
	        	 // The placeholder is set first, so a reused row does not flash the previous
	        	 // promo's photo.
	        	 holder.imagePromo.setImageResource(R.drawable.placeholder_timeline);
	        	 if(!holder.imagePromoHasLayout){
	        		 holder.imagePromo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							holder.imagePromoHasLayout=true;
							// fit() needs the view's measured size, which is known only from this
							// callback onward on the first bind.
							Statics.picasso.load(promo.file[0].promofiles_url).placeholder( R.drawable.placeholder_timeline).fit().centerCrop().into(holder.imagePromo);
							// Loads once: a later layout pass must not load this promo into a row
							// that shows another by then.
							holder.imagePromo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
	        	 }else{
					// The view has already been laid out, so its size is known and the load can
					// start straight away.
					Statics.picasso.load(promo.file[0].promofiles_url).placeholder( R.drawable.placeholder_timeline).fit().centerCrop().into(holder.imagePromo);
	        	 }
		         holder.imagePromo.setVisibility(View.VISIBLE);
	         }else{
	        	 holder.imagePromo.setVisibility(View.GONE);
	         }
	         
	         // Attached even when there is no photo; the view is then GONE and cannot be tapped.
	         holder.imagePromo.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 Intent intent = new Intent(context, ActivityZoomPromo.class);
	            	 intent.putExtra("promo", Statics.gson.toJson(promo));
	                 if(context instanceof Activity){
	                	 ((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	                 }else{
	                	 context.startActivity(intent);
	                 }
	             }
	         });
	
	         holder.buttonSuggest.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	ModelMessagelink messagelink = new ModelMessagelink(promo);
	            	UtilActivityDispatcher.sendSuggestion(context, messagelink);
	             }
	         });
	         
	         holder.containerHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Inside ActivityShopTimelineList a header tap does nothing; everywhere
						// else it opens the vendor's profile.
						if(!(context instanceof ActivityShopTimelineList)){
							Intent intent=new Intent(context, ActivityShopProfile.class);
					        intent.putExtra("vendor", Statics.gson.toJson(vendor));
					        if(context instanceof Activity){
								((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
							}else{
								context.startActivity(intent);
							}
						}
					}
				});
	         
	         holder.textPromo.setText(promo.promos_text);
		 }else{
	        	if(holder.containerExist!=null && holder.containerRemoved!=null){
	        		holder.containerExist.setVisibility(View.GONE);
	        		holder.containerRemoved.setVisibility(View.VISIBLE);
	        	}
	     }
	}
}
