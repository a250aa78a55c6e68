package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * ClipboardUtilitiesImpl is the implementation class for the static methods
 * of ClipboardUtilities.
 *
 */
public class ClipboardUtilitiesImpl
{
  /**
   * VERSION is a static variable that identifies this version of this source file.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ClipboardUtilitiesImpl.java 203249 2016-07-13 10:06:34Z jsample $");

  private static final LogHelper oLog= new LogHelper (ClipboardUtilitiesImpl.class);
  
  /**
   * Thread family support is on by default; finishInit may override it from the system settings.
   */
  protected static boolean gEnableThreadFamilySupport = true;
  
  private static boolean gInitialized = false;

  /**
   * This is read once when the class loads. It defaults to "DM", so only the D and M types are
   * natively cached unless it is configured otherwise.
   */
  private static String gSupportedTypesFromConfig = PREngineProvider.getExec().getSettings().getSetting("property/supportedTypesForNativeCaching", "DM");

  protected static boolean oEnableBlankPassivation = false;

  /**
   * Static implementation of messageListToString
   * @param aMessageList - input list of message labels
   * @param aProcessRuleMessage - if true, use BelvaRex message lookup processing.
   * @return messges separated by \n
   */
  public static String messageListToString(List aMessageList, boolean aProcessRuleMessage) {
    String ret;
    if(aMessageList != null && !aMessageList.isEmpty()) {
      // To avoid repeated call to ThreadContainer
      IPRThread thread = null;
      // Rule message lookup needs the current thread. Without one, the method falls back to plain
      // joining.
      if(aProcessRuleMessage) {
        thread = (IPRThread) ThreadContainer.get();
        if(thread == null) {
          aProcessRuleMessage = false;
        }
      }
      if(aProcessRuleMessage) {
        ret = thread.getMessageEvaluator().getRuleMessage(aMessageList);
      }
      else { // return joined by \n
        // This is the plain path: messages are joined with single newlines and no trailing
        // newline. For example, ["a","b"] gives "a\nb".
        StringBuilder msgBuff = StringBuilderFactory.acquire(256);
        Iterator iterator = aMessageList.iterator();
        boolean firstIteration = true;
        while (iterator.hasNext()) {
          if(!firstIteration) {
            msgBuff.append('\n');
          }
          String msg = (String) iterator.next();
          msgBuff.append(msg);
          firstIteration = false;
        }
        ret = StringBuilderFactory.exchangeForString(msgBuff);
      }
    }
    else { // messages are null or empty; nothing to do
      ret = "";
    }
    return ret;
  }

  /**
   * Static implementation of messageListToString
   * @param aMessageList - input list of message labels, encoded by ClipboardPage.encodeMessageList
   * @return list of messages, separated by \n
   */
  public static String messageListToString(String aMessageList) {
    // The encoded string is parsed back into a list, and rule message lookup is always requested
    // for it.
    List msgList = StorageStreamCommonImpl.parseMessageString(aMessageList);
    return messageListToString(msgList, true);
  }

  /**
   * Static implementation of stringListsAreEqual
   * @param aList1 - the input list
   * @param aList2 - list to compare
   * @return true if lists are equal, false otherwise
   */
  public static boolean stringListsAreEqual(ClipboardProperty aList1, ClipboardProperty aList2) {
    boolean isEqual = true;
    if (!PropertyInfoImpl.isModeStringList(aList1.getMode())
       || !PropertyInfoImpl.isModeStringList(aList2.getMode())) {
      throw new WrongModeException("both arguments must be string list properties");
    }
    // check for empty list: treat lists with 1 empty string as empty lists
    if ((aList1.size() != 0 && !aList1.getStringValue(1).equals(""))
          || (aList2.size() != 0 && !aList2.getStringValue(1).equals("")) ) {
      if (aList1.size() != aList2.size()) {
        isEqual = false;
      }
      else {
        for (int i = 0; i < aList1.size(); i++) {
          // String list values are 1-based, so element i of the loop is read at index i + 1.
          if (!aList1.getStringValue(i + 1).equals(aList2.getStringValue(i + 1))) {
            isEqual = false;
            break;
          }
        }
      }
    }
    return isEqual;
  }

