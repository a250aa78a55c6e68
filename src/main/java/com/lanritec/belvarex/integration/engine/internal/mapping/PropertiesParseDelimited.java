package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;

import java.util.Iterator;
import java.util.Vector;

/**
 * Wraps a Rule-Parse-Delimited clipboard page and exposes its settings; string settings are read
 * lazily and cached per instance, so later edits to the page are not seen once a value has been
 * read.
 */
public class PropertiesParseDelimited
{
  private static final String VERSION = ModuleVersion.register("$Id: PropertiesParseDelimited.java 43634 2013-01-14 18:04:07Z jdoe $");

  public final static String CLASS_NAME = "Rule-Parse-Delimited";

  /* Tag names */
  public final static String TAG_CLASS_NAME = "pyClassName";
  public final static String TAG_NAMESPACE = "pyNamespace";
  public final static String TAG_RECORD_TYPE = "pyRecordType";
  public final static String TAG_DELIMITER = "pyDelimiter";
  public final static String TAG_ESCAPE_CHAR = "pyEscapeChar";
  public final static String TAG_PARSE_STEPS = "pyParseSteps";
  public final static String TAG_PROCESSING_METHOD = "pyProcessingMethod";
  public final static String TAG_FLUSH_REMAINDER = "pyFlushRemainder";
  public final static String TAG_FIELD_FORMAT = "pyFieldFormat";

  /* Processing modes */
  public final static String PM_USE_DETAILS = "details";
  public final static String PM_BUILD_LIST = "build-tag";
  public final static String PM_USE_LIST = "use-tag";
  public final static String PM_BUILD_VALUE_LIST = "build-value";

  /* Property format */
  public final static String PM_CSV = "CSV";
  public final static String PM_CUSTOM_FORMAT = "Custom";

  /* CSV defaults */
  public static final String PMI_DEFAULT_CSV_DELIMITER = ",";
  public static final String PMI_DEFAULT_CSV_ESCAPE_CHAR = "\"";

  /* Processing modes converted to enum values */
  public final static int PMI_USE_DETAILS = 0;
  public final static int PMI_BUILD_LIST = 1;
  public final static int PMI_USE_LIST = 2;
  public final static int PMI_BUILD_VALUE_LIST = 3;

  // cache variables
  private String mClassName_cached = null;
  private String mNameSpace_cached = null;
  private String mRecordType_cached = null;
  private String mDelimiter_cached = null;
  private String mEscapeChar_cached = null;
  private String mProcessingMethod_cached = null;
  private String mFlushRemainder_cached = null;
  private String mFieldFormat_cached = null;

  private ClipboardPage page = null;

  /**
   * Stays null when the page has no pyParseSteps property, in which case getParseStep and
   * getParseStepCount throw NullPointerException rather than reporting zero steps.
   */
  private Vector parseSteps = null;

  /**
   * Constructor
   * 
   * @param page
   * @throws PRException
   */
  @SuppressWarnings( "unchecked" )
  private PropertiesParseDelimited(ClipboardPage page) throws PRException
  {
    // Must supply a suitably initialized clipboard page
    if (page == null)
      throw new PRException("Must supply a clipboard page of class " + CLASS_NAME + ".");

    // Check page is of the correct class
    if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
    {
      // The class name match ignores case, so "rule-parse-delimited" is accepted.
      throw new PRException("Expecting page of class " + CLASS_NAME + " found " + page.getClassName() + ".");
    }

    // Store the page for other methods to access
    this.page = page;

    // Create the parse step page object for each parse step in the TAG_PARSE_STEPS list
    ClipboardProperty parseStepPages = page.getProperty(TAG_PARSE_STEPS);
    // A present but non-list pyParseSteps leaves an empty vector, so the count is zero.
    if (parseStepPages != null)
    {
      parseSteps = new Vector();

      if (parseStepPages.isList())
      {
        Iterator it = parseStepPages.iterator();

        while (it.hasNext())
        {
          // Each list element must hold an Embed-ParseStep-Map page; any other class makes
          // PropertiesParseStepMap throw and the whole constructor fails.
          ClipboardPage embededPage = ((ClipboardProperty) it.next()).getPageValue();
          PropertiesParseStepMap ppsd = new PropertiesParseStepMap(embededPage);
          // Steps keep the list's order, so index 0 here is the first entry of pyParseSteps.
          parseSteps.add(ppsd);
        }
      }
    }
  }

  /**
   * Pseudo constructor.
   * 
   * Returns an instance of PropertiesParseDelimited for the given search details.
   * 
   * @param className
   *          Class of rule
   * @param namespace
   *          Namespace of rule
   * @param recordType
   *          Record type
   * @return
   * @throws PRException
   */
  public static PropertiesParseDelimited getInstance(PRThread prThread, String className, String namespace,
      String recordType) throws PRException
  {
    Database db = prThread.getDatabase();

    // The new page carries only the three key fields; db.open fills in the rest of the stored
    // rule.
    ClipboardPage page = prThread.createPage(CLASS_NAME, null);
    page.putString(TAG_CLASS_NAME, className);
    page.putString(TAG_NAMESPACE, namespace);
    page.putString(TAG_RECORD_TYPE, recordType);
    
    try {
      // The page reference is replaced by whatever db.open returns, and that result is what the
      // instance wraps.
      page = db.open(page, false);
      // Create new instance
      return new PropertiesParseDelimited(page);
      }
      catch (Exception ex) {            
        // Any failure, including a class check in the constructor, is rethrown with the three keys
        // for context and the original exception as cause.
        throw new PRException("Exception attempting to load " + className + "/" + namespace + "/" + recordType + ".", ex);
      }
   
  }

