/*
 * Checks ImprimaturDate.validate against expiry dates computed from today, so the outcomes hold on
 * any run day. A date 100 days ahead passes, yesterday fails, an unparsable value fails with a
 * format message, and a date within 30 days ahead ends in EOSImprimaturException. getMessage after
 * validate reports the outcome in each case.
 */
package com.peldelia.common.l7e.impl.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldelia.ext.common.l7e.exception.EOSImprimaturException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class ImprimaturDateTest {

	/**
	 * Formats today plus the given number of days, negative for the past, as yyyy-MM-dd, the form
	 * validate accepts.
	 */
	private static String inDays(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	@Test
	public void passesBeforeExpiry() {
		ImprimaturDate date = new ImprimaturDate("expiredate", inDays(100));
		assertTrue(date.validate(null));
		assertEquals("license component expiredate: validate OK ", date.getMessage());
	}

	@Test
	public void failsWhenExpired() {
		String value = inDays(-1);
		ImprimaturDate date = new ImprimaturDate("expiredate", value);
		assertFalse(date.validate(null));
		assertTrue(date.getMessage().startsWith("license component expiredate:license authorized " + value + ";current date :"));
	}

	@Test
	public void failsOnBadDate() {
		// Dotted day.month.year is not the accepted form, so validate returns false even though
		// the date lies far ahead.
		ImprimaturDate date = new ImprimaturDate("expiredate", "31.12.2999");
		assertFalse(date.validate(null));
		assertEquals("license component expiredate:license authorized date 31.12.2999,the format is wrrong! ", date.getMessage());
	}

	@Test
	public void nearExpiryWarningCannotBeDecoded() {
		// The warning text within 30 days of expiry is encoded; it cannot be decoded, so the check fails.
		try {
			// Ten days ahead falls inside the warning window, so validate throws instead of
			// returning.
			new ImprimaturDate("expiredate", inDays(10)).validate(null);
			fail("the encoded warning was decoded");
		} catch (EOSImprimaturException e) {
			assertEquals("License check failed: encoded license text cannot be decoded in this build", e.getMessage());
		}
	}
}
