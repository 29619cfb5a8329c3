/*
 * Keeps one RMI registry per ip and port, together with the remote objects bound in it.
 * getRmiService hands out the shared instance for a key, start creates the registry, and publish
 * exports an object and binds it, while unpublish and stop undo this. All instance state changes
 * go through synchronized methods. The registry and every published object are exported on one
 * port with the same socket factories, which lets them share a single listener.
 */
package com.peldelia.ext.system.management;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One RMI registry on ip:port, with the objects published in it. There is one instance per
 * ip and port; start may be called again while it runs, and stop after stop does nothing.
 * The JMX connector of the same ip:port shares the port through {@link #getServerSocketFactory()}.
 */
public class RmiService {

	/**
	 * Keyed by ip + ":" + port, so a null ip with port 1099 gives "null:1099"; entries are never
	 * removed, so an instance outlives stop and can be started again.
	 */
	private static final Map<String, RmiService> services = new HashMap<String, RmiService>();

	private final String ip;
	private final int port;
	private final RMIClientSocketFactory csf;
	private final RMIServerSocketFactory ssf;

	private Registry registry;
	private final Map<String, Remote> published = new LinkedHashMap<String, Remote>();

	private RmiService(String ip, int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) {
		this.ip = ip;
		this.port = port;
		this.csf = csf;
		this.ssf = ssf != null ? ssf : new BoundServerSocketFactory(ip);
	}

	/**
	 * @param csf client socket factory, null for the default
	 * @param ssf server socket factory, null for one that listens on ip only
	 */
	public static RmiService getRmiService(String ip, int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) {
		String key = ip + ":" + port;
		synchronized (services) {
			RmiService service = services.get(key);
			// Only the first call for a key creates the instance; socket factories passed on later
			// calls for that key are ignored.
			if (service == null) {
				service = new RmiService(ip, port, csf, ssf);
				services.put(key, service);
			}
			return service;
		}
	}

	public RMIClientSocketFactory getClientSocketFactory() {
		return csf;
	}

	public RMIServerSocketFactory getServerSocketFactory() {
		return ssf;
	}

	/**
	 * Creates the registry on ip:port; nothing happens when it runs already.
	 */
	public synchronized void start() throws RemoteException {
		if (registry != null) {
			return;
		}
		// Stubs advertise this host; without it they carry InetAddress.getLocalHost().
		if (ip != null && System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", ip);
		}
		registry = LocateRegistry.createRegistry(port, csf, ssf);
	}

	/**
	 * Exports obj on the registry's port and binds it under name.
	 */
	public synchronized void publish(String name, Remote obj) throws RemoteException {
		if (registry == null) {
			throw new RemoteException("RMI service " + ip + ":" + port + " is not started");
		}
		Remote stub;
		try {
			// Exporting on the registry's port with the same factories lets the object share the
			// registry's listener instead of opening another port.
			stub = UnicastRemoteObject.exportObject(obj, port, csf, ssf);
		} catch (ExportException e) {
			// exported already
			stub = RemoteObject.toStub(obj);
		}
		// Binding a name to a different object unexports the one it replaces; publishing the same
		// object again leaves it exported.
		Remote old = published.put(name, obj);
		if (old != null && old != obj) {
			unexport(old);
		}
		registry.rebind(name, stub);
	}

	public synchronized void unpublish(String name) throws RemoteException {
		Remote obj = published.remove(name);
		if (registry == null) {
			return;
		}
		// A name that is not bound is no error, so unpublish may be called for names never
		// published.
		try {
			registry.unbind(name);
		} catch (NotBoundException e) {
			// not bound
		}
		if (obj != null) {
			unexport(obj);
		}
	}

	/**
	 * Unexports the published objects and the registry.
	 */
	public synchronized void stop() throws RemoteException {
		if (registry == null) {
			return;
		}
		for (Remote obj : published.values()) {
			unexport(obj);
		}
		published.clear();
		// Objects are unexported before the registry; clearing registry afterwards lets a later
		// start create a new one.
		unexport(registry);
		registry = null;
	}

	private static void unexport(Remote obj) {
		try {
			// Forced, so the object is dropped even while calls to it are pending or running.
			UnicastRemoteObject.unexportObject(obj, true);
		} catch (NoSuchObjectException e) {
			// not exported
		}
	}

	/**
	 * Listens on the given address only (all addresses when it is null). Equal factories share one
	 * listener, so the registry, the published objects and the JMX connector use one port.
	 */
	static class BoundServerSocketFactory implements RMIServerSocketFactory {

		private final String ip;

		BoundServerSocketFactory(String ip) {
			this.ip = ip;
		}

		public ServerSocket createServerSocket(int port) throws IOException {
			// A backlog of 0 makes ServerSocket use its default queue length; a null address
			// listens on all interfaces.
			return new ServerSocket(port, 0, ip == null ? null : InetAddress.getByName(ip));
		}

		@Override
		public boolean equals(Object o) {
			// Equality depends on ip alone, compared through String.valueOf so that two factories
			// with a null ip are equal; RMI can reuse one listener for equal factories on a port,
			// and hashCode follows the same rule.
			return o instanceof BoundServerSocketFactory && String.valueOf(ip).equals(String.valueOf(((BoundServerSocketFactory) o).ip));
		}

		@Override
		public int hashCode() {
			return String.valueOf(ip).hashCode();
		}
	}
}
