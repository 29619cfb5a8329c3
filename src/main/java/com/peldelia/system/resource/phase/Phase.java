/*
 * Gives AbstractPhase a concrete named type; the constructor passes the phase name straight up.
 */
package com.peldelia.system.resource.phase;

import com.allavan.system.resource.deploy.base.AbstractPhase;

/**
 * A phase read from META-INF/services/phasedefinition.xml by PhaseManagerHelper.
 */
public class Phase extends AbstractPhase {

	public Phase(String name) {
		super(name);
	}
}
