package com.lanritec.belvarex.priv.desktop.reporting.chart.simulated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.ChartUtility;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.text.DecimalFormat;
import java.util.Iterator;

/**
 * <p>
 * APIs used to simulate data for report definition, bar charts, pie charts,
 * gauge charts, etc.
 * </p>
 */
public class SimulatedData
{
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Co.";

	public static final String VERSION = ModuleVersion
			.register("$Id: SimulatedData.java 0 2019-10-10 14:59:44Z - $");

	private static final LogHelper oLog = new LogHelper(SimulatedData.class);

	/**
	 * 
	 * This is a utility to aid in testing of chart structures. While this has
	 * been designed for charts it can also be used for grids. Generates data
	 * using data mapping information derived from the inputted clipboard
	 * directly.
	 * 
	 * @param pgChartMode - page holding the chart definition and its data source
	 * @param pgSimData - page receiving the simulated results
	 * @param tools - public API
	 */

	public static void generateChartSimulatedData(
			ClipboardPage pgChartMode, ClipboardPage pgSimData,
			PublicAPI tools)
	{

		ClipboardPage pgChart = pgChartMode.getPage(".pyChart");

		ClipboardPage pgPresentation = pgChart
				.getPage(".pyPresentation");
		ClipboardPage pgData = pgChart.getPage(".pyData");
		ClipboardProperty propChartSeries1 = pgData
				.getProperty(".pySeries1");
		ClipboardProperty propChartCategories = pgData
				.getProperty(".pyCategories");
		String strChartType = pgChart.getString(".pyType");

		// The value type is read from the first series entry only, and that one setting governs
		// halving of every simulated value further down.
		String seriesType = pgData.getProperty(".pySeries1")
				.getPageValue(1).getString(".pyValueType");

		ClipboardPage listSource = pgChartMode
				.getPage(".pyListDataSource");

		if ("reportdefinition".equalsIgnoreCase(listSource
				.getString(".pyListSource")))
		{
			tools.putParamValue("ClassName",
					listSource.getPage(".pyReportDefinitionPage")
							.getString(".pyAppliesTo"));
			tools.putParamValue("ReportName",
					listSource.getPage(".pyReportDefinitionPage")
							.getString(".pySourceName"));
			generateChartSimulatedDataReportMapping(tools,
					tools.findPage("D_pzChartControlReportDefinition"), pgSimData);
		}
		// These defaults give a 5 to 20 value range, four categories and three series whenever the
		// chart page does not override them.
		double dblMinValue = 5.0;
		double dblMaxValue = 20.0;
		int intNumberOfCategories = 4;
		int intNumberOfSeries = 3;

		boolean bUsesCategory = "bar".equalsIgnoreCase(strChartType)
				|| "column".equalsIgnoreCase(strChartType)
				|| "line".equalsIgnoreCase(strChartType)
				|| "area".equalsIgnoreCase(strChartType);

		// shape the data creation of the report content based on the chart
		// definition
		ClipboardProperty cpResults = pgSimData.getProperty(".pxResults");

		// read the minimum and maximum value parameters if present
		if ((!"100".equalsIgnoreCase(pgChart.getString(".pySubType")))
				|| ("gauge".equalsIgnoreCase(strChartType)))
		{
			// An axis bound is used only when it is non-blank and carries no validation messages,
			// so an invalid entry leaves the default in place.
			if (!pgPresentation.getString(".pyYAxisMinimumValue").isEmpty()
					&& pgPresentation
							.getProperty(".pyYAxisMinimumValue")
							.getMessageCount() <= 0)
				dblMinValue = pgPresentation.getDouble(".pyYAxisMinimumValue");
			if (!pgPresentation.getString(".pyYAxisMaximumValue").isEmpty()
					&& pgPresentation
							.getProperty(".pyYAxisMaximumValue")
							.getMessageCount() <= 0)
				dblMaxValue = pgPresentation.getDouble(".pyYAxisMaximumValue");
			// An inverted range is repaired by scaling the minimum; for example min 10 and max 4
			// become min 10 and max 50.
			if (dblMaxValue < dblMinValue)
				dblMaxValue = dblMinValue * 5;
		}

		// optionally reduce the maximum value for stacked charts - the division
		// by the number of series
		// is used to simulate the results from series aggregation
		if (("stacked".equalsIgnoreCase(pgChart
				.getString(".pySubType"))))
			dblMaxValue = dblMaxValue / intNumberOfSeries;

		// gauge charts should only have one set of data as they only show single
		// series data
		if ("gauge".equalsIgnoreCase(pgChart.getString(".pyType")))
			intNumberOfSeries = 1;

		// Charts without a category axis, such as pie or gauge, produce a single category pass.
		if (!bUsesCategory)
		{
			intNumberOfCategories = 1;
			if ((propChartSeries1.size() == 1)
					&& ("pie".equalsIgnoreCase(strChartType)))
			{
				ClipboardPage cbpValue = propChartSeries1.getPageValue(1)
						.getProperty(".pyValues")
						.getPageValue(1);
				if ((cbpValue.getBoolean(".pyUsePageCounts"))
						|| (cbpValue
								.getString(".pyAggregationFunction")
								.toLowerCase().startsWith("count")))
				{
					// Count aggregations are given small whole-number values, because counts of
					// records are expected to be small positive integers.
					dblMinValue = 1;
					dblMaxValue = 5;
				}
			}
		} else
		{
			// loop through the categories seeking the largest datetime span to
			// emulate, this is
			// limited to categories displaying date time elements
			Iterator<ClipboardProperty> itrCategories = propChartCategories.iterator();
			while (itrCategories.hasNext())
			{

				ClipboardPage cbpCategory = itrCategories.next().getPageValue();

				// skip category elements that are not date times or do not have
				// a time span defined
				if (((!cbpCategory
						.getString(".pyDateTimeUnits").isEmpty()))
						&& (!cbpCategory
								.getString(".pyDateTimeRangeType")
								.isEmpty()))
				{

					if ((cbpCategory.getProperty(
							".pyDateTimeRangeType")
							.getMessageCount()) <= 0)
					{

						// range defines amount of current date time intervals
						// to use
						int intRange = cbpCategory
								.getInteger(".pyDateTimeRangeAmount");

						// The category count becomes the largest date range amount among valid
						// date categories, and never drops below the default of 4.
						intNumberOfCategories = intNumberOfCategories < intRange ? intRange
								: intNumberOfCategories;
					}
				}

			}

		}

		for (int i = 1; i <= intNumberOfCategories; i++)
		{
			if (bUsesCategory)
			{
				Iterator<ClipboardProperty> itrCategories = propChartCategories
						.iterator();
				while (itrCategories.hasNext())
				{
					ClipboardPage cbpCategories = itrCategories.next().getPageValue();
					// simulated series data sets, one set of data per series
					// with decreasing numeric values
					for (int j = 1; j <= intNumberOfSeries; j++)
					{
						// simulate a decreasing range with category chain
						// position
						double tempMaxValue = dblMinValue
								+ ((dblMaxValue - dblMinValue) / i);
						if ((i % 2) == 1 && (i != 1))
							tempMaxValue = tempMaxValue
									+ ((dblMaxValue - tempMaxValue) / 2);

						// use the series position to decrease the value

						double dblSeriesNumericValue = dblMinValue
								+ ((tempMaxValue - dblMinValue) / j);
						// The cast truncates toward zero, so 12.5 becomes 12 for integer fields
						// while double fields keep 12.5.
						int intSeriesNumericValue = ((int) dblSeriesNumericValue);

						if ("constant".equalsIgnoreCase(seriesType))
						{
							// Constant series are simulated at half height; 12.5 becomes 6.25 and
							// the integer form becomes 6.
							dblSeriesNumericValue = dblSeriesNumericValue / 2.0;
							intSeriesNumericValue = ((int) dblSeriesNumericValue);
						}

						// Each category and series pairing writes its category, series and value
						// fields into this one results row. The category is written first, and
						// later writes do not overwrite a field that already holds a value.
						ClipboardPage pgNode = cpResults.getPageValue(-1);
						generateChartSimulatedDataNode(tools, pgNode, cbpCategories,
								intSeriesNumericValue, dblSeriesNumericValue, i,
								pgChartMode, pgSimData, false, true);
						Iterator<ClipboardProperty> itrSeries = propChartSeries1
								.iterator();
						while (itrSeries.hasNext())
						{
							ClipboardPage cbpSeries = itrSeries.next().getPageValue();
							// Series entries carrying validation messages are left out of the
							// simulation.
							if (cbpSeries.hasMessages())
								continue;
							generateChartSimulatedDataNode(tools, pgNode, cbpSeries,
									intSeriesNumericValue, dblSeriesNumericValue, j,
									pgChartMode, pgSimData, false, false);
							Iterator<ClipboardProperty> itrValues = cbpSeries
									.getProperty(".pyValues")
									.iterator();
							while (itrValues.hasNext())
							{
								ClipboardPage cbpValue = itrValues.next()
										.getPageValue();
								generateChartSimulatedDataNode(tools, pgNode, cbpValue,
										intSeriesNumericValue, dblSeriesNumericValue,
										j, pgChartMode, pgSimData, true, false);
							}
						}

					}
				}
			} else
			{
				// simulated series data sets, one set of data per series
				// with increasing numeric values
				for (int j = 1; j <= intNumberOfSeries; j++)
				{
					ClipboardPage pgNode = cpResults.getPageValue(-1);
					// use the series position to increase the value
					double dblSeriesNumericValue;
					// The last series takes the top of the range. For a gauge it takes 75% of the
					// span instead; with 5 to 20 that is 16.25, floored to 16.
					if (j == intNumberOfSeries)
					{
						// compute an appropriate maximum to use for the top
						// series of gauge charts
						if ((pgChart.getString(".pyType")
								.equalsIgnoreCase("gauge")))
							dblSeriesNumericValue = dblMinValue
									+ ((dblMaxValue - dblMinValue) * 0.75);
						else
							dblSeriesNumericValue = dblMaxValue;
					} else
					{
						// Lower series are evenly spaced; with 5 to 20 and three series, j=1 gives
						// 10 and j=2 gives 15.
						dblSeriesNumericValue = (dblMinValue
								+ ((dblMaxValue - dblMinValue) / intNumberOfSeries) * j);
					}
					// The value is floored so the double and integer forms agree on these rows.
					dblSeriesNumericValue = Math.floor(dblSeriesNumericValue);
					int intSeriesNumericValue = ((int) dblSeriesNumericValue);

					Iterator<ClipboardProperty> itrSeries = propChartSeries1.iterator();
					while (itrSeries.hasNext())
					{
						ClipboardPage cbpSeries = itrSeries.next().getPageValue();
						generateChartSimulatedDataNode(tools, pgNode, cbpSeries,
								intSeriesNumericValue, dblSeriesNumericValue, j,
								pgChartMode, pgSimData, false, false);
						Iterator<ClipboardProperty> itrValues = cbpSeries
								.getProperty(".pyValues")
								.iterator();
						while (itrValues.hasNext())
						{
							ClipboardPage cbpValue = itrValues.next().getPageValue();
							generateChartSimulatedDataNode(tools, pgNode, cbpValue,
									intSeriesNumericValue, dblSeriesNumericValue, j,
									pgChartMode, pgSimData, true, false);
						}
					}
				}
			}
		}

	}

