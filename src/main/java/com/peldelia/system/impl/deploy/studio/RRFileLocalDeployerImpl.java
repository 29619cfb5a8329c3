/*
 * Points the inherited file-local deployer at a server home under the project's war dir and passes
 * the other arguments through unchanged.
 */
package com.peldelia.system.impl.deploy.studio;

import com.peldelia.ext.system.deploy.file.ProjectDeployConfig;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

/**
 * The file deployer for a server home inside the war dir: warDir/EOS/_srv (described by its
 * startup.conf), with the war copy in the event's war dir, as FileDeployerHelper's rr mode sets them.
 */
public class RRFileLocalDeployerImpl extends FileLocalDeployerImpl {

	public RRFileLocalDeployerImpl(ProjectDeployConfig prjConfig, HotUpdateEvent event, String externalConfigDir) {
		// E.g. war dir /opt/app gives the server home /opt/app/EOS/_srv.
		super(prjConfig, event, externalConfigDir, prjConfig.getWarDir() + "/EOS/_srv");
	}
}
