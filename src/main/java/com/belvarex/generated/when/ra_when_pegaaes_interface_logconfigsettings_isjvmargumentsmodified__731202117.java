/*
 * Decides whether the cluster record on the ClusterPageInfo page still matches the supplied
 * parameters and the current node snapshot, and returns true only when every comparison holds. The
 * constructor builds one scalar-property query per property, once. evaluate then resolves those
 * queries against pages it finds by name through the runtime's PegaAPI. It compares each result,
 * using FUAUtil equality, with either a parameter or a value from the NodeInformationSnapshot
 * page. The queries are final and evaluate only reads them, so calls share no changing state.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_interface_logconfigsettings_isjvmargumentsmodified__731202117 extends AbstractWhen {
  public ra_when_pegaaes_interface_logconfigsettings_isjvmargumentsmodified__731202117(
      Loadtime pLoadtime) {
    // The static ruleTracer is initialised when the class loads, before any constructor runs, so
    // it is already set when it is passed to the superclass here.
    super(ruleTracer);
    // All fifteen queries come from the one QueryBuilderFactory taken from the load-time context.
    // They are built here once rather than on each evaluation.
    QueryBuilderFactory lQueryBuilderFactory = pLoadtime.get(QueryBuilderFactory.class);
    // Each query is built with allowMissingPropertyException and targets a single scalar property
    // by name. The names must match the clipboard property names exactly, and the page a query
    // reads is chosen only later, in evaluate.
    tenantIdQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TenantID").buildScalarValueQuery();
    systemNameQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("SystemName").buildScalarValueQuery();
    onPegaCloudQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("OnPegaCloud").buildScalarValueQuery();
    deploymentTopologyQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DeploymentTopology").buildScalarValueQuery();
    bucketQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Bucket").buildScalarValueQuery();
    rootPathQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("RootPath").buildScalarValueQuery();
    environmentNameQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("EnvironmentName").buildScalarValueQuery();
    environmentTypeQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("EnvironmentType").buildScalarValueQuery();
    regionQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Region").buildScalarValueQuery();
    pacIdQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("PACID").buildScalarValueQuery();
    pacIdCridProjIdQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("PACIDCRIDPROJID").buildScalarValueQuery();
    buildNameQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("BuildName").buildScalarValueQuery();
    // AESRemoteVersion is read from the cluster page and PegaAESRemoteRSVersion from the node
    // snapshot page, and evaluate compares these two to each other rather than to a parameter.
    aesRemoteVersionQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AESRemoteVersion").buildScalarValueQuery();
    pegaAesRemoteRsVersionQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("PegaAESRemoteRSVersion").buildScalarValueQuery();
    pdcUrlQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("PDCURL").buildScalarValueQuery();
  }

  /**
   * Runs fourteen equality checks joined by && in a fixed order. First come eleven cluster-page
   * properties against parameters, then BuildName and the remote version between the cluster page
   * and the node snapshot page, and last PDCURL against a parameter.
   */
  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime pRuntime, final ClipboardPage myStepPage,
      final ParameterPage params) {
    PegaAPI lPega = pRuntime.getPega();
    PublicAPI lPublic = pRuntime.getTools();
    // Each check looks the named page up again instead of reusing it. Because && stops at the
    // first false check, later lookups, including the NodeInformationSnapshot page, happen only
    // when every earlier check passed. SystemName is compared with the ClusterName parameter, and
    // OnPegaCloud is resolved with 'S' where all the others use 'T'. Example: if every parameter
    // matches but the cluster BuildName differs from the node BuildName, the twelfth check fails,
    // the version and PDCURL checks never run, and evaluate returns false.
    if (FUAUtil.compareTwoValues(tenantIdQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("TenantID"))&&FUAUtil.compareTwoValues(systemNameQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("ClusterName"))&&FUAUtil.compareTwoValues(onPegaCloudQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'S'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("OnPegaCloud"))&&FUAUtil.compareTwoValues(deploymentTopologyQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("DeploymentTopology"))&&FUAUtil.compareTwoValues(bucketQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("Bucket"))&&FUAUtil.compareTwoValues(rootPathQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("RootPath"))&&FUAUtil.compareTwoValues(environmentNameQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("EnvironmentName"))&&FUAUtil.compareTwoValues(environmentTypeQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("EnvironmentType"))&&FUAUtil.compareTwoValues(regionQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("Region"))&&FUAUtil.compareTwoValues(pacIdQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("PACID"))&&FUAUtil.compareTwoValues(pacIdCridProjIdQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("PACIDCRIDPROJID"))&&FUAUtil.compareTwoValues(buildNameQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,buildNameQuery.resolveToString(lPublic, lPega.findPageWithException("NodeInformationSnapshot", "PegaAES-Data-NodeInfo"), 'T'))&&FUAUtil.compareTwoValues(aesRemoteVersionQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,pegaAesRemoteRsVersionQuery.resolveToString(lPublic, lPega.findPageWithException("NodeInformationSnapshot", "PegaAES-Data-NodeInfo"), 'T'))&&FUAUtil.compareTwoValues(pdcUrlQuery.resolveToString(lPublic, lPega.findPageWithException("ClusterPageInfo", "PegaAES-Data-Cluster"), 'T'),FUAUtil.C2VOp.EQ,lPublic.getParamValue("PDCURL")))
    {
      // Reached only when all fourteen checks compared equal.
      return true;
    }

    // A single mismatch at any position is enough to land here.
    return false;
  }

  /**
   * One query per compared property. Each is assigned once in the constructor and only read in
   * evaluate.
   */
  private final ScalarValueQuery tenantIdQuery;
  private final ScalarValueQuery systemNameQuery;
  private final ScalarValueQuery onPegaCloudQuery;
  private final ScalarValueQuery deploymentTopologyQuery;
  private final ScalarValueQuery bucketQuery;
  private final ScalarValueQuery rootPathQuery;
  private final ScalarValueQuery environmentNameQuery;
  private final ScalarValueQuery environmentTypeQuery;
  private final ScalarValueQuery regionQuery;
  private final ScalarValueQuery pacIdQuery;
  private final ScalarValueQuery pacIdCridProjIdQuery;
  private final ScalarValueQuery buildNameQuery;
  private final ScalarValueQuery aesRemoteVersionQuery;
  /**
   * Used only against the node snapshot page, as the partner of aesRemoteVersionQuery on the
   * cluster page.
   */
  private final ScalarValueQuery pegaAesRemoteRsVersionQuery;
  private final ScalarValueQuery pdcUrlQuery;
  /**
   * Trace metadata for this rule, handed to the superclass constructor. Because it is static,
   * every instance of the class shares this one object.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-INTERFACE-LOGCONFIGSETTINGS ISJVMARGUMENTSMODIFIED #20210617T022737.298 GMT", "PegaAES-Interface-LogConfigSettings IsJVMArgumentsModified", "PegaAES", "09-01-01", "20210617T022737.298 GMT");
}
