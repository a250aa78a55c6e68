/*
 * Wraps one version-7 direct byte stream and answers clipboard queries straight from its bytes, so
 * string values, modes, attributes, sizes, messages and class names can be read without building
 * ClipboardPage objects. Each container views one page of the stream through mTopLevelPageIndex.
 * Copies share the same DirectStreamV7 and differ only in page index and change-tracking state.
 * mExpandedProperties records which first-level names have moved onto a real page and with what
 * status, and most reads return null or a blank for those names so the page's own property wins.
 * Pages are filled through addToClipboardObject, expandToProperty and
 * expandPropertiesWithMessages, and the note* methods keep the added, changed and deleted counters
 * in step with the status map.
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
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the StorageStream interface for version 7 streams. Translates interface requests into one or more
 * calls to the DirectStream.
 * <p/>
 * This code is written to avoid creating unnecessary ClipboardPage instances; i.e. getting strings directly out of the
 * stream, rather than with a call to toPage().
 */
public class DirectStreamContainerV7 implements StorageStream, Serializable
{
    /**
     * Only the stream is set here; mTopLevelPageIndex keeps its initial 0, so a container built
     * this way reads the stream's first page.
     */
    public DirectStreamContainerV7(DirectStreamV7 aDirectStream)
    {
        mDirectStream = aDirectStream;
    }

    /**
     * Interface method for the interface StorageStream. The DirectStream is often stored in an immutable form, so it is
     * not updatable.
     */
    public boolean isUpdateable()
    {
        // Edits are never written into the bytes; they are tracked in mExpandedProperties and the
        // counters while the real values live on the expanded page.
        return false;
    }

    /**
     * Index of the page inside the shared stream that this container reads. It is 0 for a
     * container made by the public constructor, and copy(int, boolean) sets it for embedded pages
     * and list entries. With -1, isValid returns true and applyToStringMap and
     * expandAllToProperties return at once.
     */
    private int mTopLevelPageIndex = 0;
    /**
     * Created lazily; null means no property has been expanded, deleted or added yet. Keys are
     * plain property names, and a present key means the stream value must no longer be trusted for
     * that name.
     */
    private HashMap<String, Property_Status> mExpandedProperties;
    /**
     * Allowed moves between these values are made by the note* methods, remove, expandToProperty
     * and getVL, and each move also adjusts the counters below.
     */
    enum Property_Status {EXPANDED, DELETED, CHANGED, ADDED, EMPTIED, MESSAGES_CHANGED};
    /**
     * mChangedProperties, mAddedProperties and mDeletedProperties count names in the CHANGED,
     * ADDED and DELETED-or-EMPTIED states. The note* methods raise and lower them on each status
     * move, and hasStreamChanged and the has* queries read them.
     */
    private int mChangedProperties = 0;
    private int mAddedProperties = 0;
    private int mDeletedProperties = 0;
    /**
     * Set only by notePageMessageChanged; while false and no property has changed or been added,
     * hasStreamChanged may treat ignore-list deletions as no change.
     */
    private boolean mMessagesChanged = false;
    /**
     * Read and set only on the container of the top-level page, so expandPropertiesWithMessages
     * walks the message section once for the whole stream.
     */
    private boolean mMessagePropertiesExpanded = false;
    /**
     * Read and set only on the container of the top-level page, so the reference-page scan in
     * expandAllIfUnexpandedReferenceProperties runs to completion once.
     */
    private boolean mPagesHavingReferencePropsExpanded = false;
    /**
     * Cached result of getNumProperties for this page; -1 means not yet read. The stream never
     * changes, so the value stays valid once read.
     */
    private int mNumPropsInStream = -1;
    /**
     * Debug label set by recordOwner; no lookup in this class depends on it.
     */
    private String mOwnerId = null;

    /**
     * Passed to each copy and to pages built by adoptStreamToPage; setUseDictionaryLookup returns
     * the old value.
     */
    private boolean mUseDictionaryLookup = true;

    private static final String VERSION = ModuleVersion.register("$Id: DirectStreamContainerV7.java 194641 2016-05-26 08:45:10Z devuser $");
    private static final LogHelper oLog = new LogHelper(DirectStreamContainerV7.class);
    /**
     * The underlying DirectStream that this DirectStreamContainer maps to.
     */
    DirectStreamV7 mDirectStream;

    /**
     * Names whose deletion alone does not make hasStreamChanged report a change, as long as no
     * message, changed or added property is recorded.
     */
    static final String gIgnoreList [] = { "pzAutoPopulateNamedPageLinks", "pzReferenceNonPageReferrerAutoPopulateMap", "pzReferenceNonPageReferrerProperties", "pzRSP" };
    /**
     * Empty array passed to countOfPropExpanded as its exclusion list in hasStreamChanged.
     */
    static final String IGNORE_LIST [] = {} ;
    /**
     * Read once when the class loads, defaulting to true. When false, a
     * JavaObjectSerializationException while reading a binary value in expandToProperty is
     * rethrown instead of being replaced by a dictionary attribute.
     */
    private static final boolean gHandleBadAttributeFromStream =
                         PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/HandleBadAttributeFromStream", true);


    private static final long serialVersionUID = 7526472305622876257L;

    /**
     * Used only by copy, which fills every field it needs by hand.
     */
    private DirectStreamContainerV7(){
    }

    /**
     * Sets the Owner For debugging.
    */
    public void recordOwner(String aOwner){mOwnerId = aOwner;}
    public String getOwner(){return mOwnerId;}

    //************************************************************************************************************
    //                S T O R A G E S T R E A M   I N T E R F A C E  I M P L E M E N T A T I O N
    //************************************************************************************************************

    public int getLength()
    {
        // Length of the whole shared stream, not of this container's page.
        return mDirectStream.getLength();
    }

    /**
     * Wrapper for DirectStream to interogate the stream offset at given index.
     *
     * @param aReference Full property reference name.
     * @param aRefIfComplex ComplexProperty Name.
     * @param aSimpleReference Boolean Representing true or false.
     * @param iOffset Property Offset.
     * @return Supported Property Fields's byte position.
     *
     */
   public int getStringOffset(String aReference, PropertyReference.I aRefIfComplex, boolean aSimpleReference, int iOffset)
    {
      String subscriptLast;
      int indexValue;
      // Stays -1 when the property was not found, so the caller's string read gets a negative
      // offset.
      int iStringOffset = -1;
      try
      {
         // iOffset is a property-entry offset from getPropertyOffset in mode 1; any negative value
         // means the property was not found.
         if(iOffset < 0) return iStringOffset;

         // Starts from the property's 'V' field; for anything other than a subscripted string list
         // this field is the result.
         iStringOffset = mDirectStream.getPropertyFieldIndex(iOffset, 'V');
         if (iStringOffset >= 0)
         {
            // Mode 1 of getPropertyOffset stops at the list property's own entry, so for a
            // subscripted last element the entry inside the list still has to be found here.
            if(!aSimpleReference)
            { // Reference is Complex - Accesseing List.
               if(aRefIfComplex.hasSubscript(aRefIfComplex.size()-1))
               {
                  // Only string lists (mode 'l') are resolved to an entry; a subscripted page list
                  // or group keeps the property's value field.
                  if(mDirectStream.getPropertyMode(iOffset)=='l')
                  {
                     subscriptLast = aRefIfComplex.getSubscriptString(aRefIfComplex.size()-1);
                     // Example: a string list with 3 entries gives getSizeoflist 2, so indexValue
                     // is 3 and entry 2 in zero-based terms is read below.
                     if(subscriptLast.equalsIgnoreCase("<last>"))
                     {
                        char cSectionID = mDirectStream.getPropertySectionID(iOffset);
                        // getSizeoflist returns size - 1; indexValue is 1 based
                        indexValue = getSizeoflist(cSectionID, iStringOffset) + 1;
                     }
                     else
                     {
                        // Numeric subscripts are 1-based, so (2) gives indexValue 2 and zero-based
                        // entry 1 below.
                        indexValue = aRefIfComplex.getSubscriptInt(aRefIfComplex.size()-1);
                     }
                     // The relative value index is turned into the list's absolute offset before
                     // the entry is located.
                     iStringOffset = mDirectStream.getStringListEntryOffset(mDirectStream.getStringAbsoluteOffset(iStringOffset), indexValue - 1);// Since entry 1 based.
                     iStringOffset = mDirectStream.getListEntryValueIndex(iStringOffset);
                  }
               }
            }
           }
       }
       catch (BadStreamDataException ex)
       {
           // Stream corruption is not a checked condition for callers, so it is rethrown
           // unchecked.
           throw new PRRuntimeException(ex);
       }
       return iStringOffset;
    }

    /**
     * Convenience method to get a string from the stream maybe automatically chaining the value. Depending on
     * aTargetType this function can convert 'pega encoded' string values to appropriate BLOBs or integer value for
     * example.
     *
     * @param aReference Full property reference name.
     * @param aRefIfComplex ComplexProperty Name.
     * @param aChainingPage Clipboard Page for Chaining.
     * @param aAvoidChaining Boolean Representing true or false.
     * @param aSimpleReference Boolean Representing true or false.
     * @param aTargetType character-type to convert value obtained from stream.
     * @param aIfPresent if true, a missing value is returned as a converted empty string instead of null.
     * @return the value, converted to aTargetType where applicable.
     * 
     */
   public Object getStringAndChainBasedOnType(String aReference, PropertyReference.I aRefIfComplex, ClipboardPage aChainingPage,
         boolean aAvoidChaining, boolean aSimpleReference, char aTargetType, boolean aIfPresent)
    {
      char iType;
      int iOffset;
      int iStringOffset = -1;
      String value = null;

      // Callers must pass a PropertyReferenceImpl or null here; other implementations of the
      // interface fail the cast.
      com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl aRef = ( com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl ) aRefIfComplex;
      // A one-element reference uses its only name; longer references use the name of the second
      // element, and a null reference falls back to the plain name.
      String firstProp = aRefIfComplex != null ? aRef.size() == 1 ? aRef.getElement( 0 ).getName() : aRef.getElement( 1 ).getName() : aReference;
      // Once expanded, the page holds the live value and the stream copy may be stale, so null
      // tells the caller to read the page instead.
      if ( mExpandedProperties != null && mExpandedProperties.containsKey( firstProp ) )
         return null;

      try
      {
         // Mode 1 returns the property-entry offset, which both getStringOffset and the type
         // lookup below need.
         iOffset = getPropertyOffset((PropertyReferenceImpl) aRefIfComplex, aReference, mTopLevelPageIndex, 1);
         iStringOffset = getStringOffset(aReference, aRefIfComplex, aSimpleReference, iOffset);
         value = mDirectStream.getStringUsingRelativeOffset(iStringOffset);
         if(value != null)
         {
            // Auto-chaining may swap the stored value for a chained one; a null result keeps the
            // stream value. Simple and complex references use different autoChain overloads, and
            // only the complex one gets the parsed reference.
            if(!aAvoidChaining)
            {
               String chainedValue;
               if(aSimpleReference)
               {
                  chainedValue = ClipboardPropertyImpl.autoChain(null, aReference, ( ClipboardPageBase ) aChainingPage, null, value);
               }
               else
               {
                  chainedValue = ClipboardPropertyImpl.autoChain(null, aReference, null, ( ClipboardPageBase ) aChainingPage, value, aRef);
               }
               if (chainedValue != null)
               {
                  value = chainedValue;
               }
            }

            iType = mDirectStream.getPropertyType(iOffset);
            // Type '?' values are returned as raw strings; every other stream type is converted
            // from that type to aTargetType.
            return (iType=='?')?value:PRStringFormat.pegaToAny(iType, value, null, aTargetType);
            }
         else if ( aIfPresent )
         {
            // A missing value with aIfPresent set is treated as an empty text value and converted,
            // so callers get a typed empty result instead of null.
            return PRStringFormat.pegaToAny( 'T', "", null, aTargetType );
         }
         else
         {
            return value;
         }
      }
      catch (BadStreamDataException ex)
      {
         throw new PRRuntimeException(ex);
      }
      catch (BadReferenceException ex)
      {
         // Reference errors keep their reference and reason so callers see which part of the path
         // was bad.
         throw new InvalidReferenceException(ex.getRef(), ex.getReason());
      }
    }

