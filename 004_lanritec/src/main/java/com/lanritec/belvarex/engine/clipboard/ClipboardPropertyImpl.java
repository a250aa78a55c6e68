/*
 * Represents one named value in the clipboard tree: a string, a page, a Java object, or a list or
 * group of these. Its shape is fixed by a mode character held in its PropertyInfoImpl. Content
 * arrives lazily: a serialized StorageStream is held until expandStream builds the page or list,
 * and unknown modes are settled from the dictionary through lookupDictionaryDefinition and
 * adoptDictionaryDefinition. Reading a string can trigger autoChain, which asks the declarative
 * engine for backward-chaining rules, runs at most one, and caches a yes or no answer per
 * top-level page. A linked reference property redirects many reads and writes through getThis to
 * the source property that ReferenceInformation locates. Lists and pages backed by a parent Java
 * object are mirrored into its PRObjectWrapper.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.DeclarativeReporterImpl;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableDescription;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Implementation of a property in the clipboard.
 * </p>
 * 
 */
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyImpl.java,v 1.286 2007/04/20 14:08:30 jdoe Exp $");

  protected final static LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);
  /**
   * Logger keyed on ReferenceInformation; getThis checks its info level before building a stack
   * trace for each redirection, so that costly tracing only runs when this logger is enabled.
   */
  final static LogHelper oLogReferenceInformation = new LogHelper(ReferenceInformation.class);

  /**
   * Backing value for string mode; getValue('s') turns null into "" before returning, so readers
   * never receive null even when nothing was ever set.
   */
  private String mStringValue;
  /**
   * Page for page modes and, for group modes, the page whose properties are the group members
   * keyed by subscript, as getPageValue(String) and add(String, Object) use it; accessed mostly
   * through getThis so a reference uses its source's page.
   */
  private ClipboardPageImpl mPageValue;
  /**
   * Filled by lookupDictionaryDefinition for list properties; isLightweight consults it only while
   * the list holds no elements, because a non-empty list is judged by its first element.
   */
  boolean mIsDefinedAsLightweight;
  /**
   * Column names of a lightweight page list; position i here matches position i in
   * mLightweightListDefinitions and index i in every String[] row stored in mListValues.
   */
  private ArrayList mLightweightListColumns;
  private ArrayList mLightweightListDefinitions;
  /**
   * Class shared by all rows of a lightweight list, set from the definition or from the first
   * typed source row; afterwards setListClass rejects any different class.
   */
  private String mLightweightListClass;
  /**
   * Set from the dictionary for page, page group and page list properties; getThis(true) refuses
   * to let such a property be modified until setAsReference has linked it.
   */
  boolean mIsDefinedAsReference;
  /**
   * Holds mode (mMode), type, maximum length and entry code; every checkMode and mode switch reads
   * mMode here. setMode, setType and setMaxLength replace this object with the one returned by its
   * change methods rather than editing its fields.
   */
  PropertyInfoImpl mInfo;
  /**
   * Value state: ' ' no value, 'I' set but not yet validated, 'V' valid, 'X' invalid. hasValue
   * counts every state except ' ' as a value, and hasValidValue and hasInvalidValue run validate()
   * while the state is still 'I'.
   */
  private char mValueIs;
  private boolean mAttrError;
  private boolean mAttrIncompatible;
  private boolean mAttrProtected;
  private boolean mAttrUndefined;
  private String mExternalMessages;
  /**
   * Entries are String[2] of {source rule name or null, message text}; null means no messages, and
   * clearMessage restores null when the last entry is removed.
   */
  private java.util.List mMessages;
  /**
   * Serialized content not yet turned into a page or list; while it is non-null, mPageValue and
   * mListValues may be incomplete, so readers call expandStream, which consumes and clears it.
   */
  private StorageStream mPropertyStream;
  private boolean mReadOnly;
  /**
   * Read by autoChain, where a property whose value was never set counts as missing for evaluation
   * mode 'm'.
   */
  private boolean mValueHasBeenSet;
  /**
   * Staleness guards for mAutoChainThisProperty: the node's pulse rule count and the top-level
   * page the answer was computed for; a change in either makes checkAutoChainCache reset the
   * answer to 'u'.
   */
  private long mLastDictionaryCacheResetCount = 0L;
  private ClipboardPage mLastTopLevelNonCodePage = null;
  /**
   * Cached auto-chain answer: 'u' not yet known, 'y' a rule applies here, 'n' no rule applies.
   */
  private char mAutoChainThisProperty = 'u';
  /**
   * Once true, lookupDictionaryDefinition returns at once and getPropertyInfoFromDictionary
   * returns mInfo directly, so a definition set by setPropertyInfo, setEntryCode or the dictionary
   * is not looked up again.
   */
  private boolean mFromDictionary = false;
  /**
   * Link data for a reference property; mIsReference turns on redirection in getThis, and
   * getSourceProperty throws when the target it finds has mReferenceIsValid false.
   */
  ReferenceInformation mReferenceInformation = null;
  boolean mIsReference = false;
  boolean mReferenceIsValid = true;
  
  ClipboardPropertyImpl()
  {
    super("");
    setSynchronized(false); 
    mInfo = DictionaryCache.getDefaultPropertyInfo();
    mValueIs = ' ';
  }

  /**
   * Short form that copies the name, leaves change lists alone and records the change on this
   * property.
   */
  void mimic(ClipboardProperty aSource)
  {
    mimic(aSource, false, null, null, true, false);
  }

  /**
   * Decides whether reading a property should run a backward-chaining rule, runs the first
   * qualifying rule, and returns the property's string value afterwards; null means no rule ran.
   * Callers pass a live property, or, for a property not created yet, null with its reference
   * relative to aParentPage or aIntermediaryPage and its serialized value in aStreamValue. Answers
   * are cached on a live property through updateAutoChainCache: 'n' when no candidates exist, 'y'
   * once a rule runs.
   */
  static String autoChain(ClipboardPropertyBase aProperty, String aPropReference, ClipboardPageBase aParentPage, 
                          ClipboardPageBase aIntermediaryPage, String aStreamValue)
  {
    String oReturnValue = null;
    // Chaining needs a current thread with auto chaining not disabled and the inference engine
    // both enabled and active; otherwise the method returns null before logging anything.
    PRThreadImpl aThread = (PRThreadImpl)ThreadContainer.get();
    if(aThread != null && (!aThread.getDisableAutoChaining()) && InferenceEngine.isEnabled(aThread)) {            

      if(!InferenceEngine.isActive(aThread)) return oReturnValue;

      // When aProperty is null, the property is identified by aPropReference and
      // aStreamValue tells whether a value has been set into the property.
      if(aProperty != null) {
        // A live property's own name replaces any passed reference, so candidate lookups below use
        // the bare property name.
        aPropReference = aProperty.getName();
      }

      InfEngUtilsImpl ieuiTools = (InfEngUtilsImpl)aThread.getInfEngUtils();
      DeclarativeReporterImpl driLog = (DeclarativeReporterImpl)ieuiTools.getReporter();
      driLog.noteAutoChainCheck(aPropReference);
      // Class-name properties never chain: a reference ending in pxObjClass returns null right
      // after the check has been logged.
      if(aPropReference.endsWith("pxObjClass")) return oReturnValue;

      // The container object used to find the top level page.
      ClipboardObject aEventRecordObject; 

      // The parent page is derived from the property only when neither page was supplied; with an
      // explicit intermediary page it stays unset until the later step.
      if(aProperty != null && aParentPage == null && aIntermediaryPage == null) {
        aParentPage = (ClipboardPageBase)aProperty.getParentPage();
      }

      // The object used to find the top-level page is, in order of preference, the parent page,
      // the intermediary page, and finally the property itself.
      if(aParentPage != null)
      {
        aEventRecordObject = aParentPage;
      }
      else
      {
        if(aIntermediaryPage != null) {
          aEventRecordObject = aIntermediaryPage;
        }
        else
          aEventRecordObject = aProperty;
      }

      // The top level page holds the relevant DeclarativeCache
      ClipboardPageBase oTopLevelPageImpl = (ClipboardPageBase)aEventRecordObject.getTopLevelPage("Code-");

      // Without a top-level page there is no declarative cache to consult, so nothing chains.
      if (oTopLevelPageImpl == null) {
        return oReturnValue;
      }

      // No auto-chaining on read-only pages
      if (oTopLevelPageImpl.isReadOnly()) {
        return oReturnValue;
      }

      boolean mustAutoChain = false;
      // A cached 'n' ends the call at once; a cached 'y' sets mustAutoChain, which skips the
      // parent-class precheck and requires candidates to exist; 'u' falls through to the full
      // lookup. Only live properties carry a cache.
      if(aProperty != null) {
        char cacheAnswer = 'u';
        cacheAnswer = aProperty.checkAutoChainCache(oTopLevelPageImpl);
        if(cacheAnswer == 'n') return oReturnValue;
        if(cacheAnswer == 'y') {
          mustAutoChain = true;
        }
      }

      // From here on the parent page is filled from the property when only an intermediary page
      // was passed, so later class lookups can rely on it.
      if(aProperty != null && aParentPage == null) {
        aParentPage = (ClipboardPageBase)aProperty.getParentPage();
      }

      Collection oEntries = null;
      Collection oTLPImplMatches = null;
      Collection oCFImplMatches = null;

      // In the top-level-class implementation, candidates come from the top-level page's
      // declarative class, but only when the class of the page holding the property has variable
      // descriptions at all.
      if(DeclarativeCommon.runTopLevelClassImplementation()) {
        if(!mustAutoChain) {
          DeclarativeClass pageDecCache = null;
          if(aParentPage != null) {
            pageDecCache = aParentPage.getDeclarativeCache();
          }
          else {
            // With no parent page, the holding class is read from the intermediary page using the
            // reference with its last property removed, and the declarative class is fetched by
            // that class name.
            String oParentClassName = aIntermediaryPage.getClassName(PropertyReference.removeLastProperty(aPropReference));
            pageDecCache = DeclarativeCache.getDeclarativeClass(oParentClassName);
          }

          if((pageDecCache != null) && pageDecCache.containsVariableDescriptions()) {
            DeclarativeClass topDecCache = oTopLevelPageImpl.getDeclarativeCache();
            if(topDecCache != null && topDecCache.containsAutoChainingVariables()) {
              oTLPImplMatches = topDecCache.getVariableDescriptionsForProperty(aPropReference);               
            }
          }

          // Finding no candidates is cached as 'n', so the next read of this property on the same
          // top-level page stops at the cache check.
          if(oTLPImplMatches == null && aProperty != null) {
            aProperty.updateAutoChainCache(aThread, oTopLevelPageImpl, 'n');    
          }
        }
        else {
          // A cached 'y' promised candidates, so their absence is treated as a cache error and
          // throws PRRuntimeException.
          DeclarativeClass topDecCache = oTopLevelPageImpl.getDeclarativeCache();
          oTLPImplMatches = topDecCache.getVariableDescriptionsForProperty(aPropReference);
          if(oTLPImplMatches == null)
            throw new PRRuntimeException("autochain cache error.  expected to find variable descriptions for " + aProperty.getReference());
        }
      }       
      if (DeclarativeCommon.runChangeBasedImplementation()) {
        // The change-based implementation looks candidates up by the holding page's class name and
        // the property name.
        oCFImplMatches = DeclarativeSupport.getAutoChainCandidates(aThread, 
                                                                   aParentPage != null ? aParentPage.getClassName() : aIntermediaryPage.getClassName(), 
                                                                   aProperty == null ? aPropReference : aProperty.getName());
        if(oCFImplMatches == null) {
          // A 'y' answer from the cache is never overwritten with 'n' here.
          if(aProperty != null && !mustAutoChain) {
            aProperty.updateAutoChainCache(aThread, oTopLevelPageImpl, 'n');  
          }
        }
      }
        
      // Candidates are used only when exactly one implementation produced them; when both or
      // neither did, oEntries stays null and the method returns null.
      if(oTLPImplMatches != null && oCFImplMatches == null) {
        oEntries = oTLPImplMatches;
      }
      else if(oTLPImplMatches == null && oCFImplMatches != null) {
        oEntries = oCFImplMatches;
      }

      if(oEntries == null)
      {
        return oReturnValue;
      }

      Iterator oIterator = oEntries.iterator();
      VariableDescription oDescription;
      AtomicChangeReference oCFEntry;

      boolean bEvalEmpty = false;
      boolean bEvalMissing = false;

      // For a property not yet created, the stream value decides: null counts as both missing and
      // empty, "" as empty but present, and any other text as neither.
      if (aProperty == null) {
        bEvalMissing = (aStreamValue == null);
        bEvalEmpty = bEvalMissing || aStreamValue.equals("");
      }
      else {
        // isEmpty(true) tests emptiness without auto-chaining, which would otherwise re-enter this
        // method for the same property.
        bEvalEmpty = aProperty.isEmpty(true);
        bEvalMissing = !aProperty.hasValueBeenSet();
      }          

      while(oIterator.hasNext())
      {
        boolean bEvalImpl = false;
        char cEvaluationMode = 'x';

        oDescription = null;
        oCFEntry = null;

        // The element type follows the implementation flag: VariableDescription for the
        // top-level-class implementation, AtomicChangeReference for the change-based one.
        if(DeclarativeCommon.runTopLevelClassImplementation()) {
          oDescription = (VariableDescription)oIterator.next();
          cEvaluationMode = oDescription.getEvaluationMode();
        }
        else if(DeclarativeCommon.runChangeBasedImplementation()) {
          oCFEntry = (AtomicChangeReference)oIterator.next();
          cEvaluationMode = oCFEntry.getBackwardChainingInvocationMode();
        }

        // Mode 'i' never chains and any unlisted letter throws IllegalStateException; mode 'c'
        // also records that a collection expression was identified.
        switch(cEvaluationMode)
        {
          // always chain
          case 'a':
            bEvalImpl = true;
            break;

          // chain only while evaluating a collection expression
          case 'c':
            if(ieuiTools.isEvaluatingCollectionExpression()) {
              ieuiTools.noteCollectionExpressionWasIdentified();
              bEvalImpl = true;
            }
            break;

          // chain when the property is empty
          case 'e':
            if(bEvalEmpty) {
              bEvalImpl = true;
            }
            break;

          case 'i':
            break;

          // chain when the property is missing
          case 'm':
            if(bEvalMissing) {
              bEvalImpl = true;
            }
            break;

          default:
            throw new IllegalStateException("Implementation Error: Unhandled chaining evaluation mode");
        }       

        // A candidate that does not qualify is skipped and the next one is tried.
        if(!bEvalImpl) continue;

        // In the top-level-class implementation the candidate's property path must describe this
        // exact location in the tree, not just any property with the same name.
        if(DeclarativeCommon.runTopLevelClassImplementation())
        {
          // if property is defined at a different level in the tree, do not execute it
          PropertyReference oRefProp = oDescription.getPropertyPathReference();

          // Without a property or parent page, the full reference is built by appending
          // aPropReference to the intermediary page's reference, interned through
          // PropertyReferencePool, and compared for equality with the candidate path.
          if(aProperty == null && aParentPage == null) {
            StringBuffer sThisPropRef = StringBufferFactory.acquire(128);
            sThisPropRef.append(aIntermediaryPage.getReference()).append(aPropReference);                  
            PropertyReference oPropRef = PropertyReferencePool.get(StringBufferFactory.exchangeForString(sThisPropRef));
            if(!oRefProp.equals(oPropRef)) {
              continue;
            }                                                           
          }
          else {
            // With only a parent page, the property holding that page is tested against the
            // candidate path minus its last element; e.g. a three-element path is cut to its first
            // two.
            ClipboardProperty oPropToTest = aProperty;
            if(oPropToTest == null)
            {
              oPropToTest = aParentPage.getParentProperty();
              oRefProp = oRefProp.subReference(0, oRefProp.size() -1);
            }

            if(!oRefProp.matches(oPropToTest)) {
              continue;
            }             
          }
        }            

        // The property object is fetched from its page only after a candidate has qualified, so
        // unqualified reads never create it.
        if(aProperty == null)
        {
          if(aParentPage != null)
            aProperty = (ClipboardPropertyBase)aParentPage.getProperty(aPropReference);
          else
            aProperty = (ClipboardPropertyBase)aIntermediaryPage.getProperty(aPropReference);          
        }         

        if(DeclarativeCommon.runChangeBasedImplementation()) {           
          // The change-based implementation makes a final match check against the top-level page
          // and the property before running anything.
          if(!DeclarativeSupport.isAutoChainMatch(aThread, oTopLevelPageImpl, aProperty, oCFEntry)) continue;                    
        }

        // A 'y' is not cached while a collection expression is evaluated, since mode 'c'
        // candidates qualify only in that context.
        if(!ieuiTools.isEvaluatingCollectionExpression())
          aProperty.updateAutoChainCache(aThread, oTopLevelPageImpl, 'y'); 

        if(oDescription != null)
          driLog.noteAutoChainPerformed(aPropReference, oDescription);
        else if(oCFEntry != null)
          driLog.noteAutoChainPerformed(aPropReference, oCFEntry);          

        try
        {        
          // seekValue runs the chaining for this property through the thread's public API.
          aProperty.seekValue(aThread.getPublicAPI(), true);
        } 
        catch(ChainingException ce)
        {
          // Both failure kinds end with the property set to "". A missing property backs out the
          // step status only when its worst message is ChainingMissingProperty, keeping it from
          // the user; other chaining errors are logged as errors.
          if(((Object) ce) instanceof MissingPropertyException)
          {  
            // A missing property is not reported to the user
            ProcessingStatus oStatus = aThread.getStepStatus();           

            if(oStatus != null && oStatus.getWorstMessageName().equals("ChainingMissingProperty"))
              oStatus.backoutWorst();  
          }
          else
            oLog.error("autoChain(): Error while automatically backward chaining for property: " +
                       aProperty.getReference(), ce);

          // Set the value to a blank string.
          aProperty.setValue("");

          if(oLog.isDebugEnabled())
            oLog.debug("auto-chain on " + aProperty.getReference() + " failed due to missing property '" + 
                       ce.getReference() + "', setting value to \"\"");
        }

        // Get the autochained value.
        oReturnValue = (String)aProperty.getValue('s', true);

        if(oLog.isDebugEnabled())
          oLog.debug("finished auto-chaining on " + aProperty.getReference() + ".  " +
                     "Value after chaining: " +
                     (String)aProperty.getValue('s', true));

        // At most one rule runs per call: the loop ends after the first chain, whether it
        // succeeded or failed.
        break;              
      }
    }      
    return oReturnValue;
  }

  /**
   * Appends or inserts one list element, turning aValue into an element property whose mode
   * matches the list. An indistinct list takes its concrete mode from the first value: Java object
   * 'o', string 'l', page 'L', or from a passed property's mode. aAtPosition is 1-based and used
   * only when aUsePosition is true. Lightweight page lists store a String[] row through
   * addLightweightRow instead. Lists backed by the parent Java object also receive the element
   * through prAdd.
   */
  void addToList(boolean aUsePosition, int aAtPosition, Object aValue, 
      boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream)
  {
    // Checks run in this order: read-only (unless bypassed), reserved with an existing value,
    // protected, null value; each throws before anything is changed.
    if (!aBypassReadOnly && isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)");
    }
    
    // A reserved property can still be filled while it has no value (state ' '); once it has one,
    // adding throws.
    if (hasAccessReserved() && mValueIs != ' ')
    {
      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "property is reserved"); 
    }
    
    if (hasAttrProtected()) 
    {
      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "property is protected"); 
    }
    
    if (aValue == null) {
      throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)", "cannot be null");
    }
    
    // expandStream itself adds elements with aExpandingStream true, so this guard keeps stream
    // expansion from starting again inside it.
    if (!aExpandingStream) {
      expandStream();
    }

    ClipboardPropertyBase prop = null;
    boolean addedToList = false;

    // An indistinct list asks the dictionary first, which may already give it a concrete mode.
    if(isIndistinctList())  lookupDictionaryDefinition();

    // Any value that is not a String, page or property turns an indistinct list into a Java object
    // list.
    if (isIndistinctList() && !(aValue instanceof String) && !(aValue instanceof ClipboardPage) && !(aValue instanceof ClipboardProperty))
    {
      setMode('o');
    }
    
    String stringValueForJavaProperty = null;
    PRObjectWrapper objectValueForJavaPage = null;
    boolean needToGetObjectForJavaPage = false;
    
    initContainer();
    // Converts to the 0-based index used by mListValues, addLightweightRow and prAdd; e.g.
    // position 1 becomes 0 and inserts at the front.
    aAtPosition--;
    
    if (checkMode() == 'o')
    {
      // A Java object property is adopted as the element, but copied first when it already has a
      // parent, so one property never sits in two containers; any other value is wrapped in a new
      // 'J' element.
      if ((aValue instanceof ClipboardPropertyImpl) && 
          (((ClipboardPropertyImpl)aValue).checkMode() == 'J')) {
        prop = (ClipboardPropertyImpl)aValue;
        if (prop.getParent() != null) {
          ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
          copyProp.setParent(this);
          copyProp.mimic(prop);
          prop = copyProp;
        }
        else {
          prop.setParent(this);
        }
      }
      else {
        prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'J');
        prop.setParent(this); 
        prop.setValue(aValue);
      }
      
    }
    else if (aValue instanceof String)
    {
      // An indistinct list becomes a string list; element modes follow the list: 'l' gets 's', 'y'
      // gets 'r', and a non-lightweight 'L' gets a page element 'S' whose string value names the
      // page class in setValueOverride.
      if (isIndistinctList()) setMode('l');
      if (checkMode() == 'l')
      {
        prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 's');
      }
      else if (checkMode() == 'y')
      {
        prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'r');
      }
      else if (checkMode() == 'L' && !isLightweight())
      {
        prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'S');
      }
      else 
      {
        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "addToList(boolean, int, Object, boolean)", "String List");
      }
      prop.setParent(this);
      // For a Java property list the string is not stored on the element; it is kept and pushed
      // into the parent Java object below, from where the element later reads it.
      if(checkMode() == 'y') {
        stringValueForJavaProperty = (String) aValue;
      }
      else {
        prop.setValue( aValue);
      }
    }
    else if (aValue instanceof ClipboardPage)
    {
      if (isIndistinctList()) setMode('L');
      if (checkMode() != 'L')
      {
        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
            "addToList(boolean, int, Object, boolean)", "Page List");  
      }
      // Lightweight rows need no element property; addLightweightRow stores the row and the method
      // returns before the element steps.
      if (isLightweight())
      {
        addLightweightRow(aUsePosition, aAtPosition, (ClipboardPage) aValue);
      }       
      else
      {
        // The page goes into a new page element with read-only bypassed, change tracking and
        // message clearing on, and no Java wrapper push; setValueOverride copies it if it already
        // has a parent.
        prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'S'); 
        prop.setParent(this);
        prop.setValueOverride(aValue, false, true, true, false);
        ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
        prop.setTopLevelPageCache(parentPage == null ? null : parentPage.getCachedTopLevelPage());
        ClipboardPageImpl pageValue = (ClipboardPageImpl)prop.getPageValue();
        // For a Java page, the Java object attached to the input page is pushed into the parent
        // later; when none is attached, a new one is requested from the parent's wrapper instead.
        if(!aExpandingStream && (pageValue.isJavaPage()))
        {
          objectValueForJavaPage = ((ClipboardPageImpl)aValue).getAttachedJavaObject(false);
          needToGetObjectForJavaPage = (objectValueForJavaPage == null);
        }
      }
    }
    else if (aValue instanceof ClipboardProperty)
    {
      boolean needToCopyProperty = false;
      // A passed property is used directly when it has no parent; otherwise it is copied further
      // down.
      prop = (ClipboardPropertyBase) aValue;
      char copyPropertyMode = prop.checkMode();

      if (prop.getParent() != null)
      {
        needToCopyProperty = true;
      }
      
      // The passed property's mode decides the list mode: 's' needs 'l', 'r' needs 'y', 'S' needs
      // 'L', 'J' needs 'o', each converting an indistinct list first and throwing on a mismatch.
      if (prop.checkMode() == 's') {
        if (isIndistinctList()) setMode('l');
        if (checkMode() != 'l')
        {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "addToList(boolean, int, Object, boolean)", "String List");  
        }        
      }
      else if (prop.checkMode() == 'r') {
        if (isIndistinctList()) {
          setMode('y');
          // A Java property list is allowed only when the parent page is a Java page; note the
          // mode is already set when this check throws.
          ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
          if (!parentPage.isJavaPage()) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "addToList(boolean, int, Object, boolean)", "Java Property List, but parent page is not a Java Page");
          }
        }
        if (checkMode() != 'y')
        {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "addToList(boolean, int, Object, boolean)", "Java Property List");  
        }
      }
      else if (prop.checkMode() == 'S') {
        if (isIndistinctList()) setMode('L');
        if (checkMode() != 'L')
        {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "addToList(boolean, int, Object, boolean)", "Page List");  
        }
        if (isLightweight())
        {
          addLightweightRow(aUsePosition, aAtPosition, prop.getPageValue()); 
        }       
        else
        {
          ClipboardProperty propParent;
          // Walks to the outermost parent property; if that is the property being added, adopting
          // it would make it part of its own content, so a copy is added instead.
          for(propParent = getParentProperty(); propParent != null && propParent.getParentProperty() != null;)
          {
            propParent = propParent.getParentProperty();
          }

          if(propParent != null && propParent.equals(prop))
          {
            needToCopyProperty = true;
          }
          
          ClipboardPageBase pageValue = (ClipboardPageBase)prop.getPageValue();
          if(!aExpandingStream && (pageValue.isJavaPage()))
          {
            objectValueForJavaPage = pageValue.getAttachedJavaObject(false);
            needToGetObjectForJavaPage = (objectValueForJavaPage == null);
          }
        }
      }        
      else if (prop.checkMode() == 'J') {
        if (isIndistinctList()) setMode('o');
        if (checkMode() != 'o')
        {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "addToList(boolean, int, Object, boolean)", "Java Object List");  
        }
      }  
      else if (prop.checkMode() == '?') {
        // An element of indistinct mode '?' takes the element mode that fits the list; an
        // indistinct list becomes 'u', an unknown list keeps the element as '?', and a lightweight
        // page list rejects it.
        if (checkMode() == 'o') copyPropertyMode = 'J'; 
        else if (checkMode() == 'L') {
          if (isLightweight())
          {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
                "addToList(boolean, int, Object, boolean)", "Page", "this lightweight property can only have Page or StringMap values added to it.");  
          }
          copyPropertyMode = 'S'; 
        } 
        else if (checkMode() == 'l') copyPropertyMode = 's';
        else if (checkMode() == 'y') copyPropertyMode = 'r';
        else if (checkMode() == '?') setMode('u');         
        else if (checkMode() != 'u') {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "addToList(boolean, int, Object, boolean)", "List");  
        }
      }
      else
      {
        throw new InvalidParameterException("aValue", getClass().getName(), 
            "addToList(boolean, int, Object, boolean)", "ClipboardProperty value must have mode of String, Page, or Java Object");
      }
      // For Java property lists the source's string is captured before the element is copied or
      // adopted, so it can be pushed into the Java object afterwards.
      if (!isLightweight())
      {
        String sourcePropValue = null;
        if(needToCopyProperty)
        {
          ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
          copyProp.setParent(this);
          // The copy is attached to this list first and then filled with change tracking
          // suppressed and without taking the source's name.
          copyProp.mimic(prop, false, (ClipboardPageImpl)getParentPage(), 
                         (ClipboardPageImpl)getTopLevelPage(), false, true);
          if (checkMode() == 'y') sourcePropValue = prop.getStringValue();
          prop = copyProp;
        }
        else
        {
          if (checkMode() == 'y') {
            sourcePropValue = (String)prop.getValue('s');
          }
          prop.setParent(this);
        }
        // setMode returns at once when the mode already matches and otherwise turns an indistinct
        // element into the chosen element mode.
        prop.setMode(copyPropertyMode);
        if (!aExpandingStream && (sourcePropValue != null)) {
          stringValueForJavaProperty = sourcePropValue;
        }
        // Page elements take the top-level page cached on this list's parent page, or null without
        // one.
        if (prop.checkMode() == 'S') {
          ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
          prop.setTopLevelPageCache(parentPage == null ? null : parentPage.getCachedTopLevelPage());
        }
      }
    }
    else if (aValue instanceof StringMap)
    {
      if (isIndistinctList()) setMode('L');
      if (checkMode() != 'L')
      {
        throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)", 
          "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"" );
      }
      if (isLightweight())
      {
        addLightweightRow(aUsePosition, aAtPosition, (StringMap)aValue); 
      }
      else
      {
        prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'S');
        prop.setParent(this);
        ClipboardPageImpl pageValue = (ClipboardPageImpl)prop.getPageValue();
        // The map's entries become the new page's properties; the !aTrackChange argument turns
        // change tracking off for them when the caller does not track.
        pageValue.putAll((StringMap)aValue, (byte) 1, !aTrackChange, (ClipboardPageImpl)getTopLevelPage("Code-"), false);
        ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
        prop.setTopLevelPageCache(parentPage == null ? null : parentPage.getCachedTopLevelPage());
      }
    }
    else
    {
      throw new InvalidParameterException("aValue", getClass().getName(), 
        "addToList(boolean, int, Object, boolean)",
        "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"" );

    }
    
    // Marks the list as initialized, also when only a lightweight row was stored.
    mValueIs = 'I';

    // Lightweight rows have already been stored by addLightweightRow()
    if (isLightweight())
    {
      return;
    }
    
    // getReferenceObject requires this flag on every element found under a list and throws
    // "corrupt list" without it.
    prop.mIsListElement = true;

    if (!addedToList)
    {
      // With aUsePosition the element is inserted at the 0-based index, shifting later elements;
      // otherwise it goes at the end.
      if (aUsePosition) {
        mListValues.add(aAtPosition, prop);
      }
      else {
        mListValues.add(prop);
      }
    }
    
    // The element inherits the list's read-only state, which setIsReadOnly also passes into its
    // page.
    prop.setIsReadOnly(isReadOnly());

    // For page elements the change is tracked; when the element had no page before this point and
    // now holds a Java page, a new Java object is needed for it.
    if(prop.isPage())
    {
      if (aTrackChange) prop.trackChange(null);
      boolean pageValueWasNull = (prop instanceof ClipboardPropertyImpl) ? 
          (((ClipboardPropertyImpl)prop).mPageValue == null) : prop.isEmpty();
      ClipboardPageImpl page = (ClipboardPageImpl)prop.getPageValue();
      page.getClassName();
      if (pageValueWasNull && page.isJavaPage())
      {
        needToGetObjectForJavaPage = true;
      }
    }
    
    // At most one Java push happens: a string for Java property lists, an existing Java object for
    // Java page lists, or a newly created one. The index is the 0-based position, or the Java
    // object's current size to append; e.g. a Java list of size 4 receives the element at index 4.
    if (stringValueForJavaProperty != null) {
      PRObjectWrapper wrapper = getParentJavaObject();
      if (wrapper != null) {
        try {
          if (oLog.isDebugEnabled()) oLog.debug("adding element to Java Property List " + getReference());
          PRThread thread = getThread();
          PublicAPI tools = null;
          if (thread != null) tools = thread.getPublicAPI();
          int index = aAtPosition;
          if (!aUsePosition) {
            index = wrapper.prSize(tools, this, getName());
          }
          wrapper.prAdd(tools, this, getName(), index, stringValueForJavaProperty);
        } catch (PRRuntimeException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Property List " + getName() +  
              ".  Message: " + ex.getMessage(), ex);
        }
      }   
    }
    else if (objectValueForJavaPage != null) {
      PRObjectWrapper wrapper = getParentJavaObject();
      if (wrapper != null) {
        try {
          if (oLog.isDebugEnabled()) oLog.debug("adding element to Java Page List " + getReference());
          PRThread thread = getThread();
          PublicAPI tools = null;
          if (thread != null) tools = thread.getPublicAPI();
          int index = aAtPosition;
          if (!aUsePosition) {
            index = wrapper.prSize(tools, this, getName());
          }
          wrapper.prAdd(tools, this, getName(), index, objectValueForJavaPage);
        } catch (PRRuntimeException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Page List " + getName() +  
              ".  Message: " + ex.getMessage(), ex);
        }
      }
    }
    else if (needToGetObjectForJavaPage)
    {
      PRObjectWrapper wrapper = getParentJavaObject();
      if (wrapper != null) {
        try {
          if (oLog.isDebugEnabled()) oLog.debug("getting new element from Java Page List " + getReference());
          PRThread thread = getThread();
          PublicAPI tools = null;
          if (thread != null) tools = thread.getPublicAPI();
          // prGetNew creates the Java object, which is added to the parent's list and then
          // attached to the element's page so both sides refer to the same object.
          PRObjectWrapper newWrapper = wrapper.prGetNew(tools, this, getName());
          int index = aAtPosition;
          if (!aUsePosition) {
            index = wrapper.prSize(tools, this, getName());
          }
          wrapper.prAdd(tools, this, getName(), index, newWrapper);
          ((ClipboardPageImpl)prop.getPageValue()).attachJavaObject(newWrapper);
        } catch (PRRuntimeException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Page List " + getName() +  
              ".  Message: " + ex.getMessage(), ex);
        }
      }
    }
    // Record the change
    noteChangeToValue(aTrackChange, null);
  }

  
  /**
   * <p>
   * Removes item at specified index.
   * The index start at 1.
   * </p>
   * 
   * @param aIndex  Position of item to be removed.  Index begins at 1.
   * @return always null
   */
  public Object remove(int aIndex)
  {
    // Only list modes can remove by index; others throw WrongModeException before anything
    // changes.
    if (!isList()) {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "remove(int)", "a List");  
    }
    
    // The list must be materialized before indexing; an unexpanded stream would otherwise look
    // like an empty list.
    expandStream();
    initContainer();
    
    // Lightweight rows are dropped with no Java update, deletion tracking or change note.
    if (isLightweight())
    {
      mListValues.remove(aIndex - 1);
      return null;
    }

    ClipboardPropertyBase prop = (ClipboardPropertyBase)mListValues.get(aIndex - 1);
    // The reference is taken before removal because it contains the element's position, which
    // indexOf can no longer report once the element is gone.
    PropertyReference ref = prop.getReferenceObject(getTopLevelPage("Code-"));
    mListValues.remove(aIndex - 1);
    try
    {
      // The Java object is updated for Java property lists, and for page lists whose embedded
      // class extends the embedded Java class according to ClipboardUtilities.extendsEmbedJava;
      // prRemove receives the 0-based index.
      char mode = checkMode();
      boolean removeFromObject = false;
      PRThread thread = getThread();
      if (mode == 'y') {
        removeFromObject = true;
      }
      else if (mode == 'L') {
        String className = getPropertyInfo().getSpecificEmbeddedPageClass();
        Dictionary dictionary = getDictionary();
        if (ClipboardUtilities.extendsEmbedJava(dictionary, className)) {
          removeFromObject = true;
        }
      }
      if (removeFromObject) {
        PRObjectWrapper wrapper = getParentJavaObject();
        if (wrapper != null) {
          if (oLog.isDebugEnabled()) oLog.debug("removing element from Java Property/Page List " + getReference());
          PublicAPI tools = null;
          if (thread != null) tools = thread.getPublicAPI();
          try {
            wrapper.prRemove(tools, this, getName(), aIndex - 1);
          } catch (Exception ex) {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prRemove() for Java Property/Page List " + getName() +  
                ".  Message: " + ex.getMessage(), ex);
          }
        }
      }
    }
    finally
    {
      // Runs even when prRemove throws, so the element is always detached, its cached top-level
      // page cleared, the deletion tracked with the reference taken earlier, and the change noted.
      prop.setParent(null);
      // The removed property has no parent, so it needs no cached top level page.
      prop.setTopLevelPageCache(null);        

      prop.trackDeletion(ref, getParentPage(), this);
      prop.mIsListElement = false;
      // Record the change
      noteChangeToValue(true, null);
    }
    return null;
  }

  /**
   * Makes this property a copy of aSource. A source of another implementation is rebuilt through
   * clearValue plus add or setValue, then its flags and messages are copied. A
   * ClipboardPropertyImpl is copied field by field and then by mode: pages get a fresh page filled
   * with putAll, Java objects are shared, list elements are copied recursively, strings copied.
   * aMimicName copies the name, aCopyChangeLists the change lists, and aAvoidChangeTracking
   * suppresses change notes here and in nested copies.
   */
  void mimic(ClipboardProperty aSource, boolean aCopyChangeLists, 
             ClipboardPageBase aParentPage, ClipboardPageBase aTopLevelPage,
             boolean aMimicName, boolean aAvoidChangeTracking)
  {
    // Writes go through getThis, so mimicking into a linked reference property changes its source.
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();

    if (!(aSource instanceof ClipboardPropertyImpl))
    {
      ClipboardPropertyBase source = (ClipboardPropertyBase) aSource;
      lThis.clearValue();

      if (!source.isEmpty())
      {
        if (source.isList())
        {
          java.util.Iterator iter = source.iterator();
          while (iter.hasNext())
          {
            // Elements are added one by one through add, in the source's iteration order.
            add(iter.next());
          }
        }
        else
        {
          lThis.setValue(source.getValue(source.checkMode()));
        }

      }
      lThis.mAttrError = source.hasAttrError();
      lThis.mAttrIncompatible = source.hasAttrIncompatible();
      lThis.mAttrProtected = source.hasAttrProtected();
      lThis.mAttrUndefined = source.hasAttrUndefined();
      lThis.mIsDefinedAsLightweight = source.isLightweight();
      lThis.mMessages = source.getMessageList();

      mInfo = source.getPropertyInfo();
      if (aMimicName) lThis.mName = source.getName();
      if (aCopyChangeLists) ChangedPropertyLists.copyChangeList(source, lThis, aParentPage, aTopLevelPage);
      if (source.mRuntimeQualifierMap != null && source.mRuntimeQualifierMap.size() > 0) {
        lThis.mRuntimeQualifierMap = new HashStringMap(source.mRuntimeQualifierMap);
      }
      if (!aAvoidChangeTracking) {
        lThis.noteChangeToValue(true, null);
      }
      return;
    }

    ClipboardPropertyImpl source = (ClipboardPropertyImpl) aSource;
    
    // The state is copied here and again at the end, because setValueOverride and addToList during
    // the mode copy reset it to 'I'.
    lThis.mValueIs = source.mValueIs;
    lThis.mAttrError = source.mAttrError;
    lThis.mAttrIncompatible = source.mAttrIncompatible;
    lThis.mAttrProtected = source.mAttrProtected;
    lThis.mAttrUndefined = source.mAttrUndefined;
    lThis.mExternalMessages = source.mExternalMessages;
    lThis.mIsDefinedAsLightweight = source.mIsDefinedAsLightweight;
    lThis.mLightweightListClass = source.mLightweightListClass;
    // A new ReferenceInformation is built so the two properties do not share link fields; its
    // redirection count starts at zero.
    if (source.mReferenceInformation != null) {
      lThis.mReferenceInformation = new ReferenceInformation(source.mReferenceInformation);
      lThis.mIsDefinedAsReference = source.mIsDefinedAsReference;
    }
    lThis.mIsReference = source.mIsReference;
    if (source.mMessages == null)
    {
      lThis.mMessages = null;
    }
    else
    {
      // The message list is copied into a new LinkedList, while the String[] entries themselves
      // are shared.
      lThis.mMessages = new LinkedList(source.mMessages);
    }
    lThis.mInfo = source.mInfo;
    if (aMimicName) lThis.mName = source.mName;
    if (aCopyChangeLists) ChangedPropertyLists.copyChangeList(source, lThis, aParentPage, aTopLevelPage);
    if (source.mRuntimeQualifierMap != null && source.mRuntimeQualifierMap.size() > 0) {
      lThis.mRuntimeQualifierMap = new HashStringMap(source.mRuntimeQualifierMap);
    }

    // lThis now has the source's mInfo, so this switch runs on the source's mode.
    switch (lThis.checkMode())
    {
      case 'G':
      case 'O':
      case 'S':
      case 'U':
      case 'g':
      {
        if (source.mPageValue == null) {
          lThis.mPageValue = null;
          break;
        }
        // A new page is installed with read-only bypassed, then filled from the source page
        // through putAll; the source page's validity flag is carried over.
        ClipboardPageImpl copyPage = new ClipboardPageImpl(); 
        lThis.setValueOverride(copyPage, true, true, true, true);
        lThis.mPageValue.putAll(source.mPageValue, (byte) 1, aAvoidChangeTracking, aTopLevelPage, true);
        lThis.mPageValue.mPageValid = source.mPageValue.mPageValid;
        break;
      }
      case 'J':   
        // Both properties refer to the same Java object; it is not cloned.
        mObjectValue = source.mObjectValue;
        break;
      case 'L':
      case 'l':
      case 'o':
      case 'u':
      case 'y':
      {
        initContainer();
        if (isLightweight())
        {
          if (source.mLightweightListColumns != null) {
            mLightweightListColumns = (ArrayList) source.mLightweightListColumns.clone();
          }
          if (source.mLightweightListDefinitions != null) {
            mLightweightListDefinitions = (ArrayList) source.mLightweightListDefinitions.clone();
          }
          Iterator iterator = source.iterator();
          while (iterator.hasNext())
          {
            String[] row = (String[]) iterator.next();
            String[] rowCopy = new String[row.length];
            System.arraycopy(row, 0, rowCopy, 0, row.length);
            mListValues.add(row);
          }
        }
        else
        {
          Iterator iterator = source.iterator();
          while (iterator.hasNext()){
            // Each element is acquired, attached to this list with read-only bypassed, and only
            // then filled by mimic, so the copy already has its parent while its own content is
            // copied.
            ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
            addToList(false, 0, copyProp, true, true, false);
            copyProp.mimic((ClipboardPropertyImpl) iterator.next(), aCopyChangeLists, aParentPage, aTopLevelPage, true, aAvoidChangeTracking);
          }
        }
        break;
      }
      case 's':
        // Read without auto-chaining, so copying a string never runs rules.
        mStringValue = (String) source.getValue('s', true);
        break;
      default:
        break;
    }
    lThis.mValueIs = source.mValueIs;
    if (source.mPropertyStream == null) {
      lThis.mPropertyStream = null;
    }
    else {
      // An unexpanded stream is copied as well, so content not yet expanded survives in the copy.
      lThis.mPropertyStream = source.mPropertyStream.copy();
    }
    if (!aAvoidChangeTracking) {
      lThis.noteChangeToValue(true, null);
    }
  }

  /**
   * Returns a new property filled by mimic(this), which copies name and value and records a change
   * on the copy.
   */
  public ClipboardProperty copy() 
  {
    ClipboardPropertyImpl prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
    prop.mimic(this);
    return prop;
  }

  public final void expandStream()
  {
    expandStream(false);
  }
  
  /**
   * Materializes lazily held content. Unknown modes are settled from the dictionary first. Java
   * property lists, and page lists with no stream and no elements whose class extends the embedded
   * Java class, are padded with elements up to the Java object's size. A held stream then becomes
   * a page or a list; an indistinct property takes whichever kind the stream holds.
   * aExpandAllLevels is passed to adoptList.
   */
  public final void expandStream(boolean aExpandAllLevels)
  {
    StorageStream pstream = mPropertyStream;

    // Clear the stream first, in case expansion calls back into this property.
    mPropertyStream = null;
    
    // Unknown modes are resolved before deciding how to expand; e.g. an unknown list 'u' may
    // receive its concrete list mode here.
    if (isUnknown() || (mInfo.mMode == 'u'))
    {
      lookupDictionaryDefinition();
    }

    initContainer();
    if (mInfo.mMode == 'y') {
      // e.g. a Java size of 3 with 1 existing element appends 2 Java property elements; each reads
      // its value from the Java object, so no values are copied here.
      int objectListSize = getJavaPropertySize();
      while (mListValues.size() < objectListSize)
      {
        // Added with read-only bypassed, no change tracking and aExpandingStream true, so the
        // stream is not expanded again and no string is pushed back into the Java object.
        addToList(false, 0, ClipboardPropertyFactory.acquire(this, 'r'), true, false, true);
      }
    }
    else if (mInfo.mMode == 'L' && pstream == null && mListValues.size() == 0) {
      lookupDictionaryDefinition();
      String className = mInfo.getSpecificEmbeddedPageClass();
      Dictionary dictionary = getDictionary();
      if (ClipboardUtilities.extendsEmbedJava(dictionary, className)) { 
        int objectListSize = getJavaPropertySize();
        while (mListValues.size() < objectListSize)
        {
          // Page elements are added the same way, with read-only bypassed and no change tracking.
          addToList(false, 0, ClipboardPropertyFactory.acquire(this, 'S'), true, false, true);
        }
      }
    }
    if (pstream != null)
    {
      try {
        // isPage and isList are asked first; only an indistinct '?' property is decided by what
        // the stream holds.
        if (isPage() || (mInfo.mMode == '?' && pstream.isPage()))
        {
          mPageValue = (ClipboardPageImpl) pstream.toPage();
          // The expanded page takes this property's read-only state, which setIsReadOnly could not
          // pass on while the stream was still held.
          mPageValue.setIsReadOnly(isReadOnly());
          mValueIs = 'I';
          mPageValue.setParent(this);
        }
        else if (isList() || (mInfo.mMode == '?' && !pstream.isPage()))
        {
          pstream.adoptList(this, aExpandAllLevels);
          mValueIs = 'I';
        }
      }
      catch (InvalidStreamError e) {
        // Stream errors surface as PRRuntimeException naming the property; the stream has already
        // been cleared, so a later call does not retry the expansion.
        throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
      }
    }

  }

  /**
   * A null argument is ignored; otherwise the info counts as dictionary-resolved, so later lookups
   * do not replace it.
   */
  public void setPropertyInfo(PropertyInfoImpl aPropertyInfo)
  {
    if (aPropertyInfo != null)
    {
      mInfo = aPropertyInfo;
      mFromDictionary = true;
      initContainer();
    }
  }

  public PropertyInfoImpl getPropertyInfo()
  {
    return mInfo;
  }

  /**
   * <p>
   * Gets the Mode without lazy loading or defaulting.
   * </p>
   */
  public char checkMode()
  {
    return mInfo.mMode;
  }

  /**
   * <p>
   * Gets the Type without lazy loading or defaulting.
   * </p>
   */
  public char checkType()
  {
    return mInfo.mType;
  }
  
  /**
   * Unlike checkMode, may run the dictionary lookup first, which can change the mode and add a
   * WrongMode message.
   */
  public char getMode()
  {
    lookupDictionaryDefinition(); // To set the mode if necessary
    return mInfo.mMode;
  }

  /**
   * <p>
   * Gets Mode name of the Property. Loads dictionary definition if not set.
   * </p>
   */
  public String getModeName()
  {
    lookupDictionaryDefinition(); // To set the mode if necessary
    return mInfo.getModeName();
  }

  /**
   * <p>
   * Gets Type name of the Property. Loads dictionary definition if not set.
   * </p>
   */
  public String getTypeName()
  {
    lookupDictionaryDefinition(); // To set the type if necessary
    return mInfo.getTypeName();
  }

  /**
   * <p>
   * Gets fully resolved path of the Property.
   * </p>
   */
  public String getReference()
  {
    // Without a relative page the path runs from the top-level page down to this property.
    return getReferenceObject(null).toString();
  }

  /**
   * <p>
   * Gets reference to the property, relative to a clipboard page in the
   * current property path.
   * </p>
   */
  public final String getReference(ClipboardPage aRelativeTo)
  {
    return getReferenceObject(aRelativeTo).toString();
  }

  /**
   * <p>
   * Walk all properties from the property to the top level property in the top
   * level page and build the reference from them.
   * </p>
   */
  public final PropertyReference getReferenceObject(ClipboardPage aRelativeTo)
  {
    // Builds this property's path by walking parent properties upward. A list parent adds the list
    // name with this element's 1-based indexOf and is then stepped over; a group parent adds its
    // name with this property's name as subscript and is stepped over; otherwise this property's
    // own name is added. The walk ends at the top, adding the top page's name or a null head, or
    // at the property whose page is aRelativeTo, adding a null head. The pooled reference for the
    // resulting text is returned.
    PropertyReference ref = PropertyReferenceFactory.acquire();

    if(ref == null)
    {
      oLog.fatal("getReferenceObject(): Null reference object returned from PropertyReferenceFactory for: " + getName());
    }
    ClipboardPage topPage = null;
    ClipboardProperty thisProp = this;
    while (true)
    {
      ClipboardProperty parentProp = thisProp.getParentProperty();
      if (parentProp == null)
      {
        // An unnamed top property contributes no element to the path.
        if (thisProp.getName().length() > 0)
          ref.add(0, thisProp.getName(), null);
      }
      else if (parentProp.isList())
      {
        // Each property found under a list must carry mIsListElement; otherwise the list is
        // reported as corrupt.
        if (!thisProp.isListElement())
          throw new PRRuntimeException("corrupt list: property in list " + 
              parentProp.getReference() + " is not marked as list element");      
        ref.add(0, parentProp.getName(), Integer.toString(thisProp.indexOf()));
        parentProp = parentProp.getParentProperty();
      }
      else if (parentProp.isGroup())
      {
        ref.add(0, parentProp.getName(), thisProp.getName());
        parentProp = parentProp.getParentProperty();
      }
      else
      {
        ref.add(0, thisProp.getName(), null);
      }
      if (parentProp == null)
      {
        topPage = thisProp.getParentPage();
        // A chain with no page above it gets a null head element.
        if (topPage == null)
          ref.add(0, null, null);
        break;
      }

      thisProp = parentProp;
      // Reaching the page passed as aRelativeTo stops the walk, so the path starts below that
      // page.
      if (thisProp.getPageValue() == aRelativeTo) {
        topPage = aRelativeTo; 
        break;        
      }
    }
    if (topPage != null)
    {
      if (topPage != aRelativeTo)
      {
        ref.add(0, topPage.getName(), null);
      }
      else
      {
        ref.add(0, null, null);
      }
    }
    // If a cached reference already exists to this property, then use it.
    PropertyReference cachedRef = PropertyReferencePool.get(ref.toString());
    // The temporary reference goes back to the factory; the caller receives the pooled instance
    // for the same text.
    PropertyReferenceFactory.release(ref);
    return cachedRef;
  }

  /**
   * <p>
   * Returns true if the property is read only.
   * </p>
   * 
   * @return true if the property is read only
   */
  public boolean isReadOnly()
  {
    return mReadOnly;
  }

  /**
   * <p>
   * Set to <code>true</code> if this property should be read only.
   * </p>
   * 
   * @param aValue
   *          Updated read-only state for the property.
   */
  public void setIsReadOnly(boolean aValue)
  {
    // An unchanged flag returns early, which also keeps the recursion below from revisiting
    // elements.
    if (mReadOnly == aValue)
      return;
    mReadOnly = aValue;
    // While a stream is held only the flag is stored; expandStream applies it to the page it
    // creates.
    if (mPropertyStream != null)
      return;
    // Recurses into each element property of a non-lightweight list, or into the page of a page
    // property.
    if (isList() && !isLightweight())
    {
      java.util.Iterator iterator = mListValues.iterator();
      while (iterator.hasNext())
      {
        ((ClipboardPropertyImpl) iterator.next()).setIsReadOnly(aValue);
      }
    }
    else if (isPage())
    {
      mPageValue.setIsReadOnly(aValue);
    }
  }

  public char getType()
  {
    lookupDictionaryDefinition(); // To set the type if necessary
    return mInfo.mType;
  }

  /**
   * These flag setters act on getThis, so on a linked reference property they change the source.
   */
  public void setAsIncompatible()
  {
    ((ClipboardPropertyImpl)getThis()).mAttrIncompatible = true;
  }

  public void setAsCompatible()
  {
    ((ClipboardPropertyImpl)getThis()).mAttrIncompatible = false;
  }

  public void setAsInitialized()
  {
    ((ClipboardPropertyImpl)getThis()).mValueIs = 'I';
  }

  public void setAsInvalid()
  {
    ((ClipboardPropertyImpl)getThis()).mValueIs = 'X';
  }

  public void setAsValid()
  {
    ((ClipboardPropertyImpl)getThis()).mValueIs = 'V';
  }

  public boolean hasPropertyStream()
  {
    return (mPropertyStream != null);
  }

  public boolean hasAttrError()
  {
    return ((ClipboardPropertyImpl)getThis()).mAttrError;
  }

  public boolean hasAttrIncompatible()
  {
    return ((ClipboardPropertyImpl)getThis()).mAttrIncompatible;
  }

  public boolean hasAttrProtected()
  {
    return ((ClipboardPropertyImpl)getThis()).mAttrProtected;
  }

  public boolean hasAttrUndefined()
  {
    return ((ClipboardPropertyImpl)getThis()).mAttrUndefined;
  }

  public boolean hasInvalidValue()
  {
    // A value still in state 'I' is validated first, so the answer reflects validation rather than
    // the pending state.
    expandStream();
    if (mValueIs == 'I')
      validate();
    return (mValueIs == 'X');
  }

  public boolean hasValidValue()
  {
    expandStream();
    if (mValueIs == 'I')
      validate();
    return (mValueIs == 'V');
  }

  public boolean hasValue()
  {
    // After expansion, every state other than ' ' counts as a value, including the invalid state
    // 'X'.
    expandStream();
    return (mValueIs != ' ');
  }

  /**
   * <p>
   * Gets a property inside a page group.
   * </p>
   * 
   * @param aGroupSubscript
   *          Subscript of page property
   * @return ClipboardPage
   * @throws WrongModeException
   *           if property is not a page group
   */

  public ClipboardPage getPageValue(String aGroupSubscript)
  {   
    // An indistinct group is accepted only when writable, because it is converted to a page group;
    // otherwise the property must already be a page or page group.
    if ((isIndistinctGroup() && isReadOnly()) || (!isIndistinctGroup() && !isPage() && checkMode() != 'G')) {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "getPageValue(String)", "a Page or Group");  
    }
    if (isIndistinctGroup() && !isReadOnly()) setMode('G');
    expandStream();
    // Group members are the properties of the value page; when getProperty returns null for the
    // subscript, null is returned.
    if(isPage())
    {
      initContainer();
      ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
      if(prop == null) return null;
      return prop.getPageValue();
    }
    else 
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "getPageValue(String)", "a Page or Group");  
    }
  }

  /**
   * <p>
   * Gets a property inside a page group.
   * </p>
   * 
   * @param aGroupSubscript
   *          Subscript of page property
   * @return String
   * @throws WrongModeException
   *           if property is not a page
   */
  public String getStringValue(String aGroupSubscript)
  {
    // Expands and then converts an indistinct group to a string group; unlike the page variant, no
    // read-only check guards the conversion.
    expandStream();
    if (isIndistinctGroup()) setMode('g');
    if(isPage()) 
    {
      initContainer();
      ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
      if(prop == null) return null;
      return prop.getStringValue();
    }
    else 
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "getStringValue(String)", "a Page or Group");  
    }
  }
  
  /* package */ void initContainer()
  {
    // Creates list containers lazily and only for list modes; calling it again changes nothing, so
    // callers invoke it before touching mListValues.
    if(isList())
    {
      if (mListValues == null) mListValues = new ArrayList();
      if (isLightweight()) {
        if (mLightweightListColumns == null) mLightweightListColumns = new ArrayList();
        if (mLightweightListDefinitions == null) mLightweightListDefinitions = new ArrayList();
      }
    }
  }

  public boolean isEmpty()
  {
    return isEmpty(false);
  }

  /**
   * <p>
   * Return <code>true</code> if property is empty.
   * </p>
   * <ul>
   * <li>Page is empty if there is no page, or the page is empty.</li>
   * <li>List is empty if there are no elements.</li>
   * <li>String is empty if it has a zero-length value.</li>
   * <li>Java object is empty if it is null.</li>
   * </ul>
   * 
   * @param aAvoidAutoChain
   *          - <code>true</code> to avoid auto-chaining the value
   * @return <code>true</code> if property is empty.
   */
  public boolean isEmpty(boolean aAvoidAutoChain)
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();

    expandStream();

    if (isUnknown())
    {
      lookupDictionaryDefinition(); // Now know the type and class 
    }

    char mode = checkMode();

    // A state of ' ' means empty for every mode except Java property 'r', whose value lives in the
    // Java object and is read even without a state.
    if (lThis.mValueIs == ' ' && mode != 'r')
    {
      return true;
    }

    switch (mode)
    {
      case 'G':
      case 'O':
      case 'S':
      case 'U':
      case 'g':
        // Page and group modes are empty without a page or when the page is empty.
        return (lThis.mPageValue == null || ((ClipboardPage) lThis.mPageValue).isEmpty()); // Empty if page is empty

      case 'J': 
        return (mObjectValue == null);
        
      case 'L':
      case 'l':
      case 'o':
      case 'u':
      case 'y':
      {
        // List modes are empty when no element or row exists, judged after the stream was expanded
        // above.
        initContainer();
        return mListValues.isEmpty();
      }

      case 'r':
      case 's':
      {
        // Strings are read through getValue, which may auto-chain unless aAvoidAutoChain is true;
        // e.g. "" is empty while " " is not.
        String value = (String) getValue('s', aAvoidAutoChain);
        return (value.length() == 0);
      }

      default:
      {
        // We don't know anything about property, so return true
        return true;
      }
    }

  }

  /* package */ void setTopLevelPageCache(ClipboardPage aTopLevelPage)
  {
    // Stores the cache on this property and pushes it into the page of a page property, or into
    // each element page of a non-lightweight page list; lightweight rows have no pages.
    setCachedTopLevelPage(aTopLevelPage);

    // Propagate the setting to embedded pages as well.
    if(mInfo != null)
    {
      if(isPage())
      {
        if(mPageValue != null)
        {
          mPageValue.setTopLevelPageCache(aTopLevelPage);
        }
      }
      else if(checkMode() == 'L')
      {
        if(mListValues != null && !isLightweight())
        {
          java.util.Iterator oEnumeration = mListValues.iterator();
          while(oEnumeration.hasNext())
          {
            ClipboardPropertyImpl oProperty = (ClipboardPropertyImpl)oEnumeration.next();

            if(oProperty.mPageValue != null)
            {     
              oProperty.mPageValue.setTopLevelPageCache(aTopLevelPage);
            }
          }
        }

      }
    }
  }

  /**
   * <p>
   * True if the current property is special.
   * </p>
   * 
   * @return true if property is special.
   */
  public boolean isSpecial()
  {
    lookupDictionaryDefinition(); // Now know the type
    return mInfo.mSpecial;
  }

  /**
   * <p>
   * Adds an external message.
   * </p>
   * <p>
   * Sets attribute for error and records the message.
   * </p>
   * 
   * @param aMsg
   *          External message
   */
  public void addMessage(String aMsg)
  {
    // Each public addMessage variant sets the error flag first; addWarningMessage then marks the
    // parent page invalid.
    mAttrError = true;
    addWarningMessage(null, aMsg, null, false);
  }

  /**
   * <p>
   * Adds an external message on a given field of the page property. Sets
   * attribute for error and records the message.
   * </p>
   * 
   * @param aMsg
   *          Error message
   * @param aPropName
   *          Property name
   */
 public void addMessage(String aMsg, String aPropName)
 {
   mAttrError = true;
   addWarningMessage(null, aMsg, aPropName, false);
 }


  /**
   * <p>
   * Adds an constraint violation message on a given field of the page property. 
   * The name of the activity rule instance that caused the message is recorded
   * in order to eventually enable the suppression of the message.
   * </p>
   * 
   * @param aSourceName
   *          The name of the activity rule that caused the message
   * @param aMsg
   *          Error message
   * @param aPropName
   *          Property name
   */
  public void addMessage(String aSourceName, String aMsg, String aPropName)
  {
    mAttrError = true;
    addWarningMessage(aSourceName, aMsg, aPropName, false);
  }


  /**
   * <p>
   * Adds an external message.
   * This private method is used to bypass checks for adding a message when read-only.
   * </p>
   * 
   * @param aMsgDescr
   *          External message
   * @param aBypassReadOnly
   *          when true, do not perform check for read-only
   */
   private void addMessage(String aMsgDescr, boolean aBypassReadOnly)
   {
     mAttrError = true;
     addWarningMessage(null, aMsgDescr, null, aBypassReadOnly);
   }

  

  /**
   * <p>
   * Adds a warning message on a given field of the page property and marks the
   * parent page invalid when the property has an error.
   * </p>
   * 
   * @param aSourceName
   *          The name of the activity rule that caused the message
   * @param aMsg
   *          Warning message text
   * @param aPropName
   *          Name of page property for which message is to be added (null
   *          indicates message regards the current property)
   * @param aBypassReadOnly
   *          when true, do not perform check for read-only
   */
   private void addWarningMessage(String aSourceName, String aMsg, String aPropName, boolean aBypassReadOnly)
   {
     // Read-only (unless bypassed) and null text throw before any message is recorded.
     if (!aBypassReadOnly && isReadOnly()) {
       throw new ReadOnlyException(getReference(), getClass().getName(), "addWarningMessage(String)");
     }

     if (aMsg == null)
     {
       throw new InvalidParameterException("aMsgDescr", getClass().getName(), "addWarningMessage(String)", "cannot be null");
     }

     if (aPropName == null)
     {
       addToMessageList(aSourceName, aMsg);
     }
     else
     {
       // With a property name, the text is prefixed with a tab and the bracketed class and
       // property; e.g. class Order, property Qty and text "too high" give "\t[Order.Qty]too
       // high". Without a parent page, StringBuffer appends the text "null" for the class.
       String className = null;
       if(getParentPage() != null) {
         className = getParentPage().getClassName();
       }
       StringBuffer msg = StringBufferFactory.acquire();
       msg.append("\t[").append(className).append('.').append(aPropName).append(']').append(aMsg);  

       addToMessageList(aSourceName, StringBufferFactory.exchangeForString(msg));
     }  
     // Each caller in this class sets mAttrError before calling, so the parent page, when there is
     // one, is marked invalid whenever a message is added.
     if (mAttrError) {
       ClipboardPageImpl parent = (ClipboardPageImpl)getParentPage();    
       if (parent != null) {
         parent.setValid(false);
       }
     }      
   }

  /**
   * <p>
   * Method to add a warning message to the {@link ClipboardProperty}'s message list.
   * If the message is already part of the list then do not add it again.
   * </p>
   * 
   * @param aSourceName
   *          The name of the activity rule that caused the message
   * @param aMsgDescr
   *          Warning message description.
   */
  private void addToMessageList(String aSourceName, String aMsgDescr)
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();

    if (lThis.mMessages == null)
    {
      lThis.mMessages = new java.util.LinkedList();
    }
    else
    {
      // Do not add a message that is already in the list.
      int iSize = lThis.mMessages.size();

      // Duplicates are detected by text alone; e.g. the same text from a second rule is dropped,
      // and clearMessage for that second rule then finds nothing to remove.
      for (int iCtr = 0; iCtr < iSize; iCtr++)
      {
        String oCurrentDescr[] = (String[])lThis.mMessages.get(iCtr);
        if (oCurrentDescr[1].equals(aMsgDescr))
        {
          return;
        }
      }
    }

    String[] descr = new String[2];
    descr[0] = aSourceName;
    descr[1] = aMsgDescr;

    lThis.mMessages.add(descr);
  }

  /**
   * <p>
   * Clears the constraint violation message on a page property that was generated
   * from a particular activity rule instance.
   * </p>
   * 
   * @param aSourceName
   *          The name of the activity rule whose message is to be removed.
   */
  public boolean clearMessage(String aSourceName)
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    if(lThis.mMessages == null) return false;
    
    int iSize = lThis.mMessages.size();
    // Only the first entry whose source equals aSourceName is removed; entries without a source
    // never match, and the result tells whether one was removed.
    for (int iCtr = 0; iCtr < iSize; iCtr++)
    {
      String oCurrentDescr[] = (String[])lThis.mMessages.get(iCtr);

      if (oCurrentDescr[0] != null && oCurrentDescr[0].equals(aSourceName))
      {
        lThis.mMessages.remove(iCtr);

        // Clear out the entire message list if no more messages exist.
        if (lThis.mMessages.size() == 0)
        {
          lThis.mAttrError = false;
          lThis.mMessages = null;
        }

        return true;
      }
    }
    return false;
  }

  /**
   * @param aBypassReadOnly
   *          when true, do not perform check for read-only
   * @param aExternalMessages
   * @see ClipboardProperty#clearMessages()
   */
  void clearMessages(boolean aBypassReadOnly, boolean aExternalMessages)
  {
    // Clears constraint messages as well as the others.
    clearMessages(aBypassReadOnly, aExternalMessages, true);
  }

  /**
   * Clears messages on this property and, for pages and lists, below it. With aExternalMessages
   * false an invalid ('X') value keeps its messages. With aConstraintMessages false only entries
   * without a source rule are removed, and clearing stops while rule messages remain.
   */
  void clearMessages(boolean aBypassReadOnly, boolean aExternalMessages, boolean aConstraintMessages)
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    
    if (!aBypassReadOnly && isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "clearMessages()");
    } 
    if(!aExternalMessages && mValueIs == 'X')
    {
      return;
    }
    
    // e.g. entries {null, "a"} and {"RuleX", "b"}: "a" is removed, "b" remains, so the error flag
    // and list stay and nothing below is cleared.
    if (!aConstraintMessages && lThis.mMessages != null) 
    {      
      java.util.Iterator iter = lThis.mMessages.iterator();
      while (iter.hasNext()) {
        String[] entry = (String[])iter.next();
        if (entry[0] == null){
          iter.remove();
        }
      }
      
      if (!lThis.mMessages.isEmpty()){
        return;
      }
    }

    lThis.mAttrError = false;
    lThis.mMessages = null;
    // String properties have nothing below them; pages are cleared through the held stream when
    // unexpanded, so clearing never forces expansion.
    if (mInfo.mMode != 's')
    {
      if (isPage())
      {
        if (lThis.hasPropertyStream())
        {
          try
          {
            lThis.mPropertyStream.clearMessages(false);
          }
          catch (InvalidStreamError e)
          {
            throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
          }
        }
        else if(lThis.mPageValue != null)
        {
          lThis.mPageValue.clearMessages();
        }
      }
      else if (isList() && !isLightweight())
      {
        // Elements are cleared with read-only bypassed, whatever the caller asked for this
        // property.
        Iterator iter = iterator();
        ClipboardPropertyImpl prop = null;
        while (iter.hasNext())
        {
          prop = (ClipboardPropertyImpl)iter.next();
          prop.clearMessages(true, aExternalMessages);
        }
      }
    }
  }

  /**
   * <p>
   * Clears messages from the page value of this property, or from the pages
   * of a page list.
   * </p>
   */
  void clearPageMessages(boolean aClearEmbeddedPageMessages)
  {
    // Clears page messages on the value page, or on each element page of a non-lightweight page
    // list; a read-only property throws first.
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    
    if (isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "clearPageMessages(boolean)");
    }
    
    if(isPage())
    {
      if(lThis.mPageValue != null)
      {
        lThis.mPageValue.clearPageMessages(aClearEmbeddedPageMessages);
      }
    }
    else if(checkMode() == 'L')
    {      
      if (!isLightweight())
      {
        Iterator it = iterator();
        while (it.hasNext())
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl)it.next();
          prop.clearPageMessages(aClearEmbeddedPageMessages);
        }
      }
    }
  }

  public void clearAttrProtected()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    if (isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "clearAttrProtected()");
    }
    lThis.mAttrProtected = false;
  }


  /**
   * <p>
   * Set the parent object of the property. Clears the cached top level page
   * when the parent is removed.
   * </p>
   */
  public void setParent(ClipboardObject aParent) 
  {
    // Removing the parent also drops the cached top-level page here and in the pages below.
    super.setParent(aParent);
    if (aParent == null)
    {
      setTopLevelPageCache(null);
    }
  }

  /**
   * Does a dictionary lookup to set the property mode and type, adding a
   * message on mode mismatch.
   */
  void lookupDictionaryDefinition()
  {
    lookupDictionaryDefinition(true);
  }

  ClipboardPage getPageValueIfPresent()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    return lThis.mPageValue;
  }

  void clearInternalValue()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    char mode = checkMode();
    switch(mode)
    {
      case 'G':
      case 'O':
      case 'S':
      case 'U':
      case 'g':
        lThis.mPageValue = null;
        break;
        
      case 'J':
        mObjectValue = null;
        break;
        
      case 'L':
      case 'l':
      case 'o':
      case 'u':
      case 'y':
      	mLightweightListColumns = null;
      	mLightweightListDefinitions = null;
      	break;

      case 's':
        mStringValue = null;
        break;

      default:
        break;
    }

    lThis.mValueIs = ' ';
    lThis.mPropertyStream = null;   
  }

  /**
   * <p>
   * Sets values from dictionary if necessary.
   * </p>
   * 
   * @param aPropInfo
   *          dictionary definition of that property
   * @param aIsElement
   *          if true, set values based on dictionary definition of element within
   *          a list or group.
   * @param aMessageUponMismatch
   *          - <code>true</code> to add message upon mode mismatch
   */
  private void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch)
  {
    // Installs a dictionary definition. For an element, the container's leading mode letter maps
    // to the element's: page list or group to 'S', Java object list or group to 'J', string list
    // or group to 's', Java property list to 'r'; other letters stay. A mode change adds a
    // WrongMode message unless it goes string to Java property, string list to Java property list,
    // involves an unknown mode, or goes from a page mode to a group mode.
    if(aPropInfo == null) return;
    
    // The old mode is kept only to detect a mismatch after mInfo is replaced.
    char oldMode = mInfo.mMode;
    mFromDictionary = true;
    if(aIsElement)
    {     
      // Derive the element mode from the list or group mode of the definition.
      char elementMode = aPropInfo.getEntryCode().charAt(0);
      switch (elementMode)
      {
        case 'G' :
        case 'L' :
          elementMode = 'S' ;
          break ;
        case 'O' :
        case 'o' :
          elementMode = 'J' ;
          break ;
        case 'g' :
        case 'l' :
          elementMode = 's' ;
          break ;
        case 'y' :
          elementMode = 'r' ;
          break ;
        default :
          break ;
      }

      StringBuffer sb = StringBufferFactory.acquire(512);
      sb.append(elementMode);
      sb.append(StringPool.add(aPropInfo.getEntryCode(), 1));
      String newEntryCode = StringPool.add(sb);
      // e.g. a definition whose code starts with 'L' yields an element code starting with 'S'
      // followed by StringPool.add(entryCode, 1), fetched through DictionaryCache.
      mInfo = DictionaryCache.getPropertyInfo(newEntryCode);
      StringBufferFactory.release(sb);
    }
    else
    {
      mInfo = (PropertyInfoImpl)aPropInfo;
    }
    
    if (aMessageUponMismatch) {
      if (oldMode != mInfo.mMode) {
        if (!(oldMode == 's' && mInfo.isModeJavaProperty()) &&
            !(oldMode == 'l' && mInfo.isModeJavaPropertyList()) &&
            !PropertyInfoImpl.isModeUnknown(oldMode) && 
            !PropertyInfoImpl.isModeUnknown(mInfo.mMode) && 
            (!PropertyInfoImpl.isModePage(oldMode) || !PropertyInfoImpl.isModeGroup(mInfo.mMode))) {
          // The message has tab-separated fields and goes through addMessage, which also sets the
          // error flag and invalidates the parent page.
          addMessage("WrongMode\t" + getReference() + "\t" + 
                     PropertyInfoImpl.getModeName(oldMode) + "\t" +
                     "adoptDictionaryDefinition(ImmutablePropertyInfo, boolean, boolean)" + "\t" +
                     getModeName() + "\t" + 
                     "the mode has been reset to match the property's definition.");
        }
      }
    }
  }

  /**
   * Resolves this property's definition from the dictionary once, through the parent page's class.
   * Elements of a list or group derive theirs from the container's definition and may fix an
   * unknown container's mode; other properties use their own definition and read lightweight and
   * reference flags from the dictionary. Nothing happens without a parent page, when the page
   * disables dictionary lookup, or after a definition was adopted.
   */
  void lookupDictionaryDefinition(boolean aMessageUponMismatch)
  {
    if(mFromDictionary) return;

    ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();

    // Without a parent page there is no class to look the property up in.
    if(parentPage == null) return;

    if(!parentPage.useDictionaryLookup())
    {
      return;
    }
    String parentClass = parentPage.getClassName();

    // Check to see if it is an element of a list.
    ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl)getParentProperty();

    if ((parentProp != null) && parentProp.isList())
    {
      // The list's own definition is turned into the element's by adoptDictionaryDefinition with
      // aIsElement true.
      ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();

      adoptDictionaryDefinition(propInfo, true, aMessageUponMismatch);
      // A list of unknown mode takes the list mode matching its element.
      if (parentProp.mInfo.getMode() == 'u' && mFromDictionary && !isIndistinctList()) {
        // The parent list gets 'l' for string elements, 'L' for pages, 'y' for Java properties,
        // 'o' otherwise, followed by StringPool.add(element entry code, 1); its mFromDictionary is
        // reset so it can look itself up later.
        parentProp.mFromDictionary = false;
        String sinfo = StringPool.add(mInfo.getEntryCode(), 1);
        StringBuffer sb = StringBufferFactory.acquire(512);
        if (isString()) sb.append('l');
        else if (isPage()) sb.append('L');
        else if (checkMode() == 'r') sb.append('y');
        else sb.append('o');
        sb.append(sinfo);
        parentProp.mInfo = DictionaryCache.getPropertyInfo(StringBufferFactory.exchangeForString(sb));
      }
      // Elements of a page list inherit the list's reference flag.
      if (parentProp.mInfo.mMode == 'L')
      {
        mIsDefinedAsReference = parentProp.isDefinedAsReference();
      }
    }
    else if ((parentProp != null) && parentProp.isGroup())
    {
      ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();

      adoptDictionaryDefinition(propInfo, true, aMessageUponMismatch);
      // A group of unknown mode takes the group mode matching its element.
      if (parentProp.mInfo.getMode() == 'U' && mFromDictionary && !isIndistinctGroup()) {
        parentProp.mFromDictionary = false;
        String sinfo = StringPool.add(mInfo.getEntryCode(), 1);
        StringBuffer sb = StringBufferFactory.acquire(512);
        if (isString()) sb.append('g');
        else if (isPage()) sb.append('G');
        else sb.append('O');
        sb.append(sinfo);
        parentProp.mInfo = DictionaryCache.getPropertyInfo(StringBufferFactory.exchangeForString(sb));
      }
      // Members of a page group inherit the group's reference flag.
      if (parentProp.mInfo.mMode == 'G')
      {
        mIsDefinedAsReference = parentProp.isDefinedAsReference();
      }
    }
    else
    {
      ImmutablePropertyInfo propInfo = getPropertyInfoFromDictionary();

      adoptDictionaryDefinition(propInfo, false, aMessageUponMismatch);
      // Only list properties can be lightweight, and only page, page group and page list modes
      // read the reference flag.
      if (isList())
        mIsDefinedAsLightweight = ((DictionaryImpl)getDictionary()).isLightweight(parentClass, mName);
      else 
        mIsDefinedAsLightweight = false;
      if (mInfo.mMode == 'S' ||
          mInfo.mMode == 'G' ||
          mInfo.mMode == 'L')
      {
        mIsDefinedAsReference = ((DictionaryImpl)getDictionary()).isReference(parentClass, mName);
      }
    }
  }

  /**
   * A non-empty list decides by its first element: a String[] row means lightweight, a property
   * means not; an empty list falls back to the dictionary flag.
   */
  public boolean isLightweight()
  {
    lookupDictionaryDefinition();
    if (mListValues != null && mListValues.size() > 0)
    {
      return !(mListValues.get(0) instanceof ClipboardPropertyImpl);
    }
    else
    {
      return mIsDefinedAsLightweight;
    }
  }
  
  public boolean isDefinedAsReference()
  {
    lookupDictionaryDefinition();
    return mIsDefinedAsReference;
  }

  public ClipboardPage getPageValue()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    // '?' is accepted only when writable; any other mode must be a page mode.
    if ((checkMode() == '?' && isReadOnly()) || (checkMode() != '?' && !isPage()))
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "getPageValue()", "Page");
    }
    
    // A writable '?' becomes 'S', turning an indistinct parent list into 'L' or an indistinct
    // parent group into 'G'.
    if (!isReadOnly() && isUnknown() && getMode() == '?') {
      setMode('S');

      ClipboardObject parent = getParent();
      if (parent instanceof ClipboardProperty) {
        if (((ClipboardPropertyImpl)parent).isIndistinctList()) ((ClipboardPropertyImpl)parent).setMode('L');
        else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) ((ClipboardPropertyImpl)parent).setMode('G');
      }
    }
    expandStream();
    // A page property without a page gets a new one, created as the synchronized or plain page
    // type.
    if (isPage() && lThis.mPageValue == null)
    {
      lThis.setValue(lThis.newPage(), false, true, false);
    }

    return (ClipboardPage) getValue('S');
  }

  /**
   * A synchronized property gets the synchronized page type.
   */
  private ClipboardPage newPage()
  {
    ClipboardPage newPage = null;
    if (isSynchronized())
    {
      newPage = new SynchClipboardPageImpl();
    }
    else
    {
      newPage = new ClipboardPageImpl();
    }
    return newPage;
  }

  public String getStringValue()
  {
    char theMode = mInfo.mMode;
    boolean isReadOnly = isReadOnly();
    // A read-only '?' and every mode other than 's' or 'r' throw.
    if ((theMode == '?' && isReadOnly) || 
        (theMode != '?' && theMode != 's' && theMode != 'r'))
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
          "getStringValue()", "String");  
    }
    // A writable '?' becomes 's', or 'r' when the parent page reports a Java property of this
    // name; an indistinct parent list or group becomes 'l' or 'g'.
    if (theMode == '?' && !isReadOnly()) {
      theMode = 's';
      ClipboardObject parent = getParent();
      if (parent instanceof ClipboardPageImpl) {
        if (((ClipboardPageImpl) parent).isJavaProperty(getName())) theMode = 'r'; 
      }
      setMode(theMode);
      if (parent instanceof ClipboardProperty) {
        if (((ClipboardPropertyImpl)parent).isIndistinctList()) ((ClipboardPropertyImpl)parent).setMode('l');
        else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) ((ClipboardPropertyImpl)parent).setMode('g');
      }
    }
    expandStream();

    // May auto-chain before returning the value.
    return (String) getValue('s');
  }

  /**
   * aIndex is 1-based into a page list; for lightweight lists a missing column or a short row
   * yields "", e.g. columns A, B, C with a 2-entry row give "" for C.
   */
  public String getStringValue(int aIndex, String aPropertyName)
  {
    if (checkMode() != 'L')
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(),
        "getStringValue(int, String)", "Page List");
    }
    expandStream();
    initContainer();
    if (isLightweight())
    {
      int columnIndex = findColumnInList(aPropertyName);
      if (columnIndex < 0) return "";
      String[] theRow = (String[]) mListValues.get(aIndex - 1);
      if (columnIndex >= theRow.length) return "";
      return theRow[columnIndex];
    }
    else
    {
      return getPageValue(aIndex).getString(aPropertyName);
    }
  }

  /**
   * <p>
   * Get error messages with directives.
   * </p>
   * 
   * @return error messages with directives.
   */
  public String getMessages()
  {
    return ClipboardUtilities.messageListToString(getMessageList(), true);
  }

  /**
   * <p>
   * Returns the number of message strings for the property.
   * </p>
   */
  public int getMessageCount()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    
    if(lThis.mMessages == null) return 0;
    return lThis.mMessages.size();
  }

  /**
   * <p>
   * Returns true iff the property has messages.
   * </p>
   */
  public boolean hasMessages()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    return(lThis.mMessages != null && !lThis.mMessages.isEmpty());
  }

  /**
   * <p>
   * Gets list of error messages without directives.
   * </p>
   * 
   * @return list of error messages without directives, null if there are no messages.
   */
  public java.util.List getMessageList()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    
    if(lThis.mMessages == null) return null;
    java.util.List newList = new LinkedList();
    
    int size = lThis.mMessages.size();
    for (int idx = 0; idx < size; idx++)
    {
      // The new list holds texts only, dropping source rule names, so changing it does not affect
      // the property.
      newList.add(((String[]) lThis.mMessages.get(idx))[1]);
    }

    return newList;
  }

  /**
   * <p>
   * Gets error messages without directives.
   * </p>
   * 
   * @return error messages without directives
   */
  public String getRawMessages()
  {
    return ClipboardUtilities.messageListToString(getMessageList(), false);
  }

  public void setAttrUndefined()
  {
    if (isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrUndefined()");
    }
    ((ClipboardPropertyImpl)getThis()).mAttrUndefined = true;
  }

  public void setAttrProtected()
  {
    if (isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrProtected()");
    }
    ((ClipboardPropertyImpl)getThis()).mAttrProtected = true;
  }

  /**
   * <p>
   * Sets the maximum length for the property.
   * </p>
   * 
   * @param aNewMaxLength
   *          Maximum length of the value.
   */
  public void setMaxLength(int aNewMaxLength)
  {
    mInfo = mInfo.changeMaxLength(aNewMaxLength);
  }

  /**
   * <p>
   * Sets the type of the property.
   * </p>
   * 
   * @param aType
   *          New type for the property
   */
  public void setType(char aType)
  {
    mInfo = mInfo.changeType(aType);
  }

  /**
   * <p>
   * Change the mode of an indistinct or unknown property.
   * </p>
   * 
   * @param aMode
   *          New mode to use.
   * @exception WrongModeException
   *              is thrown if the property already has a concrete mode
   */
  public void setMode(char aMode)
  {
    // Equal modes return at once. A change is allowed only from unknown list 'u', unknown group
    // 'U', indistinct '?', or from page 'S' to a group mode; anything else throws
    // WrongModeException.
    char curMode = mInfo.mMode;
    if (curMode == aMode) return;
    if ((curMode != 'u') && (curMode != 'U') &&
        (curMode != '?') && 
        !((curMode == 'S') && PropertyInfoBase.isModeGroup(aMode)))
    {
      throw new WrongModeException("Property " + getReference() + 
          " already had mode " + getModeName() + " when method " + 
          getClass().getName() + ".setMode(char) tried to set mode to " +
          PropertyInfoImpl.getModeName(aMode));  
    }

    if (checkMode() == 'u')
    {
      // An unknown list can only become a concrete list, and its existing elements switch to the
      // matching element mode: 'l' to 's', 'L' to 'S', 'y' to 'r', 'o' to 'J'.
      if (aMode != 'l' && aMode != 'L' && 
          aMode != 'y' && aMode != 'o')
      {
        throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "list of unknown mode can only be set to a concrete list mode");
      }
      char listElementMode;
      if (aMode == 'l')
      {
        listElementMode = 's';
      }
      else if (aMode == 'L')
      {
        listElementMode = 'S';
      }
      else if (aMode == 'y') {
        listElementMode = 'r';
      }
      else
      {
        listElementMode = 'J';
      }
      initContainer();
      Iterator iterator = mListValues.iterator();
      while (iterator.hasNext())
      {
        ClipboardPropertyAPI prop = (ClipboardPropertyAPI) iterator.next();
        prop.setMode(listElementMode);
      }
    }
    else if (checkMode() == 'U') {
      // An unknown group likewise becomes 'g', 'G' or 'O' with members 's', 'S' or 'J'; members of
      // a page group get their name as pxSubscript.
      if (aMode != 'g' && aMode != 'G' && 
          aMode != 'O')
      {
        throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "group of unknown mode can only be set to a concrete group mode");
      }
      char groupElementMode;
      if (aMode == 'g')
      {
        groupElementMode = 's';
      }
      else if (aMode == 'G')
      {
        groupElementMode = 'S';
      }
      else
      {
        groupElementMode = 'J';
      }
      initContainer();
      if (mPageValue != null) {
        Iterator iterator = mPageValue.values().iterator();
        while (iterator.hasNext())
        {
          ClipboardPropertyAPI prop = (ClipboardPropertyAPI) iterator.next();
          prop.setMode(groupElementMode);
          if (aMode == 'G') prop.getPageValue().putString("pxSubscript", prop.getName());
        }
      }
    }
    // Only the listed letters are accepted; any other letter throws InvalidParameterException.
    switch (aMode)
    {
      case '?':
      case 'G':
      case 'J':
      case 'L':
      case 'O':
      case 'S':
      case 'U':
      case 'g':
      case 'l':
      case 'o':
      case 'r':
      case 's':
      case 'u':
      case 'y':
        mInfo = mInfo.changeMode(aMode);
        break;
      default:
        throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "value must be a PropertyInfo.MODE_* constant");
    }
    
    // A parent list or group of unknown mode takes the mode matching this element.
    ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
    // An unknown parent list or group takes the container mode matching this element's new mode,
    // which can continue further up through the parent's own setMode; a Java property ('r')
    // converts only a parent list.
    if (parentProp != null) {
      boolean isUnknownList = false;
      boolean isUnknownGroup = false;
      if (parentProp.checkMode() == 'u') {
        isUnknownList = true;
      } else if (parentProp.checkMode() == 'U') {
        isUnknownGroup = true;
      }
      if (isUnknownList || isUnknownGroup) {
        switch (aMode) {
          case 's' : {
            if (isUnknownList) {
              parentProp.setMode('l');
            } else {
              parentProp.setMode('g');
            }
            break;
          }
          case 'S' : {
            if (isUnknownList) {
              parentProp.setMode('L');
            } else {
              parentProp.setMode('G');
            }            
            break;            
          }
          case 'J' : {
            if (isUnknownList) {
              parentProp.setMode('o');
            } else {
              parentProp.setMode('O');
            }             
            break;                     
          }
          case 'r' : {
            if (isUnknownList) {
              parentProp.setMode('y');
            } 
            break;                        
          }
          default :
            break;
        }
      }
    }
    // Creates the list container when the new mode is a list mode.
    initContainer();
  }

  /**
   * <p>
   * Sets the value of the property.
   * </p>
   * 
   * @param aValue
   *          The property's new value: String, Java Object, or Page.
   * @param aBypassReadOnly
   *          when true, do not perform check for read-only
   * @param aClearMessages
   *          passed on when clearing old messages
   * @return always true
   * @exception InvalidParameterException
   *              is thrown if the passed value is invalid.
   * @exception WrongModeException
   *              is thrown if the property's mode does not match that of
   *              aValue.
   */
  public boolean setValueOverride(Object aValue, boolean aBypassReadOnly,
      boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper)
  {
    return setValueOverride(aValue, aBypassReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper, false);
  }

  /**
   * Sets a string, page or Java object value, choosing the path by mode and value type. Unknown
   * modes are resolved from the dictionary first; indistinct '?' becomes 'J' for values that are
   * neither strings nor pages, 's' for non-blank strings, 'S' for pages. For page modes a
   * non-empty string names the class of a new page. aRequireReference makes an unlinked reference
   * page property throw. The old string goes to noteChangeToValue for tracking.
   */
  public boolean setValueOverride(Object aValue, boolean aBypassReadOnly,
      boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper, boolean aRequireReference)
  {        
    // A null value clears the property.
    if (aValue == null)
    {
      // null clears through clearValue, which runs its own reserved, protected and read-only
      // checks.
      getThis().clearValue();
      return true;
    }
    
    if (!aBypassReadOnly && isReadOnly())
    {
      throw new ReadOnlyException(getReference(), getClass().getName(), "setValueOverride(Object)");
    }

    // Remember the old string value for change tracking.
    String oldValue = null;
    // The old string is read without auto-chaining, so tracking sees the stored value.
    if (isString())
    {
      oldValue = (String)getValue('s', true);
    }
    
    char theMode = mInfo.mMode;
    if (PropertyInfoImpl.isModeUnknown(theMode))
    {
      lookupDictionaryDefinition();
      theMode = checkMode();
    }
    
    if ((theMode == '?') && !((aValue instanceof String) || (aValue instanceof ClipboardPage))) {
      theMode = 'J';
      setMode(theMode); 
    }  
    if (theMode == 'J') {
      // Java objects clear messages and are stored as given.
      clearMessages(aClearMessages, true);
      mValueIs = 'I';
      mObjectValue = aValue;
    }    
    else if (aValue instanceof String)
    {
      if (theMode == '?') {
        // A blank string leaves '?' as it is: e.g. "  " is stored as text while the mode stays
        // indistinct.
        String noWhitespace = ((String) aValue).trim(); 
        if (noWhitespace.length() > 0)
        {
          theMode = 's'; 
          setMode(theMode);
        }
      }
      if (theMode == 's' || theMode == 'r' || theMode == '?') {
        // Rule messages are cleared only when the text changes; setting the same "abc" again keeps
        // them.
        boolean clearConstraintMessages = !aValue.equals(oldValue);
        clearMessages(aClearMessages, true, clearConstraintMessages);
        mValueIs = 'I';
        if (theMode == 'r') {
          // Java property values go straight into the parent Java object and are not kept in
          // mStringValue.
          setJavaPropertyValue((String) aValue);
        }
        else {
          mStringValue = (String) aValue;
          if (mStringValue.length() == 0) mStringValue = "";
          // Setting pxObjClass also sets the class name of the parent page.
          ClipboardObject parent = getParent();
          // Text stored in pxObjClass also becomes the class name of the page holding it.
          if (parent instanceof ClipboardPage && "pxObjClass".equals(mName)) {
            ((ClipboardPageImpl) parent).setClassName((String) aValue);
          }
        }
      }
      else {

        // Any other mode rejects a string unless it is a page mode.
        if (!isPage())
        {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
              "setValueOverride(Object)", "a String or Page");  
        }

        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis(false);

        // A string value on a page property names the class of a new page.
        if(((String) aValue).length() > 0)
        {
          // An existing page is cleared of messages, its expanded page removed and its top-level
          // cache dropped before a new page of the named class replaces it; an empty string leaves
          // the page alone.
          if(lThis.mPageValue != null)
          {
            lThis.clearMessages(aClearMessages, true);
            lThis.mPageValue.removeExpandedPage();
            lThis.mPageValue.setTopLevelPageCache(null);
          }
          lThis.mPageValue = (ClipboardPageImpl) newPage();
          lThis.mPageValue.setParent(lThis);
          lThis.mPageValue.putString("pxObjClass", (String)aValue);
          lThis.mValueIs = 'I';
          // Java pages get their Java object created at once.
          if(lThis.mPageValue.isJavaPage()) {  
            lThis.mPageValue.createJavaPageObject(getThread());
          }
        }

        // If this property is a group property then set the subscript on the page.
        ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
        // Members of a page group carry their name in pxSubscript.
        if (parentProp != null && parentProp.checkMode() == 'G') {
          lThis.mPageValue.putString("pxSubscript", lThis.getName()); 
        }
      }
    }
    else if (aValue instanceof ClipboardPage)
    {
      if (theMode == '?') {
        theMode = 'S';
        setMode(theMode);
      }
      // With aRequireReference, an unlinked reference page property throws here.
      ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis(aRequireReference);      

      if (!isPage()) {
        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
            "setValueOverride(Object)", "Page");  
      }
      
      // Detach the old page value
      if(lThis.mPageValue != null)
      {
        // The old page is detached from this property and from the top-level cache.
        lThis.clearMessages(aClearMessages, true);
        lThis.mPageValue.setParent(null);
        lThis.mPageValue.setTopLevelPageCache(null);
      }
      

      ClipboardPageBase inputPage = ((ClipboardPageBase)aValue);
      PRObjectWrapper wrapper = null;
      if (inputPage.isJavaPage()) {
        wrapper = inputPage.getAttachedJavaObject(false);
      }
      
      // Pages of another implementation are copied into a factory page through replace; a page
      // owned elsewhere is copied; so is this property's own top-level page, which cannot hold
      // itself; otherwise the page itself is adopted.
      if (!(inputPage instanceof ClipboardPageImpl)) { 
        ClipboardPage page = ClipboardPageFactory.acquire(lThis);
        ((ClipboardPageBase) page).replace(inputPage, true);
        lThis.mPageValue = (ClipboardPageImpl) page;
      }
      else if(inputPage.getParent() != null)
      {
        // The page already belongs elsewhere, so copy it.
        lThis.mPageValue = (ClipboardPageImpl) inputPage.copy(isReadOnly());
      }
      else {
        // Find the top level page of this property.
        ClipboardPage propParent;
        // Walks up parent pages to find this property's top-level page.
        for(propParent = getParentPage(); propParent != null && propParent.getParentPage() != null;)
        {
          propParent = propParent.getParentPage();
        }
        if(propParent != null && propParent == inputPage)
        {
          // Copy the page if the input page is our own top level page
          lThis.mPageValue = (ClipboardPageImpl) inputPage.copy(isReadOnly());
        }
        else
        {
          // Simply use the input page.
          lThis.mPageValue = (ClipboardPageImpl) inputPage;
        }
      }
      lThis.mPageValue.setParent(lThis);

      lThis.mValueIs = 'I';
      // An empty page assigned to 'S' gets pxObjClass from the definition's embedded class when
      // one is given.
      if (lThis.mPageValue.isEmpty() && checkMode() == 'S') {
        // Set pxObjClass on an empty page from the property definition.
        lookupDictionaryDefinition();
        String pageClass = getPropertyInfo().getSpecificEmbeddedPageClass();
        if (pageClass.length() > 0) {
          lThis.mPageValue.putString("pxObjClass", pageClass);
        }
      }
      // If this property is a group property then set the subscript on the page.
      ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)lThis.getParentProperty();
      if (parentProp != null && parentProp.checkMode() == 'G') {
        lThis.mPageValue.putString("pxSubscript", lThis.getName());        
      }
      
      ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();      
      // The cache is set from the parent page's top-level page, looked up with "Code-".
      lThis.mPageValue.setTopLevelPageCache(parentPage == null ? null : parentPage.getTopLevelPage("Code-"));

      // Only with aSetJavaWrapper and a Java page: the Java object goes into the parent Java
      // object by list name and 0-based index for list elements (element 3 gives 2), otherwise by
      // this property's name.
      if (aSetJavaWrapper && wrapper != null) {
        PRObjectWrapper parentWrapper = getParentJavaObject();
        if (parentWrapper != null) {
          if (oLog.isDebugEnabled()) oLog.debug("setting Java object value for " + getReference());
          PRThread thread = getThread();
          PublicAPI tools = null;
          if (thread != null) tools = thread.getPublicAPI();
          try {
            if (isListElement()) {
              parentWrapper.prSet(tools, this, getParentProperty().getName(), indexOf() - 1, wrapper);
            }
            else {
              parentWrapper.prSet(tools, this, getName(), wrapper);
            }
          } catch (PRRuntimeException ex) {
            throw ex;
          } catch (Exception ex) {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + 
              getReference() + ".  Message: " + ex.getMessage(), ex);
          }
        }
      }
    }
    else
    {
      throw new InvalidParameterException("aValue", getClass().getName(), 
        "setValueOverride(Object)",
        "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"" );  
    }

    // The change is recorded on getThis with the old string.
    getThis().noteChangeToValue(aTrackChange, oldValue);
    return true;
  }

  /**
   * Empties the value. Reserved non-empty, protected and read-only properties throw. Groups remove
   * each member, lists remove from the end, page properties drop the expanded page, Java
   * properties write "" to the Java object; then the internal fields reset and the change is
   * noted. Java-backed lists are cleared in the Java object even when already empty.
   */
  public void clearValue()
  {
    if (hasAccessReserved() && !isEmpty())
    {
      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is reserved"); 
    }
    
    if (hasAttrProtected()) 
    {
      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is protected"); 
    }
    
    if (isReadOnly())
    {
      throw new ReadOnlyException(getReference(), getClass().getName(), "clearValue()");
    }
      
    // The mode must be known before the value can be cleared.
    lookupDictionaryDefinition();             

    // Messages are cleared with read-only bypassed and external messages included, even when the
    // value is already empty.
    clearMessages(true, true);
    
    char mode = checkMode();

    if (!isEmpty()) // Only have to do anything if there is something to clear
    {
      String oldValue = null;
      switch (mode)
      {
        case 'G':
        case 'O':
        case 'U':
        case 'g':
        {
          // Remove the group elements without loading the page.
          ClipboardPage groupValue = getPageValueIfPresent();
          // Members are removed through the page present now, without creating one.
          if(groupValue != null)
          {
            Set oNamesSet = groupValue.keySet();
            Iterator oIterator = oNamesSet.iterator();
            while(oIterator.hasNext())
            {
              String oPropName = (String)oIterator.next();
              remove(oPropName);
            }            
          }
          break;
        }

        case 'L':
        case 'l':
        case 'o':
        case 'u':
        case 'y':
        {
          // Removing from the end keeps indices valid: size 3 removes 3, then 2, then 1.
          int size = size();
          for(int i = size; i > 0; i--)
          {
            remove(i);
          }            

          break;
        }

        case 'S':
        {
          ClipboardPageBase pageValue = (ClipboardPageBase)getPageValueIfPresent();
          if(pageValue != null)
          {
            // remove pxSubscript 
            ClipboardProperty prop = getParentProperty();
            // pxSubscript is removed only on the page of a group member.
            if (prop != null && prop.isGroup()) {
              pageValue.remove("pxSubscript");
            }
            pageValue.removeExpandedPage();
          }
          break;
        }

        case 'r':  
        {
          // A Java property's Java value is set to "" and the previous value kept for tracking.
          oldValue = (String)getValue('s', true);
          setJavaPropertyValue("");
          break;
        }

        case 's':
          oldValue = (String)getValue('s', true);
          break;

        default:
        {
          break;          
        }        
      }
      // clearInternalValue resets the state to ' ' and drops any held stream.
      clearInternalValue();
      noteChangeToValue(true, oldValue);
    }
    // Java list clearing runs whether or not there was a value: always for 'y', and for 'L' only
    // when the embedded class extends the embedded Java class.
    if (mode == 'y' || mode == 'L') {
      boolean removeFromObject = true;
      PRThread thread = getThread();
      if (mode == 'L') {
        String className = getPropertyInfo().getSpecificEmbeddedPageClass();
        Dictionary dictionary = getDictionary();
        if (!ClipboardUtilities.extendsEmbedJava(dictionary, className)) { 
          removeFromObject = false;
        }
      }
      if (removeFromObject) {
        PRObjectWrapper wrapper = getParentJavaObject();
        if (wrapper != null) {
          try {
            PublicAPI tools = null;
            if (thread != null) tools = thread.getPublicAPI();
            if (oLog.isDebugEnabled()) oLog.debug("clearing Java Property/Page List " + getReference());
            wrapper.prClear(tools, this, getName());
          } catch (PRRuntimeException ex) {
            throw ex;
          } catch (Exception ex) {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prClear() for Java Property/Page List " + getName() +  
              ".  Message: " + ex.getMessage(), ex);
          }
        }
      }
    }
  }

  /**
   * <p>
   * Gets the value of a property.
   * </p>
   * 
   * @param aMode
   *          'J' for a Java object, 'S' for a page, 's' for a string.
   * @param aAvoidAutoChain
   *          <code>true</code> to bypass auto-chaining of a string value
   * @return Property value: String, Java Object, or Page.
   * 
   * @exception InvalidParameterException
   *              is thrown if aMode is not one of the modes above.
   */
  Object getValue(char aMode, boolean aAvoidAutoChain)
  {
    // aMode names the field to read, not the property's mode. 'J' and 's' read this object's
    // fields while 'S' reads getThis, so a reference returns its source's page. For 's',
    // auto-chaining may run first, Java properties read the Java object, and null becomes "".
    switch (aMode)
    {
      case 'J':
        return mObjectValue;
        
      case 'S':
        return ((ClipboardPropertyImpl)getThis()).mPageValue;
        
      case 's':
        if (!aAvoidAutoChain) {
          autoChain();
        } 
        if (mInfo.mMode == 'r') {
          return getJavaPropertyValue();
        }
        if(mStringValue == null) mStringValue = "";
        return mStringValue;
        
      default :
        throw new InvalidParameterException("aMode", getClass().getName(), "getValue(char)", 
          "invalid mode '" + aMode + "'.  Only JavaObject, String, or Page is allowed");
    }
  }

  /**
   * Copies lightweight columns, definitions and rows from another lightweight list; the column and
   * definition lists are cloned.
   */
  void setLightweightValues(ClipboardProperty aValue)
  {
    if (((ClipboardPropertyImpl)aValue).mLightweightListColumns != null)
      mLightweightListColumns = (ArrayList) ((ClipboardPropertyImpl)aValue).mLightweightListColumns.clone();
    if (((ClipboardPropertyImpl)aValue).mLightweightListDefinitions != null)
      mLightweightListDefinitions = (ArrayList) ((ClipboardPropertyImpl)aValue).mLightweightListDefinitions.clone();
    Iterator iterator = aValue.iterator();
    while (iterator.hasNext())
    {
      String[] row = (String[]) iterator.next();
      String[] rowCopy = new String[row.length];
      System.arraycopy(row, 0, rowCopy, 0, row.length);
      mListValues.add(row);
    }
  }
  
  /**
   * Appends with read-only bypassed, no change tracking and aExpandingStream true.
   */
  void addFromStorageForm(java.lang.Object aValue)
  {
    addToList(false, 0, aValue, true, false, true);
  }

  /**
   * Only string-like modes ('s', 'l', 'g', 'r', 'y') have a maximum length; all other modes report
   * 0.
   */
  public int getMaxLength()
  {
    lookupDictionaryDefinition(); // Set the mode
    if (checkMode() != 's' && checkMode() != 'l' && checkMode() != 'g' && checkMode() != 'r' && checkMode() != 'y')
    {
      return 0;
    }
    return mInfo.mMaxLength;
  }


  /**
   * Adopts a Java object value read from a stream.
   *
   * @param aHasNoValue true if the property has no value
   * @param aName Name of the property.
   * @param aAttr Property's attributes.
   * @param aInputStream Stream from which to read the property object's data.
   * @param aMsgList Messages to add to the property.
   *
   * @exception JavaObjectSerializationException if the object cannot be deserialized
   */
  void adopt(boolean aHasNoValue, String aName, String aAttr, InputStream aInputStream, List aMsgList)
  {
    // Attributes are applied before the value, so an @Z entry code fixes the mode first.
    setName(aName, true, true);

    parseAttribute(aAttr);

    if(!aHasNoValue && aInputStream != null)
    {
      Object value = null;
      try 
      {
        // Deserialization failures are logged at info and rethrown as
        // JavaObjectSerializationException.
        value = StorageStreamCommon.inputStreamToJavaObject(aInputStream);
      }
      catch (Exception ex)
      {
        String message = "Exception caught during deserialization of Java Object value of property " + getReference() + ".  Message: " + ex.getMessage();
        oLog.info(message, ex);
        throw new JavaObjectSerializationException(message, ex);
      }
      // Stored with read-only bypassed and no change tracking.
      setValueOverride(value, true, false, true, true);
      mValueIs = 'I';
    }
    else
    {
      // Without a value the property becomes an empty Java object property.
      mValueIs = ' ';
      setMode('J');
    }

    // Messages are added last, with read-only bypassed, because setValueOverride clears messages
    // and would drop earlier ones.
    addMessageList(aMsgList);
  }


  /**
   * Sets a string value from storage; the state is then overwritten from aHasNoValue, since
   * setValueOverride sets 'I' for every stored string.
   */
  void adopt(boolean aHasNoValue, String aName, String aAttr, String aValue, List aMsgList)
  {
    setName(aName, true, true);
    parseAttribute(aAttr);
    
    setValueOverride(aValue, true, false, true, true);

    // Added after the value, because setValueOverride clears messages.
    addMessageList(aMsgList);

    if (aHasNoValue) {
      mValueIs = ' ';
    }
    else {
      mValueIs = 'I';
    }

  }

  /**
   * Each message is added with read-only bypassed and the error flag set.
   */
  private void addMessageList(List aMsgList)
  {
    if (aMsgList != null)
    {
      Iterator iterator = aMsgList.iterator();
      while (iterator.hasNext())
      {
        String localizedMessage = (String) iterator.next();
        addMessage(localizedMessage, true);
      }
    }
  }

  /**
   * Keeps an embedded page or list as a stream for later expansion. An indistinct mode takes the
   * mode recorded in the stream; any remaining mode that is not list, page or '?' throws.
   */
  void adopt(String aName, String aAttr, char aModeFromStream, StorageStream aEmbedData, List aMsgList)
  {
    setName(aName, true, true);

    addMessageList(aMsgList);
    parseAttribute(aAttr);
    initContainer();
    if (checkMode() == '?') {
      setMode(aModeFromStream);
    }
    if (isList() || isPage() || checkMode() == '?')
    {
      // List, page and indistinct modes are accepted
    } 
    else
    {
      throw new InvalidParameterException("aAttr", getClass().getName(), "adopt(String, String, char, StorageStream, List)", 
        "property " + getReference() + " was expected to have a List or Page mode, but attributes are " + aAttr);
    }
    mPropertyStream = aEmbedData;
  }

  /**
   * <p>
   * Parses attribute data of the form <code>@X</code> or
   * <code>@X:value:</code> and sets the matching flags.
   * </p>
   * <table cellpadding="0" width="100%">
   * <tr><td><b>attribute</b></td><td><b>flag</b></td></tr>
   * <tr><td>error occurred</td><td><i>E</i></td></tr>
   * <tr><td>incompatible</td><td><i>I</i></td></tr>
   * <tr><td>protected</td><td><i>P</i></td></tr>
   * <tr><td>undefined</td><td><i>U</i></td></tr>
   * <tr><td>invalid value, with external messages</td><td><i>X</i></td></tr>
   * <tr><td>entry code</td><td><i>Z</i></td></tr>
   * </table>
   * 
   * @param aAttr
   *          Attribute data.
   */
  public void parseAttribute(String aAttr)
  {
    if(aAttr == null) return;

    int idx = 0;
    int limit = aAttr.length();

    // Each @ starts one flag letter, optionally followed by :value:; parsing stops at the first
    // character that is not @. e.g. "@E@X:msg:" sets the error flag, state 'X' and external text
    // "msg", taken from indices 5 to 8 of the 9-character string.
    while(idx < limit && aAttr.charAt(idx++) == '@')
    {
      if(idx < limit)
      {
        char theAttr = aAttr.charAt(idx++);
        // initialize to look like a zero length substring
        int bgnValue = 0;
        int endValue = 0;
        // The value runs to the next colon, or to the end of the string when no closing colon
        // exists.
        if(idx < limit && aAttr.charAt(idx) == ':')
        {
          bgnValue = idx + 1;
          while( ++idx < limit && aAttr.charAt(idx) != ':' ) {}
          // we may have been caught at the end of the line
          endValue = idx;
          if(idx < limit) idx ++;
        }
        switch(theAttr)
        {
        case 'E':
          mAttrError = true;
          break;
        case 'I':
          mAttrIncompatible = true;
          break;
        case 'P':
          mAttrProtected = true;
          break;
        case 'U':
          mAttrUndefined = true;
          break;
        case 'X':
          mValueIs = 'X';
          if(endValue > bgnValue)
            mExternalMessages = aAttr.substring(bgnValue, endValue);
          else
            mExternalMessages = null;
          break;
        case 'Z':
          mInfo = DictionaryCache.getPropertyInfo(StringPool.add(aAttr, bgnValue, endValue));
          break;
        // Unknown letters are ignored, but their values are still skipped.
        default:
          break;
        }
      }
    }
  }    

  /**
   * <p>
   * Builds the attribute string for the property: the entry code, followed by
   * <code>@E</code>, <code>@I</code>, <code>@P</code>, <code>@U</code> and
   * <code>@X</code> flags as they apply.
   * </p>
   * 
   * @return Attributes
   */
  public String getAttribute()
  {
    // Returns the simple attribute for the entry code, or "@Z:code:" when none exists, followed by
    // @E, @I, @P, @U and @X with optional :text:, in letters parseAttribute reads back. With no
    // flags and a simple attribute, that string is returned unchanged.
    StringBuffer sbCustomResult = null;
    String sAttribute = PropertyInfoBase.getSimpleAttributeForEntryCode(mInfo.getEntryCode());
    if( sAttribute == null )
    {
      sbCustomResult = StringBufferFactory.acquire(256);
      sbCustomResult.append("@Z:").append( mInfo.getEntryCode() ).append(':');
    }
    
    if (mAttrError)
    {
      if(sbCustomResult == null)
      {
        sbCustomResult = StringBufferFactory.acquire(256);
        sbCustomResult.append(sAttribute);
      }
      sbCustomResult.append("@E");
    }
    if (mAttrIncompatible)
    {
      if(sbCustomResult == null)
      {
        sbCustomResult = StringBufferFactory.acquire(256);
        sbCustomResult.append(sAttribute);
      }
      sbCustomResult.append("@I");
    }
    if (mAttrProtected)
    {
      if(sbCustomResult == null)
      {
        sbCustomResult = StringBufferFactory.acquire(256);
        sbCustomResult.append(sAttribute);
      }
      sbCustomResult.append("@P");
    }
    if (mAttrUndefined)
    {
      if(sbCustomResult == null)
      {
        sbCustomResult = StringBufferFactory.acquire(256);
        sbCustomResult.append(sAttribute);
      }
      sbCustomResult.append("@U");
    }
    if (mValueIs == 'X')
    {
      if( sbCustomResult == null )
      {
        sbCustomResult = StringBufferFactory.acquire(256);
        sbCustomResult.append(sAttribute);
      }
      sbCustomResult.append("@X");
      if(mExternalMessages != null && mExternalMessages.length() > 0)
      {
        sbCustomResult.append(":" + mExternalMessages + ":");
      }
    }
    if( sbCustomResult == null )
    {
      return sAttribute;
    }
    String sResult = StringBufferFactory.exchangeForString(sbCustomResult);
    return sResult;
  }

  
  boolean hasValidStream()
  {
    ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)getThis();
    // Only a page property that still holds a stream can report a valid stream.
    if (isPage() && lThis.hasPropertyStream())
    {
      return lThis.mPropertyStream.isValid();
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns mInfo once resolved; otherwise asks the parent page's class info by name, returning
   * null without a parent page or class info.
   */
  public ImmutablePropertyInfo getPropertyInfoFromDictionary()
  {
    if(mFromDictionary) return mInfo;
    ImmutablePropertyInfo propInfo=null;
    ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
    if (parentPage!=null) {
      ClassInfoImpl parentClassInfo = (ClassInfoImpl)parentPage.getClassInfo();
      if (parentClassInfo!=null) propInfo = parentClassInfo.getImmutablePropertyInfo(getName(),false);
    }

    return propInfo;
  }

  /**
   * Only a concrete mode and a known type count as resolved; e.g. a code with an unknown mode
   * leaves later dictionary lookups enabled.
   */
  public void setEntryCode(String aEntryCode) {
    mInfo = DictionaryCache.getPropertyInfo(aEntryCode);
    if(!mInfo.isModeUnknown() && mInfo.getType() != '?'){
      mFromDictionary = true;
    }
    initContainer();
  }
  
  /* package */ char checkAutoChainCache(ClipboardPage aTopLevelNonCodePage) {
              
    // A cached answer is reset to 'u' for a different top-level page or after the node's pulse
    // rule count changed; e.g. 'n' cached for page A gives 'u' when asked for page B.
    if(mAutoChainThisProperty != 'u') {
      PRThreadImpl aThread = (PRThreadImpl) ThreadContainer.get();
      if(mLastTopLevelNonCodePage != aTopLevelNonCodePage || mLastDictionaryCacheResetCount != ((PRNodeImpl)aThread.getRequestor().getNode()).getPulseRuleCount()) {
        mAutoChainThisProperty = 'u';
      }
    }
    return mAutoChainThisProperty;
  }
  
  /* package */ void updateAutoChainCache(PRThreadImpl aThread, ClipboardPage aTopLevelNonCodePage, char aCacheAnswer) {
    // Record the node's rule pulse count so the entry becomes stale when it changes.
    mLastDictionaryCacheResetCount = ((PRNodeImpl)aThread.getRequestor().getNode()).getPulseRuleCount();
    mLastTopLevelNonCodePage = aTopLevelNonCodePage;
    mAutoChainThisProperty = aCacheAnswer; 
  }
  
  /**
   * e.g. "Qty (entry code) = \"5\"", with each string-list element on its own numbered line, or a
   * marker while the list is still a stream.
   */
  public String toStringDebug() {
    
    String name = getName();
    if(name.length() == 0) name = "<unnamed>";
    String descriptor = name + " (" + mInfo.getEntryCode() + ")";
    
    if(checkMode() == 's') {
      descriptor += " = \"" + (String)getValue('s',true) + "\"";
    }
    else if(checkMode() == 'l') {
        if(mPropertyStream != null) {
          descriptor += "\n  <contains unexpanded string list>";
        }
        else {
          Iterator iterator = mListValues.iterator();                 
          int counter = 1;
          while (iterator.hasNext())
          {    
             ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)iterator.next();
             descriptor += "\n  " + counter + ") " + "\"" + (String)listProp.getValue('s',true) + "\"";
             counter++;
          }                                                       
        }
    }
    
    return descriptor;
  }
  
  /**
   * The first non-empty class sticks; setting the same class again is allowed, a different one
   * throws.
   */
  private void setListClass(String aClassName) {
    if (mLightweightListClass == null || mLightweightListClass.length() == 0) {
      mLightweightListClass = aClassName;
    }
    else {
      if (!mLightweightListClass.equals(aClassName)) {
        throw new PRRuntimeException("Attempting to set list class of " + getReference() + 
            " to " + aClassName + " when class is already defined as " + mLightweightListClass);      
      }
    }
  }
  

  /**
   * Builds one String[] row from a page or string map and stores it at the 0-based position or at
   * the end. Values come from string-mode page properties or map values; new column names are
   * appended to the column lists, except that a list with a known class skips names its class does
   * not define. Returns false and stores nothing when no value was written.
   */
  boolean addLightweightRow(boolean aUsePosition, int aAtPosition, StringMap aSource)
  {
    String[] theRow = null;
    ClassInfo sourceClassInfo = null;
    ImmutablePropertyInfo columnInfo; 
    boolean sourceIsTemplate = false;
    ClassInfo listClassInfo = null;
    String sourceClass = aSource.getString("pxObjClass");
    ClipboardPropertyImpl sourceProp = null;
    int columnPosition;
    // On first use the list class comes from the definition; "@baseclass" with embedded class "-"
    // means no class.
    if (mLightweightListClass == null) {
      mLightweightListClass = this.mInfo.getSpecificEmbeddedPageClass();
      if (mLightweightListClass.equals("@baseclass") &&
          (this.mInfo.getEmbeddedPageClass().equals("-"))) {
        mLightweightListClass = "";
      }    
    }
    // look up the class of the source page once for all its properties
    if ((sourceClass != null) && !sourceClass.equals("")) {
      // The source class is looked up once for all columns; an undefined class counts as absent.
      Dictionary dict = getDictionary();
      if (dict != null) sourceClassInfo = dict.getClassInfo(sourceClass);
      if (sourceClassInfo != null && sourceClassInfo.isUndefined()) sourceClassInfo = null;
    }
    // An untyped list adopts a known source class; without one the row is a template whose columns
    // are accepted without dictionary checks.
    if (mLightweightListClass.equals("")) {
      if (sourceClassInfo != null) {
        listClassInfo = sourceClassInfo;
        setListClass(sourceClass);
      }
      else {
        sourceIsTemplate = true;
      }
    }
    else {
      Dictionary dict = getDictionary();
      if (dict != null) listClassInfo = dict.getClassInfo(mLightweightListClass);
      // A typed list rejects a known source class that is neither the list class nor a descendant
      // of it.
      if ((sourceClassInfo != null) && !sourceClass.equals(mLightweightListClass) && !listClassInfo.isAncestorOf(sourceClass)) {
        throw new IncompatibleClassException();
      }
    }
    Iterator iterator = aSource.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      String columnName = (String) entry.getKey();
      String columnValue;
      if (entry.getValue() instanceof ClipboardProperty) 
      {
        sourceProp = (ClipboardPropertyImpl)entry.getValue();
        columnInfo = sourceProp.getPropertyInfo();
        // Non-string page properties are not stored in rows.
        if (!columnInfo.isModeString()) continue; // Skip - Not a String
        columnValue = sourceProp.getStringValue();
      }
      else {
        // Map values get a default string definition from DictionaryCache.
        columnInfo = DictionaryCache.getPropertyInfo("s?N");
        columnValue = (String)entry.getValue();
      }
      columnPosition = findColumnInList(columnName);
      if (columnPosition == -1){
        if (!sourceIsTemplate && (listClassInfo != null)) {
          Dictionary dict = getDictionary();
          if (dict != null) columnInfo = dict.getImmutablePropertyInfo(listClassInfo.getClassName(), columnName);
          if (columnInfo == null) continue;
        }
        mLightweightListColumns.add(columnName);
        mLightweightListDefinitions.add(columnInfo);
        columnPosition = mLightweightListColumns.size() - 1; 
      }
      int currentNumColumns = mLightweightListColumns.size();
      if (theRow == null)
      {
        int numColumns;
        // The first row is sized to the source's entry count, later rows to the current column
        // count.
        if (mListValues.size() == 0)
          numColumns = aSource.size();
        else
          numColumns = currentNumColumns;
        theRow = new String[numColumns];
      }
      // Rows grow to 1.5 times the column count; e.g. a 4-entry row meeting new column position 4
      // with 5 columns becomes 7 entries.
      if (theRow.length <= columnPosition) // Need to grow row to fit columnPosition
      {
        String[] newRow = new String[currentNumColumns + (currentNumColumns / 2)];
        System.arraycopy(theRow, 0, newRow, 0, theRow.length);
        theRow = newRow;
      }
      theRow[columnPosition] = columnValue;
    }
    
    if (theRow != null)
    {
      if (aUsePosition) {
        mListValues.add(aAtPosition, theRow);
      }
      else {
        mListValues.add(theRow);
      }
    }
    
    return (theRow != null);
  }

  /**
   * Linear search; -1 when the name is absent or no columns exist.
   */
  int findColumnInList(String aColumnName)
  {
    int columnPosition = -1;

    if (mLightweightListColumns != null)
    {
      Iterator iterator = mLightweightListColumns.iterator();
      int pos = 0;
      while (iterator.hasNext())
      {
        if (((String) iterator.next()).equals(aColumnName))
        {
          break;
        }
        pos++;
      }

      if (pos < mLightweightListColumns.size()) columnPosition = pos;
    }
    return columnPosition;
  }
  
  /**
   * A copy of the column list is returned, so callers cannot change the columns.
   */
  public java.util.List getColumnNames()
  {
    if (checkMode() != 'L' || !isLightweight())
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
        "getColumnNames()", "a Lightweight Page List");
    }
    
    expandStream();
    return (List) mLightweightListColumns.clone();
  }

  public java.util.List getColumnInfos()
  {
    if (checkMode() != 'L' || !isLightweight())
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), 
        "getColumnInfos()", "a Lightweight Page List");
    }
    
    expandStream();
    return (List)mLightweightListDefinitions.clone();

  }
  
  public boolean hasValueBeenSet()
  {
    return ((ClipboardPropertyImpl)getThis()).mValueHasBeenSet;
  }
  
  void setValueWasSet()
  {
    ((ClipboardPropertyImpl)getThis()).mValueHasBeenSet = true;
  }
  
  /**
   * <p>
   *   Get the dictionary being used for this property, or null when the
   *   parent page does not use dictionary lookup.
   * </p>
   */
  protected Dictionary getDictionary() {
    // null when the parent page disables dictionary lookup; otherwise the shared dictionary, also
    // when there is no parent page.
    ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
    if (parentPage!=null && !parentPage.useDictionaryLookup()) return null;
    return DictionaryImpl.getDictionary();
  }
  
  /**
   * Get property value as String, or "" if the property is not a string.
   * 
   * @return property value as String.
   */
  public String toString()
  {
    // The string is read, possibly auto-chaining, before the mode check, so a non-string property
    // can still run rules but returns "".
    expandStream();
    String value = (String)getValue('s');
    if (!isString()) return "";
    return value;
  }

  
  /**
   * Adds an item to a group.
   * 
   * @param aGroupSubscript
   *          Name of item within group.
   * @param aValue
   *          Value to add to the group
   */
  public void add(String aGroupSubscript, Object aValue) 
  {  
    // Adds or replaces a group member under aGroupSubscript in the value page. Java objects make
    // an indistinct group 'O'; strings make an indistinct group or page property 'g', pages make
    // them 'G'. In a page group a string creates a member page of that class. A passed property is
    // put directly, and a group inside a group throws. Members holding pages get the subscript as
    // pxSubscript.
    boolean markElementChanged = false;
    ClipboardPropertyBase newProp = null;
    
    if(isIndistinctGroup()) lookupDictionaryDefinition();
    if (isIndistinctGroup() && !(aValue instanceof String) && !(aValue instanceof ClipboardPage) && !(aValue instanceof ClipboardProperty))
    {
      setMode('O');
    }
    
    newProp = (ClipboardPropertyBase)getPageValue().getProperty(aGroupSubscript);
    if (checkMode() == 'O') 
    {
      // In a Java object group every member becomes 'J', whatever aValue is.
      newProp.setMode('J');
      newProp.setValue(aValue);            
    }
    else if (aValue instanceof String) 
    {
      if (isIndistinctGroup() || checkMode() == 'S')  setMode('g');
      // In a page group a string is stored on a page member, naming its class.
      if (checkMode() == 'G')
        newProp.setMode('S');
      else
        newProp.setMode('s');
      newProp.setValue(aValue);
    }
    else if (aValue instanceof ClipboardPage)
    {
      if (isIndistinctGroup() || checkMode() == 'S')  setMode('G');
      newProp.setMode('S');
      // Page members are noted as changed separately below.
      markElementChanged = true;
      newProp.setValue(aValue);
    }
    else if (aValue instanceof ClipboardProperty)
    {
      newProp = (ClipboardPropertyBase) aValue;
      getPageValue().put(aGroupSubscript, newProp);
      if (newProp.isPage())
      {
        if (isIndistinctGroup() || checkMode() == 'S')  setMode('G');
      }
      else if (newProp.isString())
      {
        if (isIndistinctGroup() || checkMode() == 'S')  setMode('g');
      }
      else if (newProp.checkMode() == 'J')
      {
        if (isIndistinctGroup() || checkMode() == 'S')  setMode('O');
      }
      else if (newProp.isUnknown())
      {
        // A passed member of unknown mode takes the member mode of the group.
        if (checkMode() == 'G')
          newProp.setMode('S');
        else if (checkMode() == 'g')
          newProp.setMode('s');
        else if (checkMode() == 'O')
          newProp.setMode('J');
      }
      else
      {
        throw new WrongModeException(newProp.getName(), newProp.getModeName(), getClass().getName(), 
          "add(String, Object)", "a String, Page, or Java Object");
      }
      if (newProp.isGroup() && this.isGroup())
      {
        throw new WrongModeException(newProp.getName(), newProp.getModeName(), getClass().getName(), 
          "add(String, Object)", "a String, Page, or Java Object");
      }
    }
    else 
    {
      throw new InvalidParameterException("aValue", getClass().getName(), "add(String, Object)", 
      "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"" );
    }    
    // Page elements of a group carry their subscript.
    ClipboardPropertyBase oIsolatedPropertyBase = (ClipboardPropertyBase) getPageValue().get(aGroupSubscript);
    if (oIsolatedPropertyBase.isPage()) {
      oIsolatedPropertyBase.getPageValue().putString("pxSubscript", aGroupSubscript);
      oIsolatedPropertyBase.getPageValue().getClassName();
    }
    if (markElementChanged) oIsolatedPropertyBase.noteChangeToValue(true, null);
    setAsInitialized();
    noteChangeToValue(true, null);
  }
  
  
  public String getRawStringValue() 
  { 
    return (String)getValue('s', true);
  }  

  /**
   * <p>
   * Creates an empty page for this property.
   * This method is only for use in situations in which you require a page
   * that you know will remain internal.
   * </p>
   * 
   * @return new, empty page
   */

  public ClipboardPage createInternalPage()
  {
    // Creates a page parented to this property without storing it as the value.
    ClipboardPageImpl pageValue = (ClipboardPageImpl) newPage();
    pageValue.setParent(this);
    ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
    if (parentProp != null && parentProp.checkMode() == 'G') {
      // mIsReference is switched off while pxSubscript is written and restored in finally, so
      // calls reaching this property through getThis during the write are not redirected.
      boolean wasReference = mIsReference;
      mIsReference = false;
      try {
        pageValue.putString("pxSubscript", mName);      
      } finally {
        mIsReference = wasReference;
      }
    }
    return pageValue;
  }
  
  private ClipboardPropertyBase getThis() {
    return getThis(false);
  }
      
  // Returns the source property when this property is a reference, otherwise this property.
  private ClipboardPropertyBase getThis(boolean aRequireInitialization)
  {
    // Returns the source property when this property is a linked reference, resolving it through
    // ReferenceInformation on each call; otherwise this property, after optionally refusing an
    // unlinked reference page. With reference properties disabled it returns this.
    if (gDisableReferenceProperties){
      return this;
    }   
    if (mIsReference)
    {
      PRThread thread = getThread();
      ClipboardPropertyBase lThis = mReferenceInformation.getSourceProperty(this);
      // Tracing runs only with the ReferenceInformation logger at info level and when the top
      // page's isInXML is false.
      if ((oLogReferenceInformation.isInfoEnabled()) && !((ClipboardPageAPI)getTopLevelPage()).isInXML()) {
        if (thread != null) {
          PegaAPI pega = (PegaAPI)thread.getPublicAPI();
          if ((pega != null) && pega.isTraceEnabled("Reference Properties", "Pega-RULES")) {
            try {
              // mIsReference is switched off around the trace call and restored in finally, so
              // getReference inside it is not redirected.
              mIsReference = false;
              pega.logTraceEvent("Reference Properties", "Reference Property", null, "Pega-RULES", StringUtils.concat(0, getReference(), " to ", lThis.getReference()), "Using reference", true, null, null, null);
            } finally {
              mIsReference = true;
            }
          }
        }
        String st = StackTrace.getStackTrace();
        // Keeps the first quarter of the stack trace cut back to its last full line; e.g. a
        // 4000-character trace keeps text up to the last newline before index 1000.
        st = st.substring(0, (st.length() / 4));
        st = st.substring(0, st.lastIndexOf('\n'));
        st = StringUtils.concat(0, st, "\netc..\n");
        oLogReferenceInformation.info(thread.getRequestor().getDiagID() + ": Redirecting from " + getReference() + " to " + lThis.getReference() + "\n" + st);
      }
      return lThis;
    }
    // With aRequireInitialization, an unlinked page property defined as reference throws.
    if (aRequireInitialization && checkMode() == 'S' && isDefinedAsReference())
    {
      throw new InvalidReferenceException(getReference(), "Cannot modify value of Reference Property without first linking it to another property using Property-Ref");
    }
    return this;    
  }
  
  public boolean hasReference()
  {
    return mIsReference;
  }
  
  /**
   * -1 means the top-level page, -2 a named page, other values a count of parent levels;
   * meaningful only for a linked reference.
   */
  public int getReferenceParentLevel()
  {
    return mReferenceInformation.mNumLevelsToParent;
  }
  
  public String getReferenceString()
  {
    if (!mIsReference) return "";
    ClipboardProperty source = mReferenceInformation.getSourceProperty(this);
    return source.getReference();
  }
  
  public String getReferencePageNameString()
  {
    if (!mIsReference) return null;
    return mReferenceInformation.mSourcePageName;
  }
  
  /**
   * Unlinks; returns false when the property was not a reference.
   */
  public boolean resetReferenceInformation()
  {
    if (!mIsReference) return false;
    mIsReference = false;
    mReferenceInformation = null;
    return true;
  }

  public String getReferenceInformation()
  {
    StringBuffer info = StringBufferFactory.acquire();
    info.append("Is reference = ").append(mIsReference);
    if (mIsReference) {
      info.append("; Target property = ").append(mReferenceInformation.getSourceProperty(this).getReference());
      info.append("; Levels to parent = ");
      switch(mReferenceInformation.mNumLevelsToParent) {
        case ReferenceInformation.USE_NAMED :
          info.append("(using other named page '").append(mReferenceInformation.mSourcePageName).append("')");
          break;    
        case ReferenceInformation.USE_TOP :
          info.append("(starting from top)");
          // falls through to append the level
        default :
          info.append(mReferenceInformation.mNumLevelsToParent);
          break;
      }      
      info.append("; Relative target = ").append(mReferenceInformation.mSourcePropertyReference);
      info.append("; Total number of redirections = ").append(mReferenceInformation.mNumberOfRedirections);
    }
    return StringBufferFactory.exchangeForString(info);
  }
  
  /**
   * Links this page property to aSourceProperty as a reference. Reference properties must be
   * enabled, this property must be defined as reference, both must be pages, classes must be
   * compatible, and the source may be neither this property, an ancestor, nor a reference property
   * itself.
   */
  public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty)
  {
    if (gDisableReferenceProperties){
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");
    }
     
    ClipboardPropertyImpl sourceProperty = (ClipboardPropertyImpl) aSourceProperty;

    // if mode is unknown, do a dictionary lookup.
    if (isUnknown() || checkMode() == 'u'){
      lookupDictionaryDefinition();
    }

    if (aSourceProperty == null){
      throw new InvalidParameterException("aSourceProperty cannot be null");
    }
    // Expand the source property since we want to know its value
    sourceProperty.expandStream();
    // The definition check runs only after the source has been expanded.
    if (!isDefinedAsReference()) {
      throw new WrongModeException(new StringBuffer() .append("WrongType\t") .append(getReference()) .append("\t")
            .append(getTypeName()) .append("\tsetAsReference\tReference Page").toString()); 
    }

    if ((sourceProperty.isUnknown() || sourceProperty.checkMode() == 'u')){
      sourceProperty.lookupDictionaryDefinition();
    }
    if (!sourceProperty.isPage()) {
      throw new WrongModeException(sourceProperty.getReference(), sourceProperty.getModeName(), "ClipboardProperty", "setAsReference", "Page");
    }
    if (!isPage()) {
      throw new WrongModeException(getReference(), getModeName(), "ClipboardProperty", "setAsReference", "Page");
    }
    
    ImmutablePropertyInfo sourceInfo = sourceProperty.getPropertyInfoFromDictionary();
    // A source without its own definition, such as a list element, uses its parent property's
    // definition.
    if (sourceInfo == null) sourceInfo = ((ClipboardPropertyBase)sourceProperty.getParentProperty()).getPropertyInfoFromDictionary();
    if (sourceInfo == null){
      throw new InvalidReferenceException(sourceProperty.getReference(), "Cannot lookup dictionary information for " +
          sourceProperty.getReference());
    }
    
    // Check to see that this property's class is an ancestor of the source property's class
    ImmutablePropertyInfo thisInfo = getPropertyInfoFromDictionary();
    if (thisInfo == null) thisInfo = ((ClipboardPropertyBase)getParentProperty()).getPropertyInfoFromDictionary();
    if (thisInfo == null){
      throw new InvalidReferenceException(getReference(), "Cannot lookup dictionary information for " +
          getReference());
    }
    String thisClass = thisInfo.getEmbeddedPageClass();
    String sourceClass = sourceInfo.getEmbeddedPageClass();
    // Compatible when the classes are equal, the source class is empty or starts with "$", or this
    // class appears among the source class's ancestors from the database class definition.
    if (!sourceClass.equals(thisClass) && (sourceClass.length() > 0)){
      if (!sourceClass.startsWith("$")) {
        boolean valid = false;
        ClassDefinition thisClassDef = aThread.getDatabase().getClassDef(sourceClass);
        Iterator ancestorIter = thisClassDef.getAncestorIter();
        while(ancestorIter.hasNext()) {
          ClassDefinition cd = (ClassDefinition)ancestorIter.next();
          if (cd.getName().equals(thisClass)) {
            valid = true;
            break;
          }
        }
        if (!valid) {
          throw new InvalidReferenceException(getReference(), " class '" + thisClass + "' not compatible " +
                "with source property class '" + sourceClass + "'");
        }
      }
    }

    if (sourceProperty == this) {
      throw new InvalidReferenceException(sourceProperty.getReference(), "cannot reference self");
    }
    
    // Check to see that the source property is not this property or one of its parents
    ClipboardPropertyImpl curProp = this;
    // Walking up, ancestors defined as references are checked with getThis(true), which throws if
    // one is still unlinked.
    while(curProp != null) {
      if (curProp == sourceProperty) {
        throw new InvalidReferenceException(sourceProperty.getReference(), "cannot establish reference to self or parent");
      }
      curProp = (ClipboardPropertyImpl)curProp.getParentProperty();
      if(curProp != null && curProp.isDefinedAsReference()) {
        curProp.getThis(true);
      }
    }
    // Make sure we don't point to a reference property
    if (sourceProperty.isDefinedAsReference()) {
      throw new InvalidReferenceException(sourceProperty.getReference(), "cannot reference another Reference property");
    }
    
    // ReferenceInformation computes how to find the source later; the link is switched on only
    // after every check passed.
    mReferenceInformation = new ReferenceInformation(this, sourceProperty);
    mIsReference = true;
  }

  /**
   * Restores a reference link stored as page data: pzReferenceString holds the relative target,
   * pzReferenceParentIndex the level, and for level -2 pzReferencePageNameString the named page;
   * the page is then cleared and detached. Nothing happens when references are disabled, the link
   * already exists or the mode is not 'S'; without a page, a new one is created and the method
   * returns.
   */
  public void resolveReferenceProperty()
  {
    if (gDisableReferenceProperties){
      return;
    }
    
    if (hasReference()){
      return;
    }
    
    if (getMode() == 'S') {
      expandStream(); 

      ClipboardPage curPageValue = mPageValue;
       
      // Create the page for the reference property
      if (mPageValue == null) {
        setValue(newPage(), false, true, false);
        return;
      } 

      String refValue = curPageValue.getStringIfPresent("pzReferenceString");
      String sourcePageName = null;
      if (refValue == null){
        // No Property Reference.  Not Reference Property
        return;
      }
      int level = curPageValue.getInteger("pzReferenceParentIndex");
      if (level == -2){
        sourcePageName = curPageValue.getStringIfPresent("pzReferencePageNameString");
      }
      mIsReference = true;
      mReferenceInformation = new ReferenceInformation(sourcePageName, refValue, level);
        
      // Clear the stored reference values from the page
      curPageValue.clear();
      ((ClipboardPageAPI)curPageValue).setParent(null);
    }
  }

  /**
   * Resolves the stored link of the page list element at aIndex.
   */
  public void resolveReferenceProperty(int aIndex)
  {
    if (gDisableReferenceProperties){
      return;
    }
        
    if (this.getMode() == 'L'){
      ClipboardPropertyImpl curPropValue = (ClipboardPropertyImpl) this.getPropertyValue(aIndex);
      curPropValue.resolveReferenceProperty();
    }
  }

  /**
   * Resolves the stored link of the page group member under aSubscript.
   */
  public void resolveReferenceProperty(String aSubscript)
  {
    if (gDisableReferenceProperties){
      return;
    }
      
    if (this.getMode() == 'G'){
      ClipboardPropertyImpl curPropValue = (ClipboardPropertyImpl) this.getPropertyValue(aSubscript);
      curPropValue.resolveReferenceProperty();
    }
  } 
    
  /**
   * Describes where a reference property's source lives: under the top-level page (USE_TOP), under
   * a page found by name (USE_NAMED), or a number of parent levels up from the reference property.
   * getSourceProperty resolves the target again on each use.
   */
  class ReferenceInformation
  {
    protected final static int USE_TOP = -1;
    protected final static int USE_NAMED = -2; 
      
    int mNumLevelsToParent;
    String mSourcePropertyReference;
    String mSourcePageName;
    String mReferencePropertyReference;
    String mReferencePageName;
    /**
     * Incremented on each resolution and reported by getReferenceInformation.
     */
    long mNumberOfRedirections = 0L;
    /**
     * Set by every constructor; getSourceProperty refuses to resolve while it is false.
     */
    private boolean mInitialized = false;
    
    /**
     * Each use is counted and timed in the thread's PAL statistics when a thread exists; the timer
     * stops in finally, also on failure.
     */
    ClipboardPropertyImpl getSourceProperty(ClipboardProperty aThisProperty) {
      if (ClipboardPropertyBase.gDisableReferenceProperties) {
        throw new UnsupportedOperationException("Reference Properties disabled on this node.");
      }      
      PRThread thread = ClipboardPropertyImpl.this.getThread();
      PALDuration timer = null;
      if (thread != null) {
        PALImpl pal = (PALImpl)thread.getPAL();
        ((PALCount)pal.getStatVal(PALStatistic.oReferencePropertyUseCount)).increment();
        timer = (PALDuration)pal.getStatVal(PALStatistic.oReferencePropertyUseTime);
        timer.startTiming();
      }
      try {
        ClipboardPropertyImpl thisProperty = (ClipboardPropertyImpl) aThisProperty;
        ClipboardPropertyImpl returnProperty = null;
        if (!mInitialized) {
          throw new InvalidReferenceException(aThisProperty.getReference(), "Reference property has not be linked to source property yet. Use setAsReference() first");
        }
        if (!thisProperty.isDefinedAsReference()) throw new WrongModeException(aThisProperty.getReference(), aThisProperty.getTypeName(), "", "", "Reference");
  
        mNumberOfRedirections++;
        // With USE_TOP the relative reference is resolved from the top-level page.
        if (mNumLevelsToParent == ReferenceInformation.USE_TOP) {
          // Reference from top level page.
          returnProperty = (ClipboardPropertyImpl) aThisProperty.getTopLevelPage().getProperty(mSourcePropertyReference);
        } 
        else if (mNumLevelsToParent == ReferenceInformation.USE_NAMED) {
          // A named source needs a thread and an existing page of that name in the thread.
          if (thread == null) {
            throw new InvalidReferenceException(aThisProperty.getReference(), "No Thread available to perform page directory lookup");
          }
          if (! thread.pageExists(mSourcePageName)) {
            throw new InvalidReferenceException(aThisProperty.getReference(), "Named page does not exist: " + mSourcePageName);
          }
  
          // Get the named page from the page directory
          ClipboardPage sourcePage = thread.getPage(mSourcePageName);
          
          // Get source property relative to source page
          returnProperty = (ClipboardPropertyImpl) sourcePage.getProperty(mSourcePropertyReference);
        } else {
          // Reference is relative to some intermediate level
          ClipboardProperty curProp = aThisProperty;
          // Otherwise climbs that many parent properties and resolves from there; e.g. level 1
          // resolves from the immediate parent property.
          for(int i = 0; i < mNumLevelsToParent; i++) {
            curProp = curProp.getParentProperty();
          }
          returnProperty = (ClipboardPropertyImpl) curProp.getProperty(mSourcePropertyReference);
        }
        // A target flagged invalid throws with its current list position.
        if (!returnProperty.mReferenceIsValid) {
          throw new InvalidReferenceException(aThisProperty.getReference(), StringUtils.concat(0, "Target property ", mSourcePropertyReference, " has been moved from list position ", "" + returnProperty.indexOf()));
        }
        return returnProperty;
      } finally {
        if (timer != null) {
          timer.stopTiming();
        }
      }
    }
    
    /**
     * Names must match; subscripts are compared only when both elements have one, so an element
     * without a subscript matches any subscript of the same name.
     */
    private boolean match(ReferenceElement a, ReferenceElement b) {
      boolean matches = a.getName().equals(b.getName());
      if (matches) {
        if (a.hasSubscript() && b.hasSubscript()){
          matches = a.getSubscript().equals(b.getSubscript());
        }
      }
      return matches;
    }
        
    /**
     * Restores link data, as resolveReferenceProperty does, and marks the link usable.
     */
    ReferenceInformation(String aSourcePageName, String aReference, int aOffset)
    {
      mSourcePageName = aSourcePageName;
      mSourcePropertyReference = aReference;
      mNumLevelsToParent = aOffset;
      mInitialized = true;
    }

    /**
     * Copies the link fields but not the redirection count.
     */
    ReferenceInformation(ReferenceInformation aOriginal)
    {
      mNumLevelsToParent = aOriginal.mNumLevelsToParent;
      mSourcePropertyReference = aOriginal.mSourcePropertyReference;
      mSourcePageName = aOriginal.mSourcePageName;
      mReferencePropertyReference = aOriginal.mReferencePropertyReference;
      mReferencePageName = aOriginal.mReferencePageName;
      mInitialized = aOriginal.mInitialized;
    }

    /**
     * Computes the link from the two properties' references.
     */
    ReferenceInformation(ClipboardProperty aReferenceProperty, ClipboardProperty aSourceProperty)
    {
      if (ClipboardPropertyBase.gDisableReferenceProperties) {
        throw new UnsupportedOperationException("Reference Properties disabled on this node.");
      }

      // Properties on different top level pages are linked through the named source page.
      if (aReferenceProperty.getTopLevelPage() != aSourceProperty.getTopLevelPage())
      {
        // Properties on different top-level pages keep the full source reference and its first
        // page name, resolved later by page name.
        String fullSourceReference = aSourceProperty.getReference();
        mNumLevelsToParent = ReferenceInformation.USE_NAMED;
        mSourcePropertyReference = StringPool.get(fullSourceReference);
        mSourcePageName = StringPool.get(PropertyReference.getFirstPage(fullSourceReference));
        mInitialized = true;

        mReferencePropertyReference = StringPool.get(aReferenceProperty.getReference());
        mReferencePageName = StringPool.get(PropertyReference.getFirstPage(mReferencePropertyReference));
        return;
      }
      
      // Otherwise link relative to the deepest common parent.
      String sourcePropStr = aSourceProperty.getReference();
      PropertyReference sourcePropRef = PropertyReferencePool.get(sourcePropStr);
      String refPropStr = aReferenceProperty.getReference();
      PropertyReference refPropRef = PropertyReferencePool.get(refPropStr);

      // On the same top page, the loop finds the first element where the two references differ.
      int limit = Math.min(sourcePropRef.size(), refPropRef.size());

      // Look for the first element where the two references differ
      int i = 0;
      while (i < limit)
      {
        ReferenceElement sourceElement = sourcePropRef.getElement(i);
        ReferenceElement refElement = refPropRef.getElement(i);
        if (!match(sourceElement, refElement)){
          // A difference right after the first element means the common parent is the top page;
          // both references are kept from index 1.
          if (i == 1)
          {
            // Starts from top
            mNumLevelsToParent = ReferenceInformation.USE_TOP;
            mSourcePropertyReference = StringPool.get(sourcePropRef.subReference(1, sourcePropRef.size()).toString());
            mReferencePropertyReference = StringPool.get(refPropRef.subReference(1, refPropRef.size()).toString());
          }
          else
          {
            // Otherwise the common prefix names the common parent property; the level is the
            // number of parent steps from the reference property up to it, and the source is kept
            // relative to it. e.g. [P, A, B, X] and [P, A, C] differ at index 2, so A is the
            // parent; if C's parent property is A, the level is 1.
            PropertyReference parentPropRef = refPropRef.subReference(0, i);
            ClipboardProperty parentProp = parentPropRef.get(aReferenceProperty.getTopLevelPage());
            
            // Count the levels from the reference property up to the common parent
            int curLevel = 0;
            ClipboardProperty curProp = aReferenceProperty;
            while(curProp != parentProp) 
            {
              curProp = curProp.getParentProperty();
              curLevel++;
            }
            mNumLevelsToParent = curLevel;
              
            mSourcePropertyReference = StringPool.get(sourcePropRef.getRelativeTo(parentPropRef.toString()));
            mReferencePropertyReference = StringPool.get(refPropRef.getRelativeTo(parentPropRef.toString()));                
          }
    
          // Setting i to limit ends the loop after the first difference.
          i = limit;
        }
        i++;
      }

      // If no difference occurs within the shorter length, the level stays 0.
      mInitialized = true;
    }
    
  }

}
