/*
 * Wraps a serialized page stream (DirectStream) so callers can read single values, attributes,
 * class names, messages and sizes without building clipboard objects, and can expand single
 * properties or whole pages and lists onto the clipboard when asked. Each container views one page
 * of the stream, chosen by mTopLevelPageIndex and mReferenceFromTop. Copies made for embedded
 * pages and page-list elements share the stream bytes but carry their own index and reference.
 * mExpandedProperties records the top-level names that have been moved to the clipboard or
 * removed, and most read methods treat those names as no longer answerable from the stream. Stream
 * failures are rethrown as PRRuntimeException or InvalidReferenceException, and writes reach the
 * stream only when it is an UpdateableDirectStream.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.access.VirtualPageListImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.RowSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements an object interface to the direct stream object
 */
public class DirectStreamContainer implements StorageStream, Serializable
{
    /**
     * Registers the revision identifier with ModuleVersion when the class loads.
     */
    private final static String VERSION = ModuleVersion.register("$Id: DirectStreamContainer.java 182253 2016-03-17 08:46:31Z BuildUser $");
    private final static LogHelper oLog = new LogHelper(DirectStreamContainer.class);
    private static final long serialVersionUID = 7526472305622876257L;
    /**
     * Filled lazily on the first expansion failure from a dynamic system setting. A failing
     * property whose name is in this list makes expandToProperty log a warning and return null
     * instead of throwing.
     */
    private List<String> propertyNamesToIgnoreDuringBlobDeserialization;
    /**
     * Null until the first expansion failure reads the dynamic setting. The Boolean then caches
     * the answer for the life of this container, so later changes to the setting are not seen
     * here.
     */
    private Boolean dumpBlobOnDeserializationException=null;

    /**
     * Reads the setting as a space-separated list. For example "  pyA   pyB " is trimmed and split
     * on runs of spaces into [pyA, pyB]. A missing setting gives the shared immutable empty list.
     */
    private List<String> getPropertyNamesToIgnoreDuringBlobDeserialization() {
		String rawSettingValue = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "propertiesToIgnoreDuringBlobDeserialization");
    	
