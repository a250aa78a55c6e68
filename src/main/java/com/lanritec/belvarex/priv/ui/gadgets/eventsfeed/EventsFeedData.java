package com.lanritec.belvarex.priv.ui.gadgets.eventsfeed;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventsFeedData {
	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: EventsFeedData.java 0 2019-10-10 14:59:51Z - $");
	private static final LogHelper oLog = new LogHelper(EventsFeedData.class);
	// Symbolic date ranges such as "last3months"
	private static final Pattern DATE_RANGE = Pattern.compile("(last)([0-9]+)(years|months|weeks|days)"); // supported units years,months,days,weeks
	public final static EventsFeedData INSTANCE = new EventsFeedData();
	// Using a list, so that the value read from the list is sequential
	private final List<String> colors = Collections
			.unmodifiableList(Arrays.asList(new String[] { "#33C7AB", "#1FCE6D", "#F2C500", "#E87E04", "#E94B35",
					"#2C97DE", "#9C56B8", "#33495F", "#95A5A6", "#00A185", "#1AAF5D", "#F59D00", "#D55400", "#C23824",
					"#227FBB", "#8F3FAF", "#2B3E51", "#7F8C8D" }));

	protected EventsFeedData() {
	}

	/**
	 * Fetch all property values from the source data page and populate the result
	 * data page for use in Events Feed.
	 * 
	 * @param outputDataPage Output data page.
	 * @param feedParamPage  Parameter page.
	 */

	public void populateDataPage(PublicAPI tools, ClipboardPage outputDataPage, ClipboardPage feedParamPage) {

		// Data page with source name and parameters
		ClipboardPage sourcePage = feedParamPage.getPage(".pyDataPage");

		// Section page where we can find the real values for the parameters
		ClipboardPage sectionPage = tools.findPage(feedParamPage.getString(".pzSectionPageReference"));

		ParameterPage sourceParams = new ParameterPage();

		// Resolve property references of the configured parameters
		ClipboardProperty dataPageParams = sourcePage.getProperty(".pyDataPageParams");
		Iterator<ClipboardProperty> paramIter = dataPageParams.iterator();
		while (paramIter.hasNext()) {
			ClipboardPage param = paramIter.next().getPageValue();
			// Every configured parameter is resolved first; the computed values below then replace
			// any of the same name.
			sourceParams.put(param.getString(".pyName"),
					evaluateDataPageParameter(tools, param.getString(".pyValue"), sectionPage));
		}

		ClipboardPage eventTypes = tools.findPage("D_pxEventTypes");
		// Parameters computed on the go, unless runtime configuration is used
		boolean isRuntimeConfigEnabled = feedParamPage.getBoolean(".pyIsUsingRuntimeConfig");		
		// With runtime configuration the time window and event types come from the configured
		// parameters instead.
		if (!isRuntimeConfigEnabled) {
			sourceParams.put("startTime",
					getStartTimeValue(feedParamPage.getString(".pyDateRange"), tools.getDateTimeUtils()));
			sourceParams.put("endTime", tools.getDateTimeUtils().getCurrentTimeStamp());
			sourceParams.put("eventTypes", getCSVEventTypes(eventTypes, feedParamPage));
		}

		String sourceDataPageName = sourcePage.getString(".pySourceName");
		// The source data page is looked up with the resolved parameters; the result may be null,
		// which the color step allows for.
		ClipboardPage sourceData = tools.findPage(sourceDataPageName, sourceParams);

		populateColorData(outputDataPage, eventTypes, sourceData);
	}

	/**
	 * Resolve a parameter value that may be a property reference (on the
	 * parameter page, a named page or the section page); otherwise return it
	 * unchanged.
	 */
	protected String evaluateDataPageParameter(PublicAPI tools, String value, ClipboardPage sectionPage) {
		// Only values containing a dot are treated as references, e.g. "param.X",
		// "Page.Embedded.Prop" or ".Prop".
		if (value.contains(".")) {
			String topPageReference = value.substring(0, value.indexOf('.'));
			// The property part keeps its leading dot: for "Page.A.B" it is ".B" and the page part
			// is ".A".
			String propertyReference = value.substring(value.lastIndexOf('.'), value.length());

			if ("param".equalsIgnoreCase(topPageReference)) {
				return tools.getParameterPage().getString(propertyReference);
			}

			// Use the named top page if it exists, otherwise the section page
			ClipboardPage tempSectionPage = tools.findPage(topPageReference, true);
			// When no top page by that name exists, the lookup falls back to the section page.
			sectionPage = tempSectionPage != null ? tempSectionPage : sectionPage;
			String pageReference; // The page of the property reference
			if (!topPageReference.isEmpty()) {
				pageReference = value.substring(value.indexOf('.'), value.lastIndexOf('.'));
			} else {
				// For a value starting with a dot the prefix is empty, so the page part is
				// everything before the last dot, e.g. ".A.B" gives ".A".
				pageReference = value.substring(0, value.lastIndexOf('.'));
			}

			if (sectionPage == null) { // The page was not found!
				// If no page can be found, the reference text is returned unchanged.
				return value;
			} else {
				// Retrieve the secton property that matches the property reference
				if (!"".equals(pageReference) && sectionPage.getPage(pageReference) != null) {
					ClipboardPage embeddedPage = sectionPage.getPage(pageReference);
					if (embeddedPage != null && embeddedPage.containsKey(propertyReference)) {
						return embeddedPage.getString(propertyReference);
					}
				} else if (sectionPage.containsKey(propertyReference)) {
					return sectionPage.getString(propertyReference);
				}
			}
		}

		// Return the same value if nothing was to be changed
		return value;
	}

	public String getStartDateTimeFromSymbolicDate(PublicAPI tools, String symbolicDate) {
		return getStartTimeValue(symbolicDate, tools.getDateTimeUtils());
	}

	/**
	 * Return string used to set the start date to compare events.
	 */
	protected String getStartTimeValue(String condition, DateTimeUtils dtu) {

		if (condition.equals("norange")) {
			// "norange" uses a fixed start at the 1970 epoch date so every event is included.
			return "19700101T000000.237 GMT";
		}

		String today = dtu.getCurrentTimeStamp();

		Matcher m = DATE_RANGE.matcher(condition);
		int count;
		if (m.matches()) {
			// The count is negated so the date moves backward, e.g. "last2weeks" subtracts 14
			// days.
			count = Integer.parseInt(m.group(2)) * -1;
			String unit = m.group(3);
			switch (unit) {
			case "days":
				return dtu.addToDate(today, String.valueOf(count), "0", "0", "0");
			case "weeks":
				return dtu.addToDate(today, String.valueOf(count * 7), "0", "0", "0");
			case "months":
				// Months and years use month arithmetic; "last1years" subtracts 12 months.
				return dtu.addMonthsToSameDay(today, count);
			case "years":
				return dtu.addMonthsToSameDay(today, count * 12);
			default:
				break;
			}
		}
		// An unknown range falls back to one month back.
		return dtu.addMonthsToSameDay(today, -1); // default case as one month
	}
	
	
	// Returns a comma separated list of selected event type from pgParamPage
	protected String getCSVEventTypes(ClipboardPage eventTypes, ClipboardPage pgParamPage) {

		StringBuilder csvTypes = new StringBuilder();

		if (pgParamPage.getBoolean(".pyAllEventsIncluded")) {
			// Include all
			Iterator<ClipboardProperty> cpIter = eventTypes.getProperty(".pxResults").iterator();
			while (cpIter.hasNext()) {
				ClipboardPage pgFilter = cpIter.next().getPageValue();
				// A comma goes before every item and the first one is dropped below, e.g. ",A,B"
				// becomes "A,B".
				csvTypes.append(",");
				csvTypes.append(pgFilter.getString(".pxInsName"));
			}
		} else {
			// Add only the event types that are checked by the user
			ClipboardProperty cpEventsFilter = pgParamPage.getProperty(".pyEventsFilter");
			Iterator<ClipboardProperty> cpIter = cpEventsFilter.iterator();
			while (cpIter.hasNext()) {
				ClipboardPage pgFilter = cpIter.next().getPageValue();
				if (pgFilter.getBoolean(".pyValue")) {
					csvTypes.append(",");
					csvTypes.append(pgFilter.getString(".pyName"));
				}
			}
		}

		// Skip first comma
		if (csvTypes.length() > 0)
			return csvTypes.substring(1);
		// With no items selected an empty string is returned.
		return csvTypes.toString();

	}

	protected void populateColorData(ClipboardPage outputDataPage, ClipboardPage eventTypes, ClipboardPage sourceData) {
		
		// Nothing to populate without source data
		if (sourceData == null)
			return;

		ClipboardProperty inputResultList = sourceData.getProperty(".pxResults");
		ClipboardProperty resultList = outputDataPage.getProperty(".pxResults");
		// Earlier results are cleared so repeated calls do not pile up entries.
		resultList.clearValue();
		Iterator<ClipboardProperty> resultIter = inputResultList.iterator();

		Map<String, String> colorMap = getEventTypeColorMap(eventTypes, sourceData);		
		
		int index = 1; // index into the pxResults list
		while (resultIter.hasNext()) {
			resultList.add(resultIter.next().getPageValue());
			// The copy just added is read back by its 1-based position and colored; the source
			// page is not changed.
			ClipboardPage resultPage = resultList.getPageValue(index);

			// update the color used to render result
			String color = colorMap.get(resultPage.getString(".pxEventType"));
			if (color != null) {
				resultPage.putString(".pyColor", color);
			}
			index++;
		}
	}
	
	
	// return the color at position index.
	// NOTE: Deliberately reuse colors if we overflow
	protected String getColor(int i) {
		// The index wraps, so the 19th type gets the first color again.
		return colors.get(i % colors.size());
	}
	
	
	// Return a composite color map for eventTypes and sourceData. The colors are
	// assigned in order to the elements of eventTypes first, then to event types
	// found only in sourceData.
	protected Map<String, String> getEventTypeColorMap(ClipboardPage eventTypes, ClipboardPage sourceData) {
		Map<String, String> colorMap = new HashMap<String, String>();
		int nextColorIndex = 0;

		if (eventTypes != null) {
			
			Iterator<ClipboardProperty> eventTypesIter = eventTypes.getProperty(".pxResults").iterator();
			while (eventTypesIter.hasNext()) {
				ClipboardPage eventType = eventTypesIter.next().getPageValue();
				// Known event types take colors first, in data page order, so their colors stay
				// stable whatever the result contains.
				String color = getColor(nextColorIndex++);
				colorMap.put(eventType.getString(".pxInsName"), color);
			}
		}

		if (sourceData != null) {
			Iterator<ClipboardProperty> sourceDataIter = sourceData.getProperty(".pxResults").iterator();		
			while (sourceDataIter.hasNext()) {
				ClipboardPage sourceNode = sourceDataIter.next().getPageValue();
				// The index only moves forward when a new type gets a color, so repeated types do
				// not use up colors.
				String color = getColor(nextColorIndex);
				String key = sourceNode.getString(".pxEventType");
				if (!colorMap.containsKey(key)) {
					colorMap.put(key, color);
					nextColorIndex++;
				}
			}
		}
		
		return colorMap;
	}
	
	/**
	 * Sets the feed height property: 600 for auto size, otherwise the custom
	 * value if it is a positive number, else 600.
	 * @param paramPage Parameter page
	 */
	private void setEventsFeedHeight(ClipboardPage paramPage) {
		if (paramPage.getString(".pyAutoFeedSize").equals("true")) {
			paramPage.putString(".pyRDLHeight", "600");
			return;
		}
		int height = 600;
		try {
			// Parsing as a double accepts decimals, e.g. "450.7" becomes 450; zero, negatives and
			// text fall back to 600.
			int fieldValue = (int) Double.parseDouble(paramPage.getString(".pyRDLHeight"));
			if (fieldValue > 0) {
				height = fieldValue;
			}
		} catch (NumberFormatException e) {
			// Fall back keeping height value as 600
		} finally {
			// The height is always written back, so a bad entry is replaced by 600.
			paramPage.putString(".pyRDLHeight", Integer.toString(height));
		}
	}
	
	

	public void setupBeforeExecutingGadget(PublicAPI tools, ClipboardPage paramPage) {

		if (paramPage == null) {
			return;
		}

		// The step page reference is saved so data page population can find the section page
		// later.
		paramPage.putString(".pzSectionPageReference", tools.getStepPage().getReference());
		setEventsFeedHeight(paramPage);
	}

}
