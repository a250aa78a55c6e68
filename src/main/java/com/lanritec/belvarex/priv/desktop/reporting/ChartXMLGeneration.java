/*
 * Turns a summary-view definition page and its results page into the node lists a chart renderer
 * consumes: group axis entries, data axis series, data records, threshold bands and foreground
 * colors. The constructor only stores the two pages. buildChartData then loads the thread's
 * PublicAPI and a SummaryViewData tree and calls setSVChartProps, which fills the shared fields
 * deciding graph type, swapped axes, trend buckets, multiple group-by series, colors and HTML
 * property settings. The public builders read and extend that shared state, so order matters:
 * getGrpAxisList records group field names and first columns, getDataAxisList adds data columns,
 * series maps and some colors, getDataSetRecords reads all of them and appends more colors, and
 * getfgColorList emits the colors gathered. The lists and counters are filled cumulatively and
 * never cleared, so one instance serves one chart.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds per-chart state in many package-private and private fields, so the builder
 * methods are meant to be run once each on a fresh instance after buildChartData.
 */
public class ChartXMLGeneration {
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
    /**
     * Registers the revision id string with ModuleVersion when the class is loaded and keeps the
     * returned value as the class version constant.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ChartXMLGeneration.java 0 2019-10-10 14:59:43Z - $");

    /////////////////////////// Class properties starts here ///////////////////
    //Default colors to generate if color array doesn't get values.
    String[] randomColorArray = {"0xE48701","0xA5BC4E","0x1B95D9","0xCACA9E","0x6693B0","0xF05E27","0x86D1E4","0xE4F9A0","0xFFD512","0x75B000","0x0662B0","0xEDE8C6","0xCC3300","0xD1DFE7","0x52D4CA","0xC5E05D","0xE7C174","0xFFF797","0xC5F68F","0xBDF1E6","0x9E987D","0xEB988D","0x91C9E5","0x93DC4A","0xFFB900","0x9EBBCD","0x009797","0x0DB2C2"};

    /**
     * Prefix put in front of every user-defined color; setSVChartProps switches it to "#" for line
     * and area charts before setForeColorArray and setCondForeColorArray run, so stored colors and
     * the rewritten fallback palette share one format.
     */
    String strColorPrefix = "0x";
    //Series name list
    private ArrayList alGrpAxisList = new ArrayList();
    // keeps the list of all list of values for multiple groupby
    private ArrayList alDataSeriesList = new ArrayList();
    // Data records for all the series
    private ArrayList alRecordList = new ArrayList();

    //Tools reference
    PublicAPI                       tools = null;
    //summary view definition page
    ClipboardPage pgSVDefinition = null;
    //summary view results
    ClipboardPage pgSVResults = null;

    //summary view classes definition
    private Hashtable htClasses = null;

    //to keep both cond and def for colors
    ArrayList selForeColorArray = new ArrayList();
    /**
     * Conditional color rules, each a StringMap with the keys color, condition, fieldname and
     * value; stays empty for line and area charts because setCondForeColorArray is skipped for
     * them.
     */
    ArrayList condForeColorArray = new ArrayList();

    /**
     * Upper-cased, prefixed conditional colors; used only to strip matching entries from the
     * fallback palette in removeExistingColors.
     */
    ArrayList colorArray = new ArrayList();
    /**
     * Cursor into foreColorArray for the uniform sub-group series colors chosen in
     * getDataAxisList.
     */
    int foreColorIndex = 0;
    /**
     * Cursor into randomColorArray for the same series; it wraps back to 0 when it passes the end
     * of the palette.
     */
    int randomColorIndex = 0;

    /**
     * Colors emitted by getfgColorList; appended by getDataAxisList and getDataSetRecords, and in
     * the uniform sub-group case entries are later replaced by per-group comma lists.
     */
    ArrayList finalColorArray = new ArrayList();
    ArrayList foreColorArray = new ArrayList();
    /**
     * Cursor into foreColorArray used by getDataSetRecords, separate from foreColorIndex so the
     * two builders pick colors independently.
     */
    int foreColorCntr = 0;
    /**
     * Palette cursor for getDataSetRecords; unlike randomColorIndex it is never wrapped, so colors
     * stop being added once the palette is used up.
     */
    int randomColorCntr = 0;

    /**
     * Column tags that the plain record builder writes for each row: group field names from
     * getGrpAxisList first, then data field names such as pySummaryValue_1 from getDataAxisList.
     */
    ArrayList mFieldsArray = new ArrayList(); //temp for mgrpby array for data
    /**
     * One entry per charted select field: a StringMap for a single-value field or an ArrayList of
     * StringMaps for a field split into buckets; each map carries the field name, index, column
     * path and display caption.
     */
    ArrayList mTrendFieldsArr = new ArrayList(); //temp for mgrpby array for trend sv data
    /**
     * Series-name keys in the order setMultipleGrpByProps first meets them; with uniform
     * sub-groups it lists each shared key once and drives the series order in getDataAxisList.
     */
    ArrayList mMinorGrpArr = new ArrayList();

    /**
     * True when the group axis lists more than one field, which switches series building to the
     * main-group/sub-group maps.
     */
    boolean bMultGrpBy = false;
    /**
     * Rotated trend line charts: maps "seriesField:field" to the data property reference, looked
     * up again when records are built.
     */
    HashMap cpValuesMap = new HashMap();
    /**
     * Same mapping for the other rotated charts, filled and read under the custom data-format
     * setting only.
     */
    HashMap cpValuesMapRef = new HashMap();
    /**
     * Maps "groupValue:pySeriesNameN" to the reference of the sub-group property on the result
     * row, for sub-group HTML properties.
     */
    HashMap cpMultGrpNames = new HashMap();
    /**
     * Maps "groupValue:pySeriesValueN" to the result property holding that series value, for data
     * HTML properties.
     */
    HashMap cpMultGrpValues = new HashMap();
    /**
     * References of the main group property, one per distinct group value and in the same order as
     * mGroupByArray, since getDataSetRecords reads it by the same index.
     */
    ArrayList cpNewMultGrpNames = new ArrayList();

    /**
     * When set, series keys are numbered by result row and a sub-group value seen again in another
     * group reuses the earlier key, so the same sub-group value forms one series across all
     * groups.
     */
    boolean bUniformMinor = false;
    /**
     * Set by getDataAxisList when uniform sub-group series are built for a non-line chart, and
     * exposed through isBSetMultGroup.
     */
    boolean bSetMultGroup = false;


    /**
     * HTML property names for the group, sub-group and data axes plus the data axis format; empty
     * strings mean no HTML property and disable the reference-carrying node variants.
     */
    String grpAxisHTMLProp = "";
    String subGrpAxisHTMLProp = "";
    String dataAxisFormat = "";
    String dataAxisHTMLProp = "";

    /**
     * Parameter pages copied from the definition's HTML parameter pages for the group, sub-group
     * and data axes; they are handed out by their getters.
     */
    ParameterPage pgGrpHTMLParams = new ParameterPage();
    ParameterPage pgSubGrpHTMLParams = new ParameterPage();
    ParameterPage pgDataHTMLParams = new ParameterPage();
    /**
     * Rotated charts: series display name mapped to a StringMap of field tag to value, plus the
     * key fieldSeries naming the series column.
     */
    HashMap mGroupFieldsMap = new HashMap();//to collect values for each series name
    /**
     * Series display names in creation order, used to walk mGroupFieldsMap in the same order when
     * records are built.
     */
    ArrayList mGroupFieldsArr = new ArrayList();//to maintain unique series names
    /**
     * Group-by property names without a leading dot, in definition order; their positions pick out
     * the outer fields that become drill-down values.
     */
    ArrayList arrGroupByFields = new ArrayList();//list of all GroupBy fields

    /////////////////////////// Class properties ends here ///////////////////


    //aux variables

    String strNameField = "";
    /**
     * True when the definition asks to swap series, which turns group values into series and
     * fields into records.
     */
    boolean bRotation = false;
    /**
     * Counts group axis entries across calls to getGrpAxisList; it is never reset, so a second
     * call sees counts above 1 from the start.
     */
    int nGrpAxisCnt = 0;
    /**
     * Uniform sub-group series keys already emitted as data axis nodes; positions line up with the
     * colors appended to finalColorArray in the same loop.
     */
    ArrayList seriesList = new ArrayList();
    int seriesCntr = 0;
    /**
     * Maximum number of group values to chart; 0, which is also the value kept when the limit is
     * empty or not a number, means no limit.
     */
    int recLimit = 0;
    /**
     * Cleared for graph-data output unless the EmbeddedChart parameter is "true".
     */
    boolean bShowSVButton = true;
    /**
     * Set when any group-by field has the datetime data type.
     */
    boolean sortFlagSet = false;   // flag to set on sorting for dialing purpose for date datatype
    String strChartType = "";

    /**
     * Passed to addXMLNode for display names so that the renderer can localize them.
     */
    boolean bLocalize = false;

    // In case of case of TrendReport, we need to handle  series value under additional tags
    boolean bTrendReport = false;
    /**
     * Set for bar and column charts with exactly one summary value or one data axis entry, which
     * enables per-bar colors.
     */
    boolean bSingleCount = false;


    /**
     * Distinct main-group values in the order they first appear in the results; HashMap keeps no
     * order, so this list fixes the order of groups.
     */
    ArrayList mGroupByArray = new ArrayList();
    /**
     * Main-group value mapped to a StringMap holding pySeriesNameN and pySeriesValueN pairs, so
     * its size divided by 2 is the series count.
     */
    HashMap aGrpHashMap = new HashMap(); //with GroupBy value as key and RecordMaps as val
    /**
     * Main-group value mapped to the drill-down values of outer group-by fields, keyed
     * ddvalues<series>_gb<position>.
     */
    HashMap aGrpDDValuesMap = new HashMap(); //with GroupBy value as key and ddvalues as val

    /**
     * Main and sub-group field names read from the first two group axis entries.
     */
    String strColName = "";
    String strSubGrpColName = "";
    /**
     * Date units for trend line and area charts, set from the bucket type; both stay empty for
     * other charts.
     */
    String strDateDataUnits  = "";
    String strDateLabelUnits = "";
    /**
     * Axis scale of the first group axis; it decides which bucket caption property is used.
     */
    String strAxisScale = "";
    /**
     * Date label pattern in the renderer's notation, produced by convertToFlexDatePattern.
     */
    String strAxisLabelFormat = "";

    private String multgrp;
    /**
     * First group axis field name seen by getGrpAxisList; the rotated branches fall back to
     * strNameField when it is empty.
     */
    private String primGrpColName = "";
    /**
     * Set to each later group axis field name, so it ends holding the last one.
     */
    private String secGrpColName = "";

    //drilldown flag
    boolean bDoDrillDown = false;
    /**
     * Graph type from the definition, compared case-insensitively against line, area, bar and
     * column.
     */
    private String strGraphType="";

    /**
     * This is the instance where summary view data is assigned.
     */
    private SummaryViewData mSVData     = null;

    //////////////////////////// Constructor starts here /////////////////////////////

    /**
     * This constructor takes summary view definition page and results page as params
     * @param pgDef summary view definition clipboard page
     * @param pgRes summary view results clipboard page
     */

    public ChartXMLGeneration(ClipboardPage pgDef, ClipboardPage pgRes){
        // Only stores the pages; nothing is read from them until buildChartData runs.
        pgSVDefinition = pgDef;
        pgSVResults = pgRes;

    }

    //////////////////////////// Constructor ends here /////////////////////////////

    //////////////////////////// Class methods starts here /////////////////////////////
    /**
     * This method initializes summary view results data, summary view classes definition
     * and calls setSVChartProps method
     */

    public void buildChartData(){
        //get the SummaryViewData
        //Summary View data property is set by call to buildSummaryView method of the SummaryViewData class
        //this will set the all the gropuBy and data axis fields
        //check the tools reference
        PRThread uTemp = ThreadContainer.get();
        // tools is set only when the current thread has a context; the calls below dereference it,
        // so this method needs such a thread.
        if (uTemp != null) {
            tools = uTemp.getPublicAPI();
        }
        try{
            // pyClasses maps the class prefixes the summary view uses; a null results page throws
            // here, is swallowed, and leaves htClasses null, which getPropPathInContentPage treats
            // as having no prefixes.
            htClasses = (Hashtable)pgSVResults.getObject("pyClasses");
        }catch(NullPointerException npx){
            //nothing much to do here in case of exception
        }

        // The data tree is named by the pyViewPageName parameter and must be built before the axis
        // and record builders call getDataNodes on it.
        mSVData = new SummaryViewData(tools.getParamValue("pyViewPageName"));
        mSVData.buildSummaryView();
        // Fills all derived settings; every public builder relies on this having run first.
        setSVChartProps();
    }

    /**
     * This method sets the SV properties values to the class variables,
     * properties are retrieved from summary view definition page
     */
    public void setSVChartProps(){
        // Uniform sub-group and swapped-series flags must be known before setMultipleGrpByProps
        // builds series keys.
        bUniformMinor = pgSVDefinition.getBoolean(".pyGraph.pyXY.pyUniformMinor");
        bRotation = pgSVDefinition.getBoolean(".pyGraph.pyXY.pySwapSeries");
        String strLimit = pgSVDefinition.getString(".pyGraph.pyLimitValue");
        strGraphType = pgSVDefinition.getString(".pyGraph.pyGraphType");

        // Line and area charts take colors as "#" plus hex digits, so each palette entry's leading
        // "0x" becomes "#", for example "0xE48701" becomes "#E48701"; this has to happen before
        // removeExistingColors compares palette entries with the prefixed user colors.
        if( strGraphType.equalsIgnoreCase("line") || strGraphType.equalsIgnoreCase("area")) {
          strColorPrefix = "#";

          for (int i = 0; i< randomColorArray.length; i++){
            randomColorArray[i]=randomColorArray[i].replaceFirst("0x","#");
          }
        }

        // An empty limit is skipped and an unparsable one leaves recLimit at 0, which means
        // unlimited.
        if (!strLimit.equals("")){
            try{
                recLimit   = Integer.parseInt(strLimit);
            }catch(java.lang.NumberFormatException nmx){
                //nothing much to do here
            }
        }


        String strOutputType = pgSVDefinition.getString(".pyGraph.pyOutputType");
        // check embedded chart for new button
        String strEmbedded = tools.getParamValue("EmbeddedChart");

        // Graph-data output hides the summary-view button unless it is embedded.
        if( strOutputType.equalsIgnoreCase("graphdata") && !strEmbedded.equalsIgnoreCase("true")){
            bShowSVButton = false;
        }

        // Besides the sort flag, setSortFlag fills arrGroupByFields, which setMultipleGrpByProps
        // needs for drill-down values, so it must come first.
        setSortFlag();
        bLocalize = pgSVDefinition.getBoolean(".pyLocalized");
        // The axis scale has to be known before setTrendFieldsArray chooses bucket captions.
        strAxisScale = pgSVDefinition.getString(".pyGraph.pyXY.pyGroupAxis(1).pyAxisScale");

        // mTrendFieldsArr must exist before setMultipleGrpByProps, which takes each series value
        // from its first entry.
        setTrendFieldsArray();
        setMultipleGrpByProps();

        setForeColorArray();
        //conditional colors are not applied to line and area charts
        if (!strGraphType.equalsIgnoreCase("line") &&
		    !strGraphType.equalsIgnoreCase("area")){
          // Conditional rules are loaded only for chart types other than line and area.
          setCondForeColorArray();
        }
        // Drops palette entries equal to a user or conditional color so fallback colors do not
        // repeat them; the comparison is exact, which is why both lists are stored upper-cased
        // with the same prefix.
        randomColorArray = removeExistingColors(foreColorArray, colorArray, randomColorArray);

        // The group and sub-group HTML settings are read here; setDataAxisHTMLProps sets
        // dataAxisHTMLProp, which every custom data-format branch later tests.
        setGrpAxisHTMLProps();
        setDataAxisHTMLProps();

        setbDDExists();


    }

