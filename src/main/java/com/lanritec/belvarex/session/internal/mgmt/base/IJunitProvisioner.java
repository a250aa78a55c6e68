/*
 * Declares a getter and setter for a DeclarativePageInstanceContainer, which JunitProvisioner
 * implements by reading and writing a data page handler's field.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IJunitProvisioner
{
	static final String VERSION = ModuleVersion.register("$Id: IJunitProvisioner.java 96379 2014-07-03 10:51:56Z AuthorThree $");
	DeclarativePageInstanceContainer getContainer();
	void setContainer(DeclarativePageInstanceContainer aContainer) ;
}
