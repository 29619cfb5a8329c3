/*
 * Chooses the detector for the running server. Implementations are discovered once with
 * ServiceLoader and cached in list, the first whose inspect returns true is cached as the current
 * one, and OtherServerTypeAware is used when none match.
 */
package com.allavan.internal.system;

import java.util.ServiceLoader;
import com.peldelia.system.config.impl.OtherServerTypeAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerTypeAwareManager {

	private static List<IServerTypeAware> list = null;

	private static IServerTypeAware currentServerTypeAware = null;

	private static void load() {
		list = new ArrayList<IServerTypeAware>();

		ServiceLoader<IServerTypeAware> loader = ServiceLoader
				.load(IServerTypeAware.class);

		// The list keeps ServiceLoader's iteration order, which decides priority when more than
		// one detector would match.
		for (Iterator<IServerTypeAware> iter = loader.iterator(); iter
				.hasNext();) {
			IServerTypeAware typeAware = iter.next();
			list.add(typeAware);
		}
	}

	private static List<IServerTypeAware> getServerTypeAwares() {
		// An empty result is still a non-null list, so providers are never searched again.
		if (list != null) {
			return list;
		}
		load();
		return list;
	}

	public static IServerTypeAware getCurrentServerTypeAware() {
		if (currentServerTypeAware != null) {
			return currentServerTypeAware;
		}

		// The first match wins, and later detectors are not inspected.
		for (IServerTypeAware aware : getServerTypeAwares()) {
			if (aware.inspect()) {
				currentServerTypeAware = aware;
				break;

			}
		}

		// The fallback is cached as well, so detection runs only once per class loader and no
		// reset exists.
		if (currentServerTypeAware == null) {
			currentServerTypeAware = new OtherServerTypeAware();
		}

		return currentServerTypeAware;
	}

}
