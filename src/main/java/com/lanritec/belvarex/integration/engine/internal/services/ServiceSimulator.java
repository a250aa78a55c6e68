package com.lanritec.belvarex.integration.engine.internal.services;

import com.ibm.wsdl.util.xml.DOM2Writer;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements the service simulation.  The simulation is made by
 * setting up structured data compatible with the normal service API
 * and then calling the same normal service processing code.
 */
public class ServiceSimulator
{

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Systems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ServiceSimulator.java,v 1.14.8.1 2007/05/14 15:57:51 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(ServiceSimulator.class);


  // Processing step names
  public static final  String  STEP_PARSE_SOAP_REQUEST = "Parse SOAP Request";

  // Requestor mode values
  public static final String REQUESTOR_MODE_USE_CURRENT   = "UseCurrent";
  public static final String REQUESTOR_MODE_INIT_SERVICE  = "InitService";

  // Input mode values
  public static final String INPUT_MODE_CALL_ACTIVITY  = "CallActivity";
  public static final String INPUT_MODE_ENTER_TEXT     = "EnterText";
  public static final String INPUT_MODE_ENTER_VALUES   = "EnterValues";
  public static final String INPUT_MODE_UPLOAD_FILE    = "UploadFile";

  private ClipboardPage       mSimulationData = null;
  private ClipboardPage       mRulePage       = null;
  private IPRThread           mThread         = null;
  private ServiceAPI          mServiceAPI     = null;
  // Set by parseSOAPRequestMessage from the envelope's namespace; the response is written in the
  // same SOAP version.
  private boolean             mIsSOAP12       = false;


  public ServiceSimulator(ClipboardPage aSimulationData)
  {
    mSimulationData = aSimulationData;
    // The rule instance must be present as a page property. The current thread is captured once
    // here and reused by every later step.
    mRulePage = aSimulationData.getProperty("pyServiceRuleInstance").getPageValue();
    mThread = (IPRThread) ThreadContainer.get();
  }


  /**
   * Perform the service simulation for any request type.
   */
  public void execute()
  {
    String serviceType = mSimulationData.getString("pyServiceType");

    // Matching is case-sensitive. A type not listed here does nothing and leaves the simulation
    // data untouched.
    if (serviceType.equals("SOAP") ||
        serviceType.equals("dotNet"))
    {
      invokeServiceSOAP();
    }
    else if (serviceType.equals("Java") ||
             serviceType.equals("EJB"))
    {
      invokeServiceJava();
    }
    else if (serviceType.equals("JSR94"))
    {
      invokeServiceJSR94();
    }
    else if (serviceType.equals("JMS"))
    {
      invokeServiceJMS();
    }
    else if (serviceType.equals("MQ"))
    {
      invokeServiceMQ();
    }
    else if (serviceType.equals("Email"))
    {
      invokeServiceEmail();
    }
    else if (serviceType.equals("File"))
    {
      invokeServiceFile();
    }
    else if (serviceType.equals("HTTP"))
    {
      invokeServiceHTTP();
    }
  }


  /**
   * Perform the simulation for SOAP type services.
   */
  private void invokeServiceSOAP()
  {
    initializeServiceAPI();

    initializeSOAPProcessingSteps();

    String inputMode = mSimulationData.getString("pyInputMode");

    try
    {
      if (INPUT_MODE_ENTER_TEXT.equals(inputMode))
      {
        String requestData = mSimulationData.getString("pyRequestTextData");

        // Simulate the HTTP request
        mServiceAPI.addDataVolumeSize(requestData.getBytes().length);

        // Parse the SOAP request data
        parseSOAPRequestMessage(requestData);
      }
      else  // input mode = value fields
      {
        setRequestHeaderValues();
        setRequestParameterValues();
      }

      // Run the service rule
      processServiceSimulation();

      // Update processing step status
      getProcessingStepResults();

      // Response headers and parameters are copied only on a good status. On failure only the
      // error message is recorded.
      if (mServiceAPI.statusIsGood())
      {
        mSimulationData.putString("pyServiceStatus", "Success");

        getResponseHeaderValues();
        getSOAPResponseParameterValues();
      }
      else
      {
        mSimulationData.putString("pyServiceStatus", "Failure");
        mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
      }
    }
    catch (Exception ex)
    {
      handleException(ex);
    }

    // Create the SOAP response document
    createSOAPResponseMessage();
  }



