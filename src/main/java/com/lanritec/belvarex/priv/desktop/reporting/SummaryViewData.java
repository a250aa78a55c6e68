/*
 * Turns the clipboard pages behind a summary report into an in-memory tree that rendering code can
 * walk. buildSummaryView must run first. It finds the header page by name, then its results page
 * and its content source page. From the source page's group-by and select-field lists it builds,
 * in order, level metadata, per-column metadata and per-field threshold data. It then reads each
 * results row into aggregate nodes and hangs them on a DataNode chain, one node per group-by
 * level. The getters only read the lists that this pass filled, searching the tree by level or by
 * group-by name, or wrapping the top nodes under a grand-total node.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Each instance is meant for one build: buildSummaryView only appends to its lists and never
 * clears them, so a second call adds a second copy of every node and metadata entry.
 */
public class SummaryViewData {
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: SummaryViewData.java 99841 2014-07-31 16:59:29Z jdoe $");

    
    // list of top level data nodes
    private ArrayList alTopDataNodes = new ArrayList();

    /**
     * Group-by property names in level order, so index i names level i; getDataNodes(int) relies
     * on this ordering to map a level number to a name.
     */
    private ArrayList alGroupbyNames = new ArrayList();
    // list of meta data nodes of group by values
    private ArrayList alGroupbyMetaData = new ArrayList();
    // list of meta data nodes of field values
    private ArrayList alFieldMetaData = new ArrayList();
    // list of threshold data nodes for each field value
    private ArrayList alThresholdsData = new ArrayList();

    /**
     * Read from the results page's pyClasses entry and stays null when absent; its keys are the
     * class prefixes getPropPathInContentPage recognises in dotted property names.
     */
    private Hashtable htClasses = null;
    private String strHeaderPageName;

    /**
     * Taken from the current thread's context at the start of buildSummaryView; every page lookup
     * in the build goes through it.
     */
    PublicAPI tools = null;
    ClipboardPage pg_temp;
    ClipboardProperty formaterProperty;

    /**
     * Only stores the page name; no clipboard access happens until buildSummaryView runs.
     */
    public SummaryViewData(String headerPageName) {
        this.strHeaderPageName = headerPageName;
    }

