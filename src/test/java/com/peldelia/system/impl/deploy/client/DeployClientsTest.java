/*
 * Builds a server home in a temporary folder with setUpHome, creates and exports an application
 * through ApplicationManager, then drives ApplicationDeployerHelper through deploy, stop, start,
 * reload and undeploy for each app server type and checks the files, HTTP answers, MBean call logs
 * and DeployInfoManager records that result. Each test calls setUpHome first, because it sets
 * EOS_HOME and resets the static configuration, and then starts a host where the type needs one.
 * tearDown stops that host and clears EOS_HOME and every static cache so the next test starts from
 * nothing.
 */
package com.peldelia.system.impl.deploy.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.exception.ApplicationDeployException;
import com.allavan.system.exception.ApplicationStartException;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.config.OptionsConfig;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.deploy.ApplicationDeployerHelper;
import com.peldelia.system.impl.deploy.ApplicationManager;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.client.host.JBossHost;
import com.peldelia.system.impl.deploy.client.host.TomcatHost;
import com.peldelia.system.impl.deploy.client.host.WebLogicHost;

/**
 * Applications built from the shipped server home's base/ templates, deployed, started, stopped,
 * reloaded and undeployed through ApplicationDeployerHelper on each app server: Tomcat embedded in
 * this JVM, JBoss, WebSphere and WebLogic on their stand-ins.
 */
