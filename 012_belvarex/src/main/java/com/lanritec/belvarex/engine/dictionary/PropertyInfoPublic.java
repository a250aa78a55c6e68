/*
 * Gives a property a view tied to a class: the property name, the owning class info and the
 * definition page that class returns for that name. Stream name, class name and the qualifier
 * property are read from that page on first use and cached in fields, so later calls skip the
 * lookup. When there is no definition page, fromDefinition, getQualifier and hasQualifier return
 * an empty string or false. getQualifier and hasQualifier share the cached qualifier property, and
 * whichever runs first fills it.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;

import java.util.Iterator;

/**
 * This class represents a mutable property definition.
 */
public class PropertyInfoPublic extends PropertyInfoImpl implements PropertyInfo
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: PropertyInfoPublic.java,v 1.9 2006/04/26 21:10:51 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper (PropertyInfoPublic.class);
	// ----------------------------------------------------------------------------
	//
	//  Private Instance Data
	//
	// ----------------------------------------------------------------------------

	private ClassInfoImpl  mOwningClassInfo = null;
	private ClipboardPage mPropertyDefinition;
  private ClipboardProperty mPropertyQualifiers = null;
  private String   mStreamName = null;
  private String   mClassName  = null;
	private String mName       = "";

	// ----------------------------------------------------------------------------
	//
	//  Constructors
	//
	// ----------------------------------------------------------------------------

	/**
	 * Constructor for the property info of a clipboard property, looked up in the class of its parent page.
	 *
	 *@param  aProperty                 The clipboard property
	 */
	PropertyInfoPublic (ClipboardProperty aProperty)
	{
		// The property is cast to ClipboardPropertyAPI to get its read-only info for the
		// superclass, so any other ClipboardProperty implementation fails here with a
		// ClassCastException.
		super (((ClipboardPropertyAPI)aProperty).getPropertyInfo());

		mName = aProperty.getName();

    ClipboardPage page = aProperty.getParentPage();

    // A property with no parent page leaves mOwningClassInfo and mPropertyDefinition null.
    if (page != null)
    {
      // The owner comes from the parent page's class info, cast to ClassInfoImpl, and the
      // definition is looked up in that class by this property's name.
      mOwningClassInfo = (ClassInfoImpl) ((ClipboardPageAPI)page).getClassInfo();
      mPropertyDefinition = mOwningClassInfo.getPropertyDefinition (mName);
    }
    
	}

  /**
   * Sets up the same state as the other constructor, but from a class and name given by the
   * caller, so no parent page is consulted.
   */
  PropertyInfoPublic (ClassInfoImpl aClassInfo, String aPropName, PropertyInfoImpl aImmPropInfo)
  {
    super(aImmPropInfo);
    
    String name = aPropName;
    mName = name;
    
    mPropertyDefinition = aClassInfo.getPropertyDefinition (name );
    mOwningClassInfo = aClassInfo;
  }

	// ----------------------------------------------------------------------------
	//
	//  Public Access Methods
	//
	// ----------------------------------------------------------------------------

	/**
	 * Get the name of this property.
	 */
	public final String getName()
	{
		return mName;
	}

	public final String getStreamName()
	{
		// A null field means "not read yet". If the page yields null, the cache never fills and
		// the page is read again on every call.
		if(mStreamName == null)
		{
			mStreamName = mPropertyDefinition.getString("pyStreamName");
		}
		return mStreamName;
	}

	public final boolean hasAccessReserved()
	{
		// Reserved access is decided from the name alone through the static helper, not from the
		// definition page.
		return PropertyInfoBase.hasAccessReserved(getName());
	}

	public final String getClassName()
	{
		if(mClassName == null)
		{
			mClassName = mPropertyDefinition.getString("pyClassName");
		}
		return mClassName;
	}


	public final ClassInfo getOwner()
	{
		return mOwningClassInfo;
	}


	public final ClipboardPage getDefinition()
	{
		return mPropertyDefinition;
	}

	// ----------------------------------------------------------------------------


	public final String fromDefinition (String aReference)
	{
		// An empty string rather than null when there is no definition, so callers can test the
		// result without a null check.
		if( mPropertyDefinition == null )
      return "";
    else
      return mPropertyDefinition.getString(aReference);
	}

	// ----------------------------------------------------------------------------
	//  Qualifier access
  // ----------------------------------------------------------------------------

  public final String getQualifier(String aQualifierName)
  {
    if( mPropertyDefinition == null )
      return "";

    // If "pyQualifier" is absent, the field stays null and the lookup is repeated on the next
    // call.
    if ( mPropertyQualifiers == null)
    {
      mPropertyQualifiers = mPropertyDefinition.getProperty("pyQualifier");
      if ( mPropertyQualifiers == null )
        return "";
    }

    // A null result counts as "qualifier not defined" and gives an empty string, not an exception.
    String qualifierValue = mPropertyQualifiers.getPageValue ().getStringIfPresent(aQualifierName);
    
    if ( qualifierValue == null )
      return "";

    // An empty value marks a qualifier that is defined but has no value at design time, and it
    // throws. For example, qualifier "x" set to "" throws here, while an undefined "x" returns "".
    if (qualifierValue.length() > 0)
      return qualifierValue;
    else
      throw new PRRuntimeException("Could not get qualifier " + aQualifierName + ": property " + getName() + " in class " + getClassName() + " has this Qualifier defined as run-time only.  Use ClipboardProperty.getQualifier() instead.");
  }

  public final boolean hasQualifier (String aQualifierName)
  {
    if( mPropertyDefinition == null )
      return false;

    if ( mPropertyQualifiers == null)
    {
      mPropertyQualifiers = mPropertyDefinition.getProperty("pyQualifier");
      if ( mPropertyQualifiers == null )
        return false;
    }

    // Walks the qualifier entries and needs an exact, case-sensitive name match with a non-empty
    // value. So an entry set to "" counts as absent here, while getQualifier throws for it.
    Iterator it = mPropertyQualifiers.iterator();
    while (it.hasNext())
    {
      ClipboardProperty qual = (ClipboardProperty) it.next();
      if (qual.getName().equals(aQualifierName) && qual.getStringValue().length() > 0)
        return true;
    }
    
    return false;
  }

}
