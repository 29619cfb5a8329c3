/*
 * Checks how LifecycleSupport passes lifecycle events down a tree of listeners. Each test Service
 * is both a listener and a source. When an event reaches it, it writes to a journal shared by
 * every service and then fires the same event, with its inherited data field, to its own
 * listeners, so one fire at the root walks the whole tree. The tests check the order of visits,
 * that the root's data object reaches every level, and that a throwing listener ends the walk.
 */
package com.allavan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LifecycleSupportTest {

	/** Records its start and stop, and the data it held then, in a shared journal. */
	private static class Service extends LifecycleSupport {
		private final String name;
		/**
		 * Every Service in a test gets the same journal and seen lists, so entries from the whole
		 * tree interleave in call order.
		 */
		private final List<String> journal;
		private final List<Object> seen;
		private final boolean failOnStart;

		Service(String name, List<String> journal, List<Object> seen, boolean failOnStart) {
			this.name = name;
			this.journal = journal;
			this.seen = seen;
			this.failOnStart = failOnStart;
		}

		public void start() throws com.allavan.system.exception.LifecycleException {
			if (failOnStart) {
				throw new com.allavan.system.exception.LifecycleException("cannot start " + name);
			}
			journal.add("start " + name);
			// data is inherited from LifecycleSupport; recording it lets the test check that each
			// level received the object fired at the root.
			seen.add(data);
			// Firing again with the same data hands the event to this service's own listeners,
			// which is what links the listener lists into a tree.
			fireLifecycleEvent("start", data);
		}

		public void stop() throws com.allavan.system.exception.LifecycleException {
			journal.add("stop " + name);
			seen.add(data);
			fireLifecycleEvent("stop", data);
		}
	}

	@Test
	public void startsInOrderStopsInReverseAndHandsDataDown() throws Exception {
		List<String> journal = new ArrayList<String>();
		List<Object> seen = new ArrayList<Object>();
		Service root = new Service("root", journal, seen, false);
		Service a = new Service("a", journal, seen, false);
		Service b = new Service("b", journal, seen, false);
		Service a1 = new Service("a1", journal, seen, false);
		root.addLifecycleListener(a);
		root.addLifecycleListener(b);
		a.addLifecycleListener(a1);
		Object context = new Object();

		// Firing on root reaches only its listeners and never calls root's own start or stop,
		// which is why root never appears in the journal.
		root.fireLifecycleEvent("start", context);
		root.fireLifecycleEvent("stop", context);

		// Start visits siblings in the order they were added and goes depth first (a, then a's
		// child a1, then b). Stop visits siblings in reverse (b before a) but still runs a parent
		// before its children, as a1 follows a.
		assertEquals(Arrays.asList("start a", "start a1", "start b", "stop b", "stop a", "stop a1"), journal);
		for (Object data : seen) {
			assertSame(context, data);
		}
	}

	@Test
	public void listenerFailureStopsTheEventAndIsWrapped() {
		List<String> journal = new ArrayList<String>();
		List<Object> seen = new ArrayList<Object>();
		Service root = new Service("root", journal, seen, false);
		root.addLifecycleListener(new Service("bad", journal, seen, true));
		root.addLifecycleListener(new Service("after", journal, seen, false));
		try {
			root.fireLifecycleEvent("start", "ctx");
			fail("expected a LifecycleException");
		} catch (LifecycleException e) {
			// The listener's own LifecycleException arrives as the cause of a LifecycleException
			// from this package, a different class with the same simple name.
			assertEquals(com.allavan.system.exception.LifecycleException.class, e.getCause().getClass());
			assertEquals("cannot start bad", e.getCause().getMessage());
		}
		// The journal stays empty: bad throws before writing, and after, added later, is never
		// reached, so one failure ends the event for all remaining listeners.
		assertEquals(new ArrayList<String>(), journal);
	}
}