    	if (rawSettingValue == null) {
    		return Collections.EMPTY_LIST;
    	} else {
    		// property names are separated by one or more spaces
    		return Arrays.asList(rawSettingValue.trim().split(" +"));
    	}
	}

	// only TopLevelPage otherwise we can operate on the PageIndex in the first step
	private int mTopLevelPageIndex = 0;
	/**
	 * Reference path from the stream root to the page this container views. It is null for
	 * containers built by the public constructors. copy sets it from getReferenceByPageIndex when
	 * the copy targets another page, and lookups merge relative names with it.
	 */
	private String mReferenceFromTop;
	// property names in mExpandedProperties:
	// have been converted from initial stream form
	// have been deleted via dsc.remove(String)
	private HashSet mExpandedProperties;
	/**
	 * -1 means the properties have not been counted yet. Only size() assigns it, once, from the
	 * stream, so later edits to an updateable stream do not change the cached count.
	 */
	private int mNumPropsInStream = -1;
	/**
	 * Set by recordOwner and returned by getOwner; no other method here reads it.
	 */
	private String mOwnerId = null;
	private boolean mUseDictionaryLookup = true;	// passed on to pages created from this stream
	
	/**
	 * Copies share this instance unless a deep copy of an updateable stream is made, so edits
	 * through one shallow copy are visible through the others.
	 */
	DirectStream mDirectStream;
	/**
	 * hasStreamChanged leaves these names out of both of its counts, so expanding only
	 * pxCommitDateTime does not count as a change.
	 */
	static final String[] IGNORE_LIST = new String[]{"pxCommitDateTime"};
	
	/**
	 * Read once at class load from the engine settings, with a default of true. When true, a java
	 * object that fails to deserialize during expansion falls back to the dictionary attribute
	 * instead of propagating the failure.
	 */
	private static final boolean gHandleBadAttributeFromStream = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/HandleBadAttributeFromStream", true);
	    
		
	/**
	 * Used only by copy, which fills in the stream, indexes and flags itself.
	 */
	private DirectStreamContainer()
	{}

	/**
	 * Both constructors leave the container on page index 0 with a null reference from top and
	 * nothing expanded.
	 */
	public DirectStreamContainer( UpdateableDirectStream aDirectStream )
	{
		mDirectStream = aDirectStream;
	}

	/**
	 * With a plain DirectStream the container is read-only: addPropertyStreamElement throws, and
	 * remove only records names in mExpandedProperties.
	 */
	public DirectStreamContainer( DirectStream aDirectStream )
	{
		mDirectStream = aDirectStream;
	}
	
	/**
	 * This decides whether remove, clearMessages and addPropertyStreamElement write to the stream
	 * and whether a deep copy duplicates it.
	 */
	public boolean isUpdateable()
	{
	    if (mDirectStream instanceof UpdateableDirectStream) 
	    {
	        return true; 
	    }
	    return false;
	}
	
	public void recordOwner(String aOwner)
	{
		mOwnerId = aOwner;
	}

	public String getOwner()
	{
		return mOwnerId;
	}

	/**
	 * Length of the whole stream, not of the page this container views.
	 */
	public int getLength()
	{
		return mDirectStream.getLength();
	}

	/**
	 * Returns null when the first segment of the reference has been expanded or removed, because
	 * the clipboard copy then owns the value. Otherwise the value is read from the stream relative
	 * to this container's page.
	 */
	public String getStringValue( String aReference , PropertyReference.I aRefIfComplex )
	{
		if (mExpandedProperties != null && mExpandedProperties.contains(PropertyReferenceImpl.getFirstProperty(aReference)))
		{
			return null;
		}
		
		try
		{
		    
	        return mDirectStream.getStringValue_DSCOnly(  mTopLevelPageIndex ,
		                                  mReferenceFromTop ,
		                                  aReference);
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		} catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason());
		}
	}

	/**
	 * The reference is looked up in the shared reference pool before delegating.
	 */
	public String getStringValue( String aReference )
	{
		return getStringValue( aReference , PropertyReferencePoolImpl.get(aReference) );
	}

	/**
	 * Unlike getStringValue this skips the mExpandedProperties check, so it returns the stored
	 * value even for expanded or removed properties. addToClipboardObject relies on that when it
	 * reads pxObjClass.
	 */
	public String getStringValueFromStream( String aReference )
	{
        try
        {
            return mDirectStream.getStringValue_DSCOnly(  mTopLevelPageIndex ,
                                      mReferenceFromTop,
                                      aReference );
        } catch( BadStreamDataException ex )
        {
            throw new PRRuntimeException(ex);
        } catch( BadReferenceException ex )
        {
            throw new InvalidReferenceException(ex.getRef(),ex.getReason());
        }
	}

	/**
	 * Expanded or removed names report a blank mode. The lookup here passes a null reference
	 * instead of mReferenceFromTop, and both stream and reference errors become
	 * PRRuntimeException.
	 */
	public char getMode( String propertyName )
	{
		if (this.mExpandedProperties != null && this.mExpandedProperties.contains(propertyName))
		{
			return ' ';
		}

		// there is no check for modified properties here
		int iOffset = -1;
		try
		{
			iOffset = mDirectStream.getPropertyOffset_DSCOnly( mTopLevelPageIndex , null , propertyName, true );
			return mDirectStream.getPropertyMode( iOffset );
		} catch( BadReferenceException e )
		{
			throw new PRRuntimeException( e );
		} catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}

	/**
	 * Raw bytes of the whole stream as the stream returns them.
	 */
	public byte[] getByteArray()
	{
		return mDirectStream.getByteArray();
	}

	public String toString()
	{
		return mDirectStream.toString();
	}
	
	/**
	 * Diagnostic dump that expandToProperty appends to its error message when the dump setting is
	 * on. Stream errors become InvalidStreamError.
	 */
	String dump() throws InvalidStreamError
	{
	    try {
            return mDirectStream.dump();
        } catch( BadStreamDataException ex) {
            throw new InvalidStreamError(ex);
        }
	}

	
	/**
	 * Deep copy of this view: an updateable stream is duplicated and the expanded set is cloned.
	 */
	public StorageStream copy()
	{
		return copy( mTopLevelPageIndex , true );
	}

	/**
	 * Shares the stream and leaves the copy's expanded set empty, so the copy answers from the
	 * stream bytes and ignores expansions and removals recorded here.
	 */
	public StorageStream copyOfOriginalStream()
	{
		return copy( mTopLevelPageIndex , false );
	}
	
	/**
	 * With the same index the copy keeps the reference and, for deep copies, a clone of the
	 * expanded set. With another index, for example an embedded page at index 5, the reference is
	 * looked up from the stream by that index and the copy starts with nothing expanded. The
	 * dictionary lookup flag always carries over.
	 */
	public StorageStream copy( int aTopLevelPageIndex , boolean aDeepCopy )
	{
		try
		{
			DirectStreamContainer copy = new DirectStreamContainer();
			copy.mUseDictionaryLookup = mUseDictionaryLookup;
			if( mDirectStream instanceof UpdateableDirectStream )
			{
				if( aDeepCopy )
				{
					// The deep copy acquires a separate stream from the factory, so later edits
					// through either container do not reach the other.
					copy.mDirectStream = UpdateableDirectStreamFactory.acquire( mDirectStream );
				} else
				{
					// shallow copy shares the underlying stream
					copy.mDirectStream = mDirectStream;
				}
			} else
			{
				// A read-only stream is shared for both deep and shallow copies, since neither
				// container can change it.
				copy.mDirectStream = mDirectStream;
			}
			if( mTopLevelPageIndex == aTopLevelPageIndex )
			{
				copy.mTopLevelPageIndex = mTopLevelPageIndex;
				copy.mReferenceFromTop = mReferenceFromTop;
				if( aDeepCopy && mExpandedProperties != null )
				{
					// Cloned rather than shared, so expanding a property in the copy does not hide
					// it from this container.
					copy.mExpandedProperties = (HashSet)mExpandedProperties.clone();
				} 
			} else
			{
				// top level page has changed
				copy.mTopLevelPageIndex = aTopLevelPageIndex;
				// Uses the copy's stream, which for a deep copy is the newly acquired one.
				copy.mReferenceFromTop = copy.mDirectStream.getReferenceByPageIndex( copy.mTopLevelPageIndex );
			}
			return copy;
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		}
	}
	
	/**
	 * Index -1 marks a container without a page and counts as valid. Otherwise the page's validity
	 * flag must be 'Y'.
	 */
	public boolean isValid()
	{
	    if( mTopLevelPageIndex == -1 )
	    {
	        return true;
	    }
	    
		try
		{
			char isValid = mDirectStream.getPageValidity(mTopLevelPageIndex);
			return isValid == 'Y';
		}catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		}
	}
	
	public void applyToPage( ClipboardPage cpSource ) throws InvalidStreamError
	{
		applyToPage(cpSource, false);
	}
	
	/**
	 * Copies only string-mode ('s') and unknown-mode ('?') entries of the viewed page into the map
	 * and skips deleted entries. A null value is stored as "". Unlike page expansion this ignores
	 * mExpandedProperties, and index -1 adds nothing.
	 */
	public void applyToStringMap( StringMap cpSource ) throws InvalidStreamError
	{
        if( mTopLevelPageIndex == -1 )
            return;
        
		try
		{
		    int numProperties = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
		    int propOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
		    // numProperties counts deleted entries too, so every fixed-size slot is visited and
		    // the deleted ones are skipped.
		    for (int i = 0; i < numProperties; ++i)
		    {
		        if( !mDirectStream.isDeletedPropertyEntry(propOffset))
		        {	    
	                char mode = mDirectStream.getPropertyMode(propOffset);
	                if (mode == 's' || mode == '?')
	                {
	                    String name   = mDirectStream.getPropertyName(propOffset);
	                    String value  = mDirectStream.getStringUsingIndex(mDirectStream.getPropertyValueIndex(propOffset));
	                    cpSource.putString(name, (value == null ? "" : value) );
	                }
                }
		        // size of a property entry
		        propOffset += 24;
		    }
		} catch( BadStreamDataException ex )
        {
            throw new PRRuntimeException(ex);
        }
	}
	
	/**
	 * Fills the page from the stream, expanding every property only when asked. It then sets page
	 * status 1 for a valid page and -1 otherwise, so the target must be a ClipboardPageImpl.
	 */
	public void applyToPage( ClipboardPage cpSource , boolean bExpandAll ) throws InvalidStreamError
	{
		addToClipboardObject( (ClipboardObject)cpSource , bExpandAll );
		((ClipboardPageImpl)cpSource).setPageStatus( isValid() ? 1 : -1 );
	}
	
	/**
	 * Fills a list property from the stream. For a non-page target addToClipboardObject expands
	 * the elements regardless of the flag.
	 */
	public void adoptList( ClipboardPropertyAPI cpiList , boolean bExpandAll ) throws InvalidStreamError
	{
		addToClipboardObject( cpiList , bExpandAll );
	}

	
	/**
	 * Expands each non-deleted entry of the viewed page by name; expandToProperty skips names that
	 * are already expanded. The page is then asked to check whether its active stream is now fully
	 * expanded.
	 */
	public void expandAllToProperties( ClipboardPage aTargetPage ) throws InvalidStreamError
    {
        if (mTopLevelPageIndex == -1) {
            return;
        }
        try
        {
            int numProperties = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
            int propOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
            for (int i = 0; i < numProperties; ++i)
            {
                if( !mDirectStream.isDeletedPropertyEntry(propOffset))
                {
                    String name = mDirectStream.getPropertyName(propOffset);
                    expandToProperty(aTargetPage, name);
                }
                propOffset += 24;
            }
            
            // check fullyExpanded mark
            ((ClipboardPageImpl)aTargetPage).checkActiveStreamFullyExpanded();

        } catch( BadStreamDataException ex )
        {
            throw new PRRuntimeException(ex);
        } 
    }
	
	/**
	 * Hash-based name search delegated to the stream; expandAllIfUnexpandedReferenceProperties
	 * uses it.
	 */
	public boolean containsAnyPropertyNameByHash( byte[][] seekHashes )
	{
		try
		{
			return mDirectStream.containsAnyPropertyNameByHash( seekHashes );
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		}
	}

	/**
	 * Returns false when the name is not in the stream. A string property on an updateable stream
	 * is deleted in place through the merged full reference, and the stream's answer is returned.
	 * Every other case only records the name and returns true.
	 */
	public boolean remove( String aPropertyName )
	{
		try
		{
			int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aPropertyName);
			if (propOffset < 0)
			{
				return false;
			}
			
			if ( mDirectStream.getPropertyMode(propOffset) == 's' && mDirectStream instanceof UpdateableDirectStream )
			{
				return ((UpdateableDirectStream)mDirectStream).deleteProperty( mDirectStream.mergeReferences( aPropertyName , mReferenceFromTop ));
			} else
			{
			// Adding the property to mExpandedProperties without creating it makes it look as if it
			// had been expanded and then deleted.
			//
			// no deleteList in stream
				if (mExpandedProperties == null)
				{
					mExpandedProperties = new HashSet();
				}
				mExpandedProperties.add(aPropertyName);
				return true;
			}
			
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		} catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason(), ex );
		}
	}
	
	/**
	 * Expands a single property from the stream onto the target page.
	 */
	public ClipboardProperty expandToProperty( ClipboardPage aTargetPage , String aPropertyName ) throws InvalidStreamError
	{
	    // Each name is expanded at most once. Names already in mExpandedProperties, or missing
	    // from the stream, give null. On success the new property is put on the target page and
	    // the name is recorded as expanded.
	    try {
    		ClipboardPropertyImpl newProp = null;		// will be target property
    		if ( (mExpandedProperties == null) || (mExpandedProperties.contains( aPropertyName ) == false) )
    		{
    			int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aPropertyName);			// if -1 target property isn't there - return null
    
    			if( propOffset >= 0 )
    			{
    				// Section 'S' holds scalar values and is handled directly. Every other section
    				// gets an envelope property filled below, and section 'P' gets its own page
    				// container.
    				char sectionID = mDirectStream.getPropertySectionID( propOffset );
    				String attribute = mDirectStream.getPropertyAttributeString(propOffset);
    
    				String messages = mDirectStream.getPropertyMessages( propOffset );
    				// Parsed once and passed to whichever adopt call builds the property.
    				List msgList = StorageStreamCommonImpl.parseMessageString(messages);
    	
        			boolean stringValue = false;
        			
        			if( sectionID == 'S' )
        			{
        				// -1 means no value was stored. The mode from the attribute then decides
        				// between a list envelope, an empty java value and an empty scalar.
        				int valueIndex = mDirectStream.getPropertyValueIndex( propOffset );	
        				// no value in the stream
        				if( valueIndex == -1 )
        				{
        				    char mode = PropertyInfoBase.getModeFromAttribute(attribute);
        					// A string-mode property gets the factory's best fit for an unknown
        					// type; any other mode gets a generic property on the page.
        					newProp = mode == 's'
        								? (ClipboardPropertyImpl)ClipboardPropertyFactory.getMostSuitableClipboardObject(aPropertyName, '?', aTargetPage)
        								: (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire((ClipboardObject)aTargetPage);
        					if (PropertyInfoBase.isModeList(mode))
        					{
                                stringValue = false;						// handle as a list below
        					}
        					else
        					{
        					    stringValue = true;
        					    // stream attribute is java type
                                if( mode == 'J' )
                                {
                                    // The cast selects the java-object overload of adopt with no
                                    // data, marked empty by the first argument.
                                    newProp.adopt(true, aPropertyName, attribute, (java.io.InputStream) null, msgList);
                                	
                                // blank value on a single property type other than java
                                }
                                else
                                {
                                    // The cast selects the string overload, giving an empty single
                                    // value.
                                    newProp.adopt(true, aPropertyName, attribute, (String) null, msgList);
                                }
        				    }
        				} else if( mDirectStream.isStringBinary( valueIndex ))
        				{
                            // property type is already set correctly in attribute
                            char mode = PropertyInfoBase.getModeFromAttribute(attribute);
        					// A binary value is adopted from its input stream unless its mode is a
        					// list.
        					newProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire((ClipboardObject)aTargetPage);
        					if (PropertyInfoBase.isModeList(mode))
        					{
                                stringValue = false;						// handle as a list below
        					}
        					else
        					{
        					    stringValue = true;
        					    // A null stream marks the property as empty through adopt's first
        					    // argument.
        					    java.io.InputStream value = mDirectStream.getObjectValueInputStream(valueIndex);
        					    try {
        					        newProp.adopt(value == null, aPropertyName, attribute, value, msgList);
        					    } catch( JavaObjectSerializationException joseEx) {
        					        if (gHandleBadAttributeFromStream)
        					        {
        					            // the java object could not be read: substitute the dictionary attribute
        					            // for the stream attribute and handle the property below instead of failing
        					            String oldAttribute = attribute;
        					            // The dictionary is consulted for the target page's class
        					            // and this property name.
        					            ImmutablePropertyInfo ipi = ((ClipboardPageImpl)aTargetPage).getThread().getDictionary().getImmutablePropertyInfo(aTargetPage.getClassName(), aPropertyName);
        					            // if the property is not in the dictionary the stream attribute is kept
        					            if( ipi != null)
        					                attribute = StringUtils.concat(0, "@Z:", ipi.getEntryCode(), ":");
        					            oLog.error(StringUtils.concat(0, "Problem reading java object from stream for ", aPropertyName,
        					                    "; substituting dictionary attribute '", attribute, "' for invalid stream attribute '", oldAttribute, "'"));
        					            // Setting stringValue false sends the property to the
        					            // block below, where it adopts this container with the
        					            // substituted attribute instead of the unreadable value.
        					            stringValue = false;
        					        } else {
        					            // Without the compatibility setting the failure reaches
        					            // the outer catch, which rethrows it unchanged so callers
        					            // can react to it.
        					            throw joseEx;
        					        }
        					    }
        				    }
        				}
                        else
                        {
                            // plain string value
        					newProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.getMostSuitableClipboardObject(aPropertyName, '?', aTargetPage);
        					stringValue = true;
        					
                            String value = mDirectStream.getStringUsingIndex(valueIndex);
                            // An empty stored string marks the property as empty.
                            newProp.adopt(value.length() ==0, aPropertyName, attribute, value , msgList);
                        }
        			} else
        			{
        				// make envelope for list
        				newProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire((ClipboardObject)aTargetPage);
        			}
        
        			// no simple value, add list contents to Property Object
        			DirectStreamContainer copiedStream = null;
            		// Lists, embedded pages and other non-scalar properties get no simple value.
            		// Instead they adopt a container that can produce their contents later.
            		if( !stringValue )
            		{
            	        if( sectionID == 'P' )
            	        {
            	            // page property: container on the embedded page
            	            int pageIndex = mDirectStream.getPropertyValueIndex( propOffset );
            	            // A shallow copy at the embedded page's index reads the same stream
            	            // bytes but resolves names on that page.
            	            copiedStream = (DirectStreamContainer)this.copy( pageIndex , false);
            	            newProp.adopt(aPropertyName, attribute, '?', copiedStream, msgList);
            	            
                        }
            	        else
            	        {
            	            // other sections keep this container as their stream
            	            newProp.adopt(aPropertyName, attribute, '?', this, msgList );
            	        }
            		}
        
            		((ClipboardPageImpl)aTargetPage).put(newProp.getName(), newProp, false, true, true);
            		// Only list-section properties from the non-scalar path reach the virtual-list
            		// check below, and pyMapping itself stays a normal list.
            		if( stringValue || sectionID != 'L' )
        			{
        				// no type change needed for simple single property value, no page list add needed
        			} else if ( aPropertyName.equals("pyMapping") )
        			{
        				// no type change needed for the mapping list
        			} else
        			{
        				// convert list species
        				boolean    isRegularPyMappingBasedVL = aPropertyName.equals("pxResults") && mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, "pyMapping") != -1 && mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, "pyTempText") == -1;
        				// A list becomes a virtual list when it is pxResults on a page that has
        				// pyMapping but no pyTempText, or when the page holds a property named
        				// pxMapping followed by the list name, for example pxMappingpxItems for
        				// pxItems.
        				boolean 	isAnAPIBasedVLProperty = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, StringUtils.concat(0, "pxMapping", aPropertyName)) != -1;
        				// Conversion needs the page, so a null target leaves the list as it was
        				// adopted.
        				if ( (isRegularPyMappingBasedVL || isAnAPIBasedVLProperty) && aTargetPage != null)
        				{
        				    newProp.adoptListStreamToVirtualList( aTargetPage , this );
        				}
        			}
        			// Recording the name makes later reads, keySet and size treat this property as
        			// owned by the clipboard.
        			if (mExpandedProperties == null)
        			{
        				mExpandedProperties = new HashSet();
        			}
        			mExpandedProperties.add(aPropertyName);
    			}
    		}
    		// Null when the property was already expanded or is not in the stream.
    		return newProp;
	    } catch (JavaObjectSerializationException josEx) {
	        // must handle separately because this can be caught and reaction taken
	        throw josEx;
	    } catch (Exception ex) {
            // Any other failure, including stream and reference errors, is wrapped with the
            // property name and the page reference.
            String msg = "caught exception while expanding property " + aPropertyName + " on page " + aTargetPage.getReference();

	        // The dump setting is read only on the first failure and then cached in the field.
	        if( dumpBlobOnDeserializationException == null ) {
	            dumpBlobOnDeserializationException = "true".equalsIgnoreCase(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "dumpBlobOnDeserializationException"));
	        }
	        
	        if( dumpBlobOnDeserializationException ) {
	            // Appends the full stream dump; dump itself can throw InvalidStreamError.
	            msg += ("\n=== BLOB dump info ===\n" + this.dump());
	        }
	        
            if (propertyNamesToIgnoreDuringBlobDeserialization == null) {
            	propertyNamesToIgnoreDuringBlobDeserialization = getPropertyNamesToIgnoreDuringBlobDeserialization(); 
            }

            // Listed names are logged through warnForced with the cause and skipped by returning
            // null. Every other failure is rethrown as RuntimeException.
            if (propertyNamesToIgnoreDuringBlobDeserialization.contains(aPropertyName)) {
                oLog.warnForced(msg, ex);
            	return null;
            } else {
            	throw new RuntimeException(msg, ex);	
            }
	    }
	}

	/**
	 * Adds only string properties without messages, and only to updateable streams. The name is
	 * merged with mReferenceFromTop so it lands on the viewed page, and every other case throws
	 * PRRuntimeException.
	 */
	public void addPropertyStreamElement( String aName , String aAttrib , char aType , Object aData , List aMessageList )
	{
		if( mDirectStream instanceof UpdateableDirectStream )
		{
			if( aType != 's' )
			{
				throw new PRRuntimeException("only supported mode is String");
			}
			if( aMessageList != null)
			{
				throw new PRRuntimeException("aMessageList must be null");
			}
			((UpdateableDirectStream)mDirectStream).addStringProperty( mDirectStream.mergeReferences(aName, mReferenceFromTop) , aAttrib,  (String)aData );
		} else
		{
			throw new PRRuntimeException("not supported with DirectStream implementation");
		}
	}
	
	/**
	 * Always throws; this container does not handle the call.
	 */
	public void notePropertyNamed()
	{
		throw new PRRuntimeException("not supported");
	}

	/**
	 * Checks the stream only, so a name removed by being recorded in mExpandedProperties still
	 * counts as contained.
	 */
	public boolean contains( String aName )
	{
		try
		{
			int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aName );
			return propOffset >= 0;
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		}  catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason(), ex );
		}
	}

	/**
	 * Stream properties of the viewed page minus expanded or removed names. For example 12 in the
	 * stream with 3 expanded gives 9. The stream count is cached after the first call.
	 */
	public int size()
	{
	    // modified properties are not taken into account 
		if( mNumPropsInStream == -1 )
		{
			try
			{
				mNumPropsInStream = mDirectStream.getNumProperties( mTopLevelPageIndex );		
			}catch( BadStreamDataException ex )
			{
				throw new PRRuntimeException(ex);
			} 
		}
		int numExpanded = 0;
		if( mExpandedProperties != null )
		{
			numExpanded = mExpandedProperties.size();
		}
		return mNumPropsInStream - numExpanded; 
	}

	/**
	 * Size of one property: -1 when absent, 0 when it has no value, the string length for mode
	 * 's', the element count for string lists ('l') and page lists ('L'), the property count for
	 * page or group modes, and 0 for any other mode.
	 */
	public int size( String aReference )
	{
		// modified properties are not taken into account 
		try
		{
			int propOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aReference );
			if (propOffset < 0)
			{
				return -1;
			}
			
			int valueIndex = mDirectStream.getPropertyValueIndex(propOffset);
			if (valueIndex < 0)
			{
				return 0;
			}
			
			char mode = mDirectStream.getPropertyMode(propOffset);
			if (mode == 's')
			{
				return mDirectStream.getStringLength(valueIndex);
			}
			
			if (mode == 'l')
			{
				return mDirectStream.getStringListSize(mDirectStream.getStringOffset(valueIndex));
			}
			
			if (mode == 'L')
			{
				return mDirectStream.getPageListSize(mDirectStream.getPageListOffset(valueIndex));
			}
			
			if (PropertyInfoImpl.isModePage(mode) || PropertyInfoImpl.isModeGroup(mode))
			{
				return mDirectStream.getNumProperties(valueIndex);
			}

			return 0;
			
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		}catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason(), ex );
		}
	}

	public boolean isPage()
	{
		// top level stream is only allowed to be a page
		return true;
	}

	/**
	 * Always false here; containsMessages asks the stream directly.
	 */
	public boolean hasMessages() throws InvalidStreamError
	{
		return false;
	}

	/**
	 * On an updateable stream, messages on the viewed page are cleared in place and the method
	 * returns true. A read-only stream is left alone and false tells the caller nothing was
	 * cleared.
	 */
	public boolean clearMessages( boolean aPageMessagesOnly ) throws InvalidStreamError
	{
	    boolean canClear = true;
	    
	    if( mDirectStream instanceof UpdateableDirectStream )
		{
			((UpdateableDirectStream)mDirectStream).clearMessagesOnPage( mTopLevelPageIndex , aPageMessagesOnly, true );
		} else
		{
			// signal not done        
		    canClear = false;
		}
	    
	    return canClear;
	}
	
	
	/**
	 * Rough memory estimate: 24 bytes for three object references, plus set overhead and a
	 * per-entry cost for each expanded name. The stream length is added only for the container at
	 * index 0 when asked, so copies at other indexes do not add the shared stream again.
	 */
	public int estimateDataSize2( boolean aIncludeOriginalLength , StorageStream aOriginalStream )
	{
		int size;
		size = 3 * 8;	// 3 ObjectReferences
		
		if( mExpandedProperties != null )
		{
			size += PREngineProvider.getExec().getMemoryEstimator().getHashSetOverhead();
			for( Iterator i = mExpandedProperties.iterator();i.hasNext(); )
			{
				String key = (String)i.next();
				size += PREngineProvider.getExec().getMemoryEstimator().getHashSetEntryOverhead();
				size += PREngineProvider.getExec().getMemoryEstimator().estimateString(key,true);
			}
		}
		if( mTopLevelPageIndex == 0 && aIncludeOriginalLength )
		{
			size += mDirectStream.getLength();	
		}
		return size;
	}
	
	/**
	 * Ignores its argument and reports the whole stream length.
	 */
	public int estimateDataSize( boolean noBS )
	{
		return mDirectStream.getLength();
	}

	public char getVersion()
	{
		return mDirectStream.getVersion();
	}
	
	/**
	 * A change is reported when any expanded name, or any key in the page's content map, remains
	 * after leaving out the names in IGNORE_LIST.
	 */
	public boolean hasStreamChanged( ClipboardPageAPI cPage )
	{
		int expandedPropCount = StorageStreamCommonImpl.countOfPropExpanded( this.mExpandedProperties , DirectStreamContainer.IGNORE_LIST );
		int propertiesInmContent = StorageStreamCommonImpl.countOfPropExpanded( ((ClipboardPageImpl)cPage).mContent.keySet(), IGNORE_LIST );
		return (expandedPropCount > 0 || propertiesInmContent > 0);
	}

	/**
	 * For a page the steps run in order: the page gets a deep copy of this container as its active
	 * stream, then its page messages and object class, then the java page object. Optional
	 * expansion and the link come last. A list target always has its elements expanded.
	 */
	private final void addToClipboardObject( ClipboardObject aTargetObject , boolean bExpandAll ) throws InvalidStreamError
	{
	    boolean targetIsPage = aTargetObject instanceof ClipboardPage;
	    
		try
		{
			if (targetIsPage)
			{
				((ClipboardPageImpl)aTargetObject).mActivePropertyStream = this.copy();
				
				// add page messages onto the clipboard object
	            String messages = mDirectStream.getPageMessages(this.mTopLevelPageIndex);
	            if( messages != null && messages.length() > 0)
	            {
	                List messageList = StorageStreamCommonImpl.parseMessageString(messages);
	                for( Iterator i = messageList.iterator(); i.hasNext(); )
	                {
	                    ((ClipboardPageImpl)aTargetObject).addMessage( (String)i.next() , true );
	                }
	            }
	            
		    	// Read straight from the stream so the class is still set when pxObjClass has been
		    	// expanded or removed; a missing value becomes "".
		    	String objectClass = getStringValueFromStream("pxObjClass");
			    ((ClipboardPageImpl)aTargetObject).setObjectClass( (objectClass == null) ? "" : objectClass );
			    
				// instantiate java page object
	            ClipboardProperty javaObjectProp = ((ClipboardPageImpl)aTargetObject).getIfPresent("pzJavaPageObject");
	            if (javaObjectProp != null)
	            {
	                // attach the java object
	                PRObjectWrapper wrapper = (PRObjectWrapper) javaObjectProp.getObjectValue();
                    // A null wrapper only logs a warning, and the property is removed from the
                    // page in both cases.
                    if( wrapper == null)
                    {
                        ClipboardPageImpl coPage = (ClipboardPageImpl) aTargetObject;
                        if( oLog.isWarnEnabled() )
                        {
                            oLog.warn( "Java property has null value, perhaps it was not serializable, on page: \"" + coPage.getName() + "\" of class: \"" + coPage.getClassName() + "\"");
                        }
                    }
                    else
                    {
                        ((ClipboardPageImpl)aTargetObject).attachJavaObject(wrapper);
                    }
	            
	                // the java object is attached to the page, the property itself is not kept
	                javaObjectProp.removeFromClipboard();
	            }	
			}
			
			// expand all if it's not a list
			if (bExpandAll || !targetIsPage)
			{
			    if (targetIsPage)
			    {
			        expandAllToProperties((ClipboardPage)aTargetObject);
			        // else it's a list - add the list elements if any
			    } else {
			        // The list is located by the property's name on this container's page. A value
			        // offset of -1 adds no elements.
			        String listPropName = ((ClipboardProperty)aTargetObject).getName();
	    	        int listPropOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, listPropName);
					int listOffset = mDirectStream.getPropertyValueOffset( listPropOffset );
					if( listOffset != -1)
					{
		
						String listAttribute = mDirectStream.getPropertyAttributeString(listPropOffset);
						
						char sectionID = mDirectStream.getPropertySectionID( listPropOffset );
						
						if( sectionID == 'L' )
						{
							// page list: every element gets a container on its own page
							int numProperties = mDirectStream.getPageListSize( listOffset );
							for( int i = 0; i < numProperties; ++ i )
							{
								ClipboardPropertyImpl newProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire( aTargetObject );
								// Each element adopts a shallow copy of this container at the
								// element's page index, with an attribute converted from the list
								// form to the scalar form.
								int listEntryOffset = mDirectStream.getPageListEntryOffset(listOffset, i);
								int elemPageValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
	
								String msgs = mDirectStream.getPageListEntryMessages(listEntryOffset);
								List messageList = null;
								if( msgs != null && msgs.length() > 0)
								{
									messageList = StorageStreamCommonImpl.parseMessageString(msgs);
								}
								DirectStreamContainer copiedStream = (DirectStreamContainer)copy( elemPageValueIndex , false );
								// The element attribute keeps or gains the error marker only when
								// the element has messages.
								String elemAttribute = convertListAttributeToElementAttribute( listAttribute , messageList != null );
								newProp.adopt("", elemAttribute, 'S', copiedStream , messageList );
								((ClipboardPropertyImpl)aTargetObject).addFromStorageForm(newProp);
							}
						} else if( sectionID == 'S' )
						{
							// string list: every element gets its value directly
							int numProperties = mDirectStream.getStringListSize( listOffset );
							for( int i = 0; i < numProperties; ++ i )
							{
								ClipboardPropertyImpl newProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire( aTargetObject );
								int listEntryOffset = mDirectStream.getStringListEntryOffset(listOffset, i);
	
								String msgs = mDirectStream.getStringListEntryMessages(listEntryOffset);
								List messageList = null;
								if( msgs != null && msgs.length() > 0)
								{
									messageList = StorageStreamCommonImpl.parseMessageString(msgs);
								}
								String elemAttribute = convertListAttributeToElementAttribute( listAttribute , messageList != null );
		
		    					int elemStringValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
				    			// An element without a stored value becomes empty: java mode gets
				    			// a null stream and any other mode an empty string.
				    			if( elemStringValueIndex == -1)
				    			{
				    			    char elemMode = PropertyInfoBase.getModeFromAttribute(elemAttribute);
				    			    if( elemMode == 'J')
				    			        newProp.adopt(true, "", elemAttribute, (java.io.InputStream) null, messageList);
				    			    else
				    			        newProp.adopt(true, "", elemAttribute, "", messageList);
		    					} else if( mDirectStream.isStringBinary( elemStringValueIndex ))
				    			{
		    					    // Binary elements are adopted from their input stream, and a
		    					    // null stream marks them empty.
		    					    java.io.InputStream value = mDirectStream.getObjectValueInputStream(elemStringValueIndex);
					    			newProp.adopt(value == null, "", elemAttribute, value, messageList);
		    					} else
		    					{
					    			String value = mDirectStream.getStringUsingIndex(elemStringValueIndex);
					    			// Both a null and an empty string mark the element empty.
					    			newProp.adopt( value == null || value.length() == 0 , "", elemAttribute, value, messageList);
		    					}
				    			((ClipboardPropertyImpl)aTargetObject).addFromStorageForm(newProp);
							}
						} else
						{
							// Only page lists and string lists can fill a list property.
							throw new PRRuntimeException("trying to adopt non list stream into a list property");
						}
					}
			    }
			    
			}
			if (targetIsPage)
			{
			    // de-serialize the link onto the clipboard if it exists
			    StorageStreamCommonImpl.deserializeLink((ClipboardPage)aTargetObject);
			}
		}catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		} catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason(), ex );
		}
	}
	
	private String convertListAttributeToElementAttribute( String aListAttribute , boolean aElementHasMessages )
	{
		int posEntryCode = aListAttribute.indexOf("@Z:");
		// The mode is the character right after the three-character "@Z:" marker.
		char listMode = aListAttribute.charAt(posEntryCode+3);
		char elemMode = PropertyInfoBase.convertAggregateModeToScalar( listMode );
		// StringBuilderFactory supplies the buffer, and exchangeForString turns it into the
		// result.
		StringBuilder buff = StringBuilderFactory.acquire(aListAttribute.length());
		buff.append(aListAttribute.substring(0,posEntryCode+3)).append(elemMode).append(aListAttribute.substring(posEntryCode+4));
		
		int errorOffset = buff.indexOf("@E");
		if( aElementHasMessages && errorOffset == -1 )
		{
			buff.append("@E");
		} else if( !aElementHasMessages && errorOffset >= 0)
		{
			buff.delete(errorOffset, errorOffset+2);
		}
		
		return StringBuilderFactory.exchangeForString(buff);
	}
	
	/**
	 * Builds a fresh page from the factory and fills it from this container.
	 */
	public ClipboardPage toPage( boolean bExpandAll ) throws InvalidStreamError
	{
		ClipboardPageAPI bpCopy = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire();
		return adoptStreamToPage(bpCopy, bExpandAll);
	}
	
	/**
	 * A ClipboardPageImpl is filled directly and gets the dictionary lookup flag, but stays empty
	 * when the index is below 0. Any other page type adopts this container as its stream form and
	 * takes its validity.
	 */
	private ClipboardPage adoptStreamToPage( ClipboardPageAPI bpCopy , boolean bExpandAll ) throws InvalidStreamError
	{
		if( bpCopy instanceof ClipboardPageImpl )
		{
			bpCopy.setUseDictionaryLookup(mUseDictionaryLookup);
			if( mTopLevelPageIndex < 0 )
			{
			    // leave page empty
			} else 
			{
				addToClipboardObject((ClipboardObject)bpCopy, bExpandAll);
				((ClipboardPageImpl)bpCopy).setPageStatus( isValid() ? 1 : -1 );
			}
		} else
		{
			bpCopy.adoptStreamForm(this);
			bpCopy.setValid( isValid() );
		}
		return bpCopy;
	}
	
	/**
	 * The legacy page comes from the factory's acquire(null, true) and is filled without expanding
	 * its properties.
	 */
	public ClipboardPage toLegacyPage() throws InvalidStreamError
	{
		ClipboardPageAPI bpCopy = (ClipboardPageAPI)ClipboardPageFactoryImpl.acquire(null,true);
		return adoptStreamToPage(bpCopy, false);
	}
	
	public ClipboardPage toPage( ) throws InvalidStreamError
	{
		return toPage( false );
	}		
	
	/**
	 * Stream attribute only, with no dictionary fallback; null when the name is not in the stream.
	 */
	public String getAttribute( String aPropertyName )
	{
        try {
            String attr = null;
            int propOffset = mDirectStream.getPropertyOffset_DSCOnly( mTopLevelPageIndex , mReferenceFromTop , aPropertyName);
            if( propOffset  >= 0 ) {
                attr = mDirectStream.getPropertyAttributeString(propOffset);
            }
            return attr;
            
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        } catch (BadReferenceException ex) {
            throw new InvalidReferenceException(ex.getRef(),ex.getReason(), ex );
        }
    }
	
	public String getAttribute(String aTopLevelClass, String aReference)
	{
		return getAttribute( aTopLevelClass , aReference , true );
	}
	
	/**
	 * aTopLevelClass should be the class of the top level of the stream.
	 * The reference can be single-level or multi-level.  This method can be used on
	 * top-level page classes or on Page-List classes where a property reference is
	 * required to access through pages or page lists.
	 * @param aTopLevelClass the top level class name.
	 * @param aReference a property reference relative to the top level class name
	 * @param aUseDictionary flag indicating whether the dictionary should be used when the stream has no entry
	 * @return The attribute if possible or null if no information at all
	 */
	public String getAttribute(String aTopLevelClass, String aReference, boolean aUseDictionary)
	{
		// A blank reference has no attribute.
		if( StringUtils.isBlank(aReference) )
		{
			return null;
		}
		
		String attr = null;
		String refToProperty = aReference;
		boolean useSingularModeOfAggregate = false;
		
		// A reference that ends in an index subscript, such as ".Items(3)", is looked up as
		// ".Items". Its list attribute is then converted to the element form below.
		if( aReference.charAt(aReference.length()-1  ) == ')')
		{
			String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter());
			if( PropertyReferenceUtilities.isIndex(subscript))
			{
				refToProperty = PropertyReferenceImpl.removeSubscript(aReference);
				useSingularModeOfAggregate = true;
			}
		}
		try
		{
			int propOffset = mDirectStream.getPropertyOffset_DSCOnly( mTopLevelPageIndex , mReferenceFromTop , refToProperty);
	        
	        if( propOffset  >= 0 ) {
	            attr = mDirectStream.getPropertyAttributeString(propOffset);
	            if (useSingularModeOfAggregate)
	            {
	                // The element's own messages decide whether the converted attribute carries
	                // "@E".
	                attr = convertListAttributeToElementAttribute( attr, getPropertyMessages(aReference, false) != null );
	            }
	        } else if( aUseDictionary ) { // not in the stream, ask the dictionary
                // Dictionary fallback: the class of the page holding the last property comes from
                // getClassName on the reference minus that property. The last property is then
                // looked up in that class, and its attribute is rebuilt as "@Z:" plus the entry
                // code plus ":".
                String leafClassName = getClassName(aTopLevelClass, PropertyReferenceUtilities.removeLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter()));

                ImmutablePropertyInfo propInfo = DictionaryImpl.getDictionary().getImmutablePropertyInfo( leafClassName, PropertyReferenceUtilities.getLastProperty(aReference,false,false,StorageStreamCommonImpl.getEnvAdapter()) );
                if( propInfo != null ) {
                    // reconstruct the attribute from the dictionary entry code
                    String entryCode = propInfo.getEntryCode();
                    StringBuilder buff = StringBuilderFactory.acquire(8);
                    buff.append("@Z:").append(entryCode).append(":");
                    attr = StringBuilderFactory.exchangeForString(buff);
                }
	        }
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		} catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason(), ex );
		}
		return attr;
	}

	/**
	 * An empty reference gives the top-level class, and a page missing from the stream gives "". A
	 * page without pxObjClass takes the specific embedded class from the dictionary entry of its
	 * property on the parent, found by recursing one level up at a time.
	 */
	public String getClassName(String aTopLevelClass, String aReference)
	{
        if( aReference.length() == 0 ) return aTopLevelClass;
		String className = "";
		try
		{
		    int pageIndex = mDirectStream.getReferencePageIndex(aReference, mReferenceFromTop);
		    if (pageIndex == -1) {
		        className = "";
		    } else {
		        className = mDirectStream.getStringValue_DSCOnly(pageIndex, mReferenceFromTop, "pxObjClass");
		        if( className == null || className.length() == 0 ) {
		            /**
		             * embedded page, ask dictionary of parent's very own "specificClass"
		             */
                    String parentClassName = getClassName(aTopLevelClass, PropertyReferenceUtilities.removeLastProperty(aReference,StorageStreamCommonImpl.getEnvAdapter()));
                    PropertyInfoImpl propInfo = (PropertyInfoImpl)DictionaryImpl.getDictionary().getImmutablePropertyInfo( parentClassName, PropertyReferenceUtilities.getLastProperty(aReference,StorageStreamCommonImpl.getEnvAdapter()) );
                    if( propInfo != null ) {
                       className = propInfo.getSpecificEmbeddedPageClass();
                    } else {
                        // this can legitimately happen when the property
                        // has not yet been added to the dictionary
                        className = "";                        
                    }
                }
		    }
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		}  catch( BadReferenceException ex )
		{
			throw new InvalidReferenceException(ex.getRef(),ex.getReason());
        }
		return className;
	}

	public boolean canHandleComplexReferences()
	{
		return true;
	}

	/**
	 * Names of non-deleted stream entries that are neither expanded nor removed. Returns null, not
	 * an empty set, when nothing qualifies or the page has no entries.
	 */
	public Set keySet()
	{
		try {
		    
		    int numProps = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
		    if (numProps <= 0) {
                return null;
            }
		    
            int streamOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
            HashSet set = null;
			for( int j = 0 ; j < numProps ; ++ j )
			{
			    if( !mDirectStream.isDeletedPropertyEntry(streamOffset))
			    {
	                // the property name is stored 8 bytes into the entry
	                String name = mDirectStream.getStringUsingOffsetToIndex(streamOffset + 8);
	                if ( mExpandedProperties==null
	                        ||
	                     !mExpandedProperties.contains(name) )
	                {
	                    if (set == null) {
	                        set = new HashSet(); 
	                    }
	                    set.add(name);
	                }
			    }
			    streamOffset += 24;
			}
			
			return set; 
		} catch( BadStreamDataException ex )
		{
			throw new PRRuntimeException(ex);
		} 
	}

	/**
	 * Null for expanded first segments and for properties without messages. Otherwise the 'M'
	 * field is parsed and rebuilt through messageListToString.
	 */
	public String getPropertyMessages( String aReference , boolean aIsAtomic )
	{
		if( mExpandedProperties != null && mExpandedProperties.contains(PropertyReferenceImpl.getFirstProperty(aReference)))
		{
			return null;
		}

        String messages;
        try {
            messages = mDirectStream.getPropertyFieldValue_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, aReference, 'M');
        } catch (BadStreamDataException ex) {
            throw new PRRuntimeException(ex);
        }  catch( BadReferenceException ex )
        {
            throw new InvalidReferenceException(ex.getRef(),ex.getReason());
        }
        
        if( messages == null ) {
            return null;
        }
        
        List msgList = StorageStreamCommonImpl.parseMessageString(messages);
        return ClipboardUtilitiesImpl.messageListToString(msgList, true);
	}
	
	/**
	 * Returns the previous value. The flag passes to pages built by adoptStreamToPage and to every
	 * copy.
	 */
	public boolean setUseDictionaryLookup(boolean aValue)
	{
		boolean oldValue = mUseDictionaryLookup; 
		mUseDictionaryLookup = aValue;
		return oldValue;
	}
	
	public boolean useDictionaryLookup()
	{
		return mUseDictionaryLookup;
	}
	
	/**
	 * Reads a page list into rows, one per element and one column per requested name, with missing
	 * values as "". The message map is keyed by row identity and holds slot 0 for the list entry,
	 * slot 1 for the element page and slot column+2 for each cell. The list name is then recorded
	 * as expanded.
	 */
	@Override
	public VirtualPageList getVL(ClipboardProperty aTargetObject, List<String> aColumnNames) throws InvalidStreamError {
	    try
	    {
		  List<List<Object>> rows = new ArrayList<List<Object>>();
		  String listPropName = aTargetObject.getName();
		  int listPropOffset = mDirectStream.getPropertyOffset_DSCOnly(mTopLevelPageIndex, mReferenceFromTop, listPropName);
		  int listOffset = mDirectStream.getPropertyValueOffset( listPropOffset );
		  Map msgMap = null;
		  if( listOffset != -1)
		  {
		    char sectionID = mDirectStream.getPropertySectionID( listPropOffset );
		
		    if( sectionID == 'L' ) {
		      int numProperties = mDirectStream.getPageListSize( listOffset );
		      for( int i = 0; i < numProperties; ++ i )
		      {
		    	int listEntryOffset = mDirectStream.getPageListEntryOffset(listOffset, i);
	            int elemPageValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
					
		        List<Object> row = new ArrayList<Object>(aColumnNames.size());
		        for (int colIDX=0; colIDX<aColumnNames.size(); ++colIDX) {
		          String name = aColumnNames.get(colIDX);
		          // Element reference from the stream root with a 1-based subscript. For example
		          // ".Items(2)" is the second element under a null reference from top, and
		          // otherwise the parent's reference comes first.
		          String refFromTop = mReferenceFromTop != null ? StringUtils.concat(0, mReferenceFromTop, ".", listPropName, "(", Integer.valueOf(i+1), ")") : StringUtils.concat(0, ".", listPropName, "(", Integer.valueOf(i+1), ")");
		          // A leading dot is added so the column resolves on the element page.
		          if( !name.startsWith(".") ) {
			            name = StringUtils.concat(0, ".", name);
			          }
		          String value = mDirectStream.getStringValue_DSCOnly(elemPageValueIndex, refFromTop, name);
  		          row.add(value != null ? value : "");
			      int propOffset = mDirectStream.getPropertyOffset_DSCOnly(elemPageValueIndex, refFromTop, name);
		          if (propOffset != -1) {
		            String messages = mDirectStream.getPropertyMessages(propOffset);
		            msgMap = getMessageForVL(msgMap, messages, row, colIDX+2);
		          }
		        }
		        rows.add( row );
		        // Pads this row's slot list so it covers every column plus the two leading slots.
		        List rowSlots = msgMap != null ? (List)msgMap.get(row) : null;
		        while (rowSlots != null && rowSlots.size() < row.size()+2)
		        {
		          rowSlots.add(null);
		        }
                
		        String messages = mDirectStream.getPageMessages(elemPageValueIndex);
		        msgMap = getMessageForVL(msgMap, messages, row, 1);
	            
		        messages = mDirectStream.getPageListEntryMessages(listEntryOffset);
		        msgMap = getMessageForVL(msgMap, messages, row, 0);
		      }
		      if ( mExpandedProperties==null )
		      {
		    	mExpandedProperties = new HashSet();
		      }
		      mExpandedProperties.add(listPropName);
		    } else {
					// Only page lists can be read as virtual lists.
					throw new PRRuntimeException("trying to adopt non list stream into a list property");
				}
			}
		// When the list has no value offset, the row set is empty and the message map is null.
		return new VirtualPageListImpl(new RowSet(aColumnNames, rows), msgMap);
	    } catch( BadStreamDataException ex )
        {
            throw new PRRuntimeException(ex);
        }  catch( BadReferenceException ex )
        {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
        }
	}

	/**
	 * This container keeps no change log, so these notifications do nothing.
	 */
	public void notePropertyAdded( String aPropName, ClipboardPropertyAPI aPutProperty )
	{
		// empty body
	}

	public void notePropertyChanged( ClipboardProperty aProp )
	{
		// empty body
	}

	public void notePropertyMessagesChanged( ClipboardProperty aProp )
	{
		// empty body
	}

	public void notePropertyDeleted( ClipboardProperty aProp )
	{
		// empty body
	}

	/**
	 * Deletions are tracked through mExpandedProperties, not reported here.
	 */
	public boolean isDeletedProperty( String aName )
	{
		return false;
	}

	public void notePageMessageChanged()
	{
		// empty body

	}

	/**
	 * Expands the whole target page and leaves the stream unchanged.
	 */
	public void clearMessages( boolean aPageMessagesOnly , ClipboardPage targetPage )
	{
		((ClipboardPageAPI)targetPage).expandAll();
	}
	
	/**
	 * The whole page is expanded only when the stream holds a name whose hash matches one of the
	 * streamed-reference indicator hashes.
	 */
	public void expandAllIfUnexpandedReferenceProperties( ClipboardPage aSource )
	{
		if( containsAnyPropertyNameByHash( StorageStreamCommonImpl.gStreamedReferencePropertyIndicators ) )
		{
			((ClipboardPageAPI)aSource).expandAll(true);
		}
	}

	public void noteFullyExpanded()
	{
	}

	// we never set the mark
	public boolean isFullyExpanded()
	{
		// Always false, so callers cannot rely on this mark from a stream container.
		return false;
	}
	
	/**
	 * Each message becomes a two-element array with a null first entry and the text second, stored
	 * at slot idx. A row's slot list starts with row size + 2 nulls and grows if idx is beyond it.
	 * A blank message leaves the map, which may still be null, unchanged, and rows with equal
	 * values stay separate entries because the keys are compared by identity.
	 */
	private Map getMessageForVL(Map<List<Object>, List<List>> aMessageMap, String aMessage, List<Object> aRow, int idx)
	{
      if( aMessage != null && aMessage.length() > 0)
      {
        if ( aMessageMap==null )
        {
          aMessageMap = new IdentityHashMap<List<Object>, List<List>>();
        }
        List messageList = StorageStreamCommonImpl.parseMessageString(aMessage);
        Iterator iterator = messageList.iterator();
        List msgList = new LinkedList();
        for (; iterator.hasNext();)
        {
          String[] descr = { null, (String) iterator.next() };
          msgList.add(descr);
        }
        List<List> rowMessage = aMessageMap.get(aRow);
        if ( rowMessage==null )
        {
          rowMessage = new ArrayList<List>(aRow.size()+2);
          for (int i=0; i<aRow.size()+2; ++i)
          {
            rowMessage.add(null);
          }
          aMessageMap.put(aRow, rowMessage);
        }
        while (rowMessage.size() <= idx)
        {
          rowMessage.add(null);
        }
        rowMessage.set(idx, msgList);
      }
      return aMessageMap;
	}	

	@Override
	public Object getStringAndChainBasedOnType(String aReference,
			PropertyReference.I aRefIfComplex, ClipboardPage aChainingPage,
			boolean aAvoidChaining, boolean aSimpleReference, char aTargetType, boolean aIfPresent)
	{
	    // Only simple references are answered; every other call returns null.
	    if (aSimpleReference)
	    {
	      PropertyReferenceImpl aRef = (PropertyReferenceImpl)aRefIfComplex;
	      // With a parsed reference the first element's name is checked against expanded names,
	      // and otherwise the raw reference is used.
	      String firstProp = aRefIfComplex != null ? aRef.getElement(1).getName() : aReference; 
  		  if (mExpandedProperties != null && mExpandedProperties.contains(firstProp))
          {
            return null;
          }
	      
	      try
	      {
	          // the lookup is done from the root level ("") rather than from mReferenceFromTop
	          int iOffset = mDirectStream.getPropertyOffset_DSCOnly(this.mTopLevelPageIndex, "", aReference, true);
	          if( iOffset >= 0)
	          {

	              // The 'V' field holds the index of the stored value string.
	              String value = mDirectStream.getStringUsingIndex( mDirectStream.getPropertyFieldIndex( iOffset, 'V' ) );
                  if( value != null ) 
                  {
                      // auto-chaining
              		  if( !aAvoidChaining )
              		  {
                          String chainedValue;
              		      if( aSimpleReference ) {
                              chainedValue = ClipboardPropertyImpl.autoChain(null,aReference,(ClipboardPageBase)aChainingPage,null,value);	                          
              		      } else {
              		          chainedValue = ClipboardPropertyImpl.autoChain(null,aReference,null,(ClipboardPageBase)aChainingPage,value,aRef);
              		      }
              		      if( chainedValue != null ) {
              		          value = chainedValue;
              		      }
              		  } 
              		  
              		  // Type '?' returns the text as stored; any other type is converted from that
              		  // stored type to aTargetType.
              		  char iType = mDirectStream.getPropertyType( iOffset );
              		  if( iType == '?' ) {
              		        return value;
              		  } else {
              		        return PRStringFormat.pegaToAny( iType, value, null, aTargetType ); 
              		  }
                  } else {
                      // probably string property with blank value
                      return value;
                  }
	          } else {
	              // A missing property gives null unless aIfPresent is set, in which case a blank
	              // text value converted to the target type is returned.
	              if( !aIfPresent ) {
	                  return null;
	              }
	          }
	          // not found, convert a blank text value
              return PRStringFormat.pegaToAny( 'T', "", null, aTargetType );
	      } catch( BadStreamDataException ex )
	      {
	          throw new PRRuntimeException(ex);
	      } catch( BadReferenceException ex )
	      {
	          throw new InvalidReferenceException(ex.getRef(),ex.getReason());
	      } 
	    }
	    
	    return null;
	}

	/**
	 * A name present in the stream counts as expanded only if it is recorded in
	 * mExpandedProperties. A name absent from the stream reports true.
	 */
	public boolean isExpandedProperty( String aReference )
	{
	    if ( contains(aReference) ) {
	        return mExpandedProperties != null && mExpandedProperties.contains(aReference);
	    } 
	    return true;
	}
	
	/**
	 * Expands the whole target page if the stream holds messages.
	 */
	void expandPropertiesWithMessages(ClipboardPageImpl aTargetPage)
	{
	    // The whole page is expanded when the stream holds any messages and a page is given.
	    if (containsMessages() && null != aTargetPage) {
		      aTargetPage.expandAll(true, true);
		    }
	}
	
	boolean containsMessages() 
	{
		return mDirectStream.hasMessages();
	}
}