  /**
   * Pseudo constructor.
   * 
   * Returns an instance of PropertiesParseDelimited for the given page.
   * 
   * @param page
   *          Page of class CLASS_NAME
   * @return
   * @throws PRException
   */
  public static PropertiesParseDelimited getInstance(ClipboardPage page) throws PRException
  {
    // Create new instance of PropertiesParseDelimited
    return new PropertiesParseDelimited(page);
  }

  /**
   * Returns the parse step instance.
   * 
   * @param indx
   * @return
   */
  public PropertiesParseStepMap getParseStep(int indx)
  {
    // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getParseStepCount() - 1.
    return (PropertiesParseStepMap) parseSteps.elementAt(indx);
  }

  /**
   * Returns the number of parse steps defined.
   * 
   * @return
   */
  public int getParseStepCount()
  {
    return parseSteps.size();
  }

  /**
   * Converts a textual processing method to an integer.
   * 
   * @param processingMethod
   * @return
   */
  public static int processingMethod2Integer(String processingMethod)
  {
    // Matching is case-sensitive, so "Details" does not map to PMI_USE_DETAILS; a null argument
    // throws NullPointerException.
    if (processingMethod.equals(PM_USE_DETAILS))
      return PMI_USE_DETAILS;
    if (processingMethod.equals(PM_BUILD_LIST))
      return PMI_BUILD_LIST;
    if (processingMethod.equals(PM_USE_LIST))
      return PMI_USE_LIST;
    if (processingMethod.equals(PM_BUILD_VALUE_LIST))
      return PMI_BUILD_VALUE_LIST;

    // Unrecognised text yields -1, which matches none of the PMI_ constants.
    return -1;
  }

  /**
   * Returns the name of the class.
   * 
   * @return
   */
  public String getClassName()
  {
    // A null field means "not read yet", so a property that reads back as null is fetched again on
    // every call.
    if (mClassName_cached == null)
      mClassName_cached = page.getString(TAG_CLASS_NAME);

    return mClassName_cached;
  }

  /**
   * Returns the namespace.
   * 
   * @return
   */
  public String getNameSpace()
  {
    if (mNameSpace_cached == null)
      mNameSpace_cached = page.getString(TAG_NAMESPACE);

    return mNameSpace_cached;
  }

  /**
   * Returns the record type.
   * 
   * @return
   */
  public String getRecordType()
  {
    if (mRecordType_cached == null)
      mRecordType_cached = page.getString(TAG_RECORD_TYPE);

    return mRecordType_cached;
  }

  /**
   * Returns the delimiter.
   * 
   * @return
   */
  public String getDelimiter()
  {
    // Unlike the other getters, the delimiter is read through getStringIndirect on
    // ClipboardPageAPI, so the page must be of that type or a ClassCastException follows.
    if (mDelimiter_cached == null)
      mDelimiter_cached = ((ClipboardPageAPI) page).getStringIndirect(TAG_DELIMITER);

    return mDelimiter_cached;
  }

  /**
   * Returns the escape char.
   * 
   * @return
   */
  public String getEscapeChar()
  {
    // Read indirectly like the delimiter, with the same cast requirement.
    if (mEscapeChar_cached == null)
      mEscapeChar_cached = ((ClipboardPageAPI) page).getStringIndirect(TAG_ESCAPE_CHAR);

    return mEscapeChar_cached;
  }

  /**
   * Returns the processing method.
   * 
   * @return
   */
  public String getProcessingMethod()
  {
    if (mProcessingMethod_cached == null)
      mProcessingMethod_cached = page.getString(TAG_PROCESSING_METHOD);

    return mProcessingMethod_cached;
  }

  /**
   * Returns the processing method.
   * 
   * @return
   */
  public int getProcessingMethodAsInt()
  {
    // Shares its cache with getProcessingMethod, so whichever runs first fills it for both.
    if (mProcessingMethod_cached == null)
      mProcessingMethod_cached = page.getString(TAG_PROCESSING_METHOD);

    return PropertiesParseDelimited.processingMethod2Integer(mProcessingMethod_cached);
  }

  /**
   * Returns the flush remainder flag.
   * 
   * @return
   */
  public boolean getFlushRemainder()
  {
    if (mFlushRemainder_cached == null)
      mFlushRemainder_cached = page.getString(TAG_FLUSH_REMAINDER);

    // Any value other than "true" in any case, including empty or missing, gives false.
    return "true".equalsIgnoreCase(mFlushRemainder_cached);
  }

  /**
   * Returns the field format.
   * 
   * @return
   */
  public String getFieldFormat()
  {
    if (mFieldFormat_cached == null)
      mFieldFormat_cached = page.getString(TAG_FIELD_FORMAT);

    return mFieldFormat_cached;
  }

  /**
   * Returns true if this is a CSV definition otherwise false.
   * 
   * @return
   */
  public boolean isCSVFormat()
  {
    // Exact, case-sensitive match on "CSV"; a null field format throws NullPointerException.
    return (getFieldFormat().equals(PropertiesParseDelimited.PM_CSV) ? true : false);
  }

  /**
   * Returns the page.
   * 
   * @return
   */
  public ClipboardPage getPage()
  {
    return page;
  }
}
