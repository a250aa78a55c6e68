package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

/**
 * Validates whether an object can be converted to a Page Object.
 *
 */
public class ToPageValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * @param pageRecordType 
	 * @return true when conversion is possible
	 */
	@Override
	public Boolean visit(final ILPageRecordType pageRecordType) {
		// Any page converts to any page; no class compatibility between pages is checked.
		return true;
	}
}
