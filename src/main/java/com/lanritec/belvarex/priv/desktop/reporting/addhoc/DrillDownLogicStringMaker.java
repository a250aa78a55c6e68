/*
 * Adds filters to the report page found as TempReportPage. Each group-by filter from the step
 * page's drill-down filters is copied across, a date group becomes a pair of range filters, and
 * the "other" group becomes exclusions of its listed values; the step page's sample UI filters
 * follow. The static processFilters runs initializeFields, copyGroupByFilters and
 * addFilterLogicString in that order. The first fills the fields the others read, and the last
 * reads back the logic string the second stored. Every added filter page goes into both the
 * content and UI filter lists, and each logic string is written to both.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class to generate Logic String for DrillDownData report
 */
public class DrillDownLogicStringMaker {
	
	// Version information for the class
	public static final String VERSION  = ModuleVersion.register("$Id: DrillDownLogicStringMaker.java 0 2019-10-10 14:59:43Z - $");
	
	// Activity Local Tools
	private PublicAPI tools;
	// the Step Page
	private ClipboardPage myStepPage;
	// Reference to the input group by page
	private ClipboardPage stepPage_pzDrillDownFilters;
	// the sample filters page, for getting the constraint labels
	private ClipboardPage stepPage_pyUIFilters;
	// temporal dimension grouping properties
	private String dateTimeGrpOrder;
	// time period
	private String dateTimeUnit;
	/**
	 * Holds the values of the "other" group, separated by "$$". When it is non-empty, the filter
	 * labelled "GRP" plus dateTimeGrpOrder is routed to copyOtherGroupBy, which makes one
	 * exclusion per value.
	 */
	private String grpOther;
	// Reference to the DrillDownData report
	private ClipboardPage drillDownReport;
	//the filters that will be copied to.
	private ClipboardProperty drillDownReport_contentFilters;
	// the output filter property
	private ClipboardProperty drillDownReport_uiFilters;
	// Number of aggregation Type
	private int cntAgg;
	
	/**
	 * Builds a fresh instance per call, so the fields and the aggregate-bracket counter start
	 * clean each time.
	 */
	public static void processFilters(
		PublicAPI tools)
	{
		new DrillDownLogicStringMaker(tools).processFilters();
	}

	protected DrillDownLogicStringMaker(
		PublicAPI tools)
	{
		this.tools = tools;
	}

	protected void processFilters()
	{
		initializeFields();
		copyGroupByFilters();
		addFilterLogicString();
	}
	
	/**
	 * The step page, parameters and report page are read once here, and the later steps write to
	 * the report only through the two filter properties captured here.
	 */
	private void initializeFields()
	{
		// Get the StepPage
		myStepPage    = tools.getStepPage();
		// Reference to the input group by page
		stepPage_pzDrillDownFilters = myStepPage.getPage(".pyDrillDown.pzDrillDownFilters");
		// the sample filters page, for getting the constraint labels
		stepPage_pyUIFilters = myStepPage.getPage(".pyUI.pyBody.pyUIFilters");
		// temporal dimension grouping properties
		dateTimeGrpOrder = tools.getParamValue("DateTimeGrpOrder");
		// time period
		dateTimeUnit = tools.getParamValue("DateTimeUnit");
		grpOther = tools.getParamValue("GrpOther");
		// Reference to the DrillDownData report
		drillDownReport = tools.findPage("TempReportPage");
		//the filters that will be copied to.
		drillDownReport_contentFilters = drillDownReport
				.getProperty(".pyContent.pyFilters");
		// the output filter property
		drillDownReport_uiFilters = drillDownReport.getProperty(".pyUI.pyBody.pyUIFilters");
		// Number of aggregation Type
		cntAgg = 0;
	}
	
