/*
 * Adds the Oracle rules to SplitScript: the "/" line as separator, and PL/SQL heads that ignore
 * ';'.
 */
package com.peldelia.system.dbtools.impl.dbinit;

import java.util.regex.Pattern;

/**
 * Oracle scripts as SQL*Plus reads them: a statement ends at ';' or at a line holding only '/';
 * a PL/SQL block (declare, begin, create procedure/function/package/trigger/type) ends only at
 * the '/' line and keeps its own ';'.
 */
public class OraScript extends SplitScript {

	private static final Pattern PLSQL = Pattern
			.compile("(create (or replace )?(procedure|function|package|trigger|type)|declare|begin)\\b");

	public int getScriptType() {
		return ORACLE_TYPE;
	}

	protected boolean isSeparator(String line) {
		// split trims the line first, so " / " counts too.
		return line.equals("/");
	}

	protected boolean endsAtTerminator(String head) {
		// For "begin null; end;" the head at the first ';' is "begin null", which the pattern
		// matches, so both ';' stay until the "/" line ends the block.
		return !PLSQL.matcher(head).lookingAt();
	}
}
