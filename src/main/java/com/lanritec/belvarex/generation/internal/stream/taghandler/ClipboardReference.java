/*
 * Turns one clipboard reference string into a Java source expression when it is built, and getJava
 * returns that stored text. The case-insensitive "Param." prefix becomes a parameter lookup,
 * "$this." a read from the active page, a leading dot a property read through getPropertyVal, and
 * anything else a tools.getProperty call.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ClipboardReference implements IScalarPart
{

	/*
	 * Private data
	 */

	private static final String VERSION = ModuleVersion.register("$Id: ClipboardReference.java 596 2009-10-05 15:57:42Z bjones $");

	private static final LogHelper oLog = new LogHelper(ClipboardReference.class);

	private final static String PARAM_PAGE_REF = "Param.";
	private final static String THIS_PAGE_REF = "$this.";

	private final String mReference;
	private final String mGeneratedJava;

	/**
	 * @param aReference
	 *            should be a single clipboard page reference string including the page name
	 */
	public ClipboardReference(String aReference) {
		mReference = aReference;

		// A '$' at index 0 is allowed so that "$this." references get through; a '$' anywhere
		// later is rejected.
		if (aReference.indexOf('$') > 0)
		{
			throw new IllegalStateException("Embedded directives not processed");
		}

		if (mReference.regionMatches(true, 0, PARAM_PAGE_REF, 0, PARAM_PAGE_REF.length()))
		{
			// The cut keeps the dot, so "Param.Foo" gives ".Foo", and the next check strips it
			// only when that is the sole dot, giving "Foo"; "Param.A.B" keeps ".A.B".
			String sParamRef = mReference.substring(PARAM_PAGE_REF.length() - 1);

			if (sParamRef.lastIndexOf('.') == 0)
			{
				sParamRef = sParamRef.substring(1);
			}

			mGeneratedJava = "tools.getParamValue(\"" + sParamRef + "\")";
		}
		else if (mReference.regionMatches(true, 0, THIS_PAGE_REF, 0, THIS_PAGE_REF.length()))
		{
			// "$this.Name" is passed on as ".Name", keeping its leading dot.
			mGeneratedJava = "tools.getActive().getPageValue().getString(\"" + aReference.substring(THIS_PAGE_REF.length() - 1) + "\")";
		}
		else if (aReference.charAt(0) == '.')
		{
			mGeneratedJava = "getPropertyVal(tools, \"" + mReference + "\")";
		}
		else
		{
			mGeneratedJava = "tools.getProperty(\"" + mReference + "\").getStringValue()";
		}
	}

	/**
	 * Used to retrieve the java code for the clipboard reference.
	 * @return the generated java expression
	 */
	@Override
	public String getJava()
	{
		return mGeneratedJava;
	}

}
