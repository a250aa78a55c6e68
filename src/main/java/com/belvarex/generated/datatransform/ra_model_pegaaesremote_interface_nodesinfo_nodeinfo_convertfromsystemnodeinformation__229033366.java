/*
 * Copies node and runtime details from the clipboard page named NodeInformation, of class
 * Data-SystemOperations-NodeInformation, onto the step page the transform runs against. The
 * constructor builds one reusable scalar query per source property, using the QueryBuilderFactory
 * taken from the Loadtime. evaluate then runs steps numbered "1" through "29", and each step
 * resolves one query against the source page and writes the result to one target property through
 * setViaPropRef. Every step sits between an actionProlog and an actionEpilog call, and all steps
 * share one RuntimeTraceContext, so tracing sees them in order. Most values are copied unchanged
 * as strings, but the system start time is reformatted first; a failing step records the error,
 * ends tracing and rethrows.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * The steps are fixed when the class is built, and instances hold only final queries, so evaluate
 * keeps all per-call state in local variables.
 */
public class ra_model_pegaaesremote_interface_nodesinfo_nodeinfo_convertfromsystemnodeinformation__229033366 extends AbstractDataTransform
{

  /**
   * Target reference for ProductionLevel. In this array and every PropRef array below, only the
   * third element is filled, and it names the property on the step page. Each array is passed to
   * setViaPropRef together with the dotted name, such as ".ProductionLevel". The arrays are static
   * and final, but their elements are not protected, so writing into one would change the target
   * for every instance.
   */
  private static final String productionLevelPropRef[] = { "", "", "ProductionLevel", "" };

  private static final String areConcurrentSessionsAllowedPropRef[] = { "", "", "AreConcurrentSessionsAllowed", "" };

  private static final String javaVMVersionPropRef[] = { "", "", "JavaVMVersion", "" };

  private static final String isMultiThreadEnabledPropRef[] = { "", "", "IsMultiThreadEnabled", "" };

  private static final String nodeIdPropRef[] = { "", "", "NodeID", "" };

  /**
   * ClusterName is filled in step 6 from the pxSystemName query, so its source name does not match
   * its target name.
   */
  private static final String clusterNamePropRef[] = { "", "", "ClusterName", "" };

  /**
   * Filled by numberListenersQuery, which reads pxNumberListeners; the source name has no "Of", so
   * the names do not line up by text.
   */
  private static final String numberOfListenersPropRef[] = { "", "", "NumberOfListeners", "" };

  private static final String osArchPropRef[] = { "", "", "OSArch", "" };

  private static final String fileEncodingPropRef[] = { "", "", "FileEncoding", "" };

  private static final String buildNamePropRef[] = { "", "", "BuildName", "" };

  private static final String buildMinorVersionPropRef[] = { "", "", "BuildMinorVersion", "" };

  private static final String buildMajorVersionPropRef[] = { "", "", "BuildMajorVersion", "" };

  private static final String totalMemoryPropRef[] = { "", "", "TotalMemory", "" };

  private static final String javaVMNamePropRef[] = { "", "", "JavaVMName", "" };

  private static final String buildLabelPropRef[] = { "", "", "BuildLabel", "" };

  private static final String javaVMVendorPropRef[] = { "", "", "JavaVMVendor", "" };

  private static final String buildDatePropRef[] = { "", "", "BuildDate", "" };

  private static final String nodeShortDescriptionPropRef[] = { "", "", "NodeShortDescription", "" };

  private static final String nodeTypePropRef[] = { "", "", "NodeType", "" };

  private static final String javaVendorPropRef[] = { "", "", "JavaVendor", "" };

  private static final String serverNamePropRef[] = { "", "", "ServerName", "" };

  private static final String javaVersionPropRef[] = { "", "", "JavaVersion", "" };

  /**
   * SystemStartTime receives a formatted string built in step 24, not the raw source value.
   */
  private static final String systemStartTimePropRef[] = { "", "", "SystemStartTime", "" };

  private static final String javaVMInfoPropRef[] = { "", "", "JavaVMInfo", "" };

  private static final String osNamePropRef[] = { "", "", "OSName", "" };

  private static final String javaCompilerPropRef[] = { "", "", "JavaCompiler", "" };

  private static final String osVersionPropRef[] = { "", "", "OSVersion", "" };

  private static final String javaFullVersionPropRef[] = { "", "", "JavaFullVersion", "" };

  private static final String javaHomePropRef[] = { "", "", "JavaHome", "" };

  /**
   * The queries are final and built once in the constructor, then reused by every evaluate call.
   * Each one reads a single px-prefixed scalar property from the page it is resolved against.
   */
  private final ScalarValueQuery numberListenersQuery;

