/*
 * Writes a JMS listener's message-driven bean descriptor, taken from the page's ddInput text, into
 * an RSJMS directory under the web-accessible static content root. The requestor page held by the
 * thread supplies a home URI and a home directory. The home directory prefixes the export folder,
 * and the home URI prefixes the returned link. Every failure sets pyStatusValue to "Fail", copies
 * the same message into pyStatusMessage and returns it. Success sets "Good" and puts the
 * descriptor's URI in pyStatusMessage.
 */
package com.lanritec.belvarex.services.jms;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.util.PRServiceUtils;

/** Writes the message-driven bean deployment descriptor of a JMS listener
 * into a web-accessible directory.
 */
public class ServiceJMSGenerator
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ServiceJMSGenerator.java,v 1.13 2006/06/06 20:49:35 jdoe Exp $");
    private static final LogHelper oLog = new LogHelper(ServiceJMSGenerator.class);
    /**
     * Source of the pxRequestor page that generateMDBDescriptor reads for the home URI and home
     * directory.
     */
    private PRThreadImpl mThread = null;
    private PRServiceUtils mUtils = null;

    /** Creates a generator working within the specified thread.
     */
    public ServiceJMSGenerator(PRServiceUtils aUtils, PRThreadImpl aThread)
    {
        mUtils = aUtils;
        mThread = aThread;
    }

    /** Writes the descriptor text held in ddInput to RSJMS/&lt;listener name&gt;.xml
     * and records the outcome in pyStatusValue and pyStatusMessage.
     */
    public final String generateMDBDescriptor(ClipboardPage aJMSListenerPage)
    {
        // The listener name becomes the file name, so "L1" is written as "L1.xml".
        String listenerName = aJMSListenerPage.getString("pyListenerName");
        ClipboardPage reqPage = mThread.getPage("pxRequestor");

        String theUri = "";
        String homeDir = "";

        // Without a requestor page both values stay empty, so the directory gets no prefix and the
        // reported URI begins with "/".
        if (reqPage != null) {
            theUri = reqPage.getString("pxReqHomeURI");
            homeDir = reqPage.getString("pxHomeDirectory");
        } else {
            oLog.warn("Could not find requestor context URI properties, requestor page = null");
        }

        String ddName = listenerName + ".xml";
        String exportDirPath = "RSJMS";
        String exportDirPathWithPrefix = "";


        // A null or empty home directory falls back to plain "RSJMS". Otherwise the first
        // character is cut off, so "/app" gives "app/RSJMS".
        if(homeDir != null && homeDir.equals("") != true)
        {
            // the home directory starts with "/", which is dropped here
            exportDirPathWithPrefix = homeDir.substring(1) + "/" + exportDirPath;
        }
        else
        {
            exportDirPathWithPrefix = exportDirPath; // no prefix
        }

        
        StaticContentUtils SCUtils = StaticContentUtilsImpl.getInstance();
        // The path is resolved by the static content utility, so it is relative to the
        // web-accessible root and not to the working directory.
        PRFile exportDir = SCUtils.getWebAccessibleFile(exportDirPathWithPrefix);
        
        // mkdirs also creates missing parents; if it fails, the method stops with a Fail status
        // before any file is opened.
        if(exportDir.exists() == false)
        {
        	if(exportDir.mkdirs() == false)
        	{
        		String statusMessage = "Failed to create descriptor file parent directory: " + exportDir.toString();
        		aJMSListenerPage.putString("pyStatusValue", "Fail");
        		aJMSListenerPage.putString("pyStatusMessage", statusMessage);
        		return statusMessage;
        	}
        }

        // Add the descriptor
        if (ddName.indexOf('/') != -1 || ddName.indexOf('\\') != -1 || ddName.indexOf('\0') != -1)
        {
            // A name containing '/', '\' or NUL is rejected, so the file can only be created
            // directly inside exportDir. This check runs after the directory has already been
            // created.
            String statusMessage = "Invalid descriptor file name: " + ddName;
            aJMSListenerPage.putString("pyStatusValue", "Fail");
            aJMSListenerPage.putString("pyStatusMessage", statusMessage);
            return statusMessage;
        }
        PRFile exportFile = new PRFile(exportDir, ddName);
        PRWriter writer = null;

        try {
            writer = new PRWriter(exportFile, "<JAVA>");
        } catch (Exception ex) {
            String statusMessage = "Failed to create descriptor file: " + ex.toString();
            aJMSListenerPage.putString("pyStatusValue", "Fail");
            aJMSListenerPage.putString("pyStatusMessage", statusMessage);
            return statusMessage;
        }

        // The descriptor text is written exactly as held on the page; this method builds none of
        // it.
        String buffer = aJMSListenerPage.getString("ddInput");

        char [] chars;

        
        chars = buffer.toCharArray();

        try {
            // The writer is flushed before it is closed; an exception at any of the three steps is
            // reported as a write failure.
            writer.write(chars);
            writer.flush();
            writer.close();
        } catch (Exception ex) {
            String statusMessage = "Failed to write to descriptor file: " + ex.toString();
            aJMSListenerPage.putString("pyStatusValue", "Fail");
            aJMSListenerPage.putString("pyStatusMessage", statusMessage);
            return statusMessage;
        }

        // The absolute path is only logged; the caller receives the web URI instead.
        String absPath = exportFile.getAbsolutePath();

        oLog.info("Wrote descriptor into: " + absPath);

        // For a home URI "/prweb" and listener "L1" this gives "/prweb/RSJMS/L1.xml".
        theUri = theUri + "/" + exportDirPath + "/" + ddName;
        
        // Only this path sets "Good"; here pyStatusMessage holds the URI, while the return value
        // holds a summary.
        aJMSListenerPage.putString("pyStatusValue", "Good");
        aJMSListenerPage.putString("pyStatusMessage", theUri);
        return "Successfully created " + ddName + " in " + exportDirPath;

    }
}