	/**
	 * Walks the drill-down filters in list order and builds one expression of labels joined by
	 * AND, with AGG labels bracketed and joined by OR. The expression is stored on the report only
	 * after the loop.
	 */
	private void copyGroupByFilters() {
		FilterLogicBuilder flb = new FilterLogicBuilder();

		// Iterate over the group by filters and add them to the drill-down report.
		ClipboardPage pgFilterGroupBy = null;
		Iterable<ClipboardProperty> p = stepPage_pzDrillDownFilters
				.getProperty(".pyFilter");
		for (ClipboardProperty q : p) {
			pgFilterGroupBy = q.getPageValue();
			// skip filters with an empty value and an "=" operation
			if (pgFilterGroupBy.getString(".pyFilterValue").isEmpty()
					&& "="
							.equals(pgFilterGroupBy.getString(".pyFilterOperation"))) {
				// close the bracket opened for aggregate filters when the skipped filter is the last
				if (pgFilterGroupBy.getParentProperty().indexOf() == pgFilterGroupBy
						.getParentProperty().getParentProperty().size()
						&& cntAgg == 1) {
					// The filter's position in its list is compared with the list size to detect
					// the last entry, so a skipped last filter still closes an open aggregate
					// bracket.
					flb.appendClose();
				}
				continue;
			}
			String strFilterName = pgFilterGroupBy.getString(".pyFilterName");
			String strFilterOperation = pgFilterGroupBy
					.getString(".pyFilterOperation");
			String strLogicLabel = pgFilterGroupBy.getString(".pyLogicLabel");
			String filterValue =  pgFilterGroupBy.getString(".pyFilterValue");
			// The value is passed through StringUtils.restoreFilteredString with a fixed prefix
			// and written back to the source page, so copies made later from that page, and the
			// "Empty" test, use the restored text.
			filterValue=StringUtils.restoreFilteredString("{rcsf}"+filterValue);
			pgFilterGroupBy.putString(".pyFilterValue", filterValue);
			// Fetch the logic string of the drill down report.
			String strLogic = drillDownReport_uiFilters.getPageValue()
					.getString(".pyFilterLogic");

			// strLogic is the report's logic as it stood before this run and is used only to avoid
			// reusing its labels. The other-group test comes first, so when both GrpOther and
			// DateTimeUnit are set the group filter becomes exclusions rather than a date range;
			// with DateTimeGrpOrder "2" the group label is "GRP2".
			if (isFilterForOtherGroup(strLogicLabel)) {
				copyOtherGroupBy(flb, pgFilterGroupBy, filterValue, strLogic);

			} else if (shouldCopyFilter(strFilterName, strFilterOperation, filterValue)) {
				copyNormalFilter(flb, pgFilterGroupBy, strLogicLabel, filterValue, strLogic);
			}
			// close the bracket opened for aggregate filters after the last filter
			if (pgFilterGroupBy.getParentProperty().indexOf() == pgFilterGroupBy
					.getParentProperty().getParentProperty().size()
					&& cntAgg == 1) {
				flb.appendClose();
			}
		}

		// Set Filter Logic String Expression
		setFilterLogicString(flb.getFilterLogicString());
	}

	/**
	 * A filter is copied only when it has a name and either an operation or a value of "IS NOT
	 * NULL" in any letter case.
	 */
	private boolean shouldCopyFilter(String strFilterName,
			String strFilterOperation, String strFilterValue) {
		return !strFilterName.isEmpty() && (!strFilterOperation.isEmpty() || "IS NOT NULL".equalsIgnoreCase(strFilterValue))
				;
	}

	private boolean isFilterForOtherGroup(String strLogicLabel) {
		return dateTimeGrpOrder.length() > 0
				&& ("GRP" + dateTimeGrpOrder).equals(strLogicLabel)
				&& grpOther.length() > 0;
	}

	private boolean isFilterForTemporalDrillDown(String strLogicLabel) {
		return dateTimeGrpOrder.length() > 0
				&& ("GRP"+ dateTimeGrpOrder).equals(strLogicLabel)
				&& dateTimeUnit.length() > 0;
	}

