/*
 * Holds one data source entry for a declarative page: a when rule with its parameters, a source
 * type and name, activity parameters, and two flags saying whether the current parameter page is
 * passed to the when rule and to the source. toStringMap builds a new display map with placeholder
 * text for null fields. For a few named built-in sources it shows a chosen activity parameter
 * instead of the raw source name. toString prints that map, and the two flags are not part of it.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class DataSourceContainer
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public static final String VERSION =	   ModuleVersion.register("$Id: DataSourceContainer.java 0 2019-10-10 14:59:01Z - $");

	private StringMap whenRule;
	private StringMap whenParameters;
	private String dataSourceType;
	private String dataSource;
	private StringMap activityParameters;
	/**
	 * This flag and the next are exposed only through their getters; toStringMap leaves them out.
	 */
	private boolean passCurrParamPageToWhenRule;
	private boolean passCurrParamPageToDataSource;

	public DataSourceContainer(StringMap whenRule,
							   StringMap whenParameters,
							   boolean passCurrentParamPageToWhenRule,
							   String dataSourceType,
							   String dataSource,
							   StringMap activityParameters,
							   boolean passCurrentParamPageToDataSource)
	{
		this.whenRule = whenRule;
		this.whenParameters = whenParameters;
		this.passCurrParamPageToWhenRule = passCurrentParamPageToWhenRule;
		this.dataSourceType = dataSourceType;
		this.dataSource = dataSource;
		this.activityParameters = activityParameters;
		this.passCurrParamPageToDataSource = passCurrentParamPageToDataSource;
	}

	public StringMap getWhenRule()
	{
		return whenRule;
	}

	public String getDataSourceType()
	{
		return dataSourceType;
	}

	public String getDataSource()
	{
		return dataSource;
	}

	public StringMap getWhenParameters()
	{
		return whenParameters;
	}

	public StringMap getActivityParameters()
	{
		return activityParameters;
	}

	public boolean isPassCurrParamPageToWhenRule()
	{
		return passCurrParamPageToWhenRule;
	}

	public boolean isPassCurrParamPageToDataSource()
	{
		return passCurrParamPageToDataSource;
	}

	public String toString()
	{
		return this.toStringMap().toString();
	}

	public StringMap toStringMap()
	{
		StringMap map = new HashStringMap();

		// Placeholders are chosen before the name is swapped, so the ActivityParameters entry
		// always reflects the raw map or its placeholder.
		String dataSource 		 = (this.dataSource == null) ? "No data source defined" : this.dataSource;
		String dataSourceType 	 = (this.dataSourceType == null) ? "No data source type defined" : this.dataSourceType;
		String whenRuleName 	 = (whenRule == null) ? "No when rule defined" : whenRule.toString();
		String activityParamters = (activityParameters == null) ? "No activity paramters defined" : activityParameters.toString();
		String whenParamters 	 = (whenParameters == null) ? "No when rule parameters defined" : whenParameters.toString();

		// Replaces the shown name with the target the call wraps. For example, dataSource
		// "pxCallConnector" with pyConnectorName "X" displays "X", and without that key it
		// displays "-". Any other source name, including the placeholder, is shown unchanged.
		if(dataSource.equals("pxCallRetrieveReportData"))
		{
			dataSource = activityParameters.containsKey("pyReportName") ? activityParameters.getString("pyReportName") : "-";
		}
		else if(dataSource.equals("pxCallObjOpen"))
		{
			dataSource = activityParameters.containsKey("pyLookupClassName") ? activityParameters.getString("pyLookupClassName") : "-";
		}
		else if(dataSource.equals("pxCallConnector"))
		{
			dataSource = activityParameters.containsKey("pyConnectorName") ? activityParameters.getString("pyConnectorName") : "-";
		}
		else if(dataSource.equals("pxCallDataTransform"))
		{
			dataSource = activityParameters.containsKey("pyModelName") ? activityParameters.getString("pyModelName") : "-";
		} else if(dataSource.equals("pxCallRoboticAutomation")) {
			dataSource = activityParameters.containsKey("pyRACaseType") ? activityParameters.getString("pyRACaseType") : "-";
		}

		// Holds the possibly replaced name, not the raw dataSource field.
		map.putString("DataSourceName", dataSource);
		map.putString("DataSourceType", dataSourceType);
		map.putString("WhenRule", whenRuleName);
		map.putString("WhenParameters", whenParamters);
		map.putString("ActivityParameters", activityParamters);
		return map;
	}
}