    /**
     * Reads definitions first and data second: the group-by and select-field loops fill the arrays
     * and metadata that the row loop then uses to pick column names, aggregate functions and tree
     * levels. If the results page carries any message text, the method returns after the lookups,
     * before anything is built.
     */
    public void buildSummaryView(){
        PRThread thisThread = ThreadContainer.get();
        if(null != thisThread){
            tools = thisThread.getPublicAPI();
        }
        // The header page must exist; its .pyContentPage names the results page and its
        // .pyContentSource holds the group-by and field definitions.
        ClipboardPage cpHeaderPage = tools.findPage(strHeaderPageName);
        
        
        // read the content page name from the header page
        // this is given in .pyContentPage
        if (cpHeaderPage == null) {
            throw new RuntimeException("Summary View Page " + strHeaderPageName + " Does Not Exist.");
        }

        ClipboardPage objResultsPage = tools.findPage(cpHeaderPage.getString(".pyContentPage"));
        if (objResultsPage == null) {
            throw new RuntimeException("Content Page Does Not Exist.");
        }

        //get any error messages
        String strMessages = objResultsPage.getMessagesObject().trim();
        
        //if error occurred, return
        if (strMessages.length() > 0)
            return;
        
        //check if there are multiple classes in the results page
 
        try{
            // The cast keeps whatever table the page holds under pyClasses; a NullPointerException
            // raised during the lookup is swallowed, so htClasses may stay null and dotted names
            // are then used unchanged.
            htClasses = (Hashtable)objResultsPage.getObject("pyClasses");
        }
        catch(NullPointerException npe){
            // do nothing
        }
        
        // get the content source page from the header page
        ClipboardPage pgContentPage = cpHeaderPage.getProperty(".pyContentSource").getPageValue();

        // The number of entries here fixes the length of arGroupbys and therefore the depth of the
        // data tree.
        ClipboardProperty objSubjectHeaders = pgContentPage.getProperty(".pyGroupby");

        int nSubjectsCount = objSubjectHeaders.size();
        int nTempFieldsCount;
        Iterator enumGroupBys = objSubjectHeaders.iterator();
        // Starts as one slot per select field, but a field can expand into several bucket columns,
        // so a parsable .pyTotalFields replaces it. Example: two fields with bucket counts 3 and 1
        // need 4 slots, given by pyTotalFields "4". The sum of all bucket counts must fit within
        // the final count.
        int nColumnsCount = pgContentPage.getProperty("pySelectFields").size();
        
        String strFieldsCount = pgContentPage.getString(".pyTotalFields");        
        
        // A non-empty but non-numeric value leaves nTempFieldsCount at the select-field count, so
        // the count is unchanged.
        if (strFieldsCount.length() > 0) {
                    nTempFieldsCount = nColumnsCount;
                    try{
                        nTempFieldsCount = Integer.parseInt(strFieldsCount);
                    }
                    catch(NumberFormatException nfe){}
                    nColumnsCount = nTempFieldsCount;
        }
      
        // Three parallel arrays indexed by expanded column position: the row property to read, its
        // aggregate function, and the 1-based select field it came from.
        String arColumnProperties[] = new String[nColumnsCount];
        String[] arColumnFunctions = new String[nColumnsCount];
        int[] arColumnIndex = new int[nColumnsCount];

        String[] arGroupbys = new String[nSubjectsCount];
        // Holds, per group-by name, the value seen for that level in the last row that set it.
        // Insertion order matches level order, and every entry starts as "" so that the first row
        // always opens new nodes.
        LinkedHashMap groupbyValues = new LinkedHashMap();
        ClipboardPage pgGroupBy;
        ClipboardProperty cpGroupByProp = null;
        int iIndex = 0;
        String strGroupByProperty;
        String strGroupByCaption;
        String strHTMLProperty;
        String strExportHTMLProperty;
        String strColumnAliasName;
        MetaDataNode gNode = null;
        ClipboardProperty cpHTMLParams = null;
        ClipboardProperty cpExportHTMLParams = null;
        ClipboardPage pgHTMLParams = null;
        ClipboardPage pgExportHTMLParams = null;
        String strParamName = "";

        // loop through the group by properties that the content page has and
        // use it to
        // build the array with strings representing the group by string values
        // the values are set to empty strings
        // also meta data for the values is added to the arraylist
        while (enumGroupBys.hasNext()) {
            // Each entry is a page describing one level; its property, caption, display properties
            // and alias go into the level's MetaDataNode.
            cpGroupByProp = (ClipboardProperty) enumGroupBys.next();
            pgGroupBy = cpGroupByProp.getPageValue();
            strGroupByProperty = pgGroupBy.getString("pyGroupByProperty");
            strGroupByCaption = pgGroupBy.getString("pyGroupByCaption");
            strHTMLProperty = pgGroupBy.getString("pyGroupByHTMLProperty");
            strExportHTMLProperty = pgGroupBy.getString("pyExportHTMLProperty");
            strColumnAliasName = pgGroupBy.getString("pyColumnAliasName");
            gNode =  new MetaDataNode(strGroupByProperty);
            gNode.setHTMLProperty(strHTMLProperty);
            gNode.setExportHTMLProperty(strExportHTMLProperty);
            gNode.setCaption(strGroupByCaption);
            gNode.setStrColumnAliasName(strColumnAliasName);
            // Seeds the level's remembered value; a later duplicate property name would reuse the
            // same map key.
            groupbyValues.put(strGroupByProperty, "");
            arGroupbys[iIndex] = strGroupByProperty;
            alGroupbyNames.add(strGroupByProperty);
            // When present, every key of the parameter page becomes a ParamNode holding that key's
            // string value, in the key set's iteration order.
            cpHTMLParams = pgGroupBy.getProperty("pyGroupByHTMLParams");
            if (cpHTMLParams != null) {
                pgHTMLParams = cpHTMLParams.getPageValue();
                java.util.Set setParams = pgHTMLParams.keySet();
                Iterator itrParams = setParams.iterator();
                while (itrParams.hasNext()) { //repeater loop
                    strParamName = (String)itrParams.next();
                    ParamNode pNode = new ParamNode(strParamName, pgHTMLParams.getString(strParamName));
                    gNode.addHtmlParams(pNode);
                }
            }

            // Same copying as for the HTML parameters, but into the export parameter list of the
            // node.
            cpExportHTMLParams = pgGroupBy.getProperty("pyExportHTMLParams");
            if (cpExportHTMLParams != null) {
                pgExportHTMLParams = cpExportHTMLParams.getPageValue();
                java.util.Set setParams = pgExportHTMLParams.keySet();
                Iterator itrParams = setParams.iterator();
                while (itrParams.hasNext()) { //repeater loop
                    strParamName = (String)itrParams.next();
                    ParamNode pNode = new ParamNode(strParamName, pgExportHTMLParams.getString(strParamName));
                    gNode.addExportHtmlParams(pNode);
                }
            }
            
            alGroupbyMetaData.add(gNode);
            iIndex += 1;
        }
        
        // column index starts from 1
                
        int nSummaryCountIndex = 1;
        // Count-type columns and all other columns are numbered by separate 1-based counters.
        // Example: fields Count with 2 buckets, Sum, then CountDistinct map to pySummaryCount(1),
        // pySummaryCount(2), pySummaryValue(1), pySummaryCount(3).
        int nSummaryValueIndex = 1;
        ClipboardProperty objColumns = pgContentPage.getProperty(".pySelectFields");
        Iterator itrColumnsProps = objColumns.iterator();
        iIndex = 0;
        // 1-based number of the current select field, shared by all its bucket columns;
        // columnsPropsIndex and nSelectFields advance in step with it, once per field.
        int iMainIndex = 1;
        MetaDataNode sNode = null;
        int columnsPropsIndex = 1;
        ThresholdsData tData = null;
        Iterator itr_thresholds = null;
        Iterator itr_aggfunc = null;
        ClipboardProperty cp_thresholds = null;
        // Threshold definitions for all fields; each page names the field it applies to with a
        // 1-based pyFieldIndex.
        ClipboardProperty objAggFunction = cpHeaderPage.getProperty(".pyThresholdOptions.pyAggFunction");
        ClipboardPage pg_aggfunc;
        ClipboardPage pg_thresholds;
        
        int nSelectFields = 1;

        // loop through all select fields
        // build the values property and function and
        // also meta data for rendering
        while (itrColumnsProps.hasNext()) {
        	ClipboardProperty cpColumnsProps = (ClipboardProperty) itrColumnsProps.next();
            ClipboardPage pgColumnsProps = cpColumnsProps.getPageValue();
            // An empty or non-numeric bucket count leaves nBucketsCount at 1, so the field still
            // yields one column.
            String strBucketsCount = pgColumnsProps.getString(".pyBucketsCount");
            int nBucketsCount = 1;
            try{
                            	nBucketsCount = Integer.parseInt(strBucketsCount);            	
                        }
                        catch(NumberFormatException nfe){
                        }
        	// The function name decides both the summary property family and, later, whether a row
        	// value becomes an average node.
        	String strColumnFunction = pgColumnsProps.getString(".pyFunction");
                        strHTMLProperty = pgColumnsProps.getString("pyHTMLProperty");
                        strExportHTMLProperty = pgColumnsProps.getString("pyExportHTMLProperty");
                        cpHTMLParams = pgColumnsProps.getProperty("pyHTMLParams");
                        cpExportHTMLParams = pgColumnsProps.getProperty("pyExportHTMLParams");
                                                                
                        // The match is case-insensitive, so "count" and "COUNTDISTINCT" also read
                        // pySummaryCount columns.
                        if (strColumnFunction.equalsIgnoreCase("Count") || strColumnFunction.equalsIgnoreCase("CountDistinct")) {
                                                // One column per bucket; nCounter becomes the node's
                                                // trend field index, and the display parameters are
                                                // copied again into each bucket's own node.
                                                for (int nCounter = 1; nCounter <= nBucketsCount; nCounter++) {                                                	
                                                	arColumnProperties[iIndex] = "pySummaryCount(" + nSummaryCountIndex + ")";
                                                	arColumnFunctions[iIndex] = strColumnFunction;
                                                        arColumnIndex[iIndex] = iMainIndex;
                                                        sNode = new MetaDataNode(arColumnProperties[iIndex]);
                                                        sNode.setHTMLProperty(strHTMLProperty);
                                                        sNode.setExportHTMLProperty(strExportHTMLProperty);
                                                        sNode.setNSelectFieldIndex(nSelectFields);
                                                        sNode.setNTrendFieldIndex(nCounter);                                                    
                                                        if(cpHTMLParams != null){
                                                            pgHTMLParams = cpHTMLParams.getPageValue();
                                                            java.util.Set setParams = pgHTMLParams.keySet();
                                                            Iterator itrParams = setParams.iterator();
                                                            while(itrParams.hasNext()){ //repeater loop
                                                                strParamName = (String)itrParams.next();
                                                                ParamNode pNode = new ParamNode(strParamName, pgHTMLParams.getString(strParamName));
                                                                sNode.addHtmlParams(pNode);
                                                            }
                                                        }
                                                        if(cpExportHTMLParams != null){
                                                            pgExportHTMLParams = cpExportHTMLParams.getPageValue();
                                                            java.util.Set setParams = pgExportHTMLParams.keySet();
                                                            Iterator itrParams = setParams.iterator();
                                                            while(itrParams.hasNext()){ //repeater loop
                                                                strParamName = (String)itrParams.next();
                                                                ParamNode pNode = new ParamNode(strParamName, pgExportHTMLParams.getString(strParamName));
                                                                sNode.addExportHtmlParams(pNode);
                                                            }
                                                        }
                                                                                                                                                                
                                                        // Field metadata is appended in the same order as
                                                        // the column arrays, so position iIndex in
                                                        // alFieldMetaData describes
                                                        // arColumnProperties[iIndex].
                                                        alFieldMetaData.add(sNode);
                                                        nSummaryCountIndex++;
                                                        iIndex++;
                                                }
                        }
                        else{
                            // Every other function, including Avg, reads pySummaryValue columns
                            // and advances only the value counter.
                            for (int nCounter = 1; nCounter <= nBucketsCount; nCounter++) {                                
                                arColumnProperties[iIndex] = "pySummaryValue(" + nSummaryValueIndex + ")";
                                arColumnFunctions[iIndex] = strColumnFunction;
                                arColumnIndex[iIndex] = iMainIndex;
                                sNode = new MetaDataNode(arColumnProperties[iIndex]);
                                sNode.setHTMLProperty(strHTMLProperty);
                                sNode.setExportHTMLProperty(strExportHTMLProperty);
                                sNode.setNSelectFieldIndex(nSelectFields);
                                sNode.setNTrendFieldIndex(nCounter);

                                if(cpHTMLParams != null){
                                    pgHTMLParams = cpHTMLParams.getPageValue();
                                    java.util.Set setParams = pgHTMLParams.keySet();
                                    Iterator itrParams = setParams.iterator();
                                    while(itrParams.hasNext()){ //repeater loop
                                        strParamName = (String)itrParams.next();
                                        ParamNode pNode = new ParamNode(strParamName, pgHTMLParams.getString(strParamName));
                                        sNode.addHtmlParams(pNode);
                                    }
                                }
                                if(cpExportHTMLParams != null){
                                    pgExportHTMLParams = cpExportHTMLParams.getPageValue();
                                    java.util.Set setParams = pgExportHTMLParams.keySet();
                                    Iterator itrParams = setParams.iterator();
                                    while(itrParams.hasNext()){ //repeater loop
                                        strParamName = (String)itrParams.next();
                                        ParamNode pNode = new ParamNode(strParamName, pgExportHTMLParams.getString(strParamName));
                                        sNode.addExportHtmlParams(pNode);
                                    }
                                }
                                
                                // Keeps alFieldMetaData aligned with the column arrays, as in the
                                // count branch.
                                alFieldMetaData.add(sNode);
                                nSummaryValueIndex++;
                                iIndex++;
                            }                                
                        }
                    
                        // adding thresholds node for this particular select field here...
                        tData = new ThresholdsData();
                        // The common alpha is given as a percentage and scaled to a fraction, e.g.
                        // 40 becomes 0.4; the same value is passed to every threshold.
                        double nBackGrndAlpha = cpHeaderPage.getDouble(".pyThresholdOptions.pyCommonBackGroundAlpha") / 100;
                        for(itr_aggfunc = objAggFunction.iterator(); itr_aggfunc.hasNext();){
                            ClipboardProperty cp_aggfunc = (ClipboardProperty)itr_aggfunc.next();
                            pg_aggfunc = cp_aggfunc.getPageValue();
                            // Matches definitions to the current field by 1-based position; if
                            // several aggregate pages share that index, all their thresholds
                            // collect in the same tData.
                            if(pg_aggfunc.getInteger("pyFieldIndex") == columnsPropsIndex){
                                ClipboardProperty objThresholds = pg_aggfunc.getProperty("pyThresholds");
                                if(objThresholds != null){
                                    for(itr_thresholds = objThresholds.iterator(); itr_thresholds.hasNext();){
                                        cp_thresholds = (ClipboardProperty)itr_thresholds.next();
                                        pg_thresholds = cp_thresholds.getPageValue();
                                        // get the thresholds in this page and add them to
                                        // the thresholds node of this particular column
                                        
                                        double dMaxValue = pg_thresholds.getDouble("pyMaxValue");
                                        double dMinValue = pg_thresholds.getDouble("pyMinValue");
                                        // The string forms are kept next to the numbers only to
                                        // detect an empty bound.
                                        String strMaxValue = pg_thresholds.getString("pyMaxValue");
                                        String strMinValue = pg_thresholds.getString("pyMinValue");
                                        String strCaption = pg_thresholds.getString("pyThresholdCaption");
                                        String strBgrndColor = pg_thresholds.getString(".pyThresholdColors.pyBackGroundColor");
                                        String strBorderColor = pg_thresholds.getString(".pyThresholdColors.pyBorderColor");
                                        // An empty minimum marks this threshold as open at the
                                        // start and an empty maximum as open at the end, through
                                        // the flags set at the returned index minus one.
                                        int myArrIndex =  tData.addThreshold(dMinValue, dMaxValue, strCaption, strBgrndColor, strBorderColor, nBackGrndAlpha);
                                        if(strMinValue.equals(""))
                                          tData.setStartThresholdFlag(myArrIndex-1);
                                        if(strMaxValue.equals(""))
                                          tData.setEndThresholdFlag(myArrIndex - 1);
                                    }
                                }                               
                            }
                        }
                        // adding this particular threshold node to alThresholdsData arraylist...
                        alThresholdsData.add(tData);

                        // All three per-field counters move together here, once per select field
                        // regardless of its bucket count.
                        columnsPropsIndex++;
                        iMainIndex ++;
                        nSelectFields++;
        }

        // A missing or non-numeric count is treated as zero, and then no rows are read and the
        // tree stays empty.
        String strResultsCount = objResultsPage.getString(".pxResultCount");
        int nResultsCount = 0;
        try {
            nResultsCount = Integer.parseInt(strResultsCount);
        } catch (Exception e) {}

        if (nResultsCount > 0) {
            String strValue = "";
            String strCurValue = "";
            ClipboardPage objResultsRowPage;
            ArrayList dataValues;
            String strValue1 = "";
            ClipboardProperty objResultsProp = objResultsPage.getProperty("pxResults");
            Iterator enumResults = objResultsProp.iterator();
            DataNode dNode = null;
            DataNode dParentNode = null;
            AggregateNode aNode = null;
            ClipboardProperty objResultsRowProp;

            // Maps each group-by name to the DataNode most recently created at that level; the
            // next level looks up its parent here.
            LinkedHashMap DataNodes = new LinkedHashMap();

            // loop through each row in content page
            while (enumResults.hasNext()) {
                objResultsRowProp = (ClipboardProperty) enumResults.next();
                objResultsRowPage = objResultsRowProp.getPageValue();

                // read a row from the content page and build an aggregate node
                // for each column value, using the mapping of column position
                // in the content page to the index number of the select field
                strValue = "";
                strCurValue = "";
                strValue1 = "";

                dNode = null;
                dParentNode = null;

                dataValues = new ArrayList();
                // Average count and sum columns are numbered only across Avg columns. Example:
                // columns Sum, Avg, Avg read pyAverageCount(1) and pyAverageCount(2) for the two
                // averages.
                int nAverageCountIndex = 1;
                for (int i = 0; i < arColumnProperties.length; i++) {
                                        strValue = objResultsRowPage.getString(arColumnProperties[i]);
                                        AggregateAverageNode aaNode = null;
                                        // Avg columns become AggregateAverageNode objects that
                                        // also carry the row's average count and sum; strValue is
                                        // reused for those reads after the node has taken the
                                        // summary value.
                                        if (arColumnFunctions[i].equalsIgnoreCase("Avg")) {
                                                aaNode = new AggregateAverageNode(strValue, arColumnFunctions[i]);
                                                strValue  = objResultsRowPage.getString("pyAverageCount(" + nAverageCountIndex + ")");
                                                aaNode.setAverageCount(strValue);
                                                strValue  = objResultsRowPage.getString("pyAverageSum(" + nAverageCountIndex + ")");
                                                aaNode.setAverageSum(strValue);
                                                aaNode.setName(arColumnProperties[i]);
                                                aaNode.setIndex(arColumnIndex[i]);
                                                nAverageCountIndex++;
                                                dataValues.add(aaNode);
                                        }
                                        else{
                                                // Every non-average column becomes a plain
                                                // AggregateNode tagged with its property name and
                                                // 1-based select field index.
                                                aNode = new AggregateNode(strValue, arColumnFunctions[i]);
                                                aNode.setName(arColumnProperties[i]);
                                                aNode.setIndex(arColumnIndex[i]);
                                                dataValues.add(aNode);
                                        }
                }

                // now we build the group by value string for each level
                // by checking and setting its value
                // if the value is different for any of the levels
                // a new data node is created and added to respective parent and
                // also to the tree representation containing all the top level
                // data nodes
                strValue = "";
                strValue1 = "";
                String strCpObsRef = "";
                // Walks levels from top to leaf; for each level the row value is compared with the
                // remembered one to decide whether a new node is needed.
                for (int i = 0; i < arGroupbys.length; i++) {
                    
                                    MetaDataNode mNode1 = (MetaDataNode)alGroupbyMetaData.get(i);
                                    strColumnAliasName = mNode1.getStrColumnAliasName();
                                    String strGroupByObsProp = arGroupbys[i];
                                    
                                    // A non-empty column alias is read directly from the row;
                                    // otherwise the property path is resolved through the class
                                    // prefixes in htClasses.
                                    if(!strColumnAliasName.equals(""))
                                       strGroupByObsProp = strColumnAliasName;
                                    else
                                       strGroupByObsProp = getPropPathInContentPage(arGroupbys[i]);
                                    
                                    strValue = objResultsRowPage.getString(strGroupByObsProp);
                                    // The reference string is taken only when the property exists
                                    // on the row, else it stays empty.
                                    ClipboardProperty cpValue1 = objResultsRowPage.getIfPresent(strGroupByObsProp);
                                    strCpObsRef = "";
                                    if (cpValue1 != null) {
                                        strCpObsRef = cpValue1.getReference();
                                    }
                                    
                                    // Empty values are compared as "(empty)" so that a first empty
                                    // value still differs from the seeded "" and opens a node; the
                                    // DataNode itself keeps the raw empty value.
                                    strValue1 = strValue;
                                    if (strValue1.equals("")) {
                                        strValue1 = "(empty)";
                                    }

                                    strCurValue = (String) groupbyValues.get(arGroupbys[i]);

                                        
                                    // Non-leaf levels open a node only when the value changes,
                                    // which groups consecutive rows; rows must therefore arrive
                                    // sorted by the group-by levels. Example with Region and City:
                                    // rows (East,A), (East,B), (West,A) give East with leaves A
                                    // and B, then a new West node with leaf A.
                                    if (i != (arGroupbys.length - 1)) {
                                            if (!(strValue1.equals(strCurValue))) {
                                                    dNode = new DataNode(arGroupbys[i], strValue);
                                                    dNode.setLevel(i + 1);
                                                    dNode.setStrCpObsRef(strCpObsRef);
                                                    
                                                    if (i > 0) {
                                                            // Relies on the level above having been set earlier
                                                            // in the same row or a previous one, so the parent
                                                            // is always the latest node of level i-1.
                                                            dParentNode = (DataNode) DataNodes.get(arGroupbys[i - 1]);
                                                            dParentNode.addChildren(dNode);
                                                    } else {
                                                            alTopDataNodes.add(dNode);
                                                    }

                                                    // empty the values of the group by strings from the current
                                                    // group by level on
                                                    // setting the value of the current group by level
                                                    // mapping of current group by level to the newly created data node
                                                    for (int k = i; k < arGroupbys.length; k++) {
                                                            // Clears this level and all deeper ones, so a deeper
                                                            // value equal to the previous row's still opens a
                                                            // node under the new parent. Example: (East,X,1)
                                                            // then (West,X,2) must create a second X under West.
                                                            groupbyValues.put(arGroupbys[k], "");
                                                    }
                                                    // Stored after the clearing loop so that the current
                                                    // level keeps its new value.
                                                    groupbyValues.put(arGroupbys[i], strValue1);
                                                    DataNodes.put(arGroupbys[i], dNode);
                                            }
                                    } else {
                                            // The leaf level always creates a node, one per row,
                                            // and only it receives the row's aggregate values;
                                            // with a single group-by level every row becomes a
                                            // top-level node.
                                            dNode = new DataNode(arGroupbys[i], strValue);
                                            dNode.setLevel(i + 1);
                                            dNode.setStrCpObsRef(strCpObsRef);
                                            dNode.setAggregateValues(dataValues);
                                            if (i > 0) {
                                                    dParentNode = (DataNode) DataNodes.get(arGroupbys[i-1]);
                                                    dParentNode.addChildren(dNode);
                                            } else {
                                                    alTopDataNodes.add(dNode);
                                            }

                                            // The leaf value is remembered only for consistency;
                                            // it is never compared because the leaf branch always
                                            // creates a node.
                                            groupbyValues.put(arGroupbys[i], strValue1);
                                            DataNodes.put(arGroupbys[i], dNode);
                                    }
                                        
                }
            }
        }
    }


