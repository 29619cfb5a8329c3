/*
 * Adds the MySQL quoting, comment and delimiter rules to SplitScript.
 */
package com.peldelia.system.dbtools.impl.dbinit;

/**
 * MySQL scripts as the mysql client reads them: a statement ends at ';' or at the delimiter that
 * a "DELIMITER x" line sets (used around routine bodies); '#' and "-- " start comments, '`'
 * quotes names and a backslash escapes inside quoted text.
 */
public class MysqlScript extends SplitScript {

	public int getScriptType() {
		return MYSQL_TYPE;
	}

	protected String quoteChars() {
		return "'\"`";
	}

	/**
	 * Backslash escapes apply within ' and " text but not within backquoted names.
	 */
	protected boolean backslashEscapes(char quote) {
		return quote != '`';
	}

	protected boolean lineCommentAt(String line, int i) {
		// '#' alone starts a comment; "--" does only when followed by whitespace or the end of the
		// line, so "a--b" stays code.
		return line.charAt(i) == '#' || line.startsWith("--", i)
				&& (i + 2 == line.length() || Character.isWhitespace(line.charAt(i + 2)));
	}

	protected String terminatorSetBy(String line) {
		// "DELIMITER $$" gives "$$"; "DELIMITER ;" sets ';' back.
		String[] w = line.split("\\s+");
		return w.length == 2 && w[0].equalsIgnoreCase("delimiter") ? w[1] : null;
	}
}
