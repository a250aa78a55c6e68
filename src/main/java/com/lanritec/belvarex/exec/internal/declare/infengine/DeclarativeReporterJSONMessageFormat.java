package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * Builds the same fields as the CSV format, returned as a JSONObject keyed by field name.
 */
public class DeclarativeReporterJSONMessageFormat implements DeclarativeReporterMessageFormat
{
   public static final String VERSION = ModuleVersion.register("$Id:$");
   
   private static DeclarativeReporterJSONMessageFormat gInstance = new DeclarativeReporterJSONMessageFormat();

   /**
    * Returns the shared stateless instance that is created when the class loads.
    */
   public static DeclarativeReporterMessageFormat getInstance()
   {
      return gInstance;
   }

   private DeclarativeReporterJSONMessageFormat() { }
   
   /**
    * Function to convert event information to a JSON object meant to be logged.
    *
    * @param aCategory       Category of this event (as defined by caller)
    * @param aEvent          Event string that describes this event
    * @param aPropertyName   Property involved
    * @param aDetails        Details of the event
    * @return the event as a JSON object
    */
   @Override
   public Object getDeclarativeEventLog (String aCategory, String aEvent, String aPropertyName, String aClassContext, String aDetails, PRThread thread, String key,
                                       String... additonalInfo)
   {
      // Key order in the output is not fixed, because the fields are held in a HashMap.
      Map<String, String> message = new HashMap<String, String>(10);
      message.put("Timestamp", String.valueOf(System.currentTimeMillis()));
      // Category and Event are stored even when null; the other optional fields and the key become
      // empty strings instead.
      message.put("Category", aCategory);
      message.put("Event", aEvent);
      message.put("Page/Property", aPropertyName == null ? "" : aPropertyName);
      message.put("Context", aClassContext == null ? "" : aClassContext);
      message.put("Details", aDetails == null ? "" : aDetails);
      message.put("Thread", thread.getName());
      message.put("Requestor", thread.getRequestor().getId());
      // Throws ClassCastException if the thread is not an IPRThread.
      IExecutable iExecutable = ((IPRThread)thread).retrieveContext();
      message.put("Last Step", iExecutable == null ? ""  : iExecutable.getActivityStepDetails());
      message.put("Java Thread", Thread.currentThread().getName());
      message.put("Ins Key", key == null ? "" : key);
      String additionalInfo = Arrays.asList (additonalInfo).stream().collect(Collectors.joining(" ")); //get space separated info
      message.put("Additional Info", additionalInfo);
      
      return new JSONObject(message);
   }
}
