package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a property reference into ReferencePart steps, one per embedded page level, resolving
 * each step's class through the dictionary. All work happens in the constructor; read results with
 * getReferenceParts.
 */
public class ReferenceEmitter {
    public static final String COPYRIGHT="Copyright (c) 2006  Example Corp."; 
    public static final String VERSION=ModuleVersion.register("$Id: ReferenceEmitter.java,v 1.2 2007/03/08 15:54:25 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(ReferenceEmitter.class);

    private RulesetContext mRuleSetContext;
    
    private String mReferenceToProcess;
    
    /**
     * Parallel to mContextPartClasses: index 0 holds null for the base page, each later entry is
     * one dot-separated segment of the starting context, subscript kept.
     */
    private ArrayList mContextPartReferences = new ArrayList();
    private ArrayList mContextPartClasses = new ArrayList();
    
    //TODO: FIXME: Change to regular array?
    private ArrayList mReferenceParts = new ArrayList();

    private List mPageNames;
    
    /**
     * Throws DatabaseException when a context or embedded class is undefined. aStartingContext is
     * expected to begin with a separator, since segment scanning starts at index 1.
     */
    public ReferenceEmitter(RulesetContext aContext, String aPageClass, String aStartingContext, String aStartingContextClass, String aReference, List lstPageNames) throws DatabaseException {		
    	mRuleSetContext = aContext;
        mReferenceToProcess = aReference;
        mPageNames = lstPageNames;

        // Prime the pump with the base page class.
        mContextPartClasses.add(aPageClass);
        // A null reference at index 0 keeps both context lists the same length and is skipped when
        // the prefix string is built.
        mContextPartReferences.add(null);
        
        if ( aStartingContext != null && !aStartingContext.equals("")) { // If there is additional context defined.
            // Starting at 1 skips the leading separator; for ".A.B" the loop yields "A", and "B"
            // is handled after the loop.
            int nContextPartStart = 1;
            int nContextPartEnd = -1;
            
            DictionaryImpl diRef = mRuleSetContext != null ? DictionaryImpl.getDictionary(mRuleSetContext) : DictionaryImpl.getDictionary();
    
            // Iterate across any embedded contexts, create ReferenceParts for all steps.
            while ( ( nContextPartEnd = aStartingContext.indexOf('.', nContextPartStart) ) != -1) {           	
                String sReferencePart = aStartingContext.substring(nContextPartStart, nContextPartEnd);
                
                // Save the resulting context reference in a separate structure to aid in building out references.
                mContextPartReferences.add(sReferencePart);
                
                // If someone is dumb and uses subscripts for page names, remove those from the reference.
                int nGroupSubscript = sReferencePart.indexOf('(');
                // The subscripted text was already saved to mContextPartReferences, so full
                // references keep "(1)" while the dictionary lookup uses the bare name.
                if ( nGroupSubscript != -1 ) {
                    sReferencePart = sReferencePart.substring(0, nGroupSubscript);
                }
                
                // Look up the page level to identify the class.
                ClassInfo ciLevel = diRef.getClassInfo((String)mContextPartClasses.get(mContextPartClasses.size() - 1));
                
                if (ciLevel.isUndefined()) {
                    // Note we're dumping *all* of the information here instead of just the portion that's broken from an SDC perspective.
                    throw new DatabaseException("Unable to define System-Declare-Change information; page context class \"" + (String)mContextPartClasses.get(mContextPartClasses.size() - 1) + "\" for page context \"" + aStartingContext + "\" is undefined.");
                }
                
                // The full reference is the context up to this segment, for example ".A" out of
                // ".A.B".
                mReferenceParts.add( new ReferencePart(aStartingContext.substring(0, nContextPartEnd), ciLevel.getClassName(), sReferencePart) );
                
                // Grab the embedded class from the property, add to our context.
                ImmutablePropertyInfo ipiStep = ciLevel.getImmutablePropertyInfo(sReferencePart);
                // The embedded class becomes the class looked up for the next segment.
                mContextPartClasses.add( ipiStep.getEmbeddedPageClass() );
                nContextPartStart = nContextPartEnd + 1; 
            }
    
            // Grab the last part of the reference.
            ClassInfo ciLevel = diRef.getClassInfo((String)mContextPartClasses.get(mContextPartClasses.size() - 1));
            if (ciLevel.isUndefined()) {
                // Note we're dumping *all* of the information here instead of just the portion that's broken from an SDC perspective.
                throw new DatabaseException("Unable to define System-Declare-Change information; page context class \"" + (String)mContextPartClasses.get(mContextPartClasses.size() - 1) + "\" for page context \"" + aStartingContext + "\" is undefined.");
            }
            
            
            // Everything after the last separator; when the context has no further dot this is the
            // whole remainder.
            String sLastPart = aStartingContext.substring(nContextPartStart);
            mContextPartReferences.add(sLastPart);
            
            // If someone is dumb and uses subscripts for page names, remove those from the reference.
            int nGroupSubscript = sLastPart.indexOf('(');
            if ( nGroupSubscript != -1 ) {
                sLastPart = sLastPart.substring(0, nGroupSubscript);
            }
            
            mReferenceParts.add( new ReferencePart(aStartingContext, ciLevel.getClassName(), sLastPart));

            // The caller-supplied class for the deepest context level is used as-is rather than
            // read from the dictionary.
            mContextPartClasses.add(aStartingContextClass);
        }
        
        // Extract the references.
        extract();
    }
    
    
    public List getReferenceParts () {
        return mReferenceParts;
    }
    
    /**
     * Strips leading Top and Parent steps to choose a context level, then walks the remaining
     * reference one embedded page at a time, adding a ReferencePart for each step and one for the
     * leaf.
     */
    private void extract() throws DatabaseException {
        
        int nContextClassIndex = mContextPartClasses.size() - 1;
        
        // If there are no context levels to process, treat it all as a top-level reference.
        if ( mContextPartClasses.size() > 1) {
            boolean bReferencePartIsNavigational = true;
    
            do {
                // Assumes a non-empty reference; an empty one throws
                // StringIndexOutOfBoundsException here.
                int nRefPartStart = (mReferenceToProcess.charAt(0) != '.') ? 0 : 1 ;
                int nRefPartEnd = mReferenceToProcess.indexOf('.', nRefPartStart);
                
                if ( nRefPartEnd == -1 ) { // no further tokens found.
                    bReferencePartIsNavigational = false;
                }
                else {
                    
                    boolean bStripReference = true;
                    String sRefPart = mReferenceToProcess.substring(nRefPartStart, nRefPartEnd);
    
                    // See if this is a navigational reference, part; shift the context accordingly.
                    if ( sRefPart.equalsIgnoreCase("Top") ) {
                        // Top ends navigation at the base page; no further Parent steps are read
                        // after it.
                        nContextClassIndex = 0;
                        bReferencePartIsNavigational = false;
                    }
                    else if ( sRefPart.equalsIgnoreCase("Parent") ) {
                        // Each Parent moves one level up. Nothing stops this going below 0, which
                        // would fail at the list lookups that follow.
                        nContextClassIndex--;
                    }
                    else {
                        bReferencePartIsNavigational = false;    // Don't keep processing, we have an actionable reference part.
                        bStripReference = false;
                    }
                    
                    // If we've selected a new page level, strip off the current reference.
                    if (bStripReference) {
                        // Keeps the leading dot, so ".Parent.X" becomes ".X" and the next pass
                        // starts at index 1.
                        mReferenceToProcess = mReferenceToProcess.substring(nRefPartEnd);
                    }
                }
            } while (bReferencePartIsNavigational);
        }
        
        // Build a prefix string to use for building the full reference.
        String sFullRefPrefix = "";
        // Joins the context segments up to the chosen level, for example null, "A", "B(1)" gives
        // ".A.B(1)".
        for (int i = 0; i <= nContextClassIndex; i++) {
            String sCtxPart = (String)mContextPartReferences.get(i);
            if ( sCtxPart != null) { // Suppress top -- Parent.Top.
                sFullRefPrefix = sFullRefPrefix + '.' + sCtxPart;
            }
        }
        
        // Get the appropriate leaf property. 
        int nLastSep = mReferenceToProcess.lastIndexOf('.');
        
        String sCurrentClass = (String)mContextPartClasses.get(nContextClassIndex);
        // With a separator the leaf keeps its dot, for example ".C" from ".A.C", so it equals
        // sCurrentReference once only the leaf remains and the loop stops.
        String sLeafProperty = (nLastSep == -1) ? mReferenceToProcess : mReferenceToProcess.substring(nLastSep); // Only one element in reference.
        String sCurrentReference=mReferenceToProcess;
        
        DictionaryImpl diRef = mRuleSetContext != null ? DictionaryImpl.getDictionary(mRuleSetContext) : DictionaryImpl.getDictionary();
        
        // If our reference starts with a page name (and not a dot), key on this being
        // a top-level property.  This is used below to quickly exit when we hit a top-level page name.
        boolean bPossiblePageReference = mPageNames != null && mReferenceToProcess.charAt(0) != '.';
        
        
        // If the current leaf property is, in fact, the full reference, treat it as an implicit page reference.  
        //    No need to populate an SDC record for global properties.
        while ( !sLeafProperty.equals(sCurrentReference) ) {
            // Index 1 skips the leading dot of the remainder. A first token without a dot, such as
            // "Page.X", is split on its first dot in the same way.
            int nNextSep = sCurrentReference.indexOf('.', 1);   // Start searching for next separator char starting at position 1.  We assume we have a valid system and don't have a dangling ".Property" line.
            
            // Look up the page level to identify the class.
            ClassInfo ciLevel = diRef.getClassInfo(sCurrentClass);
            if (ciLevel.isUndefined()) {
                // Note we're dumping *all* of the information here instead of just the portion that's broken from an SDC perspective.
                throw new DatabaseException("Unable to define System-Declare-Change information; embedded context class \"" + sCurrentClass + "\" is undefined, which makes processing of the reference \"" + sCurrentReference + "\" impossible.");
            }

            String sStepProperty = sCurrentReference.substring(0, nNextSep);
            sCurrentReference = sCurrentReference.substring(nNextSep);
            
            String sFullReference = sFullRefPrefix + sStepProperty;
            
            int nGroupIndex = sStepProperty.indexOf('(');
            if ( nGroupIndex != -1 ) {
                sStepProperty = sStepProperty.substring(0, nGroupIndex);
            }
            
            if (bPossiblePageReference) {
	            for (int i=0; i<mPageNames.size(); i++) {
	            	String sPageNameEntry = (String)mPageNames.get(i);
	            	// The first step names a declared page, so no reference parts apply;
	            	// everything gathered, including context parts, is discarded.
	            	if (sStepProperty.equals(sPageNameEntry)) {
	            		mReferenceParts.clear();
	            		return;
	            	}
	            }
            }
            
            // Build the list of objects to be populated.
            mReferenceParts.add(new ReferencePart(sFullReference, ciLevel.getClassName(), sStepProperty));
            
            // The prefix grows by the step text with its subscript, so later full references keep
            // "(n)".
            sFullRefPrefix = sFullReference;
            
            // Grab the embedded class from the property.
            ImmutablePropertyInfo ipiStep = ciLevel.getImmutablePropertyInfo(sStepProperty);
            if (ipiStep == null) {
            	oLog.error("Property \"" + sStepProperty + "\" is undefined for class " + ciLevel.getClassName());
                throw new DatabaseException("Unable to prepare System-Declare-Reference information; unable to obtain Property \"" + sStepProperty + "\" for class " + ciLevel.getClassName() + " in reference " + mReferenceToProcess);
            }

            sCurrentClass = ipiStep.getEmbeddedPageClass();
            if ( sCurrentClass == null ) {
                oLog.fatal("UNABLE TO DETERMINE CLASS!");
                throw new DatabaseException("Unable to prepare System-Declare-Reference information; unable to obtain embedded class of property \"" + sStepProperty + "\", defined on class \"" + ciLevel.getClassName() + "\"");
            }
            // Page names are only checked against the first step.
            bPossiblePageReference = false;
        }
        
        // The subscript is removed from the leaf only after the loop, so the final full reference
        // has no subscript on the leaf.
        int nGroupIndex = sCurrentReference.indexOf('(');
        if ( nGroupIndex != -1 ) {
            sCurrentReference = sCurrentReference.substring(0, nGroupIndex);
        }
        
        // Build the list of objects to be populated.
        mReferenceParts.add(new ReferencePart(sFullRefPrefix + sCurrentReference, sCurrentClass, sCurrentReference));
    }
    
    /**
     * Returns null, not an empty list, when no entry has a non-empty page name. Clipboard indexes
     * are 1-based, hence i+1.
     */
    public static List extractPageNames(ClipboardPage aRuleDefinition) {
        List lstResults = null;
        
        ClipboardProperty propPagesAndClasses = aRuleDefinition.getProperty("pyPagesAndClasses");
        for (int i=0; i < propPagesAndClasses.size(); i++) {
            ClipboardPage cpEntry = propPagesAndClasses.getPageValue(i+1);
            String sPageName = cpEntry.getStringIfPresent("pyPagesAndClassesPage");
            if (sPageName != null && !sPageName.equals("")) {
            	if (lstResults == null) {
            		lstResults = new ArrayList();
            	}
            	lstResults.add(sPageName);
            }
        }
        return lstResults;    }
    
    /**
     * Resolves the class at the end of a reference, walking live clipboard pages where possible
     * and falling back to the dictionary. Returns null when a class or property cannot be found.
     */
    public static String getClassByWalking(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aWalkThis, boolean aConsiderLeafProperty) {
        boolean bOriginalAutoChainSetting = aThread.getDisableAutoChaining();
        
        try {
	        // Auto-chaining is turned off so that probing properties creates no pages; the finally
	        // block restores the caller's setting on every exit.
	        aThread.setDisableAutoChaining( true );
	        
	        ClipboardPage cpCurrentPage = aTopLevelPage;
	        String sCurrentClass = aTopLevelPage.getClassName();
	        
	        // Node 0 is the top-level page, so the walk starts at 1; without the leaf the last
	        // node is left out.
	        int nSearchSize = (aConsiderLeafProperty) ? aWalkThis.size() : aWalkThis.size() - 1;
	        for (int i = 1; i<nSearchSize; i++) {
	            boolean bDoDictionaryLookup = true;
	            String sRefPart = aWalkThis.getNodeName(i);
	
	            if (cpCurrentPage != null) {
	                // If we have a current page pointer, see if we can walk it to the correct context.
	                ClipboardProperty propCheck = cpCurrentPage.getIfPresent(sRefPart);
	                if ( propCheck != null ) {
	                    // A property in mode '?' gives no usable page, so the walk continues from
	                    // the dictionary.
	                    if ( propCheck.getMode() == '?') {
	                        cpCurrentPage = null;
	                    }
	                    else {
			                if ( propCheck.isGroup() || propCheck.isList() ) {
			                    Object objSubscript = aWalkThis.getSubscript(i);
			                    if ( objSubscript instanceof Integer ) {
			                       int nSubscriptIndex = ((Integer)objSubscript).intValue();
			                       // Out-of-range subscripts fall through to a dictionary lookup
			                       // instead of failing.
			                       if (nSubscriptIndex >=1 && nSubscriptIndex <= propCheck.size()) {
			                           // If this is not a page, we move off our known context.
			                           ClipboardProperty propValueCheck = propCheck.getPropertyValue(nSubscriptIndex);
			                           if ( propValueCheck.isScalar() ) {
			                               // A scalar value ends the walk; setting i past the
			                               // bound exits the loop and the current class is
			                               // returned.
			                               i=aWalkThis.size();
			                               bDoDictionaryLookup=false;
			                           }
			                           else {
				                           // In the case of a page, grab it, and keep going.
				                           ClipboardPage cpResult = propCheck.getPageValue(nSubscriptIndex);
				                           if (cpResult != null) {
				                               cpCurrentPage = cpResult;
				                               sCurrentClass = cpCurrentPage.getClassName();
				                               bDoDictionaryLookup = false;
				                           }
			                           }
			                       }
			                    } else {
			                       // This is a subscript reference, try to get the property value.
			                       String sSubscript = (String)objSubscript;
			                       // Non-Integer subscrpt
			                       if (!sSubscript.equals("") && !sSubscript.equals("*")) {
			                           ClipboardProperty propValueCheck = propCheck.getPropertyValue(sSubscript);
			                           if ( propValueCheck.isScalar() ) {
	                                        i=aWalkThis.size();
	                                        bDoDictionaryLookup=false;                                  
			                           }
			                           else {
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
			                else if (propCheck.isPage()) {
			                        cpCurrentPage = propCheck.getPageValue();
			                        sCurrentClass = cpCurrentPage.getClassName();
			                        bDoDictionaryLookup = false;
			                }
			                else { // scalar or reference : not of the correct form.
			                    i=aWalkThis.size(); // Jump to the end.
			                    bDoDictionaryLookup=false;
			                }
	                    }
	                }
	            }   
	            
	            if (bDoDictionaryLookup) {
	                // Nothing found yet:  look up the page level to identify the class.
	                ClassInfo ciCurrentLookup = aThread.getDictionary().getClassInfo(sCurrentClass);
	                if ( ciCurrentLookup==null ) {
                        if (oLog.isDebugEnabled()) oLog.debug("Can't evaluate reference - unable to locate class: "+sCurrentClass);
	                    return null;
	                }
	
	                ImmutablePropertyInfo ipiMeta = ciCurrentLookup.getImmutablePropertyInfo(sRefPart);
	                if ( ipiMeta == null ) {
                        if (oLog.isDebugEnabled()) oLog.debug("Can't evaluate reference - unable to locate property: "+sCurrentClass+"."+sRefPart);
	                    return null;
	                }
	                else if ( ipiMeta.isModePage() || ipiMeta.isModeList() || ipiMeta.isModeGroup() ) {
	                    sCurrentClass = ipiMeta.getEmbeddedPageClass();
	                    // Once the walk follows the dictionary, no clipboard page matches the new
	                    // class, so the page lookup is turned off.
	                    cpCurrentPage = null;  // guaranteed to be invalid
	                }
	                else {
	                    // A non-page property before the end means the class that holds it is the
	                    // answer.
	                    return sCurrentClass;
	                }
	            }
	        }
	        return sCurrentClass;
        } finally {
            aThread.setDisableAutoChaining(bOriginalAutoChainSetting);
        }
    }
}
