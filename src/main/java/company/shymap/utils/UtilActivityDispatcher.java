/*
 * Static entry points that open the app's screens, the system dialer and the downloads view, plus
 * logout. Model objects travel to target screens as JSON strings made by Statics.gson under fixed
 * extra keys, so a receiving screen must parse each key with the matching model class. Several
 * methods return without opening anything when there is nothing to show: no vendor contact, no
 * large photo, or hasPhoto returning false.
 */
package company.shymap.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.Statics;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessagefile;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelVendor;
import company.shymap.model.ModelVendorContact;
import company.shymap.model.ModelVendormenu;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.ui.ActivityFriendDialog;
import company.shymap.ui.ActivityIntro;
import company.shymap.ui.ActivitySelectFriend;
import company.shymap.ui.ActivityShopCallDialog;
import company.shymap.ui.ActivityZoomMenu;
import company.shymap.ui.ActivityZoomProfpic;
import company.shymap.ui.ActivityZoomTimeline;

import retrofit.client.Response;

public class UtilActivityDispatcher {
	/**
	 * Logout does not wait for the server: the request is sent asynchronously, then the Facebook
	 * session, disk cache and activity stack are cleared at once. The stored token is cleared in
	 * whichever callback fires, so it is removed whether the request succeeds or fails, but only
	 * after the response arrives.
	 */
	public static void doLogout(final Context ctx) {
		ShymapClient.getApiService().logout(new ShymapCallback<Object>() {
			@Override
			public void onSuccess(Object arg0, Response arg1) {
				ShymapClient.getInstance().clearToken(ctx);
			}
			
			@Override
			public void onFailure(ShymapError error) {
				// never mind
				ShymapClient.getInstance().clearToken(ctx);				
			}
		});
		
		// Without an active Facebook session there is nothing to close, hence the null check.
		Session fbSession = Session.getActiveSession();
		if (fbSession != null) {
		    fbSession.closeAndClearTokenInformation();
		}
		// The next user of this device must not see this user's cached lists.
		DiskCacheManager.clearCache();

		// FLAG_ACTIVITY_NEW_TASK also allows this start from a context that is not an Activity.
		Intent intent = new Intent(ctx, ActivityIntro.class);
		
		// Don't let user go back after logout
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			    Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		ctx.startActivity(intent);			
	}
	