    //detects if drilldown is enabled
    private void setbDDExists(){
        // Drilling into a summary view or list view always enables drill-down.
        String strDrillDownTo = pgSVDefinition.getString(".pyDrillDownTo");

        if(strDrillDownTo.equalsIgnoreCase("summaryview") || strDrillDownTo.equalsIgnoreCase("listview")) {
            bDoDrillDown = true;
        }
        // Otherwise a first drill-down field enables it only when the effective content activity
        // is getcontent. A drill-down content activity overrides the view's own activity unless it
        // is empty or getcontent; for example pyContentActivity getcontent with a different
        // drill-down activity leaves drill-down off.
        if(!bDoDrillDown && pgSVDefinition.getString(".pyDrillDown(1).pyField").trim().length()>0){
            String strContentActivity = pgSVDefinition.getString("pyContentActivity"); 
            String strDDContentActivity = pgSVDefinition.getString("pyDrillDownContentActivity");
            if(!strDDContentActivity.equals("") && !strDDContentActivity.equalsIgnoreCase("getcontent")) {
                strContentActivity = strDDContentActivity;
            }
            if(strContentActivity.equalsIgnoreCase("getcontent")) {
                bDoDrillDown = true;
            }
        }

    }

    /**
     *
     * @return Boolean whether drilldown is enabled
     */
    public boolean getbDDExists(){
        return bDoDrillDown;
    }


    /**
     * This method get conditional color for group fields
     * @param condForeColorArray String ArrayList which contains all the conditional colors
     * @param grpColName String which contains group by column name
     * @param grpColValue String which contains group by column value
     * @param dataColName String which contains data col name
     * @param dataColValue String which contains data col value
     * @return String which represents condition based color
     */

    private String  getConditionalColor(ArrayList condForeColorArray, String grpColName,
            String grpColValue, String dataColName, String dataColValue){

        // Returns the color of the first rule in list order that matches, or "" when none does.
        String strConditionalColor = "";
        for( int i = 0 ; i < condForeColorArray.size(); i++){
          StringMap condMap = (StringMap)condForeColorArray.get(i);
          String strColor = condMap.getString("color");
          String strCondField = condMap.getString("fieldname");
          String strValue = condMap.getString("value");
          String strCondition = condMap.getString("condition");
          boolean isGrpByColumn = false;

          // A rule already matched, so later rules are ignored: the first match wins.
          if(!strConditionalColor.equals("")){
            break;
          }

          // Rules on the group column compare text: "=" ignores case, "<>" compares exactly, and
          // other operators never match there.
          if(strCondField.equalsIgnoreCase(grpColName)){
            isGrpByColumn = true;
          }

          if(isGrpByColumn){
            if (strCondition.equals("=")) {
              if(strValue.equalsIgnoreCase(grpColValue)) {
                strConditionalColor = strColor;
              }
            }else if(strCondition.equals("<>")) {
              if(!strValue.equals(grpColValue)) {
                strConditionalColor = strColor;
              }
            }
          }else if(strCondField.equalsIgnoreCase(dataColName) || dataColName.equals("")){

          // Both sides are compared as integers. The data value is parsed first, so a value such
          // as "12.5" throws before the rule value is parsed and leaves both at 0.
          int nColValue = 0, nValue= 0;
          try {
                nColValue = Integer.parseInt(dataColValue);
                nValue = Integer.parseInt(strValue);
           } catch (NumberFormatException e) {
              //pass
           }

            // The data value is on the left of each operator: a ">" rule with value 10 colors a
            // column whose value is 15.
            if (strCondition.equals("=")) {
                if(nValue == nColValue) {
                  strConditionalColor = strColor;
                }
            }else if(strCondition.equals("<>")){
                if(nValue != nColValue) {
                  strConditionalColor = strColor;
                }
            }else if(strCondition.equals(">")){
                if(nColValue > nValue) {
                  strConditionalColor = strColor;
                }
            }else if(strCondition.equals(">=")){
                if(nColValue >= nValue) {
                  strConditionalColor = strColor;
                }
            }else if(strCondition.equals("<")){
                if(nColValue < nValue) {
                  strConditionalColor = strColor;
                }
            }else if(strCondition.equals("<=")){
                if(nColValue <= nValue) {
                  strConditionalColor = strColor;
                }
            }

          }
        }

        return strConditionalColor;
    }

    /**
     * This method checks whether any conditional color is defined on a field other than the group field
     * @param condForeColorArray String list which contains all the conditional colors
     * @param grpColName String which contains group by column name
     * @return boolean true if a conditional color is defined on a field other than grpColName
     */

    private boolean dataSeriesConditionExists(ArrayList condForeColorArray, String grpColName) {
      // The loop has no early exit, but the result is the same: true as soon as any rule names a
      // field other than grpColName, ignoring case.
      boolean bExists = false;
      for( int i = 0 ; i < condForeColorArray.size(); i++){
        StringMap condMap = (StringMap)condForeColorArray.get(i);
        String strCondField = condMap.getString("fieldname");
        if(!strCondField.equalsIgnoreCase(grpColName)){
          bExists = true;
        }
      }
      return bExists;
    }

    /**
     * This method compares the Random colours and Persistent Colors array
     * @param foreColorArray String Array of all foreColors specified under each series
     * @param colorArray String
     * @param randomColorArray String
     * @return String Array of the random colors contained neither in foreColorArray nor in colorArray
     */
    private String[] removeExistingColors(ArrayList foreColorArray, ArrayList colorArray, String[] randomColorArray) {

        // Builds a new array in palette order; it can come back empty when every palette color is
        // already defined by the user.
        String tmpRandColor = "";
        Collection newRandomList = new ArrayList();

        for (int i = 0, n = randomColorArray.length; i < n; i++) {
            tmpRandColor = randomColorArray[i];
            if (!foreColorArray.contains(tmpRandColor) && !colorArray.contains(tmpRandColor)) {
                newRandomList.add(tmpRandColor);
            }
        }

        String[] newRandomArray = (String[]) newRandomList.toArray(new String[0]); 
        return newRandomArray;
    }

    /**
     * This method sets sort flag
     */
    private void setSortFlag(){
        // Walks the group-by definitions in order; this both fills arrGroupByFields and decides
        // the sort flag.
        ClipboardProperty cpgrpByFields = pgSVDefinition.getProperty(".pyContentSource.pyGroupby");
        Iterator itr_grpByFields = cpgrpByFields.iterator();
        while(itr_grpByFields.hasNext()) {
          ClipboardProperty cp_grpByField = (ClipboardProperty)itr_grpByFields.next();
          ClipboardPage pg_grpByField = cp_grpByField.getPageValue();
          String strDataType = pg_grpByField.getString("pyDataType");
          String strPropertyName = pg_grpByField.getString("pyGroupByProperty");
          // Names are stored without a leading dot, so ".Region" and "Region" land as the same
          // entry.
          if(strPropertyName.startsWith(".")){
            strPropertyName = strPropertyName.substring(1);
          }
          arrGroupByFields.add(strPropertyName);
          // With no data type on the definition, the type is looked up as pyStringType of the
          // property on the primary page's class.
          if(strDataType.equals("")) {
            strDataType = tools.getDictionary().fromDefinition(
            tools.getPrimaryPage().getString(".pyClassName"), strPropertyName,
             "pyStringType");
          }
          // One datetime group-by field is enough to turn the flag on; it is never turned off.
          if(strDataType.equalsIgnoreCase("datetime")) {
            sortFlagSet = true;
          }
        }
    }

    /**
     * This method converts java based date pattern to Flex based date pattern.
     * @param javaDatePattern the java date format string, for example "ddMMyy"
     * @return the corresponding date format string that can be used in Flex, for example "DDMMYY"
     */
    private String convertToFlexDatePattern(String javaDatePattern) {
        // Maps lower-case pattern letters one by one; upper-case letters such as M and H are left
        // alone. Each replacement turns a lower-case letter into an upper-case one, so none feeds
        // another: "dd/MM/yy hh:mm" becomes "DD/MM/YY LL:NN".
        String flexDatePattern = javaDatePattern.replaceAll("y", "Y");
        flexDatePattern = flexDatePattern.replaceAll("d", "D");
        flexDatePattern = flexDatePattern.replaceAll("a", "A");
        flexDatePattern = flexDatePattern.replaceAll("k", "K");
        flexDatePattern = flexDatePattern.replaceAll("h", "L");
        flexDatePattern = flexDatePattern.replaceAll("m", "N");
        flexDatePattern = flexDatePattern.replaceAll("s", "S");
        return flexDatePattern;
    }

    /**
     * This method sets the trend fields array
     */
    private void setTrendFieldsArray(){

        // Count and countdistinct fields and all other functions are numbered separately, giving
        // tags such as pySummaryCount(1) and pySummaryValue(1).
        int nCountIndex = 1;
        int nValueIndex = 1;

        ClipboardProperty selectFields = pgSVDefinition.getProperty(".pyContentSource.pySelectFields");
        Iterator itr_selectfields = selectFields.iterator();
        // 1-based position of the select field among all select fields, used as the first part of
        // each column path.
        int nCntSelectFields = 1;

        while(itr_selectfields.hasNext()){

          ClipboardProperty cp_selectfield = (ClipboardProperty)itr_selectfields.next();
          ClipboardPage pg_selectfield = cp_selectfield.getPageValue();



          String strTmpFunc = pg_selectfield.getString(".pyFunction");
          boolean strChart  = pg_selectfield.getBoolean(".pyChart");
          String strBucketsCount  = pg_selectfield.getString(".pyBucketsCount");

          // A missing or unparsable bucket count means one bucket.
          int nBuckets = 1;
          try{
              nBuckets = Integer.parseInt(strBucketsCount) ;
          }catch(java.lang.NumberFormatException nmx){
          //nothing much to do here
          }

          // Only charted fields add entries, but the index counters still advance for every field
          // at the end of the loop, so indexes match the result columns.
          if (strChart) {
              // More than one bucket makes this a trend report and puts each bucket in its own
              // map.
              if (nBuckets > 1){
                  bTrendReport = true;
                  // Date units are set only for line and area charts; quarter buckets use month
                  // units.
                  if( strGraphType.equalsIgnoreCase("line") || strGraphType.equalsIgnoreCase("area")) {
                    String strBucketType = pg_selectfield.getString(".pyAdvancedFunction.pyBucketType");
                    if(strBucketType.equalsIgnoreCase("year")){
                      strDateDataUnits = "years";
                      strDateLabelUnits= "years";
                    }else if(strBucketType.equalsIgnoreCase("month") || strBucketType.equalsIgnoreCase("quarter")){
                      strDateDataUnits  = "months";
                      strDateLabelUnits = "months";
                    }else if(strBucketType.equalsIgnoreCase("week")){
                      strDateDataUnits  = "weeks";
                      strDateLabelUnits = "weeks";
                    }else if(strBucketType.equalsIgnoreCase("day")){
                      strDateDataUnits  = "days";
                      strDateLabelUnits = "days";
                    }

                    //calculate the data label format
                    String strEnableAutoCaption = pg_selectfield.getString(".pyAdvancedFunction.pyEnableAutoCaption");
                    // An empty or "true" auto-caption setting uses the configured caption format,
                    // or the custom format when it is "custom"; with auto caption off, the short
                    // date pattern of the thread's locale is used instead.
                    if(strEnableAutoCaption.equals("")||strEnableAutoCaption.equalsIgnoreCase("true")){
                      String strAutoCaptionFormat = pg_selectfield.getString(".pyAdvancedFunction.pyAutoCaptionFormat");
                      if(!strAutoCaptionFormat.equals("")){
                        if(strAutoCaptionFormat.equalsIgnoreCase("custom")){
                          String strAutoCaptionFormatCustom = pg_selectfield.getString(".pyAdvancedFunction.pyCaptionCustomFormat");
                            strAxisLabelFormat = convertToFlexDatePattern(strAutoCaptionFormatCustom);
                        }
                        else{
                          strAxisLabelFormat = convertToFlexDatePattern(strAutoCaptionFormat);
                        }
                      }
                    }
                    else{
                      String localeToUse = ThreadContainer.get().getLocaleName(0);
                      strAxisLabelFormat = convertToFlexDatePattern(PRDateFormat.getFormatPattern(localeToUse, "\tdate_short"));
                    }
                  }
                  // Bucket indexes run on from the field's starting index in copies, so the shared
                  // counters move only once, by nBuckets, at the end of the loop. Example: a Sum
                  // field with 3 buckets gets pySummaryValue 1 to 3 and column paths 1_1 to 1_3; a
                  // following Count field gets pySummaryCount 1 and path 2_1.
                  int nTmpCountIndex = nCountIndex;
                  int nTmpValueIndex = nValueIndex;
                  String strGroupCaption = pg_selectfield.getString(".pyCaption");
                  ArrayList mSetFieldsArr = new ArrayList();
                  for( int i = 0 ; i  < nBuckets ; i++){
                      // The bucket caption depends on the axis scale: datetime uses the datetime
                      // caption property, linear uses pyValueCopy, anything else keeps pyCaption.
                      String strCaption = pg_selectfield.getProperty(".pyAdvancedFunction.pyBuckets("+(i+1)+").pyCaption").toString();

                        if(strAxisScale.equalsIgnoreCase("datetime")){
                            strCaption = pg_selectfield.getProperty(".pyAdvancedFunction.pyBuckets("+(i+1)+").pyCaptionForFlash").toString();
                        }else if(strAxisScale.equalsIgnoreCase("linear")){
                            strCaption = pg_selectfield.getProperty(".pyAdvancedFunction.pyBuckets("+(i+1)+").pyValueCopy").toString();
                        }

                        // Count and countdistinct buckets use the pySummaryCount tag and the count
                        // index; all other functions use pySummaryValue and the value index.
                        if ( !strTmpFunc.equalsIgnoreCase("count") && !strTmpFunc.equalsIgnoreCase("countdistinct")){
                            StringMap fieldsMap = new HashStringMap();
                            fieldsMap.putString("myFieldName", "pySummaryValue");
                            fieldsMap.putString("myDisplayFieldName", strCaption);
                            fieldsMap.putString("myColPath", nCntSelectFields+"_"+(i+1));
                            fieldsMap.putString("myFieldIndex", nTmpValueIndex+"");
                            fieldsMap.putString("myFieldGroupCaption", strGroupCaption);
                            fieldsMap.putString("myTrend", "true");
                            mSetFieldsArr.add(fieldsMap);
                            nTmpValueIndex++;
                        }else{
                            StringMap fieldsMap = new HashStringMap();
                            fieldsMap.putString("myFieldName", "pySummaryCount");
                            fieldsMap.putString("myDisplayFieldName", strCaption);
                            fieldsMap.putString("myColPath", nCntSelectFields+"_"+(i+1));
                            fieldsMap.putString("myFieldIndex",nTmpCountIndex+"");
                            fieldsMap.putString("myFieldGroupCaption", strGroupCaption);
                            fieldsMap.putString("myTrend", "true");

                            mSetFieldsArr.add(fieldsMap);
                            nTmpCountIndex++;
                        }
                  }
                  // All buckets of one field go in as a single ArrayList entry, which later code
                  // tells apart from single fields by instanceof.
                  mTrendFieldsArr.add(mSetFieldsArr);
              }else{
                  // A single-bucket field is stored directly as a StringMap with column path
                  // "<field>_1", no group caption and myTrend "false".
                  String strCaption = pg_selectfield.getString(".pyCaption");
                  if (!strTmpFunc.equalsIgnoreCase("count") && !strTmpFunc.equalsIgnoreCase("countdistinct")){
                      StringMap fieldsMap = new HashStringMap();
                      fieldsMap.putString("myFieldName", "pySummaryValue");
                      fieldsMap.putString("myDisplayFieldName", strCaption);
                      fieldsMap.putString("myColPath", nCntSelectFields+ "_1");
                      fieldsMap.putString("myFieldIndex", nValueIndex+"");
                      fieldsMap.putString("myTrend", "false");
                      mTrendFieldsArr.add(fieldsMap);
                  }else{
                      StringMap fieldsMap = new HashStringMap();
                      fieldsMap.putString("myFieldName", "pySummaryCount");
                      fieldsMap.putString("myDisplayFieldName", strCaption);
                      fieldsMap.putString("myColPath", nCntSelectFields+ "_1");
                      fieldsMap.putString("myFieldIndex", nCountIndex+"");
                      fieldsMap.putString("myTrend", "false");

                      mTrendFieldsArr.add(fieldsMap);
                  }
              }
          }

          // Advances the matching counter for every select field, charted or not.
          if (!strTmpFunc.equalsIgnoreCase("count") && !strTmpFunc.equalsIgnoreCase("countdistinct")){
              nValueIndex  = nValueIndex  + nBuckets;
          }else{
              nCountIndex   = nCountIndex  + nBuckets;
          }

          nCntSelectFields++;

        }

        // The counters end one past the number of numbered columns, so (2,1) or (1,2) means
        // exactly one count or value column across all select fields.
        ClipboardProperty cpDataAxisList = pgSVDefinition.getProperty(".pyGraph.pyXY.pyDataAxis(1).pyDataAxisList");
        if(cpDataAxisList!=null){
          int nCntSize = cpDataAxisList.size();

          if(strGraphType.equalsIgnoreCase("bar") || strGraphType.equalsIgnoreCase("column")){
            if(  (nCountIndex == 2 && nValueIndex == 1 ) || (nCountIndex == 1 && nValueIndex == 2 ) || nCntSize ==1) {
              bSingleCount = true;
            }
          }
        }
    }


