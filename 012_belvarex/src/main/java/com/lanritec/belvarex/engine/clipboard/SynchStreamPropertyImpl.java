package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Stream property whose accessors synchronize on the top level page,
 * or on the property itself when it has no top level page.
 */
public class SynchStreamPropertyImpl extends StreamPropertyImpl implements ClipboardPropertyAPI 
{
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Pegasystems Inc."; 

  public static final String VERSION = ModuleVersion.register
      ("$Id: SynchStreamPropertyImpl.java,v 1.4 2006/06/06 20:49:33 devuser Exp $");


  ////////////
  // Inside //
  ////////////

  SynchStreamPropertyImpl()
  {
    // The synchronized flag is raised at construction, so every instance of this class reports
    // itself as synchronized from the start.
    setSynchronized( true );
  }

  /**
   * Sets the property info of this property.
   * @param aPropInfo property info
   */
  public void setPropertyInfo( PropertyInfoImpl aPropInfo )
  {
     // Each accessor locks the top level page, so every property under one page tree shares one
     // monitor, and a call on any of them waits for work on the others. If this were changed to
     // lock only this property, threads holding different properties of the same page could
     // interleave their changes.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     // When the property is not yet attached to a page, getTopLevelPage returns null, and
     // synchronized on null would throw a NullPointerException, so the property locks itself
     // instead.
     if( syncObject == null )
     {
        syncObject = this;
     }

     // The monitor is picked before the lock is taken, so a property that gains or loses its top
     // level page during the call may be guarded by a different monitor than a concurrent caller
     // uses.
     synchronized( syncObject )
     {
        super.setPropertyInfo( aPropInfo );
     }
  }

