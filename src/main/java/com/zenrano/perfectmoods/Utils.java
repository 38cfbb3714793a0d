package com.zenrano.perfectmoods;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * Lit tout le flux et rend ses octets.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        // The stream is read to its end but not closed; the caller closes it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * La plus grande puissance de deux qui garde les deux côtés au moins à la taille demandée,
     * d'après outWidth et outHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // For a 1000x800 image asking 200x200: 2 gives 500x400, 4 gives 250x200, and 8 would give
        // 125 wide, so 4 is returned.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Taille de l'écran en pixels, sous les clés "width" et "height".
     */
    public static Map<String, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, Integer> dimensions = new HashMap<>();
        dimensions.put("width", metrics.widthPixels);
        dimensions.put("height", metrics.heightPixels);
        return dimensions;
    }
}
