/*
 * Parses free-form date/time text and ODBC-style escapes into OleDateTime values, and returns null
 * for anything it cannot accept. parseDateTime sends braced text to parseTimeStamps and everything
 * else to _parseDateTime. _parseDateTime reads up to three date tokens through a DateTimeString
 * cursor and hands any time part to parseTime. parseTime applies AM/PM and tries parseOffset for a
 * Z, a zone name or a numeric offset; a date that follows the time is read by calling
 * _parseDateTime back with timeParsedAlready set. toDate orders the tokens into year, month and
 * day, checked by dayNotInMonth and widened by adjust2Kyear.
 */
package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.time.Year;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CFDateTimeParser {

	public static OleDateTime parseDateTime(String date) {

		if (date.length() > 1024) {
			return null;
		}

		int closingTimeStampIndex;
		// Inputs over 1024 characters were already refused above; only the text between '{' and
		// the first '}' is parsed, and anything after the '}' is ignored.
		if (date.length() > 2 && date.charAt(0) == '{' && (closingTimeStampIndex = date.indexOf('}', 1)) != -1) {
			return parseTimeStamps(date.substring(1, closingTimeStampIndex));
		}

		return _parseDateTime(new DateTimeString(date), false);
	}

	/**
	 * Reads one to three date tokens separated by delimiters or spaces, optionally led by an
	 * indicator word that is not a month (week = 1) and optionally followed by a time. month is 1
	 * when the first token was a month name, 2 when the second was, and 0 otherwise. When
	 * timeParsedAlready is set, the caller is parseTime and no further time may follow.
	 */
	public static OleDateTime _parseDateTime(DateTimeString dts, boolean timeParsedAlready) {
		int month = 0;
		int week = 0;

		// Digits or Indicator
		int first = dts.readDigits();
		if (first == -1) {
			DateTimeString.Indicator indicate = dts.readIndicator();
			if (indicate == null) {
				return null;
			}
			first = indicate.getValue();
			if (indicate.isMonth()) {
				month = 1;
			} else {
				week = 1;
			}
		}

		// END2 parsing nothing
		if (dts.isFinished()) {
			return null;
		}

		// Dashes or Spaces
		if (week == 1) {
			if (!dts.moveIfDelimiter() && !dts.moveIfSpaces()) {
				return null;
			}
			first = dts.readDigits();
			if (first == -1) {
				first = dts.readMonth();
				if (first == -1) {
					return null;
				}
				month = 1;
			}

			if (dts.isFinished()) {
				return null;
			}
		}

		// :
		else if (month == 0 && !timeParsedAlready && (dts.moveIfDelimiter(':') || dts.isCurrentAMPmStringNoSpaces())) {
			dts.skipSpaces();
			return parseTime(dts, new int[] { 1899, 12, 30 }, first, false);
		}

		// Dashes or Spaces
		if (!dts.moveIfDelimiter() && !dts.moveIfSpaces()) {
			return null;
		}

		// Digits or Alphabet Word
		int second = dts.readDigits();
		if (second == -1) {
			second = dts.readMonth();
			if (second == -1) {
				return null;
			}
			// Two month names in one date are rejected.
			if (month == 1) {
				return null;
			}
			month = 2;
		}

		// END2 - Parsed 2 Words
		if (dts.isFinished()) {
			// Years above 9999 are refused. The constructor is given year minus 1900 and a
			// zero-based month, so {2015, 3, 1} becomes (115, 2, 1) at midnight.
			int[] twoWordDate = toDate(month, first, second);
			if (twoWordDate != null) {
				if (twoWordDate[0] > 9999) {
					return null;
				}
				return new OleDateTime(twoWordDate[0] - 1900, twoWordDate[1] - 1, twoWordDate[2], 0, 0, 0);
			}
			return null;
		}

		// Dashes or Spaces or ;
		if (!dts.moveIfDelimiter() && !dts.moveIfSpaces()) {
			return null;
		}

		// Digit
		int third = dts.readDigits();
		if (third == -1) {
			return null;
		}

		// END - Parsed 3 Words
		if (dts.isFinished()) {
			int[] threeWordDate = toDate(month, first, second, third);
			if (threeWordDate != null) {
				if (threeWordDate[0] > 9999) {
					return null;
				}
				return new OleDateTime(threeWordDate[0] - 1900, threeWordDate[1] - 1, threeWordDate[2], 0, 0, 0);
			}
			return null;
		}

		if (timeParsedAlready) {
			return null;
		}

		//. or Space or ;
		if (dts.moveIfDelimiter(true) || dts.moveIfSpaces()) {
			int[] threeWordDate = toDate(month, first, second, third);
			if (threeWordDate != null) {
				return parseTime(dts, threeWordDate, -1, week == 1);
			}

		} else if (week == 1 && dts.moveIfDelimiter(':')) {
			int[] twoWordDate = toDate(month, first, second);
			if (twoWordDate != null) {
				return parseTime(dts, twoWordDate, third, true, true);
			}
		}
		return null;

	}

	/**
	 * Parses "ts 'y-m-d h:m:s[.f]'", "t 'h:m:s[.f]'" on the 1899-12-30 base day, or "d 'y-m-d'".
	 * Keywords are case-insensitive, and spaces are allowed after the separators. An optional zone
	 * or offset may precede the closing quote, and only spaces may follow it; any other shape
	 * returns null.
	 */
	public static OleDateTime parseTimeStamps(String date) {
		DateTimeString dts = new DateTimeString(date);

		if (dts.moveIfCurrentIgnorecase('t')) {
			if (dts.moveIfCurrentIgnorecase('s')) {
				// FOR TIMESTAMP
				if ((dts.moveIfSpaces()) && (dts.moveIfCurrent('\''))) {

					dts.skipSpaces();

					int year = dts.readDigits();
					if (year == -1) {
						return null;
					}

					if (!dts.moveIfCurrent('-')) {
						return null;
					}

					dts.skipSpaces();
					int month = dts.readDigits();
					if (month == -1 || month < 1 || month > 12) {
						return null;
					}

					if (!dts.moveIfCurrent('-')) {
						return null;
					}

					dts.skipSpaces();
					int day = dts.readDigits();
					if (day < 1 || !dts.moveIfSpaces()) {
						return null;
					}

					// Two-digit years are widened before the month-length check, so "16-02-29" is
					// judged against 2016, a leap year, and accepted.
					year = adjust2Kyear(year);
					if (dayNotInMonth(day, month, year)) {
						return null;
					}

					int hour = dts.readDigits();
					if (hour == -1 || hour > 23) {
						return null;
					}
					if (!dts.moveIfCurrent(':')) {
						return null;
					}

					dts.skipSpaces();
					int minute = dts.readDigits();
					if (minute == -1 || minute > 59) {
						return null;
					}
					if (!dts.moveIfCurrent(':')) {
						return null;
					}

					dts.skipSpaces();
					int second = dts.readDigits();
					if (second == -1 || second > 59) {
						return null;
					}

					int millisecond = 0;
					if (dts.moveIfCurrent('.')) {
						// Digits after the dot are taken as a whole count of milliseconds, not as
						// a fraction, and values above 1000 are clamped to 999.
						millisecond = dts.readDigits();
						if (millisecond == -1) {
							return null;
						}

						millisecond = millisecond > 1000 ? 999 : (millisecond < 0 ? 0 : millisecond);
					}

					dts.skipSpaces();
					OleDateTime odt = parseOffset(dts, year, month, day, hour, minute, second, millisecond);
					if (!dts.moveIfCurrent('\'')) {
						return null;
					}

					dts.skipSpaces();
					if (!dts.isFinished()) {
						return null;
					}

					if (odt == null) {
						odt = new OleDateTime(year - 1900, month - 1, day, hour, minute, second);
						odt.setTime(odt.getTime() + millisecond);
						return odt;
					} else {
						return odt;
					}
				}
			}
			if (dts.moveIfSpaces() && dts.moveIfCurrent('\'')) {

				int hour = dts.readDigits();
				if (hour == -1 || hour > 23) {
					return null;
				}
				if (!dts.moveIfCurrent(':')) {
					return null;
				}

				dts.skipSpaces();
				int minute = dts.readDigits();
				if (minute == -1 || minute > 59) {
					return null;
				}
				if (!dts.moveIfCurrent(':')) {
					return null;
				}

				dts.skipSpaces();
				int second = dts.readDigits();
				if (second == -1 || second > 59) {
					return null;
				}

				int millisecond = 0;
				if (dts.moveIfCurrent('.')) {
					millisecond = dts.readDigits();
					if (millisecond == -1) {
						return null;
					}

					if (millisecond > 1000) {
						millisecond = 999;
					}

				}

				dts.skipSpaces();
				OleDateTime odt = parseOffset(dts, 1899, 12, 30, hour, minute, second, millisecond);
				if (!dts.moveIfCurrent('\'')) {
					return null;
				}

				dts.skipSpaces();
				if (!dts.isFinished()) {
					return null;
				}

				if (odt == null) {
					// Year -1 and month 11 are 1899 and December under the year-minus-1900,
					// zero-based-month convention, which matches the 1899, 12, 30 passed to
					// parseOffset.
					odt = new OleDateTime(-1, 11, 30, hour, minute, second);
					odt.setTime(odt.getTime() + millisecond);
					return odt;
				} else {
					return odt;
				}
			}
		} else if (dts.moveIfCurrentIgnorecase('d')) {
			// FOR DATE
			if (dts.moveIfSpaces() && dts.moveIfCurrent('\'')) {

				dts.skipSpaces();
				int year = dts.readDigits();
				if (year == -1) {
					return null;
				}

				if (!dts.moveIfCurrent('-')) {
					return null;
				}

				dts.skipSpaces();
				int month = dts.readDigits();
				if (month == -1 || month < 1 || month > 12) {
					return null;
				}
				if (!dts.moveIfCurrent('-')) {
					return null;
				}

				dts.skipSpaces();
				int day = dts.readDigits();
				if (day < 1) {
					return null;
				}

				year = adjust2Kyear(year);
				if (dayNotInMonth(day, month, year)) {
					return null;
				}

				dts.skipSpaces();
				if (!dts.moveIfCurrent('\'')) {
					return null;
				}

				dts.skipSpaces();
				if (!dts.isFinished()) {
					return null;
				}
				return new OleDateTime(year - 1900, month - 1, day, 0, 0, 0);
			}
		}

		return null;
	}

	private static OleDateTime parseTime(DateTimeString dts, int[] date, int hours, boolean skipLast) {
		return parseTime(dts, date, hours, skipLast, false);
	}

	/**
	 * hours is -1 when it must be read here; hoursGiven is then false, which means a date preceded
	 * the time. Otherwise hours is the number the caller already read before a ':' or an AM/PM
	 * marker. yearAtEnd lets a year follow the time, and that year is written into the date array
	 * in place.
	 */
	private static OleDateTime parseTime(DateTimeString dts, int[] date, int hours, boolean skipLast,
			boolean yearAtEnd) {

		boolean hoursGiven = true;
		if (hours == -1) {
			hours = dts.readDigits();
			if (hours == -1)
				return null;
			hoursGiven = false;
		}

		if (hours > 23 || dts.isFinished()) {
			return null;
		}

		int minutes = 0;
		int seconds = 0;
		int msSeconds = 0;

		// When the caller supplied the hour, a ':' has already been consumed, so minutes are
		// required unless an AM/PM marker follows, as in "10am". Otherwise minutes are read only
		// if a ':' follows.
		if ((hoursGiven && !dts.isCurrentIgnorecase('a', 'p')) || dts.moveIfCurrentIgnoreSpaces(':')) {
			dts.skipSpaces();
			minutes = dts.readDigits();
			if (minutes == -1 || minutes > 59)
				return null;

			if (dts.moveIfCurrentIgnoreSpaces(':')) {
				dts.skipSpaces();
				seconds = dts.readDigits();
				if (seconds == -1 || seconds > 59)
					return null;

				if (dts.moveIfCurrentIgnoreSpaces('.')) {
					float fraction = dts.readFloatMantissa();
					if (fraction == -1)
						return null;
					// The fraction is scaled and rounded, so a mantissa of 0.25 gives 250 ms.
					msSeconds = Math.round(fraction * 1000);
					msSeconds = msSeconds < 0 ? 0 : (msSeconds > 1000 ? 999 : msSeconds);
				}
			}
		}

		dts.skipSpaces();
		if (dts.isFinished()) {
			return toDateTime(date, hours, minutes, seconds, msSeconds);
		}

		// The marker may be a single letter. 12 AM becomes hour 0, PM adds 12 to hours below 12 (3
		// PM is 15), and 12 PM stays 12.
		if (dts.moveIfCurrentIgnorecase('a')) {
			dts.moveIfCurrentIgnorecase('m');
			if (hours == 12) {
				hours = 0;
			}
			if (dts.isFinished()) {
				return toDateTime(date, hours, minutes, seconds, msSeconds);
			}
			dts.skipSpaces();

		} else if (dts.moveIfCurrentIgnorecase('p')) {
			dts.moveIfCurrentIgnorecase('m');
			if (hours < 12) {
				hours = hours + 12;
			}
			if (dts.isFinished()) {
				return toDateTime(date, hours, minutes, seconds, msSeconds);
			}
			dts.skipSpaces();
		}
		// The cursor is saved so that a failed zone or offset parse does not consume text that the
		// later steps still need.
		int currentPos = dts.currentPos;
		OleDateTime dateTime = parseOffset(dts, date[0], date[1], date[2], hours, minutes, seconds, msSeconds, yearAtEnd);

		if (dateTime != null) {
			if (dts.isFinished() || (!hoursGiven || (yearAtEnd & skipLast))) {
				return dateTime;
			}
		} else {
			dts.currentPos = currentPos;
		}

		if (dts.isFinished()) {
			return toDateTime(date, hours, minutes, seconds, msSeconds);
		}

		if (!hoursGiven) {
			if (skipLast) {
				return toDateTime(date, hours, minutes, seconds, msSeconds);
			}
			return null;
		}

		if (yearAtEnd) {
			dts.skipSpaces();
			int year = dts.readDigits();
			if (year != -1) {
				date[0] = adjust2Kyear(year);
			}

			if (skipLast) {
				return toDateTime(date, hours, minutes, seconds, msSeconds);
			}
		}

		// Any remaining text is read as a date after the time, as in "10:30 AM March 5 2015". The
		// day comes from that date and the clock fields from this parse, merged through the
		// default calendar.
		dateTime = _parseDateTime(dts, true);
		if (dateTime != null) {
			Calendar calendar = DateUtils.getDefaultCalendar();
			calendar.setTime(dateTime);
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, seconds);
			calendar.set(Calendar.MILLISECOND, msSeconds);
			return new OleDateTime(calendar.getTime());
		}

		return null;
	}

	private static OleDateTime parseOffset(DateTimeString dts, int year, int month, int date, int hours, int minutes,
			int seconds, int msSeconds) {
		return parseOffset(dts, year, month, date, hours, minutes, seconds, msSeconds, false);
	}

	/**
	 * A 'z' only counts when it is the last character, and it means the fields are UTC. Otherwise
	 * a zone name is read. With no name or a plain GMT, a '+' or '-' leads to a numeric offset,
	 * and a GMT that ends the input uses that zone. Any other named zone reads the fields as wall
	 * time there; when nothing matches, the result is null.
	 */
	private static OleDateTime parseOffset(DateTimeString dts, int year, int month, int date, int hours, int minutes,
			int seconds, int msSeconds, boolean yearAtEnd) {

		if (dts.isLast() && dts.moveIfCurrentIgnorecase('z')) {
			Calendar utcCalendar = DateUtils.getUTCCalendar();
			utcCalendar.clear();
			utcCalendar.set(year, month - 1, date, hours, minutes, seconds);
			utcCalendar.set(Calendar.MILLISECOND, msSeconds);
			return new OleDateTime(utcCalendar.getTime()); // UTC date Z or z, no
													// timezone conversion is
													// needed
		}

		TimeZone tz = dts.readTimeZone();
		if (tz == null || tz.getID().equals("GMT")) {
			if (dts.moveIfCurrent('+')) {
				return _parseoffset(dts, year, month, date, hours, minutes, seconds, msSeconds, true, yearAtEnd);
			} else if (dts.moveIfCurrent('-')) {
				return _parseoffset(dts, year, month, date, hours, minutes, seconds, msSeconds, false, yearAtEnd);
			} else if (tz != null && dts.isFinished()) {
				year = adjust2Kyear(year);
				Calendar gmtCalendar = Calendar.getInstance(tz);
				gmtCalendar.clear();
				gmtCalendar.set(year, month - 1, date, hours, minutes, seconds);
				gmtCalendar.set(Calendar.MILLISECOND, msSeconds);
				return new OleDateTime(gmtCalendar.getTime());
			}
		}

		if (tz == null) {
			return null;
		}

		year = getYearAtEnd(dts, year, yearAtEnd);
		Calendar zoneCalendar = Calendar.getInstance(tz);
		zoneCalendar.set(year, month - 1, date, hours, minutes, seconds);
		zoneCalendar.set(Calendar.MILLISECOND, msSeconds);
		return new OleDateTime(zoneCalendar.getTime());
	}

	/**
	 * Accepts offsets such as "+05:30", "-5", "+5.30" or "+0530", limited to 12:00. A hour part of
	 * three or more digits that ends the input is split as HHMM: "0530" reads as 530, which gives
	 * 5 hours and 30 minutes.
	 */
	private static OleDateTime _parseoffset(DateTimeString dts, int year, int month, int date, int hours, int minutes,
			int seconds, int msSeconds, boolean plus, boolean yearAtEnd) {
		int hourLen = dts.currentPos;
		int hour = dts.readDigits();
		if (hour == -1) {
			return null;
		}
		hourLen = dts.currentPos - hourLen;
		if (hour > 12 && (hourLen <= 2 || !dts.isFinished())) {
			return null;
		}

		int minute = 0;
		if (!dts.isFinished()) {
			if (dts.moveIfCurrent(':') || dts.moveIfCurrent('.')) {
				minute = dts.readDigits();
				if (minute == -1 || minute > 59 || (hour == 12 && minute > 0)) {
					return null;
				}
			} else {
				return null;
			}
		} else if (hourLen > 2) {
			int h = hour / 100;
			minute = hour - h * 100;
			hour = h;
			if (hour > 12 || minute > 59 || (hour == 12 && minute > 0)) {
				return null;
			}
		}

		year = getYearAtEnd(dts, year, yearAtEnd);

		Calendar utcCalendar = DateUtils.getUTCCalendar();
		utcCalendar.clear();
		utcCalendar.set(year, month - 1, date, hours, minutes, seconds);
		utcCalendar.set(Calendar.MILLISECOND, msSeconds);
		long time = utcCalendar.getTimeInMillis();

		// The fields are taken as UTC and then shifted. +05:30 is 19,800,000 ms, so 10:00 +05:30
		// becomes 04:30 UTC; a '-' offset is added instead.
		long offset = (hour * 60 * 60 * 1000) + (minute * 60 * 1000);

		if (plus) {
			time -= offset;
		} else {
			time += offset;
		}
		return new OleDateTime(time);
	}

	private static int getYearAtEnd(DateTimeString dts, int yearDefault, boolean yearAtEnd) {
		if (yearAtEnd) {
			dts.skipSpaces();
			int year = dts.readDigits();
			if (year != -1) {
				return adjust2Kyear(year);
			}
		}
		return yearDefault;
	}

	/**
	 * If the number beside the month cannot be a day of that month in the current year, the pair
	 * is month and year on day 1: 12/2015 gives {2015, 12, 1}. Otherwise the pair is month and day
	 * in the current year, but only when a month name was used. Two plain numbers that form a
	 * valid day give null.
	 */
	private static int[] toDate(int month, int first, int second) {
		if (first < 1 || second < 1) {
			return null;
		}

		if (first <= 12 && month < 2) {
			Year thisYear = Year.now();
			if (dayNotInMonth(second, first, thisYear.getValue())) {
				return new int[] { adjust2Kyear(second), first, 1 };
			}
			if (month == 1) {
				return new int[] { thisYear.getValue(), first, second };
			} else {
				return null;
			}
		} else if (second <= 12) {
			Year thisYear = Year.now();
			if (dayNotInMonth(first, second, thisYear.getValue())) {
				return new int[] { adjust2Kyear(first), second, 1 };
			}
			if (month == 2) {
				return new int[] { thisYear.getValue(), second, first };
			} else {
				return null;
			}
		}
		return null;

	}

	/**
	 * Tries month-day-year when the first token is 1 to 12, then year-month-day, then
	 * day-month-year. 3/15/2015, 2015/3/15 and 15/3/2015 all give {2015, 3, 15}. With the month
	 * name second and a small first token, that token is the day: "5 Mar 15" gives {2015, 3, 5}.
	 */
	private static int[] toDate(int month, int first, int second, int third) {

		if (first <= 12 && first > 0) {
			third = adjust2Kyear(third);
			if (month == 2) {
				return new int[] { adjust2Kyear(third), second, first };
			} else if (!dayNotInMonth(second, first, third)) {
				return new int[] { third, first, second };
			}
			return null;
		} else if (second > 12) {
			return null;
		}

		if (month == 2) {
			int tmp = first;
			first = third;
			third = tmp;
		}

		if (!dayNotInMonth(third, second, adjust2Kyear(first))) {
			return new int[] { adjust2Kyear(first), second, third };
		}

		third = adjust2Kyear(third);
		if (!dayNotInMonth(first, second, third)) {
			return new int[] { third, second, first };
		}

		return null;
	}

	private static OleDateTime toDateTime(int[] date, int hours, int minutes, int seconds, int msSeconds) {
		if (msSeconds == 0) {
			return new OleDateTime(date[0] - 1900, date[1] - 1, date[2], hours, minutes, seconds);
		}

		Calendar calendar = DateUtils.getDefaultCalendar();
		calendar.clear();
		calendar.set(date[0], date[1] - 1, date[2], hours, minutes, seconds);
		calendar.set(Calendar.MILLISECOND, msSeconds);

		return new OleDateTime(calendar.getTime());
	}

	private static GregorianCalendar defgc = new GregorianCalendar();

	/**
	 * True for a day outside 1 to 31, the 31st of a 30-day month, a February day past 29, or 29
	 * February outside a leap year. It is also true for a month or year below 1.
	 */
	private static boolean dayNotInMonth(int day, int month, int year) {
		return day < 1 || month < 1 || year < 1 || day > 31 || (day > 30 && (month == 2 || month == 4 || month == 6 || month == 9 || month == 11)) || (day > 29 && month == 2)
				|| (day > 28 && month == 2 && !defgc.isLeapYear(year));
	}

	/**
	 * Two-digit years pivot at 30: 0 to 29 become 2000 to 2029 and 30 to 99 become 1930 to 1999.
	 * Any other value, including a four-digit year, is returned unchanged.
	 */
	private static int adjust2Kyear(int year) {
		if (year >= 0 && year <= 29) {
			year += 2000;
		} else if (year >= 30 && year <= 99) {
			year += 1900;
		}
		return year;
	}

}
