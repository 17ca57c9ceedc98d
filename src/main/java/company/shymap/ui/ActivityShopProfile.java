/*
 * Shows one shop's profile, starting from the vendor JSON passed in the "vendor" intent extra and
 * then replacing it with fresh server detail on every resume. onCreate parses the vendor, then
 * setupView finds the views, wires the buttons and calls fillDetailView, which every later refresh
 * reuses to redraw the fields from the current vendor. The vendor field is the shared state: click
 * handlers serialize it when clicked, so they pass along whatever the latest refresh stored. The
 * favorite star is flipped at once and then corrected by the server's reply.
 */
package company.shymap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelVendor;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapVendorFavoriteResponse;
import company.shymap.uihelper.ViewShopDialogHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilMap;
import company.shymap.utils.UtilText;

import retrofit.client.Response;

public class ActivityShopProfile extends BaseActivity {

  /**
   * Sent with value 1 as an extra to the check-in and timeline screens; only the key is defined
   * here.
   */
  private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
  /**
   * Set from the intent in onCreate and replaced by each successful detail fetch; every view fill
   * and every click handler reads it.
   */
  private ModelVendor vendor;
  private TextView textDistance;
  private TextView textAddress;
  private TextView textAddress2;
  private TextView textDescription;
  private TextView textConversation;
  private TextView textPromoUnread;
  private TextView textName;
  private ImageView imageCover;
  private ImageView imageHeader;
  private ImageView imageFavorite;
  private ImageView imageMap;
  private ViewShopDialogHelper.HolderCheckin holderCheckin;
  View btnCall;
  View btnFavorite;
  View btnShopTimeline;
  View btnSuggest;
  View btnCheckIn;
  View btnGetDirection;
  View btnGetDirection2;
  private Button btnBack = null;
  private TextView title;
  private ImageView shopPicture;
  private HolderMenu holderMenu;

  /**
   * Groups the menu section's views so fillDetailView can show or hide the caption, the six
   * thumbnail slots and the "more" counter together.
   */
  static class HolderMenu {
    TextView captionMenu;
    View containerMenus;
    View containerMenuMore;
    ImageView[] imageMenus;
    TextView textMenuMore;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    // The extra is expected to be a JSON string of a ModelVendor; it must be parsed before
    // setupView, which reads vendor fields straight away.
    String vendorData = (String) extras.get("vendor");
    Log.d("ActivityShopProfile", vendorData);
    vendor = Statics.gson.fromJson(vendorData, ModelVendor.class);
    setContentView(R.layout.activity_shop_profile);
    setupView();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on each resume, including the first, so the screen first shows the intent's data and is
    // then redrawn with the server copy; only the first array element is used.
    ShymapClient.getApiService().getVendorDetail(vendor.id, new ShymapCallback<ModelVendor[]>() {
      @Override
      public void onSuccess(ModelVendor[] array, retrofit.client.Response response) {
        if (array.length > 0) {
          vendor = array[0];
          fillDetailView();
        }
      }

      @Override
      public void onFailure(ShymapError shymapError) {
      }
    });
  }

