package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Properties are held in mContent keyed by property name; page messages are stored as two-element
 * arrays of [source id, description].
 */
public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage {

    private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);
    HashMap mContent;
    StorageStream mActivePropertyStream;

    /**
     * Copies the content of aSource into this page through its attached Java object wrapper, if any.
     *
     * @return true if the wrapper performed the copy
     */
    private boolean copiedWithWrapper(Map aSource, ReferencePropertyDuplicator referencePropertyDuplicator) {
        // aSource must be a ClipboardPage; any other Map fails the cast.
        PRObjectWrapper wrapper = ((ClipboardPage) aSource).getAttachedJavaObject(false);
        boolean copiedInJava = false;
        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
            PRThread thread = getThread();
            PublicAPI tools = null;
            boolean isExecutableCreated = false;
            try {
                if (thread != null) {
                    tools = thread.getPublicAPI();
                    if (tools == null) {
                        // When the thread has no PublicAPI, one is created here and must be popped
                        // in the finally block. Only an instance created here is popped.
                        tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                        isExecutableCreated = true;
                    }
                }
                // A PropertyDataPageWrapper also receives the duplicator. Any other extended
                // wrapper uses the three-argument prPutAll.
                copiedInJava = wrapper instanceof PropertyDataPageWrapper ?
                        ((PropertyDataPageWrapper) wrapper).prPutAll(tools, (ClipboardPage) aSource, this, referencePropertyDuplicator) :
                        ((PRObjectWrapperExtended) wrapper).prPutAll(tools, (ClipboardPage) aSource, this);
            }
            finally {
                // Pops only the executable this method created, never one the thread already
                // owned.
                if (isExecutableCreated && tools != null) {
                    ((IExecutable)tools).pop();
                }
            }
        }
        // Returns false when there is no PRObjectWrapperExtended attached, so the caller must copy
        // the content itself.
        return copiedInJava;
    }

    /**
     * Copy the Java Object wrapper attached to aSource and attach the copy to this page.
     * If the parent page embeds a Java class or is a special Java page, the copy is also
     * set on the parent page's wrapper.
     */
    private void copyJavaObjectWrapper(Map aSource) {
        if (aSource instanceof ClipboardPageBase) {
            PRObjectWrapper wrapper = ((ClipboardPageBase) aSource).getAttachedJavaObject(false);
            if (wrapper != null) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("copying attached Java object from " + ((ClipboardPageAPI) aSource).getReference() + " to " + getReference());
                }
                PRObjectWrapper wrapperCopy = null;
                try {
                    // this could return null
                    wrapperCopy = wrapper.prCopy();
                } catch (PRRuntimeException ex) {
                    // Runtime exceptions from the engine are rethrown unchanged so they are not
                    // wrapped twice.
                    throw ex;
                } catch (Exception ex) {
                    throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prCopy() for Java object attached to " + ((ClipboardPageBase) aSource).getReference() + ".  Message: " + ex.getMessage(), ex);
                }
                // A null copy attaches nothing and leaves the parent's wrapper untouched.
                if (wrapperCopy != null) {
                    ClipboardPageBase parentPage = (ClipboardPageBase) getParentPage();
                    if (    parentPage != null &&
                            (parentPage.extendsEmbedJavaClass() || parentPage.isSpecialJavaPage()) ) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("setting object in Java Page " + getReference());
                        }

                        boolean isExecutableCreated = false;
                        PublicAPI tools = null;

                        try {
                            PRThread thread = getThread();
                            if (thread != null) {
                                tools = thread.getPublicAPI();
                                if (tools == null) {
                                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                                    isExecutableCreated = true;
                                }
                            }
                            PRObjectWrapper parentWrapper = parentPage.getAttachedJavaObject();

                            // Within this branch the parent property is assumed non-null whenever
                            // a parent page exists.
                            if(getParentProperty().isListElement()) {
                            	int index = getParentProperty().indexOf();
                            	String listName = getParentProperty().getParentProperty().getName();
                            	// The wrapper gets a position one lower than indexOf(), so the
                            	// third list element (indexOf() 3) is set at 2. The list name
                            	// comes from the property that owns the element.
                            	parentWrapper.prSet(tools, getParentProperty(), listName, index-1, wrapperCopy);
                            }
                            else
                            	parentWrapper.prSet(tools, getParentProperty(), getParentProperty().getName(), wrapperCopy);
                        } catch (PRRuntimeException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
                        } finally {
                            if (isExecutableCreated && tools != null) {
                                ((IExecutable) tools).pop();
                            }
                        }

                    }
                    // The copy is attached only after the parent wrapper accepted it; if prSet
                    // fails, nothing is attached.
                    attachJavaObject(wrapperCopy);
                }
            }
        }
    }
    
    /**
     * Copies aSourceProp onto this page under the source property's name, with auto-population and
     * owning-thread resolution suppressed for the duration of the copy.
     */
    void putCopy(ClipboardPropertyAPI aSourceProp, boolean aAvoidChangeTracking,
            ClipboardPageBase aTopLevelDestinationPage,ReferencePropertyDuplicator referencePropertyDuplicator,
            ClipboardObject aProspectiveParent) {
        ClipboardPropertyImpl copyProp = null;
        String propName = aSourceProp.getName();
        
    	copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, aSourceProp, '?');
    	// A property with an empty name on a Group page is stored under the name "none".
    	if (propName.length() == 0 && isGroup()) {
        	propName = "none";
    	}
        /*
         * Disable auto population of the destination page and skip owning thread
         * resolution while the property is copied.
         */
        boolean originalAutoPopulateState = false;
        boolean skipOwningThreadResolution = false;
        IPRThread thread = (IPRThread)ThreadContainer.get();
        try {
        if (thread != null) {
        	originalAutoPopulateState = thread.getDisableAutoPopulate();
        	skipOwningThreadResolution = thread.shouldSkipOwningThreadResolution();
        	// Auto-population is switched off only if it was not already off, and the finally
        	// block restores it only in that case. Skip-owning-thread resolution is always forced
        	// on and always restored to the saved value.
        	if(!originalAutoPopulateState) {
        		thread.setDisableAutoPopulate(true);
        	}
        	thread.setSkipOwningThreadResolution(true);
        }
    	if (aAvoidChangeTracking) {
    		copyProp.mimic(aSourceProp, true, this, aTopLevelDestinationPage,true,true,referencePropertyDuplicator, aProspectiveParent);
    		// set the reference info of the property to null while it is being put on this page
    		ReferencePropertyLink.I restoreRef = null;
    		// Reference information is cleared while the copy is put on this page and restored in
    		// the finally block, even if put() throws, so the copy keeps its reference definition
    		// afterwards.
    		if (copyProp.isReferenceFlag()) {
    			restoreRef = copyProp.getmReferenceInformation();
    			copyProp.setmReferenceInformation(null);
    			copyProp.setmIsDefinedAsReference('n');
    		}
    		try {
    			put(true, propName,copyProp, false, false, true, true, true);
    		}
    		finally {
    			if (restoreRef != null) {
    				copyProp.setmReferenceInformation(restoreRef);
    				copyProp.setmIsDefinedAsReference('y');
    			}
    		}
    	} else {
	        // put prop in thru uncommitted way and then really set its content
        	put(true, propName, copyProp, true, false, true, false, false);
    		copyProp.mimic(aSourceProp, false, null, null,true,false,referencePropertyDuplicator, aProspectiveParent);
    	}
        } finally {
        	if(thread != null) {
            	thread.setSkipOwningThreadResolution(skipOwningThreadResolution);
        		if(!originalAutoPopulateState) {
                	thread.setDisableAutoPopulate(originalAutoPopulateState);
        		}
        	}
        }
    }

    /**
     * Remove the property referenced by aReference, tracking the change.
     *
     * @param aReference property reference; must be a String
     */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object remove(Object aReference) {
		// Only String references are accepted. The removal is tracked and respects both protection
		// and read-only status.
		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference",
					getClass().getName(), "remove(Object)",
					"must be a String.  page: " + getReference());
		}
		return removeOverride((String)aReference,false,true,false);
	}

    /**
     * Remove property with the indicated name (aReference).
     *
     * @param aReference    the name of the property to be removed
     * @param aOverrideProtection if true, this will succeed even if property is protected,
     *                            if false, this will fail if property is marked protected.
     * @param aTrackChange        true if a change is tracked
     * @param aBypassReadOnly     true to remove even from a read-only page
     */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object removeOverride(String aReference, boolean aOverrideProtection,
			boolean aTrackChange, boolean aBypassReadOnly) {
        ClipboardPropertyImpl prop = null;

        // A null or empty reference is rejected before any lookup.
        if (aReference == null || aReference.length() == 0) {
            throw new InvalidParameterException("aReference", getClass().getName(),
                    "remove(String, boolean, boolean, boolean)", "cannot be empty or null.  page: " + getReference());
        }
        // References that are not atomic names are resolved and removed through the property reference
        else if (!PropertyReferenceImpl.isAtomicName(aReference)) {
        	// A non-atomic reference, such as a path, is resolved and removed through the property
        	// reference instead of this page's content map.
        	PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
        	ref.remove(this);
        }
        else {
	        aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
	        // The tracked path runs when a change must be recorded, protection must be checked, or
	        // the page is synchronized. Otherwise the faster untracked branch removes the entry
	        // directly.
	        if (aTrackChange || !aOverrideProtection || isSynchronized()) {
	        	List<ReferenceAndContext> ref = null;
	        	// The property is expanded and its references captured before removal, because
	        	// resetReferenceInformation() below clears them and the deletion tracking needs
	        	// them.
	        	prop = (ClipboardPropertyImpl)expand(aReference);
	        	if (prop != null) {
					// These checks throw only when the property exists; removing an absent name
					// from a synchronized or protected context falls through without error.
					if (isSynchronized()) {
		                throw new UnmodifiablePropertyException(this.getReference(),getClass().getName(),
						"remove(String, boolean, boolean, boolean)","property on sychronized page cannot be removed");
	                }
                    if (!aOverrideProtection && prop.hasAccessReserved()) { // Cannot remove reserved properties
                        throw new UnmodifiablePropertyException(this.getReference(),getClass().getName(),
                                                "remove(String, boolean, boolean, boolean)","property is reserved");
                    }
					if (!aOverrideProtection && prop.hasAttrProtected()) { // Cannot remove protected properties
		                throw new UnmodifiablePropertyException(this.getReference(), getClass().getName(), "removeFromReadOnly(String, boolean)",
		                        "property is protected");
	                }
					if (aTrackChange) {
						ref = prop.getAllReferences();
					}
					else if ((isGroup()||isPageList()) && PREngineProvider.getSession().maybeTrackChangeForAjaxDrift(this)) {
						// Keep the full references of a property removed from a Group page
						// or Page List so the deletion can be relayed to the client.
						ref = prop.getAllReferences();
					}
	        	}

	            prop = (ClipboardPropertyImpl)mContent.remove(aReference);
	            if (prop != null) {
	            	// The property is taken out first so its existence can be checked; on a
	            	// read-only page it is put back under the same name before ReadOnlyException
	            	// is thrown, leaving the content unchanged.
	            	if (!aBypassReadOnly && isReadOnly()) {
	            		mContent.put(aReference, prop);
		    			throw new ReadOnlyException(getReference(), getClass().getName(), "remove(String, boolean, boolean, boolean)");
		    		}
	            	// On a Group page, change tracking is attributed to the parent page rather
	            	// than to the group itself.
	            	ClipboardPage parentPage = this;
	            	if (isGroup()) {
	            		parentPage = getParentPage();
	            	}
		    		prop.resetReferenceInformation();
		    		mContent.remove(aReference);
	            	if (aTrackChange) {
	            		prop.trackDeletion(ref, parentPage, getParentProperty());
	            	}
		    		prop.trackChangesForStorageStream(parentPage, true);
	            	prop.trackAddOrDeleteForAJAXStreams(ref, getParentPage(), getParentProperty());
		    		prop.setParent(null);
	            }
	            // Wrapper removal runs whether or not the property was found in mContent.
	            removeFromWrapper(aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
	        } else {
	        	// Untracked removal with protection overridden on a page that is not synchronized
            	prop = (ClipboardPropertyImpl)mContent.remove(aReference);
            	if (prop != null) {
            		ClipboardPage parentPage = this;
            		if (isGroup()) {
            			parentPage = getParentPage();
            		}
            		prop.resetReferenceInformation();
            		prop.trackChangesForStorageStream(parentPage, true);
            		prop.setParent(null);
            		prop.setTopLevelPageCache(null);
            	}
            	else {
            		// A name not found in mContent may still exist only in the page's stream form,
            		// so it is removed there instead.
            		removeFromStream(aReference);
            	}
            	removeFromWrapper(aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
	        }
        }
        // Always returns null, not the removed property.
        return null;
    }

    /**
     * This is a common private method used by removeOverride to remove a property from the wrapper associated
     * to this page after removal from the content list.
     * @param aReference - The property to be removed
     * @param aOverrideProtection - Override protection flag
     * @param aTrackChange - Change tracking flag
     * @param aBypassReadOnly - Read only flag
     */
	private void removeFromWrapper(String aReference,
			boolean aOverrideProtection, boolean aTrackChange,
			boolean aBypassReadOnly) {
		/**
         * Handling for Embed Java Objects
         */
        if (isSpecialJavaPage()) {
        	// Only embedded-Java pages with an extended wrapper are updated. On a Group page, the
        	// group's name is passed as well.
        	PRObjectWrapper wrapper = getAttachedJavaObject();
            if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
        		if (oLog.isDebugEnabled()) {
                    oLog.debug("Removing property from wrapper " + getReference());
                }
        		PRThread thread = getThread();
    			PublicAPI tools = null;
    			boolean isExecutableCreated = false;
    			try {
					if (thread != null) {
						tools = thread.getPublicAPI();
						if (tools == null) {
							tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
							isExecutableCreated = true;
						}
					}
					ClipboardProperty parent = getParentProperty();
					if (parent != null) {
    					parent.getMode();
    				}
                    if (isGroup())
                        ((PRObjectWrapperExtended) wrapper).prRemove(tools, this, getName(), aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
                    else
                    	((PRObjectWrapperExtended) wrapper).prRemove(tools, this, aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
    			} catch (Exception ex) {
	                // Every exception from the wrapper, including runtime ones, is wrapped here.
	                throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prRemove() for Property " + getName() + ".  Message: " + ex.getMessage(), ex);
	            }
                finally {
                    if (isExecutableCreated && tools != null) 
                        ((IExecutable)tools).pop();
                }
        	}
        }
	}

    /**
     * Detach this page from its parent.
     */
    @Override
    void removeExpandedPage() {
    	setParent(null);
	}
    

    // start page messages

    /**
     * @see ClipboardPage
     *
     * @param aMsgDescr String message description
     * @return boolean indication
     */
    @Override
    public boolean addMessage(String aMsgDescr)
    {
        return addMessage(aMsgDescr, false);
    }
    
    /**
     * Add a page message and bypass the read-only check (if aBypassReadOnly is true).
     * 
     * @param aMsgDescr
     * @param aBypassReadOnly
     * @return true
     */
    boolean addMessage(String aMsgDescr, boolean aBypassReadOnly)
    {
        return addMessage(aMsgDescr,null,aBypassReadOnly);
    }

    /**
     * @see ClipboardPage
     *
     * @param aMsgDescr String message description
     * @param aFieldName String property field name
     * @param aClassName String class of page
     * @return boolean indication
     */
    @Override
    public boolean addMessage (String aMsgDescr, String aFieldName, String aClassName)
    {
        return addMessage(aMsgDescr, aFieldName,false);
    }

    /**
     * @see ClipboardPage
     *
     * @param aSourceID String message source id
     * @param aMsgDescr String message description
     * @param aPropName String property name
     * @param aClassName String class name
     * @return boolean indication
     */
    @Override
    public boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aClassName)
    {
        return addMessage(aSourceID, aMsgDescr, aPropName,false,null);
    }

    /**
     * Add message got the field name regardless of the read-only check or not. 
     * 
     * @param aMsgDescr
     * @param aPropName
     * @param aBypassReadOnly
     * @return  true
     */
    boolean addMessage(String aMsgDescr, String aPropName, boolean aBypassReadOnly)
    {
        return addMessage(null,aMsgDescr,aPropName,aBypassReadOnly,null);
    }

    /**
     * Add a page message with a key.
     *
     * @param aMsgDescr String message description
     * @param aPzInsKey String pzInskey of corresponding instance of data transform rule in messages per spec
     * @return boolean indication
     */
    @Override
    public boolean addMessageWithKey(String aMsgDescr,
                                     String aPzInsKey)
    {
        return addMessage(null, aMsgDescr, null,false,aPzInsKey);
    }

    /**
     * Add a page message with a key.
     *
     * @param aMsgDescr String message description
     * @param aFieldName String property field name
     * @param aClassName String class name
     * @param aPzInsKey String pzInskey of corresponding instance of data transform rule in messages per spec
     * @return boolean indication
     */
    @Override
    public boolean addMessageWithKey(String aMsgDescr, String aFieldName,
            String aClassName, String aPzInsKey) {
    	return addMessage(null, aMsgDescr, aFieldName, false, aPzInsKey);
    }
    
    /**
     * Add a page message with a source id and a key.
     * 
     * @param aSourceID - the source id of the message
     * @param aMsgDescr - the message description
     * @param aFieldName - The property to which the message should be associated
     * @param aPzInsKey - the key appended to the message
     * @return Added Status
     */
    @Override
    public boolean addLocalizedMessageWithKey(
            String aSourceID, String aMsgDescr, String aFieldName, String aPzInsKey) {
        return addMessage(aSourceID, aMsgDescr, aFieldName, false, aPzInsKey);
    }
    
    /**
     * @see ClipboardPage
     *
     * @param aSourceID String message source id
     * @param aMsgDescr String message description
     * @param aPropName String property name
     * @param aBypassReadOnly boolean indication to bypass the read-only check
     * @param aPzInsKey String pzInskey of corresponding instance of data transform rule in messages per spec
     * @return boolean indication
     */
    boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, boolean aBypassReadOnly, String aPzInsKey)
    {
        if (aMsgDescr == null)
        {
            throw new InvalidParameterException("aMsgDescr",getClass().getName(), "addMessage(String)", "cannot be null.  page: " + getReference());
        }

        if (getMessages() == null)
        {
            setMessages(new LinkedList());
        }
        StringBuilder msg = StringBuilderFactory.acquire();

        if (aPropName == null || aPropName.length() == 0)
        {
            // A leading "(...)" prefix is replaced with this page's class. For example,
            // "(Old-X)Value missing" on class Data-Y becomes "(Data-Y)Value missing". With no ")"
            // present, indexOf returns -1, the offset becomes 0 and nothing is stripped.
            if(aMsgDescr.startsWith("(") && getClassName() != null)
            {
                int msgStringIdx = aMsgDescr.indexOf(")");
                msgStringIdx = msgStringIdx + 1;
                aMsgDescr = aMsgDescr.substring(msgStringIdx);
                msg.append("(" + getClassName() + ")");
            }
            else
            {
                // If the class name is null, string concatenation produces the prefix "(null)".
                msg.append("(" + getClassName() + ")");
            }


            msg.append(aMsgDescr);
        }
        else
        {
            String className = getClassName();
            // Property messages take the form "\t[Class.prop]descr", for example
            // "\t[Data-Y.Amount]must be positive".
            msg.append("\t[").append(className).append('.').append(aPropName).
            append(']').append(aMsgDescr);
        }

        if( aPzInsKey != null && aPzInsKey.length() > 0 )
        {
        	// A non-empty key is appended after '|', for example "...descr|KEY".
        	msg.append( '|' ).append( aPzInsKey );
        }

        addToMessageList(aSourceID, StringBuilderFactory.exchangeForString(msg));

        StorageStream stream = getPropertyStream();
        // notify source-based stream that page message changed
        if (stream != null) {
            stream.notePageMessageChanged();
        }

        // Any added message marks the page invalid. The method always returns true, even when the
        // text was dropped as a duplicate.
        setValid(false);
        return true;
    }

    /**
     * This method adds message to list of messages by making sure that there is no duplication
     * @param aSourceId
     * @param aMsgDescr
     */
    @Override
    public void addToMessageList(String aSourceId, String aMsgDescr)
    {
        List messages = getMessages();
        if(messages == null)
        {
        	messages = new LinkedList();
            setMessages(messages);
        }

        int size = messages.size();

        for (int i = 0; i < size; i++)
        {
            String[] currentDescr = (String[])messages.get(i);
            // Duplicates are detected by description alone, so the same text from a different
            // source id is not added again.
            if (currentDescr[1].equals(aMsgDescr))
            {
                return;
            }
        }

        // add new page message only if not a duplicate
        String[] descr = new String[2];
        descr[0] = aSourceId; descr[1] = aMsgDescr;
        messages.add(descr);
        ClipboardPageAPI topPage = (ClipboardPageAPI)getTopLevelPage();
        // flag the top-level page that a child page holds page messages
        if(topPage != null)
        {
            // The top-level page is flagged only when a message is actually added.
            topPage.setFlagForPageMessagesInChildPages(true);
        }
    }

    /**
     * @param aSourceId    String messageID
     * @return boolean indication
     */
    @Override
    public boolean clearMessage(String aSourceId)
    {
        List messages = getMessages();
        if (messages == null)
        {
            return false;
        }

        int size = messages.size();

        for (int i = 0; i < size; i++)
        {
            String[] currentDescr = (String[])messages.get(i);
            // Only the first message with this source id is removed. A null aSourceId never
            // matches.
            if (currentDescr[0] != null && currentDescr[0].equals(aSourceId))
            {
                messages.remove(i);

                StorageStream stream = getPropertyStream();
                // notify source-based stream that page message changed
                if (stream != null) {
                    stream.notePageMessageChanged();
                }

                if (messages.size() == 0)
                {
                    // An emptied message list is replaced with null so getMessages() reports no
                    // messages.
                    setMessages(null);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * @see ClipboardPage#clearMessage
     *
     * @param aSourceIdMustStart starts of ID that should be compared
     * @param aSourceIdDoesntStart array of starts of ID that should not be compared
     * @return boolean indication
     */
    @Override
    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart)
    {
        List messages = getMessages();
        if (messages == null) {
            return false;
        }

        boolean deletedAtLeastOneMessage = false;
        for (int i = 0; i < messages.size(); i++)
        {
            String[] currentDescr = (String[])messages.get(i);
            // aSourceIdMustStart must be non-null whenever any message has a source id, because
            // startsWith(null) throws NullPointerException.
            if (currentDescr[0] != null && currentDescr[0].startsWith(aSourceIdMustStart))
            {
                boolean matchesAtLeastOne = false;
                // A null exclusion array excludes nothing.
                if (aSourceIdDoesntStart != null)
                {
                    for (int j = 0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++)
                    {
                        matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
                    }
                }

                if (!matchesAtLeastOne)
                {
                    messages.remove(i);
                    deletedAtLeastOneMessage = true;
                    // Stepping back after removal keeps the next message, which shifted into slot
                    // i, from being skipped.
                    i--;
                }
            }

        }
        if (deletedAtLeastOneMessage)
        {
            StorageStream stream = getPropertyStream();
            // notify source-based stream that page message changed
            if (stream != null) {
                stream.notePageMessageChanged();
            }

            if (messages.size() == 0)
            {
                setMessages(null);
            }
        }

        return deletedAtLeastOneMessage;
    }

    // end PAGE MESSAGE INTERFACE

    /**
     * @see ClipboardPage
     *
     * @return byte[] stream of data
     * @throws InvalidStreamError on invalid stream
     */
    @Override
    public byte[] getStreamForm() throws InvalidStreamError
    {
        boolean force = false;
        ClipboardPage tlp = getTopLevelPage();
        // Encoding is forced when the top-level page's class starts with "Code-".
        if(tlp != null && tlp.getClassName().startsWith("Code-")){
            force = true;
        }

        return StorageStreamCommonImpl.encode(this, 'D',false,force);
    }

    /**
     * @see ClipboardPage
     *
     * @param aIsPassivation not used; the stream is always encoded for passivation
     * @return byte[] stream of data
     * @throws InvalidStreamError on invalid stream
     */
    @Override
    public byte[] getStreamForm(boolean aIsPassivation) throws InvalidStreamError
    {
        ClipboardPageAPI.GetStreamFormParameter parameterObject = new ClipboardPageAPI.GetStreamFormParameter();
        // Passivation is set to true regardless of aIsPassivation.
        parameterObject.mIsPassivation = true;
        return getStreamForm(parameterObject);
    }

    /**
     * Encode this page using the given encode parameters.
     */
    @Override
    public byte[] getStreamForm(PageEncodeParameters aParameterObject) throws InvalidStreamError
    {
        boolean force = false;
        ClipboardPage tlp = getTopLevelPage();
        if(tlp != null && tlp.getClassName().startsWith("Code-")){
            force = true;
        }

        return StorageStreamCommonImpl.encode(this, 'D',false,force, (ClipboardPageAPI.GetStreamFormParameter) aParameterObject);
    }
    /**
     * @see ClipboardPage
     *
     * @param aVersion char code for encoder to use
     * @param aSortProperties boolean TRUE indicates this stream is not to be used
     *      with the assumption that the properties are in original sequence.
     *      FALSE allows for encoding with a property sequence other than the original.
     *
     * @return byte[] stream of data
     * @throws InvalidStreamError on invalid stream
     */
    @Override
    public byte[] getStreamForm(char aVersion, boolean aSortProperties) throws InvalidStreamError
    {
        return StorageStreamCommonImpl.encode(this, aVersion, aSortProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSerializableByDirectStream()
    {
        return true;
    }

    /**
     * Add message to property
     *
     * @param aMsgDescr String message description
     * @param aReference String property reference
     * @return true if aReference was found and message added
     */
    @Override
    public boolean addMessage(String aMsgDescr, String aReference)
    {
        ClipboardProperty prop = null;

        boolean originalState = false;
        PRThread thread = null;
        try {
	        thread = getThread();
	        if (thread != null) {
	        	// Auto-population is disabled so that looking up aReference does not populate the
	        	// page. The finally block always restores the saved state.
	        	originalState = thread.getDisableAutoPopulate();
	        	if(!originalState) {
	        		thread.setDisableAutoPopulate(true);
	        	}
	        }
	        prop = getProperty(aReference);
	        if (prop != null) {
	            prop.addMessage(aMsgDescr);
	            setValid(false);
	        }

	        // Returns false when aReference does not resolve to a property; no message is added
	        // then.
	        return prop != null;
        } finally {
        	if(thread != null) {
        		thread.setDisableAutoPopulate(originalState);
        	}
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearMessages()
    {
    	// A read-only page is left completely unchanged, including its messages, validity and
    	// child-message flag.
    	if (isReadOnlyFlag()) {
    		// messages are not cleared on read-only pages
    		return;
    	}
        setMessages(null);
        if (mActivePropertyStream != null) {
        	try {
				// Messages held in the unexpanded stream are cleared as well as those already on
				// the page.
				mActivePropertyStream.clearMessages(false, this);
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException("invalid stream error while trying to expand page \"" + getReference() + "\": " + e.getMessage());
			}
        }
        if (mContent != null && mContent.size() > 0) {
            PRThread lThread = getThread();
            boolean autoPopulateStatus = lThread != null ? lThread.getDisableAutoPopulate() : false;
            try {
                if (lThread != null) {
                    lThread.setDisableAutoPopulate(true);
                }

                Collection propCollection = mContent.values();
                // The loop iterates over a snapshot array, so clearing property messages cannot
                // disturb the iteration of mContent's values.
                Object[] array = ObjectArrayFactory.acquire(propCollection.size());
                propCollection.toArray(array);
                for (Object element : array) {
                    ClipboardProperty prop = (ClipboardProperty) element;
                    prop.clearMessages();
                }
            } finally {
                if (lThread != null) {
                    lThread.setDisableAutoPopulate(autoPopulateStatus);
                }
            }
        }
        // After clearing, the page is marked valid and the child-page message flag is reset.
        setValid(true); // clearing the messages sets the page valid

        setPageMessagesInChildPagesFlag(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearPageMessages(boolean aClearEmbeddedPageMessages)
    {
        boolean originalState = false;
        PRThread thread = null;
        try {
	        thread = getThread();
	        if (thread != null) {
	        	originalState = thread.getDisableAutoPopulate();
	        	if(!originalState) {
	        		thread.setDisableAutoPopulate(true);
	        	}
	        }
	        clearPageMessagesInner(aClearEmbeddedPageMessages);
        } finally {
        	if(thread != null) {
        		// Auto-population is restored to the saved state even if clearing throws.
        		thread.setDisableAutoPopulate(originalState);
        	}
        }
    }

}
