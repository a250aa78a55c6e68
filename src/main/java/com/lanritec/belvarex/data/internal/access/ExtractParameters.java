/*
 * Turns an extract rule's clipboard page into the settings of one data extraction: target class,
 * output and manifest files, directories, date and key ranges, filter conditions and a decrypted
 * password. The clipboard constructor walks the rule's property tree recursively, keeping a stack
 * of NodeData ancestors in pathList that is pushed before each descent and popped after it. For
 * XML output the walk yields one flat list of dotted property paths in mProperties. For other
 * formats it groups properties into IOData entries in mIOFile, one per output file, keyed by the
 * dotted path of the nearest non-page node. Key columns, index or key columns for enclosing lists
 * and groups, and extraction identifier and time columns are added beside the tree's own
 * properties, plus a tenant-name column when the multi-tenant flag is passed; most remaining
 * methods are accessors, several of which substitute a default for a blank value.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtractParameters
{
  /**
   * Registered with ModuleVersion when the class loads; the returned value is not read anywhere
   * else in this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ExtractParameters.java 202482 2016-07-08 09:26:30Z jdoe $");

  String mClassName = null;
  String mPurpose = null;
  String mOutputFileName = null;
  String mInsName = null;
  /**
   * Set to true by addKeyProperties when the class's table is external; from then on
   * addPropertyToList drops an earlier level-0 entry with the same name before appending.
   */
  boolean isExternal = false;
  String mCheckTotal = null;
  /**
   * Format codes come from getOutputType: 1 for anything other than csv or schema, 2 for csv, 3
   * for schema; getFileExtension maps 1 to "xml" and 2 to "csv".
   */
  int mManifestFormat = 1;
  String mManifestDbName = null;
  String mManifestDirectory = null;
  String mManifestFileName = null;
  String mCSVManifestSummaryFileName = null;
  String mCSVManifestFileName = null;
  boolean mIncludeManifest = false;
  String rootTableName = null;
  String mOutputDirectory = null;
  String mSchemaDirectory = null;
  String mSchemaFileExtension = null;
  String mCloudOutputSubDirectory = null;
  String mOutputFileExtension = null;
  String mSchemaFileName = null;
  String mDatabaseName = null;
  /**
   * The four range timestamps stay null when the rule uses last-update mode or when the page holds
   * the epoch value, which initCreateAndUpdateStartAndEndDate treats as no bound.
   */
  Timestamp mCreateStartDate = null;
  Timestamp mCreateEndDate = null;
  Timestamp mUpdateStartDate = null;
  Timestamp mRuleCreateDate = null;
  Timestamp mUpdateEndDate = null;
  String mStartKey = null;
  String mEndKey = null;
  boolean mUseLastUpdate = false;
  boolean mSkipAutoaddedFilters = false;
  boolean mSkipStandardSorting = false;
  /**
   * PropertyData entries built by the XML walk; getExtractPropertyNames reads their names.
   */
  List mProperties = null;
  Map mIOFile = null;
  /**
   * Defaults to true and is changed only through setIsBatched.
   */
  boolean mIsBatched = true;
  boolean mGetAllProperties = true;
  int mOutputType = 1;
  String mPassword = null;
  EngineDatabase mDbImpl = null;
  String mSystemName = null;
  String mLogicCondtion = null;
  /**
   * Becomes true when any filter condition's first value equals lastExtractionTime;
   * setLastExtractionTime can also set or clear it.
   */
  boolean mIsLastExtractionFilter = false;
  /**
   * FilterData objects keyed by condition label; filled by setTheOtherFilterCondtions.
   */
  Map mFilterConditionsMap = null;
  /**
   * Read from the root tree node's output name and stays null when the rule page has no tree.
   */
  String mCSVOutputFileName = null;
  private static final LogHelper oLog = new LogHelper(ExtractParameters.class);

  boolean mUseFiltersWhenLastUpdateIsSelected = false;
  String mBixVersion = null;
  private String mRuleName;
  private String mRuleSetName;
  private String mRuleSetVersion;
  private Date mExtractRunTime;
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
  private List mClassList = new ArrayList();
  /**
   * A filter value equal to this exact text marks the rule as having a last-extraction filter.
   */
  public static final String lastExtractionTime= "Last Extraction Time";
  private ClipboardPage contentPage = null;
  private RulesetContext rulesetContext = null;
  /**
   * Name of the user data page looked up on parent pages by addBaseNode and
   * getOutputNameFromParent.
   */
  private final static String USER_DATA = "pyUserData";
  private boolean useLastExtractTimeForBatchExtract;
  private String lastExtractFilterProperty;
  
  /**
   * Sets only the database on top of the defaults of the no-argument constructor, which has to run
   * first so its assignments don't overwrite mDbImpl.
   */
  @VisibleForTesting
  ExtractParameters(EngineDatabase aDbImpl) {
    this();
    mDbImpl = aDbImpl;
  }
  
  @VisibleForTesting
  ExtractParameters() {
    mDbImpl = null;
    Date curentDate = new Date();
    mClassName = "";
    mPurpose = "";
    mInsName = "";
    mRuleCreateDate = new Timestamp(curentDate.getTime());
    mProperties = new ArrayList();
    mIOFile = new LinkedHashMap();
    mOutputFileName = "";
    mSchemaFileName = "";
    mIncludeManifest = false;
    mDatabaseName = "";
    mUseLastUpdate = false;
    mSkipAutoaddedFilters = true;
    mSkipStandardSorting = true;
    mUseFiltersWhenLastUpdateIsSelected = false;
    mBixVersion = "";
    mCheckTotal = "";
    mManifestDbName = "";
    mManifestFileName = "";
    mCSVManifestSummaryFileName = "";
    mCSVManifestFileName = "";
    mManifestFormat = getOutputType("");
    mOutputType = getOutputType("");
    mGetAllProperties = false;
    mPassword = "";
    mStartKey = "";
    mEndKey = "";
    mRuleName = "";
    mRuleSetName = "";
    mRuleSetVersion = "";
    mExtractRunTime = curentDate;
    mFilterConditionsMap = new HashMap();
    
   }
  /**
   * Reads every setting from the rule page, then builds the property or file lists from .pyTree;
   * isMT adds tenant-name columns, and a non-blank outputDirectory overrides the page's
   * directories.
   */
  ExtractParameters(com.lanritec.belvarex.pub.clipboard.ClipboardPage aPage, EngineDatabase aDbImpl, boolean isMT, String outputDirectory)
  {
    mDbImpl = aDbImpl;
    mClassName = aPage.getString("pyClassName");
    mPurpose = aPage.getString("pyPurpose");
    mInsName = aPage.getString("pxInsName");
    mRuleCreateDate = new Timestamp(aPage.getDate("pxCreateDateTime").getTime());
    mProperties = new ArrayList();
    mIOFile = new LinkedHashMap();
    mOutputFileName = aPage.getString("pyOutputFileName");
    mSchemaFileName = aPage.getString("pySchemaFileName");
    mIncludeManifest = StringUtils.interpretBoolean(aPage.getString("pyIncludeManifest"));
    // A non-blank outputDirectory replaces the output, schema and manifest directories alike.
    setOutputDirectories(aPage, outputDirectory);
    mDatabaseName = aPage.getString("pyDatabaseName");
    mUseLastUpdate = aPage.getBoolean("pyUseLastUpdated");
    mSkipAutoaddedFilters = aPage.getBoolean("pySkipStandardFilters");
    mSkipStandardSorting = aPage.getBoolean("pySkipStandardSorting");
    mUseFiltersWhenLastUpdateIsSelected = aPage.getBoolean("pyUseFiltersWhenLastUpdateIsSelected");
    mBixVersion = aPage.getString("pxVersionCreated");
    mCheckTotal = aPage.getString("pyCheckTotal");
    mManifestDbName = aPage.getString("pyManifestDatabaseName");
    mManifestFileName = aPage.getString("pyManifestOutputFileName");

    mCSVManifestSummaryFileName = aPage.getString("pyCSVManifestSummaryFileName");
    mCSVManifestFileName = aPage.getString("pyCSVManifestFileName");
    mManifestFormat = getOutputType(aPage.getString("pyManifestFileFormat"));
    mOutputType = getOutputType(aPage.getString("pyOutputFormat"));
    mGetAllProperties = aPage.getBoolean("pyGetAllProperties");
    mPassword = aPage.getString("pyPassword");
    IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
    // Only a non-blank stored password is decrypted; a blank one is kept as read.
    if (!StringUtils.isBlank(mPassword)) {
      mPassword = crypto.decrypt(mPassword);
    }
    // Must run after mUseLastUpdate is read, because that flag makes it clear all four range
    // dates.
    initCreateAndUpdateStartAndEndDate(aPage);
    mStartKey = aPage.getString("pyStartKey");
    mEndKey = aPage.getString("pyEndKey");
    mRuleName = aPage.getString("pyRuleName");
    mRuleSetName = aPage.getString("pyRuleSet");
    mRuleSetVersion = aPage.getString("pyRuleSetVersion");
    mExtractRunTime = new Date();

    ClipboardPage tree = aPage.getPage(".pyTree");
    List pathList = new ArrayList();
    // Filter conditions come from .pyContentSource and are read whether or not the page has a
    // tree.
    setTheOtherFilterCondtions(aPage);
    if (tree != null) {
      // Clipboard lists are 1-based, so entry 1 of .pyTreeNodes is the root node; its output name
      // becomes the CSV output name.
      ClipboardPage parentPage = tree.getProperty(".pyTreeNodes").getPageValue(1);
      ClipboardPage userData = parentPage.getPage(".pyUserData");
      mCSVOutputFileName = userData.getString(".pyOutputName");
    }  

    // XML output: when specific properties are selected, the tree is flattened into mProperties as
    // dotted paths, with an empty pathList so every path starts with ".".
    if (mOutputType == 1) {
      if (!mGetAllProperties) {
        boolean updateDateUpdated = updatePropsAndNodesForXML(tree.getProperty(".pyTreeNodes").getPageValue(1).getProperty(".pyTreeNodes"), pathList, isMT);

        // Key columns are appended after the tree's own properties.
        addKeyProperties(mProperties);
        // In last-update mode pxUpdateDateTime is needed for the date filter, so it is added when
        // the walk did not add it and the class maps it to a column.
        if ((mUseLastUpdate) && (!updateDateUpdated)) {
          if (columnExist("pxUpdateDateTime")) {
            PropertyData prop = new PropertyData();
            prop.mName = ".pxUpdateDateTime";
            mProperties.add(prop);
          }
        }
      }
    } 
    else {
      // A synthetic "@base" node heads the path so that root-level scalars resolve to the "@base"
      // file in addNodeToFileList; it is popped again after the walk.
      if (tree != null) {
        NodeData topNode = new NodeData();
        topNode.mName = "@base";
        topNode.mType = "Unknown";
        topNode.mPathName = "";
        pathList.add(topNode);
        updatePropsAndNodes(tree.getProperty(".pyTreeNodes").getPageValue(1).getProperty(".pyTreeNodes"), 
          pathList, 
          tree.getProperty(".pyTreeNodes").getPageValue(1), isMT);

        pathList.remove(pathList.size() - 1);
      } else {
        // Only logged: mIOFile stays empty and construction continues.
        oLog.error(mClassName + "!" + mPurpose + " does not have the appropriate properties defined");
      }
    }
    // The report content page is optional and stays null when the rule has none.
    ClipboardProperty bixReportPage = aPage.getIfPresent(".pxBIXReportPage.pyContent");
    if (bixReportPage != null) {
      contentPage = bixReportPage.getPageValue(); 
    }
  }
  
  /**
   * Returns false only when the database maps the property to a blank column name for mClassName;
   * a DatabaseException is logged and the method returns true. It needs mDbImpl and mClassName to
   * be set first.
   */
  private boolean columnExist(String propertyName){
   boolean columnExist =true;
   try{
   if (StringUtils.isBlank(mDbImpl.getColumnForProperty(mClassName, propertyName))){
            columnExist = false;
          }
      }catch(DatabaseException e){
        oLog.error("Retreiving Column Name for Property: "+ propertyName, e);
      }
   return columnExist;
  }

  /**
   * With an override, all three directories share it and the cloud subdirectory stays null;
   * otherwise each of the four is read from the page.
   */
  private void setOutputDirectories(ClipboardPage aPage, String outputDirectory) {
    if (!StringUtils.isBlank(outputDirectory)) {
      mOutputDirectory = outputDirectory;
      mSchemaDirectory = outputDirectory;
      mManifestDirectory = outputDirectory;
    } else {
      mOutputDirectory = aPage.getString("pyOutputDirectory");
      mSchemaDirectory = aPage.getString("pySchemaDirectory");
      mManifestDirectory = aPage.getString("pyManifestOutputDirectory");
      mCloudOutputSubDirectory = aPage.getString("pyCloudOutputSubdirectory") ;
   }
  } 

  /**
   * Matching ignores case: "CSV" gives 2, "Schema" gives 3, and "xml", "" or any other text gives
   * 1. fileFormat must be non-null.
   */
  private int getOutputType(String fileFormat) {
    int format = 1;
    if (fileFormat.compareToIgnoreCase("csv") == 0)
      format = 2;
    else if (fileFormat.compareToIgnoreCase("schema") == 0) {
      format = 3;
    }
    return format;
  }

  /**
   * In last-update mode the four dates are cleared so that only the update timestamp drives the
   * selection. Otherwise a page date equal to new Date(0L) means "not set" and becomes null, and
   * any other date becomes a Timestamp.
   */
  private void initCreateAndUpdateStartAndEndDate(ClipboardPage aPage) {
    if (mUseLastUpdate) {
      mCreateStartDate = null;
      mCreateEndDate = null;
      mUpdateStartDate = null;
      mUpdateEndDate = null;
      return;
    }

    Date refDate = new Date(0L);

    mCreateStartDate = getDateValue(refDate, aPage.getDate("pyCreateStartDate"));
    mCreateEndDate = getDateValue(refDate, aPage.getDate("pyCreateEndDate"));
    mUpdateStartDate = getDateValue(refDate, aPage.getDate("pyUpdateStartDate"));
    mUpdateEndDate = getDateValue(refDate, aPage.getDate("pyUpdateEndDate"));
  }

  /**
   * Example: a date of 0 ms compares equal to refDate and yields null; a date of 1000 ms yields a
   * Timestamp of 1000 ms.
   */
  private Timestamp getDateValue(Date refDate, Date dateVar)
  {
    return dateVar.compareTo(refDate) == 0 ? null : new Timestamp(dateVar.getTime());
  }


  /**
   * Reads the criteria logic and each entry of .pyParameters (1-based) into a FilterData holding
   * operation, field name and first condition value. Entries that FilterData reports as invalid
   * are dropped, and labels act as map keys, so a repeated label keeps the later condition.
   * Example: 3 parameters with one invalid give a map of 2 and a logged size difference of -1.
   */
  private void setTheOtherFilterCondtions(ClipboardPage aPage) {

    mLogicCondtion = "";
    mFilterConditionsMap = new HashMap();
    ClipboardPage filterPage = aPage.getPage(".pyContentSource");
    mLogicCondtion = filterPage.getString(".pyCriteriaLogic");
    int size = filterPage.getProperty(".pyParameters").size();
    if(oLog.isDebugEnabled()) {
      oLog.debug("Filter Logic::"+mLogicCondtion+" :: pyParameters Size::"+size);
      oLog.debug("Filter Page XML::"+filterPage.getXML());
    }
    String filterValue = null;
    FilterData filterData = null;
    ClipboardPage eachFilterPage = null;
    for(int i = 1; i <= size; i++) {
      eachFilterPage  = filterPage.getProperty(".pyParameters").getPageValue(i);
      filterData = new FilterData();
      filterValue = eachFilterPage.getString(".pyConditionValue1");
      filterData.setFilterOperation(eachFilterPage.getString(".pyConditionOperation"));
      filterData.setFilterName(eachFilterPage.getString(".pyConditionFieldName"));
      filterData.setFilterValue(filterValue);
      // The flag is only ever raised here, never lowered, so one matching condition is enough.
      if(lastExtractionTime.equals(filterValue)) {
        mIsLastExtractionFilter = true;
      }
      if(oLog.isDebugEnabled()) {
        oLog.debug(filterData);
      }
      if(filterData != null && !filterData.isInvalidFilter()){
        mFilterConditionsMap.put(eachFilterPage.getString(".pyConditionLabel"), filterData);
      }
    }
    
    if(oLog.isDebugEnabled()) {
      oLog.debug("Diff in size between mFilterConditionsMap and pyParameters::"+(mFilterConditionsMap.size()-size));
    }

  }


  public Map getFilterConditionsMap() {
    return mFilterConditionsMap;
  }

  public String getFilterLogic() {
    return mLogicCondtion;
  }
  
  public boolean hasLastExtractionFilter() {
    return mIsLastExtractionFilter;
  }
  
  /**
   * Sets the same flag that hasLastExtractionFilter returns.
   */
  public void setLastExtractionTime(boolean hasLastExtractionTime) {
    this.mIsLastExtractionFilter = hasLastExtractionTime;
  }
  
  public void setFilterLogic(String logic) {
    mLogicCondtion = logic;
  }

  /**
   * Recursive XML walk: children with an empty type are skipped, leaves (scalars and value groups
   * or lists) become property paths, and any other node is pushed onto pathList, its children are
   * walked, and it is popped. hasUpdateDate is passed into and back out of each leaf call, so once
   * set it stays true for the rest of this loop.
   */
  private boolean updatePropsAndNodesForXML(ClipboardProperty aTree, List pathList, boolean isMT)
  {
    NodeData node = null;
    ClipboardPage propPage = null;
    ClipboardPage userData = null;
    boolean hasUpdateDate = false;
    int treePropSize = aTree.size();
    for (int i = 1; i <= treePropSize; i++) {
      propPage = aTree.getPageValue(i);
      userData = propPage.getPage("pyUserData");

      if (userData.getString(".pyType").compareTo("") != 0) {
        if (isLeafProperty(userData.getString(".pyType")))
          hasUpdateDate = updatePropsAndNodesForLeafProperty(pathList,propPage.getString(".pyName"),userData.getString(".pyType"), isMT, hasUpdateDate);
        else {
          node = new NodeData();
          node.mName = propPage.getString("pyName");
          node.mType = userData.getString("pyType");
          node.mPathName = propPage.getString("pyName");
          node.mOutputName = userData.getString("pyOutputName");
          pathList.add(node);
          updatePropsAndNodesForXML(aTree.getPageValue(i).getProperty("pyTreeNodes"), pathList, isMT);
          pathList.remove(pathList.size() - 1);
        }
      }
    }

    if (oLog.isDebugEnabled() == true) {
     oLog.debug("Successfully Updated props and nodes for xml");
    }
    return hasUpdateDate;
  }

  /**
   * Builds the leaf's dotted path from its ancestors, adding "()" after each list or group
   * ancestor and after a value-group or value-list leaf. Example: ancestors Orders (page list) and
   * Items (page list) with scalar Price give ".Orders().Items().Price"; a root value list Tags
   * gives ".Tags()".
   */
  private boolean updatePropsAndNodesForLeafProperty(List pathList, String pyName, String pyType, boolean isMT, boolean hasUpdateDate)
  {
    String path = "";

    Iterator pathListIter = pathList.iterator();
    while (pathListIter.hasNext()) {
      NodeData entry = (NodeData)pathListIter.next();

      if ((DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(entry.mType)) || (DatabaseUtilsCommonImpl.getInstance().isPageGrouporListType(entry.mType)))
      {
        path = StringUtils.concat(0, path, ".", entry.mName, "()");
      }
      else {
        path = StringUtils.concat(0, path, ".", entry.mName);
      }
    }

    PropertyData prop = new PropertyData();
    if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(pyType))
    {
      prop.mName = StringUtils.concat(0, path, ".", pyName, "()");
    }
    else {
      prop.mName = StringUtils.concat(0, path, ".", pyName);
      // Matches case-insensitively and only on the exact top-level path ".pxUpdateDateTime", and
      // only in last-update mode.
      if ((mUseLastUpdate) && 
        (prop.mName.compareToIgnoreCase(".pxUpdateDateTime") == 0)) {
        hasUpdateDate = true;
      }

    }
    addPropertyToList(mProperties, prop);
    
    if(isMT) {
        // Uses the current size so the check also covers the property just added.
        int nodesAdded = mProperties.size();
        addTenantInformationForXML(nodesAdded, mProperties, path);
    }

    return hasUpdateDate;
  }
  
  /**
   * Adds aPath + ".pzTenantName" once per path by scanning the first i entries. Example: the leaf
   * above adds ".Orders().Items().pzTenantName" only if that name is not yet in the list; a
   * root-level leaf gives ".pzTenantName".
   */
  private void addTenantInformationForXML(int i,List aProperties,String aPath)
  {
    boolean nodeHasTenantName = false;

    for(int j = 0 ; j < i; j ++){
      if (((PropertyData)aProperties.get(j)).mName.equals(aPath + ".pzTenantName")) {
        nodeHasTenantName = true;
        break;
      }
    }
    if (!nodeHasTenantName) {
      PropertyData prop = new PropertyData();
      prop.mName = (aPath + ".pzTenantName");
      prop.mIsTenantName = true;
      addPropertyToList(aProperties,prop);
    }
  }

  /**
   * Non-XML walk. A scalar goes into its parent's file at level pathList.size(). A value group or
   * list gets its own file at one level deeper, built from a copy of the path, so pathList is not
   * changed. Any other type is pushed, walked with itself as the new parent, then popped.
   */
  private void updatePropsAndNodes(ClipboardProperty aTree, List pathList, ClipboardPage aParent, boolean isMT)
  {
    NodeData node = null;
    ClipboardPage propPage = null;
    ClipboardPage userData = null;
    int treePropSize = aTree.size();
    for (int i = 1; i <= treePropSize; i++) {
      propPage = aTree.getPageValue(i);
      userData = propPage.getPage("pyUserData");

      if (userData.getString("pyType").compareTo("") == 0) {
        oLog.error("Bad property defintion: Type not specified");
      }
      else
      {
        if (DatabaseUtilsCommonImpl.getInstance().isScalarType(userData.getString("pyType"))) {
          if (aParent != null)
          {
            IOData curFile = addNodeToFileList(aParent, pathList);
            PropertyData prop = getProperty(propPage.getString(".pyName"), 
                     userData.getString(".pyMapName"), 
                     userData.getString(".pyType"), 
                     userData.getString(".pyPrecision"), 
                     pathList.size(), 
                     false, false);
            String path = "";
            // When the parent is a single page, the node name collects the run of Page ancestors
            // from the end of pathList. Example: [@base (Unknown), Customer (Page), Address
            // (Page)] gives "Customer.Address." with its trailing dot, stopping at @base.
            if ("Page".compareTo(aParent.getString(".pyUserData.pyType")) == 0) {
              int j = 0;
              int pathsize = pathList.size();
              for (j = pathsize; j > 0; j--) {
                NodeData parentNode = (NodeData)pathList.get(j - 1);
                if ("Page".compareTo(parentNode.mType) != 0) {
                  break;
                }
                path = parentNode.mName + "." + path;
              }
              prop.mNodeName = path;
              prop.mIsPageProp = true;
            }
            else {
              prop.mIsPageProp = false;
            }

            addPropertiesToCurrentFileList(curFile, prop, false, isMT);
          } else {
            oLog.error("null parent page discovered, check property parameters");
          }
        }
        else if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(userData.getString("pyType")))
        {
          node = new NodeData();
          node.mName = propPage.getString("pyName");
          node.mType = userData.getString("pyType");
          node.mPathName = propPage.getString("pyName");
          node.mOutputName = userData.getString("pyOutputName");
          node.mKeyName = userData.getString("pyKeyName");

          List path = new ArrayList(pathList.size() + 1);
          Iterator pathListIter = pathList.iterator();
          while (pathListIter.hasNext()) {
            path.add(pathListIter.next());
          }

          path.add(node);
          IOData curFile = addNodeToFileList(propPage, path);
          PropertyData prop = getProperty(propPage.getString(".pyName"), 
                   userData.getString(".pyMapName"), 
                   userData.getString(".pyType"), 
                   userData.getString(".pyPrecision"), 
                   pathList.size() + 1, 
                   false, 
                   false);
          prop.mNodeName = propPage.getString(".pyName");
          addPropertiesToCurrentFileList(curFile, prop, true, isMT);
        } else {
          node = new NodeData();
          node.mName = propPage.getString("pyName");
          node.mType = userData.getString("pyType");
          node.mPathName = propPage.getString("pyName");
          node.mOutputName = userData.getString("pyOutputName");
          node.mKeyName = userData.getString("pyKeyName");
          pathList.add(node);
          updatePropsAndNodes(aTree.getPageValue(i).getProperty("pyTreeNodes"), 
            pathList, 
            aTree.getPageValue(i), 
            isMT);

          pathList.remove(pathList.size() - 1);
        }
      }
    }
  }

  /**
   * In multi-tenant mode the tenant column goes in before the property, so it precedes the first
   * property added to that file this way.
   */
  private void addPropertiesToCurrentFileList(IOData curFile, PropertyData prop, boolean isNodeNameRequired, boolean isMT)
  {
    if(isMT) {
       addTenantInformationToPropertyList(curFile,isNodeNameRequired,prop.mNodeLevel);
    }
    addPropertyToList(curFile.mProperties, prop);
  }
  
  /**
   * mIsTenantNameAdded limits this to one tenant-name column per IOData; the column takes the node
   * level of the property that triggered it.
   */
  private void addTenantInformationToPropertyList(IOData aCurFile,boolean isNodeNameRequired,int nodeLevel){
   if(!aCurFile.mIsTenantNameAdded) {
    PropertyData prop = getProperty("pzTenantName", "pzTenantName", "Text", "64", nodeLevel, false, false);
    prop.mIsTenantName = true;
    if(isNodeNameRequired){
      prop.mNodeName = prop.mName;
    }
    addPropertyToList(aCurFile.mProperties, prop);
    aCurFile.mIsTenantNameAdded = true;
   }
  }

  private IOData addNodeToFileList(ClipboardPage node, List aPath)
  {
    int i = 0;
    String fullPath = "";

    int lastNonPageIndex = 0;
    for (i = 0; i < aPath.size(); i++) {
      if (((NodeData)aPath.get(i)).mName.compareTo("@base") != 0) {
        fullPath = StringUtils.concat(0, fullPath, ".");
      }
      fullPath = StringUtils.concat(0, fullPath, ((NodeData)aPath.get(i)).mName);

      lastNonPageIndex = i;
      if (i == aPath.size() - 1) {
        int j = i;
        while ((j > 0) && (DatabaseUtilsCommonImpl.getInstance().isPageType(((NodeData)aPath.get(j)).mType))) {
          int index = fullPath.lastIndexOf(".");
          fullPath = fullPath.substring(0, index);
          j--;
          lastNonPageIndex--;
        }
      }
    }

    IOData curFile = null;
    if (!mIOFile.containsKey(fullPath))
    {
      curFile = new IOData();
      curFile.mNodes = getNodeList(aPath, lastNonPageIndex);
      List props = null;
      // The setting is a comma-separated list compared upper-cased and trimmed. Example:
      // "pxExtractDateTime, other" sets only ignorepxExtractDateTime. These columns are left out
      // only when the output type is 2; other formats always get them.
      String removeAdditionalColumnsInCSV = PREngineProvider.getExec().getSettings().getSetting("bix/removeAdditionalColumnsInCSV");
      List<String> removeColumnsList = null;
      boolean ignorepxExtractIdentifier = false;
      boolean ignorepxExtractDateTime = false;
      if(StringUtils.isBlank(removeAdditionalColumnsInCSV)) {
         removeColumnsList = new ArrayList<String>();
      } else {
         removeColumnsList = Arrays.asList(removeAdditionalColumnsInCSV.toUpperCase().split(","));
      }
      for(String col : removeColumnsList){
        if(col.trim().equals("pxExtractIdentifier".toUpperCase())){
           ignorepxExtractIdentifier = true;
       }else if(col.trim().equals("pxExtractDateTime".toUpperCase())){
           ignorepxExtractDateTime = true;
       }
      }
      
      // Only the base file takes the page's output name and no index or key columns; every other
      // file gets its node's index or key columns, then key properties, then the two extraction
      // columns.
      if(fullPath.compareTo("@base") == 0) {
        addBaseNode(node, curFile, ignorepxExtractIdentifier, ignorepxExtractDateTime);
      } else {
        ClipboardPage nodeUserData = node.getPage("pyUserData");
        updateFileData(node, aPath, lastNonPageIndex, curFile, nodeUserData);
        props = getProperties(node, aPath, nodeUserData);
        addKeyProperties(props);
        if(ignorepxExtractIdentifier==false || mOutputType!=2) addRunIdentifier(props);
        if(ignorepxExtractDateTime==false || mOutputType!=2) addExtractDateTime(props);
        curFile.mProperties = props;
      }
      // Counters start at zero on creation; reused IOData entries keep their counts.
      curFile.mCommitCount = 0;
      curFile.mBatchCount = 0;
      mIOFile.put(fullPath, curFile);
    }
    else
    {
      curFile = (IOData)mIOFile.get(fullPath);
    }
    return curFile;
  }

  /**
   * Copies the path up to and including lastNonPageIndex, so trailing single pages stripped in
   * addNodeToFileList are left out.
   */
  private List getNodeList(List aPath, int lastNonPageIndex) {
    int i = 0;
    List nodeList = new ArrayList();
    for (i = 0; i <= lastNonPageIndex; i++) {
      nodeList.add(aPath.get(i));
    }
    return nodeList;
  }

  /**
   * Output name order: the node's own non-empty pyOutputName, else the rule's output file name,
   * then possibly a parent's name via getOutputNameFromParent. The result also becomes the root
   * table name.
   */
  void addBaseNode(ClipboardPage node, IOData curFile, boolean ignorepxExtractIdentifier, boolean ignorepxExtractDateTime) {
    ClipboardPage nodeUserData = node.getPage("pyUserData");
    String outputName = (nodeUserData != null && nodeUserData.getString("pyOutputName") != null && !"".equals(nodeUserData.getString("pyOutputName"))) ? nodeUserData.getString("pyOutputName"):mOutputFileName;

    if( (null !=node.getParentPage() && null != node.getParentPage().getPage(USER_DATA))) {
      outputName = getOutputNameFromParent(node, nodeUserData, outputName);
    }
    curFile.mName = "@base";
    curFile.mFile = outputName;
    curFile.mProperties = new ArrayList();
    curFile.mTable = outputName;
    setRootTableName(outputName);

    addKeyProperties(curFile.mProperties);
    // When true, this setting keeps the run identifier on the base file even in CSV output with
    // the identifier listed for removal; it has no effect on the extract time column.
    boolean useAdditionalColumnsInCSVForParent =  getExec().getSettings().getAsBoolean("bix/useAdditionalColumnsInCSVForParent", false);
    if(ignorepxExtractIdentifier==false || useAdditionalColumnsInCSVForParent==true || mOutputType!=2) addRunIdentifier(curFile.mProperties);
    if(ignorepxExtractDateTime==false || mOutputType!=2) addExtractDateTime(curFile.mProperties);
  }

  /**
   * Applies only to a Page-type node in schema output (type 3) whose name is empty or equals the
   * rule's output file name; it then takes the parent's output name. The recursive call passes an
   * empty name, so the climb continues only through Page-type ancestors. Example: empty parent
   * name and a named grandparent "Orders" give "Orders".
   */
  String getOutputNameFromParent(ClipboardPage node, ClipboardPage nodeUserData, String outputName) {
    if((nodeUserData != null && "Page".equals(nodeUserData.getString("pyType"))) && (mOutputType ==3 && (outputName.isEmpty() || mOutputFileName.equals(outputName)))){
      outputName= node.getParentPage().getPage(USER_DATA).getString("pyOutputName");
      // walk further up while the parent has no output name
      if(outputName.isEmpty() && null !=node.getParentPage() && null != node.getParentPage().getPage(USER_DATA) ){
        outputName = getOutputNameFromParent(node.getParentPage(), node.getParentPage().getPage(USER_DATA), outputName);
      }
    }
    return outputName;
  }

  /**
   * Update the fileData for non-base node
   * @param node
   * @param aPath
   * @param lastNonPageIndex
   * @param curFile
   * @param nodeUserData
   */
  private void updateFileData(ClipboardPage node, List aPath, int lastNonPageIndex, IOData curFile, ClipboardPage nodeUserData) {
    // Equal means no trailing page was stripped, so the file is named from the node page itself;
    // otherwise it takes the name and output name of the nearest non-page ancestor kept in the
    // path.
    if (lastNonPageIndex + 1 == aPath.size()) {
      curFile.mName = node.getString("pyName");
      curFile.mFile = nodeUserData.getString("pyOutputName");
      curFile.mTable = nodeUserData.getString("pyOutputName");
    } else {
      curFile.mName = ((NodeData)aPath.get(lastNonPageIndex)).mName;
      curFile.mFile = ((NodeData)aPath.get(lastNonPageIndex)).mOutputName;
      curFile.mTable = ((NodeData)aPath.get(lastNonPageIndex)).mOutputName;
    }
  }

  private List getProperties(ClipboardPage node, List aPath, ClipboardPage nodeUserData) {
    NodeData curNode = null;
    List props = new ArrayList();
    int listLevel = aPath.size();
    do {//iterate through a list and get all the loop counter info
      curNode = (NodeData)aPath.get(listLevel - 1);
      if(DatabaseUtilsCommonImpl.getInstance().isPageListType(curNode.mType) ||
         DatabaseUtilsCommonImpl.getInstance().isValueListType(curNode.mType)) {
        PropertyData property = setNodesProperty(node, aPath, nodeUserData, listLevel, "_index", "", "Integer", props);
        props.add(property);
      } else if (DatabaseUtilsCommonImpl.getInstance().isPageGroupType(curNode.mType) ||
                 DatabaseUtilsCommonImpl.getInstance().isValueGroupType(curNode.mType)) {
        PropertyData property = setNodesProperty(node, aPath, nodeUserData, listLevel, "_key", nodeUserData.getString("pyPrecision"), "Text", props);
        props.add(property);
      }
    } while (--listLevel > 1);

    return props;
  }

  /**
   * The innermost level uses the node page's name plus suffix, with its pyKeyName as output name
   * when that is not blank. Outer levels take the output name from the ancestor's key name, or its
   * bare name without suffix, and add "_" + level if an earlier column already uses it. Example:
   * Orders with a blank key name and an "Orders" column present gives "Orders_2".
   */
  private PropertyData setNodesProperty(ClipboardPage node, List aPath, ClipboardPage nodeUserData, int listLevel , String propertyNameSuffix, String precision, String mType, final List<PropertyData> properties) {
    if(listLevel == aPath.size()) {
      String propName = node.getString("pyName") + propertyNameSuffix;
      String keyName = nodeUserData.getString("pyKeyName");
      boolean keyIsBlank = keyName.compareTo("") == 0;
      String outputName = keyIsBlank ? node.getString("pyName") + propertyNameSuffix : keyName;
      return getProperty(propName, outputName, mType, precision, listLevel, true, true);
    } else {
      NodeData nodePage = (NodeData) aPath.get(listLevel - 1);
      String propName = nodePage.mName + propertyNameSuffix;
      String outputName = "".equals(nodePage.mKeyName) ? nodePage.mName : nodePage.mKeyName;

      for (PropertyData propertyData : properties) {
        if (propertyData.mOutputName.equals(outputName)) {
          outputName = outputName + "_" + listLevel;
          break;
        }
      }

      return getProperty(propName, outputName, mType, precision, listLevel, true, true);
    }
  }

  /**
   * Looks up the class definition and its table on mDbImpl. An external table adds each class key
   * property as Text(256) at level 0 and sets isExternal first, so these entries already pass
   * through the duplicate removal; any other table adds a single pzInsKey. Any exception is logged
   * and not rethrown, which can leave the list without key columns.
   */
  void addKeyProperties(List aList)
  {
    try {
      ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(mClassName);
      EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(mClassName, mDbImpl);
      DatabaseTableKey tableKey = new DatabaseTableKey(table);
      TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, mDbImpl);

      if (tableInfo.isExternal()) {
        isExternal = true;
        List keys = classDef.getKeyPropertyList();
        if (keys != null) {
          Iterator keyIter = keys.iterator();
          while (keyIter.hasNext()) {
            String propName = (String)keyIter.next();
            PropertyData property = 
              getProperty(propName, propName, "Text", "256", 0, false, false);
            addPropertyToList(aList, property);
          }
        }
      } else {
        PropertyData property = getProperty("pzInsKey", "pzInsKey", "Text", "256", 0, false, false);
        addPropertyToList(aList, property);
      }
    } catch (Exception e) {
      oLog.infoForced("Bad class definition");
      oLog.error(e.getMessage(), e);
    }
  }

  /**
   * Added with aList.add rather than addPropertyToList, so neither duplicate check applies.
   */
  private void addExtractDateTime(List aList)
  {
    PropertyData property = getProperty("pxExtractDateTime", 
                    "pxExtractDateTime", "DateTime", 
                    "", 0, true, false);
    aList.add(property);
  }

  /**
   * Added with aList.add as well, so a second call on the same list adds a second identifier
   * column.
   */
  private void addRunIdentifier(List aList) {
    PropertyData property = getProperty("pxExtractIdentifier", "pxExtractIdentifier", "Text", "256", 0, true, false);

    aList.add(property);
  }

  /**
   * Plain factory that copies each argument into a new PropertyData.
   */
  private PropertyData getProperty(String propName, String outputName, String type, String precision, int nodeLevel, boolean isGenerated, boolean isIndexOrKey)
  {
    PropertyData property = new PropertyData();
    property.mName = propName;
    property.mOutputName = outputName;
    property.mType = type;
    property.mPrecision = precision;
    property.mNodeLevel = nodeLevel;
    property.mGenerated = isGenerated;
    property.mIsIndexOrKey = isIndexOrKey;
    return property;
  }

  private boolean isLeafProperty(String aType)
  {
    return (DatabaseUtilsCommonImpl.getInstance().isScalarType(aType)) || (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(aType));
  }

  /**
   * A pzInsKey with a blank output name is skipped when the list already holds a pzInsKey,
   * compared case-insensitively. For external tables an earlier level-0 entry of the same name is
   * removed first, so the new entry ends up last.
   */
  private void addPropertyToList(List properties, PropertyData property)
  {
    String givenName = property.mName;
    String givenOutputName = property.mOutputName;

    // if property is pzInsKey and its output name is blank, make sure we are not
    // trying to add it multiple times.
    if (givenName != null && givenName.equalsIgnoreCase("pzInsKey")) {
      if (StringUtils.isBlank(givenOutputName)) {
        Iterator it = properties.iterator();
        while (it.hasNext()) {
          PropertyData currProperty = (PropertyData)it.next();
          String currPropName = currProperty.mName;
          if (currPropName.equalsIgnoreCase("pzInsKey")) {
            return;
          }
        }
      }
    }

    if(isExternal) {
      removeDuplicateEntriesIfAny(properties, property);
    }
    properties.add(property);
  }
  
  /**
   * Removes only the first entry whose name matches case-insensitively and whose node level is 0;
   * entries at deeper levels are kept.
   */
  private void removeDuplicateEntriesIfAny(List properties, PropertyData property) {
    String givenName = property.mName;
    int index = 0;
    boolean duplicateElementFound = false;
    Iterator it = properties.iterator();
    
    while (it.hasNext()) {
      PropertyData currProperty = (PropertyData)it.next();
      String currPropName = currProperty.mName;
      int nodeLevel = currProperty.mNodeLevel;
      if(givenName != null && currPropName.equalsIgnoreCase(givenName) && nodeLevel == 0) {
        duplicateElementFound = true;
        break;
      }
      index = index +1;
    }
    
    if (duplicateElementFound) {
      properties.remove(index);
    }
  }

  /**
   * Package-private access to the executor; addBaseNode reads its setting through this method.
   */
  PRExecProvider getExec() {
    return PREngineProvider.getExec();
  }

  public String getClassName()
  {
    return mClassName;
  }

  public void setClassName(String aClassName)
  {
    mClassName = aClassName;
  }
  
  public String getCheckTotalPropName() {
    return mCheckTotal;
  }
  public int getManifestOuputFormat() {
    return mManifestFormat;
  }
  public void setManifestOutputFormat(int output)
  {
    mManifestFormat = output;
  }
  public boolean getIsBatched() {
    return mIsBatched;
  }
  
  public void setIsBatched(boolean aIsBatched) {
    mIsBatched = aIsBatched;
  }
  
  public String getPurpose()
  {
    return mPurpose;
  }

  public String getInsName() {
    return mInsName;
  }

  /**
   * Falls back to "data" when no output file name is set.
   */
  public String getFileName()
  {
    if (mOutputFileName.compareTo("") != 0) {
      return mOutputFileName;
    }
    return "data";
  }
  
  public void setFileName(String outputFileName)
  {
    mOutputFileName = outputFileName;
  }

  /**
   * Falls back to a fixed default database name when none is set.
   */
  public String getDatabaseName()
  {
    if (mDatabaseName.compareTo("") != 0) {
      return mDatabaseName;
    }
    return "BelvaRex";
  }
  
  public String getRootTableName() {
    return rootTableName;
  }
  
  public void setRootTableName(String rootTable) {
    rootTableName = rootTable;
  }

  /**
   * An explicit non-empty extension wins; otherwise format 1 gives "xml", 2 gives "csv", and any
   * other format, including 3, throws PRRuntimeException.
   */
  public String getFileExtension()
  {
    if (mOutputFileExtension != null && mOutputFileExtension.compareTo("") != 0) {
      return mOutputFileExtension;
    }
    if (mOutputType == 1)
      return "xml";
    if (mOutputType == 2) {
      return "csv";
    }
    throw new PRRuntimeException("Wrong file type specified for extension names");
  }

  public String getDirectory()
  {
    return mOutputDirectory;
  }
  
  public void setDirectory(String directory)
  {
    mOutputDirectory = directory;
  }
  
  public String getCloudOutputSubDirectory() {
      return mCloudOutputSubDirectory;
  }
  public void setCloudOutputSubDirectory(String mCloudOutputSubDirectory) {
      this.mCloudOutputSubDirectory = mCloudOutputSubDirectory;
  }
  
  public String getSchemaFileName() {
    if (mSchemaFileName.compareTo("") != 0) {
      return mSchemaFileName;
    }
    return "schema";
  }

  public void setSchemaFileName(String schemaFileName)
  {
    mSchemaFileName = schemaFileName;
  }

  /**
   * Without a schema file name the stored extension is returned as is, possibly null; with one,
   * only format 1 gives "xml" and other formats throw.
   */
  public String getSchemaFileExtension()
  {
    if (mSchemaFileName.compareTo("") == 0) {
      return mSchemaFileExtension;
    }
    if (mOutputType == 1) {
      return "xml";
    }
    throw new PRRuntimeException("Wrong file type specified for extension names");
  }

  /**
   * An empty schema directory falls back to the output directory.
   */
  public String getSchemaDirectory() {
    if (mSchemaDirectory.compareTo("") != 0) {
      return mSchemaDirectory;
    }
    return getDirectory();
  }
  
  public void setSchemaDirectory(String schemaDirectory)
  {
    mSchemaDirectory = schemaDirectory;
  }

  public int getOutputFormat() {
    return mOutputType;
  }
  public void setOutputFormat(int outputType) {
    mOutputType = outputType;
  }

  public boolean useLastUpdate() {
    return mUseLastUpdate;
  }
  public boolean skipAutoaddedFilters() {
    return mSkipAutoaddedFilters;
  }
  public boolean skipStandardSorting() {
    return mSkipStandardSorting;
  }
  public List getExtractProperties() {
    return mProperties;
  }
  /**
   * Returns the property names in list order, followed by ".pzInsKey" appended without checking
   * whether it is already there.
   */
  public List getExtractPropertyNames() {
    ArrayList namesList = new ArrayList(mProperties.size());
    for (int i = 0; i < mProperties.size(); i++) {
      namesList.add(((PropertyData)mProperties.get(i)).mName);
    }
    namesList.add(".pzInsKey");
    return namesList;
  }

  public Map getExtractNodes() {
    return mIOFile;
  }
  public Timestamp getCreateStartDate() {
    return mCreateStartDate;
  }
  public Timestamp getCreateEndDate() {
    return mCreateEndDate;
  }
  public Timestamp getUpdateStartDate() {
    return mUpdateStartDate;
  }
  public Timestamp getUpdateEndDate() {
    return mUpdateEndDate;
  }
  public String getStartKey() {
    return mStartKey;
  }
  public String getEndKey() {
    return mEndKey;
  }
  public boolean getAllProperties() {
    return mGetAllProperties;
  }
  public String getPassword() {
    return mPassword;
  }
  
  public Timestamp getRuleCreateDate() {
    return mRuleCreateDate;
  }
  
  /**
   * Falls back to "data" when the CSV output name is empty.
   */
  public String getCSVOutputFileName()
  {
    if (mCSVOutputFileName.compareTo("") != 0) {
      return mCSVOutputFileName;
    }
    return "data";
  }
  
  public void setCSVOutputFileName(String csvOutputFileName)
  {
    mCSVOutputFileName = csvOutputFileName;
  }
  
  public boolean getUseFiltersWhenLastUpdateIsSelected(){
    return mUseFiltersWhenLastUpdateIsSelected;
  }
  
  public String getBIXVersion(){
    return mBixVersion;
  }
  
  public String getRuleName() {
    return mRuleName;
  }
  
  public String getRuleSetName() {
    return mRuleSetName;
  }
  
  public String getRuleSetVersion() {
    return mRuleSetVersion;
  }

  /**
   * SimpleDateFormat is not thread-safe, so this shared static instance is used under its own lock.
   */
  public String getExtractRunTime() {
    // mExtractRunTime is fixed when the object is constructed, so repeated calls return the same
    // text.
    synchronized (dateFormat) {
      return dateFormat.format(mExtractRunTime);
    }
  }

  
  public String getManifestDirectory() {
    return mManifestDirectory;
  }
  
  public void setManifestDirectory(String manifestDirectory) {
    mManifestDirectory = manifestDirectory;
  }
  
  
  public boolean isIncludeManifest() {
    return mIncludeManifest;
  }
  
  public void setIncludeManifest(boolean includeManifest) {
    this.mIncludeManifest = includeManifest;
  }
  
  public String getManifestDbName() {
    return mManifestDbName;
  }
  
  public String getManifestFileName() {
    return mManifestFileName;
  }
  
  public void setManifestFileName(String mManifestFileName) {
    this.mManifestFileName = mManifestFileName;
  }
  
  public String getCSVManifestSummaryFileName() {
    return mCSVManifestSummaryFileName;
  }
  
  public void setCSVManifestSummaryFileName(String csvManifestSummaryFileName)
  {
    this.mCSVManifestSummaryFileName = csvManifestSummaryFileName;
  }
  
  public String getCSVManifestFileName() {
    return mCSVManifestFileName;
  }
  
  public void setCSVManifestFileName(String mCSVManifestFileName) {
    this.mCSVManifestFileName = mCSVManifestFileName;
  }
  
  public List getmClassList() {
    return mClassList;
  }
  
  public ClipboardPage getContentPage() {
    return contentPage;
  }
  
  public void setContentPage(ClipboardPage contentPage) {
    this.contentPage = contentPage;
  }
  
  public RulesetContext getRulesetContext() {
    return rulesetContext;
  }
  
  public void setRulesetContext(RulesetContext rulesetContext) {
    this.rulesetContext = rulesetContext;
  }

  public boolean isUseLastExtractTimeForBatchExtract() {
    return useLastExtractTimeForBatchExtract;
  }

  public void setUseLastExtractTimeForBatchExtract(boolean useLastExtractTimeForBatchExtract) {
    this.useLastExtractTimeForBatchExtract = useLastExtractTimeForBatchExtract;
  }

  public String getLastExtractFilterProperty() {
    return lastExtractFilterProperty;
  }

  /**
   * Strips one leading dot, so ".pxUpdateDateTime" becomes "pxUpdateDateTime"; the argument must
   * be non-empty, since charAt(0) throws on "". The value is stored only when its column exists
   * and no property is set yet, so the first accepted call wins.
   */
  public void setLastExtractFilterProperty(String lastExtractFilterProperty) {
    if(lastExtractFilterProperty.charAt(0) == '.') {
      lastExtractFilterProperty = lastExtractFilterProperty.substring(1);
    }
    
    if(columnExist(lastExtractFilterProperty) && StringUtils.isBlank(getLastExtractFilterProperty())){
      this.lastExtractFilterProperty = lastExtractFilterProperty;
    }
  }
  
  
}
