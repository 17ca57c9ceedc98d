/*
 * Runs the location-share confirmation for one user, decoded from the "user" JSON extra, in a
 * full-width, untitled window with a transparent background. onCreate sets the text and the Ignore
 * button's visibility from the user's locationshare status. Each button handler checks that same
 * status and then either goes back with no request or calls postLocationShare, replyLocationShare
 * or deleteLocationShare. Each request shows a progress dialog that is dismissed on both outcomes.
 * On failure an alert shows the server message and the dialog stays open for another try.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapLocationshareResponse;
import company.shymap.utils.UtilDialog;

import junit.framework.Assert;

import retrofit.client.Response;

/**
 * Confirmation dialog whose text and actions depend on user.locationshare. Only the values
 * LOCATION_SHARE_NONE, LOCATION_SHARE_REQUESTED and LOCATION_SHARE_IGNORING are handled. Each
 * successful request finishes with RESULT_OK and returns the launch intent
 * carrying the server response as JSON under "response".
 */
public class ActivityLocationShareDialog extends BaseActivity {

  /**
   * Set once in onCreate from the launch extras and read by every click handler. The status is not
   * changed in this class, so every branch sees the value from launch.
   */
  ModelUser user;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    user = Statics.gson.fromJson(extras.getString("user"), ModelUser.class);

    // requestWindowFeature has to run before setContentView; the platform rejects feature requests
    // once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    setContentView(R.layout.share_realtime_location_confirm_dialog);

    View buttonAccept = findViewById(R.id.buttonAccept);
    View buttonCancel = findViewById(R.id.buttonCancel);
    View buttonIgnore = findViewById(R.id.buttonIgnore);

    TextView textInfo = (TextView) findViewById(R.id.textInfo);

    // For LOCATION_SHARE_NONE the Ignore button is hidden. REQUESTED and IGNORING share one text.
    if (user.locationshare == ModelUser.LOCATION_SHARE_NONE) {
      textInfo.setText(getString(R.string.shymap_location_share_confirm_ask));
      buttonIgnore.setVisibility(View.GONE);
    } else if (user.locationshare == ModelUser.LOCATION_SHARE_REQUESTED || user.locationshare == ModelUser.LOCATION_SHARE_IGNORING) {
      textInfo.setText(getString(R.string.shymap_location_share_confirm_requested));
    } else {
      // Any other status fails the assertion, which throws AssertionFailedError and ends onCreate
      // before any listener is attached.
      Assert.assertTrue("Wrong location share status", false);
    }

    buttonAccept.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickAccept();
      }
    });

    buttonIgnore.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickIgnore();
      }
    });

    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onClickCancel();
      }
    });
  }

  private void onClickAccept() {
    // Accept posts a new share for NONE and replies with LOCATION_SHARE_DB_APPROVED for REQUESTED
    // and IGNORING. Other statuses do nothing.
    if (user.locationshare == ModelUser.LOCATION_SHARE_NONE) {
      final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

      ShymapClient.getApiService().postLocationShare(user.id, new ShymapCallback<ShymapLocationshareResponse>() {
        @Override public void onSuccess(ShymapLocationshareResponse obj, Response response) {
          progress.dismiss();
          // The launch intent itself is reused as the result, so the caller gets its original
          // "user" extra back along with "response".
          Intent intent = getIntent();
          intent.putExtra("response", Statics.gson.toJson(obj));
          setResult(RESULT_OK, intent);
          finish();
        }

        @Override public void onFailure(ShymapError error) {
          progress.dismiss();
          UtilDialog.showAlert(ActivityLocationShareDialog.this, "Error", error.message);
        }
      });

    } else if (user.locationshare == ModelUser.LOCATION_SHARE_REQUESTED || user.locationshare == ModelUser.LOCATION_SHARE_IGNORING) {
      final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

      // Replying with the approved value answers the existing share rather than posting a new one.
      ShymapClient.getApiService().replyLocationShare(user.id, ModelUser.LOCATION_SHARE_DB_APPROVED, new ShymapCallback<ShymapLocationshareResponse>() {
        @Override public void onSuccess(ShymapLocationshareResponse obj, Response response) {
          progress.dismiss();
          Intent intent = getIntent();
          intent.putExtra("response", Statics.gson.toJson(obj));
          setResult(RESULT_OK, intent);
          finish();
        }

        @Override public void onFailure(ShymapError error) {
          progress.dismiss();
          UtilDialog.showAlert(ActivityLocationShareDialog.this, "Error", error.message);
        }
      });
    }
  }

  private void onClickIgnore() {
    // Ignore differs by status. For NONE it only goes back. For REQUESTED it replies with
    // LOCATION_SHARE_DB_IGNORED. For IGNORING it finishes with no request, so the caller gets
    // RESULT_CANCELED.
    if (user.locationshare == ModelUser.LOCATION_SHARE_NONE) {
      onBackPressed();
    } else if (user.locationshare == ModelUser.LOCATION_SHARE_REQUESTED) {
      final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

      ShymapClient.getApiService().replyLocationShare(user.id, ModelUser.LOCATION_SHARE_DB_IGNORED, new ShymapCallback<ShymapLocationshareResponse>() {
        @Override public void onSuccess(ShymapLocationshareResponse obj, Response response) {
          progress.dismiss();
          Intent intent = getIntent();
          intent.putExtra("response", Statics.gson.toJson(obj));
          setResult(RESULT_OK, intent);
          finish();
        }

        @Override public void onFailure(ShymapError error) {
          progress.dismiss();
          UtilDialog.showAlert(ActivityLocationShareDialog.this, "Error", error.message);
        }
      });
    } else if (user.locationshare == ModelUser.LOCATION_SHARE_IGNORING) {
      finish();
    }
  }

  private void onClickCancel() {
    // Cancel only goes back for NONE. Every other status deletes the share before finishing.
    if (user.locationshare == ModelUser.LOCATION_SHARE_NONE) {
      // Going back sets no result, so the caller receives RESULT_CANCELED.
      onBackPressed();
    } else {
      final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");

      // For REQUESTED and IGNORING, cancelling deletes the share on the server, and success still
      // returns RESULT_OK with the response, as accept does.
      ShymapClient.getApiService().deleteLocationShare(user.id, new ShymapCallback<ShymapLocationshareResponse>() {
        @Override public void onSuccess(ShymapLocationshareResponse obj, Response response) {
          progress.dismiss();
          Intent intent = getIntent();
          intent.putExtra("response", Statics.gson.toJson(obj));
          setResult(RESULT_OK, intent);
          finish();
        }

        @Override public void onFailure(ShymapError error) {
          progress.dismiss();
          UtilDialog.showAlert(ActivityLocationShareDialog.this, "Error", error.message);
        }
      });
    }
  }
}
