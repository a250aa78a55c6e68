package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

/**
 * Perform validation of conversion of a statement when the type to be converted
 * to is a trueFalse.
 *
 */
public class ToTrueFalseValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 *
     * @param scalar 
	 * @return true when conversion is possible 
	 */
	@Override
	public Boolean visit(final ILScalar scalar) {
		// Date, time and CHARACTER scalars are rejected; numbers and text are accepted.
		switch (scalar) {
		case INTEGER:
		case DECIMAL:
		case DOUBLE:
		case TRUEFALSE:
		case TEXT:
			return true;
		default:
			return super.visit(scalar);
		}
	}
}
