package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;

import ca.senecacollege.navigate.R;

import com.valrorio.meridian.log.MeridianLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils2
{
	private static final MeridianLogger logger = MeridianLogger.forTag("Dates");

	/**
	 * The SimpleDateFormat fields are shared static instances and are not synchronized, so
	 * concurrent parsing can corrupt results.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat zonedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mmaa");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat offsetFormat = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

	/**
	 * Negative ages show the "now" string. For example 90,061,000 ms gives 1 day, 1 hour and 1
	 * minute.
	 */
	public static String formatAge(Resources resources, long millis) {

		if (millis < 0) return resources.getString(R.string.fts_last_heard_now);

		long days = millis/(24*60*60*1000);
		long hours = (millis % (24*60*60*1000))/(60*60*1000);
		long minutes = (millis % (60*60*1000))/(60*1000);
		long seconds = (millis % (60*1000))/1000;

		if (days > 0) return resources.getString(R.string.fts_age_format_days, days, hours, minutes);
		else if (hours > 0) return resources.getString(R.string.fts_age_format_hours, hours, minutes);
		else if (minutes > 0) return resources.getString(R.string.fts_age_format_minutes, minutes);
		return resources.getString(R.string.fts_age_format_seconds, seconds);
	}

	public static String formatDate(Date d, String skeleton) {
		String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
		return DateFormat.format(pattern, d).toString();
	}

	public static Date parseDate(String dateString) {
		if (StringUtils.isNullOrEmpty(dateString)) return null;
		try {
			// Text not ending in "Z" is read as local time, and any offset after the seconds is
			// ignored. A trailing "Z" is UTC; the "Z" pattern of zonedFormat cannot read it, so it
			// goes through parseDateCompat.
			if (!dateString.trim().endsWith("Z")) {
				return localFormat.parse(dateString);
			}
			return parseDateCompat(dateString);
		} catch (ParseException pe) {
			logger.e("Error parsing date", pe);
		}
		return null;
	}

	/**
	 * Drops a trailing "Z", or otherwise the last seven characters, and reads the rest as local
	 * time; shorter input returns null through the Throwable catch.
	 */
	public static Date parseDateWithoutZone(String dateString) {
		if (StringUtils.isNullOrEmpty(dateString)) return null;
		try {
			String smallerString = dateString;
			if (dateString.endsWith("Z")) {
				smallerString = dateString.substring(0, dateString.length()-1);
			} else {
				smallerString = dateString.substring(0, dateString.length()-7);
			}
			return localFormat.parse(smallerString);
		} catch (ParseException pe) {
			logger.e("Error parsing date", pe);
		} catch (Throwable tt) { /* ignored */ }
		return null;
	}

	/**
	 * Checks if two calendars represent the same day ignoring time.
	 * @param cal1  the first calendar, not altered, not null
	 * @param cal2  the second calendar, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException if either calendar is null
	 */
	public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Checks if two dates are on the same day ignoring time.
	 * @param date1 the first date, not altered, not null
	 * @param date2 the second date, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException if either date is null
	 */
	public static boolean isSameDay(final Date date1, final Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	public static Date parseDateCompat(String dateString) {
		if (StringUtils.isNullOrEmpty(dateString)) return null;
		try {
         // Below API 24 a "Z" suffix is parsed with offsetFormat, which has localFormat's pattern
         // there, after its zone is set to GMT. That setting stays on offsetFormat alone.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (dateString.endsWith("Z")) {
               SimpleDateFormat zulu = DateUtils2.offsetFormat;
               zulu.setTimeZone(TimeZone.getTimeZone("GMT"));
               return zulu.parse(dateString);
            } else {
               return zonedFormat.parse(dateString);
            }
         } else {
            return offsetFormat.parse(dateString);
         }
		} catch (ParseException pe) {
			logger.e("Error parsing date", pe);
		}
		return null;
	}

	/**
	 * Checks if two calendars represent the same month ignoring time.
	 * @param cal1  the first calendar, not altered, not null
	 * @param cal2  the second calendar, not altered, not null
	 * @return true if they represent the same month
	 * @throws IllegalArgumentException if either calendar is null
	 */
	public static boolean isSameMonth(final Calendar cal1, final Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
	}

	/**
	 * Checks if two dates are on the same month ignoring time.
	 * @param date1 the first date, not altered, not null
	 * @param date2 the second date, not altered, not null
	 * @return true if they represent the same month
	 * @throws IllegalArgumentException if either date is null
	 */
	public static boolean isSameMonth(final Date date1, final Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameMonth(cal1, cal2);
	}
}