  /**
   * stringListToString returns the name list as a string value of the form
   * "abc, def"
   *
   * @param aList - list to show
   * @return comma separated list
   */
  public static String stringListToString(ClipboardProperty aList) {
    if (!PropertyInfoImpl.isModeStringList(aList.getMode())) {
      throw new WrongModeException("argument must be a string list property");
    }
    if (aList.size() == 0) {
      return "";
    }
    StringBuilder buff = StringBuilderFactory.acquire(256);
    for (int i = 0; i < aList.size(); i++) {
      if (i>0) {
        buff.append(", ");
      }
      buff.append(aList.getStringValue(i+1));
    }
    return StringBuilderFactory.exchangeForString(buff);
  }

  /**
   * extendsEmbedJava - returns true if a class extends Embed-Java-.
   * There are a few cases where there is no dictionary, so the class test
   * may be performed using lexical rules if the dictionary is not available.
   * If no dictionary is available or if considering a non-existing class,
   * the normal naming convention will be applied: classes that begin with
   * Embed-Java- pass, all others fail.
   *
   * @param aDictionary to lookup in
   * @param aClassName to look up
   */
  static boolean extendsEmbedJava(Dictionary aDictionary, String aClassName) {
    boolean extendsEmbedJava = false;
    ClassInfo embedJava = null;
    if(aDictionary != null) {
      embedJava = aDictionary.getClassInfo("Embed-Java-");
    }
    // The dictionary ancestry test is used only when both the dictionary and the Embed-Java- class
    // exist. Otherwise the decision falls back to the name prefix.
    if(aDictionary != null && embedJava != null) {
      extendsEmbedJava = embedJava.isAncestorOf(aClassName);
    }
    else { // use lexical analysis
      extendsEmbedJava = aClassName.startsWith("Embed-Java-");
    }
    return extendsEmbedJava;
  }

  /**
   * shouldWritePropertyToStream determines if a property with no string value
   * should be written as an unknown property type or not.  The normal case is
   * to write the property.  For a blank value, the decision depends on the
   * class of the top-level page found above the parent page.
   *
   * @param aParentPage - parent page, used to find name of top-level page
   * @param aValue - string value (if any)
   *
   */
  static boolean shouldWritePropertyToStream(ClipboardPage aParentPage, String aValue) {
    boolean answer = true;
    if (StringUtils.isBlank(aValue)) {
      // The blank-value decision uses the class of the top-level page found above "Code-". If
      // there is no such page, blank values are written.
      ClipboardPage topLevelPage = ((ClipboardPageAPI)aParentPage).getTopLevelPage("Code-");
      if (topLevelPage != null) {
        String topLevelClassName = topLevelPage.getClassName();
        answer = shouldWriteEmptyPropertyofTheClass(topLevelClassName);
      }
    }
    return answer;
  }

  /**
   * Determines whether a page or subpage should passivate properties without contents.
   * <P>
   * Empty properties are encoded if blank passivation is enabled and this is a passivation,
   * if no page is given, if the page's class allows empty properties, or if the page's class
   * is a history class.
   *
   * @returns true if no page exists
   */
  static boolean shouldEncodeEmptyProperiesofThePage(ClipboardPage aTopLevelPage, ClipboardPageAPI.GetStreamFormParameter aParam) 
  {
    // If blank passivation is enabled, every passivation encodes empty properties, whatever the
    // page's class.
    return (oEnableBlankPassivation && isPassivation(aParam)) || shouldEncodeEmptyPropertiesOfThePage(aTopLevelPage);
  }

  /**
   * shouldEncodeProperty determines whether a property should be encoded or not.
   *  A blank property is skipped unless it has back references or caching is supported for blank values.
   *  All other properties are encoded.
   *
   * @param stringValue  String value of the property
   * @param hasBackReferences  If the property has back references
   * @param cacheForBlank  Is caching supported for blank values
   *
   * @return true if property should be encoded, false otherwise
   */
  static boolean shouldEncodeProperty(String stringValue, boolean hasBackReferences, boolean cacheForBlank)
  {
    boolean encode = true;
    // A property is dropped only when all three hold: its value is blank, it has no back
    // references, and blank caching is off.
    if(StringUtils.isBlank(stringValue) && hasBackReferences == false && cacheForBlank == false)
    {
      encode = false;
    }
    return encode;
  }

  private static boolean isPassivation(ClipboardPageAPI.GetStreamFormParameter aParam)
  {
    return aParam != null && aParam.mIsPassivation;
  }

  private static boolean shouldEncodeEmptyPropertiesOfThePage(ClipboardPage aPage)
  {
    // A null page encodes empty properties.
    boolean answer = true;
    if (aPage != null)
    {
      String className = aPage.getClassName();

      answer = shouldWriteEmptyPropertyofTheClass(className) || isHistoryClass(className);
    }

    return answer;
  }

