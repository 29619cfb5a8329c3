/*
 * Checks that RmiService.getRmiService hands back one instance per host and port, that start and
 * stop can each be called twice, and that an object published after start is reachable through
 * RmiServiceClient at an rmi URL until stop, after which the lookup fails with RemoteException.
 * Publishing before start must itself throw RemoteException.
 */
package com.peldelia.ext.system.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.junit.Test;

public class RmiServiceTest {

	public interface Echo extends Remote {
		String echo(String s) throws RemoteException;
	}

	public static class EchoImpl implements Echo {
		public String echo(String s) {
			return "echo:" + s;
		}
	}

	/**
	 * Binding port 0 on loopback lets the system pick an unused port, and the socket is closed so
	 * the registry can bind it.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	@Test
	public void publishedObjectIsReachableUntilStop() throws Exception {
		int port = freePort();
		RmiService rmi = RmiService.getRmiService("127.0.0.1", port, null, null);
		assertSame(rmi, RmiService.getRmiService("127.0.0.1", port, null, null));
		// Start and stop are each called twice to show that a repeated call does no harm.
		rmi.start();
		rmi.start();
		String url = "rmi://127.0.0.1:" + port + "/Echo";
		try {
			rmi.publish("Echo", new EchoImpl());
			assertEquals("echo:x", RmiServiceClient.getRemoteObject(url, Echo.class).echo("x"));
		} finally {
			rmi.stop();
			rmi.stop();
		}
		try {
			RmiServiceClient.getRemoteObject(url, Echo.class);
			fail("registry still reachable after stop");
		} catch (RemoteException expected) {
			// connection refused
		}
	}

	@Test(expected = RemoteException.class)
	public void publishBeforeStartIsRefused() throws Exception {
		RmiService.getRmiService("127.0.0.1", freePort(), null, null).publish("Echo", new EchoImpl());
	}
}
