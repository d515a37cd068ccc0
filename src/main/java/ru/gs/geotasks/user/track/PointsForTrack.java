/*
 * Holds a track as an array of MyPoint values plus a distance, and lets single points travel
 * between Android components as Parcelable objects. MyPoint also implements BasePoint, exposing
 * its fields to the list adapter and the map code.
 */
package ru.gs.geotasks.user.track;

import android.os.Parcel;
import android.os.Parcelable;

import ru.gs.geotasks.user.BasePoint;

public class PointsForTrack {
    MyPoint[] points;
    long distance;

    public MyPoint[] getPoints() {
        return points;
    }

    public static class MyPoint implements Parcelable, BasePoint {
        /**
         * Point time in milliseconds; getTimeInMillis returns it.
         */
        long data;
        int speed;
        int direction;
        long odometr;
        double lat;
        double lng;
        boolean control;
        /**
         * May be null; the list adapter and the marker info window show an unknown-address text
         * instead.
         */
        String address;

        @Override
        public double getLat() {
            return lat;
        }

        @Override
        public long getTimeInMillis() {
            return data;
        }

        @Override
        public double getLng() {
            return lng;
        }

        @Override
        public String getInfo() {
            return address;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in a fixed order that the Parcel constructor reads back in the
            // same order; adding or reordering a field means changing both, or values shift into
            // the wrong fields.
            dest.writeLong(data);
            dest.writeInt(speed);
            dest.writeInt(direction);
            dest.writeLong(odometr);
            dest.writeDouble(lat);
            dest.writeDouble(lng);
            // The flag is stored as byte 1 or 0 and read back as true for any non-zero byte.
            dest.writeByte((byte)(control ? 1 : 0));
            dest.writeString(address);
        }

        public static final Creator<MyPoint> CREATOR = new Creator<MyPoint>() {
            @Override
            public MyPoint createFromParcel(Parcel source) {
                return new MyPoint(source);
            }

            @Override
            public MyPoint[] newArray(int size) {
                return new MyPoint[size];
            }
        };

        public MyPoint(Parcel parcel) {
            data = parcel.readLong();
            speed = parcel.readInt();
            direction = parcel.readInt();
            odometr = parcel.readLong();
            lat = parcel.readDouble();
            lng = parcel.readDouble();
            control = parcel.readByte() != 0;
            address = parcel.readString();
        }

        @Override
        public boolean isControl() {
            return control;
        }
    }
}
