/*
 * Serves the job-scheduler REST actions: doAction reads pyServiceAction from the step page and
 * routes to listing all jobs, or to starting, stopping or fixing one named job, each producing a
 * string result with a status. Every action first requires the identifier parameter to equal "all"
 * ignoring case. The single-job actions also look the job up by name, ignoring case, in the
 * scheduler management API's full job list. Failures surface as exceptions that setErrorMessage
 * maps to NOTFOUND, FORBIDDEN or FAIL by their message text. mapJSONResultToClipboardPage then
 * writes the HTTP code to the step page and the JSON body to the response page.
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.JobSchedulerManagementAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.JobInfo;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** This is a Delegate class used to process job management REST API implementation
 * This API executes the following actions: 
 * - FETCH_ALL_JOBS API to fetch all the job information
 * - START_JOB API to start particular job by job name
 * - STOP_JOB API to stop particular job by job name 
 * - FIX_JOB API to fix particular job by job name
 * */
public class JobManagementDelegate extends SystemOperationsManagementDelegate
{

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(JobManagementDelegate.class);
  /**
   * Scheduler API that every lookup and every start, stop or fix call goes through; doAction
   * reassigns it from getJobManagementApiInstance on each request, so a subclass overriding that
   * method decides which API the whole request uses.
   */
  private IJobSchedulerManagementAPI managementAPI;

  public JobManagementDelegate()
  {
    this(JobSchedulerManagementAPI.getInstance());
  }
  
  public JobManagementDelegate(IJobSchedulerManagementAPI aIJobManagementAPI)
  {
    this.managementAPI = aIJobManagementAPI;
  }

  @Override
  public String getObjClass()
  {
    return "Pega-API-System-Operations-Job";
  }

  /**
   * Accepted pyServiceAction values; doAction compares them against the uppercased action, so
   * "fetch_all_jobs" also matches.
   */
  private static final String FETCH_ALL_JOBS = "FETCH_ALL_JOBS";
  private static final String START_JOB = "START_JOB";
  private static final String STOP_JOB = "STOP_JOB";
  private static final String FIX_JOB = "FIX_JOB";
  
  /**
   * JSON keys used in the bodies built by the two convertToJSON overloads and getJobDetails.
   */
  private static final String STATUS_CODE = "status";
  private static final String ERROR = "error";
  private static final String TOTAL_JOBS = "totaljobs";
  private static final String DATA = "data";
  private static final String JOB_NAME = "name";
  private static final String NODE_TYPE = "nodetype";
  private static final String RUNS_ON = "runson";
  private static final String AVG_DURATION = "avgduration";
  private static final String LAST_FINISHED_RUN = "lastfinishedrun";
  private static final String NEXT_RUN = "nextrun";
  private static final String SUCCESS_PERCENTAGE = "successpercentage";
  private static final String FAILED_EXECUTIONS = "failedexecutions";
  private static final String TOTAL_EXECUTIONS = "totalexecutions";
  private static final String STATE = "state";
  private static final String OVERRIDE = "override";
  private static final String JOB_ID = "jobId";
  private static final String EMPTY_STRING = "";
  private static final String ENABLED = "Enabled";
  private static final String DISABLED = "Disabled";
  private static final String TRUE = "true";
  private static final String FALSE = "false";

  /**
   * The only identifier value validateIdentifier accepts, compared ignoring case.
   */
  private static final String IDENTIFIER = "all";

  private static final String RESULT = "result";

  @Override
  protected ClipboardPage doAction(ClipboardPage myStepPage, ParameterPage aParamPage, ClipboardPage httpResponsePage)
  {

    // This object is passed into the list, start and stop helpers, which fill it on success or
    // replace it with an error result; fixJob builds its own result.
    PegaManagementStringResult result = new PegaManagementStringResult();
    managementAPI = getJobManagementApiInstance();
    // Only the start, stop and fix actions use the job name.
    String jobName = aParamPage.getString(JOB_ID);
    String identifier = aParamPage.getString("identifier");

    switch (myStepPage.getString("pyServiceAction").toUpperCase())
    {

      case FETCH_ALL_JOBS:
        result = fetchAlljobs(result, identifier);
        break;
      case START_JOB:
        result = enableJob(jobName, result, identifier);
        break;
      case STOP_JOB:
        result = disableJob(jobName, result, identifier);
        break;
      case FIX_JOB:
        result = fixJob(jobName, identifier);
        break;
      // An unknown action leaves a null result, which mapJSONResultToClipboardPage turns into an
      // INVALIDINPUT response.
      default:
        result = null;
        break;
    }
    mapJSONResultToClipboardPage(myStepPage, httpResponsePage, result);
    return httpResponsePage;
  }

