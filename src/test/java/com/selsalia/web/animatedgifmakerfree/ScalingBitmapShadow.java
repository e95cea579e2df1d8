package com.selsalia.web.animatedgifmakerfree;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part: Robolectric's legacy graphics give a bitmap scaled by a matrix its new size but
 * no pixels. This shadow fills them in from the source, nearest neighbour, as a device would.
 */
@Implements(Bitmap.class)
public class ScalingBitmapShadow extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix,
                                         boolean filter) {
        Bitmap result = ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        if (matrix != null && !matrix.isIdentity()) {
            int w = result.getWidth();
            int h = result.getHeight();
            int[] from = new int[width * height];
            source.getPixels(from, 0, width, x, y, width, height);
            int[] to = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    to[j * w + i] = from[(j * height / h) * width + i * width / w];
                }
            }
            result.setPixels(to, 0, w, 0, 0, w, h);
        }
        return result;
    }
}
