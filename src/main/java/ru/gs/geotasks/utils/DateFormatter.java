/*
 * Turns epoch-millisecond timestamps into display strings. Locale-aware dates and times come from
 * DateFormat with the app's configured locale, fixed patterns from shared SimpleDateFormat
 * instances, and relative phrases from Android's DateUtils. getDateDifferenceForDisplay gives a
 * compact day, hour or minute distance from now. Most formatters treat 0 as no value and return
 * the not_determinated resource string. The helpers getYear and getDay feed formatDateSimplified,
 * which picks a pattern by how close the timestamp is to today.
 */
package ru.gs.geotasks.utils;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;

public class DateFormatter {
	
	public static final long ONE_SECOND_IN_MILLIS = 1000l;
	public static final long ONE_MINUTE_IN_MILLIS = 60 * ONE_SECOND_IN_MILLIS;
	public static final long ONE_HOUR_IN_MILLIS = 60 * ONE_MINUTE_IN_MILLIS;
	public static final long ONE_DAY_IN_MILLIS = 24 * ONE_HOUR_IN_MILLIS;

	/**
	 * These patterns take no Locale argument, so month names follow the JVM default locale rather
	 * than the app configuration that the DateFormat methods use.
	 */
	static SimpleDateFormat expirationDayFormatter = new SimpleDateFormat("d MMM");
    static SimpleDateFormat expirationYearFormatter = new SimpleDateFormat("d MMM yyyy");
    static SimpleDateFormat simpleTimeFormatter = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat formatterDay = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Delegates with DateFormat.SHORT; a date of 0 yields the not_determinated string.
	 */
	public static String getFormattedDate(long date){
		return getFormattedDate(date, DateFormat.SHORT);
	}

    public static String getFormattedDate(long date, int style){
        if (date != 0)
            return DateFormat.getDateInstance(
                    style,
                    MyApp.getInstance().getResources().getConfiguration().locale).format(date);
        else return MyApp.getInstance().getString(R.string.not_determinated);
    }

    public static String getFormattedTime(long date){
        if (date != 0)
            return DateFormat.getTimeInstance(
                    DateFormat.SHORT,
                    MyApp.getInstance().getResources().getConfiguration().locale).format(date);
        else return MyApp.getInstance().getString(R.string.not_determinated);
    }

    /**
     * Always prints 24-hour HH:mm whatever the locale, unlike getFormattedTime.
     */
    public static String getFormattedTimeBySimpleFormat(long date){
        if (date != 0)
            return simpleTimeFormatter.format(date);
        else
            return MyApp.getInstance().getString(R.string.not_determinated);
    }

    public static String getFormattedDateTime(long date){
        return getFormattedDateTime(date, DateFormat.SHORT, DateFormat.SHORT);
    }

	public static String getFormattedDateTime(long date, int styleDate, int styleTime){
		if (date != 0)
			return DateFormat.getDateTimeInstance(
					styleDate,
					styleTime,
					MyApp.getInstance().getResources().getConfiguration().locale).format(date);
		else return MyApp.getInstance().getString(R.string.not_determinated);
	}

