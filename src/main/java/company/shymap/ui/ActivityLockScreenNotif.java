/*
 * Shows an incoming message or place-tracking push notification over the lock screen and wakes the
 * display. onCreate sets the window flags, takes a bright wake lock and parses the launch intent;
 * onNewIntent uses the same parsing, so a later notification replaces the one shown. showView
 * fills in the sender, text, time and unread badge, then schedules closeRunnable to let the screen
 * dim after SHOW_TIME seconds. The View button dismisses the keyguard and forwards the raw
 * notification JSON to ActivityMain. onResume opens ActivityMain without extras when the device is
 * not locked.
 */
package company.shymap.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.ActivityMain;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.PushNotifPayload;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilDevice;

import java.util.HashMap;
import java.util.Map;

public class ActivityLockScreenNotif extends Activity {

  /**
   * Set in onStart and cleared in onStop, so other code can check whether this screen is visible
   * without holding a reference to it.
   */
  public static boolean isOpen = false;

  private static final String TAG = "ActivityLockScreenNotif";
  private static final int SHOW_TIME = 5; // seconds to show notif screen

  /**
   * Created with the activity, so closeRunnable runs on the UI thread, where window flags may be
   * changed.
   */
  private Handler closeHandler = new Handler();
  private PowerManager.WakeLock wakeLock;

  private View buttonClose;
  private View buttonView;
  private ImageView imageProfpic;
  private TextView textName;
  private TextView textMessage;
  private TextView textTime;
  private TextView textUnread;

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.lock_screen_notif);

    imageProfpic = (ImageView) findViewById(R.id.imageProfpic);
    textName = (TextView) findViewById(R.id.textName);
    textMessage = (TextView) findViewById(R.id.textMessage);
    textTime = (TextView) findViewById(R.id.textTime);
    textUnread = (TextView) findViewById(R.id.textUnread);
    buttonView = findViewById(R.id.buttonView);
    buttonClose = findViewById(R.id.buttonClose);

    buttonClose.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and SCREEN_BRIGHT keeps
    // it at full brightness while the lock is held.
    wakeLock =
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "ActivityLockScreenNotif");
    // The isHeld checks keep acquire and release paired, because the lock is acquired here and in
    // showView and released in onStop and closeRunnable.
    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }

    processIntent(getIntent());
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d(TAG, "onNewIntent");

    processIntent(intent);
  }

  @Override public void onStart() {
    super.onStart();
    isOpen = true;
  }

  @Override public void onStop() {
    super.onStop();
    isOpen = false;

    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  @Override public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    Log.d(TAG, "screen locked " + UtilDevice.isScreenOffOrLocked(this));
    // If the user has already unlocked the device, this screen is skipped and the main activity
    // opens with no notification extras.
    if (!UtilDevice.isScreenOffOrLocked(this)) {
      gotoMainActivity(null);
    }
  }

  private void processIntent(Intent intent) {
    Log.d(TAG, "processIntent");
    // Message notifications are checked first. An intent with neither key leaves the views and the
    // View button unchanged.
    if (intent.hasExtra("messageNotif")) {
      Log.d(TAG, "process messageNotif");
      final String messageNotifStr = intent.getStringExtra("messageNotif");
      PushNotifPayload.MessageNotif messageNotif =
          Statics.gson.fromJson(messageNotifStr, PushNotifPayload.MessageNotif.class);
      buttonView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
          Map<String, String> extras = new HashMap<String, String>();
          // The original JSON string, not the parsed object, is forwarded under the same key, so
          // ActivityMain parses it itself.
          extras.put("messageNotif", messageNotifStr);
          gotoMainActivity(extras);
        }
      });
      showView(messageNotif.data.sender, messageNotif.data.getPlaceholderText(), messageNotif.data.message_new, null);
    } else if (intent.hasExtra("userplacetrackingNotif")) {
      Log.d(TAG, "process userplacetrackingNotif");
      final String userplaceNotifStr = intent.getStringExtra("userplacetrackingNotif");
      PushNotifPayload.UserplacetrackingNotif userplaceNotif =
          Statics.gson.fromJson(userplaceNotifStr, PushNotifPayload.UserplacetrackingNotif.class);
      buttonView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
          Map<String, String> extras = new HashMap<String, String>();
          extras.put("userplacetrackingNotif", userplaceNotifStr);
          gotoMainActivity(extras);
        }
      });
      // Only place-tracking notifications carry a time; message notifications pass null, which
      // blanks the time field.
      String time = UtilDate.formatTimeHistory(userplaceNotif.data.time);
      showView(userplaceNotif.data.sender, userplaceNotif.data.getFormattedText(), userplaceNotif.data.message_new,
          time);
    }
  }

  private Runnable closeRunnable = new Runnable() {
    // Clearing KEEP_SCREEN_ON and releasing the lock hands control back to the system's normal
    // screen timeout; the activity itself stays open.
    @Override public void run() {
      Log.d(TAG, "dim screen");
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  };

  @SuppressWarnings("ResourceType") private void showView(PushNotifPayload.SenderData senderData,
      CharSequence charSequence, int badge, String time) {
    // Removing any pending closeRunnable restarts the timer. For example, a second notification
    // arriving 3 seconds after the first keeps the screen bright for another full 5000 ms
    // (SHOW_TIME * 1000).
    closeHandler.removeCallbacks(closeRunnable);

    Log.d(TAG, "brighten screen");
    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    textName.setText(senderData.name);
    textMessage.setText(charSequence);
    if (time == null) {
      textTime.setText("");
    } else {
      textTime.setText(time);
    }

    // A badge of zero or less hides the unread counter; a badge of 3 shows "3".
    if (badge <= 0) {
      textUnread.setVisibility(View.GONE);
    } else {
      textUnread.setText(Integer.toString(badge));
      textUnread.setVisibility(View.VISIBLE);
    }

    // A null or empty photo URL sets the placeholder directly instead of starting a Picasso load.
    if (senderData.photo != null && senderData.photo.length() > 0) {
      Statics.picasso.load(senderData.photo).placeholder(R.drawable.placeholder_user).into(imageProfpic);
    } else {
      imageProfpic.setImageResource(R.drawable.placeholder_user);
    }

    closeHandler.postDelayed(closeRunnable, SHOW_TIME * 1000);
  }

  private void gotoMainActivity(Map<String, String> extras) {
    Intent intent = new Intent(this, ActivityMain.class);
    // The main activity starts with FLAG_ACTIVITY_NEW_TASK, and this screen finishes right after
    // launching it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (extras != null) {
      for (Map.Entry<String, String> entry : extras.entrySet()) {
        intent.putExtra(entry.getKey(), entry.getValue());
      }
    }
    startActivity(intent);
    finish();
  }
}
