/*
 * Image helpers: loading a URL into an ImageView through the shared Picasso instance in Statics,
 * decoding a file at a reduced sample size, writing a bitmap as a JPEG temp file in the directory
 * UtilFile picks, and drawing any Drawable into a Bitmap.
 */
package company.shymap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

import company.shymap.Statics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UtilImage {

    /**
     * Loads url into the view through Statics.picasso; the placeholder (0 = none) shows while
     * loading, on error, and when url is null or empty.
     */
    public static void setImageWithPlaceholder(Context context, ImageView imageView, String url, int placeholder) {
        if (url == null || url.isEmpty()) {
            // Cancels any request still running for this view, so a late load cannot overwrite the
            // placeholder set below.
            Statics.picasso.cancelRequest(imageView);
            if (placeholder != 0) {
                imageView.setImageResource(placeholder);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        RequestCreator request = Statics.picasso.load(url);
        if (placeholder != 0) {
            request.placeholder(placeholder).error(placeholder);
        }
        request.into(imageView);
    }

    /**
     * Decodes file at the largest power-of-two reduction that is still at least width x height.
     */
    public static Bitmap getBitmapSmaller(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles while one more halving still covers the target. For a 4000x3000 file and a
        // 1000x700 target, 2000x1500 and 1000x750 pass but 500x375 does not, so sampleSize ends at
        // 4.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // A fresh Options object clears inJustDecodeBounds, so the second decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Writes bitmap as a JPEG to a new file in the cache directory; null if that fails.
     */
    public static File compressImage(Context context, Bitmap bitmap, int quality) {
        try {
            // createTempFile adds a unique part between prefix and suffix, so repeated calls
            // create separate files.
            File file = File.createTempFile("shymap_", ".jpg", UtilFile.getExternalOrInternalCacheDir(context));
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                // Closing in finally releases the stream even if compress throws; an IOException
                // from close is caught below and gives null.
                out.close();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables such as plain colours report -1 as their intrinsic size; clamping to 1 keeps
        // createBitmap from getting a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
