package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.dictionary.CacheBridge;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.text.Collator;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

//START CHECKSTYLE:OFF /*suppress warning since the # methods cannot be reduced more*/
public class ClipboardPageImpl extends ClipboardPageBase
                            implements ClipboardPageAPI, ClipboardPage
//END CHECKSTYLE:ON
{
    //Active expanded properties hash
    HashMap mContent;

    //Object type (fully-qualified name)
    protected String mObjectClass;

    /** The stream that the page was loaded from, in various states of expansion during page usage.
     *  Not always non-null.
     */
    StorageStream mActivePropertyStream;//This could be either a Direct or a Property stream
	
    //If this is null, you should try to set it (by calling getClassInfo) before using it.
    protected CacheBridge mCacheBridge;


    /**
     * Checks cheapest first: the page's own messages, then the stream's, and only then expanded
     * properties. With aConsiderPropMessages false, no property is expanded or visited. A corrupt
     * stream surfaces as PRRuntimeException, not InvalidStreamError.
     */
    private boolean hasMessagesInner(boolean aConsiderPropMessages) {
        // Check the stream directly for messages instead of expanding the whole page.

        // Check page messages
        List messages = getMessages();
        if (messages != null && !messages.isEmpty()) {
            return true;
        }

        if (mActivePropertyStream != null) { // If stream exists, check stream messages only
            try {
                if (mActivePropertyStream.hasMessages()) {
                    return true;
                }
            } catch (InvalidStreamError e) {
                throw new PRRuntimeException("Caught error while checking if stream has messages \"" + getReference() + "\": " + e.getMessage());
            }
        }

        // Check property messages if aConsiderPropMessages is true
        if (aConsiderPropMessages) {
            // expand only the properties of the stream that carry messages
            if (mActivePropertyStream != null) {
                // DirectStreamContainerV7 is tested before DirectStreamContainer. Only the V7 call
                // can report a bad stream.
                if (mActivePropertyStream instanceof DirectStreamContainerV7) {
                        try {
                            ((DirectStreamContainerV7) mActivePropertyStream).expandPropertiesWithMessages(false, this);
                        } catch (BadStreamDataException e) {
                            throw new PRRuntimeException("Bad stream encountered while expanding page with messages", e);
                        }
                }
                else if (mActivePropertyStream instanceof DirectStreamContainer) {
                    ((DirectStreamContainer) mActivePropertyStream).expandPropertiesWithMessages(this);
                }
            }

            if (mContent != null && mContent.size() > 0) {
                // Iterate over a copy of the values, since checking messages may modify the content.
                Collection propCollection = mContent.values();
                // The values are copied into a pooled array so that reading a property can change
                // mContent without disturbing the loop. The array goes back to the pool in
                // finally, even when a check throws or returns early.
                Object[] array = ObjectArrayFactory.acquire(propCollection.size());
                try{
                    propCollection.toArray(array);
                    for(Object element : array){
                        ClipboardPropertyAPI prop = (ClipboardPropertyAPI)element;
                        if(prop.hasMessages()){ return true;}
                        if(prop.isPage()){
                            ClipboardPage page = prop.getPageValue();
                            if(page.hasMessages()){ return true;}
                        }else if(prop.isList()){
                            // Must not expand a lightweight list here
                            if(!prop.isLightweight()){
                                // List elements are checked one level deep here. Pages inside them
                                // recurse through their own hasMessages().
                                Iterator listIterator = prop.iterator();
                                while(listIterator.hasNext()){
                                    ClipboardPropertyAPI listProp = (ClipboardPropertyAPI)listIterator.next();
                                    if(listProp.hasMessages()){ return true;}
                                    if(listProp.isPage()){
                                        ClipboardPage page = listProp.getPageValue();
                                        if(page.hasMessages()){ return true;}
                                    }
                                }
                            }
                        }
                    }
                }finally{
                    ObjectArrayFactory.release(array);
                }
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     *
     * Expands page values to check the messages, see hasMessages(false) for a lower cost method.
     *
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#hasMessages()
     */
    @Override
	public boolean hasMessages() {
        return hasMessages(true);
    }


	/**
	 * The page's own flag is set first. A non-recursive call stops there.
	 */
	@Override
	public void setAsSpecialJavaPage(boolean aValue, boolean aRecursively) {
		setBooleanFlag(8192L, aValue);

		if (!aRecursively) {
			return;
		}

		// Auto-populate is disabled during the walk so that reading properties does not populate
		// them. The prior setting is restored in finally, even if expansion throws.
		PRThread aThread = getThread();
		boolean isAutoPopulateDisabled = aThread != null ? aThread.getDisableAutoPopulate() : false;
        try {
			if (aThread != null) {
                aThread.setDisableAutoPopulate(true);
			}
			// create the properties explicitly before walking them
			this.expandAll(true);

			if (mContent != null && mContent.size() > 0) {
                Collection propCollection = mContent.values();
				Object[] array = ObjectArrayFactory.acquire(propCollection.size());
				try{
					propCollection.toArray(array);
					for(Object element : array){
						ClipboardPropertyImpl prop = (ClipboardPropertyImpl)element;

						// Virtual properties are never flagged themselves, and their lists are not
						// walked.
						if (!prop.isVirtualProperty()) {
							prop.setAsSpecialJavaProperty(aValue);
						}

						if(prop.isPage()){
							ClipboardPageAPI page = (ClipboardPageAPI)prop.getPageValue();
							// A child that is already a special Java page is replaced by a plain
							// clipboard copy before recursing.
							if (page.isSpecialJavaPage()) {
								// replace the wrapped page by a plain clipboard copy
								dissolveWrapperToClipboard(page);
							}
							page.setAsSpecialJavaPage(aValue, aRecursively);

						}else if(prop.isList() && !prop.isLightweight() && !prop.isVirtualProperty()){
							Iterator listIterator = prop.iterator();
							while(listIterator.hasNext()){
								ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)listIterator.next();
								if(listProp.isPage()){
									ClipboardPageAPI page = (ClipboardPageAPI)listProp.getPageValue();
									if (page.isSpecialJavaPage()) {
										// replace the wrapped page by a plain clipboard copy
										dissolveWrapperToClipboard(page);
									}
									page.setAsSpecialJavaPage(aValue, aRecursively);
								}else{
									listProp.setAsSpecialJavaProperty(aValue);
								}
							}
						}

					}
				}finally{
					ObjectArrayFactory.release(array);
				}
			}
        }
        finally {
            if (aThread != null) {
                aThread.setDisableAutoPopulate(isAutoPopulateDisabled);
            }
        }
	}

	/**
	 * This does nothing without a thread or a PRObjectWrapperExtended. Otherwise the page's
	 * properties are copied into a new page, which replaces the value of the parent property.
	 */
	private void dissolveWrapperToClipboard(ClipboardPage page) {
		PRObjectWrapper wrapper = page.getAttachedJavaObject();
		PRThread thread = getThread();
		if (thread != null && wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
			ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI) page.getParentProperty();
			ClipboardPage tempPage = ClipboardPageFactoryImpl.acquire(parentProperty);
			tempPage.putAll(page);
			parentProperty.setValueOverride(tempPage, false, true, true, false);
		}
	}

	/**
     * Checks the mentioned property for messages.
     * Note: Will access the property and cause lazy expansion.
     */
    @Override
	public boolean hasMessages(String aReference){
        // Auto-populate is suppressed only while the property is looked up. The original state is
        // restored in finally. An absent property reports no messages.
        boolean hasMessages = false;
        boolean originalState = false;

        // Auto-population is disabled while the property is looked up.
        PRThread thread = null;

        try{
            thread = getThread();   // may be null

            if ( thread != null ){
                originalState = thread.getDisableAutoPopulate();
                if(! originalState )
                    thread.setDisableAutoPopulate(true);
            }

            ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getIfPresent( aReference );
            if (prop != null ) {
                hasMessages = prop.hasMessages();
            }

            return hasMessages;
        }finally{
            if ( thread != null )
                thread.setDisableAutoPopulate(originalState);
        }

    }

    /**
     * Clears messages from property corresponding to reference.
     * @param aReference  The reference we want to look for messages.
     */
    @Override
	public void clearMessages(String aReference){
        // This mirrors hasMessages(String). A missing property is a no-op, and auto-populate is
        // restored even if clearing throws.
        boolean originalState = false;

        PRThread thread = null;
        try{
            thread = getThread();   // may be null

            if( thread != null )
            {
                originalState = thread.getDisableAutoPopulate();
                if(! originalState)//If already true don't have to set again.
                    thread.setDisableAutoPopulate(true);
            }

            ClipboardPropertyAPI p = (ClipboardPropertyAPI) getIfPresent(aReference);
            if( p != null )
                p.clearMessages();
        }finally{
            if ( thread != null )
                thread.setDisableAutoPopulate(originalState);

        }
    }

    /**
     * Clears value from property corresponding to reference.
     * @param aReference  The reference we want to delete value.
     */
    @Override
	public void clearValue(String aReference){
            // A missing property is a no-op.
            ClipboardPropertyAPI p = (ClipboardPropertyAPI) getIfPresent(aReference);
            if( p != null )
                p.clearValue();
        }


    /**
     * Gets the byte array containing the current property stream
     */
    @Override
	public byte[] getActiveStream()
    {
    	// Returns null when the page was not loaded from a stream.
    	if ( mActivePropertyStream != null ){
		return mActivePropertyStream.getByteArray();
		}
    	return null;
    }

    /**
     * Returns a copy of the original stream of mActivePropertyStream.
     * @return StorageStream - copy of the original stream, or null if there is no stream
     */
    @Override
	public StorageStream getOriginalPropertyStream()
    {
        // Returns null when the page was not loaded from a stream.
        if ( mActivePropertyStream == null ){
            return null;
        }
        return mActivePropertyStream.copyOfOriginalStream();
    }

    /**
     * Gets the byte array containing the current property stream
     * @see com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI#getOriginalStream()
     */
    @Override
	public byte[] getOriginalStream()
    {
    	if ( mActivePropertyStream != null ){
    		return mActivePropertyStream.getByteArray();
		}
    	return null;
    }

    /**
     * Gets the current active PropertyStream
     */
    @Override
	public StorageStream getPropertyStream()
    {
        return mActivePropertyStream;
    }

    /**
     * Gets the property reference of this page in context of the larger Clipboard.
     */
    @Override
	public String getReference()
    {
        // An embedded page takes its reference from the parent property. A top-level page uses its
        // own name.
        ClipboardProperty p = getParentProperty();
        if(p!=null) return p.getReference();
        return getName();
    }

    /*
     * Checks if <ClipboardPage> is embedded within property
     */
    @Override
	public boolean isEmbedded(){
        ClipboardObject o = getParent();
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks if <ClipboardPage> is group
     */
    @Override
	public boolean isGroup(){
        ClipboardObject o = getParent();
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return propParent.isGroup();
        } else {
            return false;
         }
    }

    /**
     * Checks if <ClipboardPage> is embeded object
     */
    @Override
	public boolean isObjectGroup(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            // Mode codes are case sensitive. 'O' is an object group, 'G' a page group, 'g' a
            // string group, and 'L' a page list.
            return (propParent.checkMode() == 'O');
        }
        return false;
    }

    /**
     * Checks if <ClipboardPage> is embeded page group
     */
    @Override
	public boolean isPageGroup(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode() == 'G');
        }
        else {
            return false;
        }
    }

    /**
     * What group mode is the immediate parent property of this page.  '?' is returned if the parent is not a property.
     */
    public char getGroup(){
        // A page whose parent is not a ClipboardPropertyImpl, such as a top-level page, reports
        // '?'.
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode());
        }
        else {
            return '?';
        }
    }

    /**
     * Checks if <ClipboardPage> is embeded page list
     */
    public boolean isPageList(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode() == 'L');
        }
        else {
            return false;
        }
    }

    /**
     * Checks if <ClipboardPage> is string group
     */
    @Override
	public boolean isStringGroup(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode() == 'g');
        }
        else {
            return false;
        }
    }

    /**
     * Returns the previous read-only state. When nothing changes, that is the current flag.
     * Otherwise it is !aValue. The page change indicator is reset whenever aValue is true, even if
     * the page was already read only. Only properties already in mContent are visited.
     */
    @Override
	public boolean setIsReadOnly( boolean aValue ){

        // Setting the page read only resets the page change indicator.
        if(aValue == true){
            resetPageChangeIndicator();
        }

        if(aValue == isReadOnlyFlag() ){
            return isReadOnlyFlag() ;
        }else{
            setReadOnlyFlag(aValue);
            Iterator iterator = mContent.values().iterator();
            while (iterator.hasNext()) {
                ((ClipboardPropertyImpl)iterator.next()).setIsReadOnly(aValue);
            }
            return !(aValue);
        }
    }

    /**
     * Properties named in exceptedProperties are made writable, whatever aValue is. A null set
     * means no exceptions. The return value is always !aValue.
     */
    @Override
	public boolean setIsReadOnly( boolean aValue, Set<String> exceptedProperties ){

        // Setting the page read only resets the page change indicator.
        if(aValue == true){
            resetPageChangeIndicator();
        }

        Iterator iterator = mContent.values().iterator();
        while (iterator.hasNext()) {
            ClipboardPropertyImpl prop = (ClipboardPropertyImpl)iterator.next();
            if(exceptedProperties != null && exceptedProperties.contains(prop.getName())){
                prop.setIsReadOnly(false);
            }
            else{
            prop.setIsReadOnly(aValue);
            }
        }

         return !(aValue);
    }

    /**
     * Checks to see if the page is read only.
     */
    @Override
	public boolean isReadOnly() {
        return isReadOnlyFlag();
    }

    @Override
	public boolean isValid(){
        return getBooleanFlag(2097152L);
    }

    @Override
	public boolean needsValidation(){
        return getBooleanFlag(1048576L);
    }

    /**
     * -1 clears both flags (invalid), 0 means validation is needed, and 1 means valid. Any other
     * value leaves both flags as they are.
     */
    public void setPageStatus(int pageStatus) {

        switch(pageStatus) {
        case -1: 
            setBooleanFlag(1048576L, false);
            setBooleanFlag(2097152L, false);
            break;
        case 0: 
            setBooleanFlag(1048576L, true);
            setBooleanFlag(2097152L, false);
            break;
        case 1: 
            setBooleanFlag(1048576L, false);
            setBooleanFlag(2097152L, true);
            break;
        }
    }

    /**
     * This reverses setPageStatus. The needs-validation flag is checked first, so it wins if both
     * flags happen to be set.
     */
    @Override
    int getValidity() {
        if (needsValidation()) {
            return 0;
        }

        if (isValid()) {
            return 1;
        }

        return -1;
    }

    /**
     * The stream is notified only when the valid flag actually changes. Invalidating a page that
     * was valid or awaiting validation also invalidates its parent page, unless the parent
     * property has a type-distinct page. The recursion stops at the first ancestor that is already
     * invalid, because that page is neither valid nor pending.
     */
    @Override
	public void setValid(boolean aValid){
        // The stream is told about the change only when the validity flag changes

        if (isValid() ^ aValid) {
            StorageStream stream = getPropertyStream();

            if (stream != null) {
                stream.notePageMessageChanged();
            }
        }

        if (aValid) {
            setPageStatus(1);
        } else if (isValid() || needsValidation()) {
            ClipboardProperty parentProp = getParentProperty();
            if ((parentProp != null) && (parentProp instanceof ClipboardPropertyBase) && (!((ClipboardPropertyBase)parentProp).getPropertyInfo().hasTypeDistinctPage())) {
                // An invalid embedded page also invalidates its parent page.
                ClipboardPageImpl parentPage = (ClipboardPageImpl) parentProp.getParentPage();
                if (parentPage != null) {
                    parentPage.setValid(false);
                }
            }
            // The parent is invalidated before this page's own status drops to -1. Until then,
            // this page still reads as valid or pending.
            setPageStatus(-1);
        }

    }


    /**
     * Get a set which contains the names of properties in this page.
     * This does not cause all properties to be internalized, but does provide a set of
     * properties in the property stream, plus any additional ones if this page is external.
     * This allows code to copy properties "only as needed".
     */
    @Override
	public Set keySet()
    {
        // This is the union of expanded properties, wrapper-provided names, and names still in the
        // stream. Building it does not expand anything. Duplicates collapse in the HashSet.
        Set keySet = new HashSet();
        keySet.addAll(mContent.keySet());

        // special java pages will take keys from
        // java objects which contain the data
        if (isSpecialJavaPage()) {
            getKeySetFromWrapper(keySet);
        }
        
        Set streamKeySet = null;
        if(mActivePropertyStream != null)
            streamKeySet = mActivePropertyStream.keySet();

        if (streamKeySet != null)
        {
            keySet.addAll(streamKeySet);
        }

        return new PropertySet(this,keySet,false);
    }

    /**
     * Adds the attached Java object's property names to keySet. This happens only for a
     * PRObjectWrapperExtended. If the thread has no PublicAPI, a temporary executable is created
     * and popped in finally. With no thread, null tools are passed.
     */
    @SuppressWarnings("unchecked")
    void getKeySetFromWrapper(Set keySet) {
        Set<String> propNamesFromWrapper = null;

        PRObjectWrapper wrapper = getAttachedJavaObject();
        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
            PRThread thread = getThread();
            PublicAPI tools = null;
            boolean isExecutableCreated = false;

            if (thread != null) {
                tools = thread.getPublicAPI();
                if (tools == null) {
                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                    isExecutableCreated = true;
                }
            }

            try {
                propNamesFromWrapper = ((PRObjectWrapperExtended)wrapper).prGetPropertyNames(tools, this);
            } finally {
                if (isExecutableCreated && tools != null) {
                    ((IExecutable)tools).pop();
                }
            }
            if (propNamesFromWrapper!=null)
                keySet.addAll(propNamesFromWrapper);
        }
    }

    /**
     * Gets the values and makes a List out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Collection values(boolean aAvoidExpand, boolean aSkipPropCreationForJavaPage)
    {

        // A PropertyStream is always expanded, even when aAvoidExpand is true. Only other stream
        // kinds honour the flag.
        if(!aAvoidExpand || (mActivePropertyStream instanceof PropertyStream) ){
            // Expand unless asked to avoid it; a PropertyStream is always expanded.
            expandAll();
        }

        // Create the property for every name that the attached Java object provides.
        if (isSpecialJavaPage() && !aSkipPropCreationForJavaPage) {
            // getProperty creates each wrapper-backed property in mContent, so it appears in the
            // returned collection.
            Set<String> keySet = new HashSet<>();
            getKeySetFromWrapper(keySet);

            for (String key : keySet) {
                getProperty(key);
            }
        }

        return new PropertySet(this,mContent.values(),true);
    }

    /**
     * Returns the Copy of values (not empty properties) from the property set
     * Does not call expand as this is used internally
     */
    protected Collection copyValues(){
        // Cannot call values(), since that forces expansion.  This is internal code to assist
        // with a copy like operation, so it is not supposed to cause expansion.

        Set values = new HashSet(mContent.values());
        return new PropertySet(this,values,true);
    }

    /**
     * Gets the values and makes a List out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Collection values(boolean aAvoidExpand)
    {
        return values(aAvoidExpand,false);
    }

    /**
     * Gets the values and makes a List out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Collection values()
    {
        return values(false, false);
    }

    /**
     * Add the values of this page to the input list.
     * This expands the whole page.
     */
    @Override
	public void appendValuesToList(ListOfObject aTarget){
        //Make sure all the properties exist so we can get them all to add to the list being passed in.
        expandAll();
        aTarget.addAll(mContent.values());
    }

    /**
     * Gets the entrySet and makes a set out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Set entrySet()
    {
        // The entries are copied, so later changes to mContent do not show through the returned
        // set.
        expandAll();
        Set entrySet = new HashSet(mContent.entrySet());
        return new PropertySet(this,entrySet,true);
    }

    /**
     * Gets the classInfo of the clipboard page
     */
    @Override
	public ClassInfo getClassInfo() {
        return getClassInfo(true);
    }

    /**
     * A bridge, once found, is kept and the dictionary is not consulted again. The class info it
     * returns can still be null if the class is no longer cached. Page groups, empty class names,
     * and undefined classes yield null.
     */
    ClassInfo getClassInfo(boolean aLoadIfNotInCache){
        if (!useDictionaryLookup()) {
            return null;
        }

        if (mCacheBridge==null || mCacheBridge.getClassInfo() == null){
            if(isPageGroup()){
                /* For groups there is no clip page in the chain with a class name
                 * so we should not try a class name lookup.
                 */
                return null;
            }

            // CacheBridge has not been initialized; fetch it from the
            // dictionary.

            String className = getClassName();
            if (className.length()>0){
                Dictionary dictImpl = getDictionary();
                if (dictImpl != null){
                    PRThread t = getThread();
                    // The dictionary is consulted only with no thread, or with a thread that has a
                    // database.
                    if (t == null || t.getDatabase() != null){
                       EngineClassInfo classInfo =  (EngineClassInfo)dictImpl.getClassInfo(className);

                       if (classInfo!=null && classInfo.isUndefined()){
                            // an undefined class info is treated as not found
                            classInfo = null;
                       }

                       if (classInfo != null){
                           mCacheBridge = (CacheBridge) classInfo.getCacheBridge();
                       }
                    }
                }
            }

            // no cache bridge was found for this clipboard page
            if (mCacheBridge==null){
                return null;
            }
            }
        // CacheBridge.getClassInfo returns Null if class is not in the cache.
        return mCacheBridge.getClassInfo();
    }

    /**
     * Help function to dump Clipboard Object
     */
    @Override
	@SuppressWarnings("unchecked")
    public String toString(){
        // The builder comes from a pool and is released only after its text is copied out. For
        // example, 3 expanded properties plus a stream of size 5 print "3/8 props expanded".
        StringBuilder result = StringBuilderFactory.acquire(4096);

        result.append("page \"");
        if ((mName == null) || (mName.length()==0)){
            result.append("<unnamed>");
        } else {
            result.append(mName);
        }

        result.append("\" of class ").append("\"").append(mObjectClass).append("\"");
        int unexpandedProps = 0;
        if (mActivePropertyStream != null){
        unexpandedProps = mActivePropertyStream.size();
        }
        int expandedProps = mContent.size();
        int totalProps = expandedProps + unexpandedProps;
        result.append(", ").append(expandedProps).append("/").append(totalProps).append(" props expanded");
        result.append("\nexpanded properties:");

        // order expanded properties before appending them to the string buffer
        // so that the output is always in the same order.
        TreeMap tm = new TreeMap(Collator.getInstance());

        tm.putAll(mContent);

        if (tm.size() > 0) {
            // Note this explicitly doesn't call values(), since we don't want this debug call to cause a complete
            // expansion of all the properties

            Collection propertyCollection = tm.values();
            Iterator iterator = propertyCollection.iterator();

            while(iterator.hasNext()){
                ClipboardPropertyImpl prop = (ClipboardPropertyImpl)iterator.next();
                result.append("\n   -").append(prop.toStringDebug());
            }
        }

        String value = result.substring(0, result.length());
        StringBuilderFactory.release(result);
        return value;
    }

    /**
     * Returns true if page has been modified since it was adopted from a byte buffer
     */
    @Override
	public boolean modifiedSinceStreamAdoption()
    {
        // A page with no stream always counts as modified.
        return ((mActivePropertyStream == null) || mActivePropertyStream.hasStreamChanged(this));
    }

    /**
     * Estimates the data size of this page without meta data.
     */
    @Override
	public int estimateDataSize(){
        return estimateDataSize( null );
    }

    /**
     * Estimates the data size of this page, starting at level 0.
     */
    @Override
	public int estimateDataSize( Map aMetaData ){
        // Size estimation starts at nesting level 0.
        return estimateDataSize( aMetaData, 0 );
    }

/**
* {@inheritDoc}
* Checks if the stream associated with page object is in the rule cache.
*
* @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#isStreamInRuleCache()
*/
@Override
public boolean isStreamInRuleCache() {
   // This requires a thread context with a database, because neither is null-checked. A class with
   // no definition yields false.
   PRThread t = ThreadContainer.get();
   ClassDefinition cd = t.getDatabase().getClassDef(mObjectClass);
   if (cd!=null){
    String key = getStringIfPresent("pzInsKey");
    // the active stream is passed as is, since it is only read
    return PREngineProvider.getData().getCacheContainer().
        checkIfCachedObject(cd, key, (EngineDatabase) t.getDatabase(), mActivePropertyStream);
   }
    return false;
}
}
