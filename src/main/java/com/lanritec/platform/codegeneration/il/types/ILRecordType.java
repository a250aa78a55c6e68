package com.lanritec.platform.codegeneration.il.types;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to represent {@link ILType} that have to be resolved with
 * additional context information.
 */
public interface ILRecordType extends ILType {
	/**
	 * The type of a property depends on context, so it is looked up through resolve instead of
	 * being fixed.
	 */
	String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Returns the {@link ILType} for a given property.
	 */
	ILType resolve(String property);
}
