/*
 * Holds one install outcome as a text label and an integer code, along with a reason, extra
 * information, a match count, a superseded-by value and a rule resolution error flag. The named
 * setters such as setInstalled write both the label and the code from the matching constants.
 * setInstallStatus and setInstallValue each change only one of the two, so calling them alone can
 * leave the pair out of step.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class InstallStatus
{
    private static final String VERSION = 
        ModuleVersion.register("$Id: InstallStatus.java 135175 2015-05-06 11:03:37Z DavisWalsh $");
	public static final String INSTALLED = "INSTALLED";
	public static final String NOT_INSTALLED = "NOT INSTALLED";
	public static final String PARTIAL_INSTALL = "PARTIAL INSTALL";
	/**
	 * The label for this constant is the word SUPERSEDED, and setIncluded writes it.
	 */
	public static final String MIGHT_BE_INCLUDED = "SUPERSEDED";
	public static final String RR_INCORRECT_INSTALL = "RULE RESOLUTION ERROR";
	public static final String UNKNOWN = "UNKNOWN";

	public static final int INT_INSTALLED = 1;
	public static final int INT_NOT_INSTALLED = -1;
	public static final int INT_PARTIAL_INSTALL = 0;
	public static final int INT_MIGHT_BE_INCLUDED = 2;
	public static final int INT_RR_INCORRECT_INSTALL = -2;

	/**
	 * Kept apart from InstallStatus; none of the status setters change it.
	 */
	private boolean RRError = false;		//A "true" value indicates that the scanner detected an error with this rule install instance that requires Rule Resolution

	/**
	 * A new object has an empty label and the code -10, the same value setUnknown uses, even
	 * though the label is not UNKNOWN.
	 */
	private String InstallStatus = "";
	private int InstallValue = -10;
	private String Reason = "";
	/**
	 * Unlike the other text fields, this starts as null rather than an empty string.
	 */
	private String Information;
	private int MatchCount = 0;
	private String SupercededBy = "";

	public int getMatchCount()
	{
		return MatchCount;
	}
	public void setMatchCount(int aMatchCount)
	{
		this.MatchCount = aMatchCount;
	}

	public String getReason()
	{
		return Reason;
	}
	public void setReason(String aReason)
	{
		this.Reason = aReason;
	}

	public String getInformation()
	{
		return Information;
	}
	public void setInformation(String aInformation)
	{
		this.Information = aInformation;
	}

	/**
	 * Builds a new list on each call, holding all six labels, with UNKNOWN fifth and the rule
	 * resolution error last.
	 */
	public static ArrayList<String> getAllInstallStatus()
	{
		ArrayList<String> arrInput = new ArrayList<String>();
		arrInput.add(INSTALLED);
		arrInput.add(NOT_INSTALLED);
		arrInput.add(PARTIAL_INSTALL);
		arrInput.add(MIGHT_BE_INCLUDED);
		arrInput.add(UNKNOWN);
		arrInput.add(RR_INCORRECT_INSTALL);

		return arrInput;
	}

	public String getInstallStatus()
	{
		return InstallStatus;
	}
	public void setInstallStatus(String aInstallStatus)
	{
		this.InstallStatus = aInstallStatus;
	}
	public int getInstallValue()
	{
		return InstallValue;
	}
	public void setInstallValue(int aInstallValue)
	{
		this.InstallValue = aInstallValue;
	}

	public void setInstalled()
	{
		setInstallStatus(INSTALLED);
		setInstallValue(INT_INSTALLED);
	}

	public void setNotInstalled()
	{
		setInstallStatus(NOT_INSTALLED);
		setInstallValue(INT_NOT_INSTALLED);
	}

	public void setPartialInstall()
	{
		setInstallStatus(PARTIAL_INSTALL);
		setInstallValue(INT_PARTIAL_INSTALL);
	}

	public void setIncluded()
	{
		setInstallStatus(MIGHT_BE_INCLUDED);
		setInstallValue(INT_MIGHT_BE_INCLUDED);

	}

	public void setUnknown()
	{
		setInstallStatus(UNKNOWN);
		// No named constant exists for -10, so it is written directly here and in the field's
		// starting value.
		setInstallValue(-10);
	}

	public void setIncorrectInstall()
	{
		setInstallStatus(RR_INCORRECT_INSTALL);
		setInstallValue(INT_RR_INCORRECT_INSTALL);
	}

	public boolean isRRError()
	{
		return RRError;
	}
	public void setRRError(boolean aError)
	{
		this.RRError = aError;
	}
	public String getSupercededBy()
	{
		return SupercededBy;
	}
	public void setSupercededBy(String aSupercededBy)
	{
		this.SupercededBy = aSupercededBy;
	}


}