  private static boolean isHistoryClass(String aTopLevelClassName)
  {
    if (StringUtils.isBlank(aTopLevelClassName)) { return false; }

    // The History- class info is looked up once and cached. isAncestorOf is then called on it
    // without a null check.
    return getBaseHistoryClass().isAncestorOf(aTopLevelClassName);
  }

  private static ClassInfo gBaseHistoryClass = null;

  private static ClassInfo getBaseHistoryClass()
  {
    if (gBaseHistoryClass == null)
    {
      gBaseHistoryClass = DictionaryImpl.getDictionary().getClassInfo("History-");
    }

    return gBaseHistoryClass;
  }

  /**
   * Empty properties are written unless a thread with a database is present and the class is
   * defined, not classless, and has no class applet. Only that combination suppresses them.
   */
  private static boolean shouldWriteEmptyPropertyofTheClass(String aTopLevelClassName)
  {
    boolean answer = true;
    PRThread thread = ThreadContainer.get();
    if ( thread != null )
    {
      if (thread.getDatabase() != null )
      {
        ClassInfo classInfo = null;
        EngineDictionary.I dict = DictionaryImpl.getDictionary();
        if (dict != null)
        {
          classInfo = dict.getClassInfo(aTopLevelClassName);
        }
        if ((classInfo != null) && (!classInfo.isUndefined()) && (!classInfo.isClassless()) && (!dict.hasClassApplet(aTopLevelClassName)))
        {
          answer = false;
        }
      }
    }

    return answer;
  }

  /**
   * shouldWritePropertyToStream determines if a property with no value should be
   * written as an unknown property type or not.
   *
   * @param aProperty - property tested
   * @param aAllowSingleValuedEmpty if the caller is willing to allow single valued properties
   * with empty values to be written into stream
   */
  static boolean shouldWritePropertyToStream(
    ClipboardProperty aProperty, boolean aAllowSingleValuedEmpty) {
    // if there's a message on the property, we have to write it
    if(((ClipboardPropertyAPI)aProperty).hasMessages()) {
      return true;
    }
    String value;
    if (((ClipboardPropertyAPI) aProperty).isString()) {
      value = aProperty.getStringValue();
    }
    else if (((ClipboardPropertyAPI) aProperty).isUnknown())
    {
      value = null; // unknown property without value: written if it is a list element,
      // if aAllowSingleValuedEmpty is true, or if
      // shouldWritePropertyToStream(page, value) allows it
    } 
    else {
      return true;
    }
    // List elements are always written, even when blank, so that positions in the list stay
    // intact.
    if (aProperty.isListElement()) {
      return true;
    }
    if (aAllowSingleValuedEmpty) {
      return true;
    }
    ClipboardPage parentPage = aProperty.getParentPage();
    return shouldWritePropertyToStream(parentPage, value);
  }