  protected IJobSchedulerManagementAPI getJobManagementApiInstance()
  {
    return JobSchedulerManagementAPI.getInstance();
  }

  private PegaManagementStringResult disableJob(String jobName, PegaManagementStringResult result, String aIdentifier)
  {
    try
    {
      // The job lookup runs before the identifier check, so a missing job is reported first;
      // setErrorMessage maps both failures to NOTFOUND.
      validateJobName(jobName);
      validateIdentifier(aIdentifier);

      // The stop call runs before the JSON is built, so convertToJSON reads the job's rule status
      // after the stop; an exception from stopJob skips the success status and goes to
      // setErrorMessage.
      managementAPI.stopJob(jobName);
      String convertedvalue = convertToJSON(DISABLED, jobName).toJSONString();
      result.setResult(convertedvalue);
      result.setStatus(Status.SUCCESS);
    }
    catch (Exception e)
    {
      result = setErrorMessage(e);
    }
    return result;
  }

  /**
   * Fix the job. This method intercepts the user request to fix the job and interacts with the operations
   * API layer to perform the fix action.
   *
   * The operation is considered as failed even though there is 1 failure amongst a set of operations performed
   * to fix the job.
   * @param jobName the job to be fixed
   * @return a stringified JSON result
   */
  private PegaManagementStringResult fixJob(String jobName, String aIdentifier)
  {
    try
    {
      validateJobName(jobName);
      validateIdentifier(aIdentifier);

      // The shared builder's status and servedBy keys are kept; data is dropped and jobId is added
      // at the top level instead.
      JSONObject response = convertToJSON("FINISHED", jobName);
      response.remove(DATA);
      response.put(JOB_ID, jobName);

      JSONArray fixSummary = new JSONArray();
      AtomicReference<Status> fixStatus = new AtomicReference<>(Status.SUCCESS);
      // Each entry from the fix call appends its summary in order, and any entry with a false key
      // marks the whole fix FAIL while all summaries are still reported; the AtomicReference is
      // needed because a lambda cannot assign a local variable.
      managementAPI.fixJob(jobName).forEach((success, summary) -> {
        if(!success)
        {
          fixStatus.set(Status.FAIL);
        }
        fixSummary.add(summary);
      });

      response.put("summary", fixSummary);

      PegaManagementStringResult result = new PegaManagementStringResult();
      // Result and message carry the same JSON, so the mapping step outputs the summary as
      // pyMessage on SUCCESS and as pyErrorMessage on FAIL.
      result.setResult(response.toJSONString());
      result.setMessage(response.toJSONString());
      result.setStatus(fixStatus.get());

      return result;
    }
    catch (Exception e)
    {
      return setErrorMessage(e);
    }

  }

  /**
   * Validate the job-name provided as a path parameter. In case the job name is blank or invalid, throw an
   * illegal argument exception with an appropriate error message.
   * @param jobName job-name to be processed
   * @throws IllegalArgumentException
   */
  private void validateJobName(String jobName) throws IllegalArgumentException {
    // getJobInfo matches ignoring case, so "myjob" finds a job named "MyJob"; a null name yields
    // the message "null job not found", which still maps to NOTFOUND.
    if(null == jobName
        || EMPTY_STRING.equalsIgnoreCase(jobName)
        || null == getJobInfo(jobName))
    {
      throw new IllegalArgumentException(String.format("%s job not found", jobName));
    }
  }


