package com.zenrano.perfectmoods;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Flou en Java sur les pixels : une moyenne glissante horizontale puis verticale.
 */
public class Blur {

    /**
     * Rend une copie floutée de source ; source n'est pas modifié.
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Les lignes, puis les colonnes.
        blurLines(pixels, temp, w, h, 1, w, radius);
        // Columns: w of them, h pixels each, one row apart. The result lands back in pixels, so
        // temp is only scratch.
        blurLines(temp, pixels, h, w, w, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Floute count lignes de length pixels. step sépare deux pixels voisins d'une ligne,
     * lineStep deux débuts de ligne. Les bords sont répétés.
     */
    private static void blurLines(int[] in, int[] out, int length, int count, int step, int lineStep, int radius) {
        // The window holds 2*radius+1 pixels, so radius 2 averages 5. The sums stay within an int:
        // at most 255 per channel times the window size.
        int size = 2 * radius + 1;
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Edges repeat: at i = 0 with radius 2, the window reads pixels 0, 0, 0, 1, 2.
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | (b / size);
                // Slides the window to i + 1 by adding the pixel at i+radius+1 and dropping the
                // one at i-radius. The update after the last pixel goes unused.
                int entrant = in[start + clamp(i + radius + 1, length) * step];
                int sortant = in[start + clamp(i - radius, length) * step];
                a += (entrant >>> 24) - (sortant >>> 24);
                r += ((entrant >> 16) & 0xff) - ((sortant >> 16) & 0xff);
                g += ((entrant >> 8) & 0xff) - ((sortant >> 8) & 0xff);
                b += (entrant & 0xff) - (sortant & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
