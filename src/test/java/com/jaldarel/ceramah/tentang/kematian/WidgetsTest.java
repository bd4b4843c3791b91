/*
 * Builds three small classes against Robolectric attribute sets and checks what each takes from
 * its configuration. SlidingPanel's duration attribute is read back by reflection, with 300 when
 * it is absent. TintableImageView gets a color filter only when a tint is given.
 * GlideConfiguration is checked through the decode format it leaves in GlideBuilder's own field.
 */
package com.jaldarel.ceramah.tentang.kematian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.AttributeSet;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int duration(SlidingPanel panel) throws Exception {
        // getDeclaredField sees only fields declared on SlidingPanel itself; renaming the field
        // makes this throw NoSuchFieldException.
        java.lang.reflect.Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationAttribute() throws Exception {
        // The value is given as text, and "500" must be read as the integer 500.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        assertEquals(500, duration(new SlidingPanel(app, attrs)));
        assertEquals(300, duration(new SlidingPanel(app, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void tintableImageViewAppliesItsTintAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF00FF00").build();
        assertNotNull(new TintableImageView(app, attrs).getColorFilter());
        // Without the attribute no filter is set and getColorFilter gives null.
        assertNull(new TintableImageView(app, Robolectric.buildAttributeSet().build()).getColorFilter());
    }

    @Test
    public void glideConfigurationSetsTheDecodeFormat() {
        GlideBuilder builder = new GlideBuilder(app);
        new GlideConfiguration().applyOptions(app, builder);
        // This depends on GlideBuilder keeping a field named decodeFormat.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
