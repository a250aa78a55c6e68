/*
 * Answers whether a source type may be converted to CHARACTER. Visiting a CHARACTER scalar gives
 * true, and every other scalar is passed on to DefaultValidator, whose answer is returned
 * unchanged.
 */
package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 * Perform validation of conversions to CHARACTER: only a character converts; no converter makes one from another scalar.
 */
public class ToCharacterValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * @param scalar
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILScalar scalar) {
		switch (scalar) {
		case CHARACTER:
			return true;
		default:
			return super.visit(scalar);
		}
	}

}
