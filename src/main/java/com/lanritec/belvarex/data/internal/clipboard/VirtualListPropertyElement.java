package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Lightweight representation of one page in the Virtual Page List gives you the
 * ability to fake a Page, subset of underlying page.
 *
 */
class VirtualListPropertyElement extends ClipboardObjectImpl implements ClipboardPropertyAPI, Serializable
{
  /**
   * Identifies the source module and checked-in version of this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: VirtualListPropertyElement.java 207693 2016-08-11 23:17:59Z devuser $");

  private static final long serialVersionUID = 7526472295622976147L;
  protected static final LogHelper oLog = new LogHelper( ClipboardPropertyImpl.class );

  private VirtualClipboardPageImpl mPageValue;

  PropertyInfoImpl mInfo;

  boolean mFromDictionary = false;

  String mName;

  VirtualListPropertyElement( VirtualClipboardPageImpl aPage )
  {
    setSynchronized( false );
    mInfo = DictionaryCacheImpl.getDefaultPropertyInfo();
    setParent( null );
    mName = null;
    mPageValue = aPage;
    mPageValue.setParent( this ); // set page as the child of this
  }

  /**
   * Does not return null because this class is always used as Light Weight List Element
   * @return - instance of VirtualListPropertyElementWrapper
   */
  public ClipboardPropertyAPI getLightWeightPropertyImpl()
  {
    ClipboardPropertyBase.VL aVL = mPageValue.getResultsProperty().getmVL(); // getmVL will not return null if you reach here. since Virtual List mode at this point points to property Impl.

    // no need to check for null; the results property is always initialized for a virtual list
    return new VirtualListPropertyElementWrapper(aVL.mCurrentInMemoryRow, mPageValue.getResultsProperty());
  }

  public ClipboardPropertyImpl getClipboardPropertyImpl(ClipboardProperty aTargetPropertyIfBeingCopied, ClipboardObject aParentPageIfTargetPropIsParentLess)
  {
    ClipboardObject parent = getParent ();
    ClipboardPropertyImpl newListProp = null;
    if (parent != null)
    {
      newListProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(parent);
    }
    else
    {
      newListProp = new ClipboardPropertyImpl();
    }
    newListProp.mInfo = mInfo;
    newListProp.setFromDictionaryFlag(true);
    ClipboardPageImpl newPage = (ClipboardPageImpl)newListProp.getPageValue();


    Iterator i = mPageValue.values().iterator();

    boolean isReadOnly = newPage.isReadOnlyFlag();

    VirtualClipboardPropertyImpl instanceClass = (VirtualClipboardPropertyImpl)mPageValue.getIfPresent("pxObjClass");
    if (instanceClass != null)
    {
      ClipboardPropertyImpl newProp = instanceClass.getClipboardPropertyImpl(newPage);
      newPage.put("pxObjClass", newProp, !isReadOnly, false, isReadOnly);
    }

    while (i.hasNext())
    {
      VirtualClipboardPropertyImpl vcp = (VirtualClipboardPropertyImpl) i.next();

      String name = vcp.getName();

      // skip class name if present, we copied earlier.
      // skip retrieving any property defined as reference at this point
      if ( "pxObjClass".equals (name) || (vcp.getFeatureProp() != null && vcp.getFeatureProp().isDefinedAsReference()))
      {
        continue;
      }

      ClipboardPropertyImpl newProp = vcp.getClipboardPropertyImpl(newPage);
      newPage.put(name, newProp, !isReadOnly, false,isReadOnly);
    }

    mPageValue.considerVLCopyAlert(aTargetPropertyIfBeingCopied, aParentPageIfTargetPropIsParentLess);

    List messageList = getMessageListInner();
    if (messageList != null)
    {
      newListProp.setmMessages(new LinkedList(messageList));
    }

    messageList = mPageValue.getMessages();
    if (messageList != null)
    {
      newPage.setMessages(new LinkedList(messageList));
    }


    return newListProp;
  }

  private void writeObject( ObjectOutputStream aOutputStream ) throws IOException
  {
    aOutputStream.defaultWriteObject();

    if (mParent instanceof PageDirectory)
    {
      aOutputStream.writeObject(null);
    }
    else
    {
      aOutputStream.writeObject(mParent);
    }
  }

