/*
 * Takes media from a chosen source to a stored copy. addMedia shows a menu whose entries map to
 * request codes, and startSource launches the matching camera, recorder or picker intent for the
 * host Activity. The host must then pass its results to onActivityResult, which copies the file
 * into a per-issue folder, optionally shrinks photos and returns a JFileInfo. The static
 * openMediaFile works on its own and views an existing file.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.RowState;
import ru.gs.geotasks.tables.JFileInfo;

/**
 * Adds media to an issue or a comment: offers the sources (camera, gallery, recorder, documents),
 * starts the chosen one with a request code from 100 to 106, and turns its result into a local
 * copy described by a JFileInfo. Opens attached files in another app.
 */
public class MediaManager {

    /**
     * Also used for collision prefixes and fallback names, so every generated name carries a
     * timestamp to the second; two names made within the same second come out equal.
     */
    public static final SimpleDateFormat simpleDateFormatForCapturedFilesName = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * The codes are contiguous: onActivityResult treats anything outside 100..106 as not its own,
     * so a new source must keep within that range or widen the check.
     */
    private static final int PHOTO_FROM_CAMERA_REQUEST_CODE = 100;
    private static final int PHOTO_FROM_GALLERY_REQUEST_CODE = 101;
    private static final int VIDEO_FROM_CAMERA_REQUEST_CODE = 102;
    private static final int VIDEO_FROM_GALLERY_REQUEST_CODE = 103;
    private static final int SOUND_RECORD_REQUEST_CODE = 104;
    private static final int SOUND_FROM_GALLERY_REQUEST_CODE = 105;
    private static final int FILE_REQUEST_CODE = 106;

    /**
     * Preference key holding the camera photo's target path from startSource until
     * onActivityResult reads it.
     */
    private static final String CAPTURED_PATH_KEY = "media_manager_captured_path";
    /**
     * Longest side of a photo when the settings ask to compress images.
     */
    private static final int SHRINK_SIZE = 1280;

    private Activity mActivity;
    /**
     * Id of the issue whose media folder receives the copies and to which each JFileInfo is
     * linked.
     */
    private long mIssueId;

    public MediaManager(Activity activity, long issueId) {
        mActivity = activity;
        mIssueId = issueId;
    }

