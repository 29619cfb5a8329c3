/*
 * Base of the per-database script splitters. run reads the file, split cuts its text into
 * statements, and execStmt runs them one by one. Subclasses change only the hooks quoteChars,
 * backslashEscapes, lineCommentAt, commentEndAt, isSeparator, terminatorSetBy and
 * endsAtTerminator, which split consults line by line and character by character.
 */
package com.peldelia.system.dbtools.impl.dbinit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import com.peldelia.ext.system.dbtools.dbinit.Script;

/**
 * Common part of the six scripts: reads a script file, cuts it into statements by the rules of
 * its database (the hooks below) and runs each through execStmt. Comments are dropped, quoted
 * text is kept as it stands; "/*+" hints and MySQL "/*!" code are kept.
 */
abstract class SplitScript extends Script {

	public boolean run(String scriptFile, boolean execIfErrored, Connection con, String encoding) {
		return run(new File(scriptFile), execIfErrored, con, encoding);
	}

	/**
	 * Runs every statement of the file; returns true only if all succeeded. A failed "drop" counts
	 * as no failure, like in logMsg, so that a script may drop what is not there yet.
	 */
	public boolean run(File sqlFile, boolean execIfErrored, Connection con, String encoding) {
		String text;
		try {
			// The whole file is read at once; a missing file or an unknown charset name is logged
			// and reported as failure with nothing run.
			text = new String(Files.readAllBytes(sqlFile.toPath()),
					encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
		} catch (IOException | RuntimeException e) {
			logMsg("Fail to read script file " + sqlFile + ", due to " + e);
			return false;
		}
		boolean ok = true;
		for (String sql : split(text)) {
			// A failed statement stops the run unless execIfErrored is set; with it the remaining
			// statements still run but the result stays false.
			if (!execStmt(sql, con) && !sql.toLowerCase().startsWith("drop")) {
				ok = false;
				if (!execIfErrored) {
					break;
				}
			}
		}
		return ok;
	}

	/** Quote characters; a quoted text runs to the same character (a doubled one reopens it). */
	protected String quoteChars() {
		return "'\"";
	}

	/** Whether a backslash inside the given quotes escapes the next character. */
	protected boolean backslashEscapes(char quote) {
		return false;
	}

	/** Whether a comment running to the end of the line starts at i. */
	protected boolean lineCommentAt(String line, int i) {
		return line.startsWith("--", i);
	}

	/** The text closing a comment that starts at i, or null if none starts there. */
	protected String commentEndAt(String line, int i) {
		if (line.startsWith("/*", i) && !line.startsWith("/*+", i) && !line.startsWith("/*!", i)) {
			return "*/";
		}
		return null;
	}

	/** Whether the (trimmed) line alone ends the statement, like "go" or "/". */
	protected boolean isSeparator(String line) {
		return false;
	}

	/** The new statement terminator if the (trimmed) line sets one, else null. */
	protected String terminatorSetBy(String line) {
		return null;
	}

	/**
	 * Whether the terminator ends the statement begun so far (given through trimString, in lower
	 * case); false inside a block whose body holds terminators.
	 */
	protected boolean endsAtTerminator(String head) {
		return true;
	}

	/** Cuts script text into statements, without terminators and comments, trimmed, none empty. */
	List<String> split(String script) {
		List<String> stmts = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		String term = ";";
		char quote = 0;
		String commentEnd = null;
		// The -1 limit keeps trailing empty lines; quote and comment state carry over from one
		// line to the next.
		for (String line : script.split("\r\n|\r|\n", -1)) {
			// Separator and terminator lines count only outside quotes and block comments, so a
			// "go" line inside a multi-line string stays text.
			if (quote == 0 && commentEnd == null) {
				String t = line.trim();
				if (isSeparator(t)) {
					add(stmts, cur);
					continue;
				}
				String newTerm = terminatorSetBy(t);
				if (newTerm != null) {
					term = newTerm;
					continue;
				}
			}
			int i = 0;
			while (i < line.length()) {
				char c = line.charAt(i);
				if (commentEnd != null) {
					int e = line.indexOf(commentEnd, i);
					i = e < 0 ? line.length() : e + commentEnd.length();
					if (e >= 0) {
						commentEnd = null;
						cur.append(' ');
					}
				} else if (quote != 0) {
					cur.append(c);
					i++;
					// The escaped character is copied without being tested, so a backslash-escaped
					// quote does not close the text.
					if (c == '\\' && backslashEscapes(quote) && i < line.length()) {
						cur.append(line.charAt(i++));
					} else if (c == quote) {
						quote = 0;
					}
				} else if (quoteChars().indexOf(c) >= 0) {
					quote = c;
					cur.append(c);
					i++;
				} else if (lineCommentAt(line, i)) {
					break;
				} else if ((commentEnd = commentEndAt(line, i)) != null) {
					i += commentEnd.length(); // openers are as long as their ends: "/*", "{"
				} else if (line.startsWith(term, i) && endsAtTerminator(trimString(cur.toString()).toLowerCase())) {
					add(stmts, cur);
					i += term.length();
				} else {
					cur.append(c);
					i++;
				}
			}
			// Each line break is kept as '\n', even inside quoted text or after a line comment:
			// "select 1; -- x" then "select 2;" gives "select 1" and "select 2".
			cur.append('\n');
		}
		// The last statement needs no terminator; leftover whitespace adds nothing.
		add(stmts, cur);
		return stmts;
	}

	private static void add(List<String> stmts, StringBuilder cur) {
		// Trimming drops the newlines and spaces left around statements, and empty pieces such as
		// those of ";;" are skipped.
		String s = cur.toString().trim();
		if (s.length() > 0) {
			stmts.add(s);
		}
		cur.setLength(0);
	}
}
