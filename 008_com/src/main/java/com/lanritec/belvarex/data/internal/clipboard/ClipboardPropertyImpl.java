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
  @Override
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
}
