/*
 * Marks scripts as the Sybase type while keeping SQLServerScript's batch splitting unchanged.
 */
package com.peldelia.system.dbtools.impl.dbinit;

/**
 * Sybase scripts are cut like isql does, into batches at "go" lines, as for SQL Server.
 */
public class SybaseScript extends SQLServerScript {

	public int getScriptType() {
		return SYBASE_TYPE;
	}
}
