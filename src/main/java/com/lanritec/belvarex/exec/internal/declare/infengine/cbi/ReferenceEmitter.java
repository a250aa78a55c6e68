package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

/**
 * This class breaks up the property reference used by declarative rules.
 */
public class ReferenceEmitter {
  private static final java.lang.String VERSION = ModuleVersion.register("$Id: ReferenceEmitter.java 172964 2016-01-28 09:22:26Z devuser2 $");
  private static final LogHelper oLog = new LogHelper(ReferenceEmitter.class);

  // Original reference properties...
  private RulesetContext mRuleSetContext;
  private String mReferenceToProcess;

  private ArrayList mContextPartReferences = new ArrayList();
  private ArrayList mContextPartClasses = new ArrayList();
  private ArrayList mReferenceParts = new ArrayList();
  private List mPageNames;

  /**
   * Index 0 of the context lists is the page class with a null reference part, so later walks can
   * always step back to the top page.
   */
  public ReferenceEmitter(RulesetContext aContext, String aPageClass, String aStartingContext, String aStartingContextClass, 
                          String aReference, List lstPageNames, boolean aKeepParensOnPageContextProps)
    throws DatabaseException {
    // Init...
    mRuleSetContext = aContext;
    mReferenceToProcess = aReference;
    mPageNames = lstPageNames;
    mContextPartClasses.add(aPageClass);
    mContextPartReferences.add(null);

    // First step 1 - break the page context into it's parts.
    if (aStartingContext != null && !aStartingContext.equals("")) {
      // Scanning starts at 1, which skips the first character of the starting context; it is
      // assumed to be a leading '.', for example ".A.B".
      int nContextPartStart = 1;
      int nContextPartEnd = -1;
      Dictionary diRef = mRuleSetContext != null ? EngineDictionary.getNewInstance(mRuleSetContext):EngineDictionary.getInstance();
      // Each dotted segment except the last becomes a context part; with ".A(1).B", "A(1)" is
      // handled here and "B" after the loop.
      while ((nContextPartEnd = aStartingContext.indexOf('.', nContextPartStart)) != -1) {
        // Process this part...
        String sReferencePart = aStartingContext.substring(nContextPartStart, nContextPartEnd);
        mContextPartReferences.add(sReferencePart);

        // Add to collection of full reference parts...
        int nGroupSubscript = sReferencePart.indexOf('(');
        // The subscript is stripped before the dictionary lookup because property metadata is
        // keyed by the bare name.
        if (nGroupSubscript != -1)
          sReferencePart = sReferencePart.substring(0, nGroupSubscript);

        // Determine class for just this part...
        ClassInfo ciLevel = diRef.getClassInfo((String)mContextPartClasses.get(mContextPartClasses.size() - 1));
        if (ciLevel.isUndefined()) {
          throw new DatabaseException(
                                      "Unable to digest declarative reference; page context class \""+
                                      (String)mContextPartClasses.get(mContextPartClasses.size() - 1)+"\" for page context \""+
                                      aStartingContext + "\" is undefined (class " + ciLevel.getClassName() + " undefined).");
        }
        // With the flag set, a subscripted part keeps an empty "()" marker in its ReferencePart;
        // the full-reference text always keeps the original subscript.
        if (aKeepParensOnPageContextProps && (nGroupSubscript >= 0)) {
            mReferenceParts.add(new ReferencePart(aStartingContext.substring(0,nContextPartEnd), ciLevel.getClassName(),
                    sReferencePart + "()"));
        } else {
            mReferenceParts.add(new ReferencePart(aStartingContext.substring(0,nContextPartEnd), ciLevel.getClassName(),
                    sReferencePart));
        }

        // Now obtain the property info and add the embedded page class
        ImmutablePropertyInfo ipiStep = ciLevel.getImmutablePropertyInfo(sReferencePart);
        if (ipiStep == null) {
          throw new DatabaseException(
                                      "Unable to digest declarative reference; page context class \""+
                                      (String)mContextPartClasses.get(mContextPartClasses.size() - 1)+"\" for page context \""+
                                      aStartingContext + "\" is undefined (property " + sReferencePart + " on class "+
                                      ciLevel.getClassName() + " undefined).");
        } else {
          // The embedded page class of this step becomes the class used to resolve the next
          // segment.
          mContextPartClasses.add(ipiStep.getEmbeddedPageClass());
        }
        
        nContextPartStart = nContextPartEnd + 1;
      }
   
      // Ok, get the classinfo for the last part of the reference and add ReferencePart object to the list
      ClassInfo ciLevel = diRef.getClassInfo((String)mContextPartClasses.get(mContextPartClasses.size() - 1));
      if (ciLevel.isUndefined()) {
        throw new DatabaseException(
                                    "Unable to digest declarative reference; page context class \""+
                                    (String)mContextPartClasses.get(mContextPartClasses.size() - 1)+"\" for page context \""+
                                    aStartingContext + "\" is undefined.");
      }
      // The last context segment is recorded, but its class comes from aStartingContextClass
      // rather than from a dictionary lookup.
      String sLastPart = aStartingContext.substring(nContextPartStart);
      mContextPartReferences.add(sLastPart);
      
      // Unlike the loop above, the flag here keeps the whole subscript, for example "B(2)", not
      // just "()".
      if (!aKeepParensOnPageContextProps) {
        int nGroupSubscript = sLastPart.indexOf('(');
        if (nGroupSubscript != -1)
          sLastPart = sLastPart.substring(0, nGroupSubscript);
      }
      mReferenceParts.add(new ReferencePart(aStartingContext, ciLevel.getClassName(), sLastPart));
      mContextPartClasses.add(aStartingContextClass);
    }

    // extract relies on the context lists built above, so it must run after they are filled.
    extract();
  }

