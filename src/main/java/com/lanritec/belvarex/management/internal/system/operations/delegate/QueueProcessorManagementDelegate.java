/*
 * Starts or stops a named queue processor and reports the outcome as JSON. For each action, the
 * name must be non-empty and known to the registrar, and the identifier must be "all" (case
 * ignored), before the management API is called with the current thread's public API. A true
 * return is reported as SUCCESS and false as PARTIAL, meaning the change was only initiated. Any
 * exception is sorted by its message text into NOTFOUND, FORBIDDEN or FAIL. The mapper then puts
 * the status code on the step page and either the result JSON or the error JSON on the response
 * page. An unknown action becomes INVALIDINPUT, and every JSON body names the local node under
 * "servedBy".
 */
package com.lanritec.belvarex.management.internal.system.operations.delegate;

import com.lanritec.belvarex.management.internal.system.operations.QueueProcessorManagementAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IQueueProcessorManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QueueProcessorManagementDelegate extends SystemOperationsManagementDelegate {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(QueueProcessorManagementDelegate.class);

  /**
   * Used only to confirm that a queue processor config exists for the requested name.
   */
  private QueueProcessorRegistrar queueProcessorRegistrar;

  private static final String START_QP = "START_QP";
  private static final String STOP_QP = "STOP_QP";
  /**
   * The identifier parameter must equal this, case ignored. Anything else raises "Invalid context
   * path", which setErrorMessage reports as NOTFOUND.
   */
  private static final String IDENTIFIER = "all";
  private static final String QP_NAME = "QueueProcessorName";
  private static final String Message = "message";

  public QueueProcessorManagementDelegate() {
    this.queueProcessorRegistrar = PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager().getQueueProcessorRegistrar();
  }

  /**
   * Package-private so the registrar can be supplied directly; the public constructor fetches it
   * through the modules provider.
   */
  QueueProcessorManagementDelegate(QueueProcessorRegistrar queueProcessorRegistrar) {
    this.queueProcessorRegistrar = queueProcessorRegistrar;
  }

  @Override
  public String getObjClass() {
    return "Pega-API-System-Operations-QueueProcessor";
  }

  @Override
  protected ClipboardPage doAction(ClipboardPage aMyStepPage, ParameterPage aParamPage, ClipboardPage aHttpResponsePage) {
    // The helpers fill this object on success but return a new one from setErrorMessage on
    // failure, so the switch must take their return value.
    PegaManagementStringResult result = new PegaManagementStringResult();
    String qpName = aParamPage.getString("queueProcessorName");
    String identifier = aParamPage.getString("identifier");
    String serviceAction = aMyStepPage.getString("pyServiceAction").toUpperCase();
    switch (serviceAction) {
      case START_QP:
        result = startQueueProcessor(qpName, result, identifier);
        break;
      case STOP_QP:
        result = stopQueueProcessor(qpName, result, identifier);
        break;
      default:
        // A null result makes the mapper report INVALIDINPUT with an "Invalid Input" error body.
        result = null;
        break;
    }
    mapJSONResultToClipboardPage(aMyStepPage,aHttpResponsePage,result);
    return aHttpResponsePage;
  }

  private void mapJSONResultToClipboardPage(ClipboardPage aMyStepPage, ClipboardPage aHttpResponsePage,
                                                   PegaManagementStringResult aResult) {
    if (aResult != null) {
      int statusCode = aResult.getStatus().getHttpStatus();
      aMyStepPage.putString("pyHTTPResponseCode", String.valueOf(statusCode));

      // PARTIAL also goes to pyMessage, so the client receives the "initiated, check later" text
      // together with PARTIAL's HTTP status.
      if (aResult.getStatus() == PegaManagementResultBase.Status.SUCCESS ||
          aResult.getStatus() == PegaManagementResultBase.Status.PARTIAL) {
        aHttpResponsePage.putString("pyMessage", aResult.getResult());
      } else {
        aHttpResponsePage.putString("pyErrorMessage", aResult.getMessage());
      }
    } else {
      // Unlike the JSON mapper in the other delegates, this one sets the status code itself when
      // the result is null.
      aMyStepPage.putString("pyHTTPResponseCode",
          String.valueOf(PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
      aHttpResponsePage.putString("pyErrorMessage", getErrorJSONMessage(
          "Invalid Input", PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
    }
  }

  private PegaManagementStringResult stopQueueProcessor(String aQpName, PegaManagementStringResult aResult, String aIdentifier) {
    PRThread prThread = getThread();
    try {
      // The name is checked before the identifier. With name "" and identifier "x", the error is "
      // Queue Processor not found", which is reported as NOTFOUND.
      validateQPName(aQpName);
      validateIdentifier(aIdentifier);
      // False means stopping was only initiated, so the result is marked PARTIAL rather than
      // SUCCESS.
      boolean operation = getQueueProcessorApiInstance().stopQueueProcessor(prThread.getPublicAPI(), aQpName);
      String convertedvalue;
      if(!operation) {
        convertedvalue = convertToJSON(
            aQpName, String.format("Successfully initiated stopping of %s, please check after sometime", aQpName),
            PegaManagementResultBase.Status.PARTIAL).toJSONString();
        aResult.setStatus(PegaManagementResultBase.Status.PARTIAL);
      } else {
        convertedvalue = convertToJSON(
            aQpName, String.format("%s successfully stopped", aQpName), PegaManagementResultBase.Status.SUCCESS)
            .toJSONString();
        aResult.setStatus(PegaManagementResultBase.Status.SUCCESS);
      }
      // The result body looks like
      // {"status":code,"servedBy":node,"data":{"result":[{"QueueProcessorName":name,"message":text}]}}.
      aResult.setResult(convertedvalue);
    } catch (Exception e) {
      aResult = setErrorMessage(e);
    }
    return aResult;
  }

  private PegaManagementStringResult startQueueProcessor(String aQpName, PegaManagementStringResult aResult, String aIdentifier) {
    PRThread prThread = getThread();
    try {
      validateQPName(aQpName);
      validateIdentifier(aIdentifier);
      // As in stop: true is reported as SUCCESS, and false as PARTIAL with an "initiated starting"
      // message.
      boolean operation = getQueueProcessorApiInstance().startQueueProcessor(prThread.getPublicAPI(), aQpName);
      String convertedvalue;
      if(!operation) {
        convertedvalue = convertToJSON(
            aQpName, String.format("Successfully initiated starting of %s, please check after sometime", aQpName),
            PegaManagementResultBase.Status.PARTIAL).toJSONString();
        aResult.setStatus(PegaManagementResultBase.Status.PARTIAL);
      } else {
        convertedvalue = convertToJSON(
            aQpName, String.format("%s successfully started", aQpName), PegaManagementResultBase.Status.SUCCESS)
            .toJSONString();
        aResult.setStatus(PegaManagementResultBase.Status.SUCCESS);
      }
      aResult.setResult(convertedvalue);
    } catch (Exception e) {
      aResult = setErrorMessage(e);
    }
    return aResult;
  }

  /**
   * A protected hook around QueueProcessorManagementAPI.getInstance(), so a subclass can supply a
   * different API.
   */
  protected IQueueProcessorManagementAPI getQueueProcessorApiInstance() {
    return QueueProcessorManagementAPI.getInstance();
  }

  private void validateQPName(String aQpName) throws Exception {
    // Rejects a null, empty or unregistered name. The name is put into the message, so a null name
    // gives "null Queue Processor not found".
    if (null == aQpName || "".equalsIgnoreCase(aQpName) || null == getQueueProcessorInfo(aQpName))
      throw new Exception(String.format("%s Queue Processor not found", aQpName));
  }

  private void validateIdentifier(String aIdentifier) throws Exception {
    // Called on the constant, so a null identifier simply fails the comparison and is rejected.
    if (!IDENTIFIER.equalsIgnoreCase(aIdentifier)) {
      throw new Exception("Invalid context path");
    }
  }

  private QueueProcessorConfig getQueueProcessorInfo(String qpName) {
    return queueProcessorRegistrar.getQueueProcessorConfig(qpName);
  }

  private JSONObject convertToJSON(String qpName, String message, PegaManagementResultBase.Status status) {
    JSONObject queueProcessor = new JSONObject();
    queueProcessor.put("status",status.getHttpStatus());
    queueProcessor.put("servedBy", getNodeId());
    queueProcessor.put("data",getResultJsonArray(qpName,message));
    return queueProcessor;
  }

  private JSONObject getResultJsonArray(String qpName, String message) {
    // A LinkedHashMap, so the entries are copied into the JSON object in insertion order: name
    // first, then message.
    Map<String, String> data = new LinkedHashMap<>();
    data.put(QP_NAME, qpName);
    data.put(Message, message);
    JSONObject results = new JSONObject();
    JSONArray result = new JSONArray();
    result.add(getJsonObject(data));
    results.put("result", result);
    return results;
  }

  private JSONObject getJsonObject(Map<String, String> data) {
    JSONObject jsonObject = new JSONObject();
    for (String key: data.keySet()) {
      jsonObject.put(key,data.get(key));
    }
    return jsonObject;
  }
  /**
   * Errors are sorted by message text: known configuration errors become NOTFOUND, privilege
   * errors FORBIDDEN, everything else FAIL. An exception with a null message is reported as FAIL.
   */
  private PegaManagementStringResult setErrorMessage(Exception e) {
    PegaManagementStringResult result = new PegaManagementStringResult();
    // Checked first, so a message matching both a configuration text and the privilege text is
    // reported as NOTFOUND.
    if (isConfigurationValid(e)) {
      result.setStatus(PegaManagementResultBase.Status.NOTFOUND);
      result.setMessage(getErrorJSONMessage(e.getMessage(),
          PegaManagementResultBase.Status.NOTFOUND.getHttpStatus()));
      return result;
    } else if (e.getMessage() != null && e.getMessage().contains("Not enough privilege to execute")) {
      result.setStatus(PegaManagementResultBase.Status.FORBIDDEN);
      // The privilege error text is replaced with a fixed message; NOTFOUND and FAIL keep the
      // exception's own text.
      result.setMessage(getErrorJSONMessage(
          "You do not have enough privileges to perform this operation",
          PegaManagementResultBase.Status.FORBIDDEN.getHttpStatus()));
      return result;
    }
    result.setStatus(PegaManagementResultBase.Status.FAIL);
    result.setMessage(getErrorJSONMessage(e.getMessage(),
        PegaManagementResultBase.Status.FAIL.getHttpStatus()));
    return result;
  }

  private boolean isConfigurationValid(Exception e) {
    // True when the message contains any of four known texts: the two validation errors thrown in
    // this class, or a processor that cannot be stopped or started in its current state.
    return e.getMessage() != null && (e.getMessage().contains("Queue Processor not found") || e.getMessage().contains("Invalid context path") ||
        e.getMessage().contains("cannot be stopped as it is in 'Not running'") ||
        e.getMessage().contains("cannot be started as it is in 'Running'"));
  }

  /**
   * The error body looks like {"error":[{"errorMessage":text}],"status":code,"servedBy":node}.
   */
  private String getErrorJSONMessage(String errorMessage, int httpStatusCode) {
    JSONObject errorJSON = new JSONObject();
    JSONObject errorElement = new JSONObject();
    errorElement.put("errorMessage",errorMessage);
    JSONArray errors = new JSONArray();
    errors.add(errorElement);
    errorJSON.put("error",errors);
    errorJSON.put("status",httpStatusCode);
    errorJSON.put("servedBy",getNodeId());
    return errorJSON.toJSONString();
  }
  protected PRThread getThread() {
    return ThreadContainer.get();
  }

  protected ServiceDiscovery getServiceDiscovery() {
    return PRModulesProvider.get().getServiceDiscovery();
  }


  protected String getNodeId() {
    // The node name is the NAME attribute of the local member registered under service "pega",
    // cast to Member.
    return ((Member) getServiceDiscovery().getLocalMemberByServiceName("pega")).getAttribute(ClusterMember.Attribute.NAME);
  }
}