public class DeployClientsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	/**
	 * The LifecycleSupport a test has started, or null; tearDown stops it only when it is set.
	 */
	private LifecycleSupport host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.stop();
		}
		System.clearProperty("EOS_HOME");
		DeployInfoManager.clearCache();
		OptionsConfig.clear();
		EmbeddedSystemCache.clear();
		ServerConfig.clear();
		ServerContext.clear();
	}

	/** A server home with the shipped admin server home's base/, whose config.xml names the app server. */
	private void setUpHome(String type, String version, String password, String... attributes) throws Exception {
		home = tmp.newFolder("home");
		FileUtils.copyDirectory(new File("admin-home/base"), new File(home, "base"));
		StringBuilder props = new StringBuilder();
		// attributes are read as name, value pairs, so the array must have even length;
		// "catalina.home" followed by a path becomes one property element.
		for (int i = 0; i < attributes.length; i += 2) {
			props.append("<property name=\"" + attributes[i] + "\" value=\"" + attributes[i + 1] + "\"/>");
		}
		write("config/config.xml", "<eosserver-config><localIP>127.0.0.1</localIP><appServerType>" + type
				+ "</appServerType><appServerVersion>" + version + "</appServerVersion><jndiPort>0</jndiPort>"
				+ "<adminPort>0</adminPort><username>admin</username><attributes>" + props
				+ "</attributes><listeners/></eosserver-config>");
		write("domain/domain.xml", "<eos-domain name=\"EOSDomain\" heartBeatInterval=\"10\" heartBeatTimes=\"3\""
				+ " synchronizingInterval=\"60\" timestamp=\"0\"><servers/><groups/></eos-domain>");
		String noApps = "<server name=\"localserver\"><applications/></server>";
		// The same empty application list is written both under config and under the localserver
		// folder in domain.
		write("config/deploy.xml", noApps);
		write("domain/servers/localserver/deploy.xml", noApps);
		System.setProperty("EOS_HOME", home.getAbsolutePath());
		// The password is set and saved into the config.xml just written, then ServerConfig,
		// ServerContext, DeployInfoManager and OptionsConfig are cleared so that no state cached
		// before the save stays in use when DomainManager.init reads the home.
		ServerConfig config = ServerConfig.getInstance();
		config.setPassword(password);
		config.save();
		ServerConfig.clear();
		ServerContext.clear();
		DeployInfoManager.clearCache();
		OptionsConfig.clear();
		DomainManager.init(true);
	}

	private void write(String path, String text) throws IOException {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Creates the application in the repository and exports it, as the admin server does before a deploy. */
	private String createAndExport(String appName) throws IOException {
		// localserver is the server named in both deploy.xml files that setUpHome writes.
		ServerModel server = DomainManager.getServer("localserver");
		ApplicationManager.createApplication(server, appName, false, null);
		// Export goes into a fresh temporary folder, and the returned path is what the tests later
		// pass as the archive to deployApp and importApplication.
		return ApplicationManager.exportApplication(server, appName, tmp.newFolder().getAbsolutePath());
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, and try-with-resources closes the socket so the
		// server under test can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static int get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			// getResponseCode returns error statuses such as 404 instead of throwing, and the
			// stopped-application check relies on that.
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	private static String read(String url) throws IOException {
		// openStream throws on an error status, so read is used only where the page must be
		// served.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void tomcatServesTheApplicationAndStartsStopsReloadsIt() throws Exception {
		File tomcat = tmp.newFolder("tomcat");
		int port = freePort();
		// server.xml gets three separate free ports: the shutdown port, the HTTP connector that
		// the test requests pages from, and an AJP connector.
		FileUtils.write(new File(tomcat, "conf/server.xml"), "<Server port=\"" + freePort() + "\" shutdown=\"SHUTDOWN\"><Service name=\"Catalina\">"
				+ "<Connector port=\"" + port + "\" protocol=\"HTTP/1.1\" maxHttpHeaderSize=\"8192\"/>"
				+ "<Connector port=\"" + freePort() + "\" protocol=\"AJP/1.3\"/></Service></Server>", StandardCharsets.UTF_8);
		setUpHome("tomcat", "9.0", null, "catalina.home", tomcat.getAbsolutePath());
		host = new TomcatHost();
		host.start();
		String zip = createAndExport("app1");

		ApplicationDeployerHelper.deployApp("app1", zip);
		String page = "http://127.0.0.1:" + port + "/app1/index.html";
		assertTrue(read(page).contains("Application home page"));
		assertTrue(DeployInfoManager.findRuntimeServerApplication("app1").isStarted());
		assertEquals(1, DeployInfoManager.findRuntimeServerApplication("app1").getDeployStatus());

		ApplicationDeployerHelper.stopApp("app1");
		assertFalse(DeployInfoManager.findRuntimeServerApplication("app1").isStarted());
		// After stop the page must not answer 200; the exact status is left open.
		assertFalse(get(page) == 200);
		ApplicationDeployerHelper.startApp("app1");
		assertEquals(200, get(page));
		ApplicationDeployerHelper.reloadApp("app1");
		assertEquals(200, get(page));

		ApplicationDeployerHelper.undeployApp("app1");
		// Undeploy removes both the exploded application under webapps and the runtime record.
		assertFalse(new File(tomcat, "webapps/app1").exists());
		assertNull(DeployInfoManager.findRuntimeServerApplication("app1"));
		try {
			// app2 was never deployed, so starting it must raise ApplicationStartException.
			ApplicationDeployerHelper.startApp("app2");
			fail("an application that is not deployed started");
		} catch (ApplicationStartException e) {
			// expected
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> calls(String name) throws Exception {
		// Takes the first MBeanServer in this JVM and the first name that matches the pattern, and
		// reads its Calls attribute as the ordered list of operations invoked on that MBean; if
		// nothing matches, next throws NoSuchElementException.
		MBeanServer mbs = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
		ObjectName oname = mbs.queryNames(new ObjectName(name), null).iterator().next();
		return (List<String>) mbs.getAttribute(oname, "Calls");
	}

	@Test
	public void jbossDeploysThroughItsScannerAndUndeploysThroughTheMainDeployer() throws Exception {
		File jboss = tmp.newFolder("jboss");
		FileUtils.copyDirectory(new File("stubs/jboss-home"), jboss);
		setUpHome("jboss", "4.0", null, "jboss.home.dir", jboss.getAbsolutePath());
		host = new JBossHost();
		host.start();
		String zip = createAndExport("app1");

		ApplicationDeployerHelper.deployApp("app1", zip);
		File ear = new File(jboss, "server/default/deploy/app1.ear");
		assertTrue(new File(ear, "app1.war/index.html").exists());
		assertTrue(new File(ear, "eos-access-ejb.jar").exists());
		// The ear holds the war, an EJB jar and an application.xml whose context root is the
		// application name.
		assertTrue(FileUtils.readFileToString(new File(ear, "META-INF/application.xml"), StandardCharsets.UTF_8).contains("<context-root>app1</context-root>"));
		String queues = FileUtils.readFileToString(new File(jboss, "server/default/deploy/jms/jbossmq-destinations-service.xml"), StandardCharsets.UTF_8);
		// Deploy adds an invoke and a result queue named under app1/ to the destinations file, and
		// undeploy must remove every app1/ entry again.
		assertTrue(queues.contains("name=app1/EOS_INVOKE_QUEUE") && queues.contains("name=app1/EOS_RESULT_QUEUE"));
		// During deploy the deployment scanner MBean records exactly a stop followed by a start.
		assertEquals(Arrays.asList("stop", "start"), calls("jboss.deployment:type=DeploymentScanner,flavor=URL"));
		assertTrue(DeployInfoManager.findRuntimeServerApplication("app1").isStarted());

		ApplicationDeployerHelper.stopApp("app1");
		ApplicationDeployerHelper.reloadApp("app1");
		// Stop and reload reach the web module MBean of /app1 as stop, then reload.
		assertEquals(Arrays.asList("stop", "reload"), calls("jboss.web:j2eeType=WebModule,name=//localhost/app1,*"));

		ApplicationDeployerHelper.undeployApp("app1");
		// Undeploy leaves the ear in place with a __deleted.eos marker, and only
		// cleanCorpseAppDirs then removes the marked folder.
		assertTrue(new File(ear, "__deleted.eos").exists());
		new JBossClient().cleanCorpseAppDirs();
		assertFalse(ear.exists());
		// Only the number of MainDeployer calls is checked, not which operations they were.
		assertEquals(4, calls("jboss.system:service=MainDeployer").size());
		assertFalse(FileUtils.readFileToString(new File(jboss, "server/default/deploy/jms/jbossmq-destinations-service.xml"), StandardCharsets.UTF_8).contains("app1/"));
		assertNull(DeployInfoManager.findRuntimeServerApplication("app1"));
	}

	private File wasProfile() throws Exception {
		File profile = tmp.newFolder("was");
		FileUtils.copyDirectory(new File("stubs/was-profile"), profile);
		// Both scripts under bin are made executable after the copy so they can be launched as
		// programs.
		new File(profile, "bin/wsadmin.sh").setExecutable(true);
		new File(profile, "bin/ejbdeploy.sh").setExecutable(true);
		return profile;
	}

	@Test
	public void websphereInstallsStartsAndUninstallsThroughWsadmin() throws Exception {
		File profile = wasProfile();
		// The profile serves as both WAS_HOME and WAS_PROFILE_HOME, with cell cell1, node node1
		// and server server1; the password admin is the one the profile accepts, as the
		// wrong-password test below shows.
		setUpHome("websphere", "6.1", "admin", "WAS_HOME", profile.getAbsolutePath(), "WAS_PROFILE_HOME", profile.getAbsolutePath(),
				"WAS_CELL", "cell1", "WAS_NODE", "node1", "appServerName", "server1");
		String zip = createAndExport("app1");

		ApplicationDeployerHelper.deployApp("app1", zip);
		assertTrue(new File(profile, "installedApps/cell1/app1.ear/app1.war/index.html").exists());
		File repo = new File(profile, "config/cells/cell1/applications/app1.ear");
		assertTrue(new File(repo, "app1.ear").exists());
		// config/queues holds one line per queue: two after deploy and none after undeploy.
		assertEquals(2, Files.readAllLines(new File(profile, "config/queues").toPath()).size());

		ApplicationDeployerHelper.startApp("app1");
		// Start and stop write started and stopped into the state file in the application's folder
		// under config/cells.
		assertEquals("started", FileUtils.readFileToString(new File(repo, "state"), StandardCharsets.UTF_8).trim());
		ApplicationDeployerHelper.stopApp("app1");
		assertEquals("stopped", FileUtils.readFileToString(new File(repo, "state"), StandardCharsets.UTF_8).trim());

		ApplicationDeployerHelper.undeployApp("app1");
		assertFalse(repo.exists());
		assertFalse(new File(profile, "installedApps/cell1/app1.ear").exists());
		assertEquals(0, Files.readAllLines(new File(profile, "config/queues").toPath()).size());
	}

	@Test
	public void websphereRefusesAWrongConsolePassword() throws Exception {
		File profile = wasProfile();
		setUpHome("websphere", "6.1", "wrong", "WAS_HOME", profile.getAbsolutePath(), "WAS_PROFILE_HOME", profile.getAbsolutePath(),
				"WAS_CELL", "cell1", "WAS_NODE", "node1", "appServerName", "server1");
		// The wrong password is refused both by the direct validation call and by deployApp, whose
		// ApplicationDeployException has a cause with an "Access is denied" message, and nothing
		// gets installed.
		assertFalse(new WebsphereClient().validateAppServerConsoleUserPassword("admin", "wrong"));
		String zip = createAndExport("app1");
		try {
			ApplicationDeployerHelper.deployApp("app1", zip);
			fail("deployed with a wrong console password");
		} catch (ApplicationDeployException e) {
			assertTrue(String.valueOf(e.getCause().getMessage()).contains("Access is denied"));
		}
		assertFalse(new File(profile, "installedApps/cell1/app1.ear").exists());
	}

	@Test
	public void weblogicDeploysStopsReloadsAndUndeploysThroughItsDeploymentMBeans() throws Exception {
		File domain = tmp.newFolder("wlsdomain");
		FileUtils.copyDirectory(new File("stubs/wls-domain"), domain);
		setUpHome("weblogic", "10.3", "admin", "DOMAIN_HOME", domain.getAbsolutePath(), "appServerName", "server1");
		ServerConfig config = ServerConfig.getInstance();
		// The JNDI port is changed to a free one and saved after setUpHome and before WebLogicHost
		// starts, so the saved config already holds it when the host starts.
		config.setJndiPort(freePort());
		config.save();
		host = new WebLogicHost();
		host.start();
		// A wrong console password fails validation here too, while the deploy that follows runs
		// with the saved password admin.
		assertFalse(new WebLogicClient().validateAppServerConsoleUserPassword("admin", "wrong"));
		String zip = createAndExport("app1");

		ApplicationDeployerHelper.deployApp("app1", zip);
		assertTrue(new File(domain, "applications/app1.ear/app1.war/index.html").exists());
		assertTrue(DeployInfoManager.findRuntimeServerApplication("app1").isStarted());
		ApplicationDeployerHelper.stopApp("app1");
		assertFalse(DeployInfoManager.findRuntimeServerApplication("app1").isStarted());
		ApplicationDeployerHelper.reloadApp("app1");
		assertTrue(DeployInfoManager.findRuntimeServerApplication("app1").isStarted());

		ApplicationDeployerHelper.undeployApp("app1");
		assertFalse(new File(domain, "applications/app1.ear").exists());
		assertNull(DeployInfoManager.findRuntimeServerApplication("app1"));
		try {
			ApplicationDeployerHelper.startApp("app1");
			fail("an application that is not deployed started");
		} catch (ApplicationStartException e) {
			// After undeploy, start fails with a cause that names the missing deployment of app1.
			assertTrue(e.getCause().getMessage().contains("can't find the deployment of app1"));
		}
	}

	private static void put(ZipOutputStream zip, String entry, byte[] data) throws IOException {
		// Each entry is opened, written and closed before the next one, which ZipOutputStream
		// requires.
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(data);
		zip.closeEntry();
	}

	/** An application without eos-web of its own: the web content of its module's contribution goes into the war. */
	@Test
	public void aModulesWebContentGoesIntoTheWar() throws Exception {
		File tomcat = tmp.newFolder("tomcat");
		setUpHome("tomcat", "9.0", null, "catalina.home", tomcat.getAbsolutePath());
		// modules.xml lists a single user module, hello, whose ecds value names the hello.ecd
		// archive built below.
		write("base/ecd/modules.xml", "<modules-config><modules><module><name>hello</name><appType>user</appType><contributionType>user</contributionType>"
				+ "<required>false</required><ecds>hello.ecd</ecds></module></modules></modules-config>");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			// The inner jar carries a manifest naming bundle hello and its web content under
			// webcontent/; it is stored as hello.jar inside hello.ecd.
			put(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: hello\nBundle-Version: 1.0.0\n".getBytes(StandardCharsets.UTF_8));
			put(zip, "webcontent/hello.html", "hello".getBytes(StandardCharsets.UTF_8));
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "base/ecd/hello.ecd")))) {
			put(zip, "hello.jar", jar.toByteArray());
		}
		ServerModel server = DomainManager.getServer("localserver");
		// The module list makes the application take the hello module, deployAppOffline runs with
		// no host started, and hello.html landing directly in webapps/app1 shows that the
		// webcontent/ prefix is stripped.
		ApplicationManager.createApplication(server, "app1", false, new String[] { "hello" });
		ApplicationDeployerHelper.deployAppOffline("app1", ApplicationManager.exportApplication(server, "app1", tmp.newFolder().getAbsolutePath()));
		assertTrue(new File(tomcat, "webapps/app1/hello.html").exists());
	}

	@Test
	public void anExportedApplicationImportsAgain() throws Exception {
		setUpHome("tomcat", "9.0", null, "catalina.home", tmp.newFolder("tomcat").getAbsolutePath());
		String zip = createAndExport("app1");
		ServerModel server = DomainManager.getServer("localserver");
		// The application is deleted first, so finding it afterwards proves that the import
		// recreated it.
		ApplicationManager.deleteApplication(server, "app1");
		assertNull(ApplicationManager.findApplication(server, "app1"));

		ApplicationManager.importApplication(server, zip);
		assertNotNull(ApplicationManager.findApplication(server, "app1"));
		File appHome = new File(home, "domain/servers/localserver/applications/app1");
		// The imported application must again hold its user config and its deploy_opr repository
		// file under domain/servers/localserver/applications/app1.
		assertTrue(new File(appHome, "config/user-config.xml").exists());
		assertTrue(new File(appHome, "repositories/deploy_opr.xml").exists());
	}
}
