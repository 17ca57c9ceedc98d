// Stand-in for fhucho's SimpleDiskCache: string values on Jake Wharton's DiskLruCache (keys are stored as their MD5).
package cz.fhucho.android.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleDiskCache {
    private final File dir;
    private final int appVersion;
    private final long maxSize;
    private DiskLruCache cache;

    private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
        this.dir = dir;
        this.appVersion = appVersion;
        this.maxSize = maxSize;
        // One value per entry and no metadata, whereas the library keeps a metadata map beside
        // each value.
        cache = DiskLruCache.open(dir, appVersion, 1, maxSize);
    }

    public static SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        // Opening a directory twice is allowed here; the library's open throws
        // IllegalStateException for a directory that was used before.
        return new SimpleDiskCache(dir, appVersion, maxSize);
    }

    public void put(String key, String value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(toKey(key));
        if (editor == null) {
            throw new IOException("Entry is being written: " + key);
        }
        editor.set(0, value);
        editor.commit();
    }

    /** Null when nothing is stored under key. */
    public StringEntry getString(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(toKey(key));
        if (snapshot == null) {
            return null;
        }
        try {
            return new StringEntry(snapshot.getString(0));
        } finally {
            snapshot.close();
        }
    }

    public void remove(String key) throws IOException {
        cache.remove(toKey(key));
    }

    public void clear() throws IOException {
        cache.delete();
        cache = DiskLruCache.open(dir, appVersion, 1, maxSize);
    }

    private static String toKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new AssertionError(e);
        }
    }

    public static class StringEntry {
        private final String string;

        StringEntry(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
}
