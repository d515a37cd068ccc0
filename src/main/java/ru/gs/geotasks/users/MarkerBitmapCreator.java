/*
 * Builds every round user picture on square ARGB bitmaps. createBitmapBg paints the coloured disc,
 * createBitmapForCircle adds the initials and an optional white outline, and drawStatusRing lays
 * the recency ring over marker pictures. Photos go through BitmapCropper first and are then scaled
 * to the marker dimension. Sizes come from dimension resources or from the display density.
 */
package ru.gs.geotasks.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.BitmapCropper;
import ru.gs.geotasks.utils.StatusOptions;

/**
 * Draws the round pictures of users, circles and invites: a coloured circle with the initials of
 * the name when there is no photo, and the round photo otherwise. Marker pictures get a ring in
 * the colour of how recent the user's location is.
 */
public class MarkerBitmapCreator {

    /**
     * Marker-sized variant; the side comes from the marker icon dimension.
     */
    public static Bitmap getDefaultBitmapForMarkerIcon(Context context, JUser user, boolean forMarker) {
        return getDefaultBitmapForMarkerIcon(context, user, forMarker,
                context.getResources().getDimensionPixelSize(R.dimen.user_marker_icon_size));
    }

    public static Bitmap getDefaultBitmapForMarkerIcon(Context context, JUser user, boolean forMarker, int size) {
        // Text is 40% of the side, as for the circles in the drawer.
        Bitmap bitmap = createBitmapForCircle(context, user != null ? user.getName() : null, false, size, (int) (size / 2.5), R.color.app_default_color);
        // The ring is drawn only for map markers; other pictures stay plain.
        if (forMarker) {
            drawStatusRing(context, bitmap, user);
        }
        return bitmap;
    }

    /**
     * The user's photo cropped round, at marker size, with the status ring.
     */
    public static Bitmap getMarkerBitmap(Context context, JUser user, Bitmap photo) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.user_marker_icon_size);
        // The photo is cropped round at its own resolution first and then scaled, so the circle
        // stays round for photos that are not square.
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapCropper.getCroppedBitmap(photo), size, size, true);
        // A scaled bitmap can share the source; the ring must be drawn on a mutable copy.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawStatusRing(context, bitmap, user);
        return bitmap;
    }

    /**
     * A circle of the given colour with the initials of the name in white, and with a white
     * outline when withStroke is set.
     */
    public static Bitmap createBitmapForCircle(Context context, String name, boolean withStroke, int size, int textSize, int colorRes) {
        Bitmap bitmap = createBitmapBg(size, colorRes);
        Canvas canvas = new Canvas(bitmap);

        if (withStroke) {
            // The outline lies inside the disc. A stroke is centred on its path, so a radius of
            // (size - width) / 2 puts its outer edge at the bitmap edge: with size 100 and width 4
            // the radius is 48 and the stroke spans 46 to 50.
            float strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.user_bitmap_stroke);
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, (size - strokeWidth) / 2f, strokePaint);
        }

        String initials = getInitials(name);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        textPaint.getTextBounds(initials, 0, initials.length(), bounds);
        // Text is placed by its baseline, so the baseline is moved down by half the measured
        // height to centre the glyphs: with size 100 and bounds 28 px high, the baseline is at 64.
        canvas.drawText(initials, size / 2f, size / 2f + bounds.height() / 2f, textPaint);
        return bitmap;
    }

    /**
     * A plain filled circle of the given colour.
     */
    public static Bitmap createBitmapBg(int size, int colorRes) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour resource is resolved against the application rather than the caller's
        // context.
        paint.setColor(ContextCompat.getColor(MyApp.getInstance(), colorRes));
        // A radius of half the side fills the inscribed circle, and the corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    /**
     * The initials of the invited person on the colour of users with no location, 60dp across.
     */
    public static Bitmap createBitmapForInvite(Context context, String name) {
        // 60dp in pixels: at density 2.0 the side is 120 px and the text is 48 px.
        int size = Math.round(context.getResources().getDisplayMetrics().density * 60);
        return createBitmapForCircle(context, name, false, size, (int) (size / 2.5), R.color.separator_color);
    }

    private static void drawStatusRing(Context context, Bitmap bitmap, JUser user) {
        float strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.user_bitmap_stroke);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(StatusOptions.getColorByLastDateOfLocation(context, user));
        // Uses the same inside-the-edge radius as the white outline, so the ring covers the outer
        // strip of the picture.
        new Canvas(bitmap).drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, (bitmap.getWidth() - strokeWidth) / 2f, paint);
    }

    /**
     * First letters of the first two words, upper-cased: "Ivan Petrov" gives "IP". Empty for no
     * name.
     */
    private static String getInitials(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Trimmed first so leading spaces give no empty word, and runs of whitespace split as
            // one; a blank name yields a single empty word, which is skipped. For example, "  x  y
            // z" gives "XY".
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(Character.toUpperCase(word.charAt(0)));
                }
            }
        }
        return initials.toString();
    }
}
