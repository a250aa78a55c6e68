/*
 * Builds the in-memory definition of a declarative data page from its rule's clipboard page, and
 * answers lookup questions about that definition afterwards. The definition cache calls initialize
 * with the rule page. It copies the identity fields, then builds the data source list, the
 * parameter metadata, the scope, the ruleset and access-group details, the expiry settings and the
 * save options. Problems are stored in mInitializationException rather than thrown, so a flawed
 * definition can still be cached. generatePageInstance and the getters feed the settings to the
 * code that loads and expires page instances. cleanForReuse resets the object so initialize can
 * run again.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidateImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadCircumstanceDateFormat;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.platform.ticker.Ticker;
import com.lanritec.platform.ticker.TickerType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *
 * This is the internal implementation of interface DeclarativePageDefinition
 *
 */
public class DeclarativePageDefinitionImpl extends RuleCandidateImpl implements DeclarativePageDefinition
{
  /**
   * Registers this class's revision string with ModuleVersion once, when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionImpl.java 183782 2016-03-25 16:45:25Z devuser $");

  /**
   * Shared by every instance; each dirty-definition message below goes through it, mostly guarded
   * by isInfoEnabled so the strings are only built when info logging is on.
   */
  public static final LogHelper oLog = new LogHelper(DeclarativePageDefinitionImpl.class);

  /**
   * Collects per-definition load statistics; replaced in initialize with one driven by the daily
   * ticker, and in cleanForReuse with one built from a null ticker.
   */
  private DataPageDefinitionTelemetryRecorder mDataPageDefinitionTelemetryRecorder;

  /**
   * Ordered parameter names taken from the pyParameters rows that have both a name and a type,
   * plus pyImplicitParameter last when the page is queryable; hasParameters tests this list.
   */
  private List mParameters;

  /**
   * One row per declared parameter, each holding name, type, required flag (defaulting to "0") and
   * default value (defaulting to ""), in the same order as mParameters.
   */
  private String[][] mParameterMetaData;

  /**
   * The subset of mPagesAndClasses whose pySelected flag is "true"; both maps stay null when the
   * rule has no pyPagesAndClasses property.
   */
  private StringMap mPagesAndClassesContext;

  private StringMap mPagesAndClasses;

  private String mRuleKey;

  private String mInstanceName;

  private String mClassName;

  private String mPageListPropClassName;

  private boolean mDataPageIsSavable;

  private boolean mRefreshDataPageAfterSave;

  private String mActivityName;

  private String mPageName;

  private String mLabel;

  private DeclarativePageConstantsAPI.Scope mScope;


  /**
   * A definition built this way gets a telemetry recorder with a null ticker until initialize
   * replaces it.
   */
  public DeclarativePageDefinitionImpl()
  {
    this(null);
  }

  public DeclarativePageDefinitionImpl(Ticker ticker)
  {
    mDataPageDefinitionTelemetryRecorder = new DataPageDefinitionTelemetryRecorder(ticker);
  }

  /**
   * Puts the fields back to the defaults that initialize expects, so a pooled definition can be
   * filled again. mStringMapRep is cleared so toStringMap rebuilds its cached map from the new
   * state. aKeys is cleared in place rather than dropped.
   */
  void cleanForReuse()
  {
    mParameters = null;
    mAccessGroup = null;
    mdataSourceList = null;
    mSaveOptionList = null;
    mAllowExternalExpiration = true;
    mAllowIdle = true;
    mClassName = null;
    mForcedExpireDateTime = 0;
    mIdleTime = 0;
    mInitializationException = null;
    mInstanceName = null;
    mIsCheckedOut = false;
    mKeyPageReference = null;
    mLoadingRoleList = null;
    mLoadingRuleSetList = null;
    mPageName = null;
    mLabel = null;
    mPageStructure = 'S';
    mRuleKey = null;
    mScope = DeclarativePageConstantsAPI.Scope.thread;
    mType = DeclarativePageConstantsAPI.Type.readonly;
    mStringMapRep = null;
    mTimeout = 0;
    mUseTimeout = false;
    mUseWhen = false;
    mWhen = null;
    mRefreshOncePerInteraction = false;
    mPagesAndClassesContext = null;
    mPagesAndClasses = null;
    mAppNames = null;
    mSingleton = 'n';
    if (aKeys != null)
    {
      aKeys.clear();
    }
    aAllowDuplicates = false;
    aEnableRetrievePageByKey = false;
    mPassCurrParamPageToPostActivity = false;
    mOldDefinition = false;
    mMethodStatus = null;
    mRuleSetSpec = null;
    mUseNoFeaturePages = false;
    mUseOldGenPages = false;
    mUseNewGenPageForEditable = false;
    mDataPageDefinitionTelemetryRecorder = new DataPageDefinitionTelemetryRecorder(null);
  }


  /**
   * Read-only unless setType sees "loadonly"; setUseNoFeaturePages and setNewGenEditablePage both
   * branch on this, so setType must run before them.
   */
  private DeclarativePageConstantsAPI.Type mType = DeclarativePageConstantsAPI.Type.readonly;

  /**
   * 'S' for a single page or 'L' for a page list, taken from pyStructure.
   */
  private char mPageStructure;

  /**
   * Total timeout in milliseconds from computeTimeout; zero means no timeout and turns mUseTimeout
   * off.
   */
  private long mTimeout;

  private boolean mUseTimeout;

  private String mWhen;

  private boolean mUseWhen;

  /**
   * Set to the current time at the end of initialize and changeable through
   * setForcedExpireDateTime.
   */
  private long mForcedExpireDateTime;

  private boolean mAllowExternalExpiration;

  private String mKeyPageReference;

  private boolean mAllowIdle;

  /**
   * Idle limit in milliseconds: equal to mTimeout when a timeout is set, otherwise the default
   * idle seconds times 1000.
   */
  private long mIdleTime;

  private boolean mRefreshOncePerInteraction;

  /**
   * Ordered data sources. An AggregateSources entry holds its own nested list of sources.
   */
  private List<DataSourceContainer> mdataSourceList;

  /**
   * Null unless the page is savable and pyDataPageSaveOptionList has at least one entry.
   */
  private List<DataSaveOption> mSaveOptionList;

  private String mPostActivityName;

  private StringMap mPostActivityParams;

  private String mAccessGroup;

  private List<String> mAppNames;   // for app centric support only

  private List<String> mLoadingRoleList;

  private List<String> mLoadingRuleSetList;

  /**
   * Holds the latest problem found while initializing; it is stored instead of thrown so the
   * definition can still be cached and reported.
   */
  private RuntimeException mInitializationException;

  private boolean mIsCheckedOut;

  private boolean isStale;

  private RuleSet mRuleSetSpec;

  private ClassDefinition mInstanceClass;

  private boolean mIsHidingRule;

  /**
   * Set only as the last step of initialize; hasParameters warns when called while it is still
   * false.
   */
  private boolean mIsInitialized = false;

  /**
   * 'y' when pyKeepOneCopy is true, otherwise 'n'; isSingleton and toStringMap compare against
   * 'y'.
   */
  private char mSingleton = 'n';

  /**
   * Key property names used to retrieve pages from a list-structured data page; filled only when
   * retrieve-by-key is enabled.
   */
  private Set<String> aKeys = null;
  private boolean aAllowDuplicates = false;
  private boolean aEnableRetrievePageByKey = false;

  private boolean mPassCurrParamPageToPostActivity;

  private boolean mOldDefinition = false;

  private String mMethodStatus;

  private boolean mUseNoFeaturePages;

  private boolean mUseOldGenPages;

  private boolean mUseNewGenPageForEditable;

  /**
   * Page name followed by ":" and each parameter name, with ":" and the rule key added for node
   * scope; built in initialize.
   */
  private String mParamsAsString;

  private boolean mDataPageIsDataSet = false;

  private ClipboardProperty mDataSetImplicitParamProperty;

  private ClipboardProperty mDataSetQueryInfo;

  private boolean mIsQueryable = false;

  public boolean isDataSet()
  {
    return mDataPageIsDataSet;
  }

  public boolean isQueryable()
  {
    return mIsQueryable;
  }