	/**
	 * Works on a copy so the source page keeps its values. The temporal group label with a value
	 * that parses as an internal date-time becomes a range; any other value becomes a single
	 * filter.
	 */
	private void copyNormalFilter(FilterLogicBuilder flb,
			ClipboardPage pgFilterGroupBy, String strLogicLabel,
			String filterValue, String strLogic) {
		ClipboardPage newpage = pgFilterGroupBy.copy();
		if (isFilterForTemporalDrillDown(strLogicLabel)) {
			String rawFilterValue = newpage.getProperty(".pyFilterValue")
					.getStringValue();
			Date startDate = PRDateFormat.parseInternalDateTime(rawFilterValue);
			// fall back to a plain filter if the value isn't a valid date
			if(startDate == null)
			{
				addFilter(flb, pgFilterGroupBy, strLogic, strLogicLabel, filterValue,
					newpage);
			}
			else
			{
				addDateTimeGroupBy(flb, pgFilterGroupBy, newpage, startDate);
			}
		} else {
			addFilter(flb, pgFilterGroupBy, strLogic, strLogicLabel, filterValue,
					newpage);
		}
	}

	private void addFilter(FilterLogicBuilder flb,
			ClipboardPage pgFilterGroupBy, String strLogic, String strLogicLabel,
			String filterValue, ClipboardPage newpage) {
		// The label is matched as a substring of the existing logic and replaced by FIL1, FIL2 and
		// so on until one is not found. With logic "FIL1 AND GRP2", the label GRP2 becomes FIL2;
		// FIL1 would also be found inside FIL10.
		int nGrpSuffix = 1;

		// Rename label if the label is part of the filter.
		while (strLogic.indexOf(strLogicLabel) >= 0) {
			strLogicLabel = "FIL" + (nGrpSuffix++);
		}
		// Add the filter with the appropriate label.
		newpage.putString("pyLogicLabel", strLogicLabel);
		// Add the logical operations AND before/after other filters
		if (!flb.isEmpty()) {
			if (strLogicLabel.startsWith("AGG")) {
				// enclose the aggregate filters in a logical bracket
				if (cntAgg == 0) {
					// The first AGG filter after earlier ones appends AND and an opening bracket,
					// and later AGG filters join it with OR. If the builder is still empty when
					// the first AGG filter arrives, no bracket is opened and cntAgg stays 0, so no
					// close is appended later.
					cntAgg++;
					flb.appendAnd();
					flb.appendOpen();
				} else {
					flb.appendOr();
				}

			} else {
				flb.appendAnd();
			}

		}
		flb.appendSymbol(strLogicLabel);
		// An "Empty" value shows the localized EMPTY caption on the source page, while the copy
		// becomes an IS NULL test with a blank value.
		if (filterValue.equals("Empty")) {
			pgFilterGroupBy.getProperty(".pyFilterValue").setValue(
					tools.getLocalizedTextForString("pyCaption", "EMPTY"));
			newpage.getProperty(".pyFilterValue").setValue("");
			newpage.getProperty(".pyFilterOperation").setValue("IS NULL");
		}
		addFilterPage(newpage);
	}

	/**
	 * Turns one date group into a half-open range. The lower copy keeps the start value with >=,
	 * and the upper copy gets endOfPeriod(start) with <; they are joined as GRPLn AND GRPUn, where
	 * n is DateTimeGrpOrder. For days, the range runs from the start up to, but not including, the
	 * next day.
	 */
	private void addDateTimeGroupBy(FilterLogicBuilder flb,
			ClipboardPage pgFilterGroupBy, ClipboardPage newpageL, Date startDate) {
		String lowerLabel = "GRPL" + dateTimeGrpOrder;
		String upperLabel = "GRPU" + dateTimeGrpOrder;

		newpageL.putString(".pyFilterOperation", ">=");
		newpageL.putString(".pyLogicLabel", lowerLabel);

		ClipboardPage newpageU = pgFilterGroupBy.copy();
		newpageU.putString(".pyFilterOperation", "<");
		newpageU.getProperty(".pyFilterValue").setValue(endOfPeriod(startDate));
		newpageU.putString(".pyLogicLabel", upperLabel);

		if (!flb.isEmpty()) {
			flb.appendAnd();
		}
		flb.appendSymbol(lowerLabel);
		flb.appendAnd();
		flb.appendSymbol(upperLabel);

		// add prompts to date limit
		addDateInclusionLabels(newpageL, newpageU);

		addFilterPage(newpageL);
		addFilterPage(newpageU);
	}