        /**
         * Rewrites a dotted name whose first segment is a known class into a path through
         * .pxPages. Example: ".Emp.Name" with "Emp" in htClasses gives ".pxPages(Emp).Name". Any
         * other input, including a name with no dot or an unknown prefix, is returned exactly as
         * given, leading dot included.
         */
        public String getPropPathInContentPage(String strProp){

                String strObsPath = strProp;
                String strPrefix = "";
                String strColumnAlias = strProp;

                // The leading dot is stripped only for the prefix test; strObsPath still holds the
                // input as given.
                if (strProp.startsWith(".")) {
                  strProp = strProp.substring(1);
                }

                // check for a dot in the property name
                // if one is present and the string to the left is a known class,
                // the property is read from that class's page
                int iDot = strProp.indexOf(".");
                // Requiring the dot after position 0 ensures the prefix is non-empty.
                if (iDot > 0) {
                  String strPrefTemp = strProp.substring(0, iDot);
                  if ((htClasses != null) && (htClasses.containsKey(strPrefTemp))){
                        strColumnAlias = strProp.substring(iDot+1);
                        strPrefix = strPrefTemp;
                        strObsPath = ".pxPages(" + strPrefix + ")." + strColumnAlias;
                  }
                }

                return strObsPath;
    }
       
    /**
     * Returns the internal list itself, so callers see, and can alter, the live top-level nodes.
     */
    public ArrayList getTopDataNodes() {
        return alTopDataNodes;
    }

