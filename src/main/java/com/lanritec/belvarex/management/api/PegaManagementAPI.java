/*
 * Serves one node's management calls from a single shared instance. Requestor calls go to the one
 * PegaRequestorManagementImpl it holds. System information is built fresh on every call as a
 * Code-Pega-List page, from the node page, the caller's requestor, build data, JVM properties and
 * runtime figures. SystemInfoToZip reuses that page and the plain requestor list, writes both as
 * XML entries of a new zip file, and reports the outcome as a message instead of throwing.
 */
package com.lanritec.belvarex.management.api;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.PegaManagement;
import com.lanritec.belvarex.priv.management.api.PegaRequestorManagement;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The management API of this node (PegaManagement): its requestor operations and the system
 * information a PAL report header shows (system, node, build, Java VM, memory, requestors), as a
 * page or packed in a zip file of the diagnostic store.
 */
public class PegaManagementAPI implements PegaManagement
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper(PegaManagementAPI.class);

    /** Folder of the system information zip files in the diagnostic store. */
    static final String SYSTEM_INFO_FOLDER = "file://diagnostic:/SystemManagement/SystemManagementInformation/";

    /**
     * System properties copied into pyJavaVMInformation, one entry per name in this order; adding
     * a name here adds an entry.
     */
    private static final String[] JAVA_PROPERTIES = {"java.version", "java.vendor", "java.home", "java.vm.version",
        "java.vm.vendor", "java.vm.name", "java.vm.info", "os.name", "os.version", "os.arch", "file.encoding"};

    /**
     * Created when the class loads; getInstance always returns this object, so all callers share
     * its requestor management.
     */
    private static final PegaManagementAPI INSTANCE = new PegaManagementAPI();

    private final PegaRequestorManagementImpl mRequestorManagement = new PegaRequestorManagementImpl();

    private PegaManagementAPI()
    {
    }

    public static PegaManagement getInstance()
    {
        return INSTANCE;
    }

    @Override
    public PegaRequestorManagement getPegaRequestorManagement()
    {
        return mRequestorManagement;
    }

    @Override
    public ClipboardPage getSystemInfo()
    {
        // The page is created on the calling thread before the try, so even when a later step
        // fails there is a page to carry the error message.
        PRThread thread = ThreadContainer.get();
        ClipboardPage info = thread.createPage("Code-Pega-List", "");
        try
        {
            ClipboardPage nodePage = thread.getNodePage();
            info.putString("pxSystemName", nodePage.getString("pxSystemName"));
            info.putString("pxSystemNode", nodePage.getString("pxSystemNode"));
            info.putString("pxSystemNodeID", PegaRequestorManagementImpl.getNode().getNodeUniqueID());
            // pxPALWall holds the moment the information was gathered.
            info.getProperty("pxPALWall").setValue(new Date());
            ClipboardPage requestorPage = thread.getRequestorPage();
            // The requestor page may be absent; then user, server and port are left out, while the
            // requestor id below is still set.
            if (requestorPage != null)
            {
                info.putString("pyUserIdentifier", requestorPage.getString("pyUserIdentifier"));
                info.putString("pxReqServer", requestorPage.getString("pxReqServer"));
                info.putString("pxReqServerPort", requestorPage.getString("pxReqServerPort"));
            }
            info.putString("pzRequestorId", thread.getRequestor().getId());

            info.putString("pyBuildName", BuildInfo.getBuildName());
            info.putString("pyBuildDate", BuildInfo.getBuildDate());
            info.putString("pyMajorVersion", BuildInfo.getMajorVersion());
            info.putString("pyMinorVersion", BuildInfo.getMinorVersion());

            ClipboardProperty vmInfo = info.getProperty("pyJavaVMInformation");
            for (String name : JAVA_PROPERTIES)
            {
                ClipboardPage entry = thread.createPage("Code-Pega-List", "");
                entry.putString("pyName", name);
                String value = System.getProperty(name);
                // A property the JVM does not define is stored as an empty string, so every name
                // always gets an entry.
                entry.putString("pyValue", value == null ? "" : value);
                vmInfo.add(entry);
            }

            Runtime runtime = Runtime.getRuntime();
            // Runtime reports memory in bytes; the figures are stored as decimal strings.
            info.putString("pyTotalMemory", Long.toString(runtime.totalMemory()));
            info.putString("pyFreeMemory", Long.toString(runtime.freeMemory()));
            info.putString("pyMaxMemory", Long.toString(runtime.maxMemory()));
            info.putString("pyAvailableProcessors", Integer.toString(runtime.availableProcessors()));
            info.putString("pyNumberRequestors", Integer.toString(PegaRequestorManagementImpl.getNode().getRequestorNames().length));
            info.putString("pyNumberActiveThreads", Integer.toString(Thread.activeCount()));
        }
        catch (RuntimeException e)
        {
            // A failure partway keeps the fields set so far and adds a message to the page, so
            // callers get a partial page rather than an exception.
            oLog.error("Exception getting system information", e);
            info.addMessage("Exception getting system information: " + e);
        }
        return info;
    }

    @Override
    public ClipboardPage retrieveSystemInfo()
    {
        return getSystemInfo();
    }

    /**
     * Writes the system information and the requestor list of this node, as XML, into a new zip
     * file of the diagnostic store.
     *
     * @return the file written, or what went wrong
     */
    @Override
    public String SystemInfoToZip()
    {
        // The name is SMA_INFO_ followed by the current time in milliseconds, so files written in
        // different milliseconds get different names.
        String fileName = SYSTEM_INFO_FOLDER + "SMA_INFO_" + System.currentTimeMillis() + ".zip";
        // try-with-resources closes the zip, which completes the file, before the success message
        // is returned; an error on opening, writing or closing lands in the catch and becomes the
        // returned message.
        try (ZipOutputStream out = new ZipOutputStream(new PROutputStream(fileName)))
        {
            out.putNextEntry(new ZipEntry("SystemInfo.xml"));
            out.write(getSystemInfo().getXML().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();

            out.putNextEntry(new ZipEntry("RequestorList.xml"));
            // getRequestors(false) returns the pxResults property; its parent page is the list
            // page holding all entries, so that page's XML is written.
            out.write(mRequestorManagement.getRequestors(false).getParentPage().getXML().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        catch (Exception e)
        {
            oLog.error("Exception writing system information to " + fileName, e);
            return "Exception writing system information to " + fileName + ": " + e;
        }
        return "System information written to " + fileName;
    }
}
