/*
 * Adds the SQL Server batch rules to SplitScript.
 */
package com.peldelia.system.dbtools.impl.dbinit;

/**
 * SQL Server scripts: batches end at a line holding only "go" (any case, an optional count is
 * ignored); a batch, with any ';' inside it, is run as one statement.
 */
public class SQLServerScript extends SplitScript {

	public int getScriptType() {
		return SQLSERVER_TYPE;
	}

	protected boolean isSeparator(String line) {
		// The whole trimmed line must match: "GO" and "go 5" qualify, "go;" and "gone" do not.
		return line.matches("(?i)go(\\s+\\d+)?");
	}

	protected boolean endsAtTerminator(String head) {
		// Always false, so ';' never ends a statement and stays inside the batch.
		return false;
	}
}
