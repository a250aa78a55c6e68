/*
 * Wraps the input of one skim, either major or minor, and records which kind it is. Each
 * constructor stores only its own input and sets the type, so the other input stays null. The
 * getters for the new version, the rule set name and the dependent version read from the input
 * that matches the type. toString builds a one-line description using the same dispatch.
 */
package com.lanritec.belvarex.priv.skim;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class SkimInputComposition {
	public static final String VERSION = ModuleVersion.register("$Id: SkimInputComposition.java 0 2019-10-10 14:59:50Z - $");
	/**
	 * Placeholder that toString prints in place of any null field value.
	 */
	private static final String BLANK = "<BLANK>";

	private SkimType skimType;
	private MajorSkimInput majorSkimInput;
	private MinorSkimInput minorSkimInput;
	/**
	 * Set by either constructor and reported by sendBackNewlyGeneratedKeys.
	 */
	private boolean sendBackNewlyGeneratedKeys;

	public SkimInputComposition(boolean sendBackNewlyGeneratedKeys, MajorSkimInput majorSkimInput){
		this.majorSkimInput = majorSkimInput;
		this.sendBackNewlyGeneratedKeys = sendBackNewlyGeneratedKeys;
		setSkimType(SkimType.major);
	}

	/**
	 * Package-private, so minor compositions can only be built inside this package, unlike major
	 * ones.
	 */
	SkimInputComposition(boolean sendNewlyGeneratedKeysBack, MinorSkimInput minorSkimInput){
		this.minorSkimInput = minorSkimInput;
		this.sendBackNewlyGeneratedKeys = sendNewlyGeneratedKeysBack;
		setSkimType(SkimType.minor);
	}

	public static enum SkimType{
		major,
		minor;
	}

	public SkimType getSkimType() {
		return skimType;
	}

	/**
	 * Package-private. The getters dereference the input for the current type, so switching the
	 * type on a composition built for the other kind makes them fail on a null input.
	 */
	void setSkimType(SkimType skimType) {
		this.skimType = skimType;
	}

	public String getNewRuleSetVersion(){
		if(getSkimType() == SkimType.major)
			return majorSkimInput.getNewRuleSetVersion();
		return minorSkimInput.getNewRuleSetVersion();
	}

	public String getRuleSetName(){
		if(getSkimType() == SkimType.major)
			return majorSkimInput.getRuleSetName();
		return minorSkimInput.getRuleSetName();
	}

	public String getDependentRuleSetVersion(){
		if(getSkimType() == SkimType.major)
			return majorSkimInput.getRuleSetVersion();
		// For a minor skim the dependent version is the ending version of the range; for a major
		// skim it is the single rule set version.
		return minorSkimInput.getRuleSetEndingVersion();
	}

	public boolean sendBackNewlyGeneratedKeys() {
		return sendBackNewlyGeneratedKeys;
	}

	public void setSendBackNewlyGeneratedKeys(boolean sendBackNewlyGeneratedKeys) {
		this.sendBackNewlyGeneratedKeys = sendBackNewlyGeneratedKeys;
	}

	public MajorSkimInput getMajorInput()
	{
		return majorSkimInput;
	}
	public MinorSkimInput getMinorInput()
	{
		return minorSkimInput;
	}

	public String toString() {
		// Uses the short-prefix style of Apache Commons Lang, giving output such as
		// SkimInputComposition[SkimType=Minor,RuleSetName=...]. A null input prints only the type,
		// each null field prints as <BLANK>, and any type other than major takes the minor branch.
		final ToStringBuilder info = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

		if(skimType == SkimType.major){
			info.append("SkimType", "Major");
			if(!EmptyUtils.isNull(getMajorInput())){
				info.append("SkimMode", EmptyUtils.isNull(getMajorInput().getSkimMode()) ? BLANK : getMajorInput().getSkimMode());
				info.append("RuleSetName", EmptyUtils.isNull(getMajorInput().getRuleSetName()) ? BLANK : getMajorInput().getRuleSetName());
				info.append("RuleSetVersion", EmptyUtils.isNull(getMajorInput().getRuleSetVersion()) ? BLANK : getMajorInput().getRuleSetVersion());
				info.append("NewRuleSetVersion", EmptyUtils.isNull(getMajorInput().getNewRuleSetVersion()) ? BLANK : getMajorInput().getNewRuleSetVersion());
				info.append("DependentRuleSetVersion", EmptyUtils.isNull(getDependentRuleSetVersion()) ? BLANK : getDependentRuleSetVersion());
				info.append("SendNewlyGeneratedKeysBack", sendBackNewlyGeneratedKeys());
			}
		}
		else{
			info.append("SkimType", "Minor");
			if(!EmptyUtils.isNull(getMinorInput())){
				info.append("RuleSetName", EmptyUtils.isNull(getMinorInput().getRuleSetName()) ? BLANK : getMinorInput().getRuleSetName());
				info.append("StaringRuleSetVersion", EmptyUtils.isNull(getMinorInput().getRuleSetStartingVersion()) ? BLANK : getMinorInput().getRuleSetStartingVersion());
				info.append("EndingRuleSetVersion", EmptyUtils.isNull(getMinorInput().getRuleSetEndingVersion()) ? BLANK : getMinorInput().getRuleSetEndingVersion());
				info.append("NewRuleSetVersion", EmptyUtils.isNull(getMinorInput().getNewRuleSetVersion()) ? BLANK : getMinorInput().getNewRuleSetVersion());
				info.append("DependentRuleSetVersion", EmptyUtils.isNull(getDependentRuleSetVersion()) ? BLANK : getDependentRuleSetVersion());
				info.append("SendNewlyGeneratedKeysBack", sendBackNewlyGeneratedKeys());
			}
		}
		return info.toString();
	}

}
