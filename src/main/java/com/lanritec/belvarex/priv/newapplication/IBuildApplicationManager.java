package com.lanritec.belvarex.priv.newapplication;

import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Declares operations for building a new application.
 *
 */
public interface IBuildApplicationManager
{
	/**
	 * All build inputs come in through the parameter page.
	 */
	void buildApplication(ParameterPage pxParams);
}
