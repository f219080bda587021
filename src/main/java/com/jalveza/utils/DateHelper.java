/*
 * Static date helpers built on Calendar and SimpleDateFormat. They convert strings between
 * patterns, turn strings into year/month/day lists or epoch milliseconds, format today and the
 * current month's first and last day, and drop events whose end has passed. Patterns without a
 * language argument format in the default locale. Failed parses are printed and yield an empty
 * string or 0 instead of throwing, so callers must treat those values as failure.
 */
package com.jalveza.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DateHelper {

	static String LOG_TAG = "DateHelper";

	private DateHelper() {

	}

	public static String changeDateFormat(String date_string,
			String input_format, String output_format) {

		// Returned unchanged when parsing fails, so an empty result means the input did not match
		// input_format.
		String date = "";

		DateFormat date_format_input = new SimpleDateFormat(input_format);

		try {

			Date date_converted = date_format_input.parse(date_string);
			DateFormat date_format_output = new SimpleDateFormat(output_format);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date_converted);
			date = date_format_output.format(calendar.getTime());

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;

	}

	public static ArrayList<Integer> getDayVars(String date_string) {

		ArrayList<Integer> day_vars_list = new ArrayList<Integer>();

		// An empty string stands for today; any other input must be three dash-separated integers
		// in year-month-day order, or parseInt or the array index throws.
		if (!date_string.equals("")) {

			String[] parts = date_string.split("-");

			day_vars_list.add(Integer.parseInt(parts[0]));
			// Makes the month zero-based to match Calendar: a middle part of 03 is stored as 2,
			// the value getDate expects.
			day_vars_list.add(Integer.parseInt(parts[1]) - 1);
			day_vars_list.add(Integer.parseInt(parts[2]));

		} else {

			Calendar calendar = Calendar.getInstance();
			day_vars_list.add(calendar.get(Calendar.YEAR));
			day_vars_list.add(calendar.get(Calendar.MONTH));
			day_vars_list.add(calendar.get(Calendar.DAY_OF_MONTH));
		}
		return day_vars_list;
	}

	public static String getDate(int year, int month, int day,
			String output_format) {

		Calendar calendar = Calendar.getInstance();

		// Sets only year, zero-based month and day; the time of day stays at the current time,
		// which shows in formats that include it.
		calendar.set(year, month, day);

		DateFormat date_format = new SimpleDateFormat(output_format);
		return date_format.format(calendar.getTime());
	}

	public static String getTodayDate(String output_format) {

		Calendar calendar = Calendar.getInstance();

		DateFormat date_format = new SimpleDateFormat(output_format);
		return date_format.format(calendar.getTime());
	}

	public static String getMonthFirstDay(String output_format) {

		Calendar calendar = Calendar.getInstance();

		// Keeps the current time of day, unlike getMonthLastDay.
		calendar.set(Calendar.DATE, 1);

		DateFormat date_format = new SimpleDateFormat(output_format);
		return date_format.format(calendar.getTime());
	}

	public static String getMonthLastDay(String output_format) {

		Calendar calendar = Calendar.getInstance();

		// Moves to midnight on the first of next month and steps back one millisecond, which lands
		// on the last moment of this month; for a 30-day month that is day 30 at 23:59:59.999.
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DATE, 1);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		calendar.add(Calendar.MILLISECOND, -1);

		DateFormat date_format = new SimpleDateFormat(output_format);
		return date_format.format(calendar.getTime());
	}

	public static long convertDateToTime(String date, String input_format) {

		// Stays 0 when parsing fails, which cannot be told apart from the epoch itself.
		long time = 0;

		DateFormat date_format = new SimpleDateFormat(input_format);

		try {

			Date date_converted = date_format.parse(date);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date_converted);
			time = calendar.getTimeInMillis();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	public static String convertCalendarToString(Calendar cal, String lang,
			String template) {

		// The language code picks month and day names, so MMMM or EEEE in the template come out in
		// that language.
		Locale loc = new Locale(lang);

		SimpleDateFormat sdf = new SimpleDateFormat(template, loc);
		String date = sdf.format(cal.getTime());

		return date;
	}

	public static String convertDateToVerboseDate(String date_string,
			String input_format, String output_format, String language_code) {

		String date = "";

		// Input is parsed in the default locale; only the output uses language_code.
		DateFormat date_format_input = new SimpleDateFormat(input_format);

		try {

			Date date_converted = date_format_input.parse(date_string);
			DateFormat date_format_output = new SimpleDateFormat(output_format,
					new Locale(language_code));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date_converted);
			date = date_format_output.format(calendar.getTime());

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;

	}

	/**
	 * Removes entries in place through the iterator. Entries whose date_end fails to parse are
	 * kept. The current time is cut to the format's precision before the comparison, so with a
	 * date-only format an event stays until its date_end day is over.
	 */
	public static void deletePastEvent(List<Map<String, String>> events, String dateFormat) {
		// Read once so every event is compared against the same instant.
		final Date now = Calendar.getInstance().getTime();
		Iterator<Map<String, String>> i = events.iterator();
		while (i.hasNext()) {
			Map<String, String> event = i.next();
			String dateEndText = event.get("date_end");
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			Date dateEnd = null;
			Date nowInFormat = null;
			try {
				dateEnd = format.parse(dateEndText);
				nowInFormat = format.parse(format.format(now));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// remove events whose end date has already passed
			if (dateEnd != null && nowInFormat.after(dateEnd))
				i.remove();
		}
	}
}
