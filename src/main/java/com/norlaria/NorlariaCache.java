/*
 * Caches bitmaps by a hash of their URL at two levels. The first is an in-memory map of weak
 * references, guarded by _lock. The second is a PNG file named by the hash in the app's cache
 * directory, counted as expired one hour after its last modification. loadBitmap tries memory,
 * then a fresh file, and deletes expired files. saveBitmap drops the memory entry and writes the
 * file. One shared instance is handed out by getInstance.
 */
package com.norlaria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norlaria.global.State;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

public class NorlariaCache {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long CACHE_TIMEOUT = 60 * 60 * 1000;
    // singleton
    private static NorlariaCache _instance = null;
    /**
     * synchronized, so two threads calling this together cannot create two instances.
     */
    public static synchronized NorlariaCache getInstance() {
        if (_instance == null) {
            _instance = new NorlariaCache();
        }
        return _instance;
    }

    private final Object _lock = new Object();
    /**
     * Weak references let the garbage collector reclaim bitmaps. A cleared entry is removed lazily
     * the next time bitmapFromCache looks it up.
     */
    private HashMap<String, WeakReference<Bitmap>> _cache;

    private NorlariaCache() {
        _cache = new HashMap<String, WeakReference<Bitmap>>();
    }

    /* hashing
     */

    private String getHash(String url) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(url.getBytes());

            // BigInteger reads the digest as a signed number. The hex text can therefore start
            // with '-' and has no leading zeros, but the same url always gives the same key.
            return new BigInteger(mDigest.digest()).toString(16);

        } catch (NoSuchAlgorithmException e) {
        }
        // If MD5 is unavailable, the raw url itself becomes the map key and the file name.
        return url;
    }

    /* first level cache
     */

    private Bitmap bitmapFromCache(String url, String hash) {
        // The url parameter is not used; only the hash is looked up. A cleared reference is
        // removed and null is returned.
        synchronized (_lock) {
            if (_cache.containsKey(hash)) {
                WeakReference<Bitmap> bitmapWr = _cache.get(hash);
                if (bitmapWr != null) {
                    Bitmap bitmap = bitmapWr.get();
                    if (bitmap == null) {
                        _cache.remove(hash);
                    }
                    return bitmap;
                }
            }
            return null;
        }
    }

    /* loading from memory or the cache directory; expired files are deleted
     */

    public Bitmap loadBitmap(String url, Context context) {
        String hash = getHash(url);
        Bitmap bitmap = null;
        try {
            bitmap = bitmapFromCache(url, hash);
            File bitmapFile = new File(context.getCacheDir(), hash);
            boolean expired = false;
            // lastModified returns 0 for a missing file. 0 + 3,600,000 is far below the current
            // time, so a file that does not exist also counts as expired.
            if (bitmapFile.lastModified() + CACHE_TIMEOUT < new Date().getTime()) {
                expired = true;
            }
            if (bitmap == null || expired) {
                // When expired, only the file is deleted. A bitmap already found in memory is
                // still returned, and no file is decoded.
                if (expired) {
                    bitmapFile.delete();
                } else {
                    if (bitmapFile.exists()) {
                        // Reached only for an existing file younger than an hour with no memory
                        // hit. decodeFile returns null for an undecodable file, and that null is
                        // wrapped and stored.
                        bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                        synchronized (_lock) {
                            _cache.put(hash, new WeakReference<Bitmap>(bitmap));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged, and the method returns whatever bitmap it had found by
            // then.
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }

        return bitmap;
    }

    /* saving to cache
     */

    public Bitmap saveBitmap(String url, Bitmap newBitmap, Context context) {
        String hash = getHash(url);

        Bitmap bitmap = null;
        try {
            // be sure to remove the weak link first
            bitmap = bitmapFromCache(url, hash);
            // Only removes the memory entry. The new bitmap is not put in memory, so the next
            // loadBitmap decodes it from the file.
            if (bitmap != null) {
                synchronized (_lock) {
                    _cache.remove(hash);
                }
            }
            // save
            File bitmapFile = new File(context.getCacheDir(), hash);
            FileOutputStream fOut = new FileOutputStream(bitmapFile);
            try {
                // PNG is lossless, so the quality value 90 is ignored.
                newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            } finally {
                fOut.close();
            }

        } catch (Exception ex) {
            State.log(getClass().getName() + ex.getMessage() + ex);
        }
        // Returns the bitmap that was in memory for this url before the save, or null, not
        // newBitmap.
        return bitmap;
    }

}
