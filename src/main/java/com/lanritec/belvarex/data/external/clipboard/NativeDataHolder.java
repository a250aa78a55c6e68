/*
 * Pairs a string form of a value with its native object, both set at construction and exposed only
 * through getters. Java serialization of an instance succeeds only if the native object is null or
 * is itself serializable.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class NativeDataHolder implements Serializable
{
	private static final long serialVersionUID = 7526482295622876147L;
	private static final String VERSION = ModuleVersion.register("$Id: NativeDataHolder.java 203249 2016-07-13 10:06:34Z CaseyLane $");

	private String mStringValue;
	private Object mNativeValue;

	public NativeDataHolder(String aStringValue, Object aNativeValue)
	{
		mStringValue = aStringValue;
		mNativeValue = aNativeValue;
	}
	
	public String getStringValue()
	{
		return mStringValue;
	}
	
	public Object getNativeValue()
	{
		return mNativeValue;
	}
}