	public static void callVendorContact(Context context, ModelVendor vendor) {
		ModelVendorContact[] contact = vendor.contact;
		// A null or empty contact array stops here with an alert, so the call screen only opens
		// for a vendor with at least one contact entry.
		if (contact == null || contact.length == 0) {
			UtilDialog.showAlert(context, "Cannot call", "This shop has no contact information");
			return;
		}
		
		Intent intent = new Intent(context, ActivityShopCallDialog.class);
		// The whole vendor is serialized, not only its contact list.
		intent.putExtra("vendor", Statics.gson.toJson(vendor));
		
		// From an Activity, every dispatcher here starts for result with request code REQUEST_CODE_DETECT_BACK_BUTTON, so
		// replies reach that activity's onActivityResult. Any other context gets a plain start.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
		} else {
			context.startActivity(intent);			
		}
	}
	
	public static void dialNumber(Context context, String number) {
		String url = "tel:" + number;
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
		} else {
			context.startActivity(intent);			
		}
	}	
	
	public static void downloadFile(Context context, DownloadManager.Request request) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request is queued before the downloads screen opens, so the download is already
		// registered with the system when the user sees that list.
		dm.enqueue(request);
		
        Intent intent = new Intent();
        intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        
		// Notify user that download started
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }		
	}
	
	/**
	 * fromUserProfile travels as a boolean extra; the two-argument overload passes false.
	 */
	public static void showFriendDialog(Context context, ModelUser user, boolean fromUserProfile) {
		Intent intent = new Intent(context, ActivityFriendDialog.class);
		intent.putExtra("user", Statics.gson.toJson(user));
		intent.putExtra("fromUserProfile", fromUserProfile);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
		} else {
			context.startActivity(intent);
		}
	}
	
	public static void showFriendDialog(Context ctx, ModelUser user) {
		showFriendDialog(ctx, user, false);
	}

	/**
	 * Opens friend selection in MODE_SUGGESTION, carrying the message link as JSON.
	 */
	public static void sendSuggestion(Context context, ModelMessagelink messagelink) {
        Intent intent = new Intent(context, ActivitySelectFriend.class);
        intent.putExtra("mode", ActivitySelectFriend.MODE_SUGGESTION);
        intent.putExtra("messagelink", Statics.gson.toJson(messagelink));
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }		
	}
	
	public static void zoomGeneric(Context context, String name, String smallPhoto, String bigPhoto) {
		// Returns without opening the zoom screen when there is no large photo; name and
		// smallPhoto are passed as they are, even if null.
		if (bigPhoto == null || bigPhoto.length() == 0) {
			return;
		}
		
        Intent intent = new Intent(context, ActivityZoomProfpic.class);
        intent.putExtra("name",  name);
        intent.putExtra("smallPhoto", smallPhoto);
		intent.putExtra("bigPhoto", bigPhoto);
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }   
	}
	
	public static void zoomAttachment(Context context, ModelMessagefile messagefile, ModelUser user) {
        // Opens without any photo check and sends both the message file and its user as JSON
        // extras.
        Intent intent = new Intent(context, ActivityZoomProfpic.class);
        intent.putExtra("messagefile",  Statics.gson.toJson(messagefile));
        intent.putExtra("user", Statics.gson.toJson(user));
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }  
	}
	

	/**
	 * Uses the same zoom screen as zoomGeneric, zoomAttachment and the user and group variants,
	 * each with its own extra key; nothing opens when the vendor has no photo.
	 */
	public static void zoomProfpicVendor(Context context, ModelVendor vendor) {
		if (vendor.hasPhoto()) {
	        Intent intent = new Intent(context, ActivityZoomProfpic.class);
	        intent.putExtra("vendor", Statics.gson.toJson(vendor));
	        if (context instanceof Activity) {
	        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	        } else {
	        	context.startActivity(intent);
	        }
		}
	}
	
	public static void zoomProfpicUser(Context context, ModelUser user) {
		if (user.hasPhoto()) {
	        Intent intent = new Intent(context, ActivityZoomProfpic.class);
	        intent.putExtra("user", Statics.gson.toJson(user));
	        if (context instanceof Activity) {
	        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	        } else {
	        	context.startActivity(intent);
	        }
		}	
	}
	
	public static void zoomProfpicGroup(Context context, ModelGroup group) {
		if (group.hasPhoto()) {
	        Intent intent = new Intent(context, ActivityZoomProfpic.class);
	        intent.putExtra("group", Statics.gson.toJson(group));
	        if (context instanceof Activity) {
	        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	        } else {
	        	context.startActivity(intent);
	        }
		}	
	}
	
	/**
	 * Sends the whole vendor with a starting index; the other overload sends a single menu item
	 * and no position.
	 */
	public static void zoomMenu(Context context, ModelVendor vendor, int position, boolean fromShopDetail) {
        Intent intent = new Intent(context, ActivityZoomMenu.class);
        intent.putExtra("vendor", Statics.gson.toJson(vendor));
        intent.putExtra("position", position);
        intent.putExtra(ActivityZoomMenu.KEY_FROMSHOPDETAIL, fromShopDetail);
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }		
	}
	
	public static void zoomMenu(Context context, ModelVendormenu menu, boolean fromShopDetail) {
        Intent intent = new Intent(context, ActivityZoomMenu.class);
        intent.putExtra("menu", Statics.gson.toJson(menu));
        intent.putExtra(ActivityZoomMenu.KEY_FROMSHOPDETAIL, fromShopDetail);
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }		
	}
	
	/**
	 * Sends only the id as a long extra, while the other overload sends the full activity as JSON
	 * under a different key.
	 */
	public static void zoomTimeline(Context context, long activityId) {
		Intent intent = new Intent(context, ActivityZoomTimeline.class);
		intent.putExtra("activity_id", activityId);
		
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
		} else {
			context.startActivity(intent);
		}
	}
	
	public static void zoomTimeline(Context context, ModelActivity activity) {
        Intent intent = new Intent(context, ActivityZoomTimeline.class);
        intent.putExtra("activity", Statics.gson.toJson(activity));
        
        if (context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
        } else {
        	context.startActivity(intent);
        }
	}	
}
