/*
 * Round-trips the deployment and domain models through their XML files: a model is built in
 * memory, persisted, loaded back through DeployInfoManager or DomainManager, checked field by
 * field, then persisted again so the two files can be compared as text. Another test shows that
 * loading refuses a deploy.xml whose element names a class outside the deploy model. The tests set
 * EOS_HOME and fill the static state of EmbeddedSystemCache, ServerConfig and ServerContext, so
 * tearDown resets them.
 */
package com.peldelia.system.impl.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.domain.mbean.DomainModel;
import com.allavan.system.exception.ResourceLoadException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.config.Module;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

/**
 * deploy.xml and domain.xml written by the program read back unchanged.
 */
public class DeployXmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("EOS_HOME");
		EmbeddedSystemCache.clear();
		ServerConfig.clear();
		ServerContext.clear();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void deployXmlIsReadBackUnchanged() throws IOException {
		File dir1 = tmp.newFolder("one");
		// ServerDeployInfo takes the server name and the folder into which persist writes
		// deploy.xml, as the file read below shows.
		ServerDeployInfo info = new ServerDeployInfo("localserver", dir1.getAbsolutePath());
		ApplicationModel app = new ApplicationModel("app1");
		app.setDeployStatus(1);
		app.setConfigTime(1234L);
		app.setStarted(true);
		app.setStartupTime(new Date(1700000000123L));
		ContributionDeployModel con = new ContributionDeployModel("com.foo.core");
		con.setCurrentVersion("1.0.2");
		con.setDisplayName("Foo core");
		con.setDeployTime(1700000000000L);
		con.setDependences("com.foo.base");
		con.setModuleName("EOS.foo");
		con.setWebCtxPath("/");
		con.setValid(true);
		con.setJarName("com.foo.core.jar");
		app.addContribution(con);
		app.getModules().add(new Module("EOS", "foo", "Foo"));
		info.addApplication(app);
		info.persist();

		File file1 = new File(dir1, "deploy.xml");
		TargetDeployInfo loaded = DeployInfoManager.loadTargetDeployInfo(file1.getAbsolutePath(), false);
		ApplicationModel app2 = loaded.getApplication("app1");
		assertEquals("1.0.2", app2.getContribution("com.foo.core").getCurrentVersion());
		// The startup time has a non-zero millisecond part, so equality shows the date keeps full
		// precision through the file.
		assertEquals(new Date(1700000000123L), app2.getStartupTime());
		assertTrue(app2.hasModule("foo"));

		File dir2 = tmp.newFolder("two");
		// Persisting the loaded info into a second folder gives a second deploy.xml whose text
		// must equal the first, so any field lost or reordered on the way shows up.
		loaded.setSaveDir(dir2.getAbsolutePath());
		loaded.persist();
		assertEquals(read(file1), read(new File(dir2, "deploy.xml")));
	}

	@Test
	public void deployXmlNamingAForeignClassIsRefused() throws IOException {
		File file = tmp.newFile("deploy.xml");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("<server name=\"s\"><applications><java.lang.ProcessBuilder/></applications></server>"
					.getBytes(StandardCharsets.UTF_8));
		}
		try {
			DeployInfoManager.loadTargetDeployInfo(file.getAbsolutePath(), false);
			fail("a class outside the deploy model must not be read");
		} catch (ResourceLoadException e) {
			// Loading wraps the underlying error in ResourceLoadException; the check looks only
			// for ForbiddenClass in the name of the cause's class, not for one exact type.
			assertTrue(String.valueOf(e.getCause()), e.getCause().getClass().getName().contains("ForbiddenClass"));
		}
	}

	@Test
	public void domainXmlIsReadBackUnchanged() throws IOException {
		File home = tmp.newFolder("home");
		File config = new File(home, "config/config.xml");
		config.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(config)) {
			out.write("<eosserver-config><adminPort>6200</adminPort></eosserver-config>".getBytes(StandardCharsets.UTF_8));
		}
		// EOS_HOME points at the temporary home, whose config.xml sets only adminPort;
		// domainPersist4ManagedServer writes domain/domain_managed.xml beneath it.
		System.setProperty("EOS_HOME", home.getAbsolutePath());

		DomainModel domain = new DomainModel();
		ServerModel alone = new ServerModel("s1");
		alone.setType("tomcat");
		alone.setVersion("5.5");
		alone.setIp("127.0.0.1");
		alone.setAdminPort(6200);
		domain.addServer(alone);
		GroupModel group = new GroupModel("g1");
		group.setType("tomcat");
		group.setCluster(true);
		group.setClusterAdminServerPort("9060");
		domain.addGroup(group);
		ServerModel member = new ServerModel("s2");
		member.setType("tomcat");
		member.setGroupName("g1");
		domain.addServer(member);
		// s2 is added both to the domain and to group g1, so after loading the group's first
		// server must be the very object the domain returns for s2, and only s1 counts as
		// stand-alone.
		group.addServer(member);
		domain.setHeartBeatInterval(15);
		domain.updateTimestamp();
		DomainManager.domainPersist4ManagedServer(domain);

		File file = new File(home, "domain/domain_managed.xml");
		String written = read(file);
		DomainModel loaded = DomainManager.loadDomainByBakConf(home.getAbsolutePath());
		assertSame(loaded.getServer("s2"), loaded.getGroup("g1").getServers().get(0));
		assertEquals(1, loaded.getStandAloneServers().size());
		assertTrue(loaded.getGroup("g1").isCluster());

		DomainManager.domainPersist4ManagedServer(loaded);
		// Persisting the loaded model again must reproduce the first written text exactly.
		assertEquals(written, read(file));
	}
}
