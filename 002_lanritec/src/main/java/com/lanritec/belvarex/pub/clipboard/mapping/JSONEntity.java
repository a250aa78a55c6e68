package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Interface JSONEntity Represents an entity in a JSON data stream.
 * 
 */

public interface JSONEntity extends DataStreamEntity {

	public static final String VERSION = ModuleVersion
			.register("$Id: JSONEntity.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

	/**
	 * Returns the JSON element kind of this entity, as distinct from its clipboard type.
	 */
	ElementType getJSONPropertyType();

}
