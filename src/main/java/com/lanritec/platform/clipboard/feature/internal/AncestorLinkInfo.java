/*
 * Holds one upward link: the node's name under its parent (a page key or a decimal list index) and
 * the parent object. Only the name is serialized; the transient parent becomes null after default
 * deserialization.
 */
package com.lanritec.platform.clipboard.feature.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class AncestorLinkInfo implements Serializable
{
	private static final String VERSION = ModuleVersion.register("$Id:$");	//$NON-NLS-1$

	private static final long serialVersionUID = 7526472295622776147L;
	private String mCurrentNodeName;
	
	private transient Object mParent;

	public String getName()
	{
		return mCurrentNodeName;
	}
	public Object getParent()
	{
		return mParent;
	}
	public AncestorLinkInfo(String aName, Object aParentProperty)
	{
		super();
		mCurrentNodeName = aName;
		mParent = aParentProperty;
	}
}