    /**
     * Opens a local file in an app that can show it.
     */
    public static void openMediaFile(Context context, String path) {
        // The file URI carries the type FileInformation gives for the path, letting the system
        // pick a matching viewer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), FileInformation.getMimeType(path));
        // Needed because context may be a non-Activity context, which can start activities only in
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing viewer app for the type also ends here, and the user gets the
            // file_does_not_exist message for it too.
            Toast.makeText(context, context.getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the menu of sources. sourceKinds says how many kinds are offered, in the order photo,
     * video, audio, documents: 4 offers them all.
     */
    public void addMedia(String title, int sourceKinds) {
        // names and requestCodes grow in step, so the dialog index which picks the code at the
        // same position: sourceKinds 2 gives four entries, and which 3 starts code 103. Any value
        // below 2, including 0, still offers the two photo entries.
        final List<String> names = new ArrayList<>();
        final List<Integer> requestCodes = new ArrayList<>();
        names.add(mActivity.getString(R.string.make_photo));
        requestCodes.add(PHOTO_FROM_CAMERA_REQUEST_CODE);
        names.add(mActivity.getString(R.string.add_photo_from_gallery));
        requestCodes.add(PHOTO_FROM_GALLERY_REQUEST_CODE);
        if (sourceKinds >= 2) {
            names.add(mActivity.getString(R.string.make_video));
            requestCodes.add(VIDEO_FROM_CAMERA_REQUEST_CODE);
            names.add(mActivity.getString(R.string.add_video_from_gallery));
            requestCodes.add(VIDEO_FROM_GALLERY_REQUEST_CODE);
        }
        if (sourceKinds >= 3) {
            names.add(mActivity.getString(R.string.make_audio));
            requestCodes.add(SOUND_RECORD_REQUEST_CODE);
            names.add(mActivity.getString(R.string.add_audio_from_gallery));
            requestCodes.add(SOUND_FROM_GALLERY_REQUEST_CODE);
        }
        if (sourceKinds >= 4) {
            names.add(mActivity.getString(R.string.add_document));
            requestCodes.add(FILE_REQUEST_CODE);
        }
        new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle)
                .setTitle(title)
                .setItems(names.toArray(new String[names.size()]), (dialog, which) -> startSource(requestCodes.get(which)))
                .create().show();
    }

    private void startSource(int requestCode) {
        Intent intent;
        switch (requestCode) {
            case PHOTO_FROM_CAMERA_REQUEST_CODE: {
                // A timestamped name in the camera temp folder gives each capture its own file.
                String filename = String.format("photo_%s.jpg", simpleDateFormatForCapturedFilesName.format(new Date()));
                File capturedPhotoFile = new File(MyApp.getInstance().getBaseContext().getExternalFilesDir(Dirs.TEMP_FROM_CAMERA), filename);
                // The camera gives no data back for EXTRA_OUTPUT, so the path waits in the preferences.
                MyApp.getInstance().getDefaultPreferences().edit().putString(CAPTURED_PATH_KEY, capturedPhotoFile.getAbsolutePath()).apply();
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPhotoFile));
                break;
            }
            // No EXTRA_OUTPUT here: the camera app returns the video's URI in the result data,
            // which onActivityResult copies.
            case VIDEO_FROM_CAMERA_REQUEST_CODE:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                break;
            case SOUND_RECORD_REQUEST_CODE:
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                // Checked before starting, so a missing recorder app gets its own message and no
                // activity is launched.
                if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.app_for_audio_capturing_does_not_exist), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case PHOTO_FROM_GALLERY_REQUEST_CODE:
                intent = getContentIntent("image/*");
                break;
            case VIDEO_FROM_GALLERY_REQUEST_CODE:
                intent = getContentIntent("video/*");
                break;
            case SOUND_FROM_GALLERY_REQUEST_CODE:
                intent = getContentIntent("audio/*");
                break;
            default:
                intent = getContentIntent("*/*");
                break;
        }
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Raised when no app handles the intent; the two camera branches have no chooser and
            // no resolve check, so they can end here.
            Toast.makeText(mActivity, mActivity.getString(R.string.media_handling_error_occurred), Toast.LENGTH_LONG).show();
        }
    }

    private Intent getContentIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        // The chooser lists every app offering content of that MIME type.
        return Intent.createChooser(intent, mActivity.getString(R.string.choose_from));
    }

    /**
     * Makes the local copy of the picked or captured file and describes it. Runs off the UI thread.
     * Returns null when nothing was picked, or a JFileInfo with errors when the file can't be read.
     */
    public JFileInfo onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, a cancelled camera among them, and codes from other callers give null,
        // so the host can forward every result here.
        if (resultCode != Activity.RESULT_OK || requestCode < PHOTO_FROM_CAMERA_REQUEST_CODE || requestCode > FILE_REQUEST_CODE)
            return null;

        // Each make/pick pair maps to one file type; the default catches FILE_REQUEST_CODE.
        int fileType;
        switch (requestCode) {
            case PHOTO_FROM_CAMERA_REQUEST_CODE:
            case PHOTO_FROM_GALLERY_REQUEST_CODE:
                fileType = FileTypes.PHOTO;
                break;
            case VIDEO_FROM_CAMERA_REQUEST_CODE:
            case VIDEO_FROM_GALLERY_REQUEST_CODE:
                fileType = FileTypes.VIDEO;
                break;
            case SOUND_RECORD_REQUEST_CODE:
            case SOUND_FROM_GALLERY_REQUEST_CODE:
                fileType = FileTypes.SOUND;
                break;
            default:
                fileType = FileTypes.FILE;
                break;
        }

        try {
            File file;
            if (requestCode == PHOTO_FROM_CAMERA_REQUEST_CODE) {
                // The empty default means no capture was started, and a path whose file is missing
                // means the camera saved nothing; either way the result is null.
                String capturedPath = MyApp.getInstance().getDefaultPreferences().getString(CAPTURED_PATH_KEY, "");
                File captured = new File(capturedPath);
                if (capturedPath.isEmpty() || !captured.exists()) return null;
                // Copied under its own name, then the temp file is removed; the delete result is
                // not checked.
                file = copyToMediaDir(Uri.fromFile(captured), captured.getName());
                captured.delete();
            } else {
                // Every other source must return a URI in the result data.
                if (data == null || data.getData() == null) return null;
                file = copyToMediaDir(data.getData(), getDisplayName(data.getData(), fileType));
            }

            // Only photos, and only when the app setting asks for it; the copy is overwritten in
            // place.
            if (fileType == FileTypes.PHOTO && MyApp.getInstance().needShrinkBitmap()) {
                shrinkPhoto(file);
            }

            JFileInfo fileInfo = new JFileInfo(RowState.NEED_SEND);
            fileInfo.setData(fileType, file.getName(), null, file.getAbsolutePath(), mIssueId);
            ThumbnailsManager.makeVideoThumbnail(fileInfo);
            return fileInfo;
        } catch (IOException | SecurityException e) {
            // A failed copy or a refused URI comes back as a JFileInfo built from the message,
            // falling back to the exception's own text when the message is null.
            return new JFileInfo(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private File copyToMediaDir(Uri uri, String name) throws IOException {
        // One folder per issue: Dirs.TEMP_NEWS_MEDIA with mIssueId appended.
        File dir = MyApp.getInstance().getBaseContext().getExternalFilesDir(Dirs.TEMP_NEWS_MEDIA + mIssueId);
        File file = new File(dir, name);
        // a second file of the same name gets the time in front
        if (file.exists()) {
            // For example, an existing photo.jpg leads to a name of the form
            // <timestamp>_photo.jpg.
            file = new File(dir, simpleDateFormatForCapturedFilesName.format(new Date()) + "_" + name);
        }
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        // openInputStream can return null; that case goes the same IOException way as a failed
        // read.
        if (in == null) throw new IOException(mActivity.getString(R.string.file_does_not_exist));
        OutputStream out = new FileOutputStream(file);
        try {
            // Copies in 8 KB chunks until read returns -1; the finally block closes both streams
            // even when a read or write fails.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * content URIs are asked for their DISPLAY_NAME column; anything else, such as a file URI,
     * uses the last path segment.
     */
    private String getDisplayName(Uri uri, int fileType) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = mActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) name = cursor.getString(0);
                cursor.close();
            }
        } else {
            name = uri.getLastPathSegment();
        }
        // Keeps only the final name part, so a/b.mp3 becomes b.mp3 and the copy lands directly in
        // the issue folder.
        if (name != null) name = new File(name).getName();
        // Unusable names fall back to the file type's name plus a timestamp, with no extension.
        if (name == null || name.isEmpty() || name.equals("..") || name.equals(".")) {
            name = FileTypes.getFileTypeById(fileType) + "_" + simpleDateFormatForCapturedFilesName.format(new Date());
        }
        return name;
    }

    /**
     * Rewrites the photo smaller, keeping its location tags, which the gallery offers as the
     * issue's point.
     */
    private void shrinkPhoto(File file) throws IOException {
        // Decoded to fit within 1280 by 1280; a null bitmap leaves the file untouched.
        Bitmap bitmap = BitmapDecoder.shrinkBitmap(file.getAbsolutePath(), SHRINK_SIZE, SHRINK_SIZE);
        if (bitmap == null) return;
        // Read before the file is overwritten, because a JPEG written by Bitmap.compress carries
        // no EXIF data.
        ExifInterface oldExif = new ExifInterface(file.getAbsolutePath());
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
        ExifInterface newExif = new ExifInterface(file.getAbsolutePath());
        // Only the four GPS latitude and longitude tags are carried over; other tags, orientation
        // among them, are lost.
        for (String tag : new String[]{ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF}) {
            if (oldExif.getAttribute(tag) != null) newExif.setAttribute(tag, oldExif.getAttribute(tag));
        }
        // Writes the copied tags into the new file; without this the setAttribute calls stay in
        // memory.
        newExif.saveAttributes();
    }
}
