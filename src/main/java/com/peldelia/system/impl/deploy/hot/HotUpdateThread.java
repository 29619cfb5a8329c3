package com.peldelia.system.impl.deploy.hot;

import com.allavan.system.ServerContext;
import com.allavan.system.deploy.ExfResourceDeployContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.deploy.contribution.ContributionLoaderManager;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.service.SystemService;
import com.peldelia.system.impl.deploy.ExfResourceDeployerMananger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Background worker that drains HotUpdateQueue in order. Each event is applied only once the
 * system is started; the embedded system service runs inside its one application, so that
 * application is started then too.
 */
public class HotUpdateThread extends Thread {
	private static Logger log = LogFactory.getLogger(HotUpdateThread.class);
	/**
	 * Poll interval in seconds: 5 by default, 1 in debug mode. The HOT_UPDATE_INTERVAL property
	 * overrides both; a non-integer value is ignored.
	 */
	private static int delay = 5;

	private volatile boolean stopped = false;

	static {
		if (ServerContext.getInstance().isDebug()) {
			delay = 1;
		}
		String delayParam = System.getProperty("HOT_UPDATE_INTERVAL");
		if(delayParam != null) {
			try {
				delay = Integer.parseInt(delayParam);
			} catch (Exception e) {				
			}
		}
	}

	public HotUpdateThread() {
	}

	@Override
	public void run() {
		HotUpdateEvent event = null;
		while (true) {
			// interrupted() clears the flag. The check runs only at the top of the loop, so an
			// event already being applied is finished first. exit() sets stopped as well, because
			// code run for an event may clear the interrupt flag.
			if (stopped || interrupted()) {
				log.warn("HotUpdateThread has been interrupted.");
				if (log.isDebugEnabled()) {
					Thread.dumpStack();
				}
				return;
			}
			// The head event is peeked, not removed. While the system is not started, it stays
			// queued and blocks later events, which keeps their order.
			while (!stopped && SystemService.getInstance().isStarted()
					&& (event = HotUpdateQueue.queryEventFromQueue()) != null) {
				String appName = event.getAppName();
				if (appName == null) {
					appName = EmbeddedSystemCache.getInstance().getEmbeddedConfig().getAppName();
				}
				// Removes the event peeked above, provided this thread is the only consumer.
				event = HotUpdateQueue.getEventFromQueue();
				ArrayList<String> absPaths;
				//stop file scanner for hot deploy
				boolean scannerStopped = false;
				// The scanner stays stopped while the event's changes are applied and is restarted
				// at the end, so it records the files' updated state.
				if (!scannerStopped) {
					ContributionLoaderManager.stopScanner(appName);
					scannerStopped = true;
				}

				if (event.getNewContributions() != null
						&& event.getNewContributions().size() > 0) {
					absPaths = new ArrayList<String>(event
							.getNewContributions().size());
					for (String path : event.getNewContributions()) {
						absPaths.add(toAbsolutePath(event, path));
						log.debug("Before load new contribution " + path);
					}
					long dt1 = System.currentTimeMillis();
					ContributionLoaderManager.fireLoadNewContributionEvent(
							appName, absPaths);
					long dt2 = System.currentTimeMillis();
					log.debug("After load new contributions above (last "
							+ (dt2 - dt1) + " milliseconds).");
				}

				if (event.getUpdatedContributions() != null
						&& event.getUpdatedContributions().size() > 0) {
					absPaths = new ArrayList<String>(event
							.getUpdatedContributions().size());
					for (String path : event.getUpdatedContributions()) {
						absPaths.add(toAbsolutePath(event, path));
						log.debug("Before reload contribution " + path);
					}
					long dt1 = System.currentTimeMillis();
					ContributionLoaderManager
							.fireLoadUpdatedContributionEvent(appName,
									absPaths);
					long dt2 = System.currentTimeMillis();
					log.debug("After reload contributions above (last "
							+ (dt2 - dt1) + " milliseconds).");
				}

				if (event.getRemovedContributions() != null
						&& event.getRemovedContributions().size() > 0) {
					absPaths = new ArrayList<String>(event
							.getRemovedContributions().size());
					for (String path : event.getRemovedContributions()) {
						absPaths.add(toAbsolutePath(event, path));
						log.debug("Before unload contribution " + path);
					}
					long dt1 = System.currentTimeMillis();
					ContributionLoaderManager.fireUnloadContributionEvent(
							appName, absPaths);
					long dt2 = System.currentTimeMillis();
					log.debug("After unload contributions above (last "
							+ (dt2 - dt1) + " milliseconds).");
				}

				if (event.getUpdatedFiles() != null
						&& event.getUpdatedFiles().size() > 0) {
					absPaths = new ArrayList<String>(event.getUpdatedFiles().size());
					for (String path : event.getUpdatedFiles()) {
						absPaths.add(toAbsolutePath(event, path));
						log.debug("Before load resource " + path);
					}
					long dt1 = System.currentTimeMillis();
					ContributionLoaderManager.fireLoadResourcesEvent(appName, absPaths);
					long dt2 = System.currentTimeMillis();
					log.debug("After load resources above (last " + (dt2 - dt1) + " milliseconds).");
				}

				if (event.getRemovedFiles() != null
						&& event.getRemovedFiles().size() > 0) {
					absPaths = new ArrayList<String>(event.getRemovedFiles().size());
					for (String path : event.getRemovedFiles()) {
						absPaths.add(toAbsolutePath(event, path));
						log.debug("Before unload resource " + path);
					}
					long dt1 = System.currentTimeMillis();
					ContributionLoaderManager.fireUnloadResourcesEvent(appName, absPaths);
					long dt2 = System.currentTimeMillis();
					log.debug("After unload resources above (last "
							+ (dt2 - dt1) + " milliseconds).");
				}

				deployExfFiles(event);

				if (scannerStopped) {
					//start file scanner for record resources' current info is updated
					ContributionLoaderManager.startScanner(appName);
				}
			}
			// Reached when the queue is empty, the system is not started, or the thread is
			// stopped.
			sleep(delay);
		}
	}