  private void readObject( ObjectInputStream aInputStream ) throws ClassNotFoundException, IOException
  {
    aInputStream.defaultReadObject();

    mParent = (ClipboardObjectImpl)aInputStream.readObject();
  }


  public List<ReferenceAndContext> getAllReferences()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public ReferencePropertyLink.I getForwardReference()
  {
    return null;
  }


  public boolean adoptVirtualPageList( PRThread aThread, VirtualPageList aContainer )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");

  }


  public boolean adoptVirtualPageList( PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean adoptVirtualPageList( PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public final boolean seekValue( PublicAPI aTools, boolean aAlwaysRecompute )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public final boolean seekValue( PublicAPI aTools )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public ClipboardProperty getProperty( String aReference )
  {
    return getPageValue().getProperty(aReference);
  }


  public boolean moveValue( Object aSourceValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }



  public void reorder( int sourceIndex, int targetIndex )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }





  public boolean isModifiable()
  {
    return !hasAttrProtected();
  }

  public boolean isBad()
  {
    expandStream();
    return hasInvalidValue() || hasAttrError();
  }

  public boolean isScalar()
  {
    return false;
  }


  public void setTracked( int aScope )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public void clearTracked( int aScope )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean toBoolean()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public final boolean hasAccessReserved()
  {
    return false;
  }


  public String getStringValue( int aIndex )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( boolean aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( Date aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( double aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( int aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( BigDecimal aValue, boolean aAvoidChangeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( boolean aValue, boolean aAvoidChangeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( Date aValue, boolean aAvoidChangeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( double aValue, boolean aAvoidChangeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( int aValue, boolean aAvoidChangeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( BigDecimal aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValueFromLocalizedString( String aLocale, String aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue( ClipboardProperty aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean setValue(Object aValue)
  {
    return setValue(aValue, false);
  }

  public boolean setValue(Object aValue, boolean aTrackChange)
  {
    return setValue(aValue, false, false, false);
  }

  public boolean setValueWithoutClearingMessages(Object aValue)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  boolean setValue(Object aValue, boolean aClearMessages, boolean aOverrideReadOnly)
  {
    return setValue(aValue, aClearMessages, aOverrideReadOnly, false);
  }

  boolean setValue(Object aValue, boolean aTrackChange, boolean aClearMessages, boolean aOverrideReadOnly)
  {
    if ( aValue instanceof ClipboardPage )
    {
      ClipboardPageAPI aPage = (ClipboardPageAPI) aValue;

      Iterator<ClipboardPropertyAPI> iter = aPage.values().iterator();

      while (iter.hasNext())
      {
        ClipboardPropertyAPI propVal = iter.next();

        mPageValue.getPropertyAndSetValueIfAny(propVal.getName(), propVal.checkMode(), propVal);
      }

      return true;
    }
    else
    {
      throw new UnsupportedOperationException("Virtual Page Lists do not support setting objects other than ClipboardPage");
    }
  }


  public int size()
  {
    return mPageValue.size();
  }


  public ClipboardPage getPageValue(int aIndex)
  {
    throw new WrongModeException( getReference(), getModeName(), getClass().getName(), "getPageValue(int)", "Page List" );
  }

  public String getName()
  {
    String name = mName;
    if (name == null)
    {
      return "";
    }
    return name;
  }

  public boolean isListElement()
  {
    return true;
  }

  public int indexOf()
  {
    ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)getParent();
    if (listProp == null)
    {
      return -1;
    }
    
    ClipboardPropertyBase.VL vl = listProp.getmVL();
    return vl.mVirtualListContainer.indexOf(vl.mCurrentInMemoryRow);
     
  }

  public Object getObjectValue()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getStringValue(PegaAPI aPega)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public int getDecimalPrecision()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getStandardText(String aKey)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getLocalizedText()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getLocalizedText(String aString)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean isGroupElement()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public Iterator iterator(int aIndex)
  {
    throw new WrongModeException( getReference(), getModeName(), getClass().getName(), "iterator(int)", "Page List" );
  }


  public void prune()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public int compareTo(Object o)
  {
    throw new WrongModeException( getName(), getTypeName(), "ClipboardPropertyImpl", "compareTo()", "integer, decimal, or double" );
  }

  public boolean hasGoodValue()
  {
    return true;
  }


  public String getEntryHandle(String aPropertyReference)
  {
    return ClipboardPropertyBase._getEntryHandle(this, aPropertyReference);
  }


  public String getEntryHandle()
  {
    return getEntryHandle( true );
  }


  public String getEntryHandle( boolean aIncludeSubscripts )
  {
    return getEntryHandle( getTopLevelPage(), aIncludeSubscripts, true);
  }


  public String getEntryHandle(boolean aIncludeSubScripts, boolean isNoteInputProperty)
  {
    return getEntryHandle( getTopLevelPage(), aIncludeSubScripts, isNoteInputProperty);
  }


  public String getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts)
  {
    return getEntryHandle(aTopPage, aIncludeSubscripts, true);
  }


  String getEntryHandle( ClipboardPage aTopPage, boolean aIncludeSubscripts , boolean isNoteInputProperty)
  {
    String name = "";
    char mode = ' ';
    ClipboardPropertyBase parentProp = null;

    // parent should be this list page only in top level page case.
    if (getParent() != aTopPage)
    {
      parentProp = (ClipboardPropertyBase)getParentProperty();
    }

    if ( parentProp == null )
    {
      /*
       * The parent property's mName may not have been set, so we have to get the
       * parent property's mName from the clipboard page
       */
      name = getParentPage().getName();

      // An unnamed top-level page has no entry handle.
      if (name.length() == 0)
      {
        return "";
      }
      name = StringUtils.concat(0, "$P", name);  // top-level page
    }
    else // parent != null
    {
      // Check for unknown property mode in the parent and
      // look in dictionary for property rules
      if (parentProp.getPropertyInfo().isModeUnknown()) // may need to look up in dictionary
      {
        lookupDictionaryDefinition();
      }
      mode = parentProp.getPropertyInfo().getMode();

      switch ( mode )
      {
      case ' ':
      case '?':
      case 'J':
      case 'O':
      case 'o':
        name = "$x";
        if (aIncludeSubscripts) name = StringUtils.concat(0, name, mName);
        break;

      case 'G':
      case 'g':
        name = "$g";
        if (aIncludeSubscripts) name = StringUtils.concat(0, name, mName);
        break;

      case 'L':
      case 'l':
      case 'y':
      {
        int pos = indexOf();
        name = "$l";
        if (aIncludeSubscripts) name = StringUtils.concat(0, name, Integer.toString(pos));
        break;
      }

      case 'U':
        name = "$X";
        if (aIncludeSubscripts) name = StringUtils.concat(0, name, mName);
        break;

      case 'u':
      {
        int pos = indexOf();
        name = "$X";
        if (aIncludeSubscripts) name = StringUtils.concat(0, name, Integer.toString( pos ));
        break;
      }

      default:
        break;
      } // end case

      name = StringUtils.concat(0, parentProp.getEntryHandle(aTopPage, aIncludeSubscripts, isNoteInputProperty), name );
      if (name == null || name.length() == 0)
      {
        return "";
      }
    }

    if (parentProp == null || !parentProp.getPropertyInfo().isModeGroup())
    {
      if ((mName != null) && (mName.length() > 0))
      {
        name = StringUtils.concat( 0, name, "$p", mName );
      }
    }

    return name;
  }


  public Object getObjectValue(int aIndex)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public Object getObjectValue(String aGroupSubscript)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public ClipboardProperty getPropertyValue(int aIndex)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public void add( Object aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public void add( Object aValue, boolean changeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public void addDuringDatabaseList( Object aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void add( int aAtPosition, Object aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void clearMessages()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public Object remove(String aGroupSubscript)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public void removeFromClipboard()
  {
    ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)getParent();
    if (listProp != null)
    {
      listProp.removeResultRow(indexOf());
    }
  }

  @Override
  public ClipboardObject getParent()
  {
    ClipboardPropertyBase.VL aVL = mPageValue.getResultsProperty().getmVL(); // getmVL will not return null if you reach here. since Virtual List mode at this point points to property Impl.
    
    if (aVL.mVLElementWrapperReference != null && aVL.mVLElementWrapperReference.isRowRemoved)
    {
      return null;
    }
    else
    {
      return super.getParent();
    }
  }


  @Override
  public boolean alreadyTracked(int aScope)
  {
    return false;
  }


  public void setQualifier(String aName, String aValue)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public String getQualifier(String aName)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * Get an iterator over the embedded clipboard object.
   * @return Iterator over embedded object
   */
  @Override
  public Iterator iterator()
  {
    return getPageValue().values().iterator();
  }


  public Iterator iterator(boolean aAvoidExpand)
  {
    return iterator();
  }

  public boolean isList()
  {
    return false;
  }


  public boolean isPage()
  {
    return true;
  }


  public boolean isString()
  {
    return false;
  }


  public boolean isJavaObject()
  {
    return false;
  }


  public boolean isSpecialJavaProperty()
  {
    return false;
  }


  public boolean isGroup()
  {
    return false;
  }


  public final boolean isUnknown()
  {
    return false;
  }


  public final boolean isIndistinctList()
  {
    return false;
  }


  public final boolean isIndistinctGroup()
  {
    return false;
  }


  public boolean toBoolean( PegaAPI aPega )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public boolean toBoolean( boolean aDefault )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public Date toDate(PegaAPI aPega)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public Date toDate()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public double toDouble()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public double toDouble(PegaAPI aPega)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public int toInteger()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public int toInteger(PegaAPI aPega)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public BigDecimal toBigDecimal(PegaAPI aPega)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public BigDecimal toBigDecimal()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public String toString(PegaAPI aPega)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public Object remove(int aIndex)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public Object remove(int aIndex, boolean aTrackChange, boolean aOverrideReadOnly)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public ClipboardProperty copy()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  public final void expandStream()
  {
    if (!isModifiable())
    {
      throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
    }
  }


  public final void expandStream(boolean aExpandAllLevels)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setPropertyInfo( PropertyInfoAPI.I aPropertyInfo )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public PropertyInfoImpl getPropertyInfo()
  {
    return mInfo;
  }

  public char checkMode()
  {
    return mInfo.mMode;
  }

  public char checkType()
  {
    return mInfo.mType;
  }

  public char getMode()
  {
    return mInfo.mMode;
  }

  public String getModeName()
  {
    return mInfo.getModeName();
  }

  public String getTypeName()
  {
    return mInfo.getTypeName();
  }

  /**
   * Returns a String representation of the full string reference for the object.
   * @return full reference string from top-level page to self.
   */
  public String getReference()
  {
    return getReferenceObject( null ).toString();
  }


  public final String getReference(ClipboardPage aRelativeTo)
  {
    return getReferenceObject( aRelativeTo ).toString();
  }


  public String getAbsoluteReference()
  {
    return getReferenceObject( null ).toString();
  }

  /**
   * Returns a reference object representing the full, absolute path from the top level page to
   * this object.
   *
   * @return PropertyReferenceObject representing the full, absolute path from the top-level page.
   */
  public final PropertyReferenceImpl getReferenceObject(ClipboardPage aRelativeTo)
  {
    ClipboardProperty parentProp;
    ClipboardProperty thisProp;
    PropertyReferenceImpl ref = PropertyReferenceFactory.acquire();
    if (ref == null)
    {
      oLog.fatal("getReferenceObject(): Null reference object returned from PropertyReferenceFactory for: " + getName());
    }
    ClipboardPage topPage = null;
    thisProp = this;

    while (true)
    {
      parentProp = thisProp.getParentProperty();

      if (parentProp == null)
      {
        // Set the (top level page) name, if present (not present in case of top level pages).
        if (thisProp.getName().length() > 0)
        {
          ref.add(0, thisProp.getName(), null);
        }
      }
      else if (parentProp.isList())
      {
        if (!thisProp.isListElement())
        {
          throw new PRRuntimeException("corrupt list: property in list " + parentProp.getReference()
               + " is not marked as list element");
        }

        ref.add(0, parentProp.getName(), Integer.toString(thisProp.indexOf()));
        parentProp = parentProp.getParentProperty();
      }
      else if (parentProp.isGroup())
      {
        ref.add(0, parentProp.getName(), thisProp.getName());
        parentProp = parentProp.getParentProperty();
      }
      else
      {
        ref.add(0, thisProp.getName(), null);
      }

      if (parentProp == null)
      {
        topPage = thisProp.getParentPage();
        // failsafe: should always be not-null
        if (topPage == null)
        {
          ref.add(0, null, null);
        }
        break;
      }
      else
      {
        thisProp = parentProp;
        // check for root property
        if (thisProp.getPageValue()== aRelativeTo)
        {
          topPage = aRelativeTo;
          break;
        }
      }
    }

    if (topPage != null)
    {
      if (topPage != aRelativeTo)
      {
        ref.add(0, topPage.getName(), null);
      }
      else
      {
        ref.add(0, null, null);
      }
    }

    // Intern the reference object before we pass it back, check for an existing strict reference in the cache.
    PropertyReferenceImpl cachedRef = PropertyReferencePoolImpl.get(ref.toString());
    PropertyReferenceFactory.release(ref);
    return cachedRef;
  }

  public boolean isReadOnly()
  {
    return true;
  }

  public void setIsReadOnly(boolean aValue)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public char getType()
  {
    lookupDictionaryDefinition();
    return mInfo.mType;
  }
  
  public void setAsIncompatible()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }
  
  public void setAsCompatible()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }
  
  public void setAsInitialized()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setAsInvalid()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setAsValid()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean hasPropertyStream()
  {
    return false;
  }

  public boolean hasAttrError()
  {
    return false;
  }

  public boolean hasAttrIncompatible()
  {
    return false;
  }

  public boolean hasAttrProtected()
  {
    return false;
  }

  public boolean hasAttrUndefined()
  {
    return false;
  }

  public boolean hasInvalidValue()
  {
    return false;
  }

  public boolean hasValidValue()
  {
    return true;
  }

  public boolean hasValue()
  {
    return true;
  }

  public ClipboardProperty getPropertyValue(String aGroupSubscript)
  {
    return getProperty( aGroupSubscript );
  }

  public ClipboardPage getPageValue(String aGroupSubscript)
  {
    ClipboardProperty prop = getProperty( aGroupSubscript );
    if (prop != null)
    {
      return prop.getPageValue();
    }
    else
    {
      return null;
    }
  }

  public String getStringValue(String aGroupSubscript)
  {
    return getPageValue().getString( aGroupSubscript );
  }

  public boolean isEmpty()
  {
    return false;
  }

  public boolean isEmpty(boolean aAvoidAutoChain)
  {
    return false;
  }

  public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck)
  {
    return false;
  }

  public boolean isSpecial()
  {
    return false;
  }

  public void addMessage(String aMsgDescr)
  {
    String[] msgDes = null;
    if (aMsgDescr != null)
    {
      msgDes = new String[2];
      msgDes[1] = aMsgDescr;
      ClipboardPropertyBase.VL vl = mPageValue.mResultsProperty.getmVL();
      
      List messageList = vl.mVirtualListContainer.getMessages(vl.mCurrentInMemoryRow, 0); // messages of the row are kept at position 0
      if (messageList == null) // if no messages are stored on the property level before send a new list. 
      {
        messageList = new LinkedList();
      }
      messageList.add(msgDes); // add to the list and set it back.
      
      vl.mVirtualListContainer.setMessages(vl.mCurrentInMemoryRow, messageList, 0);
    }
  }

  public void addMessage(String aMsgDescr, String aFieldName)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void addMessage(String aSourceId, String aMsgDescr, String aPropName)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void addMessageWithKey(String aMsgDescr, String aPzInsKey)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean clearMessage(String aSourceId)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart)
  {
    throw new UnsupportedOperationException();
  }

  public void clearAttrProtected()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean isLightweight()
  {
    return false;
  }

  public boolean isDefinedAsReference()
  {
    return false;
  }

  public ClipboardPage getPageValue()
  {
    return mPageValue;
  }

  public String getStringValue()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getStringValue(boolean aAvoidAutoChain)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getStringValue(int aIndex, String aPropertyName)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getMessages()
  {
    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), true);
  }

  public int getMessageCount()
  {
    return (getMessageList() != null ? getMessageList().size() : 0);
  }

  public boolean hasMessages()
  {
    return (getMessageCount() != 0);
  }

  public List getMessageList()
  {
    List messageList = getMessageListInner();
    if (messageList != null)
    {
      List newList = new LinkedList();
      for (int i = 0; i < messageList.size(); i++)
      {
        newList.add(((String[]) messageList.get(i))[1]);
      }
      return newList;
    }
    else
    {
      return null;
    }
  }
  
  private List getMessageListInner()
  {
    ClipboardPropertyBase.VL vl = mPageValue.getResultsProperty().getmVL(); // messages are kept with the current row of the virtual list
    return vl.mVirtualListContainer.getMessages(vl.mCurrentInMemoryRow, 0);
  }

  public String getRawMessages()
  {
    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
  }

  public void setAttrUndefined()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setAttrProtected()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setMaxLength(int aNewMaxLength)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setType(char aType)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setMode(char aMode)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void clearValue()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public int getMaxLength()
  {
    return 0;
  }

  public void parseAttribute(String aAttr)
  {
    // Attributes are ignored for virtual list elements.
  }

  public String getAttribute()
  {
    StringBuilder sbCustomResult = null;

    String sAttribute = PropertyInfoBase.getSimpleAttributeForEntryCode( mInfo.getEntryCode() );
    if (sAttribute == null)
    {
      sbCustomResult = StringBuilderFactory.acquire(256);
      sbCustomResult.append("@Z:").append(mInfo.getEntryCode()).append(':');
    }
    if (sbCustomResult == null)
    {
      return sAttribute;
    }
    return StringBuilderFactory.exchangeForString(sbCustomResult);
  }

  public ImmutablePropertyInfo getPropertyInfoFromDictionary()
  {
    if (mFromDictionary)
    {
      return mInfo;
    }

    ImmutablePropertyInfo propInfo = null;
    
    ClipboardPageImpl parentPage = ((ClipboardPageImpl)getParentPage());
    
    if ( parentPage != null )
    {
      EngineClassInfo parentClassInfo = (EngineClassInfo)parentPage.getClassInfo();
      if ( parentClassInfo != null )
      {
        propInfo = parentClassInfo.getImmutablePropertyInfo( getName(), false );
      }
    }
    return propInfo;
  }

  public void setEntryCode(String aEntryCode)
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String toStringDebug()
  {
    String name = this.getName();
    if (name.length() == 0)
    {
      name = "<unnamed>";
    }

    String descriptor = name + " ("+ mInfo.getEntryCode()+")";
    return descriptor;
  }

  public List getColumnNames()
  {
    throw new WrongModeException( getReference(), getModeName(), getClass().getName(), "getColumnNames()", "a Lightweight Page List" );
  }

  public List getColumnInfos()
  {
    throw new WrongModeException( getReference(), getModeName(), getClass().getName(), "getColumnInfos()", "a Lightweight Page List" );
  }

  public boolean hasValueBeenSet()
  {
    return true;
  }

  public String toString()
  {
    // Virtual list elements have no string form.
    return "";
  }

  public void add( String aGroupSubscript, Object aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getRawStringValue()
  {
    return "";
  }

  public ClipboardPage createInternalPage()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean hasReference()
  {
    return false;
  }

  public boolean hasBackReference()
  {
    return false;
  }

  public Set<ReferencePropertyLink.I> getValidBackReferences( boolean aReturnCopyOfBackRefs )
  {
    if ( false == aReturnCopyOfBackRefs )
    {
      return null;
    }
    return Collections.emptySet();
  }

  public Set getPropertiesThatReference()
  {
    return null;
  }

  public int getReferenceParentLevel()
  {
    return 0;
  }

  public String getReferenceString()
  {
    return "";
  }

  public String getReferencePageNameString()
  {
    return null;
  }

  public boolean resetReferenceInformation()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getReferenceInformation()
  {
    StringBuilder info = StringBuilderFactory.acquire();
    info.append("Is reference = false");

    return StringBuilderFactory.exchangeForString(info);
  }

  public void setAsReference( PRThread aThread, ClipboardProperty aSourceProperty )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setAsReference( PRThread aThread, ClipboardProperty aSourceProperty, StringMap params )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void resolveReferenceProperty()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void resolveReferenceProperty( IPRThread aThread )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void resolveReferenceProperty( int aIndex )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void resolveReferenceProperty( String aSubscript )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * lazy Loading of Virtual Property
   */
  public ClipboardProperty getVirtualProperty(String aName)
  {
    return mPageValue.getVirtualPropertyIfPresent(aName);
  }

  public void lookupDictionaryDefinition()
  {
    lookupDictionaryDefinition(true);
  }

  void lookupDictionaryDefinition( boolean aMessageUponMismatch )
  {
    if (mFromDictionary) // already looked up
    {
      return;
    }
    ClipboardPageImpl parentPage =  ((ClipboardPageImpl)getParentPage());
    if ( parentPage == null)
    {
      return;
    }
    if ( !parentPage.useDictionaryLookup())
    {
      return;
    }
    
    ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl)getParentProperty();
    if ( parentProp != null )
    {
      ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
      adoptDictionaryDefinition( propInfo, true, aMessageUponMismatch );
    }
    else
    {
      // A list element without a parent property is not supported.
      throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
    }
  }

  private void adoptDictionaryDefinition( ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch )
  {
    if ( aPropInfo == null )
    {
      return;
    }
    char oldMode = mInfo.mMode;

    mFromDictionary = true;

    if ( aIsElement )
    {
      // Step 1 - mode of corresponding element
      // (G, L -> S; O, o -> J; g, l -> s; y -> r)
      char elementMode = aPropInfo.getEntryCode().charAt(0);
      switch (elementMode)
      {
      case 'G':
      case 'L':
        elementMode = 'S';
        break;
      case 'O':
      case 'o':
        elementMode = 'J';
        break;
      case 'g':
      case 'l':
        elementMode = 's';
        break;
      case 'y':
        elementMode = 'r';
        break;
      default:
        break;
      }

      // Step 2 - dictionary entry code of corresponding element
      StringBuilder sb = StringBuilderFactory.acquire(512);
      sb.append(elementMode);
      sb.append(aPropInfo.getEntryCode().substring( 1 ));
      String newEntryCode = sb.toString();
      // Step 3 - new info from class referred to by current info
      mInfo = DictionaryCacheImpl.getPropertyInfo( newEntryCode );
      StringBuilderFactory.release(sb);
    }
    else
    {
       mInfo = (PropertyInfoImpl) aPropInfo;
    }

    // Display mismatch message, if necessary
    if ( aMessageUponMismatch && oldMode != mInfo.mMode && 
         !(oldMode == 's' && mInfo.isModeJavaProperty()) && 
         !(oldMode == 'l' && mInfo.isModeJavaPropertyList()) &&
         !PropertyInfoImpl.isModeUnknown(oldMode) && 
         !PropertyInfoImpl.isModeUnknown(mInfo.mMode) &&
         !(PropertyInfoImpl.isModePage(oldMode) && PropertyInfoImpl.isModeGroup(mInfo.mMode)))
    {
       String msg = "WrongMode\t" + getReference() + "\t" + PropertyInfoImpl.getModeName(oldMode)
         + "\t" + "adoptDictionaryDefinition(ImmutablePropertyInfo, boolean, boolean)"
         + "\t" + getModeName()
         + "\t" + "the mode has been reset to match the property's definition." ;
       addMessage(msg);
    }
  }

  public final boolean isVirtualProperty()
  {
    return true;
  }

  public String getVirtualStreamName()
  {
    throw new UnsupportedOperationException();
  }

  public String getExpectedSize()
  {
    throw new UnsupportedOperationException();
  }

  public boolean sortVirtualPageList( String[] aSortKey, boolean[] aSortOrder, Method[] aComparators )
  {
    throw new UnsupportedOperationException();
  }

  public ClipboardProperty removeResultRow(int aRow)
  {
    throw new UnsupportedOperationException();
  }

  public void appendValuesToList(ListOfObject aTarget)
  {
    throw new UnsupportedOperationException();
  }

  public int getEstimatedVirtualSize()
  {
    throw new UnsupportedOperationException();
  }

  public int estimateDataSize()
  {
    int size = 40; // assuming object header, tools, parent ref
    if (mPageValue != null)
    {
      size += mPageValue.estimateDataSize();
    }
    return size;
  }

  public boolean isDefinedAsAssociation()
  {
    return false;
  }

  public String getGatewayPageName( ClipboardPage aPage, String aGatewayClass )
  {
    return "";
  }

  public void setAsReference( PRThread aThread, String aPageName )
  {
    setAsReference( aThread, aPageName, null );
  }

  public void setAsReference( PRThread aThread, String aPageName, ParameterPage aParams )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void setAsSpecialJavaProperty( boolean aValue )
  {

  }

  public String getClassName()
  {
    return "";
  }

  public void setListKeys( Set<String> aKeys, boolean aAllowDuplicates )
  {
    throw new WrongModeException( getName(), getModeName(), getClass().getName(), "setListKeys", "Page List and not " + getClass().getName() );
  }

  public FilteredClipboardProperty getFromListByKeys( StringMap aKeys )
  {
    throw new WrongModeException( getName(), getModeName(), getClass().getName(), "getFromListByKeys", "Page List and not " + getClass().getName());
  }

  public void adoptLightweightList( String aDataTransFormName )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public String getRelativeReference()
  {
    return getReference();
  }

  public boolean isDefinedAsTransient()
  {
    return false;
  }

  public void setIsDefinedAsTransient( char aValue )
  {
    // Not supported by virtual page lists
  }

  public char getIsTransientProperty()
  {
    return '\u0000';
  }

  public int expandedSize()
  {
    return size();
  }

  public boolean isLightWeightList()
  {
    return false;
  }

  public void moveToList( Object aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void moveToList( int aAtPosition, Object aValue )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public int getFeaturesApplicable()
  {
    return -1;
  }

  public Object getNativeValue( boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType)
  {
    return null;
  }

  public boolean setValue( Object aValue, Object aNativeValue, boolean aAvoidChangeTracking )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean supportsDictionartValidations()
  {
    return true;
  }

  public Object getValue( char aCheckMode )
  {
    return null;
  }

  public HashStringMap getmRuntimeQualifierMap()
  {
    return null;
  }

  public void trackChangeForAJAXStreams(String aOldValue)
  {
    //Nothing to do for Virtual Property
  }

  public void trackChange(String aOldValue)
  {
    //Nothing to do for Virtual Property
  }

  public boolean isReferenceIsValidFlag()
  {
    return true;
  }

  public boolean isDefAsAllowDuplicates()
  {
    return false;
  }

  public List getListValues()
  {
    return Collections.emptyList();
  }

  public boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm, boolean aSkipValidIdentiferCheck)
  {
    return false;
  }

  public void addToList( boolean aUsePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream )
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public List<String[]> getMessageListInternal()
  {
    return getMessageListInner();
  }

  public boolean isNewGenProperty()
  {
    return false;
  }

  public ClipboardPropertyAPI getFailSafeProperty()
  {
    return this;
  }

  public ClipboardPage getPageValueIfPresent()
  {
    return getPageValue();
  }

  public VirtualPageList getVirtualListContainer()
  {
    return null;
  }

  public void encrypt( ClipboardPropertyEncryptor aEncryptable )
  {
    throw new UnsupportedOperationException(); //Not supported in Virtual Property
  }

  public boolean isEncrypted()
  {
    return false;  //Not supported in Virtual Property
  }

  public Object getValue( char aMode, boolean aAvoidAutoChain )
  {
    return getValue(aMode); // avoidautochain doesn't apply to this type
  }

     
}