    /**
     * Returns the size of a page list or string list, minus one.
     *
     * @param cSectionID section of the property ('L' page list, 'S' string list).
     * @param aPropertyFieldIndex Offset of the propperty.
     *
     * @return List size minus one.
     * @throws BadStreamDataException .
     */
   public int getSizeoflist(char cSectionID, int aPropertyFieldIndex)
         throws BadStreamDataException
   {
      // With a negative field index or a section other than 'L' and 'S', listSize stays 0 and the
      // method returns -1.
      int listOffset = -1;
      int listSize = 0;
      if(aPropertyFieldIndex >= 0)
      {
         switch (cSectionID)
         {
            case 'L':
               listOffset = mDirectStream.getPageListOffset(aPropertyFieldIndex);
               listSize = mDirectStream.getPageListSize(listOffset);
               break;
            case 'S':
               listOffset = mDirectStream.getStringAbsoluteOffset(aPropertyFieldIndex);
               listSize = mDirectStream.getStringListSize(listOffset);
               break;
         }
      }
      // Returns size minus one, the zero-based index of the last entry: 4 entries give 3, an empty
      // list gives -1.
      return listSize - 1;
   }

    /**
     * Convenience method to get a string directly from the stream without ClipboardPage conversion.
     *
     * @param aReference Full property reference name.
     * @param aRefIfComplex ComplexProperty Name.
     * @return String value.
     *
     */
    public String getStringValue(String aReference, PropertyReference.I aRefIfComplex)
    {
      // getPropertyOffset is called in mode 0, so the result is a string value index, or -1 when
      // the property has no value and -2 when it is absent.
      int stringOffset;
      try
      {
         PropertyReferenceImpl aRef = (PropertyReferenceImpl) aRefIfComplex;
         String firstProp = aRefIfComplex != null ? aRef.size() == 1 ? aRef.getElement( 0 ).getName() : aRef.getElement( 1 ).getName() : aReference;
         if ( mExpandedProperties != null && mExpandedProperties.containsKey( firstProp ) )
            return null;

         stringOffset = getPropertyOffset(aRef, aReference, mTopLevelPageIndex, 0);
         // Present without a value reads as an empty string.
         if(stringOffset == -1)
         {
            return "";
         }
         // Absent properties, with -2 or lower, read as null.
         if(stringOffset < 0)
         {
            return null;
        }
         return mDirectStream.getStringUsingRelativeOffset(stringOffset);
      }
      catch (BadReferenceException e1)
      {
         throw new PRRuntimeException(e1);
      }
      catch (BadStreamDataException e)
      {
         // Only the pxObjClass repair case is absorbed and returns null; every other stream error
         // propagates.
         if (!handleBadStreamDataException(aReference))
         {
            throw new PRRuntimeException("Exception while getting string value for: " + aReference, e);
         }
         return null;
      }
    }

   /**
    * Special-case code to repair known cases of data corruption on disk
    * 
    * @param aReference name of property being accessed when the exception was thrown
    * @return true if the error was handled
    */
   private boolean handleBadStreamDataException(String aReference)
   {
      // Returns false for any name other than pxObjClass and when the repair itself fails, so the
      // caller throws its own exception.
      boolean handled = false;
      // check for case of pxObjClass page property being accessed and a BadStreamDataException
      // being thrown on the lookup; if so, delete the property
      if (aReference.equals("pxObjClass"))
      {
         try
         {
            // Mode 1 with no parsed reference looks the name up directly on this page's property
            // table.
            int propOffset = getPropertyOffset(null, aReference, mTopLevelPageIndex, 1);
            if (propOffset >= 0)
            {
               char sectionID = mDirectStream.getPropertySectionID(propOffset);
               // Only an entry stored in the page section 'P' is repaired; it is dropped through
               // remove, which marks it DELETED without touching the bytes, and the raw bytes are
               // logged.
               if (sectionID == 'P')
               {
                  remove(aReference);
                  handled = true;
                  StorageStreamCommonImpl.logV7Bytes(mDirectStream.getByteArray(), "pxObjClassREPAIR",
                                                     new Throwable(
                                                        "Fixed corrupt page with pxObjClass as a subscript in a page group property"));
               }
            }
         }
         catch (BadReferenceException e)
         {
            // Failures during the repair are logged at debug level only, leaving handled false.
            oLog.debug("Exception while repairing a pxObjClass in a group", e);
         }
         catch (BadStreamDataException e)
         {
            oLog.debug("Exception while repairing a pxObjClass in a group", e);
         }
      }
      return handled;
   }

   /**
    * Maps a property's 'V' field to the page index or string value index that the next step of a
    * reference walk needs. Example: a page list with 5 entries and subscript "3" gives listIndex 2
    * and the value index of that entry's page; with 2 entries the result is -1. With subscript
    * "<last>" on an empty list, listIndex is -1 and -1 is returned.
    */
   private int getValueOROffset_Internal(char aSectionID, String aSubscript, boolean aIsListSubscript, int aPropertyFieldIndex, int aValueOROffset) throws BadStreamDataException
   {
      int retIndex = -1;
      if (aPropertyFieldIndex >= 0)
      {

         // In mode 1 a plain string property cannot lead to a deeper page, so -1 is returned.
         if (aValueOROffset == 1 && aSectionID == 'S') { return retIndex; }

         // A section ID other than 'L', 'S' and 'P' leaves retIndex at -1.
         switch (aSectionID)
         {
            case 'L':
            case 'S':
            {
               int listIndex = -1;
               int listOffset = -1;

               if (aIsListSubscript)
               {
                  boolean useLast = false;
                  // Symbolic subscripts other than "<last>" fall through to the numeric parse.
                  if (PropertyReferenceUtilities.isSymbolic(aSubscript))
                  {
                     if (aSubscript.equalsIgnoreCase("<last>"))
                     {
                        useLast = true;
                     }
                  }
                  int listSize;
                  if (aSectionID == 'S')
                  {
                     listOffset = mDirectStream.getStringAbsoluteOffset(aPropertyFieldIndex);
                     listSize = mDirectStream.getStringListSize(listOffset);
                  }
                  else
                  {
                     listOffset = mDirectStream.getPageListOffset(aPropertyFieldIndex);
                     listSize = mDirectStream.getPageListSize(listOffset);
                  }
                  if (useLast)
                  {
                     listIndex = listSize - 1;
                  }
                  else
                  {
                     // Numeric subscripts are 1-based; an index past the end gives -1 instead of
                     // reading beyond the list.
                     listIndex = Integer.parseInt(aSubscript) - 1;
                     if (listIndex >= listSize)
                     {
                        return -1;
                     }
                  }
                  // A negative listIndex, from subscript 0 or "<last>" on an empty list, leaves
                  // retIndex at -1.
                  if (listIndex >= 0)
                  {
                     if (aSectionID == 'S')
                     {
                        int stringListEntryOffset = mDirectStream.getStringListEntryOffset(listOffset, listIndex);
                        retIndex = mDirectStream.getListEntryValueIndex(stringListEntryOffset);
                     }
                     else
                     {
                        int pageListEntryOffset = mDirectStream.getPageListEntryOffset(listOffset, listIndex);
                        retIndex = mDirectStream.getListEntryValueIndex(pageListEntryOffset);
                     }
                  }
               }
               else
               {
                  // An unsubscripted list reference resolves to the list's own value field.
                  retIndex = aPropertyFieldIndex;
               }
               break;
            }
            case 'P':
            {
               // Embedded pages use the 'V' field directly as the page index to descend into.
               retIndex = aPropertyFieldIndex;
               break;
            }
          }
      }
      else
      {// Property does not exist.
         // A negative field index, a property with no value, passes through unchanged so the
         // caller can tell it apart from a missing property.
         retIndex = aPropertyFieldIndex;
      }
      return retIndex;
    }

