/*
 * Checks how ServerContext builds its singleton from one of two sources. One is an EmbeddedConfig
 * registered through EmbeddedSystemCache; the other, when none is registered, is a config.xml
 * under the home named by the EOS_HOME system property. In both cases a version file under the
 * home supplies product info. ServerContext, ServerConfig and EmbeddedSystemCache keep static
 * state, so every test clears all three and removes the properties it set, and each getInstance
 * call rebuilds from what the test has just written.
 */
package com.allavan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.util.ServerInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.allavan.internal.system.IServerTypeAware;
import com.allavan.internal.system.ServerTypeAwareManager;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

public class ServerContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws IOException {
		home = tmp.newFolder("home");
		// Clearing before each test as well as after keeps a context cached by another test class
		// from answering here.
		resetCaches();
	}

	@After
	public void tearDown() {
		System.clearProperty("EOS_HOME");
		System.clearProperty("HttpAdaptorPort");
		resetCaches();
	}

	private static void resetCaches() {
		EmbeddedSystemCache.clear();
		ServerConfig.clear();
		ServerContext.clear();
	}

	private void write(String path, String text) throws IOException {
		File f = new File(home, path);
		// Creates any parent directories such as config, so nested paths can be written into the
		// fresh home.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void embeddedModeReadsTheEmbeddedConfigAndVersionFile() throws IOException {
		write("version", "productFamily=Test Family\nversion=7.1\nbuildDate=2024-02-03 04:05\nembedded=true\n");
		EmbeddedConfig config = new EmbeddedConfig();
		config.setServerHome(home.getAbsolutePath());
		config.setIp("127.0.0.9");
		config.setAdminPort(6301);
		config.setStartUpMode(1);
		config.setExternalConfigDir(tmp.getRoot().getAbsolutePath());
		// Registering the config before the first getInstance is what sends ServerContext down the
		// embedded branch.
		EmbeddedSystemCache.initOnlyOnce(true, config);

		ServerContext context = ServerContext.getInstance();
		assertTrue(context.isEmbedded());
		assertEquals(home.getAbsolutePath(), context.getServerHome());
		assertEquals("127.0.0.9", context.getLocalIP());
		assertEquals(6301, context.getAdminPort());
		assertEquals(1, context.getStartupMode());
		// No server name is set on the config, and the embedded context reports localserver.
		assertEquals("localserver", context.getServerName());
		assertEquals(tmp.getRoot().getAbsolutePath(), context.getExternalConfigDir());
		assertEquals("Test Family", context.getProductInfo().getProductFamily());
		assertEquals("7.1", context.getEosVersion());
		assertTrue(context.getProductInfo().getBuildDate() != null);

		// no licence is loaded: the modes stay off until set
		assertFalse(context.isManagementMode());
		assertFalse(context.isClusteredMode());
		// The flag lives in the cached instance: a second getInstance sees it, and clear drops the
		// instance, so the next one starts with the flag off again.
		context.setManagementMode(true);
		assertTrue(ServerContext.getInstance().isManagementMode());
		ServerContext.clear();
		assertFalse(ServerContext.getInstance().isManagementMode());
	}

	@Test
	public void standaloneModeReadsConfigXmlUnderEosHome() throws IOException {
		write("version", "productFamily=Test Family\nembedded=false\n");
		write("config/config.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eosserver-config>\n"
				+ "  <localIP>127.0.0.5</localIP>\n  <appServerType>Tomcat</appServerType>\n"
				+ "  <appServerVersion>5.5.20</appServerVersion>\n  <jndiPort>1099</jndiPort>\n"
				+ "  <adminPort>6201</adminPort>\n  <managedServerName>node1</managedServerName>\n"
				+ "  <adminServerIP>127.0.0.1</adminServerIP>\n  <adminServerPort>6200</adminServerPort>\n"
				+ "</eosserver-config>\n");
		System.setProperty("EOS_HOME", home.getAbsolutePath());
		System.setProperty("HttpAdaptorPort", "8082");

		ServerContext context = ServerContext.getInstance();
		assertFalse(context.isEmbedded());
		assertEquals(home.getAbsolutePath(), context.getServerHome());
		assertEquals("127.0.0.5", context.getLocalIP());
		// Tomcat in config.xml comes back lower-cased as the app server type.
		assertEquals("tomcat", context.getAppServerType());
		assertEquals("5.5.20", context.getAppServerVersion());
		assertEquals(1099, context.getJndiPort());
		assertEquals(6201, context.getAdminPort());
		assertEquals("node1", context.getServerName());
		// This config.xml yields startup mode 2, compared with 1 when no EOS_HOME is set in the
		// test below.
		assertEquals(2, context.getStartupMode());
		assertEquals(6200, context.getAdminServerPort());
		assertEquals("Test Family", context.getProductInfo().getProductFamily());
		assertNull(context.getExternalConfigDir());
		// getProperty reads the system property set above and converts it to the requested int
		// type. A name that is not set returns the given default of 0.
		assertEquals(Integer.valueOf(8082), context.getProperty("HttpAdaptorPort", int.class, 0));
		assertEquals(Integer.valueOf(0), context.getProperty("NoSuchPort", int.class, 0));
		assertFalse(context.isDebug());
	}

	@Test
	public void standaloneWithoutEosHomeHasNoServerHome() {
		ServerContext context = ServerContext.getInstance();
		assertFalse(context.isEmbedded());
		// With neither an embedded config nor EOS_HOME, getInstance still returns a context, just
		// one without a home.
		assertNull(context.getServerHome());
		assertEquals(1, context.getStartupMode());
	}

	@Test
	public void theAppServerIsTheFirstListedDetectorThatFindsItsClasses() {
		// the test classpath holds Tomcat's classes; TomcatAware comes first in META-INF/services
		IServerTypeAware aware = ServerTypeAwareManager.getCurrentServerTypeAware();
		assertEquals("tomcat", aware.getServerType());
		// The detector's version, prefixed with Apache Tomcat/, must equal the server info string
		// of the Tomcat classes on the test classpath.
		assertEquals(ServerInfo.getServerInfo(), "Apache Tomcat/" + aware.getCurrentVersion());
	}

	@Test
	public void damagedConfigXmlFailsGetInstance() throws IOException {
		// Truncated XML with a non-numeric port; getInstance must throw a RuntimeException whose
		// message names config.xml.
		write("config/config.xml", "<eosserver-config><adminPort>not a number");
		System.setProperty("EOS_HOME", home.getAbsolutePath());
		try {
			ServerContext.getInstance();
			fail("expected a RuntimeException for a damaged config.xml");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("config.xml"));
		}
	}
}
