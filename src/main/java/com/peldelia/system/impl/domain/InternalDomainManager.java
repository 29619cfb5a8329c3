/*
 * Holds the embedded domain and this server's ServerModel in static fields guarded by the class
 * lock. init loads domain.xml or starts an empty domain, and an admin-mode server rewrites a stale
 * admin address. Then initServers marks every entry authorized and picks or builds the current
 * server; updateDomain repeats that last step for a replaced model. Only init and
 * setServerSynchronizedAndPersist write the file themselves; other changes stay in memory until
 * domainPersist. refreshDomain probes servers outside the lock.
 */
package com.peldelia.system.impl.domain;

import com.allavan.internal.system.domain.DomainModel;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * The embedded domain: one DomainModel kept in <domainDir>/domain.xml in the model's own XML, and
 * this server's entry. DomainManager is its facade.
 */
public class InternalDomainManager {

	/**
	 * Status of a server that the domain admits; DomainService pushes the domain only to active
	 * servers with this status.
	 */
	public static final String STATUS_AUTHORIZED = "authorized";

	private static final String DOMAIN_FILE = "domain.xml";

	/**
	 * Milliseconds a probe connect waits before the server is treated as down.
	 */
	private static final int PROBE_TIMEOUT = 1000;

	private static Logger log = LogFactory.getLogger(InternalDomainManager.class);

	private static DomainModel domain;

	private static ServerModel currentServer;

	/**
	 * Reads the domain file, or starts an empty domain without one. An admin server (mode 1) is
	 * the domain's admin server.
	 */
	public static synchronized void init() {
		File file = getDomainFile();
		if (file.isFile()) {
			try {
				// The file is read as UTF-8, matching how domainPersist writes it.
				Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				try {
					domain = DomainModel.fromXml(reader);
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				// A domain file that exists but cannot be read stops init instead of falling back
				// to an empty domain.
				throw new IllegalStateException("Cannot read domain file " + file, e);
			}
		} else {
			domain = new DomainModel();
		}
		EmbeddedSystemCache cache = EmbeddedSystemCache.getInstance();
		if (ServerContext.getInstance().getStartupMode() == 1) {
			String appName = cache.getEmbeddedConfig().getAppName();
			// The file is rewritten only when ip, admin port or app name differ from the stored
			// admin entry; a null app name matches only a null stored name.
			if (!cache.getLocalIp().equals(domain.getAdminServerIP())
					|| cache.getAdminPort() != domain.getAdminServerPort()
					|| (appName == null ? domain.getAdminAppName() != null : !appName.equals(domain.getAdminAppName()))) {
				domain.setAdminServerIP(cache.getLocalIp());
				domain.setAdminServerPort(cache.getAdminPort());
				domain.setAdminAppName(appName);
				domain.updateTimestamp();
				domainPersist();
			}
		}
		// Clearing the current server makes initServers stamp a fresh startup time, which
		// updateDomain does not do.
		currentServer = null;
		initServers();
		log.info("Domain " + domain.getName() + " loaded, current server " + currentServer);
	}

	/**
	 * @return whether something listens on ip:port
	 */
	public static boolean isServerActive(String ip, int port) {
		// A null ip or a non-positive port counts as inactive without any connect.
		if (ip == null || port <= 0) {
			return false;
		}
		Socket socket = new Socket();
		try {
			// A TCP connect completed within the timeout is the only evidence of an active server.
			socket.connect(new InetSocketAddress(ip, port), PROBE_TIMEOUT);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception ignore) {
				// ignore
			}
		}
	}

	public static synchronized ServerModel getCurrentServer() {
		return currentServer;
	}

	public static synchronized DomainModel getDomain() {
		return domain;
	}

	/**
	 * Replaces the domain in memory; domainPersist writes it.
	 */
	public static synchronized void updateDomain(DomainModel newDomain) {
		domain = newDomain;
		initServers();
	}