  private final ScalarValueQuery isMultiThreadEnabledQuery;

  private final ScalarValueQuery areConcurrentSessionsAllowedQuery;

  private final ScalarValueQuery productionLevelQuery;

  private final ScalarValueQuery totalMemoryQuery;

  private final ScalarValueQuery systemStartTimeQuery;

  private final ScalarValueQuery serverNameQuery;

  private final ScalarValueQuery nodeTypeQuery;

  private final ScalarValueQuery nodeShortDescriptionQuery;

  private final ScalarValueQuery osVersionQuery;

  private final ScalarValueQuery osNameQuery;

  private final ScalarValueQuery osArchQuery;

  private final ScalarValueQuery nodeIdQuery;

  private final ScalarValueQuery javaVMVersionQuery;

  private final ScalarValueQuery javaVMVendorQuery;

  private final ScalarValueQuery javaVMNameQuery;

  private final ScalarValueQuery javaVMInfoQuery;

  private final ScalarValueQuery javaVersionQuery;

  private final ScalarValueQuery javaVendorQuery;

  private final ScalarValueQuery javaHomeQuery;

  private final ScalarValueQuery javaFullVersionQuery;

  private final ScalarValueQuery javaCompilerQuery;

  private final ScalarValueQuery fileEncodingQuery;

  /**
   * Reads pxSystemName, but its result is written to ClusterName; this class has no SystemName
   * target.
   */
  private final ScalarValueQuery systemNameQuery;

  private final ScalarValueQuery buildNameQuery;

  private final ScalarValueQuery buildMinorVersionQuery;

  private final ScalarValueQuery buildMajorVersionQuery;

  private final ScalarValueQuery buildLabelQuery;

  private final ScalarValueQuery buildDateQuery;


  /**
   * Static trace descriptor shared by all instances and handed to the superclass constructor. It
   * carries the rule's key, name and ruleset strings for trace output.
   */
  private final static RuleTraceInfo ruleTracer = new RuleTraceInfo(
    "RULE-OBJ-MODEL PEGAAESREMOTE-INTERFACE-NODESINFO-NODEINFO CONVERTFROMSYSTEMNODEINFORMATION #20180726T150408.568 GMT",
    "PegaAESRemote-Interface-NodesInfo-NodeInfo ConvertFromSystemNodeInformation",
    "PegaAESRemote",
    "08-01-01",
    "20180726T150408.568 GMT");

