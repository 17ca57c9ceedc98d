package company.shymap.uihelper;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelVendor;
import company.shymap.model.ModelVendormenu;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilImage;

/**
 * Helpers for creating view for displaying menu info in the shop menu page
 */
public class ViewMenuDialogHelper {

	/**
	 * View holder containing reference to all the sub-views
	 */
	public static class Holder{
		public long menuId;
		public View containerRemoved, containerExist;
		public TextView textName, textAddress;
		public ImageView imageShop, imageMenu;
		public ImageView buttonSuggest;
		
		/**
		 * Set after the first layout pass and never reset. Later binds then load the menu image
		 * directly instead of waiting for layout.
		 */
		public boolean imageMenuHasLayout;
	}
	
	/**
	 * Assign view holder from the parent view
	 * 
	 * @param context
	 * @param vi
	 * @param holder
	 */
	public static void assignViewHolder(Context context, View vi, Holder holder){
		holder.containerRemoved = vi.findViewById(R.id.containerRemoved);
		holder.containerExist = vi.findViewById(R.id.containerExist);
		holder.textName = (TextView) vi.findViewById(R.id.zoomShopName);
		holder.textAddress = (TextView) vi.findViewById(R.id.zoomShopLocation);
		holder.imageShop = (ImageView) vi.findViewById(R.id.zoomShopIcon);
		holder.buttonSuggest = (ImageView) vi.findViewById(R.id.btnSendMenuZoom);
		holder.imageMenu = (ImageView) vi.findViewById(R.id.menuShop);
	}
	
	/**
	 * Update the view to display the provided menu information
	 * 
	 * @param context
	 * @param holder
	 * @param menu
	 */
	public static void setViewContent(final Context context,
			final Holder holder,
			final ModelVendormenu menu) {
		
		if( menu != null ){
			
			if( holder.containerExist != null && holder.containerRemoved != null ){
				
				holder.containerExist.setVisibility(View.VISIBLE);
				holder.containerRemoved.setVisibility(View.GONE);
			}

			holder.menuId = menu.id;

			// vendor is used without a check, so a non-null menu must carry a vendor.
			final ModelVendor vendor = menu.vendor;
			
			holder.textName.setText(vendor.vendors_name);
			holder.textAddress.setText(vendor.vendors_address);
			
			UtilImage.setImageWithPlaceholder(context, holder.imageShop, vendor.vendors_photo, R.drawable.placeholder_shop);
			
			// Set the image once the menu view has been laid out, so fit() knows its size

			final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// This flag is set before the id check, so even a listener from an earlier
					// bind marks the view as laid out.
					holder.imageMenuHasLayout = true;
					// Only a listener whose menu is still bound loads the image; every listener
					// unregisters itself.
					if( holder.menuId == menu.id ){
						Statics.picasso
							.load(menu.vendormenus_url)
							.placeholder(R.drawable.placeholder_menu)
							.fit()
							.centerCrop()
							.into(holder.imageMenu);
					}
					holder.imageMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			};

			// The placeholder is shown at once so a recycled view does not keep the previous menu
			// while layout is pending.
			holder.imageMenu.setImageResource(R.drawable.placeholder_menu);
			if (!holder.imageMenuHasLayout) {
				holder.imageMenu.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
			} else {
				// The view already has a size, so the image loads immediately, with no listener
				// attached.
				onGlobalLayoutListener.onGlobalLayout();
			}
			
			holder.imageMenu.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UtilActivityDispatcher.zoomMenu(context, menu, false);
				}
			
			});
			
			holder.buttonSuggest.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ModelMessagelink messagelink = new ModelMessagelink(menu, vendor);
					UtilActivityDispatcher.sendSuggestion(context, messagelink);
				}
			
			});
			
		} else {
			// menu is null, view unavailable
			
			if( holder.containerExist != null && holder.containerRemoved != null ){
				
				holder.containerExist.setVisibility(View.GONE);
				holder.containerRemoved.setVisibility(View.VISIBLE);
			}
		}
		

	}
}
