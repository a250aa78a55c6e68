/*
 * Decides whether the current row page passes a grid's filter settings, returning true only when
 * the row-level when condition (if any) holds and every active column criterion accepts the row.
 * invoke unpacks an argument array into the static checker. The checker reads column criteria from
 * the filter page, row values from the active page and mode flags from the thread's parameter
 * page. A row value is matched against selected unique values, a numeric or date range, or a
 * search text; in "format" mode the value is produced by rendering the column's section under
 * temporary parameters. Date comparisons run through lazily linked method-handle call sites, each
 * cached with any linkage error in its own slot of a shared atomic array and reused once stored.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.jsptags.WhenTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzMatchesGridFilterCriteria_080101_8351247962910017017  extends pega_uiengine_uiengine implements Function {

  private static final LogHelper oLog = new LogHelper(pega_uiengine_uiengine.class);

  /**
   * Adapts the Function interface: element 0 must be the filter data page and element 1 the map of
   * selected unique values, or the casts throw ClassCastException; the boolean result is boxed on
   * return.
   */
  public Object invoke(Object[] inForm) throws Exception {

    boolean pzReturnValue = pzMatchesGridFilterCriteria08_01_01((ClipboardPage)inForm[0],(Map)inForm[1]);
    return pzReturnValue;
  }

    /**
     * Returns true when the active row page (tools.getActive()) passes all filters described by
     * filterDataSource. selUniqMap maps a column's pxSubscript to the Set of selected values for
     * that column. Each column criterion either rejects the row at once (return false), passes it
     * (continue), or is skipped; only after the loop finishes is the row accepted.
     */
    public static final boolean pzMatchesGridFilterCriteria08_01_01(ClipboardPage filterDataSource,Map selUniqMap) {
    PRThread thrHandle = ThreadContainer.get();
    // The thread's public API object serves both as the StreamBuilderToolKit here and as the
    // PegaStreamAPI below; both casts must succeed on the same object.
    StreamBuilderToolKit  tools=(StreamBuilderToolKit)thrHandle.getPublicAPI();
    // Each element is a column criteria entry read with getStringValue; an empty list means only
    // the row when condition can reject the row.
    Iterator colItr = filterDataSource.getProperty("pyColumnFilterCriteria").iterator();
    String rowVisibleWhenCondition = null;
    // The condition is read only when the property is present, so a missing property leaves it
    // null and the when check is skipped.
    if(filterDataSource.getIfPresent("pyRowVisibleWhenCondition") != null){
      rowVisibleWhenCondition = filterDataSource.getString("pyRowVisibleWhenCondition");
    }

    PegaStreamAPI pega = (PegaStreamAPI)thrHandle.getPublicAPI();

    // The row-level when condition is checked before any column, so a row it rejects never reaches
    // the column filters or triggers section rendering.
    if(rowVisibleWhenCondition != null
        && !WhenTag.evaluateWhen(pega, rowVisibleWhenCondition, null, false)) {
          return false;
    }

    // Both flags are compared with "true" throughout; report-definition mode without a load
    // activity changes how the row value is found and skips several checks.
    String isReportDef = tools.getParamValue("isReportDef");
    String bLoadActivity = tools.getParamValue("bLoadActivity");

    while(colItr.hasNext()) {
      ClipboardProperty curCol = (ClipboardProperty) colItr.next();
      String filterType = curCol.getStringValue("pyFilterCriteriaType");
      String filterTypeAll = curCol.getStringValue("pyFilterCriteriaTypeAll");
      // A null, empty or "none" criteria type means the column has no active filter and is
      // ignored.
      if(filterType != null && !"".equals(filterType) && !"none".equals(filterType)) {
        String pyShowFilterUIBy = curCol.getStringValue("pyShowFilterUIBy");
        String curColSub = curCol.getStringValue("pxSubscript");
        // In filter-panel mode the column whose subscript equals the columnSubscript parameter is
        // skipped, so its own filter does not hide values from its panel.
        if("true".equals(tools.getParamValue("ForFilterPanel"))) {
          if (curColSub.equals(tools.getParamValue("columnSubscript"))) {
            //don't apply the filter for the currently expanded column and show all its values
            continue;
          }
        }
        String curColName = curCol.getStringValue("pyColumnName");
        String dataType = curCol.getStringValue("pyDataType");
        // Bound property names are built from the data type, e.g. dataType "Decimal" reads
        // pyStartDecimal and pyEndDecimal; both may be empty strings, meaning that side is open.
        String fromValue = curCol.getStringValue(new StringBuilder().append("pyStart").append(dataType).toString());
        String toValue = curCol.getStringValue(new StringBuilder().append("pyEnd").append(dataType).toString());
        String symbolicFromValue = "";
        String symbolicToValue = "";
        String currentVal = null;
        // Symbolic bounds are read only when a time period is displayed; otherwise both stay ""
        // and the date logic below treats the column as having no symbolic part.
        if(!curCol.getStringValue("pyDisplayTimePeriod").equals(""))
        {
          symbolicFromValue = curCol.getStringValue(new StringBuilder().append("pySymbolicStart").append(dataType).toString());
          symbolicToValue = curCol.getStringValue(new StringBuilder().append("pySymbolicEnd").append(dataType).toString());
        }

        if("true".equals(isReportDef) && !"true".equals(bLoadActivity)) {

          // The currentFunctionsMap on the parameter page translates a column name into the
          // property to read from the row.
          Map functionsMap = (Map)(tools.getParameterPage()).get("currentFunctionsMap");

          // Only names beginning with "@" have their double quotes stripped before lookup, e.g.
          // @f("x") becomes @f(x).
          if(curColName.startsWith("@"))
            curColName = curColName.replaceAll("\"","");

          currentVal = tools.getActive().getStringValue((String)functionsMap.get(curColName));

        } else {
          // Outside report-definition mode the column name is read directly as a property of the
          // row page.
          currentVal = tools.getActive().getStringValue(curColName);
        }

        // matchSelected: the row passes this column only if its value is an exact member of the
        // column's selected-value set.
        if("matchSelected".equals(filterType)) {
          Set selectedUniqValues = (Set)selUniqMap.get(curColSub);
          if("format".equals(pyShowFilterUIBy)) {

            //rows not contained in filteredIndicesSet are excluded
            if(!"true".equals(isReportDef) && !"".equals(curColName)) {
              // When a filteredIndicesSet is on the parameter page, the row's index must be in it:
              // its position from indexOf() for a list parent, or its pxSubscript for a group
              // parent.
              Set filteredIndicesSet = (Set)tools.getParameterPage().get("filteredIndicesSet");
              String currentIndex = null;
              if(filteredIndicesSet != null) {
                if(tools.getActive().getParentProperty().isList()) {
                  currentIndex = new StringBuilder().append(tools.getActive().indexOf()).toString();
                } else if(tools.getActive().getParentProperty().isGroup()) {
                  currentIndex = tools.getActive().getStringValue("pxSubscript");
                }

                // If the parent is neither a list nor a group, currentIndex stays null and the set
                // is checked for a null entry.
                if(!filteredIndicesSet.contains(currentIndex)){
                  return false;
                }
              }
            }

            //render the column's section to get its formatted value
            StringMap keys = new HashStringMap();
            // These keys select the section rule whose rendered output becomes the comparison
            // value: its class, the stream name from the StreamName parameter and the section
            // class from the filter page.
            keys.putString("pxObjClass","Rule-HTML-Section");
            String pyStreamName = tools.getParamValue("StreamName");
            keys.putString("pyStreamName", pyStreamName);
            keys.putString("pyClassName",filterDataSource.getString("pySectionClass"));

            String columnIndex = curCol.getStringValue("pyColumnIndex");
            // Builds the column's subscript parameter by dropping a leading dot and all double
            // quotes, then appending the column index, e.g. .Name with index 3 gives Name3 and
            // .Lst("a") with index 2 gives Lst(a)2.
            tools.putParamValue("subScriptForColumn",(String)(curColName.indexOf("\"")>-1?
                (curColName.startsWith(".")?curColName.substring(1).replaceAll("\"",""):
                    curColName.replaceAll("\"","")):
                      (curColName.startsWith(".")? curColName.substring(1): curColName)) + columnIndex);
            tools.putParamValue("partialTrigger", filterDataSource.getString("pyPartialTrigger"));
            tools.putParamValue("columnIndex", columnIndex);

            // Parameters set here configure the rendering of the current row only; currentRowPage
            // gives the section the active row page.
            tools.putParamValue("SectionReadOnly", "-1");
            tools.putParamValue("partialRefresh", "true");
            tools.getParameterPage().put("currentRowPage", tools.getActive());
            tools.putParamValue("pxAvoidUniqueAttribute", "true");
            // The section is rendered against the page named by the reloadPage parameter, or
            // against no page when none is found.
            currentVal = tools.getStream(keys, tools.findPage(tools.getParamValue("reloadPage"))!=null?
                tools.findPage(tools.getParamValue("reloadPage")):null);
            // After rendering, the temporary parameters are removed or overwritten so later
            // rendering in the same thread does not inherit them.
            tools.getParameterPage().remove("pxAvoidUniqueAttribute");
            // Surrounding whitespace and carriage returns are stripped so the rendered text can be
            // compared with the stored selected values.
            currentVal = currentVal.trim();
            tools.putParamValue("partialTrigger", "");
            tools.putParamValue("SectionReadOnly", "tempSectionReadOnly");
            tools.putParamValue("partialRefresh", "");
            currentVal = currentVal.replaceAll("\r", "");
          } else if ("true".equals(isReportDef) && !"true".equals(bLoadActivity)) {
            //report definitions skip this check
            continue;
          }
          // The value compared here is the rendered text in format mode and the raw property value
          // otherwise.
          if(selectedUniqValues.contains(currentVal)){
            continue;
          } else{
            return false;
          }
        } else if (("range".equals(filterType) || "contains".equals(filterType)) && !filterTypeAll.equals("true")) {
          // In report-definition mode showing values by "value" without a load activity, the range
          // or contains check is not applied to this column.
          if("true".equals(isReportDef) && "value".equals(pyShowFilterUIBy) && !"true".equals(bLoadActivity)) {
            continue;
          }
          if("format".equals(pyShowFilterUIBy)) {
            // In format mode a non-empty pyRangeFiltering names another property whose value and
            // declared type replace the column's for comparison.
            String rangePropName = curCol.getStringValue("pyRangeFiltering");
            if(!"".equals(rangePropName)) {
              currentVal = tools.getActive().getStringValue(rangePropName);
              ClipboardProperty rangeProp= tools.getProperty(rangePropName);
              dataType = rangeProp.getTypeName();
            }
          }
          if("range".equals(filterType)){

            // An empty row value never satisfies a range, even when both bounds are open.
            if("".equals(currentVal)){
              return false;
            }
            // Numeric types are compared as doubles, with an empty bound meaning unbounded; e.g.
            // from "10", to "" passes "12.5" and rejects "9". A non-numeric value or bound throws
            // NumberFormatException out of the method.
            if("Decimal".equals(dataType) || "Double".equals(dataType) || "Integer".equals(dataType)){
              double currDouble = Double.parseDouble(currentVal);
              if(!"".equals(fromValue)){
                double fromDouble = Double.parseDouble(fromValue);
                if(currDouble < fromDouble){
                  return false;
                }
              }
              if(!"".equals(toValue)){
                double toDouble = Double.parseDouble(toValue);
                if(currDouble > toDouble){
                  return false;
                }
              }

            } else if("Date".equals(dataType) || "DateTime".equals(dataType)) {
              // The lower bound is compared with ">" and the upper bound with "<"; a true result
              // from either comparison rejects the row.
              String comparePattern = ">";

              boolean isOnlySymbolic = false;

              // If either fixed bound is set, the missing side is replaced by a far-past or
              // far-future date so a one-sided range works; if neither is set, only the symbolic
              // bounds apply.
              if (!fromValue.equals("") && fromValue != null || !toValue.equals("") && toValue != null)
              {
                if (fromValue.equals("") || fromValue == null)
                {
                  fromValue = "15000101";//YYYYMMDD
                }
                if (toValue.equals("") || toValue == null)
                {
                  toValue = "25000101";//YYYYMMDD
                }
              }
              else
              {
                isOnlySymbolic = true;
              }


              // Without a time period only the fixed bounds are compared, and messages on the
              // filter page also reject the row.
              if(curCol.getStringValue("pyDisplayTimePeriod").equals(""))//if no symbolic part input
              {
                // a condition error also filters the row out
                if(filterDataSource.hasMessages() ||
                    compareDateTimes8(fromValue, comparePattern, currentVal) ||
                        compareDateTimes9(toValue, "<", currentVal))
                {
                  return false;
                }
              }
              else if(isOnlySymbolic)// only symbolic part is given
              {
                // With only a symbolic period, the row is compared against the symbolic bounds and
                // filter-page messages are not consulted.
                if( compareDateTimes10(symbolicFromValue, comparePattern, currentVal) ||
                    compareDateTimes11(symbolicToValue, "<", currentVal))
                {
                  return false;
                }
              }
              else // fixed+period is given.
              {
                // filtered out on a condition error or when outside both the fixed and the symbolic range
                if(filterDataSource.hasMessages() ||
                    (compareDateTimes12(fromValue, comparePattern, currentVal) ||
                        compareDateTimes13(toValue, "<", currentVal)) &&
                        (compareDateTimes14(symbolicFromValue, comparePattern, currentVal) ||
                            compareDateTimes15(symbolicToValue, "<", currentVal)))
                {
                  return false;
                }
              }
            }
          } else if("contains".equals(filterType)){
            // The search is case-insensitive through lowercasing both sides, e.g. "Smith" matches
            // "MI"; an empty search text matches every value.
            String pySearchText = curCol.getStringValue("pySearchText");
            if(!currentVal.toLowerCase().contains(pySearchText.toLowerCase())){
              return false;
            }
          }
          // Reaching this line means the range or contains check passed, so the next column is
          // examined.
          continue;
        } else {
          // a row failing the range/contains check may still match one of the selected values
          boolean isContainsOrRange = true;
          // The range or contains evaluation is skipped only in report-definition mode showing by
          // "value" without a load activity; then the flag stays true and the column passes.
          if(!"true".equals(isReportDef) || !"value".equals(pyShowFilterUIBy) || "true".equals(bLoadActivity)) {
            if("format".equals(pyShowFilterUIBy)) {
              String rangePropName = curCol.getStringValue("pyRangeFiltering");
              if(!"".equals(rangePropName)) {
                currentVal = tools.getActive().getStringValue(rangePropName);
                ClipboardProperty rangeProp= tools.getProperty(rangePropName);
                dataType = rangeProp.getTypeName();
              }
            }
            if("range".equals(filterType)){

              if("".equals(currentVal)){
                isContainsOrRange = false;
              } else if("Decimal".equals(dataType) || "Double".equals(dataType) || "Integer".equals(dataType)){
                double currDouble = Double.parseDouble(currentVal);
                if(!"".equals(fromValue)){
                  double fromDouble = Double.parseDouble(fromValue);
                  if(currDouble < fromDouble){
                    isContainsOrRange = false;
                  }
                }
                // The upper bound is parsed only while the row is still in range, so a lower-bound
                // failure is not overwritten.
                if(isContainsOrRange && !"".equals(toValue)){
                  double toDouble = Double.parseDouble(toValue);
                  if(currDouble > toDouble){
                    isContainsOrRange = false;
                  }
                }

              } else if("Date".equals(dataType) || "DateTime".equals(dataType)) {
                String comparePattern = ">";

                boolean isOnlySymbolic = false;

                // Same open-bound filling as in the range branch above, with far-past and
                // far-future dates standing in for a missing side.
                if (!fromValue.equals("") && fromValue != null || !toValue.equals("") && toValue != null)
                {
                  if (fromValue.equals("") || fromValue == null)
                  {
                    fromValue = "15000101";//YYYYMMDD
                  }
                  if (toValue.equals("") || toValue == null)
                  {
                    toValue = "25000101";//YYYYMMDD
                  }
                }
                else
                {
                  isOnlySymbolic = true;
                }

                // Mirrors the rejecting date logic above, but clears isContainsOrRange instead of
                // returning false.
                if(curCol.getStringValue("pyDisplayTimePeriod").equals(""))//if no symbolic part input
                {
                  if(filterDataSource.hasMessages() ||
                      compareDateTimes0(fromValue, comparePattern, currentVal) ||
                          compareDateTimes1(toValue, "<", currentVal))
                  {
                    isContainsOrRange = false;
                  }
                }
                else if(isOnlySymbolic)// only symbolic part is given
                {
                  if( compareDateTimes2(symbolicFromValue, comparePattern, currentVal) ||
                      compareDateTimes3(symbolicToValue, "<", currentVal))
                  {
                    isContainsOrRange = false;
                  }
                }
                else if(filterDataSource.hasMessages() ||
                    (compareDateTimes4(fromValue, comparePattern, currentVal) ||
                        compareDateTimes5(toValue, "<", currentVal)) &&
                        (compareDateTimes6(symbolicFromValue, comparePattern, currentVal) ||
                            compareDateTimes7(symbolicToValue, "<", currentVal))) // fixed+period is given.
                {
                  isContainsOrRange = false;
                }
              }
            } else if("contains".equals(filterType)){
              String pySearchText = curCol.getStringValue("pySearchText");
              if(!currentVal.toLowerCase().contains(pySearchText.toLowerCase())){
                isContainsOrRange = false;
              }
            }
          }

          // The selected-value check runs only after the range or contains check has failed, so a
          // column passes if either test accepts the row.
          if(!isContainsOrRange) {
            Set selectedUniqValues = (Set)selUniqMap.get(curColSub);
            if("format".equals(pyShowFilterUIBy)) {

              //rows not contained in filteredIndicesSet are excluded
              if(!"true".equals(isReportDef) && !"".equals(curColName) || "true".equals(bLoadActivity)) {
                Set filteredIndicesSet = (Set)tools.getParameterPage().get("filteredIndicesSet");
                String currentIndex = null;
                if(filteredIndicesSet != null) {
                  if(tools.getActive().getParentProperty().isList()) {
                    currentIndex = new StringBuilder().append(tools.getActive().indexOf()).toString();
                  } else if(tools.getActive().getParentProperty().isGroup()) {
                    currentIndex = tools.getActive().getStringValue("pxSubscript");
                  }

                  if(!filteredIndicesSet.contains(currentIndex)){
                    return false;
                  }
                }
              }

              //render the column's section to get its formatted value
              StringMap keys = new HashStringMap();
              keys.putString("pxObjClass","Rule-HTML-Section");
              String pyStreamName = tools.getParamValue("StreamName");
              keys.putString("pyStreamName", pyStreamName);
              keys.putString("pyClassName",filterDataSource.getString("pySectionClass"));

              String columnIndex = curCol.getStringValue("pyColumnIndex");
              // Same subscript derivation as in the matchSelected branch, e.g. ".Name" with column
              // index "3" gives Name3.
              tools.putParamValue("subScriptForColumn",(String)(curColName.indexOf("\"")>-1?
                  (curColName.startsWith(".")?curColName.substring(1).replaceAll("\"",""):
                      curColName.replaceAll("\"","")):
                        (curColName.startsWith(".")? curColName.substring(1): curColName)) + columnIndex);
              tools.putParamValue("partialTrigger", filterDataSource.getString("pyPartialTrigger"));
              tools.putParamValue("columnIndex", columnIndex);

              tools.putParamValue("SectionReadOnly", "-1");
              tools.putParamValue("partialRefresh", "true");
              tools.getParameterPage().put("currentRowPage", tools.getActive());
              tools.putParamValue("pxAvoidUniqueAttribute", "true");
              // Renders the column's section for the current row; the result replaces the raw
              // value so comparison uses displayed text.
              currentVal = tools.getStream(keys, tools.findPage(tools.getParamValue("reloadPage"))!=null?
                  tools.findPage(tools.getParamValue("reloadPage")):null);
              tools.getParameterPage().remove("pxAvoidUniqueAttribute");
              currentVal = currentVal.trim();
              tools.putParamValue("partialTrigger", "");
              tools.putParamValue("SectionReadOnly", "tempSectionReadOnly");
              tools.putParamValue("partialRefresh", "");
              currentVal = currentVal.replaceAll("\r", "");
            } else if ("true".equals(isReportDef) && !"true".equals(bLoadActivity)) {
              continue;
            }
            // The rendered or raw value must be an exact member of the column's selected-value
            // set, or the row is rejected.
            if(selectedUniqValues.contains(currentVal)){
              continue;
            } else{
              return false;
            }
          }
        }
      }
    }//while
     // Reached only when no column rejected the row.
     return true;
  }

    /**
   * Rule metadata: name, key, version, timestamp, ruleset and availability.
   */
    private static final String[] pzMetadataString = new String[] {"pzMatchesGridFilterCriteria","RULE-UTILITY-FUNCTION UIENGINE PZMATCHESGRIDFILTERCRITERIA #20180713T133348.319 GMT","08-01-01","20180713T133348.319 GMT", "Pega-UIEngine", "Final"};

    /**
     * Returns the static array itself, so a caller that changes an element changes it for every
     * later caller.
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

  /**
   * Returns the ruleset name and version of this rule.
   * @return the string array specifying the ruleset
   */

    public static String[] getRuleSetForUnqualifiedVersion() {
                // Element 4 is the ruleset name and element 2 its version, returned in that order
                // in a new two-element array.
                return (new String[] {pzMetadataString[4], ((String)pzMetadataString[2])});
    }

    /**
     * Calls the library function compareTwoDateTimes through a call site linked on first use and
     * cached in cell 0; later calls reuse that cell. It serves the final branch's fixed-only
     * lower-bound check. Cell 1 holds the bootstrap handle, so the other compareDateTimes methods
     * use cells 2 to 16.
     */
    static private boolean compareDateTimes0( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 0 )) == null ) {
            try {
                // The arguments passed to the bootstrap are the lookup, the function name, the
                // expected method type, the library name and the function signature string.
                linkageCell = LinkageCell.keep( 0, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // through get() instead of relinking.
                linkageCell = LinkageCell.keep( 0, null, e );
            }
        }

        try {
            // invokeExact needs the exact (String,String,String)boolean type, which createCallSite
            // has already checked; the boolean cast makes the call site type match.
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            // Any Throwable from the target propagates unchanged, checked or not, without
            // wrapping.
            throw LinkageCell.rethrow( t );
        }
    }

