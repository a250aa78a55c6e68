/*
 * Packages a flow rule and the rules it references into the offline package held on the
 * "OfflinePackage" clipboard page. canProcess must run first, because it loads the flow page from
 * the database when no constructor supplied one. packageComponent then sets parameters and records
 * the key in the flow cache. It passes referenced when rules, decision tables, decision trees,
 * harnesses, flow actions, data transforms and sub flows to the package runtime, and finally
 * appends a trimmed copy of the flow as an offline item. The hash and call parameters carried by
 * the packager go onto the shared parameter page, and cleanup removes the flow page and its
 * start-case copy.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.ICache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FlowPackager extends BaseComponentPackager
{
  private static final String VERSION = ModuleVersion.register("$Id: FlowPackager.java 189300 2016-04-26 08:52:57Z devuser1 $");

  /**
   * Same value as the literal used for the cache name, the offline item category and the key
   * prefix.
   */
  public static final String CATEGORY = "RULE-OBJ-FLOW";
  private static final String PY_CONNECTORS = "pyConnectors";
  private static final String PY_SHAPES2 = "pyShapes";
  private static final String PY_IS_FORK = "pyIsFork";
  private static final String ACTION = "Action";
  private static final String PY_CONDITION_TYPE = "pyConditionType";
  private static final String PV_CLIENT_VAL = "PVClientVal";
  private static final String PY_FLOW_ACTION = "pyFlowAction";
  private static final String PY_WORK_PAGE = "pyWorkPage";
  private static final String PY_CLASS_NAME = "pyClassName";
  private static final String PY_ORIGINAL_CLASS_NAME = "pyOriginalClassName";
  private static final String PY_CALL_PARAMS = "pyCallParams";
  private static final String EMBEDDED_PAGE = "EmbeddedPage";
  private static final String DIFFERENT = "Different";
  private static final String CURRENT = "Current";
  private static final String PZ_IS_API = "pzIsAPI";
  private static final String PY_DEFINE_FLOW_ON = "pyDefineFlowOn";
  private static final String PY_IMPLEMENTATION = "pyImplementation";
  private static final String DATA_MO_ACTIVITY_SUB_PROCESS = "Data-MO-Activity-SubProcess";
  private static final String PX_OBJ_CLASS = "pxObjClass";
  private static final String DATA_MO_ACTIVITY_SCREENFLOW_SUB_PROCESS = "Data-MO-Activity-SubProcess-ScreenFlowProcess";
  private static final String PY_SHAPES = "pyShapes";
  private static final String PY_MODEL_PROCESS = "pyModelProcess";
  private String flowType;
  private String className;
  /**
   * Flow rule being packaged; set by the page constructor or loaded in canProcess, and removed
   * from the clipboard in cleanup.
   */
  private ClipboardPage flowPage;
  /**
   * Trimmed copy holding only the COPYPROPS properties; it exists only while packageFlowRule runs.
   */
  private ClipboardPage pageToPackage;
  /**
   * Copy of the pyStartCase flow, set only when that flow is packaged; processNewHarness does
   * nothing while it is null.
   */
  private ClipboardPage startCaseFlowPage;
  /**
   * Case type whose create and perform view harnesses are packaged; when null, those harnesses are
   * skipped.
   */
  ClipboardPage caseType = null;
  /**
   * When true, the flow is also listed in the Cases page's offline sub flow list.
   */
  private boolean isSubProcess;
  /**
   * Call parameters copied onto the parameter page, but only when a hash is also set.
   */
  private StringMap callParamsPage;
  /**
   * Hash of the sorted call parameters; it is passed to flow action packaging and set as the
   * pyParamHash parameter.
   */
  private String hash;

  /**
   * Only these properties end up in the packaged flow JSON; every other property of the flow page
   * is dropped.
   */
  public static final String[] COPYPROPS = { "pzInsKey", "pyFromTasks", "pyModelProcess", "pyFlowData", "pyClassName", "pyFlowType", "pyStartActivity", "pyCategory", "pyStartingHarness", "pySkipNewHarness", "pyConfirmHarness", "pyOriginalClassName" };
  public static final String FLOW_TYPE = "pyFlowType";

  /**
   * Class and flow type are taken from the page, and the page is kept, so canProcess returns true
   * without a database read.
   */
  public FlowPackager(ClipboardPage flowPage)
  {
    this(flowPage.getString("pyClassName"), flowPage.getString("pyFlowType"));
    this.flowPage = flowPage;
  }

  public FlowPackager(String className, String flowType)
  {
    this.className = className;

    this.flowType = flowType;
  }

  public FlowPackager(String className, String flowType, StringMap callParamsPage)
  {
    this(className, flowType);
    this.callParamsPage = callParamsPage;
  }

  public FlowPackager(ClipboardPage caseType, String flowClass, String flowType, boolean isSubProcess)
  {
    this(flowClass, flowType);
    this.isSubProcess = isSubProcess;
    this.caseType = caseType;
  }

  public FlowPackager(String flowClass, String flowType, StringMap callParamsPage, boolean isSubProcess)
  {
    this(flowClass, flowType, callParamsPage);
    this.isSubProcess = isSubProcess;
  }

  public FlowPackager(String flowClass, String flowType, StringMap callParamsPage, boolean isSubProcess, String hash)
  {
    this(flowClass, flowType, callParamsPage);
    this.isSubProcess = isSubProcess;
    this.hash = hash;
  }

  /**
   * Only this constructor passes a thread to the base class.
   */
  public FlowPackager(IPRThread thread, String className, String flowType)
  {
    super(thread);
    this.className = className;
    this.flowType = flowType;
  }

  @Override
  public void packageComponent()
  {
    // Keep a copy of the start case flow so the "New" harness can be packaged later
    if (this.flowPage.getString("pyRuleName").equalsIgnoreCase("pyStartCase"))
    {
      // The named page is cleared before copying, so properties left over from an earlier flow do
      // not linger.
      this.startCaseFlowPage = getTools().findPage("pyStartCaseFlow", false);
      this.startCaseFlowPage.clear();

      this.startCaseFlowPage.putString("pxObjClass", this.flowPage.getClassName());
      this.startCaseFlowPage.putAll(this.flowPage, (byte)1);
      this.startCaseFlowPage.addMessages(this.flowPage);
    }

    // These parameters are set on the shared parameter page before anything is packaged, so every
    // later step in this method runs with them in place.
    getTools().putParamValue("InsClass", this.className);
    getTools().putParamValue("FlowType", this.flowPage.getString("pyFlowType"));
    getTools().putParamValue("SkipNewHarness", this.flowPage.getString("pySkipNewHarness"));

    // Registers the key before any referenced rule is handed to the runtime.
    addToCache();

    getPackageRuntime().packageReferencedWhenRules(this.flowPage);
    getPackageRuntime().packageReferencedDecisionTables(this.flowPage);
    getPackageRuntime().packageReferencedDecisionTrees(this.flowPage);

    processAllHarnesses();

    // Call parameters apply only when a hash accompanies them; they go on after harnesses and
    // before flow actions, so flow actions, sub flows and the flow rule run with them.
    if ((this.hash != null) && (this.callParamsPage != null))
    {
      getTools().putParamValue("pyParamHash", this.hash);

      getTools().getParameterPage().putAll(this.callParamsPage);
    }

    processAllFlowActions();
    packageSubFlows();
    packageFlowRule();
    updateFlowsForOfflinePage();
  }

  private void addToCache()
  {
    ICache flowCache = getPackageRuntime().getCacheManager().getCache("RULE-OBJ-FLOW");

    // The key is stored mapped to itself.
    flowCache.put(getKey(), getKey());
  }

  private void processCaseDefaultHarnesses()
  {
    // Nothing is packaged without a case type; the create harness call passes an extra true flag
    // that the perform harness call omits.
    if (this.caseType != null)
    {
      String createHarnessName = this.caseType.getPage("pyCreateCaseView").getString("pyLabel");
      String performHarnessName = this.caseType.getPage("pyPerformCaseView").getString("pyLabel");

      String harnessClass = this.caseType.getString("pyClassName");

      getPackageRuntime().packageHarness(createHarnessName, "pyWorkPage", harnessClass, "Perform", "-1", true);

      getPackageRuntime().packageHarness(performHarnessName, "pyWorkPage", harnessClass, "Perform", "-1");
    }
  }

  private void processAllHarnesses()
  {
    Iterator shapeIterator = this.flowPage.getPage("pyModelProcess").getProperty("pyShapes").iterator();

    ClipboardPage workPage = getTools().findPage("pyWorkPage");
    // Harness class comes from the current pyWorkPage, not from the flow's own class.
    String harnessClass = workPage.getString("pxObjClass");
    String harnessType = "Perform";

    while (shapeIterator.hasNext())
    {
      ClipboardProperty shapeProp = (ClipboardProperty)shapeIterator.next();
      ClipboardPage shapePage = shapeProp.getPageValue();

      String harnessPurpose = shapePage.getString("pyHarnessPurpose");
      String screenFlowHarness = shapePage.getString("pyScreenFlowHarness");

      // A purpose of "Review", in any case, is packaged with type Review; any other non-empty
      // purpose uses Perform. Example: purpose "Confirm" gives harness "Confirm" with type
      // Perform.
      if (!StringUtils.isEmpty(harnessPurpose))
        if ("Review".equalsIgnoreCase(harnessPurpose))
        {
          getPackageRuntime().packageHarness(harnessPurpose, "pyWorkPage", harnessClass, harnessPurpose, "-1");
        }
        else
        {
          getPackageRuntime().packageHarness(harnessPurpose, "pyWorkPage", harnessClass, harnessType, "-1");
        }
      // Each shape without a screen flow harness calls processCaseDefaultHarnesses, which does
      // nothing when caseType is null.
      if (!StringUtils.isEmpty(screenFlowHarness))
      {
        getPackageRuntime().packageHarness(screenFlowHarness, "pyWorkPage", harnessClass, harnessType, "-1");
      }
      else
      {
        processCaseDefaultHarnesses();
      }

    }

    // The Review harness is requested twice, once for the work class and once for the base class
    // "Work-".
    harnessType = "Review";
    getPackageRuntime().packageHarness(harnessType, "pyWorkPage", harnessClass, harnessType, "-1");
    getPackageRuntime().packageHarness(harnessType, "pyWorkPage", "Work-", harnessType, "-1");

    harnessType = "Confirm";
    String harnessName = this.flowPage.getString("pyConfirmHarness");
    // The Confirm harness is packaged only when the flow names one.
    if (!harnessName.isEmpty())
    {
      getPackageRuntime().packageHarness(harnessName, "pyWorkPage", harnessClass, harnessType, "-1");
    }

    processNewHarness(workPage);
  }

  /**
   * Packages the starting harness as type New, but only when the flow names one, a start case copy
   * exists and pySkipNewHarness is not "true". The Work- New activity runs on pyWorkPage, so that
   * page is backed up first and restored afterwards.
   */
  private void processNewHarness(ClipboardPage onPage) {
    ClipboardPage workPage;
    String harnessType = "New";
    workPage = onPage;
    String startHarness = this.flowPage.getString("pyStartingHarness");

    if ((!StringUtils.isEmpty(startHarness)) && (this.startCaseFlowPage != null))
    {
      boolean isSkipNewHarness = "true".equalsIgnoreCase(this.flowPage.getString("pySkipNewHarness"));
      if (!isSkipNewHarness)
      {
        // flowHarness comes from the start case copy, while the harness packaged below is this
        // flow's own pyStartingHarness.
        getTools().putParamValue("flowHarness", this.startCaseFlowPage.getString("pyStartingHarness"));
        getTools().putParamValue("HarnessMode", "");
        getTools().putParamValue("workPage", "pyWorkPage");
        getTools().putParamValue("tempItem", "");
        getTools().putParamValue("InsClass", this.className);

        // Back up the work page; it is restored after packaging the harness
        ClipboardPage tempWorkPage = null;
        tempWorkPage = getTools().findPage("TempWorkPage", false);

        tempWorkPage.clear();
        tempWorkPage.putString("pxObjClass", workPage.getClassName());

        tempWorkPage.putAll(workPage, (byte)1);
        tempWorkPage.addMessages(workPage);

        StringMap activityKeys = new HashStringMap();
        activityKeys.putString("pyClassName", "Work-");
        activityKeys.putString("pyActivityName", "New");
        getTools().doActivity(activityKeys, workPage, getTools().getParameterPage());

        // The work page is looked up again after the activity, then given this packager's class
        // and the ID "temp" before the harness is packaged.
        workPage = getTools().findPage("pyWorkPage");
        workPage.putString("pyClassName", this.className);
        workPage.putString("pyID", "temp");

        getPackageRuntime().packageHarness(startHarness, "pyWorkPage", this.className, harnessType, "");

        // Restore step: pyWorkPage is cleared and refilled from the backup, and then the backup
        // page is removed.
        workPage = getTools().findPage("pyWorkPage", true);
        workPage.clear();
        workPage.putString("pxObjClass", tempWorkPage.getClassName());
        workPage.putAll(tempWorkPage, (byte)1);
        workPage.addMessages(tempWorkPage);
        tempWorkPage.removeFromClipboard();
      }
    }
  }

  private void copyRequiredPropsToPage()
  {
    // Properties in COPYPROPS that are absent from the flow are skipped rather than added empty.
    pageToPackage = getTools().createPage(flowPage.getString("pxObjClass"), "TempPageCopy");
    for (String propName : COPYPROPS)
    {
      ClipboardProperty propRef = flowPage.getIfPresent(propName);
      if (propRef != null)
        pageToPackage.put(propRef);
    }
  }

  private void packageFlowRule() {
    copyRequiredPropsToPage();

    ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
    // In delta sync, a remove item for the same key is appended before the add item, so the
    // package holds a remove followed by an add.
    if (getPackageRuntime().isDeltaSync())
    {
      ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");

      removeOfflineItemPage.putString("pyCategory", "RULE-OBJ-FLOW");
      removeOfflineItemPage.putString("pyKey", getKey());
      removeOfflineItemPage.putString("pyOperation", "remove");
      offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
    }

    ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
    offlineItemPage.putString("pyCategory", "RULE-OBJ-FLOW");
    // pyData is the JSON of the trimmed copy, not of the full flow page.
    offlineItemPage.putString("pyData", pageToPackage.getJSON(false));
    offlineItemPage.putString("pyKey", getKey());
    offlineItemPage.putString("pyOperation", "add");

    // The embedded pySIIP page carries identity data: the class derived from pzInsKey, the key
    // itself and the update time.
    ClipboardPage siipPage = offlineItemPage.getProperty("pySIIP").getPageValue();

    siipPage.putString("pyCategory", "RULE-OBJ-FLOW");
    siipPage.putString("pyActualClass", getClassNameFromInsKey(flowPage.getString("pzInsKey")));
    siipPage.putString("pzInsKey", flowPage.getString("pzInsKey"));
    siipPage.putString("pxObjClass", "Embed-SIIP");
    siipPage.putString("pxUpdateDateTime ", flowPage.getString("pxUpdateDateTime "));
    siipPage.putString("pyKey", getKey());
    offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);

    // The trimmed copy is removed once it has been serialized.
    pageToPackage.removeFromClipboard();
  }

  private void packageSubFlows()
  {
    // Hands the flow of each sub-process shape to the runtime to be packaged as a sub flow.
    ClipboardProperty shapes = this.flowPage.getPage("pyModelProcess").getProperty("pyShapes");

    Iterator shapeIterator = shapes.iterator();

    while (shapeIterator.hasNext())
    {
      ClipboardProperty shapeProp = (ClipboardProperty)shapeIterator.next();
      ClipboardPage shapePage = shapeProp.getPageValue();

      // Only sub-process shapes reference sub flows
      if ((!shapePage.getString("pxObjClass").equalsIgnoreCase("Data-MO-Activity-SubProcess")) && (!shapePage.getString("pxObjClass").equalsIgnoreCase("Data-MO-Activity-SubProcess-ScreenFlowProcess")))
      {
        continue;
      }

      // subProcClass stays empty unless pyDefineFlowOn is "Current", in which case it is this
      // flow's class.
      String subProcName = shapePage.getString("pyImplementation");
      String subProcClass = "";
      if (shapePage.getString("pyDefineFlowOn").equalsIgnoreCase("Current"))
        subProcClass = this.className;
      else if ((shapePage.getString("pyDefineFlowOn").equalsIgnoreCase("Different")) || (shapePage.getString("pyDefineFlowOn").equalsIgnoreCase("EmbeddedPage")));
      ClipboardProperty callParamsProp = shapePage.getProperty("pyCallParams");

      // The parameterized path is taken only when the shape has call parameters and pzIsAPI is
      // exactly "true".
      if ((callParamsProp.size() > 0) && ("true".equals(shapePage.getStringIfPresent("pzIsAPI"))))
      {
        // Sort parameters so the hash does not depend on their order
        TreeMap<String, Object> sortMap = new TreeMap<>(callParamsProp.getPageValue());
        // Example: parameters {b=2, a=1} sort to a, b and hash the string "a1b2"; the same set in
        // any order gives the same hash.
        String genHash = generateHash(sortMap);
        // The hash is written on the shape, which sits inside pyModelProcess, before
        // packageFlowRule serializes that property.
        shapePage.getProperty("pyParamHash").setValue(genHash);
        oLog.debug("ENGINE API:Queue sub flow packaging with parameter property[" + subProcName + ", " + subProcClass + "]");

        getPackageRuntime().packageFlowRule(subProcClass, subProcName, callParamsProp.getPageValue(), true, genHash);
      }
      else
      {
        getPackageRuntime().packageFlowRule(null, subProcClass, subProcName, true);
      }
    }
  }

  private void updateFlowsForOfflinePage()
  {
    // Only sub process packagers add an entry, and the entry records just the flow type and class.
    if (this.isSubProcess)
    {
      ClipboardPage casePage = getTools().findPage("Cases");
      ClipboardPage embedSubFlowPage = getTools().createPage("Rule-Obj-Flow", "");

      embedSubFlowPage.putString("pyFlowType", this.flowType);
      embedSubFlowPage.putString("pyClassName", this.className);
      ClipboardProperty embedSubFlowList = (ClipboardProperty)casePage.get("pyCaseSubflowsForOffline");

      embedSubFlowList.add(embedSubFlowPage);
    }
  }

  @Override
  public String getKey()
  {
    // Key is the object class, flow class and flow type, upper-cased. Example: "Rule-Obj-Flow",
    // "Work-Order", "Approve" give "RULE-OBJ-FLOW WORK-ORDER!APPROVE". It reads flowPage, so a
    // flow page must be loaded.
    return (this.flowPage.getString("pxObjClass") + " " + this.flowPage.getString("pyClassName") + "!" + this.flowPage.getString("pyFlowType")).toUpperCase();
  }

  @Override
  public String getKeyWithCategory()
  {
    // Example: "RULE-OBJ-FLOW!RULE-OBJ-FLOW WORK-ORDER!APPROVE".
    return "RULE-OBJ-FLOW!" + getKey();
  }

  @Override
  public boolean canProcess()
  {
    // A page given at construction is accepted as is; otherwise the flow is opened by class and
    // type, and blank inputs, a null result or a database error return false.
    if (this.flowPage == null)
    {
      if ((!StringUtils.isBlank(this.flowType)) && (!StringUtils.isBlank(this.className)))
      {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "RULE-OBJ-FLOW");
        keys.putString("pyFlowType", this.flowType);
        keys.putString("pyClassName", this.className);
        try
        {
          this.flowPage = getTools().getDatabase().open(keys, false);

          if (this.flowPage != null)
          {
            // The stored class is kept in pyOriginalClassName, then pyClassName is overwritten
            // with the requested class, so getKey and the packaged copy use the requested class.
            this.flowPage.putString("pyOriginalClassName", this.flowPage.getString("pyClassName"));
            this.flowPage.putString("pyClassName", this.className);
            return true;
          } oLog.debug("ENGINE API:Error opening case from DB for inputs[" + this.flowType + ", " + this.className + "]");

          return false;
        }
        catch (DatabaseException e)
        {
          oLog.error("ENGINE API:Error opening case from DB for inputs[" + this.flowType + ", " + this.className + "]" + e);
          return false;
        }
      }return false;
    }return true;
  }

  @Override
  public void cleanup()
  {
    // Nothing is removed when no flow page was loaded, and that includes the start case copy.
    if (this.flowPage != null)
    {
      this.flowPage.removeFromClipboard();

      if (this.startCaseFlowPage != null)
      {
        this.startCaseFlowPage.removeFromClipboard();
        this.startCaseFlowPage = null;
      }

    }

  }

  private void processAllFlowActions()
  {
    String category = this.flowPage.getString("pyCategory");

    // Screen flows take flow actions from both shapes and connectors; other flows take them from
    // connectors only.
    if ("ScreenFlow".equalsIgnoreCase(category))
    {
      ClipboardProperty shapeProperty = this.flowPage.getPage("pyModelProcess").getProperty("pyShapes");
      ClipboardProperty connectorProperty = this.flowPage.getPage("pyModelProcess").getProperty("pyConnectors");

      processShapes(shapeProperty);
      processConnectors(connectorProperty);
    }
    else
    {
      ClipboardProperty connectorProperty = this.flowPage.getPage("pyModelProcess").getProperty("pyConnectors");
      processConnectors(connectorProperty);
    }
  }

  private void processConnectors(ClipboardProperty connectorProperty)
  {
    String flowActionName;
    String modelName;
    String flowActionClassName;
    Iterator connectorIterator = connectorProperty.iterator();

    while (connectorIterator.hasNext())
    {
      ClipboardPage connectorPage = ((ClipboardProperty)connectorIterator.next()).getPageValue();
      flowActionName = connectorPage.getString("pyExpression");
      modelName = connectorPage.getString("pyModel");
      // The class is read from pyWorkPage again for each connector.
      flowActionClassName = getTools().findPage("pyWorkPage", true).getString("pxObjClass");

      // A connector's model names a data transform, which is packaged for the work page's class.
      if (!StringUtils.isEmpty(modelName))
      {
        getPackageRuntime().packageDataTransform(flowActionClassName, modelName);
      }
      // A flow action is packaged only for a non-fork connector of condition type "Action" that
      // has an expression; both string checks are case-sensitive.
      if ((!StringUtils.isEmpty(flowActionName)) && (connectorPage.getString("pyConditionType").equals("Action")) && (!connectorPage.getString("pyIsFork").equals("true")))
      {
        // PVClientVal is set to "true" before every flow action is handed to the runtime.
        getTools().putParamValue("PVClientVal", "true");
        getPackageRuntime().packageFlowAction(flowActionName, "pyWorkPage", flowActionClassName, this.hash);
      }

    }

  }

  private void processShapes(ClipboardProperty shapeProperty)
  {
    String flowActionName;
    Iterator shapeIterator = shapeProperty.iterator();

    while (shapeIterator.hasNext())
    {
      ClipboardPage shapePage = ((ClipboardProperty)shapeIterator.next()).getPageValue();
      flowActionName = shapePage.getString("pyFlowAction");
      if (!StringUtils.isEmpty(flowActionName))
      {
        String flowActionClassName = getTools().findPage("pyWorkPage", true).getString("pxObjClass");

        getTools().putParamValue("PVClientVal", "true");
        getPackageRuntime().packageFlowAction(flowActionName, "pyWorkPage", flowActionClassName, this.hash);
      }
    }
  }

  /**
   * Joins each key with its value in the map's iteration order and returns the SHA-256 digest as
   * lowercase hex; BigInteger drops any leading zeros.
   */
  private String generateHash(Map<String, Object> map)
  {
    StringBuilder stream = new StringBuilder();
    for (String key : map.keySet())
    {
      stream.append(key).append(map.get(key));
    }
    String result = "";
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.reset();
      digest.update(stream.toString().getBytes("UTF8"));
      result = new BigInteger(1, digest.digest()).toString(16);
    }
    catch (NoSuchAlgorithmException e)
    {
      // Fallback is the builder's hashCode in decimal, a different format from the hex digest.
      result = String.valueOf(stream.hashCode());
    }
    catch (UnsupportedEncodingException e)
    {
      result = String.valueOf(stream.hashCode());
    }

    return result;
  }

  @Override
  public void processDuplicate()
  {
    // Only packagers that carry a hash do any work for a duplicate; all others return at once.
    if (this.hash == null)
      return;
    if (this.callParamsPage != null)
    {
      getTools().putParamValue("pyParamHash", this.hash);

      getTools().getParameterPage().putAll(this.callParamsPage);
    }

    // Flow actions are packaged again under this hash and these parameters; afterwards pyParamHash
    // is blanked, but the copied call parameters stay on the page.
    processAllFlowActions();

    if (this.callParamsPage != null)
    {
      getTools().putParamValue("pyParamHash", "");
    }
  }
}
