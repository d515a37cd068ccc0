/*
 * Cuts a round avatar out of any bitmap. It paints an opaque disc on a transparent square, then
 * composites the centred source square over it with SRC_IN.
 */
package ru.gs.geotasks.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Crops a bitmap to the circle inscribed in its centre square, with a transparent outside.
 */
public class BitmapCropper {

    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        // The side is the shorter dimension: a 300x200 source gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so everything outside the disc stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        // Only the pixels under the circle just drawn are kept from the source.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the square: for 300x200, left is 50 and top is 0, so 50 px are cut from each
        // side.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
