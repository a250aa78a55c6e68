package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.DefaultActionTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILValueType;

/**
 * Represents a default validator, should one particular type not define a specific type of validator.
 *
 */
class DefaultValidator extends DefaultActionTypeVisitor<Boolean> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 *
	 * @param type 
	 * @return false
	 */
	@Override
	protected Boolean handle(final ILType type) {
		// Fallback for every source type a subclass does not override, so unlisted combinations
		// are rejected.
		return false;
	}

	/**
	 * Value types can always be converted.
	 *
	 * @param valueType 
	 * @return true
	 */
	@Override
	public Boolean visit(final ILValueType valueType) {
		// Subclasses inherit this, so a value-type source converts to any target reached through
		// DefaultValidator or its subclasses.
		return true;
	}

}
