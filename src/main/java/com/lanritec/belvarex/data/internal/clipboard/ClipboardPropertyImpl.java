package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.access.VirtualPageListImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoDatumImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.RowSet;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.VirtualPropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable {
  
private static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyImpl.java 207693 2017-03-10 00:00:00Z NoOne $");
  private static final long serialVersionUID = 7526472395622876147L;

  /**
   * Defaults to true when the setting is absent.
   */
  final static boolean gPreserveExistingDataOnAutoPopulatePropertyOnOpen = PREngineProvider.getExec().getSettings().getAsBoolean("/compatibility/PreserveExistingDataOnAutoPopulatePropertyOnOpen", true);
  protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);


// Property Value
protected String mStringValue;
 private ClipboardPageImpl mPageValue;
 private static boolean isWarningRaisedForDownScopeReference = false;
 PropertyInfoAPI.I mInfo;
   
  // lazy access to property info
  ImmutablePropertyInfo mInfoFromDictionary;
  private StorageStream mPropertyStream;
 
 
  /** Variables and their default values for defining features applicable throughout the lifetime of the object. **/
  private int    mFeaturesApplicable      = -1;

  private static final LogHelper oLogAutochaining = new LogHelper("MonitorDeclaratives.Autochaining");


 
  /**
   * The expanded page is removed before the reference is dropped, then the remaining value state
   * is cleared.
   */
  void clearForPassivation(){
    if(mPageValue != null){
      mPageValue.removeExpandedPage();
      mPageValue = null;
    }
    clearInternalValue();
  }


  /*************************************
   * Constructors
   *************************************
   */

  ClipboardPropertyImpl() {
    // A new property starts with an empty name, unsynchronized, with the default property info and
    // a valid-reference flag.
    super("");
    setSynchronized(false);
    mInfo = DictionaryCacheImpl.getDefaultPropertyInfo();
    setmValueIs(' ');
    setReferenceIsValidFlag(true);
  }


  /**
   * {@inheritDoc} The implementation method for property data size estimation
   */
  public int estimateDataSize(Map aMetaData, int aCurLevel) {
    int size = 56; // base object
    // A reference property counts only its base size; the data it points at is not added. Spaces
    // in the mode name become hyphens in the metadata key.
    if(this.isReferenceFlag()) {
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"ReferenceProperties", 1);
      }
      return size;
    } else {
      if(aMetaData != null) {
        String mode = getModeName();
        mode = mode.replace(' ','-');
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"TotalExpandedMode"+mode, 1);
      }
    }
    if(mPropertyStream != null && mPropertyStream instanceof PropertyStream){
      // in case of cached value on property
      int streamSize = ((PropertyStream)mPropertyStream).estimateDataSize2(true, null);
      size += streamSize;
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"TotalPropertyStreamSize", streamSize);
      }
    }
    if(mName != null){
      size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mName, true);
    }
    if(mStringValue != null){
      int stringSize = PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringValue, false);
      size += stringSize;
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"TotalStringValueSize", stringSize);
      }
    }
    List messages = getmMessages();
    if(messages != null){
      size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
      size += PREngineProvider.getExec().getMemoryEstimator().estimateListOfStrings(messages);
    }
    if(mListValues != null){
      int listsize = PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
      for(Iterator<ClipboardPropertyImpl> i = mListValues.iterator(); i.hasNext();){
        ClipboardPropertyImpl cp = i.next();
        listsize += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
        // List elements recurse one level deeper; an embedded page is estimated at the same level.
        listsize += cp.estimateDataSize(aMetaData, aCurLevel+1);
      }
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"TotalListElements", mListValues.size());
      }

      size += listsize;
    }
    if(mPageValue != null){
      int pagesize = PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
      pagesize += mPageValue.estimateDataSize(aMetaData, aCurLevel);
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"EmbeddedPageCount", 1);
      }
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"TotalEmbeddedPageSize", pagesize);
      }
      size += pagesize;
    }
    if(getmVL() != null){
      size += getmVL().estimateDataSize();
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"VirtualListCount", 1);
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"VirtualListSize", size);
      }
    }
    if(getmObjectValue() != null){
      int joSize = PREngineProvider.getExec().getMemoryEstimator().estimateJavaObjectSize(getmObjectValue());
      size += joSize;
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"JavaObjectCount", 1);
      }
      if(aMetaData != null) {
        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData,"TotalJavaObjectSize", joSize);
      }
    }

    // A "Debug" entry in the metadata map prints one line per property as reference, then size.
    if (aMetaData != null && aMetaData.get("Debug") != null) {
      System.out.println("Property," + this.getReference() + "," + size);
    }

    return size;
  }
  
   /**
    * Sets the string value of the property and caches the supplied
    * native value, if any.
    */
  protected final void setPropertyValue(String aValue){
    setPropertyValue(aValue, null);
  }

  protected final void setPropertyValue(String aValue, Object aNativeValue) {
    mStringValue = aValue;
    // Explicitly clear the property's encryption flag when its value is updated.
    setAttrEncryptedFlag(false);
    possiblyCacheNative(checkType(), aNativeValue);
  }

  /**
   * A null native value always clears the cache. A non-null one is cached only if a cache already
   * exists for the type or the type supports native caching; otherwise the cache is left as it
   * was.
   */
  protected void possiblyCacheNative(char type, Object aNativeValue) {
    if ( aNativeValue != null ){
      if (getCachedNativeData(type) != null ||
          ClipboardUtilitiesImpl.isNativeCacheSupportedForType(type) )
        setCachedNativeData(aNativeValue);
    }
    else
      setCachedNativeData(aNativeValue);
  }


  /**
   * Method to make a complete copy of a ClipboardProperty object.
   */
  void mimic(ClipboardProperty aSource) {
    // Copies with a duplicator that leaves reference properties as they are, and with no target
    // parent.
    mimic(aSource, DoNothing_ReferencePropertyDuplicator.getInstance(), null);
  }


  void mimic(
       ClipboardProperty aSource,
       ReferencePropertyDuplicator referencePropertyDuplicator,
       ClipboardObject aTargetParent
  ) {
    mimic(aSource, false, null, null, true, false, referencePropertyDuplicator, aTargetParent);
  }

  // Cover level of method, containing no use of the parameter "aRef"
  static String autoChain(
     ClipboardPropertyBase aProperty,
     String aPropReference,
     ClipboardPageBase aParentPage,
     ClipboardPageBase aIntermediaryPage,
     String aStreamValue
  ) {
    return autoChain(
      aProperty,
      aPropReference,
      aParentPage,
      aIntermediaryPage,
      aStreamValue,
      null
    );
  }


  /** This method handles backward chaining when the property is first referenced.
   *  It validates a few things for the thread, then calls out to backward chaining for evaluation.
   */
  static String autoChain(
     ClipboardPropertyBase aProperty,
     String aPropReference, // replaced by "aProperty.getName()" when a property is given
     ClipboardPageBase aParentPage,
     ClipboardPageBase aIntermediaryPage,
     String aStreamValue, // value used to test for empty or missing when there is no property object
     PropertyReferenceImpl aRef
  ) {
    String returnValue = null;
    String iPropName = null;
    String iClassName   =  null;

    // Without a thread context, or with autochaining turned off, nothing is chained and null is
    // returned.
    IPRThread thread = (IPRThread)ThreadContainer.get();
    if (thread == null){
      return returnValue;
    }

    if (thread.getDisableAutoChaining()){
      if (oLogAutochaining.isDebugEnabled()){
         thread.getExecThreadState().logAutochainingDisabledStackTrace();
      }
      return returnValue;
    }

    // With a reference, the name tested is that of its last element, while aPropReference keeps
    // the full reference for lookups. A null aPropReference with no property would fail at the
    // length check.
    iPropName  =  (aProperty != null ? aProperty.getName()
                      : (aRef != null ? aRef.getElement(aRef.size() - 1).getName()
                            : aPropReference)) ;

    aPropReference = (aProperty != null ? aProperty.getName() : aPropReference);
    
    if (aPropReference.length() == 0 || iPropName.startsWith("pz"))
      return returnValue;
    

    InfEngUtilsAPI ieuiTools = (InfEngUtilsAPI)thread.getInfEngUtils();

    DeclarativeReporterListener driLog = ieuiTools.getDeclarativeReporterListener();
    {
    	// aParentPage is reassigned below, so the lambda needs this effectively final copy. It
    	// holds the page as passed in, which may be null.
    	final ClipboardPageBase tempParentPage = aParentPage;
    	driLog.noteAutoChainCheck(iPropName, (tempParentPage != null ? tempParentPage.getClassName() : null ),
    				() -> (tempParentPage != null ? tempParentPage.getString("pzInsKey", true) : null) );
    }

    //  skip if it's pxObjClass property
    if (iPropName.equals("pxObjClass"))
      return returnValue;

    if (aProperty != null && aParentPage == null) {
      aParentPage = (ClipboardPageBase) aProperty.getParentPage();
    }

    // Find the top-level page, starting from the parent page if given, else from the
    // intermediary page, else from the property itself.
    ClipboardObject clipboardObject = (aParentPage != null ? aParentPage : (aIntermediaryPage != null ? aIntermediaryPage : aProperty));
    ClipboardPageBase topLevelPage = (ClipboardPageBase)clipboardObject.getTopLevelPage("Code-");
    if ( topLevelPage == null )
      return returnValue;

    if (topLevelPage.isReadOnly())
      return returnValue;  // cannot autochain if page is read-only



    // 'n' in the cache means chaining was ruled out for this top-level page; 'y' means it must be
    // attempted. Any other answer falls through to the full checks.
    boolean mustAutoChain = false;
    if (aProperty != null){
      char cacheAnswer = 'u';
      cacheAnswer = aProperty.checkAutoChainCache(topLevelPage);
      if (cacheAnswer == 'n')
         return returnValue;
      else if (cacheAnswer == 'y')
         mustAutoChain = true;
    }

    // Get the "DeclarativeCacheManager" so we can see if there are any declarative rules. If none, exit now
    DeclarativeCacheManager iDCM = PREngineProvider.getExec().getDeclarativeCacheManager();
    if (iDCM == null)
      return returnValue;

    InferenceEngine iInfEngine = PREngineProvider.getExec().getInferenceEngine(iDCM);
    if (iInfEngine.isEnabled(thread) && iInfEngine.isActive(thread)) {
      // pxListSubscript is filled in here from the index of the enclosing list element, without
      // rule lookups. "" is returned when the parent is not a list element.
      if (iPropName.equals("pxListSubscript")) {
		if (aProperty == null)
          aProperty = expandPropertyToAutoChain(aPropReference, aParentPage, aIntermediaryPage);

		String result = "";
        ClipboardProperty parentProp = aProperty.getParentProperty();
		if (parentProp != null && parentProp.isListElement()) {
          result = Integer.toString(parentProp.indexOf());
          aProperty.setValueOverride(result,false,false,false,false);
          if (oLog.isInfoEnabled()) {
            oLog.info("ran embedded autochain for pxListSubscript evaluation: "
            + aProperty.getReference() + " = " + result);
          }
        } else if (oLog.isInfoEnabled()) {
          oLog.info("did not run embedded autochain for pxListSubscript evaluation since parent is not in a list: "
              + aProperty.getReference());
        }
        return result;
      }

       // If no declarative uses this name, the property is cached as 'n' so later reads on the
       // same top-level page return at the cache check. A cached 'y' bypasses this test.
       if (!mustAutoChain && !iDCM.isPropertyUsedByDeclaratives(thread, iPropName)){
         if (aProperty != null)
           aProperty.updateAutoChainCache(thread, topLevelPage, 'n');
       return returnValue;
      }

     // When aRef is null and no property exists, the else branch needs a non-null aParentPage.
     if ((aProperty == null) && (aRef != null)) {
      // there is no existing property, so determine the class of the page the property will be created on
      String tempClassName = aIntermediaryPage.getClassName();

      // For references of more than two elements the class of the page holding the last element
      // comes from the dictionary. A null or empty result ends chaining.
      if ( aRef.size() > 2 ) {
          // find the class name of the source page of the property that is being auto-chained
          tempClassName = ((DictionaryImpl)DictionaryImpl.getDictionary()).getClassName(tempClassName, aPropReference, aRef, true);
          if (tempClassName == null || "".equals(tempClassName))
            return returnValue;
      }
      iClassName = tempClassName;
    }
    else // use the class of the parent page
           iClassName  =  aParentPage.getClassName();

     // Get list of candidate class.property pairs to be used in autochaining processing
    Collection varDescCollection = DeclarativeSupportImpl.getAutoChainCandidates(thread, iClassName, iPropName, iDCM);
    // A null candidate collection also stores 'n' unless the cache had already said 'y'.
    if  (varDescCollection == null) {
       if (aProperty != null)
         if (!mustAutoChain)
          aProperty.updateAutoChainCache(thread, topLevelPage, 'n');
     return returnValue;
     }
         
    Iterator iterator = varDescCollection.iterator();
    
    
    // compute the following conditions once
    boolean isEmpty = false,
                isMissing = false;
                
    if (aProperty == null) {
      isMissing = (aStreamValue == null);
      // A missing stream value also counts as empty.
      isEmpty =  isMissing ||  aStreamValue.equals("");
    }
    else{
      isEmpty = aProperty.isEmpty(true);
      isMissing =  (!aProperty.hasValueBeenSet());
    }

    // Every candidate that needs chaining runs in turn, and the returned value is the one read
    // after the last chain. isEmpty and isMissing are not recomputed, so a later 'e' or 'm'
    // candidate still chains even if an earlier one filled the value.
    while (iterator.hasNext()) {
      boolean               needToChain = false;
      char chainingEvaluationMode = 'x';

      AtomicChangeReference acrEntry = null;
        acrEntry = (AtomicChangeReference)iterator.next();
        chainingEvaluationMode = acrEntry.getBackwardChainingInvocationMode();


       PRObjectWrapper wrapper = null;
       // 'e' chains on an empty value and 'm' only when no value was ever set. 'a' always chains.
       // 'i' chains only when an attached Java wrapper exists. Both 'e' and 'i' are skipped for a
       // PropertyDataPageWrapper. Any other mode is rejected.
       switch(chainingEvaluationMode){
         case 'e' :
                    if (isEmpty){
                      wrapper = getWrapperForProperty(aProperty, aParentPage);
                       if (wrapper == null || !(wrapper instanceof PropertyDataPageWrapper)){
                      needToChain = true;
                      }
                 }
                  break;
         case 'i' :
                     wrapper = getWrapperForProperty(aProperty, aParentPage);
                       if (wrapper != null && !(wrapper  instanceof PropertyDataPageWrapper)){
                      needToChain = true;
                      }
                   break;
         case 'p' :
                     // 'p' fires for only one candidate per collection expression: noting the
                     // expression as identified and clearing the flag stops later 'p' entries from
                     // matching.
                     if (ieuiTools.isEvaluatingCollectionExpression() &&
                         !ieuiTools.isCollectionExpressionIdentified()){
                        ieuiTools.noteCollectionExpressionWasIdentified();
                        ieuiTools.disableCollectionExpressionFlag();
                      needToChain = true;
                      
                  }
                  break;
         case 'c' :
                      if (ieuiTools.isEvaluatingCollectionExpression()){
                        ieuiTools.noteCollectionExpressionWasIdentified();
                      needToChain = true;
                     }
                  break;
         case 'm' :
                      if (isMissing)
                      needToChain = true;
              break;
         case 'a' : needToChain = true;//always
                break;
         default:
             throw new IllegalStateException("Implementation Error: Unhandled chaining evaluation mode");
          }

          if (!needToChain)
            continue;

          // Have to find the property if it didn't previously exist...
        if (aProperty == null)
          aProperty = expandPropertyToAutoChain(aPropReference, aParentPage, aIntermediaryPage);
      

      ReferenceAndContext refLink = null;
      boolean matchFoundInRef = false;

      // If the direct match fails, the first reference to the property whose top-level page and
      // reference match is used instead. Its context is passed to seekValue. refLink stays null
      // when the property matched directly.
      if (!DeclarativeSupportImpl.isAutoChainMatch(thread,topLevelPage,aProperty, acrEntry) ){
         // Test all references to the property to see if any matches the autochaining precondition
         List<ReferenceAndContext> backLinkList = aProperty.getAllReferences();
         
         if (backLinkList != null) {
           for (int i = 0; i<backLinkList.size(); i++){
             refLink = backLinkList.get(i);
             if(acrEntry.validateAsAutoChainMatch(thread,refLink.mTopLevelPage,refLink.mReference)){
               matchFoundInRef = true;
               if (oLog.isWarnEnabled())
                 oLog.warn("autoChain(): Match was found in a reference to the property: "+aProperty.getReference() +
                           " Matched Reference:" + refLink.mReference + "- Other references to the property will be skipped.");
               break;
             }
           }

         }
         if (!matchFoundInRef) 
           continue;

      }

      if(acrEntry != null) {
         final ClipboardPageBase tempParent = aParentPage;
         driLog.noteAutoChainPerformed(aPropReference, acrEntry, ()->(tempParent!=null?tempParent.getString("pzInsKey", true):null));
      }

      // Save the current auto-chain cache answer, mark the property as not to be chained while
      // seeking its value, then set or restore the cache answer afterwards.
    char initialAnswer = aProperty.checkAutoChainCache(topLevelPage);
    try {
       aProperty.updateAutoChainCache(thread, topLevelPage, 'n');
       aProperty.seekValue(thread.getPublicAPI(),refLink,true,true);
   }
      catch(ChainingException ce){
          // A missing-property failure is not logged; its status message is backed out if it is
          // the worst one. Any other ChainingException is logged. Either way the value becomes ""
          // so the read still yields a string.
          if (ce instanceof MissingPropertyException ){
            ProcessingStatus stepStatus = thread.getStepStatus();
            if ((stepStatus != null) && (stepStatus.getWorstMessageName().equals("ChainingMissingProperty")))
            {
              stepStatus.backoutWorst();
            }
           }else
               oLog.error("autoChain(): Error while automatically backward chaining for property: "  + aProperty.getReference(), ce);
           // the chaining failed, so set the value to blank
           aProperty.setValue("");

            if (oLog.isDebugEnabled()) oLog.debug("auto-chain on "+aProperty.getReference()+" failed due to missing property '"+ce.getReference()+"', setting value to \"\"");

      }
      finally{
          // After a match through a reference, or inside a collection expression, the earlier
          // cache answer is put back. Otherwise 'y' is stored, so later reads skip the declarative
          // lookups and go straight to chaining.
          if (matchFoundInRef || ieuiTools.isEvaluatingCollectionExpression()){
            // restore the initial cache answer when the match came through a reference
            // or the chaining ran within a collection expression
            aProperty.updateAutoChainCache(thread, topLevelPage, initialAnswer);
          }else
            // otherwise reading the value should trigger chaining
            aProperty.updateAutoChainCache(thread, topLevelPage, 'y');

      }

       returnValue = (String) aProperty.getValue('s',true);
        // debug message
       if (oLog.isDebugEnabled()) oLog.debug("finished auto-chaining on "+aProperty.getReference()+".  Value after chaining: "+(String) aProperty.getValue('s',true));
      }

    return returnValue;
    }

    return returnValue;
  }


  /**
   * Returns the Java object attached to the property's parent page or to aParentPage. Null is
   * returned when neither is a special Java property or page.
   */
  private static PRObjectWrapper getWrapperForProperty(
       ClipboardPropertyBase aProperty,
       ClipboardPageBase aParentPage
  ) {
    if ( aProperty != null && aProperty.isSpecialJavaProperty()){
       ClipboardObject parentObject = aProperty.getParent();
    if (parentObject instanceof ClipboardPageImpl)
      return((ClipboardPageImpl)parentObject).getAttachedJavaObject();
    }
    else if (aParentPage != null && aParentPage.isSpecialJavaPage()) {
      return aParentPage.getAttachedJavaObject();
    }

    return null;
  }


  /**
   * Looks up through the parent page when one is given; otherwise aIntermediaryPage must be
   * non-null.
   */
  private static ClipboardPropertyBase expandPropertyToAutoChain(String aPropReference, ClipboardPageBase aParentPage, ClipboardPageBase aIntermediaryPage){
     ClipboardPropertyBase result = null;
     if (aParentPage != null)
       result = (ClipboardPropertyBase)aParentPage.getProperty(aPropReference);
    else
       result = (ClipboardPropertyBase)aIntermediaryPage.getProperty(aPropReference);
    return result;
  }

    
    @Override
    public void addToList(boolean usePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream)
    { 
      // Virtual lists skip the read-only, reserved, protected and null checks below. A property
      // value is unwrapped to its page so the same page object is added, not a copy. Any value
      // that is not a page fails the cast.
      if (isLightWeightList())
      {
        if (aValue instanceof ClipboardProperty)
        {
          // If a property is passed in, just add its page value; we need to
          // add the page object itself, not a new copy of it.
          aValue = ((ClipboardProperty)aValue).getPageValue();
        }
        addRowToVirtualList(usePosition, aAtPosition, (ClipboardPage)aValue, aBypassReadOnly); 
        setAsInitialized();
        return;
      }

      // Checks run in this order, so a null value on a read-only list reports read-only rather
      // than the null parameter.
      if ((! aBypassReadOnly) && isReadOnly())
      {
        throw new ReadOnlyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)");
      }
 
      // A reserved property rejects additions only once its value state is no longer ' '.
      if (hasAccessReserved() && (getmValueIs() != ' '))
      {
        throw new UnmodifiablePropertyException(getReference(),
                getClass().getName(), "addToList(boolean, int, Object, boolean)", "property is reserved");
      }

      if (isAttrProtectedFlag())
      {
        throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)",
            "property is protected");
      }

      if (aValue == null)
      {
        throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)", "cannot be null");
      }

      // Expansion runs before modes are examined. The expansion path itself passes
      // aExpandingStream, which also suppresses Java-side lookups, AJAX tracking and storage
      // tracking below.
      if  ( ! aExpandingStream)
      {
        expandStream();
      }

      ClipboardPropertyAPI prop         = null;
      boolean              autoSubscriptPageProperty = false; // to track if we need to add a pxListSubscript string prop

      if (this.isIndistinctList())
      {
        lookupDictionaryDefinition();
      }
      // Rechecked because the dictionary lookup can settle the mode. A value that is not a String,
      // page, property or map turns an undecided list into a Java object list ('o').
      if (this.isIndistinctList())
      {
        if  ((! (aValue instanceof String)) && (! (aValue instanceof ClipboardPage)) &&
           (! (aValue instanceof ClipboardProperty)) && (! (aValue instanceof StringMap)) )
        {
          setMode('o'); 
        }
      }

      String stringValueForJavaProperty = null;
      PRObjectWrapper objectValueForJavaPage = null;
      boolean needToGetObjectForJavaPage = false;
      boolean shouldWriteContentToWrapper = false;
      Object objectValueForJavaObjectProperty = null;      

      initContainer();

      // Callers pass a 1-based position. From here on it is 0-based for mListValues.add and for
      // the Java wrapper index. For example, 3 becomes 2, the element lands at index 2 and its
      // pxListSubscript is "3". The virtual list branch above returns before this line, so
      // addRowToVirtualList gets the caller's unadjusted value.
      aAtPosition--; //compensate for 0-based

      if (checkMode() == 'o')
      {
        if (aValue instanceof ClipboardPropertyImpl)
        {
          // Add directly without wrapping in a new mode object since it might have been created already
          prop = (ClipboardPropertyImpl)aValue;
          if(isSpecialJavaProperty()) //for SpecialJava property use the embedded java Object
          {
            objectValueForJavaObjectProperty = prop.getObjectValue();
          }                       
          // A property that already has a parent is copied via mimic, so no property ever ends up
          // with two parents. A parentless one is adopted directly.
          if (prop.getParent() != null)
          {
            // Has a parent so must make a copy
            ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
            copyProp.setParent(this);
            copyProp.mimic(prop);
            prop = copyProp;
          }
          else
          {
            // Doesn't have parent so set this as its parent
            prop.setParent(this);
          }
        }
        else
        {
          // mode is 'J', which is Java Object
          prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'J');
          prop.setParent(this);
          prop.setValue(aValue, true, aBypassReadOnly);
        }
      }
      else if (aValue instanceof String)
      {
        if (this.isIndistinctList())
        {
          setMode('l');
        }
        if (checkMode() == 'l')
        {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's', getFeaturesApplicable());
          if(isSpecialJavaProperty())
          {
            stringValueForJavaProperty = (String) aValue;
          }
        }
        else if (checkMode() == 'y')
        {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'r');
        }
        else if (checkMode() == 'L' && !isLightweight())
        {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
        }
        else
        {
          throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                    "addToList(boolean, int, Object, boolean)", "String List");
        }

        prop.setParent(this);

        // In 'y' mode the string is not stored on the element. It is only handed to the parent
        // Java object through stringValueForJavaProperty further down.
        if (checkMode() == 'y')
        {
          stringValueForJavaProperty = (String) aValue;
        } else
        {
          prop.setValue(aValue);
        }
      }
      else if (aValue instanceof ClipboardPage)
      {
        if (this.isIndistinctList())
        {
          setMode('L');
        }
        if (checkMode() == 'L')
        {
          
          if (isLightweight())
          {
            // in this case, we don't need to put the page into a clipboard property impl object, we can call 
            // addRowToList below. So, buildout on the way to processing a Lightweight list is completed here
            // instead of putting that in a separate method.
            addLightweightRow(usePosition, aAtPosition, (ClipboardPage)aValue);
          }
          else
          {
            boolean aValueIsSpecial = false;
            boolean isJavaPage;

            if (isSpecialJavaProperty())
            {
              if( ((ClipboardPageAPI)aValue).isSpecialJavaPage() )
              {
                objectValueForJavaPage = ((ClipboardPageImpl)aValue).getAttachedJavaObject(false);
               aValueIsSpecial = objectValueForJavaPage != null;
              } else {
                // A non-empty plain page added to a special Java property has its content written
                // into the wrapper later, instead of a new Java object being fetched.
                if(! ((ClipboardPage)aValue).isEmpty() )
                  shouldWriteContentToWrapper = true; //values will need to be written to the wrapper
                 aValueIsSpecial = false;
              }
            }
            
            prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
            prop.setParent(this);
            prop.setValueOverride(aValue, false, true, true, false);
            
            // For lists of pages, we never need to waste time cloning page objects from the
            // dictionary so try to cache the top level everywhere.
            ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
            ((ClipboardPropertyImpl)prop).setTopLevelPageCache((parentPage == null) ? null:parentPage.getCachedTopLevelPage(),true);

            ClipboardPageImpl pageValue = (ClipboardPageImpl)prop.getPageValue();
            
            // Java pages are either special pages holding a Java object or pages extending the embed Java class
            isJavaPage = aValueIsSpecial || pageValue.extendsEmbedJavaClass();
            if (!aExpandingStream && isJavaPage)
            {
            	  if (objectValueForJavaPage == null)
					objectValueForJavaPage = ((ClipboardPageImpl)aValue).getAttachedJavaObject(false);

					// no Java object is attached yet, so a new one has to be fetched
					if (objectValueForJavaPage == null) 
					{
						if(isSpecialJavaProperty() && pageValue.getAttachedJavaObjectIfPresent() == null)
					  	{
					  		needToGetObjectForJavaPage = true;
					  	}
						else
					      needToGetObjectForJavaPage = true;
					} 
            } 
            else if (isSpecialJavaProperty())
            {
                // An empty page with no attached object still needs a Java object from the parent
                // wrapper.
                if(!shouldWriteContentToWrapper)
                {
                  // values were empty, so a Java object may have to be retrieved
                  if (pageValue.getAttachedJavaObjectIfPresent() == null)
                     {
                         needToGetObjectForJavaPage = true;
                     }
                }
            }
			
            // Subscripts are written only when the global flag is on, the page is writable, the
            // element holds no reference, the page is not a Java page and the list is still a page
            // list.
            autoSubscriptPageProperty = gAutoListSubscript && !pageValue.isReadOnly() && !prop.hasReference() && !isJavaPage && (checkMode() == 'L');
         
          }
        }
        else
        {
          throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                      "addToList(boolean, int, Object, boolean)", "Page List");
        }
      }
      else if (aValue instanceof ClipboardProperty)
      {
        boolean needToCopyProperty = false;
        // Virtual list elements are turned into real properties before their mode is read.
        if(aValue != null && aValue instanceof VirtualListPropertyElementWrapper) 
        {
          VirtualListPropertyElementWrapper avp = (VirtualListPropertyElementWrapper)aValue;
          ClipboardPropertyImpl aValueProp = avp.getClipboardPropertyImpl(this, null);
          prop = (ClipboardPropertyAPI) aValueProp;
        }
        else {
          prop = (ClipboardPropertyAPI) aValue;
        }        
        // Captured before any mode checks. For a nested list value ('?') it is replaced below with
        // the element mode of this list ('J', 'S', 's' or 'r'), and the element is then set to
        // that mode.
        char   copyPropertyMode = prop.checkMode();
        if (prop.getParent() != null)
        {
          //we need to preserve the parent so we will mimic the property instead of wrapping it.
          needToCopyProperty = true;
        }
        if (prop.checkMode() == 's')
        {
          if (this.isIndistinctList())
          {
            setMode('l');
          }
          if (checkMode() != 'l')
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                        "addToList(boolean, int, Object, boolean)", "String List");
          }
        }
        else if (prop.checkMode() == 'r')
        {
          if (this.isIndistinctList())
          {
            setMode('y');
            // this can only be a list of java strings if the parent page is a java page
            ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
            if (!parentPage.extendsEmbedJavaClass())
              throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                    "addToList(boolean, int, Object, boolean)", "Java Property List, but parent page is not a Java Page");
          }
          if (checkMode() != 'y')
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                        "addToList(boolean, int, Object, boolean)", "Java Property List");
          }
        }
        else if (prop.checkMode() == 'S')
        {
          if (this.isIndistinctList())
          {
            setMode('L');
          }
          if (checkMode() == 'L')
          {
            if (isLightweight())
            {
              // in this case, we don't need to put the page into a clipboard property impl object, we can call 
              // addRowToList below. So, buildout on the way to processing a Lightweight list is completed here
              // instead of putting that in a separate method.
              addLightweightRow(usePosition, aAtPosition, prop.getPageValue());
            }
            else 
            {
               
              boolean isJavaPage;
              // find the topmost parent property
              ClipboardProperty parentProperty = null;
              parentProperty = getParentProperty();
              ClipboardProperty parentParentProperty = null;
              // Walks up to the outermost ancestor property of this list. If that ancestor is the
              // property being added, adopting it directly would put it inside itself, so it is
              // copied instead.
              while (parentProperty != null) {
                  parentParentProperty = parentProperty.getParentProperty();

                  if (parentParentProperty != null) {
                      parentProperty = parentParentProperty;
                  } else {
                      break;
                  }
              }

              if (parentProperty != null) { 
                  if (parentProperty.equals(prop)) {
                      needToCopyProperty = true;
                  }
              }
              ClipboardPageAPI pageValue = (ClipboardPageAPI)prop.getPageValue();
            	  
              isJavaPage = pageValue.extendsEmbedJavaClass() || pageValue.isSpecialJavaPage();
              
              if (!aExpandingStream)
              {
                if (isJavaPage)
                {
                  objectValueForJavaPage = pageValue.getAttachedJavaObject(false);
                  if (objectValueForJavaPage == null)
                  {
                    if(isSpecialJavaProperty()) {
                        if(!((ClipboardPage)pageValue).isEmpty() )
                              shouldWriteContentToWrapper = true; //values will need to be written to the wrapper
                         else if (pageValue.getAttachedJavaObjectIfPresent() == null)
                                needToGetObjectForJavaPage = true;
                    }
                    else
                    {
                      needToGetObjectForJavaPage = true;
                    }
                  }
                }
                else if(isSpecialJavaProperty()) {
                    if(!((ClipboardPage)pageValue).isEmpty() )
                        shouldWriteContentToWrapper = true;
                     else 
                        if(pageValue.getAttachedJavaObjectIfPresent() == null)
                            needToGetObjectForJavaPage = true; 
                }
              }
              
              autoSubscriptPageProperty = gAutoListSubscript && !pageValue.isReadOnly() && !prop.hasReference() && !isJavaPage && (checkMode() == 'L');
              
              // Only a page adopted directly is marked special; a copy gets its state from mimic.
              if (!needToCopyProperty && this.isSpecialJavaProperty())
              {
                pageValue.setAsSpecialJavaPage(this.isSpecialJavaProperty(), true);
              }
            }
          }
          else
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                        "addToList(boolean, int, Object, boolean)", "Page List");
          }
        }
        else if (prop.checkMode() == 'J')
        {
          if (this.isIndistinctList())
          {
            setMode('o');
          }
          if (checkMode() != 'o')
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                "addToList(boolean, int, Object, boolean)", "Java Object List");
          }
        } 
        else if (prop.checkMode() == '?')
        { // Nested List
          if (checkMode() == 'o')
          {
            copyPropertyMode = 'J';
          }
          else if (checkMode() == 'L')
          {
            if (isLightweight())
            {
              throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                  "addToList(boolean, int, Object, boolean)", "Page",
                  "this lightweight property can only have Page or StringMap values added to it.");
            }
            else 
            {
              copyPropertyMode = 'S';
            }
          }
          else if (checkMode() == 'l')
          {
            copyPropertyMode = 's';
          }
          else if (checkMode() == 'y')
          {
            copyPropertyMode = 'r';
          }
          else if (checkMode() == '?')
          { 
            // Nested list of nested lists!
            setMode('u');
          }
          else
          {
            // Can do nested list of nested lists an arbitrary number of levels deep
            if (checkMode() != 'u')
            {
              throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                  "addToList(boolean, int, Object, boolean)", "List");
            }
          }
        }
        else
        {
          throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
              "ClipboardProperty value must have mode of String, Page, or Java Object");
        }
        
        // Lightweight lists are excluded again here. The 'S' branch above only catches them when
        // an element's mode is 'S'.
        if (!isLightweight()) // the check done above in the 'S' mode processing will not catch this in every case, so we also check here
        {
            // rather than duplicate the code to set up the property a second time, 
            // we set copyPropertyMode above and proceed to this point with prop.setMode(copyPropertyMode)
            String sourcePropValue = null;
            if (needToCopyProperty)
            {
              ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, prop);
              copyProp.setParent(this);
              ReferencePropertyDuplicator referencePropertyDuplicator = DoNothing_ReferencePropertyDuplicator.getInstance();
      
              // The copy is made with a duplicator that does nothing for references. For 'y' lists
              // the source string is read from the original prop before prop is reassigned to the
              // copy.
              copyProp.mimic(prop, false, (ClipboardPageImpl)getParentPage(), (ClipboardPageImpl) getTopLevelPage(), false, true, referencePropertyDuplicator, null);
      
              if (checkMode() == 'y')
              {
                sourcePropValue = prop.getStringValue();
              }
              prop = copyProp;
            }
            else
            {
              if (checkMode() == 'y')
              {
                sourcePropValue = (String)prop.getValue('s');
              }
              prop.setParent(this);
            }
      
            prop.setMode(copyPropertyMode);
            if (aExpandingStream)
            {
              // While the stream is being expanded, no Java string value is sent to the wrapper,
              // even though one may have been read above.
              sourcePropValue = null; // no Java string values are passed on while expanding the stream
            }
            if (sourcePropValue != null)
            {
              stringValueForJavaProperty = sourcePropValue;
            }
            if (prop.checkMode() == 'S')
            {
              // For lists of pages, we never need to waste time cloning page objects from the
              // dictionary so try to cache the top level everywhere.
              ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
              if (parentPage != null && parentPage.getCachedTopLevelPage() != null)
                ((ClipboardPropertyBase)prop).setTopLevelPageCache(parentPage.getCachedTopLevelPage(), true);
            }
        }
      }
      else if (aValue instanceof StringMap)
      {
        // StringMap values are accepted only by page lists. A lightweight list takes the map as a
        // row directly; otherwise the map fills a new page element.
        if (this.isIndistinctList())
        {
          setMode('L');
        }
        if (checkMode() != 'L')
        {
          throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
              "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference()
              + "\"");
        }

        if (isLightweight())
        {
          addLightweightRow(usePosition, aAtPosition, (StringMap)aValue);
        }
        else
        {
          prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'S');
          prop.setParent(this);
          ClipboardPageImpl pageValue = (ClipboardPageImpl)prop.getPageValue();
  
          // The change tracking flag is passed inverted.
          pageValue.putAll((StringMap)aValue, (byte) 1, !aTrackChange, (ClipboardPageImpl)getTopLevelPage("Code-"), false, DoNothing_ReferencePropertyDuplicator.getInstance());
  
          // cache the top level page for the new element
          ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
          ((ClipboardPropertyImpl)prop).setTopLevelPageCache((parentPage == null) ? null:parentPage.getCachedTopLevelPage(),true);

          autoSubscriptPageProperty = gAutoListSubscript && !pageValue.isReadOnly() && !prop.hasReference() && (checkMode() == 'L');
        }
      }
      else
      {
        throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
            "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference()
                                + "\"");

      }

    
      setmValueIs('I');

      // Lightweight lists never create an element property, so prop is still null on those paths.
      // This return must stay before anything below dereferences prop. The value state was already
      // set to 'I' above.
      if (isLightweight()) // the check done above in the 'S' mode processing will not catch this in every case, so we also check here
      {
        return;
      }
      
      if (!prop.isListElement())
      {
        ((ClipboardPropertyBase) prop).setIsListElementFlag(true);
      }

      int nListSubscriptIndex;

      // An inserted element gets the subscript position + 1, which is the caller's original
      // 1-based value. An appended element gets the new list size; for example, appending to 4
      // elements gives "5".
      if (usePosition)
      {
        mListValues.add(aAtPosition, prop);
        nListSubscriptIndex = aAtPosition + 1;
      }
      else
      {
        mListValues.add(prop);
        nListSubscriptIndex = mListValues.size(); // size of list increased by 1 so index is last position
      }

      // At most one of the two wrapper writes in this chain runs. A Java string value takes
      // precedence over writing page content into the wrapper.
      if (stringValueForJavaProperty != null)
      {
        PRObjectWrapper wrapper = getParentJavaObject();
        if (wrapper != null)
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;

          try
          {            
            if (oLog.isDebugEnabled())
              oLog.debug("adding element to Java Property List " + getReference());


            // With no thread, tools stays null and is passed to the wrapper as null. An executable
            // created here is popped in finally, and only one created here, never one owned by the
            // thread.
            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            // The position is already 0-based. For appends the wrapper's current size is used, so
            // the Java collection also gets the value at its end. The clipboard element is already
            // in mListValues at this point.
            int index = aAtPosition;

            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

            wrapper.prAdd(tools, this, this.getName(), index, stringValueForJavaProperty);

          }
          catch (PRRuntimeException ex)
          {
            // PRRuntimeException passes through unchanged. Any other exception is wrapped with the
            // property name. The element stays in mListValues either way.
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Property List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ((isExecutableCreated) && (tools != null))
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
      else if (shouldWriteContentToWrapper || (objectValueForJavaPage instanceof PropertyDataPageWrapper || ( getmIsDefinedAsAutoPopulate() && ! aExpandingStream))) // write the source page values into the wrapper's Java objects
      {
        PRObjectWrapper wrapper = getJavaPageWrapper(); // use the page's own wrapper when present

        if (wrapper == null)
        {
          wrapper = getParentJavaObject();
        }                            
            
       
      if (wrapper != null && wrapper instanceof PRObjectWrapperExtended)  // the wrapper must implement PRObjectWrapperExtended
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Writing clipboard content into Wrapper " + getReference());
          
          PublicAPI tools = null;
          boolean isExecutableCreated = false;
          try
          {
            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

              ClipboardPage aInputPage;
              // The page written to the wrapper is the caller's page where one was given.
              // Otherwise it is the page of the newly created element.
              if(aValue instanceof VirtualListPropertyElementWrapper)
                aInputPage = ((VirtualListPropertyElementWrapper)aValue).getClipboardPropertyImpl(this, null).getPageValueIfPresent();
              else if (aValue instanceof ClipboardProperty)
            	  aInputPage = ((ClipboardPropertyAPI)aValue).getPageValueIfPresent();
              else if (aValue instanceof ClipboardPage)
            	  aInputPage = (ClipboardPage)aValue;
              else
            	  aInputPage = prop.getPageValueIfPresent();

            ((PRObjectWrapperExtended)wrapper).prAdd(tools, this, this.getName(), index, aInputPage);
          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prAdd(ContentPage)" +
                                                      " for Java Page " + this.getReference() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ( (isExecutableCreated) && (tools != null) )
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }


      if (autoSubscriptPageProperty)
      {
        ClipboardPage cp = prop.getPageValue();
        cp.putString("pxListSubscript", Integer.toString(nListSubscriptIndex));

        //
        //  Adjust the list subscripts of elements later in the list
        //
        if (usePosition)
        {
          // An insertion shifts every later element, so their pxListSubscript values are
          // renumbered starting after the new one.
          adjustListSubScriptInPageList(((aAtPosition + 1)));
        }        
      }


      // Thresholds of 0 or less switch that level off. Worked example: with warn 5000 and error
      // 10000, adding the 5001st element logs one warning, and adding the 10001st throws.
      if (gAlertClipboardListSizeEnabled)
      {
        int currentSize = mListValues.size();

        // First check the error threshold
        if ((gAlertClipboardListSizeError > 0) && (currentSize > gAlertClipboardListSizeError))
        {
          PRThread thread = ThreadContainer.get();
          if (thread != null)
          {
            IPRRequestor req = (IPRRequestor) thread.getRequestor();
            // The check is skipped when there is no thread. When a requestor exists, it is also
            // skipped if the requestor cannot be terminated or either the thread or the requestor
            // ignores the governor.
            if (req == null || ((req.allowTerminate()) && !((IPRThread) thread).isIgnoreDBByteGovernor() && !req.isIgnoreDBByteGovernor()))
            // if requestor isn't allowed to terminate, it is likely undergoing cleanup activity and exception should not be thrown
            {
              // Setting the high mark flag here also suppresses the warning check below for this
              // property. The exception is thrown after the element has been added.
              setListHitHighMarkFlag(true);

              String msg = StringUtils.concat(0, "The number of elements in this clipboard list property has exceeded ERROR level. ",
                  " Maximum size: ", String.valueOf(gAlertClipboardListSizeError), " Property reference: ", this
                  .getReferencePageNameString(), this.getReference());
              oLog.alert("PEGA0035", msg, currentSize, gAlertClipboardListSizeError, null, null);
              PRRuntimeException exception = new PRRuntimeException("Clipboard=ListSize\t" + msg);
              oLog.error(msg, exception);
              throw exception;
            }
          }
        }
        // Runs only while the high mark flag is unset, so a property logs the warning at most
        // once.
        if ((gAlertClipboardListSizeWarn > 0) && (currentSize > gAlertClipboardListSizeWarn) && (isListHitHighMarkFlag() != true))
        {
          PRThread thread = ThreadContainer.get();
          if (thread != null)
          {
            IPRRequestor req = (IPRRequestor) thread.getRequestor();
            if (req == null || ((req.allowTerminate()) && !((IPRThread) thread).isIgnoreDBByteGovernor() && !req.isIgnoreDBByteGovernor()))
            // if requestor isn't allowed to terminate, it is likely undergoing cleanup activity and exception should not be thrown
            {
              // set flag so that this message won't be logged repeatedly for the same clipboard property
              setListHitHighMarkFlag(true);

              String msg = StringUtils.concat(0, "The number of elements in this clipboard list property has exceeded WARN level. ",
                  " Maximum size: ", String.valueOf(gAlertClipboardListSizeWarn), " Property reference: ", this
                            .getReferencePageNameString(), this.getReference());
              oLog.alert("PEGA0035", msg, currentSize, gAlertClipboardListSizeWarn, null, null);

              // We generate a traceback for the first warning threshold logged for this property
              // so we can track the specific location of the code that is adding rows to this list.
              if (gAlertClipboardListSizeTraceback)
              {
                PRRuntimeException exception = new PRRuntimeException("Clipboard=ListSize\t" + msg);
                oLog.error(msg, exception);
              }
            }
          }
        }
      } // of Size limit checking ..

      // Each element takes on the read-only state of the list it joins.
      prop.setIsReadOnly(isReadOnly());

      if (prop.isPage())
      {
        // AJAX tracking always happens for page elements outside stream expansion. Clipboard
        // change tracking needs both aTrackChange and thread tracking.
        if (!aExpandingStream)
        {
          prop.trackChangeForAJAXStreams(null);
        }
        if ((aTrackChange) && (threadTrackChanges()))
        {
          prop.trackChange(null);
        }

        boolean               pageValueWasNull;
        ClipboardPageImpl pageValue;

         // retrieving the nested page value will revive it because this.mPageValue will be set.
        if (prop instanceof ClipboardPropertyImpl)
          pageValueWasNull = ((ClipboardPropertyImpl)prop).mPageValue == null;
        else
          pageValueWasNull = prop.isEmpty();
        pageValue = (ClipboardPageImpl)prop.getPageValue();
        // to auto lazy load the pages that contain a java object we have to
        // retrieve the java object from the java side
        if (!this.isSpecialJavaProperty())
        {
          // The return value is unused; the call is kept only for its effect on the page.
          pageValue.getClassName();
        }
        // A Java object is fetched only for pages that had no value before getPageValue revived
        // them. Special Java pages qualify only when no object is attached and auto list
        // subscripts are off.
        if ((pageValueWasNull) &&
             (pageValue.extendsEmbedJavaClass() ||
             (pageValue.isSpecialJavaPage() && (pageValue.getAttachedJavaObjectIfPresent() == null) && !gAutoListSubscript)))
        {
          needToGetObjectForJavaPage = true;
        }
      }

      if (needToGetObjectForJavaPage)
      {
        PRObjectWrapper wrapper = getParentJavaObject();

        if (wrapper != null)
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;

          try
          {
            if (oLog.isDebugEnabled())
              oLog.debug("getting new element from Java Page List " + getReference());

            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            // If prGetNew returns null, nothing is added to the wrapper and the element stops
            // being a special Java property.
            PRObjectWrapper newWrapper = wrapper.prGetNew(tools, this, this.getName());

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }


            if (newWrapper != null)
            {
              wrapper.prAdd(tools, this, this.getName(), index, newWrapper);
              ((ClipboardPageImpl)prop.getPageValue()).attachJavaObject(newWrapper);
            }
            else
            {
              // no new Java object, so the element is no longer treated as a special Java property
              prop.setAsSpecialJavaProperty(false);
            }
          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Page List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ( (isExecutableCreated) && (tools != null) )
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
	  
      else if(objectValueForJavaPage != null)
      {
        PRObjectWrapper wrapper = getParentJavaObject();

        if (wrapper != null)
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;

          try
          {
            if (oLog.isDebugEnabled())
              oLog.debug("adding element to Java Page List " + getReference());

            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

            wrapper.prAdd(tools, this, this.getName(), index, objectValueForJavaPage);

          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Page List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ((isExecutableCreated) && (tools != null))
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
      else if (objectValueForJavaObjectProperty != null) // add the Java object to the wrapper
      {
        PRObjectWrapper wrapper = getParentJavaObject();

        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended )
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;
          try
          {
            if (oLog.isDebugEnabled())
              oLog.debug("adding element to Java Object List " + getReference());

            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

            ((PRObjectWrapperExtended)wrapper).prAdd(tools, this, this.getName(), index, objectValueForJavaObjectProperty);

          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Page List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ((isExecutableCreated) && (tools != null))
            {
              ((IExecutable)tools).pop();
            }
          }
        }

      }


      // Storage stream tracking is skipped while expanding, so expansion does not mark the list as
      // changed.
      if(! aExpandingStream)
      {
        trackChangesForStorageStream(null,false);
      }

      // Runs for every non-lightweight addition, including during stream expansion. Tracking is
      // requested only when both the caller and the thread want it.
      noteChangeToValue(((aTrackChange) && (threadTrackChanges())), null, true);

    }   

  @Override
  public Object remove(int aIndex)
  {
    return remove(aIndex, true);
  }

  
  @Override
  public Object remove(int aIndex, boolean aTrackChange)
  {
	  return remove(aIndex, aTrackChange, false);
  }

  
  @Override
  public Object remove( int aIndex, boolean aTrackChange, boolean aOverrideReadOnly )
  {
    if (!isList())
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "remove(int)", "a List");
    }
    
    // Light-weight result lists are handed to removeResultRow before the read-only check and
    // before any change tracking.
    if (isLightWeightList()) {
      return removeResultRow(aIndex);
    }

    if( !aOverrideReadOnly && isReadOnly() )
    {
      throw new ReadOnlyException(getReference(), getClass().getName(), "remove(int, boolean)");
    }

    if (isLightweight())
    {
      // Light-weight elements are not property objects, so nothing is tracked and null is returned
      // instead of the removed value.
      getListValues().remove(aIndex - 1);
      return null;
    }

    ClipboardPropertyBase prop = (ClipboardPropertyBase) getListValues().get(aIndex - 1);
    // References are gathered before removal, because trackDeletion needs them once the element is
    // detached. When tracking is off this stays null and is passed to the AJAX tracking as null.
    List<ReferenceAndContext> ref = aTrackChange ? prop.getAllReferences() : null;
    // Back references are cleared while prop is still in the list. Each referent that still exists
    // loses its forward link, so no surviving property points at the removed element.
    updateForwardReferenceOnRemoval(prop);

    prop = (ClipboardPropertyBase) getListValues().remove(aIndex - 1);
      
    char mode = checkMode();

    // The subscript is 1-based, like aIndex. For example, removing item 2 of 4 leaves the old
    // items 3 and 4 at positions 2 and 3, and each gets its new position written to
    // pxListSubscript. Elements that hold a reference are left unchanged.
    int indexOfRemoveProp = aIndex;
    
    if( gAutoListSubscript )
    {
      if( ( mode == 'L' ) && !isReadOnly() )
      {
        List<ClipboardPropertyBase> listValues = getListValues();
        Iterator<ClipboardPropertyBase> iter = listValues.listIterator();
        int index = 1;
        while (iter.hasNext())
        {
          ClipboardPropertyBase listProp = iter.next();
          if (index >= indexOfRemoveProp)
          {
            if (!listProp.hasReference())
            {
              ((ClipboardPropertyAPI)listProp.getPageValue().getProperty("pxListSubscript")).setValue(Integer.toString(index), true);
            }
          }
          index++;
        }
      } 
    }
    
    setListHitHighMarkFlag(false);

    try
    {
      boolean removeFromObject = false;
      PRThread thread = getThread();
      // Only these modes pass the removal on to the backing Java object. Mode 'y' always does, and
      // the others only for Java-backed properties.
      if ( mode == 'y')  //Java Page List
      {
        removeFromObject = true;
      }
      else if( mode == 'L' )
      {
        if (isSpecialJavaProperty() || extendsEmbedJava(false)) {
			removeFromObject = true;
		}
      }
      else if (mode == 'l' || mode == 'o')
      {
        if (isSpecialJavaProperty()) {
			removeFromObject = true;
		}
      }
   
      // call the Java remove
      if( removeFromObject )
      {
          PRObjectWrapper wrapper = getJavaPageWrapper();
          if( wrapper == null )
          {
            wrapper = getParentJavaObject();
          }
          if( wrapper != null )
          {
            if( oLog.isDebugEnabled() )
            {
              oLog.debug( "removing element from Java Property/Page List " + getReference() );
            }

            PublicAPI tools = null;
            boolean isExecutableCreated = false;
            try
            {
            	if (thread != null)
            	{
            		tools = thread.getPublicAPI();
            		if (tools == null)
            		{ // if not found, use the session to create one
            		  // and pop it again in the finally clause
            			tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
            			// The executable is popped in the finally clause only when it was created
            			// here. One already on the thread is left alone. When there is no thread,
            			// tools stays null and prRemove receives null.
            			isExecutableCreated = true;
            		}
            	}
        	  
	            if (wrapper instanceof PRObjectWrapperExtended) {
					((PRObjectWrapperExtended) wrapper).prRemove(tools,
							this, getName(), aIndex - 1, aTrackChange,
							aOverrideReadOnly);
				} else {
					// The Java wrapper takes a 0-based index, while this method takes a 1-based
					// one.
					wrapper.prRemove(tools, this, getName(), aIndex - 1);
				}
            }
            catch( Exception ex )
            {
              throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prRemove() for Java Property/Page List " + getName() + ".  Message: " + ex.getMessage(), ex );
            } finally {
            	if (isExecutableCreated && tools != null) {
        			((IExecutable)tools).pop();
        		}
			}
          }
      }
    }
    finally
    {
      // This block runs even when the Java-side removal throws. The element has already left the
      // list by then, so it must still be detached from its parent, its page cache and the
      // list-element flag.
      ClipboardPage ppage = getParentPage();
      prop.trackChangesForStorageStream(ppage, false);
      prop.setParent(null);
      prop.setTopLevelPageCache( null );
      if (aTrackChange) {
			prop.trackDeletion(ref, ppage, this);
		}
      prop.trackAddOrDeleteForAJAXStreams(ref, ppage, this);
      prop.setIsListElementFlag( false );
      
	  if (aTrackChange) {
		  noteChangeToValue(true, null, true);
	  } else {
		 trackChangeForAJAXStreams(null);
	  }
    }

    return prop;
  }

  
  private void updateForwardReferenceOnRemoval(ClipboardPropertyBase prop) {
	Set<ReferencePropertyLink.I> backRefs = prop.getValidBackReferences(false);
	if(backRefs != null)
	{
		for(ReferencePropertyLink.I backRef : backRefs)
		{
			// The weak reference may already have been cleared. A null referent is skipped.
			ClipboardPropertyImpl referent = (ClipboardPropertyImpl) backRef.getWeakReferenceOfFixedProperty().get();
			if(referent != null)
			{
					referent.setmReferenceInformation(null);
			}
		}
		prop.setmBackReferenceInformation(null);
	}
 }

  
  
  /*package*/void mimic( ClipboardProperty aSource, boolean aCopyChangeLists, ClipboardPageBase aParentPage, ClipboardPageBase aTopLevelPage, boolean aMimicName, boolean aAvoidChangeTracking, ReferencePropertyDuplicator referencePropertyDuplicator, ClipboardObject aTargetParent )
  {
	ClipboardPropertyAPI prop = getThis();
	// A scalar declared as a reference is assigned through setValue rather than copied field by
	// field. Lists still take the full copy.
	if ( isReferringAnotherPropertyImplementation(prop) && !prop.isList() )
    {
		// for scalar properties defined as reference - avoid mimic, use setValue instead. 
		prop.setValue(aSource);
		return;
    }
	    
    ClipboardPropertyImpl target = (ClipboardPropertyImpl) prop;
    boolean releaseSource = false;
    // Virtual elements are first turned into concrete properties. releaseSource makes sure the
    // concrete copy is handed back to the factory at the end.
    if(aSource instanceof VirtualListPropertyElementWrapper)
    {
         aSource = ((VirtualListPropertyElementWrapper) aSource).getClipboardPropertyImpl(this, aTargetParent);
         releaseSource = true;
    }
    else if(aSource instanceof VirtualClipboardPropertyImpl)
    {
        aSource = ((VirtualClipboardPropertyImpl) aSource).getClipboardPropertyImpl(aParentPage);
        releaseSource = true;
    }
    // For any other implementation the copy goes through the public API only. The read-only flag
    // is lifted for the copy and set back further down.
    if (!(aSource instanceof ClipboardPropertyImpl))
    {
      ClipboardPropertyAPI source = (ClipboardPropertyAPI) aSource;
      boolean isReadOnly = target.isReadOnly();
      if (isReadOnly) {
		  target.setIsReadOnly(false); // allow setup setValue during mimic
	  }
      target.clearValue();
      if (!source.isEmpty())
      {
        if (source.isList())
        {
          if (source.isNewGenProperty())
          {
            // The association flag is forced to 'n' while elements are copied, so cached
            // association elements are not used. The finally clause restores it even if a copy
            // fails.
            char isAssoc = getmIsDefinedAsAssociation(); // keep for temporary use
            try
            { // during mimic;
              setmIsDefinedAsAssociation('n'); // as not to "cheat" on any
                                               // cached elements
              Iterator iterator = source.iterator();
              while (iterator.hasNext())
              {
                ClipboardProperty sourceToMimic = (ClipboardProperty) iterator.next();
                ClipboardPropertyImpl copyProp;
                if (target.checkMode() == 'l')
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, sourceToMimic, 's');
                }
                else
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                }
                // The element is added to the list before it is mimicked, so the recursive copy
                // already sees its parent.
                addToList( false, 0, copyProp, true, true, true );

                copyProp.mimic(sourceToMimic, aCopyChangeLists, aParentPage, aTopLevelPage, true, aAvoidChangeTracking,referencePropertyDuplicator, aTargetParent);
              }
            }
            finally
            {
              setmIsDefinedAsAssociation(isAssoc);
            }
          }
          else
          {
            Iterator iter = source.iterator();
            while (iter.hasNext()) {
				add(iter.next(), !aAvoidChangeTracking /*aTrackChange*/ );
			}
          }
        }
        else
        {
          target.setValue(source.getValue(source.checkMode()), aAvoidChangeTracking);
        }
      }

      target.setAttrErrorFlag(source.hasAttrError());
      target.setAttrEncryptedFlag(source.isEncrypted());
      target.setAttrIncompatibleFlag(source.hasAttrIncompatible());
      target.setAttrProtectedFlag(source.hasAttrProtected());
      target.setAttrUndefinedFlag(source.hasAttrUndefined());
      target.setIsDefinedAsLightweightFlag(source.isLightweight());

      // copy message messages from source to target
      target.setmMessages(source.getMessageListInternal());
      overrideTargetPropertyMode( source );

      if (aMimicName) {
		  target.mName = source.getName();
	  }

      if (aCopyChangeLists) {
		  ChangedPropertyListsImpl.copyChangeList(source, target, aParentPage, aTopLevelPage);
	  }
      if(source.getmRuntimeQualifierMap() != null && source.getmRuntimeQualifierMap().size() > 0)
      {
      	setmRuntimeQualifierMap( new HashStringMap(source.getmRuntimeQualifierMap()));
      }
      if (aAvoidChangeTracking) {
 	    	  target.trackChangeForAJAXStreams(null);
 	    	  target.trackChangesForStorageStream(null, false);
      }
      else
      {
          target.noteChangeToValue(true, null, false); // set the value to the right place in the change lists
      }
      if (isReadOnly) {
		  target.setIsReadOnly(true);
	  }
       return;
    }

    ClipboardPropertyImpl source = (ClipboardPropertyImpl) aSource;
    // A Java-backed property still in the default ' ' state is copied as 'I'.
    if (source.getmValueIs() == ' ' && source.isSpecialJavaProperty())
    {
      // a special Java property still in the default non-state ' ' is treated as 'I'
      target.setmValueIs('I');
    }
    else
    {
      target.setmValueIs(source.getmValueIs());
    }
    target.setAttrErrorFlag(source.isAttrErrorFlag());
    target.setAttrIncompatibleFlag(source.isAttrIncompatibleFlag());
    target.setAttrProtectedFlag(source.isAttrProtectedFlag());
    target.setAttrUndefinedFlag(source.isAttrUndefinedFlag());
    target.setIsDefinedAsLightweightFlag(source.isDefinedAsLightweightFlag());

    if (source.getmLW() != null)
    {
      if (target.getmLW() == null) {
		  target.setmLW(new LW());
	  }
      target.getmLW().mLightweightListClass = source.getmLW().mLightweightListClass;
    }

    StringMap referenceDataObjKeys = source.getRuntimeDataObjectKeys();
    if (referenceDataObjKeys != null) {
		target.setRuntimeDataObjectKeys(referenceDataObjKeys);
	}

    StringMap referencedataObjParams = source.getRuntimeDataObjectParams();
    if (referencedataObjParams != null) {
		target.setRuntimeDataObjectParams(referencedataObjParams);
	}

    // The association state is reset to undefined on the copy rather than taken from the source.
    target.setmIsDefinedAsAssociation('u'); // set to undefined

    target.setmIsDefinedAsAutoPopulate( source.getmIsDefinedAsAutoPopulate() );

    String assocDeclareTemplate = source.getmAssocDeclareTemplate();
    if( assocDeclareTemplate != null )
    {
      target.setmAssocDeclareTemplate( assocDeclareTemplate );
    }

    target.setUseAssocKeyAtRuntimeFlag(source.isUseAssocKeyAtRuntimeFlag());

    target.setIsDefAsRetrieveEachPageSeperately(source.getIsDefAsRetrieveEachPageSeperately());

    List sourceMessages = source.getmMessages();
    if( sourceMessages != null )
    {
      target.setmMessages(new LinkedList(sourceMessages)); // make copy
    }

    // The property info is shared with the source, while the message list above gets a new list.
    target.mInfo = source.mInfo;

    if (aMimicName) {
		target.mName = source.mName;
	}

    if (aCopyChangeLists) {
		ChangedPropertyListsImpl.copyChangeList(source, target, aParentPage, aTopLevelPage);
	}

    if(source.getmRuntimeQualifierMap() != null && source.getmRuntimeQualifierMap().size() > 0)
    {
    	setmRuntimeQualifierMap( new HashStringMap(source.getmRuntimeQualifierMap()));
    }
    switch (target.checkMode())
    {
		case 'l':
		case 'L':
		case 'o':
		// An undefined target mode is treated as a list, so a container is always created for it.
		case 'u': // if undefined force create a list
		case 'y':
      {
        initContainer();
		   if (isLightweight()){
				if ( source.getmLW() != null )
				{
					if ( getmLW() == null )
					{
						setmLW(new LW());
					}
					if ( source.getmLW().mLightweightListColumns != null )
					{
						getmLW().mLightweightListColumns = (ArrayList)source.getmLW().mLightweightListColumns.clone();
					}
					if ( source.getmLW().mLightweightListDefinitions != null )
					{
						getmLW().mLightweightListDefinitions = (ArrayList)source.getmLW().mLightweightListDefinitions.clone();
					}
				}
              Iterator iterator = source.iterator();
              // copy the cached rows
              while (iterator.hasNext())
              {
              	String [] row = (String[])iterator.next();
              	// Each row array is copied, so editing a row of the copy leaves the source row
              	// unchanged. Column and definition lists are cloned only at the list level.
              	String [] rowCopy = new String[row.length];
              	System.arraycopy(row, 0, rowCopy, 0, row.length);
          		mListValues.add(rowCopy);
              }
              break;
		   }
         char isAssoc = getmIsDefinedAsAssociation(); // keep for temporary use
         try
         { // during mimic;
           setmIsDefinedAsAssociation('n'); // as not to "cheat" on any cached
                                            // elements

              Iterator iterator = source.iterator();
              while (iterator.hasNext())
              {
                ClipboardProperty sourceToMimic = (ClipboardProperty) iterator.next();
                ClipboardPropertyImpl copyProp;
                if (target.checkMode() == 'l')
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, sourceToMimic, 's');
                }
                else
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                }

                // (recursively) mimic actual content of list and make new list items, on target
                addToList( false, 0, copyProp, true, true, true );

                copyProp.mimic(sourceToMimic, aCopyChangeLists, aParentPage, aTopLevelPage, true, aAvoidChangeTracking,referencePropertyDuplicator, aTargetParent);
              }
         }
         finally
         {
           setmIsDefinedAsAssociation(isAssoc);
         }

        break;
      }
      case 'G':
      case 'g':
      case 'S':
      case 'O':
      case 'U': // undefined did as page below
      {
        // A Java-backed source may not have built its page yet. Reading it here makes mPageValue
        // available for the check below.
        if ( source.mPageValue == null && source.isSpecialJavaProperty() )
        {
          // Prefetch the page value of the source
          source.getPageValue();
        }
        
        // Check if the source property of embedded Java page/page list has a page or not, if not create it.
        if (!source.isSpecialJavaProperty() && source.isListElement())
        {
          ClipboardPropertyImpl parentProperty = (ClipboardPropertyImpl)source.getParentProperty();
          if ( parentProperty != null && parentProperty.isSpecialJavaProperty())
          {
            source.getPageValue();
          }
        }
        
        if( source.mPageValue == null)
        {
          target.mPageValue = null;
        }
        else
        {
          char isAssoc = getmIsDefinedAsAssociation(); // keep for temporary use
          try
          {
            setmIsDefinedAsAssociation('n');

            ClipboardPageImpl copyPage = new ClipboardPageImpl();
            // A new empty page is installed first, then filled from the source. The target never
            // shares the source page.
            target.setValueOverride( copyPage,true, true, true, true);
            
            target.mPageValue.putAll(source.mPageValue, (byte)1, aAvoidChangeTracking, aTopLevelPage,true, referencePropertyDuplicator);
            
            
            List messages = source.mPageValue.getMessages();
            if ( messages != null )
            {
              target.mPageValue.setMessages(new LinkedList(messages)); // make copy
            }

            target.mPageValue.setPageStatus(source.mPageValue.getValidity());

          }
          finally
          {
            setmIsDefinedAsAssociation(isAssoc);
          }
        }
        break;
      }
      case 'J':
      {
        if (source.getmObjectValue() != null) {
			setmObjectValue(source.getmObjectValue());
		}
        break;
      }
      case 's':
      {
        // Native data is fetched for the target's type, which may differ from the source's.
        target.setPropertyValue( (String)source.getValue( 's',true ));
        target.setCachedNativeData( source.getCachedNativeData( target.checkType() ) );
        if (isSpecialJavaProperty())
        {
          setJavaPropertyValue(target.mStringValue);
        }
        break;
      }
      default:
      {
        break;
      }
    }

    // update encrypted flag after source clone
    target.setAttrEncryptedFlag(source.isAttrEncryptedFlag());
    
    if ( source.mPropertyStream == null)
    {
      target.mPropertyStream = null;
    }
    else
    {
      target.mPropertyStream = source.mPropertyStream.copy();
    }    

    if (aAvoidChangeTracking)
    {
      // No change note is made here, so the set flag is copied directly to keep the copy's state
      // the same as the source's.
      target.setValueHasBeenSetFlag(source.isValueHasBeenSetFlag());
      target.trackChangeForAJAXStreams(null);
    }
    else
    {
      target.noteChangeToValue(true, null, false); // set the value to the right place in the change lists
    }

    if (source.getmReferenceInformation() != null && referencePropertyDuplicator !=null )
    {
    	// The duplicator may defer the link until the whole copy is done. When it does not take
    	// the link, the link is copied and attached here right away.
    	if(!referencePropertyDuplicator.addForwardReference(this, source))
    	{
    		ReferencePropertyLink.I copyOfLink = ReferencePropertyLinkBuilder.copy(source.getmReferenceInformation());
		target.setmReferenceInformation(copyOfLink);
		target.setmIsDefinedAsReference( source.getmIsDefinedAsReference() );
    	}
    }

    if( source.hasBackReference() && referencePropertyDuplicator !=null )
    {
    	if(!referencePropertyDuplicator.addBackReference(this, source))
    	{
    		Set<ReferencePropertyLink.I> backRefInformation = new HashSet<ReferencePropertyLink.I>();
    		Set<ReferencePropertyLink.I> backReferencesCopy = source.getmBackReferenceInformation(true);
    		Iterator<ReferencePropertyLink.I> backReferencesCopyIter = backReferencesCopy.iterator();
    		while(backReferencesCopyIter.hasNext())
    		{
    			// Each back link is copied and, where the source can resolve it, fixed to the
    			// physical property. Links that cannot be resolved are kept unfixed.
    			ReferencePropertyLink.I backLink = ReferencePropertyLinkBuilder.copy(backReferencesCopyIter.next());
    			if ( ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled() && target.getmBackReferenceInformation(false).contains( backLink ) )
    			{
    				ReferencePropertyLink.oCopyOperationsLog.debug( "    adding duplicate back reference" );
    			}

    			ClipboardPropertyImpl referenceProperty = (ClipboardPropertyImpl)backLink.getReferenceProperty( source );
    			if ( referenceProperty != null )
    			{
    				((ReferencePropertyLinkBase) backLink).fixToPhysicalProperty(referenceProperty);
    			}
    			backRefInformation.add(backLink);
    		}        
    		target.setmBackReferenceInformation(backRefInformation);
    	}
    }
        
    if ( releaseSource )
    {
      ClipboardPropertyFactory.release(aSource);
    }
  }


  private void overrideTargetPropertyMode( ClipboardPropertyAPI source )
  {
    PropertyInfoAPI.I sourceInfo = source.getPropertyInfo();
    // The mode is only replaced when the source knows it. Otherwise the target keeps its own info.
    if( !sourceInfo.isModeUnknown() ) {
		mInfo = validateAndGetInfo( sourceInfo );
	}
  }


  private PropertyInfoAPI.I validateAndGetInfo( PropertyInfoAPI.I source )
  {
    // Info that is not a PropertyInfoImpl is looked up again in the dictionary cache by its entry
    // code.
    if( !( source instanceof PropertyInfoImpl ) ) {
		return DictionaryCacheImpl.getPropertyInfo( source.getEntryCode() );
	}

    return source;
  }

  
  private void adjustListSubScriptInPageList( int aFromIndex )
  {
    // Indexes are 0-based and the subscripts written are 1-based. For example, element 0 gets "1".
    adjustListSubScriptInPageList( aFromIndex, mListValues.size() - 1 );
  }


  private void adjustListSubScriptInPageList( int aFromIndex, int aToIndex )
  {
    // An end past the last element is clamped. On an empty list the end becomes -1 and the loop
    // does not run.
    if( aToIndex >= mListValues.size() )
    {
      aToIndex = mListValues.size() - 1;
    }

    for( int i=aFromIndex; i <= aToIndex; i++ )
    {
      ClipboardPropertyBase prop = (ClipboardPropertyBase)mListValues.get( i );
      ClipboardPage cp = prop.getPageValue();
      cp.putString( "pxListSubscript", Integer.toString( i + 1 ) );
    }
  }


  private void adjustListSubScriptInLightweightList( int aFromIndex )
  {
    adjustListSubScriptInLightweightList( aFromIndex, getListValues().size() - 1 );
  }


  private void adjustListSubScriptInLightweightList( int aFromIndex, int aToIndex )
  {
	
    List listValues = getListValues();
    
    if( aToIndex >= listValues.size() )
    {
      aToIndex = listValues.size() - 1;
    }

    for( int i=aFromIndex; i <= aToIndex; i++ )
    {
      String[] theRow = (String[])listValues.get( i );
			// Column 0 of a light-weight row holds the subscript, 1-based.
			theRow[0] = Integer.toString(i + 1);
    }
  }

  
  @Override
  public ClipboardProperty copy() {
		// The copy uses a fresh duplicator, so reference links are resolved only within this copy.
		ClipboardPropertyImpl prop=(ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, this);
		ReferencePropertyDuplicator referencePropertyDuplicator = AfterCopy_ReferencePropertyDuplicator.create();
		prop.mimic(this, referencePropertyDuplicator, getParent() );
		return prop;
  }


	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
    //       PUBLIC METHODS
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	
	//-----------------------------------------------------------------------
	// expandedSize
	//-----------------------------------------------------------------------
	@Override
	public int expandedSize()
	{	//   The number of real elements in the array list in this property. 
		//   Use this to "loop" through a list.  If a full expand has not been done, this will only return those that are already expanded.
		
		if (mListValues != null)
		{
			// A lightweight list counts its virtual container, not mListValues.
			if (isLightWeightList())
				return getmVL().mVirtualListContainer.size();
			else
				return mListValues.size();
		}
		else
		{
			// A page property reports the page's own expanded size. A property with neither a list
			// nor a page reports 0.
			if (mPageValue != null) 
				return mPageValue.expandedSize();
			else
				return 0;
		}
	}


	//-----------------------------------------------------------------------
	// expandStream
	//-----------------------------------------------------------------------
	@Override
	public void expandStream()
	{	
		// Only this level is expanded. Children keep their streams until they are used.
		expandStream(false); // no need to expand all children when property expands
	}//expandStream()

 
	/**
	 * Returns true if the embedded page class of this property extends an embedded Java class.
	 * @param aLookupDictionary whether or not to look up the dictionary definition first
	 * @return true if the embedded page class extends an embedded Java class
	 */
	private boolean extendsEmbedJava(boolean aLookupDictionary)
	{
		if (aLookupDictionary)
			lookupDictionaryDefinition();
		
		// mInfo must be set here; with aLookupDictionary false, the caller must already have done
		// the lookup.
		String className = getPropertyInfo().getSpecificEmbeddedPageClass();
		
		Dictionary dictionary = getDictionary();
		return ClipboardUtilitiesImpl.extendsEmbedJava(dictionary, className);
	}	

	
	//-----------------------------------------------------------------------
	// expandStream
	//-----------------------------------------------------------------------
	@Override
	public void expandStream(boolean aExpandAllLevels)
	{		
		// The stream is taken and cleared before anything else, so it is consumed only once. Any
		// nested call that reaches expandStream again, including from the dictionary lookup or
		// addToList below, finds no stream and skips the stream step. If the stream is invalid, it
		// has already been dropped before the error is thrown.
		StorageStream pstream = mPropertyStream;
		mPropertyStream = null;
		
		// The mode must be resolved from the dictionary before the mode branches below can be
		// tested.
		if (isUnknown() || mInfo.getMode() == 'u')
			lookupDictionaryDefinition();

		if (isList())
		{
			// This guarantees mListValues is non-null before the size loops read it.
			initContainer();
			if (mInfo.getMode() == 'y')
			{	//since the stream may be null, go by what Java reports and how much is in mListValues
				
				// Only appends and never removes elements. If Java reports 3 and the list holds 1,
				// two new 'r' elements are added. A list longer than the Java size is left as it
				// is.
				int objectListSize = getJavaPropertySize();
				
				while (mListValues.size() < objectListSize)
					addToList(false, 0, ClipboardPropertyFactory.acquire(this, 'r'), true, false, true);
			}
			else if (mInfo.getMode() == 'L')
			{
				// This runs only when there is no stream; with a stream, the list is filled by
				// adoptList below. extendsEmbedJava(true) performs a dictionary lookup first.
				if (pstream == null && (isSpecialJavaProperty() || extendsEmbedJava(true)))
				{
					int objectListSize = 0;
					//since the stream may be null, go by what Java reports and how much is in mListValues
	
					objectListSize = getJavaPropertySize();
					
					while (mListValues.size() < objectListSize)
						addToList(false, 0, ClipboardPropertyFactory.acquire(this, 'S'), true, false, true);
				}
			}
			else if (mInfo.getMode() == 'l' && isSpecialJavaProperty())
			{	//since the stream may be null, go by what Java reports and how much is in mListValues
				
				int objectListSize = getJavaPropertySize();
				
				while (mListValues.size() < objectListSize)
					addToList(false, 0, ClipboardPropertyFactory.acquire(this, 's'), true, false, true);
			}
		}

		if (pstream != null) //means there is a stream
		{
			try
			{
				// && binds tighter than ||, so this reads isPage() || (mode '?' &&
				// pstream.isPage()). With an unresolved '?' mode, the stream itself decides
				// whether this is a page or a list.
				if (isPage() || mInfo.getMode() == '?' && pstream.isPage())
				{
					mPageValue = (ClipboardPageImpl)pstream.toLegacyPage();
					// The expanded page takes this property's current read-only flag.
					// setIsReadOnly does not reach into a page that is still in stream form.
					mPageValue.setIsReadOnly(isReadOnly());
					// 'I' marks the value as set but not yet validated. hasValidValue and
					// hasInvalidValue call validate only in this state.
					setmValueIs('I');

					mPageValue.setParent(this);
				}
				else if (isList() || mInfo.getMode() == '?' && !pstream.isPage())
				{
					pstream.adoptList(this, aExpandAllLevels);
					setmValueIs('I');
				}
			}
			catch (InvalidStreamError e)
			{
				// The stream error is rethrown unchecked with the property name included. The
				// stream has already been cleared by this point, so a later call does not retry
				// it.
				throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
			}
		}
	}//expandStream


	//-----------------------------------------------------------------------
	// setPropertyInfo
	//-----------------------------------------------------------------------
	@Override
	public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo)
	{
		// A null argument is ignored and leaves mInfo and the flags unchanged.
		if (aPropertyInfo != null)
		{
			// Setting the info also marks the property as coming from the dictionary and prepares
			// list containers for the new mode.
			mInfo = validateAndGetInfo(aPropertyInfo);
			setFromDictionaryFlag(true);
			initContainer();
		}
	}

	
	//-----------------------------------------------------------------------
	// getPropertyInfo
	//-----------------------------------------------------------------------
	@Override
	public PropertyInfoAPI.I getPropertyInfo()
	{
		// Returns mInfo as it is, without a dictionary lookup.
		return mInfo;
	}

	
	//-----------------------------------------------------------------------
	// checkMode
	//-----------------------------------------------------------------------
	@Override
	public char checkMode()
	{
		// Unlike getMode, this does no dictionary lookup and returns whatever mode mInfo currently
		// holds. mInfo must already be set.
		return mInfo.getMode();
	}


	//-----------------------------------------------------------------------
	// checkType
	//-----------------------------------------------------------------------
	@Override
	public char checkType()
	{
		// No dictionary lookup is done here, unlike getType.
		return mInfo.getType();
	}


	//-----------------------------------------------------------------------
	// getMode
	//-----------------------------------------------------------------------
	@Override
	public char getMode()
	{
		lookupDictionaryDefinition();
		
		// A '?' mode on a special Java property is resolved by asking the attached Java wrapper,
		// and the answer is stored with setMode.
		if (mInfo.getMode() == '?' && isSpecialJavaProperty())
			setMode(getModeFromWrapper());
		
		return mInfo.getMode();
	}//getMode


	//-----------------------------------------------------------------------
	// getModeFromWrapper
	//-----------------------------------------------------------------------
	private char getModeFromWrapper()
	{
		ClipboardPageImpl parent = (ClipboardPageImpl)getParentPage();
		if (parent != null)
		{
			// Returns '?' when there is no parent page or no attached wrapper, which leaves
			// getMode with an unresolved mode.
			PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended)parent.getAttachedJavaObject(false);
			if (wrapper != null)
			{
				PRThread thread = getThread();
				PublicAPI tools = null;
				boolean isExecutableCreated = false;
				if (thread != null)
				{
					tools = thread.getPublicAPI();
					// A thread without a PublicAPI gets a temporary executable here. It is popped
					// in the finally block only when it was created here, so an existing PublicAPI
					// is never popped. If the thread is null, tools stays null and is passed on as
					// null.
					if (tools == null)					// not there yet
					{
						tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
						isExecutableCreated = true;
					}
				}
				
				try
				{
					return wrapper.prGetMode(tools, this, getName());
				}
				finally
				{
					if (isExecutableCreated && tools != null)
					{
						((IExecutable)tools).pop();
					}
				}
			}
		}
		
		return '?';
	}//getModeFromWrapper

	
	//-----------------------------------------------------------------------
	// isSpecialJavaProperty
	//-----------------------------------------------------------------------
	@Override
	public boolean isSpecialJavaProperty()
	{
		// The getter and the setter must use this same bit mask.
		return getBooleanFlag(68719476736L);
	}


	//-----------------------------------------------------------------------
	// setAsSpecialJavaProperty
	//-----------------------------------------------------------------------
	@Override
	public void setAsSpecialJavaProperty(boolean aValue)
	{
		// Don't mark pzJavaPageObject as special java property.
		setBooleanFlag(68719476736L, aValue && !mName.equals("pzJavaPageObject"));
	}


	//-----------------------------------------------------------------------
	// getModeName
	//-----------------------------------------------------------------------
	@Override
	public String getModeName()
	{
		lookupDictionaryDefinition();
		
		return PropertyInfoBase.getModeName(mInfo.getMode());
	}//getModeName


	//-----------------------------------------------------------------------
	// getTypeName
	//-----------------------------------------------------------------------
	@Override
	public String getTypeName()
	{
		lookupDictionaryDefinition();
		
		return PropertyInfoBase.getTypeName(mInfo.getType());
	}//getTypeName


	//-----------------------------------------------------------------------
	// getReference
	//-----------------------------------------------------------------------
	@Override
    public String getReference()
    {
        // A null relative page yields a fully qualified reference. Auto-populate links are not
        // resolved here.
        return getReferenceObject(null).toString();
    }//getReference

    
	//-----------------------------------------------------------------------
	// getReference
	//-----------------------------------------------------------------------
	@Override
    public String getReference(ClipboardPage aRelativeTo)
    {
        return getReferenceObject(aRelativeTo).toString();
    }//getReference

    
	//-----------------------------------------------------------------------
	// getReferenceObject
	//-----------------------------------------------------------------------
	@Override
	public PropertyReferenceImpl getReferenceObject(ClipboardPage aRelativeTo)
	{
		return getReferenceObject(aRelativeTo, true);
	}

	
	//-------------------------------------------------------------------
	// getReferenceObject
	//-------------------------------------------------------------------
	/**
	 * Returns this property as a PropertyReference object, allowing callers to decide whether or not
	 * New Gen auto-populate links are resolved to their source page name.
	 * 
	 * <b>NOTE:</b> Unless there is a compelling reason to avoid auto-populate page resolution,
	 * getReferenceObject(ClipboardPage aRelativeTo) should be used instead of this method.
	 *
	 * @param aRelativeTo the ClipboardPage to which the returned PropertyReference should be relative to, or null for a FQPRef.
	 * @param bypassReferences True if auto-populate link resolution should be skipped, false otherwise.
	 * @return A PropertyReferenceImpl object that represents this property either as a FQPRef or relative to the
	 *			provided page parameter.
	 */
	public PropertyReferenceImpl getReferenceObject(ClipboardPage aRelativeTo, boolean bypassReferences)
    {
		PropertyReferenceImpl ref = PropertyReferenceFactory.acquire();
		if(ref == null)
			oLog.fatal("getReferenceObject(): Null reference object returned from PropertyReferenceFactory for: " + getName());
		
		ClipboardPage topPage = null;
		ClipboardProperty thisProp = this;
		
		// Walks upward from this property, prepending one segment per level. For Name on a page
		// held in element 2 of list Items on top page Work, the segments end up as Work, then
		// Items with subscript "2", then Name.
		while (true)
		{
			ClipboardProperty parentProp = thisProp.getParentProperty();

            // Auto-populate link: use the name of the source page instead.
            if (!bypassReferences && thisProp instanceof ClipboardPropertyBase &&
            		((ClipboardPropertyBase)thisProp).getmReferenceInformation() != null &&
            		((ClipboardPropertyBase)thisProp).getmReferenceInformation().isThisNewGenAutoPopulateLink() )
            {
            	// An auto-populate link replaces everything above it with its source page name and
            	// ends the walk. topPage stays null, so no page name is added in front of it.
            	ref.add(0, ((ClipboardPropertyBase)thisProp).getmReferenceInformation().getSourcePageName(), null);
         	    break;
            }

            if (parentProp == null)
			{
				// An unnamed top property adds no segment.
				if (thisProp.getName().length() > 0)
				 	ref.add(0, thisProp.getName(), null);
			}
			else if (parentProp.isList())
			{
				// Every child of a list must be marked as a list element. Anything else is
				// reported as a corrupt list.
				if (!thisProp.isListElement())
					throw new PRRuntimeException("corrupt list: property in list " + parentProp.getReference() + " is not marked as list element");
				else
					ref.add(0, parentProp.getName(), Integer.toString(thisProp.indexOf()));
				
				// The list property's name was just added with the element's subscript, so the
				// walk skips the list level and goes straight to the list's own parent.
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
				if (topPage == null)
					ref.add(0, null, null);	//${some-singular-page.}
				break;
			}
			
			thisProp = parentProp;
			// Stops as soon as the walk reaches the property whose page is aRelativeTo, so the
			// reference is relative to that page instead of the top page.
			if (thisProp.getPageValue() == aRelativeTo)
			{
				topPage = aRelativeTo;
				break;
			}
		}
		
        if (topPage != null)
		{
			// When the walk stopped at aRelativeTo, a null page segment is prepended instead of a
			// page name.
			if (topPage != aRelativeTo)
				ref.add(0, topPage.getName(), null);
			else
				ref.add(0, null, null); //${.}
		}
        // The result is the pooled instance looked up by the string form of the built reference,
        // not ref itself. ref goes back to the factory on the next line and must not be used or
        // returned after that.
        PropertyReferenceImpl cachedRef = PropertyReferencePoolImpl.get(ref.toString());
        PropertyReferenceFactory.release(ref);
        return cachedRef;
        
    }//getReferenceObject(ClipboardPage, boolean)


	//-----------------------------------------------------------------------
	// getAbsoluteReference
	//-----------------------------------------------------------------------
	@Override
	public String getAbsoluteReference()
	{
		// Passes false, so auto-populate links are replaced by their source page name.
		return getReferenceObject(null, false).toString();
	}//getAbsoluteReference

    
	//-----------------------------------------------------------------------
	// isReadOnly
	//-----------------------------------------------------------------------
	@Override
	public boolean isReadOnly()
	{
		return isReadOnlyFlag();
	}

	
	//-----------------------------------------------------------------------
	// setIsReadOnly
	//-----------------------------------------------------------------------
	@Override
	public void setIsReadOnly(boolean aValue)
	{
		// Returns early when the flag is unchanged, which stops repeated recursion through the
		// children.
		if (isReadOnlyFlag() == aValue)
			return;
		
		setIsReadOnlyFlag(aValue);
		
		// Only already expanded children are updated. A pending stream picks up the flag later,
		// when expandStream copies it to the page.
		if (mPropertyStream == null) 
		{
			// Lightweight and virtual lists hold no element property objects, so there is nothing
			// to walk.
			if (isList() && !isLightweight() && !isVirtualProperty())
			{
				// Expanded list
				for(Iterator iterator = getListValues().iterator(); iterator.hasNext();)
					((ClipboardPropertyImpl)iterator.next()).setIsReadOnly(aValue);
			}
			else if (isPage())
			{
				((ClipboardPageAPI)getPageValue()).setIsReadOnly(aValue);
			}
		}	
	}//setIsReadOnly(boolean)


	//-----------------------------------------------------------------------
	// getType
	//-----------------------------------------------------------------------
	@Override
	public char getType()
	{
		lookupDictionaryDefinition();		
		return mInfo.getType();
	}//getType


	//-----------------------------------------------------------------------
	// setAsIncompatible
	//-----------------------------------------------------------------------
	@Override
	public void setAsIncompatible()
	{
		// The flag is always written on the object getThis resolves to. When that is another
		// implementation, it is asked to set its own state first.
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsIncompatible();
		
		((ClipboardPropertyImpl)prop).setAttrIncompatibleFlag(true);
	}//setAsIncompatible


	//-----------------------------------------------------------------------
	// setAsCompatible
	//-----------------------------------------------------------------------
	@Override
	public void setAsCompatible()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsCompatible();
		
		((ClipboardPropertyImpl)prop).setAttrIncompatibleFlag(false);
	}//setAsCompatible


	//-----------------------------------------------------------------------
	// setAsInitialized
	//-----------------------------------------------------------------------
	@Override
	public void setAsInitialized()
	{	ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsInitialized();
		
		((ClipboardPropertyImpl)prop).setmValueIs('I');
	}//setAsInitialized


	//-----------------------------------------------------------------------
	// setAsInvalid
	//-----------------------------------------------------------------------
	@Override
	public void setAsInvalid()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsInvalid();
		
		((ClipboardPropertyImpl)prop).setmValueIs('X');
	}//setAsInvalid


	//-----------------------------------------------------------------------
	// setAsValid
	//-----------------------------------------------------------------------
	@Override
	public void setAsValid()
	{	
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsValid();
		
		((ClipboardPropertyImpl)prop).setmValueIs('V');
	}//setAsValid


	//-----------------------------------------------------------------------
	// hasPropertyStream
	//-----------------------------------------------------------------------
	@Override
	public boolean hasPropertyStream()
	{
		return mPropertyStream != null;
	}//hasPropertyStream


	//-----------------------------------------------------------------------
	// hasAttrError
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrError()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrError(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrErrorFlag();
	}//hasAttrError


	//-----------------------------------------------------------------------
	// hasAttrIncompatible
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrIncompatible()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrIncompatible(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrIncompatibleFlag();
	}//hasAttrIncompatible


	//-----------------------------------------------------------------------
	// hasAttrProtected
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrProtected()
	{
		return hasAttrProtected(false);
	}//hasAttrProtected


	//-----------------------------------------------------------------------
	// hasAttrProtected
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrProtected(boolean aAvoidAssociationCheck)
	{
		ClipboardPropertyAPI prop = getThis(false, false);
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrProtected(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrProtectedFlag();
	}//hasAttrProtected


	//-----------------------------------------------------------------------
	// hasAttrUndefined
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrUndefined()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrUndefined(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrUndefinedFlag();
	}//hasAttrUndefined


		
	//-----------------------------------------------------------------------
	// hasInvalidValue
	//-----------------------------------------------------------------------
	@Override
	public boolean hasInvalidValue()
	{
		ClipboardPropertyAPI lThis = getThis();
				
		if (isReferringAnotherPropertyImplementation(lThis))
			return lThis.hasInvalidValue();	//todo: should remember it at the other reference
	
		// Expanding first sets mValueIs from the stream, so the state checked below is current.
		lThis.expandStream();
		
		ClipboardPropertyImpl prop = (ClipboardPropertyImpl)lThis;
		// validate runs only for 'I'. A value already marked 'V' or 'X' keeps its result.
		if (prop.getmValueIs() == 'I')
			prop.validate();
		
		return prop.getmValueIs() == 'X';
	}//hasInvalidValue


	//-----------------------------------------------------------------------
	// hasValidValue
	//-----------------------------------------------------------------------
	@Override
	public boolean hasValidValue()
	{
		ClipboardPropertyAPI lThis = getThis();
				
		if (isReferringAnotherPropertyImplementation(lThis))
			return lThis.hasValidValue(); //todo: should remember it at the other reference
	    
		lThis.expandStream();
		
		ClipboardPropertyImpl prop = (ClipboardPropertyImpl)lThis;
		if (prop.getmValueIs() == 'I')
			prop.validate();

		return prop.getmValueIs() == 'V';
	}//hasValidValue


	//-----------------------------------------------------------------------
	// hasValue
	//-----------------------------------------------------------------------
	@Override
	public boolean hasValue()
	{
		ClipboardPropertyAPI lThis = getThis();
				
		if (isReferringAnotherPropertyImplementation(lThis))
			return lThis.hasValue(); //todo: should remember it at the other reference

		lThis.expandStream();
		
		ClipboardPropertyImpl prop = (ClipboardPropertyImpl)lThis;
		// Any state other than ' ', including 'X', counts as having a value.
		return prop.getmValueIs() != ' ';
	}//hasValue


	//-----------------------------------------------------------------------
	// getPageValue
	//-----------------------------------------------------------------------
	@Override
	public ClipboardPage getPageValue(String aGroupSubscript)
	{
		if (isIndistinctGroup() || isPage() || checkMode() == 'G')
		{
			// An indistinct group is switched to 'G' mode before expansion. If the property is
			// still not a page after that, the call falls through to WrongModeException.
			if (isIndistinctGroup())
				setMode('G');
			
			expandStream(); 
	
			if (isPage())
			{
				initContainer();
				ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
		            
				// A missing subscript returns null rather than throwing.
				if (prop == null)
					return null;
				
				return prop.getPageValue();
			}
		}
		
		throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getPageValue(String)", "a Page or Group");
	}

	
	//-----------------------------------------------------------------------
	// getStringValue
	//-----------------------------------------------------------------------
	@Override
	public String getStringValue(String aGroupSubscript)
	{
		expandStream();
			
		// The mode is set to 'g' only after expansion. A property that is not a page after that
		// throws WrongModeException.
		if (isIndistinctGroup())
			setMode('g');
		
		if (isPage())
		{
			initContainer();
			ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
		    
			if (prop == null)
				return null;
			
			return prop.getStringValue();
		}
		
		throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getStringValue(String)", "a Page or Group");
	}

	
	//-----------------------------------------------------------------------
	// initContainer
	//-----------------------------------------------------------------------
	@Override
	void initContainer()
	{
		// Initialize mLW data structures if property is a list.
		if (isList())
		{
			if (mListValues == null)
			{
				// A newly created list also resets the high-mark flag, so it does not carry state
				// over from an earlier list.
				mListValues = new ArrayList<>();
				setListHitHighMarkFlag(false);
			}

			if (isLightweight())
			{
				if (getmLW() == null)
				{
					setmLW(new ClipboardPropertyBase.LW());
				}
				if (getmLW().mLightweightListColumns == null)
				{
					getmLW().mLightweightListColumns = new ArrayList<>();
					// A newly created lightweight list starts with one column, pxListSubscript.
					// The column names and definitions are parallel lists: the definition added
					// below at index 0 describes this column.
					getmLW().mLightweightListColumns.add("pxListSubscript");
				}
				if (getmLW().mLightweightListDefinitions == null)
				{
					getmLW().mLightweightListDefinitions = new ArrayList<>();
					ImmutablePropertyInfo columnInfo = DictionaryCacheImpl.getPropertyInfo("s?N");
					getmLW().mLightweightListDefinitions.add(columnInfo);		// default column definition
				}
			}
		}
	}//initContainer()


	//-----------------------------------------------------------------------
	// isEmpty
	//-----------------------------------------------------------------------
	@Override
	public boolean isEmpty()
	{
		return isEmpty(false);
	}

	
	//-----------------------------------------------------------------------
	// isEmpty
	//-----------------------------------------------------------------------
	@Override
	public boolean isEmpty(boolean aAvoidAutoChain)
	{		
		return isEmpty(aAvoidAutoChain, false);
	}//isEmpty


	//-----------------------------------------------------------------------
	// isEmpty
	//-----------------------------------------------------------------------
	@Override
	public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck)
	{		
		// The stream is expanded first so that mValueIs and the containers reflect the stored
		// value.
		expandStream();
		
		if (isUnknown())
			lookupDictionaryDefinition();
		
		// The check is made on the property getThis resolves to. When that is another
		// implementation, the answer comes from it.
		ClipboardPropertyAPI lThisAPI = getThis(false, aAvoidAssociationCheck);
		if (isReferringAnotherPropertyImplementation(lThisAPI))
			return lThisAPI.isEmpty(aAvoidAutoChain, aAvoidAssociationCheck); //todo: should remember it at the other reference
		ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)lThisAPI;
		
		char mode = checkMode();
		
		// Specialcase applies to r mode as well as special java
		if (lThis.getmValueIs() == ' ' && mode != 'r' && !isSpecialJavaProperty())
			return true;
	
		switch (mode) {
			case 'L':
			case 'l':
			case 'y':
			case 'o':
			case 'u':
				// A lightweight list is counted through its virtual container, not mListValues.
				if (isLightWeightList())
					return getmVL().mVirtualListContainer.size() == 0;
                return lThis.mListValues.isEmpty();

			case 'S':
		    case 'O':
			case 'U':
		    case 'g':
		    case 'G':
		        return lThis.mPageValue == null || lThis.mPageValue.isEmpty();

			case 'r':
			case 's':
			{				
			    //  some special clipboards have actual values for some of their properties located in special java objects rather than in the property's string
			    //  in those cases, we must find the value from the java object
				String value = (String)getValue('s', aAvoidAutoChain);
				// For these modes, an empty string counts as empty.
				return value.length() == 0;
			}
			case 'J':
			{
				return getmObjectValue() == null;
			}
		}
		// Any mode not listed above counts as empty.
		return true;
	}//isEmpty


	//-----------------------------------------------------------------------
	// setTopLevelPageCache
	//-----------------------------------------------------------------------
	@Override
	void setTopLevelPageCache(ClipboardPage aTopLevelPage)
	{
		setTopLevelPageCache(aTopLevelPage, false);
	}//setTopLevelPageCache


	//-----------------------------------------------------------------------
	// setTopLevelPageCache
	//-----------------------------------------------------------------------
	@Override
	void setTopLevelPageCache(ClipboardPage aTopLevelPage, boolean aSkipForProperty)
	{
		if (!aSkipForProperty)
			setCachedTopLevelPage(aTopLevelPage);
	
		// Without property info, only the cache on this property is set and nothing below it is
		// updated.
		if (mInfo == null)
			return;
		
		if (isPage())
		{
			if (mPageValue != null)
				mPageValue.setTopLevelPageCache(aTopLevelPage);
		}
		else if (checkMode() == 'L')
		{
			// Lightweight lists have no element pages to update.
			if (mListValues != null && !isLightweight())
			{
				for (Iterator iter = mListValues.iterator(); iter.hasNext(); )
				{
					ClipboardProperty prop = (ClipboardProperty)iter.next();

					// Filtered properties and elements without a page are skipped.
					if (!(prop instanceof FilteredClipboardProperty) && ((ClipboardPropertyImpl)prop).mPageValue != null)
						((ClipboardPropertyImpl)prop).mPageValue.setTopLevelPageCache(aTopLevelPage);
				}
			}
		}
	}//setTopLevelPageCache


	//-----------------------------------------------------------------------
	// isSpecial
	//-----------------------------------------------------------------------
	@Override
	public boolean isSpecial()
	{
		lookupDictionaryDefinition();
		return mInfo.hasAccessSpecial();
	}//isSpecial


	//-----------------------------------------------------------------------
    //     PUBLIC METHODS FOR ADDING MESSAGES
	//-----------------------------------------------------------------------
	
	//-----------------------------------------------------------------------
	// addMessage
	//-----------------------------------------------------------------------
	@Override
	public void addMessage(String aMsgDescr)
	{
		// The error flag is set before the message is added, so it is set even if adding the
		// message fails.
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, null, false, null);
	}//addMessage(String)

    
	/**
     * This method adds a new error message to the Application/Clipboard
     * property that matches the name of the given field
     */
	//-----------------------------------------------------------------------
	// addMessage
	//-----------------------------------------------------------------------
	@Override
	public void addMessage(String aMsgDescr, String aFieldName)
	{	
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, aFieldName, false, null);
	}

	
	/**
	 * This method adds a new error message to the Application/Clipboard
     * property that matches the name of the field specified
	 * @param aSourceId
	 * @param aMsgDescr
	 * @param aPropName
	 */
	//-----------------------------------------------------------------------
	// addMessage
	//-----------------------------------------------------------------------
	@Override
	public void addMessage(String aSourceId, String aMsgDescr, String aPropName)
	{	
		setAttrErrorFlag(true);
		
		addWarningMessage(aSourceId, aMsgDescr, aPropName, false, null);
	}//addMessage(String, String, String)

	
	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the primary field,
	 * passing on whether read-only is overridden
	 * @param aMsgDescr
	 * @param aOverrideReadOnly
	 */
	//-----------------------------------------------------------------------
	// addMessage 
	//-----------------------------------------------------------------------
	private void addMessage(String aMsgDescr, boolean aOverrideReadOnly)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, null, aOverrideReadOnly, null);
	}

	
	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the primary field and associate the error property with the entered pzInsKey
	 * @param aMsgDescr
	 * @param aPzInsKey
	 */
	//-----------------------------------------------------------------------
	// addMessageWithKey
	//-----------------------------------------------------------------------
	@Override
	public void addMessageWithKey(String aMsgDescr, String aPzInsKey)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, null, false, aPzInsKey);
	}

	
	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the field specified and associate the error property with the entered pzInsKey
	 * @param aMsgDescr
	 * @param aPropName
	 * @param aPzInsKey
	 */
	//-----------------------------------------------------------------------
	// addMessageWithKey
	//-----------------------------------------------------------------------
	@Override
	public void addMessageWithKey(String aMsgDescr, String aPropName, String aPzInsKey)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, aPropName, false, aPzInsKey);
	}


	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the field specified and associate the error property with the entered pzInsKey
     *
	 * @param aSourceId
	 * @param aMsgDescr
	 * @param aPropName
	 * @param aPzInsKey
	 */
	//-----------------------------------------------------------------------
	// addMessageWithKey
	//-----------------------------------------------------------------------
	@Override
	public void addMessageWithKey(String aSourceId, String aMsgDescr, String aPropName, String aPzInsKey)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(aSourceId, aMsgDescr, aPropName, false, aPzInsKey);
	}


    /**
     * Method for adding pre-built error message structure to current property
     * 
     * @param aSourceId NULL indicates the edit input message (set by page when reading it or when setting a value)
     * @param aMsgDescr Text of the message
     * @param aPropName Name of the property this message refers to
     * @param aOverrideReadOnly Whether we want to override the page's read-only mode
     * @param aPzInsKey Instance key appended to the message, if not empty
     */
    private void addWarningMessage(final String aSourceId, String aMsgDescr, final String aPropName, final boolean aOverrideReadOnly,
            final String aPzInsKey) {

        // The read-only check comes before any argument check, so a read-only page rejects even a
        // null message unless aOverrideReadOnly is set.
        if (!aOverrideReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "addWarningMessage(String)");
        }

        if (aMsgDescr == null) {
            throw new InvalidParameterException("aMsgDescr", getClass().getName(), "addWarningMessage(String)", "cannot be null");
        }

        StringBuilder msg = StringBuilderFactory.acquire();
        if (aPropName == null) {
            if (getParentPage() != null) {
                // A leading "(...)" prefix is replaced with the parent page's class, so
                // "(Old)Text" on a page of class Data-X becomes "(Data-X)Text". If there is no
                // ")", indexOf gives -1 and substring(0) keeps the whole text.
                if (aMsgDescr.startsWith("(") && getParentPage().getClassName() != null) {
                    int msgStringIdx = aMsgDescr.indexOf(")") + 1;
                    aMsgDescr = aMsgDescr.substring(msgStringIdx);
                    msg.append("(").append(getParentPage().getClassName()).append(")");
                } else {
                    msg.append("(").append(getParentPage().getClassName()).append(")");
                }
            }
            msg.append(aMsgDescr);
        } else { // this is the messages on propery level, so message should start with property's reference so that it can be matched to a grid or field value in a service/portal page
            String className = null;
            if (getParentPage() != null) {
                className = getParentPage().getClassName();
            }
            // A property-level message starts with its reference so that it can be matched to a
            // field. For example, "\t[Data-X.Name]Text", or "\t[Data-X.Name]Text|KEY" when an
            // instance key is given.
            msg.append("\t[").append(className).append('.').append(aPropName).append(']').append(aMsgDescr);
        }
        // append the instance key, if any
        if (aPzInsKey!=null && aPzInsKey.length()>0)
            msg.append('|').append(aPzInsKey);
        
        addToMessageList(aSourceId, StringBuilderFactory.exchangeForString(msg));

        // The parent is marked invalid and listeners are notified only while the property's error
        // flag is set.
        if (isAttrErrorFlag()) {
            // Indicate that page is not fully valid
            ClipboardPageImpl parent = (ClipboardPageImpl) getParentPageOrGroup();
            if (parent != null) {
                parent.setValid(false);
            }
            notePropertyMessagesChanged();
        }

    } // addWarningMessage


    /**
     * Method for adding pre-built message structure to current property's messages list.
     * 
     * @param aSourceId
     * @param aMsgDescr
     */
    private void addToMessageList(final String aSourceId, final String aMsgDescr) {
        ClipboardPropertyAPI prop = getThis();
        // When this property refers to another implementation, the call is forwarded to it and no
        // local state is touched. The same pattern appears in the other public entry points.
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.addMessage(aSourceId, aMsgDescr, null);
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        // Each entry is a String[2] holding the source id at [0] and the text at [1].
        List messages = lThis.getmMessages();
        if (messages == null) {
            messages = new LinkedList();
            lThis.setmMessages(messages);
        }

        int size = messages.size();
        // Duplicates are found by text alone. A second message with the same text but a different
        // source id is not added.
        for (int i = 0; i < size; i++) {
            final String[] currentDescr = (String[]) messages.get(i);
            if (currentDescr[1].equals(aMsgDescr)) { // same message found
                return;
            }
        }
        String[] descr = new String[2];
        descr[0] = aSourceId;
        descr[1] = aMsgDescr;
        lThis.addToMessageList(descr);
    } // addToMessageList


    /**
     * Coordinator method to clear a specific warning on this property
     * 
     * @param aSourceId Source id of the warning that should be removed
     * @return True if a message has been cleared, false otherwise
     */
    @Override
    public boolean clearMessage(final String aSourceId) {
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            return prop.clearMessage(aSourceId);
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        List messages = lThis.getmMessages();
        if (messages == null) {
            return false;
        }

        int size = messages.size();
        boolean anyMessageRemoved = false;
        // Removes only the first message whose source id equals aSourceId, and returns at once.
        // Messages with a null source id never match.
        for (int i = 0; i < size; i++) {
            final String[] currentDescr = (String[]) messages.get(i);
            if ((currentDescr[0] != null) && currentDescr[0].equals(aSourceId)) {
                messages.remove(i);
                anyMessageRemoved = true;
                // When the last message goes, the error flag is cleared and the list is dropped to
                // null, so a null list means no messages.
                if (messages.size() == 0) {
                    lThis.setAttrErrorFlag(false);
                    lThis.setmMessages(null);
                }
                return true;
            }
        }
        if (anyMessageRemoved) {
            notePropertyMessagesChanged();
        }
        return false;
    } // clearMessage


    /**
     * Clear all messages on this property whose source id matches a source string and doesn't match an exception.
     * The message is removed if its source string starts with aSourceIdMustStart and doesn't start with any of the strings in
     * aSourceIdDoesntStart.
     * 
     * @param aSourceIdMustStart - prefix the source id of a removed message must start with
     * @param aSourceIdDoesntStart - prefixes the source id of a removed message must not start with; may be null
     * @return boolean - true if any message removed
     */
    @Override
    public boolean clearMessage(final String aSourceIdMustStart, final String[] aSourceIdDoesntStart) {
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            return prop.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;
        List messages = lThis.getmMessages();
        if (messages == null) {
            return false;
        }

        boolean deletedAtLeastOneMessage = false;

        // The size is read again on every pass because elements are removed inside the loop.
        for (int i = 0; i < messages.size(); i++) {
            final String[] currentDescr = (String[]) messages.get(i);
            if ((currentDescr[0] != null) && currentDescr[0].startsWith(aSourceIdMustStart)) {
                // We have a message that starts with aSourceIdMustStart.  We should also check that it doesn't start with any of the strings that aSourceIdDoesntStart start with.
                boolean matchesAtLeastOne = false;
                if (aSourceIdDoesntStart != null) {
                    // Stops at the first excluded prefix that matches. A message that matches any
                    // of them is kept.
                    for (int j = 0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++) {
                        matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
                    }
                }
                if (!matchesAtLeastOne) {
                    messages.remove(i);
                    // After a removal the next element moves down into slot i, so i is stepped
                    // back to check that slot again.
                    i--;
                    deletedAtLeastOneMessage = true;
                }
            }
        }

        if (deletedAtLeastOneMessage) {
            if (messages.size() == 0) {
                lThis.setAttrErrorFlag(false);
                lThis.setmMessages(null);
            }
            notePropertyMessagesChanged();
        }

        return deletedAtLeastOneMessage;
    }


    /**
     * Clear all messages on this property
     * 
     * @param aOverrideReadOnly Whether we want to override the page's read-only mode
     * @param aExternalMessages Include external messages
     */
    @Override
    void clearMessages(final boolean aOverrideReadOnly, final boolean aExternalMessages) {
        clearMessages(aOverrideReadOnly, aExternalMessages, true, false);
    }


    /**
     * @param aOverrideReadOnly - overrides property Read-Only mode if true
     * @param aExternalMessages - if true clears external messages
     * @param aConstraintMessages - if true clears messages without a source id as well
     * @param aAvoidAssociationCheck - if true force to not check property association
     */
    void clearMessages(final boolean aOverrideReadOnly, final boolean aExternalMessages, final boolean aConstraintMessages, final boolean aAvoidAssociationCheck) {
        // if this is a virtual property, return
        if (isVirtualProperty()) {
            return;
        }

        boolean anyMessageRemoved = false;
        // Get the correct property referent
        ClipboardPropertyAPI oThis = getThis(false,aAvoidAssociationCheck);
        if (isReferringAnotherPropertyImplementation(oThis)) {
            oThis.clearMessages();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) oThis;

        List messages = lThis.getmMessages();

        // A read-only property returns before anything is cleared, unless aOverrideReadOnly is
        // set.
        if (!aOverrideReadOnly && isReadOnly()) {
            return;
        }

        // unless requested, keep messages of an external value
        if (!aExternalMessages && (lThis.getmValueIs() == 'X')) {
            return;
        }

        // Remove all error messages
        if (messages != null && aConstraintMessages) {
            lThis.setmMessages(null);
            anyMessageRemoved = true;
        }

        if (!aConstraintMessages && messages != null) {
            // Remove only the messages without a source id; the constraint messages stay
            Iterator iter = messages.iterator();
            String[] entry;

            while (iter.hasNext()) {
                entry = (String[]) iter.next();
                if (entry[0] == null) {
                    iter.remove();
                    anyMessageRemoved = true;
                }
            }

            // If there's any message left in the list (doesn't matter which kind), we're done
            if (!messages.isEmpty()) {
                return;
            }
        }

        // Remove error flag and completely clear the message list
        lThis.setAttrErrorFlag(false);

        // Only need to go recursive for values that are not simple values
        if (mInfo.getMode() != 's') {
            // Take care of any children (singular page/group)
            if (isPage()) {
                // While the value is still held as a stream, messages are cleared through the
                // stream and not through a page. A stream error is rethrown as an unchecked
                // PRRuntimeException.
                if (lThis.hasPropertyStream()) {
                    try {
                        lThis.mPropertyStream.clearMessages(false);
                    } catch (InvalidStreamError e) {
                        throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
                    }
                } else {
                    if (lThis.mPageValue != null) {
                        lThis.mPageValue.clearMessages();
                    }
                }
            }
            // Take care of any children (page/group in Java List mode or Clipboard List mode that represents a java list)
            else if (isList() && (!isLightweight())) {
                // Iterate over each element
                Iterator iter = iterator();
                ClipboardPropertyImpl prop = null;

                while (iter.hasNext()) {
                    // Elements are cleared with read-only overridden, so they lose their errors
                    // even on a read-only list.
                    prop = (ClipboardPropertyImpl) iter.next();
                    // override read-only to clear errors on elements
                    prop.clearMessages(true, aExternalMessages);
                }
            }
        }

        if (anyMessageRemoved) {
            notePropertyMessagesChanged();
        }

    } // clearMessages


    /**
     * Removes all error messages on this property and its descendants.
     * 
     * @param aClearEmbeddedPageMessages
     */
    void clearPageMessages(final boolean aClearEmbeddedPageMessages) {
        // if this is a virtual property, return
        if (isVirtualProperty()) {
            return;
        }
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.clearMessages();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        // if this property is read only, return
        if (isReadOnly()) {
            return;
        }

        // For page-values
        if (isPage()) {
            if (lThis.mPageValue != null) {
                // Either we are not marking read-only page properties as references or this property is not a reference
                if (!ClipboardSettings.gEnableAutoPopulate || !isReferenceFlag() || !lThis.isReadOnly()) {
                    lThis.mPageValue.clearPageMessages(aClearEmbeddedPageMessages);
                }
            }
        } // for child properties - (page/group in Java List mode or Clipboard List mode that represents a java list)
        else if (checkMode() == 'L' && !isLightweight() && !isVirtualProperty()) {
            // Either we are not marking read-only page properties as references or this property is not a reference
            if (!ClipboardSettings.gEnableAutoPopulate || !isReferenceFlag() || !lThis.isReadOnly()) {
                Iterator it = iterator();

                while (it.hasNext()) {
                    ClipboardPropertyImpl prop1 = (ClipboardPropertyImpl) it.next();
                    prop1.clearPageMessages(aClearEmbeddedPageMessages);
                }
            }
        }
    } // clearPageMessages


    // reset the protected flag of this property
    @Override
    public void clearAttrProtected() {
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.clearAttrProtected();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        if (isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "clearAttrProtected()");
        }

        lThis.setAttrProtectedFlag(false);
    } // clearAttrProtected


    /**
     * Set the specified parent of this instance in the clipboard hierarchy.
     * 
     * @param aParent The parent object of this instance in the clipboard hierarchy
     */
    @Override
    public void setParent(final ClipboardObject aParent) {
        super.setParent(aParent);

        // Once detached, the cached top-level page would belong to the old tree, so it is dropped.
        if (aParent == null) {
            // Drop the cached top-level page
            setTopLevelPageCache(null);
        }
    } // setParent


    /**
     * Invoke dictionary lookup for property definition, adding a message on mode mismatch.
     */
    @Override
    public void lookupDictionaryDefinition() {
        lookupDictionaryDefinition(true);
    } // lookupDictionaryDefinition


    public void setFeaturesApplicable(int features) {
        mFeaturesApplicable = features;
    }


    @Override
    public int getFeaturesApplicable() {
        return mFeaturesApplicable;
    }


    @Override
    public ClipboardPage getPageValueIfPresent() {
        ClipboardPropertyAPI lThis = getThis();
        if (isReferringAnotherPropertyImplementation(lThis)) {
            return lThis.getPageValue();
        }

        // Returns the page field as it is held, which may be null. For a forwarded property it
        // asks the other implementation for its page value.
        return ((ClipboardPropertyImpl) lThis).mPageValue;
    }


    /**
     * Clears the internal value of this property according to its mode. In case of list, only the lightweight column data is
     * dropped; its elements are not cleared.
     */
    @Override
    void clearInternalValue() {

        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.clearValue();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        // get the internal mode
        char mode = checkMode();

        // clear the internal value for mode
        switch (mode) {
        case 'G':
        case 'O':
        case 'S':
        case 'U':
        case 'g':
            lThis.mPageValue = null;
            break;
        case 'J':
            setmObjectValue(null);
            break;
        case 'L':
        case 'l':
        case 'o':
        case 'u':
        case 'y':
            if (getmLW() != null) {
                getmLW().mLightweightListColumns = null;
                getmLW().mLightweightListDefinitions = null;
            }
            break;
        case 's':
            lThis.setPropertyValue(null);
            // Special Java properties also get an empty string written through their Java setter.
            if (isSpecialJavaProperty()) {
                setJavaPropertyValue("");
            }
            break;
        default:
            break;
        }

        // The value marker and any pending stream are reset in every mode, including unknown ones.
        lThis.setmValueIs(' ');
        lThis.mPropertyStream = null;
    } // clearInternalValue


    /**
     * Adopts the given dictionary definition for this property.
     * 
     * @param aPropInfo
     * @param aIsElement
     * @param aMessageUponMismatch
     */
    protected void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch) {
        adoptDictionaryDefinition(aPropInfo, aIsElement, aMessageUponMismatch, false);
    }


    /**
     * Adopts the given dictionary definition for this property.
     * 
     * @param aPropInfo
     * @param aIsElement
     * @param aMessageUponMismatch
     * @param aAvoidKnownToUnknown
     */
    protected void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch,
            boolean aAvoidKnownToUnknown) {

        if (aPropInfo == null) {
            return;
        }

        char oldMode = mInfo.getMode();
        char newMode = aPropInfo.getEntryCode().charAt(0);

        boolean isOldModeKnown = !PropertyInfoImpl.isModeUnknown(oldMode);
        boolean isNewModeKnown = !PropertyInfoImpl.isModeUnknown(newMode);

        // The flag is set before the known-to-unknown check, so even a skipped adoption marks this
        // property as coming from the dictionary, and lookupDictionaryDefinition then returns
        // early for it.
        setFromDictionaryFlag(true);
        if (aAvoidKnownToUnknown && isOldModeKnown && !isNewModeKnown) {
            return;
        }
        if (aIsElement) {
            // adjust the given definitions mode
            switch (newMode) {
            case 'G':
            case 'L':
                newMode = 'S';
                break;
            case 'O':
            case 'o':
                newMode = 'J';
                break;
            case 'g':
            case 'l':
                newMode = 's';
                break;
            case 'y':
                newMode = 'r';
                break;
            default:
                break;
            }
            // create the definition based on the new mode
            StringBuilder sb = StringBuilderFactory.acquire(512);
            sb.append(newMode);
            sb.append(aPropInfo.getEntryCode().substring(1));
            String newEntryCode = sb.toString();
            mInfo = DictionaryCacheImpl.getPropertyInfo(newEntryCode);
            StringBuilderFactory.release(sb);
        } else {
            mInfo = (PropertyInfoAPI.I) aPropInfo;
        }

        // Ensure no property was introduced into the clipboard in an undefined mode
        // note: for simple values, compare against java property mode;
        //  for string lists, compare against java property list mode
        if (aMessageUponMismatch && (oldMode != mInfo.getMode())
        // mismatch of simple value modes should not be a considered a problem at this point
                && ((oldMode != 's') || !mInfo.isModeJavaProperty())
                && ((oldMode != 'l') || !mInfo.isModeJavaPropertyList())
                // if the original property is a page, switching to a group mode is not reported
                && isOldModeKnown && isNewModeKnown && !(PropertyInfoImpl.isModePage(oldMode) && PropertyInfoImpl.isModeGroup(mInfo.getMode()))) {
            // The message is tab-separated: code, reference, old mode name, method, new mode name,
            // text.
            String message = "WrongMode\t" + getReference() + "\t" + PropertyInfoImpl.getModeName(oldMode)
            + "\tadoptDictionaryDefinition(ImmutablePropertyInfo, boolean, boolean)\t" + getModeName()
            + "\tthe mode has been reset to match the property's definition.";
            addMessage(message);
        }

    } // adoptDictionaryDefinition


    /**
     * Dictionary lookup for property definition May carry dictionary definition into the properties, including page properties
     * 
     * @param aMessageUponMismatch Add message about mode mismatch
     */
    @Override
    void lookupDictionaryDefinition(boolean aMessageUponMismatch) {
        lookupDictionaryDefinition(aMessageUponMismatch, null);
    } // lookupDictionaryDefinition )


    void lookupDictionaryDefinition(boolean aMessageUponMismatch, ImmutablePropertyInfo aPropInfo) {
        lookupDictionaryDefinition(aMessageUponMismatch, aPropInfo, false);
    }


    /**
     * Dictionary lookup for property definition May carry dictionary definition into the properties, including page properties
     * 
     * @param aMessageUponMismatch Add message about mode mismatch
     * @param aAvoidKnownToUnkown
     */
    void lookupDictionaryDefinition(boolean aMessageUponMismatch, ImmutablePropertyInfo aPropInfo, boolean aAvoidKnownToUnkown) {

        // short circuit if this is from a dictionary already, as it would always result in no real effect ( aPropInfo can also be
        // supplied explicitly, but that still won't apply here )
        if (isFromDictionaryFlag()) {
            return;
        }

        // short circuit if there is no possibility of a useful dictionary lookup (in situations where the associated
        // parent page is not from the dictionary or when there is no parent page ), unless aPropInfo is provided
        ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage(); // can be null
        // Without an explicit definition, a lookup is pointless when there is no parent page or
        // the parent page does not use the dictionary.
        if ((aPropInfo == null) && ((parentPage == null) || !parentPage.useDictionaryLookup())) {
            return;
        }

        // check if parent is a list or group
        ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

        if (parentProp != null && parentProp.isList()) {
            ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
            // adopt definition as appropriate for elements
            adoptDictionaryDefinition(propInfo, // may be null
                    true, aMessageUponMismatch, aAvoidKnownToUnkown);
            // if we are dealing with a list in general mode, we need to transition
            // the parent to a specific mode
            if (((ClipboardPropertyImpl) parentProp).mInfo.getMode() == 'u' && !isIndistinctList()) {
                // in this scenario, the parent list can adopt this properties path in order to allow it to resolve to the specific
                // type
                ((ClipboardPropertyImpl) parentProp).setFromDictionaryFlag(false); // re-allow dictionary lookup for parent
                String sinfo = mInfo.getEntryCode().substring(1);
                StringBuilder sb = StringBuilderFactory.acquire(512);
                // if this property is a string type, then transition the parent to a string list
                if (isString()) {
                    sb.append('l');
                }
                // if this property is a page type, then transition the parent to a page list
                else if (isPage()) {
                    sb.append('L');
                } else if (checkMode() == 'r') {
                    sb.append('y');
                } else {
                    // for all other types
                    sb.append('o');
                }
                sb.append(sinfo);
                ((ClipboardPropertyImpl) parentProp).mInfo = DictionaryCacheImpl.getPropertyInfo(StringBuilderFactory.exchangeForString(sb));
            }
        } else if (parentProp != null && parentProp.isGroup()) {
            // group list
            ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
            // adopt definition as appropriate for elements
            adoptDictionaryDefinition(propInfo, // may be null
                    true, aMessageUponMismatch);
            // Same rule for a group in general mode 'U': string becomes 'g', page becomes 'G',
            // anything else becomes 'O'. The element's entry code is kept after the first
            // character.
            if (((ClipboardPropertyImpl) parentProp).mInfo.getMode() == 'U' && !isIndistinctGroup()) {
                // in this scenario the parent group can adopt this properties path in order to allow it to resolve to type
                ((ClipboardPropertyImpl) parentProp).setFromDictionaryFlag(false);
                String sinfo = mInfo.getEntryCode().substring(1);
                StringBuilder sb = StringBuilderFactory.acquire(512);
                if (isString()) {
                    sb.append('g');
                } else if (isPage()) {
                    sb.append('G');
                } else {
                    sb.append('O');
                }
                sb.append(sinfo);
                ((ClipboardPropertyImpl) parentProp).mInfo = DictionaryCacheImpl.getPropertyInfo(StringBuilderFactory.exchangeForString(sb));
            }
        } else {
            // standalone page/property only case
            String parentClass = null;

            if (parentPage != null) {
                parentClass = parentPage.getClassName();
            }

            // The cached dictionary definition is preferred, and a new lookup is made only when
            // none is cached.
            if (aPropInfo == null) {
                aPropInfo = mInfoFromDictionary == null ? getPropertyInfoFromDictionary() : mInfoFromDictionary;
            }

            adoptDictionaryDefinition(aPropInfo, // may be null
                    false, aMessageUponMismatch);

            // flag "isLightweight" from dictionary definitions, if needed
            if (isList() && (parentClass != null)) {
                setIsDefinedAsLightweightFlag(getDictionary().isLightweight(parentClass, mName));
            } else {
                setIsDefinedAsLightweightFlag(false);
            }
        }

    } // lookupDictionaryDefinition


    @Override
    public boolean isLightweight() {

        // A list counts as lightweight when its first element is raw column data rather than a
        // property object. When the list is empty or null, the answer comes from the dictionary,
        // which may change this property's definition as a side effect.
        if (mListValues != null && mListValues.size() > 0) {
            return (!(mListValues.get(0) instanceof ClipboardPropertyImpl) && !(mListValues.get(0) instanceof FilteredClipboardProperty));
        } else {
            // mListValues is empty or null lookup dictionary definition
            lookupDictionaryDefinition();
            return isDefinedAsLightweightFlag();
        }
    }


    @Override
    public boolean isDefinedAsReference() {
        // The values are 'u' for not yet known, 'y' and 'n'. The early returns below give false
        // without storing an answer, so the lookup is tried again on the next call.
        if (getmIsDefinedAsReference() == 'u') {
            ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage(); // can be null

            // short circuit if there is no possibility of a useful dictionary lookup (in situations where the associated
            // parent page is not from the dictionary or when there is no parent page)
            if (parentPage == null) {
                return false;
            }
            if (!parentPage.useDictionaryLookup()) {
                return false;
            }

            String parentClass = parentPage.getClassName();

            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

            // Elements of a list or group take the reference setting of their parent property.
            // Other properties ask the dictionary using the parent class and property name.
            if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
                setmIsDefinedAsReference(parentProp.isDefinedAsReference() ? 'y' : 'n');
            } else {
                setmIsDefinedAsReference(getDictionary().isReference(parentClass, mName) ? 'y'
                        : 'n');
            }
        }

        return getmIsDefinedAsReference()== 'y';
    }


    public void setIsDefinedAsReference(boolean aIsDefinedAsReference) {
        setmIsDefinedAsReference(aIsDefinedAsReference?'y':'n');
    }


    public boolean isDefinedAsRetrieveEachPageSeperately() {

        // Uses the same three-state cache as isDefinedAsReference: 'u' for unknown, then 'y' or
        // 'n', inherited from a parent list or group.
        if (getIsDefAsRetrieveEachPageSeperately() == 'u') {
            ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage(); // can be null

            // short circuit if there is no possibility of a useful dictionary lookup (in situations where the associated
            // parent page is not from the dictionary or when there is no parent page)
            if (parentPage == null) {
                return false;
            }
            if (!parentPage.useDictionaryLookup()) {
                return false;
            }

            String parentClass = parentPage.getClassName();

            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

            if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
                setIsDefAsRetrieveEachPageSeperately(((ClipboardPropertyImpl) parentProp).isDefinedAsRetrieveEachPageSeperately()?'y' :'n');
            } else {
                setIsDefAsRetrieveEachPageSeperately(getDictionary().isRetrieveEachPageSeperately(parentClass, mName)?'y' :'n');
            }
        }

        return getIsDefAsRetrieveEachPageSeperately()=='y';

    }


    // Return the referenced top-level source page, if any, otherwise the property's own page value.

    @Override
    public ClipboardPage getPageValue() {
        ClipboardPage page = null;
        // Only a non-association reference to a named top-level page is resolved to that page. If
        // the source does not resolve to a page, the property's own page value is returned.
        if (isReferenceFlag() && !isDefinedAsAssociation()
                && (getmReferenceInformation() != null)
                && getmReferenceInformation().isReferringATopLevelPage()
                && !StringUtils.isBlank(getmReferenceInformation().getSourcePageName())) {
            // dereference top-level source pages
            ClipboardObject source = getmReferenceInformation().getSource(this, true, true);
            if (source != null && source instanceof ClipboardPage) {
                return (ClipboardPage) source;
            }
        }

        return (page == null ? getPageValue(false) : page);
    } // getPageValue

    @Override
    public ClipboardPage getPageValue(boolean aAutoPopulateSource) {
        // Returns the stored page as it is, with no mode check, stream expansion or creation, so
        // this may be null. Past this point aAutoPopulateSource is always false, so lThis is
        // always getThis().
        if (aAutoPopulateSource) {
            return mPageValue;
        }
        
        ClipboardPropertyAPI lThis = aAutoPopulateSource ? this : getThis();
        
        if (checkMode() != '?' && !isPage()) {
          throw new WrongModeException(getReference(), PropertyInfoImpl.getModeName(checkMode()), getClass().getName(), "getPageValue()", "Page");
        }
        
        // A property of unknown mode becomes a page on first read. A parent list or group that is
        // still indistinct becomes 'L' or 'G'.
        if (isUnknown() && getMode() == '?') {
            setMode('S');
            ClipboardObject parent = getParent();
            
            if (parent instanceof ClipboardProperty) {
                if (((ClipboardPropertyImpl)parent).isIndistinctList()) {
                    ((ClipboardPropertyImpl)parent).setMode('L');
                } else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) {
                    ((ClipboardPropertyImpl)parent).setMode('G');
                }
            }
        }
        
        lThis.expandStream();
        
        if (lThis.isPage()) { 
            if (!(lThis instanceof ClipboardPropertyBase)) {
                return lThis.getPageValue();
            } else {
                ClipboardPropertyImpl llThis = (ClipboardPropertyImpl)lThis ;
                // The page is created on first read and stored with read-only overridden and
                // change tracking on, so even a read-only property gets a page.
                if (llThis.mPageValue == null) {
                    lThis.setValueOverride(llThis.newPage(),true, true,false,false);  //Sets the ClipboardPage object on the property
                }
            }
        }
        return (ClipboardPage)getValue('S', lThis) ;
    }


    private ClipboardPage newPage() {
        return ClipboardPageFactoryImpl.acquire(this);
    }


    @Override
    public String getStringValue(boolean aAvoidAutoChain) {
        return (String)getNativeValue(aAvoidAutoChain, ClipboardObject.DefaultValueForType.STRING);
    }

    
    @Override
    public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
      char theMode = mInfo.getMode();
      
      // Only unknown, 's', 'r' and 'g' modes can be read this way. The exception names
      // getStringValue() even when the call came through getNativeValue.
      if (theMode != '?' && theMode != 's' && theMode != 'r' && theMode != 'g') {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue()", "String");
      }

      // Unknown mode resolves to 's', or to 'r' when the parent page reports this name as a Java
      // property. An indistinct parent becomes 'l' or 'g'.
      if (theMode == '?') {
          theMode = 's';
          ClipboardObject parent = getParent();
          if (parent instanceof ClipboardPageImpl && ((ClipboardPageImpl)parent).isJavaProperty(this.getName())) {
              theMode = 'r';
          }
          setMode(theMode);
          if (parent instanceof ClipboardProperty) {
              if (((ClipboardPropertyImpl)parent).isIndistinctList()) {
                  ((ClipboardPropertyImpl)parent).setMode('l');
              } else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) {
                  ((ClipboardPropertyImpl)parent).setMode('g');
              }
          }
      }
      expandStream();
      String theStringValue = (String)getValue('s', aAvoidAutoChain);
      if (isReferenceFlag()) {
          ClipboardPropertyAPI lThis = getThis();
          // A reference that resolves back to this property yields the default, which keeps the
          // delegation below from calling itself.
          if (Objects.equals(this, lThis)) return aTargetType.getDefaultValue();
          return lThis.getNativeValue(aAvoidAutoChain, aTargetType);
      } 

      // Blank values skip both conversion and the cache and yield the target type's default.
      if (StringUtils.isBlank(theStringValue)) return aTargetType.getDefaultValue();
      
      char type = checkType();
      
      Object cachedNativeData = theStringValue;
      if (ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType.getType()) 
          && !isSpecialJavaProperty()) {
      	  cachedNativeData = getCachedNativeData(aTargetType.getType());
      	  // A null conversion result is stored as null, so it is recomputed on every call.
      	  if (cachedNativeData == null) {
              cachedNativeData = PRStringFormat.pegaToAny(type, theStringValue, mName, aTargetType.getType());
              setCachedNativeData(cachedNativeData);
      	  }
      } else {
          cachedNativeData = PRStringFormat.pegaToAny(type, theStringValue, mName, aTargetType.getType());
      }
      
      return cachedNativeData;     
    }


    @Override
    public String getStringValue() {
        return getStringValue(false);
    }


    @Override
    public String getStringValue(int aIndex, String aPropertyName) {
        if(this.checkMode() != 'L') {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue(int, String)", "Page List");
          }
          
          expandStream();
          initContainer();
          if (isLightweight()) {
              int columnIndex = findColumnInList(aPropertyName);
              //search the column
              if (columnIndex < 0) {
                  return "";
              } else {
                  // aIndex is 1-based. An unknown column, a row shorter than the column index, or
                  // an unfilled cell gives "" rather than an error. An out-of-range aIndex makes List.get throw.
                  String[] theRow = (String[]) getListValues().get(aIndex - 1);
                  if ((columnIndex >= theRow.length) || (theRow[columnIndex] == null)) {
                      return "";
                  } else {
                      return theRow[columnIndex];
                  }
              }
          } else {
              return getPageValue(aIndex).getString(aPropertyName);
          }
      }


    @Override
    public String getMessages() {
        return ClipboardUtilitiesImpl.messageListToString(getMessageList(), true);
    }


    /**
     * Returns number of messages associated with the property.
     */
    @Override
    public int getMessageCount() {
        // Messages are counted on the resolved target; a target of another implementation answers
        // for itself.
        ClipboardPropertyAPI lThis = getThis();
      	if(isReferringAnotherPropertyImplementation(lThis))
      		return lThis.getMessageCount();
        
        List messages = ((ClipboardPropertyBase)lThis).getmMessages();
        if (messages == null) {
            return 0;
        } else {
            return messages.size();
        }
    }


    /**
     * Check whether this property has messages.
     */
    @Override
    public boolean hasMessages() {
        ClipboardPropertyAPI lThis = getThis();
      	if(isReferringAnotherPropertyImplementation(lThis))
      		return lThis.hasMessages();
        
        List messages = ((ClipboardPropertyBase)lThis).getmMessages();
        // A null list and an empty list both count as having no messages.
        return messages != null && messages.iterator().hasNext();
    }


    @Override
    public List getMessageList() {

        ClipboardPropertyAPI lThis = getThis();
      	if(isReferringAnotherPropertyImplementation(lThis))
      		return lThis.getMessageList();
        
        // Each stored message is a String[] whose element 1 is the text. Null is returned when
        // there are no messages. Otherwise a new list is built, so changes to it do not reach the
        // stored messages.
        List messages = ((ClipboardPropertyBase)lThis).getmMessages();
        if (messages == null) {
            return null;
        } else {
            // Keep only the message text of each entry.
            List newList = new LinkedList();
            int size = messages.size();
            for (int idx = 0; idx < size; idx++)
                newList.add(((String[]) messages.get(idx))[1]);
            return newList;
        }

    }


    @Override
    public String getRawMessages() {
        return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
    }


    @Override
    public void setAttrUndefined() {
        if (isReadOnly())
            throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrUndefined()");
        ClipboardPropertyAPI prop = getThis();
        if(isReferringAnotherPropertyImplementation(prop))
        	prop.setAttrUndefined();
        ((ClipboardPropertyImpl)prop).setAttrUndefinedFlag(true);
    }


    @Override
    public void setAttrProtected() {
        if (isReadOnly())
            throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrProtected()");
        
        ClipboardPropertyAPI prop = getThis();
        if(isReferringAnotherPropertyImplementation(prop))
        	prop.setAttrProtected();
        ((ClipboardPropertyImpl)prop).setAttrProtectedFlag(true);
    }


    @Override
    public void setMaxLength(int aNewMaxLength) {
        mInfo = PropertyInfoBase.changeMaxLength(mInfo, aNewMaxLength);
    }


    @Override
    public void setType(char aType) {
        mInfo = mInfo.changeType(aType);
    }


    @Override
    public void setMode(char aMode) {
        char curMode = mInfo.getMode();
        
        if (curMode == aMode) return;
        
        // A mode can be set only from 'u', 'U' or '?', or from 'S' to a group mode. Setting the
        // current mode again returns early above and never throws.
        if ((curMode != 'u' && curMode != 'U' && curMode != '?') && !(curMode == 'S' && PropertyInfoBase.isModeGroup(aMode))) {
            throw new WrongModeException("Property " + getReference() + " already had mode " + getModeName() + " when method " + getClass().getName() + ".setMode(char) tried to set mode to " + PropertyInfoImpl.getModeName(aMode));
        }

        boolean isReadOnly = isReadOnly();
        
        // A list of unknown content accepts only 'l', 'L', 'y' or 'o'.
        if (checkMode() == 'u') {
            // Changing a list with unknown content?
            if (aMode != 'l' && aMode != 'L' && aMode != 'y' && aMode != 'o') {
                throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "list of unknown mode can only be set to a concrete list mode");
            }

            // Convert items to appropriate mode.
            char listElementMode;
            // Element modes follow the list mode: 'l' to 's', 'L' to 'S', 'y' to 'r', 'o' to 'J'.
            if (aMode == 'l') {
                listElementMode = 's';
            } else if (aMode == 'L') {
                listElementMode = 'S';
            } else if (aMode == 'y') {
                listElementMode = 'r';
            } else {
                listElementMode = 'J';
            }

            initContainer();
            Iterator iterator = mListValues.iterator();
            int index = 1;
            while (iterator.hasNext()) {
                ClipboardPropertyAPI prop = (ClipboardPropertyAPI)iterator.next();
                // With gAutoListSubscript on and target mode 'L', each element without a reference
                // gets pxListSubscript numbered from 1. Reference elements are skipped and take no
                // number, so elements [page, reference, page] get 1 and 2. Unlike groups, the
                // subscript is written before the element's mode changes.
                if (gAutoListSubscript && aMode == 'L' && !prop.hasReference()) {
                    ((ClipboardPageBase)prop.getPageValue()).putStringOverride("pxListSubscript",
                            Integer.toString(index),
                            isReadOnly,
                            true,
                            !isReadOnly,
                            false,
                            false);
                    index++;
                }
                prop.setMode(listElementMode);
            }
        } else if (checkMode() == 'U') {
            // Changing a group with unknown content?
            if (aMode != 'g' && aMode != 'G' && aMode != 'O') {
                throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "group of unknown mode can only be set to a concrete group mode");
            }

            // Convert items to appropriate mode.
            char groupElementMode;
            // Groups have no 'y' form; elements become 's', 'S' or 'J' for 'g', 'G' or 'O'.
            if (aMode == 'g') {
                groupElementMode = 's';
            } else if (aMode == 'G') {
                groupElementMode = 'S';
            } else {
                groupElementMode = 'J';
            }

            initContainer();
            if (mPageValue != null) {
                Iterator iterator = mPageValue.values().iterator();
                while (iterator.hasNext()) {
                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI)iterator.next();
                    prop.setMode(groupElementMode);
                    // For a page group, each element page gets pxSubscript set to the element's
                    // own name.
                    if (aMode == 'G') {
                        ((ClipboardPageBase)prop.getPageValue()).putStringOverride("pxSubscript",
                                prop.getName(),
                                isReadOnly,
                                true,
                                !isReadOnly,
                                false,
                                false);
                    }
                }
            }
        }

        // Any other character throws, but only after the conversions above have run. For a current
        // mode of 'u' or 'U', those conversions already restrict aMode to modes in this list.
        switch (aMode) {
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
            // Once this mode is stored, a parent still of unknown list or group mode is promoted
            // to match. 'J' gives 'o' or 'O', 'S' gives 'L' or 'G', and 's' gives 'l' or 'g'. 'r'
            // gives 'y' for a list only; a group stays unknown.
            mInfo = mInfo.changeMode(aMode);

            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();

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
                    case 'J':
                        if (isUnknownList) {
                            parentProp.setMode('o');
                        } else {
                            parentProp.setMode('O');
                        }
                        break;
    
                    case 'S':
                        if (isUnknownList) {
                            parentProp.setMode('L');
                        } else {
                            parentProp.setMode('G');
                        }
                        break;
    
                    case 'r':
                        if (isUnknownList) {
                            parentProp.setMode('y');
                        }
                        break;
    
                    case 's':
                        if (isUnknownList) {
                            parentProp.setMode('l');
                        } else {
                            parentProp.setMode('g');
                        }
                        break;
    
                    default:
                        break;
                    }
                }
            }

            // Runs after the new mode is stored, so the container is set up for that mode.
            initContainer();

            return;

        default:
            throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "value must be a PropertyInfo.MODE_* constant");
        }
    }


    @Override
    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
        return setValueOverride(aValue, null, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
    }


    @Override
    public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
        return setValueOverride(aValue, aNativeValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper, false);
    }

    
    public boolean setValueOverride(Object aValue, 
                                    Object aNativeValue, 
                                    boolean aOverrideReadOnly, 
                                    boolean aTrackChange, 
                                    boolean aClearMessages, 
                                    boolean aSetJavaWrapper,
                                    boolean aIsClasslessPage)
    {
        ClipboardPropertyAPI lThis = getThis(false, false); // i.e. without init
        
        // A null value clears the property instead of setting it, before the read-only check
        // below. Only the local clearValue receives aOverrideReadOnly.
        if (aValue == null) {
            
            if (isReferringAnotherPropertyImplementation(lThis))
            {
                lThis.clearValue();
                return true;
            }
            // Just use the underlying implementation (by casting)
            ((ClipboardPropertyImpl)lThis).clearValue(aOverrideReadOnly);
            return true;
        }
        
        if (!aOverrideReadOnly && lThis.isReadOnly())
        {
            throw new ReadOnlyException(getReference(),
                    getClass().getName(),
                    "setValueOverride(Object)");
        }

        // Is the property in an undetermined state?
        char theMode = mInfo.getMode();
        // An unknown mode is resolved from the dictionary before the value's class decides how it
        // is stored.
        if (PropertyInfoImpl.isModeUnknown(theMode)) {
            lookupDictionaryDefinition();
            theMode = checkMode();
        }
        
        // If the property refers to another property implementation, delegate to it
        if (isReferringAnotherPropertyImplementation(lThis))
        	return lThis.setValueOverride(aValue, aNativeValue, aOverrideReadOnly,
                aTrackChange, aClearMessages, aSetJavaWrapper);

        // Java-object storage is tried first and reports false unless the mode is 'J'. Only then
        // is the value stored as a String or a page; any other class throws.
        if (!setObjectValueOverride(aValue, aNativeValue, aOverrideReadOnly,
                aTrackChange, aClearMessages, theMode)) {
            if (aValue instanceof String) {
                setStringValueOverride((String)aValue, aNativeValue, 
                        aOverrideReadOnly, aTrackChange, aClearMessages, theMode) ;
            } 
            else if (aValue instanceof ClipboardPage) {
                setClipboardValueOverride((ClipboardPage)aValue, 
                        aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper, 
                        aIsClasslessPage, theMode);
            } else {
                throw new InvalidParameterException("aValue",
                        getClass().getName(),
                        "setValueOverride(Object)",
                        "class \"" + aValue.getClass().getName() + "\" does not match " +
                        "mode \"" + getModeName() + "\" of property \"" + getReference() + "\"");
            }
         }
        
        return true;
    }


    private void setJavaObjectValue(Object aValue, boolean aClearMessages, boolean aOverrideReadOnly) {
        // Messages are cleared before the new object is stored.
        if (aClearMessages) {
            clearMessages(aOverrideReadOnly, true);
        }

        setmValueIs('I');
        setmObjectValue(aValue);
    }


    protected boolean setObjectValueOverride(Object aValue, 
                                   Object aNativeValue, 
                                   boolean aOverrideReadOnly, 
                                   boolean aTrackChange, 
                                   boolean aClearMessages, 
                                   char theMode) 
    {
        boolean isJavaSet = false;
        
        // a value of unknown mode that is neither a String nor a page becomes a Java object
        if (theMode =='?' && !(aValue instanceof String) && !(aValue instanceof ClipboardPage)) {
            theMode = 'J';
            setMode(theMode);
        }
        
        ClipboardPropertyImpl lThis = getThisLocal(theMode);
        
        // Read-only is checked on both this property and the resolved target.
        if (!aOverrideReadOnly
            && (isReadOnly() || lThis.isReadOnly())) 
        {
            throw new ReadOnlyException(getReference(),
                            getClass().getName(),
                            "setValueOverride(Object)");
        }
        
        if (theMode == 'J') {  // Java                
            isJavaSet = true;
            setJavaObjectValue(aValue, aClearMessages, aOverrideReadOnly);
            String oldValue = null;
            
            if (isString())
                oldValue = (String)getValue('s', true);
            
            lThis = (ClipboardPropertyImpl)getThis(false, theMode != 'S' && theMode != 'L' );
            // A change is recorded only when both the caller and the current thread ask for
            // tracking.
            lThis.noteChangeToValue(aTrackChange  && threadTrackChanges(),
                    oldValue, false);
        } 
     
     return isJavaSet;
    }


	

	/**
	 * Sets a page value. An undecided mode '?' becomes page mode 'S'. Mode 'J' stores a Java
	 * object instead. Any other mode that is not a page mode throws WrongModeException.
	 */
	protected void setClipboardValueOverride(ClipboardPage aValue, boolean aOverrideReadOnly,
			boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper, boolean aIsClasslessPage, char theMode)
	{
		if (theMode == '?')
		{
			theMode = 'S';
			setMode(theMode);
		}
		ClipboardPropertyImpl lThis = null;
		if (theMode == 'J')
		{
			setJavaObjectValue(aValue, aClearMessages, aOverrideReadOnly);
		}
		else
		{
			if (!isPage())
			{
				throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "setValueOverride(Object)", "Page");
			}
			// All value writes go to lThis, which may be another property than this one.
			lThis = (ClipboardPropertyImpl) getThis(false, theMode != 'S' && theMode != 'L');

			ClipboardPageAPI inputPage = null;
			if (aValue instanceof VirtualClipboardPageImplWrapper)
			{
				inputPage = ((VirtualClipboardPageImplWrapper)aValue).getPageValue();
			}
			else
			{
				inputPage = (ClipboardPageAPI)aValue;
			}
			PRObjectWrapper wrapper = null; //place holder in case we have to pass in a java object wrapper into setValue() later
			if (aIsClasslessPage)
			{
				//do nothing, don't look up page name right now, as it
				//will overwrite the anonymous hash key on the page name
			}
			else
			{
				//if an aValue page is set whose class is unknown, look up the page's class
				//now, if only to update Embed_ page names
				if (inputPage.extendsEmbedJavaClassUnknown())
				{
					inputPage.getClassName(); //force the lookup
				}

				if (inputPage.isSpecialJavaPage() || inputPage.extendsEmbedJavaClass())
				{
					//if aValue is a Java Page, keep its wrapper to set it into this property
					wrapper = inputPage.getAttachedJavaObject(false);
				}
			}
			
			// calling prRemove makes sense only if there is a page value to replace
			if(lThis.mPageValue != null) {

				/** When dynamic index properties are set on single page, pzReindex flag needs to be set on top level page. **/
				if(aTrackChange == true) {
					
					// A replaced page that carries pzIndexes marks the top-level Code- page with
					// pzReindex, so its indexes are rebuilt.
					ClipboardProperty pzIndexesProp = lThis.mPageValue.getIfPresent("pzIndexes", true, true);
					if(pzIndexesProp != null && pzIndexesProp.size() > 0) {
						ClipboardPage topLevelPage = getTopLevelPage("Code-");
						if(topLevelPage != null) {
							((ClipboardPageBase)topLevelPage).putStringOverride("pzReindex", "true", false, true, false, true);
						}
					}
				}
				// if it's a java page, remove the old content from the wrapper
				if (isSpecialJavaProperty())
				{
					PRObjectWrapper parentWrapper = getParentJavaObject();
					if (parentWrapper != null && parentWrapper instanceof PRObjectWrapperExtended) 
					{
						if(oLog.isDebugEnabled()) 
						{
							oLog.debug("Writing clipboard content into Wrapper " + getReference());
						}
						
						PRThread  thread = getThread();	
						// setup a Public API wrapper	
						PublicAPI tools = null;
						boolean isExecutableCreated = false;
						try	{
							if (thread != null) 
							{
								tools = thread.getPublicAPI();
								if (tools == null) 
								{
									tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
									isExecutableCreated = true;
								}
							}

							// indexOf() is 1-based, so the Java list gets indexOf() - 1; the third
							// element (indexOf() == 3) is removed at Java index 2.
							if (isListElement()) {
								((PRObjectWrapperExtended)parentWrapper).prRemove(tools, this.getParentProperty(), this.getParentProperty().getName(), indexOf() - 1);
							} else {
								((PRObjectWrapperExtended)parentWrapper).prRemove(tools, lThis.mPageValue, getName(), false, aTrackChange, aOverrideReadOnly);
							}

						} catch (PRRuntimeException ex) {
							// Runtime exceptions pass through unchanged; any other exception is
							// wrapped once with the property reference.
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prAdd(contentPage) for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
						} finally {
							// Only an executable created here is popped; one obtained from the
							// thread belongs to the thread.
							if (isExecutableCreated && (tools != null)) 
							{
								((IExecutable)tools).pop();
							}
						}
					}
				}

				// The old page is detached from this property and its top-level cache is cleared,
				// so it no longer resolves through this clipboard tree.
				lThis.clearMessages(aClearMessages, true);
				lThis.mPageValue.setParent(null);
				lThis.mPageValue.setTopLevelPageCache((ClipboardPage)null);
			}

			ClipboardPageAPI sourcePage = inputPage;
						
			// A page of another implementation is copied into a fresh page acquired for lThis, so
			// mPageValue always ends up a ClipboardPageImpl.
			if (!(inputPage instanceof ClipboardPageImpl))
			{
				ClipboardPage page = ClipboardPageFactoryImpl.acquire(lThis);
				((ClipboardPageBase)page).replace(inputPage, true);  
							
				sourcePage = (ClipboardPageImpl) page;
			}
			else
			{
				// A page that already has a parent is copied, so one page object is never attached
				// under two parents.
				if (inputPage.getParent() !=null)
				{
					// makeCopy 
					sourcePage = (ClipboardPageImpl)inputPage.copy(isReadOnly(), false, this);
				}
				else
				{
					ClipboardPage propParent = getParentPage();
					// find the top page of the parent chain
					while(propParent != null && propParent.getParentPage() != null)
					{
						 propParent = propParent.getParentPage();
					}
					// If the incoming page is the top page of this property's own parent chain, it
					// is copied rather than adopted; adopting it would make the page a descendant
					// of itself.
					if (propParent != null && propParent == inputPage)
					{
						sourcePage = (ClipboardPageImpl)inputPage.copy(isReadOnly());
					}
					else 
					{
						if (wrapper != null && inputPage.isSpecialJavaPage() && !lThis.isSpecialJavaProperty()) 
						{
							// just copy incoming Java Page that is not bound to clipboard to replace an ordinary Page Property
							sourcePage = (ClipboardPageImpl)inputPage.copy(isReadOnly());						
						}
						else
						{
							// In the remaining case the caller's page object is adopted without a
							// copy; later changes through either reference affect the same page.
							sourcePage = (ClipboardPageImpl)inputPage;
						}
					} 
				}
			} 

			// The incoming page might have Embed_ or Embed-, without regard to the current property
			if (sourcePage!=null && sourcePage.isSpecialJavaPage() != lThis.isSpecialJavaProperty())
			{
				boolean toJavaPage = lThis.isSpecialJavaProperty();
				sourcePage.setAsSpecialJavaPage(toJavaPage, true);
			}

			lThis.mPageValue = (ClipboardPageImpl) sourcePage;
			lThis.mPageValue.setParent(lThis);
			lThis.mPageValue.setName(null, true);
			lThis.setmValueIs('I');
																		
			if (aSetJavaWrapper)
			{
				if (wrapper != null)
				{
					PRObjectWrapper parentWrapper = getParentJavaObject();
					if (parentWrapper != null)
					{
						//if there's a declaring wrapper perform the call to prSet;
						if(oLog.isDebugEnabled())
							oLog.debug("setting Java object value for " + getReference());
						PRThread  thread = getThread();	
						// setup a Public API wrapper	
						PublicAPI tools = null;
						boolean isExecutableCreated = false;

						try
						{
							if (thread != null) 
							{
								tools = thread.getPublicAPI();
								if (tools == null) 
								{
									tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
									isExecutableCreated = true;
								}
							}

							if (isListElement()) {
								parentWrapper.prSet(tools, this, this.getParentProperty().getName(), indexOf() - 1, wrapper);
							} else {
								parentWrapper.prSet(tools, this, this.getName(), wrapper);
							}
						}
						catch (PRRuntimeException ex) 
						{
							throw ex;
						} 
						catch (Exception ex) 
						{
							throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page "+ getReference() + ".  Message: " + ex.getMessage(), ex);
						} finally
						{
							if (isExecutableCreated && (tools != null)) 
							{
								((IExecutable)tools).pop();
							}
						}
					}
				}

				// Java Property of .prAdd(String,currentcontentpage)
				else if (isSpecialJavaProperty() && !inputPage.isEmpty()) 
				{
					// Content being added into object
					PRObjectWrapper parentWrapper = getParentJavaObject();
					if (parentWrapper != null && parentWrapper instanceof PRObjectWrapperExtended) 
					{
						if(oLog.isDebugEnabled()) 
						{
							oLog.debug("Writing clipboard content into Wrapper " + getReference());
						}
						PRThread  thread = getThread();	
						// setup a Public API wrapper	
						PublicAPI tools = null;
						boolean isExecutableCreated = false;
						try	{
							if (thread != null) 
							{
								tools = thread.getPublicAPI();
								if (tools == null) 
								{
									tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
									isExecutableCreated = true;
								}
							}

							if (isListElement()) {
								((PRObjectWrapperExtended)parentWrapper).prAdd(tools, this.getParentProperty(), this.getParentProperty().getName(), indexOf() - 1, inputPage );
							} else if (isGroupElement()) {
								((PRObjectWrapperExtended)parentWrapper).prAdd(tools, this.getParentProperty(), this.getParentProperty().getName(), getName(), inputPage );
							} else {
								((PRObjectWrapperExtended)parentWrapper).prAdd(tools, this, getName(), inputPage );
							}
						} catch (PRRuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prAdd(contentPage) for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
						} finally {
							if (isExecutableCreated && (tools != null)) 
							{
								((IExecutable)tools).pop();
							}
						}
					}
				}
			}// is Set javaWrapper
						 
			// The page class from the dictionary is applied only to an empty page or a Java page,
			// and only in mode 'S'.
			if ((lThis.mPageValue.isEmpty() || lThis.mPageValue.isSpecialJavaPage()) && 
					checkMode() == 'S') 
			{

				// load the dictionary definition to see if it defines a page class
				lookupDictionaryDefinition(true, null, true);
				
				// get ObjClass if the class name of the page was defined for property in Definition Editor
				String pageClass = getPropertyInfo().getSpecificEmbeddedPageClass();
				// An empty class name means the definition names no page class, so nothing is set.
				if (pageClass.length() > 0) {
					// set the page class from propertyInfo if the object class is not already set on Page / Wrapper attached to that property
					String objClass = null;
					if (lThis.mPageValue.isSpecialJavaPage()) {
						objClass = lThis.mPageValue.getString("pxObjClass");
					}
					// A Java page that already reports a pxObjClass keeps it; only a missing or
					// empty class is filled in.
					if (objClass == null || objClass.isEmpty()) {
						boolean isReadOnly = isReadOnlyFlag();
						if (checkMode() == 'S') {
							lThis.mPageValue.putStringOverride("pxObjClass", pageClass, isReadOnly, true, !isReadOnly, false, true);
						}
					}																				
				}
			}

			// for a group member set pxSubscript
			ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) lThis.getParentProperty();
			// A page under a group gets pxSubscript equal to its own property name.
			if (parentProp != null && parentProp.checkMode() == 'G')
			{
				boolean isReadOnly = isReadOnlyFlag();
				lThis.mPageValue.putStringOverride("pxSubscript", lThis.getName(), isReadOnly, true, !isReadOnly, false, true);
			}

			// for a list member set pxListSubscript, except for reference properties
			if (gAutoListSubscript && isListElementFlag() && parentProp != null && parentProp.checkMode() == 'L' && !lThis.hasReference())
			{
				boolean isReadOnly = isReadOnlyFlag();
				lThis.mPageValue.putStringOverride("pxListSubscript", Integer.toString(indexOf()), isReadOnly, true, !isReadOnly, false, false);
			}

			// the parent page may be null here
			ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
			// The cache is set to null when there is no parent page.
			lThis.mPageValue.setTopLevelPageCache(parentPage == null ? null : parentPage.getTopLevelPage("Code-"));

			// if the incoming page has messages, 
			// Set "HasPageMessages" flag as true on container object. 
			// In TopLevelPage/page calling getPageMessages() will 
			// correctly account that flag
			if(lThis.mPageValue.getMessageListWithSourceIDs() != null &&
					!lThis.mPageValue.getMessageListWithSourceIDs().isEmpty()){

				ClipboardPageAPI topPage = (ClipboardPageAPI)lThis.mPageValue.getTopLevelPage();
				if(topPage == null) { //mPageValue.getParent == null 
					topPage = lThis.mPageValue;
				}
				topPage.setFlagForPageMessagesInChildPages(true);
			}
		}
		// lThis is still null here only after the 'J' branch.
		if(lThis == null)
		{
			lThis = (ClipboardPropertyImpl) getThis(false, theMode != 'S' && theMode != 'L');
		}
		// A change is tracked only if the caller asks for it and the thread tracks changes.
		lThis.noteChangeToValue(aTrackChange && threadTrackChanges(), null, false);
	}


	/**
	 * Note regarding aNativeValue: It will contain aValue in its native representation.
	 */
	protected void setStringValueOverride(String aValue, Object aNativeValue, boolean aOverrideReadOnly,
			boolean aTrackChange, boolean aClearMessages, char theMode)
	{
		// A blank or whitespace-only value leaves the mode at '?', and such a value is still
		// stored as a string below.
		if (theMode == '?')
		{
			String noWhitespace = aValue.trim();
			if (noWhitespace.length() > 0)
			{
				theMode = 's';
				setMode(theMode);
			}
		}

		String oldValue = null;
		if (isString())
		{
			// oldValue is only read in string mode; otherwise it stays null, and the constraint
			// messages are then always cleared.
			oldValue = (String) getValue('s', true);
		}

		//check pxObjClass property on page
		if (mName != null && mName.equals("pxObjClass") && checkMode() == 's'){
			// The warning does not stop the write; the update below still runs and also changes
			// the page class.
			if (!oldValue.equals(aValue) && oLog.isWarnEnabled()){
				oLog.warn(mName + " property is reserved. Cannot update to DesiredValue: " + aValue);
			}
		}		
		//getThisLocal should be called before the set operation
		ClipboardPropertyImpl lThis = getThisLocal(theMode);

		if (theMode == 'J')
		{
			setJavaObjectValue(aValue, aClearMessages, aOverrideReadOnly);
		}
		else if (theMode == 's' || theMode == 'r' || theMode == '?')
		{
			// clear all property messages when a string value is set; constraint messages only if the value changes
			boolean clearConstraintMessages = !aValue.equals(oldValue);
			if(aClearMessages) {
				lThis.clearMessages(aOverrideReadOnly, true, clearConstraintMessages, true);
			}
			lThis.setmValueIs('I');
			boolean setInJava = false;
			//if the mode of the property is r then we must first see if it is a special Property on the object Property
			if(theMode == 'r' || isSpecialJavaProperty())
			{
				// A value the Java object does not accept (false returned) falls back to the
				// clipboard string.
				setInJava = setJavaPropertyValue(aValue);
			}
			if(!setInJava)
			{
				if (aValue.length() == 0)
				{
					aValue = ""; 
				}
				lThis.setPropertyValue(aValue, aNativeValue);

				//On the "pxObjClass" property of a Page, update the page's class
				ClipboardObject parent = getParent();
				// Setting pxObjClass on a page also updates that page's class name.
				if (parent instanceof ClipboardPage && "pxObjClass".equals(mName)) 
				{
					((ClipboardPageImpl)parent).setClassName(aValue);
				}
			}
		}
		else
		{
			// In page modes the string is taken as the class name of a new page.
			if (!isPage())
			{
				throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "setValueOverride(Object)", "a String or Page");
			}

			// An empty string leaves the current page in place.
			if (aValue.length() > 0)
			{
				if (lThis.mPageValue != null)
				{
					lThis.clearMessages(aClearMessages, true);
					lThis.mPageValue.removeExpandedPage();
					lThis.mPageValue.setTopLevelPageCache((ClipboardPage)null);
				}
				// The old page's expanded cache and top-level cache are cleared before a new page
				// replaces it.
				lThis.mPageValue = (ClipboardPageImpl) newPage();
				lThis.mPageValue.setParent(lThis);
				lThis.mPageValue.putString("pxObjClass", aValue);
				lThis.setmValueIs('I');

				// A page whose class extends the Java embed class gets its Java object created at
				// once.
				if(lThis.mPageValue.extendsEmbedJavaClass()){
					lThis.mPageValue.createJavaPageObject(getThread());
				}					

			}

			// for a group member set pxSubscript
			ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
			if (parentProp != null && parentProp.checkMode() == 'G')
			{
				boolean isReadOnly = isReadOnlyFlag();
				lThis.mPageValue.putStringOverride("pxSubscript", lThis.getName(), isReadOnly, true, !isReadOnly, false, true);
			}

			// for a list member set pxListSubscript, except for reference properties
			if (gAutoListSubscript && isListElementFlag() && parentProp != null && parentProp.checkMode() == 'L' && !lThis.hasReference())
			{
				lThis.mPageValue.putString("pxListSubscript", Integer.toString(indexOf()));
			}
			
            // if the incoming page has messages, 
            // Set "HasPageMessages" flag as true on container object. 
            // In TopLevelPage/page calling getPageMessages() will 
            // correctly account that flag
            if(lThis.mPageValue != null && lThis.mPageValue.getMessageListWithSourceIDs() != null &&
                    !lThis.mPageValue.getMessageListWithSourceIDs().isEmpty()){

                ClipboardPageAPI topPage = (ClipboardPageAPI)lThis.mPageValue.getTopLevelPage();
                if(topPage == null) { //mPageValue.getParent == null 
                    topPage = lThis.mPageValue;
                }
                topPage.setFlagForPageMessagesInChildPages(true);
            }
		}
		if(lThis == null)
		{
			lThis = getThisLocal(theMode);
		}
		// oldValue goes to change tracking, so the earlier value can be recorded.
		lThis.noteChangeToValue(aTrackChange && threadTrackChanges(), oldValue, false);
	}


	/**
	 * Shared with setClipboardValueOverride: only modes 'S' and 'L' pass false as the second
	 * argument of getThis.
	 */
	private ClipboardPropertyImpl getThisLocal(char theMode)
	{
		ClipboardPropertyImpl  lThis = (ClipboardPropertyImpl) getThis(false, theMode != 'S' && theMode != 'L');
		return lThis;
	}


	/**
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#clearValue()
	 */
	@Override
	public void clearValue()
	{
		this.clearValue(false);
	}


	protected void clearValue (boolean aOverrideReadOnly)
	{

		// A reserved property may be cleared only when it is already empty; a protected one never.
		if (hasAccessReserved() && !isEmpty(true))
		{
			throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is reserved");
		}
		if (hasAttrProtected())
		{
			throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is protected");
		}
		// The read-only check is skipped when overridden, and always for a lightweight list.
		if (!aOverrideReadOnly && isReadOnly() && !isLightWeightList()) 
		{		
			throw new ReadOnlyException(getReference(), getClass().getName(), "clearValue()");
		}

		//lookup definition now, for code below
		lookupDictionaryDefinition();

		char mode = checkMode();		
		if (!isEmpty(true)) 
		{
			String oldValue = null;

			switch (mode)
			{
			case 'G':
			case 'O':
			case 'U':
			case 'g':

				ClipboardPage groupValue = getPageValueIfPresent();
				if (groupValue!=null)
				{
					// This sets the functionality of grouped member clearValue() to remove the subscript and the child
					// page, and not to clear the child's internals field.
					Set propNames = groupValue.keySet();
					Iterator iterator = propNames.iterator();
					while(iterator.hasNext())
					{
						String propName = (String)iterator.next();
						// A group is cleared by removing each subscript, not by emptying the
						// member pages.
						this.remove(propName);
					}

				}
				break;

			case 'L':
			case 'l':
			case 'o':
			case 'u':
			case 'y':
				// Elements are removed from the highest index down so the remaining indexes do not
				// shift; with size 3 it removes 3, 2, 1.
				int size = size();
				for (int i=size;i>0;i--)
				{
					this.remove(i);
				}
				break;

			// A single page is kept and only its subscripts and expanded cache are dropped.
			case 'S':

				ClipboardPageBase pageValue = (ClipboardPageBase)getPageValueIfPresent();


				if (pageValue!=null)
				{
					//this has a pageValue, keep it but remove the subscript if any.
					//the reason for this is that with the normal set/get mode, the pro
					//administrator would access this property, which would create an
					//empty page.  It's just better to keep that there if it's commonly
					//used.

					ClipboardProperty prop = getParentProperty();
					if (prop != null && prop.isGroup())
					{
						pageValue.remove("pxSubscript");
					}

					if (gAutoListSubscript && prop != null && prop.isList())
					{
						pageValue.remove("pxListSubscript");
					}

					//this .removeExpandedPage() is called so that the cached expanded page is reset, so that
					// things like tagnames get reset when appropriate.
					pageValue.removeExpandedPage();   //get rid of stored internal value and clear stored data.
				}
				break;

			case 'r':

				// The Java-side value is also reset to an empty string, and the old value is kept
				// for change tracking.
				oldValue = (String) getValue('s', true);
				this.setJavaPropertyValue("");
				break;

			case 's':
				oldValue = (String) getValue('s', true);	
				break;

			default:
				break;
			}

			clearInternalValue(); //clear Internal Values

			// Change tracking is always requested here, whatever the thread setting.
			noteChangeToValue(true, oldValue,false);
		}

		// Messages are cleared even when the property was already empty.
		clearMessages(true, true); //empty list afterwards

		// Only list modes 'y' and 'L' clear the Java side too.
		if ((mode == 'y') || (mode == 'L'))
		{
			boolean removeFromObject = true;
			PRThread thread = this.getThread();

			//only call Java prClear on the declaring page if the object's class extends EmbedJava, 
			//otherwise the entire list may be cleared unintentionally
			if ((mode == 'L') && !extendsEmbedJava(false) && !isSpecialJavaProperty()) 
			{
				removeFromObject = false;
			}

			if (removeFromObject)
			{							
				// first check if a special java property
				// if the java property is an embedded java object on a page,
				//  then we need to get the reference to the pagewrapper (a convenience features of the DD list component)
				PRObjectWrapper wrapper = getJavaPageWrapper();
				if (wrapper == null)
				{
					wrapper = getParentJavaObject();
				}

				if (wrapper != null)
				{
					//if there's a declaring wrapper:
					// setup a Public API wrapper
					boolean isExecutableCreated = false;
					PublicAPI tools = null;
					try 
					{
						if (thread != null) 
						{
							tools = thread.getPublicAPI();
							if (tools == null) 
							{
								tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
								isExecutableCreated = true;
							}
						}

						if(oLog.isDebugEnabled())
							oLog.debug("clearing Java Property/Page List " + getReference());
						wrapper.prClear(tools, this, getName());
					}
					catch (PRRuntimeException ex) 
					{
						throw ex;
					} catch (Exception ex) 
					{
						throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prClear() for Java Property/Page List " + getName() + ".  Message: " + ex.getMessage(), ex);
					} finally 
					{
						if (isExecutableCreated && (tools != null)) 
						{
							((IExecutable)tools).pop();
						}
					}
				}
			}
		}
	}


	@Override
	public Object getValue (char aMode, boolean aAvoidAutoChain)
	{
		return getValue(aMode, aAvoidAutoChain, null);
	}


	@Override
	Object getValue (char aMode, boolean aAvoidAutoChain, ClipboardPropertyAPI aThis)
	{
		switch (aMode)
		{
		case 'J':
			// Mode 'J' returns the stored Java object with no lookup.
			return getmObjectValue();

		case 'S':
			// getThis() may resolve to another property; its page is returned, after autopopulate
			// may attach a Java wrapper.
			ClipboardPropertyAPI llThis = aThis != null ? aThis : getThis();
			if(llThis instanceof ClipboardPropertyImpl)	{

				ClipboardPropertyImpl lThis = attachJavaWrapperIfAutopopulate(llThis);

				return lThis.mPageValue;
			} else {
				/**
				* getThis() may return a clipboard property of another implementation. 
				* Avoid the cast exception and let that property return its own value. 
				*/ 
				return llThis.getValue(aMode);
			}

		case 's':
	        // Autochaining is skipped when the caller asks for it and for read-only properties.
	        if (!aAvoidAutoChain && !isReadOnlyFlag()) 
	        {
	            // if the value needs a dictionary lookup in order to resolve relative references
	            // or a pages tagnames then ensure those are performed before returning the value
		        autoChain();
	        }

			if (isReferenceFlag()) 
			{
				ClipboardPropertyAPI lThis = aThis != null ? aThis : getThis();
				// if we are calling getValue on same object, we may have recursive startup issues
				// if setting up list tools, so avoid that.
				if (aThis == null && Objects.equals(this, lThis))
				{
					return "";
				}
				// For a read-only target the aAvoidAutoChain flag is not passed on.
				return lThis.isReadOnly() ? lThis.getValue(aMode) : lThis.getValue(aMode, aAvoidAutoChain);
			}

			//if the mode of the property is r then we must first see if it is a special Property on the object Property
			if (mInfo.getMode() == 'r')
			{				
				String value = this.getJavaPropertyValue();
				return value != null ? value : "";
			}
			else if (this.isSpecialJavaProperty())
			{
				// pass aAvoidAutoChain on so chaining can be avoided
				String value = this.getJavaPropertyValue(aAvoidAutoChain);
				// A null Java value falls back to the stored string.
				if (value != null)
				{
					return value;
				}
			}
			// A missing string is stored as "" first, so mode 's' never returns null.
			if (mStringValue == null)
			{
				this.setPropertyValue("");
			}
			return mStringValue;

		default:
			// Only 'J', 'S' and 's' are valid; any other mode throws.
			throw new InvalidParameterException("aMode", this.getClass().getName(), "getValue(char)", "invalid mode '"+aMode+"'.  Only JavaObject, String, or Page is allowed");
		}
	}



  private ClipboardPropertyImpl attachJavaWrapperIfAutopopulate(ClipboardPropertyAPI llThis)
  {
     ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)llThis;
       if ( mParent != null)
       {
          IPRThread aThread = (IPRThread)getThread();
          if ( aThread == null || aThread.getDisableAutoPopulate() == true )
              return lThis;

          ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) lThis.getParentProperty();
          if ( lThis.isDefinedAsAssociation() && lThis.getmDataObjectName() != null && !lThis.getmDataObjectName().trim().equals(""))
          {  // Association case
             if ( lThis.mPageValue.getAttachedJavaObject() == null )
             {
                lThis.mPageValue.attachJavaObjectHelper(new PropertyDataPageWrapper((IPRThread)getThread(), lThis), lThis);
             }
    
             if ( lThis.mPageValue.getAttachedJavaObject() instanceof PropertyDataPageWrapper && ((ClipboardPageAPI)lThis.mPageValue).isSpecialJavaPage() )
             {
               ((PropertyDataPageWrapper)lThis.mPageValue.getAttachedJavaObject()).refresh(getThread()); 
             }
          }
          else
          if ( parentProp !=null && lThis.isListElementFlag() && parentProp.isList() && parentProp.isDefinedAsAssociation() && ((ClipboardPropertyImpl)parentProp).getmDataObjectName() != null && !((ClipboardPropertyImpl)parentProp).getmDataObjectName().trim().equals(""))
          {
    	     if ( !((ClipboardPropertyImpl)parentProp).isDefinedAsRetrieveEachPageSeperately())
    	     {
     		    PRObjectWrapper wrapper = ((ClipboardPropertyImpl)parentProp).getJavaPageWrapper();
     		    if ( wrapper !=null && lThis.mPageValue.getAttachedJavaObject() == null)
     		      lThis.mPageValue.attachJavaObjectHelper(wrapper, lThis);
             }
             else
             {
                if ( lThis.mPageValue.getAttachedJavaObject() == null )
                {
                   PRObjectWrapper wrapper = new PropertyDataPageWrapper((IPRThread)getThread(), lThis);
                   lThis.mPageValue.attachJavaObjectHelper(wrapper, lThis); 
                }

                if ( lThis.mPageValue.getAttachedJavaObject() instanceof PropertyDataPageWrapper && ((ClipboardPageAPI)lThis.mPageValue).isSpecialJavaPage() )
                {
             	    ((PropertyDataPageWrapper)lThis.mPageValue.getAttachedJavaObject()).refresh(getThread());               	  
                }
             }
          }
       }
       return lThis;
  }


  @Override
  void setLightweightValues( ClipboardProperty aValue )
  {
    if ( ((ClipboardPropertyImpl)aValue).getmLW() != null )
    {
      if ( getmLW() == null )
      {
        setmLW( new LW() );
      }
      if ( ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListColumns != null )
      {
        getmLW().mLightweightListColumns = (ArrayList) ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListColumns.clone();
      }
      if ( ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListDefinitions != null )
      {
        
        getmLW().mLightweightListDefinitions = (ArrayList) ((ClipboardPropertyImpl)aValue).getmLW().mLightweightListDefinitions.clone();
      }
    }
    
    for ( Iterator iterator = aValue.iterator(); iterator.hasNext(); )
    {
      String[] row = (String[])iterator.next();
      String[] rowCopy = new String[ row.length ];
      System.arraycopy( row, 0, rowCopy, 0, row.length );
      getListValues().add( rowCopy );
    }
  }

  
  /** Adds a value in storage stream form to this list.
    * @param aValue The value in storage stream form.
    */
  void addFromStorageForm( Object aValue )
  {
     addToList(false, 0, aValue, true, false, true);
  }



  //*******************************************
  // Base methods
  //*******************************************

 
  /**
   * This is the length of the String or List to which the property
   * is constrained.
   *@return -  the maxLength of the field if it is a String,
   *            the maxLength of the member Strings if it is a list of strings,
   *            else 0
   */
  @Override
  public int getMaxLength()
  {
    lookupDictionaryDefinition();
    if (  checkMode()!= 's' &&
          checkMode()!= 'l' &&
          checkMode()!= 'g' &&
          checkMode()!= 'r' &&
          checkMode()!= 'y'
       )
    {
      return 0;
    }
    return mInfo.getMaxLength();
  }


  //*******************************************
  // clipboard specific methods
  //*******************************************

  /** The "parser" uses this method to keep the IncomingStreamParser from having to 
    * know what a ClipboardPropertyImpl is.
    * @param aHasNoValue true if the property has no value
    * @param aName the name of this property
    * @param aAttr java.lang.String containing any attributes/parameters for this property
    * @param aInputStream for Serializable java objects
    * @param aMsgList List of validation messages
    */
   void adopt( boolean aHasNoValue, String aName, String aAttr, InputStream aInputStream,  List aMsgList )
   {
      setName( aName, true, true );
      parseAttribute( aAttr );
      if ( aHasNoValue || aInputStream == null )
      {
         setmValueIs(' ');
         setMode('J');// Make it resolve as modeJava when asked again
      }
      else
      {
        Object value = null;
        try
        {
          value = StorageStreamCommonImpl.inputStreamToJavaObject( aInputStream);
        }
        catch ( Exception ex )   //read or deserialize error
        {
          String message = "Exception caught during deserialization of Java Object value of property " + getReference() + ".  Message: " + ex.getMessage();
          oLog.error(message, ex);
          throw new JavaObjectSerializationException(message, ex);
        }
        setValueOverride( value, true,false, true, true);
        setmValueIs( 'I' ); // Valid Java object
      }

      addMessageList( aMsgList );
   }


   /** The "parser" uses this method to keep the IncomingStreamParser from having to 
     * know what a ClipboardPropertyImpl is.
     * @param aHasNoValue true if the property has no value
     * @param aName the name of this property
     * @param aAttr java.lang.String containing any attributes/parameters for this property
     * @param aValue String containing the serialized value of the property.
     * @param aMsgList List of validation messages
     */
    void adopt( boolean aHasNoValue, String aName, String aAttr, String aValue, List aMsgList )
    {
      setName( aName, true, true );
      parseAttribute( aAttr );
      boolean hasValidationMessages = false;
      if ( getmValueIs() == 'X' ) // the attributes carried the X marker
      {
        hasValidationMessages = true;
      }

      boolean isEncrypted = false;
      if ( isAttrEncryptedFlag() ) // Remember that the property was encrypted (and just rehydrated) so we can set the right property attribute
      {
    	  isEncrypted = true;
      }

      
      setValueOverride( aValue, true, false, true, true);
      
      if ( hasValidationMessages )
      {
         setmValueIs('X');
      }

      if ( isEncrypted )  // restore the isAttEncrypted flag
      {
    	  setAttrEncryptedFlag(true);
      }
      addMessageList( aMsgList );

      if ( aHasNoValue )
      {
         setmValueIs(' ');
      }
      else
      {
         // Keep the X marker when the property has validation messages
         if (!hasValidationMessages)
       {
            setmValueIs('I');
       }
      }
    }


    protected void addMessageList(List aMsgList)
    {
        if(aMsgList != null)
      {
         for(Iterator iterator = aMsgList.iterator(); iterator.hasNext(); addMessage((String)iterator.next(), true)) { }
      }
    }


    void adopt(String aName, String aAttr, char aModeFromStream, StorageStream aEmbedData, List aMsgList)
    {
      setName(aName, true, true);
      addMessageList(aMsgList);
      parseAttribute(aAttr);
      initContainer();
      if (checkMode() == '?')
         setMode(aModeFromStream);
      if (!isList() &&
            !isPage() &&
            checkMode() != '?')
      {
         throw new InvalidParameterException("aAttr", getClass().getName(), "adopt(String, String, char, StorageStream, List)", (new StringBuilder()).append("property ").append(getReference()).append(" was expected to have a List or Page mode, but attributes are ").append(aAttr).toString());
      } else
      {
         mPropertyStream = aEmbedData;
         resolveReferenceProperty();
         return;
      }
    }


    // Utility method for deserialization
    @Override
    public void parseAttribute(String aAttr)
    {
       if (aAttr == null)
          return;
       int idx = 0;
       for(int limit = aAttr.length(); idx < limit && aAttr.charAt(idx++) == '@' && idx < limit;)
       {
          char theAttr = aAttr.charAt(idx++);
          // An attribute may carry a value enclosed in colons
          int bgnValue = 0;
          int endValue = 0;
          if (idx < limit && aAttr.charAt(idx) == ':')
          {
             for(bgnValue = idx + 1; ++idx < limit && aAttr.charAt(idx) != ':';) { }
             endValue = idx;
             if (idx < limit) ++idx;
          }
          switch (theAttr)
          {
             case 'C':
                setAttrEncryptedFlag(true);
                break;
             case 'X':
                setmValueIs('X');
                break;
             case 'P':
                setAttrProtectedFlag(true);
                break;
             case 'E':
                setAttrErrorFlag(true);
                break;
             case 'I':
                setAttrIncompatibleFlag(true);
                break;
             case 'U':
                setAttrUndefinedFlag(true);
                break;
             case 'Z':
                // Only set the info if the dictionary did not have it.
                if (!isFromDictionaryFlag())
                {
                   mInfo = DictionaryCacheImpl.getPropertyInfo(aAttr.substring(bgnValue, endValue));
                }
                break;
             default:
                break;
          }
       }
    }


    /**
     * This method creates a String containing any attribute characters required
     * for this property.  The possible attributes in the returned value consist of the 
     * following characters, each prefixed by '@':
     * <ul>
     * <li>Z - The entry code, written as @Z:code:, when it has no simple attribute</li>
     * <li>E - The error flag is set</li>
     * <li>I - The incompatible flag is set</li>
     * <li>P - The protected flag is set</li> 
     * <li>U - The undefined flag is set</li> 
     * <li>X - The value is marked with X</li> 
     * <li>C - The property values are encrypted</li>
     * </ul>
     *
     * @return The attribute string for this property.
     */
     @Override
     public String getAttribute()
     {
        StringBuilder sbCustomResult = null;
        //  Entry codes without a simple attribute are written out in full.
        String sAttribute = PropertyInfoBase.getSimpleAttributeForEntryCode( mInfo.getEntryCode());
        if ( sAttribute == null)
        {
           sbCustomResult = StringBuilderFactory.acquire(256);
           sbCustomResult.append("@Z:").append(mInfo.getEntryCode()).append(':');
        }
        
        if ( isAttrErrorFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@E");
        }
        
        if ( isAttrIncompatibleFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@I");
        }
        
        if ( isAttrProtectedFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@P");
        }
        
        if ( isAttrUndefinedFlag() )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@U");
        }
        
        if ( getmValueIs() == 'X' )
        {
          if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
          sbCustomResult.append("@X");
        }
        
        if ( isAttrEncryptedFlag() )
        {
        	if ( sbCustomResult == null ) { sbCustomResult = StringBuilderFactory.acquire(256); sbCustomResult.append(sAttribute); }
        	sbCustomResult.append("@C");
        }

        if (sbCustomResult == null)
           return sAttribute;
        else
           return StringBuilderFactory.exchangeForString(sbCustomResult);
    }

    
    /** Checks to see if a stream exists and is valid.
      * @return true if this is a page with a valid property stream
      */
    boolean hasValidStream( )
    {
        ClipboardPropertyAPI lThis = getThis();
        if ( isPage() && lThis.hasPropertyStream())
        {
          return ((ClipboardPropertyImpl)lThis).mPropertyStream.isValid();
        }
        else
        {
          return false ;
        }
    }

    
    /**
     * (Internal Use Only) Retrieve the property construction dictionary information associated with the property.
     * If the information did not come from the dictionary, it is looked up in the class of the parent page.
     */
    @Override
    public ImmutablePropertyInfo getPropertyInfoFromDictionary()
    {
       if ( isFromDictionaryFlag() )
       {
         return mInfo;
       }
       ImmutablePropertyInfo propInfo = null;
       ClipboardPageImpl parentPage = ((ClipboardPageImpl)getParentPage());
       if (parentPage != null)
       {
         EngineClassInfo parentClassInfo = (EngineClassInfo)parentPage.getClassInfo();
        if (parentClassInfo != null)
        {
            propInfo = parentClassInfo.getImmutablePropertyInfo(getName(), false, this);
        }
       }
       return propInfo;
    }


    
    /** (For internal use only) Set the entrycode value of the property.  This also looks up 
      * the property via the PropertyInfo object.
      * @param aEntryCode the unique dictionary property entry code 
      */
    @Override
    public void setEntryCode(String aEntryCode)
    {
        if (mInfo == null || !aEntryCode.equals(mInfo.getEntryCode())) {
            mInfo = DictionaryCacheImpl.getPropertyInfo(aEntryCode);
        }
        // This must be updated whenever setEntryCode is called.
        if (mInfo.isModeUnknown() || mInfo.getType() == '?') {
            setFromDictionaryFlag(false);
        } else {
            setFromDictionaryFlag(true);
        }
        initContainer();
    }


    // Answers from the cached auto-chain flags: 'u' unknown, 'n' no, 'y' yes
    @Override
    char checkAutoChainCache(ClipboardPage lastTLNCP)
    { 
        if ( isAutoChainThisProperty(67108864L))
        {
          return 'u';
        }
        
        ClipboardPropertyAPI lThis= getThis();
        
        if ( lThis instanceof ClipboardPropertyBase && ((ClipboardPropertyBase)lThis).getmLastTopLevelNonCodePage() != lastTLNCP )
        {
          return 'u';
        }
        
        
        if ( isAutoChainThisProperty(268435456L))
        {
          return 'n';
        }
        
        return 'y';
    }   


    
    @Override
    void updateAutoChainCache( IPRThread aThread, ClipboardPage lastTLNCP, char resultOfAutoChainCheck )
    {
      this.setmLastTopLevelNonCodePage(lastTLNCP);
      switch ( resultOfAutoChainCheck )
      {
        case 'u':
          setAutoChainThisProperty(67108864L, true );
          setAutoChainThisProperty(134217728L, false );
          setAutoChainThisProperty(268435456L, false );
          break;
        case 'n':
          setAutoChainThisProperty(67108864L, false );
          setAutoChainThisProperty(134217728L, false );
          setAutoChainThisProperty(268435456L, true );
          break;
        case 'y':
          setAutoChainThisProperty( 67108864L, false );
          setAutoChainThisProperty( 134217728L, true );
          setAutoChainThisProperty( 268435456L, false );
          break;
      }
         
    }

    
    /**
      * Internal for debugging (Storage Stream not read in)
      *
      **/
    @Override
    public String toStringDebug()
    {
       String name = this.getName();

       if ( name.length() == 0) name = "<unnamed>";
       String descriptor = name;

       if (checkMode() == 's')
       {
          descriptor += " = \"" + (String) getValue('s',true) + "\"";
       }

       else if ( checkMode() == 'l' )
       {
          if ( mPropertyStream != null)
          {
             descriptor += "\n  <contains unexpanded string list>";
          }
          else
          {
             int counter = 1;
             for ( Iterator iter = this.mListValues.iterator(); iter.hasNext(); )
             {
                 ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)iter.next();
                 descriptor += "\n  "  + counter + ") \"" + (String) (listProp).getValue('s',true) + "\"";
                 counter++;
             }
          }

       }
       return descriptor;
    }    


    private void setListClass( String aClassName )
    {
      if ( getmLW() == null )
      {
        setmLW( new LW() );
      }
      if ( ( getmLW().mLightweightListClass == null ) || ( getmLW().mLightweightListClass.length() == 0 ) )
      {
        getmLW().mLightweightListClass = aClassName;
      }
      else if ( !getmLW().mLightweightListClass.equals( aClassName ) )
      {
        throw new PRRuntimeException( "Attempting to set list class of " + this.getReference() + " to " + aClassName + " when class is already defined as " + getmLW().mLightweightListClass );
      }
    }  

    
    @Override
    boolean addLightweightRow( boolean aUsePosition, int aAtPosition, StringMap aSource )
    {
      String sourceClass = aSource.getString( "pxObjClass" );
      if ( getmLW() == null )
      {
        setmLW( new LW() );
      }
      
        
      if ( getmLW().mLightweightListClass == null )
      {  // ask the dictionary to return the declared class of this property
        getmLW().mLightweightListClass = mInfo.getSpecificEmbeddedPageClass();
        if (getmLW().mLightweightListClass.equals("@baseclass") && mInfo.getEmbeddedPageClass().equals("-"))
            getmLW().mLightweightListClass = "";
      }

      ClassInfo sourceClassInfo = null;
      if ( sourceClass != null && !sourceClass.equals("") )
      {
        Dictionary dict = getDictionary();
        if ( dict != null )
        {
          sourceClassInfo = dict.getClassInfo(sourceClass);
        }

        if (sourceClassInfo.isUndefined())
           sourceClassInfo = null;
      }

      ClassInfo listClassInfo = null;
      boolean sourceIsTemplate = false;
      
      if ( getmLW().mLightweightListClass.equals( "" ) )
      {
        if ( sourceClassInfo != null )
        {
          listClassInfo = sourceClassInfo;
          setListClass( sourceClass );
        }
        else
        {
          sourceIsTemplate = true;
        }
      }
      else
      {
        Dictionary dict = getDictionary();
        if ( dict != null )
        {
          listClassInfo = dict.getClassInfo(getmLW().mLightweightListClass);
        }
        if ( sourceClassInfo !=null && !sourceClass.equals( getmLW().mLightweightListClass ) && !listClassInfo.isAncestorOf( sourceClass))
        {
          throw new IncompatibleClassException();
        }
      }
      
      String[] theRow = null;
      
      for ( Iterator iterator = aSource.entrySet().iterator(); iterator.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) iterator.next();
        String columnName = (String) entry.getKey();

        ImmutablePropertyInfo columnInfo;
        String columnValue;

        // Types of values supported:
        // ClipboardProperty (string mode only)
        // String
        
        if ( entry.getValue() instanceof ClipboardProperty )
        {
          ClipboardPropertyImpl sourceProp = (ClipboardPropertyImpl)entry.getValue();
          columnInfo = ( ( sourceProp ).getPropertyInfo() );
          if ( columnInfo.isModeString() )
          {
            columnValue = ( sourceProp ).getStringValue();
          }
          else
          {
            // Only string properties are supported
            continue;
          }
        
        }
        else
        {
          columnInfo = DictionaryCacheImpl.getPropertyInfo("s?N");
          columnValue = (String) entry.getValue();
        }

        int columnPosition = findColumnInList( columnName );
        if ( columnPosition == -1 )
        {
          if ( !sourceIsTemplate && listClassInfo != null )
          {
            // If the list has a specific class defined and this is a simple property, look up the property in the Dictionary
            Dictionary dict = getDictionary();
            if ( dict != null )
            {
              columnInfo = dict.getImmutablePropertyInfo( listClassInfo.getClassName(), columnName );
            }
            if ( columnInfo == null )
            {
              // Truly not found in class, so we don't want to add it--continue on to next property
              continue;
            }
            
          }
          // otherwise it is a template or we got the property info from the source page--so add
          getmLW().mLightweightListColumns.add( columnName );
          getmLW().mLightweightListDefinitions.add( columnInfo );
          columnPosition =  getmLW().mLightweightListColumns.size() -1; // last column added becomes new location
        }
        
        // allocate the row when the first column is found
        int currentNumColumns = getmLW().mLightweightListColumns.size();
        if (theRow == null) // it's the first property found in this row
        {
          final int numColumns =  ( this.getListValues().size() == 0 ) ? aSource.size()+1 : currentNumColumns;
          theRow = new String[numColumns];
        }
        
        // Set up the Row to receive the data if it is not big enough. - setup for 50% more columns
        if ( theRow.length <= columnPosition )
        {
          String[] newRow = new String[ currentNumColumns + currentNumColumns/2 ];
          System.arraycopy(theRow,0,newRow,0,theRow.length);
          theRow = newRow;
        }

        theRow[ columnPosition ] = columnValue;
      }

      if (theRow != null)
      {
        int nListSubscriptIndex;
        if ( aUsePosition )
        {
          this.getListValues().add( aAtPosition, theRow );
          nListSubscriptIndex = aAtPosition + 1; // because subscripts start with 1
        }
        else
        {
          this.getListValues().add( theRow );
          nListSubscriptIndex = getListValues().size(); // because the count is one higher than the last index
        }
        theRow[0] = Integer.toString(nListSubscriptIndex); 
        
        if ( aUsePosition )
        {
          adjustListSubScriptInLightweightList( aAtPosition+1 );
        }
      }
      return theRow != null;
    }

    
    int findColumnInList(String aColumnName)
    {
      int columnPosition = -1;
      if ( getmLW() != null && getmLW().mLightweightListColumns != null)
      {
        int pos = 0;
        for ( Iterator iterator = getmLW().mLightweightListColumns.iterator(); iterator.hasNext(); )
        {
          String colName = (String) iterator.next();
          if ( colName.equals( aColumnName ) )
          {
            break;
          }
          pos++;
        }
        if ( pos < getmLW().mLightweightListColumns.size() )
        {
          columnPosition = pos;
        }
      }
      return columnPosition;
    }

    
    /**
     * Get the column names for an embedded page list if it is a lightweight list. This is the list of
     * property names that the rows in the list contain.
     * The property names are effectively the column names of the list, so this information
     * must be requested prior to retrieving the rows in the list.<br>
     * This method will expand a property stream as needed.<br>
     * An exception is thrown if the property is anything other than a lightweight page list.
     * @return a copy of the list of names that the rows in a lightweight embedded page list contain
     */
    @Override
    public List getColumnNames()
    {
      if ( checkMode() == 'L' && isLightweight() )
      {
        expandStream();
        return (List) getmLW().mLightweightListColumns.clone();
      }
      else
      {
        throw new WrongModeException( this.getReference(), this.getModeName(), this.getClass().getName(), "getColumnNames()", "a Lightweight Page List" );
      }
    }


    /**
     * Get the column information for an embedded page list if it is a lightweight list. This is the list of
     * column info for the property names that the rows in the list contain.
     * The property names are effectively the column names of the list, so this information
     * must be requested prior to retrieving the rows in the list.<br>
     * This method will expand a property stream as needed.<br>
     * An exception is thrown if the property is anything other than a lightweight page list.
     * @return a copy of the list of ImmutablePropertyInfo for the columns in a lightweight embedded page list
     */
    @Override
    public List getColumnInfos()
    {
      if ( checkMode() == 'L' && isLightweight() )
      {
        expandStream();
        return (List) getmLW().mLightweightListDefinitions.clone();
      }
      else
      {
        throw new WrongModeException( this.getReference(), this.getModeName(), this.getClass().getName(), "getColumnInfos()", "a Lightweight Page List" );
      }
    }

    
    /**
     *  Indicate whether the property has been set in the Java/Clipboard intermediate space.
     *  This is not necessarily the same thing as hasValue().
     */
    @Override
    public boolean hasValueBeenSet()
    {
      ClipboardPropertyAPI prop = getThis(); // avoid recursion in property references
      if ( isReferringAnotherPropertyImplementation(prop) )
      {
        prop.hasValueBeenSet();
      }
      return  ((ClipboardPropertyImpl)prop).isValueHasBeenSetFlag();
    }

    
    @Override
    void setValueWasSet(boolean aAvoidAssociationCheck)
    {
       ClipboardPropertyAPI prop = getThis(); // avoid recursion in property references
       if ( !isReferringAnotherPropertyImplementation(prop) )
       {
         ((ClipboardPropertyImpl)getThis(false,aAvoidAssociationCheck)).setValueHasBeenSetFlag(true);
       }
    }


  /**
   * Returns the dictionary, or null when the parent page does not use dictionary lookup.
   */
  @Override
  protected EngineDictionary.I getDictionary()
  {
    ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
    if ( ( parentPage != null ) && !parentPage.useDictionaryLookup() )
    {
      return null;
    }
    return DictionaryImpl.getDictionary();
  }


  /**
   * Return string value
   * @return string value of property
   */
  @Override
  public String toString()
  {
    expandStream();
    String value = (String)getValue('s');
    if ( !isString() )
    {
      return "";
    }
    else
    {
      return value;
    }
  }


  // If it's a group property, add this item's value into a new entry
  /**
   * Add a new entry to group
   * @param aGroupSubscript Pointer ([n]) value for new group entry
   * @param aValue Value for a Pega property of any type
   */
  @Override
  public void add(String aGroupSubscript, Object aValue)
  {
    boolean markElementChanged = false;
    PRObjectWrapperExtended objectValueForJavaPage = null;   // when the new property is a Java Page, its java object is stored here and added afterwards
    boolean needToGetObjectForJavaPage = false;
    boolean shouldWriteClipboardContentToWrapper = false;

    if ( isIndistinctGroup() )
    {
      // try to make it the correct type
      // Note: have to do this BEFORE changing the mode to 'G'
      lookupDictionaryDefinition();
    }

    // If the dictionary lookup left the group indistinct and the value is not a String, Page or
    // Property, the group becomes an object group.
    if ( isIndistinctGroup() && !( aValue instanceof String ) && !( aValue instanceof ClipboardPage ) && !( aValue instanceof ClipboardProperty ) )
    {
      setMode( 'O' ); // make a group of objects, since the object is not a Page or Property or String
    }

    // In the property branch this element is discarded and replaced by the passed property under
    // the same subscript.
    ClipboardPropertyBase newProp = (ClipboardPropertyBase)getPageValue().getProperty( aGroupSubscript );

    // Object groups store every value as a Java element 'J', strings and pages included; this
    // check comes first so the type branches below are skipped.
    if ( checkMode() == 'O' )
    {
      newProp.setMode( 'J' );
      newProp.setValue( aValue );
    }
    else if ( aValue instanceof String )
    {

      // A string added to an indistinct group or to a single page 'S' turns this property into
      // 'g'.
      if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
      {
        setMode( 'g' );
      }

      // The element mode follows the group mode: a 'G' group gives a page element 'S', any other
      // gives 's'.
      if ( checkMode() == 'G' )
      {
        newProp.setMode( 'S' );
      }
      else
      {
        newProp.setMode( 's' );
      }

      newProp.setValue( aValue );
    }
    else if ( aValue instanceof ClipboardPage )
    {

      if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
      {
        setMode( 'G' );
      }

      newProp.setMode( 'S' ); // must actually be a page group
      markElementChanged = true; // the added element is marked as changed further below
      newProp.setValueOverride( aValue, false, true, true, false );
      ClipboardPage pageValue = newProp.getPageValue();

      // A special Java page needs a Java object on the parent wrapper; the flags set here pick
      // which follow-up runs after the element is placed.
      boolean isJavaPage = ( (ClipboardPageAPI)pageValue ).isSpecialJavaPage();
      if (isJavaPage)
      {
        objectValueForJavaPage = (PRObjectWrapperExtended)( (ClipboardPageImpl)aValue ).getAttachedJavaObject( false );
        if ( objectValueForJavaPage == null )
        {
          // In a Java property group, non-empty page content is written into the wrapper; an empty
          // page with no object attached gets a new object instead.
          if ( isSpecialJavaProperty() )
          {
            // content of the new page is written into the wrapper later
            if ( !( (ClipboardPage)aValue ).isEmpty() )
            {
              shouldWriteClipboardContentToWrapper = true;
            }
            else
            {
              if ( pageValue.getAttachedJavaObjectIfPresent() == null )
              {
                // do new to get an object which will be used with prAdd() later
                needToGetObjectForJavaPage = true;
              }
            }
          }
          else
          {
            // do new to get an object which will be used with prAdd() later
            needToGetObjectForJavaPage = true;
          }
        }
      }
    }
    else if ( aValue instanceof ClipboardProperty )
    {
      // The passed property itself becomes the element under aGroupSubscript, so the caller's
      // instance is placed, not a copy made here.
      newProp = (ClipboardPropertyBase)aValue;
      this.getPageValue().put( aGroupSubscript, newProp );
      if ( newProp.isPage() )
      {

        if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
        {
          setMode( 'G' );
        }


        ClipboardPage pageValue = newProp.getPageValue();
        // make sure we mark the properties as Java Properties/Pages if needed
        if ( isSpecialJavaProperty() != ( (ClipboardPageAPI)pageValue ).isSpecialJavaPage() )
        {
          ( (ClipboardPageAPI)pageValue ).setAsSpecialJavaPage( isSpecialJavaProperty(), true );
        }

        boolean isJavaPage = ( (ClipboardPageAPI)pageValue ).isSpecialJavaPage();
        if (isJavaPage)
        {
          objectValueForJavaPage = (PRObjectWrapperExtended)pageValue.getAttachedJavaObject( false );
          if ( objectValueForJavaPage == null )
          {
            if ( isSpecialJavaProperty() )
            {
              if (  !pageValue.isEmpty() )
              {
                shouldWriteClipboardContentToWrapper = true;
              }
              else
              {
                // do new to get an object which will be used with prAdd() later
                if ( pageValue.getAttachedJavaObjectIfPresent() == null )
                {
                  needToGetObjectForJavaPage = true;
                }
              }
            }
            else
            {
              // do new to get an object which will be used with prAdd() later
              needToGetObjectForJavaPage = true;
            }
          }
        }
      }
      else if ( newProp.isString() )
      {
        if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
        {
          setMode( 'g' );
        }
      }
      else if ( newProp.checkMode() == 'J' )
      {
        if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
        {
          setMode( 'O' );
        }
      }
      else if ( newProp.isUnknown() )
      {
        // An element of unknown mode takes the element mode of this group: 'G' gives 'S', 'g'
        // gives 's', 'O' gives 'J'; for other modes it stays unknown.
        if ( checkMode() == 'G' )
        {
          newProp.setMode( 'S' );
        }
        else if ( checkMode() == 'g' )
        {
          newProp.setMode( 's' );
        }
        else if ( checkMode() == 'O' )
        {
          newProp.setMode( 'J' );
        }
      }
      else
      {
        // Reached for any other element mode.
        throw new WrongModeException( newProp.getName(), newProp.getModeName(), this.getClass().getName(), "add(String, Object)", "a String, Page, or Java Object" );
      }
      // a group cannot be an element of a group
      if ( ( newProp.isGroup() ) && ( this.isGroup() ) )
      {
        throw new WrongModeException( newProp.getName(), newProp.getModeName(), this.getClass().getName(), "add(String, Object)", "a String, Page, or Java Object" );
      }
    }
    else
    {
      // Values that are not a String, Page or Property are only accepted by object groups, which
      // were handled above.
      throw new InvalidParameterException( "aValue", this.getClass().getName(), "add(String, Object)", "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"" );
    }

    // The element is read back from the page value so the steps below act on what is actually
    // stored; in the property branch that is the passed property, not newProp.
    ClipboardPropertyBase placedProp = (ClipboardPropertyBase)getPageValue().get( aGroupSubscript );
    if ( placedProp.isPage() )
    {
      boolean pageValueWasNull;
      // For this class a null mPageValue means the element's page did not exist before
      // getPageValue below created it; other implementations fall back to isEmpty.
      if (placedProp instanceof ClipboardPropertyImpl) {
        pageValueWasNull = ((ClipboardPropertyImpl)placedProp).mPageValue == null;
      } else {
        pageValueWasNull = placedProp.isEmpty();
      }
      ClipboardPageImpl page = (ClipboardPageImpl)placedProp.getPageValue();
      // The subscript is written on every add, so the page always knows which element it is, e.g.
      // "Home".
      page.putString( "pxSubscript", aGroupSubscript );
      // make sure the page class is resolved
      page.getClassName();
      // A Java page created just now still has no Java object, so the new-object path is forced;
      // it only runs if no existing object was found earlier.
      if ( pageValueWasNull && page.isSpecialJavaPage() )
      {
        needToGetObjectForJavaPage = true;
      }
    }

    // mark element as changed
    if ( markElementChanged )
    {
      // Only pages added by value are marked here; the group itself is marked at the end for every
      // add.
      placedProp.noteChangeToValue( true, null, false );
    }

    // At most one Java follow-up runs, in this priority: push an existing Java object, else create
    // one with prGetNew, else write the page content into the wrapper.
    if ( objectValueForJavaPage != null )
    {
      // Without a parent Java object the element stays on the clipboard only and no Java call is
      // made.
      PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended)getParentJavaObject();
      if ( wrapper != null )
      {
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "adding element to Java Page Group " + getReference() );
          }
          PRThread thread = getThread();
          // call with tools if we have them
          if ( thread != null )
          {
            // The thread's own PublicAPI is used when present; otherwise a new executable is
            // created and popped in finally. With no thread, prAdd gets null tools.
            tools = thread.getPublicAPI();
            if ( tools == null )
            {
              tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread );
              isExecutableCreated = true;
            }
          }
          wrapper.prAdd( tools, this, getName(), aGroupSubscript, objectValueForJavaPage );
        }
        catch (PRRuntimeException ex)
        {
          // Runtime exceptions pass through unchanged; any other exception is wrapped with the
          // group name.
          throw ex;
        }
        catch ( Exception ex )
        {
          throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prAdd() for Java Page Group " + getName() + ".  Message: " + ex.getMessage(), ex );
        }
        finally
        {
          // cleanup any tools if we created them
          if ( isExecutableCreated )
          {
            if (tools != null)
            {
              ( (IExecutable)tools ).pop();
            }
          }
        }
      }
    }
    else if ( needToGetObjectForJavaPage )
    {
      PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended)getParentJavaObject();
      if ( wrapper != null )
      {
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "getting new element from Java Page Group " + getReference() );
          }
          PRThread thread = getThread();
          // call with tools if we have them
          if ( thread != null )
          {
            tools = thread.getPublicAPI();
            if ( tools == null )
            {
              tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread );
              isExecutableCreated = true;
            }
          }
          // wrapper2 is the new item in the group
          PRObjectWrapperExtended wrapper2 = (PRObjectWrapperExtended)wrapper.prGetNew( tools, this, getName() );
          if ( wrapper2 != null )
          {
            wrapper.prAdd( tools, this, getName(), aGroupSubscript, wrapper2 );
            ( (ClipboardPageImpl)placedProp.getPageValue() ).attachJavaObject( wrapper2 );
          }
          else
          {
            // A null from prGetNew marks the element as not a special Java property, so later adds
            // skip the Java side for it.
            placedProp.setAsSpecialJavaProperty( false );      // remember for next time
          }
        }
        catch (PRRuntimeException ex)
        {
          throw ex;
        }
        catch ( Exception ex )
        {
          throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prAdd() for Java Page Group " + getName() + ".  Message: " + ex.getMessage(), ex );
        }
        finally
        {
          // cleanup any tools if we created them
          if ( isExecutableCreated )
          {
            if (tools!=null)
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
    }
    else if (shouldWriteClipboardContentToWrapper)
    {
      PRObjectWrapper wrapper = getParentJavaObject();
      if ( (wrapper != null) && (wrapper instanceof PRObjectWrapperExtended ))
      {
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug( "Writing clipboard content into Wrapper " + getReference() );
        }
        PRThread thread = getThread();
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
          if ( thread != null )
          {
            tools = thread.getPublicAPI();
            if ( tools == null )
            {
              tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread );
              isExecutableCreated = true;
            }
          }
          // now flush the clipboard content to the wrapper object
          ( (PRObjectWrapperExtended)wrapper ).prAdd( tools, this, getName(), aGroupSubscript, placedProp.getPageValue() );
        }
        catch (PRRuntimeException ex)
        {
          throw ex;
        }
        catch ( Exception ex )
        {
          throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapperExtended.prAdd(ContentPage) for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex );
        }
        finally
        {
          // cleanup any tools if we created them
          if ( isExecutableCreated )
          {
            if (tools!=null)
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
    }

    // Runs for every successful add, whether or not a Java call was made.
    setAsInitialized(); // have to mark everything initialized for the property
    noteChangeToValue( true, null, false );
  }


  /**
   * Return the "raw" string data stored at the clipboard level,
   * without auto-chaining.
   */
  @Override
  public String getRawStringValue()
  {
    return (String)getValue( 's', true );
  }


  /**
   *  Returns a new empty internal Page whose parent is this property.
   *  For a page property with an existing page value, the class of that page
   *  is copied into the new page; inside a group or list the subscript is set.
   */
  @Override
  public ClipboardPage createInternalPage()
  {
    ClipboardPageImpl pageValue = (ClipboardPageImpl)newPage();
    pageValue.setParent(this);
    // Only a single page with an existing page value copies its class, so the new page keeps the
    // same class.
    if ( checkMode() == 'S' && mPageValue != null )
    {
      // auto-populate is disabled while copying the class
      PRThread thread = getThread();
      boolean autoPopulateStatus = thread.getDisableAutoPopulate();
      try
      {
        thread.setDisableAutoPopulate( true );
        pageValue.putString( "pxObjClass", mPageValue.getString( "pxObjClass" ) );
      }
      finally
      {
        // The previous auto-populate state is restored even if putString throws.
        thread.setDisableAutoPopulate( autoPopulateStatus );
      }
    }
    // if we are in a group or list, the page needs its subscript to know which element it is

    ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
    if ( parentProp != null && ( parentProp.checkMode() == 'G' || parentProp.checkMode() == 'L' ) )
    {
      isReferenceFlag();
      // The link is saved and restored in finally, so an exception while setting the subscript
      // never leaves the property unlinked.
      ReferencePropertyLink.I refInfoBackup;
      refInfoBackup = getmReferenceInformation();
      setmReferenceInformation( null ); // prevent redirection while setting the subscript
      try
      {
        if ( parentProp.checkMode() == 'G' )
        {
          // In a group the subscript is this property's name.
          pageValue.putString( "pxSubscript", mName );
        }
        else // must be 'L'
        {
          // In a list the subscript is the position as a string, e.g. "3", and is set only when
          // gAutoListSubscript is on and this is not a reference property.
          if ( gAutoListSubscript && !hasReference() )
          {
            pageValue.putString( "pxListSubscript", Integer.toString( indexOf() ) );
          }
        }
      }
      finally
      {
        setmReferenceInformation( refInfoBackup );
      }
    }
    return pageValue;
  }


  // Returns the property that operations on this property act on: the source of a reference
  // property (or an associated property), otherwise this property itself.
  @Override
  protected ClipboardPropertyAPI getThis( boolean aRequireInitialization, boolean aAvoidAssociationCheck, boolean aCheckIfRefPropIsDefinedAsReference )
  {
    // When reference properties are switched off globally, every call acts on this property.
    if ( gDisableReferenceProperties == true )
    {
      return this;
    }
    ClipboardPropertyBase predeterminedSourceProperty = null;

    // Associations are checked only when not suppressed, auto-populate is enabled and the property
    // has a parent.
    if ( (!aAvoidAssociationCheck) &&
         ClipboardSettings.gEnableAutoPopulate &&
         ( mParent != null )
       )
    {
      predeterminedSourceProperty = this.checkAssociation();
    }
    if ( isReferenceFlag() )
    {
      // if we checked associations and found it, note a redirection
      if ( predeterminedSourceProperty != null )
      {
        getmReferenceInformation().setLastRedirection( System.currentTimeMillis() );
      }
      ClipboardPropertyAPI lThis = predeterminedSourceProperty; // first include association
      // For a property source an association wins over the explicit reference; for a top-level
      // page source the result is the association or this itself.
      if ( !getmReferenceInformation().isReferringATopLevelPage() )
      {
        if ( lThis == null ) // if there was no association, check the explicit reference
        {
          lThis = (ClipboardPropertyAPI)getmReferenceInformation().getSourceProperty( this, aCheckIfRefPropIsDefinedAsReference, false );
        }
      }
      else
      {
        if ( aRequireInitialization )
        {
          // The returned source is not used; lThis stays the association or this.
          getmReferenceInformation().getSource(this, aCheckIfRefPropIsDefinedAsReference, false);
        }
        if ( lThis == null )
        {
          lThis = this;
        }
      }
      // Logging only happens when info is enabled and the top-level page exists and is not in XML.
      if ( ClipboardObject.oLogReferenceInformation.isInfoEnabled() && ( getTopLevelPage() != null ) && !( (ClipboardPageAPI)getTopLevelPage() ).isInXML() )
      {
        PRThread thread = getThread();
        if (thread != null )
        {
          PegaAPI pega              = (PegaAPI)thread.getPublicAPI();
          if ( pega != null && pega.isTraceEnabled( "Reference Properties", (String)null ) )
          {
            pega.logTraceEvent( "Reference Properties", "Reference Property", null, (String)null, StringUtils.concat(0, getReference(), " to ", lThis.getReference()), "Using reference", true, ClipboardPageFactoryImpl.acquire(), null, null );
          }
        }
        ReferencePropertyLink.oDereferenceLog.info(thread.getRequestor().getDiagID() + ": Redirecting from " + this.getReference() + " to " + lThis.getReference());
      }
      return lThis;
    }
    else if ( aRequireInitialization )
    {
      // A property that is not a reference cannot be used where initialization is required.
      throw new InvalidReferenceException( getReference(), "Cannot modify value of Reference Property without first linking it to another property using Property-Ref" );
    }
    else
    {
      return this;
    }
  }


  @Override
  protected ClipboardPropertyAPI getThis( boolean aRequireInitialization, boolean aAvoidAssociationCheck )
  {
    // Defaults to checking whether the reference property is defined as a reference.
    return getThis(aRequireInitialization, aAvoidAssociationCheck, true);
  }


  /**
   * Returns true if this property is a reference property.
   */
  @Override
  public boolean hasReference()
  {
    return isReferenceFlag();
  }


  /**
   * Returns true if there is another reference property
   * that refers to this property
   */
  @Override
  public boolean hasBackReference()
  {
    Set<ReferencePropertyLink.I> backReferences = getmBackReferenceInformation( false );
    // A null set and an empty set both mean no back references.
    return (backReferences != null) && !backReferences.isEmpty();
  }


  /**
   * Obtain the set of backlinks that refer to this property.  This checks the validity of
   * the back links by iterating through them and verifying each link (invalid ones will
   * be removed as a result).
   * @return Set set of back links
   */
  @Override
  public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs)
  {
    // Stale links are removed first, so the returned set holds only verified links.
    removeInvalidBackLinks();  // ensure correctness
    return getmBackReferenceInformation( aReturnCopyOfBackRefs );
  }


  /*
   * Removes all stale backlinks and replaces links that verify to a different link.
   * Auto-populate is disabled while verifying.
   */
  private void removeInvalidBackLinks()
  {
    // Work is done on a copy; the live set is replaced only after all links are verified.
    Set<ReferencePropertyLink.I> backReferencesCopy = getmBackReferenceInformation( true );
    // If there are no backreferences then we are done
    if ( backReferencesCopy.isEmpty() )
    {
      return;
    }

    PRThread lThread = getThread();
    // Without a thread the auto-populate setting is neither changed nor restored.
    boolean autoPopulateStatus = lThread != null ? lThread.getDisableAutoPopulate() : false;
    try
    {
      if ( lThread != null )
      {
        lThread.setDisableAutoPopulate( true );
      }
      // iterate through the copy of the backlinks, removing the stale ones
      Iterator<ReferencePropertyLink.I> backRefsCopyiter = backReferencesCopy.iterator();
      List<ReferencePropertyLink.I> newLinks = null; // put verified replacement backlinks here
      // for each link, verify that it still is legal
      while ( backRefsCopyiter.hasNext() )
      {
        ReferencePropertyLink.I link = backRefsCopyiter.next();
        // A null result means the link is stale; a different object is its replacement; the same
        // object is kept as is.
        ReferencePropertyLinkBase verifiedLink = ((ReferencePropertyLinkBase)link).verifyFixedLink( this );

        if ( verifiedLink == null )
        {
          // we are stale, so remove
          if ( ReferencePropertyLink.oLog.isDebugEnabled() )
          {
            ReferencePropertyLink.oLog.debug( "getValidBackReferences for " + getReference() + ": removing stale backlink - " + link.getReferencePropertyReference() );
          }
          backRefsCopyiter.remove();
        }
        else if ( verifiedLink != link )
        {
          if ( newLinks == null )
          {
            // Replacements are added after the loop, since adding to the set while iterating it
            // could invalidate the iterator.
            newLinks = new LinkedList<>();
          }
          backRefsCopyiter.remove();
          // put the verified link in a list.
          newLinks.add( verifiedLink );
        }
      }
      // Add the verified links to the verified Set
      if ( newLinks != null )
      {
        backReferencesCopy.addAll( newLinks );
      }
    }
    finally
    {
      // Return AutoPopulate status to its previous state.
      if ( lThread != null )
      {
        lThread.setDisableAutoPopulate( autoPopulateStatus );
      }
    }

    // save the verified copy
    setmBackReferenceInformation( backReferencesCopy );

  }



  /**
   * Returns a set of Strings, where each string identifies a property
   * that refers to this property.
   */
  @Override
  public Set getPropertiesThatReference()
  {
    // Returns null, not an empty set, when no referring property is found.
    Set<String> results = null;
    if ( hasBackReference() )
    {
      // get a copy of the valid back references, because we iterate the set
      Set<ReferencePropertyLink.I> backLinksCopy = getValidBackReferences( true );
      Iterator<ReferencePropertyLink.I> backLinksCopyIter = backLinksCopy.iterator();
      while ( backLinksCopyIter.hasNext() )
      {
        ReferencePropertyLink.I reflink = backLinksCopyIter.next();
        // take the reference of the actual referring property
        ClipboardPropertyImpl referringProp = (ClipboardPropertyImpl)reflink.getReferenceProperty( this );
        // Links whose referring property cannot be resolved are skipped.
        if (referringProp != null)
        {
          if ( results == null )
          {
            results = new HashSet<>();
          }
          results.add( referringProp.getReference() );
        }
      }
    }
    if ( ReferencePropertyLink.oLog.isDebugEnabled() )
    {
      ReferencePropertyLink.oLog.debug( "getPropertiesThatReference for " + getReference() + " end: " + (results == null ? "<null>" : results.toString()) );
    }

    return results;
  }


  /**
   * Returns the number of levels from the reference property to the parent
   */
  @Override
  public int getReferenceParentLevel()
  {
    return getmReferenceInformation().getNumLevelsFromRefPropToParent();

  }



  /**
   * Return the reference of the source pointed to by the reference.
   * @return source reference or empty string
   */
  @Override
  public String getReferenceString()
  {
    return getReferenceString( true );
  }


  public String getReferenceString( boolean aReportDebuggingError )
  {
    // A non-reference gives an empty string here, while getReferencePageNameString gives null.
    if ( !isReferenceFlag() )
    {
      return "";
    }
    // A top-level reference may resolve to a page or to a property.
    if ( getmReferenceInformation().isReferringATopLevelPage() )
    {
      ClipboardObject source = getmReferenceInformation().getSource( this, true, true );
      if ( source instanceof ClipboardPage )
      {
        return ( (ClipboardPage)source ).getReference();
      }
      return ( (ClipboardProperty)source ).getReference();
    }
    ClipboardProperty source = getmReferenceInformation().getSourceProperty( this, true, isDefinedAsAssociation() );
    return source.getReference();
  }


  /**
   * Returns the page name string found in the Reference.
   */
  @Override
  public String getReferencePageNameString()
  {
    if ( !isReferenceFlag() )
    {
      return null;
    }
    return getmReferenceInformation().getSourcePageName();
  }


  /**
   * Reset a reference property by resetting its reference.
   * The matching back link on the source and the forward link on the top level page
   * are removed as well.
   * @return true if the reference was cleared; otherwise, false
   */
  @Override
  public boolean resetReferenceInformation()
  {
    if ( !isReferenceFlag() )
    {
      // False only for a non-reference; otherwise the link is cleared and true returned, even when
      // the cleanup below is skipped.
      return false;
    }
    ReferencePropertyLink.I ref = getmReferenceInformation();
    if (ref != null && isDefinedAsReference())
    {
      if (ReferencePropertyLink.oLog.isDebugEnabled())
      {
        ReferencePropertyLink.oLog.debug("resetReferenceInformation: resetting reference prop - " + this.getReference() + " ref info: " + ref );
      }
      int numBackRefsRemoved = 0;
      // make sure we remove ourselves from the source we refer to.
      ClipboardObject source = ref.getSource(this, true, true);  // potentially a page, not a property
      // don't do this if the source is ourselves
      if ( source != null && source != this )
      {
        // get all backlinks on the source property/page
        Set<ReferencePropertyLink.I> backRefs = null;
        // False asks for the set itself rather than a copy, so remove(ref) below changes the
        // source's backlinks.
        if (source instanceof ClipboardPageAPI)
        {
          backRefs = ( (ClipboardPageAPI)source ).getValidBackReferences( false );
        }
        else
        {
          backRefs = ( (ClipboardPropertyAPI)source ).getValidBackReferences( false );
        }
        if ( backRefs != null )
        {
          // remove the matching backlink
          if ( backRefs.remove(ref) && ReferencePropertyLink.oLog.isDebugEnabled() )
          {
            ReferencePropertyLink.oLog.debug("resetReferenceInformation: removing backlink matching forward link - " + this);
          }
          if ( numBackRefsRemoved == 0 && ReferencePropertyLink.oLog.isDebugEnabled() )
          {
            backRefs = null;
            if (source instanceof ClipboardPageAPI)
            {
              backRefs = ( (ClipboardPageAPI)source ).getValidBackReferences( false );
            }
            else
            {
              backRefs = ( (ClipboardPropertyAPI)source ).getValidBackReferences( false );
            }
            ReferencePropertyLink.oLog.info( "resetReferenceInformation: src had backlinks, but none that matched! backlinks - " + backRefs );
          }
        }
        else if ( ReferencePropertyLink.oLog.isDebugEnabled()  )
        {
          ReferencePropertyLink.oLog.info("resetReferenceInformation: src had no backlinks!");
        }
      }
      // The link is also dropped from the top-level page's forward links, if it is listed there.
      ClipboardPageBase topPage = ( (ClipboardPageBase)getTopLevelPage() );
      if (topPage != null)
      {
        // remove the reference information from this top level page's forward links (if there is an entry there)
        Set forwardLinks = topPage.getNamedPageReferenceForwardLinks();
        if (forwardLinks != null)
        {
          forwardLinks.remove(ref);
        }
      }
    }
    // Cleared for every reference property, whether or not it is defined as a reference.
    setmReferenceInformation( null );
    return true;
  }


    /**
     * <B>For diagnostic and testing use only</B>
     * Returns a description of the reference information, if any, of this property.
     * If this is not a reference property the text returned will indicate that.
     * If this is a reference property, then the level information and the target information
     * will be returned.
     * Because it can take a while to resolve the expanded target property name, that information
     * may be omitted.
     */
    @Override
    public String getReferenceInformation() {
        return getReferenceInformation(true);
    }


    /**
     * <B>For diagnostic and testing use only</B>
     * Returns a description of the reference information, if any, of this property.
     * If this is not a reference property the text returned will indicate that.
     * If this is a reference property, then the level information and the target information
     * will be returned.
     * Because it can take a while to resolve the expanded target property name, that information
     * may be omitted.
     */
    public String getReferenceInformation(boolean aResolveSourceProperty) {

        StringBuilder info = StringBuilderFactory.acquire();

        info.append("Is reference = ").append(isReferenceFlag());
        if (isReferenceFlag()) {
            if (getmReferenceInformation() == null) {
                info.append("; reference information is null");
            } else {
                // Resolving the target property can be slow, so callers may pass false to leave it
                // out.
                if (aResolveSourceProperty) {
                    info.append("; Target property = ").append(getmReferenceInformation().getSourceProperty(this, true, isDefinedAsAssociation()).getReference());
                }
                info.append("; Levels to parent = ");

                // -2: source is another named page; -1: deprecated top level syntax
                switch (getmReferenceInformation().getNumLevelsFromRefPropToParent()) {
                    case -2:
                        info.append("(using other named page '").append(getmReferenceInformation().getSourcePageName()).append("')");
                        break;
                    case -1:
                        info.append("(deprecated: using top level page)");
                        break;
                    default:
                        info.append(getmReferenceInformation().getNumLevelsFromRefPropToParent());
                }
                info.append("; Relative target = ").append(getmReferenceInformation().getSourcePropertyReference());
                info.append("; Total number of redirections = ").append(getmReferenceInformation().getNumberOfRedirections());
            }
        }
        // The builder came from StringBuilderFactory.acquire and is returned here as a String, so
        // info must not be used after this line.
        return StringBuilderFactory.exchangeForString(info);
    }


    /**
     * Sets this property to be a reference to the given source property.
     */
    @Override
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
        setAsReference(aThread, aSourceProperty, false);
    }


    @Override
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap params) {
        setAsReference(aThread, aSourceProperty, false, params);
    }


    @Override
    public void setAsReference(PRThread aThread, String aPageName) {
        setAsReference(aThread, aPageName, null);
    }


    /**
     * Sets this page property to be a reference property to an existing/new page that can be determined
     * by aPageName and aParams.
     *
     * @param aThread the thread in which the page 'aPageName' exists
     * @param aPageName the name of the page to reference
     * @param aParams the parameter page for identifying the source page
     */
    @Override
    public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams) {

        // The feature switch is checked before any lookup or page access, so a disabled node does
        // no work.
        if (gDisableReferenceProperties) {
            throw new UnsupportedOperationException("Reference Properties disabled on this node.");
        }

        if (aPageName == null) {
            throw new InvalidParameterException("aPageName cannot be null");
        }

        ClipboardPage sourcePage = ((IPRThread) aThread).getPageForAutoPopulate(aPageName, true);
        if (sourcePage == null) {
            throw new InvalidParameterException("Page '" + aPageName + "' not found");
        }
        ((ClipboardPageAPI) sourcePage).expandAll(true, true);

        // The reference check below depends on the dictionary definition, so an unknown property
        // or mode is looked up first.
        if (isUnknown() || (checkMode() == 'u')) {
            lookupDictionaryDefinition();
        }

        if (!isDefinedAsReference()) {
            throw new WrongModeException("WrongType" + "\t" + getReference() + "\t" + getTypeName() + "\t" + "setAsReference" + "\t" + "Reference Page");
        }

        // Embedded elements may have no definition of their own, so the parent property's
        // definition is used. The method fails only if neither definition exists.
        ImmutablePropertyInfo thisInfo = getPropertyInfoFromDictionary();
        if (thisInfo == null) { // check if embedded
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase) getParentProperty();
            if (parentProp != null) {
                thisInfo = parentProp.getPropertyInfoFromDictionary();
            }
        }
        if (thisInfo == null) {
            throw new InvalidReferenceException(getReference(), "Property not defined: " + getReference());
        }

        if (isPage()) {
            String thisClass = thisInfo.getEmbeddedPageClass();
            String sourceClass = sourcePage.getClassName();

            // The check passes when the classes are equal. It is skipped when the source class is
            // empty, starts with "$", or is "-". Otherwise this property's class must appear among
            // the ancestors of the source class. For example, a source class whose ancestors
            // include this class is accepted; an unrelated class is rejected.
            if (!sourceClass.equals(thisClass) && sourceClass.length() > 0 && !sourceClass.startsWith("$") && !sourceClass.equals("-")) {
                boolean valid = false;
                ClassDefinition thisClassDef = aThread.getDatabase().getClassDef(sourceClass);
                Iterator ancestorIter = thisClassDef.getAncestorIter();
                while (ancestorIter.hasNext()) {
                    ClassDefinition cd = (ClassDefinition) ancestorIter.next();
                    if (cd.getName().equals(thisClass)) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new InvalidReferenceException(getReference(), " class '" + thisClass + "' not compatible with source property class '" + sourceClass + "'");
                }

            }

            // Check the current Property and its parents for reference property previous defined
            boolean dontCheckImmediateParent = false;
            // If current Property is group or list then don't check it, but its parents
            // next time we need to check
            if (this.isGroupElement() || this.isListElement()) {
                ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) this.getParentProperty();
                if (parentProp.isReferenceFlag()) {
                    throw new InvalidReferenceException(getReference(), "cannot establish reference from this property because parent group or list is already established as a reference property");
                }
                // In case we are starting with a group or list we want to skip previous check for
                // current property
                dontCheckImmediateParent = true;
            }
            // Walk the parent chain; any parent defined as a reference property is resolved using
            // getThis so that its own parents are checked as well.
            ClipboardPropertyAPI curProp = this;
            while (curProp != null) {
                curProp = (ClipboardPropertyAPI) curProp.getParentProperty();
                if (curProp != null && !dontCheckImmediateParent) {
                    if (curProp.isDefinedAsReference()) {
                        // This is an implicit reference
                        ((ClipboardPropertyImpl) curProp).getThis(true, false);
                    }
                }
                // Only effective for the first iteration
                dontCheckImmediateParent = false;
            }

            // A source in a lower scope only triggers a warning. The reference is still created.
            if (isSourceObjectInLowerScope((ClipboardPageAPI) sourcePage)) {
                if (!isWarningRaisedForDownScopeReference) {
                    oLog.warnForced(getReference() + " should not reference a page in lower page scope. This configuration would be blocked in future releases.");
                    isWarningRaisedForDownScopeReference = true; // Enough to warn once
                }
            }

            // Only page-mode properties reach this point. Any other mode falls through to the
            // exception after this block.
            setmReferenceInformation(ReferencePropertyLinkBuilder.createLinkToClipboardPage(aThread, this, sourcePage, aParams, true));
            setmValueIs('I');
            return;


        }

        throw new InvalidReferenceException(getReference(), " cannot refer a page. Property has to be page mode.");
    }



    /**
     * Establishes a link from this reference property to the given source property.
     * This property has to be defined as a reference property in the dictionary, and its mode has to
     * match the mode of the source property unless the association key is used at runtime; otherwise
     * a WrongModeException is thrown.
     */
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, boolean aSupportDeprecatedTopSyntax) {
        setAsReference(aThread, aSourceProperty, aSupportDeprecatedTopSyntax, null);
    }


    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, boolean aSupportDeprecatedTopSyntax, StringMap params) {
        if (gDisableReferenceProperties) {
            throw new UnsupportedOperationException("Reference Properties disabled on this node.");
        }
        ClipboardPropertyAPI sourceProperty = (ClipboardPropertyAPI) aSourceProperty;

        if (isUnknown() || (checkMode() == 'u')) {
            lookupDictionaryDefinition();
        }

        // The dictionary lookup above runs even when the source is null. The null check only
        // guards the use of the source.
        if (aSourceProperty == null) {
            throw new InvalidParameterException("aSourceProperty cannot be null");
        }

        sourceProperty.expandStream();

        if (!isDefinedAsReference()) {
            throw new WrongModeException("WrongType" + "\t" + getReference() + "\t" + getTypeName() + "\t" + "setAsReference" + "\t" + "Reference Page");
        }

        if (sourceProperty.isUnknown() || (sourceProperty.checkMode() == 'u')) {
            sourceProperty.lookupDictionaryDefinition();
        }

        ImmutablePropertyInfo sourceInfo = sourceProperty.getPropertyInfoFromDictionary();
        if (sourceInfo == null) { // check if embedded
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase) sourceProperty.getParentProperty();
            if (parentProp != null) {
                sourceInfo = parentProp.getPropertyInfoFromDictionary();
            }
        }
        if (sourceInfo == null) {
            throw new InvalidReferenceException(sourceProperty.getReference(), "Property not defined: " + sourceProperty.getParentPage().getClassName() + " " + sourceProperty.getName());
        }

        // Modes must match exactly, unless the association key is used at runtime. In that case a
        // property may reference a source of a different mode.
        if (!isUseAssocKeyAtRuntimeFlag() && (checkMode() != sourceProperty.checkMode())) {
            throw new WrongModeException(sourceProperty.getReference(), PropertyInfoBase.getModeName(sourceProperty.checkMode()), sourceProperty.getClassName(), "setAsReference", PropertyInfoBase.getModeName(checkMode()));
        }
        sourceProperty.expandStream();

        ImmutablePropertyInfo thisInfo = getPropertyInfoFromDictionary();
        if (thisInfo == null) { // check if embedded
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase) getParentProperty();
            if (parentProp != null) {
                thisInfo = parentProp.getPropertyInfoFromDictionary();
            }
        }
        if (thisInfo == null) {
            throw new InvalidReferenceException(getReference(), "Property not defined: " + this.getReference());
        }

        if (isPage()) {
            String thisClass = thisInfo.getEmbeddedPageClass();
            String sourceClass = sourceInfo.getEmbeddedPageClass();
            // The source class here comes from the source's dictionary definition, not from a page
            // instance. This differs from the page-name overload, which uses the page's own class
            // name.
            if (!sourceClass.equals(thisClass) && sourceClass.length() > 0 && !sourceClass.startsWith("$") && !sourceClass.equals("-")) {
                boolean valid = false;
                ClassDefinition thisClassDef = aThread.getDatabase().getClassDef(sourceClass);
                Iterator ancestorIter = thisClassDef.getAncestorIter();
                while (ancestorIter.hasNext()) {
                    ClassDefinition cd = (ClassDefinition) ancestorIter.next();
                    if (cd.getName().equals(thisClass)) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new InvalidReferenceException(getReference(), " class '" + thisClass + "' not compatible with source property class '" + sourceClass + "'");
                }

            }
        }

        // Self-reference is rejected here with its own message, before the parent walk would also
        // catch it.
        if (sourceProperty == this) {
            throw new InvalidReferenceException(sourceProperty.getReference(), "cannot reference self");
        }

        // Check the current Property and its parents for reference property previous defined
        boolean dontCheckImmediateParent = false;
        // If current Property is group or list then don't check it, but its parents
        // next time we need to check
        if (this.isGroupElement() || this.isListElement()) {
            ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) this.getParentProperty();
            if (parentProp.isReferenceFlag()) {
                throw new InvalidReferenceException(getReference(), "cannot establish reference from this property because parent group or list is already established as a reference property");
            }
            // In case we are starting with a group or list we want to skip previous check for
            // current property
            dontCheckImmediateParent = true;
        }
        // Walk the parent chain; the source must not be this property or one of its parents, and
        // any parent defined as a reference property is resolved using getThis.
        ClipboardPropertyAPI curProp = this;

        while (curProp != null) {
            // The comparison runs before moving up, so this property and every ancestor are
            // compared against the source. A source that is a parent would make the reference
            // contain itself.
            if (curProp == sourceProperty) {
                throw new InvalidReferenceException(sourceProperty.getReference(), "cannot establish reference to self or parent");
            }

            curProp = (ClipboardPropertyAPI) curProp.getParentProperty();

            // The type is checked before the cast, because parents may be other
            // ClipboardPropertyAPI implementations.
            if (curProp != null && curProp instanceof ClipboardPropertyImpl) {
                if (!dontCheckImmediateParent && curProp.isDefinedAsReference()) {
                    // This is an implicit reference
                    ((ClipboardPropertyImpl) curProp).getThis(true, false);
                }
            }
            // Only effective for the first iteration
            dontCheckImmediateParent = false;
        }

        // now make sure source is not a reference property
        if (sourceProperty.isDefinedAsReference()) {
            throw new InvalidReferenceException(sourceProperty.getReference(), "cannot reference another Reference property");
        }
        if (isSourceObjectInLowerScope(sourceProperty)) {
            if (!isWarningRaisedForDownScopeReference) {
                oLog.warnForced(getReference() + " should not reference a property in lower page scope. This configuration would be blocked in future releases.");
                isWarningRaisedForDownScopeReference = true; // Warn only once
            }
        }

        // Any earlier link is reset before the new one is stored, so a property holds only one
        // link at a time.
        if (hasReference()) {
            resetReferenceInformation();
        }

        // 'I' is set after the link is stored, just as the page-name overload does it.
        setmReferenceInformation(ReferencePropertyLinkBuilder.createLinkToClipboardProperty(aThread, this, sourceProperty, aSupportDeprecatedTopSyntax, true, params));
        setmValueIs('I');

        if (aThread != null) {
            PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
            if (pega != null && pega.isTraceEnabled("Reference Properties", (String) null)) {
                isReferenceFlag();
                // The association flag is forced to 'n' only while the trace text is built. Its
                // saved value is still passed to getSourceProperty as (ap == 'y'). The finally
                // block restores it even if logging throws, so tracing never changes the
                // property's association state.
                char ap = getmIsDefinedAsAssociation();
                try {
                    setmIsDefinedAsAssociation('n');
                    pega.logTraceEvent("Reference Properties",
                            "Reference Property",
                            null,
                            (String) null,
                            "From " + this.getmReferenceInformation().getReferencePropertyReference() + " to " + this.getmReferenceInformation().getSourceProperty(this, true, (ap == 'y')).
                                    getReference(), "Establishing link", true,
                            sourceInfo.isModePage() ? sourceProperty.getPageValue() : ClipboardPageFactoryImpl.acquire(), null, null);
                } finally {
                    setmIsDefinedAsAssociation(ap);
                }
            }
        }
        // Change tracking for the new link is recorded only when
        // gAvoidChangeTrackingForNewScalarProperty is set.
        if (ClipboardSettings.gAvoidChangeTrackingForNewScalarProperty) {
            trackChange(null);
        }
    }


    /**
     * @param aClipboardObj clipboard Object
     * @return whether source object(Page/Property) is in lower scope than Reference property
     */
    private boolean isSourceObjectInLowerScope(ClipboardObject aClipboardObj) {

        PageDirectory thisDir = this.getDirectory();
        int thisScope = (thisDir != null) ? thisDir.getScope() : -1;

        PageDirectory sourceDir = aClipboardObj.getDirectory();
        int sourceScope = (sourceDir != null) ? sourceDir.getScope() : -1;

        // A property or source with no directory gets scope -1, and then the result is false. So
        // references between objects outside any directory never raise the lower-scope warning.
        return (thisScope != -1 && sourceScope != -1) ? isInLowerScope(thisScope, sourceScope) : false;
    }


    // Scope 1 is above scopes 2 and 0; scope 2 is above scope 0
    private boolean isInLowerScope(int refScope, int sourceScope) {
        if (refScope == 1 && (sourceScope == 2 || sourceScope == 0)) {
            return true;
        }
        if (refScope == 2 && sourceScope == 0) {
            return true;
        }
        return false;
    }



    /*
     * Gets the ReferencePropertyLink.I (class holding the information about the reference)
     */
    @Override
    public ReferencePropertyLink.I getForwardReference() {
        return getmReferenceInformation();
    }


    /*
     * resolveReferenceProperty is used on page to replace referenceproperty
     * with the actual value. If property has a reference property set then it is
     * just returned.
     */
    @Override
    public void resolveReferenceProperty(IPRThread aThread) {
        // This is a no-op when references are disabled, when the property is already a reference,
        // or when no thread is available from the argument or from ThreadContainer. Only mode 'S'
        // properties are processed.
        if (gDisableReferenceProperties) {

            return;
        }
        if (isReferenceFlag()) {
            return;

        }
        PRThread thread = aThread;
        if (thread == null) {
            thread = ThreadContainer.get();
        }
        if (thread == null) {
            return;

        }
        char mode = getMode();
        if (mode == 'S') {
            expandStream();
            ClipboardPage curPageValue = mPageValue;
            // With no page value, checkAssociation may turn this into a reference, which ends the
            // resolve. Otherwise an empty page is attached and nothing more is read, since a new
            // page has no auto-populate maps.
            if (mPageValue == null) {

                checkAssociation(aThread);
                if (isReferenceFlag()) {

                    return;

                }
                if (mPageValue == null) {
                    setValue(newPage(), false, true);

                    return;

                }
                curPageValue = mPageValue;
            }
            StringMap keys = null;
            ClipboardProperty keyMap = null;
            if (ClipboardSettings.gEnableAutoPopulate) {
                // Entries with a null or blank key are skipped. Clipboard lists are 1-based, so
                // the loop runs from 1 to size inclusive. The map is removed after reading so it
                // is not applied again on a later resolve.
                keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent("pzAutoPopulateMap", true, true);
                if (keyMap != null) {
                    keys = new HashStringMap();

                    for (int i = 1; i <= keyMap.size(); ++i) {
                        ClipboardPage page = keyMap.getPageValue(i);
                        String key = page.getString("pzAutoPopulateKey");
                        if (key != null && key.trim().length() > 0) {
                            keys.putString(key, page.getString("pzAutoPopulateVal"));
                        }
                    }
                    keyMap.removeFromClipboard();
                }

                keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent("pzNonReferenceDataObjectAutoPopulateParamMap", true, true);
                // The params map is read and removed only when no runtime params are set yet. If
                // params already exist, the map stays on the page untouched. Keys here are not
                // filtered for blanks.
                if (getRuntimeDataObjectParams() == null || getRuntimeDataObjectParams().isEmpty()) {

                    if (keyMap != null && keyMap.size() > 0) {
                        StringMap dataObjectParams = new HashStringMap();
                        for (int i = 1; i <= keyMap.size(); ++i) {
                            ClipboardPage page = keyMap.getPageValue(i);
                            dataObjectParams.putString(page.getString("pzAutoPopulateKey"), page.getString("pzAutoPopulateVal"));
                        }
                        setRuntimeDataObjectParams(dataObjectParams);
                        keyMap.removeFromClipboard();
                    }
                }

                keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent("pzAutoPopulateKeyMap", true, true);
                // This follows the same rule as the params map: it is read and removed only when
                // no runtime keys are set yet.
                if (getRuntimeDataObjectKeys() == null || getRuntimeDataObjectKeys().isEmpty()) {

                    if (keyMap != null && keyMap.size() > 0) {
                        StringMap dataObjectKeys = new HashStringMap();
                        for (int i = 1; i <= keyMap.size(); ++i) {
                            ClipboardPage page = keyMap.getPageValue(i);
                            dataObjectKeys.putString(page.getString("pzAutoPopulateKey"), page.getString("pzAutoPopulateVal"));
                        }
                        setRuntimeDataObjectKeys(dataObjectKeys);
                        keyMap.removeFromClipboard();
                    }
                }
            }
            // keys is null when auto-populate is disabled or the page has no pzAutoPopulateMap.
            ReferencePropertyLink.I deserializedLink = StorageStreamCommonImpl.deserializeOneForwardPageToPageReference(this, curPageValue, keys);
            if (deserializedLink == null) {
                // Without the setting, or with no auto-populate keys, the page value is left as it
                // is and the property stays a plain page.
                if (gPreserveExistingDataOnAutoPopulatePropertyOnOpen && (keys != null)) { // NOPMD

                    setRuntimeDataObjectParams(keys);
                    // include the data on the properties
                    mPageValue.putAll(keys);
                    setmValueIs('I');
                }

                return;
            }
            setmReferenceInformation(deserializedLink);

            // The page is only rewritten when no runtime params or keys were set, and only when
            // the link does not point at a top-level page. If the link has source keys, the page
            // holds exactly those keys. If not, the page is emptied and detached from its parent.
            if (getRuntimeDataObjectParams() == null && getRuntimeDataObjectKeys() == null) {
                if (!deserializedLink.isReferringATopLevelPage()) {

                    if (deserializedLink.getKeysForSourcePage() != null) {
                        mPageValue.clear(true, true);
                        mPageValue.putAll(deserializedLink.getKeysForSourcePage());
                    } else {

                        ((ClipboardPageAPI) curPageValue).clear(true, true);
                        ((ClipboardPageAPI) curPageValue).setParent(null);
                    }
                }
            }
        }
    }


    /*
     * resolveReferenceProperty is used on page to resolve referenceproperty in
     * a page list.
     */
    @Override
    public void resolveReferenceProperty(int aIndex) {
        if (gDisableReferenceProperties) {
            return;
        }

        if (getMode() == 'L') {
            // Only elements that are ClipboardPropertyImpl are resolved; any other element is left
            // as it is.
            ClipboardProperty curPropValue = getPropertyValue(aIndex);

            // resolve reference property only if it is relevant.
            if (curPropValue instanceof ClipboardPropertyImpl) {
                ((ClipboardPropertyImpl) curPropValue).resolveReferenceProperty();
            }
        }
    }


    /*
     * resolveReferenceProperty is used on page to resolve referenceproperty in
     * a page group.
     */
    @Override
    public void resolveReferenceProperty(String aSubscript) {
        if (gDisableReferenceProperties) {
            return;
        }

        if (getMode() == 'G') {
            // The cast assumes every group element is a ClipboardPropertyImpl.
            ClipboardPropertyImpl curPropValue = (ClipboardPropertyImpl) getPropertyValue(aSubscript);
            curPropValue.resolveReferenceProperty();
        }
    }


    @Override
    public boolean isVirtualProperty() {
        // The check asks the resolved target from getThis, so a reference reports the virtual
        // state of its source.
        ClipboardPropertyAPI lThis = getThis();
        return lThis.isLightWeightList();
    }


    @Override
    public String getVirtualStreamName() {
        // This implementation always throws.
        throw new UnsupportedOperationException();
    }


    @Override
    public String getExpectedSize() {
        // This implementation always throws.
        throw new UnsupportedOperationException();
    }



    /**
     * Adopts the property to hold onto a virtual page list created elsewhere. This method assumes that the pyMapping
     * property is located on the the parent page.
     *
     * @param aThread       the thread that the operation applies to.
     * @param aContainer    the virtual page list that will be held by this property.
     * @return true if a page list (or any other ClipboardPropertyAPI) was adopted, false otherwise.
     */
    @Override
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer) {
        // Cleanup of the virtual list defaults to true.
        return adoptVirtualPageList(aThread, aContainer, true);
    }


    @Override
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList) {
        ClipboardPageAPI parent = (ClipboardPageAPI) getParentPage();
        // The mappings are taken from pyMapping on the parent page, never from this property.
        ClipboardProperty mappings = parent.getProperty("pyMapping");

        return adoptVirtualPageList(aThread, aContainer, mappings, aCleanupVirtualList);
    }


    /**
     * Adopts the property to hold onto a virtual page list created elsewhere.
     *
     * @param aThread       the thread that the operation applies to.
     * @param aContainer    the virtual page list that will be held by this property.
     * @param aMappings     the mappings that should be used to interpret the virtual
     *                      page list.
     * @param aCleanupVirtualList
     *                      the behavior flag that determines if the virtual page list
     *                      should
     *                      be cleared prior to being used.
     * @return true if a page list (or any other ClipboardPropertyAPI) was adopted,
     *         false otherwise.
     */
    @Override
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList) {
        // The extra argument is null.
        return adoptVirtualPageList(aThread, aContainer, aMappings, aCleanupVirtualList, null);
    }


  /**
   * Loads the given virtual page list into this property, so that it reads like a
   * normal Code-Pega-List results list, and marks this property as a virtual list.
   * 
   * @param aContainer the virtual page list holding the data
   * @param aMappings the mappings of the column names in the container
   * @param aListClass the class of the list pages, or null to take it from the parent page
   */
  @SuppressWarnings( { "unchecked", "rawtypes" })
  public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList, String aListClass) {
    if (aContainer == null) throw new VirtualPropertyException("null container, cannot populate page");

    ClipboardPageAPI parent = (ClipboardPageAPI)getParentPage();
    // The call is accepted only with an explicit list class, or for a page-list-mode or pxResults
    // property on a Code-Pega-List page. Anything else throws WrongModeException.
    if ((aListClass != null) || (((getMode() == 'L') || getName().equals("pxResults")) && parent.getClassName().equals("Code-Pega-List"))) {
      
      VL vl = getmVL();
      
      // Should we clean up pyResultsList itself now.
      if (aCleanupVirtualList) {
        // A light-weight list has its old container closed and its virtual state reset. A regular
        // list is cleared through the parent page instead.
        if (isLightWeightList()) {
          vl.mVirtualListContainer.close();
          vl.mVirtualListContainer    = null;
          vl.mVirtualClassNameColumn  = -1;
          vl.mVirtualClassPages       = null;
          vl.mCurrentInMemoryRow      = null;
          vl.mVirtualPageClass        = null;
          setIsVirtualListFlag(false);
        } else {
          parent.clearValue("Code-Pega-List");
        }
      }
      

      if (vl==null) {
        setmVL(new VL());
        vl = getmVL();
      }
      vl.mVirtualListContainer     = aContainer;
      //create the <className, ClipboardPages> pair
      vl.mVirtualClassPages    = new HashMap<String, VirtualClassPage>();
      // adopt mappings

      if (aMappings.size() == 0) { // check mapping list
        throw new InvalidParameterException("pyMapping", "ClipboardProperty", "adoptVirtualPageList", "Mappings property empty");
      }


      // get .pyClassGroups if any first (may not be present if only one class)
      ClipboardProperty groups = parent.getIfPresent("pyClassGroups");
      // A pyClassGroups property that is present but empty is treated the same as having no class
      // groups.
      boolean usesClassGroups = (groups != null && groups.size() > 0);
      vl.mVirtualPageClass = aListClass != null ? aListClass : parent.getRawString("pyObjClass", false);

      if(!usesClassGroups) {
        vl.mVirtualClassNameColumn  = -1;
        // A blank list class defaults to @baseclass
        if (vl.mVirtualPageClass.length() == 0) vl.mVirtualPageClass = "@baseclass";

        // Without groups there is one class page keyed by the list class. With groups there is one
        // class page per group page, keyed by its pyClassName.
        vl.mVirtualClassPages.put(vl.mVirtualPageClass, new VirtualClassPage(this, null, aMappings.size(), aMappings,aListClass));
      } else {
        Iterator<ClipboardProperty> giter = groups.iterator();
        while (giter.hasNext()) {
          ClipboardPageAPI groupPage = (ClipboardPageAPI)(giter.next().getPageValue());
          String className = groupPage.getRawString("pyClassName", false);
          vl.mVirtualClassPages.put(className, new VirtualClassPage(this, groupPage, aMappings.size(), aMappings, aListClass));
        }
      }

      //load the columns each class uses
      PRThread thread = aThread;
      // With no thread supplied, the engine-wide dictionary is used.
      Dictionary d = thread != null ? thread.getDictionary() : getStaticDictionary();

      Iterator i = aMappings.iterator();
      int idx = 0;

      // map the group names of the mappings to their classes
      Map groupNameToClassMap = new HashMap();
      while (i.hasNext()) {
        ClipboardPageAPI mapping = (ClipboardPageAPI)((ClipboardProperty)i.next()).getPageValue();
        String groupName = mapping.getRawString("pyGroupName", true);
        if (groupName != null && groupName.length() > 0) {
          groupNameToClassMap.put(groupName, mapping.getRawString("pyClassName", false));
        }
      }
      
      // Second pass over the mappings. idx is the position of the mapping and is also used as the
      // container column index, so the mapping order must match the container's column order.
      i = aMappings.iterator(); 
      while (i.hasNext()) {
        ClipboardPageAPI mapping = (ClipboardPageAPI)((ClipboardProperty)i.next()).getPageValue();
        boolean modifiable = mapping.getBoolean("pyIsMetaData");
        String propertyName = mapping.getRawString("pyPropertyName", false);

        if (propertyName.length() == 0) {
          throw new InvalidReferenceException(mapping.getProperty("pyPropertyName").getReference(), "ValueRequired");
        }
        // Property names must start with ".", for now
        // Mapping may contain property names without a leading dot,
        // so we prepend the dot automatically
        if ( ! propertyName.startsWith(".")) {
          // For example, "pyLabel" becomes ".pyLabel".
          propertyName = StringUtils.concat(0, ".", propertyName);
        }
        
        // Virtual list does not support this column
        if (propertyName.indexOf("pzPVStream") >= 0) {
          String msg = "pzPVStream column cannot be used in virtual list";
          throw new InvalidReferenceException("pzPVStream" , msg);
        }

        // The pxObjClass column index is recorded so each row's class can be read. This check only
        // tests that groups is non-null, while the check after the loop uses usesClassGroups.
        if (propertyName.equals(".pxObjClass") && (groups != null)) {
          vl.mVirtualClassNameColumn = idx;
        }
        VirtualClipboardPageImpl curPage = null;
        String mappingClass = mapping.getRawString("pyClassName", false);
        String curClass = null;

        Iterator<VirtualClassPage> groupIter = vl.mVirtualClassPages.values().iterator();
        while(groupIter.hasNext()) {
          VirtualClassPage group = groupIter.next();
          String actualPropertyName = propertyName;
          // Grouping applies only to non-metadata mappings whose class differs from the list
          // class. Unless pyDoNotIgnoreRelatedClassInGroup is true, it is dropped again when
          // either class is an ancestor of the other.
          boolean applyGroupingClass = !mappingClass.equals(vl.mVirtualPageClass) && !modifiable;
          boolean doNotIgnoreRelatedClassInGroup = StringUtils.interpretBoolean(mapping.getRawString("pyDoNotIgnoreRelatedClassInGroup", false));
          if (oLog.isDebugEnabled()){
            oLog.debug("pyDoNotIgnoreRelatedClassInGroup: " + doNotIgnoreRelatedClassInGroup);
          }
          if (applyGroupingClass) {
            if (oLog.isDebugEnabled()) oLog.debug("group class and list class: " + mappingClass + " <-> " + vl.mVirtualPageClass);
            if (!doNotIgnoreRelatedClassInGroup) {
              ClassInfo ciMapping = d.getClassInfo(mappingClass);
              ClassInfo ciPrimary = d.getClassInfo(vl.mVirtualPageClass);
              // apply class group only if neither the mapping class nor the primary class is an ancestor of the other.
              applyGroupingClass = !ciPrimary.isAncestorOf(mappingClass) && !ciMapping.isAncestorOf(vl.mVirtualPageClass);        
            }
          }
          String groupName = mapping.getRawString("pyGroupName", false);
          
          // try to add grouping prefix if none found
          if (applyGroupingClass) {
            curClass = mapping.getRawString("pyClassName", false);
            
            // A mapping that needs grouping must name a group, because the group name is what
            // builds the property prefix.
            if ( !(groupName.length() > 0) ) {
              throw new InvalidReferenceException(actualPropertyName, propertyName + " " + "is mapped to class " + mappingClass + ", which is not the primary class of the list: " + vl.mVirtualPageClass + "; must specify a group name in mapping");
            }
            actualPropertyName = StringUtils.concat(0, constructPxPages(groupName), propertyName);
          } else {
            curClass = group.mVirtualPageClass;  
            
            // Without class groups, a primary-class mapping that still names a group gets the same
            // prefix, and its group is recorded against the list class.
            if(!usesClassGroups && groupName.length() > 0) {
              groupNameToClassMap.put(groupName, curClass);
              actualPropertyName = StringUtils.concat(0, constructPxPages(groupName) ,propertyName);  
            }
          }
          
          // Adding a null column keeps each group's mColumns list aligned with the mapping index,
          // so column idx always refers to the same mapping in every class group.
          if(!group.usesProperty(actualPropertyName)) { // does not use
            group.mColumns.add(null);
            continue;
          }

          curPage = (VirtualClipboardPageImpl)group.mVirtualClipboardPage.getPageValue();
          ClipboardPropertyAPI newProperty = VirtualClipboardPropertyImpl.constructVirtualProperty(d, modifiable,
                          curPage, curClass, actualPropertyName, true, groupNameToClassMap, '?');
          if (newProperty instanceof VirtualClipboardPropertyImpl) {
            group.mColumns.add((VirtualClipboardPropertyImpl)newProperty);
            
            // we need to adjust the column names..
            if(applyGroupingClass || (groupName != null && groupName.length() > 0)) {
            
              String complexName = (actualPropertyName.startsWith(".")) ? actualPropertyName.substring(1) : actualPropertyName;
              String setValue = aContainer.getColumnNames().set(idx, complexName);
              
              if (aContainer instanceof VirtualPageListImpl) {
                aContainer.getColumnNamesAndIndex().remove(setValue);
                aContainer.getColumnNamesAndIndex().put(complexName, idx);
              }
            }
          }
        }
        
        idx++;
      }

      // check .pxObjClass is mapped when class groups are used
      if (usesClassGroups) {
        if (vl.mVirtualClassNameColumn < 0) {
          throw new VirtualPropertyException("Code-Pega-List page contains pyClassGroups property, but pxObjClass not found in pyMapping list. "
                                             + " Please check getContent activity for valid construction of list page.");
        }
      }
      
      vl.mCurrentInMemoryRow      = null;      // no row loaded in memory
      vl.mMapping                = aMappings;
      
      // After adoption the property reads as a read-only, valid virtual list.
      setIsVirtualListFlag(true);
      setIsReadOnly(true);
      setAsValid();
      
      return true;
    } else {
      throw new WrongModeException(getName(), getModeName() + " (" + getParentPage().getClassName() + ")", getClass().getName(), "adoptVirtualPageList", "Page List (Code-Pega-List)");
    }
  }


  protected EngineDictionary.I getStaticDictionary() {
    return PREngineProvider.getData().getEngineDictionary();
  }

  
	  /**
	   * Sort the virtual page list presently in the container.
	   * 
	   * @param aSortKey
	   *            String array of properties to sort by
	   * @param aSortOrder
	   *            boolean array that matches sort key - true for ascending,
	   *            false for descending
	   * @param aComparators
	   *            comparator for each sort column
	   * @return boolean true if the container sorted the list, false otherwise
	   */
	  @Override
	  @SuppressWarnings("unchecked")
	  public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder,
	      Method[] aComparators) {
	    // A successful sort reorders rows, so the cached in-memory row is dropped and the next
	    // access reloads it.
	    if (getmVL().mVirtualListContainer.sort(aSortKey, aSortOrder, aComparators)) {
	      getmVL().mCurrentInMemoryRow = null;
	      return true;
	    } else {
	      return false;
	    }
	  }


  @Override
  public ClipboardProperty removeResultRow(int aRow) {	
    if (!isLightWeightList()) {
      throw new UnsupportedOperationException("invalid method for regular page lists");
    } 

    // Rows are 1-based, so valid positions run from 1 to size. Row 0 is rejected.
    if ((aRow <= 0) || (aRow > getmVL().mVirtualListContainer.size())) {
      throw new IndexOutOfBoundsException("Can't remove row " 
                                          + aRow 
                                          + " from list of size " 
                                          + getmVL().mVirtualListContainer.size());
    } else {
      ClipboardObject parent = getParent();
      if (parent != null) {
        boolean parentIsReadOnly = false;
        if (parent instanceof ClipboardPage) {
          parentIsReadOnly = ((ClipboardPage)parent).isReadOnly();
        } else if (parent instanceof ClipboardProperty) {
          parentIsReadOnly = ((ClipboardProperty)parent).isReadOnly();
        }
        if (parentIsReadOnly) {
          throw new ReadOnlyException(getReference(), getClass().getName(), "removeResultRow(int)");
        }
      }

    }

    // The row is fetched before removal so the caller gets the removed row's data. It is cast to
    // VirtualListPropertyElementWrapper below, so it must be that type when non-null.
    ClipboardProperty returnProp = getPropertyValue(aRow);
    
    // Mark the wrapped element row as removed
    if(getmVL().mVLElementWrapperReference!=null) {
      getmVL().mVLElementWrapperReference.isRowRemoved = true;
    }

    // Mark the returned row property as removed as well
    if (returnProp != null) {
      ((VirtualListPropertyElementWrapper)returnProp).isRowRemoved = true;
    }
    // When the container refuses the removal, null is returned, but the removed flags set above
    // stay set.
    if (!getmVL().mVirtualListContainer.remove(aRow)) {
      return null;
    } else {
      getmVL().mCurrentInMemoryRow = null;
      // After removal, the following row moves into position aRow and is loaded. Removing the last
      // row leaves no row loaded.
      if (aRow > 0 && aRow <= getmVL().mVirtualListContainer.size())
        loadRow(aRow);
      getmVL().mCurrentPageRemoved = true;

    }

    return returnProp;
  }


  /**
   * @param aUsePosition - false means add to end of list, true means use given position 
   * @param aPos - the position to add at, ignored if adding to the end
   * @param aValues - the property values of the new row
   * @param aBypassReadOnly - disables the read-only test
   */
  void addRowToVirtualList(boolean aUsePosition, int aPos, StringMap aValues, boolean aBypassReadOnly) {
    if (!isLightWeightList()) {
      throw new UnsupportedOperationException("invalid method for regular page lists");
    } 

    ClipboardObject parent = getParent();

    if (!aBypassReadOnly && parent != null) {
      boolean parentIsReadOnly = false;
      if (parent instanceof ClipboardPage) {
        parentIsReadOnly = ((ClipboardPage)parent).isReadOnly();
      } else if (parent instanceof ClipboardProperty) {
        parentIsReadOnly = ((ClipboardProperty)parent).isReadOnly();
      }
      if (parentIsReadOnly) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "addRowToVirtualList(int,StringMap)");
      }
    }

    // Valid insert positions run from 1 to size+1. For example, a list of 3 accepts positions 1 to
    // 4, and 4 appends.
    if (aUsePosition && (aPos <= 0 || aPos > (getmVL().mVirtualListContainer.size()+1))) {
      throw new IndexOutOfBoundsException("Can't add row at position " 
                                          + aPos 
                                          + " into list of size " 
                                          + getmVL().mVirtualListContainer.size());
    }

    //if no position (add to end) use one more than size
    if(!aUsePosition) aPos = getmVL().mVirtualListContainer.size() + 1;
    
    // The new empty row is inserted and then loaded, so that setting values on the class page
    // writes into that row.
    getmVL().mVirtualListContainer.addRow(aPos, null, null);
    Iterator<String> iter = aValues.keySet().iterator();
    loadRow(aPos);

    // Values are always written through the page of the primary list class, so that class must
    // have an entry in mVirtualClassPages.
    VirtualClipboardPageImpl parentPageProp = (VirtualClipboardPageImpl)getmVL().mVirtualClassPages.get(getmVL().mVirtualPageClass).mVirtualClipboardPage.getPageValue();
    while(iter.hasNext()) {
      String propName = iter.next();
      ClipboardPropertyAPI propVal = (ClipboardPropertyAPI)aValues.get(propName);
      // aValues must also be a ClipboardPageAPI for its modes to be read.
      char mode = ((ClipboardPageAPI)aValues).getMode(propName);
      // need to reset the row on which the property values are being set.
      // this is done to set the right property values on right row incase we
      // are copying list property to list property
      if (aValues instanceof VirtualClipboardPageImplWrapper) {
        // When copying from another virtual list, reading from the source can move the current
        // row, so the target row is loaded again before each write.
        loadRow(aPos);
      }
      switch (mode) {
      case 's':
        String value = aValues.getString(propName);
        if (aValues instanceof VirtualClipboardPageImplWrapper) {
          // need to reset the row
          // incase we are copying list property etc
          loadRow(aPos);
        }
        parentPageProp.getPropertyAndSetValueIfAny(propName, mode, value);
        break;
      default:
        parentPageProp.getPropertyAndSetValueIfAny(propName, mode, propVal);
        break;
      }
    }
    if (aValues instanceof ClipboardPage && ((ClipboardPage)aValues).hasMessages()) {
      List messages = ((ClipboardPageBase)aValues).getMessages();
      if (messages != null) {
        getmVL().mVirtualListContainer.setMessages(getmVL().mCurrentInMemoryRow, new LinkedList(messages), 1);
      }
    }
  }


  /**
   * Builds a page name from the declare name (or the "pzRef_" prefix) and a hash
   * of the given keys.
   *
   * @param aKeys        the key values
   * @param aDeclareName may be null for use in data transforms.
   * @param aKeysInternal whether this property's reference is part of the hash
   */
  @SuppressWarnings( { "unchecked", "rawtypes" })
  String generateReferencePageName(StringMap aKeys, String aDeclareName, boolean aKeysInternal) {

    // The set holds the map's values in collator order, so the hash input does not depend on the
    // map's iteration order. Equal values collapse into one entry.
    TreeSet<String> s = new TreeSet<String>(Collator.getInstance());
    s.addAll(aKeys.values());

    StringBuilder name = StringBuilderFactory.acquire(256);

    if (aDeclareName == null) {
      name.append("pzRef_");
    }
    if (aDeclareName != null) {
      name.append(aDeclareName).append("_pzKey_");
    }

    Object[] keyArray = ObjectArrayFactory.acquire(s.size());
    try {
      s.toArray(keyArray);

      StringBuilder hashString = StringBuilderFactory.acquire(256);

      if (aKeysInternal)
        hashString.append(getReference());
      for (int i = 0; i < keyArray.length; i++) {
        String key = (String) keyArray[i];
        if (key != null) {
          String val = (String) aKeys.get(key);
          hashString.append(key).append("=").append(val).append(";");
        }
      }
      // Math.abs leaves Integer.MIN_VALUE negative, so the name can contain a minus sign in that
      // one case. A result looks like "Decl_pzKey_123456", or "pzRef_123456" with no declare name.
      name.append(Math.abs(StringBuilderFactory.exchangeForString(hashString).hashCode()));
      return StringBuilderFactory.exchangeForString(name);
      
    }
    finally {
      // The pooled array is released even when building the name throws.
      ObjectArrayFactory.release(keyArray);
    }
  }


  /**
   * Check if we need to just open the page, replace the existing page, or
   * generate a new page name
   */
  private ClipboardPropertyBase checkAssociation() {
    return checkAssociation(null);
  }


  /**
   * See checkAssociation()
   *
   * @param aThread the thread to use, or null to take this property's thread
   */
  private ClipboardPropertyBase checkAssociation(IPRThread aThread) {

    ClipboardPropertyBase ret = null;

    // Don't do anything if automatically populating this property is turned
    // off.
    // see ClipboardSettings for more info
    if (!ClipboardSettings.gEnableAutoPopulate) {
      return null;
    }

    if (isDefinedAsAssociation()) {

      // get the thread
      if (aThread == null) {
        // Without a thread, no association can be opened, and null is returned.
        aThread = (IPRThread)getThread();
        if (aThread == null)
          return null;
      }

      boolean isDebugEnabled = oLog.isDebugEnabled();
      
      if (isDebugEnabled)
        oLog.debug("* Is association: "
                   + ((getName().length() > 0) ? getName() : getParentProperty().getName()));
      if (isDefinedAsReference()) {

        if (isDebugEnabled)
          oLog.debug("** Is reference");
        if (!isReferenceFlag()) {
          if (isDebugEnabled)
            oLog.debug("*** Not linked yet");

          // The runtime-key variant opens from keys held in mPageValue. The other variant uses the
          // class keys from the parent page.
          if (isUseAssocKeyAtRuntimeFlag()) {
            ret = attemptToOpenRuntimeKeyAssociation(aThread, mPageValue, true);
          } else {
            ret = attemptToOpenAdvancedAssociation(aThread, true);
          }
        } else {

          if (isDebugEnabled)
            oLog.debug("*** Linked");

          // populate the reference link if needed
          if (isUseAssocKeyAtRuntimeFlag()) {

            ret = checkAutoPopulate(aThread, isDebugEnabled);

          }

          // reopen when the source page is gone or its keys no longer match
          else {

            // A linked reference is reopened when its source page is gone or the source page's
            // keys no longer match the parent page.
            if (!getmReferenceInformation().sourcePageExists(aThread, this)
                || !getmReferenceInformation().checkKeysForSourcePage(getParentPage(), false)) {
              ret = attemptToOpenAdvancedAssociation(aThread, true);
            }
          }
        }
      } else { // Not defined is reference

        if (isDebugEnabled)
          oLog.debug("** Not a reference");

        // Check if the keys have changed, and if we need to update the stream
        boolean doLoad = false;

        // Auto-populate properties, and properties with no runtime data object parameters, only
        // expand their stream here. Any reload is decided by the condition below.
        if ((getmIsDefinedAsAutoPopulate() || getRuntimeDataObjectParams() == null)) {
          expandStream();
        } else {
          if (isUseAssocKeyAtRuntimeFlag() && mPageValue != null) {
            if (!checkKeys(mPageValue, true))
              doLoad = true;
          }
          else if (!checkKeys(getParentPage(), false)) {
            doLoad = true;
          }
        }

        // If there is no key, or there is a key and it hasn't been populated,
        // then populate!
        if (doLoad || getRuntimeDataObjectParams() == null
            || (getmDataObjectName() != null && !StringUtils.isBlank(getmDataObjectName()))) {

          if (isDebugEnabled)
            oLog.debug("*** Not populated yet");


          // Populate
          if (isUseAssocKeyAtRuntimeFlag()) {
            if (isDebugEnabled)
              oLog.debug("*** Association key at runtime");
            ret = attemptToOpenRuntimeKeyAssociation(aThread, mPageValue,false);
          } else {
            if (isDebugEnabled)
              oLog.debug("*** Association key from class keys");
            ret = attemptToOpenAdvancedAssociation(aThread, false);
          }
        } else {
          if (isDebugEnabled)
            oLog.debug("*** Already populated");
        }
      }
    }
    return ret;
  }


  private ClipboardPropertyBase checkAutoPopulate(IPRThread aThread, boolean isDebugEnabled) {
    ClipboardPropertyBase ret;
    if (getmReferenceInformation().sourcePageExists(aThread, this)) {
      // populate
      if (getmReferenceInformation().isThisNewGenAutoPopulateLink()) {
        // a blank or missing data object name marks an old generation link
        String dataObjectName = getmDataObjectName();
        // A null or blank data object name marks an old-generation link, and nothing is refreshed
        // for it.
        boolean oldGenAutoPopulate = (dataObjectName == null
            || "".equalsIgnoreCase(dataObjectName.trim()));
        if (!oldGenAutoPopulate) {
          // this is a new gen auto-populate link.
          if (oLog.isDebugEnabled())
            oLog.debug("New Generation auto-populate for property: " + getName());

          // Only page lists that are not retrieved one page at a time get a data page wrapper.
          if (('L' == getMode()) && !isDefinedAsRetrieveEachPageSeperately()) {

            // attach a data page wrapper to the page list if it has none yet
            if (getJavaPageWrapper() == null && !isSpecialJavaProperty()) {
              setJavaPageWrapper(new PropertyDataPageWrapper(aThread, this));

              // need this to make sure expand stream doesn't get called
              setAsSpecialJavaProperty(true);
            }

            // refresh the list through its wrapper
            if (getJavaPageWrapper() != null) {
              getJavaPageWrapper().refresh(aThread);
            }
          }
        }
        ret = this;
      } else {
        // should do key check
        ret = (ClipboardPropertyBase) getmReferenceInformation().getSourceProperty(this, true, true);
        
        ClipboardPage sourcePage = ret.getPageValueIfPresent();
        
        if (!getmReferenceInformation().checkKeysForSourcePage(sourcePage, true)) {
          if (isDebugEnabled)
            oLog.debug("**** Generating new source");
          String origPageName = ret.getTopLevelPage().getName();
          ret = attemptToOpenRuntimeKeyAssociation(aThread, sourcePage, true);
          // when a new source page was opened under another name, remove the old one.
          if (ret != null && !ret.getTopLevelPage().getName().equals(origPageName)) {
            ClipboardPageAPI sourcePageToRemove = (ClipboardPageAPI)aThread.getPage(origPageName);
            sourcePageToRemove.removeFromClipboard(true);
          }
        } else {
          if (isDebugEnabled)
            oLog.debug("**** Reusing source");
        }
      }
    } else {
      // populate old definition with key information

      if (isDebugEnabled)
        oLog.debug("**** Source page not found, reloading");

      //map keys to mPageValue
      StringMap keys = getmReferenceInformation().getKeysForSourcePage();
      if (keys != null) {

        // mPageValue is created only when there are keys to store in it.
        if (mPageValue == null)
          mPageValue = (ClipboardPageImpl) createInternalPage();

        // Copy the keys into the key storage map
        mPageValue.putAll(getmReferenceInformation().getKeysForSourcePage());
      }

      // When no keys were found, mPageValue may still be null here.
      ret = attemptToOpenRuntimeKeyAssociation(aThread, mPageValue, true);
    }
    return ret;
  }


	@SuppressWarnings("unchecked")
	private boolean checkKeys(ClipboardPage aSourcePage, boolean aUseQuickGet) {
		if (getRuntimeDataObjectParams() == null || aSourcePage == null)
			return false;

		// A read-only page under a top-level page named with the "Declare_Ref_" prefix is accepted
		// without comparing any key and without clearing the stored parameters.
		if (aSourcePage.isReadOnly())
			if (aSourcePage.getTopLevelPage().getName().startsWith(
					"Declare_Ref_"))
				return true;

		if (ReferencePropertyLink.oLog.isDebugEnabled())
			ReferencePropertyLink.oLog.debug("checkKeys: "
					+ getRuntimeDataObjectParams().keySet());

		boolean result = checkKeysValidate(aSourcePage, aUseQuickGet);
		// On a mismatch the stored parameters are dropped, so later calls return false at the null
		// check instead of comparing stale keys again.
		if (!result)
			setRuntimeDataObjectParams(null);

		return result;
	}


	@SuppressWarnings("unchecked")
	private boolean checkKeysValidate(ClipboardPage aSourcePage,
			boolean aUseQuickGet) {
		boolean result = true;

		for (Iterator keyItr = getRuntimeDataObjectParams().keySet().iterator(); keyItr
				.hasNext();) {
			String key = (String) keyItr.next();
			// The class entry is not a property of the source page, so it is never compared.
			if (key.equals("pxObjClass"))
				continue;

			String expectedValue = (String) getRuntimeDataObjectParams().get(
					key);
			String actualValue = aUseQuickGet ? ((ClipboardPageAPI) aSourcePage)
					.getRawString(key, true)
					: ((ClipboardPageAPI) aSourcePage).getStringIfPresent(key,
							true);

			// Objects.equals treats a null expected value and an absent property as a match; any
			// other difference ends the loop at the first mismatched key.
			if (!Objects.equals(expectedValue, actualValue)) {
				result = false;
				break;
			}
		}

		return result;
	}


	private ClipboardPropertyImpl attemptToOpenRuntimeKeyAssociation(
			IPRThread thread, ClipboardPage aSourcePage,
			boolean aIsDefinedAsReference) {
		ClipboardPropertyAPI predeterminedSourceProperty = null;
		if (!ClipboardSettings.gEnableAutoPopulate) {
			return null;
		}
		if (thread == null)
			return null;

		// Returns this rather than null when auto-populate is disabled on the thread, unlike the
		// global switch and null-thread checks above, which return null.
		if (thread.getDisableAutoPopulate())
			return this;

		boolean traceEnabled = isAutoPopulateTraceEnabled(thread);
		if (oLog.isDebugEnabled())
			oLog.debug("attemptToOpenRuntimeKeyAssociation: " + getName());

		if (this.getmIsDefinedAsAutoPopulate()) {
			// New, structured auto-populate, backed by a java page wrapper
			// for page lists.

			if (oLog.isDebugEnabled())
				oLog.debug("New Generation auto-populate for property: "
						+ getName());

			if ('L' == getMode()) {
				// Only page lists that are not retrieved page by page get a wrapper; it is created
				// once, guarded by the special-property flag, and refreshed on every call.
				if (!this.isDefinedAsRetrieveEachPageSeperately()) {
					if ((getJavaPageWrapper() == null)
							&& (!isSpecialJavaProperty())) {
						setJavaPageWrapper(new PropertyDataPageWrapper(thread,
								this));
						setAsSpecialJavaProperty(true);
					}
					if (getJavaPageWrapper() != null)
						getJavaPageWrapper().refresh(thread);
				}
			}
			predeterminedSourceProperty = this;
		} else if (aSourcePage != null) {
			if (getMode() == 'S') {
				// OLD STYLE AUTO-POPULATE.
				//
				// Try and automatically set the reference from the
				// property
				// given what the keys of the source page are.

				if (oLog.isDebugEnabled())
					oLog.debug("Old Generation auto-populate for property: "
							+ getName());

				boolean haveKeys = true;
				StringMap keyPage = null;
				String val;
				String className = aSourcePage.getClassName();
				ClassDefinition cd = thread.getDatabase()
						.getClassDef(className);

				// Without a class definition no keys can be read, so auto-populate is skipped.
				if (cd == null)
					return null;

				List<String> keyList = cd.getKeyPropertyList();
				for (int i = 0; i < keyList.size(); i++) {
					String key = keyList.get(i);
					if (oLog.isDebugEnabled())
						oLog.debug("- Checking " + key);
					val = ((ClipboardPageAPI) aSourcePage)
							.getRawString(key, true);
					// Any missing or empty key aborts the open; no partial key set is used.
					if ((val == null) || (val.length() <= 0)) {
						haveKeys = false;
						if (oLog.isDebugEnabled())
							oLog.debug("-- Missing value");
						break;
					}
					if (keyPage == null)
						keyPage = new HashStringMap();
					keyPage.putString(key, val);
				}
				if (haveKeys) {
					// The class added here is the source page's class, not the property's embedded
					// class, and it is added only after every key value was found.
					keyPage.putString("pxObjClass", className);

					if (traceEnabled)
						logAutoPopulateTracerEvent(thread, true,
								"Auto-Populate Load Attempt",
								"Opening instance for " + getReference(),
								keyPage);
					String assocDeclareTemplate = getmAssocDeclareTemplate();
					if (assocDeclareTemplate != null
							&& assocDeclareTemplate.length() > 0) {
						predeterminedSourceProperty = handleAutoPopulateSimpleWithDeclarePage(
								thread, aSourcePage, aIsDefinedAsReference,
								keyPage);
					} else {
						String pageName = generateReferencePageName(keyPage,
								null, true);
						ClipboardPage assocPage = null;

						// Only a context that did not exist before the open is popped, so a
						// caller's existing context is left on the thread even when open throws.
						boolean hadContext = false;
						try {
							hadContext = thread.retrieveContext() != null;
							if (oLog.isDebugEnabled())
								oLog.debug(getReference()
										+ ": open associated record: "
										+ keyPage.toString());

							assocPage = thread.getDatabase()
									.open(keyPage, true);
						} catch (DatabaseException ex) {
							if (traceEnabled)
								logAutoPopulateTracerEvent(
										thread,
										false,
										"Problem opening instance",
										"Auto-Populating " + getReference(),
										keyPage);
							oLog.error("error executing auto-populate for "
									+ getReference(), ex);
						} finally {
							if (!hadContext) {
								if (thread.retrieveContext() != null) {
									thread.retrieveContext().pop();
								}
							}
						}

						if (assocPage == null) {
							if (aIsDefinedAsReference)
								setmReferenceInformation(null);

							// This event is logged even when tracing is off, unlike the other
							// tracer calls.
							logAutoPopulateTracerEvent(thread, false,
									"Instance Not Found",
									"Unable to auto-populate " + getReference(),
									keyPage);
						} else if (aIsDefinedAsReference) {
							// Established a link to a "Special" page.
							if (oLog.isDebugEnabled())
								oLog.debug("- establishing link");

							// The opened instance is held in .pxSourcePage of a
							// Code-Pega-Reference page named from the keys, and this property
							// becomes a reference to it.
							ClipboardPage wrapPage = thread.createPage(
									"Code-Pega-Reference", pageName, true);
							ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI) ((ClipboardPageAPI) wrapPage)
									.getProperty(".pxSourcePage");
							
							if (traceEnabled)
								logAutoPopulateTracerEvent(
										thread,
										true,
										"Populated from opened instance",
										"Reference from "
												+ getReference()
												+ " to "
												+ sourceProp.getReference(),
										keyPage);

							sourceProp.setValue(assocPage, true);

							setAsReference(thread, sourceProp, keyPage);

							// The wrapper's source property is returned only if setAsReference
							// left the reference flag set.
							if (isReferenceFlag())
								predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;
						} else {
							// Just bring the record in as an embedded page, so
							// that the page itself is not a *.pxsourcepage, but
							// instead is just like the page as if it was opened
							// by load-data-page, ie, it is like, embed-as-page,
							// set.
							if (traceEnabled)
								logAutoPopulateTracerEvent(thread, true,
										"Populated from opened instance",
										"Direct embed  into: " + getReference(),
										keyPage);

							if (oLog.isDebugEnabled())
								oLog.debug("- direct embed into: "
										+ aSourcePage.getReference());

							// The association flag is 'n' only while the opened instance is copied
							// in; the finally block puts it back to 'y' even if the copy throws.
							setmIsDefinedAsAssociation('n');
							try {
								((ClipboardPageImpl) aSourcePage)
										.expandAll(true);

								// make sure other property values are deleted

								if (oLog.isDebugEnabled())
									oLog.debug("*** " + keyPage.keySet());

								// Only the key properties survive on the source page before the
								// opened instance's values are copied over it, so values from an
								// earlier instance do not linger.
								aSourcePage.retainAll(keyPage.keySet());
								((ClipboardPageImpl) aSourcePage).putAll(
										assocPage,
										(byte) 0,
										false,
										(ClipboardPageBase) aSourcePage,
										true,
										DoNothing_ReferencePropertyDuplicator
												.getInstance());
							} finally {
								setmIsDefinedAsAssociation('y');
							}
							// Recording the keys lets checkKeys later tell whether the source page
							// still matches the instance that was embedded.
							setRuntimeDataObjectParams(keyPage);
							setmValueIs('I');
						}
					}
				}
			}
		}

		return (ClipboardPropertyImpl) predeterminedSourceProperty;
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ClipboardPropertyImpl attemptToOpenAdvancedAssociation(
			IPRThread thread, boolean aIsDefinedAsReference)
			throws InvalidReferenceException {
		ClipboardPropertyImpl predeterminedSourceProperty = null;
		if (oLog.isDebugEnabled())
			oLog.debug("attemptToEstablishAssociation: "
					+ aIsDefinedAsReference);

		if (thread != null) {
			ClipboardPage parentPage = getParentPage();

			if (parentPage != null) {

				// Here a thread-level disable returns null, whereas the runtime-key path returns
				// this.
				if (thread.getDisableAutoPopulate())
					return null;

				boolean traceEnabled = isAutoPopulateTraceEnabled(thread);

				EngineDictionary.I dict = thread.getDictionary();
				String parentClass = parentPage.getClassName();
				StringMap keysForHistory = new HashStringMap();

				boolean useReferenceKey = false;
				if (getMode() == 'S') {
					StringMap keysForAssoc = new HashStringMap();
					// Stays false if the association list is empty; becomes true only after every
					// listed value is present and non-empty.
					boolean haveKeys = false;
					String instanceHandle = "";
					// Opens by instance handle when the dictionary names a reference key,
					// otherwise by class plus the mapped key values.
					if (dict.assocUseReferenceKey(parentClass, getName())) {
						useReferenceKey = true;
						String key = dict.getAssocReferenceKey(parentClass,
								getName());
						ClipboardProperty keyProp = parentPage
								.getIfPresent(key);
						if (keyProp != null) {
							instanceHandle = keyProp.getStringValue();
							haveKeys = instanceHandle.length() > 0;

							if (haveKeys) {
								keysForAssoc.putString("pxInsHandle",
										instanceHandle);

								keysForHistory.putString(key, instanceHandle);
							}
						}
					} else {
						keysForAssoc.putString("pxObjClass",
								getPropertyInfo().getEmbeddedPageClass());

						// Get the associations key values for the instance of
						// the data class.
						ClassDefinition cd = thread.getDatabase().getClassDef(
								getPropertyInfo().getEmbeddedPageClass());
						String val;
						if (cd != null) {
							List<String> keyList = cd.getKeyPropertyList();
							String key, valProp;

							String[] keyValueList = dict
									.getAssocReferenceOneKeyList(parentClass,
											getName());
							// Pairs the i-th class key with the i-th parent property in the
							// association list; the class key list must be at least as long. For
							// class keys [A, B] and list [.X, .Y], keysForAssoc gets A=value of .X
							// and B=value of .Y, while keysForHistory is keyed by .X and .Y.
							for (int i = 0; i < keyValueList.length; i++) {
								key = keyList.get(i);
								valProp = keyValueList[i];
								ClipboardProperty keyProp = parentPage
										.getIfPresent(valProp);
								if (keyProp != null) {
									val = keyProp.getStringValue();
									if (val.length() <= 0) {
										haveKeys = false;
										break;
									}
									haveKeys = true;
									keysForAssoc.put(key, val);

									keysForHistory.putString(valProp, val);
								} else {
									haveKeys = false;
									break;
								}
							}
						}
					}
					if (haveKeys) {
						if (traceEnabled)
							logAutoPopulateTracerEvent(thread, true,
									"Auto-Populate Load Attempt",
									"Opening instance for " + getReference(),
									keysForAssoc);
						if (!useReferenceKey) {
							keysForAssoc.putString("pxObjClass", keysForAssoc
									.getString("pxObjClass")); // force
							// pxObjClass
						}
						String assocDeclareTemplate = getmAssocDeclareTemplate();

						if (assocDeclareTemplate != null
								&& assocDeclareTemplate.length() > 0) {
							predeterminedSourceProperty = handleAutoPopulateAdvancedWithDeclarePage(
									thread, aIsDefinedAsReference,
									keysForHistory, keysForAssoc);
						} else {
							try {
								ClipboardPage assocPage = null;
								boolean hadContext = false;
								try {
									hadContext = thread.retrieveContext() != null;

									// The handle is non-empty only on the reference-key path.
									if (instanceHandle.length() > 0) {
										oLog.debug(getReference()
												+ ": open associated record by key: "
												+ instanceHandle);
										assocPage = thread.getDatabase().open(
												instanceHandle, true);
									} else {
										oLog.debug(getReference()
												+ ": open associated record: "
												+ keysForAssoc.toString());
										assocPage = thread.getDatabase().open(
												keysForAssoc, true);
									}
								} finally {
									if (!hadContext)
										if (thread.retrieveContext() != null)
											thread.retrieveContext().pop();
								}
								if (assocPage != null) {
									if (aIsDefinedAsReference) { // reference
																	// needs to
																	// be
																	// bound to
																	// a page
																	// reference
																	// page
										if (oLog.isDebugEnabled())
											oLog.debug("- establishing link");

										ClipboardPage wrapPage = thread
												.createPage(
														"Code-Pega-Reference",
														generateReferencePageName(
																keysForAssoc,
																null, false),
														true);
										ClipboardProperty sourceProp = wrapPage
												.getProperty(".pxSourcePage");

										sourceProp.setValue(assocPage);

										setAsReference(thread, sourceProp,
												keysForHistory);
										if (isReferenceFlag()) {
											if (traceEnabled)
												logAutoPopulateTracerEvent(
														thread,
														true,
														"Populated From Opened Instance",
														"Reference from "
																+ getReference()
																+ " to "
																+ sourceProp
																		.getReference(),
														keysForAssoc);
											predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;
										}
									} else { // embedded on same page as value
										if (mPageValue == null)
											mPageValue = (ClipboardPageImpl) createInternalPage();

										if (oLog.isDebugEnabled())
											oLog.debug("- direct embed into: "
													+ mPageValue
															.getReference());

										setmIsDefinedAsAssociation('n');
										try {
											if (traceEnabled)
												logAutoPopulateTracerEvent(
														thread,
														true,
														"Populated From Opened Instance",
														"Direct embed into "
																+ getReference(),
														keysForAssoc);

											mPageValue.expandAll(true);
											if (mPageValue == null)
												mPageValue = (ClipboardPageImpl) createInternalPage();

											mPageValue
													.putAll(
															assocPage,
															(byte) 1,
															true,
															mPageValue,
															true,
															DoNothing_ReferencePropertyDuplicator
																	.getInstance());
											setRuntimeDataObjectParams(keysForHistory);
											setmValueIs('I');
										} finally {
											setmIsDefinedAsAssociation('y');
										}
									}
								} else {
									if (traceEnabled)
										logAutoPopulateTracerEvent(
												thread,
												false,
												"Instance Not Found",
												"Unable to auto-populate "
														+ getReference(),
												keysForAssoc);
									// A reference that found no instance has its reference
									// information cleared.
									if (aIsDefinedAsReference)
										setmReferenceInformation(null);
								}
							} catch (DatabaseException ex) {
								oLog.error("error executing auto-populate for "
										+ getReference(), ex);

								if (traceEnabled)
									logAutoPopulateTracerEvent(thread, false,
											"Problem opening instance",
											"Auto-Populating " + getReference(),
											keysForAssoc);
							}
						}
					}
				} else if (getMode() == 'L') {

					predeterminedSourceProperty = handleAdvancedAutoPopulatePageList(
							thread, aIsDefinedAsReference, parentPage, dict,
							parentClass, keysForHistory);
				}
			}
		}
		return predeterminedSourceProperty;
	}


	@SuppressWarnings("unchecked")
	public Map getDataobjectParams() {
		Map dataObjectParams = null;

		ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

		if (parentProp != null && parentProp.isList()
				&& parentProp.isDefinedAsAssociation()
				&& ((ClipboardPropertyImpl) parentProp)
						.isDefinedAsRetrieveEachPageSeperately()) {
			dataObjectParams = ((ClipboardPropertyImpl) parentProp)
					.getmDataObjectParams();
		} else {
			dataObjectParams = getmDataObjectParams();
		}

		return dataObjectParams;
	}


	@SuppressWarnings("unchecked")
	public void setDataObjectParams(Map dataObjectParams) {
		ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) getParentProperty();
		if (parentProp != null && parentProp.isList()
				&& parentProp.isDefinedAsAssociation()
				&& parentProp.isDefinedAsRetrieveEachPageSeperately()) {
			// Delegates to the parent so every element of such a list shares one parameter map.
			parentProp.setDataObjectParams(dataObjectParams);
		} else {
			setmDataObjectParams(dataObjectParams);
		}
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ClipboardPropertyImpl handleAutoPopulateAdvancedWithDeclarePage(
			IPRThread thread, boolean aIsDefinedAsReference,
			StringMap keysForHistory, StringMap keysForAssoc) {
		ClipboardPropertyImpl predeterminedSourceProperty = null;
		if (oLog.isDebugEnabled())
			oLog.debug("- establishing link to Declare Page Template");

		// If the thread has no public executable, one is created here and popped in the outer
		// finally; an existing one is never popped.
		IExecutable api = (IExecutable) thread.getPublicAPI();
		boolean createdInitial = false;

		// createdInitial records whether an initial executable was created
		// here; if so, it is popped below.

		if (api == null) {
			api = PREngineProvider.getSession().getInitialExecutable(thread);
			createdInitial = true;
		}

		try {
			String declarePageName = generateReferencePageName(keysForAssoc,
					getmAssocDeclareTemplate(), false);

			// The keys reach the declare page through pzDeclareKeyParams on a fresh parameter page
			// in this frame; the frame is popped before the executable it was pushed on.
			PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession()
					.ctorParameterPage(), false, false,
					PRStackFrame.Type.DECLARE_PAGE_REFERENCE, "");
			try {
				ParameterPage pp = (ParameterPage) sf.getParameterPage();
				pp.putObject("pzDeclareKeyParams", keysForAssoc);

				boolean traceEnabled = isAutoPopulateTraceEnabled(thread);

				ClipboardPage wrapPage = thread.getPageForAutoPopulate(
						declarePageName, true);
				ClipboardProperty sourceProp = ((ClipboardPageAPI) wrapPage)
						.getIfPresent(".pxSourcePage", true, true);
				// A missing or empty source page leaves the result null and logs no tracer event.
				if (sourceProp != null && !sourceProp.isEmpty()) {
					if (aIsDefinedAsReference) {
						if (oLog.isDebugEnabled())
							oLog.debug("- establishing link");

						setAsReference(thread, sourceProp, keysForHistory);
						if (isReferenceFlag()) {
							if (traceEnabled)
								logAutoPopulateTracerEvent(
										thread,
										true,
										"Populated Using "
												+ getmAssocDeclareTemplate(),
										"Reference from " + getReference()
												+ " to "
												+ sourceProp.getReference(),
										keysForAssoc);
							predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;

							if (mPageValue == null)
								mPageValue = (ClipboardPageImpl) createInternalPage();

							// Besides the reference, the key values are copied into the local page
							// value.
							mPageValue.putAll(keysForAssoc);
						}
					} else {
						if (traceEnabled)
							logAutoPopulateTracerEvent(thread, true,
									"Populated Using "
											+ getmAssocDeclareTemplate(),
									"Direct embed into " + getReference(),
									keysForAssoc);

						if (mPageValue == null)
							mPageValue = (ClipboardPageImpl) createInternalPage();

						if (oLog.isDebugEnabled())
							oLog.debug("- direct embed into: "
									+ mPageValue.getReference());

						mPageValue
								.putAll(sourceProp.getPageValue(), (byte) 1,
										false, mPageValue, true,
										DoNothing_ReferencePropertyDuplicator
												.getInstance());
						// The parent-side keys are stored, not the instance keys, so later
						// comparisons use the parent's property names.
						setRuntimeDataObjectParams(keysForHistory);
						setmValueIs('I');
					}
				}
			} finally {
				api.popStackFrame(sf, false);
			}
		} finally {
			if (createdInitial) {
				api.pop(); // pop the executable created above
			}
		}

		return predeterminedSourceProperty;
	}


	/**
	 * Returns the declare page's source property when this property was linked to it as a
	 * reference. Returns null for a direct embed or when nothing was found.
	 */
	private ClipboardPropertyAPI handleAutoPopulateSimpleWithDeclarePage(IPRThread thread, ClipboardPage aSourcePage, boolean aIsDefinedAsReference, StringMap keyPage)
	{
		ClipboardPropertyAPI predeterminedSourceProperty = null;

		if (oLog.isDebugEnabled())
			oLog.debug("- establishing link to Declare Page Template");

		// Get (or create) a "public" API.

		IExecutable api = (IExecutable) thread.getPublicAPI();

		// The initial executable is popped in the outer finally only when it was created here. An
		// executable the caller already had is left in place.
		boolean createdInitial = false;

		if (api == null)
		{
			api = PREngineProvider.getSession().getInitialExecutable(thread);
			createdInitial = true;
		}

		try
		{
			String declarePageName = generateReferencePageName(keyPage, getmAssocDeclareTemplate(), true);
            // The frame carries pzDeclareKeyParams while the declare page is fetched. The inner
            // finally pops it before the executable is popped.
            PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), false,false,PRStackFrame.Type.DECLARE_PAGE_REFERENCE,"");
            try
            {
                ParameterPage pp = (ParameterPage) sf.getParameterPage();
                pp.putObject("pzDeclareKeyParams", keyPage);

                ClipboardPage wrapPage = thread.getPageForAutoPopulate(declarePageName, true);
                ClipboardProperty sourceProp = ((ClipboardPageAPI) wrapPage).getIfPresent(".pxSourcePage", true, true);
    
                boolean traceEnabled = isAutoPopulateTraceEnabled(thread);
    
                // A missing or empty .pxSourcePage leaves this property unpopulated and returns
                // null, with only a tracer warning.
                if (sourceProp != null && !sourceProp.isEmpty())
                {
                    // reference the source page, or embed its content
    
                    if (aIsDefinedAsReference)
                    {
                        if (oLog.isDebugEnabled())
                            oLog.debug("- establishing link");
    
                        if (traceEnabled)
                            logAutoPopulateTracerEvent(thread, true, "Populated Using " + getmAssocDeclareTemplate(), "Reference from " + getReference() + " to " + sourceProp.getReference(), keyPage);
    
                        setAsReference(thread, sourceProp, keyPage);
    
                        // setAsReference may leave the reference flag off. In that case null is
                        // returned even though a source existed.
                        if (isReferenceFlag())
                        {
                            predeterminedSourceProperty = (ClipboardPropertyAPI) sourceProp;
                            ClipboardPageAPI sourcePage = (ClipboardPageAPI) sourceProp.getPageValue();
    
                            // careful here, so we dont try to copy over a readOnly page
                            if (!sourcePage.isReadOnly())
                            {
                                if (mPageValue == null)
                                    mPageValue = (ClipboardPageImpl) createInternalPage();
                                mPageValue.putAll(keyPage, (byte) 1, true, mPageValue, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                            }
    
                            if (traceEnabled)
                                logAutoPopulateTracerEvent(thread, true, "Established link", "From " + getReference() + " to " + sourceProp.getReference(), keyPage);
                        }
                    }
                    else
                    {
                        if (traceEnabled)
                            logAutoPopulateTracerEvent(thread, true, "Populated Using " + getmAssocDeclareTemplate(), "Direct embed into to " + getReference(), keyPage);
                        if (oLog.isDebugEnabled())
                            oLog.debug("- direct embed into: " + aSourcePage.getReference());
    
                        // association is switched off while the source page is filled
                        setmIsDefinedAsAssociation('n');
                        try
                        {
                            ((ClipboardPageImpl) aSourcePage).expandAll(true);
                            if (oLog.isDebugEnabled())
                                oLog.debug("*** " + keyPage.keySet());
    
                            // Only the key properties survive on the target page before the
                            // declare page content is copied over it.
                            aSourcePage.retainAll(keyPage.keySet());
    
                            ((ClipboardPageImpl) aSourcePage).putAll(sourceProp.getPageValue(), (byte) 0, false, (ClipboardPageBase) aSourcePage, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                        }
                        finally
                        {
                            setmIsDefinedAsAssociation('y');
                        }
    
                        // Establish links to our datastream
    
                        setRuntimeDataObjectParams(keyPage);
    
                        setmValueIs('I');
                    }
                }
                else
                {
                    oLogReferenceInformation.debug("-- Unable to establish link: " + wrapPage.getXML());
    
                    if (traceEnabled)
                        logAutoPopulateTracerEvent(thread, false, "Using " + getmAssocDeclareTemplate(), "Unable to auto-populate " + getReference(), keyPage);
                }
            }
            finally
            {
                api.popStackFrame(sf,false);
            }
		}
		finally
		{
			// pop the executable created above

			if (createdInitial)
				api.pop();
		}

		return predeterminedSourceProperty;
	}


	/**
	 * Fills keysForHistory as a side effect, keyed by the parent's key-value property names.
	 * keyValueList is paired by index with the class key list, so it must not be longer than that
	 * list.
	 */
	private ClipboardPropertyImpl handleAdvancedAutoPopulatePageList(IPRThread thread, boolean aIsDefinedAsReference, ClipboardPage parentPage, EngineDictionary.I dict, String parentClass, StringMap keysForHistory)
	{
		ClipboardPropertyImpl predeterminedSourceProperty = null;

		// if we have a valid key
		boolean haveKey = false;

		ClassDefinition cd = thread.getDatabase().getClassDef(getPropertyInfo().getEmbeddedPageClass());

		StringMap keysForName = new HashStringMap();

		List<String> keyList =  cd.getKeyPropertyList();

		String[] keyValueList = dict.getAssocReferenceManyKeyList(parentClass, getName());


		// Read the appropriate properties

		for (int i = 0; i < keyValueList.length; i++)
		{
			String keyValueProp = keyValueList[i];

			//if there is a corresponding keyValueProp
			if (keyValueProp != null && keyValueProp.length() != 0)
			{
				// add that to the key list
				String keyName = keyList.get(i);

				String keyValue = parentPage.getString(keyValueProp);

				// An empty value is still put into both maps but does not count as a key. If all
				// values are empty, nothing is looked up and null is returned.
				if (keyValue.length() > 0)
					haveKey = true;

				keysForName.putString(keyName, keyValue);

				keysForHistory.putString(keyValueProp, keyValue);
			}
		}

		if (haveKey)
		{
			boolean traceEnabled = isAutoPopulateTraceEnabled(thread);
			if (traceEnabled)
				logAutoPopulateTracerEvent(thread, true, "Auto-Populate List Attempt", "Getting instance list for " + getReference(), keysForName);


			// Added after the tracer event, so the class name becomes part of the declare page
			// name and of the SQL filter.
			keysForName.putString("pxObjClass", cd.getName());

			// look for declaratePageTemplate

			String assocDeclareTemplate = getmAssocDeclareTemplate();

			if (assocDeclareTemplate != null && assocDeclareTemplate.length() > 0)
			{
				if (oLog.isDebugEnabled())
					oLog.debug("- establishing link to Declare Page Template");

				// Get (or create) a "public" API.

				IExecutable api = (IExecutable) thread.getPublicAPI();

				boolean createdInitial = false;

				if (api == null)
				{
                    api = PREngineProvider.getSession().getInitialExecutable(thread);
					createdInitial = true;
				}

				try
				{
					String declarePageName = generateReferencePageName(keysForName, getmAssocDeclareTemplate(), false);
                    PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), false,false,PRStackFrame.Type.DECLARE_PAGE_REFERENCE,"");
                    try
                    {
                        ParameterPage pp = (ParameterPage) sf.getParameterPage();
                        // List mode makes the lookup read .pxSourcePages rather than the single
                        // .pxSourcePage.
                        pp.putString("pzReferenceIsList", "true");
                        pp.putObject("pzDeclareKeyParams", keysForName);
                        ClipboardPage wrapPage = thread.getPageForAutoPopulate(declarePageName, true);
                        ClipboardProperty sourceProp = wrapPage.getIfPresent(".pxSourcePages");
                        if (sourceProp == null || sourceProp.isEmpty())
                        {
                            if (traceEnabled)
                                logAutoPopulateTracerEvent(thread, false, "Using " + getmAssocDeclareTemplate(), "Unable to auto-populate " + getReference(), keysForName);
                        }
                        else
                        {
                            if (aIsDefinedAsReference)
                            {
                                if (oLog.isDebugEnabled())
                                    oLog.debug("- establishing link");

                                setAsReference(thread, sourceProp, keysForHistory);


                                if (isReferenceFlag())
                                {
                                    predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;
                                }
                            }
                            else
                            {
                                initContainer();

                                // copy that list into my page
                                int size = sourceProp.size();

                                // Clipboard list indexes run from 1 to size inclusive.
                                for (int idx = 1; idx <= size; idx++)
                                {
                                    ClipboardPropertyAPI val = (ClipboardPropertyAPI) sourceProp.getPropertyValue(idx);
                                    mListValues.add(val.copy());
                                }

                                // Establish links to our datastream
                                setRuntimeDataObjectParams(keysForHistory);

                                setmValueIs('I');
                            }
                        }
                    }
                    finally
                    {
                        api.popStackFrame(sf,false);
                    }
				}
				finally
				{
					// pop the executable created above

					if (createdInitial)
						api.pop();
				}
			}
			else
			{
				ClipboardPage listPage = thread.createPage("Code-Pega-List", "listPage");

				int maxRecords = 0;

				listPage.putString("pyObjClass", getPropertyInfo().getEmbeddedPageClass());
				listPage.putString("pyMaxRecords", "" + maxRecords);

				StringBuilder sqlQuery_stringBuilder = new StringBuilder();
				String className = getPropertyInfo().getEmbeddedPageClass();
				sqlQuery_stringBuilder.append("SELECT pzPVStream , pxCommitDateTime from {CLASS: " + className + "} where ");
				// The pooled array is released once its keys have been turned into query
				// conditions.
				Object[] keyArray = ObjectArrayFactory.acquire(keysForName.size());
				keysForName.keySet().toArray(keyArray);

				int indexOfFilterValuesToQuery = 1;
				for (int keyIdx = 0; keyIdx < keyArray.length; keyIdx++) {
					String key = (String) keyArray[keyIdx];
					if (key != null) {
						String value = keysForName.getString(key);
						String columnNameFromDB = key;
						try {
							// If the column lookup fails, the error is logged and the property
							// name itself is used as the column, so the query still runs.
							columnNameFromDB = thread.getDatabase().getColumnForProperty(className, key);
						} catch (DatabaseException e) {
							oLog.error("Error getting column names for property from database. Key = " + key + " Class = " + className, e);
						}

						// Only the column name goes into the SQL text. Each value is bound through
						// listPage.pyPreparedValues, with indexes counted from 1 and kept
						// consecutive even when a null key is skipped.
						sqlQuery_stringBuilder.append(columnNameFromDB + " = {listPage.pyPreparedValues(" + indexOfFilterValuesToQuery + ")} AND ");
						listPage.putString(".pyPreparedValues(" + indexOfFilterValuesToQuery + ")", value);
						indexOfFilterValuesToQuery++;
					}
				}
				ObjectArrayFactory.release(keyArray);

				// pxObjClass is always added to keysForName above, so the WHERE clause has at
				// least one condition and the last "AND" is always the trailing one cut off here.
				// For example, keys {CustomerID=42, pxObjClass=Data-Customer} give "... where
				// custid = {listPage.pyPreparedValues(1)} AND pxobjclass =
				// {listPage.pyPreparedValues(2)} order by pzInsKey". The condition order follows
				// the map's key order.
				String sqlQuery_string = sqlQuery_stringBuilder.substring(0, sqlQuery_stringBuilder.lastIndexOf("AND")) + " order by pzInsKey";

				boolean hadContext = false;
				try
				{
					if (oLog.isDebugEnabled())
						oLog.debug(getReference() + ": list associated records: " + listPage.getXML());

					// Remember whether a context existed before executeRDB, so the finally block
					// pops only a context that the query created.
					hadContext = thread.retrieveContext() != null;

					thread.getDatabase().executeRDB(sqlQuery_string, listPage);

					int resultCount = listPage.getInteger("pxResultCount");

					if (resultCount > 0)
					{
						if (aIsDefinedAsReference)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("- establishing link");

							// create a wrapper wrapPage for the sourcePages list

							ClipboardPage actualWrapPage = thread.createPage("Code-Pega-Reference", generateReferencePageName(keysForName, null, false), true);

							// copy listPage's results into the wrapper

							actualWrapPage.getProperty(".pxSourcePages").setValue(listPage.getProperty(".pxResults"));

							// change Reference to wrapPage .pxSourcePages

							ClipboardProperty sourceProp = actualWrapPage.getProperty(".pxSourcePages");

							setAsReference(thread, actualWrapPage.getProperty(".pxSourcePages"), keysForHistory);

							if (isReferenceFlag())
							{
								if (traceEnabled)
									logAutoPopulateTracerEvent(thread, false, "Populated with " + resultCount + " results", "Reference from " + getReference() + " to " + sourceProp.getReference(), keysForName, actualWrapPage);

								predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;

								((ClipboardPageAPI) listPage).expandAll(true);// Initialize all properties
							}
						}
						else
						{
							initContainer();

							ClipboardProperty sourceProp = listPage.getProperty(".pxResults");

							// copy that list into my page
							int size = sourceProp.size();

							for (int idx = 1; idx <= size; idx++)
							{
								ClipboardPropertyAPI val = (ClipboardPropertyAPI) sourceProp.getPropertyValue(idx);
								mListValues.add(val.copy());
							}

							// Establish links to our datastream
							setRuntimeDataObjectParams(keysForHistory);
							setmValueIs('I');

							if (traceEnabled)
								logAutoPopulateTracerEvent(thread, true, "Populated with " + size + " results", "Direct embed into " + getReference(), keysForName);
						}
					}
					else
					{
						if (isAutoPopulateTraceEnabled(thread) && traceEnabled)
							logAutoPopulateTracerEvent(thread, false, "No results return", "Unable to auto-populate " + getReference(), keysForName, listPage);
					}
				}
				catch (DatabaseException ex)
				{
					oLog.error("error executing auto-populate list for " + getReference(), ex);

					if (traceEnabled)
						logAutoPopulateTracerEvent(thread, false, "Problem listing instances", "Auto-Populating " + getReference(), keysForName);
				}
				finally
				{
					// The list page is removed on every path. This is why the reference branch
					// points at a separate Code-Pega-Reference wrapper page holding the results,
					// not at listPage.
					listPage.removeFromClipboard();
					if (!hadContext && thread.retrieveContext() != null)
						(thread.retrieveContext()).pop();
				}
			}
		}
		return predeterminedSourceProperty;
	}

	/**
	 * The answer is cached in the association flag, and 'u' means not yet decided. When
	 * auto-populate is globally off, the cache is neither read nor written. A null parent, or a
	 * parent that does not use dictionary lookup, returns false without caching, so the check runs
	 * again later.
	 */
	@Override
	public boolean isDefinedAsAssociation()
	{
		if(!ClipboardSettings.gEnableAutoPopulate)
			return false;

		if (getmIsDefinedAsAssociation() == 'u')
		{
			switch (mInfo.getMode())
			{
			case ' ':// initialization codes
			case '?':
			case 'L':// list
			case 'S':// single definition
			case 'u':
				if (mName == null)
				{
					setmIsDefinedAsAssociation('n');

					return false;
				}

				ClipboardPageImpl parent = (ClipboardPageImpl) getParentPage();

				if (parent == null)
				{
					// no parent page yet -- too early to consider this a valid property
					return false;
				}

				// by-pass all autoPopulate inquiries if the parent page does not use dictionary lookup
				if (!parent.useDictionaryLookup())
					return false;

				String parentClass = parent.getClassName();

				if (parentClass.length() > 0)
				{
					// We are associated IFF we are being used for a list and the list is associated

					ClipboardPropertyAPI linkProp = (ClipboardPropertyAPI) getParentProperty();

					// Elements of a list or group follow the containing property, and copy its
					// runtime-key flag and declare template.
					if (linkProp != null && (linkProp.isList() || linkProp.isGroup()))
					{
						setmIsDefinedAsAssociation(linkProp.isDefinedAsAssociation() ? 'y' : 'n');

						if (getmIsDefinedAsAssociation() == 'y')
						{
							setUseAssocKeyAtRuntimeFlag(((ClipboardPropertyImpl) linkProp).isUseAssocKeyAtRuntimeFlag());
							setmAssocDeclareTemplate(((ClipboardPropertyImpl) linkProp).getmAssocDeclareTemplate());

							if (linkProp.isList())
							{
								// A list element stays associated only when the list uses keys at
								// runtime. It still inherits the list's auto-populate setting
								// either way.
								if (!((ClipboardPropertyImpl) linkProp).isUseAssocKeyAtRuntimeFlag())
								{
									// back it off to 'n' again
									setmIsDefinedAsAssociation('n');
								}

								// but we inherit Autopopulate
								setmIsDefinedAsAutoPopulate(((ClipboardPropertyBase) linkProp).getmIsDefinedAsAutoPopulate());

							}
						}

						break;
					}

					// if the Declare Property isnt explicit then lookup the dictionary
					setmIsDefinedAsAssociation(getDictionary().isAssociation(parentClass, mName) ? 'y' : 'n');

					if (getmIsDefinedAsAssociation() == 'y')
					{
						setUseAssocKeyAtRuntimeFlag(getDictionary().assocUseKeyAtRuntime(parentClass, mName));
						setmAssocDeclareTemplate(getDictionary().assocDeclareTemplateName(parentClass, mName));

						// Also, retrieve the back end information

						setmDataObjectName(getDictionary().getDataObjectUsedIfAny(parentClass, mName));
						setmDataObjectParams(getDictionary().getDataObjectParamsIfAny(parentClass, mName));
						setIsDefAsRetrieveEachPageSeperately(getDictionary().isRetrieveEachPageSeperately(parentClass, mName) ? 'y' : 'n');

						setmDataObjectKeys(getDictionary().getDataObjectKeysIfAny(parentClass, mName));
						setmDataTransform(getDictionary().getDataTransformUsedIfAny(parentClass, mName));
						setmDataTransformParams(getDictionary().getDataTransformParamsIfAny(parentClass, mName));

						// Auto-populate is turned on only when a data object is named. It is never
						// turned off here.
						if (!StringUtils.isBlank(getmDataObjectName()))
							setmIsDefinedAsAutoPopulate(true);

					}

					break;
				}
				else
				{
					// parent page has no object class

					setmIsDefinedAsAssociation('n');
				}

				break;
			// Any other mode is cached as not associated.
			default:
				setmIsDefinedAsAssociation('n');
				return false;
			}
		}

		return getmIsDefinedAsAssociation() == 'y';
	}


	/**
	 * Copies association and data-source settings from a property definition instead of looking
	 * them up in the dictionary. Nothing is set when auto-populate is globally off.
	 */
	public void setIsDefinedAsAssociation(PropertyInfoDatumImpl propInfoDatum)
	{
		if(!ClipboardSettings.gEnableAutoPopulate)
			return;

		switch (propInfoDatum.getPropertyInfo().getMode())
		{
		case ' ':// initialization codes
		case '?':
		case 'L':// list
		case 'S':// single definition
		case 'u':
			break;

		default:
			setmIsDefinedAsAssociation('n');
		}

		setmIsDefinedAsAssociation(propInfoDatum.isAssociation() ? 'y' : 'n');

		if (propInfoDatum.isAssociation())
		{
			setUseAssocKeyAtRuntimeFlag(propInfoDatum.getAssocUseKeyAtRuntime());
			setmAssocDeclareTemplate(propInfoDatum.getAssocDeclareTemplate());

			// Also, retrieve the back end information

			setmDataObjectName(propInfoDatum.getDataObjectUsedIfAny());
			setmDataObjectParams(propInfoDatum.getDataObjectParamsIfAny());
			setmDataObjectKeys(propInfoDatum.getDataObjectKeysIfAny());
			setmDataTransform(propInfoDatum.getDataTransformUsedIfAny());
			setmDataTransformParams(propInfoDatum.getTransformParamsIfAny());

			setIsDefAsRetrieveEachPageSeperately(propInfoDatum.isDefinedAsRetrieveEachPageSeperately() ? 'y' : 'n');

			// AutoPopulate == a Data Page property

			if (!StringUtils.isBlank(getmDataObjectName()))
				setmIsDefinedAsAutoPopulate(true);
		}
	}


	private boolean isAutoPopulateTraceEnabled(IPRThread thread)
	{
		if (thread != null)
		{
			PegaAPI pega = (PegaAPI) thread.getPublicAPI();
			if (pega != null)
				if (pega.isTraceEnabled("AutoPopulate Properties", (String) null))
					return true;
		}
		return false;
	}


	private void logAutoPopulateTracerEvent(IPRThread thread, boolean aGood, String aAction, String aDetails, StringMap aKeys)
	{
		logAutoPopulateTracerEvent(thread, aGood, aAction, aDetails, aKeys, ClipboardPageFactoryImpl.acquire());
	}


	/**
	 * While the event is logged, association is forced to 'n' and auto-populate is disabled on the
	 * thread, so that reading pages for the tracer cannot start another auto-populate. Both are
	 * restored in the finally, even if logging throws.
	 */
	private void logAutoPopulateTracerEvent(IPRThread thread, boolean aGood, String aAction, String aDetails, StringMap aKeys, ClipboardPage aPrimaryPage)
	{
		if (thread != null)
		{
			PegaAPI pega = (PegaAPI) thread.getPublicAPI();
			if (pega != null)
			{
				if (pega.isTraceEnabled("AutoPopulate Properties", (String) null))
				{
					isReferenceFlag();

					char ap = getmIsDefinedAsAssociation();
					boolean disable = thread.getDisableAutoPopulate();
					thread.setDisableAutoPopulate(true);
					try
					{
						setmIsDefinedAsAssociation('n');
						pega.logTraceEvent("AutoPopulate Properties", "AutoPopulate Properties", aGood ? "GOOD" : "WARN", (String) null, aDetails, aAction, true, aPrimaryPage, aKeys, null);
					}
					finally
					{
						setmIsDefinedAsAssociation(ap);
						thread.setDisableAutoPopulate(disable);
					}
				}
			}
		}
	}

  
  /**
   * Returns "" for a null page or a page with no class. It also returns "" when the resolved page
   * exists but is not a gateway page. If no page exists under the resolved name, the name is
   * returned unchanged.
   */
  @Override
	public String getGatewayPageName(ClipboardPage aPage,String aGatewayClass)
	{
		if (aPage==null)
			return "";
		
		String className = aPage.getString("pxObjClass");
		if (className == null || "".equals(className))
			return "";

		
		PegaThread thread = (PegaThread) ThreadContainer.get();

		Map gatewayMap= thread.getDictionary().getGatewayPropertyMap(className, this.getName());
		Map cookedMap=PropertyReferenceImpl.cookGatewayMap(aPage, gatewayMap);
		String pageName = thread.getGatewayPageName(aGatewayClass, cookedMap);

		// verify that the pageName is for a page for the appropriate gateway class
		PegaClipboardPage page = (PegaClipboardPage) thread.getPage(pageName);
		if (page != null && !page.isGatewayPage())
			pageName = "";

		return pageName;
	}


	/**
	 * Collects the names of parameters whose third entry is "-1". Returns an empty set when the
	 * requestor or definition is null. Each non-null entry with a name needs at least three
	 * elements.
	 */
	private Set<String> getRequiredDeclarePageParameterNames(IPRThread aThread, DeclarativePageDefinition aDef, String aDeclarePageName) {
		Set<String> declarePageParamNames = new HashSet<String>();
		if (aThread.getRequestor() != null && aDef != null) {
			String[][] parameterDetailsList = aDef.getParameterDetails();
			for (String[] parameterDetails : parameterDetailsList) {
				if (parameterDetails != null && parameterDetails[0] != null) {
					if ("-1".equals(parameterDetails[2])) {
						declarePageParamNames.add(parameterDetails[0]);
					}
				}
			}
		}

		return declarePageParamNames;
	}


	/**
	 * Each flag is one bit of a shared long. A getter and its setter must use the same mask, and
	 * masks must not overlap.
	 */
	public boolean isDefinedAsLightweightFlag() {
		return getBooleanFlag(256L);
	}


	public void setIsDefinedAsLightweightFlag(boolean aFlag) {
		setBooleanFlag(256L, aFlag);
	}



	public void setAttrEncryptedFlag(boolean aFlag) {
		setBooleanFlag(35184372088832L, aFlag);
	}


	public boolean isAttrEncryptedFlag() {
		return getBooleanFlag(35184372088832L);
	}


	public boolean isAttrErrorFlag() {
		return getBooleanFlag(512L);
	}


	public void setAttrErrorFlag(boolean aFlag) {
		setBooleanFlag(512L, aFlag);
	}


	public boolean isAttrIncompatibleFlag() {
		return getBooleanFlag(1024L);
	}


	public void setAttrIncompatibleFlag(boolean aFlag) {
		setBooleanFlag(1024L, aFlag);
	}


	public boolean isAttrProtectedFlag() {
		return getBooleanFlag(2048L);
	}


	public void setAttrProtectedFlag(boolean aFlag) {
		setBooleanFlag(2048L, aFlag);
	}


	public boolean isAttrUndefinedFlag() {
		return getBooleanFlag(4096L);
	}


	public void setAttrUndefinedFlag(boolean aFlag) {
		setBooleanFlag(4096L, aFlag);
	}


	public boolean isUseAssocKeyAtRuntimeFlag() {
		return getBooleanFlag(262144L);
	}


	public void setUseAssocKeyAtRuntimeFlag(boolean aFlag) {
		setBooleanFlag(262144L, aFlag);
	}


	public boolean isValueHasBeenSetFlag() {
		return getBooleanFlag(16384L);
	}


	public void setValueHasBeenSetFlag(boolean aFlag) {
		setBooleanFlag(16384L, aFlag);
	}


	public boolean isFromDictionaryFlag() {
		return getBooleanFlag(32768L);
	}


	public void setFromDictionaryFlag(boolean aFlag) {
		setBooleanFlag(32768L, aFlag);
	}


	public boolean isReferenceFlag() {
		return getBooleanFlag(65536L);
	}


	@Override
	public boolean isReferenceIsValidFlag() {
		return getBooleanFlag(131072L);
	}


	public void setReferenceIsValidFlag(boolean aFlag) {
		setBooleanFlag(131072L, aFlag);
	}


	public boolean isReadOnlyFlag() {
		return getBooleanFlag(8192L);
	}


	public void setIsReadOnlyFlag(boolean aFlag) {
		setBooleanFlag(8192L, aFlag);
	}


	/**
	 * Return the name of the class of the attached page for a page, page list
	 * or page group property. For any other mode "" will be returned.
	 */
	@Override
	public String getClassName() {
		String c = "";
		// Only page (S), page list (L) and page group (G) modes return the embedded class; all
		// other modes return "".
		switch (checkMode()) {
		case 'G':
		case 'L':
		case 'S':
			c = mInfo.getEmbeddedPageClass();
			break;
		default:
			break;
		}
		return c;
	}


	@Override
	public void adoptLightweightList(String aDataTransFormName) {
		if (getMode() == 'L') {
			// Only an empty page list can adopt a lightweight list; any other mode throws
			// WrongModeException.
			if (this.size() > 0) {
				throw new InvalidParameterException("this",
						this.getClass().getName(),
						"adoptVirtualList(String)",
						"This method cannot be invoked on a non empty page list");
			}
			PRThread thread = ThreadContainer.get();
			ClipboardPage mappings = thread.createPage("Code-Pega-List", "");
			PublicAPI tools = null;
			if (null != thread) {
				tools = thread.getPublicAPI();
			}
			tools.applyModel(mappings, null, aDataTransFormName);
			ClipboardProperty mappingsProp = mappings.getProperty("pyMapping");
			RowSet rowSet = new RowSet(mappingsProp);
			VirtualPageList vList = new VirtualPageListImpl(rowSet);
			String className = mappings.getString("pyObjClass");
			// A blank pyObjClass falls back to this property's class.
			className = StringUtils.isBlank(className) ? this.getClassName()
					: className;
			this.adoptVirtualPageList(thread, vList, mappingsProp, false, className);
			// The mapping is stored on the parent as pxMapping plus the property name, and the VL
			// then points at that stored property.
			if (this.getParentPage() != null) {
				this.getParentPage()
						.getProperty("pxMapping" + this.getName())
						.setValue(mappingsProp);
				this.getmVL().mMapping = this.getParentPage().getProperty(
						"pxMapping" + this.getName());
			}

		} else {
			throw new WrongModeException(this.getReference(),
					this.getModeName(), this.getClass().getName(),
					"adoptVirtualList(String)", "Page List");
		}
	}


	/**
	 * Copy the mVL from the source property to a new mVL for this property. The
	 * container of the mVL is aContainer
	 */
	private void copyVirtualPageList(VirtualPageList aContainer,
			ClipboardPropertyImpl aSource) {
		// An existing mVL is reused, and only its container and class pages are replaced.
		if (this.getmVL() == null) {
			this.setmVL(new VL(aSource.getmVL()));
		}
		VL newVL = this.getmVL();
		newVL.mVirtualListContainer = aContainer;
		Iterator<String> groupIter = aSource.getmVL().mVirtualClassPages
				.keySet().iterator();
		while (groupIter.hasNext()) {
			String className = groupIter.next();
			VirtualClassPage sourceClassPg = aSource.getmVL().mVirtualClassPages
					.get(className);
			VirtualClassPage cpg = new VirtualClassPage(sourceClassPg, this);
			for (VirtualClipboardPropertyImpl prop : sourceClassPg.mColumns) {
				ClipboardPropertyAPI copyProp = null;
				if (prop != null) {
					VirtualClipboardPageImpl parent = (VirtualClipboardPageImpl) sourceClassPg.mVirtualClipboardPage
							.getPageValue();
					// Mode 's' columns are rebuilt on the new class page from the source
					// reference; other columns are copied and adopted by the new page.
					if (prop.getMode() == 's') {
						copyProp = VirtualClipboardPropertyImpl
								.constructVirtualProperty(
										null,
										false,
										(VirtualClipboardPageImpl) cpg.mVirtualClipboardPage
												.getPageValue(),
										prop.getClassName(),
										prop.getReference(parent), false,
										prop.getMode());
					} else {
						copyProp = prop.copyVirtual(null);
						copyProp.setParent((ClipboardObject) cpg.mVirtualClipboardPage
								.getPageValue());
						((VirtualClipboardPageImpl) cpg.mVirtualClipboardPage
								.getPageValue()).adoptVirtualProperty(
								copyProp.getName(),
								(VirtualClipboardPropertyImpl) copyProp);
					}
				}
				// Null source columns leave copyProp null, so they are not added to mColumns.
				if (copyProp instanceof VirtualClipboardPropertyImpl) {
					cpg.mColumns.add((VirtualClipboardPropertyImpl) copyProp);
				}
			}

			newVL.mVirtualClassPages.put(className, cpg);
		}
	}


	public void adoptListStreamToVirtualList(ClipboardPage aTargetPage,
			StorageStream aStream) {
		try {
			ClipboardProperty mappingProp = aTargetPage
					.getIfPresent(".pxMapping" + this.getName());
			if (mappingProp == null) {
				mappingProp = aTargetPage.getIfPresent(".pyMapping");
			}
			boolean hasEmptyPyPropertyName = false;
			if (mappingProp != null && mappingProp.size() > 0) {
				List<String> columnNames = new ArrayList<String>(
						mappingProp.size());
				String columnName = null;
				// Mapping pages are 1-based; the loop runs up to and including size().
				for (int mapColIdx = 1; mapColIdx <= mappingProp.size(); mapColIdx++) {
					ClipboardPageAPI idxPage = (ClipboardPageAPI) mappingProp
							.getPageValue(mapColIdx);
					columnName = idxPage.getRawString("pyPropertyName", false);
					String groupName = idxPage.getRawString("pyGroupName",
							false);
					// A grouped column is qualified by its group, so "Amount" in group "G1"
					// becomes "pxPages(G1).Amount".
					if (groupName != null && groupName.length() > 0) {
						if (!columnName.startsWith(".")) {
							columnName = StringUtils.concat(0, ".", columnName);
						}
						columnName = StringUtils.concat(0, "pxPages(", groupName,
								")", columnName);
					}
					// A leading dot is dropped, so ".Amount" becomes "Amount".
					if (columnName.startsWith(".")) {
						columnName = columnName.substring(1);
					}
					// A blank column name stops the loop, and no virtual list is adopted.
					if (StringUtils.isBlank(columnName)) {
						hasEmptyPyPropertyName = true;
						break;
					} else {
						columnNames.add(columnName);
					}
				}
				if (columnNames.size() > 0 && !hasEmptyPyPropertyName) {

					String className = aTargetPage.getString("pyObjClass");
					className = StringUtils.isBlank(className) ? this
							.getClassName() : className;
					this.adoptVirtualPageList(ThreadContainer.get(),
							aStream.getVL(this, columnNames), mappingProp,
							false, className);

					// The stream is cleared only after a successful adoption; otherwise the list
					// keeps its stream.
					mPropertyStream = null;
				}
			}
		} catch (InvalidStreamError e) {
			throw new PRRuntimeException(
					"invalid stream error while trying to expand property \""
							+ mName + "\": " + e.getMessage());
		}
	}


	@Override
	public boolean isNewGenProperty() {
		return false;
	}


	protected void setPropertyInfoFromDictionary(
			ImmutablePropertyInfo aPropertyInfo) {
		mInfoFromDictionary = aPropertyInfo;
	}


	// -------------------------------------------------------------------------
	// METHODS ONLY AVAILABLE ON PAGE LIST PROPERTIES
	// -------------------------------------------------------------------------

	/**
	 * Reorders the collection at position aSourceIndex to position
	 * aTargetIndex. All intervening notes are moved along to accommodate
	 * 
	 * @param aSourceIndex
	 *            the index of the item to be moved
	 * @param aTargetIndex
	 *            the index to which the item to be moved is to be moved
	 * @exception IndexOutOfBoundsException
	 *                when aSourceIndex < 1 or > size of list when aTargetIndex <
	 *                1 or > size of list
	 */
	@Override
	public void reorder(int aSourceIndex, int aTargetIndex) {
		// Positions are 1-based and count from the resolved property, so a reference property
		// reorders its target.
		ClipboardPropertyAPI prop = getThis(false, false);
		if (!prop.isList()) {
			throw new WrongModeException(this.getReference(),
					this.getModeName(), prop.getClass().getName(),
					"reorder(int, int)", "Page List");
		}
		if (isReferringAnotherPropertyImplementation(prop)) {
			prop.reorder(aSourceIndex, aTargetIndex);
		} else {
			if (prop.isIndistinctList()) {
				lookupDictionaryDefinition();
			}
			ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;
			// Lightweight lists are handed to their container before the read-only and bounds
			// checks below, so those checks do not apply to them.
			if (lThis.isLightWeightList()) {
				lThis.getmVL().mVirtualListContainer.reorder(aSourceIndex,
						aTargetIndex);
			} else {
				if (prop.isReadOnly()) {
					throw new ReadOnlyException(this.getReference(), prop.getClass()
							.getName(), "reorder(int, int)");
				}
				// The stream is expanded before the bounds checks because the length must come
				// from the expanded values.
				prop.expandStream();
				int listLength = prop.getListValues().size();
				if (aSourceIndex < 1 || aSourceIndex > listLength) {
					throw new IndexOutOfBoundsException(
							String.format(
									"Invalid reference to element %d on list %s which has %d element(s)",
									aSourceIndex, this.getReference(),
									listLength));
				}
				if (aTargetIndex < 1 || aTargetIndex > listLength) {
					throw new IndexOutOfBoundsException(
							String.format(
									"Invalid reference to element %d on list %s which has %d element(s)",
									aTargetIndex, this.getReference(),
									listLength));
				}
				// Equal indexes return before any wrapper call, subscript change or change
				// tracking.
				if (aSourceIndex == aTargetIndex) {
					return;
				}

				if (lThis.isSpecialJavaProperty()
				// Call prReorder for any, not yet populated, autopopulate
				// property
						|| (ClipboardSettings.gEnableAutoPopulate && lThis
								.getmIsDefinedAsAutoPopulate())) {
					PRObjectWrapper wrapper = lThis.getJavaPageWrapper();
					if (wrapper == null) {
						wrapper = lThis.getParentJavaObject();
					}

					if (wrapper != null
							&& (wrapper instanceof PRObjectWrapperExtended)) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Calling reorder on Wrapper "
									+ this.getReference());
						}
						PublicAPI tools = null;
						boolean isExecutableCreated = false;
						try {
							PRThread thread = this.getThread();
							if (null != thread) {
								tools = thread.getPublicAPI();
								// An executable is made only when the thread has no PublicAPI;
								// isExecutableCreated makes sure the finally block pops only one
								// that was made here.
								if (tools == null) {

									tools = PREngineProvider
											.getSession()
											.getExecutableInstance(
													(IPRThread) thread);
									isExecutableCreated = true;
								}
							}
							((PRObjectWrapperExtended) wrapper).prReorder(
									tools, this, lThis.getName(),
									aSourceIndex - 1, aTargetIndex - 1);
						} catch (PRRuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException(
									"exception caught during invocation of PRObjectWrapperExtended.prReorder(ContentPage) for Java Page "
											+ this.getReference()
											+ ".  Message: " + ex.getMessage(),ex);
						} finally {
							if (isExecutableCreated && tools != null) {
								((IExecutable) tools).pop();
							}

						}

					}
				}
				// reorder the collection
				Object sourceProperty = lThis.mListValues
						.remove(aSourceIndex - 1);
				lThis.mListValues.add(aTargetIndex - 1, sourceProperty);

				// Keys are reindexed after the move so key lookups match the new positions.
				reindexPagesByKeys();

				// compute the range of notes that need adjusting
				int lowerIndex = aSourceIndex;
				int higherIndex = aTargetIndex;
				if (aSourceIndex > aTargetIndex) {
					lowerIndex = aTargetIndex;
					higherIndex = aSourceIndex;
				}
				// Lightweight lists return here, before any change tracking or per-page marking.
				if (isLightweight()) {
					if (gAutoListSubscript) {
						// adjust the subscript on all of the notes
						lThis.adjustListSubScriptInLightweightList(
								lowerIndex - 1, higherIndex - 1);
					}
					return;
				}

				if (gAutoListSubscript) {
					// adjust the subscript on all of the notes
					lThis.adjustListSubScriptInPageList(lowerIndex - 1,
							higherIndex - 1);
				}
				lThis.trackChangesForStorageStream(lThis.getParentPage(), false);
				// mark affected pages as modified
				for (int i = lowerIndex; i <= higherIndex; i++) {
					ClipboardProperty aProperty = (ClipboardProperty) lThis.mListValues.get(i - 1);
					((ClipboardPropertyImpl) aProperty).trackChange(null);
				}
			}
		}
	}


	/**
	 * Adds a ClipboardPage / Property value to the end of the collection
	 * 
	 * @param aValue
	 *            the item to be moved to this list property
	 * @exception InvalidParameterException
	 *                when a value is not provided
	 */
	@Override
	public void moveToList(Object aValue) {
		if (aValue == null) {
			throw new InvalidParameterException("aValue", this.getClass()
					.getName(), "add()", "cannot be null");
		}
		// Appending means inserting at size() + 1 in the 1-based list.
		moveToList(size() + 1, aValue);
	}


	/**
	 * Adds a ClipboardPage / Property value to the collection at position
	 * aAtPosition.
	 * 
	 * @param aValue
	 *            the item to be moved to this list property
	 * @param aAtPosition
	 *            the index in the collection at which the object is to be
	 *            added.
	 * @exception InvalidParameterException
	 *                when a value is not provided
	 * @exception UnsupportedOperationException
	 *                when aValue is neither a page, a page list nor a page
	 *                property, or is the parent page of this list
	 */
	@Override
	public void moveToList(int aAtPosition, Object aValue) {
		if (aValue == null) {
			throw new InvalidParameterException("aValue", this.getClass()
					.getName(), "add()", "cannot be null");
		}
		ClipboardPropertyAPI lThis = this.getThis();
		if (aValue instanceof ClipboardPage) {
			// A virtual page wrapper is copied into a new page, and the wrapper is then removed
			// from the clipboard.
			if (aValue instanceof VirtualClipboardPageImplWrapper) {
				ClipboardPage pageToAdd = ClipboardPageFactoryImpl
						.acquire();
				pageToAdd.putAll(((VirtualClipboardPageImplWrapper) aValue));
				((VirtualClipboardPageImplWrapper) aValue).removeFromClipboard();
				lThis.addToList(true, aAtPosition, pageToAdd, false, true,
						false);
			} else {
				ClipboardPage pageToAdd = (ClipboardPage) aValue;
				// Moving the parent page into its own child list is rejected.
				if(pageToAdd == lThis.getParentPage()){
					throw new UnsupportedOperationException("move of parent page to a child list is not supported");
				}
				ClipboardProperty parentProp = ((ClipboardPage) aValue)
						.getParentProperty();
				// The page is detached from its old property and parent before it is added, so it
				// has a single owner.
				if (parentProp != null) {
					parentProp.removeFromClipboard();
				}
				((ClipboardPageAPI) aValue).setParent(null);
				lThis.addToList(true, aAtPosition, aValue, false, true, false);
			}
		} else if (aValue instanceof ClipboardProperty
				&& ((ClipboardProperty) aValue).getMode() == 'L') {

			if (((ClipboardPropertyAPI) aValue).isLightWeightList()) {
				// Lightweight elements are copied into fresh pages, not moved, and the source list
				// is removed once all are copied.
				for (int i = 1; i <= ((ClipboardPropertyAPI) aValue).size(); i++) {
					ClipboardPage pageToAdd = ClipboardPageFactoryImpl
							.acquire();
					pageToAdd.putAll(((ClipboardPropertyAPI) aValue)
							.getPageValue(i));
					// The position is advanced after each insert so the copied pages keep their
					// source order.
					lThis.addToList(true, aAtPosition++, pageToAdd, false, true,
							false);
					pageToAdd = null;
				}
				((ClipboardPropertyAPI) aValue).removeFromClipboard();
			} else {
				boolean isAutoPopulateProperty = ((ClipboardPropertyAPI) aValue)
						.isDefinedAsAssociation();
				ClipboardProperty iSourcePageListProperty = ((ClipboardPropertyBase) aValue)
						.getThis();
				boolean iIsSourceReference = !(aValue == iSourcePageListProperty);
				ArrayList<ClipboardPropertyImpl> array = (ArrayList<ClipboardPropertyImpl>) ((ClipboardPropertyAPI) iSourcePageListProperty)
						.getListValues();

				// The count is taken first because the source list shrinks as elements leave it,
				// and each pass takes index 0 as the next element.
				int to = array.size();
				if (iIsSourceReference || isAutoPopulateProperty) {
					for (int i = 1; i <= to; i++) {
						ClipboardPropertyAPI currentElement = array.get(0);
						lThis.addToList(true, aAtPosition++, currentElement, false,
								true, false);
					}
					((ClipboardPropertyBase) aValue).removeFromClipboard();
				} else {
					// A plain source keeps ownership of its elements, so each element is detached
					// before it is added here.
					for (int i = 1; i <= to; i++) {
						ClipboardPropertyAPI currentElement = array.get(0);
						currentElement.removeFromClipboard();
						lThis.addToList(true, aAtPosition++, currentElement, false,
								true, false);
					}
					((ClipboardPropertyBase) aValue).removeFromClipboard();
				}
			}
		} else if (aValue instanceof ClipboardProperty
				&& ((ClipboardProperty) aValue).getMode() == 'S') {

			if (aValue instanceof VirtualListPropertyElementWrapper) {
				ClipboardPage pageToAdd = ClipboardPageFactoryImpl
						.acquire();
				pageToAdd.putAll(((VirtualListPropertyElementWrapper) aValue)
						.getPageValue());
				((VirtualListPropertyElementWrapper) aValue).removeFromClipboard();
				lThis.addToList(true, aAtPosition, pageToAdd, false, true,
						false);
			} else {
				boolean isAutoPopulateProperty = ((ClipboardPropertyBase) aValue)
						.isDefinedAsAssociation();
				ClipboardProperty iSourcePageProperty = ((ClipboardPropertyBase) aValue)
						.getThis();
				boolean isNotReference = aValue == iSourcePageProperty;
				// A plain, non-autopopulate property is detached before its page is added;
				// references and autopopulate properties are detached only after their resolved
				// target has been added.
				if(isNotReference && !isAutoPopulateProperty){
					((ClipboardProperty) aValue).removeFromClipboard();
				}
				lThis.addToList(true, aAtPosition, iSourcePageProperty, false, true,
						false);
				if (!isNotReference || isAutoPopulateProperty) {
					((ClipboardPropertyBase) aValue).removeFromClipboard();
				}
			}
		} else {
			// Any value that is not a page, a page list or a single page property is rejected.
			throw new UnsupportedOperationException();
		}
	}


	/**
	 * Resolves this reference property without passing a thread.
	 */
	@Override
	public void resolveReferenceProperty() {
		resolveReferenceProperty((IPRThread) null);
	}


	public boolean isAssociatedPropertyDirty() {

		// This is true only for a special Java page whose attached object is a
		// PropertyDataPageWrapper reporting a dirty status.
		if (mPageValue != null
				&& mPageValue.getAttachedJavaObject() instanceof PropertyDataPageWrapper
				&& mPageValue.isSpecialJavaPage()) {
			PropertyDataPageWrapper wrapper = (PropertyDataPageWrapper) mPageValue
					.getAttachedJavaObject();
			return wrapper.isAssociatedPropertyStatusDirty();

		}
		return false;
	}


	@Override
	public boolean supportsDictionartValidations() {
		return true;
	}

	

	@Override
	public List<String[]> getMessageListInternal() {
		ClipboardPropertyAPI lThis = this.getThis();
		// A reference returns its target's messages, not its own.
		if (isReferringAnotherPropertyImplementation(lThis)) {
			return lThis.getMessageListInternal();
		} else {
			return ((ClipboardPropertyBase) lThis).getmMessages();
		}
	}

	
	@Override
	public ClipboardPropertyAPI getFailSafeProperty() {
		return this;
	}

	
	@Override
	public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
		// Only scalars are encrypted, and only once; the flag set afterwards keeps a second call
		// from encrypting the value again.
		if (isScalar() && !getBooleanFlag(35184372088832L)) {
				mStringValue = aEncryptable.encrypt(mStringValue);
				setAttrEncryptedFlag(true);
		}
	}

	
	@Override
	public boolean isEncryptionSupported() {
		return true;
	}
}