  public ClipboardProperty getDataSetQueryInfo()
  {
    return mDataSetQueryInfo;
  }

  public ClipboardProperty getDataSetImplicitParameters()
  {
    return mDataSetImplicitParamProperty;
  }

  public String getMethodStatus()
  {
    return mMethodStatus;
  }

  public boolean isOldDefinition()
  {
    return mOldDefinition;
  }

  public List<String> getLoadingRuleSetList()
  {
    return mLoadingRuleSetList;
  }

  public List<String> getLoadingRoleList()
  {
    return mLoadingRoleList;
  }

  public RuntimeException getInitializationException()
  {
    return mInitializationException;
  }

  public boolean isStale()
  {
    return isStale ;
  }

  public void markStale()
  {
    isStale = true;
  }

  /**
   * Creates a runtime instance that carries this definition's parameter names, refresh policy and
   * idle settings. A timeout of -1 is passed when mUseTimeout is false. aPage must be non-null,
   * because its name is read here.
   */
  public DeclarativePageInstance generatePageInstance( String aRDPKey, ClipboardPage aPage,
          String aRsListHash, RuntimeException aLoadProblem, long aLoadTime)
  {
    return new DeclarativePageInstanceImpl( aRDPKey, mParameters,
            mRefreshOncePerInteraction,
            mUseTimeout ? mTimeout: -1,
            aPage, aPage.getName(), aRsListHash,
            mAllowIdle, mIdleTime, aLoadProblem, aLoadTime);
  }

  /**
   * Populate state information from an rule declare page.
   * Called by the definition cache when it can't find the RDP in its cache but
   * has read in the RDP clipboard instance.
   *
   * @param aRuleDeclarePageInstance declare page clipboard
   * @param aThread                  pega thread
   */
  void initialize(ClipboardPage aRuleDeclarePageInstance, PRThread aThread)
  {
    // Delegates with logging enabled, so access-group problems for node-scope pages are written to
    // the warn log.
    initialize( aRuleDeclarePageInstance, aThread, true);
  }

