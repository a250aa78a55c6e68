package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.regex.Matcher;

/**
 * Singleton that holds the naming rules for declarative page names and directory keys.
 */
public class DeclarativePageConstantsImpl implements DeclarativePageConstantsAPI
{
	public static final String	COPYRIGHT	= "Copyright (c) 2007  Pegasystems Inc.";
	public static final String	VERSION		= ModuleVersion.register("$Id: DeclarativePageConstantsImpl.java 0 2019-10-10 14:59:01Z - $");

	/**
	 * Runs once, when the singleton is created, and logs only if declarative pages are disabled.
	 */
	private DeclarativePageConstantsImpl()
	{
		if (!gEnabled)
		{
			oLog.infoForced("Declarative pages disabled on this node.");
		}
	}

	public static final LogHelper oLog = new LogHelper(DeclarativePageConstantsImpl.class);

	/**
	 * This must stay after any static field the constructor reads. Static initialisers run in
	 * textual order, so a field declared later would still be unset here. oLog is declared above
	 * this line.
	 */
	private static final DeclarativePageConstantsImpl gInstance = new DeclarativePageConstantsImpl();

	public static final DeclarativePageConstantsImpl getInstance()
	{
		return gInstance;
	}

	/**
	 * Filter page name - removes the suffix, i.e. _pzKey_987654321987 from the Declare_Ref page
	 * @param aName the page name to be flitered
	 * @return the filtered page name
	 */
	public final String filterPageName(String aName)
	{
		// For example, "Declare_Ref_X_pzKey_123" becomes "Declare_Ref_X". If the suffix would
		// leave nothing after the prefix, the name is returned unchanged.
		if (aName.startsWith("Declare_Ref_"))
		{
			int idx = aName.lastIndexOf("_pzKey_");
			if (idx > "Declare_Ref_".length())
				return aName.substring(0, idx);
			else
				return aName;
		}
		else
			return aName;
	}

	/**
	 * Builds a directory key for a Declare_Ref page from the definition key and the page name,
	 * separated by '@'.
	 * @param aDefKey the definition key
	 * @param aPageName the page name
	 * @return the new directory key
	 */
	public final String refGetDirKey(String aDefKey, String aPageName)
	{
		// For example, def key "K" and page "P" give "K@P". Only the first '@' is used for
		// splitting, so the def key itself must not contain '@'.
		return StringUtils.concat(0, aDefKey, "@", aPageName);
	}

	/**
	 * Gets a definition key from the directory key.
	 * @param aDirKey the directory key
	 * @return the definition key
	 */
	public final String getDefKey(String aDirKey)
	{
		int idx = aDirKey.indexOf("@");
		if (idx >= 0)
			return aDirKey.substring(0, idx);
		else
			return aDirKey;
	}

	/**
	 * Returns the Declare_Ref pagename from the Declare_Ref directory key.
	 * @param aRefDirKey the directory key
	 * @return the pagename
	 */
	public final String refGetPageName(String aRefDirKey)
	{
		// If there is no '@', indexOf returns -1, so the whole key is returned.
		return aRefDirKey.substring((aRefDirKey.indexOf("@") + 1));
	}

	/**
	 * Checks whether the directory key belongs to the Declare_Ref page.
	 * @param aDirKey the directory key
	 * @return true if it is the Declare_Ref reference page, false otherwise
	 */
	public final boolean isRefPage(String aDirKey)
	{
		return aDirKey.indexOf("@") >= 0;
	}

	/**
	 * Get the DP's Name from the parameterized DP's Name.
	 * The parameterized-DP's name format is <DPName>_pz<Parameter-Values>.
	 * So, to find if the DP's name is a parameterized one, look for the '_pz' token in the name.
	 */
	@Override
	public String getDPNameFromParameterizedDPName(String aName)
	{
		String dpName = aName;
		if(dpName != null)
		{
			// The pattern is only tried on names that end in "pz". Any other name is returned as
			// given, even if it contains "_pz".
			if(!dpName.endsWith("pz"))
				return dpName;
			Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aName);
			if(matcher.find())
				dpName = aName.substring(0, matcher.start());
		}
		return dpName;
	}

	/**
	 * Get the DP's Name & parameter suffix from the parameterized DP's Name.
	 * The parameterized-DP's name format is <DPName>_pz<Parameter-Values>.
	 * So, to find if the DP's name is a parameterized one, look for the '_pz' token in the name.
	 */
	@Override
	public String[] getDPFromParameterizedDPName(String aName)
	{
		// For a null name, both slots stay null. If nothing matches, the second slot is "" rather
		// than null.
		String[] dpName = new String[2];
		if(aName != null)
		{
			Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aName);
			if(matcher.find())
			{
				dpName[0] = aName.substring(0, matcher.start());
				dpName[1] = aName.substring(matcher.start());
			}
			else
			{
				dpName[0] = aName;
				dpName[1] = "";
			}
		}
		return dpName;
	}

	/**
	 * This method is used to find out whether the dp name specifies a parameterized DP
	 * Eg: 
	 * 		- Get a parameterized DP - D_EmployeeList_pzCompanyHandle@UK
	 * 		- Get a non-parameterized DP - D_EmployeeList
	 */
	@Override
	public boolean isParameterizedDPName(String aName)
	{
		boolean isParamDPName = false;
		if(aName != null)
		{
			String dpName = null;
			Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aName);
			if(matcher.find())
			{
				dpName = aName.substring(0, matcher.start());
				// A match at position 0 leaves an empty DP name, so that case is not counted as
				// parameterized.
				if(dpName.length() > 0)
					isParamDPName = true;
			}
		}
		return isParamDPName;
	}
}
