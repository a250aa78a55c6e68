/*
 * Decides whether a function type can be converted to the target function type given at
 * construction. It compares the parameter counts, then checks each parameter and the result
 * through ConversionValidator.
 */
package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.util.List;

/**
 * Perform validation of conversions to a function type: a function converts when it takes as many
 * parameters, each parameter of the target converts to the function's own, and the function's
 * result converts to the target's result.
 */
public class FunctionValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILFunctionType target;

	public FunctionValidator(final ILFunctionType target) {
		this.target = target;
	}

	/**
	 * @param functionType the source function
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILFunctionType functionType) {
		List<ILType> sourceParameters = functionType.getParameters();
		List<ILType> targetParameters = target.getParameters();
		// Differing counts fail before any parameter is looked at.
		if (sourceParameters.size() != targetParameters.size()) {
			return false;
		}
		for (int i = 0; i < sourceParameters.size(); i++) {
			// Here the target's parameter is passed first, while the result check below passes the
			// source's type first, so the two checks use opposite argument orders.
			if (!ConversionValidator.validate(targetParameters.get(i), sourceParameters.get(i))) {
				return false;
			}
		}
		return ConversionValidator.validate(functionType.getReturnType(), target.getReturnType());
	}
}
