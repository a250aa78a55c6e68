/*
 * Builds, once per class load, a tree of XML index mappings for a requestor pool status document,
 * and then turns each call to perform into a SAX wrapper attached to the step page. The root index
 * maps the NodeName, NodeID and Date text values and two child elements. One child is PoolList,
 * which holds repeated POOL elements whose attributes map through their own index. The other is
 * AsyncExecutorStatus, which maps two attributes. Each index is filled by a chain of private
 * methods, where every method adds one entry and calls the next. All indexes and metadata are
 * static final and shared by every instance, so perform holds no state between calls beyond the
 * parameter page it reads.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLBase;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper;
import com.lanritec.belvarex.priv.integration.xml.XmlIndex;
import com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class ra_model_pydefault_requestorpoolstatus_f244992c7a848007b925699911a014c8 extends AbstractFUASupport
  implements Activity, FUASupport
{
  /**
   * Static logger named after the rule; perform uses it only for one debug line.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.pyDefault.RequestorPoolStatus.PegaAES_Data_Management_JMX_RequestorPoolStatus.Model");

  /**
   * Stores the same context in both inherited fields, tools and pega; perform reads only tools.
   */
  public ra_model_pydefault_requestorpoolstatus_f244992c7a848007b925699911a014c8(PegaAPI context)
  {
    this.tools = context;
    this.pega = context;
  }

  /**
   * Shared with every call to perform: when nodeConfiguredForElementSubstitution is non-null, this
   * set and that node are passed to parse71DataModel; when it is null, neither is used.
   */
  private static Set elementSubstitutableSet = null;
  private static String nodeConfiguredForElementSubstitution = null;

  /**
   * Builds the index of the 13 POOL attributes by starting the chain at addPoolLongestWaitMapping.
   * It must run before createPoolListIndex, which embeds its result.
   */
  private static XmlIndexCollection createPoolAttributesIndex()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();

    addPoolAttributeMappings(builder);

    return builder.build();
  }

  // Each mapping method adds one entry and then delegates to the next in the chain.
  private static void addPoolAttributeMappings(XmlIndex.Builder builder)
  {
    addPoolLongestWaitMapping(builder);
  }

  private static void addPoolLongestWaitMapping(XmlIndex.Builder builder)
  {
    // Maps the LongestWait attribute, found at the PoolList, POOL, @LongestWait path and scoped to
    // each POOL element. The other twelve POOL mappings differ only in the name and in one char
    // flag.
    builder.addTextValueMapping("LongestWait", "", "@LongestWait", "PoolList{}\\POOL{}\\@LongestWait{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolTimeoutsMapping(builder);
  }

  private static void addPoolTimeoutsMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("Timeouts", "", "@Timeouts", "PoolList{}\\POOL{}\\@Timeouts{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolMostIdleMapping(builder);
  }

  private static void addPoolMostIdleMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("MostIdle", "", "@MostIdle", "PoolList{}\\POOL{}\\@MostIdle{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolMaxActiveMapping(builder);
  }

  private static void addPoolMaxActiveMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("MaxActive", "", "@MaxActive", "PoolList{}\\POOL{}\\@MaxActive{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolMaxWaitMapping(builder);
  }

  private static void addPoolMaxWaitMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("MaxWait", "", "@MaxWait", "PoolList{}\\POOL{}\\@MaxWait{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolActiveMapping(builder);
  }

  private static void addPoolActiveMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("Active", "", "@Active", "PoolList{}\\POOL{}\\@Active{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolAccessGroupMapping(builder);
  }

  private static void addPoolAccessGroupMapping(XmlIndex.Builder builder)
  {
    // This mapping uses the 'T' flag. AccessGroup, LastAccess, ServicePackage and Application use
    // 'T', while the other nine POOL attributes use 'N'.
    builder.addTextValueMapping("AccessGroup", "", "@AccessGroup", "PoolList{}\\POOL{}\\@AccessGroup{}", "POOL{}", false, "", false, false, 'T', 's', false, false, false, false);

    addPoolIdleMapping(builder);
  }

  private static void addPoolIdleMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("Idle", "", "@Idle", "PoolList{}\\POOL{}\\@Idle{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolLastAccessMapping(builder);
  }

  private static void addPoolLastAccessMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("LastAccess", "", "@LastAccess", "PoolList{}\\POOL{}\\@LastAccess{}", "POOL{}", false, "", false, false, 'T', 's', false, false, false, false);

    addPoolMostActiveMapping(builder);
  }

  private static void addPoolMostActiveMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("MostActive", "", "@MostActive", "PoolList{}\\POOL{}\\@MostActive{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolServicePackageMapping(builder);
  }

  private static void addPoolServicePackageMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("ServicePackage", "", "@ServicePackage", "PoolList{}\\POOL{}\\@ServicePackage{}", "POOL{}", false, "", false, false, 'T', 's', false, false, false, false);

    addPoolMaxIdleMapping(builder);
  }

  private static void addPoolMaxIdleMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("MaxIdle", "", "@MaxIdle", "PoolList{}\\POOL{}\\@MaxIdle{}", "POOL{}", false, "", false, false, 'N', 's', false, false, false, false);

    addPoolApplicationMapping(builder);
  }

  private static void addPoolApplicationMapping(XmlIndex.Builder builder)
  {
    // Application is the last link, so the POOL attribute chain stops here.
    builder.addTextValueMapping("Application", "", "@Application", "PoolList{}\\POOL{}\\@Application{}", "POOL{}", false, "", false, false, 'T', 's', false, false, false, false);
  }

  /**
   * Wraps the single POOL element mapping. It reads the static poolAttributesIndex, so that field
   * must already hold its value when this runs.
   */
  private static XmlIndexCollection createPoolListIndex()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();

    addPoolListMappings(builder);

    return builder.build();
  }

  private static void addPoolListMappings(XmlIndex.Builder builder)
  {
    addPoolElementMapping(builder);
  }

  private static void addPoolElementMapping(XmlIndex.Builder builder)
  {
    // Makes POOL a child element whose contents are resolved through poolAttributesIndex, scoped
    // to POOL and built on the POOL page class. It uses the 'L' flag, where the PoolList and
    // AsyncExecutorStatus mappings use 'S'.
    builder.addElementMapping("POOL", "POOL", poolAttributesIndex, "", "PoolList{}\\POOL{}", "POOL{}", 'L', "PegaAES-Data-Management-JMX-POOL", null, false, false);
  }

  private static XmlIndexCollection createAsyncExecutorIndex()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();

    addAsyncExecutorMappings(builder);

    return builder.build();
  }

  private static void addAsyncExecutorMappings(XmlIndex.Builder builder)
  {
    addMaxQueueLoadMapping(builder);
  }

  private static void addMaxQueueLoadMapping(XmlIndex.Builder builder)
  {
    // The executor attributes sit directly under AsyncExecutorStatus, so the scope argument is
    // empty, unlike the POOL attributes.
    builder.addTextValueMapping("MaxQueueLoad", "", "@MaxQueueLoad", "AsyncExecutorStatus{}\\@MaxQueueLoad{}", "", false, "", false, false, 'N', 's', false, false, false, false);

    addMaxQueueWaitTimeMapping(builder);
  }

  private static void addMaxQueueWaitTimeMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("MaxQueueWaitTime", "", "@MaxQueueWaitTime", "AsyncExecutorStatus{}\\@MaxQueueWaitTime{}", "", false, "", false, false, 'N', 's', false, false, false, false);
  }

  /**
   * Builds the top-level index that perform hands to every wrapper. Its chain reads poolListIndex
   * and asyncExecutorIndex, so both must be built first.
   */
  private static XmlIndexCollection createRootIndex()
  {
    XmlIndex.Builder builder = new XmlIndex.Builder();

    addRootMappings(builder);

    return builder.build();
  }

  private static void addRootMappings(XmlIndex.Builder builder)
  {
    addNodeNameMapping(builder);
  }

  private static void addNodeNameMapping(XmlIndex.Builder builder)
  {
    // Root values are mapped by bare names such as NodeName, not @ names. In the XPath-style
    // notation used here, that makes them element text rather than attributes.
    builder.addTextValueMapping("NodeName", "", "NodeName", "NodeName{}", "", false, "", false, false, 'T', 's', false, false, false, false);

    addNodeIDMapping(builder);
  }

  private static void addNodeIDMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("NodeID", "", "NodeID", "NodeID{}", "", false, "", false, false, 'T', 's', false, false, false, false);

    addDateMapping(builder);
  }

  private static void addDateMapping(XmlIndex.Builder builder)
  {
    builder.addTextValueMapping("Date", "", "Date", "Date{}", "", false, "", false, false, 'T', 's', false, false, false, false);

    addPoolListElementMapping(builder);
  }

  private static void addPoolListElementMapping(XmlIndex.Builder builder)
  {
    // Links the root to poolListIndex and maps PoolList onto the PoolList page class.
    builder.addElementMapping("PoolList", "PoolList", poolListIndex, "", "PoolList{}", "", 'S', "PegaAES-Data-Management-JMX-PoolList", null, false, false);

    addAsyncExecutorElementMapping(builder);
  }

  private static void addAsyncExecutorElementMapping(XmlIndex.Builder builder)
  {
    // Last root mapping; it links AsyncExecutorStatus to asyncExecutorIndex and ends the root
    // chain.
    builder.addElementMapping("AsyncExecutorStatus", "AsyncExecutorStatus", asyncExecutorIndex, "", "AsyncExecutorStatus{}", "", 'S', "PegaAES-Data-Management-JMX-AsyncExecutorStatus", null, false, false);
  }

  /**
   * Chooses a data map and a wrapper constructor from the parameter page, gives the wrapper the
   * raw XML and the step page's class, and attaches it to the step page. Nothing is returned; the
   * attached wrapper is the result.
   */
  public void perform()
  {
    try
    {
      ClipboardPage stepPage = this.tools.getStepPage();
      if (oLog.isDebugEnabled()) {
        oLog.debug("executing current parse rule with 7.1 assembler");
      }
      ParameterPage paramPage = this.tools.getParameterPage();

      Map map = null;
      PRObjectWrapper wrapper = null;
      Element rootElement = null;

      // With no substitution node set, the map is taken from the source parameter and cast to
      // HashMap. A null value gives a null map, while any other Map type throws
      // ClassCastException, which the catch below rewraps.
      if (nodeConfiguredForElementSubstitution == null)
        map = (HashMap)paramPage.getObject("source");
      else {
        // Otherwise the map is built by parsing the xmlString parameter with the static
        // substitution set and node.
        map = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"), elementSubstitutableSet, nodeConfiguredForElementSubstitution, paramPage);
      }
      // The fullest constructor needs a non-empty parentRuleContext and non-null
      // isElementSubstitutable and elementSubstitutableRoot. An empty string passes the last two
      // checks. For example, parentRuleContext "X" with isElementSubstitutable null skips this
      // branch and takes the next one.
      if ((paramPage.getString("parentRuleContext") != null) && (!paramPage.getString("parentRuleContext").equals("")) && (paramPage.getString("isElementSubstitutable") != null) && (paramPage.getString("elementSubstitutableRoot") != null))
      {
        wrapper = new ParseXMLSAXRuleWrapper(map, rootIndex, this.tools.getParameterPage().getString("parentRuleContext"), this.tools.getParameterPage().getString("isElementSubstitutable"), this.tools.getParameterPage().getString("elementSubstitutableRoot"), rootElement);
      }
      else if ((paramPage.getString("parentRuleContext") != null) && (!paramPage.getString("parentRuleContext").equals("")))
      {
        // Only the parent context is passed; any substitution parameters are ignored in this case.
        wrapper = new ParseXMLSAXRuleWrapper(map, rootIndex, this.tools.getParameterPage().getString("parentRuleContext"), rootElement);
      }
      else
      {
        // If parentRuleContext is null or empty, the wrapper gets just the map, rootIndex and the
        // still-null rootElement.
        wrapper = new ParseXMLSAXRuleWrapper(map, rootIndex, rootElement);
      }

      ((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));

      ((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(stepPage.getClassName());
      // Attaching happens last, after the input source and class name are set, so the page never
      // holds a wrapper without them. If any step throws, nothing is attached.
      stepPage.attachJavaObject(wrapper);
    }
    catch (Exception ex)
    {
      // Every checked or runtime exception becomes a PRRuntimeException. Its message is the fixed
      // text followed directly by the cause's message, with no separator, and the original
      // exception is not passed on.
      throw new PRRuntimeException("Parse XML runtime failed." + ex.getMessage());
    }
  }

  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "1f7a70f48f0769b0f11f7c273cc84972";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Data-Management-JMX-RequestorPoolStatus";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  /**
   * Builds a new two-element array on each call, holding the ruleset name first and then the
   * version from oTraceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Static fields initialise in textual order, so this one must stay above poolListIndex. If it
   * moved below, createPoolListIndex would read null.
   */
  private static final XmlIndexCollection poolAttributesIndex = createPoolAttributesIndex();

  /**
   * Must follow poolAttributesIndex and precede rootIndex, because each of those builders reads
   * the field above it.
   */
  private static final XmlIndexCollection poolListIndex = createPoolListIndex();

  private static final XmlIndexCollection asyncExecutorIndex = createAsyncExecutorIndex();

  /**
   * Declared after the three child indexes it embeds, so all of them are built when
   * createRootIndex reads them.
   */
  private static final XmlIndexCollection rootIndex = createRootIndex();

  /**
   * Returned by getUsedRules as the one rule this class depends on.
   */
  private static final String[] oDependencies = { "Rule-Parse-XML:PYDEFAULT!REQUESTORPOOLSTATUS" };

  /**
   * Returned by getDependentRuleInfos; it describes the same single rule listed in oDependencies.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PYDEFAULT!REQUESTORPOOLSTATUS", "Rule-Parse-XML", "PEGAAES-DATA-MANAGEMENT-JMX-REQUESTORPOOLSTATUS", false, "", "AESManagement", "01-01-01", "RULE-PARSE-XML PEGAAES-DATA-MANAGEMENT-JMX-REQUESTORPOOLSTATUS PYDEFAULT!REQUESTORPOOLSTATUS #20170117T081345.406 GMT", "!PYDEFAULT!REQUESTORPOOLSTATUS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 2005785110) };

  /**
   * Declared after every field above, it is shared by the instance trace getter and the static
   * ruleset getter.
   */
  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-DATA-MANAGEMENT-JMX-REQUESTORPOOLSTATUS PYDEFAULT!REQUESTORPOOLSTATUS #20170117T081345.406 GMT", "PegaAES-Data-Management-JMX-RequestorPoolStatus pyDefault RequestorPoolStatus", "AESManagement", "01-01-01", "20170117T081449.731 GMT");
}