  /* Accessor for the parsed reference -- this format is not API stable and
   * the interface should not be used outside of the rules cbi package
   */
  public List getReferenceParts() {
    // The live internal list is returned, so callers can change the emitter's state through it.
    return mReferenceParts;
  }

  /* This method is responsible for walking the full reference and turning everything up to the last
   * element into full references and adding it to the list
   */
  private void extract()
    throws DatabaseException {
    /* step 1 - process any of the "magic" leading property references such as Top, Parent
     * The algorithm here is to repeatedly chop off leading parts that are "Top" or "Parent" until
     * that's no longer true for the leading part.  At that point, mContextPartClasses contains the 
     * computed context for the starting property
     */
    int nContextClassIndex = mContextPartClasses.size() - 1;
    // Top and Parent are resolved only when a starting context exists; otherwise they are left for
    // step 2 to treat as ordinary properties.
    if (mContextPartClasses.size() > 1) {
      boolean bReferencePartIsNavigational = true;
      do {
        // This throws on an empty reference; a leading '.' is skipped when the first part is
        // measured.
        int nRefPartStart = (mReferenceToProcess.charAt(0) == '.' ? 1:0);
        int nRefPartEnd = mReferenceToProcess.indexOf('.', nRefPartStart);
        // A reference with no further '.' is a single property, so nothing navigational is left to
        // strip.
        if (nRefPartEnd == -1)
          bReferencePartIsNavigational = false;
        else {
          boolean bStripReference = true;
          String sRefPart = mReferenceToProcess.substring(nRefPartStart, nRefPartEnd);
          if (sRefPart.equalsIgnoreCase("Top")) {
              // Top resets the context to the page class and ends stripping, so "Top.Parent.X"
              // treats Parent as a property.
              nContextClassIndex = 0;
            bReferencePartIsNavigational = false;
          } else if (sRefPart.equalsIgnoreCase("Parent")) {
              // Each Parent steps one context level up; more Parents than levels would give a
              // negative index and fail on the list access below.
              --nContextClassIndex;
            /* Complexity alert here - we always take off reference part, BUT the loop is still going at
             * this point.  Therefore, the next thing we process may ALSO BE NAVIGATIONAL.
             */
          } else {
            bStripReference = false;
            bReferencePartIsNavigational = false;
          }
          
          if (bStripReference)
            mReferenceToProcess = mReferenceToProcess.substring(nRefPartEnd);
        }
      } while (bReferencePartIsNavigational);
    }

  // The prefix is rebuilt from the context parts up to the chosen level, skipping the null entry
  // at index 0, for example ".A.B" at index 2.
  String sFullRefPrefix = "";
    for (int i = 0; i <= nContextClassIndex; i++) {
      String sCtxPart = (String)mContextPartReferences.get(i);
      if (sCtxPart != null) {
        sFullRefPrefix += ('.' + sCtxPart);
      }
    }

  /* step 2 - final processing of remaining property reference elements into the context part list and reference parts
   */
    int nLastSep = mReferenceToProcess.lastIndexOf('.');
    String sCurrentClass = (String) mContextPartClasses.get(nContextClassIndex);
    // Because this keeps the leading '.', the loop below ends once only ".Leaf" or a bare single
    // name is left.
    String sLeafProperty = (nLastSep == -1 ? mReferenceToProcess:mReferenceToProcess.substring(nLastSep));
    String sCurrentReference = mReferenceToProcess;
  Dictionary diRef = mRuleSetContext != null ? EngineDictionary.getNewInstance(mRuleSetContext):EngineDictionary.getInstance();
  // A reference without a leading '.' may name a declared page rather than a property, but only
  // its first step is checked for that.
  boolean bPossiblePageReference = mPageNames != null && mReferenceToProcess.charAt(0) != '.';
    while (!sLeafProperty.equals(sCurrentReference)) {
     // The search starts at 1 so the current step's own leading '.' is not taken as the separator.
     int nNextSep = sCurrentReference.indexOf('.', 1);

      // process the current part to obtain the property element
     ClassInfo ciLevel = diRef.getClassInfo(sCurrentClass);
      if (ciLevel.isUndefined()) {
      throw new DatabaseException(
                "Unable to digest declarative reference; embedded context class \""+sCurrentClass+
                          "\" is undefined, which makes processing of the reference \""+(sCurrentReference)+"\" impossible.");
      }
      
      // if this is a function call, come up with appropriate next sep location
      int startParen = sCurrentReference.indexOf('(');
      // When a '(' falls inside this step, a '.' inside the parentheses must not split the step,
      // so the separator is moved past the ')'.
      if (startParen != -1  && startParen < nNextSep) {
          int endParen = sCurrentReference.indexOf(')', startParen);
          if (endParen == -1) { // reference is invalid!
              oLog.warn("Missing closing paren to match opening paren in reference " + mReferenceToProcess);
              throw new DatabaseException("Unable to digest declarative reference; Missing closing paren to match opening paren in reference " + mReferenceToProcess);
          } else {
              if (nNextSep < endParen)
                  nNextSep = sCurrentReference.indexOf('.', endParen);
          }
      }

      // If no later '.' exists, nNextSep is -1 and substring throws; the loop condition is meant
      // to stop before that happens.
      String sStepProperty = sCurrentReference.substring(0, nNextSep);
      sCurrentReference = sCurrentReference.substring(nNextSep);
    String sFullReference = sFullRefPrefix + sStepProperty;
      int nGroupIndex = sStepProperty.indexOf('(');
      if (nGroupIndex != -1)
        sStepProperty = sStepProperty.substring(0, nGroupIndex);
        
      if (bPossiblePageReference) {
        // This appears to be a reference to a page instead of a property on a page
        // Return an empty list if the reference matches the page name.
        for (int i = 0; i < mPageNames.size(); i++) {
          String sPageNameEntry = (String)mPageNames.get(i);
          // When the first step names a declared page, every collected part, including the context
          // parts, is discarded and the emitter yields an empty list.
          if (sStepProperty.equals(sPageNameEntry)) {
            mReferenceParts.clear();
            return;
          }
        }
      }

    mReferenceParts.add(new ReferencePart(sFullReference, ciLevel.getClassName(), sStepProperty));
      // Each step extends the running prefix, so the full reference of each part includes all
      // earlier steps.
      sFullRefPrefix = sFullReference;

      // Now obtain the property info and set current class
    ImmutablePropertyInfo ipiStep = ciLevel.getImmutablePropertyInfo(sStepProperty);
    if (ipiStep == null) {
        oLog.warn("Property \""+(sStepProperty)+"\" is undefined for class "+ciLevel.getClassName());
        throw new DatabaseException("Unable to digest declarative reference; unable to obtain Property \""+
                  sStepProperty+"\" for class "+ciLevel.getClassName()+" in reference "+mReferenceToProcess);
      } else {
      // A non-page property has no embedded class here, which is reported as an error rather than
      // walked further.
      sCurrentClass = ipiStep.getEmbeddedPageClass();
        if (sCurrentClass == null) {
          oLog.warn("UNABLE TO DETERMINE CLASS!");
          throw new DatabaseException("Unable to digest declarative reference; unable to obtain embedded class of property \"" + sStepProperty + "\", defined on class \"" + ciLevel.getClassName() + "\"");
        }

        // got the class for the next step -- so we still have to process
        bPossiblePageReference = false;
      }
    }

  // now add the leaf property to the list and we are done
   int nGroupIndex = sCurrentReference.indexOf('(');
    // The leaf keeps its leading '.', so it appends directly to the prefix, for example ".A" +
    // ".X".
    if (nGroupIndex != -1)
    sCurrentReference = sCurrentReference.substring(0, nGroupIndex);
  mReferenceParts.add(new ReferencePart(sFullRefPrefix+sCurrentReference, sCurrentClass, sCurrentReference));
  }