  private PegaManagementStringResult setErrorMessage(Exception e)
  {
    PegaManagementStringResult result = new PegaManagementStringResult();

    // The order of these checks decides the status. Messages containing "job not found" or
    // "Invalid context path", both produced by the validators, map to NOTFOUND before the
    // privilege check is tried. A null exception message is reported as FAIL.
    if (isConfigurationValid(e))
    {
      result.setStatus(Status.NOTFOUND);
      result.setMessage(getErrorJSONMessage(e.getMessage(), Status.NOTFOUND.getHttpStatus()));
      return result;
    }
    else if (e.getMessage() != null && e.getMessage().contains("Not enough privilege to execute")) {
      result.setStatus(Status.FORBIDDEN);
      result.setMessage(getErrorJSONMessage("You do not have enough privileges to perform this operation", Status.FORBIDDEN.getHttpStatus()));
      return result;
    }


    result.setStatus(Status.FAIL);
    result.setMessage(getErrorJSONMessage(e.getMessage(), Status.FAIL.getHttpStatus()));
    return result;
  }

  /**
   * Matches the messages thrown by validateJobName and validateIdentifier; because only the text
   * is checked, any other exception whose message contains either phrase is also treated as
   * NOTFOUND.
   */
  private boolean isConfigurationValid(Exception e)
  {
    return e.getMessage() != null && (e.getMessage().contains("job not found") || e.getMessage().contains("Invalid context path"));
  }

  private PegaManagementStringResult enableJob(String jobName, PegaManagementStringResult result, String aIdentifier)
  {
    try
    {
      validateJobName(jobName);
      validateIdentifier(aIdentifier);

      // Same order as disableJob: start first, then build the Enabled response from the job's
      // current rule status.
      managementAPI.startJob(jobName);
      String convertedvalue = convertToJSON(ENABLED, jobName).toJSONString();
      result.setResult(convertedvalue);
      result.setStatus(Status.SUCCESS);
    }
    catch (Exception e)
    {
      result = setErrorMessage(e);
    }
    return result;
  }

  /**
   * Null, or any value other than "all" in any case, fails with a message that setErrorMessage
   * maps to NOTFOUND.
   */
  private void validateIdentifier(String aIdentifier) throws IllegalArgumentException
  {
    if (!IDENTIFIER.equalsIgnoreCase(aIdentifier))
    {
      throw new IllegalArgumentException("Invalid context path");
    }
  }

  @SuppressWarnings("unchecked")
  private JSONObject convertToJSON(String mode, String jobName) {
    JSONObject jobmanagement = new JSONObject();
    jobmanagement.put(STATUS_CODE, Status.SUCCESS.getHttpStatus());
    JSONObject data = new JSONObject();
    JSONArray result = new JSONArray();
    JSONObject dataValues = new JSONObject();
    dataValues.put(JOB_ID, jobName);
    dataValues.put(STATE, mode);

    String jobRuleStatus = getJobInfo(jobName).getJobStatus();
    String jobRuleStatusED;

    // Only the exact string "false" counts as disabled, while null, "true" or anything else counts
    // as Enabled; for example, rule status "false" with mode Disabled gives override yes, and with
    // mode Enabled gives no.
    if (FALSE.equals(jobRuleStatus)) {
      jobRuleStatusED = DISABLED;
    } else {
      jobRuleStatusED = ENABLED;
    }

    if (jobRuleStatusED.equals(mode)) {
      dataValues.put(OVERRIDE, "yes");
    } else {
      dataValues.put(OVERRIDE, "no");
    }

    result.add(dataValues);
    data.put(RESULT, result);
    jobmanagement.put(DATA, data);
    jobmanagement.put("servedBy", getNodeId());
    return jobmanagement;
  }

