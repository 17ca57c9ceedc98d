package company.shymap.uihelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import company.shymap.utils.UtilFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo or pick one from the gallery, and hands the result back as a file.
 * The activity forwards onActivityResult here for the two request codes it gave.
 */
public class ImagePickerHelper {

    private final Activity activity;
    private final int requestCodeCamera;
    private final int requestCodeLibrary;

    public ImagePickerHelper(Activity activity, int requestCodeCamera, int requestCodeLibrary) {
        this.activity = activity;
        this.requestCodeCamera = requestCodeCamera;
        this.requestCodeLibrary = requestCodeLibrary;
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{"Take photo", "Choose from gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startCamera();
                        } else {
                            startLibrary();
                        }
                    }
                })
                .show();
    }

    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = getFile(requestCodeCamera);
        file.delete();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCodeCamera);
    }

    private void startLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        activity.startActivityForResult(intent, requestCodeLibrary);
    }

    /**
     * One fixed file per request code, so a result still finds it after the activity was
     * recreated.
     */
    private File getFile(int requestCode) {
        return new File(UtilFile.getExternalOrInternalCacheDir(activity), "shymap_picker_" + requestCode + ".jpg");
    }

    public boolean canHandleResult(int requestCode) {
        return requestCode == requestCodeCamera || requestCode == requestCodeLibrary;
    }

    /**
     * The chosen image as a file, or null when cancelled or nothing usable came back.
     */
    public File getImageFile(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || !canHandleResult(requestCode)) {
            return null;
        }
        File file = getFile(requestCode);
        if (requestCode == requestCodeLibrary) {
            if (data == null || data.getData() == null || !copy(data.getData(), file)) {
                return null;
            }
        }
        return file.length() > 0 ? file : null;
    }

    private boolean copy(Uri uri, File file) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