  /**
   * Populate state information from an rule declare page.
   * Called by the definition cache when it can't find the RDP in its cache but
   * has read in the RDP clipboard instance.
   *
   * @param aRuleDeclarePageInstance declare page clipboard
   * @param aThread                  pega thread
   * @param aLog                     whether access group problems are logged
   */
  void initialize(ClipboardPage aRuleDeclarePageInstance, PRThread aThread, boolean aLog)
  {
    // Rule-resolution fields (start and end dates, object class, availability, hiding flag) are
    // read only when definitions are preloaded; otherwise they keep their previous values.
    if( DeclarativePageDefinitionCacheImpl.gPreloadDeclarePageDefinitions)
    {
      setStartDate(PREngineProvider.getExec().getDateTimeUtils().getDate(aRuleDeclarePageInstance.getStringIfPresent( "pyRuleStarts")));
      setEndDate(PREngineProvider.getExec().getDateTimeUtils().getDate(aRuleDeclarePageInstance.getStringIfPresent( "pyRuleEnds")));
      mInstanceClass = PREngineProvider.getData().getClassMap().getDefOrNull(aRuleDeclarePageInstance.getStringIfPresent("pxObjClass"));

      String value = aRuleDeclarePageInstance.getStringIfPresent( "pySortDateCircumWithinRSMajor");
      // A missing pySortDateCircumWithinRSMajor counts as false; only the exact string "true"
      // enables it.
      setSortDateCircumstancesWithinRulesetMajorVersion( value == null ? false : value.equals("true"));
      setAvailability(aRuleDeclarePageInstance.getString( "pyRuleAvailable"));
      value = aRuleDeclarePageInstance.getStringIfPresent( "pyBaseRule");
      // The rule counts as hiding unless pyBaseRule is exactly "false"; a missing value yields
      // true.
      mIsHidingRule = value == null? true : ! value.equals( "false");
    }
    mRuleKey = aRuleDeclarePageInstance.getString("pzInsKey");
    String ruleSetName = aRuleDeclarePageInstance.getString("pyRuleSet");
    mInstanceName = aRuleDeclarePageInstance.getString("pxInsName");
    mClassName = aRuleDeclarePageInstance.getString("pyClassName");
    mActivityName = aRuleDeclarePageInstance.getString("pyLoadActivity");

    mPageName = aRuleDeclarePageInstance.getString("pyPageName");
    mLabel = aRuleDeclarePageInstance.getString("pyLabel");

    mMethodStatus = aRuleDeclarePageInstance.getString("pyMethodStatus");

    // The recorder is replaced on every initialize, so statistics gathered before a
    // re-initialization are discarded.
    mDataPageDefinitionTelemetryRecorder = new DataPageDefinitionTelemetryRecorder(PREngineProvider.getExec().getTickerStrategy().getTicker(TickerType.DAILY_TICKER));
    
    // Must run before setNewGenEditablePage near the end, which reads the savable flag set here.
    initializeSaveOptionList(aRuleDeclarePageInstance);

    ClipboardProperty dataSourceListProperty = aRuleDeclarePageInstance.getIfPresent("pyDataSourceList");
    // A non-empty pyDataSourceList uses the list-based format; otherwise the else branch reads the
    // single legacy load activity.
    if( dataSourceListProperty != null && (!dataSourceListProperty.isEmpty()))
    {
      mdataSourceList = new ArrayList<DataSourceContainer>();
      Iterator dataSourceListPropertyIter = dataSourceListProperty.iterator();
      ClipboardProperty field;
      while (dataSourceListPropertyIter.hasNext())
      {
        field = (ClipboardProperty) dataSourceListPropertyIter.next();
        StringMap whenRule = null;
        StringMap whenParameters = null;
        boolean passCurrParamPageToWhenRule = false;
        // With one source, no when rule is built and the source applies unconditionally. With two
        // or more, each entry needs a when name and class, for example pySourceWhen "IsGold" with
        // class "Data-Customer"; an entry missing either is skipped.
        if( dataSourceListProperty.size()>1)
        {
          whenRule = new HashStringMap();
          whenParameters = new HashStringMap();
          whenRule.putString("pxObjClass","Rule-Obj-When");
          String pyySourceWhen = field.getPageValue().getStringIfPresent("pySourceWhen");
          String pyyClassName = field.getPageValue().getStringIfPresent("pyClassName");
          if( isNullOrEmpty(pyySourceWhen) || isNullOrEmpty(pyyClassName))
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("Dirty definition : pySourceWhen Or pyClassName tag is missing/empty .This data source will be ignored");
            }
            // Skipping here also skips the aggregate and plain handling below, so the source is
            // not added at all.
            continue;
          }
          whenRule.put("pyBlockName", pyySourceWhen);
          whenRule.put("pyClassName",pyyClassName);
          // Populate when parameters
          ClipboardProperty whenParameterList = field.getPageValue().getIfPresent( "pyWhenParamList");
          if( whenParameterList != null && (!whenParameterList.isEmpty()))
          {
            Iterator paramItr = whenParameterList.iterator();
            ClipboardProperty params=null;
            String paramName;
            String paramValue;
            while( paramItr.hasNext())
            {
              params = (ClipboardProperty)paramItr.next();
              paramName = params.getPageValue().getStringIfPresent( "pyName");
              paramValue = params.getPageValue().getStringIfPresent( "pyValue");
              if( isNullOrEmpty(paramName) || isNullOrEmpty(paramValue))
              {
                if (oLog.isInfoEnabled())
                {
                  oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");
                }
                continue;
              }
              whenParameters.put( paramName, paramValue);
            }
          }
          // Boolean.parseBoolean gives true only for "true" in any case; null or anything else
          // gives false.
          passCurrParamPageToWhenRule = Boolean.parseBoolean(field.getPageValue().getStringIfPresent( "pyPassCurrentParamPageForWhen"));
        }
        String dataSourceType = field.getPageValue().getStringIfPresent(
                "pyDeclarePagesDataSource");
        
        if("AggregateSources".equals(dataSourceType))
        {
          ClipboardProperty aggregatedDataSourceListProp = field.getPageValue()
                  .getIfPresent("pyAggregatedDataSourceList");
          // An aggregate entry needs at least one nested source; its label defaults to "" when
          // absent.
          if(aggregatedDataSourceListProp != null && (!aggregatedDataSourceListProp.isEmpty()))
          {
            StringMap aggregateSourceParameterMap = new HashStringMap();
            String aggregateSourceLabel = field.getPageValue().getStringIfPresent("pyAggregatedDataSourcesLabel");
            aggregateSourceLabel = aggregateSourceLabel == null ? "" : aggregateSourceLabel;
            aggregateSourceParameterMap.putString("pyAggregatedDataSourcesLabel", aggregateSourceLabel);

            List<DataSourceContainer> aggregateSourceList = new ArrayList<>();
            Iterator aggregatedDataSourceListPropIter = aggregatedDataSourceListProp.iterator();
            while (aggregatedDataSourceListPropIter.hasNext())
            {
              ClipboardProperty aggregatedSource = (ClipboardProperty) aggregatedDataSourceListPropIter.next();
              // Nested sources are added to aggregateSourceList, not to mdataSourceList, and carry
              // no when rule of their own; the when rule belongs to the enclosing aggregate
              // container.
              populateDataSourceContainer(aggregatedSource, null, null, false, //No when Rules or other parameter will be maintaned at individual aggregated source level
                      aggregateSourceList);

            }
            // The aggregate container uses dataSourceType as both its type and its source name;
            // its parameter map holds only the label.
            mdataSourceList.add(new DataSourceContainer(whenRule, whenParameters,
                    passCurrParamPageToWhenRule, dataSourceType, dataSourceType,
                    aggregateSourceParameterMap, false, aggregateSourceList));
          }
          else
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("Dirty definition: Aggregate source list is empty. Definition will be ignored : " + mRuleKey);
            }
            // The break stops the whole data source loop, so entries after this aggregate are not
            // read, even though earlier ones stay in the list.
            mInitializationException = new PRRuntimeException( "Dirty definition: Aggregate source list is empty. Definition will be ignored");
            break;
          }
        }
        else
        {
        // Non-aggregate entries are validated and added by populateDataSourceContainer, which
        // drops entries lacking a type or source.
        populateDataSourceContainer(
                field,
                whenRule,
                whenParameters,
                passCurrParamPageToWhenRule,
                mdataSourceList);
      }
      }
    }
    else
    {
      // Legacy single-source format; at most one container is added, so the list is sized for one.
      mdataSourceList = new ArrayList<DataSourceContainer>(1);
      // Backward Compatibility to support previous DeclarePage implementation
      String dataSourceType = aRuleDeclarePageInstance.getStringIfPresent("pyDeclarePagesDataSource");
      if(StringUtils.isBlank(dataSourceType))
      {
        // A blank source type defaults to LoadActivity.
        dataSourceType = "LoadActivity";
      }
      String dataSource = aRuleDeclarePageInstance.getStringIfPresent(
              "pyLoadActivity");
      if( !isNullOrEmpty(dataSource))
      {
        StringMap activityParameters = new HashStringMap();
        // Each named property on pyLoadActivityParameters becomes a parameter with its string
        // value, except the pyTempPlaceHolder entry.
        ClipboardProperty params=aRuleDeclarePageInstance.getProperty("pyLoadActivityParameters");
        Iterator fieldIter = params.iterator();
        while(fieldIter.hasNext())
        {
          ClipboardProperty field = (ClipboardProperty) fieldIter.next();
          if (!field.getName().equals("pyTempPlaceHolder"))
          {
            String paramValue = field.toString();
            activityParameters.put( field.getName(), paramValue);
          }
        }
        // Only when the property-style parameters are empty does the name/value list
        // pyActivityParams supply them; the two styles are never merged here.
        if( activityParameters.size() == 0)
        {
          ClipboardProperty activityParameterList = aRuleDeclarePageInstance.getIfPresent("pyActivityParams");
          if( activityParameterList != null && (!activityParameterList.isEmpty()))
          {
            Iterator paramItr = activityParameterList.iterator();
            String paramName;
            String paramValue;
            while( paramItr.hasNext())
            {
              params =(ClipboardProperty)paramItr.next();
              paramName = params.getPageValue().getStringIfPresent("pyName");
              paramValue = params.getPageValue().getStringIfPresent("pyValue");
              if( isNullOrEmpty(paramName) || isNullOrEmpty(paramValue))
              {
                if (oLog.isInfoEnabled())
                {
                  oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");
                }
                continue;
              }
              activityParameters.put( paramName, paramValue);
            }
          }
        }
        DataSourceContainer dataSourceContainer = new DataSourceContainer(
                null,null, false,
                dataSourceType, dataSource, activityParameters, false);
        mdataSourceList.add(dataSourceContainer);
        // Marks the definition as using the legacy layout; isOldDefinition reports it.
        mOldDefinition = true;
      }
      else
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("Dirty definition : pyDeclarePagesDataSource Or pyLoadActivity tag is missing/empty .Definition will be ignored");
        }
      }
    }
    // Both formats reach this check; an empty list records an error but initialization still
    // continues.
    if (mdataSourceList.isEmpty())
    {
      oLog.infoForced("Dirty definition: Data source list is empty. Definition will be ignored : " + mRuleKey);
      mInitializationException = new PRRuntimeException("Dirty definition: Data source list is empty. Definition will be ignored");
    }

    String scopeName = aRuleDeclarePageInstance.getString("pyScope");
    mScope = DeclarativePageUtilsImpl.getScopeofDP(scopeName);
    // The final scope comes from this case-insensitive name check: "Node" gives node, "REQUESTOR"
    // gives requestor, "threadfamily" gives threadfamily, and any other value, including an empty
    // one, gives thread.
    if ("node".equalsIgnoreCase(scopeName))
    {
      mScope = DeclarativePageConstantsAPI.Scope.node;
    }
    else if ("requestor".equalsIgnoreCase(scopeName))
    {
      mScope = DeclarativePageConstantsAPI.Scope.requestor;
    }
    else if ("threadfamily".equalsIgnoreCase(scopeName))
    {
      mScope = DeclarativePageConstantsAPI.Scope.threadfamily;
    }
    else
    {
      mScope = DeclarativePageConstantsAPI.Scope.thread;
    }
    // Make all others thread for now  

    StringBuilder sb = StringBuilderFactory.acquire(256);
    // mPageName starts the params string; parameter names and, for node scope, the rule key are
    // appended below.
    sb.append( mPageName);

    // Iterate over parameters and place them in
    // a local list for easy access for extracting parameters from activity parameters
    mParameters = new ArrayList();
    // Load parameters
    ClipboardProperty dpParams=aRuleDeclarePageInstance.getProperty(".pyParameters");
    Iterator dpParamIter = null;
    ClipboardProperty field = null;
    int counter = 0;
    // A queryable page gets one extra metadata row for the implicit parameter, so the array is
    // sized one larger than the parameter list. For example, 3 rows give size 4.
    mIsQueryable=aRuleDeclarePageInstance.getBoolean("pyIsQueryable");
    if (mIsQueryable)
    {
      int size = dpParams.size()+1;
      mParameterMetaData = new String[size][4];
    }
    else
    {
      mParameterMetaData = new String[dpParams.size()][4];
    }
    // The array above is sized by dpParams before this null test.
    if(dpParams != null)
    {
      dpParamIter = dpParams.iterator();
      while (dpParamIter.hasNext())
      {
        field = (ClipboardProperty) dpParamIter.next();
        String paramName = field.getPageValue().getStringIfPresent("pyParametersParamName");
        String paramType = field.getPageValue().getStringIfPresent("pyParametersParamType");
        String paramReq = field.getPageValue().getStringIfPresent("pyParametersParamReq");
        String paramDef = field.getPageValue().getStringIfPresent("pyParametersParamDefaultValue");
        // Rows without a name or type are skipped and do not advance counter, so their slots at
        // the end of the array remain as rows of four nulls. For example, 3 rows with one unnamed
        // give 2 filled rows and 1 null row.
        if( isNullOrEmpty(paramName) || isNullOrEmpty(paramType))
        {
          continue;
        }
        mParameterMetaData[counter] = new String[4];
        mParameterMetaData[counter][0] = paramName;
        mParameterMetaData[counter][1] = paramType;
        mParameterMetaData[counter][2] = paramReq != null ? paramReq : "0";
        mParameterMetaData[counter][3] = paramDef != null ? paramDef :"";
        mParameters.add( paramName);
        sb.append( ":").append( paramName);
        counter++;
      }
    }
    if(mIsQueryable)
    {
      // The implicit parameter takes the next free row after the declared ones. Unlike declared
      // parameters, it is added to mParameters but not to the params string.
      mParameterMetaData[counter] = new String[4];
      mParameterMetaData[counter][0] = "pyImplicitParameter";
      mParameterMetaData[counter][1] = "String";
      mParameterMetaData[counter][2] = "0";
      mParameterMetaData[counter][3] = "";
      mParameters.add(mParameterMetaData[counter][0]);
    }

    // Add rule key to the end of newly forged param string only for the case of
    // node level scope single-instance declare pages.
    if (getScope() == DeclarativePageConstantsAPI.Scope.node)
    {
      // Example: page "D_Orders" with parameters A and B gives "D_Orders:A:B" for thread scope,
      // and "D_Orders:A:B:" followed by the rule key for node scope.
      sb.append( ":").append(mRuleKey);
    }

    // Hands the pooled builder back and keeps its contents as the immutable params string.
    mParamsAsString = StringBuilderFactory.exchangeForString(sb);

    String type = aRuleDeclarePageInstance.getString("pyType");

    ClipboardProperty pagesClasses = aRuleDeclarePageInstance.getProperty(".pyPagesAndClasses");
    if( pagesClasses != null)
    {
      Iterator itr = pagesClasses.iterator();
      mPagesAndClassesContext = new HashStringMap();
      mPagesAndClasses        = new HashStringMap();
      while( itr.hasNext())
      {
        ClipboardPage cp= ( (ClipboardProperty)itr.next()).getPageValue();
        // Every pyPagesAndClasses row maps its page name to its class; only rows whose pySelected
        // is "true", in any case, also enter the context map.
        mPagesAndClasses.putString( cp.getString("pyPagesAndClassesPage"), cp.getString("pyPagesAndClassesClass"));
        if( cp.getString( "pySelected").equalsIgnoreCase("true"))
        {
          mPagesAndClassesContext.putString( cp.getString("pyPagesAndClassesPage"), cp.getString("pyPagesAndClassesClass"));
        }
      }
    }

    // Interpret the ruleset and populate the ruleset list
    // to look for the activity while loading
    String ruleSetAndVersion = null;
    try
    {
      // Resolves the rule's ruleset name and version to a cached specification; a personal
      // (checked-out) ruleset makes the definition checked out.
      mRuleSetSpec =(RuleSet)PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance( ruleSetName, aRuleDeclarePageInstance.getString( "pyRuleSetVersion"));
      mIsCheckedOut = mRuleSetSpec.isPersonal();
      ruleSetAndVersion = mRuleSetSpec.toString();
    }
    catch( BadRulesetException ex)
    {
      // An unknown ruleset leaves ruleSetAndVersion null and mRuleSetSpec unchanged, and the
      // definition is treated as not checked out.
      mIsCheckedOut = false;
    }

    // Runs after initializeSaveOptionList and before setUseNoFeaturePages and
    // setNewGenEditablePage, which read the type set here.
    setType(type);

    mAccessGroup = aRuleDeclarePageInstance.getString( "pyAccessGroup");

    // Node-scope pages are loaded outside any user context, so the role list, ruleset list and
    // application stack are taken from the rule's access group here.
    if( mScope == DeclarativePageConstantsAPI.Scope.node)
    {
      // Get the role list and ruleset list for the access group
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
      keys.putString("pyAccessGroup", mAccessGroup);

      // open the access group
      ClipboardPage agDef = null;
      try
      {
        // Opens the access group record without locking it; a database failure is recorded and
        // agDef stays null, so the not-found error below replaces it.
        agDef = aThread.getDatabase().open(keys, false /*don't lock*/);
      }
      catch (DatabaseException ex)
      {
        mInitializationException = new PRRuntimeException( "Database exception while opening access group " + mAccessGroup, ex);
      }

      // No access group ?
      if (agDef == null)
      {
        mInitializationException = new PRRuntimeException( -1, "Access group " + mAccessGroup + " not found.", null);
      }
      // Read rolelist and ruleset list
      else
      {
        ClipboardProperty roleListProp = agDef.getProperty(".pyUserRoles");
        mLoadingRoleList = new ArrayList<String>();
        // Role values are read with indexes starting at 1.
        for (int i = 1; i <= roleListProp.size(); i++)
        {
          mLoadingRoleList.add( roleListProp.getStringValue(i));
        }

        RulesetList rsLlistAsRSS = null;
        try
        {
          rsLlistAsRSS = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForAccessGroup(aThread, agDef);
        }
        catch (PRException ex)
        {
          // Either exception type records the same message, replacing any earlier recorded error.
          mInitializationException = new PRRuntimeException( "Exception while reading ruleset list from access group " + mAccessGroup, ex);
        }
        catch (PRRuntimeException ex)
        {
          mInitializationException = new PRRuntimeException( "Exception while reading ruleset list from access group " + mAccessGroup, ex);
        }

        if (rsLlistAsRSS != null)
        {
          mLoadingRuleSetList = new ArrayList<String>( rsLlistAsRSS.size() + 1);
          if (mIsCheckedOut)
          {
            // A checked-out ruleset goes first, ahead of the access group's rulesets, so the
            // personal version is searched first when loading.
            mLoadingRuleSetList.add(ruleSetAndVersion);
          }
          for( int i = 0; i < rsLlistAsRSS.size(); i++)
          {
            mLoadingRuleSetList.add( rsLlistAsRSS.get( i).toString());
          }

          oLog.debug("Definition intialized with ruleset list : " + mLoadingRuleSetList + " for : " + mPageName);
        }

        // read the application information
        try
        {
          if( ( (IAuthorization)aThread.getAuthorization()).getContext().supportsAppCentric())
          {
            AppInfo appInfo = PREngineProvider.getSession().static_ContextUtils().getAppStackForApplication(aThread, agDef, null, null);
            // Walks the application stack from the top application down through getBuiltOn until
            // it reaches null, storing name and version joined without a separator.
            while( appInfo != null)
            {
              if( mAppNames == null)
              {
                mAppNames = new ArrayList<String>( 4);
              }
              mAppNames.add( appInfo.getName() + appInfo.getVersion());
              appInfo = appInfo.getBuiltOn();
            }
          }
        }
        catch (PRException e)
        {
          // Application stack failures are recorded only when no earlier error exists, so a
          // database or ruleset list error takes precedence.
          if( mInitializationException == null)
          {
            mInitializationException = new PRRuntimeException("Exception while reading application stack information");
          }
        }
        catch (PRRuntimeException e)
        {
            if( mInitializationException == null)
            {
              mInitializationException = new PRRuntimeException("Exception while reading application stack information");
            }
        }
      }

      if( mInitializationException != null)
      {
        final PublicAPI tools = aThread.getPublicAPI();
        if (tools != null)
        {
          // Clears the worst step status left by the failed lookups, so the caller does not see
          // this step as failed; initialization then continues.
          tools.getStepStatus().backoutWorst();
        }
        if (aLog)
        {
          oLog.warn("Problem in getting required information from access group - '" + mAccessGroup + "' for node level declare page " + mPageName + ". Will load it anyway, hoping by the time we use it, things would be better.");
          if (oLog.isWarnEnabled())
          {
            oLog.warn("\tStack trace:", mInitializationException);
          }
        }
      }
    }

    mForcedExpireDateTime = System.currentTimeMillis();

    // A when condition applies only to thread and requestor scope; for other scopes mWhen keeps
    // its previous value and mUseWhen is not changed.
    if( mScope == DeclarativePageConstantsAPI.Scope.thread || mScope == DeclarativePageConstantsAPI.Scope.requestor)
    {
      mWhen = aRuleDeclarePageInstance.getString( "pyWhen");
      // An empty pyWhen string turns the when check off.
      mUseWhen = mWhen.length() > 0;
    }

    mTimeout = computeTimeout(aRuleDeclarePageInstance);

    mUseTimeout = mTimeout > 0;

    mPageStructure = 'S';

    String pageStructure = aRuleDeclarePageInstance.getString( "pyStructure");
    // Only "list", in any case, makes the structure a page list; any other value keeps 'S'.
    if( pageStructure.equalsIgnoreCase("list"))
    {
      mPageStructure = 'L';
    }

    if( mPageStructure == 'L')
    {
      // Key-based retrieval applies only to list pages. When it is off, existing keys are cleared
      // and duplicates are disallowed; when it is on, a fresh key set replaces the old one.
      aEnableRetrievePageByKey = aRuleDeclarePageInstance.getBoolean(".pyEnableRetrievePageByKey");
      if( aEnableRetrievePageByKey)
      {
        aAllowDuplicates = aRuleDeclarePageInstance.getBoolean("pyAllowDuplicates");
        ClipboardProperty aKeysForPageList = aRuleDeclarePageInstance.getIfPresent("pyKeysForPageList");
        if( aKeysForPageList != null)
        {
          aKeys = new HashSet<String>();
          Iterator itr = aKeysForPageList.iterator();
          while( itr.hasNext())
          {
            ClipboardProperty stringProp = (ClipboardProperty)itr.next();
            aKeys.add(stringProp.getStringValue());
          }
        }
      }
      else
      {
        if( aKeys != null)
        {
          aKeys.clear();
        }
        aAllowDuplicates = false;
      }
    }

    mAllowExternalExpiration = aRuleDeclarePageInstance.getBoolean( "pyAllowExternalExpiration");
    
    mKeyPageReference = aRuleDeclarePageInstance.getString( ".pyKeyPageReference");

    mAllowIdle = aRuleDeclarePageInstance.getBoolean( ".pyAllowIdle");

    if( mUseTimeout)
    {
      // With a timeout, idle expiry uses the same length. Example: a 30-minute timeout gives an
      // idle time of 1,800,000 ms.
      mIdleTime = mTimeout;
    }
    else
    {
      mIdleTime = DeclarativePageConstantsAPI.gDefaultIdleTimeSeconds * 1000L;
    }

    if (mScope == DeclarativePageConstantsAPI.Scope.node)
    {
      // Node-scope pages never refresh once per interaction, whatever the rule says.
      mRefreshOncePerInteraction = false;
    }
    else
    {
      mRefreshOncePerInteraction = aRuleDeclarePageInstance.getBoolean("pyRefreshOncePerInteraction");
    }

    // Set the singleton of this datapage
    if( aRuleDeclarePageInstance.getBoolean( "pyKeepOneCopy"))
    {
      // mSingleton is only ever set to 'y' here, so a definition reused without cleanForReuse
      // keeps its earlier 'y'.
      mSingleton = 'y';
    }

    mPostActivityName = aRuleDeclarePageInstance.getString( "pyPostActivity");
    // Post-load parameters are read only when a post activity is named; otherwise
    // mPostActivityParams keeps its previous value.
    if( "".equals(mPostActivityName) == false)
    {
      ClipboardProperty activityParameterList = aRuleDeclarePageInstance.getIfPresent("pyPostActivityParams");
      if( activityParameterList != null && (!activityParameterList.isEmpty()))
      {
        Iterator paramItr = activityParameterList.iterator();
        mPostActivityParams = new HashStringMap();
        ClipboardProperty params=null;
        String paramName;
        String paramValue;
        while( paramItr.hasNext())
        {
          params =(ClipboardProperty)paramItr.next();
          paramName = params.getPageValue().getStringIfPresent("pyName");
          paramValue = params.getPageValue().getStringIfPresent("pyValue");
          if( isNullOrEmpty(paramName) || isNullOrEmpty(paramValue))
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");
            }
            continue;
          }
          mPostActivityParams.put( paramName, paramValue);
        }
      }
    }

    mPassCurrParamPageToPostActivity =  Boolean.parseBoolean(aRuleDeclarePageInstance.getStringIfPresent( "pyPassCurrentParamPageForPostActivity"));

    // Both of these calls depend on mType and the savable flag set earlier, so they must stay
    // after setType and initializeSaveOptionList.
    setUseNoFeaturePages(aRuleDeclarePageInstance);
    mUseOldGenPages =  Boolean.parseBoolean(aRuleDeclarePageInstance.getStringIfPresent( "pypyUseNewClipboard"));
    setNewGenEditablePage(aRuleDeclarePageInstance);

    // Marks the definition complete; hasParameters stops warning from here on.
    mIsInitialized = true;
  }

  /**
   * Adds the four timeout parts in milliseconds. Example: 1 day, 2 hours, 0 minutes and 30 seconds
   * gives 86,400,000 + 7,200,000 + 0 + 30,000 = 93,630,000 ms.
   */
  private long computeTimeout(ClipboardPage aRuleDeclarePageInstance)
  {
    // The day term uses long constants; the hour, minute and second terms are multiplied as int
    // before being added.
    long timeOutInMilliSeconds = 24l*60l*60l*1000l * aRuleDeclarePageInstance.getInteger( "pyTimeoutDD");
    timeOutInMilliSeconds += 60*60*1000 * aRuleDeclarePageInstance.getInteger( "pyTimeoutHH");
    timeOutInMilliSeconds += 60*1000 * aRuleDeclarePageInstance.getInteger( "pyTimeoutMM");
    timeOutInMilliSeconds += 1000 * aRuleDeclarePageInstance.getInteger( "pyTimeoutSS");
    return timeOutInMilliSeconds;
  }

  /**
   * Validates one data source entry and appends it to dataSourceList; entries missing a type or
   * source name are logged and dropped.
   */
  private void populateDataSourceContainer(ClipboardProperty field, StringMap whenRule,
          StringMap whenParameters, boolean passCurrParamPageToWhenRule,
          List<DataSourceContainer> dataSourceList)
  {
    String dataSourceType = field.getPageValue().getStringIfPresent("pyDeclarePagesDataSource");
    String dataSource = field.getPageValue().getStringIfPresent(
            "pyLoadActivity");
    if( !isNullOrEmpty(dataSourceType) && !isNullOrEmpty(dataSource))
    {
      boolean passCurrParamPageToDataSource = false;
      StringMap parameterMap = new HashStringMap();
      ClipboardProperty activityParameterList = null;
      // LoadActivity sources take parameters only from the name/value list pyActivityParams.
      if( dataSourceType.equals("LoadActivity"))
      {
        activityParameterList = field.getPageValue().getIfPresent(
                "pyActivityParams");
        if( activityParameterList != null && (!activityParameterList.isEmpty()))
        {
          Iterator paramItr = activityParameterList.iterator();
          ClipboardProperty params = null;
          String paramName;
          String paramValue;
          while( paramItr.hasNext())
          {
            params = (ClipboardProperty)paramItr.next();
            paramName = params.getPageValue().getStringIfPresent("pyName");
            paramValue = params.getPageValue().getStringIfPresent("pyValue");
            if( isNullOrEmpty(paramName) || isNullOrEmpty(paramValue))
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");
              }
              continue;
            }
            parameterMap.put( paramName, paramValue);
          }
        }
      }
      else
      {
        // Other source types first copy every named property of pyLoadActivityParameters, then add
        // the pyActivityParams name/value pairs into the same map.
        ClipboardProperty params=field.getPageValue().getIfPresent("pyLoadActivityParameters");
        if( params != null && (!params.isEmpty()))
        {
          Iterator fieldIter = params.iterator();
          while (fieldIter.hasNext())
          {
            ClipboardProperty paramField = (ClipboardProperty) fieldIter.next();
            String paramValue = paramField.toString();
            parameterMap.put(paramField.getName(), paramValue);
          }
        }
        activityParameterList = field.getPageValue().getIfPresent("pyActivityParams");
        if( activityParameterList != null && (!activityParameterList.isEmpty()))
        {
          Iterator paramItr = activityParameterList.iterator();
          String paramName;
          String paramValue;
          while( paramItr.hasNext())
          {
            params =(ClipboardProperty)paramItr.next();
            paramName = params.getPageValue().getStringIfPresent("pyName");
            paramValue = params.getPageValue().getStringIfPresent("pyValue");
            if( isNullOrEmpty(paramName) || isNullOrEmpty(paramValue))
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");
              }
              continue;
            }
            parameterMap.put( paramName, paramValue);
          }
        }
      }
      // The parameter page is passed when any of the activity, request-transform or
      // response-transform flags is "true".
      passCurrParamPageToDataSource = Boolean.parseBoolean(field.getPageValue().getStringIfPresent( "pyPassCurrentParamPageForActivity"));
      passCurrParamPageToDataSource = passCurrParamPageToDataSource
              || Boolean.parseBoolean(field.getPageValue().getStringIfPresent( "pyPassCurrentParamPageForReqDT"))
              || Boolean.parseBoolean(field.getPageValue().getStringIfPresent( "pyPassCurrentParamPageForRespDT"));
      // RoboticAutomation sources replace that result with their own two flags, so the generic
      // flags are ignored for this type.
      if(dataSourceType.equals("RoboticAutomation"))
      {
        passCurrParamPageToDataSource = Boolean.parseBoolean(field.getPageValue()
                .getStringIfPresent("pyPassCurrentParamPageForRAReqDT"))
                || Boolean.parseBoolean(field.getPageValue()
                        .getStringIfPresent("pyPassCurrentParamPageForRARespDT"));
      }
      dataSourceList.add(new DataSourceContainer(whenRule,whenParameters,
        passCurrParamPageToWhenRule, dataSourceType, dataSource,
        parameterMap, passCurrParamPageToDataSource));
    }
    else
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("Dirty definition : pyDeclarePagesDataSource Or pyLoadActivity tag is missing/empty .This data source will be ignored");
      }
    }
  }
  
  /**
   * "loadonly" and "normal" match in any case; any other value leaves mType as it was.
   */
  @VisibleForTesting
  void setType(String type)
  {
    // "loadonly" marks an editable data page, "normal" a read-only one
    if ("loadonly".equalsIgnoreCase(type))
    {
      mType = DeclarativePageConstantsAPI.Type.editable;
    }
    else if ("normal".equalsIgnoreCase(type))
    {
      mType = DeclarativePageConstantsAPI.Type.readonly;
    }
  }
  
  /**
   * Reads the savable flag and, when savable, the save plans, turning each into a DataSaveOption.
   */
  @VisibleForTesting
  void initializeSaveOptionList(ClipboardPage aRuleDeclarePageInstance)
  {
    if (aRuleDeclarePageInstance.getString("pyIsSavable") != null)
    {
      // Only "true", in any case, makes the page savable; the refresh-after-save flag is read only
      // when pyIsSavable is present.
      mDataPageIsSavable = Boolean.parseBoolean(aRuleDeclarePageInstance.getString("pyIsSavable"));
      if (aRuleDeclarePageInstance.getString("pyRefreshDataPageAfterSave") != null)
      {
        mRefreshDataPageAfterSave = Boolean.parseBoolean(aRuleDeclarePageInstance.getString("pyRefreshDataPageAfterSave"));
      }
    }
    else
    {
      // if pyIsSavable is not present, treat the data page as not savable
      mDataPageIsSavable = false;
    }

    // Nothing below runs for non-savable pages, so mSaveOptionList and mPageListPropClassName keep
    // their previous values.
    if(mDataPageIsSavable)
    {
      mPageListPropClassName = aRuleDeclarePageInstance.getString("pyPageListPropClassName");

      //Parse saveOptionList from data page rule and populate into definition
      ClipboardProperty saveOptionListProperty = aRuleDeclarePageInstance.getIfPresent("pyDataPageSaveOptionList");
      if (saveOptionListProperty != null) {
        if (!saveOptionListProperty.isEmpty()) {
          mSaveOptionList = new ArrayList<DataSaveOption>();


          Iterator saveOptionListPropertyIter = saveOptionListProperty.iterator();
          while (saveOptionListPropertyIter.hasNext()) {
            ClipboardProperty savePlan = (ClipboardProperty) saveOptionListPropertyIter.next();
            StringMap whenRule = null;
            StringMap whenParameters = null;
            String saveOption = null;
            String mDataTransformRule = null;
            String mValidateRule = null;
            StringMap parameterMap = new HashStringMap();
            DataSaveOption dataSaveOption = null;

            // As with data sources, a single save plan is unconditional. With two or more, each
            // plan needs pySaveOptionWhen and pyClassName or it is skipped.
            if (saveOptionListProperty.size() > 1) {
              whenRule = new HashStringMap();
              whenParameters = new HashStringMap();
              whenRule.putString("pxObjClass","Rule-Obj-When");
              String pySourceWhen = savePlan.getPageValue().getStringIfPresent("pySaveOptionWhen");
              String pyClassName = savePlan.getPageValue().getStringIfPresent("pyClassName");
              if (isNullOrEmpty(pySourceWhen) || isNullOrEmpty(pyClassName)) {
                if (oLog.isInfoEnabled()) {
                  oLog.info("Dirty definition : pySourceWhen Or pyClassName tag is missing/empty .This data source will be ignored");
                }
                continue;
              }
              whenRule.put("pyBlockName", pySourceWhen);
              whenRule.put("pyClassName", pyClassName);

              //Populate when parameters
              ClipboardProperty whenParameterList = savePlan.getPageValue().getIfPresent("pyWhenParamList");
              whenParameters = populateParamMap(whenParameterList,whenParameters);
            }
            String saveOptionType = savePlan.getPageValue().getStringIfPresent("pySaveOptionType");
            ClipboardPage savePlanPage = savePlan.getPageValue();
            // updatesExternal is true when pyReadsOrRoutesToExternalSystem is false.
            boolean updatesExternal = !savePlanPage.getBoolean("pyReadsOrRoutesToExternalSystem");
            // "activity", "simplesave" and "robotic_automation" match in any case;
            // "robotic_desktop_automation" and "connector" must match exactly. Any other type
            // leaves dataSaveOption null, so the plan is not added.
            if ("activity".equalsIgnoreCase(saveOptionType)) {
              saveOption = savePlanPage.getStringIfPresent("pyActivityName");
              //Populate activity parameters
              ClipboardProperty activityParameterList = savePlanPage.getIfPresent("pyActivityParamList");
              parameterMap = populateParamMap(activityParameterList,parameterMap);
              dataSaveOption = new DataSaveOption(whenRule, whenParameters,
                      saveOptionType, saveOption, parameterMap, updatesExternal);
            } else if ("simplesave".equalsIgnoreCase(saveOptionType)) {
              saveOption = savePlanPage.getStringIfPresent("pySaveOptionClassName");
              mDataTransformRule = savePlanPage.getStringIfPresent("pyDTName");
              mValidateRule = savePlanPage.getStringIfPresent("pyValidateRule");
              //Populate data transform parameters
              ClipboardProperty dataTransformParameterList = savePlanPage.getIfPresent("pyDTParamList");
              parameterMap = populateParamMap(dataTransformParameterList,parameterMap);
              // A simple save stores the target class as saveOption, along with an optional data
              // transform, its parameters and a validate rule.
              dataSaveOption = new DataSaveOption(whenRule, whenParameters,
                      saveOptionType, saveOption, mDataTransformRule, parameterMap, mValidateRule, updatesExternal);
            } else if ("robotic_automation".equalsIgnoreCase(saveOptionType)) {
              String roboticAutomationCaseType = savePlanPage.getString("pyRACaseType");
              int roboticAutomationTimeout = savePlanPage.getInteger("pyRATimeout");
              String appliesToClass = savePlanPage.getString("pyClassName");
              mDataTransformRule = savePlanPage.getStringIfPresent("pyDTName");
              //Populate data transform parameters
              ClipboardProperty dataTransformParameterList = savePlanPage.getIfPresent("pyDTParamList");
              parameterMap = populateParamMap(dataTransformParameterList, parameterMap);
              //Note: For robotic automation, 'saveOption' is not populated from pyClassName;
              //the class is passed as 'appliesToClass' instead.
              dataSaveOption = new DataSaveOption(whenRule, whenParameters,
                      saveOptionType, saveOption, mDataTransformRule, parameterMap, mValidateRule,
                      updatesExternal, appliesToClass,
                      roboticAutomationCaseType, roboticAutomationTimeout);
            } else if ("robotic_desktop_automation".equals(saveOptionType)) {
              String roboticAutomationId = savePlanPage.getString("pyRDAAutomationId");
              int roboticAutomationTimeout = savePlanPage.getInteger("pyRATimeout");
              String appliesToClass = savePlanPage.getString("pyClassName");
              mDataTransformRule = savePlanPage.getStringIfPresent("pyDTName");
              // Populate data transform parameters
              ClipboardProperty dataTransformParameterList = savePlanPage.getIfPresent("pyDTParamList");
              parameterMap = populateParamMap(dataTransformParameterList, parameterMap);
              //Note: For robotic automation, 'saveOption' is not populated from pyClassName;
              //the class is passed as 'appliesToClass' instead.
              dataSaveOption = new DataSaveOption(whenRule, whenParameters,
                      saveOptionType, saveOption, mDataTransformRule, parameterMap, mValidateRule,
                      updatesExternal, appliesToClass, roboticAutomationId, roboticAutomationTimeout);
            } else if ("connector".equals(saveOptionType)) {
              saveOption = savePlanPage.getStringIfPresent("pyConnectorName");
              mValidateRule = savePlanPage.getStringIfPresent("pyValidateRule");
              // Connector parameters come from the named properties of pySaveActivityParameters,
              // skipping pyTempPlaceHolder.
              ClipboardProperty params = savePlanPage.getProperty("pySaveActivityParameters");
              Iterator fieldIter = params.iterator();
              while (fieldIter.hasNext()) {
                ClipboardProperty field = (ClipboardProperty) fieldIter.next();
                if (!field.getName().equals("pyTempPlaceHolder")) {
                  String paramValue = field.toString();
                  parameterMap.put(field.getName(), paramValue);
                }
              }
              dataSaveOption = new DataSaveOption(whenRule, whenParameters,
                      saveOptionType, saveOption, parameterMap, mValidateRule, updatesExternal);
            }
            if (dataSaveOption != null)
              mSaveOptionList.add(dataSaveOption);
          }
        }
      }
    }
  }
  /**
   * Adds each name/value pair from the list into paramMap and returns that same map. A null or
   * empty list returns it unchanged; pairs with a blank name or value are logged and skipped.
   */
  private StringMap populateParamMap(ClipboardProperty parameterList,StringMap paramMap){
    if( parameterList != null && (!parameterList.isEmpty()))
    {
      Iterator paramItr = parameterList.iterator();
      ClipboardProperty params=null;
      String paramName;
      String paramValue;
      while( paramItr.hasNext())
      {
        params =(ClipboardProperty)paramItr.next();
        paramName = params.getPageValue().getStringIfPresent("pyName");
        paramValue = params.getPageValue().getStringIfPresent("pyValue");
        if( isNullOrEmpty(paramName) || isNullOrEmpty(paramValue))
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");
          }
          continue;
        }
        paramMap.put( paramName, paramValue);
      }
    }
    return paramMap;
  }

  public boolean isPassCurrParamPageToPostActivity()
  {
    return mPassCurrParamPageToPostActivity;
  }

  /**
   * Always true, whatever the rule says.
   */
  public boolean isLoadAsynchronously()
  {
    return true;
  }

  /**
   * True only when at least one parameter name was collected. A queryable page always counts,
   * because of its implicit parameter. The stack-trace warning flags callers that run before
   * initialize finishes.
   */
  public boolean hasParameters()
  {
    if( !mIsInitialized && oLog.isWarnEnabled())
    {
      oLog.warn("hasParameters called for '" + mInstanceName + "' without intializing it properly", new Throwable());
    }
    
    return mParameters != null && mParameters.size() > 0;
  }

  public List getParameters()
  {
    return mParameters;
  }

  public String[][] getParameterDetails()
  {
    return mParameterMetaData;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public boolean isDataPageSavable()
  {
    return mDataPageIsSavable;
  }

  public String getPageListPropClassName()
  {
    return mPageListPropClassName;
  }

  public String getPageName()
  {
    return mPageName;
  }

  public String getLabel()
  {
    return mLabel;
  }

  public DeclarativePageConstantsAPI.Scope getScope()
  {
    return mScope;
  }

  public String getKey()
  {
    return mRuleKey;
  }

  public String getInstanceName()
  {
    return mInstanceName;
  }

  /**
   * The cache key, getKey and getHandle all return the rule key, so definitions are cached per
   * rule instance.
   */
  public String getCacheKey()
  {
    return mRuleKey;
  }

  public long getForcedExpireDateTime()
  {
    return mForcedExpireDateTime;
  }

  public void setForcedExpireDateTime(long aTime)
  {
    mForcedExpireDateTime = aTime;
  }

  public boolean useTimeout()
  {
    return mUseTimeout;
  }

  public boolean useWhen()
  {
    return mUseWhen;
  }

  public String getWhen()
  {
    return mWhen;
  }

  public long getTimeout()
  {
    return mTimeout;
  }

  public String getKeyPageReference()
  {
    return mKeyPageReference;
  }

  public char getPageStructure()
  {
    return mPageStructure;
  }

  public boolean allowExternalExpiration()
  {
    return mAllowExternalExpiration;
  }

  /**
   * Only 'y' counts as singleton.
   */
  public boolean isSingleton()
  {
    return mSingleton == 'y';
  }

  public boolean isRefreshOncePerInteraction()
  {
    return mRefreshOncePerInteraction;
  }

  /**
   * Get the name designated by a particular DeclarePageScope.
   * Currently use by toStringMap
   * @param aScope scope constant
   * @return text name for scope
   */
  static String getScopeName(DeclarativePageConstantsAPI.Scope aScope)
  {
    // Every scope except none is named by its enum text, such as "node"; none throws.
    if( DeclarativePageConstantsAPI.Scope.none != aScope)
    {
      return aScope.toString();
    }

    throw new PRRuntimeException( "unknown scope " + aScope);
  }

  public String toString()
  {
    return toStringMap().toString();
  }

  private StringMap mStringMapRep;

  /**
   * Return a Map structure representation of the declare page.
   * Does internal cacheing
   * @return map rep
   */
  public StringMap toStringMap()
  {
    // Built once and then reused until cleanForReuse clears it, so later changes to the expiry
    // time, staleness or statistics do not show here. Dates use the default locale's long date and
    // time format.
    if( mStringMapRep == null)
    {
      DateFormat df = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG);
      mStringMapRep = new HashStringMap();

      mStringMapRep.putString(  "key", getKey() );
      mStringMapRep.putString(  "forcedexpiredatetime", df.format(new Date( getForcedExpireDateTime())) );
      mStringMapRep.putString(  "scope", DeclarativePageDefinitionImpl.getScopeName( getScope()) );
      mStringMapRep.putString(  "class", getClassName() );
      mStringMapRep.putString(  "usetimeout", Boolean.toString( useTimeout()));
      mStringMapRep.putString(  "timeout", Long.toString( getTimeout()));
      mStringMapRep.putString(  "usewhen", Boolean.toString( useWhen()));
      mStringMapRep.putString(  "when", mWhen != null ? mWhen : "");
      // 'S' shows as "page"; any other structure shows as "page list".
      mStringMapRep.putString(  "structure", getPageStructure() == 'S' ? "page" : "page list");
      mStringMapRep.putString(  "datasourcelist", getMdataSourceList().toString() );
      mStringMapRep.putString(  "savable", Boolean.toString(isDataPageSavable()));
      if(isDataPageSavable())
      {
        // The save option list appears only for savable pages, since it stays null otherwise.
        mStringMapRep.putString(  "saveoptionlist", getDataSaveOptionList().toString() );
      }
      mStringMapRep.putString(  "parameters", getParameters().toString() );
      mStringMapRep.putString(  "accessgroup", getAccessGroup() );
      mStringMapRep.putString(  "checkedout", isCheckedOut() ? "true" : "false" );
      mStringMapRep.putString(  "loadrsl", getLoadingRuleSetList() != null ? getLoadingRuleSetList().toString() : "" );
      mStringMapRep.putString("loadrolelist",
        getLoadingRoleList() != null ? getLoadingRoleList().toString() : "");
      mStringMapRep.putString( "refreshOncePerInteraction", Boolean.toString( isRefreshOncePerInteraction()));
      mStringMapRep.putString( "type", getType() == DeclarativePageConstantsAPI.Type.editable ? "Editable" : "Read-Only");
      mStringMapRep.putString( "singleton", mSingleton == 'y' ? "Yes" : "No");
      // "NA" is shown when no key set was ever created.
      mStringMapRep.putString( "FilterKeys", getKeysToFilterList() != null ? getKeysToFilterList().toString() : "NA");
      mStringMapRep.putString( "postLoadActivity", getPostActivityName());
      mStringMapRep.putString(  "savable", Boolean.toString(isDataPageSavable()));
      mStringMapRep.putString(  "stats", mDataPageDefinitionTelemetryRecorder.toString());
    }


    return mStringMapRep;
  }

  /**
   * Get the access group.
   */
  public String getAccessGroup()
  {
    return mAccessGroup;
  }

  public List<String> getAppNames()
  {
    return mAppNames;
  }

  public boolean isCheckedOut()
  {
    return mIsCheckedOut;
  }

  public DeclarativePageConstantsAPI.Type getType()
  {
    return mType;
  }


  public StringMap getPagesAndClassesContext()
  {
    return mPagesAndClassesContext;
  }

  public StringMap getPagesAndClasses()
  {
    return mPagesAndClasses;
  }

  public boolean useNoFeaturePages()
  {
    return mUseNoFeaturePages;
  }

  public boolean useOldGenClipboardPages()
  {
    return mUseOldGenPages;
  }

  @Override
  public String getHandle()
  {
    return mRuleKey;
  }

  @Override
  public RuleSet getRuleset()
  {
    return mRuleSetSpec;
  }

  @Override
  public ClassDefinition getInstanceClass()
  {
    return mInstanceClass;
  }

  /**
   * Looked up in the class map on every call; returns null when the class is not defined.
   */
  @Override
  public ClassDefinition getObjectClass()
  {
    return PREngineProvider.getData().getClassMap().getDefOrNull(mClassName);
  }

  @Override
  public String getCircumstanceProperty() throws BadCircumstanceDateFormat
  {
    // This definition does not take part in circumstancing, so each circumstance accessor returns
    // null or NONE.
    return null;
  }

  @Override
  public RuleResolutionStatistics.CircumstanceType getCircumstanceType()
  {
    return RuleResolutionStatistics.CircumstanceType.NONE;
  }

  @Override
  public String getCircumstanceVal()
  {
    return null;
  }

  @Override
  public String getCircumstanceDateProperty()
  {
    return null;
  }

  @Override
  public Date getCircumstanceDate()
  {
    return null;
  }

  public ClipboardPage getPage(PRThread aThread)
  {
    // Logs a warning and then an error built from a throwaway exception, so the log shows the
    // caller's stack trace before a placeholder page is returned.
    oLog.warn("A clipboard page representation was expected from a declare page definition. This should not happen ideally. This is probably fine, but please report stack trace for debugging purposes.");
    try
    {
      throw new Exception();
    }
    catch (Exception e)
    {
      oLog.error(e);
      ClipboardPage page = null;
      if (aThread != null)
      {
        // With a thread, the placeholder page is of the definition's class; without one, it is a
        // pooled page with a fixed list class.
        page = aThread.createPage(mClassName, "");
      }
      else
      {
        page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", "Code-Pega-List");
      }
      return page;
    }
  }

  /**
   * The cache flag is ignored; the result is always the placeholder page from getPage.
   */
  public ClipboardPage getPage(PRThread aThread, boolean aUseCache)
  {
    return getPage(aThread);
  }

  public boolean isHidingRule()
  {
    return mIsHidingRule;
  }


  public List<DataSourceContainer> getMdataSourceList()
  {
    return mdataSourceList;
  }

  @Override
  public List<DataSaveOption> getDataSaveOptionList()
  {
    return mSaveOptionList;
  }

  /**
   * Whitespace counts as empty: null, "" and "   " all return true, while " a " returns false.
   */
  public static boolean isNullOrEmpty(String aValue)
  {
    if(aValue == null || aValue.trim().equals(""))
    {
      return true;
    }
    else
    {
      return false;
    }

  }
  /**
   * Returns one map per data source, in list order; the nested sources of an aggregate appear only
   * through their container's map.
   */
  public StringMap[] getDataSources()
  {
    StringMap[]dataSourceList = new StringMap[mdataSourceList.size()];
    for(int i=0;i<mdataSourceList.size();i++)
    {
      dataSourceList[i]=mdataSourceList.get(i).toStringMap();
    }
    return dataSourceList;
  }

  /**
   * The first data source's name; for a legacy definition this is the load activity. An empty list
   * makes get(0) throw.
   */
  public String getActivityName()
  {
    return getMdataSourceList().get(0).getDataSource();
  }

  public String getPostActivityName()
  {
    return mPostActivityName;
  }

  public StringMap getPostActivityParameters()
  {
    return mPostActivityParams;
  }

  public Set<String> getKeysToFilterList()
  {
    return aKeys;
  }

  public boolean isDefAsAllowDuplicates()
  {
    return aAllowDuplicates;
  }

  public boolean isRetrievePageByKeyEnabled()
  {
    return aEnableRetrievePageByKey;
  }

  public boolean allowIdle()
  {
    return mAllowIdle;
  }

  public String getParamsAsString()
  {
      return mParamsAsString;
  }

  /**
   * Only an editable page that is not savable reads pyUseNewGenPageForEditableDataPage; in every
   * other case the flag keeps its previous value.
   */
  @VisibleForTesting
  void setNewGenEditablePage(ClipboardPage aRuleDeclarePageInstance)
  {
    DeclarativePageConstantsAPI.Type dataPageType = getType();
    boolean isDataPageSavable = isDataPageSavable();

    if (dataPageType == DeclarativePageConstantsAPI.Type.editable && !isDataPageSavable)
    {
      String useNewGenPages = aRuleDeclarePageInstance.getStringIfPresent("pyUseNewGenPageForEditableDataPage");
      mUseNewGenPageForEditable = Boolean.parseBoolean(useNewGenPages);
    }
  }

  @VisibleForTesting
  void setUseNoFeaturePages(ClipboardPage aRuleDeclarePageInstance)
  {
    // Enabled only for read-only pages whose pyUseNewClipboard is "true", in any case.
    mUseNoFeaturePages = mType == DeclarativePageConstantsAPI.Type.readonly &&  Boolean.parseBoolean( aRuleDeclarePageInstance.getStringIfPresent( "pyUseNewClipboard"));
  }

  public boolean isNewGenEditablePage()
  {
    return mUseNewGenPageForEditable;
  }

  public boolean isRefreshDataPageAfterSaveEnabled()
  {
    return mRefreshDataPageAfterSave;
  }

  public int getSampleSize()
  {
    return mDataPageDefinitionTelemetryRecorder.getSampleSize();
  }

  public DataPageDefinitionTelemetryRecorder getStats()
  {
    return mDataPageDefinitionTelemetryRecorder;
  }
  
  public void recordStats(DeclarativePageInstance declarativePageInstance)
  {
    mDataPageDefinitionTelemetryRecorder.recordStats(declarativePageInstance);
  }
  
  /**
   * Builds a new metrics snapshot on each call; the ruleset is shown as null when it could not be
   * resolved during initialize.
   */
  public DataPageDefinitionMetrics getMetricsBean()
  {
    return new DataPageDefinitionMetrics(getKey(),
            getScope(),
            getType(),
            isDataPageSavable(),
            getRuleset() != null ? getRuleset().toString() : null,
            mDataPageDefinitionTelemetryRecorder.getSampleSize(),
            mDataPageDefinitionTelemetryRecorder.getCumulativeInstanceCount(),
            mDataPageDefinitionTelemetryRecorder.getSamplesCount()
            );  
  }
}