/**
 * Like compareDateTimes0 but cached in cell 2; the final branch's fixed-only upper-bound check.
 */
static private boolean compareDateTimes1( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 2 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 2, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 2, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 3; the final branch's symbolic-only lower-bound check.
     */
    static private boolean compareDateTimes2( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 3 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 3, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 3, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 4; the final branch's symbolic-only upper-bound check.
     */
    static private boolean compareDateTimes3( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 4 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 4, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 4, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 5; the final branch's fixed lower bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes4( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 5 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 5, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 5, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 6; the final branch's fixed upper bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes5( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 6 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 6, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 6, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 7; the final branch's symbolic lower bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes6( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 7 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 7, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 7, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 8; the final branch's symbolic upper bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes7( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 8 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 8, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 8, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 9; the range branch's fixed-only lower-bound check, where a true result returns false.
     */
    static private boolean compareDateTimes8( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 9 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 9, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 9, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 10; the range branch's fixed-only upper-bound check.
     */
    static private boolean compareDateTimes9( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 10 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 10, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 10, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 11; the range branch's symbolic-only lower-bound check.
     */
    static private boolean compareDateTimes10( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 11 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 11, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 11, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 12; the range branch's symbolic-only upper-bound check.
     */
    static private boolean compareDateTimes11( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 12 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 12, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 12, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 13; the range branch's fixed lower bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes12( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 13 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 13, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 13, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 14; the range branch's fixed upper bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes13( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 14 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 14, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 14, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 15; the range branch's symbolic lower bound in the fixed-plus-period case.
     */
    static private boolean compareDateTimes14( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 15 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 15, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 15, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Cell 16, the last slot of the 17-element array; the range branch's symbolic upper bound in
     * the fixed-plus-period case.
     */
    static private boolean compareDateTimes15( String param0, String param1, String param2 ) {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 16 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 16, LinkageCell.createCallSite(linkFunctionHandle(),
                    MethodHandles.lookup(),
                    "compareTwoDateTimes",
                    compareDateTimesType(),
                    "pega_rules_expressionevaluators",
                    "compareTwoDateTimes--(String,String,String)"
                ), null );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 16, null, e );
            }
        }

        try {
            return (boolean) ((CallSite) linkageCell.get()).getTarget().invokeExact( param0, param1, param2 );
        } catch( Throwable t ) {
            throw LinkageCell.rethrow( t );
        }
    }

    /**
     * Looks up the static linkFunction bootstrap once and caches it in cell 1; every
     * compareDateTimes method calls this before creating its call site.
     */
    private static MethodHandle linkFunctionHandle() {
        LinkageCell linkageCell;
        if( (linkageCell = LinkageCell.cells.get( 1 )) == null ) {
            try {
                linkageCell = LinkageCell.keep( 1, MethodHandles.lookup().findStatic(
                    IdyLibraryCallLinkageHandler.class,
                    "linkFunction",
                    linkFunctionType()
                ), null );
            } catch( ReflectiveOperationException e ) {
                // A reflective lookup failure is converted to the matching LinkageError and
                // cached, so later calls fail the same way.
                linkageCell = LinkageCell.keep( 1, null, LinkageCell.toLinkageError( e ) );
            } catch( LinkageError e ) {
                linkageCell = LinkageCell.keep( 1, null, e );
            }
        }

        // get() throws the cached error, if any, instead of returning a null handle.
        return (MethodHandle) linkageCell.get();
    }

    /**
     * Bootstrap signature: lookup, name, method type and extra arguments, returning a CallSite.
     */
    private static MethodType linkFunctionType() {
        return MethodType.methodType(
            CallSite.class,
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            Object[].class
        );
    }

    /**
     * The type every compareTwoDateTimes call site must have: three strings in, a primitive
     * boolean out.
     */
    private static MethodType compareDateTimesType() {
        return MethodType.methodType(
            boolean.class,
            String.class,
            String.class,
            String.class
        );
    }

    /**
     * Holds either a linked value or the error from linking it; cells are immutable once stored.
     */
    private static final class LinkageCell {
        /**
         * One slot per linked item: indices 0 and 2 to 16 for the compareDateTimes methods and 1
         * for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>( 17 );

        /**
         * compareAndSet lets only the first stored cell win when threads race, and the re-read
         * returns that winner, so all callers share one result per slot.
         */
        static LinkageCell keep(int cellIndex, Object value, LinkageError error) {
            cells.compareAndSet( cellIndex, null, new LinkageCell( value, error ) );
            return cells.get( cellIndex );
        }

        /**
         * Invokes the bootstrap with args, then checks the result is a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle handle, Object... args) {
            try {
                Object out = handle.invokeWithArguments( args );
                if(!( out instanceof CallSite )) throw new ClassCastException();
                if( !((CallSite) out).getTarget().type().equals( args[2] )) throw new WrongMethodTypeException();
                return out;
            } catch( Error e ) {
                throw e;
            } catch( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        static Object createConstant(MethodHandle handle, Object... args) {
            try {
                if(
                    handle.type().parameterCount() >= 2 &&
                    handle.type().parameterType( 0 ) == MethodHandles.Lookup.class
                )
                    return MethodHandles.identity( (Class<?>) args[2] ).invoke( handle.invokeWithArguments( args ) );
                throw new BootstrapMethodError();
            } catch( Error e ) {
                throw e;
            } catch( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }

        /**
         * The unchecked cast to the type variable lets any Throwable escape without being wrapped
         * or declared; the RuntimeException return type lets callers write throw before the call.
         */
        static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to a matching
         * error, e.g. NoSuchMethodException becomes NoSuchMethodError, and anything unmatched
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if( e.getCause() instanceof LinkageError ) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError( e.getMessage() );
            if( e instanceof IllegalAccessException ) error = new IllegalAccessError( e.getMessage() );
            if( e instanceof NoSuchMethodException ) error = new NoSuchMethodError( e.getMessage() );
            if( e instanceof NoSuchFieldException ) error = new NoSuchFieldError( e.getMessage() );
            // The cause is the original exception's cause when present, otherwise the exception
            // itself, so no detail is lost.
            error.initCause( e.getCause() == null ? e : e.getCause() );
            return error;
        }

        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;

        /**
         * Non-null only when linking failed.
         */
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the stored error on every call, so a failed link is reported each time it is
         * used.
         */
        Object get() {
            if( error != null ) throw error;
            return value;
        }
    }
}
