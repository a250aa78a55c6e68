/*
 * Bundles a property reference with its top-level page and parent page, as given at construction.
 * The fields are public and not final, so other code may reassign them directly. Each getter
 * returns the field's current value.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ReferenceAndContext
{
	private static final String VERSION = ModuleVersion.register("$Id: ReferenceAndContext.java 153685 2015-09-15 08:56:15Z QuinnMarsh $");

	public PropertyReference.I mReference;

	public ClipboardPage mTopLevelPage;

	public ClipboardPage mParentPage;

	public ReferenceAndContext(PropertyReference.I aReference, ClipboardPage aTopLevelPage, ClipboardPage aParentPage)
	{
		mReference = aReference;
		mTopLevelPage = aTopLevelPage;
		mParentPage = aParentPage;
	}

	public PropertyReference.I getReference()
	{
		return mReference;
	}

	public ClipboardPage getTopLevelPage()
	{
		return mTopLevelPage;
	}

	public ClipboardPage getParentPage()
	{
		return mParentPage;
	}
}