  /**
   * Builds every query eagerly, so evaluate only resolves them. Each query comes from a fresh
   * builder returned by create() and is named by one scalar property, so builders share no state.
   */
  public ra_model_pegaaesremote_interface_nodesinfo_nodeinfo_convertfromsystemnodeinformation__229033366( Loadtime loadtime )
  {
    // Passes ruleTracer to the base class, which supplies tracerInfo, actionProlog, actionEpilog
    // and traceActionEnd used by evaluate.
    super(ruleTracer, true);
    // Only the factory is taken from loadtime, and it is not kept as a field, because all queries
    // are built within this constructor.
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    this.buildDateQuery = queryBuilderFactory.create().scalarProperty("pxBuildDate").buildScalarValueQuery();

    this.buildLabelQuery = queryBuilderFactory.create().scalarProperty("pxBuildLabel").buildScalarValueQuery();

    this.buildMajorVersionQuery = queryBuilderFactory.create().scalarProperty("pxBuildMajorVersion").buildScalarValueQuery();

    this.buildMinorVersionQuery = queryBuilderFactory.create().scalarProperty("pxBuildMinorVersion").buildScalarValueQuery();

    this.buildNameQuery = queryBuilderFactory.create().scalarProperty("pxBuildName").buildScalarValueQuery();

    // Named for the system, but in step 6 its result becomes ClusterName.
    this.systemNameQuery = queryBuilderFactory.create().scalarProperty("pxSystemName").buildScalarValueQuery();

    this.fileEncodingQuery = queryBuilderFactory.create().scalarProperty("pxFileEncoding").buildScalarValueQuery();

    this.javaCompilerQuery = queryBuilderFactory.create().scalarProperty("pxJavaCompiler").buildScalarValueQuery();

    this.javaFullVersionQuery = queryBuilderFactory.create().scalarProperty("pxJavaFullVersion").buildScalarValueQuery();

    this.javaHomeQuery = queryBuilderFactory.create().scalarProperty("pxJavaHome").buildScalarValueQuery();

    this.javaVendorQuery = queryBuilderFactory.create().scalarProperty("pxJavaVendor").buildScalarValueQuery();

    this.javaVersionQuery = queryBuilderFactory.create().scalarProperty("pxJavaVersion").buildScalarValueQuery();

    this.javaVMInfoQuery = queryBuilderFactory.create().scalarProperty("pxJavaVMInfo").buildScalarValueQuery();

    this.javaVMNameQuery = queryBuilderFactory.create().scalarProperty("pxJavaVMName").buildScalarValueQuery();

    this.javaVMVendorQuery = queryBuilderFactory.create().scalarProperty("pxJavaVMVendor").buildScalarValueQuery();

    this.javaVMVersionQuery = queryBuilderFactory.create().scalarProperty("pxJavaVMVersion").buildScalarValueQuery();

    // Reads pxNodeId; step 17 writes the result to NodeID, whose name differs only in letter case.
    this.nodeIdQuery = queryBuilderFactory.create().scalarProperty("pxNodeId").buildScalarValueQuery();

    this.osArchQuery = queryBuilderFactory.create().scalarProperty("pxOSArch").buildScalarValueQuery();

    this.osNameQuery = queryBuilderFactory.create().scalarProperty("pxOSName").buildScalarValueQuery();

    this.osVersionQuery = queryBuilderFactory.create().scalarProperty("pxOSVersion").buildScalarValueQuery();

    this.nodeShortDescriptionQuery = queryBuilderFactory.create().scalarProperty("pxNodeShortDescription").buildScalarValueQuery();

    this.nodeTypeQuery = queryBuilderFactory.create().scalarProperty("pxNodeType").buildScalarValueQuery();

    this.serverNameQuery = queryBuilderFactory.create().scalarProperty("pxServerName").buildScalarValueQuery();

    // Step 24 resolves this query with the mode character 'M', while every other step passes 'T'.
    this.systemStartTimeQuery = queryBuilderFactory.create().scalarProperty("pxSystemStartTime").buildScalarValueQuery();

    this.totalMemoryQuery = queryBuilderFactory.create().scalarProperty("pxTotalMemory").buildScalarValueQuery();

    this.productionLevelQuery = queryBuilderFactory.create().scalarProperty("pxProductionLevel").buildScalarValueQuery();

    this.areConcurrentSessionsAllowedQuery = queryBuilderFactory.create().scalarProperty("pxAreConcurrentSessionsAllowed").buildScalarValueQuery();

    this.isMultiThreadEnabledQuery = queryBuilderFactory.create().scalarProperty("pxIsMultiThreadEnabled").buildScalarValueQuery();

    // This query is built last. The construction order differs from the step order, which does not
    // matter because the queries do not depend on one another.
    this.numberListenersQuery = queryBuilderFactory.create().scalarProperty("pxNumberListeners").buildScalarValueQuery();
  }

  /**
   * Runs the numbered steps in order and returns null on success. All writes land on myStepPage,
   * and params is never read.
   */
  @Override
  protected Object evaluate( final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params )
  {
    // pega looks up pages, calls functions and sets properties; tools is only passed through to
    // the queries.
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    // A new trace context is made on each call and shared by every prolog, epilog and the error
    // path, so separate calls never share trace state.
    final RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, this.tracerInfo);

