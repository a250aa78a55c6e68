/*
 * Wraps a clipboard page that holds a delimited parse rule and reads its settings straight from
 * that page. One getInstance builds a key page from class name, namespace and record type and
 * opens the stored rule through the thread's database; the other wraps a page the caller already
 * has. The private constructor checks the page class and turns each entry of the pyParseSteps list
 * into a PropertiesParseStepMap, kept in order for getParseStep and getParseStepCount. The other
 * getters read the page on each call, so later page changes show through.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Vector;

public class PropertiesParseDelimited
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: PropertiesParseDelimited.java,v 1.7 2006/04/26 21:11:00 devuser Exp $");

    public static final String CLASS_NAME               = "Rule-Parse-Delimited";
    public static final String TAG_CLASS_NAME           = "pyClassName";
    public static final String TAG_NAMESPACE            = "pyNamespace";
    public static final String TAG_RECORD_TYPE          = "pyRecordType";
    public static final String TAG_DELIMITER            = "pyDelimiter";
    public static final String TAG_ESCAPE_CHAR          = "pyEscapeChar";
    public static final String TAG_PARSE_STEPS          = "pyParseSteps";
    public static final String TAG_PROCESSING_METHOD    = "pyProcessingMethod";
    public static final String TAG_FLUSH_REMAINDER      = "pyFlushRemainder";
    /**
     * Text forms of the processing method stored under pyProcessingMethod;
     * processingMethod2Integer maps each one to the PMI_ value in the same position.
     */
    public static final String PM_USE_DETAILS           = "details";
    public static final String PM_BUILD_LIST            = "build-tag";
    public static final String PM_USE_LIST              = "use-tag";
    public static final int PMI_USE_DETAILS        = 0;
    public static final int PMI_BUILD_LIST         = 1;
    public static final int PMI_USE_LIST           = 2;

    private ClipboardPage page = null;
    /**
     * Null when the page has no pyParseSteps property; an empty Vector when the property exists
     * but is not a list.
     */
    private Vector        parseSteps = null;

    private PropertiesParseDelimited(ClipboardPage page)
        throws PRException
    {

        if (page == null)
        {
            throw new PRException("Must supply a clipboard page of class Rule-Parse-Delimited.");
        }

        // The class name check ignores case, so a page of class rule-parse-delimited is accepted.
        if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
        {
            throw new PRException("Expecting page of class " + CLASS_NAME
                + " found " + page.getClassName() + ".");
        }

        this.page = page;

        ClipboardProperty parseStepPages = page.getProperty(TAG_PARSE_STEPS);
        if (parseStepPages != null)
        {
            parseSteps = new Vector();
            if (parseStepPages.isList())
            {

                ClipboardProperty            parseStepPageProp;
                ClipboardPage                embededPage;
                Iterator                     it;
                PropertiesParseStepMap       ppsd;

                for (it=parseStepPages.iterator(); it.hasNext(); )
                {

                    parseStepPageProp = (ClipboardProperty) it.next();
                    embededPage       = parseStepPageProp.getPageValue();
                    // Each list entry must hold an embedded page of class Embed-ParseStep-Map. Any
                    // other page makes the PropertiesParseStepMap constructor throw, and the whole
                    // rule then fails to load.
                    ppsd              = new PropertiesParseStepMap(embededPage);

                    parseSteps.add(ppsd);

                }

            }
        }

    }


    public static PropertiesParseDelimited getInstance(PRThread prThread, String className, String namespace, String recordType)
        throws PRException
    {

        Database         db;
        ClipboardPage    page;

        db   = prThread.getDatabase();
        // The new page carries only the three key properties; db.open returns the page that is
        // then wrapped.
        page = prThread.createPage(CLASS_NAME, null);
        page.putString(TAG_CLASS_NAME, className);
        page.putString(TAG_NAMESPACE, namespace);
        page.putString(TAG_RECORD_TYPE, recordType);

        try
        {

            page = db.open(page, false);
            return (new PropertiesParseDelimited(page));

        }
        catch (Exception ex)
        {
            // Any failure, including a PRException from the constructor, is rewrapped with the key
            // in the message. For className A, namespace B and recordType C the message is
            // "Exception attempting to load A/B/C."
            throw new PRException("Exception attempting to load " + className + "/" + namespace + "/" + recordType + ".", ex);
        }

    }


    public static PropertiesParseDelimited getInstance(ClipboardPage page)
        throws PRException
    {
        return (new PropertiesParseDelimited(page));
    }


    /**
     * indx is zero-based in list order. An index outside 0 to getParseStepCount()-1 makes
     * Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public PropertiesParseStepMap getParseStep(int indx)
    {
        return ( (PropertiesParseStepMap) parseSteps.elementAt(indx));
    }


    /**
     * Counts the steps built in the constructor, so the page must have had a pyParseSteps
     * property.
     */
    public int getParseStepCount()
    {
        return (parseSteps.size());
    }


    /**
     * Matching is exact and case-sensitive: "Details", "details " or any unknown text returns -1.
     * The argument must not be null, since equals is called on it.
     */
    public static int processingMethod2Integer(String processingMethod)
    {

        if (processingMethod.equals(PM_USE_DETAILS))
        {
            return (PMI_USE_DETAILS);
        }
        if (processingMethod.equals(PM_BUILD_LIST))
        {
            return (PMI_BUILD_LIST);
        }
        if (processingMethod.equals(PM_USE_LIST))
        {
            return (PMI_USE_LIST);
        }
        return ( -1);

    }

	public String getClassName() { return page.getString(TAG_CLASS_NAME); }
	public String getNameSpace() { return page.getString(TAG_NAMESPACE); }
	public String getRecordType() { return page.getString(TAG_RECORD_TYPE); }
	public String getDelimiter() { String toReturn = page.getString(TAG_DELIMITER); toReturn = StringUtils.getStringIndirect(toReturn); return toReturn; }

	public String getEscapeChar() { String toReturn = page.getString(TAG_ESCAPE_CHAR); toReturn = StringUtils.getStringIndirect(toReturn);  return toReturn; }

	public String getProcessingMethod() { return page.getString(TAG_PROCESSING_METHOD); }
	
	public int getProcessingMethodAsInt() { return processingMethod2Integer(page.getString(TAG_PROCESSING_METHOD)); }
	
	/**
	 * Only the exact string true counts; TRUE, yes or a missing value all give false.
	 */
	public boolean getFlushRemainder() { return("true".equals(page.getString(TAG_FLUSH_REMAINDER))); }
	
	public ClipboardPage getPage()                                     { return(page);         }

}
