/*
 * Drives the ApplicationMBean through a real JMX connection on loopback against an embedded server
 * home in a temporary folder. Each setUp picks a free port and writes the embedded config. It
 * starts the JMX, domain and hot-update services through Services and only then fetches the MBean
 * proxy for application "app". Tests write files into the home and read them back through the
 * MBean: contributions, licences, domain updates, the hot-update queue and an offline-deployed
 * war. tearDown stops the services, empties the hot-update queue and clears the cache and domain,
 * so no state carries over to the next test.
 */
package com.peldelia.system.impl.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.internal.system.deploy.ApplicationHelper;
import com.allavan.internal.system.deploy.ContributionModel;
import com.allavan.internal.system.deploy.mbean.ApplicationMBean;
import com.allavan.internal.system.domain.DomainModel;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.system.ConstantsUtil;
import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.license.LicenseModel;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedContributionDeployerHelper;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.embedded.EmbeddedOfflineDeployerMain;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.hot.HotUpdateQueue;
import com.peldelia.system.impl.domain.InternalDomainManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ApplicationManagementMBean through the JMX connector on loopback, with JMXService,
 * DomainService and HotUpdateService started as SystemService starts them after the licence.
 */
public class ApplicationMBeanOverJmxTest {

	/** Starts and stops the three services in SystemService's order, with ServerContext as data. */
	private static class Services extends LifecycleSupport {
		/**
		 * The services are singletons, so every test starts and stops the same instances, and
		 * tearDown's stop is what lets the next setUp start them again.
		 */
		Services() {
			addLifecycleListener(JMXService.getInstance());
			addLifecycleListener(DomainService.getInstance());
			addLifecycleListener(HotUpdateService.getInstance());
		}

		public void start() throws LifecycleException {
			fireLifecycleEvent("start", ServerContext.getInstance());
		}