    /**
     * Internal method to walk through a reference and find the requested information. It returns either a string
     * value index (aValueOROffset == 0) or the offset of the property entry (aValueOROffset == 1).
     *
     * @param aRefIfComplex parsed reference, or null for a simple property name
     * @param aPropName Property Name.
     * @param pageIndex Page Index.
     * @param aValueOROffset 0 for the value index, 1 for the property offset
     * @return integer value of value.
     * @throws BadReferenceException
     */
   private int getPropertyOffset(PropertyReferenceImpl aRefIfComplex, String aPropName, int pageIndex, int aValueOROffset)
         throws BadReferenceException
   {
      // Walks a parsed reference one element at a time, carrying pageIndex down through embedded
      // pages, groups and list entries, and returns -2 when any named element is missing. Example:
      // for Addr(2).City, Addr is found on page 0, subscript 2 resolves to the page of the second
      // entry, City is found there, and mode 0 returns City's value index. A null parsed reference
      // looks aPropName up directly on pageIndex.
      String subscript;
      boolean isLast, isListSubscript;
      int propOffset, valueIndex, propertyFieldIndex;
      valueIndex = -1;
      propOffset = -1;
      try
      {
         if (aRefIfComplex != null)
         {
            isLast = false;
            for (int i = 0; i < aRefIfComplex.size(); i++)
            {
               if (i == aRefIfComplex.size() - 1)
               {
                  isLast = true;
               }
               ReferenceElement refElem = aRefIfComplex.getElement(i);

               isListSubscript = false;
               String propName = refElem.getName();
               subscript = "";
               // Elements with an empty name are skipped, and pageIndex carries over to the next
               // element.
               if (propName.length() > 0)
               {
                  propOffset = mDirectStream.getPropertyOffset_Atomic(pageIndex, propName, true);
                  if (propOffset <= -1)
                  {
                     return -2;
                  }

                  if (refElem.hasSubscript())
                  {
                     subscript = refElem.getSubscript();
                     // A subscript that is neither an index nor a symbol is a group key; it is
                     // looked up as a property name on the group's own page.
                     isListSubscript = PropertyReferenceUtilities.isIndex(subscript) || PropertyReferenceUtilities.isSymbolic(subscript);
                     if (!isListSubscript)
                     {
                        // map subscript
                        pageIndex = mDirectStream.getPropertyValueIndex(propOffset);
                        propOffset = mDirectStream.getPropertyOffset_Atomic(pageIndex, subscript, true);
                        if (propOffset <= -1)
                        {
                           return -2;
                        }
                     }
                  }

                  // In mode 1 the walk stops at the last element's property entry, before any list
                  // subscript is resolved; getStringOffset resolves string-list subscripts itself.
                  if (isLast && aValueOROffset == 1) { return propOffset; }

                  // get value depending upon section type
                  char sectionID = mDirectStream.getPropertySectionID(propOffset);
                  propertyFieldIndex = mDirectStream.getPropertyFieldIndex(propOffset, 'V');

                  valueIndex = getValueOROffset_Internal(sectionID, subscript, isListSubscript, propertyFieldIndex, aValueOROffset);
                  // A list subscript that cannot be resolved, such as one past the end, counts as
                  // a missing property.
                  if (isListSubscript && valueIndex < 0)
                  {
                     return -2;
                  }

                  // Other negative values, for a property without a value, are passed back
                  // unchanged.
                  if (valueIndex < 0)
                  {
                     return valueIndex;
                  }

                  // String sections end the descent; for pages and lists the resolved value
                  // becomes the page for the next element.
                  if (sectionID != 'S')
                  {
                     pageIndex = valueIndex;
                  }
                  continue;
               }
            }
         }
         else
         {
            propOffset = mDirectStream.getPropertyOffset_Atomic(pageIndex, aPropName, true);
            // An entry offset of -1 maps to -2 to mean absent; other results are kept.
            if (propOffset == -1) { return -2; }
            if (propOffset >= 0 && aValueOROffset == 0)
            {
               // In mode 0 a direct lookup returns the 'V' field of the found entry; mode 1
               // returns propOffset below.
               valueIndex = mDirectStream.getPropertyFieldIndex(propOffset, 'V');
            }
         }
      }
      catch (BadStreamDataException e)
      {
         throw new PRRuntimeException(e);
      }
      if (aValueOROffset == 0)
      {
         return valueIndex;
      }
      else if (aValueOROffset == 1)
      {
         return propOffset;
      }
      // Any aValueOROffset other than 0 or 1 gives -1.
      return -1;
    }

    /**
     * gets a string from the stream using dot as the delimiting character.
     */
    public String getStringValueFromStream(String aReference)
    {
        try
         {
            // The stream resolves the whole dotted reference itself; unlike getStringValue, no
            // check against mExpandedProperties is made, so the raw stream value is returned.
            return mDirectStream.getStringValue_Complex(mTopLevelPageIndex, aReference);
         }
        catch (BadStreamDataException e)
         {
            throw new PRRuntimeException(e);
         }
        catch (BadReferenceException e)
         {
            throw new PRRuntimeException(e);
         }
    }



    /**
    * Convenience method to get a string directly from the stream.
    */
    public String getStringValue(String aReference)
   {
	  // The reference is parsed through the shared pool, so this goes the complex-reference route
	  // of getStringValue.
	  return getStringValue(aReference, PropertyReferencePoolImpl.get(aReference));
   }

    /**
     * This method is overridden here to extract a single character from the stream directly.
     */
    public char getMode(String propertyName)
   {
	  // An expanded name reports a blank mode, leaving the real mode to the page's property.
	  if (mExpandedProperties != null && mExpandedProperties.containsKey(propertyName))
	  {
		 return ' ';
	  }
	  int iOffset = -1;
	  try
	  {
		 // Mode 1 gives the entry offset, which the mode lookup needs.
		 iOffset = getPropertyOffset(null, propertyName, mTopLevelPageIndex, 1);
		 return mDirectStream.getPropertyMode(iOffset);
	  }
      catch (BadStreamDataException e)
	  {
         throw new PRRuntimeException(e);
	  }
	  catch (BadReferenceException e)
	  {
		 throw new PRRuntimeException(e);
	  }
   }

    /**
     * Returns the underlying byte array that DirectStream holds.
     */
    public byte [] getByteArray()
    {
        return mDirectStream.getByteArray();
    }

    public String toString()
    {
        return mDirectStream.toString();
    }

    String dump() throws InvalidStreamError
    {
        try
        {
            return mDirectStream.dump();
        }
        catch (BadStreamDataException ex)
        {
            throw new InvalidStreamError(ex);
        }
    }

    //************************************************************************************************************
    //                   C L I P B O A R D C O N T A I N E R     I M P L E M E N T A T I O N
    //************************************************************************************************************
    /**
     * Returns a readonly copy of the actual stream. This is possible here due to the immutable nature of the
     * DirectStream.
     */
    public StorageStream copy()
    {
        // A deep copy also carries the change-tracking state of this container.
        return copy(mTopLevelPageIndex, true);
    }

   /**
    * Returns a readonly copy of the original stream.
    */
   public StorageStream copyOfOriginalStream()
   {
      // No tracking state is carried, so the copy reads the stream as it was first loaded.
      return copy(mTopLevelPageIndex, false);
   }

   public StorageStream copy(int aTopLevelPageIndex, boolean aDeepCopy)
   {
      // The copy shares mDirectStream; the bytes are not duplicated. mMessagePropertiesExpanded,
      // mPagesHavingReferencePropsExpanded, mNumPropsInStream, mIsFullyExpanded and mOwnerId are
      // left at their defaults.
      DirectStreamContainerV7 copy = new DirectStreamContainerV7();
      copy.mUseDictionaryLookup = mUseDictionaryLookup;
      copy.mDirectStream = mDirectStream;
      copy.mTopLevelPageIndex = aTopLevelPageIndex;
      // only copy change tracking information when copying the same page
      if (aDeepCopy && mTopLevelPageIndex == aTopLevelPageIndex)
      {
         copyChangeTrackingMetaData(copy);
      }
      return copy;
   }

   private void copyChangeTrackingMetaData(DirectStreamContainerV7 copy)
   {
      copy.mAddedProperties = mAddedProperties;
      copy.mDeletedProperties = mDeletedProperties;
      copy.mChangedProperties = mChangedProperties;
      copy.mMessagesChanged = mMessagesChanged;

      if (mExpandedProperties != null)
      {
         // HashMap.clone is shallow, but keys are strings and values are enum constants, so later
         // status changes on either map do not reach the other.
         copy.mExpandedProperties = (HashMap) mExpandedProperties.clone();
      }
   }

    public boolean isValid()
   {
	   // A container with no page in the stream counts as valid.
	   if (mTopLevelPageIndex == -1) { return true; }
	  try
	  {
		char isValid = mDirectStream.getPageValidity(mTopLevelPageIndex);
		// Any validity flag other than 'Y' means invalid.
		return isValid == 'Y';
	  }
	  catch (BadStreamDataException ex)
	  {
		 throw new PRRuntimeException(ex);
	  }
    }

    public void applyToPage(ClipboardPage cpSource) throws InvalidStreamError
    {
        applyToPage(cpSource, false);
    }

