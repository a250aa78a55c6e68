/*
 * An immutable holder of one property name, which toString also returns, so a definition prints as
 * the bare name in lists and logs.
 */
package com.lanritec.belvarex.priv.datamodeling.pojo;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A property of a class published to BI, as BIAppModelOverride lists them per class.
 */
public class BIPropertyDefinition
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String propertyName;

	public BIPropertyDefinition(String propertyName)
	{
		this.propertyName = propertyName;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	@Override
	public String toString()
	{
		return propertyName;
	}
}