		public void stop() throws LifecycleException {
			fireLifecycleEvent("stop", ServerContext.getInstance());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	private Services services;

	private ApplicationMBean mbean;

	@Before
	public void setUp() throws Throwable {
		home = tmp.newFolder("home");
		// Binding port 0 makes the system pick a free loopback port, which is read and released at
		// once so the admin connector can bind it.
		ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		EmbeddedConfig config = new EmbeddedConfig();
		config.setServerHome(home.getAbsolutePath());
		config.setServerWorkingDir(tmp.newFolder("work").getAbsolutePath());
		config.setIp("127.0.0.1");
		config.setAdminPort(port);
		config.setStartUpMode(1);
		config.setAppName("app");
		// Both the embedded cache and ServerContext are cleared before initOnlyOnce, so this
		// test's config is the one installed.
		EmbeddedSystemCache.clear();
		ServerContext.clear();
		EmbeddedSystemCache.initOnlyOnce(true, config);
		services = new Services();
		services.start();
		// The proxy is fetched only after services.start, because it connects to the JMX service
		// listening on the admin port.
		mbean = ApplicationHelper.getApplicationMBean("127.0.0.1", port, "app");
	}

	@After
	public void tearDown() throws Exception {
		services.stop();
		// getEventFromQueue is called until it returns null, which leaves the queue empty for the
		// next test's queue check.
		while (HotUpdateQueue.getEventFromQueue() != null) {
			// drop what a test queued
		}
		EmbeddedSystemCache.clear();
		DomainManager.clearDomain();
	}

	private void write(String path, String text) throws Exception {
		File f = new File(home, path);
		// Parent directories are created first, so nested paths such as work/system/base/META-INF
		// can be written in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void listsAndFindsContributionsInTheWorkingDirs() throws Exception {
		// Placement decides the kind: base sits under work/system and shop under work/user. A
		// class file under com/x/model makes listPackages report that package for the "class"
		// extension.
		write("work/system/base/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: base\nBundle-Version: 1.0\n\n");
		write("work/system/base/com/x/model/A.class", "");
		write("work/user/shop/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: shop\n\n");

		assertEquals("base", mbean.listSystemContributions()[0].getName());
		assertEquals("shop", mbean.listUserContributions()[0].getName());
		ContributionModel found = mbean.findContribution("base");
		assertEquals("1.0", found.getCurrentVersion());
		assertTrue(found.isSystem());
		assertArrayEquals(new String[] { "com.x.model" }, mbean.listPackages("base", "class"));
		assertArrayEquals(new String[] { "A.class" }, mbean.listFileNamesInPackage("base", "com.x.model", "class"));
		// names that climb out of the working dirs find nothing
		assertNull(mbean.findContribution("../user/shop"));
		assertEquals(0, mbean.listPackages("../../work", "MF").length);
	}

	@Test
	public void listsAndViewsLicenceFiles() throws Exception {
		// Written by the test, shaped like a license but carrying no signature.
		String name = ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME");
		String text = "<licenses><license-group productFamily=\"any\" release=\"1.0\"><license edition=\"e1\"/></license-group></licenses>";
		write(name, text);

		LicenseModel[] licenses = mbean.listLicenses();
		assertEquals(1, licenses.length);
		assertEquals("e1", licenses[0].getEdition());
		assertTrue(licenses[0].isInUse());
		// viewLicense must return the file's text unchanged, compared here character for
		// character.
		assertEquals(text, mbean.viewLicense(name));
		try {
			mbean.viewLicense("../" + name);
			fail("viewed a file outside the licence dir");
		} catch (RuntimeException expected) {
			// CommonException: invalid license file name
		}
	}

	@Test
	public void updatesTheDomainAndServerState() throws Exception {
		DomainModel domain = mbean.getDomain();
		assertEquals(ServerContext.getInstance().getAdminPort(), domain.getAdminServerPort());
		ServerModel managed = new ServerModel("m1");
		managed.setIp("127.0.0.1");
		// the admin names this server's own entry
		managed.setAdminPort(ServerContext.getInstance().getAdminPort());
		domain.addServer(managed);
		// Stamping makes this domain newer than the stored one. The unstamped DomainModel passed
		// later counts as older and is not applied.
		domain.updateTimestamp();
		mbean.updateDomain(domain);
		// The update must be persisted to domain/domain.xml under the home, not only kept in
		// memory.
		assertTrue(new String(Files.readAllBytes(new File(home, "domain/domain.xml").toPath()), StandardCharsets.UTF_8)
				.contains("name=\"m1\""));
		assertEquals("m1", ServerContext.getInstance().getServerName());
		assertEquals("m1", InternalDomainManager.getCurrentServer().getName());

		// A fixed time one second after the epoch, so the startup time read back can be compared
		// exactly.
		Date time = new Date(1000);
		mbean.setServerActive("m1", true, time);
		assertTrue(mbean.getDomain().getServer("m1").isActive());
		assertEquals(time, mbean.getDomain().getServer("m1").getStartupTime());

		// an older domain does not replace the current one
		DomainModel older = new DomainModel();
		mbean.updateDomain(older);
		// Still the single server m1 added above, showing the empty older domain changed nothing.
		assertEquals(1, mbean.getDomain().getServers().size());
	}

	@Test
	public void hotUpdateQueuesTheEventUntilTheSystemServiceRuns() throws Exception {
		HotUpdateEvent event = new HotUpdateEvent("app");
		event.setUpdatedFiles(Arrays.asList(new String[] { "/work/user/shop/a.xml" }));
		mbean.hotUpdate(event);
		// Without a licence the system service is not started, so the thread leaves the event queued.
		Thread.sleep(200);
		// The event read back carries the same application name and file list, so hotUpdate queued
		// it as it was sent.
		HotUpdateEvent queued = HotUpdateQueue.queryEventFromQueue();
		assertEquals("app", queued.getAppName());
		assertEquals(event.getUpdatedFiles(), queued.getUpdatedFiles());
		assertFalse(com.peldelia.ext.system.service.SystemService.getInstance().isStarted());
	}

	@Test
	public void seesWhatTheEmbeddedOfflineDeployerPutIntoItsWar() throws Exception {
		File war = tmp.newFolder("war");
		// Both source folders are resolved against the test's working directory and copied, so the
		// offline deployer changes only the copies.
		FileUtils.copyDirectory(new File("war"), war);
		FileUtils.copyDirectory(new File("server-home"), home);
		write("pkg/jar/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: cart\nBundle-Version: 2.0\n\n");
		// This builds a nested archive: cart.jar is zipped from pkg/jar into pkg/ecd, and then
		// cart.ecd is zipped from pkg/ecd.
		FileHelper.zip(home + "/pkg/ecd/cart.jar", home + "/pkg/jar");
		FileHelper.zip(home + "/cart.ecd", home + "/pkg/ecd");
		// Setting the private static instance to null through reflection drops any helper built
		// earlier, so the deployer builds a new one for this home.
		Field helper = EmbeddedContributionDeployerHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);

		EmbeddedOfflineDeployerMain.main(new String[] { "1", home + "/cart.ecd", war.getPath() });
		// The MBean must list cart as a system contribution, with version 2.0 taken from the
		// manifest written above.
		assertEquals("cart", mbean.listSystemContributions()[0].getName());
		assertEquals("2.0", mbean.findContribution("cart").getCurrentVersion());
	}
}