    public ArrayList getGroupbyNames() {
        return alGroupbyNames;
    }

    public ArrayList getGroupbyMetaData() {
        return alGroupbyMetaData;
    }

    /**
     * The level is 0-based, matching the order of the group-by definitions.
     */
    public MetaDataNode getGroupbyMetaData(int iLevel){
        MetaDataNode mNode = (MetaDataNode)alGroupbyMetaData.get(iLevel);
        return mNode;
    }

    public ArrayList getFieldMetaData() {
        return alFieldMetaData;
    }

    /**
     * The index is the expanded column position, so one select field with several buckets occupies
     * several consecutive entries.
     */
    public MetaDataNode getFieldMetaData(int iLevel) {
        MetaDataNode mNode = (MetaDataNode)alFieldMetaData.get(iLevel);
        return mNode;
    }

    /**
     * Level 0 returns the top-level list itself; deeper levels are found by searching the tree for
     * that level's group-by name. Levels above the last one throw here, while a negative level
     * fails inside ArrayList.get.
     */
    public ArrayList getDataNodes(int iLevel) {
        if(iLevel > (alGroupbyNames.size() - 1))
            throw new RuntimeException("Level " + iLevel + " is not Valid.");

        ArrayList alList = new ArrayList();

        if(iLevel == 0)
            alList = getTopDataNodes();
        else{
            String strName = (String)alGroupbyNames.get(iLevel);
            alList = getDataNodes(strName);
        }

        return alList;
    }

