package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Turns declarative event data into one log entry; the return type is Object so implementations
 * can return either a String or a JSON object.
 */
public interface DeclarativeReporterMessageFormat
{
   static final String VERSION =  ModuleVersion.register ("$Id:$");
   
   /**
    * Function to convert diagnostic information into a message to log,
    * either as a String or as a JSON object depending on the implementation.
    *
    * @param category       Category of this event (as defined by caller)
    * @param event          Event string that describes this event
    * @param propertyName   Property involved
    * @param details        Details of the event
    * @param thread         to extract data from
    * @param key            a key of the instance this event applies to
    * @param additionalInfo optional, anything that can be interesting to the user 
    * @return a message to log
    */
   Object getDeclarativeEventLog (String category, String event, String propertyName, String classContext, String details, PRThread thread, String key,
                                String... additionalInfo);
}
