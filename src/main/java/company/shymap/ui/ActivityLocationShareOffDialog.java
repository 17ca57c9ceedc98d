/*
 * Asks whether to stop sharing location with one user, decoded from the "user" JSON extra, in a
 * full-width, untitled window with a transparent background. No goes back without setting a
 * result, so the caller sees RESULT_CANCELED. Yes calls deleteLocationShare behind a progress
 * dialog. On success it returns RESULT_OK with the launch intent, carrying the server response as
 * JSON under "response". On failure it dismisses the progress dialog, shows the error and leaves
 * this dialog open.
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

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapLocationshareResponse;
import company.shymap.utils.UtilDialog;

import retrofit.client.Response;

public class ActivityLocationShareOffDialog extends BaseActivity {

  ModelUser user;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    user = Statics.gson.fromJson(extras.getString("user"), ModelUser.class);

    // Window features must be requested before setContentView adds content.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    setContentView(R.layout.share_realtime_location_turn_off_dialog);

    View buttonYes = findViewById(R.id.buttonYes);
    View buttonNo = findViewById(R.id.buttonNo);

    buttonNo.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    buttonYes.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {

        final ProgressDialog progress = UtilDialog.showProgress(ActivityLocationShareOffDialog.this, "", "Please wait");

        ShymapClient.getApiService().deleteLocationShare(user.id, new ShymapCallback<ShymapLocationshareResponse>() {
          @Override public void onSuccess(ShymapLocationshareResponse obj, Response response) {
            progress.dismiss();

            // Reusing the launch intent means the caller's "user" extra comes back alongside
            // "response".
            Intent intent = getIntent();
            intent.putExtra("response", Statics.gson.toJson(obj));
            setResult(RESULT_OK, intent);
            finish();
          }

          @Override public void onFailure(ShymapError error) {
            progress.dismiss();
            UtilDialog.showAlert(ActivityLocationShareOffDialog.this, "Error", error.message);
          }
        });

      }
    });
  }
}
