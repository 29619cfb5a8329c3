/*
 * A process-wide flag, set, cleared and read through class-synchronized methods; it never blocks
 * callers.
 */
package com.peldelia.system.impl.deploy;

/**
 * 更新请求锁
 */
public class UpdateLock {
	private static boolean isLocked = false;

	public synchronized static void lock() {
		isLocked = true;
	}

	public synchronized static void unlock() {
		isLocked = false;
	}

	public synchronized static boolean isLocked() {
		return isLocked;
	}
}
