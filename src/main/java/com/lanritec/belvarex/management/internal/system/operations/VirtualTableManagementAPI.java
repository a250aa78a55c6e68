/*
 * Exposes cluster-wide reload and reassemble operations on virtual-table rule caches, plus a
 * rule-detail lookup on one node. reloadRule and reassembleRule both go through
 * performReloadOperation and differ only in the VTableMgmt value and the URL segment.
 * getRuleDetail follows the same steps for a single node. Each call builds a VirtualTableJobInput
 * and wraps it in a JobInformation bound to VirtualTableJob. It checks access privilege first,
 * then the class and instance id, and only when both pass hands the job to the inherited
 * executeOnAllNodes or executeOnNode with a result handler. Validation failures come back as
 * result objects rather than exceptions.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.VirtualTableJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.VirtualTableJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IVirtualTableManagementAPI;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

/**
 * Entry point for virtual table (VTable) rule cache management APIs.
 */
public class VirtualTableManagementAPI extends AbstractOperationsAPI implements IVirtualTableManagementAPI {
  private static final String VERSION = ModuleVersion.register("$Id: VirtualTableManagementAPI.java 987654 2016-08-17 15:17:36Z Pat Sample $"); //$NON-NLS-1$
  public final static LogHelper oLog = new LogHelper(VirtualTableManagementAPI.class);

  /**
   * The format arguments are node id, object class and instance id, in that order; the success
   * message below takes the same order.
   */
  public static final String GET_RULE_DETAIL_FAILURE = "Failed to retrieve VTable rule detail on node %s with pxObjClass %s and pxInsId %s";
  public static final String GET_RULE_DETAIL_SUCCESS = "Successfully retrieved VTable rule detail on node %s with pxObjClass %s and pxInsId %s";
  public static final String RULE_INS_ID_CANNOT_BE_BLANK = "Rule instance id (pxInsId) cannot be blank";
  public static final String INVALID_RULE_CLASS = "The rule class (pxObjClass), %s is invalid";
  public static final String RELOAD = "reload";
  public static final String REASSEMBLE = "reassemble";

  /**
   * The arguments are node, object class, instance id and operation word. For example, class X, id
   * Y and a reload give /api/v1/nodes/all/caches/vtable/rule_types/X/instances/Y/reload.
   */
  public static final String VTABLE_POST_URL = "/api/v1/nodes/%s/caches/vtable/rule_types/%s/instances/%s/%s";

  /**
   * Used only to confirm that the requested rule class exists; a null class definition counts as
   * invalid input.
   */
  private final PRDataProvider dataProvider;

  public VirtualTableManagementAPI(final ClusterRemoteExecutor aExecutor, PRDataProvider aDataProvider) {
    super(aExecutor);
    dataProvider = aDataProvider;
  }

  @Override
  public PegaManagementStringResult reloadRule(final String aPxObjClass, final String aPxInsId) {
    return performReloadOperation(aPxObjClass, aPxInsId, false);
  }

  @Override
  public PegaManagementStringResult reassembleRule(final String aPxObjClass, final String aPxInsId) {
    return performReloadOperation(aPxObjClass, aPxInsId, true);
  }

  /**
   * The flag picks reassemble when true and reload when false, and both the job operation and the
   * URL segment follow from it.
   */
  private PegaManagementStringResult performReloadOperation(final String aPxObjClass, final String aPxInsId, final boolean aForceReloadOnFirstUse) {

    VirtualTableJobInput jobInput;
    String operation;

    if (aForceReloadOnFirstUse) {
      jobInput = getJobInput(VTableMgmt.reassembleRule);
      operation = REASSEMBLE;
    } else {
      jobInput = getJobInput(VTableMgmt.reloadRule);
      operation = RELOAD;
    }

    jobInput.setObjClass(aPxObjClass);
    jobInput.setInsId(aPxInsId);

    // The job info is built before validation because the privilege check examines it.
    final JobInformation<VirtualTableJobInput, JSONObject> aJobInfo = getJobInfo(jobInput, true);
    Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);

    // Privilege is checked before the input, so a caller without access gets the privilege result
    // even when the class is unknown.
    if (validationResult.isPresent()) {
      return validationResult.get();
    }