  /**
   * Perform the simulation for Java/JavaBean type services.
   */
  private void invokeServiceJava()
  {
    initializeServiceAPI();

    initializeProcessingSteps();

    String inputMode = mSimulationData.getString("pyInputMode");

    if (INPUT_MODE_CALL_ACTIVITY.equals(inputMode))
    {
      setRequestParameterValuesFromList();
    }
    else
    {
      setRequestParameterValues();
    }

    // Run the service rule
    processServiceSimulation();

    // Update processing step status
    getProcessingStepResults();

    if (mServiceAPI.statusIsGood())
    {
      mSimulationData.putString("pyServiceStatus", "Success");

      getResponseParameterValues();
    }
    else
    {
      mSimulationData.putString("pyServiceStatus", "Failure");
      mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
    }
  }



  /**
   * Perform the simulation for JSR94 type services.
   */
  private void invokeServiceJSR94()
  {
    initializeServiceAPI();

    initializeProcessingSteps();

    String inputMode = mSimulationData.getString("pyInputMode");
    boolean fromList = INPUT_MODE_CALL_ACTIVITY.equals(inputMode);

    setRequestParameterValueList(fromList);

    // Run the service rule
    processServiceSimulation();

    // Update processing step status
    getProcessingStepResults();

    if (mServiceAPI.statusIsGood())
    {
      mSimulationData.putString("pyServiceStatus", "Success");

      getResponseParameterValues();
    }
    else
    {
      mSimulationData.putString("pyServiceStatus", "Failure");
      mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
    }
  }



  /**
   * Perform the simulation for JMS type services.
   */
  private void invokeServiceJMS()
  {
    initializeServiceAPI();

    initializeProcessingSteps();

    String inputMode = mSimulationData.getString("pyInputMode");
    // Any mode other than CallActivity reads the form fields. Only CallActivity uses the group and
    // object list inputs.
    boolean fromField = !INPUT_MODE_CALL_ACTIVITY.equals(inputMode);

    if (fromField)
    {
      setRequestHeaderValues();
      setRequestPropertyValues();
      setRequestParameterValues();
    }
    else
    {
      setRequestHeaderValuesFromGroup();
      setRequestPropertyValuesFromGroup();
      setRequestParameterValuesFromList();
    }

    processServiceSimulation();

    // Update processing step status
    getProcessingStepResults();

    if (mServiceAPI.statusIsGood())
    {
      mSimulationData.putString("pyServiceStatus", "Success");

      getResponseHeaderValues();
      getResponsePropertyValues();
      getResponseParameterValues();
    }
    else
    {
      mSimulationData.putString("pyServiceStatus", "Failure");
      mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
    }
  }


  /**
   * Perform the simulation for MQ type services.
   */
  private void invokeServiceMQ()
  {
    initializeServiceAPI();

    initializeProcessingSteps();

    String inputMode = mSimulationData.getString("pyInputMode");
    boolean fromField = !INPUT_MODE_CALL_ACTIVITY.equals(inputMode);

    if (fromField)
    {
      setRequestHeaderValues();
      setRequestParameterValues();
    }
    else
    {
      setRequestHeaderValuesFromGroup();
      setRequestParameterValuesFromList();
    }

    processServiceSimulation();

    // Update processing step status
    getProcessingStepResults();

    if (mServiceAPI.statusIsGood())
    {
      mSimulationData.putString("pyServiceStatus", "Success");

      getResponseHeaderValues();
      getResponseParameterValues();
    }
    else
    {
      mSimulationData.putString("pyServiceStatus", "Failure");
      mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
    }
  }



