/*
 * Serializable pair of a ruleset name and a version string, filled through setters after the
 * no-argument constructor. Neither value is checked, so either may stay null.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

@SuppressWarnings("nls")
public class PegaRulesetVersionReportDTO implements Serializable
{
	private static final long serialVersionUID = 4217598826098658555L;

	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: PegaRulesetVersionReportDTO.java 0 2019-10-10 14:59:46Z - $");

    /**
     * Both values are kept as the strings given; the version is not parsed or checked for format.
     */
    private String rulesetName;
    private String rulesetVersion;


	public PegaRulesetVersionReportDTO()
	{
		super();
	}


	
	public String getRulesetName()
	{
		return rulesetName;
	}

	public void setRulesetName(final String rulesetName)
	{
		this.rulesetName = rulesetName;
	}

	public String getRulesetVersion()
	{
		return rulesetVersion;
	}

	public void setRulesetVersion( final String rulesetVersion )
	{
		this.rulesetVersion = rulesetVersion;
	}


}