    /**
     * Within one minute on either side of now it returns the right_now string in lower case.
     * Otherwise DateUtils builds a past or future phrase rounded to minutes.
     */
    public static String getRelativeTime(long time){
        if(Math.abs(System.currentTimeMillis() - time) < DateFormatter.ONE_MINUTE_IN_MILLIS)
            return MyApp.getInstance().getString(R.string.right_now).toLowerCase();
        else
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateFormatter.ONE_MINUTE_IN_MILLIS).toString();
    }

    public static String getRelativeDateTime(long time) {
        return getRelativeDateTime(time, DateFormatter.ONE_HOUR_IN_MILLIS);
    }

    public static String getRelativeDateTime(long time, long transitionResolution){
        return getRelativeDateTime(time, transitionResolution, DateUtils.FORMAT_ABBREV_TIME);
    }

    /**
     * Unlike getRelativeTime, this method does not lower-case the right_now string. Otherwise the
     * minimum resolution is one minute, and transitionResolution (one hour by default) is the span
     * beyond which DateUtils shows a date and time instead of a relative phrase.
     */
    public static String getRelativeDateTime(long time, long transitionResolution, int flags){
        if(Math.abs(System.currentTimeMillis() - time) < DateFormatter.ONE_MINUTE_IN_MILLIS)
            return MyApp.getInstance().getString(R.string.right_now);
        else
            return DateUtils.getRelativeDateTimeString(
                            MyApp.getInstance(),
                            time,
                            DateUtils.MINUTE_IN_MILLIS,
                            transitionResolution,
                            flags).toString();
    }

    /**
     * Uses the fixed dd.MM.yyyy HH:mm:ss pattern. Unlike most methods here, it formats 0 as the
     * epoch instant rather than returning not_determinated.
     */
    public static String formatForDay(long time8601){
        return formatterDay.format(new Date(time8601));
    }

	public static String formatDateSimplified(long timeInMillis) {
        String res;

		// Today (same year and same day of year) shows only HH:mm, e.g. 14:05. Any other day in
		// the current year shows d MMM, and any other year adds yyyy.
		if (getYear(timeInMillis) == Calendar.getInstance().get(Calendar.YEAR)
				&& getDay(timeInMillis) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {

			res = simpleTimeFormatter.format(timeInMillis);

        } else if (getYear(timeInMillis) == Calendar.getInstance().get(Calendar.YEAR)) {

			res = expirationDayFormatter.format(timeInMillis);

        } else {

			res = expirationYearFormatter.format(timeInMillis);

        }

		return res;
	}
	
	/**
	 * Gives the same output as getFormattedDateTime with two SHORT styles, except that 0 is
	 * formatted as a date instead of being replaced by not_determinated.
	 */
	public static String formatHistoryDate(long time) {
		String formattedDate = DateFormat.getDateTimeInstance(
				DateFormat.SHORT,
				DateFormat.SHORT,
				MyApp.getInstance().getResources().getConfiguration().locale).format(time);
		
		return formattedDate;
	}

    /**
     * Year and day of year come from a Calendar in the default time zone, so two timestamps count
     * as the same day only in that zone.
     */
    public static int getYear(long date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        return cal.get(Calendar.YEAR);
    }

	public static int getDay(long date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(date));
		return cal.get(Calendar.DAY_OF_YEAR);
	}

    /**
     * MONTH is zero-based, so January returns 0.
     */
    public static int getMonth(long date){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return cal.get(Calendar.MONTH);
    }

	/**
	 * Возвращает строку с разницей во времени в днях, часах или минутах,
	 * в зависимости от того, какая разница и какой вариант наиболее подходящий.<br/>
	 * Принимает время для сравнения с текущим временем в формате Millis  
	 */
	public static String getDateDifferenceForDisplay(long time) {
		String dateDiffStr = "";
		
		// разница во времени
    	long curTimeMilliseconds = System.currentTimeMillis();
    	// The absolute gap is used, so past and future times display alike.
    	long diff = 0;
    	if ( curTimeMilliseconds - time > 0)
    		diff = curTimeMilliseconds - time;
    	else
    		diff = time - curTimeMilliseconds;
    	
    	// Each unit is truncated. A 90-minute gap gives 0 days and then 1 hour, shown as 1
    	// followed by hours_short; a 59-second gap gives 0 minutes.
    	int diffDays = (int) (diff/ONE_DAY_IN_MILLIS);
    	
    	if ( diffDays > 0) // если не меньше 1 дня
    		dateDiffStr = diffDays + MyApp.getInstance().getString(R.string.days_short);
    	else {
    		int diffHours = (int) (diff/ONE_HOUR_IN_MILLIS);
    		if ( diffHours > 0)
    			dateDiffStr = diffHours + MyApp.getInstance().getString(R.string.hours_short);
    		else {
    			int diffMin = (int) (diff/ONE_MINUTE_IN_MILLIS);
    			dateDiffStr = diffMin + MyApp.getInstance().getString(R.string.minutes_short);
    		}
    	}
    	
		return dateDiffStr;
	}
}