  /**
   * Returns the property info of this property.
   * @return property info
   */
  public PropertyInfoImpl getPropertyInfo()
  {
     // Same lock rule as setPropertyInfo: the top level page when there is one, otherwise this
     // property.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getPropertyInfo();
     }
  }

  ////////////////////////////////////////////////////////////////////////
  /// Common Property Interface
  ////////////////////////////////////////////////////////////////////////


  /**
   * Checks whether session is working mode
   * @return working mode status
   */
  public char checkMode()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.checkMode();
     }
  }


  /**
   * Function returns the name of mode.
   * @return name of mode
   */
  public String getModeName()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getModeName();
     }
  }

  /**
   * This function returns the readable name of the property type.
   * @return property type name
   */
  public String getTypeName()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getTypeName();
     }
  }

  /**
   * Gets the name of this property.
   * @return name of property
   */
  public String getName()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getName();
     }
  }

  /**
   * Returns Reference to this class.
   * @return Reference to this class.
   */
  public String getReference()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getReference();
     }
  }

  /**
   * Sets new name for this property.
   * @param aName property name
   * @return true for success, false otherwise
   */
  boolean setName( String aName )
  {
     // Renaming is done under the page lock, so readers of getName and getReference that share
     // this monitor see either the old name or the new one, never a partial change.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setName( aName );
     }
  }

  /**
   * Changes name of this property.
   * @param aName property name
   * @param aAllowNullName determines whether to allow null name
   * @param aFromStorageForm determines if it is a storage form
   * @return true for success, false otherwise
   */
  boolean setName( String aName, boolean aAllowNullName, boolean aFromStorageForm )
  {
     // This overload takes the same lock as the single-argument setName, so the two cannot run at
     // the same time on properties of one page tree.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setName( aName, aAllowNullName, aFromStorageForm );
     }
  }

  /**
   * Determines if this property is write protected.
   * @return true if this property is write protected, false otherwise
   */
  public boolean isReadOnly()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isReadOnly();
     }
  }

  /**
   * Returns the type of this property.
   * @return type of property as a character
   */
  public char getType()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getType();
     }
  }

  /**
   * Method setAsIncompatible.
   */
  public void setAsIncompatible()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.setAsIncompatible();
     }
  }

  /**
   * Method hasPropertyStream.
   * @return true if has a property stream
   */
  public boolean hasPropertyStream()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasPropertyStream();
     }
  }

  /**
   * Method hasAttrError.
   * @return true if has error attribute
   */
  public boolean hasAttrError()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasAttrError();
     }
  }

  /**
   * Method hasAttrIncompatible.
   * @return true if has incompatible attribute
   */
  public boolean hasAttrIncompatible()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasAttrIncompatible();
     }
  }

  /**
   * Method hasAttrProtected.
   * @return true if has protected attribute
   */
  public boolean hasAttrProtected()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasAttrProtected();
     }
  }

  /**
   * Method hasAttrUndefined.
   * @return true if has undefined attribute
   */
  public boolean hasAttrUndefined()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasAttrUndefined();
     }
  }

  /**
   * Method hasGoodValue.
   * @return true if has good value
   */
  public boolean hasGoodValue()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasGoodValue();
     }
  }

  /**
   * Method hasInvalidValue.
   * @return true if has invalid value
   */
  public boolean hasInvalidValue()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasInvalidValue();
     }
  }

  /**
   * Method hasValidValue.
   * @return true if has valid value
   */
  public boolean hasValidValue()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.hasValidValue();
     }
  }

  /**
   * Returns the page at the given index position.
   * @param aIndex index position
   * @return page at index position
   */
  public ClipboardPage getPageValue( int aIndex )
  {
     // Each indexed read takes the lock on its own, so a caller pairing size() with
     // getPageValue(i) needs to hold the same monitor around both.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getPageValue( aIndex );
     }
  }

  /**
   * Returns the property at the given index position.
   * @param aIndex index position
   * @return property at index position
   */
  public ClipboardProperty getPropertyValue( int aIndex )
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getPropertyValue( aIndex );
     }
  }

  /**
   * Returns the property for the given reference.
   * @param aReference reference path
   * @return referenced property
   */
  public ClipboardProperty getProperty( String aReference )
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getProperty( aReference );
     }
  }

  /**
   * Returns the string value at the given index position.
   * @param aIndex index position
   * @return string value
   */
  public String getStringValue( int aIndex )
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getStringValue( aIndex );
     }
  }

  /**
   * Returns the index position (if applicable).
   * @return index position
   */
  public int indexOf()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.indexOf();
     }
  }

  /**
   * Determines whether the property is empty (if applicable).
   * @return true if empty, false otherwise
   */
  public boolean isEmpty()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isEmpty();
     }
  }

  /**
   * Determines whether this property stands for a list property.
   * @return true if it is a list, false otherwise
   */
  public boolean isList()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isList();
     }
  }

  /**
   * Determines whether this property is a group property.
   * @return true if this property is a group property
   */
  public boolean isGroup()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isGroup();
     }
  }

  /**
   * Determines whether the property is bad.
   * @return true if this property contains a bad value, false otherwise
   */
  public boolean isBad()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isBad();
     }
  }

  /**
   * Determines whether this property is modifiable.
   * @return true if this property is modifiable, false otherwise
   */
  public boolean isModifiable()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isModifiable();
     }
  }

  /**
   * Returns whether this property is a leaf property
   * @return true if is a scalar, false otherwise
   */
  public boolean isScalar()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isScalar();
     }
  }

  /**
   * Determines whether the property is a special property.
   * @return true if this property is a special property, false otherwise
   */
  public boolean isSpecial()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isSpecial();
     }
  }

  /**
   * Method addMessage.
   * @param aMsgDescr message description
   */
  public void addMessage( String aMsgDescr )
  {
     // Messages are added under the page lock, so concurrent addMessage and clearMessages calls on
     // the same page tree run one after another.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.addMessage( aMsgDescr );
     }
  }

  /**
   * Method clearMessages.
   */
  public void clearMessages()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.clearMessages();
     }
  }

  /**
   * Clears write protected attribute.
   */
  public void clearAttrProtected()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.clearAttrProtected();
     }
  }

  /**
   * Clears the value from this property.
   */
  public void clearValue()
  {
     // The value is cleared under the page lock, so readers that share this monitor see the value
     // either before or after the clear.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.clearValue();
     }
  }

  /**
   * Returns a copy of this property.
   * @return ClipboardProperty
   */
  public final ClipboardProperty copy()
  {
     // The copy is built while the page lock is held, so other threads locking the same page
     // cannot change the source partway through. Once this method returns, the copy is no longer
     // covered by this lock.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.copy();
     }
  }

  /**
   * Supports iteration on property objects (Groups / Pages, etc).
   *
   * @return Iterator
   */
  public Iterator iterator()
  {
     // Only creating the iterator is guarded. Walking it afterwards happens outside the lock, so
     // callers who need a stable view must hold the same monitor while they iterate.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.iterator();
     }
  }

  /**
   * Returns the boolean value of this property.
   * @return boolean value for property
   */
  public boolean toBoolean()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.toBoolean();
     }
  }

  /**
   * Returns the boolean value of this property.
   * @param aDefault default value
   * @return boolean value for property
   */
  public boolean toBoolean( boolean aDefault )
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.toBoolean( aDefault );
     }
  }

  /**
   * Returns the date value of this property.
   * @return date value
   */
  public Date toDate()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.toDate();
     }
  }

  /**
   * Returns the double value of this property.
   * @return decimal representation of this property
   */
  public double toDouble()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.toDouble();
     }
  }

  /**
   * Returns the integer value of this property.
   * @return integer representation of this property
   */
  public int toInteger()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.toInteger();
     }
  }

  /**
   * Returns the page value under the same page-or-self lock as the indexed form.
   */
  public ClipboardPage getPageValue()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getPageValue();
     }
  }

  /**
   * Returns the string value under the same page-or-self lock as the indexed form.
   */
  public String getStringValue()
  {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getStringValue();
     }
  }

  /**
   * Returns the entry handle of this property.
   */
   public String getEntryHandle()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getEntryHandle();
     }
   }

   /**
    * Returns the messages of this property.
    */
   public String getMessages()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getMessages();
     }
   }

   /**
    * Method setAttrUndefined.
    */
   public void setAttrUndefined()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.setAttrUndefined();
     }
   }

   /**
    * Method setAttrProtected.
    */
   public void setAttrProtected()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.setAttrProtected();
     }
   }

   /**
    * Set Working Mode for this Session
    * @param aMode mode code
    */
   public void setMode( char aMode )
   {
     // The mode is set under the same lock that checkMode and getModeName use to read it.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.setMode( aMode );
     }
   }

   /**
    * Method setValue.
    * @param aValue boolean value
    * @return boolean
    */
   public boolean setValue( boolean aValue )
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setValue( aValue );
     }
   }

   /**
    * Method setValue.
    * @param aValue date value
    * @return boolean
    */
   public boolean setValue( Date aValue )
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setValue( aValue );
     }
   }

   /**
    * Method setValue.
    * @param aValue double value
    * @return boolean
    */
   public boolean setValue( double aValue )
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setValue( aValue );
     }
   }

   /**
    * Method setValue.
    * @param aValue integer value
    * @return boolean
    */
   public boolean setValue( int aValue )
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setValue( aValue );
     }
   }

   /**
    * Method setValue.
    * @param aValue object value
    * @return boolean value
    */
   public boolean setValue( Object aValue )
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.setValue( aValue );
     }
   }

   /**
    * Uses the same lock rule as the other setValue overloads. Only this property's monitor is
    * taken, so the source property's own top level page is not locked here.
    */
   public boolean setValue( ClipboardProperty aValue)
   {
       ClipboardObject syncObject =
           (ClipboardPageBase) this.getTopLevelPage();
       if (syncObject == null) {
           syncObject = this;
       }

       synchronized (syncObject
           ) {
           return super.setValue(aValue);
       }
   }

   /**
    * Adds a value to this property.
    * @param aValue object value to add
    */
   public void add( Object aValue )
   {
     // Appending while holding the page lock keeps concurrent adds and removes on the same page
     // tree from interleaving.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.add( aValue );
     }
   }

   /**
    * Adds a value to this property at the given position.
    * @param aAtPosition position to add at
    * @param aValue object value to add
    */
   public void add( int aAtPosition, Object aValue )
   {
     // The position is checked and the value inserted under one lock, so another thread sharing
     // this monitor cannot shift the list between the two steps.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.add( aAtPosition, aValue );
     }
   }

   public int getMaxLength()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getMaxLength();
     }
   }

   /**
    * Removes the value at the given index position.
    * @param aIndex index position
    * @return object at index position
    */
   public Object remove( int aIndex )
   {
     // The element is removed and returned under the page lock. Indexes read by earlier calls may
     // have gone stale if another thread changed the list in between.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.remove( aIndex );
     }
   }

   /**
    * Returns the number of elements in this property.
    * @return number of elements in the this property
    */
   public int size()
   {
     // The size is correct only while the lock is held. A later indexed call made in a separate
     // lock region can see a different size.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.size();
     }
   }

   /**
    * Parse the attribute string.
    * @param aAttr attribute descriptor
    */
   public void parseAttribute( String aAttr )
   {
     // The attribute text is parsed and its flags set under one lock, so readers of the hasAttr
     // methods that share this monitor see all the new flags or none of them.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.parseAttribute( aAttr );
     }
   }

   /**
    * Reads the attribute under the same lock that parseAttribute uses to write it.
    */
   public String getAttribute()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getAttribute();
     }
   }

   /**
    * Method setEntryCode.
    * @param aEntryCode entry code
    */
   public void setEntryCode( String aEntryCode )
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        super.setEntryCode( aEntryCode );
     }
   }

   /**
    * @return list of column names
    */
   public List getColumnNames()
   {
     // The lock covers only fetching the list. Reading or changing the returned list later is not
     // guarded by it.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getColumnNames();
     }
   }

   /**
    * @return list of column infos
    */
   public List getColumnInfos()
   {
     // As with getColumnNames, only the fetch is locked, not later use of the returned list.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.getColumnInfos();
     }
   }

   public boolean isLightweight()
   {
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.isLightweight();
     }
   }

   /**
    * Moves the value of the source into this property.
    * @param aSourceValue source property
    * @return true if move successful, false otherwise
    */
   public boolean moveValue( Object aSourceValue )
   {
     // Only the target's monitor is held. A source under a different top level page is not locked
     // by this call.
     ClipboardObject syncObject = (ClipboardPageBase)this.getTopLevelPage();
     if( syncObject == null )
     {
        syncObject = this;
     }

     synchronized( syncObject )
     {
        return super.moveValue( aSourceValue );
     }
   }
}