  private void setupView() {
    // The content root is what the check-in helper searches for its own views.
    View rootView = this.findViewById(android.R.id.content);
    textName = (TextView) findViewById(R.id.nameshopprofile);
    textName.setText(vendor.vendors_name);

    shopPicture = (ImageView) findViewById(R.id.iconshopprofile);
    UtilImage.setImageWithPlaceholder(this, shopPicture, vendor.vendors_photo, R.drawable.placeholder_shop);
    shopPicture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UtilActivityDispatcher.zoomProfpicVendor(ActivityShopProfile.this, vendor);
      }
    });

    imageCover = (ImageView) findViewById(R.id.imageCover);
    textDescription = (TextView) findViewById(R.id.infoshopprofile);
    textAddress = (TextView) findViewById(R.id.descshopprofile);
    textAddress2 = (TextView) findViewById(R.id.getdirectionaddress);
    textDistance = (TextView) findViewById(R.id.textDistance);
    textConversation = (TextView) findViewById(R.id.textConversation);
    textPromoUnread = (TextView) findViewById(R.id.textPromoUnread);

    holderCheckin = new ViewShopDialogHelper.HolderCheckin();
    ViewShopDialogHelper.assignViewHolderCheckin(this, rootView, holderCheckin);

    holderMenu = new HolderMenu();
    holderMenu.captionMenu = (TextView) findViewById(R.id.menushopprofile);
    holderMenu.containerMenus = findViewById(R.id.listmenushopprofile);
    holderMenu.imageMenus = new ImageView[]{
            (ImageView) findViewById(R.id.imageMenu0),
            (ImageView) findViewById(R.id.imageMenu1),
            (ImageView) findViewById(R.id.imageMenu2),
            (ImageView) findViewById(R.id.imageMenu3),
            (ImageView) findViewById(R.id.imageMenu4),
            (ImageView) findViewById(R.id.imageMenu5)};
    holderMenu.containerMenuMore = findViewById(R.id.containerMenuMore);
    holderMenu.textMenuMore = (TextView) findViewById(R.id.textMenuMore);

    // The map image is only loaded once the view has been laid out, because the requested image
    // size comes from the view's width and height, which are zero before layout.
    imageMap = (ImageView) findViewById(R.id.imagemap);
    // the static map needs the laid-out size of the image view
    imageMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        // The marker string is "latitude,longitude" built from the same coordinates that centre
        // the map.
        String markerValue = vendor.vendors_latitude + "," + vendor.vendors_longitude;
        int zoom = 16;
        Statics.picasso.load(UtilMap.getGoogleStaticMapsUrl(
                vendor.vendors_latitude.doubleValue(),
                vendor.vendors_longitude.doubleValue(),
                zoom,
                imageMap.getWidth(),
                imageMap.getHeight(), markerValue, true))
                .into(imageMap);
        // Removing the listener makes the map load once; later layout passes would otherwise
        // request it again, and the coordinates of a later vendor refresh are not reflected.
        imageMap.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
    btnCheckIn = findViewById(R.id.locationshopprofile);
    btnCheckIn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(ActivityShopProfile.this, ActivityCheckIn.class);
        intent.putExtra(TYPE_KEY, 1);
        // The vendor is serialized at click time, so the receiving screen gets the latest fetched
        // copy.
        intent.putExtra("vendor", Statics.gson.toJson(vendor));
        startActivity(intent);
      }
    });

    btnShopTimeline = findViewById(R.id.timelineshopprofile);
    btnShopTimeline.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        Intent intent = new Intent(ActivityShopProfile.this, ActivityShopTimelineList.class);
        intent.putExtra(TYPE_KEY, 1);
        intent.putExtra("vendor", Statics.gson.toJson(vendor));
        startActivity(intent);
      }
    });

    btnCall = findViewById(R.id.callshopprofile);
    btnCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UtilActivityDispatcher.callVendorContact(ActivityShopProfile.this, vendor);
      }
    });

    btnGetDirection = findViewById(R.id.getdirectionbutton);
    btnGetDirection2 = findViewById(R.id.getlocationdirection);
    // This handler and the one on btnGetDirection2 both open the directions screen with the same
    // vendor JSON.
    btnGetDirection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ActivityShopProfile.this, ActivityGetDirection.class);
        intent.putExtra("vendor", Statics.gson.toJson(vendor));
        startActivity(intent);
      }
    });
    btnGetDirection2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ActivityShopProfile.this, ActivityGetDirection.class);
        intent.putExtra("vendor", Statics.gson.toJson(vendor));
        startActivity(intent);
      }
    });

    btnSuggest = findViewById(R.id.sendtoshopprofile);
    btnSuggest.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ModelMessagelink messagelink = new ModelMessagelink(vendor);
        UtilActivityDispatcher.sendSuggestion(ActivityShopProfile.this, messagelink);
      }
    });

    btnFavorite = findViewById(R.id.btnshopprofilefavourite);
    imageFavorite = (ImageView) findViewById(R.id.imageFavorite);
    btnFavorite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The star flips at once, then the server's reply sets the final state; a failed call
        // puts it back. The current value picks the call: favorites are removed, others are added.
        boolean current = vendor.isfavorite;
        if (current) {
          vendor.isfavorite = !vendor.isfavorite;
          updateFavorite();
          ShymapClient.getApiService().vendorRemoveFavorite(vendor.id,
                  new ShymapCallback<ShymapVendorFavoriteResponse>() {
                    @Override
                    public void onSuccess(ShymapVendorFavoriteResponse shymapVendorFavoriteResponse, Response response) {
                      // The server's value wins over the optimistic flip, even if it disagrees
                      // with what the user asked for.
                      vendor.isfavorite = shymapVendorFavoriteResponse.isfavorite;
                      updateFavorite();
                    }

                    @Override
                    public void onFailure(ShymapError shymapError) {
                      vendor.isfavorite = current;
                      updateFavorite();
                    }
                  });
        } else {

          vendor.isfavorite = !vendor.isfavorite;
          updateFavorite();
          ShymapClient.getApiService().vendorAddFavorite(vendor.id,
                  new ShymapCallback<ShymapVendorFavoriteResponse>() {
                    @Override
                    public void onSuccess(ShymapVendorFavoriteResponse shymapVendorFavoriteResponse, Response response) {
                      vendor.isfavorite = shymapVendorFavoriteResponse.isfavorite;
                      updateFavorite();
                    }

                    @Override
                    public void onFailure(ShymapError shymapError) {
                      vendor.isfavorite = current;
                      updateFavorite();
                    }
                  });
        }
      }
    });

    fillDetailView();
  }

  /**
   * Yellow star for a favorite, gray otherwise; called after every change to isfavorite so the
   * icon tracks the field.
   */
  private void updateFavorite() {
    if (vendor.isfavorite) {
      imageFavorite.setImageResource(R.drawable.ic_star_yellow);
    } else {
      imageFavorite.setImageResource(R.drawable.ic_star_gray);
    }
  }

  /**
   * Redraws every detail field from the current vendor; it is called after the views are found and
   * again after each detail fetch, so it sets every field each time without relying on earlier
   * state.
   */
  private void fillDetailView() {
    textDistance.setText(UtilText.formatDistance(vendor.distance));
    // A null address becomes an empty string so a refresh clears any text left from the previous
    // vendor.
    textAddress.setText(vendor.vendors_address != null ? vendor.vendors_address : "");
    textAddress2.setText(vendor.vendors_address != null ? vendor.vendors_address : "");
    if (vendor.vendors_description != null) {
      // The description is rendered as HTML, so tags in it become styled text.
      textDescription.setText(Html.fromHtml(vendor.vendors_description));
    } else {
      textDescription.setText("");
    }
    textConversation.setText(UtilText.formatThousand(vendor.conversationcount));
    // The unread badge is hidden when the count is zero or below.
    if (vendor.unreadpromocount > 0) {
      textPromoUnread.setText(Integer.toString(vendor.unreadpromocount));
      textPromoUnread.setVisibility(View.VISIBLE);
    } else {
      textPromoUnread.setVisibility(View.GONE);
    }
    updateFavorite();

    if (vendor.hasCover()) {
      // The zero placeholder means no placeholder image is given while the cover loads.
      UtilImage.setImageWithPlaceholder(this, imageCover, vendor.vendors_cover, 0);
    } else {
      imageCover.setImageResource(R.drawable.placeholder_shop_cover);
    }

    ViewShopDialogHelper.updateVendorCheckin(this, holderCheckin, vendor);
    if (!vendor.hasMenu()) {
      holderMenu.captionMenu.setVisibility(View.GONE);
      holderMenu.containerMenus.setVisibility(View.GONE);
    } else {
      // itemCount and pagingTotal both equal the number of menus; menuCount is the six image
      // slots.
      final int itemCount = vendor.menu.length;
      final int menuCount = holderMenu.imageMenus.length;
      final int pagingTotal = vendor.menu.length;
      // the last slot shows an image only when the menus fill every slot exactly
      for (int i = 0; i < menuCount; i++) {
        // The first five slots show one menu each while menus remain; the sixth shows only when
        // there are exactly six menus. With 3 menus slots 0 to 2 show; with 9, slots 0 to 4 show
        // and slot 5 is hidden for the counter.
        if ((i < menuCount - 1 && i < itemCount) || (i == menuCount - 1 && (pagingTotal == menuCount))) {

          UtilImage.setImageWithPlaceholder(this, holderMenu.imageMenus[i],
                  vendor.menu[i].vendormenus_url, R.drawable.placeholder_menu);
          holderMenu.imageMenus[i].setVisibility(View.VISIBLE);
          // The index is copied into a final local so each click handler opens the zoom view at
          // its own menu.
          final int position = i;
          holderMenu.imageMenus[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              UtilActivityDispatcher.zoomMenu(ActivityShopProfile.this, vendor, position, true);
            }
          });
        } else {
          holderMenu.imageMenus[i].setVisibility(View.GONE);
        }
      }
      // show more
      if (pagingTotal > menuCount) {
        // Counts the menus not shown in the five visible slots: with 9 menus, 9 - 6 + 1 = 4,
        // matching menus 5 to 8.
        holderMenu.textMenuMore.setText(Integer.toString(pagingTotal - menuCount + 1));
        holderMenu.containerMenuMore.setVisibility(View.VISIBLE);
      } else {
        holderMenu.containerMenuMore.setVisibility(View.GONE);
      }
      holderMenu.captionMenu.setVisibility(View.VISIBLE);
      holderMenu.containerMenus.setVisibility(View.VISIBLE);
    }
  }
}
