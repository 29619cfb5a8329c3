/*
 * Drives three real failure paths and checks the class, the cause chain and the message of what
 * each throws. The paths are ServerConfig.load on a home with no config.xml, RemoteServiceFactory
 * against a port nothing listens on, and InternalDeployHelper on a file that is not deployable.
 */
package com.allavan.system.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.system.impl.deploy.InternalDeployHelper;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;

/**
 * Each exception family, thrown and caught where the code throws and catches it.
 */
public class ExceptionFamiliesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A missing config.xml: ServerConfig.load wraps the ResourceLoadException in CommonException twice. */
	@Test
	public void serverConfigLoadFailureIsCommonExceptionCarryingResourceLoad() throws Exception {
		File home = tmp.newFolder("home");
		try {
			ServerConfig.load(home.getAbsolutePath());
			fail("no config.xml must fail");
		} catch (CommonException e) {
			Throwable inner = e.getCause();
			assertTrue(inner instanceof CommonException);
			assertTrue(inner.getCause() instanceof ResourceLoadException);
			// The innermost message names the home directory the load looked in.
			assertTrue(inner.getCause().getMessage().contains("Fails to load from " + home.getAbsolutePath()));
		}
	}

	/** Nothing listens on the port: the factory throws what HeartBeatTask and ServerSynchronizer catch by name. */
	@Test
	public void unreachableAdminServerIsRemoteConnectException() throws Exception {
		// Binding to port 0 lets the system pick a free port. Closing it at once leaves a port
		// number with no listener.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		try {
			RemoteServiceFactory.getDomainService("127.0.0.1", port);
			fail("no registry listens on " + port);
		} catch (RemoteConnectException e) {
			// The message gives host and port followed by a space, and the underlying connect
			// failure is kept as the cause.
			assertTrue(e.getMessage().startsWith("Can not connect to remote server 127.0.0.1:" + port + " "));
			assertTrue(e.getCause() != null);
		}
	}

	/**
	 * 001's deploy failure is a SystemServiceException, so 002's catch (SystemServiceException) sites
	 * (ContributionHelper's lock release) take it; its message keeps the reason and the cause.
	 */
	@Test
	public void failedInternalDeployIsSystemServiceException() throws Exception {
		// x.txt is never created; only its .txt extension matters for the rejection.
		String path = new File(tmp.getRoot(), "x.txt").getAbsolutePath();
		try {
			InternalDeployHelper.deploy(tmp.getRoot().getAbsolutePath(), null, tmp.getRoot().getAbsolutePath(), path, false, false);
			fail("a .txt file is not deployable");
		} catch (SystemServiceException e) {
			assertTrue(e instanceof com.peldelia.system.impl.exception.ContributionDeployException);
			// The rejection starts as an IllegalArgumentException, which arrives wrapped in a
			// ContributionDeployException, a SystemServiceException subtype.
			assertEquals(IllegalArgumentException.class, e.getCause().getClass());
			assertTrue(e.getMessage().contains("Faild to deploy " + path));
			assertTrue(e.getMessage().contains(e.getCause().getMessage()));
		}
	}
}
