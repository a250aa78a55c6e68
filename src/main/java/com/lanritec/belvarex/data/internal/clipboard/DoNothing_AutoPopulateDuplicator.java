/*
 * A no-op AutoPopulateDuplicator: one shared instance accepts copy operations and discards them,
 * and execute has nothing to run.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

final class DoNothing_AutoPopulateDuplicator implements AutoPopulateDuplicator
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Built eagerly at class load; the private constructor keeps this the only instance that
	 * getInstance returns.
	 */
	private static DoNothing_AutoPopulateDuplicator instance = new DoNothing_AutoPopulateDuplicator();

	private DoNothing_AutoPopulateDuplicator()
	{
		// nothing to do.
	}
	
	
	static DoNothing_AutoPopulateDuplicator getInstance()
	{
		// singleton
		return instance;
	}
	

	@Override
	public void addCopyOperation(ClipboardPageImpl targetPage, ClipboardPropertyAPI sourceProperty,
			boolean avoidChangeTracking, ClipboardPageBase topLevelDestinationPage,
			ReferencePropertyDuplicator referencePropertyDuplicator, ClipboardObject prospectiveParent)
	{
		// nothing to do
	}

	
	@Override
	public void execute()
	{
		// nothing to do
	}
}
