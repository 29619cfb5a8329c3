/*
 * Starts one embedded server for the whole class on a free loopback port, built from copies of the
 * shipped server-home and war directories, and runs its JMX service. It also builds a sample
 * project holding one contribution and one exf config file. Each test runs an IFileDeployAction
 * through FileDeployerHelper, which needs the war's WEB-INF/.run file and has the deployer copy
 * files and queue a HotUpdateEvent. Server, war and queue are shared by all tests, so the queue is
 * drained before each test and no test may rely on which test ran first.
 */
package com.peldelia.ext.system.deploy.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allavan.system.ServerContext;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.hot.HotUpdateQueue;
import com.peldelia.system.impl.service.JMXService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IDE's deploy through FileDeployerHelper against the JMX connector of the running embedded
 * services on loopback: the files land in the server's working dir and war, and the event reaches
 * the server's hot update queue.
 */
public class FileDeployerHelperTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests: srv and war are the live server's copies, project is the sample project
	 * and con its contribution folder.
	 */
	private static File srv, war, project, con;

	@BeforeClass
	public static void startServer() throws Exception {
		srv = tmp.newFolder("srv");
		FileUtils.copyDirectory(new File("server-home"), srv);
		war = tmp.newFolder("war");
		FileUtils.copyDirectory(new File("war"), war);
		// Port 0 picks a free port, which is closed again so the embedded server can take it as
		// its admin port.
		ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();

		EmbeddedConfig config = new EmbeddedConfig();
		config.setServerHome(srv.getPath());
		config.setServerWorkingDir(tmp.newFolder("srvwork").getPath());
		config.setWarDir(war.getPath());
		config.setIp("127.0.0.1");
		config.setAdminPort(port);
		config.setAppName("studio");
		// Clearing both caches first lets initOnlyOnce register this config even if another test
		// class registered one before.
		EmbeddedSystemCache.clear();
		ServerContext.clear();
		EmbeddedSystemCache.initOnlyOnce(true, config);
		JMXService.getInstance().start();

		// The .run file gives the deploy helper this server's IP, admin port and home, the same
		// values the EmbeddedConfig got.
		Properties run = new Properties();
		run.setProperty("LocalIP", "127.0.0.1");
		run.setProperty("AdminPort", String.valueOf(port));
		run.setProperty("ServerHome", srv.getPath());
		OutputStream out = new FileOutputStream(new File(war, "WEB-INF/.run"));
		run.store(out, null);
		out.close();

		project = tmp.newFolder("project");
		con = new File(project, "com.example.orders");
		// The symbolic name matches the contribution name, and eos-webCtxPath matches the web
		// context path orders set in contribution().
		FileUtils.write(new File(con, "META-INF/MANIFEST.MF"),
				"Manifest-Version: 1.0\nBundle-SymbolicName: com.example.orders\neos-webCtxPath: orders\n", "UTF-8");
		// The class file's content is never inspected; the tests only check that it arrives under
		// WEB-INF/classes.
		FileUtils.writeByteArrayToFile(new File(con, "com/example/Orders.class"), new byte[] { (byte) 0xCA, (byte) 0xFE });
		FileUtils.write(new File(con, "webcontent/index.jsp"), "<html/>", "UTF-8");
		// exf/config holds the file that a project deploy copies into the server's config
		// directory.
		FileUtils.write(new File(project, "exf/config/orders.xml"), "<orders/>", "UTF-8");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		JMXService.getInstance().stop();
		EmbeddedSystemCache.clear();
		ServerContext.clear();
	}

	@Before
	public void emptyQueue() {
		// getEventFromQueue returns null once the queue is empty. An event left by an earlier test
		// would otherwise be read as this test's event.
		while (HotUpdateQueue.getEventFromQueue() != null) {
			// drop events of an earlier test
		}
	}

	private static ProjectDeployConfig projectConfig(File warDir) {
		ProjectDeployConfig cfg = new ProjectDeployConfig();
		cfg.setWarDir(warDir.getPath());
		cfg.setAppName("studio");
		cfg.setProjectDir(project);
		return cfg;
	}

	private static ContributionDeployConfig contribution() {
		ContributionDeployConfig cfg = new ContributionDeployConfig();
		cfg.setContributionName("com.example.orders");
		cfg.setContributionFolder(con);
		cfg.setWebCxtPath("orders");
		return cfg;
	}

	private static void deployProject() throws Exception {
		FileDeployerHelper.deploy(projectConfig(war), new IFileDeployAction() {
			public void execute(IFileDeployer deployer) throws Exception {
				deployer.deployProject(new ContributionDeployConfig[] { contribution() }, null);
				File exfDir = new File(project, "exf");
				// Passes every entry directly under exf, here only the config folder, so
				// orders.xml is reported under config, the key of the event's exf map.
				deployer.deployExfFiles(exfDir, exfDir.listFiles());
			}
		});
	}

	@Test
	public void projectDeployLandsInServerAndSendsEvent() throws Exception {
		// Removes what an earlier test deployed, so the existence checks below prove that this
		// deploy wrote the files.
		FileUtils.deleteDirectory(new File(srv, "work"));
		new File(srv, "config/orders.xml").delete();
		deployProject();

		// Expected layout: the contribution sits under work/user with its web content moved to
		// _web. The web content is also copied to war/orders, named after the web context path,
		// and the classes go to the war's WEB-INF/classes.
		File workDir = new File(srv, "work/user/com.example.orders");
		assertTrue(new File(workDir, "META-INF/MANIFEST.MF").exists());
		assertTrue(new File(workDir, "_web/index.jsp").exists());
		assertTrue(new File(war, "orders/index.jsp").exists());
		assertTrue(new File(war, "WEB-INF/classes/com/example/Orders.class").exists());
		assertTrue(new File(srv, "config/orders.xml").exists());

		HotUpdateEvent event = HotUpdateQueue.getEventFromQueue();
		assertEquals(war.getPath(), event.getWarDir());
		assertEquals(Arrays.asList(workDir.getAbsolutePath()), event.getNewContributions());
		assertEquals(Collections.singletonMap("config", Arrays.asList(new File(srv, "config/orders.xml").getAbsolutePath())),
				event.getNewExfFiles());
		// One deploy action yields exactly one event.
		assertNull(HotUpdateQueue.getEventFromQueue());
	}

	@Test
	public void removalTakesFilesOutAndSendsEvent() throws Exception {
		deployProject();
		// Discards the deploy's own event so that the next event read is the one from the removal.
		HotUpdateQueue.getEventFromQueue();

		FileDeployerHelper.deploy(projectConfig(war), new IFileDeployAction() {
			public void execute(IFileDeployer deployer) throws Exception {
				deployer.removeContribution(contribution(), null);
			}
		});

		File workDir = new File(srv, "work/user/com.example.orders");
		assertFalse(workDir.exists());
		assertFalse(new File(war, "orders/index.jsp").exists());
		assertFalse(new File(war, "WEB-INF/classes/com/example/Orders.class").exists());
		assertEquals(Arrays.asList(workDir.getAbsolutePath()), HotUpdateQueue.getEventFromQueue().getRemovedContributions());
	}

	@Test(expected = IOException.class)
	public void failingActionReachesTheCaller() throws Exception {
		FileDeployerHelper.deploy(projectConfig(war), new IFileDeployAction() {
			public void execute(IFileDeployer deployer) throws Exception {
				// An exception thrown inside the action comes out of deploy with its type
				// unchanged.
				throw new IOException("copy failed");
			}
		});
	}

	@Test(expected = IllegalArgumentException.class)
	public void warDirWithoutRunFileIsRejected() throws Exception {
		// This fresh copy of the shipped war has no .run file, which makes deploy throw
		// IllegalArgumentException.
		File otherWar = tmp.newFolder("war-without-run");
		FileUtils.copyDirectory(new File("war"), otherWar);
		FileDeployerHelper.deploy(projectConfig(otherWar), new IFileDeployAction() {
			public void execute(IFileDeployer deployer) throws Exception {
				deployer.deployProject(new ContributionDeployConfig[] { contribution() }, null);
			}
		});
	}
}