	/**
	 * Maps a property data type name to the data type used for simulation.
	 * 
	 * @param dataType
	 * @return the normalized data type, "Text" when not recognized
	 */
	public static String normalizeChartType(String dataType)
	{
		String normalized;
		// A null data type would throw here. Whitespace and case are ignored, and anything
		// unrecognised falls through to "Text".
		switch (dataType.trim().toLowerCase())
		{
		case "integer":
			normalized = "Integer";
			break;
		case "number":
		case "decimal":
		case "double":
		case "amount":
			normalized = "Double";
			break;
		case "datetime":
			normalized = "DateTime";
			break;
		case "date":
			normalized = "Date";
			break;
		case "timeofday":
			normalized = "TimeOfDay";
			break;
		case "truefalse":
		case "true-false":
			normalized = "TrueFalse";
			break;
		default:
			normalized = "Text";
		}
		return normalized;
	}

	/**
	 * This method writes one simulated field into pgNode. Category and series fields take their
	 * position number, value fields take the supplied numeric value, and text fields take the
	 * label followed by the position.
	 */
	public static void generateChartSimulatedDataNode(PublicAPI tools,
			ClipboardPage pgNode, ClipboardPage pgDataItemValuePage,
			int intCurrentNumericValue, double dblCurrentNumericValue,
			int currentCount, ClipboardPage pgChartMode, ClipboardPage pgSimData,
			boolean isValue, boolean isCategory)
	{

		// The "#.0" pattern always keeps one decimal place and drops a leading zero; 12.5 gives
		// "12.5" and 0.5 gives ".5".
		DecimalFormat df = new java.text.DecimalFormat("#.0");

		boolean isSeries = (!isCategory && !isValue);
		String strDataItemDataType = SimulatedData
				.normalizeChartType(pgDataItemValuePage
						.getString(".pyDataType"));
		String strDataItemPropertyLabel = pgDataItemValuePage
				.getString(".pyValueLabel");
		String strDataItemProperty;
		boolean bUsePageCounts = pgDataItemValuePage
				.getBoolean(".pyUsePageCounts");

		// constant values are not simulated
		if (!bUsePageCounts
				&& ("constant"
						.equals(pgDataItemValuePage
								.getString(".pyValueType"))))
			return;

		// force numeric data type for counting fields
		if (!bUsePageCounts
				&& isValue
				&& (pgDataItemValuePage
						.getString(".pyAggregationFunction")
						.toLowerCase().startsWith("count")))
			strDataItemDataType = "Integer";

		// test to see if direct property mapping information is present
		if ((("reportdefinition".equalsIgnoreCase(pgChartMode
				.getPage(".pyListDataSource")
				.getString(".pyListSource"))))
				&& ((!bUsePageCounts)
						|| (("property"
								.equals(pgDataItemValuePage
										.getString(".pyValueType")))
								&& (!pgDataItemValuePage
										.getString(
												".pyValueProperty")
										.isEmpty()))))
		{
			// redirect the property to use based on report definition column
			// names and aliases, additional column conversion may be applied by
			// the function property if necessary
			strDataItemProperty = mapReportColumns(
					pgDataItemValuePage.getString(".pyValueProperty"),
					pgSimData,
					pgDataItemValuePage.getString(".pyAggregationFunction"));
		} else if (bUsePageCounts)
		{
			// A page count is written to the first summary count column.
			strDataItemProperty = ".pySummaryCount(1)";
		} else
		{
			strDataItemProperty = pgDataItemValuePage
					.getString(".pyValueProperty");
		}

		DateTimeUtils dtu = tools.getDateTimeUtils();

		// provide administrative name if label is blank
		if (strDataItemPropertyLabel.isEmpty())
			strDataItemPropertyLabel = strDataItemProperty;

		// test to see if property exists on the page already
		String currentValue = ChartUtility.getDataValue(pgNode, strDataItemProperty);

		// Nothing is written unless the entry maps to a property or a page count and the target
		// field is still empty, so the first writer of a field wins.
		if ((bUsePageCounts
				|| "property"
						.equalsIgnoreCase(pgDataItemValuePage
								.getString(".pyValueType")))
				&& currentValue.isEmpty())
		{

			// update current property page value based on data type value
			if ("datetime".equalsIgnoreCase(strDataItemDataType)
					|| "TimeOfDay".equalsIgnoreCase(strDataItemDataType)
					|| "Date".equalsIgnoreCase(strDataItemDataType))
			{
				String strDateTimeUnits = pgDataItemValuePage
						.getString(".pyDateTimeUnits");
				String strDateTimeRangeType = pgDataItemValuePage
						.getString(".pyDateTimeRangeType");
				String strDateTimeUsed = "";
				// default to property for simulation if nothing is
				// defined to prevent errors
				if (strDateTimeRangeType.isEmpty() || strDateTimeUnits.isEmpty())
					strDateTimeRangeType = "property";

				if (strDateTimeUnits.isEmpty())
					strDateTimeUnits = "days";

				// Dates step backwards in time unless the direction is "next".
				int intPrevNextMultiple = -1;
				// set range to point forward in time if range direction is set
				// to next
				if ((pgDataItemValuePage
						.getString(".pyDateTimeRangeDirection"))
						.equalsIgnoreCase("next"))
				{
					intPrevNextMultiple = 1;
				}

				String strStartDate;
				if (!strDateTimeUnits.isEmpty() && !strDateTimeRangeType.isEmpty())
				{
					// generate date times in series for each category

					if (("constant".equalsIgnoreCase(strDateTimeRangeType))
							&& ((pgDataItemValuePage
									.getProperty(
											".pyDateTimeRangeAmount")
									.getMessageCount()) <= 0)
							&& ((pgDataItemValuePage
									.getProperty(
											".pyDateTimeRangeStart")
									.getMessageCount()) <= 0))
					{
						// A constant range begins at its configured start date, but only when both
						// the amount and the start carry no messages. Otherwise it begins at the
						// current time.
						strStartDate = dtu
								.formatDateTimeStamp(dtu.parseDateTimeString(pgDataItemValuePage
										.getString(
												".pyDateTimeRangeStart")));
					} else
					{
						// default to current date when property is selected
						strStartDate = dtu.getCurrentTimeStamp();
					}
					// The offset is (position - 1) steps, so position 1 is the start date itself.
					// Weeks going backwards at position 3 give -14 days.
					if (strDateTimeUnits.equals("hours"))
						strDateTimeUsed = dtu.addToDate(strStartDate, "0",
								Integer.toString(((currentCount - 1))
										* intPrevNextMultiple),
								"0", "0");
					else if (strDateTimeUnits.equals("days"))
						strDateTimeUsed = dtu.addToDate(strStartDate,
								Integer.toString(((currentCount - 1))
										* intPrevNextMultiple),
								"0", "0", "0");
					else if (strDateTimeUnits.equals("weeks"))
						strDateTimeUsed = dtu.addToDate(strStartDate,
								Integer.toString(((currentCount - 1)) * intPrevNextMultiple
										* 7),
								"0", "0", "0");
					else if (strDateTimeUnits.equals("months"))
						strDateTimeUsed = dtu.addMonthsToSameDay(strStartDate,
								(currentCount - 1) * intPrevNextMultiple);
					else if (strDateTimeUnits.equals("quarters"))
						strDateTimeUsed = dtu.addMonthsToSameDay(strStartDate,
								(currentCount - 1) * intPrevNextMultiple * 3);
					else if (strDateTimeUnits.equals("years"))
						strDateTimeUsed = dtu.addMonthsToSameDay(strStartDate,
								(currentCount - 1) * intPrevNextMultiple * 12);
				}
				// A unit outside the listed ones leaves an empty string as the stored value.
				ChartUtility.setDataValue(pgNode, strDataItemProperty, strDateTimeUsed);
			} else if ("TrueFalse".equalsIgnoreCase(strDataItemDataType))
			{
				// The values alternate, with odd positions true and even positions false.
				if (currentCount % 2 == 1)
				{
					ChartUtility.setDataValue(pgNode, strDataItemProperty, "true");
				} else
				{
					ChartUtility.setDataValue(pgNode, strDataItemProperty, "false");
				}
			} else if ("Double".equalsIgnoreCase(strDataItemDataType))
			{
				// Only value fields take the simulated number; category and series fields take
				// their position so each row stays distinct.
				if ((!isCategory) && (!isSeries))
				{
					ChartUtility.setDataValue(pgNode, strDataItemProperty,
							df.format(
							dblCurrentNumericValue));
				} else
				{
					ChartUtility.setDataValue(pgNode, strDataItemProperty,
							Integer.toString(currentCount));
				}

			} else if ("integer".equalsIgnoreCase(strDataItemDataType))
			{
				if ((!isCategory) && (!isSeries))
				{
					ChartUtility.setDataValue(pgNode, strDataItemProperty,
							Integer.toString(intCurrentNumericValue));
				} else
				{
					ChartUtility.setDataValue(pgNode, strDataItemProperty,
							Integer.toString(currentCount));
				}
			} else
			{
				ChartUtility.setDataValue(pgNode, strDataItemProperty,
						strDataItemPropertyLabel + " " + currentCount);
			}
		}

	}

