/*
 * Lets the user crop an image file into a new profile cover and upload it. The path arrives as the
 * file extra, and UtilImage turns it into a bitmap for the cropper. The upload button crops the
 * image, compresses it and sends it through ShymapUploadService while a progress dialog is shown.
 * On success the cached user's cover is updated and saved, and the screen closes after an alert.
 * On failure the error is shown and the screen stays open.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapUploadService;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ActivityProfileAdjustCover extends BaseActivity {
	CropImageView imageCrop;
	Button buttonUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras
		String filePath = getIntent().getExtras().getString("file");
		File file = new File(filePath);
		Log.d("ActivityProfileAdjustCover", "File: " + file);

		setContentView(R.layout.activity_profile_adjust_cover);

		imageCrop = (CropImageView) findViewById(R.id.imageCrop);
		buttonUpload = (Button) findViewById(R.id.buttonUpload);
		buttonUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickUpload();
			}
		});

		// UtilImage.getBitmapSmaller is asked for a bitmap within a 1024 by 1024 bound, and the
		// cropper shows that result.
		Bitmap bitmap = UtilImage.getBitmapSmaller(file, 1024, 1024);
		imageCrop.setImageBitmap(bitmap);
	}

	private void onClickUpload() {
		Bitmap bitmap = imageCrop.getCroppedImage();
		// The crop is compressed at quality 85 into a file, which is then sent with the image/jpeg
		// MIME type.
		File f = UtilImage.compressImage(this, bitmap, 85);
		TypedFile photoFile = new TypedFile("image/jpeg", f);
		uploadCover(photoFile);
	}

	private void uploadCover(TypedFile photoFile) {
		// The wrapper's progress proxy goes to the upload call. The dialog itself is shown only
		// after that call has been made.
		final UploadProgressDialog.Wrapper progressWrapper = new UploadProgressDialog.Wrapper(this);
		ShymapUploadService.getInstance().uploadCover(photoFile,
				new ShymapUploadService.ShymapUploadCallback<ModelUser>() {
					@Override
					public void onCancelled() {
					}

					@Override
					public void onSuccess(ModelUser obj, Response response) {
						progressWrapper.dismiss();

						// Only the users_cover field of the cached user is replaced. storeUser
						// then saves the updated user.
						ShymapClient.getUser().users_cover = obj.users_cover;
						ShymapClient.getInstance().storeUser(ActivityProfileAdjustCover.this);
						AlertDialog alert = UtilDialog.showAlert(ActivityProfileAdjustCover.this, "Success",
								"Cover picture has been changed");
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
					}

					@Override
					public void onFailure(ShymapError error) {
						progressWrapper.dismiss();

						// The screen stays open after a failure, so the user can adjust the crop
						// and upload again.
						UtilDialog.showAlert(ActivityProfileAdjustCover.this, "Error",
								"Cannot upload cover picture: " + error.message);
					}
				}, progressWrapper.getProgressProxy());

		progressWrapper.show();
	}
}
