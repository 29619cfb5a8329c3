/*
 * Integration tests that copy the shipped admin-home and managed-home into a per-test temporary
 * folder, rewrite their configs onto free loopback ports, and run each server as a separate JVM.
 * setUp must run first, because it picks the ports and edits the configs the servers read at
 * startup. start launches a child through process and blocks until that child prints its started
 * line; process records every child in processes so tearDown can stop it. Tests then reach the
 * servers through the RMI registry, the JMX connector bound as jmxDefault, or HTTP.
 */
package com.peldelia.system.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.system.ServerContext;
import com.allavan.system.exception.CommonException;
import com.allavan.system.server.mbean.ServerDeployerMBean;
import com.allavan.system.server.mbean.ServerMBean;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.helper.JMXHelper;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The services of the shipped admin-home and managed-home, each server started by
 * StandaloneServerMain in its own JVM on free loopback ports.
 */
public class StandaloneServerTest {

	/** A managed server behind the licence: the management mode is set here, as DomainManager.restoreToAdmin does. */
	public static class ManagedMain {
		public static void main(String[] args) throws Exception {
			// The home is passed as an absolute path and management mode is switched on before
			// delegating, so both are in place when the standalone server starts in this JVM.
			System.setProperty("EOS_HOME", new File(args[0]).getAbsolutePath());
			ServerContext.getInstance().setManagementMode(true);
			StandaloneServerMain.main(args);
		}
	}

	/**
	 * TemporaryFolder gives each test a fresh folder, so config edits and deployments never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File adminHome;

	private File managedHome;

	private int adminPort;

	private int managedPort;

	/**
	 * Filled by process and emptied of live servers only by tearDown, which destroys each entry.
	 */
	private final List<Process> processes = new ArrayList<Process>();

	@Before
	public void setUp() throws IOException {
		adminHome = tmp.newFolder("admin");
		managedHome = tmp.newFolder("managed");
		FileUtils.copyDirectory(new File("admin-home"), adminHome);
		FileUtils.copyDirectory(new File("managed-home"), managedHome);
		adminPort = freePort();
		managedPort = freePort();
		// Each replace asserts that its literal is present, so a change to the shipped configs
		// fails setup instead of silently keeping the old ports.
		replace(new File(adminHome, "config/config.xml"), "<adminPort>6200<", "<adminPort>" + adminPort + "<");
		replace(new File(adminHome, "domain/domain.xml"), "adminPort=\"6210\"", "adminPort=\"" + managedPort + "\"");
		// A shorter heartbeat interval lets heartbeatReachesAdmin see managed1 turn active within
		// its 15 second wait.
		replace(new File(adminHome, "domain/domain.xml"), "heartBeatInterval=\"10\"", "heartBeatInterval=\"1\"");
		replace(new File(managedHome, "config/config.xml"), "<adminPort>6210<", "<adminPort>" + managedPort + "<");
		replace(new File(managedHome, "config/config.xml"), "<adminServerPort>6200<", "<adminServerPort>" + adminPort + "<");
	}

