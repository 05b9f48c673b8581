/*
 * Checks that Glide, built for the real application under Robolectric, picks up the app's module
 * and decodes with PREFER_ARGB_8888.
 */
package com.obsaTec;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleThroughTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide keeps the format it was built with behind a package-private getter.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Glide lives in another package, so without this the invoke call would throw
        // IllegalAccessException.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
