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

    private PRThreadImpl mThread = null;
    private PRServiceUtils mUtils = null;


    public
    ServiceJMSGenerator( PRServiceUtils aUtils, PRThreadImpl aThread )
    {
        this.mUtils = aUtils;
        this.mThread = aThread;

    }

    public final String generateMDBDescriptor(ClipboardPage aJMSListenerPage)
    {
        String listenerName =
                aJMSListenerPage.getString("pyListenerName");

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
            exportDirPathWithPrefix = homeDir.substring(1) + "/" + exportDirPath;
        }

        // Now that we determined the name and path of the jms listener descriptor
        // we need to actually create the physical file

        // Create the parent directory
        StaticContentUtils SCUtils = StaticContentUtilsImpl.getInstance();
        PRFile exportDir
                = SCUtils.getWebAccessibleFile(exportDirPathWithPrefix);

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

        theUri = theUri + "/" + exportDirPath + "/" + ddName + "?pzExpirationPeriod=0";


        // attach a property to the aJMSListenerPage so that it contains the descriptor URI
        aJMSListenerPage.putString( "pyStatusValue", "Good" );
        aJMSListenerPage.putString( "pyStatusMessage", theUri);

        return "Successfully created " + ddName +" in "+ exportDirPath;
    }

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
