/*
 * Measures straight-line distances with Location.distanceTo and formats them as short strings with
 * a unit suffix. The start point is either the device's last known location or a point the caller
 * gives.
 */
package ru.gs.geotasks.utils;

import android.content.Context;
import android.location.Location;

import ru.gs.geotasks.MyApp;

public class DistanceMeasure {

	private Context context;
	
	public DistanceMeasure(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null, not a string, when MyApp has no last known location.
	 */
	public static String  getDistanceToMeText(double destLat, double destLon){

		Location destLoc = new Location("");
		destLoc.setLatitude(destLat);
		destLoc.setLongitude(destLon);
		
		Location currentLoc = MyApp.getLastKnownLocation();
		
		String distanceStr = null;
		
		if (currentLoc != null) {
			float distance = destLoc.distanceTo(currentLoc);
			 distanceStr = getStringForDistance(distance);
		}
		
		return distanceStr;
	}

    public String getDistanceToPointText(double latitudeFrom, double longitudeFrom,
                                         double latitudeTo, double longitudeTo){
        Location fromLoc = new Location("");
        fromLoc.setLatitude(latitudeFrom);
        fromLoc.setLongitude(longitudeFrom);

        Location toLoc = new Location("");
        toLoc.setLatitude(latitudeTo);
        toLoc.setLongitude(longitudeTo);

        float distance = fromLoc.distanceTo(toLoc);

        String distanceStr = getStringForDistance(distance);

        return distanceStr;

    }

	public static String getStringForDistance(float distance){

        String distanceStr;

		// Below 1000 the value is printed with one decimal and the first escape-coded suffix, e.g.
		// 850.0. From 1000 up it is divided by 1000 and gets the second suffix, with one decimal
		// below 10 (2500 gives 2.5) and none from 10 up (12345 gives 12). String.format uses the
		// default locale, so the decimal separator may be a comma.
		if (distance < 1000) {
			distanceStr = String.format("%.1f \u043C", distance);
		} else {
			distance = distance / 1000;
			if (distance < 10)
				distanceStr = String.format("%.1f \u043A\u043C", distance);
			else
				distanceStr = String.format("%.0f \u043A\u043C", distance);
		}
		
		return distanceStr;
	}


}