    validationResult = validateRuleObjClassAndInsId(aPxObjClass, aPxInsId);
    if (validationResult.isPresent()) {
      return validationResult.get();
    }

    // The node segment is always the literal all here, because the job runs on every node.
    final String selfLink = String.format(VTABLE_POST_URL, "all", aPxObjClass, aPxInsId, operation);

    // The handler receives this node's id and the POST self link built above.
    final MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), getSelfLink(selfLink, OPERATION.POST));

    return executeOnAllNodes(aJobInfo, resultHandler);
  }

  @Override
  public PegaManagementStringResult getRuleDetail(final String aNodeId, final String aPxObjClass, final String aPxInsId) {
    final VirtualTableJobInput jobInput = getJobInput(VTableMgmt.getRuleDetail);

    jobInput.setObjClass(aPxObjClass);
    jobInput.setInsId(aPxInsId);

    final JobInformation<VirtualTableJobInput, JSONObject> aJobInfo = getJobInfo(jobInput, true);
    Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, aJobInfo);

    if (validationResult.isPresent()) {
      return validationResult.get();
    }

    validationResult = validateRuleObjClassAndInsId(aPxObjClass, aPxInsId);
    if (validationResult.isPresent()) {
      return validationResult.get();
    }

    // Both the success and the failure messages are formatted in advance with the requested node,
    // class and id.
    final JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(String.format(GET_RULE_DETAIL_SUCCESS, aNodeId, aPxObjClass, aPxInsId), String.format(GET_RULE_DETAIL_FAILURE, aNodeId, aPxObjClass, aPxInsId));
    // Unlike the reload path, this runs only on the node named by aNodeId.
    return executeOnNode(aJobInfo, aNodeId, resultHandler);
  }

  private VirtualTableJobInput getJobInput(final VTableMgmt aOperation) {
    return new VirtualTableJobInput(aOperation);
  }

  /**
   * The job's operation is taken from the input's rule cache operation and not passed separately.
   */
  private JobInformation<VirtualTableJobInput, JSONObject> getJobInfo(final VirtualTableJobInput aJObInput, final boolean aAdminJob) {
    final JobInformation<VirtualTableJobInput, JSONObject> jobInfo = new JobInformation<VirtualTableJobInput, JSONObject>(VirtualTableJob.class, aJObInput);
    jobInfo.setOperation(aJObInput.getRuleCacheOperation());
    return jobInfo;
  }

  /**
   * Builds a FAIL result whose message is the exception text run through the cross-scripting
   * filter.
   */
  private PegaManagementStringResult failedJobResult(final Throwable aNestedException) {
    final PegaManagementStringResult result = new PegaManagementStringResult();
    result.setStatus(PegaManagementResultBase.Status.FAIL);
    result.setMessage(StringUtils.crossScriptingFilter(aNestedException.getMessage()));
    return result;
  }

  /**
   * The class is checked first, so an unknown class is reported even when the id is also blank.
   * The method returns absent only when both checks pass.
   */
  private Optional<PegaManagementStringResult> validateRuleObjClassAndInsId(final String aObjClass, final String aInsId) {
    Optional<PegaManagementStringResult> validationResult = validateRuleClass(aObjClass);

    if (validationResult.isPresent()) {
      return validationResult;
    } else if (StringUtils.isBlank(aInsId)) {
      return Optional.of(createInvalidInputResponse(RULE_INS_ID_CANNOT_BE_BLANK));
    }

    return Optional.absent();
  }

  private Optional<PegaManagementStringResult> validateRuleClass(final String aObjClass) {
    final ClassDefinition classDef = dataProvider.getClass(aObjClass);
    if (classDef == null) {
      return Optional.of(createInvalidInputResponse(String.format(INVALID_RULE_CLASS, aObjClass)));
    }

    return Optional.absent();
  }

  /**
   * Builds a result with INVALIDINPUT status that carries the given message.
   */
  private PegaManagementStringResult createInvalidInputResponse(String aMessage) {
    final PegaManagementStringResult result = new PegaManagementStringResult();
    result.setMessage(aMessage);
    result.setStatus(PegaManagementResultBase.Status.INVALIDINPUT);
    return result;
  }
}
