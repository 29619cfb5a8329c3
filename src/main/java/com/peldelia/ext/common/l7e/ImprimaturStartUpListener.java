/*
 * Runs the license checks at startup and clears license state at shutdown, through one lazily
 * created instance. start() takes the Imprimatur from ImprimaturMgr, logs a grant message naming
 * the licensee when it validates, logs any limited-use warning from each component, and then calls
 * ImprimaturMgr.validatePirate(). If that check fails, it marks the manager invalid, records a
 * reason and throws EOSImprimaturException. stop() clears the manager's Imprimatur and the
 * Constant state.
 */
package com.peldelia.ext.common.l7e;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.l7e.impl.ImprimaturUtil;
import com.peldelia.ext.common.l7e.exception.EOSImprimaturException;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;

import java.util.Iterator;

public class ImprimaturStartUpListener {

	private static ImprimaturStartUpListener instance;

	private static Logger log = LogFactory.getLogger(ImprimaturStartUpListener.class);

	ImprimaturProperty peldelia;

	ImprimaturProperty world;

	ImprimaturProperty eos;

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static ImprimaturStartUpListener getInstance() {
		if (instance != null)
			return instance;
		instance = new ImprimaturStartUpListener();
		return instance;
	}

	public void start() throws EOSImprimaturException {
		Imprimatur imprimatur = ImprimaturMgr.getImprimatur();
		// A false result only skips the grant message; it does not stop start().
		if (imprimatur.validate()) {
			String info = ResourceBundleHelper.getMessage(
					"com.peldelia.ext.common.l7e.message", "MSG_GRANT_TO")
					+ imprimatur.getLicensee();
			log.info(info);
		}
		Iterator<String> it = imprimatur.getComps().keySet().iterator();
		while (it.hasNext()) {
			// Each value of getComps() is cast to ImprimaturProperty, and null or empty warnings
			// are not logged.
			ImprimaturProperty prop = (ImprimaturProperty) imprimatur.getComps().get(it.next());
			String warnMsg = prop.showLimitedWarning();
			if (warnMsg != null && warnMsg.length() > 0)
				log.warn(warnMsg);
		}
		if (!ImprimaturMgr.validatePirate()) {
			ImprimaturMgr.setValid(false);
			// The reason comes from ImprimaturUtil.decrypt of a fixed string. It is stored in
			// ImprimaturMgr and also carried by the thrown exception.
			String reason = ImprimaturUtil.decrypt("oZZ2xWVd8Dtl/V6vnzgKmOH9Xq+fOAqY4f1er584Cpjh/V6vnzgKmOH9Xq+fOAqY4f1er584Cpjh/V6vnzgKmOF9z9WA/xO2qWDUnDY0q2EkYNScNjSrYSRg1Jw2NKthJGDUnDY0q2EkYNScNjSrYSRg1Jw2NKthJGDUnDY0q2Ekuk9NAP4nawFg1Jw2NKthJGDUnDY0q2EkHaI7L2NeXpnizkDvHtHCcOC27G6vHOr8YNScNjSrYSRg1Jw2NKthJDRpW6sBZs5hYNScNjSrYSRg1Jw2NKthJGDUnDY0q2EkYNScNjSrYSRg1Jw2NKthJGDUnDY0q2EkYNScNjSrYSSOSsymrsYjK/1er584Cpjh/V6vnzgKmOH9Xq+fOAqY4f1er584Cpjh/V6vnzgKmOH9Xq+fOAqY4f1er584CpjhKpx19q5O3Us=");
			ImprimaturMgr.setInvalidReason(reason);
			throw new EOSImprimaturException(reason);
		}
	}

	public void stop() {
		ImprimaturMgr.clearImprimatur();
		Constant.clear();
	}

}