	private void copyOtherGroupBy(FilterLogicBuilder flb,
			ClipboardPage pgFilterGroupBy, String filterValue, String strLogic) {
		// Splits on the literal "$$", so "A$$B" gives OTHER0 != A and OTHER1 != B, joined by AND.
		// The filterValue argument is replaced by each token in turn, and a token that fails to
		// parse as a date falls back to a plain exclusion.
		String[] tok = grpOther.split("\\$\\$");
		for (int i = 0; i < tok.length; i++) {
			filterValue = tok[i];
			if (dateTimeUnit.length() > 0) {
				ClipboardPage newpageL = pgFilterGroupBy.copy();
				newpageL.getProperty(".pyFilterValue").setValue(filterValue);
				Date startDate = PRDateFormat
						.parseInternalDateTime(filterValue);
				// fall back to a plain filter if the value isn't a valid date
				if(startDate == null)
				{
					addOtherNonDateTimeGroupBy(flb, pgFilterGroupBy, strLogic,
							filterValue, i);	
				}
				else
				{
					addOtherDateTimeGroupBy(flb, pgFilterGroupBy, i, newpageL,
									startDate);
				}
			} else {
				addOtherNonDateTimeGroupBy(flb, pgFilterGroupBy, strLogic,
						filterValue, i);
			}
		}
	}

	/**
	 * Mirrors addDateTimeGroupBy as an exclusion: the value must fall before the start or at or
	 * after the end of the period, written as (OTHERLi OR OTHERUi), where i is the token's
	 * position.
	 */
	private void addOtherDateTimeGroupBy(FilterLogicBuilder flb,
			ClipboardPage pgFilterGroupBy, int i, ClipboardPage newpageL, Date startDate) {
		String lowerLabel;
		String upperLabel;
		lowerLabel = "OTHERL" + i;
		upperLabel = "OTHERU" + i;

		newpageL.putString(".pyFilterOperation", "<");
		newpageL.putString(".pyLogicLabel", lowerLabel);

		ClipboardPage newpageU = pgFilterGroupBy.copy();
		newpageU.putString(".pyFilterOperation", ">=");
		newpageU.getProperty(".pyFilterValue")
				.setValue(endOfPeriod(startDate));
		newpageU.putString(".pyLogicLabel", upperLabel);

		if (!flb.isEmpty()) {
			flb.appendAnd();
		}
		flb.appendOpen();
		flb.appendSymbol(lowerLabel);
		flb.appendOr();
		flb.appendSymbol(upperLabel);
		flb.appendClose();

		// add prompts to date limit
		addDateExclusionLabels(newpageL, newpageU);

		addFilterPage(newpageL);
		addFilterPage(newpageU);
	}

	private void addOtherNonDateTimeGroupBy(FilterLogicBuilder flb,
			ClipboardPage pgFilterGroupBy, String strLogic, String filterValue,
			int i) {
		String strLogicLabel = "OTHER" + i;
		ClipboardPage newpage = pgFilterGroupBy.copy();
		int nGrpSuffix = 1;

		// Rename label if the label is part of the filter.
		while (strLogic.indexOf(strLogicLabel) >= 0) {
			strLogicLabel = "FIL" + (nGrpSuffix++);
		}
		// Add the filter with the appropriate label.
		newpage.putString("pyLogicLabel", strLogicLabel);
		// Add the logical operations AND before/after other filters
		if (!flb.isEmpty()) {
			if (strLogicLabel.startsWith("AGG")) {
				// enclose the aggregate filters in a logical bracket
				if (cntAgg == 0) {
					cntAgg++;
					flb.appendAnd();
					flb.appendOpen();
				} else {
					flb.appendOr();
				}

			} else {
				flb.appendAnd();
			}

		}
		flb.appendSymbol(strLogicLabel);
		// An empty or "Empty" token becomes IS NOT NULL so the blank group is excluded; any other
		// token becomes a != test on that token.
		if (filterValue.equals("Empty") || filterValue.length() == 0) {
			newpage.getProperty(".pyFilterValue").setValue("");
			newpage.getProperty(".pyFilterOperation").setValue("IS NOT NULL");
		} else {
			newpage.getProperty(".pyFilterValue").setValue(filterValue);
			newpage.getProperty(".pyFilterOperation").setValue("!=");
		}
		addFilterPage(newpage);
	}
	
