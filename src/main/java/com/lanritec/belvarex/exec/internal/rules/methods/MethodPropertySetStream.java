package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  Implements the Property-Set-Stream step method, as an internal step method.
 */
public class MethodPropertySetStream implements ExecuteStepMethod {
	private static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetStream.java 596 2009-10-05 15:57:42Z mbrown $");
	
	/**
	 * Constructor for this class
	 */
	public MethodPropertySetStream() {
		super();
	}
	
	/**
	 * Generates the assembly for the step method
	 *
	 * @param aContext - Activity Assembly Context
	 */
	public void executeActivityMethod ( ActivityAssemblerContext aContext) {
		// Raise error, if not enough parameters, and break out of the method
		if (aContext.mFUA.isEditing()) {
			// In edit mode, a step without the required parameters stops before any code is
			// generated.
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(
					aContext,
					aContext.mCurrentStepContext.mStepMethodName))
			{
				return;
			}
		}
		
		// Get the stream class parameter
		String streamClass = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamClass");

		// All code generation is delegated; the value passed as true is fixed for this step
		// method.
		ActivityUtilityMethods.propertySetStream(aContext,streamClass, true);
	}
}
