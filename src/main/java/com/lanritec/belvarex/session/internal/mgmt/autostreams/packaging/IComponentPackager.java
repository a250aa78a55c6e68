/*
 * Declares packageComponent, the single operation through which each packager adds its component
 * to the offline package.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IComponentPackager {

	public static final String VERSION = ModuleVersion.register("$Id: IComponentPackager.java 130769 2015-04-07 07:25:30Z SamRivera $");
	
	/**
	 * Packages the component.
	 */
	public void packageComponent();

}
