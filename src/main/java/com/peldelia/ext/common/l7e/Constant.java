/*
 * Shared license constants. The component signing order is handed out only as a copy. Shell
 * commands count CPUs on several operating systems. Public print flags are reset together by
 * clear().
 */
package com.peldelia.ext.common.l7e;

/**
 * License constants: the order in which the components enter the signed text, the commands that
 * count the CPUs, and the flags that keep a console notice to once per run.
 */
public final class Constant {

	/* set once the unknown-appserver notice has been printed */
	public static boolean asPrint = false;

	/* set once the CPU notice has been printed */
	public static boolean cpuPrint = false;

	/* set once the MAC notice has been printed */
	public static boolean macPrint = false;

	/* Each command prints the CPU count alone on its first output line. */
	public static String[] IMPRIMATUR_LinuxCmd = { "/bin/sh", "-c", "grep -c ^processor /proc/cpuinfo" };

	/**
	 * Counts the processors that lsdev lists as Available.
	 */
	public static String[] IMPRIMATUR_AIXCmd = { "/bin/sh", "-c", "lsdev -Cc processor | grep -c Available" };

	/**
	 * Counts the lines that ioscan prints for the processor class.
	 */
	public static String[] IMPRIMATUR_HPUXCmd = { "/bin/sh", "-c", "ioscan -kFC processor | wc -l" };

	public static String[] IMPRIMATUR_SolarisCmd = { "/bin/sh", "-c", "psrinfo | wc -l" };

	/* Component names in signing order; ImprimaturMgr accepts no other (non-dynamic) name. */
	private static final String[] COMPONENT_ORDER = { "server", "foundation", "workflow", "report",
			"richweb", "distributed", "scaassembly", "scacaller", "wsbinding", "wscaller",
			"managermodel", "cluster", "concurrency", "cpu", "appserver", "os", "db", "ip", "mac",
			"expiredate", "international" };

	private Constant() {
	}

	public static String[] getComponentOrder() {
		// A copy, so a caller that changes the array leaves the signing order intact.
		return COMPONENT_ORDER.clone();
	}

	/**
	 * Resets the print flags, so the notices print again after a restart of the system service.
	 */
	public static void clear() {
		// The flags are plain static fields with no locking; all three are reset together.
		asPrint = false;
		cpuPrint = false;
		macPrint = false;
	}
}
