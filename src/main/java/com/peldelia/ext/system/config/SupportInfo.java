/*
 * Loads once per process the supported application server types and their versions from an XStream
 * file, then answers type and version questions against them. getInstance finds the file and load
 * parses it with an XStream set up for attributes and implicit lists. The query methods share
 * getAppServer for a trimmed, case-insensitive type lookup. A failed load leaves the instance
 * null, so the next call tries again.
 */
package com.peldelia.ext.system.config;

import com.allavan.system.ServerContext;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application server types and versions the domain accepts, read once from
 * config/supports.data (XStream XML):
 * 
 * <pre>
 * &lt;supports&gt;
 *   &lt;appServer type="tomcat"&gt;&lt;version&gt;5.5&lt;/version&gt;...&lt;/appServer&gt;
 * &lt;/supports&gt;
 * </pre>
 * 
 * A listed version "5.5" accepts "5.5" and "5.5.x".
 */
public class SupportInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String FILE_NAME = "supports.data";

	/**
	 * Read and written only inside getInstance, under the class lock.
	 */
	private static SupportInfo instance = null;

	private List<AppServer> appServers = new ArrayList<AppServer>();

	/**
	 * Reads config/supports.data on first call: under the config dir (an external one if set),
	 * else under the server home.
	 * 
	 * @throws Exception when the file is missing or cannot be read
	 */
	public static synchronized SupportInfo getInstance() throws Exception {
		if (instance == null) {
			instance = load(getDataFile());
		}
		return instance;
	}

	private static File getDataFile() {
		// With a null config dir, File(String, String) takes the name alone, resolved against the
		// working directory.
		File file = new File(EmbeddedSystemCache.getInstance().getConfigDir(), FILE_NAME);
		if (!file.exists()) {
			// Fallback when the config dir has no copy; if this one is missing too, load reports
			// its path.
			file = new File(ServerContext.getInstance().getServerHome(), "config/" + FILE_NAME);
		}
		return file;
	}

	private static SupportInfo load(File file) throws Exception {
		if (!file.isFile()) {
			throw new java.io.FileNotFoundException(file.getAbsolutePath());
		}
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			SupportInfo info = (SupportInfo) getXStream().fromXML(reader);
			if (info.appServers == null) {
				// An empty supports element leaves the list null after XStream reads it, so an
				// empty list takes its place.
				info.appServers = new ArrayList<AppServer>();
			}
			return info;
		}
	}

	private static XStream getXStream() {
		XStream xs = new XStream(new DomDriver());
		xs.allowTypes(new Class[] { SupportInfo.class, AppServer.class });
		xs.alias("supports", SupportInfo.class);
		xs.alias("appServer", AppServer.class);
		// Implicit collections let appServer and version elements sit directly inside their
		// parents, with no wrapper element.
		xs.addImplicitCollection(SupportInfo.class, "appServers", AppServer.class);
		xs.addImplicitCollection(AppServer.class, "versions", "version", String.class);
		xs.useAttributeFor(AppServer.class, "type");
		return xs;
	}

	/**
	 * @param type server type, any letter case
	 */
	public boolean isSupportedServerType(String type) {
		return getAppServer(type) != null;
	}

	public boolean isSupportedServerVersion(String type, String version) {
		AppServer server = getAppServer(type);
		if (server == null || server.versions == null || version == null) {
			return false;
		}
		String v = version.trim();
		for (String supported : server.versions) {
			if (supported == null) {
				continue;
			}
			String s = supported.trim();
			// The dot keeps version parts whole. With 5.5 listed, 5.5.20 matches, but 5.50 does
			// not, since it neither equals 5.5 nor starts with "5.5.".
			if (v.equals(s) || v.startsWith(s + ".")) {
				return true;
			}
		}
		return false;
	}

	private AppServer getAppServer(String type) {
		if (type == null) {
			return null;
		}
		for (AppServer server : appServers) {
			// When a type is listed twice, the first entry wins; both sides are trimmed before
			// comparing.
			if (server.type != null && server.type.trim().equalsIgnoreCase(type.trim())) {
				return server;
			}
		}
		return null;
	}

	/**
	 * XStream fills the fields by reflection: type from the attribute, versions from the version
	 * elements.
	 */
	private static class AppServer implements Serializable {

		private static final long serialVersionUID = 1L;

		private String type;

		private List<String> versions = new ArrayList<String>();
	}
}