	/**
	 * Sets the stop flag and interrupts the wait; run() returns at its next loop check.
	 */
	public void exit() {
		stopped = true;
		this.interrupt();
	}

	/**
	 * Paths of an event with a war dir are absolute already. Older events carry paths relative to
	 * the server home, for example "/work/a.ecd".
	 */
	private static String toAbsolutePath(HotUpdateEvent event, String path) {
		if (event.getWarDir() != null) {
			return path;
		}
		return ServerContext.getInstance().getServerHome() + path;
	}

	/**
	 * Hands the exf files of each exf type to ExfResourceDeployerMananger. Type "config" lies in
	 * the application's config dir, every other type in <serverHome>/exf/<type>.
	 */
	private static void deployExfFiles(HotUpdateEvent event) {
		Set<String> types = new HashSet<String>();
		types.addAll(event.getNewExfFiles().keySet());
		types.addAll(event.getUpdatedExfFiles().keySet());
		types.addAll(event.getRemovedExfFiles().keySet());
		if (types.isEmpty()) {
			return;
		}
		EmbeddedSystemCache cache = EmbeddedSystemCache.getInstance();
		List<File> contributionDirs = new ArrayList<File>();
		for (boolean isSystem : new boolean[] { true, false }) {
			File[] dirs = new File(cache.getContributionsWorkingDir(isSystem)).listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir.isDirectory()) {
						contributionDirs.add(dir);
					}
				}
			}
		}
		File warDir = event.getWarDir() == null ? null : new File(event.getWarDir());
		for (String type : types) {
			File resourceDir = "config".equals(type) ? new File(cache.getConfigDir())
					: new File(cache.getServerHome(), "exf/" + type);
			ExfResourceDeployContext context = new ExfResourceDeployContext(resourceDir, warDir,
					contributionDirs.toArray(new File[contributionDirs.size()]),
					toFiles(event.getNewExfFiles(), type), toFiles(event.getUpdatedExfFiles(), type),
					toFiles(event.getRemovedExfFiles(), type));
			ExfResourceDeployerMananger.deploy(type, context);
		}
	}

	private static File[] toFiles(Map<String, List<String>> exfFiles, String type) {
		List<String> paths = exfFiles.get(type);
		if (paths == null) {
			return new File[0];
		}
		File[] files = new File[paths.size()];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(paths.get(i));
		}
		return files;
	}

	/**
	 * Takes seconds, not milliseconds. A negative value makes Thread.sleep throw, which is caught,
	 * so no wait happens.
	 */
	public void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			// keep the interrupt flag so run() can notice the cancellation
			Thread.currentThread().interrupt();
		} catch (Exception e) {
		}
	}
}