	/**
	 * Adds the page to both the content filters and the UI filters, keeping the two lists in step.
	 */
	private void addFilterPage(ClipboardPage filter)
	{
		drillDownReport_contentFilters.getProperty(".pyFilter").add(filter); 
		drillDownReport_uiFilters.getProperty(".pyFilter").add(filter);
	}
	
	private void setFilterLogicString(String s)
	{
		// Set the logic string to the drill-down report.
		drillDownReport_contentFilters.getPageValue().putString("pyFilterLogic", s);
		drillDownReport_uiFilters.getPageValue().putString("pyFilterLogic", s);
	}
	
	/**
	 * Appends the step page's sample UI filters after the group-by filters and skips any without a
	 * name or label. Labels that appear in the sample logic are renamed FIL1, FIL2 and so on, both
	 * on the copied page and in the logic, through FilterLogicBuilder.
	 */
	private void addFilterLogicString()
	{
		int filSuffix = 1;
		// Logic string built from the group by filters.
		String drillDownLogicString = drillDownReport_uiFilters.getPageValue()
				.getString(".pyFilterLogic");
		ClipboardPage newpage;
		// Copy the original sample string.
		FilterLogicBuilder flp = new FilterLogicBuilder(
				stepPage_pyUIFilters.getString("pyFilterLogic"));
		ClipboardProperty filters = stepPage_pyUIFilters
				.getProperty(".pyFilter");
		Iterable<ClipboardProperty> p = filters;
		// Counts the copied sample filters; if it stays 0, the logic stored by copyGroupByFilters
		// is left unchanged.
		int completedIterations = 0;
		for (ClipboardProperty q : p) {
			newpage = q.getPageValue().copy();
			if (newpage.getString(".pyFilterName").isEmpty()) {
				continue;
			}

			String oldLabel = newpage.getString(".pyLogicLabel");
			if (oldLabel.isEmpty()) {
				continue;
			}
			if (flp.containsOriginalLabel(oldLabel)) {
				String newLabel = "FIL" + filSuffix++;
				flp.renameFromOriginalLabel(oldLabel, newLabel);
				newpage.putString("pyLogicLabel", newLabel);
			}

			addFilterPage(newpage);
			completedIterations++;
		}

		// Check if there is anything now.
		if (completedIterations > 0) {
			// Append and set the string.
			if (!flp.isEmpty()) {
				// The sample logic is used alone when there is no group-by logic; otherwise it is
				// bracketed after AND, giving for example "GRP1 AND  (FIL1 OR FIL2) ".
				if (drillDownLogicString.isEmpty()) {
					drillDownLogicString = flp.getFilterLogicString();
				} else {
					drillDownLogicString = drillDownLogicString + " AND  ("
							+ flp.getFilterLogicString() + ") ";
				}
			}
			setFilterLogicString(drillDownLogicString);
		}
	}
	
	/**
	 * Hides the upper bound's prompt and captions the lower bound as the localized
	 * unit-of-property text, then " = ", then the formatted start, so the range reads as one
	 * condition.
	 */
	private void addDateInclusionLabels(ClipboardPage newpageL,
			ClipboardPage newpageU) {
		newpageU.putString(".pyPromptType", "NoAccess");
		String lowerName = newpageL.getString(".pyFilterName");
		String lowerValue = newpageL.getString(".pyFilterValue");
		String lowerCaption = getLeftValueOfCaption(lowerName) + " = "
				+ getRightValueOfCaption(lowerValue);
		setCaptionOfPageTo(newpageL, lowerCaption);
	}

	/**
	 * Works like the inclusion labels but joins the caption with " != " for the excluded
	 * other-group range.
	 */
	private void addDateExclusionLabels(ClipboardPage newpageL,
			ClipboardPage newpageU) {
		newpageU.putString(".pyPromptType", "NoAccess");
		String lowerName = newpageL.getString(".pyFilterName");
		String lowerValue = newpageL.getString(".pyFilterValue");
		String lowerCaption = getLeftValueOfCaption(lowerName) + " != "
				+ getRightValueOfCaption(lowerValue);
		setCaptionOfPageTo(newpageL, lowerCaption);
	}

