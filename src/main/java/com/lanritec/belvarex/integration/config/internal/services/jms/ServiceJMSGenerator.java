/*
 * Writes a JMS listener's message-driven bean descriptor, taken as ready-made text from the page's
 * ddInput property, to an RSJMS directory in the web-accessible static content area, and reports
 * the outcome on the same page. generateMDBDescriptor derives the directory from the requestor
 * page's home directory and creates it when needed. It then checks that the listener-named file
 * stays inside that directory before writing it. Every failure sets pyStatusValue to Fail, puts
 * the reason in pyStatusMessage and returns that reason. Success sets Good along with a URI for
 * the descriptor, and createMDBComponent always throws.
 */
package com.lanritec.belvarex.integration.config.internal.services.jms;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.io.IOException;

public class ServiceJMSGenerator
{
    /**
     * Define the Revision String...
     */
    public static final String COPYRIGHT =
            "Copyright (c) 2005 Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register(
            "$Id: ServiceJMSGenerator.java,v 1.14 2006/10/25 18:56:32 asmith Exp $");

    // Instantiate our logger messages
    private static final LogHelper oLog =
            new LogHelper( ServiceJMSGenerator.class );

    private IPRThread mThread = null;
    private PRServiceUtils mUtils = null;


    public
    ServiceJMSGenerator( PRServiceUtils aUtils, IPRThread aThread )
    {
        this.mUtils = aUtils;
        this.mThread = aThread;

    }

    public final String generateMDBDescriptor(ClipboardPage aJMSListenerPage)
    {
        String listenerName =
                aJMSListenerPage.getString("pyListenerName");

        // Both default to empty, so a missing requestor page still yields a descriptor directly
        // under RSJMS and a URI that starts at /RSJMS.
        String theUri = "";
        String homeDir = "";
        ClipboardPage reqPage = mThread.getPage("pxRequestor");
        if (reqPage != null)
        {
            theUri = reqPage.getString("pxReqHomeURI");
            homeDir = reqPage.getString("pxHomeDirectory");
        }
        else
        {
            oLog.warn("Could not find requestor context URI properties, requestor page = null");
        }

        String ddName = listenerName + ".xml";

        String exportDirPath = "RSJMS";
        String exportDirPathWithPrefix = "";
        if (homeDir == null || homeDir.equals(""))
        {
            exportDirPathWithPrefix = exportDirPath;
        }
        else
        {
            // substring(1) drops the first character of the home directory, e.g. homeDir "/prweb"
            // gives "prweb/RSJMS" without a leading slash.
            exportDirPathWithPrefix = homeDir.substring(1) + "/" + exportDirPath;
        }

        // Now that we determined the name and path of the jms listener descriptor
        // we need to actually create the physical file

        // Create the parent directory
        StaticContentUtils SCUtils = PREngineProvider.getExec().getStaticContentUtils();
        PRFile exportDir
                = SCUtils.getWebAccessibleFile(exportDirPathWithPrefix);

        // mkdirs is tried only when the directory is missing; an existing directory passes
        // straight through to the file checks.
        if (!exportDir.exists() && !exportDir.mkdirs())
        {
            String statusMessage
                    = "Failed to create descriptor file parent directory: " +
                      exportDir.toString();
            aJMSListenerPage.putString( "pyStatusValue", "Fail" );
            aJMSListenerPage.putString( "pyStatusMessage", statusMessage );
            return statusMessage;
        }

        PRFile exportFile = new PRFile( exportDir, ddName );

        // The file name comes from pyListenerName, so a name such as ../x would resolve outside
        // exportDir; this check rejects such a name before anything is written.
        if (!isInsideDirectory( exportDir, exportFile ))
        {
            String statusMessage
                    = "Invalid descriptor file name: " + ddName;
            aJMSListenerPage.putString( "pyStatusValue", "Fail" );
            aJMSListenerPage.putString( "pyStatusMessage", statusMessage );
            return statusMessage;
        }

        // Create the file in the previously created directory
        PRWriter writer = null;
        try
        {
            writer = new PRWriter( exportFile,
                                   "<JAVA>" );
        }
        catch (Exception ex)
        {
            String statusMessage
                    = "Failed to create descriptor file: " + ex.toString();
            aJMSListenerPage.putString( "pyStatusValue", "Fail" );
            aJMSListenerPage.putString( "pyStatusMessage", statusMessage );
            return statusMessage;
        }

        String buffer = aJMSListenerPage.getString( "ddInput" );

        char[] chars = buffer.toCharArray();

        // Write the buffer and close the file
        try
        {
            writer.write( chars );
            writer.flush();
            writer.close();
        }
        catch (Exception ex)
        {
            String statusMessage
                    = "Failed to write to descriptor file: " + ex.toString();
            aJMSListenerPage.putString( "pyStatusValue", "Fail" );
            aJMSListenerPage.putString( "pyStatusMessage", statusMessage );
            return statusMessage;
        }

        String absPath = exportFile.getAbsolutePath();
        oLog.info( "Wrote descriptor into: " + absPath);

        // The URI uses exportDirPath without the home-directory prefix, e.g. pxReqHomeURI "/prweb"
        // and listener "L1" give /prweb/RSJMS/L1.xml?pzExpirationPeriod=0.
        theUri = theUri + "/" + exportDirPath + "/" + ddName + "?pzExpirationPeriod=0";


        // attach a property to the aJMSListenerPage so that it contains the descriptor URI
        aJMSListenerPage.putString( "pyStatusValue", "Good" );
        // On success pyStatusMessage carries the descriptor URI rather than a message, while the
        // returned string is the readable summary.
        aJMSListenerPage.putString( "pyStatusMessage", theUri);

        return "Successfully created " + ddName +" in "+ exportDirPath;
    }

    /**
     * Creates an enterprise bean in an ejb-jar archive for a component service deployed via JMS.
     * The message-driven bean's class and the archive layout it is packaged with are not held by
     * any part of this version, so this fails naming them.
     */
    public final String createMDBComponent(ClipboardPage aJMSListenerPage)
    {
        throw new UnsupportedOperationException("Message-driven bean component for JMS service " + aJMSListenerPage.getString("pyListenerName")
                + ": the message-driven bean class and its ejb-jar layout are held by no part of this version");
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator on the prefix stops a sibling such as /a/RSJMS2/x.xml from matching the directory
     * /a/RSJMS. An IOException during canonicalization counts as outside.
     */
    private static boolean isInsideDirectory( PRFile aDir, PRFile aFile )
    {
        try
        {
            String dirPath = new File( aDir.getAbsolutePath() ).getCanonicalPath();
            String filePath = new File( aFile.getAbsolutePath() ).getCanonicalPath();
            String prefix = dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
            return filePath.startsWith( prefix );
        }
        catch (IOException ex)
        {
            return false;
        }
    }
}
