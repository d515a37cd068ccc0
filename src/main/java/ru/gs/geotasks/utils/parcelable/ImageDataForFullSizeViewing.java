/*
 * Carries an image's path, display name and signature between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor write and read the three strings in one fixed order.
 * CREATOR rebuilds instances through that constructor.
 */
package ru.gs.geotasks.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageDataForFullSizeViewing implements Parcelable {
    private String mPath;
    private String mImageName;
    private String mSignature;

    public static final Creator<ImageDataForFullSizeViewing> CREATOR = new Creator<ImageDataForFullSizeViewing>() {
        @Override
        public ImageDataForFullSizeViewing createFromParcel(Parcel source) {
            return new ImageDataForFullSizeViewing(source);
        }

        @Override
        public ImageDataForFullSizeViewing[] newArray(int size) {
            return new ImageDataForFullSizeViewing[size];
        }
    };

    public ImageDataForFullSizeViewing(String path, String imageName, String signature) {
        mPath = path;
        mImageName = imageName;
        mSignature = signature;
    }

    /**
     * This single-argument form reuses the path as both name and signature, so getImageName and
     * getSignature return the same string as getPath.
     */
    public ImageDataForFullSizeViewing(String path) {
        mPath = path;
        mImageName = mPath;
        mSignature = mPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor; swapping any two
        // writes would swap those values on the receiving side.
        dest.writeString(mPath);
        dest.writeString(mImageName);
        dest.writeString(mSignature);
    }

    public ImageDataForFullSizeViewing(Parcel parcel) {
        mPath = parcel.readString();
        mImageName = parcel.readString();
        mSignature = parcel.readString();
    }

    public String getPath() {
        return mPath;
    }

    public String getImageName() {
        return mImageName;
    }

    public String getSignature() {
        return mSignature;
    }
}
