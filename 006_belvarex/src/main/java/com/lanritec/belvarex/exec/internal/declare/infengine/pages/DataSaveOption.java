/*
 * Holds one save option for a declarative page: a when rule with its parameters, a save option
 * type and name, and the details for one way of saving (activity parameters, a data transform with
 * a validate rule, or a robotic automation reference with a timeout). Every public constructor
 * chains into the protected one, so the five common fields are always set in one place; fields a
 * constructor does not touch stay null, or 0 for the timeout. There are no setters. toStringMap
 * renders the fields into a new map with placeholder text for nulls, and toString prints that map.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class DataSaveOption
{
	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION =	   ModuleVersion.register("$Id: DataSaveOption.java 0 2019-10-10 14:59:01Z - $");

	private StringMap whenRule;
	private StringMap whenParameters;
	private String saveOptionType;
	private String saveOption;
	private StringMap activityParameters;
	private String dataTransformRule;
	private StringMap dataTransformParameters;
	private String validateRule;
	private boolean externalSystemUpdate = true;
	private String mAppliesToClass;
	private String mRoboticAutomationCaseType;
	private String mRoboticAutomationId;
	/**
	 * Stays 0 unless the constructor that takes a timeout is used.
	 */
	private int mRoboticAutomationTimeout;

	/**
	 * Shared base for all three public constructors, which call it directly or through the
	 * eight-argument form.
	 */
	protected DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType,
			String saveOption, boolean doesExternalSystemUpdate)
	{
		this.whenRule = whenRule;
		this.whenParameters = whenParameters;
		this.saveOptionType = saveOptionType;
		this.saveOption = saveOption;
		this.externalSystemUpdate = doesExternalSystemUpdate;
	}

	/**
	 * Data transform variant; activityParameters and the robotic automation fields stay null.
	 */
	public DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType,
			String saveOption, String dataTransformRule, StringMap dataTransformParameters,
			String validateRule, boolean doesExternalSystemUpdate)
	{
		this(whenRule, whenParameters, saveOptionType, saveOption, doesExternalSystemUpdate );
		this.dataTransformRule = dataTransformRule;
		this.dataTransformParameters = dataTransformParameters;
		this.validateRule = validateRule;
	}

	/**
	 * Activity variant; the data transform, validate rule and robotic automation fields stay null.
	 */
	public DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType,
			String saveOption, StringMap activityParameters, boolean doesExternalSystemUpdate)
	{
		this(whenRule, whenParameters, saveOptionType, saveOption, doesExternalSystemUpdate );
		this.activityParameters = activityParameters;
	}

	/**
	 * The single roboticAutomation argument lands in exactly one of two fields. For example, type
	 * "RoboticAutomation" with value "X" makes getRoboticAutomationCaseType return "X" while
	 * getRoboticAutomationId returns null. Any other type, including null, stores "X" as the id
	 * instead.
	 */
	public DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType,
			String saveOption, String dataTransformRule, StringMap dataTransformParameters,
			String validateRule, boolean doesExternalSystemUpdate, String appliesToClass, String roboticAutomation, int roboticAutomationTimeout)
	{
		this(whenRule, whenParameters, saveOptionType, saveOption, dataTransformRule, dataTransformParameters, validateRule, doesExternalSystemUpdate);
		this.mAppliesToClass = appliesToClass;
		if("RoboticAutomation".equals(saveOptionType)) {
			this.mRoboticAutomationCaseType = roboticAutomation;
		} else {
			this.mRoboticAutomationId = roboticAutomation;
		}
		this.mRoboticAutomationTimeout = roboticAutomationTimeout;
	}

	public StringMap getWhenRule()
	{
		return whenRule;
	}

	public StringMap getWhenParameters()
	{
		return whenParameters;
	}

	public String getSaveOptionType()
	{
		return saveOptionType;
	}

	public String getSaveOption()
	{
		return saveOption;
	}

	public StringMap getActivityParameters()
	{
		return activityParameters;
	}

	public String getDataTransformRule()
	{
		return dataTransformRule;
	}
	public String getValidateRule()
	{
		return validateRule;
	}
	public StringMap getDataTransformParameters()
	{
		return dataTransformParameters;
	}

	/**
	 * Builds a fresh map on each call, so the text follows HashStringMap's own toString format.
	 */
	public String toString()
	{
		return this.toStringMap().toString();
	}

	public boolean doesExternalSystemUpdate()
	{
		return externalSystemUpdate;
	}

	public StringMap toStringMap()
	{
		StringMap map = new HashStringMap();

		// Locals shadow the fields and swap null for placeholder text, so every key written below
		// gets a non-null value.
		String saveOption = (this.saveOption == null) ? "No save option defined" : this.saveOption;
		String saveOptionType = (this.saveOptionType == null) ? "No save option type defined" : this.saveOptionType;
		String whenRuleName = (whenRule == null) ? "No when rule defined" : whenRule.toString();

		String whenParamters = (whenParameters == null) ?
				"No when rule parameters defined" :
					whenParameters.toString();

		// The local saveOptionType is never null here, so equals cannot throw. The match is
		// case-sensitive, and any type other than "simplesave" or "activity", such as
		// "RoboticAutomation", adds only the five common keys. The robotic automation fields and
		// appliesToClass never appear in the map.
		if(saveOptionType.equals("simplesave"))
		{
			String dataTransformRule = (this.dataTransformRule == null) ?
					"No data transform rule defined" :
						this.dataTransformRule.toString();

					String dataTransformParameters = (this.dataTransformParameters == null) ?
							"No data transform parameters defined" :
								this.dataTransformParameters.toString();

							String validateRule = (this.validateRule == null) ?
									"No validate rule defined" :
										this.validateRule.toString();

									map.putString("DataTransformRule", dataTransformRule);
									map.putString("DataTransformParameters", dataTransformParameters);
									map.putString("ValidateRule", validateRule);

		} else if (saveOptionType.equals("activity"))
		{
			String activityParamters = (this.activityParameters == null) ?
					"No activity paramters defined" :
						this.activityParameters.toString();
					// Consumers must look this key up with exactly this spelling.
					map.putString("ActivityParamters", activityParamters);
		}

		map.putString("SaveOption", saveOption);
		map.putString("SaveOptionType", saveOptionType);
		map.putString("WhenRule", whenRuleName);
		map.putString("WhenParameters", whenParamters);
		// Written as the text "true" or "false".
		map.putString("ExternalSystemUpdateFlag", String.valueOf(this.externalSystemUpdate));

		return map;
	}

	public String getAppliesToClass() {
		return this.mAppliesToClass;
	}

	/**
	 * After the robotic automation constructor, at most one of this value and
	 * getRoboticAutomationId is non-null, depending on saveOptionType.
	 */
	public String getRoboticAutomationCaseType() {
		return this.mRoboticAutomationCaseType;
	}

	public String getRoboticAutomationId() {
		return this.mRoboticAutomationId;
	}

	public int getroboticAutomationTimeout() {
		return this.mRoboticAutomationTimeout;
	}
}
