/*
 * Robolectric unit tests, run without the app backend, of the helpers the screens rely on:
 * password encryption, a skipping image stream, image fetching for users and URLs, and comparing
 * location fixes.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.norlaria.global.MyLocation;
import com.norlaria.global.MyNet;
import com.norlaria.global.SimpleCrypto;
import com.norlaria.model.User;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on, below the screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void theStoredPasswordDecryptsOnlyWithItsOwnSeed() throws Exception {
        // Non-ASCII characters must survive the encrypt–decrypt round trip.
        String stored = SimpleCrypto.encrypt("YOUR_ENCRYPTION_KEY", "zażółć123");
        assertEquals("zażółć123", SimpleCrypto.decrypt("YOUR_ENCRYPTION_KEY", stored));
        // A different seed, or text that is not hex, makes decrypt return null rather than throw.
        assertNull(SimpleCrypto.decrypt("SIMPLE_CRYPTO_KEY_PLACEHOLDER", stored));
        assertNull(SimpleCrypto.decrypt("YOUR_ENCRYPTION_KEY", "not hex"));
    }

    @Test
    public void imageStreamsSkipEvenWhenTheNetworkSkipsNothing() throws IOException {
        byte[] data = {1, 2, 3, 4, 5, 6};
        // A stream whose skip always returns 0, as a network stream may.
        FilterInputStream lazy = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public long skip(long n) {
                return 0;
            }
        };
        PatchInputStream in = new PatchInputStream(lazy);
        // Over data 1–6, skipping 4 still moves past four bytes, so the next read is 5. Only the 6
        // remains, so skip(10) returns 1.
        assertEquals(4, in.skip(4));
        assertEquals(5, in.read());
        assertEquals(1, in.skip(10));
    }

    @Test
    public void aContactsPhotoSetByHandSurvivesTheImageFetch() {
        User contact = new User();
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        contact.setImage(photo);
        contact.setImageUrl(null);
        // With an image set and no URL, fetchImage returns that same bitmap and marks it fetched.
        assertSame(photo, contact.fetchImage(RuntimeEnvironment.getApplication()));
        assertEquals(true, contact.isImgFetched());
    }

    @Test
    public void anImageAddressThatIsNoUrlGivesNoPicture() {
        // A relative path with no scheme yields null from both the cached and the uncached fetch.
        assertNull(MyNet.getBitmapFromURL("avatars/1.png", RuntimeEnvironment.getApplication()));
        assertNull(MyNet.getUncachedBitmapFromURL("avatars/1.png"));
    }

    @Test
    public void aMuchOlderFixIsWorseEvenWhenMoreAccurate() {
        MyLocation current = new MyLocation();
        current.setTime(600000);
        current.setAccuracy(50);
        MyLocation old = new MyLocation();
        old.setTime(0);
        old.setAccuracy(5);
        // The fixes are 600000 ms (ten minutes) apart. Although its accuracy is 5 against 50, the
        // older fix counts as worse.
        assertTrue(current.isWorse(old));
    }
}
