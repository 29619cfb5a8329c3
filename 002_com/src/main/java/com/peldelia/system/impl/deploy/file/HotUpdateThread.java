package com.peldelia.system.impl.deploy.file;

import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.deploy.contribution.ContributionLoaderManager;
import com.peldelia.ext.system.service.SystemService;
import com.peldelia.system.impl.deploy.ApplicationManager;

import java.util.ArrayList;

/**
 * Background worker that drains HotUpdateQueue in order. Each event is applied only once the
 * system and its application are started.
 */
public class HotUpdateThread extends Thread {
	private static Logger log = LogFactory.getLogger(HotUpdateThread.class);
	/**
	 * Poll interval in seconds: 5 by default, 1 in debug mode. The HOT_UPDATE_INTERVAL property
	 * overrides both; a non-integer value is ignored.
	 */
	private static int delay = 5;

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
			// event already being applied is finished first.
			if (interrupted()) {
				log.warn("HotUpdateThread has been interrupted.");
				if (log.isDebugEnabled()) {
					Thread.dumpStack();
				}
				return;
			}
			// The head event is peeked, not removed. If its application is not started, it stays
			// queued and blocks later events, which keeps their order.
			while (SystemService.getInstance().isStarted()
					&& (event = HotUpdateQueue.queryEventFromQueue()) != null) {
				String appName = event.getAppName();
				if (!ApplicationManager.isAppStarted(appName)) {
					break;
				}
				// Removes the event peeked above, provided this thread is the only consumer.
				event = HotUpdateQueue.getEventFromQueue();
				ArrayList<String> absPaths;
				String eosHome = ServerContext.getInstance().getServerHome();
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
						// Plain string concatenation with no separator: a home of "/opt/eos" and a
						// path of "/work/a.ecd" give "/opt/eos/work/a.ecd".
						absPaths.add(eosHome + path);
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
						absPaths.add(eosHome + path);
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
						absPaths.add(eosHome + path);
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
						absPaths.add(eosHome + path);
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
						absPaths.add(eosHome + path);
						log.debug("Before unload resource " + path);
					}
					long dt1 = System.currentTimeMillis();
					ContributionLoaderManager.fireUnloadResourcesEvent(appName, absPaths);
					long dt2 = System.currentTimeMillis();
					log.debug("After unload resources above (last "
							+ (dt2 - dt1) + " milliseconds).");
				}

				if (scannerStopped) {
					//start file scanner for record resources' current info is updated
					ContributionLoaderManager.startScanner(appName);
				}
			}
			// Reached when the queue is empty, the system is not started, or the head event's
			// application is not started.
			sleep(delay);
		}
	}

	/**
	 * Only sets the interrupt flag; run() returns at its next loop check.
	 */
	public void cancel() {
		this.interrupt();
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
