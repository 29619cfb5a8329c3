/*
 * Static helpers for the license check. verify refuses every signature and records the refusal in
 * ImprimaturMgr's shared valid flag and reason. decrypt always throws, and trace writes debug
 * lines. The date helpers parse yyyy-MM-dd text, cut a date back to local midnight and count whole
 * days between two dates. betweenDate relies on clearHour_Min_Sec, so the time of day never
 * changes the day count.
 */
package com.peldelia.common.l7e.impl;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.common.l7e.exception.EOSImprimaturException;

import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * License helpers: signature check, decoding of encoded texts, trace, dates.
 * <p>
 * The material that verifies license signatures and decodes the encoded texts is not part of
 * this build: verify refuses every signature and decrypt fails, so every license is refused.
 */
public final class ImprimaturUtil {

	private static Logger log = LogFactory.getLogger(ImprimaturUtil.class);

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Milliseconds in one day (86,400,000); betweenDate divides by it to turn a millisecond gap
	 * into days.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private ImprimaturUtil() {
	}

	/**
	 * Checks the signature of a signed text. No verification key is in this build, so the
	 * signature is refused and the license manager is told why.
	 * @return always false
	 */
	public static boolean verify(String src, String sign) {
		String reason = "License signature refused: no verification key in this build";
		// The reason is logged and then stored, so getInvalidReason() returns this text
		// afterwards. setValid(false) keeps ImprimaturMgr.isValid() false until clearImprimatur().
		trace(reason);
		ImprimaturMgr.setValid(false);
		ImprimaturMgr.setInvalidReason(reason);
		return false;
	}

	/**
	 * Decodes an encoded text. No decoder is in this build, so this always fails.
	 * @throws EOSImprimaturException always
	 */
	public static String decrypt(String encoded) {
		throw new EOSImprimaturException("License check failed: encoded license text cannot be decoded in this build");
	}

	/**
	 * Debug output of the license check (signed text, host output); silent unless debug is on.
	 */
	public static void trace(String message) {
		if (log.isDebugEnabled()) {
			log.debug(message);
		}
	}

	/**
	 * Parses a license date (yyyy-MM-dd).
	 * @return the date, or null when the text is not such a date
	 */
	public static Date paserDateString(String text) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		// Strict parsing refuses out-of-range fields such as month 13 instead of rolling them over
		// into the next year.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(text.trim(), pos);
		// When parsing stops before the end, the index stays short of the trimmed length, so text
		// with trailing characters after the day is refused. The comparison uses the trimmed text
		// because that is what was parsed.
		if (date == null || pos.getIndex() != text.trim().length()) {
			return null;
		}
		return date;
	}

	/**
	 * @return the same day at 00:00:00.000
	 */
	public static Date clearHour_Min_Sec(Date date) {
		// Uses the default time zone, so the result is local midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * @return whole days from today to the license date (negative when it is past)
	 */
	public static int betweenDate(Date licenceDate, Date today) {
		long diff = clearHour_Min_Sec(licenceDate).getTime() - clearHour_Min_Sec(today).getTime();
		// Rounding instead of truncating absorbs a daylight-saving hour: a 23-hour gap (82,800,000
		// ms) is 0.958 days and rounds to 1. A license date three days ahead gives 259,200,000 /
		// 86,400,000 = 3.
		return (int) Math.round((double) diff / DAY);
	}

	/**
	 * Fills a message template: {0} is the component name, {1} the number of days.
	 */
	public static String formatString(String fullName, String days, String template) {
		// MessageFormat treats single quotes in the template as escapes, so a literal apostrophe
		// has to be written twice.
		return MessageFormat.format(template, fullName, days);
	}
}