  /**
   * This method is used to convert the references list to the correct reference objects.  The choice is determined by the
   * value of aContextBound
   */
  public static List getReferences(BaseRuleImpl aOwningRule,
                            ClipboardPage aDefinition,
                            String referencesPropertyName,
                            String changeType,
                            String aAppliesTo,
                            DeclarativeCacheManagerImpl aManager,
                            boolean aContextBound) {
    List<ITrackableReferenceAPI> references = new ArrayList<ITrackableReferenceAPI>();
    ClipboardProperty propCollection = aDefinition.getProperty(referencesPropertyName);                               
    // Clipboard collections are 1-based, hence j+1.
    for (int j = 0; j < propCollection.size(); j++) {
      if (aContextBound)
        references.add(new BoundReference((DeclarativeRuleImpl)aOwningRule,aAppliesTo,propCollection.getPageValue(j+1),
                                         changeType,aManager));
      else
        references.add(new FlexibleReference(aOwningRule,aAppliesTo,propCollection.getPageValue(j+1),
                                         changeType,aManager));
    }
    return references;
  }
  
  /**
   * This method extracts the list of potential page names from <code>aRuleDefinition</code>.
   * @param aRuleDefinition the definition page for the rule itself
   * @return list of page names, or null if there aren't any
   */
  public static List extractPageNames(ClipboardPage aRuleDefinition) {
    List lstResults = null;
    
    ClipboardProperty propPagesAndClasses = aRuleDefinition.getProperty("pyPagesAndClasses");
    for (int i = 0; i < propPagesAndClasses.size(); i++) {
      ClipboardPage cpEntry = propPagesAndClasses.getPageValue(i+1);
      String sPageName = cpEntry.getStringIfPresent("pyPagesAndClassesPage");
      if (sPageName != null && !sPageName.equals("")) {
        if (lstResults == null)
          lstResults = new ArrayList();
        lstResults.add(sPageName);
      }
    }
    
    return lstResults;
  }

