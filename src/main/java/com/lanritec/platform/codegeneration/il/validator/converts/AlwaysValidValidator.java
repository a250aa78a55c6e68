package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.DefaultActionTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

/**
 * Visitor Validator used to validate any action. Conversion will never fail.
 */
public class AlwaysValidValidator extends DefaultActionTypeVisitor<Boolean> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
     *
	 * @param type 
	 * @return true 
	 */
	@Override
	protected Boolean handle(final ILType type) {
		// Accepts every source type, including the ones DefaultValidator would reject, so a
		// conversion to a value type always validates.
		return true;
	}

}
