/*
 * Holds fixes in a compact integer form as a local queue. Rows are read and removed oldest first
 * by DB_ID, and each one can be turned into an AutomapGS POINT packet.
 */
package ru.gs.geotasks.tables;

import android.location.Location;
import android.util.Log;

import com.orm.SugarRecord;

import java.util.List;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.gs.geotasks.utils.DateFormatter;

public class LocationTableItem extends SugarRecord<LocationTableItem> {
    private static int variableForIncrementing = 0;

    private int mLat; // широта * 10^7

    private int mLon; // долгота * 10^7
    private int mHeight; // высота над уровнем моря, м
    private int mSpeed; // скорость, км/ч
    private int mNavTime; // время фиксации точки, секунды от 01.01.1970 00:00:00 в UTC
    private int mHdop; // ухудшение точности в метрах
    private int mCourse; // курс, градусы
    private int mGpsCount; // количество спутников

    public LocationTableItem(){}

    public LocationTableItem(Location location) {
        // Degrees times 10^7, truncated: 55.7558 becomes 557558000, and the full ±180 range still
        // fits an int.
        mLat = (int)(location.getLatitude() * 10000000);
        mLon = (int)(location.getLongitude() * 10000000);
        mSpeed = (int)(location.getSpeed() * 3.6);
        mHeight = (int)location.getAltitude();
        mCourse = (int)location.getBearing();
        // Accuracy in metres divided by 5 and truncated, e.g. 12 m gives 2.
        mHdop = (int)(location.getAccuracy() / 5);
        // Stored as whole seconds; save multiplies by 1000 again only for its log line.
        mNavTime = (int)(location.getTime() / 1000);
        if (location.getExtras() != null)
            mGpsCount = location.getExtras().getInt("satellites", 0);
    }

    public static long getFullCount() {
        return count(LocationTableItem.class, null, null);
    }

    public static List<LocationTableItem> getFirstNItems(int count) {
        // Ascending DB_ID with a limit of count returns the earliest inserted rows, the same rows
        // that deleteFirstNItems removes for that count.
        List<LocationTableItem> firstNItems = find(LocationTableItem.class, null, null, null, "DB_ID", String.valueOf(count));
        return firstNItems;
    }

    public static List<LocationTableItem> getAll() {
        List<LocationTableItem> itemList = listAll(LocationTableItem.class);
        return itemList;
    }

    public static void deleteFirstNItems(long itemsCountToDelete) {
        // Deletes by row key through a subquery ordered by DB_ID, so only the oldest
        // itemsCountToDelete rows are removed.
        executeQuery("delete from " + getTableName(LocationTableItem.class) + "  where DB_ID IN (select DB_ID from " + getTableName(LocationTableItem.class) + " order by DB_ID LIMIT + " + itemsCountToDelete + ")");
    }

    @Override
    public void save() {
        // Logs the coordinates converted back to degrees, the speed and the day-formatted fix time
        // before writing the row.
        Log.d(toString(), String.format("%f,%f  %s %s", (float)mLat/1E07, (float)mLon/1E07, mSpeed, DateFormatter.formatForDay(mNavTime * 1000L)));
        super.save();
    }

    public AutomapGS.Packet getPointPacket() {
        // The packet carries magnitudes with separate hemisphere flags: mLat -557558000 gives lat
        // 557558000 with north false, and 0 counts as south or west.
        AutomapGS.Point.Builder pointPacketBuilder = AutomapGS.Point.newBuilder().setEast(mLon > 0).setNorth(mLat > 0).setLat(Math.abs(mLat)).setLon(Math.abs(mLon)).setSpeed(mSpeed).setHeight(mHeight).setCourse(mCourse).setHdop(mHdop).setNavtime(mNavTime).setGpsCount(mGpsCount);
        // The built Point is embedded as bytes in a Packet of type POINT.
        return AutomapGS.Packet.newBuilder().setType(AutomapGS.Packet.Type.POINT).setData(pointPacketBuilder.build().toByteString()).build();
    }

    public Double getLon() {
        return (float)mLon / 1E07;
    }

    public Double getLat() {
        return (float)mLat / 1E07;
    }


    public Integer getSpeed() {
        return mSpeed;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getHdop() {
        return mHdop;
    }

    public int getGpsCount() {
        return mGpsCount;
    }

    public Long getNavTime() {
        return (long) mNavTime;
    }

}