    /**
     * Collects every node whose name matches case-insensitively, in pre-order, one top-level
     * subtree after another; names are the group-by property names, so this returns all nodes of
     * that level.
     */
    public ArrayList getDataNodes(String strName){
        ArrayList alList = new ArrayList();

        ArrayList alTopNodes = getTopDataNodes();
        ArrayList alList1;
        DataNode dNode;

        for(int i = 0; i < alTopNodes.size(); i++){
            alList1 = new ArrayList();
            dNode = (DataNode)alTopNodes.get(i);

            getChildNodes(strName, dNode, alList1);

            for(int j = 0; j < alList1.size(); j++){
                alList.add(alList1.get(j));
            }
        }

        return alList;
    }

    /**
     * Adds the node itself before recursing into its children, and returns the same list it was
     * given after filling it.
     */
    private ArrayList getChildNodes(String strName, DataNode dNode, ArrayList alList){
        if(strName.equalsIgnoreCase(dNode.getName())){
            alList.add(dNode);
        }

        DataNode dNode1;
        ArrayList alChildren = dNode.getChildren();

        for(int i = 0; i < alChildren.size(); i++){
            dNode1 = (DataNode)alChildren.get(i);
            alList = getChildNodes(strName, dNode1, alList);
        }

        return alList;
    }

    /**
     * Builds a new level-0 node on each call whose children are the existing top-level nodes
     * themselves; no aggregate values are set on it here.
     */
    public DataNode getGrandTotalNode() {
        DataNode dGrandNode = new DataNode("grand","Grand Total");
        dGrandNode.setLevel(0);

        ArrayList al = getTopDataNodes();
        DataNode dNode;
        for(int i = 0; i < al.size(); i++){
            dNode = (DataNode)al.get(i);
            dGrandNode.addChildren(dNode);
        }
        
        return dGrandNode;
    }

    //get a threshold data node by index
    public ThresholdsData getThresholdsNode(int nIndex){
          // The index is the 0-based select field position, one entry per field, not per bucket
          // column.
          return (ThresholdsData)alThresholdsData.get(nIndex);        
    }

    // get threshold data array size
    public int getThresholdsDataSize(){
          // Equals the number of select fields read by buildSummaryView.
          return alThresholdsData.size();
    }
}
