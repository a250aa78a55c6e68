package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;

/**
 * Supplies object wrappers by class, class name, instance or name, built with a configurable
 * generator.
 */
public interface PRObjectWrapperFactory
{
	public static final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperFactory.java 0 2019-10-10 14:59:45Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
	
	/**
	 * Set the Wrapper Generator to be used by the factory.
	 * 
	 * @param aWrapperClass - the Class of the generator which should be used (and instantiated) by subsequent calls to
	 *        getWrapperForClass calls
	 */
	void setWrapperGenerator(Class aWrapperClass);

	PRObjectWrapperGenerator getGeneratorInstance()
		throws PRRuntimeException;

	PRObjectWrapper getWrapperForClass(Class aClass)
		throws PRObjectWrapperException;

	PRObjectWrapper getWrapperForClass(String aClassName)
		throws PRObjectWrapperException;

	public abstract PRObjectWrapper getWrapperForClass(Object aObject)
		throws PRObjectWrapperException;

	public abstract PRObjectWrapper getWrapper(String aName)
		throws PRObjectWrapperException;
	
	PRObjectWrapper getWrapper(String aName, Object aParam)
		throws PRObjectWrapperException;
}
