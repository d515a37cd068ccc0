/*
 * Keeps each device fix locally at full double precision as a BasePoint, built from an Android
 * Location and read back by time range.
 */
package ru.gs.geotasks.tables;

import android.location.Location;

import com.orm.SugarRecord;

import java.util.List;

import ru.gs.geotasks.user.BasePoint;

public class LocalLocation extends SugarRecord<LocalLocation> implements BasePoint {
    private double mLat; // широта

    private double mLon; // долгота
    private int mHeight; // высота над уровнем моря, м
    private int mAccuracy; // точность, м
    private int mSpeed; // скорость, км/ч
    private long mNavTime; // время фиксации точки, миллисекунды от 01.01.1970 00:00:00 в UTC
    private int mGpsCount; // количество спутников

    public LocalLocation(){}

    public LocalLocation(Location location) {
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        // Location speed is in metres per second; multiplying by 3.6 and truncating gives km/h,
        // e.g. 10 m/s becomes 36.
        mSpeed = (int)(location.getSpeed() * 3.6);
        mHeight = (int)location.getAltitude();
        mAccuracy = (int)location.getAccuracy();
        mNavTime = location.getTime();
        // The satellite count comes from the fix's extras and stays 0 when there are no extras or
        // no satellites key.
        if (location.getExtras() != null)
            mGpsCount = location.getExtras().getInt("satellites", 0);
    }

    public static List<LocalLocation> getPointsByTime(long dateFrom, long dateTo) {
        // Both bounds are exclusive and in milliseconds, matching mNavTime, so a point stamped
        // exactly at dateFrom or dateTo is left out.
        return find(LocalLocation.class, "M_NAV_TIME > ? AND M_NAV_TIME < ?", String.valueOf(dateFrom), String.valueOf(dateTo));
    }

    @Override
    public String getInfo(){
        return String.format("Координаты: %s,%s; Скорость: %s; Высота: %s; Точность: %s; Количество спутников: %s", mLat, mLon, mSpeed, mHeight, mAccuracy, mGpsCount);
    }

    @Override
    public double getLat() {
        return mLat;
    }

    @Override
    public double getLng() {
        return mLon;
    }

    @Override
    public long getTimeInMillis() {
        return mNavTime;
    }

    @Override
    public boolean isControl() {
        return true;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getAccuracy() {
        return mAccuracy;
    }

    public int getGpsCount() {
        return mGpsCount;
    }

    public Long getNavTime() {
        return mNavTime;
    }

}