  /**
   * <p>This method navigates the clipboard page / rules dictionary to determine the class along the
   * given reference</p>
   * @param aThread current execution thread
   * @param aTopLevelPage page that this navigation is relative to
   * @param aWalkThis clipboard page reference to walk to
   * @param aConsiderLeafProperty true if leaf property in aWalkThis should be considered, false if only containing pages
   * @return string containing class of returned reference.  Null if not found
   */
  public static String getClassByWalking(IPRThread aThread,
                                         ClipboardPage aTopLevelPage,
                                         PropertyReference.I aWalkThis,
                                         boolean aConsiderLeafProperty) {
    // First part, try to use page.
    try {
      // Declarative processing stays off during the walk, so reading pages cannot fire rules; the
      // finally block turns it back on on every return path.
      aThread.disableClipboardDeclarativeProcessing();
      ClipboardPage cpCurrentPage = aTopLevelPage;
      String sCurrentClass = aTopLevelPage.getClassName();
      // Node 0 is taken as the top-level page itself, so the walk starts at 1 and stops before the
      // leaf unless the leaf is wanted.
      int nSearchSize = (aConsiderLeafProperty ? aWalkThis.size():aWalkThis.size() - 1);
      for (int i = 1; i < nSearchSize; i++) {
        // Try to process this without class info.  
        String sRefPart = aWalkThis.getNodeName(i);
        boolean bDoDictionaryLookup = true;
        if (cpCurrentPage != null) {
          ClipboardProperty propCheck = cpCurrentPage.getIfPresent(sRefPart);
          if (propCheck != null) {
            // A '?' mode value means the clipboard can't guide the walk further; from this step on
            // only the dictionary is used.
            if (propCheck.getMode() == '?') {
              // If WE hit a value type property, then this beast is done...
              cpCurrentPage = null;
            } else {
              // Now, if this value is a list property, we need to check the subscript...
              if (propCheck.isGroup() || propCheck.isList()) {
                Object objSubscript = aWalkThis.getSubscript(i);
                // Integer subscripts are 1-based; one out of range leaves the dictionary lookup
                // enabled.
                if (objSubscript instanceof Integer) { 
                  // list subscript case (subscripts start at 1)
                  int nSubscriptIndex = ((Integer)objSubscript).intValue();
                  if (nSubscriptIndex >= 1 && nSubscriptIndex <= propCheck.size()) {
                    // Ok, long as the next part is not scalar...
                      ClipboardProperty propValueCheck = propCheck.getPropertyValue(nSubscriptIndex);
                      if (propValueCheck.isScalar()) {
                        // Setting i past the end stops the loop, so the class reached so far is
                        // returned.
                        i = aWalkThis.size();
                        bDoDictionaryLookup = false;
                      } else {
                      // Ok, if this is page or list or group, we can actually do this.
                        ClipboardPage cpResult = propCheck.getPageValue(nSubscriptIndex);
                        if (cpResult != null) {
                          // set page and class to be the new page
                          cpCurrentPage = cpResult;
                          sCurrentClass = cpCurrentPage.getClassName();
                          bDoDictionaryLookup = false;
                        }
                      }
                  }
                } else { // group or clipboard page has string subscript
                  String sSubscript = (String)objSubscript;
                  // An empty or "*" subscript names no single entry and falls back to the
                  // dictionary.
                  if (!sSubscript.equals("") && !sSubscript.equals("*")) {
                      ClipboardPage groupPage = propCheck.getPageValue();
                      
                    ClipboardProperty propValueCheck = groupPage.getIfPresent(sSubscript);
                    if (propValueCheck != null) {
                        if (propValueCheck.isScalar()) {
                          // Terminate processing in this case
                          i = aWalkThis.size();
                          bDoDictionaryLookup = false;
                      } else {
                        ClipboardPage cpResult = propCheck.getPageValue(sSubscript);
                        if (cpResult != null) {
                              cpCurrentPage = cpResult;
                              sCurrentClass = cpCurrentPage.getClassName();
                          bDoDictionaryLookup = false;
                        }
                      }
                    }
                  }
                }
              } else if (propCheck.isPage()) {
                cpCurrentPage = propCheck.getPageValue();
                sCurrentClass = cpCurrentPage.getClassName();
                bDoDictionaryLookup = false;
              } else {
                // CASE 3: This is not a list property, so it's scalar
                //    In this case, we need to stop looking --
                i = aWalkThis.size(); // walked as far as we can get - force processing termination
                bDoDictionaryLookup = false;
              }
            }
          }
        }
      
        if (bDoDictionaryLookup) {
          ClassInfo ciCurrentLookup = aThread.getDictionary().getClassInfo(sCurrentClass);
          // Unknown classes or properties make the result null rather than an error.
          if (ciCurrentLookup == null) {
            if (oLog.isDebugEnabled())
              oLog.debug("Can't evaluate reference - unable to locate class: "+sCurrentClass);
            return null;
          }
          ImmutablePropertyInfo ipiMeta = ciCurrentLookup.getImmutablePropertyInfo(sRefPart);
          if (ipiMeta == null) {
            if (oLog.isDebugEnabled())
              oLog.debug("Can't evaluate reference - unable to locate property: "+sCurrentClass+"."+sRefPart);
            return null;
          }
          
          // Now should be at points - was this continuing or the terminal case...
          if (!ipiMeta.isModePage() && !ipiMeta.isModeList() && !ipiMeta.isModeGroup()) {
            // Now, terminate, evaluate and return results!
            return sCurrentClass;
          }
          
          // Ok, move to the next page and keep walking
          sCurrentClass = ipiMeta.getEmbeddedPageClass();
          // Once the dictionary is used, no live page follows, so later steps always use the
          // dictionary too.
          cpCurrentPage = null; // no page at this level
        }
      }

      // at this point we've walked as far as the reference goes
      return sCurrentClass;
    } finally {
      aThread.restoreClipboardDeclarativeProcessing();
    }
  }
}
