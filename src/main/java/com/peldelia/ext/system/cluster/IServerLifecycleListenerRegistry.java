/*
 * Registration contract for lifecycle listeners; ServerLifecycleListenerManager holds the instance
 * in use.
 */
package com.peldelia.ext.system.cluster;

/**
 * Keeps the {@link IServerLifecycleListener}s and fires {@link ServerLifecycleEvent}s to them.
 */
public interface IServerLifecycleListenerRegistry {

	void registerServerLifecycleListener(IServerLifecycleListener listener);

	void unregisterServerLifecycleListener(IServerLifecycleListener listener);
}
