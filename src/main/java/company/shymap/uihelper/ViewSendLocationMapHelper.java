/*
 * Fills a shared-location card with a movement summary, an optional saved place, the sender's
 * photo and a static map image of the shared coordinates. assignViewHolder caches the views and
 * blanks the text and place views, and setViewContent then binds one SendLocationData. The map URL
 * needs the button's size in pixels, so the Holder tracks whether imageMap has been laid out: the
 * first bind waits for a global layout pass, and later binds request the map at once. Tapping the
 * map or the movement area opens the history map for that user and date, but only when movement
 * data exists.
 */
package company.shymap.uihelper;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.SendLocationData;
import company.shymap.ui.ActivityHistoryMap;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilMap;

public class ViewSendLocationMapHelper {
	public static class Holder{
		public ImageButton imageMap;
		public ImageView imageUser;
		public ImageView imagePlaceOuter;
		public ImageView imagePlace;
		public TextView textMovementDate;
		public TextView textMovement;
		public TextView textPlace;
		public View containerMovement;
		
		/**
		 * Set by the first layout pass of imageMap; on later binds the map loader is called
		 * directly.
		 */
		public boolean imageMapHasLayout;
	}
	
	public static void assignViewHolder(final Context context, View vi, final Holder holder){
        holder.imageMap=(ImageButton)vi.findViewById(R.id.location);
        holder.containerMovement=vi.findViewById(R.id.containerMovement);
        holder.textMovementDate=(TextView) vi.findViewById(R.id.textMovementDate);
        holder.textMovement=(TextView) vi.findViewById(R.id.textMovement);
        holder.imageUser=(ImageView) vi.findViewById(R.id.imageUser);
        holder.imagePlaceOuter=(ImageView) vi.findViewById(R.id.imagePlaceOuter);
        holder.imagePlace=(ImageView) vi.findViewById(R.id.imagePlace);
        holder.textPlace=(TextView) vi.findViewById(R.id.textPlace);
        
        // The card starts blank, so no text or place from the layout shows before setViewContent
        // runs.
        holder.textMovementDate.setText("");
        holder.textMovement.setText("");
        holder.imagePlaceOuter.setVisibility(View.GONE);
        holder.imagePlace.setVisibility(View.GONE);
        holder.textPlace.setVisibility(View.GONE);
	}
	
	public static void setViewContent(final Context context, final Holder holder, final SendLocationData sendLocationData){
		setViewContent(context, holder, sendLocationData, false);
	}
	
	public static void setViewContent(final Context context, final Holder holder, final SendLocationData sendLocationData, boolean realtime){
		if(sendLocationData.movement!=null){
	        holder.textMovementDate.setText(UtilDate.formatDateHistory(sendLocationData.movement.local_date));
	        // Example: stay_count 3 and move_count 2 show as "3 place", "&", "2 movement" on three
	        // lines; the words are not pluralised.
	        holder.textMovement.setText(sendLocationData.movement.stay_count+" place\n&\n"+sendLocationData.movement.move_count+" movement");
		}else{
	        holder.textMovementDate.setText("");
	        holder.textMovement.setText("No movement yet");
		}
		
		// The place icon, its outer frame and the place name are shown or hidden together.
		if(sendLocationData.userplace!=null){
	        holder.textPlace.setText(sendLocationData.userplace.getShortName());
	        holder.imagePlaceOuter.setVisibility(View.VISIBLE);
	        holder.imagePlace.setVisibility(View.VISIBLE);
	        holder.textPlace.setVisibility(View.VISIBLE);
		}else{
	        holder.imagePlaceOuter.setVisibility(View.GONE);
	        holder.imagePlace.setVisibility(View.GONE);
	        holder.textPlace.setVisibility(View.GONE);
		}
		
		// sendLocationData.user must be non-null, since both its photo and its JSON are used
		// without checks.
		UtilImage.setImageWithPlaceholder(context, holder.imageUser, sendLocationData.user.users_oauth_photo,R.drawable.placeholder_user);
		
		
		holder.imageMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without movement there is no date to open, so the tap does nothing.
				if(sendLocationData.movement!=null){
	                Intent intent = new Intent(context, ActivityHistoryMap.class);
	                // The user goes as JSON under "user" and the movement's local date under
	                // "localDate".
	                intent.putExtra("user", Statics.gson.toJson(sendLocationData.user));
	                intent.putExtra("localDate", sendLocationData.movement.local_date);
	                context.startActivity(intent);
				}
			}
		});

		holder.containerMovement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sendLocationData.movement!=null){
	                Intent intent = new Intent(context, ActivityHistoryMap.class);
	                intent.putExtra("user", Statics.gson.toJson(sendLocationData.user));
	                intent.putExtra("localDate", sendLocationData.movement.local_date);
	                context.startActivity(intent);
				}
			}
		});
        
        // the map is requested once the view has been laid out, so its size is known
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        	public void onGlobalLayout() {
        		holder.imageMapHasLayout=true;
        		String pin ="";
				// The URL is built from the shared coordinates and the button's width and height;
				// those read 0 before layout, which is why the first bind waits for the layout
				// callback. Both callback outcomes are ignored.
				Statics.picasso.load(UtilMap.getGoogleStaticMapsUrl(sendLocationData.latitude, sendLocationData.longitude, 16, holder.imageMap.getWidth(), holder.imageMap.getHeight(), pin, true)).into(holder.imageMap, new Callback(){
					@Override
					public void onSuccess() {
					}
					@Override
					public void onError() {
					}
				});
        		// The listener removes itself after one pass; later binds call onGlobalLayout
        		// themselves.
        		holder.imageMap.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	}
        };
        if(!holder.imageMapHasLayout){
        	holder.imageMap.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }else{
        	globalLayoutListener.onGlobalLayout();
        }
	}
}
