/*
 * Supplies the Google Maps info window for markers. A subclass turns each marker into ContentData,
 * and getInfoWindow fills one view, inflated on first use and reused, with name, time, date,
 * distance, place and address. The map draws the returned view as a still image, so text set later
 * does not show by itself. When an address arrives asynchronously, the callback calls
 * marker.showInfoWindow() to draw the window again. The id field holds the identifier of the
 * content last drawn, so an address that arrives after the window has moved to other content is
 * dropped.
 */
package company.shymap.uihelper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import company.shymap.FetchAddressIntentService;
import company.shymap.R;
import company.shymap.utils.UtilDate;

public abstract class WhomoveInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

  public static class ContentData {
    public boolean shouldShowWindow;
    public long identifier;
    public String userName;
    public String timeRange;
    public String localDate;
    public String distance;
    public boolean placeOwned;
    public String placeName;
  }

  private View infoWindowView;
  private TextView textName;
  private TextView textAddress;
  private TextView textTime;
  private TextView textDate;
  private TextView textPlace;
  private TextView textDistance;
  private Activity activity;
  /**
   * Identifier of the content last written into the window, 0 before the first one. Address
   * callbacks read it to tell whether their result is still current.
   */
  private long id = 0;

  public WhomoveInfoWindowAdapter(Activity activity) {
    this.activity = activity;
  }

  @Override
  public View getInfoWindow(final Marker marker) {
    ContentData contentData = getContentData(marker);
    if (contentData.shouldShowWindow) {
      // Inflated once and shared by every marker. Each call sets all text fields and visibilities,
      // so nothing from the previous marker's content carries over.
      if (infoWindowView == null) {
        infoWindowView = activity.getLayoutInflater().inflate(R.layout.activity_who_move_info_window, null);
        textName = (TextView) infoWindowView.findViewById(R.id.textName);
        textDistance = (TextView) infoWindowView.findViewById(R.id.textDistance);
        textTime = (TextView) infoWindowView.findViewById(R.id.textTime);
        textDate = (TextView) infoWindowView.findViewById(R.id.textDate);
        textPlace = (TextView) infoWindowView.findViewById(R.id.textPlace);
        textAddress = (TextView) infoWindowView.findViewById(R.id.textAddress);
      }
      id = contentData.identifier;
      final LatLng position = marker.getPosition();
      textName.setText(contentData.userName);
      if (contentData.timeRange == null) {
        textTime.setVisibility(View.GONE);
        textDate.setVisibility(View.GONE);
      } else {
        textTime.setText(contentData.timeRange);
        // A date in brackets appears only for a date that is not today; a missing date or today's
        // date clears the field.
        if (contentData.localDate == null || UtilDate.isTodayDate(contentData.localDate)) {
          textDate.setText("");
        } else {
          textDate.setText("( " + UtilDate.formatDateHistory(contentData.localDate) + " )");
        }
        textTime.setVisibility(View.VISIBLE);
        textDate.setVisibility(View.VISIBLE);
      }
      textDistance.setText(contentData.distance);
      if (contentData.placeName == null) {
        textPlace.setVisibility(View.GONE);
      } else {
        textPlace.setText(contentData.placeName);
        textPlace.setVisibility(View.VISIBLE);
      }

      // request address
      String cachedAddress = FetchAddressIntentService.getCachedLocationAddress(position.latitude, position.longitude);
      if (cachedAddress != null) {
        textAddress.setText(cachedAddress);
      } else {
        textAddress.setText("");
        // Captures the identifier this lookup belongs to. If another marker's window has been
        // drawn before the callback runs, the ids differ and the result is ignored. Two markers
        // sharing an identifier would both pass this check.
        final long loadingId = id;
        FetchAddressIntentService.getLocationAddress(activity, position.latitude, position.longitude, new FetchAddressIntentService.LocationAddressCallback() {
          @Override
          public void OnReceiveLocationAddress(boolean success, String address) {
            if (loadingId == id) {
              textAddress.setText(address);
              // Only a found address redraws: a redraw after a failure would look it up again.
              if (success) {
                marker.showInfoWindow();
              }
            }
          }
        });
      }
      return infoWindowView;
    }
    // With null from both methods, the Maps API shows its default info window for this marker.
    return null;
  }

  @Override
  public View getInfoContents(Marker marker) {
    // Return null here, as getInfoWindow(Marker) is overridden
    return null;
  }

  // to be implemented by subclass
  protected abstract ContentData getContentData(Marker marker);
}
