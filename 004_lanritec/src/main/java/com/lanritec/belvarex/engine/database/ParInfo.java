/*
 * Holds the descriptive metadata of a rule archive. It can be filled from a clipboard page or
 * through setters, and it is serializable. Every string field defaults to "", the prerequisites
 * start as an empty TreeSet and the synchronizable flag starts false. dumpInfo writes each field
 * on its own line for debugging.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

public final class ParInfo
    implements Serializable, ArchiveInfo
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -1851973833591197328L;

    public static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";
    public static final String VERSION   = ModuleVersion.register("$Id: ParInfo.java,v 1.1 2007/04/06 17:27:08 devuser2 Exp $");

    private static final LogHelper oLog = new LogHelper(ParInfo.class);

    private String mProductVersion = "";
    private String mProductKey     = "";
    private String mProductName    = "";
    private String mCreateDate     = "";
    private String mReadMe         = "";
    private String mInstallActivity = "";
    /**
     * A TreeSet keeps prerequisites sorted and drops duplicates. For example, adding "Beta",
     * "Alpha" and "Alpha" stores [Alpha, Beta].
     */
    private TreeSet mRuleSetPrerequisites = new TreeSet();
    /**
     * This flag is not read from the page in the constructor; only setSynchronizable changes it.
     */
    private boolean mIsSynchronizable = false;

    /**
     * Empty Constructor for ParInfo
     */
    public ParInfo()
    {

    }

    /**
     * Constructor for ParInfo object
     */
    public ParInfo(ClipboardPage rulesMoveXml)
    {
        // Each property missing from the page leaves its field as "" rather than null.
        this.mProductVersion = getProperty(rulesMoveXml, "pyProductVersion");
        this.mProductKey = getProperty(rulesMoveXml, "pyProductKey");
        this.mProductName = getProperty(rulesMoveXml, "pyProductName");
        this.mCreateDate = getProperty(rulesMoveXml, "pyFileCreateDate");
        this.mReadMe = getProperty(rulesMoveXml, "pyReadMe");
        this.mInstallActivity = getProperty(rulesMoveXml, "pyInstallActivity");

        Iterator preReqIter = null;
        ClipboardProperty preReqProp = null;

        try
        {
            // When pyRuleSetPrerequisites is absent, the set stays empty. Otherwise, each entry's
            // string value is added in turn.
            preReqProp = rulesMoveXml.getIfPresent("pyRuleSetPrerequisites");
            if (preReqProp != null)
            {
                preReqIter = preReqProp.iterator();
                while (preReqIter.hasNext())
                {
                    ClipboardProperty aPreReqProperty = (ClipboardProperty)preReqIter.next();
                    String aPreReq = aPreReqProperty.getStringValue();
                    this.mRuleSetPrerequisites.add(aPreReq);
                }
            }

        }
        finally
        {
            preReqProp = null;
            preReqIter = null;
        }

    }

    private String getProperty(ClipboardPage page, String propName)
    {
        String val = "";
        ClipboardProperty prop = page.getIfPresent(propName);
        if (prop != null)
        {
            val = prop.getStringValue();
        }
        return val;
    }

    public String getCreateDate()
    {
        return mCreateDate;
    }

    public void setCreateDate(String createDate)
    {
        mCreateDate = createDate;
    }

    public String getInstallActivity()
    {
        return mInstallActivity;
    }

    public void setInstallActivity(String installActivity)
    {
        mInstallActivity = installActivity;
    }

    public boolean isSynchronizable()
    {
        return mIsSynchronizable;
    }

    public void setSynchronizable(boolean isSynchronizable)
    {
        mIsSynchronizable = isSynchronizable;
    }

    public String getProductKey()
    {
        return mProductKey;
    }

    public void setProductKey(String productKey)
    {
        mProductKey = productKey;
    }

    public String getProductName()
    {
        return mProductName;
    }

    public void setProductName(String productName)
    {
        mProductName = productName;
    }

    public String getProductVersion()
    {
        return mProductVersion;
    }

    public void setProductVersion(String productVersion)
    {
        mProductVersion = productVersion;
    }

    public String getReadMe()
    {
        return mReadMe;
    }

    public void setReadMe(String readMe)
    {
        mReadMe = readMe;
    }

    /**
     * This returns the set this object holds, not a copy, so changes made by the caller show up
     * here.
     */
    public TreeSet getRuleSetPrerequisites()
    {
        return mRuleSetPrerequisites;
    }

    public void setRuleSetPrerequisites(TreeSet ruleSetPrerequisites)
    {
        mRuleSetPrerequisites = ruleSetPrerequisites;
    }

    /**
     * Method for debugging
     */
    public void dumpInfo (OutputStream os)
    {
        try
        {
            // getBytes() uses the platform default charset. The stream is flushed but left open
            // for the caller.
            os.write ("Archive Info\n".getBytes ());
            os.write (("mProductVersion: " + mProductVersion + "\n").getBytes ());
            os.write (("mProductKey: " + mProductKey + "\n").getBytes ());
            os.write (("mProductName: " + mProductName + "\n").getBytes ());
            os.write (("mCreateDate: " + mCreateDate + "\n").getBytes ());
            os.write (("mReadMe: " + mReadMe + "\n").getBytes ());
            os.write (("mInstallActivity: " + mInstallActivity + "\n").getBytes ());
            os.write (("mRuleSetPrerequisites: " + mRuleSetPrerequisites + "\n").getBytes ());
            os.flush ();
        }
        catch (IOException ioEx)
        {
            // Write failures are logged and not thrown, so a failed dump never interrupts the
            // caller.
            oLog.warnForced ("Failed to dump info: " + ioEx.getMessage ());
        }
    }

}
