/*
 * Command-line entry point that runs one operation against every configured system, then writes
 * and judges the results. main parses the settings, opens a RequestManager and builds a REST
 * factory with the configured timeout. executeAndHandleResponse sends the requests and creates a
 * timestamped output folder. It then hands successes and then failures to the operation's handler,
 * and finally lets the chosen fail strategy decide whether to throw.
 */
package com.lanritec.belvarex.serviceclient;

import com.lanritec.belvarex.serviceclient.operation.handler.IOperationHandler;
import com.lanritec.belvarex.serviceclient.request.IRequest;
import com.lanritec.belvarex.serviceclient.requestmanager.IServiceResponse;
import com.lanritec.belvarex.serviceclient.requestmanager.RequestManager;
import com.lanritec.belvarex.serviceclient.response.IResponse;
import com.lanritec.belvarex.serviceclient.rest.HttpClientFactory;
import com.lanritec.belvarex.serviceclient.rest.RestServiceFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Main class for executing the utils.
 * 
 * 
 */
public class ClientMain {

  private static final String VERSION = "$Id: ClientMain.java 203464 2016-07-14 11:29:28Z asmith $";

  private static final LogHelper oLog = new LogHelper(ClientMain.class);

  /**
   * 
   * @param args
   */
  public static void main(final String args[]) {

    final ClientSettings clientSettings = new ClientSettings(args); // parse user given arguments

    // try-with-resources closes the manager even when execution or the fail strategy throws;
    // initialize is called before any request is sent.
    try (RequestManager manager = new RequestManager(clientSettings)) {
      oLog.info("Initializing client {}", clientSettings.toString());
      manager.initialize();

      final PRPCOperation prpcOp = clientSettings.getCurrentOperation();
      final List<RequestParameters> parameters = clientSettings.getRequestParameters();
      RestServiceFactory factory = new RestServiceFactory(new HttpClientFactory(clientSettings.getRequestTimeOut()));
      oLog.debug("Start requests execution");
      executeAndHandleResponse(manager, prpcOp, parameters, factory, clientSettings);
      oLog.debug("End requests execution");
    } finally {
      System.out.flush();
      System.err.flush();
    }
    // Reached only when nothing threw, so a failed run never logs this.
    oLog.info("Execution done");
  }

  /**
   * 
   * @param manager
   * @param prpcOp
   * @param parameters
   * @param factory
   * @param clientSettings
   */
  private static void executeAndHandleResponse(final RequestManager manager,
          final PRPCOperation prpcOp,
          final List<RequestParameters> parameters,
          final AbstractServiceFactory<?, ? extends IRequest<? extends IResponse>, ? extends IResponse> factory,
          final ClientSettings clientSettings) {

    IServiceResponse serviceClientResponse = manager.doOperation(prpcOp, parameters, factory);

    // The folder name joins the operation name and the local time, giving a name of the form
    // IMPORT_yyyy-MMM-dd_HH-mm-ss under the artifacts directory.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd_HH-mm-ss");
    String timeStamp = sdf.format(new Date());
    File operationDir = new File(clientSettings.getArtifactsDir(), prpcOp.name() + "_" + timeStamp);

    // mkdirs also returns false when the folder already exists, so two runs of the same operation
    // within one second end here as well.
    if (!operationDir.mkdirs()) {
      throw new IllegalArgumentException("Failed to create operation directory @ " + operationDir.getAbsolutePath());
    }

    IOperationHandler<?> responseHandler = OperationFactory.createResponseHandler(prpcOp, operationDir.getAbsolutePath());

    // handling successful operation's
    handleSuccessFulResponses(responseHandler, serviceClientResponse.successList());

    // handling failed operation's
    handleFailedResponses(responseHandler, serviceClientResponse.failedList());

    // Status is reported last, after both handlers have written their output, because a strategy
    // may throw and end the run.
    getProcessStatusHandler(serviceClientResponse, prpcOp, clientSettings).reportStatus();
  }

  /**
   * 
   * @param serviceClientresponse
   * @param prpcOp
   * @param clientSettings
   * @return
   */
  private static ProcessFailStrategy getProcessStatusHandler(final IServiceResponse serviceClientresponse,
          PRPCOperation prpcOp, ClientSettings clientSettings) {
    // Only the all-systems type picks the lenient strategy; every other value, including the
    // default, fails on any single system failure.
    if (clientSettings.getProcessFailStrategy() == ProcessFailStrategyType.FAIL_PROCESS_ON_ALL_SYSTEM_FAILURE) {
      return new FailProcessOnAllSystemsFailure(serviceClientresponse, prpcOp);
    }
    return new FailProcessOnSingleSystemFailure(serviceClientresponse, prpcOp);
  }

  /**
   * 
   * @param responseHandler
   * @param failure
   */
  private static void handleFailedResponses(IOperationHandler<?> responseHandler, List<IResponse> failure) {

    oLog.debug("Processing Failed jobs");
    responseHandler.handleFailureResponses(failure);
  }

  /**
   * 
   * @param responseHandler
   * @param success
   */
  private static void handleSuccessFulResponses(IOperationHandler<?> responseHandler, List<IResponse> success) {

    oLog.debug("Processing successful jobs");
    responseHandler.handleSuccessResponses(success);
  }

}