    try {
      // Every step follows the same pattern: a prolog with its step number and label, one set,
      // then an epilog with the same number and label. The labels only feed tracing, so changing
      // them does not change which property is written.
      actionProlog(runtime, "1", "Set .BuildDate", null, null, runtimeTraceContext);
      // The source page is looked up by name and class inside each step rather than once up front,
      // so each step sees whatever page currently holds that name. The resolved string is stored
      // in .BuildDate on myStepPage, and any exception from the lookup, the query or the set goes
      // to the catch block below.
      pega.setViaPropRef(".BuildDate", buildDatePropRef, myStepPage, this.buildDateQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "1", "Set .BuildDate", null, null, runtimeTraceContext);

      actionProlog(runtime, "2", "Set .BuildLabel", null, null, runtimeTraceContext);
      pega.setViaPropRef(".BuildLabel", buildLabelPropRef, myStepPage, this.buildLabelQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "2", "Set .BuildLabel", null, null, runtimeTraceContext);

      actionProlog(runtime, "3", "Set .BuildMajorVersion", null, null, runtimeTraceContext);
      pega.setViaPropRef(".BuildMajorVersion", buildMajorVersionPropRef, myStepPage, this.buildMajorVersionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "3", "Set .BuildMajorVersion", null, null, runtimeTraceContext);

      actionProlog(runtime, "4", "Set .BuildMinorVersion", null, null, runtimeTraceContext);
      pega.setViaPropRef(".BuildMinorVersion", buildMinorVersionPropRef, myStepPage, this.buildMinorVersionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "4", "Set .BuildMinorVersion", null, null, runtimeTraceContext);

      actionProlog(runtime, "5", "Set .BuildName", null, null, runtimeTraceContext);
      pega.setViaPropRef(".BuildName", buildNamePropRef, myStepPage, this.buildNameQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "5", "Set .BuildName", null, null, runtimeTraceContext);

      actionProlog(runtime, "6", "Set .ClusterName", null, null, runtimeTraceContext);
      // Step 6 pairs the ClusterName target with systemNameQuery; renaming only one side would
      // break this mapping.
      pega.setViaPropRef(".ClusterName", clusterNamePropRef, myStepPage, this.systemNameQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "6", "Set .ClusterName", null, null, runtimeTraceContext);

      actionProlog(runtime, "7", "Set .FileEncoding", null, null, runtimeTraceContext);
      // FileEncoding is copied as a plain string, like the build and Java values around it; no
      // step checks or converts these values.
      pega.setViaPropRef(".FileEncoding", fileEncodingPropRef, myStepPage, this.fileEncodingQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "7", "Set .FileEncoding", null, null, runtimeTraceContext);

      actionProlog(runtime, "8", "Set .JavaCompiler", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaCompiler", javaCompilerPropRef, myStepPage, this.javaCompilerQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "8", "Set .JavaCompiler", null, null, runtimeTraceContext);

      actionProlog(runtime, "9", "Set .JavaFullVersion", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaFullVersion", javaFullVersionPropRef, myStepPage, this.javaFullVersionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "9", "Set .JavaFullVersion", null, null, runtimeTraceContext);

      actionProlog(runtime, "10", "Set .JavaHome", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaHome", javaHomePropRef, myStepPage, this.javaHomeQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "10", "Set .JavaHome", null, null, runtimeTraceContext);

      actionProlog(runtime, "11", "Set .JavaVendor", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaVendor", javaVendorPropRef, myStepPage, this.javaVendorQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "11", "Set .JavaVendor", null, null, runtimeTraceContext);

      actionProlog(runtime, "12", "Set .JavaVersion", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaVersion", javaVersionPropRef, myStepPage, this.javaVersionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "12", "Set .JavaVersion", null, null, runtimeTraceContext);

      actionProlog(runtime, "13", "Set .JavaVMInfo", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaVMInfo", javaVMInfoPropRef, myStepPage, this.javaVMInfoQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "13", "Set .JavaVMInfo", null, null, runtimeTraceContext);

      actionProlog(runtime, "14", "Set .JavaVMName", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaVMName", javaVMNamePropRef, myStepPage, this.javaVMNameQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "14", "Set .JavaVMName", null, null, runtimeTraceContext);

      actionProlog(runtime, "15", "Set .JavaVMVendor", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaVMVendor", javaVMVendorPropRef, myStepPage, this.javaVMVendorQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "15", "Set .JavaVMVendor", null, null, runtimeTraceContext);

      actionProlog(runtime, "16", "Set .JavaVMVersion", null, null, runtimeTraceContext);
      pega.setViaPropRef(".JavaVMVersion", javaVMVersionPropRef, myStepPage, this.javaVMVersionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "16", "Set .JavaVMVersion", null, null, runtimeTraceContext);

      actionProlog(runtime, "17", "Set .NodeID", null, null, runtimeTraceContext);
      pega.setViaPropRef(".NodeID", nodeIdPropRef, myStepPage, this.nodeIdQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "17", "Set .NodeID", null, null, runtimeTraceContext);

      actionProlog(runtime, "18", "Set .OSArch", null, null, runtimeTraceContext);
      pega.setViaPropRef(".OSArch", osArchPropRef, myStepPage, this.osArchQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "18", "Set .OSArch", null, null, runtimeTraceContext);

      actionProlog(runtime, "19", "Set .OSName", null, null, runtimeTraceContext);
      pega.setViaPropRef(".OSName", osNamePropRef, myStepPage, this.osNameQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "19", "Set .OSName", null, null, runtimeTraceContext);

      actionProlog(runtime, "20", "Set .OSVersion", null, null, runtimeTraceContext);
      pega.setViaPropRef(".OSVersion", osVersionPropRef, myStepPage, this.osVersionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "20", "Set .OSVersion", null, null, runtimeTraceContext);

      actionProlog(runtime, "21", "Set .NodeShortDescription", null, null, runtimeTraceContext);
      pega.setViaPropRef(".NodeShortDescription", nodeShortDescriptionPropRef, myStepPage, this.nodeShortDescriptionQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "21", "Set .NodeShortDescription", null, null, runtimeTraceContext);

      actionProlog(runtime, "22", "Set .NodeType", null, null, runtimeTraceContext);
      pega.setViaPropRef(".NodeType", nodeTypePropRef, myStepPage, this.nodeTypeQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "22", "Set .NodeType", null, null, runtimeTraceContext);

      actionProlog(runtime, "23", "Set .ServerName", null, null, runtimeTraceContext);
      pega.setViaPropRef(".ServerName", serverNamePropRef, myStepPage, this.serverNameQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "23", "Set .ServerName", null, null, runtimeTraceContext);

      // Step 24 is the only step that converts its value before storing it.
      actionProlog(runtime, "24", "Set .SystemStartTime", null, null, runtimeTraceContext);
      // The raw start time, resolved with 'M', goes to the FormatDateTime function with the
      // pattern "MMM dd, yyyy HH:mm:ss", the zone GMT and the locale en_US. The returned string
      // then gets " GMT" appended, so a formatter output X is stored as "X GMT". String.valueOf
      // turns a null result into the text "null", which gives "null GMT" rather than an exception.
      pega.setViaPropRef(".SystemStartTime", systemStartTimePropRef, myStepPage, new StringBuilder(String.valueOf((String)pega.resolveMethodCall("FormatDateTime--(String,String,String,String)", "FormatDateTime", null, null, new Object[] { this.systemStartTimeQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'M'), "MMM dd, yyyy HH:mm:ss", "GMT", "en_US" }))).append(" GMT").toString(), "sTN", false, true);

      actionEpilog(runtime, "24", "Set .SystemStartTime", null, null, runtimeTraceContext);

      actionProlog(runtime, "25", "Set .TotalMemory", null, null, runtimeTraceContext);
      // TotalMemory is stored as the query's string form with no unit or scaling added.
      pega.setViaPropRef(".TotalMemory", totalMemoryPropRef, myStepPage, this.totalMemoryQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "25", "Set .TotalMemory", null, null, runtimeTraceContext);

      actionProlog(runtime, "26", "Set .ProductionLevel", null, null, runtimeTraceContext);
      pega.setViaPropRef(".ProductionLevel", productionLevelPropRef, myStepPage, this.productionLevelQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "26", "Set .ProductionLevel", null, null, runtimeTraceContext);

      actionProlog(runtime, "27", "Set .AreConcurrentSessionsAllowed", null, null, runtimeTraceContext);
      // The flag steps here and in step 28 store the query's string result as is; no step converts
      // it to a boolean.
      pega.setViaPropRef(".AreConcurrentSessionsAllowed", areConcurrentSessionsAllowedPropRef, myStepPage, this.areConcurrentSessionsAllowedQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "27", "Set .AreConcurrentSessionsAllowed", null, null, runtimeTraceContext);

      actionProlog(runtime, "28", "Set .IsMultiThreadEnabled", null, null, runtimeTraceContext);
      pega.setViaPropRef(".IsMultiThreadEnabled", isMultiThreadEnabledPropRef, myStepPage, this.isMultiThreadEnabledQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "28", "Set .IsMultiThreadEnabled", null, null, runtimeTraceContext);

      // This is the final step; the epilog that follows closes the last traced action before the
      // method returns.
      actionProlog(runtime, "29", "Set .NumberOfListeners", null, null, runtimeTraceContext);
      pega.setViaPropRef(".NumberOfListeners", numberOfListenersPropRef, myStepPage, this.numberListenersQuery.resolveToString(tools, pega.findPageWithException("NodeInformation", "Data-SystemOperations-NodeInformation"), 'T'), "sTN", false, true);

      actionEpilog(runtime, "29", "Set .NumberOfListeners", null, null, runtimeTraceContext);
    }
    catch (final Exception e)
    {
      // Marks the trace context as failed so that tracing reports the error. The failing step's
      // epilog was never reached.
      runtimeTraceContext.setError(e);
      // Takes the place of the skipped epilog, so the trace still ends the current action before
      // the exception leaves.
      traceActionEnd(runtime, runtimeTraceContext);
      // Rethrows the same exception so the caller sees the failure. Properties set by earlier
      // steps stay on myStepPage because nothing here undoes them, and later steps do not run.
      throw e;
    }
    // On success the method always returns null; the transform's result is the set of properties
    // it wrote on myStepPage.
    return null;
  }
}
