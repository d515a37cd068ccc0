/*
 * Path fragments for media storage, grouped by use: own files, news media, chat, image cache,
 * video thumbnails, camera captures, user photos, downloaded news photos and issue photos, sounds
 * and video. Each value starts and ends with a slash.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

public class Dirs {
    public static final String MY_FILES ="/my_files/";
    public static final String NEWS_MEDIA="/news_media/";
    public  static final String TEMP_NEWS_MEDIA ="/temp_news_media/";
    public static final String CHAT_MEDIA="/chat/media/";
    public static final String GLIDE_PHOTOS="/glide_photos/";
    public static final String VIDEO_THUMBNAILS ="/video_thumbnails/";
    public static final String TEMP_FROM_CAMERA="/temp_from_camera/";
    public static final String USER_PHOTOS="/users/photos/";
    public static final String NEW_API_PHOTOS="/download/newsPhoto/";
    public static final String PHOTOS="/issue_files/photos/";
    public static final String SOUNDS="/issue_files/sounds/";
    public static final String VIDEO="/issue_files/video/";
}
