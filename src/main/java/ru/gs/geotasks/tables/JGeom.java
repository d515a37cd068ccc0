/*
 * Holds a geometry as a type string plus a coordinate array, and the only geometry built here is a
 * point. Coordinates are stored longitude first, so index 0 is longitude and index 1 is latitude,
 * and each accessor swaps them back for LatLng. The object is stored through Sugar ORM and passed
 * between components through Parcelable, with the type written first and the array second.
 */
package ru.gs.geotasks.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/***
 *
 * table for geometry
 * currently, it only for point
 *
 */

public class JGeom extends SugarRecord<JGeom> implements Parcelable {

    @Expose
    String type;

    @Expose
    double[] coordinates;

    public JGeom() {
    }

    public JGeom(LatLng latLng) {
        type = "Point";
        // For LatLng(55.7, 37.6) this stores [37.6, 55.7].
        coordinates = new double[]{latLng.longitude, latLng.latitude};
    }

    public LatLng getLatLng() {
        return new LatLng(coordinates[1], coordinates[0]);
    }

    public double getLat() {
        return coordinates[1];
    }

    public double getLng() {
        return coordinates[0];
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    protected JGeom(Parcel in) {
        type = in.readString();
        // readDoubleArray needs an array of the written length, so this fixes two slots to match a
        // point.
        coordinates = new double[2];
        in.readDoubleArray(coordinates);
    }

    public static final Creator<JGeom> CREATOR = new Creator<JGeom>() {
        @Override
        public JGeom createFromParcel(Parcel in) {
            return new JGeom(in);
        }

        @Override
        public JGeom[] newArray(int size) {
            return new JGeom[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeDoubleArray(coordinates);
    }

}
