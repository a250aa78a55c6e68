/*
 * Walks the column filter criteria on a filter page, sets each column's filter type to "none",
 * "range", "contains" or "matchSelected", and collects each column's selected unique values into a
 * map keyed by the column's subscript. For Decimal, Double, Integer, Date and DateTime columns it
 * checks the start and end values. For Date and DateTime it first rewrites the symbolic start and
 * end values from the display time period, using the thread's API. Text columns with search text
 * become "contains". Selected values come from the UI label, the mapping value list or the filter
 * label, in that order of preference.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class pzPopulateSelectedValues_080101__3428464647136286125 extends pega_uiengine_uiengine implements Function
{
  private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_uiengine.class);
  /**
   * Function entry point: aArgs[0] must be the filter criteria page, and the built map is returned
   * unchanged.
   */
  public Object invoke(Object[] aArgs) throws Exception {
    Map pzReturnValue =  (Map) pzPopulateSelectedValues08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0]);
    return pzReturnValue;
  }
  
public static final Map pzPopulateSelectedValues08_01_01 ( com.lanritec.belvarex.pub.clipboard.ClipboardPage gFCritPage)
  {
  // Maps column subscript to a Set of selected value strings. It stays empty when the page is
  // null.
  Map selUniqMap = new HashMap();
  com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
  
  // tools stays null when no thread is bound. The PegaAPI cast below is only used to reach the
  // date utilities for symbolic periods.
  com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
  if (thisThread != null) { 
    tools = thisThread.getPublicAPI();
    }
  com.lanritec.belvarex.priv.PegaAPI pega = (com.lanritec.belvarex.priv.PegaAPI)tools;
  
  if (gFCritPage != null) {
    for(Iterator colItr = gFCritPage.getProperty("pyColumnFilterCriteria").iterator();colItr.hasNext(); ) {
      ClipboardProperty curCol = (ClipboardProperty)colItr.next();
      String dataType = curCol.getStringValue("pyDataType");
      String pyShowFilterUIBy = curCol.getStringValue("pyShowFilterUIBy");
      // Kept when there is no bound, no search text and no selection.
      String filterType = "none";
      if ("Decimal".equals(dataType) || "Double".equals(dataType) || "Integer".equals(dataType) || "Date".equals(dataType) || "DateTime".equals(dataType)) {
        // Property names are built from the type, e.g. "Date" reads pyStartDate and pyEndDate.
        String fromValue = curCol.getStringValue("pyStart"+dataType);
        String toValue = curCol.getStringValue("pyEnd"+dataType);
        String symbolicTimePeriod = curCol.getStringValue("pyDisplayTimePeriod");
        // An empty display period clears the symbolic bounds, so earlier symbolic values cannot
        // make the column count as a range below.
        if (symbolicTimePeriod.equals("") && "Date".equals(dataType))
        {
            curCol.getPageValue().putString("pySymbolicStartDate", "");
            curCol.getPageValue().putString("pySymbolicEndDate","");
        }
        else if (symbolicTimePeriod.equals("") && "DateTime".equals(dataType))
        {
            curCol.getPageValue().putString("pySymbolicStartDateTime", "");
            curCol.getPageValue().putString("pySymbolicEndDateTime", "");
        }
        else if ("Date".equals(dataType)){
            // Second argument picks start (true) or end (false); the third is true for Date and
            // false for DateTime.
            curCol.getPageValue().putString("pySymbolicStartDate", pega.getRDCommonUtils().getStartOrEndDate(symbolicTimePeriod, true, true, thisThread));
            curCol.getPageValue().putString("pySymbolicEndDate", pega.getRDCommonUtils().getStartOrEndDate(symbolicTimePeriod, false, true, thisThread));  
        }else if ("DateTime".equals(dataType)){
            curCol.getPageValue().putString("pySymbolicStartDateTime", pega.getRDCommonUtils().getStartOrEndDate(symbolicTimePeriod, true, false, thisThread));
            curCol.getPageValue().putString("pySymbolicEndDateTime", pega.getRDCommonUtils().getStartOrEndDate(symbolicTimePeriod, false, false, thisThread));
        }
        // Read back after the writes above, so a symbolic period on its own is enough to mark a
        // range.
        String symbolicFromValue = curCol.getStringValue("pySymbolicStart"+dataType);
        String symbolicToValue = curCol.getStringValue("pySymbolicEnd"+dataType);
        if(!"".equals(fromValue) || !"".equals(toValue) || !"".equals(symbolicFromValue) || !"".equals(symbolicToValue)) {
          filterType = "range";
        }
      } else if ("Text".equals(dataType)){
        if(!"".equals(curCol.getStringValue("pySearchText"))){
          filterType = "contains";
        }
      }
      String curColSubscript = curCol.getStringValue("pxSubscript");
      boolean isMatchSelectedFilterApplied = false;
      Set selectedUniqValues = new HashSet();
      // Columns without a unique-values list are skipped entirely: no map entry and no filter type
      // written.
      ClipboardProperty pyUniqueValues = (ClipboardProperty) curCol.getPageValue().getIfPresent("pyUniqueValues");
      if (pyUniqueValues == null)
          continue;
      String populateSelectedUIValues = tools.getParamValue("populateSelectedUIValues");
      for(Iterator uvItr = pyUniqueValues.iterator();uvItr.hasNext(); ){
        ClipboardProperty curUV = (ClipboardProperty)uvItr.next();
        // Precedence: format mode with the parameter "true" uses pyUILabel with carriage returns
        // removed; otherwise every entry of pyCBMappingValueList; otherwise pyFilterLabel.
        if("true".equals(curUV.getStringValue("pySelected"))){
            if ("format".equals(pyShowFilterUIBy) && "true".equals(populateSelectedUIValues))
                selectedUniqValues.add(curUV.getStringValue("pyUILabel").replaceAll("\r", ""));
            else if (curUV.getPageValue().getIfPresent("pyCBMappingValueList") != null) {
                ClipboardProperty pyCBMappingValueList = (ClipboardProperty)curUV.getProperty("pyCBMappingValueList");
                // Clipboard lists are indexed from 1, so the loop runs from 1 to size inclusive.
                for (int i = 1; i <= pyCBMappingValueList.size(); i++)
                   selectedUniqValues.add(pyCBMappingValueList.getStringValue(i));
            }
            else
                selectedUniqValues.add(curUV.getStringValue("pyFilterLabel"));
            isMatchSelectedFilterApplied = true;
        }
      }
      // Stored even when the set is empty.
      selUniqMap.put(curColSubscript,selectedUniqValues);
      if (isMatchSelectedFilterApplied) {
        // Selections combined with a contains or range filter keep that type and set
        // pyFilterCriteriaTypeAll to "true". Selections alone become "matchSelected".
        if (filterType.equals("contains") || filterType.equals("range")) {
            curCol.getProperty("pyFilterCriteriaTypeAll").setValue("true");           
        }
        else
        {
            filterType="matchSelected";
        }
      }
      curCol.getProperty("pyFilterCriteriaType").setValue(filterType);
    }
  }
  else {
    return selUniqMap;
  }
  return selUniqMap;
} // end function

/**
 * Index 0 holds the function name, 2 the version and 4 the ruleset name.
 */
private static final String[] pzMetadataString = 
new String[] { "pzPopulateSelectedValues", "RULE-UTILITY-FUNCTION UIENGINE PZPOPULATESELECTEDVALUES #20180713T133348.335 GMT", "08-01-01", "20180713T133348.335 GMT", "Pega-UIEngine", "Final" };

public final String[] pzGetMetaData() { return pzMetadataString; }

/**
 * Returns the ruleset name followed by the version.
 */
public static String[] getRuleSetForUnqualifiedVersion()
  {
  return new String[]
    { pzMetadataString[4], pzMetadataString[2] };
  }

}
