package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.HashMap;

/**
 * A page whose properties sit in mContent by name. When mActivePropertyStream is set, values are
 * expanded out of it on demand.
 */
public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage
{
  private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);
  
  /**
   * Maps property name to property. put sets each stored property's parent to this page.
   */
  HashMap mContent;

  /**
   * Null when the page has no backing stream.
   */
  StorageStream mActivePropertyStream;

  private String getAttributeFromPropertyInfo(String propName, ImmutablePropertyInfo propInfo)
  {
  	if (propName.endsWith(")"))
  	{
	  	/* subscripted element: use the scalar mode of the aggregate property */
   		propInfo = PropertyInfoBase.convertAggregateModeToScalar(propInfo);
    }

    String entryCode = propInfo.getEntryCode();
    StringBuilder buff = StringBuilderFactory.acquire(8);
    buff.append("@Z:").append(entryCode).append(":");
    String attr = StringBuilderFactory.exchangeForString(buff);
    return attr;
  }
	 	
  /**
   * The first page name "top" gives the top-level page, "parent" gives the parent page, empty
   * gives this page, and any other name is looked up on the thread. "top" and "parent" match
   * regardless of case. No thread, or no such page, throws NoSuchReferenceException.
   */
  private ClipboardPageImpl getTopPageForReference(String aReference)
  {
  	String topPageName = PropertyReferenceImpl.getFirstPage(aReference);
		ClipboardPageImpl topPage = null;
		if (topPageName.equalsIgnoreCase("top"))
		{
      topPage = (ClipboardPageImpl)getTopLevelPage("Code-");
		}
		else if (topPageName.equalsIgnoreCase("parent"))
		{
			topPage = (ClipboardPageImpl)getParentPage();
      if (topPage == null)
        throw new NoSuchParentForReferenceException("Top level page of reference " + aReference + " cannot be resolved.");
		}
		else if (topPageName.length() == 0)
		{
			topPage = this;
    }
    else
    {
      PRThread thread = getThread();
      if (thread != null)
        topPage = (ClipboardPageImpl)thread.getPage(topPageName);
		}
	      
		if (topPage == null) throw new NoSuchReferenceException("Top level page of reference " + aReference + " cannot be resolved.");
		return topPage;
  }

  @Override
  public int size(String aReference)
  {
    if (aReference == null) throw new InvalidParameterException("aReference", getClass().getName(), "size(String)", "cannot be null.  page: " + getReference());
    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    int size = -1;
	    
    if (propName != null)
    {
      // A stream that resolves complex references answers the size itself. Otherwise the property
      // is expanded into mContent for the lookup below. A negative stream answer also falls
      // through to mContent.
      if (mActivePropertyStream != null)
      {
        if (mActivePropertyStream.canHandleComplexReferences())
        {
          size = mActivePropertyStream.size(propName);
            }
        else
          expand(propName);
      }
      
      if (size < 0)
      {
        ClipboardPropertyImpl prop = (ClipboardPropertyImpl)mContent.get(propName);
        if (prop != null)
          size = prop.size();
      }
  	}
    else
    {
      // We have a complex reference
      aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
      PropertyReferenceImpl aRef = PropertyReferencePoolImpl.get(aReference);
      
      // If the reference starts with a page name, remove it.
      int len = aRef.getTopLevelPageName().length();
	    // aRef was built from the full reference, so it still holds the page name being stripped
	    // here.
	    if (len > 0) aReference = aReference.substring(len, aReference.length());
	    
      ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);
      
      // if there is an unexpanded property in the reference, we must resolve it, checking the streaming data if present
      StringBuilder remainingReference = StringBuilderFactory.acquire(256);
			// getDeepestExpandedPage writes the still unresolved tail into remainingReference. If
			// it returns the top page itself nothing was resolved, so the buffer goes back to the
			// factory unused. Either way the buffer is handed back exactly once.
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aRef, true, remainingReference);
			String remainingRef = "";
			if (deepestExpandedPage == topPageForReference)
			{
				remainingRef = aReference;
        StringBuilderFactory.release(remainingReference);
			}
			else
			{
        remainingRef = StringBuilderFactory.exchangeForString(remainingReference);				
			}

      propName = PropertyReferenceImpl.getNameIfAtomic(remainingRef);

      if (propName != null)
        size = deepestExpandedPage.size(propName);
      else if (deepestExpandedPage.mActivePropertyStream != null)
      {
        if (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
        {
          size = deepestExpandedPage.mActivePropertyStream.size(remainingRef);
        }
        else
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl)deepestExpandedPage.getProperty(remainingRef);
          size = prop.size();
        }
      }
    }

    // -1 means "not found", so a missing property reports 0.
    return size < 0 ? 0 : size;
	}
	 
  /*
   * See ClipboardPage.getStringIfPresent(String).
   */
  @Override
  public String getStringIfPresent(String aReference)
  {
    return getStringIfPresent(aReference, false);
  }
  
  /*
   * See ClipboardPage.getStringIfPresent(String, boolean).
   */
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain, false, null);
  }
  
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean aIsSimpleReference)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain, aIsSimpleReference, null);
  }
  
  /*
   * See ClipboardPage.getStringIfPresent(String, boolean, PropertyReference.I).
   */
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain, false, theReference);
  }
  
  /*
   * Same as getStringIfPresent(String, boolean, PropertyReference.I); aIsSimpleReference skips the atomic-name check.
   */
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean aIsSimpleReference, PropertyReference.I theReference)
  {
 
    if (aReference == null || aReference.length() == 0) throw new InvalidParameterException("aReference", getClass().getName(), "getProperty(String, char)", "cannot be null or blank.  page: " + getReference());
    if ("".equals(aReference)) return null;
    
    String propName = null;
		
    // The caller asserts aReference is a plain property name, so parsing is skipped.
    if (aIsSimpleReference)
    {
      propName = aReference;
    }
		else
    {
		  propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    }
    
		if (propName != null)
    {
      ClipboardPropertyAPI cProp = (ClipboardPropertyAPI) mContent.get(propName);
			
      if (cProp == null)
      {
        // Not in mContent: try the Java page getter, the stream and auto-chaining, without failing
        // when absent.
        String value = getStringAndChain(propName, true, theReference, aAvoidAutoChain, true);

        if (value != null)
        {
          return value;
        }
        else if (propName.equals("pxObjClass"))
        {
          /* no pxObjClass property - answer the page's class name */
          return getClassName();
  	    }
        else if (isJavaProperty(propName))
        {
          /* read the Java property through getProperty */
          return ((ClipboardPropertyAPI)getProperty(true, propName, 'r')).getStringValue(aAvoidAutoChain);
        }
        /* Not present - look it up with getIfPresent */
        else
        {
          cProp = (ClipboardPropertyAPI)getIfPresent(propName, aAvoidAutoChain, false);
          if (cProp == null)
            return null;
        }
      }
      return cProp.getStringValue(aAvoidAutoChain);
    }
    else
    {
      if (theReference == null) theReference = PropertyReferencePoolImpl.get(aReference);
      
      // && binds tighter than ||, so a special Java page alone is enough. Otherwise both
      // conditions must hold: the reference has no leading page name and this page's stream can
      // resolve complex references. All other references walk the pages through the reference
      // object.
      if (theReference.getTopLevelPageName().length() == 0 &&
          (mActivePropertyStream != null &&
          mActivePropertyStream.canHandleComplexReferences() || isSpecialJavaPage()))
      {
        aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
        String value = getStringAndChain(aReference, false, theReference, aAvoidAutoChain, true);
        return value;
      }
      else
      {
        return theReference.getStringIfPresent(this, aAvoidAutoChain, null);
      }
    }
  	
  }

  /**
   * Lookup order is the special Java page getter, then the stream (only while it is not fully
   * expanded), then the reference object for complex references, then auto-chaining. aIfPresent
   * selects getStringIfPresent over getString.
   */
  private String getStringAndChain(String aReference, boolean aSimpleReference, PropertyReference.I refIfComplex, boolean aAvoidAutoChain, boolean aIfPresent)
  {
    ClipboardPageImpl chainingPage = this;
    PropertyReferenceImpl ref = (PropertyReferenceImpl) refIfComplex;
    String propRef;
    if (aSimpleReference)
    {
      propRef = aReference;
    } 
    else
    {
      // if there is an unexpanded property in the reference, we must resolve it, checking the streaming data if present
      StringBuilder remainingReference = StringBuilderFactory.acquire(256);
      chainingPage = getDeepestExpandedPage(ref, true, remainingReference);
      if (chainingPage == this)
      {
        propRef = aReference;
        StringBuilderFactory.release(remainingReference);
      }
      else
      {
        propRef = StringBuilderFactory.exchangeForString(remainingReference);
      }
    }

    // if we have a Java Page make sure we call the prop get methods for the reference
    String value = null;
    if (chainingPage.isSpecialJavaPage())
      value = chainingPage.getSpecialJavaPropertyValue(propRef);

    // use a new reference if we changed chaining pages
    if (chainingPage != this)
      ref = PropertyReferencePoolImpl.get(propRef);

    if (value == null && chainingPage.mActivePropertyStream != null && !chainingPage.mActivePropertyStream.isFullyExpanded())
    {
      value = chainingPage.mActivePropertyStream.getStringValue(propRef, ref);
    }

    // A simple name that is held in mContent returns null here without auto-chaining. A complex
    // reference is resolved by the reference object against chainingPage.
    if (value == null && (!aSimpleReference || chainingPage.mContent.get(propRef) != null))
    {
      // Recurse on non-atomic references
      if (!aSimpleReference)
      {
        // a two-element reference without a subscript needs no embedded page resolution
        boolean aResolveEmbededPages = true;
        // A two-element reference whose second element has no subscript needs no embedded page
        // resolution.
        if (ref.size() == 2)
        {
          if (!ref.getElement(1).hasSubscript())
            aResolveEmbededPages = false;
        }
        
        if (aIfPresent)
          return ref.getStringIfPresent(chainingPage, aAvoidAutoChain, aResolveEmbededPages, null);
        else
          return ref.getString(chainingPage, aAvoidAutoChain, aResolveEmbededPages);
      }
    }
    else if (!aAvoidAutoChain)
    {
      String chainedValue;
      if (aSimpleReference)
      {
        chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, this, null, value);
      }
      else
      {
        chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, null, chainingPage, value, ref);
      }
      if (chainedValue != null)
        return chainedValue;
    }
    return value;
  }

  @Override
  public Object getObject(String aReference)
  {
    return getProperty(aReference, 'J').getObjectValue();
  }

  @Override
  public ClipboardPage getPage(String aReference)
  {
    return getProperty(aReference, 'S').getPageValue();
  }

	
  @Override
  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aAddToWrapper)
  {
    put(aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly, false, aAddToWrapper);
  }
    
  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aSkipValidIdentifierCheck, boolean aAddToWrapper)
	{
    put(false, aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly, aSkipValidIdentifierCheck, aAddToWrapper);
  }
	  
  @Override
  void put(boolean aIsAtomicReference, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aSkipValidIdentifierCheck, boolean aAddToWrapper)
	{
    if (aProperty == null) throw new InvalidParameterException("aProperty", getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot be null.  page: " + getReference());
    ClipboardPropertyAPI putProperty = (ClipboardPropertyAPI)aProperty;
	      
    String propName;
    // A name from storage form, or one the caller marks as atomic, is used as given without
    // parsing.
    if (aFromStorageForm || aIsAtomicReference)
      propName = aReference;
    else
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference);

    boolean aForbidReadOnly = true;
    if (!aBypassReadOnly && isReadOnly() && aForbidReadOnly)
		{
      throw new ReadOnlyException(getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)");
    }

    // A non-atomic reference is handed to the reference object, which puts the property on the
    // page it resolves to.
    if (propName == null)
		{
      PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
      ref.put(this, putProperty);
    }
		else
		{
			ClipboardPropertyImpl existingProperty = null;
      PRObjectWrapper wrapper = null; /* for restoring Java object reference */
      if (!aFromStorageForm)
      {
      	// mode 'r' properties may only be put on pages that extend the embedded Java class
        if (!propName.equals("pxObjClass"))
		    {
          char propMode = putProperty.getMode();
          if(propMode == 'r' && 
            !extendsEmbedJavaClass())
          {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClassName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "any non-" + PropertyInfoImpl.getModeName('r'));
          }
        }
		  	  
			  // a Page Group only takes pages (or strings), a String Group only strings
			  if (isGroup() && !putProperty.isUnknown())
			  {
          if (isPageGroup())
			    {
            if (putProperty.isGroup())
	          {
              throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
			      }
            else if (!putProperty.isPage() && !putProperty.isString())
            {
              throw new WrongModeException(aProperty.getReference(), aProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
			      }
          }
          else if (isStringGroup() && !((ClipboardPropertyImpl)putProperty).isString())
          {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "String", getReference() + " is a String Group");
		      }
			  }
	   			
        // expand brings the current value out of the stream into mContent, so the equality,
        // reserved and protected checks see it.
        existingProperty = (ClipboardPropertyImpl)expand(propName);
				
        if (existingProperty != null)
	      {
				  // if new put does not modify the value then return
				  if (putProperty.equals(existingProperty)) return;
				  
          // On a synchronized page the existing property takes the new value and becomes the one
          // put. The reserved and protected checks below apply only to unsynchronized pages.
          if (isSynchronized())
          {
            existingProperty.mimic(aProperty);
            putProperty = existingProperty;
          }
          else
	        {
				    // a reserved property that already has a value may not be replaced
            if (existingProperty.hasAccessReserved() && !existingProperty.isEmpty() && !aBypassReadOnly)
		        {
              // We have a Reserved access property - are we setting to the SAME string value?
              if (existingProperty.isString() && putProperty.isString())
              {
                if (existingProperty.getStringValue().equals(putProperty.getStringValue()))
                  return; // Yes - do nothing.
              }
              throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is reserved");
		        }
			  	  
				    // a protected property may not be replaced
            if (existingProperty.hasAttrProtected())
  		      {
              throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is protected");
            }
          }
			  }
			  // keep the Java object of an embedded Java page value
        if (putProperty.checkMode() == 'S')
        {
          ClipboardPageAPI pageValue = (ClipboardPageAPI)putProperty.getPageValue();
          if (pageValue.extendsEmbedJavaClass() || pageValue.isSpecialJavaPage())
            wrapper = pageValue.getAttachedJavaObject(false);
        }
        else if(isPageGroup() && putProperty.checkMode() == 's') {
          // in a page group, replace a scalar by a page whose pxObjClass is that scalar's value
          String className = putProperty.getStringValue();
          putProperty = (ClipboardPropertyBase) ClipboardPropertyFactory.acquire(this);
          putProperty.getPageValue().putString("pxObjClass", className);
        }
      }
  
      
      if (putProperty.getParent() == null)
		    {
          if (!aFromStorageForm)
          {
            // if not from storage then make sure that you don't add your ancestor to your own page
      		    char propMode = putProperty.checkMode();
            // Only non-empty 'S', 'L' and 'G' mode properties can contain this page's ancestors.
            if ((propMode == 'S' || propMode == 'L' || propMode == 'G') && !putProperty.isEmpty(false, true))
          	{
              ClipboardObject pageParent = getParent();
          	    if (pageParent != null)
          	    {
                  // Walks up to the root ancestor of this page. If the page being put is that
                  // root, a copy is put instead, so the page never ends up inside its own tree.
                  for(ClipboardObject grandParent = pageParent.getParent(); grandParent != null; grandParent = pageParent.getParent())
	      	      pageParent = grandParent;
                  
                if (pageParent.equals(putProperty))
		            {
				          // in this case the client is trying to add the page parent as a property - thus create a copy to add instead
                  ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                  copyProp.mimic(putProperty);
                  putProperty = copyProp;
                }
			        }
  				    }
		      }
	    			    
				  // synchronization of property and page must match
				  if (putProperty.isSynchronized() != isSynchronized())
			    {
            throw new InvalidParameterException("aProperty", getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot put property \"" + propName + "\": synchronization does not match this page: " + getReference());
	      	}
				  
			    if (!aFromStorageForm)
			    {
            putProperty.setName(propName, false, false, aSkipValidIdentifierCheck);
			    }

            putProperty.setParent(this);
            mContent.put(propName, putProperty);
          }
          else
          {
          // if property belongs to another page make a copy instead
          if (existingProperty!= null && aTrackChange && existingProperty.isPage())
		      {
              ClipboardPage existingPageValue = existingProperty.getPageValueIfPresent();
                if(existingPageValue!=null){
		              ClipboardProperty pzIndexesProp = existingPageValue.getIfPresent("pzIndexes", true);
                    if(pzIndexesProp!=null)
                        if(pzIndexesProp.size()>0){
                            ClipboardPage topLevelPage = getTopLevelPage("Code-");
	                          if(topLevelPage!=null)
	                          {
                                ((ClipboardPageBase)topLevelPage).putStringOverride("pzReindex", "true",false, true, false, true);
	                               
                            }
                        }
                }
		      }
				  
          // A property that already has a parent is copied rather than moved, so it stays on its
          // own page. The duplicator's execute() runs only after the copy is named, parented and
          // in mContent.
          ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, putProperty, '?');
          ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
          copyProp.mimic(putProperty, referencePropertyDuplicator, this);
          putProperty = copyProp;

          putProperty.setName(propName, false, false, aSkipValidIdentifierCheck);

          putProperty.setParent(this);
          mContent.put(propName, putProperty);
			    
          referencePropertyDuplicator.execute();
		    }
				
      // remove this property from the list of changed properties
      if (existingProperty != null)
		  {
        // The replaced property leaves the change list and loses its parent.
        ChangedPropertyListsImpl.removeFromChangeList(existingProperty);
        existingProperty.setParent(null); // detach the replaced property
		  }

      ((ClipboardPropertyBase)putProperty).setTopLevelPageCache(getCachedTopLevelPage(), true);

      //populate the wrapper (Java object portion of embed java page) after putProperty has a parent
		  if (wrapper != null)
			{
        ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl)getParentProperty();
        // always use the attached Java object
        PRObjectWrapper thisWrapper = getAttachedJavaObject();
        if (thisWrapper != null)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("setting Java object value for " + parentProp.getReference());
          boolean isExecutableCreated = false;
          PublicAPI tools = null;
          try
          {
            PRThread thread = getThread();
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
              	/* no PublicAPI on the thread - get an executable instance for it, popped again below */
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
                isExecutableCreated = true;
              }
            }
            // With no thread, tools stays null and is passed to prSet as null. An executable
            // obtained here is popped in the finally block even when prSet throws.
            thisWrapper.prSet(tools, putProperty, putProperty.getName(), wrapper);
          }
          catch(PRRuntimeException ex)
          {
            // Engine exceptions pass through unchanged; anything else is wrapped with the page
            // reference.
            throw ex;
          }
          catch(Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
          }
          finally
          {
          	if(isExecutableCreated && tools != null)
          	{
          		((IExecutable)tools).pop();
          	}
          }
        }
			}
			
      // On a special Java page a '?' mode is resolved by getMode(), and the wrapper is updated
      // only when aAddToWrapper is set.
      if (isSpecialJavaPage())
	    {
        // resolve the mode if it is still unknown
        if (putProperty.checkMode() == '?')
        {
          putProperty.getMode();
        }
        if (aAddToWrapper)
		    {
          addToWrapper(aReference, putProperty, aTrackChange, aBypassReadOnly);
		    }
			}
			
			// keep page in sync if dealing with an instance class name
      boolean isInstanceClassName = "pxObjClass".equals(propName);
      // A pxObjClass string keeps the page's class name in step.
      if (isInstanceClassName && putProperty.checkMode() == 's')
			{
        setClassName(putProperty.getStringValue());
			}

      // PAGELIST and PAGEGROUP subpages - add our subscript property
		    boolean isPageList = isPageList();
		    boolean isPageGroup = isPageGroup();
		    // pxObjClass itself gets no subscript. A page group subpage gets pxSubscript set to
		    // the property name. A page list subpage gets pxListSubscript only when
		    // gAutoListSubscript is set. The nested put is atomic and bypasses read-only.
		    if (!isInstanceClassName && (isPageGroup || isPageList))
		    {
          ClipboardPropertyAPI subscriptProp = (ClipboardPropertyAPI) ClipboardPropertyFactory.acquire(this, 's', 0);
          subscriptProp.setValueOverride(propName, true, aTrackChange, true, false);
		    	
          if (isPageGroup)
			    {
            // page group - change the property name and add the property to the page!
            ((ClipboardPropertyImpl)subscriptProp).setName("pxSubscript", false, true);
            ((ClipboardPageImpl)putProperty.getPageValue()).put(true, "pxSubscript", subscriptProp, aTrackChange, false, true, false, aAddToWrapper);
        }
        else if (gAutoListSubscript && isPageList)
			    {
            ((ClipboardPropertyImpl)subscriptProp).setName("pxListSubscript", false, true);
            ((ClipboardPageImpl)putProperty.getPageValue()).put(true, "pxListSubscript", subscriptProp, aTrackChange, false, true, false, aAddToWrapper);
		    	}
	      }
				
	      if (!aFromStorageForm)
		    {
          // update streams if appropriate
          trackChangeForAJAXStreams(putProperty);
			    
          // A replacement re-tracks itself for the storage stream; a new property is only noted as
          // added.
          if (existingProperty != null && putProperty instanceof ClipboardPropertyBase)
            ((ClipboardPropertyBase)putProperty).trackChangesForStorageStream(this, false);
          else if (mActivePropertyStream != null)
            mActivePropertyStream.notePropertyAdded(propName, putProperty);
      }
			
	      if (aTrackChange)
	      {
          // A non-blank pxObjClass string tracks every first-level property instead of this one.
          if (isInstanceClassName && putProperty.checkMode() == 's' && !putProperty.getStringValue(true).equals(""))
          {
            trackAllFirstLevelProperties();
          }
          else
          {
            trackChange(putProperty, existingProperty);
          }
        }
      
      // The stored property takes this page's read-only flag and special Java marker.
      putProperty.setIsReadOnly(isReadOnlyFlag());
		                  
      // record whether it is a special Java property
      putProperty.setAsSpecialJavaProperty(isSpecialJavaPage());

      }
      }

  private void trackChange(ClipboardPropertyAPI putProperty, ClipboardPropertyImpl existingProperty)
  {
    // With the setting on, a new 's' mode property is not tracked. A replacement, or any other
    // mode, still is.
    if (ClipboardSettings.gAvoidChangeTrackingForNewScalarProperty)
    {
      trackChangeOnlyForNonScalarProperties(putProperty, existingProperty);
    }
    else
    {
      trackChange(putProperty);
    }
  }

  private void trackChangeOnlyForNonScalarProperties(ClipboardPropertyAPI putProperty, ClipboardPropertyImpl existingProperty)
  {
    if (isAnExistingProperty(existingProperty) || isNotAScalarProperty(putProperty))
    {
      trackChange(putProperty);
    }
  }

  private boolean isNotAScalarProperty(ClipboardPropertyAPI putProperty)
  {
    return putProperty.checkMode() != 's';
  }

	 
}
