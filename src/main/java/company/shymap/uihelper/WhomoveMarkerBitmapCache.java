/*
 * Draws user map markers as bitmaps and caches them. A marker layout is inflated, filled with a
 * scaled user picture and a place label, measured, laid out and drawn onto a bitmap. One map holds
 * three kinds of entries under string keys: the two placeholders, raw scaled pictures stored by
 * setUserBitmap under "user_<id>", and finished markers keyed by user id, place short name and
 * active flag. getMarkerBitmap returns a cached marker if present. Otherwise it builds one from
 * the user's picture, or falls back to the placeholder until setUserBitmap supplies that picture.
 * This class only adds entries and never removes any.
 */
package company.shymap.uihelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelUserplace;
import company.shymap.service.ShymapClient;
import company.shymap.utils.UtilView;

import java.util.HashMap;
import java.util.Map;

public class WhomoveMarkerBitmapCache {

  private final static String TAG = "WhomoveMarkerBitmapCache";

  private Map<String, Bitmap> bitmapCache;
  private Activity activity;
  private int picSize;

  public WhomoveMarkerBitmapCache(Activity activity) {
    this.activity = activity;
    bitmapCache = new HashMap<>();
    // Pictures are scaled to a 40 dp square without keeping their aspect ratio, so a wide photo is
    // squeezed to match the placeholder size.
    picSize = UtilView.dp2px(40);
    initPlaceholder();
  }

  /**
   * Called from the constructor so both placeholder keys exist before createMarkerBitmap can fall
   * back to them. The placeholders have no place, so they use the user-only layout.
   */
  private void initPlaceholder() {
    Bitmap userPlaceholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.placeholder_user);
    userPlaceholder =  Bitmap.createScaledBitmap(userPlaceholder, picSize, picSize, true);
    bitmapCache.put("placeholder_active", createViewBitmap(userPlaceholder, null, true));
    bitmapCache.put("placeholder_inactive", createViewBitmap(userPlaceholder, null, false));
  }


  /**
   * The layout depends on which inputs are present. With no picture the place-only layout is used
   * and the active flag has no effect. A picture without a place uses the user-only layout, and
   * both together use the full marker. Views a layout lacks come back null, but each is touched
   * only when its input is non-null.
   */
  public Bitmap createViewBitmap(Bitmap userBmp, ModelUserplace userplace, boolean active) {
    int layoutId;
    if (userBmp == null) {
      layoutId =  R.layout.view_location_map_marker_placeonly;
    } else if (userplace == null) {
      layoutId =  R.layout.view_location_map_marker_useronly;
    } else {
      layoutId =  R.layout.view_location_map_marker;
    }
    // Inflate the marker layout and fill it with the user picture and place
    View view = activity.getLayoutInflater().inflate(layoutId, null);
    Holder holder = new Holder();
    holder.imageUser = (ImageView)view.findViewById(R.id.imageUser);
    holder.imagePlaceOuter = (ImageView)view.findViewById(R.id.imagePlaceOuter);
    holder.imagePlace = (ImageView)view.findViewById(R.id.imagePlace);
    holder.textPlace = (TextView)view.findViewById(R.id.textPlace);
    if (userBmp != null) {
      holder.imageUser.setImageBitmap(userBmp);
      if (active) {
        holder.imageUser.setBackgroundResource(R.drawable.ic_whomove_bubble_green);
      } else {
        holder.imageUser.setBackgroundResource(R.drawable.ic_whomove_bubble_white);
      }
    }
    if (userplace != null) {
      holder.textPlace.setText(userplace.getShortName());
      // The place circles are green when the place belongs to the signed-in user and red
      // otherwise, which needs ShymapClient.getUser() to be non-null.
      if (userplace.user_id == ShymapClient.getUser().id) {
        holder.imagePlaceOuter.setImageResource(R.drawable.shape_circle_green_whomove_outer);
        holder.imagePlace.setImageResource(R.drawable.shape_circle_green_whomove);
      } else {
        holder.imagePlaceOuter.setImageResource(R.drawable.shape_circle_red_whomove_outer);
        holder.imagePlace.setImageResource(R.drawable.shape_circle_red_whomove);
      }
    }
    // An UNSPECIFIED spec lets the view take its own wanted size. The measure and layout calls
    // must come before draw, because an unmeasured view has zero size and createBitmap rejects a
    // zero width or height.
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightMeasureSpec = widthMeasureSpec;
    view.measure(widthMeasureSpec, heightMeasureSpec);

    Bitmap bitmap = Bitmap.createBitmap(
      view.getMeasuredWidth(),
      view.getMeasuredHeight(),
      Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.draw(canvas);

    return bitmap;
  }

  /**
   * Replaces only the raw picture. Markers already built for this user stay cached under their
   * keys and are returned unchanged.
   */
  public void setUserBitmap(ModelUser user, Bitmap bitmap) {
    Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, picSize, picSize, true);
    bitmapCache.put("user_" + user.id, scaleBitmap);
  }

  /**
   * The key includes the place short name, so a user who moves to another place gets a newly drawn
   * marker. Example: user 12 at "Cafe", active, becomes "12_Cafe_active"; with no place it becomes
   * "12_active".
   */
  private String getMarkerCacheKey(ModelUser user, boolean active) {
    if (user.userplace == null) {
      return user.id + (active ? "_active" : "_inactive");
    } else {
      return user.id + "_" + user.userplace.getShortName() + (active ? "_active" : "_inactive");
    }
  }

  public Bitmap getMarkerBitmap(ModelUser user, boolean active) {
    Log.d(TAG, "getMarkerBitmap " + user.id + " " + active);
    String key = getMarkerCacheKey(user, active);
    if (bitmapCache.containsKey(key)) {
      return bitmapCache.get(key);
    } else {
      return createMarkerBitmap(user, active);
    }
  }

  /**
   * A built marker is cached under its key. The placeholder is returned without caching anything
   * under that key, so a later call after setUserBitmap builds the real marker. The placeholder
   * ignores the user's place.
   */
  private Bitmap createMarkerBitmap(ModelUser user, boolean active) {
    Bitmap bitmap;
    if (bitmapCache.containsKey("user_" + user.id)) {
      String key = getMarkerCacheKey(user, active);
      bitmap = createViewBitmap(bitmapCache.get("user_" + user.id), user.userplace, active);
      bitmapCache.put(key, bitmap);
    } else {
      bitmap = bitmapCache.get("placeholder" + (active ? "_active" : "_inactive"));
    }
    return bitmap;
  }

  /**
   * View references used only inside one createViewBitmap call and not kept after it returns.
   */
  private static class Holder {
    ImageView imageUser;
    ImageView imagePlaceOuter;
    ImageView imagePlace;
    TextView textPlace;
  }
}
