/*
 * Exposes conclusion-cache management operations: a per-node summary, a per-type report, and
 * clearing one type or all types from memory or from the database. Each public method first runs
 * privilege and input checks and returns their failure result directly when one is present.
 * Summary, report and memory clears run as jobs on the target node, or on every node for an
 * all-nodes memory clear. Database clears run in this process through the engine's conclusion
 * cache. Result handlers built here supply success and failure messages and a self link; the link
 * pattern and REST verb depend on whether a single type or all types are cleared.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ConclusionCacheClearJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ConclusionCacheReportJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ConclusionCacheManagementClearJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ConclusionCacheManagementSummaryJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.ConclusionCacheReportJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IConclusionCacheManagementAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;

public class ConclusionCacheManagementAPI extends AbstractOperationsAPI implements IConclusionCacheManagementAPI {

  /**
   * Registers this module's version string with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  static final LogHelper oLog_CCM = new LogHelper(ConclusionCacheManagementAPI.class);

  private static final NoInput noInput = new NoInput();

  private static final String SUMMARY_SUCCESS_MSG = "Successfully retrieved conclusion cache summary on node : %s ";

  private static final String SUMMARY_FAILURE_MSG = "Failed to retrieve conclusion cache summary on node : %s ";

  public static final String CLEARCACHE_SUCCESS_MSG = "Successfully cleared conclusion cache of type : %s from : %s";

  public static final String CLEARCACHE_FAILURE_MSG = "Failed to clear conclusion cache of type : %s : from : %s";

  public static final String CONCLUSION_CACHE_BASEURL = "/api/v1/nodes/%s/caches/conclusion";

  public static final String CLEAR_BYTYPE_LINK = CONCLUSION_CACHE_BASEURL + "/conclusion_types/%s?source=%s";

  private static final String CONCLUSION_TYPE = "{conclusion_type}";

  public static final String CLEAR_ALLTYPES_LINK = CONCLUSION_CACHE_BASEURL + "/clear?source=%s";

  private static final String FIELD_VALUE = "FieldValue";

  public static final String ALL_TYPES = "ALL";

  public static final String STATUS = "status";

  public static final String NO_OF_INSTANCES_CLEARED = "noOfInstancesCleared";

  /**
   * One static job description shared by every instance of this API; getSummary sets its operation
   * before each validation, so all summary calls reuse the same object.
   */
  private static JobInformation<NoInput, JSONObject> summaryJobInfo =
          new JobInformation<NoInput, JSONObject>(ConclusionCacheManagementSummaryJob.class, noInput);

  public ConclusionCacheManagementAPI(ClusterRemoteExecutor executor) {
    super(executor);
  }

  /**
   * Passes the given current node ID to the base class, which getCurrentNodeID later returns when
   * handlers are built.
   */
  public ConclusionCacheManagementAPI(ClusterRemoteExecutor executor, String currentNodeID) {
    super(executor, currentNodeID);
  }

  @Override
  public PegaManagementStringResult getSummary(String aNodeId) {
    // The operation must be set before validation, because the privilege check receives this job
    // information.
    summaryJobInfo.setOperation(ConclusionCacheMgmt.getSummary);
    Optional<PegaManagementStringResult> validationResult =
            validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, summaryJobInfo, aNodeId);
    if (validationResult.isPresent()) {
      return validationResult.get();
    }
    // The node ID is passed through crossScriptingFilter before it goes into the messages, so
    // caller text is filtered before it is echoed back; the self link uses GET on the conclusion
    // base URL.
    JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(
        String.format(SUMMARY_SUCCESS_MSG, StringUtils.crossScriptingFilter(aNodeId)),
        String.format(SUMMARY_FAILURE_MSG, StringUtils.crossScriptingFilter(aNodeId)), getCurrentNodeID(),
        getSelfLink(CONCLUSION_CACHE_BASEURL, OPERATION.GET, aNodeId), aNodeId
        );
    return executeOnNode(summaryJobInfo, aNodeId, resultHandler);
  }

  @Override
  public PegaManagementBytesResult getConclusionReport(final String aNodeId, final String aConclusionType,
          final String aSource) {
    // The job is built before any input is checked, so it exists even when validation later fails;
    // only the catch block decides what the caller sees.
    JobInformation<ConclusionCacheReportJobInput, CacheReportDTO> jobInfo = getConclusionReportJob(aConclusionType,
            aSource);
    jobInfo.setOperation(ConclusionCacheMgmt.getConclusionReport);
    CacheReportDTO resultBean = null;
    PegaManagementBytesResult result = new PegaManagementBytesResult();
    try {
      // Checks run in a fixed order (node, then conclusion type, then source), and the first
      // failure ends the try block, so only one error message is reported.
      validate_NodeId(aNodeId);
      validateConclusionType(aConclusionType);
      validateSource(aSource);
      resultBean = executeOnNode(jobInfo, aNodeId);
      result.setStatus(PegaManagementResultBase.Status.SUCCESS);
      // The same report bytes are stored twice: raw in the bytes field, and decoded as UTF-8 in
      // the string result.
      result.setBytes(resultBean.getCacheReport());
      // The string form is the text of the bytes that came back from the target node.
      result.setResult(new String(resultBean.getCacheReport(), StandardCharsets.UTF_8));
    } catch (OperationsException e) {
      oLog_CCM.debug(e, "Failed to get conclusion cache report from node ", aNodeId);
      // The exception's own status is copied to the result, and its message is filtered before it
      // is returned.
      result.setStatus(e.getStatus());
      result.setMessage(StringUtils.crossScriptingFilter(e.getMessage()));
    }
    return result;
  }


  private JobInformation<ConclusionCacheReportJobInput, CacheReportDTO> getConclusionReportJob(
          final String aConclusionType, final String aSource) {
    JobInformation<ConclusionCacheReportJobInput, CacheReportDTO> jobInfo =
            new JobInformation<ConclusionCacheReportJobInput, CacheReportDTO>(getConclusionReportJob(),
                    new ConclusionCacheReportJobInput(aConclusionType, aSource));
    // Report jobs get a 45-second timeout on this job information.
    jobInfo.setJobTimeoutInSeconds(45);
    return jobInfo;
  }



  private void validateSource(final String aSource) throws OperationsValidationException {
    // Source.lookup returns an absent Optional for text that names no known source, and that case
    // becomes INVALIDINPUT.
    Optional<Source> source = Source.lookup(aSource);
    if (!source.isPresent()) {
      throw new OperationsValidationException(
              PegaManagementResultBase.Status.INVALIDINPUT, "Specified source is invalid"
              );
    }
  }

  private void validateConclusionType(final String aConclusionType) throws OperationsValidationException {
    int typeId = getConclusionIDForName(aConclusionType);
    // The conclusion cache returns -1 for a name it does not have, which covers both unknown types
    // and types not yet loaded.
    if (typeId == -1) {
      throw new OperationsValidationException(
              PegaManagementResultBase.Status.INVALIDINPUT,
              "Specified conclusion type is invalid or conclusion is not yet loaded in system"
              );
    }
  }

  protected int getConclusionIDForName(String aConclusionType) {
    ConclusionCache conclusionCache = PREngineProvider.getExec().getConclusionCache();
    return conclusionCache.getConclusionIDForName(aConclusionType);
  }
  /**
   * Clear conclusion from memory/Database for a given node.
   * <p>
   * eg.<br>
   * <code>
   * PegaManagementAPI.ConclusionCache().clearByType("node-01","db","HealthNeed");
   * </code>
   * <p>
   * ERROR STATUS CODES:
   * <ul>
   * <li>{@link com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status#INVALIDINPUT}
   * </ul>
   *
   * @param aNodeId , Cannot be <code> null </code>
   * @param aSource , cannot be <code> null </code>
   * @param aConclusionType  , cannot be <code> null </code>
   * @return the result of the clear operation, or the validation failure
   */
  @Override
  public PegaManagementStringResult clearByType(final String aNodeId, final String aSource, final String aConclusionType) {
    // The job input carries the requested type name; the clear-all path passes null for the input
    // instead.
    JobInformation<ConclusionCacheClearJobInput, JSONObject> clearJobInfo = getJobForClearCache(aConclusionType);
    clearJobInfo.setOperation(ConclusionCacheMgmt.clearByType);
    Optional<PegaManagementStringResult> validationResult =
            validatePrivilegesAndInputsForClearOperation(aNodeId, aSource, aConclusionType,
                    clearJobInfo);
    if (validationResult.isPresent()) {
      return validationResult.get();
    }
    // get() cannot fail here, because the validation above already returned a result when the
    // source was blank or unknown.
    Optional<Source> cacheSource = Source.lookup(aSource);
    if (Source.MEMORY.equals(cacheSource.get())) {
      return clearFromMemory(aNodeId, aConclusionType, clearJobInfo);
    }
    // Any source other than MEMORY that passed lookup takes the database path, which runs locally
    // and does not dispatch a job to aNodeId.
    return clearFromDatabase(aNodeId, aConclusionType);
  }

  Optional<PegaManagementStringResult> validatePrivilegesAndInputsForClearOperation(
          final String aNodeId, final String aSource, final String aConclusionType,
          JobInformation<ConclusionCacheClearJobInput, JSONObject> clearJobInfo) {
    Optional<PegaManagementStringResult> validationResult = Optional.absent();
    // For an all-nodes request only the privilege is checked, because there is no single node ID
    // to validate.
    if (isALLNodes(aNodeId)) {
      validationResult = validateAccessPrivilege(PegaManagementStringResult.class, clearJobInfo);
    } else {
      validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, clearJobInfo, aNodeId);
    }
    if (validationResult.isPresent()) {
      return validationResult;
    }
    // The literal ALL (any case) skips the type lookup. For example, clearByType("node-01", src,
    // "all") goes straight on to the source checks.
    if (!ALL_TYPES.equalsIgnoreCase(aConclusionType)) {
      validationResult = validateConclusionTypeForClearOperation(aConclusionType);
    }
    if (validationResult.isPresent()) {
      return validationResult;
    }
    // A blank source gets its own message, separate from an unknown one, and both checks run only
    // after privilege and type checks pass.
    if (StringUtils.isBlank(aSource)) {
      return Optional.of(getResultForInvalidSource("source cannot be empty"));
    }
    Optional<Source> cacheSource = Source.lookup(aSource);
    if (!cacheSource.isPresent()) {
      return Optional.of(getResultForInvalidSource("Specified source is invalid"));
    }
    // Reaching here means every check passed, so the returned Optional is absent.
    return validationResult;
  }

  private PegaManagementStringResult getResultForInvalidSource(String aErrorMessage) {
    PegaManagementStringResult result = new PegaManagementStringResult();
    result.setStatus(PegaManagementResultBase.Status.INVALIDINPUT);
    result.setMessage(
            getErrorJSONMessage(aErrorMessage, PegaManagementResultBase.Status.INVALIDINPUT
                    .getHttpStatus()));
    return result;
  }

  /**
   * clear all conclusions from memory/Database for a given node.
   *
   * @param aNodeId , null/ALL/ _lN_
   * @param aSource , cannot be null.
   * @return {"aNodeID" : {"status":"Successfully cleared conclusion cache of type : ALL from : memory/database"}
   */
  @Override
  public PegaManagementStringResult clearAllTypes(final String aNodeId, final String aSource) {
    // A null conclusion type in the job input, handler messages and self link means all types;
    // ALL_TYPES is passed only to validation, so the type lookup is skipped.
    JobInformation<ConclusionCacheClearJobInput, JSONObject> clearJobInfo = getJobForClearCache(null);
    clearJobInfo.setOperation(ConclusionCacheMgmt.clearAllTypes);
    Optional<PegaManagementStringResult> validationResult =
            validatePrivilegesAndInputsForClearOperation(aNodeId, aSource, ALL_TYPES,
                    clearJobInfo);
    if (validationResult.isPresent()) {
      return validationResult.get();
    }
    Optional<Source> cacheSource = Source.lookup(aSource);
    // get() is present here for the same reason as in clearByType: validation already rejected
    // blank and unknown sources.
    if (Source.MEMORY.equals(cacheSource.get())) {
      return clearFromMemory(aNodeId, null, clearJobInfo);
    }
    return clearFromDatabase(aNodeId, null);
  }


  private PegaManagementStringResult clearFromMemory(final String aNodeId, final String aConclusionType,
          JobInformation<ConclusionCacheClearJobInput, JSONObject> aClearJobInfo) {
    // An all-nodes memory clear fans the job out to every node and gathers per-node results in a
    // multi-node handler; any other node ID runs the job on that one node.
    if (isALLNodes(aNodeId)) {
      MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(),
              getClearConclusionSelfLink(aNodeId, Source.MEMORY.toString()
                      , aConclusionType));
      return executeOnAllNodes(aClearJobInfo, resultHandler);
    }
    JSONObjectResultHandler resultHandler = getJSONObjectResultHandlerForClear(aNodeId, aConclusionType,
            Source.MEMORY);
    return executeOnNode(aClearJobInfo, aNodeId, resultHandler);
  }

  private JSONObjectResultHandler getJSONObjectResultHandlerForClear(final String aNodeId, final String aConclusionType,
          final Source aSource) {
    // Success and failure messages show ALL when the type is null, plus the source's string form.
    return new JSONObjectResultHandler(String.format(CLEARCACHE_SUCCESS_MSG,
            getConclusionType(aConclusionType), aSource.toString()),
            String.format(CLEARCACHE_FAILURE_MSG,  getConclusionType(aConclusionType), aSource.toString()),
            getCurrentNodeID(), getClearConclusionSelfLink(aNodeId, aSource.toString(), aConclusionType), aNodeId);
  }

  private OPERATION getRestVerbForClear(final String aConclusionType) {
    // Clearing all types maps to POST on the clear link, and clearing one type maps to DELETE on
    // the type's resource link.
    return aConclusionType == null ? OPERATION.POST : OPERATION.DELETE;
  }

  private String getConclusionType(final String aConclusionType) {
    return aConclusionType == null ? ALL_TYPES : aConclusionType;
  }

  private PegaManagementStringResult clearFromDatabase(final String aNodeId, final String aConclusionType) {
    JSONObjectResultHandler resultHandler = getJSONObjectResultHandlerForClear(aNodeId, aConclusionType,
            Source.DATABASE);
    // The count stays 0 only until the clear succeeds; if the clear throws, the method returns the
    // handler's error result before the count is used.
    Long clearCount = 0L;
    try {
      clearCount = clearCacheFromDB(aConclusionType);
    } catch (Exception ex) {
      // Any exception from the database clear is turned into the handler's failure result instead
      // of being thrown to the caller.
      return resultHandler.onError(ex);
    }
    JSONObject clearStatus = new JSONObject();
    // The success body has two keys: status, with the same text as the handler's success message,
    // and noOfInstancesCleared, with the count the cache reported.
    clearStatus.put(STATUS,
            String.format(CLEARCACHE_SUCCESS_MSG,
                    getConclusionType(aConclusionType), Source.DATABASE));
    clearStatus.put(NO_OF_INSTANCES_CLEARED, clearCount);
    return resultHandler.onSuccess(clearStatus);
  }


  long clearCacheFromDB(final String aConclusionType) {
    // A null type is passed through unchanged, as the clear-all path gives it here.
    return PREngineProvider.getExec().getConclusionCache().clearFromDataBase(aConclusionType);
  }

  private Optional<PegaManagementStringResult> validateConclusionTypeForClearOperation(String aConclusionType) {
    int typeId = getConclusionIDForName(aConclusionType);
    // FieldValue is rejected even when the cache knows its ID; when both conditions hold, the
    // FieldValue message is the one chosen.
    boolean isFieldValueConclusion = FIELD_VALUE.equalsIgnoreCase(aConclusionType);
    if (typeId == -1 || isFieldValueConclusion) {
      PegaManagementStringResult invalidInput = new PegaManagementStringResult();
      invalidInput.setStatus(PegaManagementResultBase.Status.INVALIDINPUT);
      String errorMsg =
              isFieldValueConclusion ? "FieldValue Conclusion can't be cleared" : "Specified conclusion type is invalid or conclusion is not yet loaded in system";
      invalidInput.setMessage(
              getErrorJSONMessage(errorMsg, PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
      return Optional.of(invalidInput);
    }
    return Optional.absent();
  }

  /**
   * Protected hooks that return the job classes used by this API, so a subclass can substitute
   * different job classes.
   */
  protected Class getSummaryJobClass() {
    return ConclusionCacheManagementSummaryJob.class;
  }

  protected Class getConclusionReportJob() {
    return ConclusionCacheReportJob.class;
  }

  protected JobInformation<ConclusionCacheClearJobInput, JSONObject> getJobForClearCache(final String aConclusionType) {
    // Wraps the input in ClearCacheJobInformation rather than plain JobInformation; the type name
    // may be null to mean all types.
    return new ClearCacheJobInformation<ConclusionCacheClearJobInput, JSONObject>(getClearConclusionsJobClass(),
            getJobInput(aConclusionType));
  }

  private ConclusionCacheClearJobInput getJobInput(String aConclusionType) {
    return new ConclusionCacheClearJobInput(aConclusionType);
  }

  private JSONObject getClearConclusionSelfLink(final String aNodeId, final String aSource, final String aConclusionType) {
    // Null selects the clear-all pattern, filled with node and source; otherwise the by-type
    // pattern is filled with node, type and source, in the order its placeholders appear.
    if (null == aConclusionType) {
      return getSelfLink(CLEAR_ALLTYPES_LINK, getRestVerbForClear(aConclusionType), aNodeId, aSource);
    }
    return getSelfLink(CLEAR_BYTYPE_LINK, getRestVerbForClear(aConclusionType), aNodeId, aConclusionType, aSource);
  }

  protected Class getClearConclusionsJobClass() {
    return ConclusionCacheManagementClearJob.class;
  }

}
