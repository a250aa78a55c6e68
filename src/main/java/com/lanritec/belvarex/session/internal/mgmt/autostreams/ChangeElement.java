/*
 * Records one tracked change to a reference within a page scope: the old and new values, plus
 * flags for value, element, add/delete, list or page, and XSS encoding, which code in the same
 * package sets directly. Equality and hashing rest only on the reference text, with null treated
 * as empty. Ordering uses StreamChangeTracker.compareReferences, including against a
 * WatchElement's full reference, so the two kinds can be sorted together.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.autostreams.IChangeElement;

import java.io.Serializable;

public class ChangeElement implements IChangeElement, Serializable, Comparable<Object>
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(ChangeElement.class);

	private static final long serialVersionUID = 2339296546448129146L;

	String mReference;
	String mOriginalValue;
	String mNewValue;
	String[] mSplitRef;
	StreamChangeTracker.PageScope mScope;
	boolean mHasValueChange;
	boolean mHasElementChange; // used when HasValueChange, if above is true this means element vs attribute change
	boolean mHasAddDelete;
	boolean mXSSEncode;
	boolean mIsList;
	boolean mIsPage;
	String addOrDelete;

	ChangeElement( String aReference, StreamChangeTracker.PageScope aScope )
	{
		mReference = aReference;
		mScope = aScope;
	}
	

	public String getReference()
	{
		// Mapping null to empty keeps equals, hashCode and compareTo free of null checks.
		if (mReference == null)
		{
			return "";
		}
		return mReference;
	}
	
	
	public boolean equals(Object obj)
	{
		return ( obj != null && obj instanceof ChangeElement &&
				getReference().equals(((ChangeElement)obj).getReference()) );
	}
	
	public int hashCode()
	{
		return getReference().hashCode();
	}

	public int compareTo(Object aOther)
	{
		if (aOther instanceof ChangeElement)
		{
			return StreamChangeTracker.compareReferences(getReference(), ((ChangeElement)aOther).getReference());
		}
		else if (aOther instanceof WatchElement)
		{
			// A WatchElement is compared by its full reference.
			return StreamChangeTracker.compareReferences(getReference(), ((WatchElement)aOther).getReferenceFull());
		}
		else
		{
			// A null argument sorts before this element.
			if (aOther == null) return 1;  // Anything > null

			// If Other is something unknown ... sort based on names
			return StreamChangeTracker.compareReferences( getReference(),
					((ChangeElement)aOther).getReference() );

		}
	}
	

	public String getNewValue()
	{
		return mNewValue;
	}


	public boolean doXSSEncode()
	{
		return mXSSEncode;
	}
	
	public String toString()
	{
		return getReference() + " = " + mNewValue;
	}
}
