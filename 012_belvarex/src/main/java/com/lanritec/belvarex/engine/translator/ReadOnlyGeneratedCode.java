/*
 * Builds a GeneratedCode whose state is fixed by the constructor: every setter overridden here
 * throws IllegalAccessError instead of storing a value. Callers have to supply all values at
 * construction and must not pass an instance to code that sets them afterwards.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;

import java.util.List;

/**
 * GeneratedCode whose setters reject any modification.
 */
public class ReadOnlyGeneratedCode extends GeneratedCode {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	
	public static final String VERSION = ModuleVersion.register("$Id: ReadOnlyGeneratedCode.java,v 1.15 2006/04/26 21:10:39 asmith Exp $");
	
	public ReadOnlyGeneratedCode (String aJavaType, char aPegaType, char aMode, int aGeneratedType, boolean aMustHaveVariable)
	{
		// All values go to GeneratedCode. If that constructor called any of the setters overridden
		// below, construction itself would throw.
		super (aJavaType, aPegaType, aMode, aGeneratedType, aMustHaveVariable);
	}
	
	// overrides here

	public void setErrorMessages (List aErrorMessages)
	{
		// IllegalAccessError is an Error, not an Exception, so a caller's catch of Exception does
		// not intercept it.
		throw new IllegalAccessError ();
	}
	
	public void setGeneratedType (int aGeneratedType)
	{
		throw new IllegalAccessError ();
	}
	
	public void setJavaType (String aJavaType)
	{
		throw new IllegalAccessError ();
	}
	
	/**
	 * Both overloads of setJavaType are blocked, so the type can't be changed through either the
	 * String form or the TypeCodesJava form.
	 */
	public void setJavaType (TypeCodesJava aJavaType)
	{
		throw new IllegalAccessError ();
	}
	
	public void setMode (char aMode)
	{
		throw new IllegalAccessError ();
	}
	
	/**
	 * All three overloads of this setter, taking a char, a String or a type code object, throw in
	 * the same way.
	 */
	public void setPegaType (char aPegaType)
	{
		throw new IllegalAccessError ();
	}
	
	public void setPegaType (String aPegaType)
	{
		throw new IllegalAccessError ();
	}
	
	public void setPegaType (TypeCodesPega aPegaType)
	{
		throw new IllegalAccessError ();
	}
	
	/**
	 * The text buffers for primary, diagnostic primary, secondary and tertiary are all locked the
	 * same way.
	 */
	public void setPrimary (StringBuffer aPrimary)
	{
		throw new IllegalAccessError ();
	}
	
	public void setDiagnosticPrimary (StringBuffer aPrimary)
	{
		throw new IllegalAccessError ();
	}
	
	public void setSecondary (StringBuffer aSecondary)
	{
		throw new IllegalAccessError ();
	}
	
	public void setTertiary (StringBuffer aTertiary)
	{
		throw new IllegalAccessError ();
	}
	
	public void setPropInfo (PropertyInfo aPropInfo)
	{
		throw new IllegalAccessError ();
	}
	
	public void setMustHaveVariable (boolean aValue)
	{
		throw new IllegalAccessError ();
	}
	
	public void setHasUnresolvedAssemblyError (boolean aValue)
	{
		throw new IllegalAccessError ();
	}
	
	public void setDeclarativeReferences (List aList)
	{
		throw new IllegalAccessError ();
	}
	
	public void setRefNameOnly (boolean aValue)
	{
		throw new IllegalAccessError ();
	}
	
	public void setUseIfPresent (boolean aUseIfPresent)
	{
		throw new IllegalAccessError ();
	}
	
	public void setForcePAndCLookup (boolean aForcePAndCLookup)
	{
		throw new IllegalAccessError ();
	}

}
