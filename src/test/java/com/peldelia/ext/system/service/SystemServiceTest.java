/*
 * Starts SystemService against a copy of the server-home folder, configured through EmbeddedConfig
 * with temporary work and war folders and a free admin port, and checks that the missing licence
 * ends start before anything runs. ImprimaturMgr, ImprimaturContext, EmbeddedSystemCache and
 * ServerContext keep static state across tests, so tearDown clears all four.
 */
package com.peldelia.ext.system.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.system.ServerContext;
import com.peldelia.ext.common.l7e.ImprimaturContext;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ImprimaturMgr.clearImprimatur();
		ImprimaturContext.clear();
		EmbeddedSystemCache.clear();
		ServerContext.clear();
	}

	@Test
	public void startEndsAtTheLicenceErrorWithNoServiceStarted() throws Exception {
		// a copy of the shipped server home, which holds no licence
		File home = tmp.newFolder("home");
		FileUtils.copyDirectory(new File("server-home"), home);
		// The port comes from a socket bound and closed at once, so the connect attempt at the end
		// fails unless the service bound that port itself.
		ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		EmbeddedConfig config = new EmbeddedConfig();
		config.setServerHome(home.getAbsolutePath());
		config.setServerWorkingDir(tmp.newFolder("work").getAbsolutePath());
		config.setAdminPort(port);
		config.setWarDir(tmp.newFolder("war").getAbsolutePath());
		// The caches are cleared right before initOnlyOnce so that nothing left by an earlier test
		// is in its way.
		EmbeddedSystemCache.clear();
		ServerContext.clear();
		EmbeddedSystemCache.initOnlyOnce(true, config);

		SystemService.getInstance().start();

		assertFalse(SystemService.getInstance().isStarted());
		assertFalse(ImprimaturMgr.isValid());
		assertTrue(ImprimaturMgr.getInvalidReason().startsWith("License file not found"));
		// No lock file in the home and no WEB-INF/.run marker in the war folder show that startup
		// stopped before either was written.
		assertFalse(new File(home, "eos.lock").exists());
		assertFalse(new File(config.getWarDir(), "WEB-INF/.run").exists());
		try {
			new Socket("127.0.0.1", port).close();
			fail("the JMX service listens without a licence");
		} catch (IOException expected) {
			// connection refused
		}
	}
}
