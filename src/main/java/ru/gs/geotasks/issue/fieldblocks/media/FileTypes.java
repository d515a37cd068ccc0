/*
 * Numeric media type ids 1 to 4, each with a Russian plural display name and, through a static
 * lookup, an English plural key.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

public class FileTypes {


    public static final int PHOTO =1;
    public static final int FILE =2;
    public static final int VIDEO = 3;
    public static final int SOUND=4;
    private int id;
    private String name;

    /**
     * An id outside the four constants leaves name null.
     */
    public FileTypes(int id){
        this.id=id;
        switch (id){
            case PHOTO: {
                name="фотографии";
                break;
            }
            case FILE: {
                name="файлы";
                break;
            }
            case VIDEO: {
                name="видео";
                break;
            }
            case SOUND: {
                name="звуковые дорожки";
                break;
            }
        }

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Unknown ids fall back to "files", the same key as FILE.
     */
    public static String getFileTypeById(int typeId){
        String type;
        switch (typeId) {
            case FileTypes.PHOTO: { type = "photos";break;}
            case FileTypes.FILE:  { type = "files";break;}
            case FileTypes.VIDEO: { type = "videos";break;}
            case FileTypes.SOUND: { type = "sounds";break;}
            default: {type = "files";}
        }
        return type;

    }
}
