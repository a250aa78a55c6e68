/*
 * A ReferencePropertyDuplicator that repairs no references: when debug logging is on, it only logs
 * the copied property's forward or back reference links, and it returns a fixed result. Execute
 * and clear do nothing, and getInstance returns one shared instance.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

final class DoNothing_ReferencePropertyDuplicator implements ReferencePropertyDuplicator
{
	private static final String VERSION = ModuleVersion.register("$Id: DoNothing_ReferencePropertyDuplicator.java 207693 2016-08-11 23:17:59Z RileyStone $");

	private static DoNothing_ReferencePropertyDuplicator mInstance = new DoNothing_ReferencePropertyDuplicator();

	private DoNothing_ReferencePropertyDuplicator()
	{
		//just will make it the do-nothing copier
	}

	static DoNothing_ReferencePropertyDuplicator getInstance()
	{
		return mInstance;
	}

	@Override
	public boolean addForwardReference(ClipboardPropertyImpl lhs, ClipboardPropertyImpl rhs)
	{
		if (ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled())
		{
			// The push before and the pop after enclose the single debug line that names the
			// reference and its source.
			ReferencePropertyLink.oCopyOperationsLog.push("Copying forward reference which will not be repaired");
			ReferencePropertyLink.oCopyOperationsLog.debug(rhs.getmReferenceInformation().getReferencePropertyReference()
													+ " to src " + rhs.getmReferenceInformation().getSourcePropertyReference());
			ReferencePropertyLink.oCopyOperationsLog.pop();
		}
		//false is the code for no changes to be made to target rhs
		return false;
	}

	@Override
	public boolean addBackReference(ClipboardPropertyImpl lhs, ClipboardPropertyImpl rhs)
	{
		if (ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled())
		{
			ReferencePropertyLink.oCopyOperationsLog.debug("Copying back references which will not be repaired (ref -> src): ");
			// The back links come from rhs only; the loop also stops if the returned iterator is
			// null.
			Iterator<ReferencePropertyLink.I> backRefItr = rhs.getmBackReferenceInformation(false).iterator();
			while (backRefItr != null && backRefItr.hasNext())
			{
				ReferencePropertyLink.I backLink = backRefItr.next();
				if(ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled())
				{
					ReferencePropertyLink.oCopyOperationsLog.debug("  "+backLink.getReferencePropertyReference()+ " -> " + backLink.getSourcePropertyReference());
				}
			}
		}
		// Always returns true, unlike addForwardReference, which always returns false, whatever
		// was logged.
		return true;
	}

	@Override
	public void execute()
	{
		//nothing
	}

	@Override
	public void clear()
	{
		//nothing
	}
}
