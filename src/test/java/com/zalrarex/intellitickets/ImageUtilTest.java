/*
 * Checks the round crop on a wide bitmap with a marked centre pixel.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the canvas really draw, so pixel values can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Test
    public void theImageIsCroppedToItsCentredCircle() {
        Bitmap image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        image.setPixel(40, 20, Color.RED);

        Bitmap round = ImageUtil.getBitmapRound(image);
        assertEquals(40, round.getWidth());
        assertEquals(40, round.getHeight());
        // The source centre (40, 20) lands at (20, 20). Point (20, 2) is 18 from the centre,
        // inside radius 20, while corner (1, 1) is about 27 away and stays transparent.
        assertEquals(Color.RED, round.getPixel(20, 20));
        assertEquals(Color.BLUE, round.getPixel(20, 2));
        assertEquals(Color.TRANSPARENT, round.getPixel(1, 1));
    }
}
