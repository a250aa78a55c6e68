package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;

import java.util.Iterator;
import java.util.Vector;

/**
 * Helper for Parse/Delimited parsing
 */
public class PropertiesParseDelimited
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PropertiesParseDelimited.java,v 1.10.2.1 2007/05/23 15:25:21 asmith Exp $");

    public static final String CLASS_NAME = "Rule-Parse-Delimited";
    public static final String TAG_CLASS_NAME = "pyClassName";
    public static final String TAG_NAMESPACE = "pyNamespace";
    public static final String TAG_RECORD_TYPE = "pyRecordType";
    public static final String TAG_DELIMITER = "pyDelimiter";
    public static final String TAG_ESCAPE_CHAR = "pyEscapeChar";
    public static final String TAG_PARSE_STEPS = "pyParseSteps";
    public static final String TAG_PROCESSING_METHOD = "pyProcessingMethod";
    public static final String TAG_FLUSH_REMAINDER = "pyFlushRemainder";


    /** Processing Method: details from parsing rule */
    public static final String PM_USE_DETAILS = "details";
    
    /** Processing Method: move sequential data to .pyTagList internal property */        
    public static final String PM_BUILD_LIST = "build-tag";
    
    /** Processing Method: move sequential data to properties named indirectly by the tag-list (.pyTagList) */
    public static final String PM_USE_LIST = "use-tag";
        
    /** 
     * Processing Method: build a collection of sequential data to parse step.map-to property/key 
     * behaves like a runtime enumeration. Only one parse step with a map-to property/key 
     * is expected   
     */ 
    public static final String PM_BUILD_VALUE_LIST = "build-value";

    /** Integer constants for string processing methods */
    public static final int PMI_USE_DETAILS = 0;
    public static final int PMI_BUILD_LIST = 1;
    public static final int PMI_USE_LIST = 2;
    public static final int PMI_BUILD_VALUE_LIST = 3;

    private ClipboardPage page = null;
    private Vector parseSteps = null;


	/**
	 * Constructor.
         * @param page 
         * @throws PRException
	 */
    private PropertiesParseDelimited(ClipboardPage page)
            throws PRException
    {
        // The page must be of class Rule-Parse-Delimited, compared without regard to case.
        if (page == null)
        {
            throw new PRException("Must supply a clipboard page of class " + CLASS_NAME + ".");
        }
        if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
        {
            throw new PRException("Expecting page of class " + CLASS_NAME + " found " + page.getClassName() + ".");
        }
		this.page = page;
		// With no parse steps property, parseSteps stays null and later calls to getParseStep or
		// getParseStepCount fail.
		ClipboardProperty parseStepPages = page.getProperty(TAG_PARSE_STEPS);
		if (parseStepPages != null)
		{
			this.parseSteps = new Vector();
	
			// A parse steps property that is not a list leaves the step list empty.
			if (parseStepPages.isList())
			{
				Iterator it = parseStepPages.iterator();
				while (it.hasNext())
				{
					ClipboardPage embededPage = ((ClipboardProperty)it.next()).getPageValue();
					PropertiesParseStepMap ppsd = new PropertiesParseStepMap(embededPage);
					this.parseSteps.add(ppsd);
				}
			}
		}
    }

	/**
	 * returns an instance by class name, namespace and record type.
     *
     * @param prThread
     * @param className
     * @param namespace
     * @param recordType
     * @return
     * @throws PRException
	 */
    public static PropertiesParseDelimited getInstance(PRThread prThread, 
										String className,
										String namespace,
										String recordType)
		throws PRException
    {
        ClipboardPage page = null;
        Database db = prThread.getDatabase();

        // build a key page and open the rule from the database
        page = prThread.createPage(CLASS_NAME, null);
        page.putString(TAG_CLASS_NAME, className);
        page.putString(TAG_NAMESPACE, namespace);
        page.putString(TAG_RECORD_TYPE, recordType);
        try
        {
            page = db.open(page, false);
            return new PropertiesParseDelimited(page);
        }
        catch (Exception ex)
        {
            throw new PRException("Exception attempting to load " + 
				className + "/" + namespace + "/" + recordType + ".", ex);
        }
    }

	/**
	 * returns an instance based with existing page
     * @param page
     * @return 
     * @throws PRException
	 */
	public static PropertiesParseDelimited getInstance(ClipboardPage page)
		throws PRException
	{
		return new PropertiesParseDelimited(page);
	}

	/**
	 * returns the parse step at the given index
     * @param indx
     * @return 
     */
	public PropertiesParseStepMap getParseStep(int indx)
	{
		return (PropertiesParseStepMap)this.parseSteps.elementAt(indx);
	}

    /**
	 * returns the number of parse steps
     * @return 
     */
	public int getParseStepCount()
	{
		return this.parseSteps.size();
	}

	/**
	 * Maps the stored method string to its integer constant; an unknown string gives -1, which the
	 * parser rejects as an unknown method.
	 */
	public static int processingMethod2Integer(String processingMethod)
	{
		if (processingMethod.equals(PropertiesParseDelimited.PM_USE_DETAILS))
		{
			return PropertiesParseDelimited.PMI_USE_DETAILS;
		}
		else if (processingMethod.equals(PropertiesParseDelimited.PM_BUILD_LIST))
		{
			return PropertiesParseDelimited.PMI_BUILD_LIST;
		}
		else if (processingMethod.equals(PropertiesParseDelimited.PM_USE_LIST))
		{
			return PropertiesParseDelimited.PMI_USE_LIST;
		}
		else if (processingMethod.equals(PropertiesParseDelimited.PM_BUILD_VALUE_LIST))
		{
			return PropertiesParseDelimited.PMI_BUILD_VALUE_LIST;
		}
		else
		{
			return -1;
		}
	}

    public String getClassName()
    {
        return page.getString(TAG_CLASS_NAME);
    }

    public String getNameSpace()
    {
        return page.getString(TAG_NAMESPACE);
    }

    public String getRecordType()
    {
        return page.getString(TAG_RECORD_TYPE);
    }

    public String getDelimiter()
    {
        // Delimiter and escape character are read with indirect resolution, unlike the other
        // fields, which are read directly.
        return ((ClipboardPageAPI)page).getStringIndirect(TAG_DELIMITER);
    }

    public String getEscapeChar()
    {
        return ((ClipboardPageAPI)page).getStringIndirect(TAG_ESCAPE_CHAR);
    }

    public String getProcessingMethod()
    {
        return page.getString(TAG_PROCESSING_METHOD);
    }

    public int getProcessingMethodAsInt()
    {
		return processingMethod2Integer(page.getString(TAG_PROCESSING_METHOD));
    }

    public boolean getFlushRemainder()
    {
        // Only the exact string "true" turns on flushing; null, empty or any other value is false.
        return "true".equals(page.getString(TAG_FLUSH_REMAINDER));
    }

    public ClipboardPage getPage()
    {
        return page;
    }
} // end of PropertiesParseDelimited