  /**
   * shouldWritePropertyToStream determines if a property of a lightweight 
   * list with empty string value value should be written or not.
   *
   * @param aLightweightListProperty - lightweight list property
   * @param aIndex of the record (1-based)
   * @param aColumnName to be evaluated
   * 
   * @returns true if property is non-empty or if empty properties may be written
   * for the class of the top-level page (or of the record, if there is no top-level page)
   */
  static boolean shouldWritePropertyToStream(
    ClipboardProperty aLightweightListProperty, int aIndex, String aColumnName) {
    boolean answer = true;
    String value = aLightweightListProperty.getStringValue(aIndex, aColumnName);
    if (StringUtils.isBlank(value)) {
      String topLevelClassName;
      // If a lightweight list has no top-level page, the record's own pxObjClass decides whether
      // blank columns are written.
      ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aLightweightListProperty).getTopLevelPage("Code-");
      if (topLevelPage != null) {
        topLevelClassName = topLevelPage.getClassName();
      } else {
        topLevelClassName = aLightweightListProperty.getStringValue(aIndex, "pxObjClass");
      }
      answer = shouldWriteEmptyPropertyofTheClass(topLevelClassName);
    }
    return answer;
  }

  /**
   * Static helper methods accessed via ClipboardUtilities
   */
  public static class StaticHelper implements ClipboardUtilities.StaticI {

    @Override
    public String stringListToString(ClipboardProperty aList) {
      return ClipboardUtilitiesImpl.stringListToString(aList);
    }

    @Override
    public boolean stringListsAreEqual(ClipboardProperty aList1, ClipboardProperty aList2) {
      return ClipboardUtilitiesImpl.stringListsAreEqual(aList1, aList2);
    }

    @Override
    public void finishInit() {
      ClipboardUtilitiesImpl.finishInit();
    }

    @Override
    public String messageListToString(List aMessageList, boolean aProcessRuleMessage) {
      return ClipboardUtilitiesImpl.messageListToString(aMessageList, aProcessRuleMessage);
    }
    
    @Override
    public boolean enableThreadFamilySupport() {
      return ClipboardUtilitiesImpl.gEnableThreadFamilySupport;
    }
    
    @Override
    public String getJson(ClipboardPage aPage, boolean aForDisplay, StringMap aOptions)
    {
      return ClipboardUtilitiesImpl.getJson(aPage,aForDisplay,aOptions);
    }

    @Override
    public String getXML(ClipboardPageAPI aPage, String aReference)
    {
      return ClipboardUtilitiesImpl.getXML(aPage,aReference);
    }

    @Override
    public String getXML(ClipboardPageAPI aPage, byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferencePropertiesTF, boolean aIncludeHeader, Collection<String> aRetainProperties, Writer aWriter, boolean aProcessRuleMessages, boolean serializeJavaObjects)
    {
      return ClipboardUtilitiesImpl.getXML(aPage, aXMLOption, aSortProperties, aSerializeJavaProperties, aExpandReferencePropertiesTF, aIncludeHeader, aRetainProperties, aWriter, aProcessRuleMessages, serializeJavaObjects);
    }

    @Override
    public ClipboardPage acquireLegacyPage()
    {
      return ClipboardUtilitiesImpl.acquireLegacyPage();
    }

    @Override
    public StorageStream create(byte[] aSource, boolean aIncrementCounters, IPRThread aThread) throws InvalidStreamError
    {
      return StorageStreamCommonImpl.create(aSource, aIncrementCounters, aThread);
    }

    @Override
    public byte[] encode(ClipboardPage page, char version, boolean sort, PageEncodeParameters aParameterObject)
    {
      return StorageStreamCommonImpl.encode(page, version, sort, false, (ClipboardPageAPI.GetStreamFormParameter)aParameterObject);
    }

    @Override
    public boolean isAutochainDisabled()
    {
      IPRThread thread = (IPRThread)ThreadContainer.get();
      // Autochaining counts as disabled when there is no thread, when the thread disables it, when
      // declaratives are off for the requestor, or when the inference engine is disabled.
      return thread == null ||
             thread.getDisableAutoChaining() ||
             !ClipboardUtilitiesImpl.isActive(thread) ||
             !ClipboardUtilitiesImpl.isEnabled(thread)
             ;
    }

    @Override
    public boolean isAutopopulateDisabled()
    {
      IPRThread thread = (IPRThread)ThreadContainer.get();
      return thread == null || thread.getDisableAutoPopulate();
    }
  }
  
  private static boolean isEnabled(PRThread aThread) {
    return ((IPRThread)aThread).getInferenceEngineEnabled();
  } 
  
  private static boolean isActive(PRThread aThread) {
    IPRThread thread = (IPRThread)aThread;
    IPRRequestor req = (IPRRequestor)thread.getRequestorNoUsageValidation();
    // A thread with no requestor is treated as active.
    if (req == null) {
      return true;
    }  
    return req.getExecRequestorState().areDeclarativesEnabled();
  } 

  /**
   * finishInit reads the clipboard settings once.
   */
  public static final void finishInit() {
    // The settings are read only on the first call. Later calls keep the values that were read
    // then.
    if (!gInitialized) {
      // Thread family support can be overridden by a dynamic system setting
      String val = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "clipboard/enableThreadFamilySupport");
      // An empty or absent dynamic setting leaves the current default. Any value other than
      // "true", ignoring case, disables support.
      if (val != null && val.length() > 0) {
    	boolean enable = Boolean.parseBoolean(val);
        gEnableThreadFamilySupport = enable;
      } 
      if (!gEnableThreadFamilySupport) {
        oLog.infoForced("Thread family support disabled");
      }

      oEnableBlankPassivation = PREngineProvider.getExec().getSettings().getAsBoolean("passivation/passivateBlank", false);

      gInitialized = true;
    }
  }

  public static boolean isDataPageName(String aName) {
    return PREngineProvider.getExec().
               getDeclarativePageDirectory().isDataPageName(aName);
  }

  public static String getXML(ClipboardPageAPI aPage, String aReference)
  {
    return PREngineProvider.getData().getXML(aPage, aReference);
  }
  
  /**
   * @param aPage - top-level page
   * @param aXMLOption - option, XMLOption.XML_STANDARD or XML_CPAXDTD
   * @param aSortProperties - if true, sort properties in XML stream
   * @param aSerializeJavaProperties - if true, serialize java properties
   * @param aExpandReferencePropertiesTF - if true, expand reference properties
   * @param aIncludeHeader - if true, include <?xml ...?> header
   * @param aRetainProperties - list of properties to retain. A null list streams the whole page.
   * @return the page in XML format, or null if the XML went to a stream
   */
  public static String getXML(ClipboardPageAPI aPage, byte aXMLOption,
                              boolean aSortProperties,
                              boolean aSerializeJavaProperties,
                              boolean aExpandReferencePropertiesTF,
                              boolean aIncludeHeader,
                              Collection<String> aRetainProperties,
                              Writer aWriter,
    			                    boolean aProcessRuleMessages,
                              boolean serializeJavaObjects) {
	
      // When reference-information logging is on, the top-level page is flagged as being inside
      // XML generation for the whole call; the outer finally clears the flag again even when
      // streaming throws.
      if (ClipboardObject.oLogReferenceInformation.isInfoEnabled()) {
        ((ClipboardPageBase)aPage.getTopLevelPage()).setIsInXMLFlag(true);
      }
	try {

      StringBuilder sbTarget = null;
      // An in-memory buffer is acquired only when no Writer is given. Its 60000 initial capacity
      // is sized for whole-page XML.
      if (aWriter == null) {
        sbTarget = StringBuilderFactory.acquire(60000);
      }
      try {
        Writer wTarget = aWriter != null ? aWriter :
                  (Writer)PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
        switch (aXMLOption) {
          case 1: {
            new CpaxXMLStream(aPage, aSortProperties, aSerializeJavaProperties, aExpandReferencePropertiesTF, wTarget);
            break;
          }
          case 2:
            if (aRetainProperties == null) {
              new BIXXMLStream(aPage, null, true,
                  aSerializeJavaProperties, aExpandReferencePropertiesTF, true, aIncludeHeader, wTarget);
            } else {
              // With a retain list, only the named properties are copied onto a temporary page
              // carrying the source's class and name, and that page is streamed instead of the
              // original.
              ClipboardPageBase tempPage = (ClipboardPageBase)ClipboardPageFactoryImpl.acquire();
              tempPage.putStringOverride("pxObjClass", aPage.getClassName(), true, false, false, true);
              tempPage.setName(aPage.getName(), true);
              for (Iterator<String> i = aRetainProperties.iterator(); i.hasNext();) {
                String theRef = i.next();
                PropertyReference.I pr = PropertyReferencePoolImpl.get(theRef, true);
                // A wildcard reference may match many properties. Each match is stored under its
                // reference relative to aPage, and a null match set is skipped.
                if (pr.containsWildcards()) {
                  ClipboardPropertyCollection cpc = pr.filter(aPage);
                  if (cpc == null) {
                    continue;
                  }
                  for (Iterator<ClipboardProperty> cpi = cpc.iterator(); cpi.hasNext();) {
                    ClipboardPropertyAPI cp = (ClipboardPropertyAPI)cpi.next();
                    String ref = cp.getReference(aPage);
                    tempPage.put(ref, cp);
                  }
                } else {
                  // References absent from the source page are skipped, so retaining an unknown
                  // name does not create it.
                  if (aPage.getIfPresent(theRef) == null) {
                    continue;
                  }
                  tempPage.put(theRef, aPage.getProperty(theRef));
                }
              }
              // pzInsKey is always present in the output, even if it was not in the retain list.
              if (tempPage.getStringIfPresent("pzInsKey") == null) {
                tempPage.putStringOverride("pzInsKey", aPage.getString("pzInsKey", true), true, false, false, true);
              }
              new BIXXMLStream(tempPage, null, true,
                  aSerializeJavaProperties, aExpandReferencePropertiesTF, true, aIncludeHeader, wTarget);
            }
            break;
          case 3:
            new JSONStream(aPage, null, aSortProperties,
                aSerializeJavaProperties, aExpandReferencePropertiesTF, true, wTarget,  
                aProcessRuleMessages);
            break;
          case 42:
            new WorkbenchXMLStream(aPage, null, aSortProperties,
                aSerializeJavaProperties, aExpandReferencePropertiesTF, true, wTarget,  
                aProcessRuleMessages, serializeJavaObjects);
              // pzStatus can only be inserted when the XML was built in memory
              if (ClipboardPageBase.gUseHFIX1522 && aPage.getParentProperty() == null &&
                  sbTarget != null && sbTarget.indexOf("<pzStatus>") < 0) {
                
                if (XMLStream.oLog.isDebugEnabled()) {
                  XMLStream.oLog.warnForced("SR-21711: Adding pzStatus to XML for instance "
                      + aPage.getStringIfPresent("pzInsKey")
                      + "; page valid = " + aPage.isValid());
                }
                
                // The status element goes straight after the opening pagedata tag, so
                // insertionPoint is the index of "<pagedata>" plus its 10 characters. If the tag
                // were absent, indexOf gives -1 and the insert would land at index 9.
                int insertionPoint = sbTarget.indexOf("<pagedata>") + "<pagedata>".length();
                String status = StringUtils.concat(
                    0,
                    "\n", "<pzStatus>",
                    aPage.isValid() ? "valid"
                        : "false", "</pzStatus>");
                
                sbTarget.insert(insertionPoint, status);
              }
            break;
          // Any option other than 1, 2, 3 or 42 fails before anything is returned.
          default: {
            throw new InvalidParameterException("aXMLOption", aPage.getClass().getName(),
                "getXML(byte, boolean)", "must be XML_STANDARD or XML_CPAXDTD.  "
                    + "page: " + aPage.getReference());
          }
        }
        // When the caller supplies a Writer, the output has already gone to it, so there is
        // nothing to return.
        if (aWriter != null) {
          return null;
        }
        String sReturnValue = StringBuilderFactory.exchangeForString(sbTarget);
        // Clearing the reference hands ownership of the buffer to the returned string, so the
        // finally block does not release it a second time.
        sbTarget = null;  // to avoid release in finally
        return sReturnValue;

      } catch (IOException ioEx) {
        oLog.fatal("ASSERTION FAILED: StringBuilderWriter threw I/O Exception", ioEx);
        throw new RuntimeException("ASSERTION FAILED: StringBuilderWriter threw I/O Exception");
      }
      finally
      {
        if(sbTarget != null)
          StringBuilderFactory.release(sbTarget);
      }
    } finally {
      if (ClipboardObject.oLogReferenceInformation.isInfoEnabled()) {
        ((ClipboardPageBase)aPage.getTopLevelPage()).setIsInXMLFlag(false);
      }
    }
  }

  public static String getJson(ClipboardPage aPage, boolean aForDisplay, StringMap aOptions)
  {
    return PREngineProvider.getData().getJson(aPage, aForDisplay, aOptions);
  }

  public static ClipboardPage acquireLegacyPage()
  {
    return ClipboardPageFactory.acquire(null, true);
  }

  /**
   * Answers whether native caching of type aTargetType is supported or not
   * 
   * @param aTargetType ClipboardProperty.MODE_DAY, MODE_DOUBLE etc
   * @return true if the given aTargetType is one of the configured types (by default D and M)
   */
  public static boolean isNativeCacheSupportedForType(char aTargetType)
  {
    // Type 'T' is never natively cached, whatever the configuration says.
    if (aTargetType == 'T')
    {
      return false;
    }
    else
    {
      return gSupportedTypesFromConfig.indexOf(aTargetType) > -1;
    }

  }

  /**
   * Answers whether the type of the object in hand is compatible with the target type or not
   * 
   * @param aTargetType ClipboardProperty.MODE_DAY, MODE_DOUBLE etc
   * @param aNativeValue native value to be assigned to ClipboardProperty
   * @return false for text or a null value; for known types, true if aNativeValue is of the matching
   * Java type; true for all other types
   */
  public static boolean isNativeTypeCompatible(char aTargetType, Object aNativeValue)
  {
    // Type 'T' and null values are never compatible. Type codes not listed below are accepted for
    // any non-null value.
    if(aTargetType == 'T' || aNativeValue == null) return false;
    switch (aTargetType) 
    {
      case 'D' :
      case 'M' :
      {
        return aNativeValue instanceof Date;
      }
      case 'E' :
      {
        return aNativeValue instanceof Double;
      }
      case 'S' :
      {
        return aNativeValue instanceof Boolean;
      }
      case 'R':
      {
        return aNativeValue instanceof BigDecimal;
      }
      case 'N' :
      {
        return aNativeValue instanceof Integer;
      }
    }
    return true;
  }
  

}