    /**
     * cover for bypassing expensive creation of a page object just to dump to a string map.
     */
    public void applyToStringMap(com.lanritec.belvarex.pub.util.StringMap cpSource) throws InvalidStreamError
    {
	   // Copies only scalar string ('s') and '?' entries that are not marked deleted in the
	   // stream, writing "" for null values. mExpandedProperties is not consulted, so the stream
	   // values are written even for names already expanded.
	   if (mTopLevelPageIndex == -1) { return; }
        try
        {
            // Property entries for a page are stored back to back from the first entry offset, so
            // the loop steps through them by the fixed entry size.
            int numProperties = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
            int propOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);

            char propertyMode;
            String value;
            String name;
            // each property entry is 16 bytes long
            for (int i = 0; i < numProperties; i++,propOffset += 16)
            {
                if (mDirectStream.isDeletedPropertyEntry(propOffset)) continue;
                propertyMode = mDirectStream.getPropertyMode(propOffset);
                if (propertyMode != 's' && propertyMode != '?') { continue; }
                name = mDirectStream.getPropertyName(propOffset);
                value = mDirectStream.getStringUsingRelativeOffset(mDirectStream.getPropertyValueIndex(propOffset));
                cpSource.putString(name, (value == null) ? "" : value);
            }
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Adds the lower level pages and list to a ClipboardPage.
     *
     * @param cpSource ClipboardPage to add to.
     * @param bExpandAll If this flag is set it expands the Stream to Properties.
     * @throws InvalidStreamError .
     */
    public void applyToPage(ClipboardPage cpSource, boolean bExpandAll) throws InvalidStreamError
    {
       // Adds page contents and messages, and expands everything if asked; page status 1 or -1
       // mirrors the stream's validity flag.
       addToClipboardObject((ClipboardObject) cpSource, bExpandAll);
       // page status: 1 valid, -1 invalid
      ((ClipboardPageImpl) cpSource).setPageStatus(isValid() ? 1 : -1);

      // When everything was already expanded, no separate pass for properties with messages is
      // needed.
      if (!bExpandAll)
         try
         {
            // Properties that carry messages are expanded even in lazy mode, so their messages are
            // on real properties of the page.
            expandPropertiesWithMessages(false, cpSource);
         }
         catch (BadStreamDataException ex)
         {
            throw new PRRuntimeException(ex);
         }
    }

    /**
     * Adopt the lower level pages and list in the direct Stream to a ClipboardProperty.
     *
     * @param cpiList For Which the adoption is to be performed, it can be Single Thread Clipboard Object or List.
     * @param bExpandAll Flag is expanded all.
     * @throws InvalidStreamError .
     */
    public void adoptList(ClipboardPropertyAPI cpiList, boolean bExpandAll) throws InvalidStreamError
    {
        // The target is a list property; addToClipboardObject fills its entries from the list
        // stored under the same name on this page.
        addToClipboardObject(cpiList, bExpandAll);
    }

    public void expandAllToProperties(ClipboardPage aTargetPage) throws InvalidStreamError
    {
	   // Expands every entry that is not marked deleted in the stream. Names already in
	   // mExpandedProperties make expandToProperty return null, so calling this again does no
	   // harm.
	   if (mTopLevelPageIndex == -1) { return; }
	  try
	  {
		 int numProperties = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
		 int propOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
		 String name;
         for (int i = 0; i < numProperties; i++, propOffset += 16)
		 {
			if (mDirectStream.isDeletedPropertyEntry(propOffset)) { continue; }
			name = mDirectStream.getPropertyName(propOffset);
					// An empty name is logged with a full stream dump, but expansion is still
					// attempted for it.
					if (name == null || "".equals(name))
					{
						oLog.error(mDirectStream.dump() + "\n\n\n Name is null while expanding property at PropertyOffset" + propOffset);
					}
			expandToProperty(aTargetPage, name);
		 }
		//At this point by the time we have call expand to properties on all properties on this stream.
		//We should have no more unexpanded properties and hence do a sanity check.
		((ClipboardPageImpl) aTargetPage).checkActiveStreamFullyExpanded();
	  }
	  catch (BadStreamDataException ex)
	  {
		 throw new PRRuntimeException(ex);
	  }
    }

    public void expandAllIfUnexpandedReferenceProperties(ClipboardPage aSource)
    {            
       try {
          // Scans the pages of the shared stream that hold reference properties and expands them,
          // using the top-level page's container as the once-only flag holder.
          ClipboardPage topLevelPage = aSource.getTopLevelPage();
          if (topLevelPage == null)
          {
             return;
          }
          StorageStream directStream = ((ClipboardPageAPI)topLevelPage).getPropertyStream();
          DirectStreamContainerV7 topPageContainer = (directStream != null && (directStream instanceof DirectStreamContainerV7))?(DirectStreamContainerV7)directStream: null;
          
          // Once a full scan has finished for this top-level stream, later calls return at once.
          if (topPageContainer != null && topPageContainer.mPagesHavingReferencePropsExpanded)
             return;
          // marker byte for page references in the stream header
          int streamOffset = 37;
          byte referenceAndTransientMarker = ByteArrayUtil.getByte(mDirectStream.getByteArray(), streamOffset);
          // The scan runs only when bit 0x10 of the marker byte is set; the page count is read
          // from the 4 bytes that follow it.
          if ((referenceAndTransientMarker & 0x10) == 0) return;
          streamOffset ++;
          String refernce = "";             
          int numPages = ByteArrayUtil.getInt(mDirectStream.getByteArray(), streamOffset);      
          for (int i = 0; i < numPages; i++)
          {
             int offSet = mDirectStream.getPageOffset(i);             
             // Skips the flag byte at the start of the page record.
             offSet++; // As it specify flag which represent network stream or not.              
             boolean hasRef = mDirectStream.containsAnyReferenceProperty(offSet);
             if (hasRef)
             {
                refernce = mDirectStream.getReferenceByPageIndex(i);
                // Pages without a reference path are skipped.
                if (refernce == null || refernce.length() == 0)
                {
                   continue;
                }     
                
                StorageStream stream =((ClipboardPageAPI)aSource).getPropertyStream();
                if ((stream instanceof DirectStreamContainerV7))
                {
                   DirectStreamContainerV7 thisPageContainer = (DirectStreamContainerV7)stream;
                   if (thisPageContainer.getTopLevelPageIndex() == 0)
                   {
                      // When aSource is the stream's top page but hangs under a parent property,
                      // the whole page is expanded instead and the scan stops without setting the
                      // flag.
                      if(aSource.getParentProperty() != null)
                      {
                         ((ClipboardPageAPI)aSource).expandAll(true);
                         return;
                      }
                   }
                   else if (thisPageContainer.isFullyExpanded())
                   {
                      return;
                   }
                   // Only for the same underlying stream does the reference path on the top-level
                   // page lead to this page's data.
                   if (topPageContainer != null && topPageContainer.mDirectStream == thisPageContainer.mDirectStream)    
                   {
                      //Call getIfPresent() on parent object, causing it to be expanded and starts the lazy load
                      topLevelPage.getIfPresent(refernce);
                   }
                }
                else
                {
                   ((ClipboardPageAPI)aSource).expandAll(true);
                }
            }
         }
           // Reached only if the loop ends without an early return.
           if (topPageContainer != null)
            {
               topPageContainer.mPagesHavingReferencePropsExpanded =  true;
            }              
      }       
       catch (BadStreamDataException ex)
      {
          throw new PRRuntimeException(ex);
      }   
    }

    
   /**
    * Not implemented for this stream; always returns false.
    * @param seekHashes the hash bytes as BaseEncoding 
    * @return false
    */
    public boolean containsAnyPropertyNameByHash(byte[][] seekHashes)
   {
      return false;
   }

    /**
     * The bytes are not changed; the name is marked DELETED so reads treat it as gone. Returns
     * false when the name is not on this page.
     */
    public boolean remove(String aPropertyName)
    {
        int propOffset;

        try
        {
            propOffset = mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, aPropertyName, true);

            if (propOffset < 0) return false;

            if (mExpandedProperties == null)
            {
                mExpandedProperties = new HashMap<String, Property_Status>();
            }
            mExpandedProperties.put(aPropertyName, Property_Status.DELETED);
            mDeletedProperties++;
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
    catch (BadReferenceException ex)
    {
        throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
    }

    return true;
  }

    /**
     * Places a named property as a 'property' on a ClipboardPage.
     *
     * @param ccPage page to put the property on
     * @param aPropertyName name of the property to expand
     * @return the expanded property, or null if it was already expanded or is not in the stream
     */
   public ClipboardProperty expandToProperty(ClipboardPage ccPage, String aPropertyName)
   {
      // if we have already put the property; do nothing
      try
      {
         // Moves one named property from the stream onto ccPage and records it in
         // mExpandedProperties. Returns null when the name was already expanded, is absent, or its
         // string value index is -2. Scalar strings and binary Java values are adopted as values;
         // embedded pages get a copy of this container pointed at their page; lists get this
         // container. Certain page lists are turned into virtual lists.
         ClipboardPropertyImpl newProp = null;
         
         if (mExpandedProperties != null && mExpandedProperties.containsKey(aPropertyName))
            return newProp;

         // Mode 1 returns the property-entry offset, from which section, attribute, mode and
         // messages are read.
         int propOffset = getPropertyOffset(null, aPropertyName, mTopLevelPageIndex, 1);
         if (propOffset >= 0)
         {
            Property_Status status = Property_Status.EXPANDED;
            boolean stringValue = false;
            char sectionID = mDirectStream.getPropertySectionID(propOffset);

            String attribute = mDirectStream.getPropertyAttributeString(propOffset);

            char mode = PropertyInfoBase.getModeFromAttribute(attribute);

            // java object properties are always treated as changed
            if (mode == 'J')
            {
               status = Property_Status.CHANGED;
            }

            String messages = "";
            
            List msgList = StorageStreamCommonImpl.parseMessageString(messages);
            // Messages are keyed by the property's name field; -1 as the entry index asks for the
            // property's own messages rather than those of a list entry.
            messages = mDirectStream.getMessagesForProperty(mTopLevelPageIndex, mDirectStream.getPropertyFieldIndex(propOffset, 'N'), -1);
            msgList = StorageStreamCommonImpl.parseMessageString(messages);

            int valueIndex;
            // adopt the property into the ClipboardPage
            if (sectionID == 'S')
            {
               valueIndex = mDirectStream.getPropertyValueIndex(propOffset);
               // A -2 value index ends the expansion with nothing put on the page and nothing
               // recorded.
               if (valueIndex == -2)
               {
                  return null;
               }

               // -1 means the property has no value: scalar modes get an empty value, while list
               // modes keep stringValue false and are adopted in stream form below.
               if (valueIndex == -1)
               {
                  // value not set: let the clipboard create a suitable property
                  newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.getMostSuitableClipboardObject(aPropertyName, mode, ccPage);
                  if (!PropertyInfoBase.isModeList(mode))
                  {
                     stringValue = true;
                     if (mode == 'J')
                     {
                        newProp.adopt(true, aPropertyName, attribute, (InputStream) null, msgList);
                     }
                     else
                     {
                        newProp.adopt(true, aPropertyName, attribute, (String) null, msgList);
                     }
                  }
               }
               else if (mDirectStream.isStringBinary(valueIndex))
               {
                  if (oLog.isDebugEnabled() && mode != 'J')
                     oLog.debug(aPropertyName + " property is not Java mode, but was stored as binary. Tracking might not work correctly. Please check. Property mode: " + mode);

                  // Binary values are adopted as an InputStream; a null stream marks the property
                  // empty.
                  newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire((ClipboardObject) ccPage);
                  if (!PropertyInfoBase.isModeList(mode))
                  {
                     stringValue = true;
                     InputStream value = mDirectStream.getObjectValueInputStream(valueIndex);

                     try
                     {
                        newProp.adopt(value == null, aPropertyName, attribute, value, msgList);
                     }
                     catch (JavaObjectSerializationException joseEx)
                     {
                        // With the setting off, the serialization error propagates to the caller.
                        if (!gHandleBadAttributeFromStream)
                        {
                           throw joseEx;
                        }
                        String oldAttribute = attribute;

                        ImmutablePropertyInfo ipi = ((ClipboardPageImpl) ccPage).getThread().getDictionary().getImmutablePropertyInfo(ccPage.getClassName(),
                           aPropertyName);
                        if (ipi != null)
                        {
                           // The stream attribute is replaced by one built from the dictionary
                           // entry code, in the form "@Z:" plus the code plus ":". With no
                           // dictionary info, the stream attribute is kept.
                           attribute = StringUtils.concat(0, "@Z:", ipi.getEntryCode(), ":");
                        }
                        // log a problem, set stringValue to false, and allow the real parsing to occur but apply a new attribute
                        oLog.error(StringUtils.concat(0, "Problem reading java object from stream for ", aPropertyName,
                           "; substituting dictionary attribute '", attribute, "' for invalid stream attribute '", oldAttribute, "'"));
                        // stringValue false routes the property to the stream-form adoption below,
                        // this time with the substituted attribute.
                        stringValue = false;
                     }
                  }
               }
               else
               {
                  // Plain strings are adopted with an empty-flag set when the text is empty.
                  newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.getMostSuitableClipboardObject(
                       aPropertyName, 's', ccPage );

                  stringValue = true;
                  String value = mDirectStream.getStringUsingRelativeOffset(valueIndex);
                  newProp.adopt( value.length() == 0, aPropertyName, attribute, value, msgList);
               }
            }
            else
            {
               // Sections other than 'S' are always adopted in stream form below.
               newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire((ClipboardObject) ccPage);
            }
            // By this point, stringValue has only changed if the property is
            // actually a composite, ie a reference or list.

            DirectStreamContainerV7 copiedStream = null;
            if(!stringValue)
            {
               // An embedded page gets a container of its own on the same stream, pointed at the
               // page's index, without change tracking, so its contents stay streamed until
               // needed.
               if(sectionID == 'P')
               {
	              valueIndex = mDirectStream.getPropertyValueIndex(propOffset);
				  // embedded pages stay in streamed form and are expanded lazily
				  copiedStream = (DirectStreamContainerV7) copy(valueIndex, false);
                  newProp.adopt(aPropertyName, attribute, '?', copiedStream, msgList);
               }
               else
               {
                  // Lists keep this container; adoptList later fills their entries by looking the
                  // name up on this page.
                  newProp.adopt(aPropertyName, attribute, '?', this, msgList);
               }
            }
            // keep an array of properties we have already put. This should help if we get multiple
            // calls with a same property.
            if (mExpandedProperties == null)
               mExpandedProperties = new HashMap<String, Property_Status>();
            // The status is stored before the page put, so the name already has a status on the
            // put; notePropertyAdded leaves an EXPANDED or CHANGED name unchanged and so does not
            // count this as an addition.
            mExpandedProperties.put(aPropertyName, status);
            ((ClipboardPageImpl) ccPage).put(newProp.getName(), newProp, false, true, true);
            

            // if property is a list...
            if (!stringValue)
            {
                // pyMapping itself always stays a plain list.
                if ( sectionID == 'L'
                     && !aPropertyName.equals( "pyMapping" ) )
                {
                   // Lazily handling VL for regular VLs and API based VL.
                   // This needs to mirror adoptListStreamToVirtualList in ClipboardPropertyImpl.

                   boolean isRegularPyMappingBasedVL =
                            aPropertyName.equals("pxResults") &&
                            mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, "pyMapping") != -1 &&
                            mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, "pyTempText") == -1;
                   // Example: for a list named Items, a sibling property named pxMappingItems on
                   // the same page makes it a virtual list.
                   boolean isAnAPIBasedVLProperty = mDirectStream.getPropertyOffset_Atomic(
                        mTopLevelPageIndex, StringUtils.concat(0, "pxMapping", aPropertyName)) != -1;
                    // A list meeting neither rule, or a null page, is returned as a normal list
                    // property.
                    if ( !(isRegularPyMappingBasedVL || isAnAPIBasedVLProperty) || ccPage == null)
                        return newProp;
                    // Replacing the list implementation
                    newProp.adoptListStreamToVirtualList(ccPage, this);
                    return newProp;
                }
            }
         }
         return newProp;
      }
      catch (JavaObjectSerializationException josEx)
      {
         // Serialization errors are rethrown unchanged; any other failure is logged with the page
         // key and raw bytes and wrapped.
         throw josEx;
      }
      catch (Exception ex)
      {                  
         oLog.error("Caught exception while expanding property " + aPropertyName + " on page " + ccPage.getReference());
         // The page key is read from the stream, not from the page, so it is available even if the
         // page is half built.
         oLog.error("\n Page key : " , getStringValueFromStream ( "pzInsKey" ) ) ;
         StorageStreamCommonImpl.logV7Bytes(getByteArray(), "expandStream", ex);
         throw new RuntimeException("caught exception while expanding property " + aPropertyName + " on page " + ccPage.getReference(), ex);
      }
   }

    /**
     * @unsupported
     */
    public void addPropertyStreamElement(String aName, String aAttrib, char aType, Object aData, List aMessageList)
    {
        // Stream elements cannot be appended because the underlying bytes are not updated by this
        // class.
        throw new PRRuntimeException("not supported with DirectStreamV7 implementation");
    }

    /**
     * Interface method for the {@link StorageStream} interface.
     */
    public void notePropertyNamed()
    {
        throw new PRRuntimeException("not supported");
    }

    /**
     * Checks to see if the property exists.
     *
     * @param aName
     * @return True if the property exists, false otherwise
     */
    public boolean contains(String aName)
    {
        try
        {
            // Reports presence in the bytes only; a name marked DELETED or expanded still counts
            // as contained.
            int propOffset = mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, aName);
            return (propOffset >= 0);
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
        catch (BadReferenceException ex)
        {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
        }
    }

    public int size()
    {
        // The count is read from the stream once and kept, since the bytes under this container do
        // not change.
        if ( mNumPropsInStream == -1 )
        {
            // the number of properties in the stream is computed once and cached
            try
            {
                mNumPropsInStream = mDirectStream.getNumProperties(mTopLevelPageIndex);
        }
             catch ( BadStreamDataException ex )
        {
                throw new PRRuntimeException( ex );
        }
        }
        int numExpanded = 0;
        if ( mExpandedProperties != null )
        {
            // ADDED names were never in the stream, so they are excluded from the names taken out
            // of it.
            numExpanded = mExpandedProperties.size() - mAddedProperties;
        }

        // Example: 10 properties in the stream and 4 tracked names, 1 of them ADDED, gives 10 - 3
        // = 7 properties still only in stream form.
        return mNumPropsInStream - numExpanded;

    }

    public int size(String aReference)
    {
        int propOffset;
        int valueIndex;

        try
        {
            // The leaf is resolved as a property. Results: -1 when absent, 0 when there is no
            // value, otherwise text length, list entry count, or property count of an embedded
            // page or group.
            propOffset = mDirectStream.getPropertyOffset_Complex(mTopLevelPageIndex, aReference, 1/*aLeafIsProperty*/);
            if (propOffset < 0) return -1;

            valueIndex = mDirectStream.getPropertyValueIndex(propOffset);
            // A property with no value has size 0 whatever its mode.
            if (valueIndex < 0) return 0;

            // dealing with a text/string property?
            char mode = mDirectStream.getPropertyMode(propOffset);
            if (mode == 's')
            {
                return mDirectStream.getStringLength(valueIndex);
            }

            // dealing with a list?
            if (mode == 'l')
            {
                return mDirectStream.getStringListSize(mDirectStream.getStringAbsoluteOffset(valueIndex));
            }

            if (mode == 'L')
            {
                return mDirectStream.getPageListSize(mDirectStream.getPageListOffset(valueIndex));
            }

            if(PropertyInfoImpl.isModePage(mode) || PropertyInfoImpl.isModeGroup(mode))
            {
                return mDirectStream.getNumProperties(valueIndex);
            }
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
        catch (BadReferenceException ex)
        {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
        }

        // Modes not handled above report 0.
        return 0;
    }

    /**
     * Interface method for {@link StorageStream}.
     */
    public boolean isPage()
    {
        return true;
    }

    /**
     * Messages in the stream are not reported here; always returns false.
     */
    public boolean hasMessages() throws InvalidStreamError
    {
        boolean hasMessages = false;
        return hasMessages;
    }

    public int estimateDataSize2(boolean aIncludeOriginalLength, StorageStream aOriginalStream)
    {
        // Fixed base of 24 plus, for each tracked name, hash-set entry overhead and the string's
        // estimated size.
        int size = 24;
        if (mExpandedProperties != null)
        {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashSetOverhead(); // the expandedProperties set
            String key;
            for (Iterator<String> i = mExpandedProperties.keySet().iterator(); i.hasNext();)
            {
                key = i.next();
                size += PREngineProvider.getExec().getMemoryEstimator().getHashSetEntryOverhead();
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(key, true);
            }
        }
        // Copies share the stream, so its bytes are counted only for the container of page 0 and
        // only when asked.
        if (mTopLevelPageIndex == 0 && aIncludeOriginalLength)
        {
            size += mDirectStream.getLength(); // the direct stream
        }
        return size;
    }

    public int estimateDataSize(boolean noBS)
    {
        // Reports the whole shared stream's length whatever the page index.
        return mDirectStream.getLength();
    }

   /** {@inheritDoc} */
  public char getVersion()
{
    return mDirectStream.getVersion();
}

   /**
    * Checks if the direct stream has changed. First it checks if any properties
    * are expanded. If none, then page is not changed. If only the ignore-list
    * properties were deleted and the remaining properties on the page are all
    * scalars, the page is not considered changed.
    */
   public boolean hasStreamChanged( ClipboardPageAPI clipboardPageImpl )
   {
      boolean hasChanged = false;
      // With nothing tracked the page matches the stream and is unchanged.
      if ( mExpandedProperties != null && mExpandedProperties.size() != 0 )
      {
         int expandedPropCount = StorageStreamCommonImpl.countOfPropExpanded( mExpandedProperties.keySet(), IGNORE_LIST );

         if ( expandedPropCount <= 0 )
         {
            return false;
         }
         // The ignore-list shortcut is tried only with no message, changed or added tracking, and
         // at most twice as many tracked names as ignore-list entries, which is 8 for the current
         // list of 4.
         if ( ( !mMessagesChanged && mChangedProperties <= 0 && mAddedProperties <= 0 ) && gIgnoreList.length * 2 >= expandedPropCount )
         {
            // Count the deleted ignore-list properties; they do not count as a change.
            int ignorePropCount = 0;
            // Each ignore-list name marked DELETED is taken off the count of changes.
            for ( int i = 0; ( expandedPropCount > 0 && i < gIgnoreList.length ); i++ )
            {
               if ( mExpandedProperties.get( gIgnoreList[i] ) == Property_Status.DELETED )
               {
                  ignorePropCount++;
                  expandedPropCount--;
               }
            }

            // If the ignore-list deletions are at least as many as the page's properties, scalar
            // 's' and '?' properties on the page are also taken off. Example: 2 tracked names,
            // both DELETED ignore-list names, on a page with 1 property leave a count of 0, so the
            // page is reported unchanged.
            if ( ignorePropCount >= ( ( ClipboardPageImpl ) clipboardPageImpl ).mContent.size() )
            {
               char cPropMode;
               for ( Iterator it = clipboardPageImpl.values( true ).iterator(); it.hasNext(); )
               {
                  ClipboardPropertyImpl cProp = ( ClipboardPropertyImpl ) it.next();
                  cPropMode = cProp.checkMode();
                  if ( cPropMode == 's' || cPropMode == '?' )
                  {
                     expandedPropCount--;
                  }
               }
               if ( expandedPropCount <= 0 )
               {
                  return false;
               }
            }
         }
         hasChanged = true;
      }
      return hasChanged;
   }

   /**
    * Fills a page, or a list property, from this container. For a page it sets the active stream,
    * page messages, object class and attached Java object, then expands everything only when
    * asked. For a list property it always creates one element per entry. Pages also get their
    * links deserialized at the end.
    */
   private final void addToClipboardObject(ClipboardObject aTargetObject, boolean bExpandAll) throws InvalidStreamError
   {
      String propName = null;
      boolean targetIsPage = aTargetObject instanceof ClipboardPage;

      try
      {
         if (targetIsPage)
         {
            // set PropertyStream as the active stream for the page
            ((ClipboardPageImpl) aTargetObject).mActivePropertyStream = copy();

            // map page messages
            String messages = mDirectStream.getPageMessages(mTopLevelPageIndex);
            if (messages != null && messages.length() > 0)
            {
               List messageList = StorageStreamCommonImpl.parseMessageString(messages);
               for (Iterator iterator = messageList.iterator(); iterator.hasNext();)
               {
                  ((ClipboardPageImpl)aTargetObject).addMessage((String) iterator.next(), true);
               }
            }

            // map the pxObjClass property into page label
            String objectClass = getStringValue("pxObjClass", null);
            ((ClipboardPageImpl) aTargetObject).setObjectClass(
                  objectClass == null ? "" : objectClass);

            // The Java page object is taken off its carrier property and attached to the page, and
            // the property is removed whether or not a value was found.
            ClipboardProperty javaObjectProp = ((ClipboardPageImpl)aTargetObject).getIfPresent("pzJavaPageObject");
            if ( javaObjectProp != null )
            {
               PRObjectWrapper wrapper = (PRObjectWrapper)javaObjectProp.getObjectValue();
               if ( wrapper == null )
               {
                  ClipboardPageImpl coPage = (ClipboardPageImpl)aTargetObject;
                  if ( oLog.isWarnEnabled() )
                     oLog.warn( "Java property has null value, perhaps it was not serializable, on page: \"" + coPage.getName() + "\" of class: \"" + coPage.getClassName() + "\"" );
               }
               else
                  ( ( ClipboardPageImpl ) aTargetObject ).attachJavaObject( wrapper );
               javaObjectProp.removeFromClipboard();
            }
         }
         if (bExpandAll || !targetIsPage)
         {
         if (targetIsPage)
         {
               expandAllToProperties((ClipboardPage) aTargetObject);
         }
         else
         {
            // Expand list property. The targetObject is a property
            propName = ((ClipboardProperty) aTargetObject).getName();

            int listPropOffset = mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, propName);

            int listOffset = mDirectStream.getPropertyValueOffset(listPropOffset);

            // A list property with no value adds no elements.
            if (listOffset == -1)
            {
               return;
            }

            String listAttribute = mDirectStream.getPropertyAttributeString(listPropOffset);

            char sectionID = mDirectStream.getPropertySectionID(listPropOffset);

            if (sectionID == 'L')
            {
               int numProperties = mDirectStream.getPageListSize(listOffset);

               // Each page-list entry becomes an unnamed element whose value is a container of its
               // own pointed at the entry's page.
               for (int i = 0; i < numProperties; i++)
               {
                  ClipboardPropertyImpl newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(aTargetObject);
                  int listEntryOffset = mDirectStream.getPageListEntryOffset(listOffset, i);
                  int elemPageValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
                  String msgs = "";
                  // Messages for one entry are found by the list's name field and the entry's
                  // zero-based position.
                  msgs = mDirectStream.getMessagesForProperty(mTopLevelPageIndex,
                                             mDirectStream.getPropertyFieldIndex(listPropOffset, 'N'), i);
                  List messageList = null;
                  if (msgs != null && msgs.length() > 0)
                  {
                     messageList = StorageStreamCommonImpl.parseMessageString(msgs);
                  }
                  DirectStreamContainerV7 copiedStream = (DirectStreamContainerV7) copy(elemPageValueIndex, false);
                  String elemAttribute = convertListAttributeToElementAttribute(listAttribute, messageList != null);
                  newProp.adopt("", elemAttribute, 'S', copiedStream, messageList);

                  ((ClipboardPropertyImpl) aTargetObject).addFromStorageForm(newProp);
               }
            }
            else if (sectionID == 'S')
            {
               int numProperties = mDirectStream.getStringListSize(listOffset);
               // String-list entries are adopted as empty, binary or text, the same way
               // expandToProperty treats scalar values.
               for (int i = 0; i < numProperties; i++)
               {
                  ClipboardPropertyImpl newProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(aTargetObject);
                  int listEntryOffset = mDirectStream.getStringListEntryOffset(listOffset, i);
                  String msgs = "";
                  msgs = mDirectStream.getMessagesForProperty(mTopLevelPageIndex,
                                             mDirectStream.getPropertyFieldIndex(listPropOffset, 'N'), i);
                  List messageList = null;
                  if (msgs != null && msgs.length() > 0)
                  {
                     messageList = StorageStreamCommonImpl.parseMessageString(msgs);
                  }
                  String elemAttribute = convertListAttributeToElementAttribute(listAttribute, messageList != null);
                  int elemStringValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
                  // -1 means the entry has no value; Java-mode entries get a null stream, others
                  // an empty string.
                  if (elemStringValueIndex == -1)
                  {
                     char elemMode = PropertyInfoBase.getModeFromAttribute(elemAttribute);

                     if (elemMode == 'J')
                     {
                        newProp.adopt(true, "", elemAttribute, (InputStream) null, messageList);
                     }
                     else
                     {
                        newProp.adopt(true, "", elemAttribute, "", messageList);
                     }
                  }
                  else if (mDirectStream.isStringBinary(elemStringValueIndex))
                  {
                     InputStream value = mDirectStream.getObjectValueInputStream(elemStringValueIndex);
                     newProp.adopt(value == null, "", elemAttribute, value, messageList);
                  }
                  else
                  {
                     String value = mDirectStream.getStringUsingRelativeOffset(elemStringValueIndex);
                     newProp.adopt( value == null || value.length() == 0, "", elemAttribute, value, messageList);
                  }

                  ((ClipboardPropertyImpl) aTargetObject).addFromStorageForm(newProp);

               }
            }
            else
            {
               // Only page lists ('L') and string lists ('S') can fill a list property.
               throw new PRRuntimeException("trying to adopt non list stream into a list property");
            }
         }
         }

      if ( targetIsPage )
      {
          // Runs only for pages, after their contents are set.
          StorageStreamCommonImpl.deserializeLink( ( ClipboardPage )aTargetObject );
      }

      }
      catch (BadStreamDataException ex)
      {
          // log details on which stream failed
          StringBuilder message = null;
          try
          {
              message = StringBuilderFactory.acquire();
              // The failing page index and property name are logged before the raw bytes.
              message.append( "Issues while expanding topLevelPageIndex : ").append( " ").append(mTopLevelPageIndex).append(propName != null ? " Property - " + propName : "").append(". Stream dump : \n");

              StorageStreamCommonImpl.logV7Bytes( getByteArray(), "expandStream", ex );
          }
          finally
          {
              oLog.infoForced( StringBuilderFactory.exchangeForString( message ) );
          }
          throw new PRRuntimeException(ex);
      }
      catch (BadReferenceException ex)
      {
         throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
      }
   }

   private String convertListAttributeToElementAttribute(String aListAttribute, boolean aElementHasMessages)
   {
      // Expects the attribute to contain "@Z:"; the character right after it is the list's mode.
      int posEntryCode = aListAttribute.indexOf("@Z:");

      // convert the list mode following "@Z:" to the scalar mode of its elements
      char listMode = aListAttribute.charAt(posEntryCode + 3);
      char elemMode = PropertyInfoBase.convertAggregateModeToScalar(listMode);

      StringBuilder buff = StringBuilderFactory.acquire(aListAttribute.length());

      // Example: with "@Z:" at index 0, the character at index 3 is replaced by the scalar mode of
      // the elements and the rest is copied unchanged.
      buff.append(aListAttribute.substring(0, posEntryCode + 3)).append(elemMode).append(
            aListAttribute.substring(posEntryCode + 3 + 1));

      int errorOffset = buff.indexOf("@E");
      // "@E" is appended when the element has messages and missing, and its first occurrence is
      // removed when the element has none.
      if (aElementHasMessages && errorOffset == -1)
      {
         buff.append("@E");
      }
      else if (!aElementHasMessages && errorOffset >= 0)
      {
         buff.delete(errorOffset, errorOffset + 2);
      }

      return StringBuilderFactory.exchangeForString(buff);
   }  
   
    public ClipboardPage toPage(boolean bExpandAll) throws InvalidStreamError
    {
        // A fresh page from the factory is filled from this container.
        ClipboardPageAPI bpCopy = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire();
        return adoptStreamToPage(bpCopy, bExpandAll);
    }
    
    private ClipboardPage adoptStreamToPage(ClipboardPageAPI bpCopy, boolean bExpandAll) throws InvalidStreamError
    {
        // A ClipboardPageImpl is filled property by property; any other page type takes this whole
        // container as its stream form.
        if (bpCopy instanceof ClipboardPageImpl)
        {
            bpCopy.setUseDictionaryLookup(mUseDictionaryLookup);
            // With a negative page index the page stays empty and keeps its default status.
            if (mTopLevelPageIndex >= 0)
            {
                addToClipboardObject(bpCopy, bExpandAll);
                ((ClipboardPageImpl)bpCopy).setPageStatus(isValid() ? 1 : -1);
            }
        }
        else
        {
            bpCopy.adoptStreamForm(this);
            bpCopy.setValid(isValid());
        }
        return bpCopy;
    }

    public ClipboardPage toLegacyPage() throws InvalidStreamError
    {
        // The legacy page type is filled without expanding everything.
        ClipboardPageAPI bpCopy = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire(null, true);
        return adoptStreamToPage(bpCopy, false);
    }

    public ClipboardPage toPage() throws InvalidStreamError
    {
        return toPage(false);
    }

    /**
    * Returns the attribute for a property in an instance of a StorageStream implementation.
    */
    public String getAttribute(String aPropertyName)
    {
        try
        {
           // read property attribute
           String attr = null;
           // A direct lookup on this page; null when absent, with no check against
           // mExpandedProperties.
           int propOffset = mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, aPropertyName);
           if (propOffset >= 0)
           {
              attr = mDirectStream.getPropertyAttributeString(propOffset);
           }
           return attr;
        }
       catch (BadStreamDataException ex)
       {
          throw new PRRuntimeException(ex);
       }
       catch (BadReferenceException ex)
       {
          throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
       }
    }

    /**
    * Retrieves the attribute of a property specified by a reference.
    */
    public String getAttribute(String aTopLevelClass, String aReference)
   {
	  return getAttribute(aTopLevelClass, aReference, true);
   }

    public String getAttribute(String aTopLevelClass, String aReference, boolean aUseDictionary)
   {
	  // Blank references have no attribute.
	  if (StringUtils.isBlank(aReference)) { return null; }
	  String attr = null; // unknown type
	  String refToProperty = aReference;
	  boolean useSingularModeOfAggregate = false;
      // only walk into streams if there is a last subscript
      if (aReference.charAt(aReference.length() - 1) == ')')
	   {
        // Only a numeric last subscript is stripped; for example Addr(2) is looked up as Addr and
        // its list attribute turned into an element attribute.
        String subscript = PropertyReferenceUtilities.getSubscriptOfLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter());
         if (PropertyReferenceUtilities.isIndex(subscript))
         {
            refToProperty = PropertyReferenceImpl.removeSubscript(aReference);
            useSingularModeOfAggregate = true;
         }
      }
	   try
	   {
		  int propOffset = mDirectStream.getPropertyOffset_Complex(mTopLevelPageIndex, refToProperty, 1/*leaf is property*/);
		  if (propOffset >= 0)
		  {
			  attr = mDirectStream.getPropertyAttributeString(propOffset);
			  if ( useSingularModeOfAggregate )
			  {
					// The element's "@E" marker follows whether the full subscripted reference has
					// messages.
					attr = convertListAttributeToElementAttribute(attr, getPropertyMessages(aReference, false) != null);
			  }
		  }
		  else
		  {
			 // A property missing from the stream gets an attribute made from the dictionary entry
			 // code of its class, when dictionary lookup is allowed and the property is known.
			 if ( aUseDictionary )
			 {
				String leafClassName = getClassName( aTopLevelClass, PropertyReferenceUtilities.removeLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter()));
				// lets get the entry code for this property from the dictionary to be used for identifying the string & type in
				// subsequent operations while parsing the encoded string
				ImmutablePropertyInfo propInfo = DictionaryImpl.getDictionary().getImmutablePropertyInfo(leafClassName, PropertyReferenceUtilities.getLastProperty(aReference, false, false, StorageStreamCommonImpl
					   .getEnvAdapter()));
				if (propInfo != null)
				{
				   String entryCode = propInfo.getEntryCode();
				   // create and return an attribute...
				   StringBuilder buff = StringBuilderFactory.acquire(8);
				   buff.append("@Z:").append(entryCode).append(':');
				   attr = StringBuilderFactory.exchangeForString(buff);
				}
			 }
		  }

		  return attr;
	   }
	   catch (BadStreamDataException ex)
	   {
	      throw new PRRuntimeException(ex);
	   }
	  catch (BadReferenceException ex)
	  {
	     throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
	  }
    }

    /**
    * This stream can resolve complex references.
    */
    public boolean canHandleComplexReferences()
    {
        return true;
    }

    /**
     * Returns the names of the properties in the stream that have not been expanded, or null if there are none.
     */
    public Set keySet()
    {
         int numProps;
         int streamOffset;
         HashSet set = null;

         try
         {
            numProps = mDirectStream.getNumPropEntries(mTopLevelPageIndex);
            // Returns null, not an empty set, when there are no entries or every entry is deleted
            // or expanded.
            if (numProps <= 0) return null;
            streamOffset = mDirectStream.getFirstPropertyEntryOffset(mTopLevelPageIndex);
            for (int j = 0; j < numProps; j++)
            {
               // Names marked deleted in the stream, and names already tracked in
               // mExpandedProperties, are left out.
               if (!mDirectStream.isDeletedPropertyEntry(streamOffset))
               {
                  String name = mDirectStream.getPropertyName(streamOffset);
                  if (mExpandedProperties==null || !mExpandedProperties.containsKey(name))
                  {
                     if(set==null) {set = new HashSet();}
                     set.add(name);
                  }
               }
               streamOffset += 16;
            }
         }
         catch (BadStreamDataException ex)
         {
            throw new PRRuntimeException(ex);
         }

         return set;
    }

    public String getPropertyMessages(String aReference, int aTopLevelPageIndex, boolean aIsAtomic)
    {
        String messages;
        // When the reference's first property has been expanded, the page holds its messages and
        // null is returned.
        if( mExpandedProperties != null && mExpandedProperties.containsKey( PropertyReferenceImpl.getFirstProperty( aReference ) ) )
        {
           return null;
        }
        try
        {
            messages = mDirectStream.getMessagesForProperty(aTopLevelPageIndex, aReference, aIsAtomic);
        }
        catch (BadStreamDataException ex)
        {
            throw new PRRuntimeException(ex);
        }
        catch (BadReferenceException ex)
        {
            throw new InvalidReferenceException(ex.getRef(), ex.getReason());
        }
        if (messages == null)
            return null;
        else
        {
            List msgList = StorageStreamCommonImpl.parseMessageString(messages);
            // Stream messages are parsed and rebuilt into the clipboard's message string form.
            return ClipboardUtilitiesImpl.messageListToString(msgList, true);
        }
    }

    public String getPropertyMessages(String aReference, boolean aIsAtomic)
    {
        return getPropertyMessages(aReference, mTopLevelPageIndex, aIsAtomic);
    }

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
    
    public VirtualPageList getVL(ClipboardProperty aTargetObject, List<String> aColumnNames) throws InvalidStreamError
    {
        // Reads a page list into a row set: one row per entry with one string per requested
        // column, plus a message map keyed by row. The list name is then marked EXPANDED, unless
        // the list has no value.
        int numProperties, listOffset, listPropOffset, listEntryOffset, elemPageValueIndex, colIDX;
        char sectionID;
        String value;
        String propName;
        Map msgMap = null;
        try
        {
            List<List <Object>> rows = new ArrayList <List <Object>>();
           // targetObject is a property that should host the list
            String listPropName = aTargetObject.getName();

            listPropOffset = mDirectStream.getPropertyOffset_Atomic(mTopLevelPageIndex, listPropName);
            int listPropNameOffset = mDirectStream.getPropertyFieldIndex(listPropOffset, 'N');
            listOffset = mDirectStream.getPropertyValueOffset(listPropOffset);

            if (listOffset!=-1)
            {
                sectionID = mDirectStream.getPropertySectionID(listPropOffset);
                // Only page lists can back a virtual list.
                if (sectionID != 'L')
                {
                    throw new PRRuntimeException("trying to adopt non list stream into a list property");
                }
                numProperties = mDirectStream.getPageListSize(listOffset);
                for (int i = 0; i < numProperties; i++)
                {
                   // get the subpage offset and subpage index
                   listEntryOffset = mDirectStream.getPageListEntryOffset(listOffset, i);
                   elemPageValueIndex = mDirectStream.getListEntryValueIndex(listEntryOffset);
                   List<Object> row = new ArrayList<Object>(aColumnNames.size());
                   for (colIDX = 0; colIDX < aColumnNames.size(); colIDX++)
                   {
                       propName = aColumnNames.get(colIDX);
                       // Column names are made relative to the entry page by a leading dot, so
                       // Name becomes .Name.
                       if( !propName.startsWith( "." ))
                       {
                          propName = StringUtils.concat(0, ".", propName);
                       }
                       value = mDirectStream.getStringValue_Complex(elemPageValueIndex, propName);
                       // Missing column values become empty strings so every row has one cell per
                       // column.
                       row.add((value!=null)?value:"");
                       String messages = getPropertyMessages(propName, elemPageValueIndex, false);
                       // Column messages go to position colIDX + 2, after the entry and page
                       // message slots.
                       msgMap = getMessageForVL(msgMap, messages, row, colIDX + 2);
                   }                           
                   rows.add(row);
                   // page messages go to position 1, list entry messages to position 0
                   String messages = mDirectStream.getPageMessages(elemPageValueIndex);
                   msgMap = getMessageForVL(msgMap, messages, row, 1);
                   messages = mDirectStream.getMessagesForProperty(mTopLevelPageIndex, listPropNameOffset, i);
                   msgMap = getMessageForVL(msgMap, messages, row, 0);
                }
                if ( mExpandedProperties == null )
                {
                    mExpandedProperties = new HashMap<String,Property_Status>();
                }
                mExpandedProperties.put( listPropName, Property_Status.EXPANDED );
            }
            // A list with no value gives a row set with columns but no rows, and its name is not
            // marked expanded.
            return new VirtualPageListImpl(new RowSet(aColumnNames, rows), msgMap);
            }
            catch (BadStreamDataException ex)
            {
                throw new PRRuntimeException(ex);
            }
            catch (BadReferenceException ex)
            {
                throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
            }            
    }

   /**
    * Rows are keyed by identity because ArrayList.equals compares contents, and two rows with
    * equal values must keep separate message lists. Empty or null messages leave the map as
    * passed, which may still be null.
    */
   private Map getMessageForVL(Map<List<Object>, List<List>> aMessageMap, String aMessage, List<Object> aRow, int idx)
   {
      if ((aMessage != null) && (aMessage.length() > 0))
      {
         if (aMessageMap == null)
         {
            aMessageMap = new IdentityHashMap<List<Object>, List<List>>();
         }
         List messageList = StorageStreamCommonImpl.parseMessageString(aMessage);
         Iterator iterator = messageList.iterator();
         List msgList = new LinkedList();
         while (iterator.hasNext())
         {
            String[] descr = new String[2];
            descr[0] = null; // no severity
            // Each message is stored as a two-element array whose first slot, severity, is left
            // null.
            descr[1] = (String) iterator.next(); // encoded message string
            msgList.add(descr);
         }
         List<List> rowMessage = aMessageMap.get(aRow);
         if (rowMessage == null)
         {
            // Positions in the rowMessage list: 0 holds the list entry messages, 1 the page messages,
            // column messages start at position 2.
            rowMessage = new ArrayList<List>(aRow.size() + 2);
            // Pre-fills aRow.size() + 2 null slots for the columns read so far.
            for (int i = 0; i < aRow.size() + 2; i++)
            {
               rowMessage.add(null);
            }
            aMessageMap.put(aRow, rowMessage);
         }
         // The row may have grown since the slots were created, so more slots are added as needed.
         while (rowMessage.size() < aRow.size() + 2 || rowMessage.size() <= idx)
         {
            rowMessage.add(null);
         }
         // Example: a first message seen while filling column 0 of a row, so the row has 1 cell,
         // creates 3 slots and sets slot 2; page messages later go to slot 1.
         rowMessage.set(idx, msgList);
      }
      return aMessageMap;
   }

    public int expandedSize()
    {
        // Counts every tracked name, including ADDED and DELETED ones.
        return mExpandedProperties == null ? 0 : mExpandedProperties.size();
    }

    public boolean hasChangedScalarProperties()
    {
        return mChangedProperties > 0;
    }

    public boolean hasDeletedProperties()
    {
        return mDeletedProperties > 0;
    }

    public boolean hasAddedProperties()
    {
        return mAddedProperties > 0;
    }

    public int getTopLevelPageIndex()
    {
        return mTopLevelPageIndex;
    }

   public boolean isChangedProperty( String aName )
   {
      return ( mExpandedProperties != null && mExpandedProperties.get( aName ) == Property_Status.CHANGED );
   }

    public boolean isExpandedPropertyStatus( String aName )
    {
        return ( mExpandedProperties != null && mExpandedProperties.get( aName ) == Property_Status.EXPANDED );
    }

    public boolean isExpandedProperty(String aName)
    {
        Property_Status status = mExpandedProperties != null ? mExpandedProperties.get(aName) : null;
        // Any tracked status except DELETED counts, so ADDED, CHANGED and EMPTIED names are
        // reported as expanded.
        return (status != null && status != Property_Status.DELETED);
    }

    public boolean isPropertyMessageChanged( String aName )
    {
        return (mExpandedProperties != null && mExpandedProperties.get(aName) == Property_Status.MESSAGES_CHANGED );
    }


    public boolean isDeletedProperty(String aName)
    {
        return (mExpandedProperties != null && mExpandedProperties.get(aName) == Property_Status.DELETED);
    }

    public boolean isAddedProperty( String aName )
    {
        return ( mExpandedProperties != null && mExpandedProperties.get( aName ) == Property_Status.ADDED );
    }

    public Map<String,Property_Status> getExpandedProperties()
    {
        // Returns the live map, or null when nothing is tracked; changes through it bypass the
        // counters.
        return mExpandedProperties;
    }

    public void notePropertyAdded( String aPropName, ClipboardPropertyAPI aPutProperty )
    {
        // An unknown name becomes ADDED and is counted. A DELETED or EMPTIED name being put back
        // becomes CHANGED, moving one count from deleted to changed. Other statuses stay as they
        // are.
        Property_Status prop = mExpandedProperties != null ? mExpandedProperties.get( aPropName ) : null;
        if ( prop == null )
        {
            if ( mExpandedProperties == null )
            {
                mExpandedProperties = new HashMap<String,Property_Status>();
            }
            mExpandedProperties.put( aPropName, Property_Status.ADDED );
            mAddedProperties++;
        }
        else
        {
            // re-adding a deleted or emptied property counts as a change
            switch ( prop )
            {
                case DELETED:
                case EMPTIED:
                    mDeletedProperties--;
                    mChangedProperties++;
                    mExpandedProperties.put( aPropName, Property_Status.CHANGED );
                    break;
            }
        }
    }

   /**
     * Records a change of an expanded property.
     *
     * @param aProp the changed property
     */
   public void notePropertyChanged( ClipboardProperty aProp )
   {
      // List elements have no name of their own, so the owning list's name is the one tracked.
      String propName = getPropName( aProp );

      Property_Status prop = mExpandedProperties != null ? mExpandedProperties.get( propName ) : null;

      // Names not tracked are ignored, as are names already ADDED or CHANGED.
      if ( prop != null )
      {
         switch ( prop )
         {
         case DELETED:
         case EMPTIED:
            mExpandedProperties.put( propName, Property_Status.CHANGED );
            mChangedProperties++;
            mDeletedProperties--;
            break;
         case MESSAGES_CHANGED:
         case EXPANDED:
            mExpandedProperties.put( propName, Property_Status.CHANGED );
            mChangedProperties++;
            break;
         }
      }
    }

    public void notePropertyMessagesChanged(ClipboardProperty aProp)
   {
	  String propName = getPropName(aProp);
	  Property_Status prop = mExpandedProperties != null ? (Property_Status) mExpandedProperties.get(propName) : null;
	  // Only an EXPANDED name moves to MESSAGES_CHANGED; a changed property already counts as a
	  // change, and no counter moves here.
	  if (prop != null)
	  {
		 switch (prop)
		 {
		 case EXPANDED:
			mExpandedProperties.put(propName, Property_Status.MESSAGES_CHANGED);
			break;
		 }
	  }
   }

   public void notePropertyDeleted( ClipboardProperty aProp )
   {
      String propName = getPropName( aProp );

      Property_Status prop = mExpandedProperties != null ? mExpandedProperties.get( propName ) : null;

      // EMPTIED was already counted as deleted, so only its status changes. An ADDED name leaves
      // no trace, because the property never existed in the stream. EXPANDED, MESSAGES_CHANGED and
      // CHANGED names become DELETED with their counters updated.
      if ( prop != null )
      {
         switch ( prop )
         {
         case EMPTIED:
            mExpandedProperties.put( propName, Property_Status.DELETED );
            break;
         case MESSAGES_CHANGED:
         case EXPANDED:
            mExpandedProperties.put( propName, Property_Status.DELETED );
            mDeletedProperties++;
            break;
         case ADDED:
            mAddedProperties--;
            mExpandedProperties.remove( propName );
            break;
         case CHANGED:
            mExpandedProperties.put( propName, Property_Status.DELETED );
            mDeletedProperties++;
            mChangedProperties--;
            break;
         }
      }
    }

    // Records that an existing property was emptied.
    public void notePropertyEmptied(String aPropName)
    {
        // Marks the name EMPTIED whatever its earlier status, but only when tracking has started,
        // moving one count from changed to deleted.
        if (mExpandedProperties != null)
        {
            mExpandedProperties.put(aPropName, Property_Status.EMPTIED);
            mDeletedProperties++;
            mChangedProperties--;
        }
    }

    public void reverseEmptyTracking( String aPropName )
    {
        // Moves the counters back the other way from notePropertyEmptied.
        if ( mExpandedProperties != null )
        {
            // undo the emptied tracking; the property is counted as changed again
           mExpandedProperties.put( aPropName, Property_Status.CHANGED );
           mDeletedProperties--;
           mChangedProperties++;
        }
    }

    public void notePageMessageChanged()
    {
       mMessagesChanged = true;
    }

    private String getPropName( ClipboardProperty aProp )
    {
        // If no ancestor has a name, the last name seen, null or empty, is returned.
        String propName = aProp.getName();
        // list elements have no name of their own; walk up to the parent property to get it
        while ( aProp != null && ( propName == null || propName.length() == 0 ) )
        {
            aProp = aProp.getParentProperty();
            if ( aProp != null )
            {
                propName = aProp.getName();
            }
        }

        return propName;

    }

    public void nullifyExpandedProperties()
    {
        // Only the status map is dropped; the counters keep their values.
        mExpandedProperties = null;
    }

    public boolean isPageMessageChanged()
    {
        return mMessagesChanged;
    }

    public void clearMessages( boolean aPageMessagesOnly, ClipboardPage targetPage ) throws InvalidStreamError
    {
	  try
	  {
			// Delegates to the message-expansion pass, which runs at most once per top-level
			// stream.
			expandPropertiesWithMessages(aPageMessagesOnly, targetPage);
       }
      catch (BadStreamDataException e)
		{
			throw new PRRuntimeException(e);
       }
    }

    /**
     * Expands all properties in the stream that carry messages onto their pages, starting from the top level page
     * of targetPage. This is done only once per top level stream; mMessagePropertiesExpanded records that it happened.
     */
    public void expandPropertiesWithMessages(boolean aPageMessagesOnly, ClipboardPage targetPage ) throws BadStreamDataException
    {
	  String referenceFromTop = "";
	  try
	  {
        // Without a top-level page no reference path can be resolved.
        ClipboardPage topLevelPage = targetPage.getTopLevelPage();
        if ( topLevelPage == null )
        {
            return;
        }
            StorageStream directStream = ((ClipboardPageAPI)topLevelPage).getPropertyStream();
            // The pass runs unless the top-level container already did it; if the top-level stream
            // is not a V7 container the flag cannot be set and the pass runs on every call.
            if(directStream == null || (!(directStream instanceof DirectStreamContainerV7)) || (!((DirectStreamContainerV7)directStream).mMessagePropertiesExpanded)) 
			{
                int messageSectionOffset = mDirectStream.getMessageSectionOffset();
                int noOfPagesWithMessages = mDirectStream.getMessagesSectionNumIndexes();
                // each page index entry holds two 4 byte integers
                int pageIndicesBeginning = messageSectionOffset + 8;
                // Example: a message section at offset 1000 with 3 pages gives a page index table
                // from 1008 to 1031 and entries starting at 1032.
                int pageEntriesBeggining = pageIndicesBeginning + noOfPagesWithMessages * 8;
                // expanding all properties which have messages
                ClipboardPage  atargetPage = null;
                for (int i=0; i < noOfPagesWithMessages; i++)
                {
                    int nextPageIndexOffset = pageIndicesBeginning + i * 8;
                    int pageIndex = ByteArrayUtil.getInt(mDirectStream.getByteArray(), nextPageIndexOffset);
                    // Each table row holds the page index and then that page's entry offset,
                    // counted from the start of the entries area.
                    int pageEntryOffset = ByteArrayUtil.getInt(mDirectStream.getByteArray(), nextPageIndexOffset + 4) + pageEntriesBeggining;
				    referenceFromTop = mDirectStream.getReferenceByPageIndex(pageIndex);
                    if (referenceFromTop != null && referenceFromTop.length()!= 0)
                    {
					  // The page is reached through the top-level page by its reference path,
					  // which expands the pages along the way; an empty path means the top-level
					  // page itself.
					  ClipboardProperty prop = topLevelPage.getIfPresent(referenceFromTop );
                      if(prop != null)
                      {
                         atargetPage = prop.getPageValue();
                      }
					}
                    else
                    {
					   atargetPage = topLevelPage;
                    }
                    if (atargetPage != null) {
                        int noOfPropertiesWithMessages = ByteArrayUtil.getInt(mDirectStream.getByteArray(), pageEntryOffset);
                        int propertyEntriesOffset = pageEntryOffset + 8;
                        StorageStream stream =((ClipboardPageAPI) atargetPage).getPropertyStream();
                        // Only pages still backed by a V7 container have stream properties left to
                        // expand.
                        if (stream != null && stream instanceof DirectStreamContainerV7) {
                            for (int j = 0; j < noOfPropertiesWithMessages; j++) {
                                // Each property record starts with its own byte length and then
                                // the name's value index; the next record starts length bytes
                                // further on.
                                int propLength = ByteArrayUtil.getInt(mDirectStream.getByteArray(), propertyEntriesOffset);
                                int propertyNameIndex = ByteArrayUtil.getInt(mDirectStream.getByteArray(), propertyEntriesOffset + 4);
                                String propertyName = mDirectStream.getStringUsingRelativeOffset(propertyNameIndex);
                                ((DirectStreamContainerV7)stream).expandToProperty(atargetPage, propertyName);
                                propertyEntriesOffset += propLength;
                            }
                        }
                    }

                }

            
                // The once-only flag is set on the top-level container, shared by all pages of
                // this stream.
                if (directStream != null && directStream instanceof DirectStreamContainerV7)
                    ((DirectStreamContainerV7)directStream).mMessagePropertiesExpanded = true;
            
		    }
	  }
	  catch (RuntimeException e)
      {
         // Runtime failures are logged with the raw bytes and rethrown unchanged.
         oLog.error("Error while expanding messages on property - " + referenceFromTop + " from page : \n");
         StorageStreamCommonImpl.logV7Bytes(this.getByteArray(), "expandStream", e);
         throw e;
      }
    }

    /**
    * This method return whether messages are stored into stream or not
    *  As of now - simple return false
    */
    public boolean clearMessages(boolean aPageMessagesOnly) throws InvalidStreamError
    {
        return false;
    }

    public String getClassName(String aTopLevelClass, String aReference)
    {
	  // The empty reference names the top-level page itself.
	  if (aReference.length() == 0) { return aTopLevelClass; }
      int pageIndex;
      String className;
      try
      {
		 // Mode 0 resolves the reference to a page index; a missing page gives an empty class
		 // name.
		 pageIndex = mDirectStream.getPropertyOffset_Complex(mTopLevelPageIndex, aReference, 0);
		 if (pageIndex <= -1)
		 {
			 return ("");
		 }
		 int stringOffset = getPropertyOffset(null, "pxObjClass", pageIndex, 0);
		className = mDirectStream.getStringUsingRelativeOffset(stringOffset);
		// A page without its own pxObjClass takes the specific embedded-page class that the
		// dictionary gives for the last property on the parent's class. Example: for Addr.Geo, the
		// class of Addr is found first, then Geo is looked up in it.
		if (className == null || className.length() == 0)
		{
		   String parentClassName = getClassName(aTopLevelClass,
                                              PropertyReferenceUtilities.removeLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter()));
			 PropertyInfoImpl propInfo = (PropertyInfoImpl) DictionaryImpl.getDictionary().getImmutablePropertyInfo(parentClassName,
                                                                                                                     PropertyReferenceUtilities.getLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter()));
		   if (propInfo != null)
		   {
            className = propInfo.getSpecificEmbeddedPageClass();
         }
		   else
		   {
			  className = "";
         }
      }
      }
      catch (BadStreamDataException ex)
      {
		 throw new PRRuntimeException(ex);
      }
      catch (BadReferenceException ex)
      {
		 throw new InvalidReferenceException(ex.getRef(), ex.getReason());
      }

      return className;
    }

   /**
    * Set only by noteFullyExpanded and read by expandAllIfUnexpandedReferenceProperties; copies
    * start with false.
    */
   private boolean mIsFullyExpanded = false;

   public void noteFullyExpanded()
   {
      mIsFullyExpanded = true;
   }

   public boolean isFullyExpanded()
   {
      return mIsFullyExpanded;
   }

   public int getNoOfDeletedProperties()
   {
      // Counts names now DELETED or EMPTIED, as kept by the note* methods and remove.
      return mDeletedProperties;
   }

}
