package com.lanritec.belvarex.priv.newapplication;

/**
 * Provides access to the manager objects used for creating a new application.
 *
 */
public interface INewApplicationManager
{
	/**
	 * Accessors for the three managers, listed in prepare, generate, build order.
	 */
	public IPrepareApplicationManager getPrepareApplicationManager();

	public IGenerateApplicationManager getGenerateApplicationManager();

	public IBuildApplicationManager getBuildApplicationManager();
}