	@After
	public void tearDown() throws InterruptedException {
		for (Process p : processes) {
			p.destroy();
			// Waits at most 10 seconds per process and ignores whether it exited, so teardown
			// cannot hang.
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void rmiServicesAnswer() throws Exception {
		start(StandaloneServerMain.class, adminHome);
		List<String> names = Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", adminPort).list());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("jmxDefault", "DeployService", "DomainService")));
		ServerModel managed = new ServerModel("managed1");
		managed.setType("tomcat");
		managed.setIp("127.0.0.1");
		// managed1 comes from the shipped domain.xml, and the domain service finds it there
		// through the model's name.
		assertEquals("managed1", RemoteServiceFactory.getDomainService("127.0.0.1", adminPort).getDomain(managed).getServer("managed1").getName());
	}

	@Test
	public void mbeansRegisteredAndAnswer() throws Exception {
		int httpPort = freePort();
		// Inserts the adaptor port as the first child of attributes; this must happen before start
		// because the server reads the config only at startup.
		replace(new File(adminHome, "config/config.xml"), "<attributes>", "<attributes><property name=\"HttpAdaptorPort\" value=\"" + httpPort + "\"/>");
		start(StandaloneServerMain.class, adminHome);
		assertEquals(200, ((HttpURLConnection) URI.create("http://127.0.0.1:" + httpPort + "/").toURL().openConnection()).getResponseCode());
		try (JMXConnector c = connect()) {
			MBeanServerConnection conn = c.getMBeanServerConnection();
			assertTrue(conn.isRegistered(JMXHelper.newDefaultDomainObjName()));
			assertTrue(conn.isRegistered(new ObjectName("eos:type=management,name=DBInitBean")));
			ServerMBean server = JMX.newMBeanProxy(conn, JMXHelper.newServerObjName("localserver"), ServerMBean.class);
			assertEquals("demo", server.findApplication("demo").getName());
			ServerDeployerMBean deployer = JMX.newMBeanProxy(conn, JMXHelper.newServerDeployerObjName(), ServerDeployerMBean.class);
			assertEquals("tomcat", deployer.getType());
		}
	}

	@Test
	public void heartbeatReachesAdmin() throws Exception {
		start(StandaloneServerMain.class, adminHome);
		try (JMXConnector c = connect()) {
			ServerMBean managed = JMX.newMBeanProxy(c.getMBeanServerConnection(), JMXHelper.newServerObjName("managed1"), ServerMBean.class);
			// managed1 is inactive here because its server has not been launched yet.
			assertTrue(!managed.isActive());
			start(ManagedMain.class, managedHome);
			// Polls every 200 ms for up to 15 s, which is at most 75 checks, before the final
			// assertion.
			long end = System.currentTimeMillis() + 15000;
			while (!managed.isActive() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(managed.isActive());
		}
	}

	@Test
	public void managedServerRefusedWithoutManagementMode() throws Exception {
		// Uses process rather than start because this server is expected to exit without printing
		// a started line.
		Process p = process(StandaloneServerMain.class, managedHome);
		// readAllBytes returns only when the child closes its output, so by then the exit code is
		// available to waitFor.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertNotEquals(0, p.waitFor());
		assertTrue(out, out.contains("Can not startup with managed server mode with a standalone eos server license."));
	}

	@Test
	public void domainChangeRefusedWithoutManagementMode() {
		// Clears the context in this test JVM so management mode is not set when DomainManager
		// runs in-process.
		ServerContext.clear();
		try {
			DomainManager.addServer(new ServerModel("managed2"));
			fail();
		} catch (CommonException e) {
			assertEquals("Can not do any domain management operations with a standalone mode license.", e.getMessage());
		}
	}

	@Test
	public void demoImportsItsExport() throws Exception {
		start(StandaloneServerMain.class, adminHome);
		try (JMXConnector c = connect()) {
			ServerMBean server = JMX.newMBeanProxy(c.getMBeanServerConnection(), JMXHelper.newServerObjName("localserver"), ServerMBean.class);
			String zip = server.exportApplication("demo", null);
			// An empty message string means the delete reported no problems; import then restores
			// demo from its own export.
			assertEquals("", server.deleteApplication("demo").getAllMessages());
			assertEquals("", server.importApplication(zip).getAllMessages());
		}
	}

	@Test
	public void serverDeployerRefusesADeployedApplication() throws Exception {
		start(StandaloneServerMain.class, adminHome);
		try (JMXConnector c = connect()) {
			MBeanServerConnection conn = c.getMBeanServerConnection();
			String zip = JMX.newMBeanProxy(conn, JMXHelper.newServerObjName("localserver"), ServerMBean.class).exportApplication("demo", null);
			ServerDeployerMBean deployer = JMX.newMBeanProxy(conn, JMXHelper.newServerDeployerObjName(), ServerDeployerMBean.class);
			assertFalse(deployer.deployApplication("demo", zip).isOK());
			// demo is still the only user application, so the refused deploy added nothing.
			assertEquals(1, deployer.listUserApplications().length);
		}
	}

	@Test
	public void managedServerSynchronisesDemosWebIntoItsTomcat() throws Exception {
		File repo = new File(adminHome, "domain/servers/managed1/applications/demo/repositories");
		FileUtils.write(new File(repo, "eos-web/hello.html"), "hello", StandardCharsets.UTF_8);
		// The deploy operations list an eos-web operation for managed1, which makes the managed
		// server copy the file into its Tomcat.
		replace(new File(repo, "deploy_opr.xml"), "<deploy-opr/>", "<deploy-opr><managed1><op path=\"eos-web\"/></managed1></deploy-opr>");
		start(StandaloneServerMain.class, adminHome);
		start(ManagedMain.class, managedHome);
		// Checked right after start returns, so the copy must already be done when the managed
		// server prints its started line.
		assertTrue(new File(managedHome, "tomcat/webapps/demo/hello.html").isFile());
	}

	@Test
	public void managedServerSynchronisesDemoThroughItsOwnServerDeployer() throws Exception {
		FileUtils.write(new File(adminHome, "domain/servers/localserver/applications/demo/repositories/eos-web/hello.html"), "hello", StandardCharsets.UTF_8);
		start(StandaloneServerMain.class, adminHome);
		start(ManagedMain.class, managedHome);
		String zip;
		try (JMXConnector c = connect()) {
			zip = JMX.newMBeanProxy(c.getMBeanServerConnection(), JMXHelper.newServerObjName("localserver"), ServerMBean.class).exportApplication("demo", null);
		}
		try (JMXConnector c = connect(managedPort)) {
			ServerDeployerMBean deployer = JMX.newMBeanProxy(c.getMBeanServerConnection(), JMXHelper.newServerDeployerObjName(), ServerDeployerMBean.class);
			assertEquals("", deployer.syncApplication("demo", Files.readAllBytes(new File(zip).toPath())).getAllMessages());
			assertEquals("hello", FileUtils.readFileToString(new File(managedHome, "tomcat/webapps/demo/hello.html"), StandardCharsets.UTF_8));
			assertEquals(1, deployer.findApplication("demo").getDeployStatus());
			// The path overload with a missing zip must fail rather than report success.
			assertFalse(deployer.syncApplication("demo", "/no/such.zip").isOK());
		}
	}

	/** Starts a server and waits for its "started" line. */
	private void start(Class<?> main, File home) throws Exception {
		Process p = process(main, home);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder out = new StringBuilder();
		// stderr is merged into this stream, so startup errors appear in the output collected for
		// the failure message.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			out.append(line).append('\n');
			if (line.startsWith("Server ") && line.contains(" started on ")) {
				// After the started line, a thread keeps reading the child's output so the child
				// never blocks on a full pipe.
				new Thread(() -> {
					try {
						while (in.readLine() != null) {
							// drain
						}
					} catch (IOException ignore) {
					}
				}).start();
				return;
			}
		}
		// Reached only when the child closes its output without printing the started line, usually
		// because it exited.
		fail("not started:\n" + out);
	}

	private Process process(Class<?> main, File home) throws IOException {
		// Runs the same java binary and class path as the tests, so test classes such as
		// ManagedMain can be launched as mains.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName(), home.getAbsolutePath())
				.redirectErrorStream(true).start();
		processes.add(p);
		return p;
	}

	private JMXConnector connect() throws IOException {
		return connect(adminPort);
	}

	private static JMXConnector connect(int port) throws IOException {
		// Looks up the connector bound as jmxDefault in the RMI registry on that port, the name
		// checked in rmiServicesAnswer.
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/jmxDefault"));
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; the socket closes on return so the server can
		// bind it.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private static void replace(File file, String from, String to) throws IOException {
		String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(file + " has " + from, s.contains(from));
		// String.replace changes every occurrence of the literal, not only the first.
		Files.write(file.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
