package com.lanritec.belvarex.priv.deploy;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface represents an importable component that is being
 * run in a background thread and can be queried for its current
 * progress.
 *
 */
public interface BackgroundDeployable {

	/**
	 * Lets a background import be polled while it runs.
	 */
	static final String VERSION = ModuleVersion.register(
	        "$Id$");

	/**
	 * May be called from another thread while the work is still running.
	 */
	public DeploymentProgress getProgress();
}
