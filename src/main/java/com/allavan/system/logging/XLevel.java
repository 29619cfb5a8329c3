/*
 * Adds a TRACE level that reuses the TRACE_INT value inherited from log4j's Level. The protected
 * constructor leaves further levels to subclasses.
 */
package com.allavan.system.logging;

import org.apache.log4j.Level;

/**
 * The log levels of {@link Logger}: log4j's levels plus TRACE, one step below DEBUG.
 */
public class XLevel extends Level {

	private static final long serialVersionUID = 1L;

	/** Finer than DEBUG. */
	public static final XLevel TRACE = new XLevel(TRACE_INT, "TRACE", 7);

	protected XLevel(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}
}