    /**
     * This method collects the series values of the results for multiple group by reports.
     */
    private void setMultipleGrpByProps(){
      // More than one group axis entry means multiple group-by.
      ClipboardProperty cpGrpAxisList = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyGroupAxisList");
      if(cpGrpAxisList.size() > 1 ){
        bMultGrpBy = true;
      }

      // Series are built only with multiple group-by and a results page; otherwise the maps stay
      // empty.
      if(bMultGrpBy && pgSVResults!=null){
        ClipboardProperty cp_results = pgSVResults.getProperty(".pxResults");
        Iterator itr_results = cp_results.iterator();
        // Only the first two group axis entries are used, as main group and sub-group.
        ClipboardProperty cpMainGrp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyGroupAxisList(1).pyFieldName");
        ClipboardProperty cpSubGrp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyGroupAxisList(2).pyFieldName");

        String tmpgrpAxisHTMLProp = "";
        ClipboardProperty cpHTMLPrp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyAxisHTMLProp");
        if (cpHTMLPrp != null){
            tmpgrpAxisHTMLProp = cpHTMLPrp.toString();
        }

        String tmpsubGrpAxisHTMLProp = "";
        cpHTMLPrp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pySubGrpAxisHTMLProp");
        if (cpHTMLPrp != null){
            tmpsubGrpAxisHTMLProp = cpHTMLPrp.toString();
        }

        String tmpDataAxisHTMLProp = "";
        cpHTMLPrp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyDataAxis(1).pyAxisHTMLProp");
        if (cpHTMLPrp != null){
            tmpDataAxisHTMLProp = cpHTMLPrp.toString();
        }

        if(cpMainGrp !=null)
          strColName = cpMainGrp.toString();

        if(cpSubGrp !=null)
          strSubGrpColName = cpSubGrp.toString();

        int nTotSeriesCnt = 0;
        while(itr_results.hasNext()) {
          //iterate through the summary view output

          ClipboardProperty cp_aResult = (ClipboardProperty)itr_results.next();
          ClipboardPage pg_aResult = cp_aResult.getPageValue();
          // Group values are read through getPropPathInContentPage, so class-prefixed fields
          // resolve to their .pxPages path.
          String strColNameTemp = getPropPathInContentPage(strColName);
          String strGrpValue = pg_aResult.getString(strColNameTemp);
          // Without uniform sub-groups the counter is reset to 1 for every row, so a new group's
          // first series is number 1.
          nTotSeriesCnt++;

          if(!bUniformMinor){
            nTotSeriesCnt = 1;
          }

          if(!aGrpHashMap.containsKey(strGrpValue)) { //first series for this group value

            // Candidate keys for the group's first series; in uniform mode the number is the row
            // number.
            String strUseSeriesName = "pySeriesName"+(nTotSeriesCnt);
            String strUseSeriesvalue = "pySeriesValue"+(nTotSeriesCnt);
            String strPrefixDDValues = "ddvalues"+(nTotSeriesCnt)+"_gb";

            boolean bFoundGrpKey = false;

            // In uniform mode the key of an existing series with the same sub-group value,
            // ignoring case, is reused. Rows (A,x), (A,y), (B,x) give A pySeriesName1=x and
            // pySeriesName2=y; B's x reuses pySeriesName1 rather than pySeriesName3, and
            // mMinorGrpArr holds only the first two keys.
            if(bUniformMinor) {
              for( int p = 0 ; p < mGroupByArray.size() ; p++){
                String grpKey = (String)mGroupByArray.get(p);
                StringMap grpSeriesMap = (StringMap) aGrpHashMap.get(grpKey);
                // Each series takes two map entries, a name and a value, so the series count is
                // half the map size.
                int seriesLen = grpSeriesMap.size()/2;
                for( int x = 0 ; x < seriesLen; x++){
                  Set grpSetKeys = grpSeriesMap.keySet();
                  Iterator grpSetIter = grpSetKeys.iterator();
                  while(grpSetIter.hasNext()) {
                    String strGrpSetKey = (String)grpSetIter.next();
                    if(!strGrpSetKey.startsWith("pySeriesName")) {
                      continue;
                    }
                    grpSeriesMap.get(strGrpSetKey);
                    String tmpSeriesName = grpSeriesMap.getString(strGrpSetKey);
                    String strSubGrpColNameTemp = getPropPathInContentPage(strSubGrpColName);
                    String tmpCurrSeriesName = pg_aResult.getString(strSubGrpColNameTemp);
                    if( tmpCurrSeriesName != null &&
                      tmpSeriesName.equalsIgnoreCase(tmpCurrSeriesName)) {
                      strUseSeriesName = strGrpSetKey;
                      strUseSeriesvalue = strGrpSetKey.replaceAll("pySeriesName","pySeriesValue");
                      bFoundGrpKey = true;
                      break;
                    }
                  }
                }
              }
            }
            // Only keys that were not reused are recorded, giving the distinct uniform series in
            // first-seen order.
            if(!bFoundGrpKey) {
              mMinorGrpArr.add(strUseSeriesName);
            }

            StringMap mTmpSeries = new HashStringMap();
            StringMap mTmpDDValues = new HashStringMap();

            //add records
            String strSubGrpColTemp = getPropPathInContentPage(strSubGrpColName);
            // The sub-group value becomes the series name under its key.
            mTmpSeries.putString(strUseSeriesName, pg_aResult.getString(strSubGrpColTemp));

            // The sub-group property reference is stored only when a sub-group HTML property is
            // configured and the row has that property.
            if(! tmpsubGrpAxisHTMLProp.equals("") && (pg_aResult.getProperty(strSubGrpColTemp)!=null)){
              cpMultGrpNames.put(strGrpValue+":"+strUseSeriesName,new String(pg_aResult.getProperty(strSubGrpColTemp).getReference()));
            }


            // Drill-down values come from the group-by fields before the main group and between
            // main and sub-group. With group-bys Region, Country, City, Product, main Country and
            // sub Product, this stores ddvaluesN_gb1 from Region and ddvaluesN_gb3 from City.
            int indexOfGrpBy = arrGroupByFields.indexOf(strColName);
            if(indexOfGrpBy  !=-1) {
              for( int ig = 0 ; ig < indexOfGrpBy ; ig++) {
                String grpByTmpName = (String)arrGroupByFields.get(ig);
                String strgrpByPathTemp = getPropPathInContentPage(grpByTmpName);
                mTmpDDValues.putString(strPrefixDDValues+(ig+1),pg_aResult.getString(strgrpByPathTemp));
              }
              int indexOfSubGrpBy = arrGroupByFields.indexOf(strSubGrpColName);
              if(indexOfSubGrpBy !=-1){
                if(indexOfGrpBy+1 !=indexOfSubGrpBy) {
                  for( int ig = indexOfGrpBy+1 ; ig < indexOfSubGrpBy ; ig++) {
                    String grpByTmpName = (String)arrGroupByFields.get(ig);
                    String strgrpByPathTemp = getPropPathInContentPage(grpByTmpName);
                    mTmpDDValues.putString(strPrefixDDValues+(ig+1),pg_aResult.getString(strgrpByPathTemp));
                  }
                }
              }
            }


            // series value is taken from the first data field
            String strTmpTagName = "";
            // The series value is read from the first trend entry's tag; "pySummaryValue_2"
            // becomes "pySummaryValue(2)" by turning the underscore into "(" and adding ")".
            if(mTrendFieldsArr.size() > 0){
              StringMap fieldMap = (StringMap)mTrendFieldsArr.get(0);
              String fieldName = fieldMap.getString("myFieldName");
              String fieldIndex = fieldMap.getString("myFieldIndex");
              String tmpStrField = fieldName+"_"+fieldIndex;
              strTmpTagName = tmpStrField.replace('_', '(')+")";

              mTmpSeries.putString(strUseSeriesvalue, pg_aResult.getString(strTmpTagName));
              if(! tmpDataAxisHTMLProp.equals("")){
                cpMultGrpValues.put(strGrpValue+":"+strUseSeriesvalue,pg_aResult.getProperty(strTmpTagName));
              }
            }
            // A new group gets its series and drill-down maps, and its value is appended to
            // mGroupByArray so groups keep result order.
            aGrpHashMap.put(strGrpValue, mTmpSeries);
            aGrpDDValuesMap.put(strGrpValue, mTmpDDValues);
            mGroupByArray.add(strGrpValue); //to add strGrpValue text only

            // One main-group reference per new group, added in step with mGroupByArray when a
            // group HTML property exists.
            if(! tmpgrpAxisHTMLProp.equals("")){
              String strColTemp = getPropPathInContentPage(strColName);
              cpNewMultGrpNames.add(pg_aResult.getProperty(strColTemp).getReference());
            }

          }else {
            //if same group value exists then append the series value to it
            StringMap mTmpSeries = (StringMap)aGrpHashMap.get(strGrpValue);
            StringMap mTmpDDValues = (StringMap)aGrpDDValuesMap.get(strGrpValue);
            // Without uniform sub-groups the next key follows the group's existing series: a group
            // holding two series gets pySeriesName3.
            int seriesIndex = mTmpSeries.size()/2+1;
            String strUseSeriesName = "", strUseSeriesvalue = "", strPrefixDDValues = "";

		
            boolean bFoundGrpKey = false;
            // Uniform mode numbers by row and then may swap in a reused key in the search below.
            if(bUniformMinor) {
              strUseSeriesName = "pySeriesName"+(nTotSeriesCnt);
              strUseSeriesvalue = "pySeriesValue"+(nTotSeriesCnt);
              strPrefixDDValues = "ddvalues"+(nTotSeriesCnt)+"_gb";
            }else {
              strUseSeriesName = "pySeriesName"+(seriesIndex);
              strUseSeriesvalue = "pySeriesValue"+(seriesIndex);
              strPrefixDDValues = "ddvalues"+(seriesIndex)+"_gb";
            }

            if(bUniformMinor) {
              for( int p = 0 ; p < mGroupByArray.size() ; p++){
                String grpKey = (String)mGroupByArray.get(p);
                StringMap grpSeriesMap = (StringMap) aGrpHashMap.get(grpKey);
                int seriesLen = grpSeriesMap.size()/2;
                for( int x = 0 ; x < seriesLen; x++){
                  Set grpSetKeys = grpSeriesMap.keySet();
                  Iterator grpSetIter = grpSetKeys.iterator();
                    while(grpSetIter.hasNext()) {
                    String strGrpSetKey = (String)grpSetIter.next();
                    if(!strGrpSetKey.startsWith("pySeriesName")) {
                      continue;
                    }
                    grpSeriesMap.get(strGrpSetKey);
                    String tmpSeriesName = grpSeriesMap.getString(strGrpSetKey);
                    String strSubGrpColNameTemp = getPropPathInContentPage(strSubGrpColName);
                    String tmpCurrSeriesName = pg_aResult.getString(strSubGrpColNameTemp);
                    if( tmpCurrSeriesName != null &&
                      tmpSeriesName.equalsIgnoreCase(tmpCurrSeriesName)) {
                        strUseSeriesName = strGrpSetKey;
                        strUseSeriesvalue = strGrpSetKey.replaceAll("pySeriesName","pySeriesValue");
                        bFoundGrpKey = true;
                        break;
                    }
                  }
                }
              }
            }
            if(!bFoundGrpKey) {
              mMinorGrpArr.add(strUseSeriesName);
            }

            String strSubGrpColTemp = getPropPathInContentPage(strSubGrpColName);
            // Writing the name again is harmless when the key was reused, since the sub-group
            // value is the same ignoring case.
            mTmpSeries.putString(strUseSeriesName, pg_aResult.getString(strSubGrpColTemp));

            if(!tmpsubGrpAxisHTMLProp.equals("") && (pg_aResult.getProperty(strSubGrpColTemp)!=null)){
              cpMultGrpNames.put(strGrpValue+":"+strUseSeriesName,new String(pg_aResult.getProperty(strSubGrpColTemp).getReference()));
            }

            int indexOfGrpBy = arrGroupByFields.indexOf(strColName);
            if(indexOfGrpBy  !=-1) {
              for( int ig = 0 ; ig < indexOfGrpBy ; ig++) {
                String grpByTmpName = (String)arrGroupByFields.get(ig);
                String strgrpByPathTemp = getPropPathInContentPage(grpByTmpName);
                mTmpDDValues.putString(strPrefixDDValues+(ig+1),pg_aResult.getString(strgrpByPathTemp));
              }
              int indexOfSubGrpBy = arrGroupByFields.indexOf(strSubGrpColName);
              if(indexOfSubGrpBy !=-1){
                if(indexOfGrpBy+1 !=indexOfSubGrpBy) {
                  for( int ig = indexOfGrpBy+1 ; ig < indexOfSubGrpBy ; ig++) {
                    String grpByTmpName = (String)arrGroupByFields.get(ig);
                    String strgrpByPathTemp = getPropPathInContentPage(grpByTmpName);
                    mTmpDDValues.putString(strPrefixDDValues+(ig+1),pg_aResult.getString(strgrpByPathTemp));
                  }
                }
              }
            }


            // series value is the sum of the first data field values
            String strTmpTagName = "";
            if(mTrendFieldsArr.size() > 0){
              StringMap fieldMap = (StringMap)mTrendFieldsArr.get(0);
              String fieldName = fieldMap.getString("myFieldName");
              String fieldIndex = fieldMap.getString("myFieldIndex");
              String tmpStrField = fieldName+"_"+fieldIndex;
              strTmpTagName = tmpStrField.replace('_', '(')+")";

              // A reused key adds the row value to the value already stored, for instance two rows
              // with the same group and sub-group value. The sum is formatted with "#", so 2.4
              // plus 3.3 is stored as "6"; a first value stored in the new-group branch keeps its
              // original text.
              String strExisValue = mTmpSeries.getString(strUseSeriesvalue);
              String strCurrValue = pg_aResult.getString(strTmpTagName);
              double dExisValue = 0, dCurrValue = 0, dTemp = 0;
                           
              if (strExisValue != null)
                  dExisValue = Double.parseDouble(strExisValue);
              if (strCurrValue != null)
                  dCurrValue = Double.parseDouble(strCurrValue);
              
              dTemp = dExisValue + dCurrValue;

              DecimalFormat objDecimalFormater = new DecimalFormat("#");

              String strTemp = objDecimalFormater.format(dTemp);
             
              mTmpSeries.putString(strUseSeriesvalue, strTemp);
              
              // The property kept for data HTML references is that of the latest row added to the
              // series.
              if(! tmpDataAxisHTMLProp.equals("")){
                cpMultGrpValues.put(strGrpValue+":"+strUseSeriesvalue,pg_aResult.getProperty(strTmpTagName));
              }
            }

          }
        }
      }
    }


