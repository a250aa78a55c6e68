package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class PropertyStream implements StorageStream, Serializable {

    private static final String VERSION = ModuleVersion.register( "$Id: PropertyStream.java 207693 2016-08-11 23:17:59Z builduser $" );

    private static final LogHelper oLog = new LogHelper( PropertyStream.class );

    private static final long serialVersionUID = 7526472295622008257L;

    public static int mExpandedProperties = 0;

    public static int mTopLevelPagesWithDatabaseStreams = 0;
    // counts streams that change after having been marked unchanged
    public static int mTopLevelPagesWithExpandedDatabaseStreams = 0;

    private boolean mStreamHasChanged = true;   //Used in the instance where in the page has changed and we have previously created the database property streams
    
    protected ArrayList mListProperties = null;
    protected HashMap mPageProperties = null;

    // page element still waiting for its name; stored by notePropertyNamed
    protected PropertyStreamElement mNextPageProperty = null;
    protected List<String> mTopLevelNullPropInJSON = null;

    protected byte[] mByteStream = null;
    protected int mOriginalByteStreamLength = 0;
    protected int nOffset = -1;
    protected int nLength = -1;

    protected char mVersion = '!';
    protected boolean mIsPage = true;

    protected List sMessageList = null; //actually holds rule messages; list of Message
    protected int mValidStatus = 0;    

    private static final int INITIAL_ALLOCATION = 75;

    protected PropertyStream() {

    }

    /**
     * Creates a stream over a byte source, to be expanded later.
     * 
     * @param cVer
     *            - Version of the stream to be created.
     * @param cPSType
     *            - type of the stream to be created.
     */
    protected PropertyStream(char cVer, char cPSType, byte[] bSource, int nStartAt, int nPropLength) {

        // getLength reports this original byte length even after expand has dropped the bytes.
        mOriginalByteStreamLength = bSource.length;

        // The byte stream is kept unexpanded until it is needed.
        mByteStream = bSource;

        nOffset = nStartAt;
        nLength = nPropLength;
        mVersion = cVer;

        // Version '4' streams are pages only for type 'P'; other versions treat 'S', 'G', 'g' and
        // 'O' as page-like and everything else as a list.
        if( mVersion == '4' ) {

            // Page or list, depending only on the stream type
            mIsPage = cPSType == 'P';
        } else {

            // page-like for stream types 'S', 'G', 'g' and 'O'
            mIsPage = (cPSType == 'S' || cPSType == 'G' || cPSType == 'g' || cPSType == 'O');
        }
    }

    /**
     * To create an empty property stream.
     * 
     * @param aIsPage
     *            true if for a page, false if for a list
     */
    protected PropertyStream(boolean aIsPage) {

        mVersion = '5';
        mIsPage = aIsPage;
    }
    
    /**
     * Nothing to record for property streams.
     * 
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#recordOwner(java.lang.String)
     */
    @Override
    public void recordOwner( String aOwner )
    {        
    }

    /**
     * The element containers are copied shallowly: the copy has its own map or list, but shares
     * the elements, the byte stream and the message list with the source.
     */
    protected PropertyStream( PropertyStream aSourceStream ) {

        // The pending unnamed element and the JSON null-property names are not copied.
        if( aSourceStream.mPageProperties != null )
            mPageProperties = new HashMap( aSourceStream.mPageProperties );

        if( aSourceStream.mListProperties != null )
            mListProperties = new ArrayList( aSourceStream.mListProperties );

        mByteStream = aSourceStream.mByteStream;
        nOffset = aSourceStream.nOffset;
        nLength = aSourceStream.nLength;
        mVersion = aSourceStream.mVersion;
        sMessageList = aSourceStream.sMessageList;
        mIsPage = aSourceStream.mIsPage;
        mValidStatus = aSourceStream.mValidStatus;
        // The change flag and the original length are carried over, so a copy reports the same
        // state as its source until one of them is changed.
        mStreamHasChanged = aSourceStream.mStreamHasChanged;
        mOriginalByteStreamLength = aSourceStream.mOriginalByteStreamLength;
    }

    /**
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getLength()
     */
    @Override
    public final int getLength() {

        return mOriginalByteStreamLength;
    }

    /**
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#copy()
     */
    @Override
    public final StorageStream copy() {

        return new PropertyStream( PropertyStream.this );
    }

    @Override
    public StorageStream copyOfOriginalStream()
    {
        return copy();
    }
    
    /**
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#isUpdateable()
     */
    @Override
    public final boolean isUpdateable() {

        return true;
    }

    /**
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#isValid()
     */
    @Override
    public final boolean isValid() {

        // Only status 1 counts as valid; clearMessages is what sets it.
        return mValidStatus == 1;
    }

    /**
     * If not done already, allocate the container for storing the properties
     * tracked by this stream: a map for a page, a list for a list.
     */

    private void initContainers() {

        // Only the container matching the stream kind is created; the other stays null, which
        // size() and keySet() rely on.
        if( isPage() ) {
            if( mPageProperties == null ) {
                mPageProperties = new HashMap( INITIAL_ALLOCATION );
            }

        } else {
            if( mListProperties == null ) {
                mListProperties = new ArrayList( INITIAL_ALLOCATION );
            }
        }
    }

    /**
     * Add the properties from this stream to a page with separately referenced
     * embedded stream objects left intact.
     * 
     * @param cpSource -
     *            source ClipboardPage
     * @exception
     */
    @Override
    public final void applyToPage( ClipboardPage cpSource ) throws InvalidStreamError {

        applyToPage( cpSource, false );
    }

    /**
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#applyToStringMap
     */
    @Override
    public final void applyToStringMap( StringMap cpSource ) throws InvalidStreamError {

        Iterator iterator = getIterator();
        while( iterator.hasNext() ) {
            PropertyStreamElement pse = (PropertyStreamElement)iterator.next();
            // Only string and valueless properties are copied into the map.
            if( StorageStreamCommonImpl.isStringMode(mVersion,pse.mStorageMode) || StorageStreamCommonImpl.isNoValueMode(mVersion,pse.mStorageMode) ) {
                  cpSource.putString(pse.mName,(pse.mObjData == null) ? "": (String)pse.mObjData);
            }
        }
    }

    /**
     * Add the properties from this stream to a page, expanding any embedded
     * stream objects if we expandAll.
     * 
     * @param cpSource -
     *            source ClipboardPage
     * @param bExpandAll -
     *            whether to expand
     * @exception
     */
    @Override
    public final void applyToPage( ClipboardPage cpSource, boolean bExpandAll ) throws InvalidStreamError {

        addToClipboardObject( (ClipboardObject)cpSource, bExpandAll );

        ( (ClipboardPageImpl)cpSource ).setPageStatus( mValidStatus );

        // Intercept the top-level link property's serialized data, so that the engine can still make use of referencing link list members.
        StorageStreamCommonImpl.deserializeLink( cpSource );
    }

    /**
     * Create a list property with this stream's elements contained.
     * 
     * @param cpiList -
     *            ClipboardProperty to add the elements in this stream to
     * @exception
     */

    @Override
    public final void adoptList( ClipboardPropertyAPI cpiList, boolean bExpandAll ) throws InvalidStreamError {

        // A list stream is expanded only if its elements do not exist yet; a partially built list
        // is applied as it stands.
        if( mListProperties == null ) {
            expand();
        }
        addToClipboardObject( cpiList, bExpandAll );
    }

    /**
     * Expands the byte stream, if any, into property stream elements without
     * expanding embedded pages.
     * 
     * @exception InvalidStreamError
     */
    public final void expand() throws InvalidStreamError {

        expand( false );
    }

    /**
     * Expands the byte stream, if any, into property stream elements and
     * drops the byte stream afterwards.
     * 
     * @param aExpandAll -
     *            whether to expand embedded pages
     * @exception InvalidStreamError
     */
    public synchronized final void expand( boolean aExpandAll ) throws InvalidStreamError {

        // Expansion happens once: the byte stream is dropped afterwards, so later calls do
        // nothing. Synchronized so that two threads cannot decode the same bytes into the
        // containers twice.
        if( mByteStream != null ) {
            PropertyStreamDecoder.expand( this, mVersion, aExpandAll );
            mByteStream = null;
        }
    }

    @Override
    public boolean containsAnyPropertyNameByHash(byte[][] seekHashes)
    {
      throw new UnsupportedOperationException();
    }

    /**
     * To do the work of recreating propertyStreams from elements into
     * ClipboardPages and ClipboardPropertys.
     * 
     * @param coTarget
     *            - page or list to add properties to
     * @param bExpandAll
     *            - whether to expand embedded pages
     * @exception InvalidStreamError
     */
    private final void addToClipboardObject( ClipboardObject coTarget, boolean bExpandAll ) throws InvalidStreamError {

        if( isPage() ) {

            // A page stream can only be applied to a ClipboardPageImpl; the property reference is
            // added to the error when the target is a property.
            if( !(coTarget instanceof ClipboardPageImpl) ) {

                // Add error message attribute to resulting exception if avaliable
                String propName = "";
                if (coTarget instanceof ClipboardProperty)
                {
                    propName = ((ClipboardProperty)coTarget).getReference();
                }
               
                throw new PRRuntimeException( "Attempted to expand Page or Group stream onto non-Page property " + propName);
            }

            if( sMessageList != null ) {

                Iterator iterator = sMessageList.iterator();
                while( iterator.hasNext() ) {

                    // iterator over string list...
                    ( (ClipboardPageImpl)coTarget ).addMessage( (String)iterator.next(), true );
                }
            }

        }

        // Remove the top-level properties that were null in the JSON from a
        // non-empty target page.
        if( mTopLevelNullPropInJSON != null && (mTopLevelNullPropInJSON.size() > 0) && isPage() ) {

            // Null-in-JSON names are only removed when the target already has content, and the
            // list is cleared only then; on an empty target the list is kept for a later
            // application.
            if( ((ClipboardPageImpl)coTarget).mContent.size() > 0 ) {

                ClipboardPageImpl cPageTarget = (ClipboardPageImpl)coTarget;

                for( String key : mTopLevelNullPropInJSON ) {
                    if( cPageTarget.containsKey( key ) ) {
                        cPageTarget.removeOverride( key, true, false, true );
                    }
                }

                mTopLevelNullPropInJSON = null;
            }
        }

        // An empty stream stops here, after messages and JSON nulls are applied, so the target
        // gets no active stream and no class change.
        if( size() == 0 ) {
            return;
        }

        if( isPage() ) {

            ClipboardPageImpl cPageTarget = (ClipboardPageImpl)coTarget;
            
            String objectClass = null;

            objectClass = getStringValue( "pxObjClass" );

            // When the stream has no class but the target page does, the page's pxObjClass is
            // expanded before the active stream is replaced, so the page's existing class value is
            // not lost.
            if( StringUtils.isBlank(objectClass) && !StringUtils.isBlank( cPageTarget.getString( "pxObjClass")) ) {
                cPageTarget.expand( "pxObjClass" );
            }

            // Properties already on the target page that are also in the stream
            // are removed from the page, so the stream's values apply.
            //
            if( !bExpandAll && isPage() && (cPageTarget.mContent.size() > 0) ) {

                // work from a copy of the map, it'll be modified later.
                HashMap clonedMap = (HashMap)mPageProperties.clone();
                Collection pseCollection = clonedMap.values();
                Iterator iterator = pseCollection.iterator();
                    
                while( iterator.hasNext() ) {
                    PropertyStreamElement pseProperty = (PropertyStreamElement)iterator.next();

                    if( cPageTarget.containsKey( pseProperty.mName ) ) {
                        cPageTarget.removeOverride( pseProperty.mName, true, false, true );
                    }
                }
            }

            // The target page keeps an unchanged copy of this stream as its active stream.
            //
            cPageTarget.mActivePropertyStream = copy();
            ((PropertyStream) cPageTarget.mActivePropertyStream).mStreamHasChanged = false;

            // Ensure the object class is never null:
            //
            cPageTarget.setObjectClass( (objectClass == null) ? "" : objectClass );

            // Handling of Java objects:
            //
            ClipboardProperty javaObjectProp = cPageTarget.getIfPresent( "pzJavaPageObject" );
            if( javaObjectProp != null ) {

                // The PRObjectWrapper should never be null, unless there is a bug
                // (i.e., it wasn't serializable, it shouldn't have gotten this far)
                // in which case, we want the rest of the property stream to load:
                //
                PRObjectWrapper wrapper = (PRObjectWrapper)javaObjectProp.getObjectValue();

                if( wrapper == null ) {
                    if( oLog.isWarnEnabled() ) {
                        oLog.warn( "Java property has null value, perhaps it was not serializable, on page: \"" + cPageTarget.getName() + "\" of class: \"" + cPageTarget.getClassName() + "\"" );
                    }
                } else {
                    cPageTarget.attachJavaObject( wrapper );
                }

                // Remove this property so that it doesn't interfere with Java object updates:
                //
                javaObjectProp.removeFromClipboard();
            }

            // Avoid storing this:
            if( ((PropertyStream)cPageTarget.mActivePropertyStream) != null ) {
                ((PropertyStream)cPageTarget.mActivePropertyStream).sMessageList = null;
            }
        }
        
        /* 
         * Expand the elements to properties when expanding all, or always
         * for a list.
         */
        if( bExpandAll || !isPage() ) {

            // Work from a copy of the elements, because the code below
            // can add or remove properties from this stream.
            //
            Collection pseCollection;
            PropertyStream sourceStream = null;
            if( isPage() ) {
                // For a page, the elements come from a clone of the copy just stored as the
                // target's active stream, not from this stream; each expanded element is removed
                // from that copy below, and this stream is left intact.
                sourceStream = (PropertyStream) (((ClipboardPageImpl) coTarget).mActivePropertyStream);
                HashMap clonedMap = (HashMap) sourceStream.mPageProperties.clone();
                pseCollection = clonedMap.values();
            } else {
                // A list's elements are copied into a new ArrayList before iterating, so
                // properties added to the target while expanding do not disturb the loop; the list
                // itself is never trimmed here.
                pseCollection = (Collection)mListProperties.clone();
            }
            Iterator iterator = pseCollection.iterator();

            // For performance reasons, if I am expanding a streamed list and
            // the output is a lightweight clipboard list, the rows are added
            // directly as string maps. In this case, the clipboard page of
            // the list item is completely skipped (no trimming, no messages, etc.).
            //
            if( (isPage() == false) && (coTarget instanceof ClipboardProperty) && (((ClipboardPropertyImpl)coTarget).checkMode() == 'L') && ((ClipboardProperty)coTarget).isLightweight() ) {

                StringMap row = (StringMap)new HashStringMap();

                while( iterator.hasNext() ) {

                    PropertyStreamElement pseProperty = (PropertyStreamElement)iterator.next();

                    PropertyStream streamedPage = (PropertyStream)pseProperty.mObjData;
                    streamedPage.applyToStringMap( row );
                    ((ClipboardProperty)coTarget).add( row );
                    row.clear();
                }

            } else {

                while( iterator.hasNext() ) {

                    ClipboardPropertyImpl cpiNew = null;
                    PropertyStreamElement pseProperty = (PropertyStreamElement)iterator.next();

                    cpiNew = PropertyStreamDecoder.createProperty( pseProperty, coTarget, mVersion );

                    if( cpiNew != null ) { // skip ones we didn't identify

                        // Only page elements are removed after expansion: the active-stream copy
                        // then holds just the properties that are still unexpanded, which
                        // isExpandedProperty relies on.
                        if( isPage() ) {
                            // Do an iterator.remove because we're a page
                            iterator.remove();
                            sourceStream.mPageProperties.remove( pseProperty.mName );
                        }
                        putPropertyOntoClipboard( cpiNew, coTarget, pseProperty );

                        // String properties (mode 's') hold no embedded stream, so only pages and
                        // lists are expanded further when bExpandAll is set.
                        if( bExpandAll && (cpiNew.checkMode() != 's') ) { // embedded objects have to be expanded as well
                            cpiNew.expandStream( true );
                        }
                    }
                }
            }
        }

        // Lets the target page notice when its active stream has no unexpanded elements left.
        if (isPage ()) {
            ((ClipboardPageImpl) coTarget).checkActiveStreamFullyExpanded();
        }
    }

    /**
     * Expand all top level page properties back to the target page. Strings are
     * added as string properties, everything else will be added as string
     * streams, property streams, or list streams
     * 
     * @param aTargetPage
     *            the page for which we are expanding all to properties
     */
    @Override
    public final void expandAllToProperties( ClipboardPage aTargetPage ) throws InvalidStreamError {

        // Only page streams can be expanded onto a page.
        if( !isPage() ) {
            throw new InvalidStreamError( getClass().getName(), "expandAllToProperties(ClipboardPage)", "attempting to expand onto a page from a list stream: " + ((ClipboardPageImpl)aTargetPage).getReference() );
        }

        // The class name of the target page needs to be initialized
        // before put is called from createProperty.
        aTargetPage.getClassName();

        PropertyStreamElement pseProperty = null;
        ClipboardPropertyImpl newProp = null;
        // A page group never takes pxObjClass from the stream; the element is removed from this
        // stream for good.
        if( ((ClipboardPageAPI)aTargetPage).isPageGroup() && mPageProperties.containsKey( "pxObjClass" ) ) {
            mPageProperties.remove( "pxObjClass" );
        }

        Iterator iterator = mPageProperties.values().iterator();

        while( iterator.hasNext() ) {
            pseProperty = (PropertyStreamElement)iterator.next();
            newProp = PropertyStreamDecoder.createProperty( pseProperty, (ClipboardObject)aTargetPage, mVersion );
            // Each element is removed from the stream before it is put on the page, including
            // elements createProperty could not identify, so the stream ends up empty.
            iterator.remove();
            if( newProp != null ) {
                putPropertyOntoClipboard( newProp, (ClipboardObject)aTargetPage, pseProperty );
            }
        }
    }

    /**
     * Find a string property and return its value, for direct use or to test
     * against. Same as expanding the property and calling getString(), but much
     * more efficiently
     * 
     * @param aPropertyName -
     *            sought property name
     * @return String - the property's value
     */
    @Override
    public final String getStringValue( String aPropertyName, PropertyReference.I aRef ) {

        // There is no point in the operation continuing without an actual property.
        //
        if( !isPage() ) {
            throw new InvalidParameterException( "aPropertyName", getClass().getName(), "getStringValue(String)", "attempting to get a property from a list stream: " + aPropertyName );
        }

        // Ensures the page map exists, so a fresh empty page stream returns null here instead of
        // failing.
        initContainers();
        PropertyStreamElement element =(PropertyStreamElement)mPageProperties.get( aPropertyName );

        if( element != null ) {

            boolean stringMode = false;

            // Version '5' marks valueless elements with '?' and strings with 's'; older versions
            // use ' ' and 'S'. Valueless elements read as the empty string, non-string elements as
            // null.
            if( mVersion == '5' ) {

                if( element.mStorageMode == '?' ) {
                    return "";
                }
                stringMode = (element.mStorageMode == 's');
            } else {
                if( element.mStorageMode == ' ' ) {
                    return "";
                }

                stringMode = (element.mStorageMode == 'S');
            }

            if( stringMode ) {
                return (String)element.mObjData;
            }
        }

        return null; // no string or not existing.
    }

    /**
     * Find a string property and return its value, for direct use or to test
     * against. Same as expanding the property and calling getString(), but much
     * more efficiently
     * 
     * @param aReference -
     *            sought property reference
     * @return String - the property's value
     */
    @Override
    public String getStringValue( String aReference ) {

        return getStringValue( aReference, null );
    }

    @Override
    public String getStringValueFromStream( String aPropertyName ) {

        return getStringValue( aPropertyName, null );
    }

    /**
     * To put an expanded property on the target clipboard, setting a mode if
     * the property created from the PropertyStreamElement does not have
     * a reliable mode. Good for Page or List processing.
     */

    private void putPropertyOntoClipboard( ClipboardPropertyImpl aNewProp, ClipboardObject aTargetObject, PropertyStreamElement aPropertyElement ) throws InvalidStreamError {

        if( aNewProp != null ) {

            // A '?' mode means createProperty could not tell the mode; it is derived here from the
            // element's storage type.
            if( aNewProp.checkMode() == '?' ) {

                // Make sure that the mode is a proper property mode.
                correctMode( aPropertyElement.mStorageMode, aNewProp, aPropertyElement );
            }

            if( aTargetObject instanceof ClipboardPage ) {
                ((ClipboardPageImpl) aTargetObject).put( aNewProp.getName(), aNewProp, false, true, true );
            } else {
                ((ClipboardPropertyImpl) aTargetObject).addFromStorageForm( aNewProp );
            }

            // Mode 'S' is a page property here (see correctMode); only those look up their
            // dictionary definition, after being placed.
            if( aNewProp.checkMode() == 'S' ) {
                aNewProp.lookupDictionaryDefinition();
            }

        }
    }

    /**
     * Remove a property from this page
     * 
     * @param aPropertyName
     *            String
     * @return boolean - whether the property was present
     */
    @Override
    public final boolean remove( String aPropertyName ) {

        if( !isPage() ) {
            throw new InvalidParameterException( "aPropertyName", getClass().getName(), "remove(String)", "attempting to remove a named property from a list stream: " + aPropertyName );
        }

        // The stream is marked changed even when the name was not present.
        PropertyStreamElement propertyElement = (PropertyStreamElement)mPageProperties.remove( aPropertyName );

        noteStreamHasChanged();

        if( propertyElement == null ) {
            return false;
        }

        return true;
    }

    /**
     * Expand a particular property from a stream to a ClipboardPage and return
     * a ClipboardProperty sought
     * 
     * @param aTargetPage -
     *            source page that stores the stream and gets the property
     * @param aPropertyName -
     *            name of the property in the stream to convert
     * @return the property on the page, or null if not found
     * @exception InvalidStreamError
     */
    @Override
    public final ClipboardProperty expandToProperty( ClipboardPage aTargetPage, String aPropertyName ) throws InvalidStreamError {

        if( !isPage() ) {
            throw new InvalidStreamError( getClass().getName(), "expandToProperty(ClipboardPage, String)", "attempting to expand onto a page from a list stream: " + ((ClipboardPageImpl)aTargetPage).getReference() + "." + aPropertyName );
        }

        // A property already on the page takes precedence
        ClipboardPropertyImpl newProp = (ClipboardPropertyImpl)((ClipboardPageImpl)aTargetPage).mContent.get( aPropertyName );

        if( newProp == null ) {

            PropertyStreamElement propertyElement = null;
            if( mPageProperties != null ) {
                propertyElement = (PropertyStreamElement)mPageProperties.get( aPropertyName );

            }

            if( propertyElement != null ) {

                // For a page group, a stream pxObjClass is dropped rather than expanded, and null
                // is returned.
                if( ((ClipboardPageAPI)aTargetPage).isPageGroup() && aPropertyName.equals( "pxObjClass" ) ) {
                    mPageProperties.remove( "pxObjClass" );
                } else {
                    newProp = PropertyStreamDecoder.createProperty( propertyElement, (ClipboardObject)aTargetPage, mVersion );
                    // The element is removed from the stream only once a property was made, so an
                    // unidentified element remains in the stream.
                    if( newProp != null ) {
                        mPageProperties.remove( aPropertyName );
                        putPropertyOntoClipboard( newProp, (ClipboardObject)aTargetPage, propertyElement );
                    }
                }
            }
        }

        return newProp;
    }

    /**
     * Do storage-mode-correction, if allowed
     */
    private static void correctMode( char aType, ClipboardPropertyImpl aProperty, PropertyStreamElement pseStorage ) throws InvalidStreamError {

        // Storage type 'P' becomes page mode 'S', 'S' becomes string mode 's', and a list takes
        // its mode from its first element; any other type leaves the mode as '?'.
        switch( aType ) {

        case 'P':
            aProperty.setMode( 'S' ); // indicates a 'page'
            break;
        case 'S':
            aProperty.setMode( 's' );
            break;
        case 'L':

            // Go into the list stream, and look at the first element, if found:
            //
            char cElementType = ' ';

            PropertyStream psList = (PropertyStream)pseStorage.mObjData;

            // An expanded list is inspected directly; an unexpanded one is peeked from its bytes
            // without expanding it.
            if( psList.mByteStream == null ) {
                if( psList.mListProperties == null || psList.mListProperties.size() <= 0 ) {
                    cElementType = ' ';
                } else {
                    PropertyStreamElement pseListMember = (PropertyStreamElement)psList.mListProperties.get( 0 );

                    cElementType = pseListMember.mStorageMode;
                }
            } else {
                cElementType = PropertyStreamDecoder.peekIntoList( psList );
            }

            // A list of strings gets mode 'l', a list of pages 'L', and an empty list 'u'; any
            // other element type fails the whole expansion.
            if( cElementType == 'S' ) {
                aProperty.setMode( 'l' );
            } else if( cElementType == 'P' ) {
                aProperty.setMode( 'L' );
            } else if( cElementType == ' ' ) {
                aProperty.setMode( 'u' );
            } else {
                throw new InvalidStreamError( "PropertyStream", "correctMode(char, ClipboardPropertyImpl)", aProperty.getName() + " list contains a non-string, non-page property: (" + cElementType + ")" );
            }
            break;
        }
    }

    /**
     * Create a new property element.
     * 
     * @param aName -
     *            property name
     * @param aType -
     *            storage type
     * @param aData -
     *            if S, the string,
     *            if P, a ClipboardPage
     *            if L, a ClipboardPageList or ArrayList
     */
    @Override
    public final void addPropertyStreamElement( String aName, String aAttrib, char aType, Object aData, List aMessageList ) {

        // The warning check runs before the element is stored, so it compares against the current
        // pxObjClass value.
        addWarningForInstanceClassOverrides( aName, aData );
        initContainers();
        PropertyStreamElement pseNewProperty = new PropertyStreamElement( aName, aAttrib, aType, aData, aMessageList );

        if( isPage() ) {
            // A page stores elements by name, so adding a name twice replaces the earlier element;
            // a list keeps every element in order.
            mPageProperties.put( aName == null ? null : aName, pseNewProperty );
        } else {
            mListProperties.add( pseNewProperty );
        }

        noteStreamHasChanged();
    }

    private void addWarningForInstanceClassOverrides( String propName, Object newValue ) {

        if( oLog.isWarnEnabled() ) {

            if( propName != null ) {

                if( propName.equals( "pxObjClass" ) ) {

                    String currentValue = getStringValue( "pxObjClass" );

                    if( !StringUtils.isBlank( currentValue ) && !currentValue.equals( newValue ) )
                        oLog.warn( "Overriding reserved property, " + propName + ". Current value : " + currentValue + ", New value : " + newValue );

                }
            }

        }
    }

    /**
     * A one-step way to create a property element, for internal use only.
     * Used when we already know a list's index.
     * 
     * @param aName -
     *            property name
     */
    protected final PropertyStreamElement addPropertyStreamElement( String aName ) {

        initContainers();

        PropertyStreamElement pseNewProperty = new PropertyStreamElement( aName );

        if( isPage() ) {
            // A page property needs a name.
            if( aName == null || aName.length() == 0 ) {
                throw new InvalidParameterException( "aName", getClass().getName(), "addPropertyStreamElement(String)", "property name cannot be null or empty when added to page stream" );
            }
            mPageProperties.put( aName, pseNewProperty );

        } else {
            mListProperties.add( pseNewProperty );
        }

        noteStreamHasChanged();
        return pseNewProperty;
    }

    /**
     * Adds an unnamed element; for a page it is stored once named, via
     * notePropertyNamed.
     * 
     * @return PropertyStreamElement -
     */

    protected final PropertyStreamElement addPropertyStreamElement() {

        initContainers();
        PropertyStreamElement pseNewProperty = new PropertyStreamElement();
        if( isPage() ) {
            // A page element has no name yet, so it is held aside and only enters the map when
            // notePropertyNamed is called; a second call before that replaces the pending element.
            mNextPageProperty = pseNewProperty;
        } else {
            mListProperties.add( pseNewProperty );
        }

        noteStreamHasChanged();
        // finish later with notePropertyNamed
        return pseNewProperty;
    }

    /**
     * Indicate that the stream was changed by us, that is to say a property is
     * being added, removed, or altered.
     */
    private void noteStreamHasChanged() {

        // The counter is raised only on the first change after the stream was marked unchanged, so
        // repeated changes count once.
        if( !mStreamHasChanged ) {
            mTopLevelPagesWithExpandedDatabaseStreams++;
        }
        mStreamHasChanged = true;
    }

    /**
     * Finalizes the addition of a page property created by
     * addPropertyStreamElement(), storing it under its name.
     */
    @Override
    public final void notePropertyNamed() {

        if( isPage() ) {
            if( mNextPageProperty != null ) {
                // The pending element is stored under whatever name it has by now; nothing is done
                // when no element is pending.
                mPageProperties.put( mNextPageProperty.mName, mNextPageProperty );
                mNextPageProperty = null;
            }
        }
    }


    /**
     * Storage for the attribute, name, and content of a property.
     */
    class PropertyStreamElement implements Serializable {

        private static final long serialVersionUID = 7526473305622997257L;

        String mName;
        String mAttribute;
        char mStorageMode = '?';
        char mPropertyMode = ' ';
        char mPropertyType = '?';
        Object mObjData; // a String, for a string, a PropertyStream for
        // page/list
        List mMessageList; // Message objects
        boolean mAdoptedFromJSON = false;

        void setAttribute( String aAttribute ) {

            mAttribute = aAttribute;
            mPropertyMode = PropertyInfoBase.getModeFromAttribute( mAttribute );
            mPropertyType = PropertyInfoBase.getTypeFromAttribute( mAttribute );
            // The storage mode is recomputed from the attribute, overriding any storage type set
            // before.
            mStorageMode = StorageStreamVersionInfo.Version5.propertyModeToStreamMode( mPropertyMode );
        }

        protected PropertyStreamElement() {

        }

        protected PropertyStreamElement( String aName, String aAttrib, char aType, Object aData, List aMessageList ) {

            if( aName == null ) {
                throw new InvalidParameterException( "aName", getClass().getName(), "PropertyStreamElement", "cannot be null" );
            }
            if( aAttrib == null ) {
                throw new InvalidParameterException( "aAttrib", getClass().getName(), "PropertyStreamElement", "cannot be null" );
            }

            mName = aName;
            mPropertyType = aType;
            mAttribute = aAttrib;
            // The storage type given also serves as the property type until an attribute is
            // parsed.
            mStorageMode = aType;

            // a String, for a string, a PropertyStream for page/list
            mObjData = aData;
            if( aData instanceof String ) {
                String theData = (String)aData;
                mObjData = theData;
            }
            mMessageList = aMessageList;

        }

        protected PropertyStreamElement( String aName ) {

            mName = aName;
        }

        char getType() {

            return mPropertyType;
        }

        char getMode() {

            // Derive the mode the first time it is asked for
            if( mPropertyMode == ' ' ) {

                if( mAttribute == null ) {

                    return StorageStreamVersionInfo.Version5.streamMode2PropertyMode( mStorageMode );
                }
                mPropertyMode = PropertyInfoBase.getModeFromAttribute( mAttribute );
            }

            return mPropertyMode;
        }

        boolean hasMessages() throws InvalidStreamError {

            if( mMessageList != null && mMessageList.size() > 0 )
                return true;

            // Messages are looked for in embedded pages and lists too, which may expand them.
            if( mObjData instanceof PropertyStream )
                return ((PropertyStream)mObjData).hasMessages();
            else
                return false;
        }

        void clearMessages( boolean aPageMessagesOnly ) throws InvalidStreamError {

            if( !aPageMessagesOnly ) {
                mMessageList = null;
            }

            if( mObjData instanceof PropertyStream )
                ((PropertyStream)mObjData).clearMessages( aPageMessagesOnly );
        }
        
        @Override
        public String toString() {

            // The name may be null for unnamed elements.
            String value = ( mObjData == null ? "null" : ( mObjData instanceof PropertyStream ? "<property stream>" : ( "\"" + mObjData.toString() + "\"" ) ) );
            String name = (mName == null ? "<unnamed>" : mName);
            return name + " (" + mStorageMode + ") = " + value;
        }

        protected int estimateDataSize() {

            // Counts two bytes per character of name, attribute and string value; for "pyLabel"
            // with a 10-character attribute and value "abc" that is 14 + 20 + 6 = 40. Embedded
            // streams are counted without their byte streams. Both mName and mAttribute must be
            // non-null here.
            int partial = (mName.length() * 2) + (mAttribute.length() * 2);
            if( String.class.isInstance( mObjData ) ) {
                return partial + ((String)mObjData).length() * 2;
            }  
            if( PropertyStream.class.isInstance( mObjData ) ) {
                return partial + ((PropertyStream)mObjData).estimateDataSize( true );
            }
            return partial;                  
        }

        protected int estimateDataSize2() {

            // Six bytes of fixed overhead per element, plus the engine's estimates for name,
            // attribute and string value.
            int partial = 6 +
                    PREngineProvider.getExec().getMemoryEstimator().estimateString( mName, false ) +
                    PREngineProvider.getExec().getMemoryEstimator().estimateString( mAttribute, false ) ;
            if( String.class.isInstance( mObjData ) ) {
                return partial + PREngineProvider.getExec().getMemoryEstimator().estimateString( (String)mObjData, false );
            }  
            if( PropertyStream.class.isInstance( mObjData ) ) {
                return partial + ((PropertyStream)mObjData).estimateDataSize2(true, null);
            }
            return partial;                  
        }
    }

    /**
     * To see if a specific property exists, in the case of a page; always
     * false for a list.
     * 
     * @param aName
     *            property to find in page streams
     * @return boolean - whether found
     */
    @Override
    public final boolean contains( String aName ) {

        if( isPage() ) {
            return mPageProperties.containsKey( aName );
        }

        return false;
    }

    /**
     * Number of properties in the page or list
     */
    @Override
    public final int size() {

        // With neither container allocated the size is 0, even if an unexpanded byte stream is
        // present.
        if( (mPageProperties == null) && (mListProperties == null) ) {
            return 0;
        }

        if( isPage() ) {
            return mPageProperties.size();
        }

        return mListProperties.size();
    }

    /**
     * To indicate whether this stream represents a page rather than a list
     * 
     * @return boolean - page status
     */
    @Override
    public final boolean isPage() {

        return mIsPage;
    }

    /**
     * To test whether the clipboard page that uses this stream has messages
     * 
     * @return boolean - test result
     */
    @Override
    public final boolean hasMessages() throws InvalidStreamError {

        if( sMessageList != null && sMessageList.size() > 0 )
            return true;

        Iterator iterator = getIterator();
        if( iterator == null )
            return false;

        while( iterator.hasNext() ) {

            PropertyStreamElement element = (PropertyStreamElement)iterator.next();
            if( element.hasMessages() ) {
                return true;
            }
        }
        return false; // no instances found
    }

    Iterator getIterator() throws InvalidStreamError {
        // Getting an iterator expands the byte stream first; null is returned when the matching
        // container was never created.
        expand();

        Iterator iterator = null;

        if( isPage() ) {
            if( mPageProperties != null )
                iterator = mPageProperties.values().iterator();
        } else {
            if( mListProperties != null )
                iterator = mListProperties.iterator();
        }

        return iterator;
    }

    /**
     * To clear rule messages from the stream and its elements, marking the
     * stream valid.
     * 
     * @param aPageMessagesOnly
     *            if true clears PG messages. else everything
     * @return boolean -
     * @exception InvalidStreamError
     */
    @Override
    public final boolean clearMessages( boolean aPageMessagesOnly ) throws InvalidStreamError {

        // Stream messages are cleared first, then each element's; the stream is then marked
        // changed and valid.
        sMessageList = null;
        Iterator iterator = getIterator();
        if( iterator == null ) {
            mValidStatus = 1;
            return true;
        }

        while( iterator.hasNext() ) {

            PropertyStreamElement element = (PropertyStreamElement)iterator.next();
            element.clearMessages( aPageMessagesOnly );
        }

        noteStreamHasChanged();
        mValidStatus = 1;

        return true;
    }

    /**
     * Override to obtain the printable form of the property stream.
     * 
     * @return String - the string.
     */
    @Override
    public final String toString() {

        StringBuilder buff = StringBuilderFactory.acquire( 10240 );
        if( isPage() ) {
            if( mPageProperties != null ) {
                // sort the properties
                TreeMap tm = new TreeMap( Collator.getInstance() );
                tm.putAll( mPageProperties );
                Collection propertyCollection = tm.values();
                
                buff.append( "unexpanded page containing " ).append( mPageProperties.size() ).append( " properties" );
                Iterator iterator = propertyCollection.iterator();
                while( iterator.hasNext() ) {
                    PropertyStreamElement pse = (PropertyStreamElement)iterator.next();
                    buff.append( "\n   -" ).append( pse.toString() );
                }
            }
        } else {
            if( mListProperties != null ) {
                buff.append( "unexpanded list containing " ).append( mListProperties.size() ).append( " properties" );
                Iterator iterator = mListProperties.iterator();
                int counter = 1;
                while( iterator.hasNext() ) {
                    PropertyStreamElement pse = (PropertyStreamElement)iterator.next();
                    buff.append( "\n   " ).append( counter++ ).append( ") " ).append( pse.toString() );
                }
            }
        }
        // return the string.
        String value = buff.substring( 0, buff.length() );
        StringBuilderFactory.release( buff );
        return value;
    }

    @Override
    public int estimateDataSize2( boolean aIncludeByteStream, StorageStream aStream )
    {
        // Fixed overhead of 24 for the stream, 24 more for a list, 52 for a map plus 40 once it
        // has entries, and 24 per element; an empty page map gives 24 + 52 = 76.
        int total = 24;
        if( mListProperties != null ) {
            total += 24;
            for( int indx = 0;indx < mListProperties.size();indx++ ) {
                PropertyStreamElement pse = (PropertyStreamElement)mListProperties.get(indx);
                if( pse != null ) {
                    total += 24 + pse.estimateDataSize2();
                }
            }            
        }
        if( mPageProperties != null ) {
            total += 52;
            Iterator it = mPageProperties.values().iterator();
            if (it.hasNext())
                total += 40;
            while( it.hasNext() ) {
                PropertyStreamElement pse = (PropertyStreamElement)it.next();
                if( pse != null ) {
                    total += 24 + pse.estimateDataSize2();
                }
            }
        }

        //If we are dealing with a propertystream and it has a raw bytestream that hasn't been
        //expanded, lets add the size of the byte stream as well.
        if( !aIncludeByteStream && mByteStream != null ) {
            total += mByteStream.length;
        }        
        return total; 
    }    

    @Override
    public int estimateDataSize( boolean noBS)
    {
        int total = 0;
        if( mListProperties != null ) {
            for( int indx = 0;indx < mListProperties.size();indx++ ) {
                PropertyStreamElement pse = (PropertyStreamElement)mListProperties.get(indx);
                if( pse != null )
                    total += pse.estimateDataSize();
            }
        }
        if( mPageProperties != null ) {
            Iterator it = mPageProperties.values().iterator();
            while( it.hasNext() ) {
                PropertyStreamElement pse = (PropertyStreamElement)it.next();
                if( pse != null )
                    total += pse.estimateDataSize();
            }
        }

        //If we are dealing with a propertystream and it has a raw bytestream that hasn't been
        //expanded, lets add the size of the byte stream as well.
        if( !noBS && mByteStream != null ) {
            total += mByteStream.length;
        }
        return total;
    }

    @Override
    public char getVersion() {

        return mVersion;
    }

    @Override
    public boolean hasStreamChanged( ClipboardPageAPI cPage ) {

        return mStreamHasChanged;
    }

    /**
     * Creates a ClipboardPage from the property stream. An expansion operation
     * is implied.
     * 
     * @param bExpandAll -
     *            "expand all page properties"
     * @return ClipboardPage
     * @exception InvalidStreamError -
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#toPage()
     */

    @Override
    public final ClipboardPage toPage( boolean bExpandAll ) throws InvalidStreamError {

        ClipboardPageImpl bpCopy = new ClipboardPageImpl();

        // Expand the byte stream first, if it is still present
        if( mByteStream != null ) {
            // Expanding with bExpandAll here decodes embedded pages too before they are added to
            // the new page.
            expand( bExpandAll );
        }

        addToClipboardObject( bpCopy, bExpandAll );

        bpCopy.setPageStatus( mValidStatus );
        return bpCopy;
    }

    @Override
    public final ClipboardPage toPage() throws InvalidStreamError {

        return toPage( false );
    }
    
    @Override
    public ClipboardPage toLegacyPage() throws InvalidStreamError 
    {
        return toPage( false );
    }

    /**
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getByteArray()
     */
    @Override
    public final byte[] getByteArray() {

        return mByteStream;
    }

    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getClassName(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public String getClassName( String aTopLevelClass, String aReference ) {

        throw new PRRuntimeException( "not supported" );
    }

    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#canHandleComplexReferences()
     */
    @Override
    public boolean canHandleComplexReferences() {

        return false;
    }

    /* 
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#keySet()
     */
    @Override
    public Set keySet() {

        // Returns null, not an empty set, for a list stream or an empty page; the set returned is
        // the live key view of the map.
        if( mIsPage && (mPageProperties != null) && (mPageProperties.size() > 0) ) {
            return mPageProperties.keySet();
        } else {
            return null;
        }

    }

    /* 
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getMode(java.lang.String)
     */
    @Override
    public char getMode( String aReference ) {

        PropertyStreamElement elem = null;
        char mode = ' ';
        if( mIsPage && mPageProperties != null ) {
            elem = (PropertyStreamElement)mPageProperties.get( aReference );
            if( elem != null ) {
                mode = elem.getMode();
            }
        }
        return mode;
    }

    /* 
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getAttribute (java.lang.String)
     */
    @Override
    public String getAttribute( String aPropertyName ) {

        String attr = null;
        PropertyStreamElement elem = null;
        // traverse map
        if( mIsPage && mPageProperties != null ) {
            elem = (PropertyStreamElement)mPageProperties.get( aPropertyName );
            if( elem != null ) {
                attr = elem.mAttribute;
            }
        }

        return attr;
    }

    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getAttribute(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public String getAttribute( String aTopLevelClass, String aReference ) {

        throw new PRRuntimeException( "not supported" );
    }
    
    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getAttribute(java.lang.String,
     *      java.lang.String, boolean)
     */
    @Override
    public String getAttribute( String aTopLevelClass, String aReference, boolean aUseDictionary) {

        throw new PRRuntimeException( "not supported" );
    }
    
    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#size(java.lang.String)
     */
    @Override
    public int size( String aReference ) {

        throw new PRRuntimeException( "not supported" );
    }

    /* 
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getPropertyMessages (java.lang.String, boolean)
     */
    @Override
    public String getPropertyMessages( String aReference, boolean aIsAtomic ) {

        List msgList = null;
        PropertyStreamElement elem = null;
        // traverse map
        if( mIsPage && mPageProperties != null ) {
            elem = (PropertyStreamElement)mPageProperties.get( aReference );
            if( elem != null ) {
                msgList = elem.mMessageList;
            }
        }
        if( msgList == null ){
            return null;
        }        
        return ClipboardUtilitiesImpl.messageListToString(msgList, true );
    }

    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getVL
     */
    @Override
    public VirtualPageList getVL(ClipboardProperty aTargetObject, List<String> aColumnNames) throws InvalidStreamError {

        return null;
    }

    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#notePropertyAdded(java.lang.String,
     *      com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI)
     */
    @Override
    public void notePropertyAdded( String aPropName, ClipboardPropertyAPI aPutProperty ) {

    }

    @Override
    public void notePropertyChanged( ClipboardProperty aProp ) {

    }

    @Override
    public void notePropertyMessagesChanged( ClipboardProperty aProp ) {

    }

    @Override
    public void notePropertyDeleted( ClipboardProperty aProp ) {

    }

    @Override
    public boolean isDeletedProperty( String aName ) {

        return false;
    }

    @Override
    public void notePageMessageChanged() {

    }

    @Override
    public void clearMessages( boolean b, ClipboardPage targetPage ) {
        ((ClipboardPageAPI)targetPage).expandAll();
    }

    @Override
    public void expandAllIfUnexpandedReferenceProperties( ClipboardPage aSource ) {

    }

    @Override
    public void noteFullyExpanded() {

    }

    @Override
    public boolean isFullyExpanded() {

        return false;
    }

    /*
     * 
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#getStringAndChainBasedOnType
     */
    @Override
    public Object getStringAndChainBasedOnType( String aReference, PropertyReference.I aRefIfComplex, ClipboardPage aChainingPage, boolean aAvoidChaining, boolean aSimpleReference, char aTargetType, boolean aIfPresent ) {

        // There is no point in the operation continuing without an actual property.
        //
        if( !isPage() ) {
            throw new InvalidParameterException( "aPropertyName", getClass().getName(), "getStringValue(String)", "attempting to get a property from a list stream: " + aReference );
        }
        initContainers();

        String aValue = null;
        PropertyReferenceImpl aRef = (PropertyReferenceImpl) aRefIfComplex;
        // For a complex reference only the name of its first element is looked up in this stream.
        aReference = ( aRefIfComplex != null ) ? aRef.getElement(1).getName() : aReference;
        PropertyStreamElement element = (PropertyStreamElement)mPageProperties.get( aReference );

        if( element != null ) {

            boolean stringMode = false;

            if( mVersion == '5' ) {

                // Unlike getStringValue, a valueless element is not returned at once; its empty
                // value still goes through chaining and type conversion below.
                if( element.mStorageMode == '?' ) {
                    aValue = "";
                }
                stringMode = (element.mStorageMode == 's');
            } else {
                if( element.mStorageMode == ' ' ) {
                    aValue = "";
                }

                stringMode = (element.mStorageMode == 'S');
            }

            if( stringMode ) {
                aValue = (String)element.mObjData;
            }

            if (aValue != null) {
                if (!aAvoidChaining ) {
                    String chainedValue;
                    if (aSimpleReference) {
                        chainedValue = ClipboardPropertyImpl.autoChain( null, aReference, (ClipboardPageBase)aChainingPage, null, aValue );
                    } else {
                        chainedValue = ClipboardPropertyImpl.autoChain( null, aReference, null, (ClipboardPageBase)aChainingPage, aValue, aRef );
                    }
                    if (chainedValue != null) {
                        aValue = chainedValue;
                    }
                }

                // The element's attribute, when present, gives the type; if the type is still
                // unknown the chaining page is asked, so aChainingPage must not be null then.
                char type = element.mPropertyType;
                if( element.mAttribute != null ) {
                    type = PropertyInfoBase.getTypeFromAttribute( element.mAttribute );
                }
                if( type == '?' ) {
                    type = aChainingPage.getType( aReference );
                }
                
                return PRStringFormat.pegaToAny( type, aValue, null, aTargetType );

            }
        }

        return aValue; // no string or not existing.
    }

    /*
     * @see com.lanritec.belvarex.data.external.clipboard.StorageStream#isExpandedProperty(java.lang.String)
     */
    @Override
    public boolean isExpandedProperty(String aReference) {

        // properties still held in the stream have not been expanded
        return !mPageProperties.containsKey( aReference );
    }

}
