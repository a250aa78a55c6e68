/*
 * Declares a factory that returns a PRObjectWrapper for a class given as a Class, a class name or
 * another object, and lets the generator class used to produce wrappers be set and then
 * instantiated through getGeneratorInstance.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;

/**
 * Factory for PRObjectWrapper instances.
*/

public interface PRObjectWrapperFactory
{
	/**
	 * Interface fields are implicitly static and final, so the version is registered once, when
	 * the interface is initialized.
	 */
	final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperFactory.java 69724 2013-09-24 19:19:02Z TomBrandt $");

	public void setWrapperGenerator (Class generatorClass);
	public PRObjectWrapperGenerator getGeneratorInstance() throws PRRuntimeException;
	
	public PRObjectWrapper getWrapperForClass(Class undecoratedClass)
		throws PRObjectWrapperException;

	public PRObjectWrapper getWrapperForClass(String undecoratedClassName)
		throws PRObjectWrapperException;

	public PRObjectWrapper getWrapperForClass(Object undecoratedClassName)
		throws PRObjectWrapperException;
	
	public PRObjectWrapper getWrapper(String undecoratedClassName)
		throws PRObjectWrapperException;

	public PRObjectWrapper getWrapper(String undecoratedClassName, Object dataType)
		throws PRObjectWrapperException;
}
