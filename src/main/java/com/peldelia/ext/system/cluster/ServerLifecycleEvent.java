/*
 * Immutable, serializable event that names a server and says whether it started or stopped.
 */
package com.peldelia.ext.system.cluster;

import java.io.Serializable;

/**
 * A server of the domain became active ({@link #SERVER_STARTED}) or inactive ({@link #SERVER_STOPPED}).
 */
public class ServerLifecycleEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The type is a plain int; the constructor does not check that it is one of these two values.
	 */
	public static final int SERVER_STARTED = 1;
	public static final int SERVER_STOPPED = 2;

	private final int type;
	private final String serverName;

	public ServerLifecycleEvent(int type, String serverName) {
		this.type = type;
		this.serverName = serverName;
	}

	public int getType() {
		return type;
	}

	public String getServerName() {
		return serverName;
	}
}
