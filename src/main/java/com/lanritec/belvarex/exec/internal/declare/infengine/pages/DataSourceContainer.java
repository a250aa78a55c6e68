/*
 * Describes one data source of a data page: an optional when rule with its parameters, the source
 * name and type, activity parameters, and two flags that say whether the current parameter page is
 * passed to the when rule and to the source. The eight-argument constructor adds a list of nested
 * containers used when the source aggregates others. toStringMap renders the values as a readable
 * map and toString prints that map, so nested containers print through their own toString in turn.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

public class DataSourceContainer {

	private static final String VERSION_STAMP = ModuleVersion
			.register(
					"$Id: DataSourceContainer.java 130372 2015-04-03 04:21:52Z devuser $");

	private StringMap whenRule;
	private StringMap whenParameters;
	private String dataSourceType;
	private String dataSource;
	private StringMap activityParameters;
	private boolean passCurrParamPageToWhenRule;
	private boolean passCurrParamPageToDataSource;
	private List<DataSourceContainer> aggregateSourceList;

	public DataSourceContainer(StringMap whenRule, StringMap whenParameters,
			boolean passCurrentParamPageToWhenRule, String dataSourceType,
			String dataSource, StringMap activityParameters,
			boolean passCurrentParamPageToDataSource) {
		this.whenRule = whenRule;
		this.whenParameters = whenParameters;
		this.passCurrParamPageToWhenRule = passCurrentParamPageToWhenRule;
		this.dataSourceType = dataSourceType;
		this.dataSource = dataSource;
		this.activityParameters = activityParameters;
		this.passCurrParamPageToDataSource = passCurrentParamPageToDataSource;
		// Null marks a non-aggregate source; only the eight-argument constructor sets a list.
		this.aggregateSourceList = null;
	}

	public DataSourceContainer(StringMap whenRule, StringMap whenParameters,
			boolean passCurrentParamPageToWhenRule, String dataSourceType,
			String dataSource, StringMap activityParameters,
			boolean passCurrentParamPageToDataSource,
			List<DataSourceContainer> aggregateSourceList) {
		this(whenRule, whenParameters, passCurrentParamPageToWhenRule,
				dataSourceType, dataSource, activityParameters,
				passCurrentParamPageToDataSource);
		this.aggregateSourceList = aggregateSourceList;
	}

	public StringMap getWhenRule() {
		return whenRule;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public String getDataSource() {
		return dataSource;
	}

	public StringMap getWhenParameters() {
		return whenParameters;
	}

	public StringMap getActivityParameters() {
		return activityParameters;
	}

	public List<DataSourceContainer> getAggregateSourceList() {
		return aggregateSourceList;
	}

	public boolean isPassCurrParamPageToWhenRule() {
		return passCurrParamPageToWhenRule;
	}

	public boolean isPassCurrParamPageToDataSource() {
		return passCurrParamPageToDataSource;
	}

	public String toString() {
		return toStringMap().toString();
	}

	public StringMap toStringMap() {
		StringMap map = new HashStringMap();
		// Locals with placeholder text leave the fields untouched, and since dataSource is never
		// null afterwards, the name comparisons below never see null.
		String dataSource = this.dataSource == null ? "No data source defined"
				: this.dataSource;
		String dataSourceType = this.dataSourceType == null ? "No data source type defined"
				: this.dataSourceType;
		String whenRuleName = this.whenRule == null ? "No when rule defined"
				: this.whenRule.toString();
		String whenParamters = this.whenParameters == null ? "No when rule parameters defined"
				: this.whenParameters.toString();
		String activityParamters = this.activityParameters == null ? "No activity paramters defined"
				: this.activityParameters.toString();

		// for the standard wrapper activities, show the wrapped source name instead
		if (dataSource.equals("pxCallRetrieveReportData")) {
			// When the named parameter is missing the displayed name becomes "-", e.g. source
			// "pxCallConnector" without pyConnectorName shows "-"; these branches read the
			// activityParameters field rather than its placeholder text, so they require the field
			// to be non-null.
			dataSource = activityParameters.containsKey("pyReportName") ? activityParameters
					.getString("pyReportName") : "-";
		} else if (dataSource.equals("pxCallObjOpen")) {
			dataSource = activityParameters.containsKey("pyLookupClassName") ? activityParameters
					.getString("pyLookupClassName") : "-";
		} else if (dataSource.equals("pxCallConnector")) {
			dataSource = activityParameters.containsKey("pyConnectorName") ? activityParameters
					.getString("pyConnectorName") : "-";
		} else if (dataSource.equals("pxCallDataTransform")) {
			dataSource = activityParameters.containsKey("pyModelName") ? activityParameters
					.getString("pyModelName") : "-";
		} else if (dataSource.equals("pxCallRoboticAutomation")) {
			dataSource = activityParameters.containsKey("pyRACaseType") ? activityParameters
					.getString("pyRACaseType") : "-";
		} else if (dataSource.equals("AggregateSources")) {
			// An aggregate keeps its own name and gets one extra entry with the nested list
			// printed through each container's toString; this requires the list set by the
			// eight-argument constructor.
			List<DataSourceContainer> aggregateSources = this
					.getAggregateSourceList();
			map.putString("AggregateSources", aggregateSources.toString());
		}

		// These five entries are written for every source, so an aggregate source's map holds six.
		map.putString("DataSourceName", dataSource);
		map.putString("DataSourceType", dataSourceType);
		map.putString("WhenRule", whenRuleName);
		map.putString("WhenParameters", whenParamters);
		map.putString("ActivityParameters", activityParamters);

		return map;
	}

}
