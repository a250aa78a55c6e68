/*
 * Maps clipboard pages onto stream storage, where each page is an entry at mPageIndex inside a
 * stream owned by its top-of-stream page, and elements of some page lists get streams of their
 * own. Pages are linked upward through mTopOfStreamPage and mParentStreamPage, and the
 * top-of-stream page keeps the per-list element pages in mEmbeddedPageListStreams. Reference-based
 * calls first navigate to a base page, then resolveToEmbeddedStreamPage may hand them to an
 * element page, and only then is this page's stream read or written by property offset. Messages,
 * validity and pxObjClass live in the stream itself. XML adoption encodes the input into one
 * stream or several and rebuilds the embedded element pages from them.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI
{

    
    /**
     * The page whose stream holds this page's data; a page that owns its stream points to itself,
     * and only that page's maps are consulted by the other pages of the stream.
     */
    private StreamPageImpl              mTopOfStreamPage;           
    /**
     * Page whose embedded page list contains this page's stream owner; null at the outermost
     * level, which stops the climbs in getTopLevelPage and getReferenceFromTop.
     */
    private StreamPageImpl              mParentStreamPage;          
    /**
     * Values are StreamPropertyImpl; any whose mObjectValue is set is written back to the stream
     * by serializeJavaObjects.
     */
    HashMap                             mExpandedProperties;
    /**
     * Values are StreamPageImpl; only a top-of-stream page walks its own map here.
     */
    private HashMap                     mExpandedPages;      
    /**
     * Keys are PropertyReference objects for a page list, values are the List of element pages,
     * each with its own stream; list position plus one is the element's subscript.
     */
    private HashMap                     mEmbeddedPageListStreams;
    /**
     * Identifies this page's entry in its stream for page fields, messages and property offsets.
     */
    private int                         mPageIndex;                 
    /**
     * Reference of this page inside its stream; for a page that owns its stream this is read as
     * the reference of the page list it belongs to.
     */
    private String                      mReferenceFromTopOfStreamPage;
    /**
     * Cached class name; an empty value means not yet resolved, so it must never be null.
     */
    private String                      mClassName;                 

    
    /**
     * Pushes live Java values into the stream: a Java page's attached object goes into
     * pzJavaPageObject unless the defining property's pySerializeJavaObject says otherwise, each
     * expanded property holding a Java value is written as 'J', and a top-of-stream page then
     * repeats this for its expanded pages.
     */
    private void serializeJavaObjects()
    {
        
        if ( isJavaPage() )
        {
            
            boolean serializeObject = true;
            ClipboardProperty parentProp = getParentProperty();
            if ( parentProp != null )
            {
                
                // The definition belongs to the list property, not the element, so step up one
                // level.
                if ( parentProp.isListElement() )
                {
                    parentProp = parentProp.getParentProperty();
                }
                if ( parentProp != null )
                {
                    ClipboardPage propDef = 
                        ((DictionaryImpl)mTopOfStreamPage.getDictionary()).getPropertyDefinition(parentProp);
                    if ( propDef != null )
                    {
                        
                        // Without a parent property or definition the default of true stands.
                        serializeObject = StringUtils.interpretBoolean(propDef.getString("pySerializeJavaObject"));
                    }
                }
            }
            if (serializeObject)
            {
                PRObjectWrapper javaPageObject = getAttachedJavaObject(false);
                if ( javaPageObject != null )
                {
                    
                    
                    ClipboardProperty javaObjectProp = getProperty("pzJavaPageObject");
                    javaObjectProp.setValue(javaPageObject);
                }
            }
        }
        
        if(mExpandedProperties != null && mExpandedProperties.size() > 0) {
            Iterator iter = mExpandedProperties.values().iterator();
            while(iter.hasNext()) {
                StreamPropertyImpl prop = (StreamPropertyImpl)iter.next();
                
                if(prop.mObjectValue != null) {
                    // write the Java value back into the stream as a 'J' typed property
                    createOrUpdateProperty(null, prop.getReferenceFromTop(), false, 
                            StorageStreamCommon.javaPropertyToByteArray(prop), null, 
                            'J', false, true, false);
                }
            }
        }
        
        // Only the owner of the stream walks mExpandedPages, so pages reached through it are
        // handled from there.
        if ( this == mTopOfStreamPage &&
                mExpandedPages != null &&
                mExpandedPages.size() > 0 )
        {
            
            Iterator iter = mExpandedPages.values().iterator();
            while(iter.hasNext()) {
                StreamPageImpl page = (StreamPageImpl)iter.next();
                page.serializeJavaObjects();
            }
        }
    }
    
    
    
    /**
     * Read-only pages throw before the stream is touched; the flag decides whether messages of
     * embedded pages are cleared as well.
     */
    public void clearPageMessages(boolean aClearEmbeddedPageMessages) {
        if (mReadOnly)
            throw new ReadOnlyException(getReference(), this.getClass().getName(), "clearPageMessages(boolean)");
        getStream().clearMessagesOnPage(mPageIndex, true, aClearEmbeddedPageMessages);
    }
    
    
    
    
    /**
     * Climbs parent links to the outermost page and, if its top-of-stream page is not this,
     * repeats from that page. Example: element page E under root R climbs to R; R.mTopOfStreamPage
     * is R, not E, so R.getTopLevelPage() runs, finds R == this and returns R.
     */
    public ClipboardPage getTopLevelPage()
    {
        StreamPageImpl curPage = this;
        for (;curPage.mParentStreamPage != null; curPage = curPage.mParentStreamPage);
        if (curPage.mTopOfStreamPage != this)
            return curPage.mTopOfStreamPage.getTopLevelPage();
        else
            return curPage.mTopOfStreamPage;
    }

    
    /**
     * Group pages have no class. Otherwise the class is read lazily from pxObjClass; if that is
     * missing or empty on an embedded page, it is taken from the attribute the top-level page
     * holds for this page's reference.
     */
    public String getClassName()
    {
        if (this.isGroup())
        {
            return "";
        }
        if ( mClassName.length() == 0 )
        {
            String className = "";
            int propOffset = getStream().getPropertyOffset(mPageIndex, "pxObjClass");
            // An offset of -1 means the stream has no pxObjClass entry for this page.
            boolean pxObjClassWasSet = (propOffset != -1);
            if (pxObjClassWasSet)
            {
                className = getStream().getPropertyFieldValue(propOffset, "pxObjClass", 'V');
                if (className == null)
                    className = "";
            }
            StreamPageImpl topLevelPage = (StreamPageImpl)getTopLevelPage();
            if ( className.length() == 0 && this != topLevelPage )
            {
                
                
                String attr = topLevelPage.getAttribute(null, getReferenceFromTop(), false);
                if ( attr.length() > 0 )
                {
                    className = PropertyReference.getEmbeddedClassFromAttribute(attr);
                }
            }
            // When pxObjClass exists but is empty, a derived class is only cached, not written.
            if ( !pxObjClassWasSet && className.length() > 0 )
            {
                
                // An embedded page with no pxObjClass gets the class implied by its definition's
                // attribute written into its stream, and that class is also kept in mClassName.
                putStringOverride("pxObjClass", className, "@Z:sIY:", true, false, false);
                mClassName = className;
            }
            else
            {
                // An empty result keeps mClassName empty, so the next call repeats the lookup.
                mClassName = className;
            }
        }
        return mClassName;
    }

    
    String getClassName(String aPageReference)
    {
        return getClassName(aPageReference, null);
    }

    
    /**
     * A null relative reference falls back to the absolute one, so at least one must be non-null;
     * empty means this page.
     */
    private String getClassName(String aPageReference, String aAbsolutePageReference)
    {
        if ( aPageReference == null ) aPageReference = aAbsolutePageReference;
        StreamPageImpl page;
        if ( aPageReference.length() == 0 )
            page = this;
        else
            page = getPage(aPageReference, aAbsolutePageReference, true, false, 'S');
        if ( page != null )
        {
            return page.getClassName();
        }
        
        
        
        // No page exists there, so the class comes from the attribute recorded for that reference.
        String attr = getAttribute(aPageReference, aAbsolutePageReference, true);
        return PropertyReference.getEmbeddedClassFromAttribute(attr);
    }

    
    public List getMessageList()
    {
        return StorageStreamCommon.parseMessageString(getRawMessages());
    }

    
    /**
     * Pairs each parsed message with a null source ID in a two-element array; returns null when
     * the parser does.
     */
    public List getMessageListWithSourceIDs()
    {
        List justMsgList = StorageStreamCommon.parseMessageString(getRawMessages());
        List sourceAndMsgList = null;
        if (justMsgList != null)
        {
            sourceAndMsgList = new LinkedList();
            for (int i=0; i<justMsgList.size(); i++)
            {
                sourceAndMsgList.add(new String[] {null, (String)justMsgList.get(i)});
            }
        }
        return sourceAndMsgList;
    }

    
    /**
     * Never null: a page without messages yields an empty string.
     */
    public String getRawMessages()
    {
        String msgs = getStream().getPageMessages(mPageIndex);
        return (msgs==null? "" : msgs);
    }

    
    public byte[] getOriginalStream() {
        return null;
    }

    
    public StorageStream getOriginalPropertyStream()
    {
        throw new RuntimeException("method not implemented");
    }

    
    public void setValid(boolean aValid)
    {
        // Validity is kept as 'Y' or 'N' in this entry's 'S' page field.
        getStream().setPageField(mPageIndex, 'S', (aValid ? 'Y' : 'N'));
    }

    
    /**
     * Returns null when the class name is empty, no dictionary exists, the thread has no database,
     * or the dictionary marks the class undefined.
     */
    public ClassInfo getClassInfo()
    {
        ClassInfoImpl classInfo = null;
        String className = getClassName();
        if (className.length() > 0)
        {
            Dictionary dictImpl = getDictionary();
            if (dictImpl != null)
            {
                PRThread thread = getThread();
                // Lookup runs with no thread at all, but a thread without a database skips it.
                if ( thread == null || thread.getDatabase() != null )
                {
                    classInfo = (ClassInfoImpl)dictImpl.getClassInfo(className);
                    if (classInfo != null && classInfo.isUndefined())
                    {
                        classInfo = null;
                    }
                }
            }
        }
        return classInfo;
    }

    
    public boolean modifiedSinceStreamAdoption()
    {
        
        return true;
    }

    
    /**
     * Counts bytes in this page's stream; the stream owner also adds each element page's estimate,
     * which recursively covers their own embedded lists.
     */
    public int estimateDataSize()
    {
        int totalBytesInUse = getStream().mBytesInUse;
        if ( mTopOfStreamPage == this && mEmbeddedPageListStreams != null )
        {
            
            Iterator iter = mEmbeddedPageListStreams.values().iterator();
            while (iter.hasNext())
            {
                List embeddedPageList = (List)iter.next();
                Iterator listIter = embeddedPageList.iterator();
                while (listIter.hasNext())
                {
                    totalBytesInUse += ((StreamPageImpl)listIter.next()).estimateDataSize();
                }
            }
        }
        return totalBytesInUse;
    }

    
    /**
     * Without a property name the text is stored as given; otherwise it is prefixed with a tab and
     * "[Class.Prop]". Example: class Data-Order, property Amount, "too big" gives
     * "\t[Data-Order.Amount]too big".
     */
    public boolean addMessage(String aMsgDescr, String aPropName, String aClassName)
    {
        if (isReadOnly())
            throw new ReadOnlyException(getReference(), this.getClass().getName(), "addMessage(String)");
        if ( aMsgDescr == null )
        {
            throw new InvalidParameterException("aMsgDescr", this.getClass().getName(), "addMessage(String)", 
                    "cannot be null.  page: " + getReference());
        }


        if ( aPropName == null || aPropName.length() == 0 )
        {
            addToMessageList(null, aMsgDescr);
            return true;
        }

        String className = getClassName();

        StringBuffer msg = StringBufferFactory.acquire();
        msg.append('\t')
           .append('[')
           .append(className)
           .append('.')
           .append(aPropName)
           .append(']')
           .append(aMsgDescr);

        addToMessageList(null, StringBufferFactory.exchangeForString(msg));
        return true;
    }

    
    public boolean addMessage(String aMsgDescr)
    {
        return addMessage(aMsgDescr, null, null);
    }

    
    public void addToMessageList(String aSourceId, String aMsgDescr)
    {
        // The message goes into the stream by page index only; the source ID is not recorded.
        getStream().addMessageToPage(mPageIndex, aMsgDescr);
    }

    
    public boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aClassName)
    {
        return addMessage(aMsgDescr, aPropName, aClassName);
    }

    
    public boolean clearMessage(String aSourceId)
    {
        
        return false;
    }

    
    /**
     * Finds the embedded page list whose reference prefixes aAbsoluteReference, returns the
     * addressed element page (creating it for append-like subscripts) and appends the part of the
     * reference after the element to aRemainingReference; returns null if no list matches.
     */
    private StreamPageImpl resolveToEmbeddedStreamPage(String aAbsoluteReference, 
                                                   boolean aIsReferenceToPage,
                                                   StringBuffer aRemainingReference)
    {
        if (mTopOfStreamPage.mEmbeddedPageListStreams != null)
        {
            
            Set setEmbeddedPageStreams = mTopOfStreamPage.mEmbeddedPageListStreams.entrySet();
            int nSetSize = setEmbeddedPageStreams.size();
            // The entries are copied into a pooled array, which the finally block always returns.
            Object[] oPageStreams = ObjectArrayFactory.acquire(nSetSize);
            try 
            {
                setEmbeddedPageStreams.toArray(oPageStreams);
                
                for (int i=0; i<nSetSize; i++)
                {
                    Map.Entry entry = (Map.Entry) oPageStreams[i];
                    PropertyReference listRef = (PropertyReference)entry.getKey();
                    String listRefString = listRef.toString();
                    // The reference must be strictly longer than the list reference and start with
                    // it followed by a subscript, or it cannot address something inside an element
                    // of that list.
                    if (aAbsoluteReference.length() > listRefString.length() && // if aRef is shorter, it cannot reference a page in a list
                        (aAbsoluteReference.startsWith(listRefString)) &&
                        aAbsoluteReference.charAt(listRefString.length()) == '(' )
                    {
                        
                        PropertyReference origRef = PropertyReferencePool.get(aAbsoluteReference);
                        
                        // A property reference ending at the list element itself stays in this
                        // stream; page references and deeper references go to the element page.
                        if(aIsReferenceToPage || (origRef.size() != listRef.size())) 
                        {
                            // Example: ".Items(3).Name" against list ".Items" yields subscript
                            // "3".
                            String subscript = origRef.getSubscriptString(listRef.size()-1);
                            List theList = (List)entry.getValue();
                            boolean needToCreateEmbeddedStreamPage = false;
                            int index = -1;
                            if ( BasicReference.isIndex(subscript))             
                            {
                                // Subscripts are 1-based: "3" gives index 2, and "4" on a
                                // three-element list equals the size, so a new element page is
                                // created.
                                index = BasicReference.stringToIndex(subscript) - 1;
                                if (index == theList.size())
                                    needToCreateEmbeddedStreamPage = true;
                            }
                            else if ( subscript.equals("<last>") )  
                            {
                                index = theList.size() -1;
                            }
                            else if ( (subscript.equals("<append>")) ||     
                                      (subscript.equalsIgnoreCase("<prepend>")) ||  
                                      (subscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length())) )       
                            {
                                // Append, prepend and insert always address a new element page.
                                needToCreateEmbeddedStreamPage = true;
                            }
                        
                            // Example: for ".Items(3).Name" this appends ".Name".
                            aRemainingReference.append(origRef.toString(listRef.size()));
                            if (needToCreateEmbeddedStreamPage)
                                return createEmbeddedStreamPage(BasicReference.addSubscript(listRefString, subscript), null, true, true);
                            else
                                return (StreamPageImpl)theList.get(index);
                        }
                    }
                }
            } 
            finally 
            {
                ObjectArrayFactory.release(oPageStreams);
            }
        }
        return null;
    }

    
    /**
     * True only when the stream owner has at least one embedded page list.
     */
    private boolean haveEmbeddedStreamPages()
    {
        return mTopOfStreamPage.mEmbeddedPageListStreams != null &&
                mTopOfStreamPage.mEmbeddedPageListStreams.size() > 0;
    }

    
    /**
     * Adds a message to the property at aReference and returns whether that property already
     * existed. The reference may move the call to another base page or an embedded element page; a
     * missing property is first created as an 's' placeholder so the message has somewhere to
     * live.
     */
    public boolean addMessage(String aMsgDescr, String aReference)
    {
        if ( aReference == null )
        {
            throw new InvalidParameterException("aReference", this.getClass().getName(), 
                    "putString(String, String)", "cannot be null.  page: " + getReference());
        }
        if ( aMsgDescr == null )
        {
            throw new InvalidParameterException("aMsgDescr", this.getClass().getName(), 
                    "addMessage(String, String)", "cannot be null.  page: " + getReference());
        }

        
        aReference = PropertyReference.entryHandle2Reference(aReference);

        
        
        
        // Pooled two-slot array receives the base page and the remaining reference; it is released
        // even if navigation throws.
        Object[] objParams = ObjectArrayFactory.acquire(2);
        ClipboardPage basePage;
        try {
            PropertyReference.navigateToBasePage(this, aReference, objParams);
            basePage = (ClipboardPage)objParams[0];
            aReference = (String)objParams[1];
        } 
        finally {
            ObjectArrayFactory.release(objParams);
        }
    
        // Delegation happens before the read-only check, so that check applies to the page that
        // owns the reference.
        if ( basePage != this )
        {
            return basePage.addMessage(aMsgDescr, aReference);
        }

        if (isReadOnly()) {
            throw new ReadOnlyException(getReference(), this.getClass().getName(), "addMessage(String, String)");
        }

        String absoluteRef = createAbsoluteReference(aReference);

        
        if ( haveEmbeddedStreamPages() )
        {
            StringBuffer remainingRef = StringBufferFactory.acquire(256);
            StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(absoluteRef, false, remainingRef);
            if ( embeddedStreamPage != null )
            {
                // The reference is copied into the string pool before the buffer goes back to its
                // pool.
                String ref = StringPool.add(remainingRef);
                StringBufferFactory.release(remainingRef);
                return embeddedStreamPage.addMessage(aMsgDescr, ref);
            }
            StringBufferFactory.release(remainingRef);
        }

        int propOffset = getStream().getPropertyOffset(absoluteRef);
        boolean propWasPresent = true;
        if ( propOffset < 0 )
        {
            // The reference returned by createOrUpdateProperty replaces the one built here.
            absoluteRef = createOrUpdateProperty(null, absoluteRef, true, null, null, 's', false, false, false);
            propWasPresent = false;
        }

        String subscript = PropertyReference.getSubscriptOfLastProperty(absoluteRef);
        // Example: ".Items(2)" adds to element index 1 of ".Items", "<last>" passes -1, and any
        // other symbolic subscript throws.
        if ( subscript != null && subscript.length() > 0 && (PropertyReference.isIndex(subscript) || PropertyReference.isSymbolic(subscript)) )
        {
            String refToPropertyWithoutSubscript =  PropertyReference.removeSubscript(absoluteRef);
            int index;
            if (PropertyReference.isSymbolic(subscript))
            {
                if (subscript.equalsIgnoreCase("<last>"))
                {
                    index = -1;
                }
                else
                {
                    throw new InvalidReferenceException(absoluteRef, "unrecognized or incompatible symbolic " + subscript + " subscript for property " + refToPropertyWithoutSubscript);
                }
            }
            else // index
            {
                index = PropertyReference.stringToIndex(subscript) - 1;
            }
            getStream().addMessageToListProperty(refToPropertyWithoutSubscript, index, aMsgDescr);
        }
        else
        {
            // No subscript, or one that is neither index nor symbolic, uses the full reference.
            getStream().addMessage(absoluteRef, aMsgDescr);
        }

        if (PropertyReference.isValidListSubscript(PropertyReference.getSubscriptOfLastProperty(absoluteRef))) 
        {
            absoluteRef = PropertyReference.removeSubscript(absoluteRef);
        }

        // Re-reads the attribute from the stream so the page's attribute reflects the new message.
        setAttribute(aReference, getAttributeFromStream(aReference));
        return propWasPresent;
    }

    
    /**
     * Replaces this page's contents with parsed XML; embedded pages are rejected because only a
     * top-level page can take a new stream.
     */
    public void adoptXMLForm(String aXML, boolean aAssumeValid)
        throws InvalidStreamError
    {
        if ( getTopLevelPage() != this )
        {
            throw new InvalidParameterException("adoptXMLForm can only be called on unembedded pages");
        }
        PropertyStream interimStream = XMLStream.newStream(aXML, aAssumeValid);
        adoptPropertyStream(interimStream);
    }

    
    /**
     * As above, with aAssumeValid false.
     */
    public void adoptXMLForm(String aXML)
        throws InvalidStreamError
    {
        if ( getTopLevelPage() != this )
        {
            throw new InvalidParameterException("adoptXMLForm can only be called on unembedded pages");
        }
        PropertyStream interimStream = XMLStream.newStream(aXML, false);
        adoptPropertyStream(interimStream);
    }

    
    public void adoptXMLForm(byte[] aXML) 
        throws InvalidStreamError
    {
        if ( getTopLevelPage() != this )
        {
            throw new InvalidParameterException("adoptXMLForm can only be called on unembedded pages");
        }
        PropertyStream interimStream = XMLStream.newStream(aXML, false);
        adoptPropertyStream(interimStream);
    }

    
    public void adoptXMLForm(InputStream aXML) 
        throws InvalidStreamError
    {
        if ( getTopLevelPage() != this )
        {
            throw new InvalidParameterException("adoptXMLForm can only be called on unembedded pages");
        }
        PropertyStream interimStream = XMLStream.newStream(aXML, false);
        adoptPropertyStream(interimStream);
    }

    
    public void adoptXMLForm(Reader aXML) 
        throws InvalidStreamError
    {
        if ( getTopLevelPage() != this )
        {
            throw new InvalidParameterException("adoptXMLForm can only be called on unembedded pages");
        }
        PropertyStream interimStream = XMLStream.newStream(aXML, false);
        adoptPropertyStream(interimStream);
    }

    
    /**
     * Encodes the parsed stream; a single DirectStream replaces this page's stream, while a map
     * also yields lists of element streams, each wrapped in a new page and registered as an
     * embedded element.
     */
    private void adoptPropertyStream(StorageStream aPropertyStream) {
        Object encodeResult = DirectStreamEncoder.encode(aPropertyStream, true, false);
        if (encodeResult instanceof DirectStream ) {
            clearAndReplaceStream(UpdateableDirectStreamFactory.acquire((DirectStream)encodeResult));
        }
        else {
            // the "" key holds the top level stream, the others hold embedded page list streams
            Map embeddedStreamMap = (Map) encodeResult;
            DirectStream topLevelStream = (DirectStream)embeddedStreamMap.get("");
            clearAndReplaceStream(UpdateableDirectStreamFactory.acquire(topLevelStream));
            Iterator embeddedStreamMapIterator = embeddedStreamMap.entrySet().iterator();
            while (embeddedStreamMapIterator.hasNext()) {
                Map.Entry streamEntry = (Map.Entry)embeddedStreamMapIterator.next();
                String embeddedListReference = (String)streamEntry.getKey();
                if (embeddedListReference.length() == 0) {
                    continue;
                }
                List embeddedList = (List)streamEntry.getValue();
                Iterator listIterator = embeddedList.iterator();
                // Element subscripts start at 1, so the first stream becomes ".List(1)".
                int index = 1;
                while (listIterator.hasNext()) {
                    DirectStream stream = (DirectStream) listIterator.next();
                    String elementReference = PropertyReference.addSubscript(embeddedListReference, index);
                    StreamPageImpl page = (StreamPageImpl) ClipboardPageFactory.acquire(this);
                    page.clearAndReplaceStream(UpdateableDirectStreamFactory.acquire(stream));
                    createEmbeddedStreamPage(elementReference, page, false, false);
                    index++;
                }
            }
        }
    }

    
    /**
     * Prefixes the top-level page name to the reference from the top. Example: "MyPage" and
     * ".Items(2).Detail" give "MyPage.Items(2).Detail".
     */
    public String getReference()
    {
        StringBuffer buff = StringBufferFactory.acquire(256);
        buff.append(getTopLevelPage().getName());
        buff.append(getReferenceFromTop());
        String result = StringPool.add(buff);
        StringBufferFactory.release(buff);
        return result;
    }

    
    /**
     * Builds the reference from the inside out: this page's own reference unless it owns its
     * stream, then for each parent level the list reference and the 1-based position of the stream
     * owner in that list. Example: ".Detail" in the second element of ".Items" becomes
     * ".Items(2).Detail".
     */
    String getReferenceFromTop()
    {
        
        if ( mParentStreamPage == null )
        {
            return mReferenceFromTopOfStreamPage==null ? "" : mReferenceFromTopOfStreamPage; 
        }
        StringBuffer buff = StringBufferFactory.acquire(256);
        StreamPageImpl curPage = this;
        if (curPage != curPage.mTopOfStreamPage)
            buff.insert(0, curPage.mReferenceFromTopOfStreamPage);
        for (;curPage.mParentStreamPage != null; curPage = curPage.mParentStreamPage)
        {
            String embeddedPageListRef = curPage.mTopOfStreamPage.mReferenceFromTopOfStreamPage;
            List embeddedPageList = (List)curPage.mParentStreamPage.mEmbeddedPageListStreams.get(PropertyReferencePool.get(embeddedPageListRef));
            int index = embeddedPageList.indexOf(curPage.mTopOfStreamPage);
            buff.insert(0, ')');
            StringUtils.insertInteger(buff, 0, index + 1);
            buff.insert(0, '(');
            buff.insert(0, embeddedPageListRef);
        }
        String result = StringPool.add(buff);
        StringBufferFactory.release(buff);
        return result;
    }

    
    /**
     * A null page makes the reference relative to an empty base.
     */
    public String getReference(ClipboardPage aRelativeTo)
    {
        String relativeToReference = (aRelativeTo != null ? aRelativeTo.getReference() : "");
        return PropertyReferencePool.get(getReference()).getRelativeTo(relativeToReference);
    }
    
}
