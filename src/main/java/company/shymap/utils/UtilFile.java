/*
 * Chooses app storage directories, preferring external storage when it is mounted and otherwise
 * using internal storage, and tells whether a file lies under one of them. isInside compares
 * canonical paths, so ".." segments and symbolic links are resolved before the prefix test.
 * getMediaPath turns a file or media content Uri into a filesystem path, and
 * humanReadableByteCount formats sizes in decimal or binary units.
 */
package company.shymap.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class UtilFile {

    /**
     * The app's external cache directory when storage is mounted, else the internal one.
     */
    public static File getExternalOrInternalCacheDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // A null external directory, whether storage was unmounted or the call returned null,
        // falls back to the internal cache directory.
        return dir != null ? dir : context.getCacheDir();
    }

    public static File getExternalOrInternalFilesDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        return dir != null ? dir : context.getFilesDir();
    }

    public static boolean isFileInCacheDirectory(Context context, File file) {
        // Both locations are checked whatever the current storage state, since a file written
        // earlier may sit in either one.
        return isInside(file, context.getExternalCacheDir()) || isInside(file, context.getCacheDir());
    }

    public static boolean isFileInFilesDirectory(Context context, File file) {
        return isInside(file, context.getExternalFilesDir(null)) || isInside(file, context.getFilesDir());
    }

    private static boolean isInside(File file, File dir) {
        if (file == null || dir == null) {
            return false;
        }
        try {
            // The trailing separator keeps a sibling such as cache2 from matching cache, and it
            // also means the directory itself does not count as inside.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * File path of a media content Uri (or of a file Uri); the Uri's path when the media store
     * does not know it.
     */
    public static String getMediaPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Only the DATA column is requested; a Uri the resolver cannot handle throws a
            // RuntimeException, and the catch treats that like a miss.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                if (path != null) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // not a media store Uri
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /**
     * E.g. 1500 bytes: "1.5 kB" (si) or "1.5 KiB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of the unit not above bytes: 1500 with si gives
        // log(1500)/log(1000) ≈ 1.06, so exp is 1, the prefix is "k" and 1500/1000 prints as 1.5.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
