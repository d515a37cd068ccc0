package ru.gs.geotasks.issue.fieldblocks.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class BitmapDecoder {

    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     * @param file path for image file
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     *         that are equal to or greater than the requested width and height
     */


    public static Bitmap shrinkBitmap(String file, int reqWidth, int reqHeight) {
        // Stays null when the path is null or the file cannot be decoded, so callers must handle a
        // null result.
        Bitmap res=null;
        if (file==null) Log.w("shrinkBitmap error","file is null");
        else {

            final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size and allocates no pixels, which keeps a
                // large photo from costing full memory just to measure it.
                options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);
            // Must run between the two decodes: it reads outWidth and outHeight filled by the
            // bounds-only pass.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Cleared again so the second call returns a real bitmap instead of just bounds.
            options.inJustDecodeBounds = false;
            res= BitmapFactory.decodeFile(file,options);
            if (res==null) Log.w("shrinkBitmap finished","res Bitmap is null ,file="+file);
            else Log.i("shrinkBitmap complete",String.format("[%s*%s] file=%s ",res.getWidth(),res.getHeight(),file));
        }
        return res;
    }
    /**
     * Returns the largest power of two that keeps both halved dimensions above the request, so the
     * result never falls below the requested size. Example: 4000x3000 with a 1000x1000 request
     * gives 2, since 2000/2=1000 is not greater than 1000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within bounds keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both sides must stay above the request, so the shorter relative side stops the loop.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Shrinks to fit inside the requested box, keeping the aspect ratio, and never enlarges. The
     * input bitmap is returned unchanged when no scaling is needed.
     */
    public static Bitmap scale(Bitmap videoThumbnail,int reqWidth,int reqHeight){
        int w=videoThumbnail.getWidth();
        int h=videoThumbnail.getHeight();

        // Example: 800x600 into 400x400 gives min(2.0, 1.5)=1.5, so the result is 533x400.
        double scale=Math.min(w*1.0/(reqWidth*1.0),h*1.0/(reqHeight*1.0));
        //set max scale value -> if image was larger then required size - shrink it , else dont scale
        if(scale>1d) {
            videoThumbnail = Bitmap.createScaledBitmap(videoThumbnail, (int) (w * 1d / (1.0 * scale)), (int) (h * 1d / (1.0 * scale)), false);
            Log.i("video thumbnail",String.format("(%s)scaled result w*h: %s*%s req w*h: %s*%s",scale,videoThumbnail.getWidth(),videoThumbnail.getHeight(),reqWidth,reqHeight));
        } else {
            Log.i("video thumbnail","videoThumbnail not scaled. scale value="+scale);
        }
        return videoThumbnail;


    }

}
