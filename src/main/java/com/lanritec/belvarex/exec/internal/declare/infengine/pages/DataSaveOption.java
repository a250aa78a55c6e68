/*
 * Holds one data page save option: a when rule with its parameters, the save option and its type,
 * and settings that depend on the type, namely a data transform with parameters and a validate
 * rule for one shape, activity parameters for another, and applies-to class and robotic automation
 * fields for the longest constructor. Every public constructor chains to the protected
 * five-argument one and then sets only the fields its shape uses, leaving the rest null or zero.
 * toStringMap renders the held values as a readable map, substituting placeholder text for nulls,
 * and toString prints that map.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class DataSaveOption {

	private static final String VERSION_STAMP = ModuleVersion.register(
			"$Id:$");

	private StringMap whenRule;
	private StringMap whenParameters;
	private String saveOptionType;
	private String saveOption;
	private StringMap activityParameters;
	private String dataTransformRule;
	private StringMap dataTransformParameters;

	private String validateRule;
	private boolean externalSystemUpdate;
    private String mAppliesToClass;
	private String mRoboticAutomationCaseType;
	private String mRoboticAutomationId;
	private int mRoboticAutomationTimeout;

	/**
	 * Base constructor that every other constructor chains to; fields outside its argument list
	 * stay null or zero unless the calling constructor sets them.
	 */
	protected DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType, String saveOption,
			boolean doesExternalSystemUpdate) {
		// Initialize this variable with default value true
		externalSystemUpdate = true;
		this.whenRule = whenRule;
		this.whenParameters = whenParameters;
		this.saveOptionType = saveOptionType;
		this.saveOption = saveOption;
		externalSystemUpdate = doesExternalSystemUpdate;

	}

	public DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType, String saveOption,
			String dataTransformRule, StringMap dataTransformParameters, String validateRule,
			boolean doesExternalSystemUpdate) {
		this(whenRule, whenParameters, saveOptionType, saveOption, doesExternalSystemUpdate);
		this.dataTransformRule = dataTransformRule;
		this.dataTransformParameters = dataTransformParameters;

		this.validateRule = validateRule;
	}

	public DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType, String saveOption,
			StringMap activityParameters, String validateRule, boolean doesExternalSystemUpdate) {
		this(whenRule, whenParameters, saveOptionType, saveOption, doesExternalSystemUpdate);

		this.validateRule = validateRule;

		this.activityParameters = activityParameters;
	}

	public DataSaveOption(StringMap whenRule, StringMap whenParameters, String saveOptionType, String saveOption,
			StringMap activityParameters, boolean doesExternalSystemUpdate) {
		this(whenRule, whenParameters, saveOptionType, saveOption, doesExternalSystemUpdate);
		this.activityParameters = activityParameters;
	}

	/**
	 * Extends the data transform constructor with the applies-to class and robotic automation
	 * settings; raData goes to one of two fields by save option type, e.g. type
	 * "RoboticAutomation" stores it as the case type and leaves the id null, while any other type,
	 * null included, stores it as the id.
	 */
	public DataSaveOption(  StringMap whenRule, StringMap whenParameters, String saveOptionType, String saveOption,
                            String dataTransformRule, StringMap dataTransformParameters, String validateRule,
                            boolean doesExternalSystemUpdate, String mAppliesToClass, String raData, int raTimeOut) {
        this(whenRule, whenParameters, saveOptionType, saveOption, dataTransformRule, dataTransformParameters, validateRule, doesExternalSystemUpdate);
        this.mAppliesToClass = mAppliesToClass;
        // raData is the case type for robotic automation, otherwise the automation id
        if ("RoboticAutomation".equals(saveOptionType))
        {
            this.mRoboticAutomationCaseType = raData;
        }
        else
        {
            this.mRoboticAutomationId = raData;
        }
        // The timeout is stored as given for every save option type.
        this.mRoboticAutomationTimeout = raTimeOut;
    }

	public StringMap getWhenRule() {
		return whenRule;
	}

	public StringMap getWhenParameters() {
		return whenParameters;
	}

	public String getSaveOptionType() {
		return saveOptionType;
	}

	public String getSaveOption() {
		return saveOption;
	}

	public StringMap getActivityParameters() {
		return activityParameters;
	}

	public String getDataTransformRule() {
		return dataTransformRule;
	}

	public String getValidateRule() {
		return validateRule;
	}

	public StringMap getDataTransformParameters() {
		return dataTransformParameters;
	}

	public String toString() {
		return toStringMap().toString();
	}

	public boolean doesExternalSystemUpdate() {
		return externalSystemUpdate;
	}

	public StringMap toStringMap() {
		StringMap map = new HashStringMap();


		// Locals shadow the fields so the placeholders appear only in the map and the object is
		// left unchanged; the branch tests below use the local, so a null type becomes its
		// placeholder and matches neither branch.
		String saveOption = this.saveOption == null ? "No save option defined" : this.saveOption;
		String saveOptionType = this.saveOptionType == null ? "No save option type defined" : this.saveOptionType;
		String whenRuleName = this.whenRule == null ? "No when rule defined" : this.whenRule.toString();
		String whenParamters = this.whenParameters == null ? "No when rule parameters defined" : this.whenParameters.toString();

		// Only "simplesave" adds the data transform and validate entries and only "activity" adds
		// the activity parameters entry; any other type gets just the five entries written after
		// these branches.
		if (saveOptionType.equals("simplesave")) {
			String dataTransformRule = this.dataTransformRule == null ? "No data transform rule defined" : this.dataTransformRule.toString();
			String dataTransformParameters = this.dataTransformParameters == null ? "No data transform parameters defined" : this.dataTransformParameters.toString();
			String validateRule = this.validateRule == null ? "No validate rule defined" : this.validateRule.toString();

			map.putString("DataTransformRule", dataTransformRule);
			map.putString("DataTransformParameters", dataTransformParameters);
			map.putString("ValidateRule", validateRule);
		} else if (saveOptionType.equals("activity")) {
			String activityParamters = this.activityParameters == null ? "No activity paramters defined" : this.activityParameters.toString();
			map.putString("ActivityParamters", activityParamters);
		}


		map.putString("SaveOption",saveOption);
		map.putString("SaveOptionType",saveOptionType);
		map.putString("WhenRule",whenRuleName);
		map.putString("WhenParameters",whenParamters);

		// The flag is written as the text "true" or "false"; the applies-to class and robotic
		// automation fields are never put in this map.
		map.putString("ExternalSystemUpdateFlag", String.valueOf(externalSystemUpdate));

		return map;
	}

    public String getAppliesToClass() {
        return mAppliesToClass;
    }

	public String getRoboticAutomationCaseType() {
		return mRoboticAutomationCaseType;
	}

	public String getRoboticAutomationId() {
    	return mRoboticAutomationId;
	}

    /**
     * Returns 0 unless the object was built through the longest constructor.
     */
    public int getroboticAutomationTimeout() {
    	return mRoboticAutomationTimeout;
	}
}
