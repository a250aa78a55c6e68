package com.lanritec.belvarex.priv.newapplication;

/**
 * Declares operations for generating a new application.
 *
 */
public interface IGenerateApplicationManager
{
	/**
	 * Declared to throw any Exception, so callers must catch or pass on a checked failure.
	 */
	public void createObjects() throws Exception;
}