  /**
   * Non-success statuses publish getMessage rather than getResult, so error results must fill the
   * message; a null result sets the INVALIDINPUT code itself along with a generated error body.
   */
  protected void mapJSONResultToClipboardPage(ClipboardPage myStepPage, ClipboardPage httpResponsePage, PegaManagementResultBase<String> baseResult)
  {
    if (baseResult != null)
    {
      int statusCode = baseResult.getStatus().getHttpStatus();
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));
      if (baseResult.getStatus() == Status.SUCCESS)
      {
        httpResponsePage.putString("pyMessage", baseResult.getResult());
      }
      else
      {
        httpResponsePage.putString("pyErrorMessage", baseResult.getMessage());
      }
    }
    else{
      myStepPage.putString("pyHTTPResponseCode", String.valueOf(Status.INVALIDINPUT.getHttpStatus()));
      httpResponsePage.putString("pyErrorMessage", getErrorJSONMessage("Invalid Input", Status.INVALIDINPUT.getHttpStatus()));
    }
  }

  /**
   * Fetches the full job list on every call and indexes it by lowercased name, so two names
   * differing only in case collapse to the later one; returns null when nothing matches, and
   * jobName must not be null.
   */
  private JobInfo getJobInfo(String jobName) {
    Map<String, JobInfo> jobMap = new HashMap<>();
    List<JobInfo> alljobs = managementAPI.getAllJobInfo();
    for (JobInfo job : alljobs) {
      jobMap.put(job.getJobName().toLowerCase(), job);
    }
    return jobMap.get(jobName.toLowerCase());
  }

  @SuppressWarnings("unchecked")
  private PegaManagementStringResult fetchAlljobs(PegaManagementStringResult result, String identifier)
  {
    try
    {
      // Listing needs only the identifier check; an empty job list gives totaljobs 0 and an empty
      // jobscheduler array.
      validateIdentifier(identifier);
      List<JobInfo> alljobs = managementAPI.getAllJobInfo();
      String convertedvalue = convertToJSON(alljobs).toJSONString();
      result.setResult(convertedvalue);
      result.setStatus(Status.SUCCESS);
    }
    catch (Exception e)
    {
      result = setErrorMessage(e);
    }
    return result;
  }


  @SuppressWarnings("unchecked")
  private String getErrorJSONMessage(String errorMessage, int httpStatusCode)
  {
    // Error body shape is {error: [{errorMessage}], status, servedBy}; a null message is stored as
    // a null value.
    JSONObject errorJSON = new JSONObject();

    JSONObject errorElement = new JSONObject();
    errorElement.put("errorMessage", errorMessage);

    JSONArray errors = new JSONArray();
    errors.add(errorElement);

    errorJSON.put("error", errors);
    errorJSON.put("status", httpStatusCode);
    errorJSON.put("servedBy", getNodeId());

    return errorJSON.toJSONString();
  }

  @SuppressWarnings("unchecked")
  private JSONObject convertToJSON(List<JobInfo> alljobs)
  {

    JSONObject jobmanagement = new JSONObject();
    jobmanagement.put(STATUS_CODE, Status.SUCCESS.getHttpStatus());

    // The error array is always empty in a list response; failures go through getErrorJSONMessage
    // instead.
    JSONArray error = new JSONArray();
    jobmanagement.put(ERROR, error);

    JSONObject jobDetails = new JSONObject();
    jobDetails.put("jobscheduler", getJsonArrayForJobSchedulerList(alljobs));
    jobDetails.put(TOTAL_JOBS, alljobs.size());
    jobmanagement.put(DATA, jobDetails);
    jobmanagement.put("servedBy", getNodeId());

    return jobmanagement;
  }

  protected String getNodeId()
  {
    // The node name comes from the local service-discovery member registered under the given
    // service name; the cast requires that member to be a Member.
    return ((Member)getServiceDiscovery().getLocalMemberByServiceName("pega")).getAttribute(ClusterMember.Attribute.NAME);
  }

  protected ServiceDiscovery getServiceDiscovery()
  {
    return PRModulesProvider.get().getServiceDiscovery();
  }

  @SuppressWarnings("unchecked")
  private JSONArray getJsonArrayForJobSchedulerList(List<JobInfo> alljobs)
  {
    JSONArray jobArray = new JSONArray();
    for (JobInfo jobInfo : alljobs)
    {
      jobArray.add(getJobDetails(jobInfo));
    }
    return jobArray;
  }

  private String getRunsOn(String runsOn) {
    // Any value other than "Associated node" (ignoring case), including null, maps to the
    // single-node wording.
    if ("Associated node".equalsIgnoreCase(runsOn)) {
      return "All associated nodes";
    } else {
      return "Any one associated node";
    }
  }

  @SuppressWarnings("unchecked")
  private JSONObject getJobDetails(JobInfo jobInfo) {
    JSONObject jobDetails = new JSONObject();
    jobDetails.put(JOB_NAME, jobInfo.getJobName());
    jobDetails.put(NODE_TYPE, getNodeClassification(jobInfo));
    jobDetails.put(RUNS_ON, getRunsOn(jobInfo.getJobRunsOn()));
    // Average duration is integer division of total time by runs, e.g. 9000 over 4 runs gives
    // 2250; zero runs gives 0 instead of dividing by zero.
    jobDetails.put(AVG_DURATION, (jobInfo.getTotalJobExecutions() == 0) ? 0L : (jobInfo.getTotalExecutionTime() / jobInfo.getTotalJobExecutions()));
    jobDetails.put(LAST_FINISHED_RUN, getISOFormattedDateTime(getDateTimeUtils().formatDateTimeStamp(jobInfo.getLastRunTime())));
    jobDetails.put(NEXT_RUN, getISOFormattedDateTime(getDateTimeUtils().formatDateTimeStamp(jobInfo.getNextRunTime())));
    // Success percentage truncates: 3 runs with 1 failure gives (2*100)/3 = 66; zero runs yields
    // an empty string, so this field's JSON type varies.
    jobDetails.put(SUCCESS_PERCENTAGE, (jobInfo.getTotalJobExecutions() == 0) ? EMPTY_STRING : (((jobInfo.getTotalJobExecutions() - jobInfo.getTotalFailedExecutions())*100) /jobInfo.getTotalJobExecutions()));
    jobDetails.put(FAILED_EXECUTIONS, jobInfo.getTotalFailedExecutions());
    jobDetails.put(TOTAL_EXECUTIONS, jobInfo.getTotalJobExecutions());
    jobDetails.put(STATE, jobInfo.isJobRunStatus());


    // The run flag decides the reported state text, overwriting the boolean stored just above.
    boolean isJobRunStatus = jobInfo.isJobRunStatus();
    if (isJobRunStatus) {
      jobDetails.put(STATE, ENABLED);
    } else {
      jobDetails.put(STATE, DISABLED);
    }

    // Unlike convertToJSON, a null or unrecognised rule status counts as false here; override is
    // yes when the rule status agrees with the run flag, e.g. "true" with a running job gives yes.
    String jobRuleStatus = jobInfo.getJobStatus();
    boolean isJobRuleStatus = false;

    if (FALSE.equals(jobRuleStatus)) {
      isJobRuleStatus = false;
    } else if (TRUE.equals(jobRuleStatus)) {
      isJobRuleStatus = true;
    }

    if (isJobRuleStatus == isJobRunStatus) {
      jobDetails.put(OVERRIDE, "yes");
    } else {
      jobDetails.put(OVERRIDE, "no");
    }
    return jobDetails;
  }

  // Get the node classification of the Job
  @SuppressWarnings("unchecked")
  private JSONArray getNodeClassification(JobInfo aJobInfo) {
    // A null set yields an empty array rather than null.
    Set<String> nodeClassification = aJobInfo.getNodeClassification();
    JSONArray nodeArray = new JSONArray();
    if (null != nodeClassification) {
      for (String node : nodeClassification) {
        nodeArray.add(node);
      }
    }
    return nodeArray;
  }

  protected DateTimeUtils getDateTimeUtils()
  {
    return PREngineProvider.getExec().getDateTimeUtils();
  }

  /**
   * Converts the provided date to ISO format in the GMT time zone
   */
  protected String getISOFormattedDateTime(String aDateString)
  {
    // An empty stamp is returned as empty instead of being parsed.
    if(EMPTY_STRING.equalsIgnoreCase(aDateString))
    {
      return EMPTY_STRING;
    }

    Date parsedDate = PRDateFormat.parseInternalDateTime(aDateString);
    DateTime dt =  new DateTime(parsedDate);

    // Output is ISO 8601 with milliseconds and offset, rendered in GMT regardless of the server's
    // zone.
    DateTimeFormatter isoFormatter   =   ISODateTimeFormat.dateTime().withZone(DateTimeZone.forID("GMT"));
    return dt.toString(isoFormatter);
  }
}
