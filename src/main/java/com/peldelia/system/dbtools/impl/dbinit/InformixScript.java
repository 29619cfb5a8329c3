/*
 * Adds Informix rules to SplitScript: brace comments and routines that keep their inner ';'.
 */
package com.peldelia.system.dbtools.impl.dbinit;

import java.util.regex.Pattern;

/**
 * Informix scripts as dbaccess reads them: a statement ends at ';', "{...}" is a comment too, and
 * a stored procedure or function runs on to the ';' after its "end procedure" / "end function".
 */
public class InformixScript extends SplitScript {

	private static final Pattern ROUTINE = Pattern.compile("create (dba )?(procedure|function)\\b");
	private static final Pattern ROUTINE_END = Pattern.compile("\\bend (procedure|function) ?$");

	public int getScriptType() {
		return INFORMIX_TYPE;
	}

	protected String commentEndAt(String line, int i) {
		return line.startsWith("{", i) ? "}" : super.commentEndAt(line, i);
	}

	/**
	 * Inside "create procedure p() ... let x = 1;" the head does not end with "end procedure", so
	 * that ';' stays; the ';' after "end procedure" ends it. Other statements always end at ';'.
	 */
	protected boolean endsAtTerminator(String head) {
		return !ROUTINE.matcher(head).lookingAt() || ROUTINE_END.matcher(head).find();
	}
}