    /**
     * This method sets all the Fore colors along with the color prefix
     */
    private void setForeColorArray(){
      // Definition order is kept, and each color is upper-cased and prefixed so it matches the
      // palette format.
      ClipboardProperty cpForeColor = pgSVDefinition.getProperty(".pyGraph.pyForegroundColor");

      if(cpForeColor != null){
        //get all the fore ground colors
        Iterator cpForeColor_itr = cpForeColor.iterator();
        while(cpForeColor_itr.hasNext()){
          ClipboardPage pgForeColor = ((ClipboardProperty)cpForeColor_itr.next()).getPageValue();
          String tmpForeColor = pgForeColor.getString(".pyColor");
          // Empty colors are skipped, so list positions need not match the definition's entries.
          if (!tmpForeColor.equals("")){
            foreColorArray.add(strColorPrefix+tmpForeColor.toUpperCase());
          }
        }
      }
    }

    /**
     * This method sets all the Conditional Fore colors along with the color prefix
     */
    private void setCondForeColorArray(){
      // Each non-empty conditional color becomes one rule map; the stored color keeps its case,
      // while colorArray gets the upper-cased copy used for palette filtering.
      ClipboardProperty cpCondForeColor = pgSVDefinition.getProperty(".pyGraph.pyCondForegroundColor");

      if(cpCondForeColor != null){
        //get all the conditional fore ground colors
        Iterator cpCondForeColor_itr = cpCondForeColor.iterator();
        while(cpCondForeColor_itr.hasNext()){
          ClipboardPage pgCondForeColor = ((ClipboardProperty)cpCondForeColor_itr.next()).getPageValue();
          String tmpCondForeColor = pgCondForeColor.getString(".pyColor");
          if (!tmpCondForeColor.equals("")){
            StringMap condForeColorMap = new HashStringMap();
            condForeColorMap.putString("color", strColorPrefix+tmpCondForeColor);
            condForeColorMap.putString("condition", pgCondForeColor.getString(".pyCondition"));
            condForeColorMap.putString("fieldname", pgCondForeColor.getString(".pyField"));
            condForeColorMap.putString("value", pgCondForeColor.getString(".pyValue"));
            condForeColorArray.add(condForeColorMap);
            colorArray.add(strColorPrefix+tmpCondForeColor.toUpperCase());
          }
        }
      }
    }

    /**
     * This method sets all the HTML Props if they are existed
     */
    private void setGrpAxisHTMLProps(){
      // Both properties are converted with toString without a null check, so the definition must
      // contain them.
      grpAxisHTMLProp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyAxisHTMLProp").toString(); 
      subGrpAxisHTMLProp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pySubGrpAxisHTMLProp").toString(); 
      ClipboardPage pgTmpGrpHTML = null;
      ClipboardProperty cpTmpGrpHTML = null;
      // Every parameter of the definition's HTML parameter page is copied as a string into the
      // group parameter page.
      if(!grpAxisHTMLProp.equals("")){
       cpTmpGrpHTML = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyAxisHTMLParams"); 
        if(cpTmpGrpHTML !=null){ 
          pgTmpGrpHTML = cpTmpGrpHTML.getPageValue();
           
          Set set_params = pgTmpGrpHTML.keySet();
          Iterator itr_params = set_params.iterator();

          while(itr_params.hasNext()){
            String strParamName = (String)itr_params.next();

            pgGrpHTMLParams.putString(strParamName,pgTmpGrpHTML.getString(strParamName));
          }
        }
      }
     
     //code for sub groupby axis
     if(!subGrpAxisHTMLProp.equals("")){
      // Same copy for the sub-group HTML parameters, done only when a sub-group HTML property is
      // set.
      cpTmpGrpHTML = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pySubGrpAxisHTMLParams"); 
        if(cpTmpGrpHTML !=null){ 
          pgTmpGrpHTML = cpTmpGrpHTML.getPageValue();
           
          Set set_params = pgTmpGrpHTML.keySet();
          Iterator itr_params = set_params.iterator();

          while(itr_params.hasNext()){
            String strParamName = (String)itr_params.next();

            pgSubGrpHTMLParams.putString(strParamName,pgTmpGrpHTML.getString(strParamName));
          }
        }
      }
      
    }


    /**
     * This method generates GroupAxisList for XML
     */
    public ArrayList getGrpAxisList(){
      // Builds one "group" node list per group axis entry.
      ArrayList grpAxisListArr = new ArrayList();
      ChartNodesList tmpChartAxisNodes;
      ClipboardProperty cpGrpAxisList = pgSVDefinition.getProperty(".pyGraph.pyXY.pyGroupAxis(1).pyGroupAxisList");

        if(cpGrpAxisList !=null){
          Iterator cpGrpAxisList_itr = cpGrpAxisList.iterator();
          while(cpGrpAxisList_itr.hasNext()){
            tmpChartAxisNodes = new ChartNodesList("group");
            // The shared counter is advanced before the uniform check, so with uniform sub-groups
            // only the first entry of the first call produces a node.
            nGrpAxisCnt++;
            ClipboardPage pgGrpAxis = ((ClipboardProperty)cpGrpAxisList_itr.next()).getPageValue();

            if(bUniformMinor && nGrpAxisCnt > 1){
              //process only the first group axis
              continue;
            }

            // With swapped series the group axis shows the literal GroupField, the tag each
            // rotated record uses for its label, and the real field name is kept in strNameField
            // for getDataAxisList.
            if(bRotation){
              strNameField = pgGrpAxis.getProperty(".pyFieldName").toString();
              tmpChartAxisNodes.addXMLNode("fieldName","GroupField", null, null, false, null);
              tmpChartAxisNodes.addXMLNode("displayFieldName","GroupField", null, null, bLocalize, null);
            } else{
              String strDisplayNameTmp = pgGrpAxis.getProperty(".pyDisplayFieldName").toString();
              String strTmpFieldName = pgGrpAxis.getProperty(".pyFieldName").toString();

              //adding node
              tmpChartAxisNodes.addXMLNode("fieldName",strTmpFieldName, null, null, false, null);

              tmpChartAxisNodes.addXMLNode("displayFieldName",strDisplayNameTmp, null, null, bLocalize, null);

              //adding the fields
              mFieldsArray.add(strTmpFieldName);
              // The first field becomes the primary group column; every later one overwrites the
              // secondary.
              if(primGrpColName.equals("")){
                primGrpColName = strTmpFieldName;
              }else{
                secGrpColName = strTmpFieldName;
              }
            }
            grpAxisListArr.add(tmpChartAxisNodes);
          }
        }
        return grpAxisListArr;
    }

