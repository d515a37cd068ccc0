/*
 * Builds and caches a PNG preview for a video attachment, stamps it with a play mark, and stores
 * the preview's path on the JFileInfo. Files whose type id is not 3 are left untouched. A preview
 * already on disk for the same issue and file name is reused without being regenerated.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.ErrorMessage;
import ru.gs.geotasks.utils.exceptions.Exc;

public class ThumbnailsManager {

    public static void makeVideoThumbnail(JFileInfo jFileInfo) throws IOException {
        try {
            if (jFileInfo.getFileType().getId() == 3) {
                File thumbnailFile = JFileInfo.getThumbnailFile(jFileInfo.parentIssueId, jFileInfo.getName());
                // The cache path depends on the parent issue id and the file name, so a second
                // call for the same file only sets the path.
                if (thumbnailFile.exists()) {
                    jFileInfo.setThumbnailBitmapPath(thumbnailFile.getAbsolutePath());
                } else {
                    Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(jFileInfo.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    Bitmap playMark = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.ic_play);
                    Bitmap markedBitmap;
                    if (thumbNail != null) { // размер маленький, увеличиваем и размечаем знаком Play
                        // The frame is scaled to twice the play mark's size, so the mark covers
                        // half of each side. Example: a 48 by 48 mark gives a 96 by 96 frame, with
                        // the mark drawn at 96/2 - 48/2 = 24 on each axis.
                        thumbNail = BitmapDecoder.scale(thumbNail, playMark.getWidth() * 2, playMark.getHeight() * 2);
                        markedBitmap = Bitmap.createBitmap(thumbNail.getWidth(), thumbNail.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas tempCanvas = new Canvas(markedBitmap);
                        tempCanvas.drawBitmap(thumbNail, 0, 0, null);
                        tempCanvas.drawBitmap(playMark, thumbNail.getWidth() / 2 - playMark.getWidth() / 2, thumbNail.getHeight() / 2 - playMark.getHeight() / 2, null);
                    } else {
                        // When no frame can be extracted, a gray square of the same double size is
                        // used instead; drawing the mark at offsets of half its width and height
                        // centres it.
                        markedBitmap = Bitmap.createBitmap(playMark.getWidth() * 2, playMark.getHeight() * 2, Bitmap.Config.ARGB_8888);
                        Canvas tempCanvas = new Canvas(markedBitmap);
                        tempCanvas.drawColor(ContextCompat.getColor(MyApp.getInstance(), R.color.bg_app_gray_alpha));
                        tempCanvas.drawBitmap(playMark, playMark.getWidth() * 0.5f, playMark.getHeight() * 0.5f, null);
                    }
                    FileOutputStream fOut = new FileOutputStream(thumbnailFile);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    markedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    jFileInfo.setThumbnailBitmapPath(thumbnailFile.getPath());
                }
            }
        } catch (IOException e) {
            // The failure is logged in the app's parsed error form, then rethrown so the caller
            // still sees it.
            final ErrorMessage exc = Exc.format(e);
            Log.e(ThumbnailsManager.class.getName(), exc.getParsedError());
            throw e;
        }
    }
}
