package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable	
{
	protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);
	//===========================================================
	// Instance member variables
	//===========================================================

	protected String mStringValue;
	private ClipboardPageImpl mPageValue;
	PropertyInfoAPI.I mInfo;

	

	/**
	 * Sets a page value. An undecided mode '?' becomes page mode 'S'. Mode 'J' stores a Java
	 * object instead. Any other mode that is not a page mode throws WrongModeException.
	 */
	protected void setClipboardValueOverride(ClipboardPage aValue, boolean aOverrideReadOnly,
			boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper, boolean aIsClasslessPage, char theMode)
	{
		if (theMode == '?')
		{
			theMode = 'S';
			setMode(theMode);
		}
		ClipboardPropertyImpl lThis = null;
		if (theMode == 'J')
		{
			setJavaObjectValue(aValue, aClearMessages, aOverrideReadOnly);
		}
		else
		{
			if (!isPage())
			{
				throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "setValueOverride(Object)", "Page");
			}
			// All value writes go to lThis, which may be another property than this one.
			lThis = (ClipboardPropertyImpl) getThis(false, theMode != 'S' && theMode != 'L');

			ClipboardPageAPI inputPage = null;
			if (aValue instanceof VirtualClipboardPageImplWrapper)
			{
				inputPage = ((VirtualClipboardPageImplWrapper)aValue).getPageValue();
			}
			else
			{
				inputPage = (ClipboardPageAPI)aValue;
			}
			PRObjectWrapper wrapper = null; //place holder in case we have to pass in a java object wrapper into setValue() later
			if (aIsClasslessPage)
			{
				//do nothing, don't look up page name right now, as it
				//will overwrite the anonymous hash key on the page name
			}
			else
			{
				//if an aValue page is set whose class is unknown, look up the page's class
				//now, if only to update Embed_ page names
				if (inputPage.extendsEmbedJavaClassUnknown())
				{
					inputPage.getClassName(); //force the lookup
				}

				if (inputPage.isSpecialJavaPage() || inputPage.extendsEmbedJavaClass())
				{
					//if aValue is a Java Page, keep its wrapper to set it into this property
					wrapper = inputPage.getAttachedJavaObject(false);
				}
			}
			
			// calling prRemove makes sense only if there is a page value to replace
			if(lThis.mPageValue != null) {

				/** When dynamic index properties are set on single page, pzReindex flag needs to be set on top level page. **/
				if(aTrackChange == true) {
					
					// A replaced page that carries pzIndexes marks the top-level Code- page with
					// pzReindex, so its indexes are rebuilt.
					ClipboardProperty pzIndexesProp = lThis.mPageValue.getIfPresent("pzIndexes", true, true);
					if(pzIndexesProp != null && pzIndexesProp.size() > 0) {
						ClipboardPage topLevelPage = getTopLevelPage("Code-");
						if(topLevelPage != null) {
							((ClipboardPageBase)topLevelPage).putStringOverride("pzReindex", "true", false, true, false, true);
						}
					}
				}
				// if it's a java page, remove the old content from the wrapper
				if (isSpecialJavaProperty())
				{
					PRObjectWrapper parentWrapper = getParentJavaObject();
					if (parentWrapper != null && parentWrapper instanceof PRObjectWrapperExtended) 
					{
						if(oLog.isDebugEnabled()) 
						{
							oLog.debug("Writing clipboard content into Wrapper " + getReference());
						}
						
						PRThread  thread = getThread();	
						// setup a Public API wrapper	
						PublicAPI tools = null;
						boolean isExecutableCreated = false;
						try	{
							if (thread != null) 
							{
								tools = thread.getPublicAPI();
								if (tools == null) 
								{
									tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
									isExecutableCreated = true;
								}
							}

							// indexOf() is 1-based, so the Java list gets indexOf() - 1; the third
							// element (indexOf() == 3) is removed at Java index 2.
							if (isListElement()) {
								((PRObjectWrapperExtended)parentWrapper).prRemove(tools, this.getParentProperty(), this.getParentProperty().getName(), indexOf() - 1);
							} else {
								((PRObjectWrapperExtended)parentWrapper).prRemove(tools, lThis.mPageValue, getName(), false, aTrackChange, aOverrideReadOnly);
							}

						} catch (PRRuntimeException ex) {
							// Runtime exceptions pass through unchanged; any other exception is
							// wrapped once with the property reference.
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prAdd(contentPage) for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
						} finally {
							// Only an executable created here is popped; one obtained from the
							// thread belongs to the thread.
							if (isExecutableCreated && (tools != null)) 
							{
								((IExecutable)tools).pop();
							}
						}
					}
				}

				// The old page is detached from this property and its top-level cache is cleared,
				// so it no longer resolves through this clipboard tree.
				lThis.clearMessages(aClearMessages, true);
				lThis.mPageValue.setParent(null);
				lThis.mPageValue.setTopLevelPageCache((ClipboardPage)null);
			}

			ClipboardPageAPI sourcePage = inputPage;
						
			// A page of another implementation is copied into a fresh page acquired for lThis, so
			// mPageValue always ends up a ClipboardPageImpl.
			if (!(inputPage instanceof ClipboardPageImpl))
			{
				ClipboardPage page = ClipboardPageFactoryImpl.acquire(lThis);
				((ClipboardPageBase)page).replace(inputPage, true);  
							
				sourcePage = (ClipboardPageImpl) page;
			}
			else
			{
				// A page that already has a parent is copied, so one page object is never attached
				// under two parents.
				if (inputPage.getParent() !=null)
				{
					// makeCopy 
					sourcePage = (ClipboardPageImpl)inputPage.copy(isReadOnly(), false, this);
				}
				else
				{
					ClipboardPage propParent = getParentPage();
					// find the top page of the parent chain
					while(propParent != null && propParent.getParentPage() != null)
					{
						 propParent = propParent.getParentPage();
					}
					// If the incoming page is the top page of this property's own parent chain, it
					// is copied rather than adopted; adopting it would make the page a descendant
					// of itself.
					if (propParent != null && propParent == inputPage)
					{
						sourcePage = (ClipboardPageImpl)inputPage.copy(isReadOnly());
					}
					else 
					{
						if (wrapper != null && inputPage.isSpecialJavaPage() && !lThis.isSpecialJavaProperty()) 
						{
							// just copy incoming Java Page that is not bound to clipboard to replace an ordinary Page Property
							sourcePage = (ClipboardPageImpl)inputPage.copy(isReadOnly());						
						}
						else
						{
							// In the remaining case the caller's page object is adopted without a
							// copy; later changes through either reference affect the same page.
							sourcePage = (ClipboardPageImpl)inputPage;
						}
					} 
				}
			} 

			// The incoming page might have Embed_ or Embed-, without regard to the current property
			if (sourcePage!=null && sourcePage.isSpecialJavaPage() != lThis.isSpecialJavaProperty())
			{
				boolean toJavaPage = lThis.isSpecialJavaProperty();
				sourcePage.setAsSpecialJavaPage(toJavaPage, true);
			}

			lThis.mPageValue = (ClipboardPageImpl) sourcePage;
			lThis.mPageValue.setParent(lThis);
			lThis.mPageValue.setName(null, true);
			lThis.setmValueIs('I');
																		
			if (aSetJavaWrapper)
			{
				if (wrapper != null)
				{
					PRObjectWrapper parentWrapper = getParentJavaObject();
					if (parentWrapper != null)
					{
						//if there's a declaring wrapper perform the call to prSet;
						if(oLog.isDebugEnabled())
							oLog.debug("setting Java object value for " + getReference());
						PRThread  thread = getThread();	
						// setup a Public API wrapper	
						PublicAPI tools = null;
						boolean isExecutableCreated = false;

						try
						{
							if (thread != null) 
							{
								tools = thread.getPublicAPI();
								if (tools == null) 
								{
									tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
									isExecutableCreated = true;
								}
							}

							if (isListElement()) {
								parentWrapper.prSet(tools, this, this.getParentProperty().getName(), indexOf() - 1, wrapper);
							} else {
								parentWrapper.prSet(tools, this, this.getName(), wrapper);
							}
						}
						catch (PRRuntimeException ex) 
						{
							throw ex;
						} 
						catch (Exception ex) 
						{
							throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page "+ getReference() + ".  Message: " + ex.getMessage(), ex);
						} finally
						{
							if (isExecutableCreated && (tools != null)) 
							{
								((IExecutable)tools).pop();
							}
						}
					}
				}

				// Java Property of .prAdd(String,currentcontentpage)
				else if (isSpecialJavaProperty() && !inputPage.isEmpty()) 
				{
					// Content being added into object
					PRObjectWrapper parentWrapper = getParentJavaObject();
					if (parentWrapper != null && parentWrapper instanceof PRObjectWrapperExtended) 
					{
						if(oLog.isDebugEnabled()) 
						{
							oLog.debug("Writing clipboard content into Wrapper " + getReference());
						}
						PRThread  thread = getThread();	
						// setup a Public API wrapper	
						PublicAPI tools = null;
						boolean isExecutableCreated = false;
						try	{
							if (thread != null) 
							{
								tools = thread.getPublicAPI();
								if (tools == null) 
								{
									tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
									isExecutableCreated = true;
								}
							}

							if (isListElement()) {
								((PRObjectWrapperExtended)parentWrapper).prAdd(tools, this.getParentProperty(), this.getParentProperty().getName(), indexOf() - 1, inputPage );
							} else if (isGroupElement()) {
								((PRObjectWrapperExtended)parentWrapper).prAdd(tools, this.getParentProperty(), this.getParentProperty().getName(), getName(), inputPage );
							} else {
								((PRObjectWrapperExtended)parentWrapper).prAdd(tools, this, getName(), inputPage );
							}
						} catch (PRRuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prAdd(contentPage) for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
						} finally {
							if (isExecutableCreated && (tools != null)) 
							{
								((IExecutable)tools).pop();
							}
						}
					}
				}
			}// is Set javaWrapper
						 
			// The page class from the dictionary is applied only to an empty page or a Java page,
			// and only in mode 'S'.
			if ((lThis.mPageValue.isEmpty() || lThis.mPageValue.isSpecialJavaPage()) && 
					checkMode() == 'S') 
			{

				// load the dictionary definition to see if it defines a page class
				lookupDictionaryDefinition(true, null, true);
				
				// get ObjClass if the class name of the page was defined for property in Definition Editor
				String pageClass = getPropertyInfo().getSpecificEmbeddedPageClass();
				// An empty class name means the definition names no page class, so nothing is set.
				if (pageClass.length() > 0) {
					// set the page class from propertyInfo if the object class is not already set on Page / Wrapper attached to that property
					String objClass = null;
					if (lThis.mPageValue.isSpecialJavaPage()) {
						objClass = lThis.mPageValue.getString("pxObjClass");
					}
					// A Java page that already reports a pxObjClass keeps it; only a missing or
					// empty class is filled in.
					if (objClass == null || objClass.isEmpty()) {
						boolean isReadOnly = isReadOnlyFlag();
						if (checkMode() == 'S') {
							lThis.mPageValue.putStringOverride("pxObjClass", pageClass, isReadOnly, true, !isReadOnly, false, true);
						}
					}																				
				}
			}

			// for a group member set pxSubscript
			ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) lThis.getParentProperty();
			// A page under a group gets pxSubscript equal to its own property name.
			if (parentProp != null && parentProp.checkMode() == 'G')
			{
				boolean isReadOnly = isReadOnlyFlag();
				lThis.mPageValue.putStringOverride("pxSubscript", lThis.getName(), isReadOnly, true, !isReadOnly, false, true);
			}

			// for a list member set pxListSubscript, except for reference properties
			if (gAutoListSubscript && isListElementFlag() && parentProp != null && parentProp.checkMode() == 'L' && !lThis.hasReference())
			{
				boolean isReadOnly = isReadOnlyFlag();
				lThis.mPageValue.putStringOverride("pxListSubscript", Integer.toString(indexOf()), isReadOnly, true, !isReadOnly, false, false);
			}

			// the parent page may be null here
			ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
			// The cache is set to null when there is no parent page.
			lThis.mPageValue.setTopLevelPageCache(parentPage == null ? null : parentPage.getTopLevelPage("Code-"));

			// if the incoming page has messages, 
			// Set "HasPageMessages" flag as true on container object. 
			// In TopLevelPage/page calling getPageMessages() will 
			// correctly account that flag
			if(lThis.mPageValue.getMessageListWithSourceIDs() != null &&
					!lThis.mPageValue.getMessageListWithSourceIDs().isEmpty()){

				ClipboardPageAPI topPage = (ClipboardPageAPI)lThis.mPageValue.getTopLevelPage();
				if(topPage == null) { //mPageValue.getParent == null 
					topPage = lThis.mPageValue;
				}
				topPage.setFlagForPageMessagesInChildPages(true);
			}
		}
		// lThis is still null here only after the 'J' branch.
		if(lThis == null)
		{
			lThis = (ClipboardPropertyImpl) getThis(false, theMode != 'S' && theMode != 'L');
		}
		// A change is tracked only if the caller asks for it and the thread tracks changes.
		lThis.noteChangeToValue(aTrackChange && threadTrackChanges(), null, false);
	}

	/**
	 * Note regarding aNativeValue: It will contain aValue in its native representation.
	 */
	protected void setStringValueOverride(String aValue, Object aNativeValue, boolean aOverrideReadOnly,
			boolean aTrackChange, boolean aClearMessages, char theMode)
	{
		// A blank or whitespace-only value leaves the mode at '?', and such a value is still
		// stored as a string below.
		if (theMode == '?')
		{
			String noWhitespace = aValue.trim();
			if (noWhitespace.length() > 0)
			{
				theMode = 's';
				setMode(theMode);
			}
		}

		String oldValue = null;
		if (isString())
		{
			// oldValue is only read in string mode; otherwise it stays null, and the constraint
			// messages are then always cleared.
			oldValue = (String) getValue('s', true);
		}

		//check pxObjClass property on page
		if (mName != null && mName.equals("pxObjClass") && checkMode() == 's'){
			// The warning does not stop the write; the update below still runs and also changes
			// the page class.
			if (!oldValue.equals(aValue) && oLog.isWarnEnabled()){
				oLog.warn(mName + " property is reserved. Cannot update to DesiredValue: " + aValue);
			}
		}		
		//getThisLocal should be called before the set operation
		ClipboardPropertyImpl lThis = getThisLocal(theMode);

		if (theMode == 'J')
		{
			setJavaObjectValue(aValue, aClearMessages, aOverrideReadOnly);
		}
		else if (theMode == 's' || theMode == 'r' || theMode == '?')
		{
			// clear all property messages when a string value is set; constraint messages only if the value changes
			boolean clearConstraintMessages = !aValue.equals(oldValue);
			if(aClearMessages) {
				lThis.clearMessages(aOverrideReadOnly, true, clearConstraintMessages, true);
			}
			lThis.setmValueIs('I');
			boolean setInJava = false;
			//if the mode of the property is r then we must first see if it is a special Property on the object Property
			if(theMode == 'r' || isSpecialJavaProperty())
			{
				// A value the Java object does not accept (false returned) falls back to the
				// clipboard string.
				setInJava = setJavaPropertyValue(aValue);
			}
			if(!setInJava)
			{
				if (aValue.length() == 0)
				{
					aValue = ""; 
				}
				lThis.setPropertyValue(aValue, aNativeValue);

				//On the "pxObjClass" property of a Page, update the page's class
				ClipboardObject parent = getParent();
				// Setting pxObjClass on a page also updates that page's class name.
				if (parent instanceof ClipboardPage && "pxObjClass".equals(mName)) 
				{
					((ClipboardPageImpl)parent).setClassName(aValue);
				}
			}
		}
		else
		{
			// In page modes the string is taken as the class name of a new page.
			if (!isPage())
			{
				throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "setValueOverride(Object)", "a String or Page");
			}

			// An empty string leaves the current page in place.
			if (aValue.length() > 0)
			{
				if (lThis.mPageValue != null)
				{
					lThis.clearMessages(aClearMessages, true);
					lThis.mPageValue.removeExpandedPage();
					lThis.mPageValue.setTopLevelPageCache((ClipboardPage)null);
				}
				// The old page's expanded cache and top-level cache are cleared before a new page
				// replaces it.
				lThis.mPageValue = (ClipboardPageImpl) newPage();
				lThis.mPageValue.setParent(lThis);
				lThis.mPageValue.putString("pxObjClass", aValue);
				lThis.setmValueIs('I');

				// A page whose class extends the Java embed class gets its Java object created at
				// once.
				if(lThis.mPageValue.extendsEmbedJavaClass()){
					lThis.mPageValue.createJavaPageObject(getThread());
				}					

			}

			// for a group member set pxSubscript
			ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
			if (parentProp != null && parentProp.checkMode() == 'G')
			{
				boolean isReadOnly = isReadOnlyFlag();
				lThis.mPageValue.putStringOverride("pxSubscript", lThis.getName(), isReadOnly, true, !isReadOnly, false, true);
			}

			// for a list member set pxListSubscript, except for reference properties
			if (gAutoListSubscript && isListElementFlag() && parentProp != null && parentProp.checkMode() == 'L' && !lThis.hasReference())
			{
				lThis.mPageValue.putString("pxListSubscript", Integer.toString(indexOf()));
			}
			
            // if the incoming page has messages, 
            // Set "HasPageMessages" flag as true on container object. 
            // In TopLevelPage/page calling getPageMessages() will 
            // correctly account that flag
            if(lThis.mPageValue != null && lThis.mPageValue.getMessageListWithSourceIDs() != null &&
                    !lThis.mPageValue.getMessageListWithSourceIDs().isEmpty()){

                ClipboardPageAPI topPage = (ClipboardPageAPI)lThis.mPageValue.getTopLevelPage();
                if(topPage == null) { //mPageValue.getParent == null 
                    topPage = lThis.mPageValue;
                }
                topPage.setFlagForPageMessagesInChildPages(true);
            }
		}
		if(lThis == null)
		{
			lThis = getThisLocal(theMode);
		}
		// oldValue goes to change tracking, so the earlier value can be recorded.
		lThis.noteChangeToValue(aTrackChange && threadTrackChanges(), oldValue, false);
	}

	/**
	 * Shared with setClipboardValueOverride: only modes 'S' and 'L' pass false as the second
	 * argument of getThis.
	 */
	private ClipboardPropertyImpl getThisLocal(char theMode)
	{
		ClipboardPropertyImpl  lThis = (ClipboardPropertyImpl) getThis(false, theMode != 'S' && theMode != 'L');
		return lThis;
	}

	/**
	 * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#clearValue()
	 */
	@Override
	public void clearValue()
	{
		this.clearValue(false);
	}

	protected void clearValue (boolean aOverrideReadOnly)
	{

		// A reserved property may be cleared only when it is already empty; a protected one never.
		if (hasAccessReserved() && !isEmpty(true))
		{
			throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is reserved");
		}
		if (hasAttrProtected())
		{
			throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is protected");
		}
		// The read-only check is skipped when overridden, and always for a lightweight list.
		if (!aOverrideReadOnly && isReadOnly() && !isLightWeightList()) 
		{		
			throw new ReadOnlyException(getReference(), getClass().getName(), "clearValue()");
		}

		//lookup definition now, for code below
		lookupDictionaryDefinition();

		char mode = checkMode();		
		if (!isEmpty(true)) 
		{
			String oldValue = null;

			switch (mode)
			{
			case 'G':
			case 'O':
			case 'U':
			case 'g':

				ClipboardPage groupValue = getPageValueIfPresent();
				if (groupValue!=null)
				{
					// This sets the functionality of grouped member clearValue() to remove the subscript and the child
					// page, and not to clear the child's internals field.
					Set propNames = groupValue.keySet();
					Iterator iterator = propNames.iterator();
					while(iterator.hasNext())
					{
						String propName = (String)iterator.next();
						// A group is cleared by removing each subscript, not by emptying the
						// member pages.
						this.remove(propName);
					}

				}
				break;

			case 'L':
			case 'l':
			case 'o':
			case 'u':
			case 'y':
				// Elements are removed from the highest index down so the remaining indexes do not
				// shift; with size 3 it removes 3, 2, 1.
				int size = size();
				for (int i=size;i>0;i--)
				{
					this.remove(i);
				}
				break;

			// A single page is kept and only its subscripts and expanded cache are dropped.
			case 'S':

				ClipboardPageBase pageValue = (ClipboardPageBase)getPageValueIfPresent();


				if (pageValue!=null)
				{
					//this has a pageValue, keep it but remove the subscript if any.
					//the reason for this is that with the normal set/get mode, the pro
					//administrator would access this property, which would create an
					//empty page.  It's just better to keep that there if it's commonly
					//used.

					ClipboardProperty prop = getParentProperty();
					if (prop != null && prop.isGroup())
					{
						pageValue.remove("pxSubscript");
					}

					if (gAutoListSubscript && prop != null && prop.isList())
					{
						pageValue.remove("pxListSubscript");
					}

					//this .removeExpandedPage() is called so that the cached expanded page is reset, so that
					// things like tagnames get reset when appropriate.
					pageValue.removeExpandedPage();   //get rid of stored internal value and clear stored data.
				}
				break;

			case 'r':

				// The Java-side value is also reset to an empty string, and the old value is kept
				// for change tracking.
				oldValue = (String) getValue('s', true);
				this.setJavaPropertyValue("");
				break;

			case 's':
				oldValue = (String) getValue('s', true);	
				break;

			default:
				break;
			}

			clearInternalValue(); //clear Internal Values

			// Change tracking is always requested here, whatever the thread setting.
			noteChangeToValue(true, oldValue,false);
		}

		// Messages are cleared even when the property was already empty.
		clearMessages(true, true); //empty list afterwards

		// Only list modes 'y' and 'L' clear the Java side too.
		if ((mode == 'y') || (mode == 'L'))
		{
			boolean removeFromObject = true;
			PRThread thread = this.getThread();

			//only call Java prClear on the declaring page if the object's class extends EmbedJava, 
			//otherwise the entire list may be cleared unintentionally
			if ((mode == 'L') && !extendsEmbedJava(false) && !isSpecialJavaProperty()) 
			{
				removeFromObject = false;
			}

			if (removeFromObject)
			{							
				// first check if a special java property
				// if the java property is an embedded java object on a page,
				//  then we need to get the reference to the pagewrapper (a convenience features of the DD list component)
				PRObjectWrapper wrapper = getJavaPageWrapper();
				if (wrapper == null)
				{
					wrapper = getParentJavaObject();
				}

				if (wrapper != null)
				{
					//if there's a declaring wrapper:
					// setup a Public API wrapper
					boolean isExecutableCreated = false;
					PublicAPI tools = null;
					try 
					{
						if (thread != null) 
						{
							tools = thread.getPublicAPI();
							if (tools == null) 
							{
								tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
								isExecutableCreated = true;
							}
						}

						if(oLog.isDebugEnabled())
							oLog.debug("clearing Java Property/Page List " + getReference());
						wrapper.prClear(tools, this, getName());
					}
					catch (PRRuntimeException ex) 
					{
						throw ex;
					} catch (Exception ex) 
					{
						throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prClear() for Java Property/Page List " + getName() + ".  Message: " + ex.getMessage(), ex);
					} finally 
					{
						if (isExecutableCreated && (tools != null)) 
						{
							((IExecutable)tools).pop();
						}
					}
				}
			}
		}
	}

	@Override
	public Object getValue (char aMode, boolean aAvoidAutoChain)
	{
		return getValue(aMode, aAvoidAutoChain, null);
	}

	@Override
	Object getValue (char aMode, boolean aAvoidAutoChain, ClipboardPropertyAPI aThis)
	{
		switch (aMode)
		{
		case 'J':
			// Mode 'J' returns the stored Java object with no lookup.
			return getmObjectValue();

		case 'S':
			// getThis() may resolve to another property; its page is returned, after autopopulate
			// may attach a Java wrapper.
			ClipboardPropertyAPI llThis = aThis != null ? aThis : getThis();
			if(llThis instanceof ClipboardPropertyImpl)	{

				ClipboardPropertyImpl lThis = attachJavaWrapperIfAutopopulate(llThis);

				return lThis.mPageValue;
			} else {
				/**
				* getThis() may return a clipboard property of another implementation. 
				* Avoid the cast exception and let that property return its own value. 
				*/ 
				return llThis.getValue(aMode);
			}

		case 's':
	        // Autochaining is skipped when the caller asks for it and for read-only properties.
	        if (!aAvoidAutoChain && !isReadOnlyFlag()) 
	        {
	            // if the value needs a dictionary lookup in order to resolve relative references
	            // or a pages tagnames then ensure those are performed before returning the value
		        autoChain();
	        }

			if (isReferenceFlag()) 
			{
				ClipboardPropertyAPI lThis = aThis != null ? aThis : getThis();
				// if we are calling getValue on same object, we may have recursive startup issues
				// if setting up list tools, so avoid that.
				if (aThis == null && Objects.equals(this, lThis))
				{
					return "";
				}
				// For a read-only target the aAvoidAutoChain flag is not passed on.
				return lThis.isReadOnly() ? lThis.getValue(aMode) : lThis.getValue(aMode, aAvoidAutoChain);
			}

			//if the mode of the property is r then we must first see if it is a special Property on the object Property
			if (mInfo.getMode() == 'r')
			{				
				String value = this.getJavaPropertyValue();
				return value != null ? value : "";
			}
			else if (this.isSpecialJavaProperty())
			{
				// pass aAvoidAutoChain on so chaining can be avoided
				String value = this.getJavaPropertyValue(aAvoidAutoChain);
				// A null Java value falls back to the stored string.
				if (value != null)
				{
					return value;
				}
			}
			// A missing string is stored as "" first, so mode 's' never returns null.
			if (mStringValue == null)
			{
				this.setPropertyValue("");
			}
			return mStringValue;

		default:
			// Only 'J', 'S' and 's' are valid; any other mode throws.
			throw new InvalidParameterException("aMode", this.getClass().getName(), "getValue(char)", "invalid mode '"+aMode+"'.  Only JavaObject, String, or Page is allowed");
		}
	}
}