    /**
     * This method generates Final Axis List XML
     */
    public ArrayList getDataAxisList(){

      ArrayList finalAxisListArr = new ArrayList();
      // Swapped series take their series from group values in the data tree; otherwise series come
      // from fields, buckets or sub-groups.
      if(bRotation) {
        //take it from group  by
        if(pgSVResults != null) {
	
          // Trend line charts with swapped series make one series per group value and trend entry.
          if(strGraphType.equalsIgnoreCase("line") && bTrendReport) {
            //Pick up records from  summary view data tree for the grouping field.
            String strGrpField = strNameField;
            // Group field paths are tried with a leading dot first and without it if that finds no
            // nodes.
            if (primGrpColName.equals("")) {
              primGrpColName = strGrpField;
            }
            if (primGrpColName != null && !primGrpColName.equals("") && !primGrpColName.startsWith(".") ) {
              strGrpField = "." + primGrpColName;
            }
            ArrayList alList =  mSVData.getDataNodes(strGrpField);
            if (alList.size() == 0) {
              alList =  mSVData.getDataNodes(primGrpColName);
            }
            int nSeriesIndex = 1;
            int nSerientCnt = alList.size();
            for(int k = 0; k < alList.size();  k++) {
              DataNode dNode = (DataNode)alList.get(k);

              //smallest record limit. trend field dimension will still be full set
              if (recLimit > 0 && recLimit < nSeriesIndex) {
                return finalAxisListArr;
              }

              String strNameFieldValue = dNode.getValue();
              // An empty group value is shown as "empty" and written back as "" in seriesValue.
              if(strNameFieldValue.equals("")){
                strNameFieldValue = "empty";
              }
              //Build the series values for each set values, where ever we find the first field value we have to put the namevalue in series ID
              //First field will be the selection field in this case. So this name field will be prefixed to index sequence.
              String strSeriesField = "pseries" + nSeriesIndex++;
              //For each record we have multiple fields and each field or the bucket field should be included in seriesname field
              int nTrendSize = mTrendFieldsArr.size();
              for(int j = 0 ; j < mTrendFieldsArr.size() ; j++){
                Object objTmp = mTrendFieldsArr.get(j);
                StringMap valuesMap = new HashStringMap();
                String strTrendCaption = "";
                //Assign unique series field name based on the index.
                String newStrSeriesField = strSeriesField + j;
                String strTrndCol = "0";

                // Only bucketed trend entries add values here; each bucket adds its value under
                // the field tag, and its column path prefix, the select field position, becomes
                // seriesCol.
                if(objTmp instanceof ArrayList){
                  ArrayList tmpArrayList = (ArrayList)objTmp;
                  for(int x = 0; x < tmpArrayList.size(); x++){
                    StringMap fieldMap = (StringMap)tmpArrayList.get(x);
                    String fieldName = fieldMap.getString("myFieldName");
                    String fieldIndex = fieldMap.getString("myFieldIndex");
                    String colPath   = fieldMap.getString("myColPath");
                    if (colPath!=null&&colPath.indexOf("_")!=-1) {
                        strTrndCol = colPath.substring(0, colPath.indexOf("_"));
                    }
                    String tmpStrField = fieldName+"_"+fieldIndex;
                    String strTmpTagName = tmpStrField.replace('_', '(')+")";
                    String strTagValue = "";
                    HashMap nodeValMap = getDataNodeValue(dNode, strTmpTagName);
                    strTagValue = (String) nodeValMap.get("strTagValue");
                    String strValRef = (String)nodeValMap.get("strValRef");
                    // Under the custom data format the property reference is remembered under
                    // "series:field" for the record builder.
                    if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                      cpValuesMap.put(newStrSeriesField + ":" + tmpStrField, strValRef);
                    }
                    strTrendCaption = fieldMap.getString("myFieldGroupCaption");
                    valuesMap.putString(tmpStrField, strTagValue);

                    valuesMap.putString("fieldSeries", newStrSeriesField);
                  }
                }
                //Taking the field name into value variable
                String newStrSeriesFieldValue = "";
                // Display names: several group values and several trend entries give
                // "value:caption", such as "East:Sales"; one trend entry gives the value alone;
                // several entries with a single group value give the caption alone.
                if(nSerientCnt >1 && nTrendSize > 1){
                  newStrSeriesFieldValue = strNameFieldValue + ":" + strTrendCaption;
                }else if(nSerientCnt >=1 && nTrendSize <= 1){
                  newStrSeriesFieldValue = strNameFieldValue ;
                }else if(nTrendSize > 1 && nSerientCnt <= 1){
                  newStrSeriesFieldValue = strTrendCaption;
                }

                // Series display names and their value maps feed the rotated record builder in
                // this order.
                mGroupFieldsArr.add(newStrSeriesFieldValue);
                mGroupFieldsMap.put(newStrSeriesFieldValue, valuesMap);

                seriesCntr++;
                String tmpStrNameFieldsVal = strNameFieldValue;
                String strPropRef = "";
                // The node of the group value carries a reference only when a group HTML property
                // is configured.
                if(!grpAxisHTMLProp.equals("")){
                    strPropRef = dNode.getStrCpObsRef();
                }

                ChartNodesList tmpChartAxisNodes = new ChartNodesList("data");
                tmpChartAxisNodes.addXMLNode("fieldName",newStrSeriesField, null, null, false, null);
                tmpChartAxisNodes.addXMLNode("displayFieldName",newStrSeriesFieldValue,grpAxisHTMLProp,strPropRef,bLocalize,"group");

                tmpChartAxisNodes.addXMLNode("seriesValue", (tmpStrNameFieldsVal.equalsIgnoreCase("empty") ? "" : tmpStrNameFieldsVal), null, null, false, null);
                tmpChartAxisNodes.addXMLNode("seriesCol", strTrndCol, null, null, false, null);
                finalAxisListArr.add(tmpChartAxisNodes);

            }
          }
                            
          } else {
            //in case there is no trend we will treat fields individually as series. But need to take care of group by buckets
            String strGrpField = strNameField;
            if (primGrpColName.equals("")) {
             primGrpColName = strGrpField;
            }
            if (primGrpColName != null && !primGrpColName.equals("") && !primGrpColName.startsWith(".") ) {
              strGrpField = "." + primGrpColName;
            }
            ArrayList alList =  mSVData.getDataNodes(strGrpField);
            if (alList.size() == 0) {
              alList =  mSVData.getDataNodes(primGrpColName);
            }

            int nSeriesIndex = 1;
            for(int k = 0; k < alList.size();  k++) {
              DataNode dNode = (DataNode)alList.get(k);
              ChartNodesList tmpChartAxisNodes1 = new ChartNodesList("data");

              //smallest record limit
              if (recLimit > 0 && recLimit < nSeriesIndex) {
                return finalAxisListArr;
              }

              String strNameFieldValue = dNode.getValue();
              if(strNameFieldValue.equals("")){
                // Empty group values are shown as "(empty)" and written back as "" in seriesValue.
                strNameFieldValue = "(empty)";
              }
              String strSeriesField = "pseries"+nSeriesIndex;
              nSeriesIndex++;

              //keep the series name for record generation
              mGroupFieldsArr.add(strNameFieldValue);
              StringMap valuesMap = new HashStringMap();

              //for each field add to value map
              for(int j = 0 ; j < mTrendFieldsArr.size() ; j++){
                Object objTmp = mTrendFieldsArr.get(j);
                if(objTmp instanceof ArrayList){
                  ArrayList tmpArrayList = (ArrayList)objTmp;
                  for(int x = 0; x < tmpArrayList.size(); x++){
                    StringMap fieldMap = (StringMap)tmpArrayList.get(x);
                    String fieldName = fieldMap.getString("myFieldName");
                    String fieldIndex = fieldMap.getString("myFieldIndex");
                    String tmpStrField = fieldName+"_"+fieldIndex;
                    String strTmpTagName = tmpStrField.replace('_', '(')+")";
                    String strTagValue = "";
                    HashMap nodeValMap = getDataNodeValue(dNode, strTmpTagName);
                    strTagValue = (String) nodeValMap.get("strTagValue");
                    String strValRef = (String)nodeValMap.get("strValRef");
                    if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                      cpValuesMapRef.put(strSeriesField + ":" + tmpStrField, strValRef);
                    }
                    valuesMap.putString(tmpStrField, strTagValue);
                    valuesMap.putString("fieldSeries", strSeriesField);
                  }
                }else if(objTmp instanceof StringMap){
                  StringMap fieldMap = (StringMap)mTrendFieldsArr.get(j);
                  String fieldName = fieldMap.getString("myFieldName");
                  String fieldIndex = fieldMap.getString("myFieldIndex");
                  String tmpStrField = fieldName+"_"+fieldIndex;
                  String strTmpTagName = tmpStrField.replace('_', '(')+")";
                  String strTagValue = "";
                  HashMap nodeValMap = getDataNodeValue(dNode, strTmpTagName);
                  strTagValue = (String) nodeValMap.get("strTagValue");
                  String strValRef = (String)nodeValMap.get("strValRef");
                  if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                    cpValuesMapRef.put(strSeriesField + ":" + tmpStrField, strValRef);
                  }
                  valuesMap.putString(tmpStrField, strTagValue);
                  valuesMap.putString("fieldSeries", strSeriesField);
                }
              }
              mGroupFieldsMap.put(strNameFieldValue, valuesMap);
              seriesCntr++;
              String tmpStrNameFieldsVal = strNameFieldValue;
              if(strNameFieldValue.equals("")){
                strNameFieldValue = "(empty)";
              }

              //adding node
              ChartXMLNode cNode = new ChartXMLNode("fieldName");
              cNode.setStrNodeValue(strSeriesField);

              if(bLocalize){
                cNode.setLocalizeToDisplay(true);
              }

              tmpChartAxisNodes1.addXMLNode(cNode);

              String strPropRef = "";
              if(!grpAxisHTMLProp.equals("")){
                strPropRef = dNode.getStrCpObsRef();
              }
              tmpChartAxisNodes1.addXMLNode("displayFieldName",strNameFieldValue,grpAxisHTMLProp,strPropRef, bLocalize, "group");
              tmpChartAxisNodes1.addXMLNode("seriesValue", (tmpStrNameFieldsVal.equalsIgnoreCase("(empty)") ? "" : tmpStrNameFieldsVal), null, null, false, null);

              finalAxisListArr.add(tmpChartAxisNodes1);
            }
          }

        }
      } else {

        // Without swapped series a trend report makes one series per bucket or single field.
        if(bTrendReport){
          for(int j = 0 ; j < mTrendFieldsArr.size() ; j++){
            Object objTmp = mTrendFieldsArr.get(j);
            if(objTmp instanceof ArrayList){
              ArrayList tmpArrayList = (ArrayList)objTmp;
              String grpKey = "";
              // Set nodes for non-line charts start unnamed and get the field's group caption
              // after the buckets are read.
              ChartSetNode tmpChartSetNode = new ChartSetNode(grpKey);
              ArrayList tmpDataAxisList = new ArrayList();
              for(int x = 0; x < tmpArrayList.size(); x++){
                StringMap fieldMapTrend = (StringMap)tmpArrayList.get(x);
                String fieldName = fieldMapTrend.getString("myFieldName");
                String displayFieldName = fieldMapTrend.getString("myDisplayFieldName");
                String strColPath = fieldMapTrend.getString("myColPath");
                String fieldIndex = fieldMapTrend.getString("myFieldIndex");
                String tmpStrField = fieldName+"_"+fieldIndex;

                if(grpKey.equals("")) {
                  grpKey = fieldMapTrend.getString("myFieldGroupCaption");
                }

                // Bucket tags are added to mFieldsArray so plain records write a column for each
                // bucket.
                mFieldsArray.add(tmpStrField);
                seriesCntr++;
                if(displayFieldName.equals("")){
                  displayFieldName = "(empty)";
                }

                ChartNodesList tmpChartAxisNodes = new ChartNodesList("data");
                tmpChartAxisNodes.addXMLNode("fieldName",tmpStrField, null, null, false, null);

                tmpChartAxisNodes.addXMLNode("displayFieldName",displayFieldName, null, null, bLocalize, null);
                tmpChartAxisNodes.addXMLNode("colPath", strColPath, null, null, false, null);

                // Line charts take each bucket as a top-level series; other charts group a field's
                // buckets in one set node named by its caption.
                if (strGraphType.equalsIgnoreCase("line")) {
                  finalAxisListArr.add(tmpChartAxisNodes);
                } else {
                  tmpDataAxisList.add(tmpChartAxisNodes);
                }
              }
              if (!strGraphType.equalsIgnoreCase("line")) {
                  tmpChartSetNode.setStrSetName(grpKey);
                  tmpChartSetNode.setAlDataAxisList(tmpDataAxisList);
                  finalAxisListArr.add(tmpChartSetNode);
              }

            }else if (objTmp instanceof StringMap){
              // A single field becomes one top-level data series whatever the chart type.
              ChartNodesList tmpChartAxisNodes = null;

              StringMap fieldMap = (StringMap)objTmp;
              String fieldName = fieldMap.getString("myFieldName");
              String displayFieldName = fieldMap.getString("myDisplayFieldName");
              String strColPath = fieldMap.getString("myColPath");
              String fieldIndex = fieldMap.getString("myFieldIndex");
              String tmpStrField = fieldName+"_"+fieldIndex;
              mFieldsArray.add(tmpStrField);
              seriesCntr++;
              if(displayFieldName.equals("")){
                displayFieldName = "(empty)";
              }

              tmpChartAxisNodes = new ChartNodesList("data");
              tmpChartAxisNodes.addXMLNode("fieldName",tmpStrField, null, null, false, null);

              tmpChartAxisNodes.addXMLNode("displayFieldName",displayFieldName, null, null, bLocalize, null);
              tmpChartAxisNodes.addXMLNode("colPath", strColPath, null, null, false, null);
              finalAxisListArr.add(tmpChartAxisNodes);
            }
          }
        }else if(bMultGrpBy){
          // Multiple group-by builds series from the per-group maps filled by
          // setMultipleGrpByProps.
          int grpCnt = 1;
          ClipboardProperty cp_results = pgSVResults.getProperty(".pxResults");
          Iterator enumResults = cp_results.iterator();

          for( int p = 0 ; p < mGroupByArray.size() ; p++){
            ArrayList dataNodesListArr = new ArrayList();
            String grpKey = (String)mGroupByArray.get(p);

            // For non-line charts each group's series sit in a set node; uniform sub-groups leave
            // the set unnamed and only raise bSetMultGroup.
            ChartSetNode tmpChartSetNode1 = new ChartSetNode("");
            if (!strGraphType.equalsIgnoreCase("line")) {
                if(!bUniformMinor){
                    tmpChartSetNode1.setStrSetName(grpKey);
                }else {
                    if(!bSetMultGroup) {
                        bSetMultGroup = true;
                    }
                }
            }
            StringMap grpSeriesMap = (StringMap) aGrpHashMap.get(grpKey);
            StringMap mTmpDDValues = (StringMap) aGrpDDValuesMap.get(grpKey);
            int seriesLen = grpSeriesMap.size()/2;
            // Uniform mode walks mMinorGrpArr so series follow first-seen order, and seriesList
            // ensures each key is emitted once across all groups.
            if(bUniformMinor){
              for( int xx = 0 ; xx < mMinorGrpArr.size() ; xx++){
                String strGrpArrValue = (String)mMinorGrpArr.get(xx);
                Set grpSetKeys = grpSeriesMap.keySet();
                Iterator grpSetIter = grpSetKeys.iterator();
                while(grpSetIter.hasNext()) {
                  String strGrpSetKey = (String)grpSetIter.next();
                  if( strGrpArrValue.equals(strGrpSetKey) && !seriesList.contains(strGrpSetKey)) {
                    if(strGrpSetKey.startsWith("pySeriesName")) {

                      String tmpSeriesDisplayName = grpSeriesMap.getString(strGrpSetKey);
                      //original name, used for the sub groupby name of the distributed list
                      String tmpSeriesDisplayName_org = tmpSeriesDisplayName;

                      // fix for Conditional colors
                      boolean bConditionalColorExists = false;
                      String strConditionalColor = "";

                      // A series gets a conditional color only from an "=" rule on the sub-group
                      // field whose value equals the series name exactly.
                      for (int ii = 0; ii < condForeColorArray.size() && strConditionalColor.equals(""); ii++) {
                        StringMap condMap =  (StringMap)condForeColorArray.get(ii);
                        String strColor = condMap.getString("color");
                        String strCondField = condMap.getString("fieldname");
                        String strValue = condMap.getString("value");
                        String strCondition = condMap.getString("condition");

                        if (strSubGrpColName.equalsIgnoreCase(strCondField) && strCondition.equals("=")) {
                          if (tmpSeriesDisplayName.equals(strValue)) {
                            bConditionalColorExists = true;
                            strConditionalColor = strColor;
                          }
                        }
                      }

                      // Otherwise the next user fore color is used, then the palette, cycling back
                      // to its start; two fore colors and three plain series give fore 1, fore 2
                      // and the first palette entry.
                      if (bConditionalColorExists) {
                        finalColorArray.add(strConditionalColor);
                      } else {
                        if(foreColorIndex < foreColorArray.size()) {
                          finalColorArray.add((String)foreColorArray.get(foreColorIndex));
                          foreColorIndex++;
                        } else {
                          if(randomColorIndex > randomColorArray.length-1) {
                            randomColorIndex = 0;
                          }
                          finalColorArray.add(randomColorArray[randomColorIndex]);
                          randomColorIndex++;
                        }
                      }
                      seriesCntr++;

                      String strPropRef = "";
                      if(tmpSeriesDisplayName.equals("")){
                        tmpSeriesDisplayName = "(empty)";
                      }
                      if(!subGrpAxisHTMLProp.equals("")){
                        strPropRef = (String)cpMultGrpNames.get(grpKey+":"+strGrpSetKey);
                      }

                      ChartNodesList tmpChartAxisNodes = new ChartNodesList("data");
                      tmpChartAxisNodes.addXMLNode("fieldName",strGrpSetKey, null, null, false, null);
                      if(enumResults.hasNext()){
                        enumResults.next();
                      }
                      tmpChartAxisNodes.addXMLNode("displayFieldName",tmpSeriesDisplayName,subGrpAxisHTMLProp,strPropRef,bLocalize,"subgroup");
                      tmpChartAxisNodes.addXMLNode("displayFieldName_org",tmpSeriesDisplayName_org, null, null, false, null);
                      // Uniform series use the column path "multgrp" instead of a numbered one.
                      tmpChartAxisNodes.addXMLNode("colPath","multgrp", null, null, false, null);
                      finalAxisListArr.add(tmpChartAxisNodes);
                    }
                    seriesList.add(strGrpSetKey);
                  }
                }
              }
            }else {
              ArrayList tmpDataAxisList = new ArrayList();
              for( int x = 0 ; x < seriesLen ; x++){
                dataNodesListArr.clear();
                // Non-uniform series fields combine group and series positions: the third series
                // of the second group is pySeriesValue2_3 with path 3_1, the names the records
                // use.
                String tmpFieldName = "pySeriesValue"+grpCnt+"_"+(x+1);
                String tmpDisplayFieldName = grpSeriesMap.getString("pySeriesName"+(x+1));

                //original name, used for the sub groupby name of the distributed list
                String tmpSeriesDisplayName_org = tmpDisplayFieldName;

                String strColPath = ""+(x+1)+"_1";
                seriesCntr++;

                String strPropRef = "";
                if(tmpDisplayFieldName.equals("")){
                  tmpDisplayFieldName = "(empty)";
                }
                if(!subGrpAxisHTMLProp.equals("")){
                  strPropRef = (String)cpMultGrpNames.get(grpKey+":"+"pySeriesName"+(x+1));
                }

                ChartNodesList tmpChartAxisNodes = new ChartNodesList("data");
                tmpChartAxisNodes.addXMLNode("fieldName",tmpFieldName, null, null, false, null);

                if(enumResults.hasNext()){
                  enumResults.next();
                }

                tmpChartAxisNodes.addXMLNode("displayFieldName",tmpDisplayFieldName,subGrpAxisHTMLProp,strPropRef,bLocalize,"subgroup");
                tmpChartAxisNodes.addXMLNode("displayFieldName_org",tmpSeriesDisplayName_org, null, null, false, null);
                tmpChartAxisNodes.addXMLNode("colPath", strColPath, null, null, false, null);
                // Each series gets the drill-down values stored with its number: with prefix
                // "ddvalues2_gb", the key "ddvalues2_gb3" becomes a node named "gb3", since the
                // last two prefix characters are kept.
                if(mTmpDDValues != null){
                  //drilldown values of the outer group by fields
                  Set entries = mTmpDDValues.entrySet();
                  Iterator it = entries.iterator();
                  while (it.hasNext()){
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String prefix = "ddvalues"+(x+1)+"_gb";
                    if(key.startsWith(prefix)) {
                      String gb = key.substring(prefix.length()-2);
                      tmpChartAxisNodes.addXMLNode(gb,(String)entry.getValue(), null, null, false, null);
                    }
                  }
                }


 
                // Line charts list every series at top level; other charts collect each group's
                // series in that group's set node.
                if (strGraphType.equalsIgnoreCase("line")) {
                  finalAxisListArr.add(tmpChartAxisNodes);
                } else {
                   tmpDataAxisList.add(tmpChartAxisNodes);
                }     
              }
              if (!strGraphType.equalsIgnoreCase("line")) {
                  tmpChartSetNode1.setStrSetName(grpKey);
                  tmpChartSetNode1.setAlDataAxisList(tmpDataAxisList);
                  finalAxisListArr.add(tmpChartSetNode1);
              }
              // grpCnt follows group position, matching the numbering the record builder uses.
              grpCnt++;
            }
          }
        }else{ //handle non-trend non-rotated case
          // Plain charts list each data axis field as a series, add its name to mFieldsArray after
          // the group fields and number column paths from 1_1.
          ClipboardProperty cpDataAxisList = pgSVDefinition.getProperty(".pyGraph.pyXY.pyDataAxis(1).pyDataAxisList");

          if(cpDataAxisList !=null){
            Iterator cpDataAxisList_itr = cpDataAxisList.iterator();
            int nCntAList = 1;
            while(cpDataAxisList_itr.hasNext()){

              ClipboardPage pgDataAxis =  ((ClipboardProperty)cpDataAxisList_itr.next()).getPageValue();
              String strTmpFieldName = pgDataAxis.getString("pyFieldName");
              String strTmpDisplayFieldName = pgDataAxis.getString("pyDisplayFieldName");
              seriesCntr++;

              mFieldsArray.add(strTmpFieldName);
              String strColPath = ""+(nCntAList)+"_1";
              nCntAList++;

              ChartNodesList tmpChartAxisNodes = new ChartNodesList("data");
              tmpChartAxisNodes.addXMLNode("fieldName",strTmpFieldName, null, null, false, null);
              tmpChartAxisNodes.addXMLNode("displayFieldName",strTmpDisplayFieldName, null, null, bLocalize, null);
              tmpChartAxisNodes.addXMLNode("colPath", strColPath, null, null, false, null);
              finalAxisListArr.add(tmpChartAxisNodes);
            }
          }
        }
      }
      return finalAxisListArr;
    }

    /**
     * This method generates Threshold List which collects all the thresholds list for all LayOuts
     */
    public ArrayList getThersholdList(){
      //get threshold defined property
      ArrayList alThresholdsList = new ArrayList();

      boolean bThresholdDefined = pgSVDefinition.getBoolean(".pyThresholdDefined");

      if(bThresholdDefined){

        //get backgroundalpha
        ClipboardProperty objAggFunction = pgSVDefinition.getProperty(".pyThresholdOptions.pyAggFunction");
        // The common alpha is stored as a percentage and turned into a fraction, so 50 becomes
        // 0.5; 0 or unset falls back to 0.5.
        double nBackGrndAlpha  =  ((pgSVDefinition.getDouble(".pyThresholdOptions.pyCommonBackGroundAlpha"))/100);
        if(nBackGrndAlpha  == 0){
          nBackGrndAlpha  = 0.5; //default
        }

        //get thresholds of the first aggregate function
        Iterator itr_aggfunc = objAggFunction.iterator();
        // Only the thresholds of the first aggregate function are used.
        if(itr_aggfunc.hasNext()){
        ClipboardProperty cp_aggfunc = (ClipboardProperty)itr_aggfunc.next();
          ClipboardPage pg_aggfunc = cp_aggfunc.getPageValue();
          ClipboardProperty objThresholds = pg_aggfunc.getProperty("pyThresholds");
          Iterator itr_thresholds = objThresholds.iterator();
          while(itr_thresholds.hasNext()){
           ClipboardProperty cp_thresholds = (ClipboardProperty)itr_thresholds.next();
           ClipboardPage pg_thresholds = cp_thresholds.getPageValue();

	          String strMaxValue = pg_thresholds.getString("pyMaxValue");
	          String strMinValue = pg_thresholds.getString("pyMinValue");
	          String strCaption   = pg_thresholds.getString("pyThresholdCaption");
	          String strBgrndColor = pg_thresholds.getString(".pyThresholdColors.pyBackGroundColor");
	          String strBorderColor = pg_thresholds.getString(".pyThresholdColors.pyBorderColor");
	          String strBackGroundAlpha = pg_thresholds.getString(".pyThresholdColors.pyBackGroundAlpha");
	          if(strBackGroundAlpha.equals("")){
	            strBackGroundAlpha = "0.5";
	          }

	          ChartNodesList tmpThresholdNodes = new ChartNodesList("threshold");
              tmpThresholdNodes.addXMLNode("caption",strCaption, null, null, bLocalize, null);
	          tmpThresholdNodes.addXMLNode("minvalue",strMinValue, null, null, false, null);
	          tmpThresholdNodes.addXMLNode("maxvalue",strMaxValue, null, null, false, null);
	          // Threshold colors always get the "0x" prefix, whatever the graph type.
	          tmpThresholdNodes.addXMLNode("backgroundcolor","0x" + strBgrndColor, null, null, false, null);
	          tmpThresholdNodes.addXMLNode("backgroundalpha", "" + nBackGrndAlpha, null, null, false, null);
	          tmpThresholdNodes.addXMLNode("bordercolor","0x" + strBorderColor, null, null, false, null);
	          // Font size and bold and italic styling are fixed for every threshold caption.
	          tmpThresholdNodes.addXMLNode("size", "12", null, null, false, null);
	          tmpThresholdNodes.addXMLNode("bold", "true", null, null, false, null);
	          tmpThresholdNodes.addXMLNode("italic", "true", null, null, false, null);

	          alThresholdsList.add(tmpThresholdNodes);
	        }
        }
      }
      return alThresholdsList;
    }

    /**
     * This method generates records for flash components
     */
    public ArrayList getDataSetRecords(){
      ChartNodesList tmpRecords = null;
      ArrayList alRecordsList = new ArrayList();

      if(bRotation){
        // Swapped trend line charts give one record per distinct bucket caption, with one column
        // per group series.
        if(bTrendReport && strGraphType.equalsIgnoreCase("line")){
          ArrayList tmpRecordHolder = new ArrayList();
          ArrayList tmpColPathHolder = new ArrayList();
          HashMap tmpRecordMap = new HashMap();

          for(int j = 0 ; j < mTrendFieldsArr.size() ; j++){
            Object objTmp = mTrendFieldsArr.get(j);
            if(objTmp instanceof ArrayList){
              ArrayList tmpArrayList = (ArrayList)objTmp;
              for(int x = 0; x < tmpArrayList.size(); x++){

                StringMap fieldMap = (StringMap)tmpArrayList.get(x);
                String strDisplayFieldName = fieldMap.getString("myDisplayFieldName");
                String strColPath = fieldMap.getString("myColPath");
                // Captions are kept once each, in first-seen order, and the column path of that
                // first bucket is kept at the same position.
                if(!tmpRecordHolder.contains(strDisplayFieldName)){
                  tmpRecordHolder.add(strDisplayFieldName);
                  tmpColPathHolder.add(strColPath);
                }

                // Each bucket's value for every series goes into the caption's tag map under the
                // series field; under custom format the value is replaced by the "series:field"
                // key resolved below.
                for(int k = 0 ; k < mGroupFieldsArr.size(); k++ ) {
                  String strTagName1 = (String)mGroupFieldsArr.get(k);
                  StringMap temp = (StringMap)mGroupFieldsMap.get(strTagName1);
                  String fieldName = fieldMap.getString("myFieldName");
                  String fieldIndex = fieldMap.getString("myFieldIndex");
                  String tmpStrField = fieldName+"_"+fieldIndex;

                  String strTagValue1 = temp.getString(tmpStrField);
                  String strSeriesField1 = temp.getString("fieldSeries");
                  if(strTagValue1 != null){
                    StringMap tagsList =(StringMap)tmpRecordMap.get(strDisplayFieldName);
                    if(tagsList != null){
                      if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                        tagsList.putString(strSeriesField1, strSeriesField1 + ":" + tmpStrField);
                      } else {
                        tagsList.putString(strSeriesField1, strTagValue1);
                      }

                    }else{
                      tagsList = new HashStringMap();
                      if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                        tagsList.putString(strSeriesField1, strSeriesField1 + ":" + tmpStrField);
                      } else {
                        tagsList.putString(strSeriesField1, strTagValue1);
                      }
                      tmpRecordMap.put(strDisplayFieldName, tagsList);
                    }
                  }
                }
              }
            }
          }

          // Records are written in caption order; an empty caption is shown as "(empty)" but still
          // looked up by its raw value.
          for(int j = 0 ; j < tmpRecordHolder.size() ; j++){
            String grpField = (String)tmpRecordHolder.get(j);
            String strColPath = (String)tmpColPathHolder.get(j);
            String newGrpField = "";
            if(grpField.equals("")) {
              newGrpField = "(empty)";
            }else {
              newGrpField = grpField;
            }
            tmpRecords = new ChartNodesList("record");
            tmpRecords.addXMLNode("GroupField",newGrpField, null, null, bLocalize, null);
            tmpRecords.addXMLNode("colPath", strColPath, null, null, false, null);

            if( tmpRecordMap != null){
              StringMap tagList = (StringMap)tmpRecordMap.get(grpField);
              if(tagList != null){
                Set tagListKeys = tagList.keySet();
                Iterator tagListiter = tagListKeys.iterator();
                while(tagListiter.hasNext()){
                  String tagKey = (String)tagListiter.next();
                  String tagValue = (String)tagList.get(tagKey);

                  if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                    // In this branch the tag value is a "series:field" key, and the lookup expects
                    // a property reference stored under that key.
                    String strValRef = (String)cpValuesMap.get(tagValue);
                    if(strValRef != null && !strValRef.equals("")){
                      tmpRecords.addXMLNode(tagKey, tagValue, dataAxisHTMLProp, strValRef, false, "data");
                    } else {
                      tmpRecords.addXMLNode(tagKey, tagValue, null, null, false, null);
                    }
                  }else{
                    tmpRecords.addXMLNode(tagKey, tagValue, null, null, false, null);
                  }
                }
              }
            }
            alRecordsList.add(tmpRecords);
          }
        }else{

          // Other swapped charts give one record per bucket or single field, labeled by its
          // display name, with one column per group series.
          for(int j = 0 ; j < mTrendFieldsArr.size() ; j++){
            Object objTmp = mTrendFieldsArr.get(j);
            if(objTmp instanceof ArrayList){
              ArrayList tmpArrayList = (ArrayList)objTmp;
              for(int x = 0; x < tmpArrayList.size(); x++){
                StringMap fieldMap = (StringMap)tmpArrayList.get(x);
                String strDisplayFieldName = fieldMap.getString("myDisplayFieldName");
                String strColPath = fieldMap.getString("myColPath");
                String newStrDisplayFieldName = "";
                if(strDisplayFieldName.equals("")){
                  newStrDisplayFieldName = "(empty)";
                }else{
                  newStrDisplayFieldName = strDisplayFieldName;
                }
                tmpRecords = new ChartNodesList("record");
                tmpRecords.addXMLNode("GroupField",newStrDisplayFieldName, null, null, bLocalize, null);
                tmpRecords.addXMLNode("colPath", strColPath, null, null, false, null);

                for(int k = 0 ; k < mGroupFieldsArr.size(); k++ ) {
                  String strTagName1 = (String)mGroupFieldsArr.get(k);
                  StringMap temp = (StringMap)mGroupFieldsMap.get(strTagName1);
                  String fieldName = fieldMap.getString("myFieldName");
                  String fieldIndex = fieldMap.getString("myFieldIndex");
                  String tmpStrField = fieldName+"_"+fieldIndex;
                  String strTagValue1 = temp.getString(tmpStrField);
                  String strSeriesField1 = temp.getString("fieldSeries");

                  // Under custom format a stored reference turns the column into a data HTML node;
                  // without one a plain node is written.
                  if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                    String strValRef = (String)cpValuesMapRef.get(strSeriesField1 + ":" + tmpStrField);
                    if (strValRef != null && !strValRef.equals("")) {
                      tmpRecords.addXMLNode(strSeriesField1, strTagValue1, dataAxisHTMLProp, strValRef, false, "data");
                    } else {
                      tmpRecords.addXMLNode(strSeriesField1, strTagValue1, null, null, false, null);
                    }
                  }else{
                    tmpRecords.addXMLNode(strSeriesField1, strTagValue1, null, null, false, null);
                  }
                }
                alRecordsList.add(tmpRecords);
              }
            }else if(objTmp instanceof StringMap){
              StringMap fieldMap = (StringMap)mTrendFieldsArr.get(j);
              String strDisplayFieldName = fieldMap.getString("myDisplayFieldName");
              String strColPath = fieldMap.getString("myColPath");
              String newStrDisplayFieldName = "";
              if(strDisplayFieldName.equals("")){
                newStrDisplayFieldName = "(empty)";
              }else{
                newStrDisplayFieldName = strDisplayFieldName;
              }
              tmpRecords = new ChartNodesList("record");
              tmpRecords.addXMLNode("GroupField",newStrDisplayFieldName, null, null, bLocalize, null);
              tmpRecords.addXMLNode("colPath", strColPath, null, null, false, null);

              for(int k = 0 ; k < mGroupFieldsArr.size(); k++ ) {
                String strTagName1 = (String)mGroupFieldsArr.get(k);
                StringMap temp = (StringMap)mGroupFieldsMap.get(strTagName1);
                String fieldName = fieldMap.getString("myFieldName");
                String fieldIndex = fieldMap.getString("myFieldIndex");
                String tmpStrField = fieldName+"_"+fieldIndex;
                String strTagValue1 = temp.getString(tmpStrField);
                String strSeriesField1 = temp.getString("fieldSeries");

                // Single-count charts without multiple group-by take one color per series here,
                // from a conditional rule tested against the group field and series name, or else
                // from the next fore color.
                if(!bMultGrpBy && bSingleCount){
                  String conditionalColor = getConditionalColor(condForeColorArray, strNameField, strTagName1, "", strTagValue1);
                  if(!conditionalColor.equals("")) {
                    finalColorArray.add(conditionalColor);
                  }else{
                    if(foreColorArray.size() > foreColorCntr){
                      finalColorArray.add((String)foreColorArray.get(foreColorCntr));
                      foreColorCntr++;
                    }else if(randomColorArray.length > randomColorCntr){
                    }
                  }
                }
                if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                  String strValRef = (String)cpValuesMapRef.get(strSeriesField1 + ":" + tmpStrField);
                  if (strValRef != null && !strValRef.equals("")) {
                    tmpRecords.addXMLNode(strSeriesField1, strTagValue1, dataAxisHTMLProp, strValRef, false, "data");
                  } else {
                    tmpRecords.addXMLNode(strSeriesField1, strTagValue1, null, null, false, null);
                  }
                }else{
                  tmpRecords.addXMLNode(strSeriesField1, strTagValue1, null, null, false, null);
                }
              }
              alRecordsList.add(tmpRecords);
            }
          }
        }
      }else{

        //Case of multigroup by records
        if(bMultGrpBy){
          int grpCnt = 1;
          int recCount = 0;
          // Per-bar colors are worked out only for chart types other than line and area, and only
          // when some rule names a field other than the sub-group.
          boolean bDefineEachBar = false;
          if (!strGraphType.equalsIgnoreCase("line") && !strGraphType.equalsIgnoreCase("area")) {
            bDefineEachBar = dataSeriesConditionExists(condForeColorArray, strSubGrpColName);
          }
          HashMap grpColorsMap = new HashMap();
          // The group limit counts records; 0 or less means every group, and a limit of 5 with 8
          // groups writes the first 5.
          for( int p = 0 ; p < mGroupByArray.size()  && (recLimit <= 0 || recCount < recLimit) ; p++){
            recCount++;

            String grpKey = (String)mGroupByArray.get(p); //grouby fields
            String newGrpKey = "";

            if(grpKey.equals("")) {
              newGrpKey = "(empty)";
            }else {
              newGrpKey = grpKey;
            }
            // Each record opens with the group value under the main group column name, with its
            // reference when a group HTML property and a stored reference exist.
            tmpRecords = new ChartNodesList("record");
            if(! grpAxisHTMLProp.equals("")){
              String strcpProp = (String)cpNewMultGrpNames.get(p);
              if(strcpProp != null && !strcpProp.equals("")){
                tmpRecords.addXMLNode(strColName, newGrpKey, grpAxisHTMLProp, strcpProp, false, "group");
              }else{
                tmpRecords.addXMLNode(strColName, newGrpKey, null, null, false, null);
              }
            }else {
              tmpRecords.addXMLNode(strColName, newGrpKey, null, null, false, null);
            }

            StringMap grpSeriesMap = (StringMap) aGrpHashMap.get(grpKey);
            int seriesLen = grpSeriesMap.size()/2;
            // Uniform records write each series under its shared pySeriesNameN key, so the same
            // sub-group value lines up in one column across groups.
            if(bUniformMinor){
              Set grpSetKeys = grpSeriesMap.keySet();
              Iterator grpSetIter = grpSetKeys.iterator();
              StringMap seriesColorsMap = new HashStringMap();

              while(grpSetIter.hasNext()) {

                String strGrpSetKey = (String)grpSetIter.next();
                if(!strGrpSetKey.startsWith("pySeriesName")) {
                  continue;
                }

                String strTmpFieldValue = strGrpSetKey.replaceAll("pySeriesName","pySeriesValue");
                String tmpFieldValue = grpSeriesMap.getString(strTmpFieldValue);
                String tmpFieldNameDup = grpSeriesMap.getString(strGrpSetKey);

                // Conditional colors are kept per group and series key, and merged into per-series
                // lists after all records are built.
                if(bDefineEachBar) {
                  String conditionalColor = getConditionalColor(condForeColorArray, strSubGrpColName, tmpFieldNameDup, "", tmpFieldValue);
                  if(!conditionalColor.equals("")) {
                    seriesColorsMap.putString(strGrpSetKey,conditionalColor);
                  }
                }

                if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                  ClipboardProperty cpProp = (ClipboardProperty)cpMultGrpValues.get(grpKey+":"+strTmpFieldValue);
                  if(cpProp !=null){
                    tmpRecords.addXMLNode(strGrpSetKey,tmpFieldValue, dataAxisHTMLProp, cpProp.getReference(), false, "data");
                  }else{
                    tmpRecords.addXMLNode(strGrpSetKey,tmpFieldValue, null, null, false, null);
                  }
                }else{
                  tmpRecords.addXMLNode(strGrpSetKey,tmpFieldValue, null, null, false, null);
                }
              }
              if(bDefineEachBar) {
                grpColorsMap.put(grpKey,seriesColorsMap);
              }
            }else{
              // Non-uniform record columns use the same pySeriesValue<group>_<series> names as the
              // data axis nodes.
              for( int x = 0 ; x < seriesLen ; x++){

                String tmpFieldName = "pySeriesValue"+grpCnt+"_"+(x+1);
                String tmpFieldValue  = grpSeriesMap.getString("pySeriesValue"+(x+1));
                String tmpFieldNameDup = grpSeriesMap.getString("pySeriesName"+(x+1));

                // Colors are appended per bar in record order: a conditional color, then the next
                // fore color, then the next palette entry with no wrap-around.
                if(bDefineEachBar) {
                  String conditionalColor = getConditionalColor(condForeColorArray, strSubGrpColName, tmpFieldNameDup, "", tmpFieldValue);
                  if (!conditionalColor.equals("") ) {
                    finalColorArray.add(conditionalColor);
                  } else if(foreColorArray.size() > foreColorCntr){
                    finalColorArray.add((String)foreColorArray.get(foreColorCntr));
                    foreColorCntr++;
                  } else if(randomColorArray.length > randomColorCntr){
                    finalColorArray.add(randomColorArray[randomColorCntr]);
                    randomColorCntr++;
                  }
                }

                if(dataAxisFormat.equalsIgnoreCase("custom") && !dataAxisHTMLProp.equals("")){
                  ClipboardProperty cpProp = (ClipboardProperty)cpMultGrpValues.get(grpKey+":"+"pySeriesValue"+(x+1));
                  if (cpProp != null) {
                    tmpRecords.addXMLNode(tmpFieldName,tmpFieldValue, dataAxisHTMLProp, cpProp.getReference(), false, "data");
                  } else {
                    tmpRecords.addXMLNode(tmpFieldName,tmpFieldValue, null, null, false, null);
                  }
                }else{
                  tmpRecords.addXMLNode(tmpFieldName,tmpFieldValue, null, null, false, null);
                }
              }
            }
            alRecordsList.add(tmpRecords);
            grpCnt++;
          }
          
          // Each uniform series color becomes a comma-separated list with one color per group of
          // mGroupByArray: the group's conditional color if it has one, otherwise the series
          // default. Series pySeriesName1 with default C and groups A and B, where B has rule
          // color R, becomes "C,R,".
          if (bDefineEachBar && bUniformMinor){
              //for uniform sub group by, each series gets a comma separated list of colors, one per group
              for (int x = 0 ; x < seriesList.size() ; x++) {
                String tmpForeColor = "";
                String seriesColor = (String)finalColorArray.get(x);
                String seriesKey = (String)seriesList.get(x);
              
                for( int p = 0 ; p < mGroupByArray.size() ; p++){
                  // 'p' represents the groupby index, 'x' represents the subgroupby index
                  String grpKey = (String)mGroupByArray.get(p);
                  StringMap tmpMap = (StringMap) grpColorsMap.get(grpKey);
                  if (tmpMap.containsKey(seriesKey)) {
                    tmpForeColor = tmpForeColor + tmpMap.getString(seriesKey)+ ",";
                  } else {
                    //use the original series color when no conditional color exists
                    tmpForeColor = tmpForeColor + seriesColor + ",";
                  }
                }
                finalColorArray.remove(x);
                finalColorArray.add(x, tmpForeColor);
              }
          }
        } else {

          //normal case
          if(pgSVResults != null) {
            // The plain case writes one record per group value, folding values beyond the limit
            // into a final Other record.
            StringBuilder strGroupValuesForOther = new StringBuilder();
            int recCount = 0;
            String strTmpForeColor = "";
            boolean bLimitReached = false;
            ArrayList mOtherCounts = new ArrayList();

            int nTotalRecords = 0;
            // Needs primGrpColName, which getGrpAxisList sets; without it no records are produced.
            if(!primGrpColName.equals("")){
              String strGrpField = primGrpColName;
              if (!primGrpColName.startsWith(".")) {
                strGrpField = "." + primGrpColName;
              }
              ArrayList alList =  mSVData.getDataNodes(strGrpField);
              if (alList.size() == 0) {
                alList =  mSVData.getDataNodes(primGrpColName);
              }

              nTotalRecords = alList.size();
              boolean bAddedOtherColor = false; // dummy color added for the other portion

              for( int k = 0 ; k < alList.size() ; k++){

                //smallest record limit. Actual dimension will still be full list
                if (recLimit > 0 && recCount >= recLimit) {
                  bLimitReached = true;
                }
                recCount++;

                DataNode dNode = (DataNode)alList.get(k);
                //once the limit is reached, only the last record (holding the Other values) is generated
                tmpRecords = null;
				// Past the limit only the last node gets a record. With recLimit 3 and 5 group
				// values, records 1 to 3 are normal, the fourth adds only to the Other totals, and
				// the fifth becomes the Other record.
				if (!bLimitReached || recCount>=nTotalRecords) {
					tmpRecords = new ChartNodesList("record");
				}

                String strTmpGrpField = ""; 
                String strTmpGrpValue = "";
                for( int i = 0 ; i < mFieldsArray.size() ; i++){
                  String strTagName = (String)mFieldsArray.get(i);
                  String strTagValue = "";
                  String newStrTagValue = "";
                  boolean bDataCol = false;
                  ClipboardProperty cpProp = null;

                  // Data columns are recognized by their summary tag prefix and read from the
                  // node's aggregate values; any other column takes the node's group value.
                  if(strTagName.startsWith("pySummaryCount") || strTagName.startsWith("pySummaryValue")) {
                    String strTmpTagName = strTagName.replace('_', '(')+")";
                    bDataCol = true;
                    HashMap nodeValMap = getDataNodeValue(dNode, strTmpTagName);
                    strTagValue = (String) nodeValMap.get("strTagValue");
                    String strValRef = (String)nodeValMap.get("strValRef");
                    if (strValRef != null && !strValRef.equals("")) {
                      // The stored reference string is resolved to the live property so its
                      // reference can be attached to the node below.
                      cpProp = tools.getIfPresent(strValRef);
                    }

                    newStrTagValue =  strTagValue;

                  }else{
                    strTagValue = dNode.getValue();
                    String strValRef = dNode.getStrCpObsRef();
                    if (strValRef != null && !strValRef.equals("")) {
                      cpProp = tools.getIfPresent(strValRef);
                    }
                    if(strTagValue == null || strTagValue.length() == 0 ){
                      newStrTagValue = "(empty)";
                    } else{
                      newStrTagValue = strTagValue;
                    }
                    // The group field and value are remembered for the conditional colors of the
                    // data columns after it in mFieldsArray.
                    strTmpGrpField = strTagName;
                    strTmpGrpValue = strTagValue;

                  }
                  if (bLimitReached) {
                    //initial entry
                    if(mOtherCounts.size() < mFieldsArray.size()) {
                      if(!bDataCol) {
                        newStrTagValue = "$$Other$$";
                      }
                      mOtherCounts.add(newStrTagValue);
                    } else {
                      //other should be added
                      if(bDataCol) {
                        // Later over-limit nodes add their data values by column position as
                        // integers; 4 and 6 give "10", while a value that does not parse, such as
                        // "2.5", counts as 0.
                        String strTmpCount  =  (String)mOtherCounts.get(i);
                        int nTmpValue =0, nTmpNewValue = 0;
                        try{
                          nTmpValue = Integer.parseInt(strTmpCount);
                        }catch(java.lang.NumberFormatException nmx){
                          //nothing much to do here
                        }

                        try{
                          nTmpNewValue = Integer.parseInt(newStrTagValue);
                        }catch(java.lang.NumberFormatException nmx){
                          //nothing much to do here
                        }
                        mOtherCounts.remove(i);
                        mOtherCounts.add(i,(nTmpValue + nTmpNewValue) +"");
                        newStrTagValue = (nTmpValue + nTmpNewValue) +"";
                      } else {
                        newStrTagValue = "$$Other$$";
                      }
                    }
                    // The Other slice gets the first palette color, added once.
                    if (!bAddedOtherColor) {
                        //add a color for the Other portion
                        strTmpForeColor = strTmpForeColor + randomColorArray[0] + ",";
                        bAddedOtherColor = true;
                    }


                  }

                  // Before the limit, each data column in single-count mode adds one color to the
                  // list: a conditional color, else the first fore color, else the first palette
                  // color.
                  if (!bLimitReached && condForeColorArray.size() > 0 && bDataCol && !bMultGrpBy) {
                    if (bSingleCount){
                      String conditionalColor = getConditionalColor(condForeColorArray, strTmpGrpField, strTmpGrpValue, strTagName, strTagValue);
                      if(!conditionalColor.equals("")) {
                        strTmpForeColor = strTmpForeColor + conditionalColor + ",";
                      } else if(foreColorArray.size() > 0){
                        strTmpForeColor = strTmpForeColor + (String) foreColorArray.get(0) + ",";
                      } else if(randomColorArray.length > 0){
                        //use the first color in the array
                        strTmpForeColor = strTmpForeColor + randomColorArray[0] + ",";
                      }
                    }
                  }

	              if (!bLimitReached || recCount>=nTotalRecords) {
	  		          //for group by values, custom html properties should be added

	                  if(!bDataCol && !grpAxisHTMLProp.equals("")){
	                    boolean bHTMLPropExists = false;
	                    if(bLimitReached && recCount>=nTotalRecords) {
		                    if(newStrTagValue.equalsIgnoreCase("$$other$$")){
		                        tmpRecords.addXMLNode(strTagName,"Other", null, null, false, null);
		                        tmpRecords.addXMLNode(strTagName+"_org","$$other$$", null, null, false, null);
		                        tmpRecords.addXMLNode(strTagName + "_other", strGroupValuesForOther.toString(), null, null, false, null);
		                    }else{
               
	                            tmpRecords.addXMLNode(strTagName,newStrTagValue, null, null, false, null);
		                    }
	                    }else {
                        String strPropRef = "";
                        if (cpProp != null) {
                          strPropRef = cpProp.getReference();
                        }
	  		          tmpRecords.addXMLNode(strTagName,newStrTagValue, grpAxisHTMLProp, strPropRef, false, "group");
                        strGroupValuesForOther.append(strTagValue+"!$$");
                        bHTMLPropExists = true;
	                    }
						
					  // The _org node keeps the raw value, with "" for the "(empty)" placeholder.
					  if(bHTMLPropExists && !newStrTagValue.equals("(empty)")){
						tmpRecords.addXMLNode(strTagName + "_org", newStrTagValue, null, null, false, null);
                      }
                       else if(newStrTagValue.equals("(empty)")){
                        tmpRecords.addXMLNode(strTagName + "_org", "", null, null, false, null);
                        if(!bDataCol) {
                          strGroupValuesForOther.append(strTagValue+"!$$");
                        }
                      }
                    } else if(bDataCol && !dataAxisHTMLProp.equals("")){
	                    if(bLimitReached && recCount>=nTotalRecords) {
	                         // The Other total has no single source property, so its node is
	                         // flagged to create one instead of pointing to a reference.
	                         ChartXMLNode tmpXMLNode = new ChartXMLNode(strTagName);
	                     tmpXMLNode.setStrNodeValue(newStrTagValue);
	                         tmpXMLNode.setStrNodeHTMLProp(dataAxisHTMLProp);
	                         tmpXMLNode.setLocalizeToDisplay(false);
	                         tmpXMLNode.setStrHtmlPropFor("data");
	                         tmpXMLNode.setBCreateProp(true);
	                         tmpRecords.addXMLNode(tmpXMLNode);
	                    } else {
                            String strPropRef = "";
                            if (cpProp != null) {
                              strPropRef = cpProp.getReference();
                            }
	  			            tmpRecords.addXMLNode(strTagName,newStrTagValue, dataAxisHTMLProp, strPropRef, false, "data");
	                    }

	                  }else {
		                  //support for the Other bucket
		                    if(newStrTagValue.equalsIgnoreCase("$$other$$")){
		                        tmpRecords.addXMLNode(strTagName+"_org","$$other$$", null, null, false, null);
		                        tmpRecords.addXMLNode(strTagName,"Other", null, null, false, null);
		                        tmpRecords.addXMLNode(strTagName + "_other", strGroupValuesForOther.toString(), null, null, false, null);
		                    }else {
		                        tmpRecords.addXMLNode(strTagName,newStrTagValue, null, null, false, null);
		                        if(!bDataCol) {
		                          strGroupValuesForOther.append(strTagValue+"!$$");
		                        }
		                    }
	                  }
                  }
                }

                //add to group array
                if (!bLimitReached || recCount>=nTotalRecords) {
                  alRecordsList.add(tmpRecords);
                }
              }

              // The single-count colors become one comma-separated entry at the front of
              // finalColorArray, with the trailing comma removed.
              if (condForeColorArray.size() > 0 && !bMultGrpBy) {
                if(bSingleCount) {
                  if(strTmpForeColor.trim().endsWith(",")) {
                    strTmpForeColor = strTmpForeColor.substring(0,strTmpForeColor.length()-1);
                  }
                  finalColorArray.add(0,strTmpForeColor);
                }
              }
            }
          }
        }
      }

      return alRecordsList;
    }

    /**
     * This method generates the data node value Hash
     * @param dNode of class DataNode 
     * @param strTmpTagName tag name corressponding to data value
     * @return HashMap containing tag value and tag reference value
     */
    private HashMap getDataNodeValue(DataNode dNode, String strTmpTagName) {
        HashMap nodeValMap = new HashMap();
        String strTagValue = "";
        ArrayList alValues = dNode.getAggregateValues();
        String strValRef = "";
        int k = 0;

        // Returns the first aggregate whose name matches the tag, ignoring case; when none
        // matches, both value and reference stay "".
        while (k < alValues.size()) {
            AggregateNode aNode = (AggregateNode)alValues.get(k);
            if(strTmpTagName.equalsIgnoreCase(aNode.getName())){
                // Averages are worked out from the stored sum and count, and give 0 when the count
                // is 0 or either part fails to parse: sum 10 and count 4 give "2.5", sum 10 and
                // count 3 give "3.33".
                if(aNode.getFunction().equalsIgnoreCase("Avg")){
                    AggregateAverageNode aaNode = (AggregateAverageNode)alValues.get(k);
                    String strSum = aaNode.getAverageSum();
                    String strCount = aaNode.getAverageCount();
                    int dCount = 0;
                    double dSum = 0;
                    try {
                        dCount = Integer.parseInt(strCount);
                        dSum = Double.parseDouble(strSum);
                    } catch (NumberFormatException e) {
                        // pass
                    }
                    double dAvg = 0;
                    if(dCount != 0){
                        dAvg = dSum/dCount;
                    }
                    //Handle non-US locale, and set the max precision of average to 2
                    DecimalFormat objDecimalFormater = new DecimalFormat("#.##");
                    // The US-locale formatter keeps a period as decimal separator whatever the
                    // default locale; if the cast fails, the default-locale "#.##" formatter is
                    // kept.
                    try {
                        objDecimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                        objDecimalFormater.applyPattern("#.##");
                    }
                    catch (ClassCastException cex) {
                        //pass
                    }
                    strTagValue = objDecimalFormater.format(dAvg);
                }else{
                    // Other functions return the stored value and its property reference, with a
                    // null reference turned into "".
                    strTagValue = aNode.getValue();
                    strValRef = aNode.getStrCpObsRef();
                    strValRef = strValRef == null ? "" : strValRef;
                }
                break;
            }
            k++;
        }
        nodeValMap.put("strTagValue", strTagValue);
        nodeValMap.put("strValRef", strValRef);
        return nodeValMap;
    }


    /**
     * Returns Final Color Array List containing data node records
     * @return Final Color Array List
     */
    public ArrayList getfgColorList(){
       ArrayList fgColorArr = new ArrayList();

       // When no color was worked out, the user fore colors are used directly; finalColorArray
       // then refers to the same list object.
       if(finalColorArray.size() < 1 && foreColorArray.size() > 0){
         finalColorArray = foreColorArray;
       }

       // Every color becomes a gradient node in one fgColor list, returned as a one-element list.
       ChartNodesList tmpfgNodes = new ChartNodesList("fgColor");

       for(int i = 0 ; i < finalColorArray.size(); i++){
         String strTempColor = (String)finalColorArray.get(i);
         tmpfgNodes.addXMLNode("gradient",strTempColor, null, null, false, null);
       }
       fgColorArr.add(tmpfgNodes);



       return fgColorArr;
    }

    /**
     * This method generates Data Axis Records HTML properties for flash components
     */
    private void setDataAxisHTMLProps(){
      ClipboardPage pgTmpDataHTML = null;
      ClipboardProperty cpTmpDataHTML = null;
      // Only the "custom" data axis format loads the HTML property and its parameters; any other
      // format leaves dataAxisHTMLProp empty, which turns off every custom data-reference branch.
      dataAxisFormat = pgSVDefinition.getProperty(".pyGraph.pyXY.pyDataAxis(1).pyAxisFormat").toString();
      if(dataAxisFormat.equals("")){
        dataAxisFormat = "";
      }
      if(dataAxisFormat.equalsIgnoreCase("custom")){
        dataAxisHTMLProp = pgSVDefinition.getProperty(".pyGraph.pyXY.pyDataAxis(1).pyAxisHTMLProp").toString();
        if(!dataAxisHTMLProp.equals("")){
          cpTmpDataHTML = pgSVDefinition.getProperty(".pyGraph.pyXY.pyDataAxis(1).pyAxisHTMLParams");
          if(cpTmpDataHTML != null){
            pgTmpDataHTML = cpTmpDataHTML.getPageValue();
            Set set_params = pgTmpDataHTML.keySet();
            Iterator itr_params = set_params.iterator();
            while(itr_params.hasNext()){
              String strParamName = (String)itr_params.next();

              pgDataHTMLParams.putString(strParamName, pgTmpDataHTML.getString(strParamName));
            }
          }
        }
      }

    }

    /**
     * This method maps a property reference to its path in the content page
     * @param strProp String property name
     * @return String right property name
     */
    public String getPropPathInContentPage(String strProp) {

        // A leading dot is ignored for the prefix test. If the part before the first inner dot is
        // a class prefix in htClasses, ".Order.Total" with prefix Order becomes
        // ".pxPages(Order).Total"; otherwise the input comes back unchanged, leading dot included.
        String strObsPath = strProp;
        String strPrefix = "";
        String strColumnAlias = strProp;

        // check for classes defined in SV
        if (strProp.startsWith(".")) {
          strProp = strProp.substring(1);
        }
        int iDot = strProp.indexOf(".");
        if (iDot > 0) {
          String strPrefTemp = strProp.substring(0, iDot);
          if (htClasses != null && htClasses.containsKey(strPrefTemp)) {
            strColumnAlias = strProp.substring(iDot + 1);
            strPrefix = strPrefTemp;
            strObsPath = ".pxPages(" + strPrefix + ")." + strColumnAlias;
          }
        }
      return strObsPath;
    }

 
    /**
     * @return boolean bShowSVButton which tells whether summary view button should be shown or not
     */
    public boolean isBShowSVButton() {
        return bShowSVButton;
    }

    /**
     * @return String dataAxisFormat which represents Dataset format
     */
    public String getDataAxisFormat() {
        return dataAxisFormat;
    }

    /**
     * @return boolean sortFlagSet which tells whether sort flag is turned on
     */
    public boolean isSortFlagSet() {
        return sortFlagSet;
    }

    /**
     * @return boolean bSetMultGroup which tells whether uniform sub group by series were generated
     */
    public boolean isBSetMultGroup() {
  		// True only after getDataAxisList has built uniform sub-group series for a non-line chart.
  		return bSetMultGroup;
  	}

    /**
     * @return boolean bRotation which tells whether axises shd be interchanged or not
     */
    public boolean isBRotation() {
        return bRotation;
    }

    /**
     * @return ParameterPage pgGrpHTMLParams which represents clipboard page which contains group by html params
     */
    public ParameterPage getPgGrpHTMLParams() {
        return pgGrpHTMLParams;
    }
    
    /**
     * @return ParameterPage pgSubGrpHTMLParams which represents clipboard page which contains sub group by html params
     */
    public ParameterPage getPgSubGrpHTMLParams() {
        return pgSubGrpHTMLParams;
    }

    /**
     * @return ParameterPage pgDataHTMLParams which represents clipboard page which contains data html params
     */
    public ParameterPage getPgDataHTMLParams() {
        return pgDataHTMLParams;
    }

   /**
    * Returns strDateDataUnits  
    * @return String strDateDataUnits which contains the date axis unit  for data
    */
    public String getStrDateDataUnits() {
        // Empty unless a line or area trend bucket type was recognized.
        return strDateDataUnits;
    }

   /**
    * Returns strDateLabelUnits  
    * @return String strDateLabelUnits which contains the date axis unit  for label display
    */
    public String getStrDateLabelUnits() {
        return strDateLabelUnits;
    }

    /**
      * @return String strAxisScale which tells axis scale
     */
    public String getStrAxisScale() {
        return strAxisScale;
    }

    /**
     * @return String strAxisLabelFormat which represents axis lable format
     */
    public String getStrAxisLabelFormat() {
  		return strAxisLabelFormat;
  	}

  	/**
     * @param aStrAxisLabelFormat String which represents axis lable format
     */
  	public void setStrAxisLabelFormat(String aStrAxisLabelFormat) {
  		// Overwrites the pattern worked out by setTrendFieldsArray; no conversion is applied to
  		// the given value.
  		this.strAxisLabelFormat = aStrAxisLabelFormat;
  	}
  //////////////////////////// Class method ends here ///////////////////////////////////////////////////////////////////////////////////////
}