  /**
   * Perform the simulation for Email type services.
   */
  private void invokeServiceEmail()
  {
    initializeServiceAPI();

    initializeProcessingSteps();

    try
    {
      setRequestHeaderValues();

      String requestData = mSimulationData.getString("pyRequestTextData");

      // Simulate the Email request
      mServiceAPI.addDataVolumeSize(requestData.getBytes().length);

      // The whole request text becomes the first request parameter, and the attachments from the
      // value group are added after it.
      mServiceAPI.addRequestParameter(requestData);

      setRequestAttachmentValues();

      processServiceSimulation();

      // Update processing step status
      getProcessingStepResults();

      if (mServiceAPI.statusIsGood())
      {
        mSimulationData.putString("pyServiceStatus", "Success");

        getResponseHeaderValues();
        getResponseParameterValues();
      }
      else
      {
        mSimulationData.putString("pyServiceStatus", "Failure");
        mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
      }
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }




  /**
   * Perform the simulation for HTTP type services.
   */
  private void invokeServiceHTTP()
  {
    // HTTP is the only service type that Base64-encodes the password before setting credentials.
    initializeServiceAPI(true);

    initializeProcessingSteps();

    String inputMode = mSimulationData.getString("pyInputMode");

    if (INPUT_MODE_CALL_ACTIVITY.equals(inputMode))
    {
      setRequestHeaderValuesFromGroup();
      setRequestParameterValuesFromList();
    }
    else   // input mode = value fields
    {
      // Header names from the form fields are lower-cased for HTTP. Names taken from the header
      // group keep their case.
      setRequestHeaderValues(true);
      setRequestParameterValues();
    }

    processServiceSimulation();

    // Update processing step status
    getProcessingStepResults();

    if (mServiceAPI.statusIsGood())
    {
      mSimulationData.putString("pyServiceStatus", "Success");

      getResponseHeaderValues();
      getResponseParameterValues();
    }
    else
    {
      mSimulationData.putString("pyServiceStatus", "Failure");
      mSimulationData.putString("pyErrorMessage", mServiceAPI.getErrorMessage());
    }

    // This runs whether the service succeeded or failed. A status code of 0 means none was set,
    // and then no tag or value is written.
    getHTTPStatusCode();
  }



  /**
   * Perform the simulation for file type services. The file service processing of the older
   * engine (Rule-Service-File with its listener runtime) is not part of this build, so the
   * simulation reports a failure instead of running the file rule.
   */
  private void invokeServiceFile()
  {
    ClipboardPage stepPage = mSimulationData.getProperty("pyProcessingSteps").getPageValue(-1);
    stepPage.putString("pyTag", "Process File");
    stepPage.putString("pyValue", "Not Attempted");

    String msg = "File service simulation is not available: file service processing is not part of this engine build";
    oLog.error(msg);
    mSimulationData.putString("pyServiceStatus", "Failure");
    mSimulationData.putString("pyErrorMessage", msg);
  }


  private void initializeServiceAPI()
  {
    initializeServiceAPI(false);
  }


  /**
   * Initialize the ServiceAPI object using the values from the simulation
   * data.
   */
  private void initializeServiceAPI(boolean base64EncodePassword)
  {
    mServiceAPI = new ServiceAPI();
    mServiceAPI.setServiceType(mSimulationData.getString("pyServiceType"));
    mServiceAPI.setServicePackage(mRulePage.getString("pyCusPackage"));
    mServiceAPI.setServiceClass(mRulePage.getString("pyCusClass"));
    mServiceAPI.setServiceMethod(mRulePage.getString("pyCusMethod"));

    String user = mSimulationData.getString("pyAuthUserName");
    String pass = mSimulationData.getString("pyAuthPassword");

    // Only the HTTP path asks for encoding. An empty password is passed through unchanged rather
    // than encoded.
    if (base64EncodePassword && pass.length() != 0)
    {
      pass = Base64Util.encode(pass);
    }

    mServiceAPI.setCredentials(user, pass);
  }


  /**
   * Initialize the processing step status.
   */
  private void initializeProcessingSteps()
  {
    ClipboardProperty processingSteps = mSimulationData.getProperty("pyProcessingSteps");

    String [] stepNames = ServiceAPI.sProcessingStepNames;

    for (int i = 0; i < stepNames.length; ++i)
    {
      ClipboardPage stepPage = processingSteps.getPageValue(-1);

      stepPage.putString("pyTag", stepNames[i]);
      stepPage.putString("pyValue", "Not Attempted");
    }
  }


  /**
   * Initialize the processing step status for SOAP services.
   */
  private void initializeSOAPProcessingSteps()
  {
    ClipboardProperty processingSteps = mSimulationData.getProperty("pyProcessingSteps");

    // The SOAP parse step is added before the common steps, so it comes first in
    // pyProcessingSteps. getProcessingStepResults covers only ServiceAPI's steps, so this row is
    // updated only by parseSOAPRequestMessage.
    ClipboardPage stepPage = processingSteps.getPageValue(-1);

    stepPage.putString("pyTag", STEP_PARSE_SOAP_REQUEST);
    stepPage.putString("pyValue", "Not Attempted");

    // now initialize the rest of the steps
    initializeProcessingSteps();
  }

  /**
   * Adds the request headers from the Request Properties section.
   */
  private void setRequestHeaderValues()
  {
    setRequestHeaderValues(false);
  }


  /**
   * Adds the request headers from the Request Properties section,
   * lower-casing the header names when they are HTTP headers.
   */
  private void setRequestHeaderValues(boolean aHTTPHeader)
  {
    long dataVolume = 0;

    ClipboardProperty headerValues = mSimulationData.getProperty("pyRequestHeaderValues");

    int headerCount = headerValues.size();

    for (int i = 1; i <= headerCount; ++i)
    {
      ClipboardPage headerPage = headerValues.getPageValue(i);

      // Check each row of the Request Properties section
      String headerKey = headerPage.getString("pyTag");

      if (aHTTPHeader)     // ensure tag is lower case for HTTP
      {
        // Names are lower-cased only when aHTTPHeader is set, and before they are counted, so the
        // volume reflects the lower-cased name.
        headerKey = headerKey.toLowerCase();
      }

      // The data volume is the byte count of each name plus its value in the platform default
      // charset. For example, "content-type" (12 bytes) plus "text/xml" (8 bytes) adds 20. The
      // total is reported once after the loop.
      dataVolume += headerKey.getBytes().length;

      String headerVal = headerPage.getString("pyValue");

      dataVolume += headerVal.getBytes().length;

      // Set the header value
      mServiceAPI.setRequestHeader(headerKey, headerVal);
    }

    mServiceAPI.addDataVolumeSize(dataVolume);
  }


  /**
   * Adds the request headers from a form group.
   */
  private void setRequestHeaderValuesFromGroup()
  {
    long dataVolume = 0;

    ClipboardProperty valueGroup = mSimulationData.getProperty("pyRequestHeaderGroup");

    Iterator iter = valueGroup.iterator();

    while (iter.hasNext())
    {
      // Check each row of the Request Values section
      ClipboardProperty item = (ClipboardProperty)iter.next();
      String headerKey = item.getName();

      dataVolume += headerKey.getBytes().length;

      String headerVal = item.getStringValue();

      dataVolume += headerVal.getBytes().length;

      // Set the header value
      mServiceAPI.setRequestHeader(headerKey, headerVal);
    }

    mServiceAPI.addDataVolumeSize(dataVolume);
  }



  private void setRequestPropertyValues()
  {
    ClipboardProperty propertyValues = mSimulationData.getProperty("pyRequestPropertyValues");

    int propertyCount = propertyValues.size();

    for (int i = 1; i <= propertyCount; ++i)
    {
      ClipboardPage propertyPage = propertyValues.getPageValue(i);

      String propertyKey = propertyPage.getString("pyTag");
      String propertyVal = propertyPage.getString("pyValue");

      mServiceAPI.setRequestProperty(propertyKey, propertyVal);
    }
  }



  private void setRequestPropertyValuesFromGroup()
  {
    ClipboardProperty valueGroup = mSimulationData.getProperty("pyRequestPropertyGroup");

    Iterator iter = valueGroup.iterator();

    while (iter.hasNext())
    {
      ClipboardProperty item = (ClipboardProperty)iter.next();
      String propertyKey = item.getName();
      String propertyVal = item.getStringValue();

      mServiceAPI.setRequestProperty(propertyKey, propertyVal);
    }
  }


  /**
   * Adds the request parameters from the list form fields.
   */
  private void setRequestParameterValues()
  {
    ClipboardProperty paramValues = mSimulationData.getProperty("pyRequestParameterValues");

    long dataVolume = 0;

    int paramCount = paramValues.size();

    for (int i = 1; i <= paramCount; ++i)
    {
      ClipboardPage paramPage = paramValues.getPageValue(i);

      String paramVal = paramPage.getString("pyValue");

      // Only the values count toward the volume, because these rows carry no names. For example,
      // values "abc" and "12" add 5 bytes.
      dataVolume += paramVal.getBytes().length;

      mServiceAPI.addRequestParameter(paramVal);
    }

    mServiceAPI.addDataVolumeSize(dataVolume);
  }


  /**
   * Adds the request parameters from an object list.
   */
  private void setRequestParameterValuesFromList()
  {
    ClipboardProperty objectValues = mSimulationData.getProperty("pyRequestObjectValues");

    int objectCount = objectValues.size();

    for (int i = 1; i <= objectCount; ++i)
    {
      // Object values are passed as they are and add nothing to the data volume, unlike the text
      // field values.
      Object objVal = objectValues.getObjectValue(i);

      mServiceAPI.addRequestParameter(objVal);
    }
  }


  /**
   * Adds the request values, taken either from an object list or from the
   * list form fields, as a single list parameter.
   */
  private void setRequestParameterValueList(boolean aFromList)
  {
    ArrayList inputList = new ArrayList();

    if (aFromList)
    {
      ClipboardProperty objectValues = mSimulationData.getProperty("pyRequestObjectValues");

      int objectCount = objectValues.size();

      for (int i = 1; i <= objectCount; ++i)
      {
        Object objVal = objectValues.getObjectValue(i);

        inputList.add(objVal);
      }
    }
    else
    {
      ClipboardProperty paramValues = mSimulationData.getProperty("pyRequestParameterValues");

      long dataVolume = 0;

      int paramCount = paramValues.size();

      for (int i = 1; i <= paramCount; ++i)
      {
        ClipboardPage paramPage = paramValues.getPageValue(i);

        String paramVal = paramPage.getString("pyValue");

        dataVolume += paramVal.getBytes().length;

        inputList.add(paramVal);
      }

      mServiceAPI.addDataVolumeSize(dataVolume);
    }

    // JSR94 receives all inputs as one list parameter rather than one parameter per value. With no
    // rows it receives an empty list.
    mServiceAPI.addRequestParameter( inputList );
  }


  /**
   * Adds the request attachments from a form group.
   */
  private void setRequestAttachmentValues() throws PRException
  {
    ClipboardProperty valueGroup = mSimulationData.getProperty("pyRequestValueGroup");

    Iterator iter = valueGroup.iterator();

    while (iter.hasNext())
    {
      // Check each row of the Request Values section
      ClipboardProperty item = (ClipboardProperty)iter.next();
      String attachKey = item.getName();
      String attachVal = item.getStringValue();

      // Set the attachment part
      mServiceAPI.addRequestAttachment(attachKey, attachVal);
    }
  }


  /**
   * Runs the service rule, either in the current requestor or as a new
   * service request.
   */
  private void processServiceSimulation()
  {
    String requestorMode = mSimulationData.getString("pyRequestorMode");

    // UseCurrent runs the rule in the captured thread with the rule page. Any other mode sends a
    // full request through ServiceAPI, which uses the credentials set earlier.
    if (REQUESTOR_MODE_USE_CURRENT.equals(requestorMode))
    {
      mServiceAPI.processSimulation(mThread, mRulePage);
    }
    else
    {
      mServiceAPI.processRequest();
    }
  }


  /**
   * Copies the processing step results into the simulation data.
   */
  private void getProcessingStepResults()
  {
    String [] stepNames = ServiceAPI.sProcessingStepNames;

    for (int i = 0; i < stepNames.length; ++i)
    {
      // Result i belongs to sProcessingStepNames[i], so the two must stay in the same order.
      // findProcessingStep returns null when no row has that tag, so initializeProcessingSteps
      // must have run first.
      String result = mServiceAPI.getProcessingStepResult(i);

      ClipboardPage stepPage = findProcessingStep(stepNames[i]);
      stepPage.putString("pyValue", result);
    }
  }


  /**
   * Get the processing step page corresponding to the given step name.
   *
   * @param   aStepName  The processing step name of interest.
   * @return  The processing step ClipboardPage, or null if not found.
   */
  private ClipboardPage findProcessingStep(String aStepName)
  {
    ClipboardProperty processingSteps = mSimulationData.getProperty("pyProcessingSteps");

    int stepCount = processingSteps.size();

    // Clipboard list pages are read with 1-based indexes, from 1 to size(). An empty list returns
    // null at once.
    for (int i = 1; i <= stepCount; ++i)
    {
      ClipboardPage stepPage = processingSteps.getPageValue(i);

      if (stepPage.getString("pyTag").equals(aStepName))
      {
        return stepPage;
      }
    }

    return null;   // failure case
  }


  /**
   * Adds the HTTP status code, if set, to the response headers.
   */
  private void getHTTPStatusCode()
  {
    ClipboardProperty headerValues = mSimulationData.getProperty("pyResponseHeaderValues");
    ClipboardPage headerPage = headerValues.getPageValue(-1);

    int code = mServiceAPI.getHTTPStatusCode();

    if (code != 0)   // i.e. it was set
    {
      headerPage.putString("pyTag", "HTTP Status code");
      headerPage.putString("pyValue", new Integer(code).toString());
    }
  }


  /**
   * Copies the response headers into the simulation data.
   */
  private void getResponseHeaderValues()
  {
    ClipboardProperty headerValues = mSimulationData.getProperty("pyResponseHeaderValues");

    Iterator headerKeys = mServiceAPI.getResponseHeaderKeys();

    while (headerKeys.hasNext())
    {
      ClipboardPage headerPage = headerValues.getPageValue(-1);

      String headerKey = (String)headerKeys.next();

      String headerVal = mServiceAPI.getResponseHeaderValue(headerKey);

      headerPage.putString("pyTag", headerKey );
      headerPage.putString("pyValue", headerVal);
    }
  }


  /**
   * Copies the response properties with their types into the simulation data.
   */
  private void getResponsePropertyValues()
  {
    ClipboardProperty propertyValues = mSimulationData.getProperty("pyResponsePropertyValues");

    Iterator propertyKeys = mServiceAPI.getResponsePropertyKeys();

    while (propertyKeys.hasNext())
    {
      ClipboardPage propertyPage = propertyValues.getPageValue(-1);

      String propertyKey = (String)propertyKeys.next();

      Object objVal = mServiceAPI.getResponsePropertyValue(propertyKey);

      // These defaults stay when the value is null. If conversion throws, the error is logged and
      // whatever was set before the failure is kept, so the row is still written.
      String propertyType = "unknown";
      String propertyVal = "null";

      if (objVal != null)
      {
        try
        {
          String objType = objVal.getClass().getName();

          propertyType = FunctionExecutionUtils.decodeArrayType(objType);

          propertyVal = objectToString(objVal);
        }
        catch (Exception ex)
        {
          oLog.error("Caught unexpected exception converting object value to string", ex);
        }
      }

      propertyPage.putString("pyTag", propertyKey);
      propertyPage.putString("pyDisplay", propertyType);
      propertyPage.putString("pyValue", propertyVal);
    }
  }


  /**
   * Copies the response parameters with their types into the simulation data.
   */
  private void getResponseParameterValues()
  {
    ClipboardProperty paramValues = mSimulationData.getProperty("pyResponseParameterValues");

    int paramCount = mServiceAPI.getResponseParameterCount();

    for (int i = 0; i < paramCount; ++i)
    {
      ClipboardPage paramPage = paramValues.getPageValue(-1);

      // Response parameters are positional, so no pyTag is written, only the type and the value.
      String paramType = "unknown";
      String paramVal = "null";

      Object objVal = mServiceAPI.getResponseParameterValue(i);

      if (objVal != null)
      {
        try
        {
          String objType = objVal.getClass().getName();

          paramType = FunctionExecutionUtils.decodeArrayType(objType);

          paramVal = objectToString(objVal);
        }
        catch (Exception ex)
        {
          oLog.error("Caught unexpected exception converting object value to string", ex);
        }
      }

      paramPage.putString("pyDisplay", paramType );
      paramPage.putString("pyValue", paramVal);
    }
  }


  /**
   * Copies the SOAP response parameters with their names and types into
   * the simulation data.
   */
  private void getSOAPResponseParameterValues()
  {
    ClipboardProperty paramValues = mSimulationData.getProperty("pyResponseParameterValues");

    int paramCount = mServiceAPI.getResponseParameterCount();

    for (int i = 0; i < paramCount; ++i)
    {
      ClipboardPage paramPage = paramValues.getPageValue(-1);

      String paramKey = mServiceAPI.getResponseParameterName(i);

      // SOAP takes the name and type from ServiceAPI rather than from the value's Java class. Only
      // the value needs converting.
      String paramType = mServiceAPI.getResponseParameterType(i);

      String paramVal = "null";

      Object objVal = mServiceAPI.getResponseParameterValue(i);

      if (objVal != null)
      {
        try
        {
          paramVal = objectToString(objVal);
        }
        catch (Exception ex)
        {
          oLog.error("Caught unexpected exception converting object value to string", ex);
        }
      }

      paramPage.putString("pyTag", paramKey);
      paramPage.putString("pyDisplay", paramType);
      paramPage.putString("pyValue", paramVal);
    }
  }



  /**
   * Parse the SOAP request data to fill in the input using the
   * XML-encoded data.
   */
  private void parseSOAPRequestMessage(String aData) throws PRException
  {
    // Update processing step status
    ClipboardPage stepPage = findProcessingStep(STEP_PARSE_SOAP_REQUEST);
    // The step is marked Failure before parsing, so if parseRequestData throws, the step keeps
    // Failure and the exception goes to the caller's catch. The status is set to Success only
    // after a clean parse.
    stepPage.putString("pyValue", "Failure");

    mIsSOAP12 = SOAPUtils.parseRequestData(aData, mServiceAPI, mRulePage);

    // Update processing step status
    stepPage.putString("pyValue", "Success");
  }



  /**
   * Create the SOAP response message (see parseSOAPRequestMessage).
   */
  private void createSOAPResponseMessage()
  {
    String responseData = null;

    String errorMsg = mSimulationData.getString("pyErrorMessage");

    // A SOAP fault is produced only when an error message was stored by the failure branch or by
    // handleException. Otherwise the normal response is built from the ServiceAPI results.
    if (errorMsg.length() > 0)
    {
      responseData = SOAPUtils.createSOAPFault(errorMsg, mIsSOAP12, null);
    }
    else
    {
      try
      {
        responseData = SOAPUtils.createSOAPResponse(mServiceAPI, mIsSOAP12, null);
      }
      catch (PRException ex)
      {
        handleException(ex);
        responseData = SOAPUtils.createSOAPFault(mSimulationData.getString("pyErrorMessage"), mIsSOAP12, null);
      }
    }

    mSimulationData.putString("pyResponseTextData", responseData);
  }


  /**
   * The string form of a response value: text as is, bytes Base64-encoded, dates and calendars
   * as engine time stamps, DOM nodes as XML, anything else by toString (never serialized).
   */
  private static String objectToString(Object aObjectVal)
  {
    if (aObjectVal instanceof String)
    {
      return (String)aObjectVal;
    }
    else if (aObjectVal instanceof byte[])
    {
      return new String(Base64Util.encode((byte[])aObjectVal));
    }
    else if (aObjectVal instanceof char[])
    {
      return new String((char[])aObjectVal);
    }
    else if (aObjectVal instanceof java.util.Date)
    {
      DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();
      return dateUtils.formatDateTimeStamp((java.util.Date)aObjectVal);
    }
    else if (aObjectVal instanceof java.util.Calendar)
    {
      DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();
      return dateUtils.formatDateTimeStamp(((java.util.Calendar)aObjectVal).getTime());
    }
    else if (aObjectVal instanceof org.w3c.dom.Node)
    {
      return DOM2Writer.nodeToString((org.w3c.dom.Node)aObjectVal);
    }
    return aObjectVal.toString();
  }


  /**
   * Generic exception handler.
   */
  private void handleException(Exception aException)
  {
    // The full stack trace, not just the message, becomes the error message. In SOAP mode it
    // therefore also becomes the fault text.
    String msg = StackTrace.getStackTrace(aException);
    oLog.error(msg);

    mSimulationData.putString("pyServiceStatus", "Failure");
    mSimulationData.putString("pyErrorMessage", msg);
  }

}
