/*
 * Holds one reference segment: a name, an optional subscript and a mode inferred from that
 * subscript, with both strings interned through StringPool. Instances come either from the public
 * constructor or from ReferenceElementFactory's pool, which builds them empty and calls initialize
 * on each acquire. initialize therefore sets every field afresh, so a reused object keeps nothing
 * from earlier use. The getters turn a null name or subscript into "".
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.util.collections.StringPool;

class ReferenceElement
{
	public static final String
		COPYRIGHT = "Copyright (c) 2005  Example Corp.",
		VERSION   = ModuleVersion.register(
			"$Id: ReferenceElement.java,v 1.5 2006/06/01 20:45:39 auser Exp $");

	/**
	 * The Class object is loaded by name on first use and cached in classReferenceElement.
	 */
	private static final LogHelper oLog = new LogHelper(
		( (ReferenceElement.classReferenceElement == null) ? (ReferenceElement.classReferenceElement = 
			loadClass("com.lanritec.belvarex.engine.clipboard.ReferenceElement")) : ReferenceElement.classReferenceElement) );

	
	/*
	 * For example - for the reference .Properties(mySubscript), 
	 * mName is "Properties", mSubscript is "mySubscript", and mNameWithSubscript is
	 * "Properties(mySubscript)".  Without a non-empty subscript
	 * (e.g. .MyProperty), mNameWithSubscript stays null.
	 */
	private String mName;
	private String mSubscript;
	private int mInferredMode;
	private boolean mHasSubscript;
	private String mNameWithSubscript;
	static Class classReferenceElement;

	protected ReferenceElement()
	{
	}
	
	public ReferenceElement(String aName, String aSubscript)
	{
		initialize(aName, aSubscript);
	}

	final void initialize(String aName, String aSubscript)
	{
		mName = (aName == null) ? null : StringPool.add(aName);
		
		mSubscript = (aSubscript == null) ? null : StringPool.add(aSubscript);

		// An empty subscript still counts as present here, while the mode and combined text below
		// treat it as absent. For example, "" gives hasSubscript true, mode 1 and toString null.
		mHasSubscript = (mSubscript != null);
		mNameWithSubscript = null;

		// The mode is 3 for index or symbolic subscripts, 4 for any other non-empty subscript, and
		// 1 when there is none.
		if ( (mSubscript != null) && (mSubscript.length() > 0) )
		{
			// Index or symbolic subscripts infer a different mode than other subscripts
			if ( (BasicReference.isIndex(mSubscript)) || (BasicReference.isSymbolic(mSubscript)) )
			{
				mInferredMode = 3;
			}
			else
			{
				mInferredMode = 4;
			}
			// The capacity is exact: the two lengths plus 2 for the parentheses, so "Properties"
			// and "mySubscript" give 10 + 11 + 2 = 23.
			StringBuffer sb = StringBufferFactory.acquire(mName.length() + mSubscript.length() + 2);
			sb.append(mName).append('(').append(mSubscript).append(')');
			mNameWithSubscript = StringPool.add(sb);
			StringBufferFactory.release(sb);
		}
		else
		{
			mInferredMode = 1;
		}
	}
	
	final int getInferredMode()
	{
		return mInferredMode;
	}

	final boolean hasSubscript()
	{
		return mHasSubscript;
	}
	
	final String getName()
	{
		return (mName == null) ? "" : mName;
	}
	
	final String getSubscript()
	{
		return (mSubscript == null) ? "" : mSubscript;
	}

	public final String toString()
	{
		return mNameWithSubscript;
	}

	final boolean hasSymbolicSubscript()
	{
		// Only the first character is tested here, unlike the BasicReference checks used by
		// initialize.
		return ((mSubscript != null) && (mSubscript.length() > 0) && (mSubscript.charAt(0) == '<'));
	}

	/**
	 * A missing class surfaces as an Error, which fails the static initialisation of oLog.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
