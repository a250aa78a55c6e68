package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings({ "serial" })
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{
	protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);

	private ClipboardPageImpl mPageValue;

	PropertyInfoAPI.I mInfo;

	private StorageStream mPropertyStream;              // unexpanded stream of this property, if any

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
    //       PUBLIC METHODS
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	
	//-----------------------------------------------------------------------
	// expandedSize
	//-----------------------------------------------------------------------
	@Override
	public int expandedSize()
	{	//   The number of real elements in the array list in this property. 
		//   Use this to "loop" through a list.  If a full expand has not been done, this will only return those that are already expanded.
		
		if (mListValues != null)
		{
			// A lightweight list counts its virtual container, not mListValues.
			if (isLightWeightList())
				return getmVL().mVirtualListContainer.size();
			else
				return mListValues.size();
		}
		else
		{
			// A page property reports the page's own expanded size. A property with neither a list
			// nor a page reports 0.
			if (mPageValue != null) 
				return mPageValue.expandedSize();
			else
				return 0;
		}
	}

	//-----------------------------------------------------------------------
	// expandStream
	//-----------------------------------------------------------------------
	@Override
	public void expandStream()
	{	
		// Only this level is expanded. Children keep their streams until they are used.
		expandStream(false); // no need to expand all children when property expands
	}//expandStream()
 
	/**
	 * Returns true if the embedded page class of this property extends an embedded Java class.
	 * @param aLookupDictionary whether or not to look up the dictionary definition first
	 * @return true if the embedded page class extends an embedded Java class
	 */
	private boolean extendsEmbedJava(boolean aLookupDictionary)
	{
		if (aLookupDictionary)
			lookupDictionaryDefinition();
		
		// mInfo must be set here; with aLookupDictionary false, the caller must already have done
		// the lookup.
		String className = getPropertyInfo().getSpecificEmbeddedPageClass();
		
		Dictionary dictionary = getDictionary();
		return ClipboardUtilitiesImpl.extendsEmbedJava(dictionary, className);
	}	
	
	//-----------------------------------------------------------------------
	// expandStream
	//-----------------------------------------------------------------------
	@Override
	public void expandStream(boolean aExpandAllLevels)
	{		
		// The stream is taken and cleared before anything else, so it is consumed only once. Any
		// nested call that reaches expandStream again, including from the dictionary lookup or
		// addToList below, finds no stream and skips the stream step. If the stream is invalid, it
		// has already been dropped before the error is thrown.
		StorageStream pstream = mPropertyStream;
		mPropertyStream = null;
		
		// The mode must be resolved from the dictionary before the mode branches below can be
		// tested.
		if (isUnknown() || mInfo.getMode() == 'u')
			lookupDictionaryDefinition();

		if (isList())
		{
			// This guarantees mListValues is non-null before the size loops read it.
			initContainer();
			if (mInfo.getMode() == 'y')
			{	//since the stream may be null, go by what Java reports and how much is in mListValues
				
				// Only appends and never removes elements. If Java reports 3 and the list holds 1,
				// two new 'r' elements are added. A list longer than the Java size is left as it
				// is.
				int objectListSize = getJavaPropertySize();
				
				while (mListValues.size() < objectListSize)
					addToList(false, 0, ClipboardPropertyFactory.acquire(this, 'r'), true, false, true);
			}
			else if (mInfo.getMode() == 'L')
			{
				// This runs only when there is no stream; with a stream, the list is filled by
				// adoptList below. extendsEmbedJava(true) performs a dictionary lookup first.
				if (pstream == null && (isSpecialJavaProperty() || extendsEmbedJava(true)))
				{
					int objectListSize = 0;
					//since the stream may be null, go by what Java reports and how much is in mListValues
	
					objectListSize = getJavaPropertySize();
					
					while (mListValues.size() < objectListSize)
						addToList(false, 0, ClipboardPropertyFactory.acquire(this, 'S'), true, false, true);
				}
			}
			else if (mInfo.getMode() == 'l' && isSpecialJavaProperty())
			{	//since the stream may be null, go by what Java reports and how much is in mListValues
				
				int objectListSize = getJavaPropertySize();
				
				while (mListValues.size() < objectListSize)
					addToList(false, 0, ClipboardPropertyFactory.acquire(this, 's'), true, false, true);
			}
		}

		if (pstream != null) //means there is a stream
		{
			try
			{
				// && binds tighter than ||, so this reads isPage() || (mode '?' &&
				// pstream.isPage()). With an unresolved '?' mode, the stream itself decides
				// whether this is a page or a list.
				if (isPage() || mInfo.getMode() == '?' && pstream.isPage())
				{
					mPageValue = (ClipboardPageImpl)pstream.toLegacyPage();
					// The expanded page takes this property's current read-only flag.
					// setIsReadOnly does not reach into a page that is still in stream form.
					mPageValue.setIsReadOnly(isReadOnly());
					// 'I' marks the value as set but not yet validated. hasValidValue and
					// hasInvalidValue call validate only in this state.
					setmValueIs('I');

					mPageValue.setParent(this);
				}
				else if (isList() || mInfo.getMode() == '?' && !pstream.isPage())
				{
					pstream.adoptList(this, aExpandAllLevels);
					setmValueIs('I');
				}
			}
			catch (InvalidStreamError e)
			{
				// The stream error is rethrown unchecked with the property name included. The
				// stream has already been cleared by this point, so a later call does not retry
				// it.
				throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
			}
		}
	}//expandStream

	//-----------------------------------------------------------------------
	// setPropertyInfo
	//-----------------------------------------------------------------------
	@Override
	public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo)
	{
		// A null argument is ignored and leaves mInfo and the flags unchanged.
		if (aPropertyInfo != null)
		{
			// Setting the info also marks the property as coming from the dictionary and prepares
			// list containers for the new mode.
			mInfo = validateAndGetInfo(aPropertyInfo);
			setFromDictionaryFlag(true);
			initContainer();
		}
	}
	
	//-----------------------------------------------------------------------
	// getPropertyInfo
	//-----------------------------------------------------------------------
	@Override
	public PropertyInfoAPI.I getPropertyInfo()
	{
		// Returns mInfo as it is, without a dictionary lookup.
		return mInfo;
	}
	
	//-----------------------------------------------------------------------
	// checkMode
	//-----------------------------------------------------------------------
	@Override
	public char checkMode()
	{
		// Unlike getMode, this does no dictionary lookup and returns whatever mode mInfo currently
		// holds. mInfo must already be set.
		return mInfo.getMode();
	}

	//-----------------------------------------------------------------------
	// checkType
	//-----------------------------------------------------------------------
	@Override
	public char checkType()
	{
		// No dictionary lookup is done here, unlike getType.
		return mInfo.getType();
	}

	//-----------------------------------------------------------------------
	// getMode
	//-----------------------------------------------------------------------
	@Override
	public char getMode()
	{
		lookupDictionaryDefinition();
		
		// A '?' mode on a special Java property is resolved by asking the attached Java wrapper,
		// and the answer is stored with setMode.
		if (mInfo.getMode() == '?' && isSpecialJavaProperty())
			setMode(getModeFromWrapper());
		
		return mInfo.getMode();
	}//getMode

	//-----------------------------------------------------------------------
	// getModeFromWrapper
	//-----------------------------------------------------------------------
	private char getModeFromWrapper()
	{
		ClipboardPageImpl parent = (ClipboardPageImpl)getParentPage();
		if (parent != null)
		{
			// Returns '?' when there is no parent page or no attached wrapper, which leaves
			// getMode with an unresolved mode.
			PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended)parent.getAttachedJavaObject(false);
			if (wrapper != null)
			{
				PRThread thread = getThread();
				PublicAPI tools = null;
				boolean isExecutableCreated = false;
				if (thread != null)
				{
					tools = thread.getPublicAPI();
					// A thread without a PublicAPI gets a temporary executable here. It is popped
					// in the finally block only when it was created here, so an existing PublicAPI
					// is never popped. If the thread is null, tools stays null and is passed on as
					// null.
					if (tools == null)					// not there yet
					{
						tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
						isExecutableCreated = true;
					}
				}
				
				try
				{
					return wrapper.prGetMode(tools, this, getName());
				}
				finally
				{
					if (isExecutableCreated && tools != null)
					{
						((IExecutable)tools).pop();
					}
				}
			}
		}
		
		return '?';
	}//getModeFromWrapper
	
	//-----------------------------------------------------------------------
	// isSpecialJavaProperty
	//-----------------------------------------------------------------------
	@Override
	public boolean isSpecialJavaProperty()
	{
		// The getter and the setter must use this same bit mask.
		return getBooleanFlag(68719476736L);
	}

	//-----------------------------------------------------------------------
	// setAsSpecialJavaProperty
	//-----------------------------------------------------------------------
	@Override
	public void setAsSpecialJavaProperty(boolean aValue)
	{
		// Don't mark pzJavaPageObject as special java property.
		setBooleanFlag(68719476736L, aValue && !mName.equals("pzJavaPageObject"));
	}

	//-----------------------------------------------------------------------
	// getModeName
	//-----------------------------------------------------------------------
	@Override
	public String getModeName()
	{
		lookupDictionaryDefinition();
		
		return PropertyInfoBase.getModeName(mInfo.getMode());
	}//getModeName

	//-----------------------------------------------------------------------
	// getTypeName
	//-----------------------------------------------------------------------
	@Override
	public String getTypeName()
	{
		lookupDictionaryDefinition();
		
		return PropertyInfoBase.getTypeName(mInfo.getType());
	}//getTypeName

	//-----------------------------------------------------------------------
	// getReference
	//-----------------------------------------------------------------------
	@Override
    public String getReference()
    {
        // A null relative page yields a fully qualified reference. Auto-populate links are not
        // resolved here.
        return getReferenceObject(null).toString();
    }//getReference
    
	//-----------------------------------------------------------------------
	// getReference
	//-----------------------------------------------------------------------
	@Override
    public String getReference(ClipboardPage aRelativeTo)
    {
        return getReferenceObject(aRelativeTo).toString();
    }//getReference
    
	//-----------------------------------------------------------------------
	// getReferenceObject
	//-----------------------------------------------------------------------
	@Override
	public PropertyReferenceImpl getReferenceObject(ClipboardPage aRelativeTo)
	{
		return getReferenceObject(aRelativeTo, true);
	}
	
	//-------------------------------------------------------------------
	// getReferenceObject
	//-------------------------------------------------------------------
	/**
	 * Returns this property as a PropertyReference object, allowing callers to decide whether or not
	 * New Gen auto-populate links are resolved to their source page name.
	 * 
	 * <b>NOTE:</b> Unless there is a compelling reason to avoid auto-populate page resolution,
	 * getReferenceObject(ClipboardPage aRelativeTo) should be used instead of this method.
	 *
	 * @param aRelativeTo the ClipboardPage to which the returned PropertyReference should be relative to, or null for a FQPRef.
	 * @param bypassReferences True if auto-populate link resolution should be skipped, false otherwise.
	 * @return A PropertyReferenceImpl object that represents this property either as a FQPRef or relative to the
	 *			provided page parameter.
	 */
	public PropertyReferenceImpl getReferenceObject(ClipboardPage aRelativeTo, boolean bypassReferences)
    {
		PropertyReferenceImpl ref = PropertyReferenceFactory.acquire();
		if(ref == null)
			oLog.fatal("getReferenceObject(): Null reference object returned from PropertyReferenceFactory for: " + getName());
		
		ClipboardPage topPage = null;
		ClipboardProperty thisProp = this;
		
		// Walks upward from this property, prepending one segment per level. For Name on a page
		// held in element 2 of list Items on top page Work, the segments end up as Work, then
		// Items with subscript "2", then Name.
		while (true)
		{
			ClipboardProperty parentProp = thisProp.getParentProperty();

            // Auto-populate link: use the name of the source page instead.
            if (!bypassReferences && thisProp instanceof ClipboardPropertyBase &&
            		((ClipboardPropertyBase)thisProp).getmReferenceInformation() != null &&
            		((ClipboardPropertyBase)thisProp).getmReferenceInformation().isThisNewGenAutoPopulateLink() )
            {
            	// An auto-populate link replaces everything above it with its source page name and
            	// ends the walk. topPage stays null, so no page name is added in front of it.
            	ref.add(0, ((ClipboardPropertyBase)thisProp).getmReferenceInformation().getSourcePageName(), null);
         	    break;
            }

            if (parentProp == null)
			{
				// An unnamed top property adds no segment.
				if (thisProp.getName().length() > 0)
				 	ref.add(0, thisProp.getName(), null);
			}
			else if (parentProp.isList())
			{
				// Every child of a list must be marked as a list element. Anything else is
				// reported as a corrupt list.
				if (!thisProp.isListElement())
					throw new PRRuntimeException("corrupt list: property in list " + parentProp.getReference() + " is not marked as list element");
				else
					ref.add(0, parentProp.getName(), Integer.toString(thisProp.indexOf()));
				
				// The list property's name was just added with the element's subscript, so the
				// walk skips the list level and goes straight to the list's own parent.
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
				if (topPage == null)
					ref.add(0, null, null);	//${some-singular-page.}
				break;
			}
			
			thisProp = parentProp;
			// Stops as soon as the walk reaches the property whose page is aRelativeTo, so the
			// reference is relative to that page instead of the top page.
			if (thisProp.getPageValue() == aRelativeTo)
			{
				topPage = aRelativeTo;
				break;
			}
		}
		
        if (topPage != null)
		{
			// When the walk stopped at aRelativeTo, a null page segment is prepended instead of a
			// page name.
			if (topPage != aRelativeTo)
				ref.add(0, topPage.getName(), null);
			else
				ref.add(0, null, null); //${.}
		}
        // The result is the pooled instance looked up by the string form of the built reference,
        // not ref itself. ref goes back to the factory on the next line and must not be used or
        // returned after that.
        PropertyReferenceImpl cachedRef = PropertyReferencePoolImpl.get(ref.toString());
        PropertyReferenceFactory.release(ref);
        return cachedRef;
        
    }//getReferenceObject(ClipboardPage, boolean)

	//-----------------------------------------------------------------------
	// getAbsoluteReference
	//-----------------------------------------------------------------------
	@Override
	public String getAbsoluteReference()
	{
		// Passes false, so auto-populate links are replaced by their source page name.
		return getReferenceObject(null, false).toString();
	}//getAbsoluteReference
    
	//-----------------------------------------------------------------------
	// isReadOnly
	//-----------------------------------------------------------------------
	@Override
	public boolean isReadOnly()
	{
		return isReadOnlyFlag();
	}
	
	//-----------------------------------------------------------------------
	// setIsReadOnly
	//-----------------------------------------------------------------------
	@Override
	public void setIsReadOnly(boolean aValue)
	{
		// Returns early when the flag is unchanged, which stops repeated recursion through the
		// children.
		if (isReadOnlyFlag() == aValue)
			return;
		
		setIsReadOnlyFlag(aValue);
		
		// Only already expanded children are updated. A pending stream picks up the flag later,
		// when expandStream copies it to the page.
		if (mPropertyStream == null) 
		{
			// Lightweight and virtual lists hold no element property objects, so there is nothing
			// to walk.
			if (isList() && !isLightweight() && !isVirtualProperty())
			{
				// Expanded list
				for(Iterator iterator = getListValues().iterator(); iterator.hasNext();)
					((ClipboardPropertyImpl)iterator.next()).setIsReadOnly(aValue);
			}
			else if (isPage())
			{
				((ClipboardPageAPI)getPageValue()).setIsReadOnly(aValue);
			}
		}	
	}//setIsReadOnly(boolean)

	//-----------------------------------------------------------------------
	// getType
	//-----------------------------------------------------------------------
	@Override
	public char getType()
	{
		lookupDictionaryDefinition();		
		return mInfo.getType();
	}//getType

	//-----------------------------------------------------------------------
	// setAsIncompatible
	//-----------------------------------------------------------------------
	@Override
	public void setAsIncompatible()
	{
		// The flag is always written on the object getThis resolves to. When that is another
		// implementation, it is asked to set its own state first.
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsIncompatible();
		
		((ClipboardPropertyImpl)prop).setAttrIncompatibleFlag(true);
	}//setAsIncompatible

	//-----------------------------------------------------------------------
	// setAsCompatible
	//-----------------------------------------------------------------------
	@Override
	public void setAsCompatible()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsCompatible();
		
		((ClipboardPropertyImpl)prop).setAttrIncompatibleFlag(false);
	}//setAsCompatible

	//-----------------------------------------------------------------------
	// setAsInitialized
	//-----------------------------------------------------------------------
	@Override
	public void setAsInitialized()
	{	ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsInitialized();
		
		((ClipboardPropertyImpl)prop).setmValueIs('I');
	}//setAsInitialized

	//-----------------------------------------------------------------------
	// setAsInvalid
	//-----------------------------------------------------------------------
	@Override
	public void setAsInvalid()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsInvalid();
		
		((ClipboardPropertyImpl)prop).setmValueIs('X');
	}//setAsInvalid

	//-----------------------------------------------------------------------
	// setAsValid
	//-----------------------------------------------------------------------
	@Override
	public void setAsValid()
	{	
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			prop.setAsValid();
		
		((ClipboardPropertyImpl)prop).setmValueIs('V');
	}//setAsValid

	//-----------------------------------------------------------------------
	// hasPropertyStream
	//-----------------------------------------------------------------------
	@Override
	public boolean hasPropertyStream()
	{
		return mPropertyStream != null;
	}//hasPropertyStream

	//-----------------------------------------------------------------------
	// hasAttrError
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrError()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrError(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrErrorFlag();
	}//hasAttrError

	//-----------------------------------------------------------------------
	// hasAttrIncompatible
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrIncompatible()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrIncompatible(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrIncompatibleFlag();
	}//hasAttrIncompatible

	//-----------------------------------------------------------------------
	// hasAttrProtected
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrProtected()
	{
		return hasAttrProtected(false);
	}//hasAttrProtected

	//-----------------------------------------------------------------------
	// hasAttrProtected
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrProtected(boolean aAvoidAssociationCheck)
	{
		ClipboardPropertyAPI prop = getThis(false, false);
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrProtected(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrProtectedFlag();
	}//hasAttrProtected

	//-----------------------------------------------------------------------
	// hasAttrUndefined
	//-----------------------------------------------------------------------
	@Override
	public boolean hasAttrUndefined()
	{
		ClipboardPropertyAPI prop = getThis();
		
		if (isReferringAnotherPropertyImplementation(prop))
			return prop.hasAttrUndefined(); //todo: should remember it at the other reference
		else
			return ((ClipboardPropertyImpl)prop).isAttrUndefinedFlag();
	}//hasAttrUndefined

		
	//-----------------------------------------------------------------------
	// hasInvalidValue
	//-----------------------------------------------------------------------
	@Override
	public boolean hasInvalidValue()
	{
		ClipboardPropertyAPI lThis = getThis();
				
		if (isReferringAnotherPropertyImplementation(lThis))
			return lThis.hasInvalidValue();	//todo: should remember it at the other reference
	
		// Expanding first sets mValueIs from the stream, so the state checked below is current.
		lThis.expandStream();
		
		ClipboardPropertyImpl prop = (ClipboardPropertyImpl)lThis;
		// validate runs only for 'I'. A value already marked 'V' or 'X' keeps its result.
		if (prop.getmValueIs() == 'I')
			prop.validate();
		
		return prop.getmValueIs() == 'X';
	}//hasInvalidValue

	//-----------------------------------------------------------------------
	// hasValidValue
	//-----------------------------------------------------------------------
	@Override
	public boolean hasValidValue()
	{
		ClipboardPropertyAPI lThis = getThis();
				
		if (isReferringAnotherPropertyImplementation(lThis))
			return lThis.hasValidValue(); //todo: should remember it at the other reference
	    
		lThis.expandStream();
		
		ClipboardPropertyImpl prop = (ClipboardPropertyImpl)lThis;
		if (prop.getmValueIs() == 'I')
			prop.validate();

		return prop.getmValueIs() == 'V';
	}//hasValidValue

	//-----------------------------------------------------------------------
	// hasValue
	//-----------------------------------------------------------------------
	@Override
	public boolean hasValue()
	{
		ClipboardPropertyAPI lThis = getThis();
				
		if (isReferringAnotherPropertyImplementation(lThis))
			return lThis.hasValue(); //todo: should remember it at the other reference

		lThis.expandStream();
		
		ClipboardPropertyImpl prop = (ClipboardPropertyImpl)lThis;
		// Any state other than ' ', including 'X', counts as having a value.
		return prop.getmValueIs() != ' ';
	}//hasValue

	//-----------------------------------------------------------------------
	// getPageValue
	//-----------------------------------------------------------------------
	@Override
	public ClipboardPage getPageValue(String aGroupSubscript)
	{
		if (isIndistinctGroup() || isPage() || checkMode() == 'G')
		{
			// An indistinct group is switched to 'G' mode before expansion. If the property is
			// still not a page after that, the call falls through to WrongModeException.
			if (isIndistinctGroup())
				setMode('G');
			
			expandStream(); 
	
			if (isPage())
			{
				initContainer();
				ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
		            
				// A missing subscript returns null rather than throwing.
				if (prop == null)
					return null;
				
				return prop.getPageValue();
			}
		}
		
		throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getPageValue(String)", "a Page or Group");
	}
	
	//-----------------------------------------------------------------------
	// getStringValue
	//-----------------------------------------------------------------------
	@Override
	public String getStringValue(String aGroupSubscript)
	{
		expandStream();
			
		// The mode is set to 'g' only after expansion. A property that is not a page after that
		// throws WrongModeException.
		if (isIndistinctGroup())
			setMode('g');
		
		if (isPage())
		{
			initContainer();
			ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
		    
			if (prop == null)
				return null;
			
			return prop.getStringValue();
		}
		
		throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getStringValue(String)", "a Page or Group");
	}
	
	//-----------------------------------------------------------------------
	// initContainer
	//-----------------------------------------------------------------------
	@Override
	void initContainer()
	{
		// Initialize mLW data structures if property is a list.
		if (isList())
		{
			if (mListValues == null)
			{
				// A newly created list also resets the high-mark flag, so it does not carry state
				// over from an earlier list.
				mListValues = new ArrayList<>();
				setListHitHighMarkFlag(false);
			}

			if (isLightweight())
			{
				if (getmLW() == null)
				{
					setmLW(new ClipboardPropertyBase.LW());
				}
				if (getmLW().mLightweightListColumns == null)
				{
					getmLW().mLightweightListColumns = new ArrayList<>();
					// A newly created lightweight list starts with one column, pxListSubscript.
					// The column names and definitions are parallel lists: the definition added
					// below at index 0 describes this column.
					getmLW().mLightweightListColumns.add("pxListSubscript");
				}
				if (getmLW().mLightweightListDefinitions == null)
				{
					getmLW().mLightweightListDefinitions = new ArrayList<>();
					ImmutablePropertyInfo columnInfo = DictionaryCacheImpl.getPropertyInfo("s?N");
					getmLW().mLightweightListDefinitions.add(columnInfo);		// default column definition
				}
			}
		}
	}//initContainer()

	//-----------------------------------------------------------------------
	// isEmpty
	//-----------------------------------------------------------------------
	@Override
	public boolean isEmpty()
	{
		return isEmpty(false);
	}
	
	//-----------------------------------------------------------------------
	// isEmpty
	//-----------------------------------------------------------------------
	@Override
	public boolean isEmpty(boolean aAvoidAutoChain)
	{		
		return isEmpty(aAvoidAutoChain, false);
	}//isEmpty

	//-----------------------------------------------------------------------
	// isEmpty
	//-----------------------------------------------------------------------
	@Override
	public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck)
	{		
		// The stream is expanded first so that mValueIs and the containers reflect the stored
		// value.
		expandStream();
		
		if (isUnknown())
			lookupDictionaryDefinition();
		
		// The check is made on the property getThis resolves to. When that is another
		// implementation, the answer comes from it.
		ClipboardPropertyAPI lThisAPI = getThis(false, aAvoidAssociationCheck);
		if (isReferringAnotherPropertyImplementation(lThisAPI))
			return lThisAPI.isEmpty(aAvoidAutoChain, aAvoidAssociationCheck); //todo: should remember it at the other reference
		ClipboardPropertyImpl lThis = (ClipboardPropertyImpl)lThisAPI;
		
		char mode = checkMode();
		
		// Specialcase applies to r mode as well as special java
		if (lThis.getmValueIs() == ' ' && mode != 'r' && !isSpecialJavaProperty())
			return true;
	
		switch (mode) {
			case 'L':
			case 'l':
			case 'y':
			case 'o':
			case 'u':
				// A lightweight list is counted through its virtual container, not mListValues.
				if (isLightWeightList())
					return getmVL().mVirtualListContainer.size() == 0;
                return lThis.mListValues.isEmpty();

			case 'S':
		    case 'O':
			case 'U':
		    case 'g':
		    case 'G':
		        return lThis.mPageValue == null || lThis.mPageValue.isEmpty();

			case 'r':
			case 's':
			{				
			    //  some special clipboards have actual values for some of their properties located in special java objects rather than in the property's string
			    //  in those cases, we must find the value from the java object
				String value = (String)getValue('s', aAvoidAutoChain);
				// For these modes, an empty string counts as empty.
				return value.length() == 0;
			}
			case 'J':
			{
				return getmObjectValue() == null;
			}
		}
		// Any mode not listed above counts as empty.
		return true;
	}//isEmpty

	//-----------------------------------------------------------------------
	// setTopLevelPageCache
	//-----------------------------------------------------------------------
	@Override
	void setTopLevelPageCache(ClipboardPage aTopLevelPage)
	{
		setTopLevelPageCache(aTopLevelPage, false);
	}//setTopLevelPageCache

	//-----------------------------------------------------------------------
	// setTopLevelPageCache
	//-----------------------------------------------------------------------
	@Override
	void setTopLevelPageCache(ClipboardPage aTopLevelPage, boolean aSkipForProperty)
	{
		if (!aSkipForProperty)
			setCachedTopLevelPage(aTopLevelPage);
	
		// Without property info, only the cache on this property is set and nothing below it is
		// updated.
		if (mInfo == null)
			return;
		
		if (isPage())
		{
			if (mPageValue != null)
				mPageValue.setTopLevelPageCache(aTopLevelPage);
		}
		else if (checkMode() == 'L')
		{
			// Lightweight lists have no element pages to update.
			if (mListValues != null && !isLightweight())
			{
				for (Iterator iter = mListValues.iterator(); iter.hasNext(); )
				{
					ClipboardProperty prop = (ClipboardProperty)iter.next();

					// Filtered properties and elements without a page are skipped.
					if (!(prop instanceof FilteredClipboardProperty) && ((ClipboardPropertyImpl)prop).mPageValue != null)
						((ClipboardPropertyImpl)prop).mPageValue.setTopLevelPageCache(aTopLevelPage);
				}
			}
		}
	}//setTopLevelPageCache

	//-----------------------------------------------------------------------
	// isSpecial
	//-----------------------------------------------------------------------
	@Override
	public boolean isSpecial()
	{
		lookupDictionaryDefinition();
		return mInfo.hasAccessSpecial();
	}//isSpecial

	//-----------------------------------------------------------------------
    //     PUBLIC METHODS FOR ADDING MESSAGES
	//-----------------------------------------------------------------------
	
	//-----------------------------------------------------------------------
	// addMessage
	//-----------------------------------------------------------------------
	@Override
	public void addMessage(String aMsgDescr)
	{
		// The error flag is set before the message is added, so it is set even if adding the
		// message fails.
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, null, false, null);
	}//addMessage(String)
    
	/**
     * This method adds a new error message to the Application/Clipboard
     * property that matches the name of the given field
     */
	//-----------------------------------------------------------------------
	// addMessage
	//-----------------------------------------------------------------------
	@Override
	public void addMessage(String aMsgDescr, String aFieldName)
	{	
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, aFieldName, false, null);
	}
	
	/**
	 * This method adds a new error message to the Application/Clipboard
     * property that matches the name of the field specified
	 * @param aSourceId
	 * @param aMsgDescr
	 * @param aPropName
	 */
	//-----------------------------------------------------------------------
	// addMessage
	//-----------------------------------------------------------------------
	@Override
	public void addMessage(String aSourceId, String aMsgDescr, String aPropName)
	{	
		setAttrErrorFlag(true);
		
		addWarningMessage(aSourceId, aMsgDescr, aPropName, false, null);
	}//addMessage(String, String, String)
	
	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the primary field,
	 * passing on whether read-only is overridden
	 * @param aMsgDescr
	 * @param aOverrideReadOnly
	 */
	//-----------------------------------------------------------------------
	// addMessage 
	//-----------------------------------------------------------------------
	private void addMessage(String aMsgDescr, boolean aOverrideReadOnly)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, null, aOverrideReadOnly, null);
	}
	
	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the primary field and associate the error property with the entered pzInsKey
	 * @param aMsgDescr
	 * @param aPzInsKey
	 */
	//-----------------------------------------------------------------------
	// addMessageWithKey
	//-----------------------------------------------------------------------
	@Override
	public void addMessageWithKey(String aMsgDescr, String aPzInsKey)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, null, false, aPzInsKey);
	}
	
	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the field specified and associate the error property with the entered pzInsKey
	 * @param aMsgDescr
	 * @param aPropName
	 * @param aPzInsKey
	 */
	//-----------------------------------------------------------------------
	// addMessageWithKey
	//-----------------------------------------------------------------------
	@Override
	public void addMessageWithKey(String aMsgDescr, String aPropName, String aPzInsKey)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(null, aMsgDescr, aPropName, false, aPzInsKey);
	}

	/**
     * add new error message to the Application/Clipboard
     * property that matches the name of the field specified and associate the error property with the entered pzInsKey
     *
	 * @param aSourceId
	 * @param aMsgDescr
	 * @param aPropName
	 * @param aPzInsKey
	 */
	//-----------------------------------------------------------------------
	// addMessageWithKey
	//-----------------------------------------------------------------------
	@Override
	public void addMessageWithKey(String aSourceId, String aMsgDescr, String aPropName, String aPzInsKey)
	{
		setAttrErrorFlag(true);
		
		addWarningMessage(aSourceId, aMsgDescr, aPropName, false, aPzInsKey);
	}
}
