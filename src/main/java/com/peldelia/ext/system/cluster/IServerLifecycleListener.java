/*
 * Callback that receives one ServerLifecycleEvent for each server start or stop.
 */
package com.peldelia.ext.system.cluster;

/**
 * Told when a server of the domain becomes active or inactive.
 */
public interface IServerLifecycleListener {

	void handleEvent(ServerLifecycleEvent event);
}