	/**
	 * 
	 * Replicate the necessary report definition for data mapping and running
	 * 
	 * @param tools
	 * @param cbpRD
	 * @param pgSimData
	 */
	public static void generateChartSimulatedDataReportMapping(PublicAPI tools,
			ClipboardPage cbpRD, ClipboardPage pgSimData)
	{

		// Any previous mapping is cleared before the null check, so a missing report definition
		// leaves no mapping behind.
		pgSimData.getProperty(".pyMapping").clearValue();

		if (cbpRD == null)
			return;

		// The report writes its results to a clipboard page under this name, which is read back
		// and removed below.
		String tempContent = "ChartSimTempContent";

		ClipboardPage resultsPage = cbpRD.getPage(".pxResults(1)");
		String className = resultsPage.getString(".pyClassName");
		String reportName = resultsPage.getString(".pyStreamName");
		ClipboardPage pgContent = resultsPage.getPage(".pyContent");
		ClipboardProperty uiFields = resultsPage.getPage(".pyUI").getPage(".pyBody")
				.getProperty(".pyUIFields");

		// use the temporary holder for the processing
		pgSimData.getPage(".pyReportDefinition").getPage(".pyContent")
				.replace(pgContent);
		pgSimData.getPage(".pyReportDefinition").getPage(".pyUI").getPage(".pyBody")
				.put(uiFields);
		// Any earlier SQL is removed from the simulation page before the report is run again.
		pgSimData.remove(".pxSQL");
		pgContent = pgSimData.getPage(".pyReportDefinition").getPage(".pyContent");
		// configure the content page so that a separate page is used to
		// hold the results
		pgContent.putString(".pyReportContentPageName", tempContent);
		pgContent.putString(".pyContentPageName", tempContent);
		pgContent.putString(".pyQueryOnlyMode", "true");

		// run the best match on the selected report definition
		tools.putParamValue("pyReportClass", className);
		tools.putParamValue("pyReportName", reportName);

		StringMap keys = new HashStringMap();
		// The keys select the report definition rule by class and stream name, and the copied
		// content page is passed in as its content.
		keys.put("pxObjClass", "Rule-Obj-Report-Definition");
		keys.put("pyClassName", className);
		keys.put("pyStreamName", reportName);
		tools.doAction(keys, pgContent, null);

		// The mapping produced by the run is taken from the temporary page.
		ClipboardPage retContent = tools.findPage(tempContent);

		// copy the pyMapping element from the retContent
		pgSimData.put(retContent.getProperty(".pyMapping"));

		// remove the report content page holder
		retContent.removeFromClipboard();
	}

	/**
	 * Map the source column and function to a potentially different target source
	 * column
	 * 
	 * @param property
	 *            is the source column
	 * @param pgContentPage
	 *            is the report content page
	 * @param function
	 *            is the current function used for the source column
	 * @return the mapped column
	 */
	public static String mapReportColumns(String property,
			ClipboardPage pgContentPage, String function)
	{
		// The runtime source is rebuilt from the page on every call, so each mapping reflects the
		// current report content.
		Configuration.RDSource source = new Configuration.RDSource();
		source.translateRuntime(pgContentPage);
		return source.mapColumn(property, function);
	}
}
