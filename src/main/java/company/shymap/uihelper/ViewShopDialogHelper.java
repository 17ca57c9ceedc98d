/*
 * Binds a vendor model to a shop card view. assignViewHolder and assignViewHolderCheckin look up
 * the child views once into holder objects; setViewContent then fills the card from a ModelVendor
 * and attaches its click handlers, and updateVendorCheckin fills the check-in avatar strip. Both
 * assign methods must run on the inflated view before the fill methods, which read the holder
 * fields without looking views up again. The holder also stores the id of the vendor last bound to
 * it. Favorite requests answer asynchronously and check this id, so they repaint only a card that
 * still shows their vendor.
 */
package company.shymap.uihelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelVendor;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapVendorFavoriteResponse;
import company.shymap.ui.ActivityCheckIn;
import company.shymap.ui.ActivityGetDirection;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

import retrofit.client.Response;

public class ViewShopDialogHelper {

  /**
   * Extends HolderCheckin so one object can carry both sets of views, but assignViewHolder fills
   * only the fields declared here; the inherited check-in fields stay null until
   * assignViewHolderCheckin runs on the same holder.
   */
  public static class Holder extends HolderCheckin {
    public View containerRemoved;
    public View containerExist;
    public ViewGroup layoutRoot;
    public View containerDetail;
    public View containerButtons;
    public TextView textTitle, textAddress, textDistance, textConversation;
    public TextView textPromoUnread;
    public ImageView shopPicture;
    public ImageView imageFavorite;
    public View buttonGetdirection;
    public View buttonCheckin;
    public View buttonCall;
    public View buttonSendto;
    public ImageView imageCover;
    /**
     * Id of the vendor last passed to setViewContent. Favorite callbacks compare it with their own
     * vendor to detect that the holder was rebound, for example a recycled row, while the request
     * was in flight.
     */
    public long vendorId;
  }

  public static class HolderCheckin {
    public View containerCheckins;
    public ImageView[] imageCheckins;
    public View containerCheckinMore;
    public TextView textCheckinMore;
  }

  /**
   * The root is cast to ViewGroup, so a root of any other view type throws ClassCastException. An
   * id missing from the layout leaves its field null. setViewContent null-checks the containers,
   * buttons and promo badge, but it reads the title, address, distance, conversation, picture,
   * favorite and cover views directly.
   */
  public static void assignViewHolder(Context context, View view, ViewShopDialogHelper.Holder holder) {
    holder.layoutRoot = (ViewGroup)view;
    holder.containerRemoved = view.findViewById(R.id.containerRemoved);
    holder.containerExist = view.findViewById(R.id.containerExist);
    holder.textTitle = (TextView) view.findViewById(R.id.nameShopList);
    holder.textAddress = (TextView) view.findViewById(R.id.addressShopList);
    holder.buttonGetdirection = view.findViewById(R.id.directionShopList);
    holder.buttonCheckin = view.findViewById(R.id.locationShopList);
    holder.buttonCall = view.findViewById(R.id.callShopList);
    holder.buttonSendto = view.findViewById(R.id.sendtoShopList);
    holder.shopPicture = (ImageView) view.findViewById(R.id.iconShopList);
    holder.imageFavorite = (ImageView)view.findViewById(R.id.addFavouriteShopList);
    holder.containerDetail = view.findViewById(R.id.containerDetail);
    holder.containerButtons = view.findViewById(R.id.btnShop);
    holder.textDistance = (TextView)view.findViewById(R.id.distanceShopList);
    holder.imageCover = (ImageView) view.findViewById(R.id.imageCover);
    holder.textConversation = (TextView)view.findViewById(R.id.textConversationCount);
    holder.textPromoUnread = (TextView)view.findViewById(R.id.textPromoUnread);
  }

  public static void assignViewHolderCheckin(Context context, View view, ViewShopDialogHelper.HolderCheckin holder) {
    holder.containerCheckins = view.findViewById(R.id.listUserShopList);
    // updateVendorCheckin takes its slot count from this array's length, so the seven ids below
    // and this size must change together.
    holder.imageCheckins = new ImageView[7];
    holder.imageCheckins[0] = (ImageView) view.findViewById(R.id.imageCheckin0);
    holder.imageCheckins[1] = (ImageView) view.findViewById(R.id.imageCheckin1);
    holder.imageCheckins[2] = (ImageView) view.findViewById(R.id.imageCheckin2);
    holder.imageCheckins[3] = (ImageView) view.findViewById(R.id.imageCheckin3);
    holder.imageCheckins[4] = (ImageView) view.findViewById(R.id.imageCheckin4);
    holder.imageCheckins[5] = (ImageView) view.findViewById(R.id.imageCheckin5);
    holder.imageCheckins[6] = (ImageView) view.findViewById(R.id.imageCheckin6);
    holder.containerCheckinMore = view.findViewById(R.id.containerCheckinMore);
    holder.textCheckinMore = (TextView)view.findViewById(R.id.textCheckinMore);
  }

