/*
 * Adds DB2 rules to SplitScript: the script type and lines that change the terminator.
 */
package com.peldelia.system.dbtools.impl.dbinit;

/**
 * DB2 scripts as the command line processor reads them: a statement ends at ';', or at the
 * terminator that a "--#SET TERMINATOR x" line sets (used around SQL PL blocks).
 */
public class DB2Script extends SplitScript {

	public int getScriptType() {
		return DB2_TYPE;
	}

	/**
	 * "--#SET TERMINATOR @" gives "@"; split checks this before comments, so the line is used up
	 * rather than dropped as a "--" comment.
	 */
	protected String terminatorSetBy(String line) {
		String[] w = line.split("\\s+");
		return w.length == 3 && w[0].equalsIgnoreCase("--#SET") && w[1].equalsIgnoreCase("TERMINATOR") ? w[2] : null;
	}
}
