/*
 * Builds one comma-separated log line per declarative event: epoch-millis timestamp, category,
 * event, property, class context, details, platform thread name, requestor id, last activity step,
 * Java thread name, key, and the extra info joined by spaces, ending in a newline. The constructor
 * is private, so callers share the single instance returned by getInstance.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.stream.Collectors;

public class DeclarativeReporterCSVMessageFormat implements DeclarativeReporterMessageFormat
{

   private static final String VERSION = ModuleVersion.register ("$Id:$");

   private static DeclarativeReporterCSVMessageFormat gInstance = new DeclarativeReporterCSVMessageFormat();
   
   public static DeclarativeReporterMessageFormat getInstance()
   {
      return gInstance;
   }
   
   private DeclarativeReporterCSVMessageFormat() { }
   
   
   @Override
   public String getDeclarativeEventLog (String aCategory, String aEvent, String aPropertyName, String aClassContext, String aDetails, PRThread thread, String key,
                                       String... additonalInfo)
   {
      // The text is assembled in a builder from StringBuilderFactory, and the result comes from
      // exchangeForString on that same builder.
      StringBuilder logString = StringBuilderFactory.acquire();

      logString.append(System.currentTimeMillis());
      logString.append (", ").append (aCategory).append (", ").append (aEvent);
      // Only property, class context and details turn null into an empty field; a null category,
      // event or key is appended as the text "null".
      logString.append (", ").append (aPropertyName == null ? "" : aPropertyName);
      logString.append (", ").append (aClassContext == null ? "" : aClassContext);
      logString.append (", ").append (aDetails == null ? "" : aDetails);

      logString.append (", ").append(thread.getName());
      logString.append (", ").append(thread.getRequestor().getId());

      // The thread must also implement IPRThread or this cast throws ClassCastException; with no
      // current executable, the step field stays empty.
      IExecutable iExecutable = ((IPRThread)thread).retrieveContext();
      logString.append (", ").append(iExecutable == null ? ""  : iExecutable.getActivityStepDetails());
      logString.append (", ").append(Thread.currentThread().getName());
      logString.append (", ").append(key);

      // For example, extra info "a" and "b" becomes "a b"; with no extra arguments the field is
      // empty and the line ends in ", " before the newline.
      String additionalInfo = Arrays.asList (additonalInfo).stream().collect(Collectors.joining(" ")); //get space separated info
      logString.append (", ").append(additionalInfo);
      logString.append ('\n');

      return StringBuilderFactory.exchangeForString(logString);
   }
}
