/*
 * Drives start and stop across a list of child services, handing each one the parent's data just
 * before calling it. The first failure ends the pass: services already started stay started, later
 * ones are not reached, and the error reaches the caller as the subclass LifecycleException.
 */
package com.allavan.system;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the system services. A service keeps its child services as listeners: firing "start"
 * hands the data to each listener and starts them in the order they were added; firing "stop"
 * stops them in the reverse order.
 */
public abstract class LifecycleSupport {

	private static final String START_EVENT = "start";

	private static final String STOP_EVENT = "stop";

	/**
	 * The data handed down by the parent service with the last event (the ServerContext).
	 */
	protected Object data;

	/**
	 * Keeps the order of addition and ignores null or duplicates by equals, which fixes the start
	 * order and the reverse stop order.
	 */
	private final List<LifecycleSupport> listeners = new ArrayList<LifecycleSupport>();

	public void addLifecycleListener(LifecycleSupport listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * @param type "start" or "stop"; any other type is rejected
	 * @param data the data each listener receives before it is started or stopped
	 */
	protected void fireLifecycleEvent(String type, Object data) throws LifecycleException {
		if (START_EVENT.equals(type)) {
			// Iterating a copy lets a listener add listeners during its own start without breaking
			// the loop; those are reached only by the next event.
			for (LifecycleSupport listener : new ArrayList<LifecycleSupport>(listeners)) {
				listener.data = data;
				try {
					listener.start();
				} catch (LifecycleException e) {
					// Already the subclass, so it is rethrown unwrapped; the next catch wraps the
					// base type and keeps its message and cause.
					throw e;
				} catch (com.allavan.system.exception.LifecycleException e) {
					throw new LifecycleException(e.getMessage(), e);
				}
			}
		} else if (STOP_EVENT.equals(type)) {
			List<LifecycleSupport> reversed = new ArrayList<LifecycleSupport>(listeners);
			for (int i = reversed.size() - 1; i >= 0; i--) {
				LifecycleSupport listener = reversed.get(i);
				listener.data = data;
				try {
					listener.stop();
				} catch (LifecycleException e) {
					throw e;
				} catch (com.allavan.system.exception.LifecycleException e) {
					throw new LifecycleException(e.getMessage(), e);
				}
			}
		} else {
			throw new LifecycleException("Unknown lifecycle event: " + type);
		}
	}

	public abstract void start() throws com.allavan.system.exception.LifecycleException;

	public abstract void stop() throws com.allavan.system.exception.LifecycleException;
}