  /**
   * Only reads the model, so callers set isfavorite before calling it.
   */
  private static void updateVendorFavorite(final ViewShopDialogHelper.Holder holder, ModelVendor vendor) {
    if (vendor.isfavorite) {
      holder.imageFavorite.setImageResource(R.drawable.ic_star_yellow);
    } else {
      holder.imageFavorite.setImageResource(R.drawable.ic_star_gray);
    }
  }

  /**
   * With no loaded check-ins the strip is hidden. Otherwise it shows up to seven avatars, each
   * opening the timeline of its own activity, plus a counter for the rest. A non-empty list must
   * carry paging data, because getPaging() is dereferenced.
   */
  public static void updateVendorCheckin(
    final Context context,
    final ViewShopDialogHelper.HolderCheckin holderCheckin,
    ModelVendor vendor) {
    if (vendor.arrCheckin == null || vendor.arrCheckin.size() == 0) {
      holderCheckin.containerCheckins.setVisibility(View.GONE);
    } else {
      int count = vendor.arrCheckin.size();
      int total = holderCheckin.imageCheckins.length;
      // The server's total number of check-ins, which can be larger than the number loaded in
      // count.
      int paging = vendor.arrCheckin.getPaging().getTotal();
      for (int i = 0; i < total; i ++) {
        // The first six slots follow the loaded items. The seventh shows only when the total is
        // exactly seven and a seventh item was loaded.
        if ((i < total - 1 && i < count)
          || (i == total - 1 && paging == total && i < count)) {
          UtilImage.setImageWithPlaceholder(
            context,
            holderCheckin.imageCheckins[i],
            vendor.arrCheckin.get(i).users_oauth_photo,
            R.drawable.placeholder_user);
          holderCheckin.imageCheckins[i].setVisibility(View.VISIBLE);
          // Copied into a final local so each slot's listener keeps its own activity id after the
          // loop moves on.
          final long activityId = vendor.arrCheckin.get(i).activity_id;
          holderCheckin.imageCheckins[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              UtilActivityDispatcher.zoomTimeline(context, activityId);
            }
          });
        } else {
          holderCheckin.imageCheckins[i].setVisibility(View.GONE);
        }
      }
      // The counter covers the hidden check-ins plus the seventh slot, which stays empty whenever
      // the total is above seven. Example: ten check-ins with seven loaded show six avatars and
      // the number 4 (10 - 7 + 1), which adds up to ten. With exactly seven, all seven avatars
      // show and the counter is hidden.
      if (paging > total) {
        holderCheckin.textCheckinMore.setText(Integer.toString(paging - total + 1));
        holderCheckin.containerCheckinMore.setVisibility(View.VISIBLE);
      } else {
        holderCheckin.containerCheckinMore.setVisibility(View.GONE);
      }
      holderCheckin.containerCheckins.setVisibility(View.VISIBLE);
    }
  }

  /**
   * With clickable set, tapping the detail area opens the shop profile. Without it, the button row
   * is hidden and the card's children cannot take focus or clicks.
   */
  public static void setViewContent(
    final Context context,
    final ViewShopDialogHelper.Holder holder,
    final ModelVendor vendor,
    boolean clickable) {
    // A null vendor switches the card to its removed state and returns before any text, image or
    // listener is touched. The cover is hidden only when both containers exist.
    if (vendor == null) {
      if (holder.containerExist != null && holder.containerRemoved != null) {
        holder.containerExist.setVisibility(View.GONE);
        holder.containerRemoved.setVisibility(View.VISIBLE);
        holder.imageCover.setVisibility(View.GONE);
      }
      return;
    }

    if (holder.containerExist != null && holder.containerRemoved != null) {
      holder.containerExist.setVisibility(View.VISIBLE);
      holder.containerRemoved.setVisibility(View.GONE);
    }

    // Stored before the favorite listener is attached, because that listener's callbacks compare
    // against this value.
    holder.vendorId = vendor.id;
    holder.textTitle.setText(vendor.vendors_name);
    holder.textAddress.setText(vendor.vendors_address);
    // update vendor distance
    holder.textDistance.setText(UtilText.formatDistance(vendor.distance));
    holder.textConversation.setText(UtilText.formatThousand(vendor.conversationcount));
    // The promo badge is optional in the layout. It shows only for a positive count, so zero or a
    // negative count hides it.
    if (holder.textPromoUnread != null) {
      if (vendor.unreadpromocount > 0) {
        holder.textPromoUnread.setText(Integer.toString(vendor.unreadpromocount));
        holder.textPromoUnread.setVisibility(View.VISIBLE);
      } else {
        holder.textPromoUnread.setVisibility(View.GONE);
      }
    }

    UtilImage.setImageWithPlaceholder(context, holder.shopPicture, vendor.vendors_photo, R.drawable.placeholder_shop);

    // The cover view is shown only when the vendor reports a cover; the picture loads with
    // placeholder id 0.
    if (!vendor.hasCover()) {
      holder.imageCover.setVisibility(View.GONE);
    } else {
      holder.imageCover.setVisibility(View.VISIBLE);
      UtilImage.setImageWithPlaceholder(context, holder.imageCover, vendor.vendors_cover, 0);
    }

    updateVendorFavorite(holder, vendor);

    // A tap flips isfavorite and repaints the star at once, then calls remove or add according to
    // the state before the flip. On success the server's isfavorite replaces the local value.
    // onFailure is empty, so after a failed request the flipped value stays.
    holder.imageFavorite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (vendor.isfavorite) {
          vendor.isfavorite = !vendor.isfavorite;
          updateVendorFavorite(holder, vendor);
          ShymapClient.getApiService().vendorRemoveFavorite(vendor.id, new ShymapCallback<ShymapVendorFavoriteResponse>() {

            @Override
            public void onSuccess(ShymapVendorFavoriteResponse result, Response response) {
              vendor.isfavorite = result.isfavorite;
              // The model is always updated, but the star is repainted only while this holder
              // still shows the same vendor. Otherwise a late answer would paint one vendor's
              // state onto another vendor's card.
              if (holder.vendorId == vendor.id) {
                updateVendorFavorite(holder, vendor);
              }
            }

            @Override
            public void onFailure(ShymapError error) {
            }
          });
        } else {
          vendor.isfavorite = !vendor.isfavorite;
          updateVendorFavorite(holder, vendor);
          ShymapClient.getApiService().vendorAddFavorite(vendor.id, new ShymapCallback<ShymapVendorFavoriteResponse>() {

            @Override
            public void onSuccess(ShymapVendorFavoriteResponse result, Response response) {
              vendor.isfavorite = result.isfavorite;
              if (holder.vendorId == vendor.id) {
                updateVendorFavorite(holder, vendor);
              }
            }

            @Override
            public void onFailure(ShymapError error) {
            }
          });
        }
      }
    });
    // Each button is optional. Its listener serializes the vendor when tapped, not when bound, so
    // the JSON under the "vendor" extra includes favorite changes made since binding.
    if (holder.buttonCheckin != null) {
      holder.buttonCheckin.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(context, ActivityCheckIn.class);
          intent.putExtra("vendor", Statics.gson.toJson(vendor));
          context.startActivity(intent);
        }
      });
    }
    if (holder.buttonGetdirection != null) {
      holder.buttonGetdirection.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(context, ActivityGetDirection.class);
          intent.putExtra("vendor", Statics.gson.toJson(vendor));
          context.startActivity(intent);
        }
      });
    }
    if (holder.buttonCall != null) {
      holder.buttonCall.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UtilActivityDispatcher.callVendorContact(context, vendor);
        }
      });
    }
    if (holder.buttonSendto != null) {
      holder.buttonSendto.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Shares the vendor by wrapping it in a message link and passing it to the suggestion
          // flow.
          ModelMessagelink message = new ModelMessagelink(vendor);
          UtilActivityDispatcher.sendSuggestion(context, message);
        }
      });
    }

    if (clickable) {
      if (holder.containerDetail != null) {
        holder.containerDetail.setClickable(true);
        holder.containerDetail.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(context, ActivityShopProfile.class);
            intent.putExtra("vendor", Statics.gson.toJson(vendor));
            // startActivityForResult needs an Activity. From any other context the profile opens
            // with no result returned under request code REQUEST_CODE_DETECT_BACK_BUTTON.
            if (context instanceof Activity) {
              ((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
            } else {
              context.startActivity(intent);
            }
          }
        });
      }
    } else {
      if (holder.containerButtons != null) {
        holder.containerButtons.setVisibility(View.GONE);
      }
      // Stops child views from taking focus, so in a non-clickable card the buttons and detail
      // area cannot be reached by focus navigation.
      holder.layoutRoot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      if (holder.containerDetail != null) {
        holder.containerDetail.setClickable(false);
      }
    }
  }

}
