package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Set;

/**
 * A StorageStream is a stream of information describing the contents of a
 * clipboard page, used as the "packed form" of a page.
 * The ClipboardPage interface has all the methods needed to manipulate
 * the contents of the clipboard, but none of the methods needed to
 * directly persist them. The two may be interconverted.<P>
 *
 * A StorageStream may have a small amount of state, that of a single Page represented by all
 * the contents of the stream. Thus the Stream interface includes some of the same Page APIs
 * but with the implied page reference.<P>
 *
 * A StorageStream can be in either updateable or read-only mode. The former is the mode
 * used in constructing or updating the content of a stream. The latter is the mode used
 * when freezing a stream to ensure no changes are made.<P>
 *
 * Before using the accessor functions, the contents of a stream must be accessed,
 * either via toPage or applyToPage.
 */
public interface StorageStream
  {
    /**
     * Fields declared in an interface are implicitly public, static and final, even without
     * modifiers.
     */
    static final String COPYRIGHT = "Copyright (c) 2004 Example Corp.";

    /**
     * This string is not passed to ModuleVersion.register, so it stays a plain compile-time
     * constant.
     */
    public static final String VERSION  = "$Id: StorageStream.java,v 1.15 2006/10/02 18:01:56 devthree Exp $";

    /**
     * Create a copy of this stream and return a reference, which will initially be in the
     * updateable state.
     * This stream is unaffected in it's state. So a read-only stream start read-only and
     * remains read-only.
     * @return A writable stream.
     */
    StorageStream copy();

    /**
     * Returns true if this stream is updateable, else if read-only.
     */
    boolean isUpdateable();

    /**
     * Called to determine if this stream is still valid.
     */
    boolean isValid();

    /**
     * Apply this Stream to a page.
     * @param aPage Apply to this page.
     * @throws InvalidStreamError The stream could not be interpreted.
     */
    void applyToPage(ClipboardPage aPage) throws InvalidStreamError;

    /**
     * Apply this Stream to a StringMap.
     * @param aStringMap Apply to this StringMap.
     * @throws InvalidStreamError The stream could not be interpreted.
     */
    void applyToStringMap(StringMap aStringMap) throws InvalidStreamError;
    
    // ----------------------------------------
    /**
     * Merge the stream into the given page object.
     * The clear flag specifies whether the page should first be cleared out.
     * @param aPage
     * @param aClear
     */
    void applyToPage(ClipboardPage aPage, boolean aClear) throws InvalidStreamError;
    
    // ----------------------------------------
    /**
     * Called when ensuring that all of the items in a incoming list have
     * been created properly, including any embedded page objects.
     * Whether the list is a page list or a string list is specified by the flag.
     * @param aList
     * @param aPageList
     */
    void adoptList(ClipboardPropertyImpl aList, boolean aPageList) throws InvalidStreamError;
    
    /**
     * Expand all of the properties in the stream formally into properties of the given page.
     * @param aPage
     */
    void expandAllToProperties(ClipboardPage aPage) throws InvalidStreamError;

    /**
     * Called when committing a stream to find out if it actually changed something.
     */
    boolean hasStreamChanged();
        
    /**
     * Return the packed string for a property object in storage.
     * @param aName
     */
    String getStringValue(String aName);

    /**
     * Try to remove the property with the given name from this stream's data.
     * @param aName
     */
    boolean remove(String aName);

    /**
     * Expand the named property from the stream into the given Page.
     * @param aPage
     * @param aName
     */
    boolean expandToProperty(ClipboardPage aPage, String aName) throws InvalidStreamError;
    
    /**
     * Add a property element with the given name, value, type and embedded value to the stream.
     */
    void addPropertyStreamElement(String aPropertyName, String aValue, 
        char dataType, Object aEmbeddedValue, List aNewNestedMessages);

    /**
     * Tell the stream that a property is being named.
     */
    void notePropertyNamed();
    
    /**
     * Does not interpret the stream, so does not verify that the stream will be valid.
     * @param aPropertyName
     */
    boolean contains(String aPropertyName);

    /**
     * The number of properties in the stream.
     */
    int size();

    /**
     * Obtain the size of a named property.
     * @param aProp
     */
    int size(String aProp);
    
    /**
     * Is this a page stream, or a top level stream.
     */
    boolean isPage();

    /**
     * Does this stream have a messages property.
     */
    boolean hasMessages() throws InvalidStreamError;

    /**
     * Clear out any existing messages attached to this component (and it's embedded pages if
     * asked). Returns true if there actually were messages
     * and a clear operation actually happened, else false for no messages at all present.
     * @param bRecurse If asking to clear all messages, or only properties from this level.
     * @throws InvalidStreamError
     */
    boolean clearMessages(boolean bRecurse) throws InvalidStreamError;

    // ----------------------------------------
    /**
     * Return an estimate of the size of this stream.
     */
    int estimateDataSize(boolean bConsiderEmbeddedChildren);

    /**
     * Return the current version the stream data was read/created in.
     */
    char getVersion();

    // ----------------------------------------
    /**
     * Convert this stream into a page.
     */
    ClipboardPage toPage(boolean bExpandEmbeddedPages) throws InvalidStreamError;

    /**
     * This overload lets the implementation choose whether embedded pages are expanded. Use
     * toPage(boolean) when that choice matters.
     */
    ClipboardPage toPage() throws InvalidStreamError;

    /**
     * Get the byte array that contains this stream.
     */
    byte[] getByteArray();

    /**
     * Get the length of byte array that contains this stream.
     */
    int getLength();
    
    /**
     * Get the ClassName for the given property.
     * @param aName
     * @param aDefault
     */
    String getClassName(String aName, String aDefault);

    /**
     * Whether this stream version can handle complex references.
     */
    boolean canHandleComplexReferences();
    
    // ----------------------------------------
    /**
     * All the direct property names in this stream.
     * @return A Set of properties.
     */
    Set keySet();
    
    // ----------------------------------------
    /**
     * Functions that operate directly on the stream instead of the page object.
     */
    char getMode(String aPropertyName);

    // ------------ attribute support
    String getAttribute(String aPropertyName);
    /**
     * Like the other direct accessors, these read the stream itself and not a page object.
     */
    String getAttribute(String aPropertyName, String aAttributeName);
    
    // ------------ messages support
    String getMessages(String aPropertyName);

  }
