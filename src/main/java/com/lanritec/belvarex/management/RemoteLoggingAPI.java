package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.util.List;

/**
 * RemoteLoggingAPI
 * This class lets you add and remove socket appenders that
 * send log events to a remote host.
 * 
 */
public class RemoteLoggingAPI extends ManagementAPIHelper
{

    public static final String COPYRIGHT = "Copyright (c) 2005 Northwind Software Ltd.";
    /**
     * Version information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: RemoteLoggingAPI.java,v 1.3 2006/04/26 21:10:08 asmith Exp $");
    private static final LogHelper oLog = new LogHelper(RemoteLoggingAPI.remoteLoggingAPIClass == null ? (RemoteLoggingAPI.remoteLoggingAPIClass = classForName("com.lanritec.belvarex.management.RemoteLoggingAPI")) :  RemoteLoggingAPI.remoteLoggingAPIClass); 
    
    // element level tags
    private static final String REMOTE_LOGGING = "RemoteLogging";

    private static final String ACTIVE_LOGGERS = "ActiveLoggers";

    private static final String LOGGER = "Logger";

    
    /**
     * This method returns a list of the running socket appenders.
     *
     * @return an XML list of the running socket appenders.
     */
    public static String ListRemoteLoggers(){        
        // Every operation returns the current appender list, so the caller sees the state after
        // the change.
        return getLoggerList();
    }

    /**
     * This method removes all running socket appenders.
     *
     * @return an XML list of the running socket appenders.
     */
    public static String RemoveAll(){

        // All socket appenders are removed; the list returned afterwards is expected to be empty.
        LogHelper.removeAllSocketAppenders();
        return getLoggerList();
    }

    /**
     * This method removes a single instance of a running socket appender with a given
     * host name and port.
     *
     * @return an XML list of the running socket appenders.
     */
    public static String Remove(String aHost, String aPort){

        // remove the specific socket appender.
        LogHelper.removeSocketAppender(aHost, aPort);
       
        // If no appender matches the host and port, this method still returns the unchanged list.
        return getLoggerList();
    }
    

    /**
     * This method adds a socket appender with a given
     * host name, port and filter
     *
     * @return an XML list of the running socket appenders.
     */
    public static String Add(String aHost, String aPort, String aFilter){

        // add the specific socket appender.
        LogHelper.addSocketAppender(aHost, aPort, aFilter);
       
        return getLoggerList();
    }
    
    // builds and returns XML listing all of the socket appenders.
    private static String getLoggerList(){ 

        // The pooled buffer is returned by exchangeForString. There is no catch here, so an
        // exception from listSocketAppenders propagates to the caller.
        StringBuffer sb = StringBufferFactory.acquire(3000);
        initialize(sb, REMOTE_LOGGING);
        appendElementStart(sb, ACTIVE_LOGGERS);
        List ll = LogHelper.listSocketAppenders();
        // Each entry is cast to String, so the list must contain only Strings or a
        // ClassCastException is thrown.
        for (int i=0;i<ll.size();i++){
            appendElementWithAtts(sb, LOGGER);
            appendAttribute(sb, "Name", (String)ll.get(i));
            appendElementWithAttsEnd(sb);
        }
        appendElementEnd(sb, ACTIVE_LOGGERS);
        finish(sb, REMOTE_LOGGING);

        return (StringBufferFactory.exchangeForString(sb));
    }


	static Class classForName(String className) {
		try	{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class remoteLoggingAPIClass;
}
