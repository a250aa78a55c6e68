package Pega;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class Property
{

	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Vendor Inc.";

	public static final String VERSION =
		ModuleVersion.register("$Id: Property.java,v 1.5 2006/04/26 21:06:27 devuser Exp $");

	// cached class used as the logger category
	static Class activityClass;

	/**
	 * The logger category is Pega.Activity, not this class. classForName turns a missing class
	 * into a NoClassDefFoundError while this class initializes.
	 */
	private static final LogHelper oLog = new LogHelper( activityClass == null ? (activityClass = classForName("Pega.Activity")) : activityClass );

	// Mode Constants
	public static final char MODE_UNKNOWN = '?';
	public static final char MODE_STRING = 's';
	public static final char MODE_STRING_LIST = 'l';
	public static final char MODE_STRING_GROUP = 'g';
	// Pages
	public static final char MODE_PAGE = 'S';
	public static final char MODE_PAGE_LIST = 'L';
	public static final char MODE_PAGE_GROUP = 'G';

	// Type constants
	public static final char TYPE_UNKNOWN = '?';
	public static final char TYPE_FREEFORM = ' ';
	public static final char TYPE_TEXT = 'T';
	public static final char TYPE_IDENTIFIER = 'I';
	public static final char TYPE_PASSWORD = 'P';

	public static final char TYPE_DATETIME = 'M';
	public static final char TYPE_DATE = 'D';
	public static final char TYPE_TIMEOFDAY = 'C';

	public static final char TYPE_TRUEFALSE = 'S';
	public static final char TYPE_YESORNO = 'B';

	public static final char TYPE_NUMBER = 'N';
	public static final char TYPE_DECIMAL = 'R';
	public static final char TYPE_AMOUNT = 'A';

	// Pages
	public static final char TYPE_TOPLEVEL_PAGE =	 '|';
	public static final char TYPE_INCLUDED_PAGE =	 '*';
	public static final char TYPE_DISTINCT_PAGE =	 '!';

	// Value constants
	public static final char iValue_None = ' ';
	public static final char iValue_Valid = 'V';
	public static final char iValue_External = 'X';

	// end of constants

	// Various Property constructors require things from primary API, require PegaAPI
	ClipboardProperty mPropRef;
	PegaAPI mTools;

	public Property()
	{
	}

	public Property(String aVal)
	{
		// This constructor always throws, so a Property cannot be built from a bare string.
		throw new UnsupportedOperationException("");
	}

	/**
	 * A null property reference is accepted and gives an empty Property. Every accessor below
	 * checks for it and returns a neutral result. Only the PegaAPI is required.
	 */
	public Property(ClipboardProperty aPropRef, PegaAPI aTools)
	{
		mPropRef = aPropRef;

		// mPropRef is assigned before this check, but the object never escapes, because the throw
		// aborts construction.
		if (aTools == null)
		{
			throw new PRRuntimeError("PegaAPI argument is null; " +
			                         "cannot construct new Property instance.");
		}

		mTools = aTools;
	}

	public Property(String[] aValList)
	{
		throw new UnsupportedOperationException("");
	}

	/**
	 * No edit is applied to the input. The result only reports whether a clipboard property is
	 * attached.
	 */
	public boolean editInput(String aEditName, String aInputValue)
	{
		boolean status = false;

		if (mPropRef != null)
		{
			status = true;
		}

		return status;
	}


	public ClipboardProperty getClipboardProperty(){
		return mPropRef;
	}

	public void addMessage(String aMessage)
	{
		if (mPropRef != null)
		{
			mPropRef.addMessage(aMessage);
		}
	}

	public final String getMessages()
	{
		if (mPropRef != null)
		{
			return mPropRef.getMessages();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Clears even special properties, and any exception from the clipboard is swallowed. Callers
	 * get no signal that clearing failed.
	 */
	public void clearValueSpecial()
	{
		if (mPropRef != null)
		{
			try
			{
				mPropRef.clearValue();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void clearValue()
	{
		if (mPropRef != null)
		{
			// clearValue never touches special properties. Use clearValueSpecial to bypass this
			// guard.
			if (mPropRef.isSpecial())
			{
				// special properties are left untouched
				return;
			}

			clearValueSpecial();
		}
	}


	public String getValue()
	{
		String theValue = null;

		if (mPropRef != null)
		{
			theValue = mPropRef.getStringValue();
		}

		// Callers always get a non-null string; a missing property or a null value both become "".
		if (theValue == null)
		{
			theValue = "";
		}

		return theValue;
	}

	/**
	 * Unlike sizeOfList, this returns 0 for anything that is not a list.
	 */
	public int lengthOfList()
	{
		if (mPropRef == null)
		{
			return 0;
		}

		if (mPropRef.isList())
		{
			return mPropRef.size();
		}

		return 0;
	}

	public String getEntryHandle()
	{
		if (mPropRef == null)
		{
			return "";
		}

		return mPropRef.getEntryHandle();
	}

	/**
	    get property value by index
	*/
	public Property getProperty(int aIndex)
	{
		if (mPropRef == null)
		{
			return null;
		}

		ClipboardProperty cp = null;

		// If the index is out of range, the lookup is retried instead of propagating the
		// exception.
		try
		{
			cp = mPropRef.getPropertyValue(aIndex);
		}
		catch (IndexOutOfBoundsException e)
		{
			// if this is a list property that is "undefined", attempt to "define" it as a string list and try again
			if (mPropRef.getMode() == MODE_UNKNOWN )
			{
				// The -1 read makes the clipboard treat the undefined property as a list. The
				// property at the new size() is then fetched.
				mPropRef.getStringValue(-1); // this should force it to a list

				cp = mPropRef.getPropertyValue( mPropRef.size() );

				// The info message is only built when info logging is on, to avoid string
				// concatenation otherwise.
				if (oLog.isInfoEnabled()) oLog.info("assuming list property " + mPropRef.getName() + " is a string list");
			}
			else
			{
				// possible for -1 if list is empty
				cp = mPropRef.getPropertyValue(-1);
			}
		}

		if (cp == null)
		{
			return null;
		}

		// The element shares this wrapper's PegaAPI.
		return new Property(cp,mTools);
	}

	/**
	   get name of property
	*/
	public String getPropertyName()
	{
		if (mPropRef == null)
		{
			return "";
		}

		return mPropRef.getName();
	}

	public static Property Instance(PRThread mThread, String aName)
	{
		throw new UnsupportedOperationException("Property.Instance");
	}

	public int sizeOfList()
	{
		if (mPropRef == null)
		{
			return 0;
		}

		return mPropRef.size();
	}

	public int sizeOfGroup()
	{
		if (mPropRef == null)
		{
			return 0;
		}

		return mPropRef.size();
	}

	public boolean isDefined()
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.getMode() != MODE_UNKNOWN;
	}

	/**
	 * An empty name yields an empty Property rather than a lookup. A missing reference also yields
	 * an empty Property, never null.
	 */
	public Property getProperty(String aName)
	{
		if (mPropRef == null)
		{
			return new Property(null, mTools);
		}

		return (aName == null || aName.length() != 0
		        ? new Property(mPropRef.getProperty(aName), mTools)
		        : new Property(null, mTools));
	}

	public Property addToGroupSpecial(String aGroup, Object aValue)
	{
		Property p = null;

		if (mPropRef != null)
		{
			Object addObject = aValue;
			// Wrappers are unwrapped so the clipboard receives its own page or property objects.
			if (addObject instanceof Page)
			{
				addObject = ((Page) aValue).getRefPage();
			}
			else if (addObject instanceof Property)
			{
				addObject = ((Property) aValue).getClipboardProperty();

			}

			mPropRef.add(aGroup, addObject);
			// Returns a fresh lookup of the subscript just added, not the value passed in.
			p = getProperty(aGroup);
		}
		else
		{
			p = new Property(null, mTools);
		}

		return p;
	}

	public Property addToGroup(String aGroup, Object aValue)
	{
		// Special properties refuse group additions and return an empty Property.
		// addToGroupSpecial skips this guard.
		return (mPropRef == null || mPropRef.isSpecial()
		        ? new Property(null, mTools)
		        : addToGroupSpecial(aGroup, aValue));
	}

	public final PropertyEnumeration forEach()
	{
		Iterator iter = null;

		// Scalars and missing properties enumerate as empty instead of failing.
		if (mPropRef != null && !mPropRef.isScalar())
		{
			iter = mPropRef.iterator();
		}
		else
		{
			//An empty iterator is still iterable so the loop just won't run anything
			iter = Collections.EMPTY_LIST.iterator();
		}

		return new PropertyEnumeration(iter, mTools);
	}

	/**
	  * Checks if a string is valid name for class, method or property
	 */
	public static boolean validName(String aName)
	{
		// Names must start with a letter, and later characters may be letters, digits or '_'. For
		// example, "a_1" passes, while "1a", "_a" and "" fail.
		if (aName == null || aName.length() == 0 || (!Character.isLetter(aName.charAt(0))))
		{
			return false;
		}

		for (int pos = 1; pos < aName.length(); ++pos)
		{
			if ((!Character.isLetterOrDigit(aName.charAt(pos)))
			        && (aName.charAt(pos) != '_'))
			{
				return false;
			}
		}

		return true;
	}

	/**
	   get mode
	     */
	public char getMode()
	{
		if (mPropRef == null)
		{
			return MODE_UNKNOWN;
		}

		return mPropRef.getMode();
	}

	/**
	   get interface type (for UI controls)
	     */
	public final char getType()
	{
		if (mPropRef == null)
		{
			return Property.TYPE_UNKNOWN;
		}

		return mPropRef.getType();
	}

	/**
	   get property as a boolean
	     */
	public final boolean getAsBoolean()
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.toBoolean();
	}

	/**
	   get property as a date type
	     */
	public final Date getAsDate()
	{
		if (mPropRef == null)
		{
			return new Date(1);
		}

		return mPropRef.toDate();
	}

	/**
	   get property as a double
	     */
	public final double getAsDouble()
	{
		if (mPropRef == null)
		{
			return 1;
		}

		return mPropRef.toDouble();
	}

	/**
	   get property as an integer
	     */
	public final int getAsInteger()
	{
		if (mPropRef == null)
		{
			return 1;
		}

		return mPropRef.toInteger();
	}

	/**
	   get property as a page
	     */
	public Page getAsPage()
	{
		if (mPropRef == null)
		{
			return null;
		}

		ClipboardPage cp = mPropRef.getPageValue();

		if (cp == null)
		{
			return null;
		}

		return new Page(mTools, cp);
	}

	/**
	   check for a cleanse error
	     */
	public final boolean hasAttrError()
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.hasAttrError();
	}


	public final boolean hasValidValue()
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.hasValidValue();
	}

	/**
	   check whether the property has a non-empty value
	     */
	public final boolean hasValue()
	{
		if (mPropRef == null)
		{
			return false;
		}

		return !mPropRef.isEmpty();
	}


	/**
	 * Every setValue overload returns false, without writing, for a missing or special property.
	 * The matching setValueSpecial writes to special properties too.
	 */
	public final boolean setValue(Object aValue)
	{
		return (mPropRef == null || mPropRef.isSpecial()
		        ? false
		        : setValueSpecial(aValue));
	}

	public final boolean setValue(Date aValue)
	{
		return (mPropRef == null || mPropRef.isSpecial()
		        ? false
		        : setValueSpecial(aValue));
	}


	public final boolean setValue(boolean aValue)
	{
		return (mPropRef == null || mPropRef.isSpecial()
		        ? false
		        : setValueSpecial(aValue));
	}

	public final boolean setValue(int aValue)
	{
		return (mPropRef == null || mPropRef.isSpecial()
		        ? false
		        : setValueSpecial(aValue));
	}

	public final boolean setValue(double aValue)
	{
		return (mPropRef == null || mPropRef.isSpecial()
		        ? false
		        : setValueSpecial(aValue));
	}

	/**
	   set property value
	     */
	public boolean setValueSpecial(Object aValue)
	{
		if (mPropRef == null)
		{
			return false;
		}

		Object valueObj = null;

		// check if this is an clipboard obj, and extract the value
		if (aValue instanceof Page)
		{
			valueObj = ((Page) aValue).getRefPage();
		}
		else
		{
			valueObj = aValue;
		}

		return mPropRef.setValue(valueObj);
	}


	/**
	   set property value
	     */
	public boolean setValueSpecial(Date aValue)
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.setValue(aValue);
	}

	public boolean setValueSpecial(int aVal)
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.setValue(aVal);
	}

	public boolean setValueSpecial(double aVal)
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.setValue(aVal);
	}

	public boolean setValueSpecial(boolean aVal)
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.setValue(aVal);
	}

	/**
	   apppend value to list property
	     */
	public final Property appendToListSpecial(Object aValue)
	{
		if (mPropRef == null)
		{
			return null;
		}


		if (aValue instanceof Page)
		{
			aValue = ((Page) aValue).getRefPage();
		}

		// A null value is not appended; an empty Property is returned instead.
		if (aValue != null)
		{
			mPropRef.add(aValue);
			// After the add, the new element is at index size(). List positions are 1-based per
			// indexInList.
			return new Property(mPropRef.getPropertyValue(mPropRef.size()),mTools);
		}

		return new Property(null,mTools);
	}

	public final Property appendToList(Object aValue)
	{
		// Special properties refuse appends and return null, whereas a null value on a normal list
		// returns an empty Property.
		return (mPropRef == null || mPropRef.isSpecial()
		        ? null
		        : appendToListSpecial(aValue));
	}

	/**
	   get definition text for a property
	*/
	public final String fromDefinition(String aReference)
	{
		if (mPropRef == null)
		{
			return null;
		}

		// Assumes mTools has a thread with a dictionary. Only a missing property is checked.
		return mTools.getThread().getDictionary().fromDefinition(mPropRef, aReference);
	}

	/**
	    If property is at an index in a list, returns that index (starting at 1).
	    Returns 0 if property is not at an index in a list.
	*/
	public final int indexInList()
	{
		if (mPropRef == null)
		{
			return 0;
		}

		return mPropRef.indexOf();
	}

	/**
	   If property is at a subscript in a group, returns that subscript.
	   Returns empty string if property isn't at a subscript in a group.
	*/
	public final String subscriptInGroup()
	{
		ClipboardProperty parent;

		// The subscript is this property's own name, and only when its parent property is a group.
		if (mPropRef != null && (parent = mPropRef.getParentProperty()) != null
		        && parent.isGroup())
		{
			return mPropRef.getName();
		}

		return "";
	}

	/**
	   delete property
	     */
	public final boolean removeProperty()
	{
		if (mPropRef == null)
		{
			return false;
		}

		// Returns true only when the property was not special and removal was requested.
		if (!mPropRef.isSpecial())
		{
			removePropertySpecial();
			return true;
		}

		return false;
	}

	public final boolean removePropertySpecial()
	{
		if (mPropRef == null)
		{
			return false;
		}

		mPropRef.removeFromClipboard();

		return true;
	}

	public final void clearChangeList()
	{

	}

	/**
	   insert into list property
	*/
	public final void insertInList(int aPos, Object aVal)
	{
		if (mPropRef != null)
		{
			Object addObject = aVal;
			if (addObject instanceof Page)
			{
				addObject = ((Page) aVal).getRefPage();
			}
			else if (addObject instanceof Property)
			{
				addObject = ((Property) aVal).getClipboardProperty();

			}

			mPropRef.add(aPos, addObject);
		}
	}

	//insert into list property and returns object
	public final Property insertInListSpecial(int aPos, Object aVal)
	{
		// Returns this list property, not the element just inserted.
		insertInList(aPos, aVal);
		return this;
	}

	/**
	   return the property containing this one, or null if there is none
	*/
	public Property getContainer()
	{
		if (mPropRef == null)
		{
			return null;
		}

		Property containerProperty = null;

		ClipboardProperty parentProperty = mPropRef.getParentProperty();

		if (parentProperty != null)
		{
			containerProperty = new Property(parentProperty, mTools);
		}
		else
		{
			// Top-level properties have no parent property, so the container is built from their
			// parent page.
			ClipboardPage parentPage = mPropRef.getParentPage();

			if (parentPage == null)
			{
				return null;
			}

			//Legacy properties want to be able to alter their containing property,
			//which has no parent
			//So we'll use the old pzContainer base
			ClipboardPage fakeContainerPage = mTools.getThread().getPage("");
			ClipboardProperty fakeContainerProperty = fakeContainerPage.getProperty("pzContainer");
			ClipboardPage pageCopy = fakeContainerProperty.getPageValue();
			//Replace the page on the copy with the real containing page
			//Hence, pzContainer = realpage.propertyname
			pageCopy.replace(parentPage);

			containerProperty = new Property(fakeContainerProperty, mTools);
		}

		return containerProperty;
	}

	/**
	   check for a cleanse error
	     */
	public final boolean isBad()
	{
		// A missing property counts as bad.
		if (mPropRef == null)
		{
			return true;
		}

		return mPropRef.isBad();
	}

	/**
	   returns whether the property holds a scalar value
	*/
	public final boolean isScalar()
	{
		if (mPropRef == null)
		{
			return false;
		}

		return mPropRef.isScalar();
	}


	/**
	 * Loads a class by name, rethrowing a missing class as NoClassDefFoundError
	 */
	static Class classForName(final String className){
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
