/*
 * Static helpers that turn a media file path into display text: size, pixel or video resolution,
 * video duration, extension with MIME type, and file name. The photo and video summaries join
 * these with newlines. A separate helper reads GPS EXIF tags into a Location. Video helpers open a
 * MediaMetadataRetriever on the path for each call, and photo resolution reads only the image
 * header.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileInformation {

    public static String getPhotoFileInformation(String filePath) {
            return String.format("%s\n%s\n%s",getFileSize(filePath),getPhotoResolution(filePath),getFileExtension(filePath));
    }

    /**
     * Only the header is decoded because inJustDecodeBounds is set. If decoding fails,
     * BitmapFactory leaves the out sizes at -1, so the text becomes "-1*-1".
     */
    private static String getPhotoResolution(String filePath) {
        BitmapFactory.Options bmpFactoryOptions=new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(filePath,bmpFactoryOptions);
        int w=bmpFactoryOptions.outWidth;
        int h=bmpFactoryOptions.outHeight;
        return w+"*"+h;



    }
    @SuppressLint("DefaultLocale")
    public static String getFileSize(String filePath) {
        File f = new File(filePath);
        Long size = f.length();
        return getSizeString(size);
    }

    public static String getSizeString (Long size){
        // Binary thresholds of 1024, 1024² and 1024³ bytes. For example, 1536 gives "1.50 Kb" and
        // 3,145,728 gives "3.00 Mb". Sizes of 1024³ and above return a raw byte count.
        // String.format uses the default locale, so the decimal separator follows the device.
        if (size<1024) return size+"bytes";
            else{
            if (size<1048576) return String.format("%.2f Kb",(size/1024d));
                else{
                if (size<1073741824) return String.format("%.2f Mb",(size/(1024*1024d)));
                    else {
                    return size + "bytes";
                }
            }

        }
    }

    public static String getFileExtension(String filePath) {
        // The path is first turned into a file URI string, which is the URL form
        // getFileExtensionFromUrl parses. Here the extension keeps its original case, unlike the
        // MIME lookup.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString());
        String mimeType = getMimeType(filePath);
        return String.format("%s(%s)",extension,mimeType);

    }
    //check mime type for file url
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
        // The extension is lower-cased before lookup, so "JPG" and "jpg" resolve to the same MIME
        // type. An unknown extension gives a null MIME type.
        extension=extension.toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }

    public static String getVideoFileInformation(String filePath) {
        return String.format("%s\n%s\n%s\n%s",getFileSize(filePath),getVideoResolution(filePath),
                    getVideoLength(filePath),getFileExtension(filePath));

    }
    @TargetApi(10)
    private static Object getVideoLength(String filePath) {
        MediaMetadataRetriever metaRetriever=new MediaMetadataRetriever();
        metaRetriever.setDataSource(filePath);
        //extract duration in millisec
        String duration=metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A file with no duration tag gets an empty string rather than an exception.
        if (duration == null) return "";
        // Parsed as an int, so a duration above about 24 days throws here.
        long dur=Integer.parseInt(duration);
        Log.i("duration for video ",dur+" "+filePath);
        //convert to min and sec
        String seconds = String.valueOf(dur / 1000 % 60);

        // Minutes are not wrapped into hours. For example, 125,000 ms gives "2 m 5 s" (125 % 60 =
        // 5 seconds), and 3,720,000 ms gives "62 m 0 s".
        String minutes = String.valueOf(dur / (1000 * 60 ));

        return String.format("%s m %s s",minutes,seconds);
    }

    @TargetApi(10)
    private static String getVideoResolution(String filePath) {
        MediaMetadataRetriever metaRetriever=new MediaMetadataRetriever();
        metaRetriever.setDataSource(filePath);
        String height=metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width=metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // Either metadata value can be null, in which case the text contains "null".
        return width+"*"+height;
    }

    //read GEO EXIF info from photo
    public static Location getPhotoCoordinates(String path) {
        Location res=null;
        try {
            ExifInterface exif = new ExifInterface(path);
            String latGeo = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String lonGeo = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            Log.i("exif read", latGeo + " " + lonGeo);
            // A Location is only built when both coordinates are present. A south or west
            // reference negates the value. Any exception, such as an unreadable file or malformed
            // rational, makes the result null.
            if (latGeo != null && lonGeo != null) {
                res = new Location("Фото Exif");
                String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String lonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                res.setLatitude("S".equals(latRef) ? -convertToDegree(latGeo) : convertToDegree(latGeo));
                res.setLongitude("W".equals(lonRef) ? -convertToDegree(lonGeo) : convertToDegree(lonGeo));
                Log.i("exif read", res.getLatitude() + " " + res.getLongitude());
            }
        } catch (Exception e) {
            Log.e("getPhotoCoordinates", e.toString());
            res = null;
        }
        return res;
    }

    private static Float convertToDegree(String stringDMS){
        Float result;
        // The EXIF value is three rationals, degrees, minutes and seconds, separated by commas.
        // For example, "55/1,45/1,3000/100" gives 55 + 45/60 + 30/3600 ≈ 55.7583. Fewer than three
        // parts throws, which the caller catches.
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = Double.valueOf(stringD[0]);
        Double D1 = Double.valueOf(stringD[1]);
        Double FloatD = D0/D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = Double.valueOf(stringM[0]);
        Double M1 = Double.valueOf(stringM[1]);
        Double FloatM = M0/M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = Double.valueOf(stringS[0]);
        Double S1 = Double.valueOf(stringS[1]);
        Double FloatS = S0/S1;

        // The sum is narrowed to Float, so precision beyond about seven significant digits is
        // dropped.
        result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

        return result;


    }

    public static String getFileName(String filePath){
        // A path without a slash gives lastIndexOf -1, so the whole string is returned.
        return filePath.substring(filePath.lastIndexOf('/') + 1);

    }


}