	/**
	 * Builds a localization key from the unit's prefix, a tab and the property name. An
	 * unrecognised unit returns an empty string without a lookup.
	 */
	private String getLeftValueOfCaption(String filterProperty) {
		String fieldValue;
		switch (dateTimeUnit.toLowerCase()) {
		case "years":
			fieldValue = "Year of param\t";
			break;
		case "months":
			fieldValue = "Month of param\t";
			break;
		case "days":
			fieldValue = "Day of param\t";
			break;
		case "quarters":
			fieldValue = "Quarter of param\t";
			break;
		case "weeks":
			fieldValue = "Week of param\t";
			break;
		case "hours":
			fieldValue = "Hour of param\t";
			break;
		default:
			return "";
		}
		return tools.getLocalizedTextForString("pyCaption", fieldValue
				+ filterProperty);
	}

	/**
	 * Quarters and weeks show the medium date of the period's start, as days do, and hours show a
	 * medium date-time. An unrecognised unit gives an empty string.
	 */
	private String getRightValueOfCaption(String filterValue) {
		String value = "";
		switch (dateTimeUnit.toLowerCase()) {
		case "years":
			value = getYearString(filterValue);
			break;
		case "months":
			value = getMonthString(filterValue);
			break;
		case "days":
			value = getDayString(filterValue);
			break;
		case "quarters":
			value = getDayString(filterValue);
			break;
		case "weeks":
			value = getDayString(filterValue);
			break;
		case "hours":
			value = getDateTimeString(filterValue);
			break;
		default:
			return "";
		}
		return value;
	}

	private void setCaptionOfPageTo(ClipboardPage page, String caption) {
		page.putString(".pyFilterUICaption", caption);
	}

	private String getYearString(String value) {
		Date date = PRDateFormat.parseInternalDateTime(value);
		return PRDateFormat.format(tools.getRequestor().getLocale(), tools
				.getRequestor().getRequestorPage().getString("pyUseTimeZone"),
				"yyyy", date);
	}

	private String getDayString(String value) {
		Date date = PRDateFormat.parseInternalDateTime(value);
		return PRDateFormat.format(tools.getRequestor().getLocale(), tools
				.getRequestor().getRequestorPage().getString("pyUseTimeZone"),
				"\tdate_medium", date); // medium date format according to
											// locale
	}

	/**
	 * Calendar.MONTH is zero-based, so January indexes months[0]. This calendar uses the JVM
	 * default time zone rather than the requestor's pyUseTimeZone that the other formatters pass.
	 */
	private String getMonthString(String value) {
		String[] months = PRDateFormat.getMonths(tools.getRequestor()
				.getLocale());
		Date date = PRDateFormat.parseInternalDateTime(value);
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		return months[c.get(Calendar.MONTH)];
	}

	private String getDateTimeString(String value) {
		Date date = PRDateFormat.parseInternalDateTime(value);
		return PRDateFormat.format(tools.getRequestor().getLocale(), tools
				.getRequestor().getRequestorPage().getString("pyUseTimeZone"),
				"\tdatetime_medium", date);
	}

	/**
	 * Adds one unit to the start, with a quarter counted as three months, and an unrecognised unit
	 * returns the start unchanged. Adding a month to the 31st clamps to the last day of a shorter
	 * month.
	 */
	private Date endOfPeriod(Date start) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(start);
		switch (dateTimeUnit.toLowerCase()) {
		case "years":
			c.add(Calendar.YEAR, 1);
			break;
		case "months":
			c.add(Calendar.MONTH, 1);
			break;
		case "weeks":
			c.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case "days":
			c.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case "hours":
			c.add(Calendar.HOUR_OF_DAY, 1);
			break;
		case "quarters":
			c.add(Calendar.MONTH, 3);
			break;
		}
		return c.getTime();
	}

}