	/**
	 * Writes the domain to <domainDir>/domain.xml.
	 */
	public static synchronized void domainPersist() {
		if (domain == null) {
			return;
		}
		File file = getDomainFile();
		// Creates the domain dir when needed; FileOutputStream then replaces the whole file with
		// the current XML.
		file.getParentFile().mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(domain.toXml());
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write domain file " + file, e);
		}
	}

	/**
	 * Empties the domain in memory; domainPersist writes it.
	 */
	public static synchronized void destroyDomain() {
		if (domain != null) {
			domain.destory();
		}
	}

	/**
	 * Sets each server's active flag from a probe of its admin port; this server is active.
	 */
	public static void refreshDomain() {
		DomainModel current;
		// Only the reference is taken under the lock; the probes, up to one second each, run
		// unlocked against that snapshot's server objects.
		synchronized (InternalDomainManager.class) {
			current = domain;
		}
		if (current == null) {
			return;
		}
		for (ServerModel server : current.getServers()) {
			if (isThisServer(server)) {
				// This server is marked active without probing its own port.
				server.setActive(true);
			} else {
				server.setActive(isServerActive(server.getIp(), server.getAdminPort()));
			}
		}
	}

	/**
	 * Forgets the domain in memory; init reads it again.
	 */
	public static synchronized void clearDomain() {
		domain = null;
		currentServer = null;
	}

	public static synchronized void setServerSynchronizedAndPersist(String serverName, boolean isSynchronized) {
		// An unknown server, or no loaded domain, only logs a warning.
		ServerModel server = domain == null ? null : domain.getServer(serverName);
		if (server == null) {
			log.warn("Server " + serverName + " is not in the domain.");
			return;
		}
		server.setSynchronized(isSynchronized);
		// The change is stamped and written at once, unlike setServerActiveWithTime, whose change
		// stays in memory.
		domain.updateTimestamp();
		domainPersist();
	}

	public static synchronized void setServerActiveWithTime(String serverName, boolean isActive, Date time) {
		ServerModel server = domain == null ? null : domain.getServer(serverName);
		if (server == null) {
			log.warn("Server " + serverName + " is not in the domain.");
			return;
		}
		server.setActive(isActive);
		if (isActive) {
			server.setStartupTime(time);
		} else {
			server.setStopTime(time);
		}
	}

	/**
	 * The servers of the domain are authorized (status is not kept in the XML). This server is its
	 * entry in the domain (same ip and admin port) when there is one, else an entry built from the
	 * embedded settings.
	 */
	private static void initServers() {
		if (domain == null) {
			return;
		}
		for (ServerModel server : domain.getServers()) {
			server.setStatus(STATUS_AUTHORIZED);
		}
		String serverName = ServerContext.getInstance().getServerName();
		ServerModel server = domain.getServer(serverName);
		// An entry with this server's name but a different ip or admin port is not used, and the
		// model built instead is not added to the domain's servers.
		if (server == null || !isThisServer(server)) {
			EmbeddedSystemCache cache = EmbeddedSystemCache.getInstance();
			server = new ServerModel(serverName);
			server.setIp(cache.getLocalIp());
			server.setAdminPort(cache.getAdminPort());
			server.setHttpPort(cache.getEmbeddedConfig().getHttpPort());
			server.setJndiPort(cache.getEmbeddedConfig().getJndiPort());
			server.setAppName(cache.getEmbeddedConfig().getAppName());
		}
		// Keeps the startup time across updateDomain; after init or clearDomain currentServer is
		// null and the time is now.
		Date startupTime = currentServer == null ? new Date() : currentServer.getStartupTime();
		// Startup mode 1 is the admin mode; any other mode makes this a non-admin server.
		server.setAdminServer(ServerContext.getInstance().getStartupMode() == 1);
		server.setStartupTime(startupTime);
		server.setActive(true);
		currentServer = server;
	}

	/**
	 * @return the name of the domain's entry with this server's ip and admin port, or null
	 */
	public static synchronized String getThisServerName() {
		if (domain != null) {
			for (ServerModel server : domain.getServers()) {
				if (isThisServer(server)) {
					return server.getName();
				}
			}
		}
		return null;
	}

	private static boolean isThisServer(ServerModel server) {
		EmbeddedSystemCache cache = EmbeddedSystemCache.getInstance();
		// Identity is ip plus admin port, never the name.
		return cache.getLocalIp().equals(server.getIp()) && cache.getAdminPort() == server.getAdminPort();
	}

	private static File getDomainFile() {
		return new File(EmbeddedSystemCache.getInstance().getDomainDir(), DOMAIN_FILE);
	}
}
