package com.lanritec.belvarex.engine.clipboard;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {
    private static final ComparatorByReferenceFromTopOfStreamPage gComparatorByReferenceFromTopOfStreamPage = gComparatorOwner.new ComparatorByReferenceFromTopOfStreamPage();

    // The direct stream containing the contents of this stream page
    private UpdateableDirectStream mStream;
    
    // The top-of-stream page.  For a top-level stream page this points to the page itself.
    private StreamPageImpl mTopOfStreamPage;
    
    // The parent stream page, if any
    private StreamPageImpl mParentStreamPage;
    
    // The expanded property objects, keyed by reference
    HashMap mExpandedProperties;			
    
    // The expanded page objects, keyed by reference
    private HashMap mExpandedPages; 
    
    // the collection of embedded page lists, as streams.
    private HashMap mEmbeddedPageListStreams;
    
    // the reference to this page from the top-level page
    private String mReferenceFromTopOfStreamPage;
    
    // whether this page is a group
    private boolean mIsGroup;
    
    // the directory of this page when it is a top-level stream page
    ClipboardObject mParentDirectory;

    // Moves a property into this page and removes it from its original location.
    public void move(String aReference, ClipboardProperty aSourceProperty) {
    	// The property is put before the source is removed, so its value is still readable while
    	// it is copied.
    	this.put(aReference, aSourceProperty);
    	aSourceProperty.removeFromClipboard();
    }
    
    public void move(ClipboardProperty aSourceProperty) {
    	this.put(aSourceProperty);
    	aSourceProperty.removeFromClipboard();
    }
    
    public void movePage(String aReference, ClipboardPage aSourcePage) {
    	this.putPage(aReference, aSourcePage);
    	// A page embedded in a property is detached by clearing that property. A page with no
    	// parent property is removed from the clipboard.
    	ClipboardProperty parentProp = aSourcePage.getParentProperty();
    	if (parentProp == null) {
            aSourcePage.removeFromClipboard();
    	} else {
            parentProp.clearValue();
    	}
    }
    
    // See the description of this method in ClipboardPage
    void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, ClipboardPageBase aTopLevelDestinationPage, boolean aBypassReadOnly) {
        if 	(aSource == null) {
            throw new InvalidParameterException("aSource", getClass().getName(), "putAll(Map, byte)", "cannot be null.  page: " + this.getReference());
        }
        
        // Call the method that does the work
        mTopOfStreamPage.putAllIntoReference(getReferenceFromTopOfStreamPage(), aSource, aPutAllOption, aAvoidChangeTracking,
                aTopLevelDestinationPage, aBypassReadOnly);
    }
    
    // This method implements putAll.  It's a method instead of just being inline code so it can be recursive.
    private void putAllIntoReference(String aTargetPageAbsoluteReference, Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, ClipboardPageBase aTopLevelDestinationPage, boolean aBypassReadOnly) {
        // If the page is read-only, we can't modify it
        if (isReadOnly() && !aBypassReadOnly) {
            throw new ReadOnlyException(this.getReference(), getClass().getName(), "putAll(Map, byte, boolean, ReadOnlyBasicPage, boolean)");
        }
        
        // Check the put mode
        switch (aPutAllOption) {
                // Options 0, 1 and 2 share one body. Only 1 always overwrites, while 0 and 2 put a
                // property only when the target lacks it, or recurse when the modes match.
                case 0:
                case 1:
                case 2:
                    // A ClipboardPage source under option 1 with change tracking avoided needs a
                    // destination top-level page, because deleted changes are copied onto it
                    // further down.
                    if 	(aAvoidChangeTracking
		        && (aTopLevelDestinationPage == null)
		        && (aPutAllOption == 1)
		        && (aSource instanceof ClipboardPage)
		        )
	            {
        		throw new InvalidParameterException("aTopLevelDestinationPage", getClass().getName(), "putAll(Map, byte, boolean, ClipboardPageImpl, boolean)", "cannot be null if aAvoidChangeTracking is true.  page: " + this.getReference());
	            }
	            
                    // If aSource is null, just create or update the target page
	            if (aSource == null) {
                        createOrUpdateProperty(null, aTargetPageAbsoluteReference, false, null, null, 'S', false, aAvoidChangeTracking, false);
	            	return;
	            }

	            // If aSource is in the same stream as this page,
	            // to keep life simple, copy aSource.
	            if (aSource instanceof StreamPageImpl &&
	                mTopOfStreamPage == ((StreamPageImpl) aSource).mTopOfStreamPage)
	            {
	                // A copy is taken so that iterating over aSource cannot be disturbed by writes
	                // into the same top-of-stream page it shares with this page.
	                aSource = ((StreamPageImpl) aSource).copy();
	            }
	            
	            // If we're avoiding change tracking and our source is a top-level
    		    // page, copy deleted changes from the source to the destination top level page
                    if (aAvoidChangeTracking
		        && (aPutAllOption == 1)
        		&& (aSource instanceof ClipboardPageBase)
		        && (((ClipboardPageBase) aSource).getTopLevelPage("Code") == aSource)
		        )
	            {
        		ChangedPropertyLists.copyDeletedChanges((ClipboardPageBase) aSource, this, aTopLevelDestinationPage);
	            }

                    // If the option is 1 or the existing page has no class yet,
                    // put the pxObjClass in.
                    if (aPutAllOption == 1
			|| mTopOfStreamPage.getClassName(null, aTargetPageAbsoluteReference).length() == 0)
	            {
        		String className = "";
        		if (aSource instanceof ClipboardPage) {
                            className = ((ClipboardPage)aSource).getString("pxObjClass");
        		}
        		else {
                            Object objClassName = aSource.get("pxObjClass");
                            if (objClassName instanceof String) {
                                className = (String) objClassName;
                            }
        		}
        		
        		// An empty class name is never written, so any class the target already has is
        		// kept.
        		if (className.length() > 0) {
                            mTopOfStreamPage.putStringOverride(
                                PropertyReference.addProperty(aTargetPageAbsoluteReference, "pxObjClass"),
		        	    className, "@Z:sIY:", true, false, false);
        		}
	            }

                    // Iterate over the properties in aSource, and add each to the
                    // destination page by calling the appropriate method.
	            Map.Entry sourceEntry = null;
	            boolean putEntry = false;
	            if (aSource.size() > 0) {
                        // For each property in aSource, replace the property in the 
                        // destination page.
                        for (Iterator sourceIterator = aSource.entrySet().iterator(); sourceIterator.hasNext();) {
                            sourceEntry = (Map.Entry) sourceIterator.next();
                            if (!(sourceEntry.getKey() instanceof String)) {
        		        throw new InvalidParameterException("aSource", getClass().getName(), "putAll(Map, byte)", "entry key must be a String.  page: " + this.getReference());
        		    }
	                    if (sourceEntry.getKey().equals("pxObjClass")) {
	                        continue;
	                    }
			    
			    // account for an edge case where the name field of a page is blank
			    // throws exception on put otherwise
			    String sourceReference = (String) sourceEntry.getKey();
			    // In a group, an empty key cannot be used as a subscript and would fail on put, so
			    // it is mapped to "none".
			    if (sourceReference != null 
				    && sourceReference.length() == 0
				    && PropertyInfoBase.isModeGroup(mTopOfStreamPage.getMode(aTargetPageAbsoluteReference)))
			    {
				sourceReference = "none";
			    }
			    
			    // throw an exception if source property is invalid
			    try {
			        // This only parses the key to check it. A bad reference becomes an
			        // InvalidReferenceException that names this page.
			        PropertyReferencePool.get(sourceReference);
			    } catch (PRRuntimeException e) {
				    throw new InvalidReferenceException(
					    getReference(), "source property '" + sourceReference + "' invalid");
			    }
			    
			    String absTargetReference = createAbsoluteReference(aTargetPageAbsoluteReference, sourceReference);

        		    // pxSubscript is copied only when the target has none yet and its own last
        		    // subscript is a valid group subscript. An existing subscript is never
        		    // overwritten.
        		    if (sourceEntry.getKey().equals("pxSubscript")) {
			        String currentSubscript = mTopOfStreamPage.getStringIfPresent(PropertyReference.addProperty(aTargetPageAbsoluteReference, "pxSubscript"));
				if (currentSubscript != null && currentSubscript.length() > 0) {
				    continue;
				}
				String parentSubscript = PropertyReference.getSubscriptOfLastProperty(aTargetPageAbsoluteReference);
				if (parentSubscript == null || !PropertyReference.isValidGroupSubscript(parentSubscript)) {
				    continue;
				}
			    }
        		    
	                    // Determine the destination - for some put modes, we may not put every property into the destination.
        		    if (   aPutAllOption != 0
		            && aPutAllOption != 2)
		    	    {
		    	        putEntry = true;
		    	    }
		    	    else
		    	    {
		        	if (getIfPresent(absTargetReference) == null) {
		        	    putEntry = true;
		        	}
		        	else if (sourceEntry.getValue() instanceof ClipboardProperty) {
	        		    // Value exists in destination - value is not overridable if there's
				    // a mode mismatch.
	        		    ClipboardPropertyBase sourceProp = (ClipboardPropertyBase) sourceEntry.getValue();
	        		    String targetAttr = mTopOfStreamPage.getAttribute(null, absTargetReference, false);
	        		    // When the modes differ, putEntry stays false and the existing target
	        		    // value is kept.
	        		    if (sourceProp.checkMode() == PropertyInfoBase.getModeFromAttribute(targetAttr)) {
		        		// The two props have the same mode
		        		if (sourceProp.checkMode() == 'S') {
                                            // Recursive calls pass true for aBypassReadOnly,
                                            // because read-only status was already checked once at
                                            // the outer level.
                                            putAllIntoReference(absTargetReference, sourceProp.getPageValue(), aPutAllOption, aAvoidChangeTracking, aTopLevelDestinationPage, true);
		        		}
                                        else if (sourceProp.checkMode() == 'G') {
                                            // putAll each source group page into the matching target group page
                                            for (Iterator sourceIter = sourceProp.iterator(); sourceIter.hasNext();) {
                                                ClipboardProperty embedSourceProp = (ClipboardProperty) sourceIter.next();
                                                String embedSourcePageName = embedSourceProp.getName();
                                                String absTargetGroupReference = PropertyReference.addSubscript(absTargetReference, embedSourcePageName);
                                                putAllIntoReference(absTargetGroupReference, embedSourceProp.getPageValue(), aPutAllOption, aAvoidChangeTracking, aTopLevelDestinationPage, true);
                                            }
		        		}
		        		else if (sourceProp.checkMode() == 'L') {
		        		    // Option 2: copy the source pages onto the destination property.
		        		    if (aPutAllOption == 2) {
		        		        // The source of the copy is pages 1..n of the source property
		        		        int numSourcePages = sourceProp.size();
		        		        // If the size is not at least 1, just drop through
		        		        if (numSourcePages >= 1) {
		        		            // The copy destination would be pages 1..n, but normalize so there's at least 1
		        		            int numTargetPages = Math.max(1, mTopOfStreamPage.size(absTargetReference));
		        		            
		        		            // Put source pages into the target pages with the same index,
		        		            // up to the end of either list
	        		                    int i;
		        		            // Pages at the same index are merged pairwise up to the
		        		            // shorter length. Example: with 3 source and 5 target pages,
		        		            // indexes 1..3 are merged here and i leaves the loop at 4.
		        		            for (i = 1; i <= numSourcePages && i <= numTargetPages; i++) {
                                                        putAllIntoReference(
				        		        PropertyReference.addSubscript(absTargetReference, i),
				        		        sourceProp.getPageValue(i),
				        		        aPutAllOption,
				        		        aAvoidChangeTracking, aTopLevelDestinationPage, true);
		        		            }
		        		            
		        		            // If there were more destination pages than source pages, copy the first
		        		            // source page into each of the rest of the pages in the target list.
                                            	    ClipboardPage embedSourcePage = sourceProp.getPageValue(1);
	        		                    // Continues from where the previous loop stopped, so
	        		                    // target indexes past the end of the source list receive
	        		                    // source page 1. With 3 source and 5 target pages, indexes
	        		                    // 4 and 5 are merged from source page 1. This runs only
	        		                    // when numSourcePages is at least 1, so page 1 exists.
	        		                    for(; i <= numTargetPages; i++) {
                                                        putAllIntoReference(
		        		        	    PropertyReference.addSubscript(absTargetReference, i), 
		        		        	    embedSourcePage,
		        		        	    aPutAllOption,
		        		        	    aAvoidChangeTracking, aTopLevelDestinationPage, true);
		        		            }
		        		        }
		        		    }
                                            else {
                                                // for-each replacing or adding into existing index
                                                for (int i = 1; i <= sourceProp.size(); i++) {
                                                    putAllIntoReference(
                                                        PropertyReference.addSubscript(absTargetReference, i),
                                                        sourceProp.getPageValue(i),
                            		        aPutAllOption,
                            		        aAvoidChangeTracking, aTopLevelDestinationPage, true);
                	                        }
				            }
				        }
                                        else if ((sourceProp.checkMode() == 'l'
				                || sourceProp.checkMode() == 'g')
        		        	    && (aPutAllOption == 2))
                        		        {
        		                    // Option 2: put the source list only if it is not empty and the target list is empty.
        		        	    int numSourcePages = sourceProp.size();
        		        	    if (numSourcePages >= 1) {
        		        		if (mTopOfStreamPage.size(absTargetReference) == 0) {
                                                    putEntry = true;
        		        		}
        		        	    }
        		                }
				    }
				}
                    	    }
                    	    
                    	    // If we decided to put the entry, then put it.
                     	    if (putEntry) {
	        		if (sourceEntry.getValue() instanceof ClipboardProperty) {
                                    ClipboardPropertyBase sourceProp = (ClipboardPropertyBase) sourceEntry.getValue();
                                    mTopOfStreamPage.put(absTargetReference, sourceProp, !aAvoidChangeTracking, false, aBypassReadOnly);
	        		}
	        		else if (sourceEntry.getValue() instanceof String) {
                                    mTopOfStreamPage.putStringOverride(absTargetReference, (String)sourceEntry.getValue(), aBypassReadOnly, true, !aAvoidChangeTracking);
                                }
	        		else if (sourceEntry.getValue() instanceof ClipboardPage) {
                                    mTopOfStreamPage.putPageOverride(absTargetReference, (ClipboardPage)sourceEntry.getValue(), aBypassReadOnly, true, !aAvoidChangeTracking);
                                }
        			else {
                                    mTopOfStreamPage.putObjectOverride(absTargetReference, sourceEntry.getValue(), aBypassReadOnly, true, !aAvoidChangeTracking);
        			}
        			// Reset so the next entry starts from not putting.
        			putEntry = false;
        		    }
                        }
                    }
                    break;
                default:
                    // Any option outside 0..2 is rejected before any change is made.
                    throw new InvalidParameterException("aPutAllOption", getClass().getName(), "putAll(Map, byte)", "must be PUTALL_KEEPOLD, PUTALL_KEEPNEW, or PUTALL_MODEL.  page: " + this.getReference());
        }
    }

    // Copies the Java object attached to aSource onto this page.
    private void copyAttachedJavaObject(ClipboardPageBase aSource) {
        PRObjectWrapper wrapper = aSource.getAttachedJavaObject(false);
        if (wrapper != null) {
            PRThread thread = this.getThread();
            PublicAPI tools = null;
            
            // The thread may be null. In that case tools stays null and is passed to prSet as
            // null.
            if (thread != null){
                tools = thread.getPublicAPI();
            }
            
            if (oLog.isDebugEnabled()) {
                oLog.debug("copying attached Java object from " + aSource.getReference() + " to " + this.getReference());
            }
            
            PRObjectWrapper wrapperCopy = null;
            
            try {
                wrapperCopy = wrapper.prCopy();
            } catch (PRRuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prCopy() for Java object attached to "
                                + aSource.getReference() + ".  Message: " + ex.getMessage(), ex);
            }

            // A null copy leaves this page's attached object and the parent's object unchanged.
            if (wrapperCopy != null) {
                ClipboardPageBase parentPage = (ClipboardPageBase) this.getParentPage();

                // If the parent page is a Java Page then we need to update the object
                // associated with the parent page so that there is consistency.
                if (parentPage != null && parentPage.isJavaPage()){
                    if (oLog.isDebugEnabled()){
                        oLog.debug("setting object in Java Page " + getReference());
                    }

                    try {
                        PRObjectWrapper parentWrapper = parentPage.getAttachedJavaObject();

                        // update the parent page's Java object
                        ClipboardProperty parentProp = this.getParentProperty();
                        parentWrapper.prSet(tools, parentProp, parentProp.getName(), wrapperCopy);
                    } catch (PRRuntimeException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() +
                                                ".  Message: " + ex.getMessage(), ex);
                    }
                }

                this.attachJavaObject(wrapperCopy);
            }
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    //
    //	Methods which operate across a property
    //
    /////////////////////////////////////////////////////////////////////////////////////

    // Returns the stream form for storage.
    public byte[] getStreamForm(char aVersion, boolean aSortProperties) throws InvalidStreamError {
        return getStreamForm(aVersion, aSortProperties, true);
    }
    
    public boolean isGroup() {
	return mIsGroup;    
    }
    
    public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking) {
        // This is "mimicking using stream" optimization.  But it doesn't work for
        // embedded page lists
        if (aAvoidChangeTracking
            && this != aSource
            && aSource instanceof StreamPageImpl 
            && mTopOfStreamPage == this
            && ((StreamPageImpl)aSource).mTopOfStreamPage == aSource
            && (mTopOfStreamPage.mEmbeddedPageListStreams == null || mTopOfStreamPage.mEmbeddedPageListStreams.size() == 0))
        {
            // Cleared first so that no expanded objects that point into the old stream outlive the
            // stream swap.
            clear(true, true);
            StreamPageImpl sourcePage = (StreamPageImpl)aSource;
            mimicUsingStream(sourcePage, this);
            // The source's DB open time is carried over, because the shortcut skips the base
            // replace.
            setDBOpenTime(sourcePage.getDBOpenTime());
            return true;
        }
        return super.replace(aSource, aAvoidChangeTracking);
    }

    private static void mimicUsingStream (StreamPageImpl aSourcePage, StreamPageImpl aTargetPage) {
    	byte[] newStream = null;
    	try {
            // The source is serialized unsorted, in the '6' format, with the third flag false,
            // unlike the public two-argument overload, which passes true.
            newStream = aSourcePage.getStreamForm('6', false, false);
    	} catch (InvalidStreamError ex) {
            throw new PRRuntimeException("caught InvalidStreamError during page copy", ex);
    	}
    	
        // Only a top-of-stream page owns mStream, so a stream swap on an embedded page would leave
        // the top of its stream out of step.
        if (aTargetPage.mTopOfStreamPage != aTargetPage) {
            throw new InvalidParameterException("target page must be top level stream page");
        }
        
        // Replace the target's stream with a copy of the source's stream
    	UpdateableDirectStreamFactory.release(aTargetPage.mStream);
    	aTargetPage.mStream = UpdateableDirectStreamFactory.acquire(newStream, newStream.length);
    	
    	// copy the attached java object of the page itself
    	aTargetPage.copyAttachedJavaObject(aSourcePage);
    	
    	// When the source is embedded, only expanded pages under its reference are copied, and
    	// their references are rebased relative to it.
    	boolean mimicingTopLevelPage = aSourcePage.mTopOfStreamPage == aSourcePage;

    	// copy the expanded data of the page's own properties
    	if ( mimicingTopLevelPage
            && aSourcePage.mTopOfStreamPage.mExpandedProperties != null 
            && aSourcePage.mTopOfStreamPage.mExpandedProperties.size() > 0) 
        {
    	    for (Iterator propsIter = aSourcePage.mTopOfStreamPage.mExpandedProperties.values().iterator(); propsIter.hasNext();) 
            {
                StreamPropertyImpl prop = (StreamPropertyImpl)propsIter.next();
                if (prop.hasExpandedData()) {
                    StreamPropertyImpl copyProp = (StreamPropertyImpl)aTargetPage.getProperty(prop.getReference(aSourcePage));
                    copyProp.copyExpandedData(prop);
                }
            }
        }

        // copy the expanded data for each expanded page
    	if (aSourcePage.mTopOfStreamPage.mExpandedPages != null 
            && aSourcePage.mTopOfStreamPage.mExpandedPages.size() > 0) 
        {
    	    Collection expandedPages = aSourcePage.mTopOfStreamPage.mExpandedPages.values();
                int collectionSize = expandedPages.size();
                // Sort the pages by reference so they are processed in a deterministic order.
                Object[] iterArray = ObjectArrayFactory.acquire(collectionSize);
                try 
                {
                    Object[] oExpanded = expandedPages.toArray(iterArray);
                    // Sorting by reference means parent pages are handled before their embedded
                    // pages.
                    Arrays.sort(iterArray, gComparatorByReferenceFromTopOfStreamPage);
                    for (int i = 0; i < collectionSize; i++) 
                    {
                        StreamPageImpl page = (StreamPageImpl)oExpanded[i];
                        // This is a plain prefix test on the reference string, so it also matches
                        // sibling references that share the same leading text.
                        if (mimicingTopLevelPage || page.mReferenceFromTopOfStreamPage.startsWith(aSourcePage.mReferenceFromTopOfStreamPage)) 
                        {
                            // this page is in the source page, so copy the expanded data from this page to the target.
                            
                            // compute the reference of the target page
                            StreamPageImpl copyPage;
                            if (page.mReferenceFromTopOfStreamPage.equals(aSourcePage.mReferenceFromTopOfStreamPage)) 
                            {
                                copyPage = aTargetPage;
                            }
                            else
                            {
                                String targetPageExpandedPageRef = page.mReferenceFromTopOfStreamPage;
                                if (!mimicingTopLevelPage)
                                {
                                    // For a top-level source the target reference stays the page's
                                    // reference from the top of the stream.
                                    targetPageExpandedPageRef = PropertyReferencePool.get(page.mReferenceFromTopOfStreamPage).getRelativeTo(aSourcePage.mReferenceFromTopOfStreamPage);
                                }
                                copyPage = (StreamPageImpl)aTargetPage.getPage(targetPageExpandedPageRef);
                            }
                            // copy the attached java object of the page
                            copyPage.copyAttachedJavaObject(page);

                            // copy the properties of the expanded page
                            if (page.mExpandedProperties != null && page.mExpandedProperties.size() > 0) 
                            {
                                for (Iterator propsIter = page.mExpandedProperties.values().iterator(); propsIter.hasNext();) 
                                {
                                    StreamPropertyImpl prop = (StreamPropertyImpl)propsIter.next();
                                    if (prop.hasExpandedData()) 
                                    {
                                        StreamPropertyImpl copyProp = (StreamPropertyImpl)aTargetPage.getProperty(prop.getReference(aSourcePage));
                                        copyProp.copyExpandedData(prop);
                                    }
                                }
                            }
                        }
                    }
                }
                finally
                {
                    ObjectArrayFactory.release(iterArray);
                }
            }
        }

    public final ClipboardPage getParentPage() {
        ClipboardPage parent = null;
	// A top-of-stream page with no parent stream page has no parent, so null is returned.
	if ((mParentStreamPage == null) && (mTopOfStreamPage == this))
	{
            return parent;
	}
	
	StreamPageImpl tlPage = (StreamPageImpl)this.getTopLevelPage();
	String pageRef = PropertyReference.removeLastProperty(this.getReferenceFromTop());
	// The parent is looked up in single-page mode 'S' from the top-level page, using the reference
	// with its last property removed.
	parent = tlPage.getPage(null, pageRef, false, false, 'S');
	return parent;
    }
    
    public final ClipboardPage getParentPageOrGroup() {
        // Find the parent page, or the group holding this page
    	ClipboardPage parent = null;
	if ((mParentStreamPage == null) && (mTopOfStreamPage == this))
	{
            return parent;
	}
	
	StreamPageImpl tlPage = (StreamPageImpl)this.getTopLevelPage();
	String parentPageRef = this.getReferenceFromTop();
	String subScript = PropertyReference.getSubscriptOfLastProperty(parentPageRef);
	// When there is an index subscript or none at all, the whole last property is removed. A group
	// subscript removes only the subscript, which leaves the group property as the result.
	if((subScript == null) || (PropertyReference.isIndex(subScript)))
	{
    	    parentPageRef = PropertyReference.removeLastProperty(parentPageRef);
	}
	else
	{
	    parentPageRef = PropertyReference.removeSubscript(parentPageRef);
	}
	parent = tlPage.getPage(null, parentPageRef, false, false, 'S');
	return parent;
    }

    public PageDirectory getDirectory()
    {
        // A top-level stream page keeps its own directory
        if ((mParentStreamPage == null) && (mTopOfStreamPage == this))
        {
            // mParentDirectory is read only for a top-level page. Embedded pages always defer to
            // their top-level page.
            return (PageDirectory) mParentDirectory;
        }

        return getTopLevelPage().getDirectory();
    }
}
