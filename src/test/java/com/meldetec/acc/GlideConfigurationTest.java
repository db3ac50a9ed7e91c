/*
 * Builds the Glide singleton for the Robolectric application and reads its private decodeFormat
 * field by reflection, because that setting is what the manifest's module changes; it must be
 * PREFER_ARGB_8888.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideLoadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        // Glide's default is RGB_565; the manifest's GlideModule entry is the only thing that changes it.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Found by name, so renaming this field inside Glide breaks the test.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
