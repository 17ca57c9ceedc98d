/*
 * Builds and immediately shows dialogs, returning each shown instance so the caller can dismiss it
 * later. The AlertDialog and ProgressDialog helpers use the platform's stock buttons. The custom
 * yes/no dialog inflates an app layout and forwards its two buttons to a standard
 * DialogInterface.OnClickListener, so callers can handle both kinds of dialog with one listener.
 * The suggestion confirm picks its message from the message link's reference table and then reuses
 * the custom yes/no dialog.
 */
package company.shymap.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelMessagelink;

public class UtilDialog {

	/* === Show AlertDialog === */
	
	public static AlertDialog showAlert(Context ctx, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.create();
		
		alertDialog.show();
		
		return alertDialog;
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE.
	 */
	public static AlertDialog showAlertYesNo(Context ctx, String title, String message, DialogInterface.OnClickListener l) {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
            .setPositiveButton("Yes", l)
            .setNegativeButton("No", l)
			.create();
		
		alertDialog.show();
		
		return alertDialog;
	}
	
	/* === Show ProgressDialog === */
	
	public static ProgressDialog showProgress(Context ctx, String title, String message, boolean isCanCancel) {
		ProgressDialog prog = new ProgressDialog(ctx);
		prog.setTitle(title);
		prog.setMessage(message);
		prog.setCancelable(isCanCancel);
		prog.show();
		return prog;
	}
	
	/**
	 * Defaults to a dialog the user cannot cancel with back or an outside touch, so the caller
	 * must dismiss it.
	 */
	public static ProgressDialog showProgress(Context ctx, String title, String message) {
		return showProgress(ctx, title, message, false);
	}
	
	/* === Show Dialog === */
		
	public static Dialog showShymapAlertYesNo(Context ctx, String message, final DialogInterface.OnClickListener l) {
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the window background leaves only the inflated layout drawn, without the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.activity_center_icon_message_dialog);
		
		ImageView ivIconImg = (ImageView) dialog.findViewById(R.id.iconCenterMessage);
		ivIconImg.setVisibility(View.GONE);
		
		TextView tvMessage = (TextView) dialog.findViewById(R.id.dialogMessageCenterIcon);
		tvMessage.setText(message);
		
		Button btnYes = (Button) dialog.findViewById(R.id.btnYesCenterIconDialog);
		Button btnNo = (Button) dialog.findViewById(R.id.btnNoCenterIconDialog);
		
		// The listener runs before dismiss and receives this dialog with the same which constants
		// as the stock dialog, so it can check the button the same way for either dialog.
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
		return dialog;
	}
	
	public static Dialog showShymapSuggestConfirmDialog(Context ctx, ModelMessagelink messagelink, final DialogInterface.OnClickListener l) {
		String message = "";
		
		// messagelinks_reftable must be non-null because equals is called on it. An unknown table
		// leaves the message empty, but the dialog still shows.
		if(messagelink.messagelinks_reftable.equals("users")) {
			message = ctx.getString(R.string.shymap_suggest_friend_confirm);
		} else if(messagelink.messagelinks_reftable.equals("promos")) {
			message = ctx.getString(R.string.shymap_suggest_promo_confirm);
		} else if(messagelink.messagelinks_reftable.equals("vendors")) {
			message = ctx.getString(R.string.shymap_suggest_shop_confirm);
		} else if(messagelink.messagelinks_reftable.equals("vendormenus")) {
			message = ctx.getString(R.string.shymap_suggest_menu_confirm);
		} else if(messagelink.messagelinks_reftable.equals("activities")) {
			message = ctx.getString(R.string.shymap_suggest_news_confirm);
		}
		
		return showShymapAlertYesNo(ctx, message, l);
	}
}
