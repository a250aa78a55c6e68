package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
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
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{
    protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);
    private ClipboardPageImpl mPageValue;
    
    @Override
    public void addToList(boolean usePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream)
    { 
      // Virtual lists skip the read-only, reserved, protected and null checks below. A property
      // value is unwrapped to its page so the same page object is added, not a copy. Any value
      // that is not a page fails the cast.
      if (isLightWeightList())
      {
        if (aValue instanceof ClipboardProperty)
        {
          // If a property is passed in, just add its page value; we need to
          // add the page object itself, not a new copy of it.
          aValue = ((ClipboardProperty)aValue).getPageValue();
        }
        addRowToVirtualList(usePosition, aAtPosition, (ClipboardPage)aValue, aBypassReadOnly); 
        setAsInitialized();
        return;
      }

      // Checks run in this order, so a null value on a read-only list reports read-only rather
      // than the null parameter.
      if ((! aBypassReadOnly) && isReadOnly())
      {
        throw new ReadOnlyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)");
      }
 
      // A reserved property rejects additions only once its value state is no longer ' '.
      if (hasAccessReserved() && (getmValueIs() != ' '))
      {
        throw new UnmodifiablePropertyException(getReference(),
                getClass().getName(), "addToList(boolean, int, Object, boolean)", "property is reserved");
      }

      if (isAttrProtectedFlag())
      {
        throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)",
            "property is protected");
      }

      if (aValue == null)
      {
        throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)", "cannot be null");
      }

      // Expansion runs before modes are examined. The expansion path itself passes
      // aExpandingStream, which also suppresses Java-side lookups, AJAX tracking and storage
      // tracking below.
      if  ( ! aExpandingStream)
      {
        expandStream();
      }

      ClipboardPropertyAPI prop         = null;
      boolean              autoSubscriptPageProperty = false; // to track if we need to add a pxListSubscript string prop

      if (this.isIndistinctList())
      {
        lookupDictionaryDefinition();
      }
      // Rechecked because the dictionary lookup can settle the mode. A value that is not a String,
      // page or property turns an undecided list into a Java object list ('o').
      if (this.isIndistinctList())
      {
        if  ((! (aValue instanceof String)) && (! (aValue instanceof ClipboardPage)) &&
           (! (aValue instanceof ClipboardProperty)) )
        {
          setMode('o'); 
        }
      }

      String stringValueForJavaProperty = null;
      PRObjectWrapper objectValueForJavaPage = null;
      boolean needToGetObjectForJavaPage = false;
      boolean shouldWriteContentToWrapper = false;
      Object objectValueForJavaObjectProperty = null;      

      initContainer();

      // Callers pass a 1-based position. From here on it is 0-based for mListValues.add and for
      // the Java wrapper index. For example, 3 becomes 2, the element lands at index 2 and its
      // pxListSubscript is "3". The virtual list branch above returns before this line, so
      // addRowToVirtualList gets the caller's unadjusted value.
      aAtPosition--; //compensate for 0-based

      if (checkMode() == 'o')
      {
        if (aValue instanceof ClipboardPropertyImpl)
        {
          // Add directly without wrapping in a new mode object since it might have been created already
          prop = (ClipboardPropertyImpl)aValue;
          if(isSpecialJavaProperty()) //for SpecialJava property use the embedded java Object
          {
            objectValueForJavaObjectProperty = prop.getObjectValue();
          }                       
          // A property that already has a parent is copied via mimic, so no property ever ends up
          // with two parents. A parentless one is adopted directly.
          if (prop.getParent() != null)
          {
            // Has a parent so must make a copy
            ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
            copyProp.setParent(this);
            copyProp.mimic(prop);
            prop = copyProp;
          }
          else
          {
            // Doesn't have parent so set this as its parent
            prop.setParent(this);
          }
        }
        else
        {
          // mode is 'J', which is Java Object
          prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'J');
          prop.setParent(this);
          prop.setValue(aValue, true, aBypassReadOnly);
        }
      }
      else if (aValue instanceof String)
      {
        if (this.isIndistinctList())
        {
          setMode('l');
        }
        if (checkMode() == 'l')
        {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's', getFeaturesApplicable());
          if(isSpecialJavaProperty())
          {
            stringValueForJavaProperty = (String) aValue;
          }
        }
        else if (checkMode() == 'y')
        {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'r');
        }
        else if (checkMode() == 'L' && !isLightweight())
        {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
        }
        else
        {
          throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                    "addToList(boolean, int, Object, boolean)", "String List");
        }

        prop.setParent(this);

        // In 'y' mode the string is not stored on the element. It is only handed to the parent
        // Java object through stringValueForJavaProperty further down.
        if (checkMode() == 'y')
        {
          stringValueForJavaProperty = (String) aValue;
        } else
        {
          prop.setValue(aValue);
        }
      }
      else if (aValue instanceof ClipboardPage)
      {
        if (this.isIndistinctList())
        {
          setMode('L');
        }
        if (checkMode() == 'L')
        {
          
          if (isLightweight())
          {
            // in this case, we don't need to put the page into a clipboard property impl object, we can call 
            // addRowToList below. So, buildout on the way to processing a Lightweight list is completed here
            // instead of putting that in a separate method.
            addLightweightRow(usePosition, aAtPosition, (ClipboardPage)aValue);
          }
          else
          {
            boolean aValueIsSpecial = false;
            boolean isJavaPage;

            if (isSpecialJavaProperty())
            {
              if( ((ClipboardPageAPI)aValue).isSpecialJavaPage() )
              {
                objectValueForJavaPage = ((ClipboardPageImpl)aValue).getAttachedJavaObject(false);
               aValueIsSpecial = objectValueForJavaPage != null;
              } else {
                // A non-empty plain page added to a special Java property has its content written
                // into the wrapper later, instead of a new Java object being fetched.
                if(! ((ClipboardPage)aValue).isEmpty() )
                  shouldWriteContentToWrapper = true; //values will need to be written to the wrapper
                 aValueIsSpecial = false;
              }
            }
            
            prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
            prop.setParent(this);
            prop.setValueOverride(aValue, false, true, true, false);
            
            // For lists of pages, we never need to waste time cloning page objects from the
            // dictionary so try to cache the top level everywhere.
            ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
            ((ClipboardPropertyImpl)prop).setTopLevelPageCache((parentPage == null) ? null:parentPage.getCachedTopLevelPage(),true);

            ClipboardPageImpl pageValue = (ClipboardPageImpl)prop.getPageValue();
            
            // Java pages are either special pages holding a Java object or pages extending the embed Java class
            isJavaPage = aValueIsSpecial || pageValue.extendsEmbedJavaClass();
            if (!aExpandingStream && isJavaPage)
            {
            	  if (objectValueForJavaPage == null)
					objectValueForJavaPage = ((ClipboardPageImpl)aValue).getAttachedJavaObject(false);

					// no Java object is attached yet, so a new one has to be fetched
					if (objectValueForJavaPage == null) 
					{
						if(isSpecialJavaProperty() && pageValue.getAttachedJavaObjectIfPresent() == null)
					  	{
					  		needToGetObjectForJavaPage = true;
					  	}
						else
					      needToGetObjectForJavaPage = true;
					} 
            } 
            else if (isSpecialJavaProperty())
            {
                // An empty page with no attached object still needs a Java object from the parent
                // wrapper.
                if(!shouldWriteContentToWrapper)
                {
                  // values were empty, so a Java object may have to be retrieved
                  if (pageValue.getAttachedJavaObjectIfPresent() == null)
                     {
                         needToGetObjectForJavaPage = true;
                     }
                }
            }
			
            // Subscripts are written only when the global flag is on, the page is writable, the
            // element holds no reference, the page is not a Java page and the list is still a page
            // list.
            autoSubscriptPageProperty = gAutoListSubscript && !pageValue.isReadOnly() && !prop.hasReference() && !isJavaPage && (checkMode() == 'L');
         
          }
        }
        else
        {
          throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                      "addToList(boolean, int, Object, boolean)", "Page List");
        }
      }
      else if (aValue instanceof ClipboardProperty)
      {
        boolean needToCopyProperty = false;
        // Virtual list elements are turned into real properties before their mode is read.
        if(aValue != null && aValue instanceof VirtualListPropertyElementWrapper) 
        {
          VirtualListPropertyElementWrapper avp = (VirtualListPropertyElementWrapper)aValue;
          ClipboardPropertyImpl aValueProp = (ClipboardPropertyImpl) avp.getClipboardPropertyImpl(this, null);
          prop = (ClipboardPropertyAPI) aValueProp;
        }
        else {
          prop = (ClipboardPropertyAPI) aValue;
        }        
        // Captured before any mode checks. For a nested list value ('?') it is replaced below with
        // the element mode of this list ('J', 'S', 's' or 'r'), and the element is then set to
        // that mode.
        char   copyPropertyMode = prop.checkMode();
        if (prop.getParent() != null)
        {
          //we need to preserve the parent so we will mimic the property instead of wrapping it.
          needToCopyProperty = true;
        }
        if (prop.checkMode() == 's')
        {
          if (this.isIndistinctList())
          {
            setMode('l');
          }
          if (checkMode() != 'l')
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                        "addToList(boolean, int, Object, boolean)", "String List");
          }
        }
        else if (prop.checkMode() == 'r')
        {
          if (this.isIndistinctList())
          {
            setMode('y');
            // this can only be a list of java strings if the parent page is a java page
            ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
            if (!parentPage.extendsEmbedJavaClass())
              throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                    "addToList(boolean, int, Object, boolean)", "Java Property List, but parent page is not a Java Page");
          }
          if (checkMode() != 'y')
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                        "addToList(boolean, int, Object, boolean)", "Java Property List");
          }
        }
        else if (prop.checkMode() == 'S')
        {
          if (this.isIndistinctList())
          {
            setMode('L');
          }
          if (checkMode() == 'L')
          {
            if (isLightweight())
            {
              // in this case, we don't need to put the page into a clipboard property impl object, we can call 
              // addRowToList below. So, buildout on the way to processing a Lightweight list is completed here
              // instead of putting that in a separate method.
              addLightweightRow(usePosition, aAtPosition, prop.getPageValue());
            }
            else 
            {
               
              boolean isJavaPage;
              // find the topmost parent property
              ClipboardProperty parentProperty = null;
              parentProperty = getParentProperty();
              ClipboardProperty parentParentProperty = null;
              // Walks up to the outermost ancestor property of this list. If that ancestor is the
              // property being added, adopting it directly would put it inside itself, so it is
              // copied instead.
              while (parentProperty != null) {
                  parentParentProperty = parentProperty.getParentProperty();

                  if (parentParentProperty != null) {
                      parentProperty = parentParentProperty;
                  } else {
                      break;
                  }
              }

              if (parentProperty != null) { 
                  if (parentProperty.equals(prop)) {
                      needToCopyProperty = true;
                  }
              }
              ClipboardPageAPI pageValue = (ClipboardPageAPI)prop.getPageValue();
            	  
              isJavaPage = pageValue.extendsEmbedJavaClass() || pageValue.isSpecialJavaPage();
              
              if (!aExpandingStream)
              {
                if (isJavaPage)
                {
                  objectValueForJavaPage = pageValue.getAttachedJavaObject(false);
                  if (objectValueForJavaPage == null)
                  {
                    if(isSpecialJavaProperty()) {
                        if(!((ClipboardPage)pageValue).isEmpty() )
                              shouldWriteContentToWrapper = true; //values will need to be written to the wrapper
                         else if (pageValue.getAttachedJavaObjectIfPresent() == null)
                                needToGetObjectForJavaPage = true;
                    }
                    else
                    {
                      needToGetObjectForJavaPage = true;
                    }
                  }
                }
                else if(isSpecialJavaProperty()) {
                    if(!((ClipboardPage)pageValue).isEmpty() )
                        shouldWriteContentToWrapper = true;
                     else 
                        if(pageValue.getAttachedJavaObjectIfPresent() == null)
                            needToGetObjectForJavaPage = true; 
                }
              }
              
              autoSubscriptPageProperty = gAutoListSubscript && !pageValue.isReadOnly() && !prop.hasReference() && !isJavaPage && (checkMode() == 'L');
              
              // Only a page adopted directly is marked special; a copy gets its state from mimic.
              if (!needToCopyProperty && this.isSpecialJavaProperty())
              {
                pageValue.setAsSpecialJavaPage(this.isSpecialJavaProperty(), true);
              }
            }
          }
          else
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                        "addToList(boolean, int, Object, boolean)", "Page List");
          }
        }
        else if (prop.checkMode() == 'J')
        {
          if (this.isIndistinctList())
          {
            setMode('o');
          }
          if (checkMode() != 'o')
          {
            throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                                "addToList(boolean, int, Object, boolean)", "Java Object List");
          }
        } 
        else if (prop.checkMode() == '?')
        { // Nested List
          if (checkMode() == 'o')
          {
            copyPropertyMode = 'J';
          }
          else if (checkMode() == 'L')
          {
            if (isLightweight())
            {
              throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                  "addToList(boolean, int, Object, boolean)", "Page",
                  "this lightweight property can only have Page or StringMap values added to it.");
            }
            else 
            {
              copyPropertyMode = 'S';
            }
          }
          else if (checkMode() == 'l')
          {
            copyPropertyMode = 's';
          }
          else if (checkMode() == 'y')
          {
            copyPropertyMode = 'r';
          }
          else if (checkMode() == '?')
          { 
            // Nested list of nested lists!
            setMode('u');
          }
          else
          {
            // Can do nested list of nested lists an arbitrary number of levels deep
            if (checkMode() != 'u')
            {
              throw new WrongModeException(getReference(), this.getModeName(), getClass().getName(),
                  "addToList(boolean, int, Object, boolean)", "List");
            }
          }
        }
        else
        {
          throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
              "ClipboardProperty value must have mode of String, Page, or Java Object");
        }
        
        // Lightweight lists are excluded again here. The 'S' branch above only catches them when
        // an element's mode is 'S'.
        if (!isLightweight()) // the check done above in the 'S' mode processing will not catch this in every case, so we also check here
        {
            // rather than duplicate the code to set up the property a second time, 
            // we set copyPropertyMode above and proceed to this point with prop.setMode(copyPropertyMode)
            String sourcePropValue = null;
            if (needToCopyProperty)
            {
              ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, prop);
              copyProp.setParent(this);
              ReferencePropertyDuplicator referencePropertyDuplicator = DoNothing_ReferencePropertyDuplicator.getInstance();
      
              // The copy is made with a duplicator that does nothing for references. For 'y' lists
              // the source string is read from the original prop before prop is reassigned to the
              // copy.
              copyProp.mimic(prop, false, (ClipboardPageImpl)getParentPage(), (ClipboardPageImpl) getTopLevelPage(), false, true, referencePropertyDuplicator, null);
      
              if (checkMode() == 'y')
              {
                sourcePropValue = prop.getStringValue();
              }
              prop = copyProp;
            }
            else
            {
              if (checkMode() == 'y')
              {
                sourcePropValue = (String)prop.getValue('s');
              }
              prop.setParent(this);
            }
      
            prop.setMode(copyPropertyMode);
            if (aExpandingStream)
            {
              // While the stream is being expanded, no Java string value is sent to the wrapper,
              // even though one may have been read above.
              sourcePropValue = null; // no Java string values are passed on while expanding the stream
            }
            if (sourcePropValue != null)
            {
              stringValueForJavaProperty = sourcePropValue;
            }
            if (prop.checkMode() == 'S')
            {
              // For lists of pages, we never need to waste time cloning page objects from the
              // dictionary so try to cache the top level everywhere.
              ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
              if (parentPage != null && parentPage.getCachedTopLevelPage() != null)
                ((ClipboardPropertyBase)prop).setTopLevelPageCache(parentPage.getCachedTopLevelPage(), true);
            }
        }
      }
      else if (aValue instanceof StringMap)
      {
        // StringMap values are accepted only by page lists. A lightweight list takes the map as a
        // row directly; otherwise the map fills a new page element.
        if (this.isIndistinctList())
        {
          setMode('L');
        }
        if (checkMode() != 'L')
        {
          throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
              "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference()
              + "\"");
        }

        if (isLightweight())
        {
          addLightweightRow(usePosition, aAtPosition, (StringMap)aValue);
        }
        else
        {
          prop = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'S');
          prop.setParent(this);
          ClipboardPageImpl pageValue = (ClipboardPageImpl)prop.getPageValue();
  
          // The change tracking flag is passed inverted.
          pageValue.putAll((StringMap)aValue, (byte) 1, !aTrackChange, (ClipboardPageImpl)getTopLevelPage("Code-"), false, DoNothing_ReferencePropertyDuplicator.getInstance());
  
          // cache the top level page for the new element
          ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
          ((ClipboardPropertyImpl)prop).setTopLevelPageCache((parentPage == null) ? null:parentPage.getCachedTopLevelPage(),true);

          autoSubscriptPageProperty = gAutoListSubscript && !pageValue.isReadOnly() && !prop.hasReference() && (checkMode() == 'L');
        }
      }
      else
      {
        throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
            "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference()
                                + "\"");

      }

    
      setmValueIs('I');

      // Lightweight lists never create an element property, so prop is still null on those paths.
      // This return must stay before anything below dereferences prop. The value state was already
      // set to 'I' above.
      if (isLightweight()) // the check done above in the 'S' mode processing will not catch this in every case, so we also check here
      {
        return;
      }
      
      if (!prop.isListElement())
      {
        ((ClipboardPropertyBase) prop).setIsListElementFlag(true);
      }

      int nListSubscriptIndex;

      // An inserted element gets the subscript position + 1, which is the caller's original
      // 1-based value. An appended element gets the new list size; for example, appending to 4
      // elements gives "5".
      if (usePosition)
      {
        mListValues.add(aAtPosition, prop);
        nListSubscriptIndex = aAtPosition + 1;
      }
      else
      {
        mListValues.add(prop);
        nListSubscriptIndex = mListValues.size(); // size of list increased by 1 so index is last position
      }

      // At most one of the two wrapper writes in this chain runs. A Java string value takes
      // precedence over writing page content into the wrapper.
      if (stringValueForJavaProperty != null)
      {
        PRObjectWrapper wrapper = getParentJavaObject();
        if (wrapper != null)
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;

          try
          {            
            if (oLog.isDebugEnabled())
              oLog.debug("adding element to Java Property List " + getReference());


            // With no thread, tools stays null and is passed to the wrapper as null. An executable
            // created here is popped in finally, and only one created here, never one owned by the
            // thread.
            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            // The position is already 0-based. For appends the wrapper's current size is used, so
            // the Java collection also gets the value at its end. The clipboard element is already
            // in mListValues at this point.
            int index = aAtPosition;

            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

            wrapper.prAdd(tools, this, this.getName(), index, stringValueForJavaProperty);

          }
          catch (PRRuntimeException ex)
          {
            // PRRuntimeException passes through unchanged. Any other exception is wrapped with the
            // property name. The element stays in mListValues either way.
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Property List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ((isExecutableCreated) && (tools != null))
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
      else if (shouldWriteContentToWrapper || (objectValueForJavaPage instanceof PropertyDataPageWrapper || ( getmIsDefinedAsAutoPopulate() && ! aExpandingStream))) // write the source page values into the wrapper's Java objects
      {
        PRObjectWrapper wrapper = getJavaPageWrapper(); // use the page's own wrapper when present

        if (wrapper == null)
        {
          wrapper = getParentJavaObject();
        }                            
            
       
      if (wrapper != null && wrapper instanceof PRObjectWrapperExtended)  // the wrapper must implement PRObjectWrapperExtended
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Writing clipboard content into Wrapper " + getReference());
          
          PublicAPI tools = null;
          boolean isExecutableCreated = false;
          try
          {
            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

              ClipboardPage aInputPage;
              // The page written to the wrapper is the caller's page where one was given.
              // Otherwise it is the page of the newly created element.
              if(aValue instanceof VirtualListPropertyElementWrapper)
                aInputPage = ((VirtualListPropertyElementWrapper)aValue).getClipboardPropertyImpl(this, null).getPageValueIfPresent();
              else if (aValue instanceof ClipboardProperty)
            	  aInputPage = ((ClipboardPropertyAPI)aValue).getPageValueIfPresent();
              else if (aValue instanceof ClipboardPage)
            	  aInputPage = (ClipboardPage)aValue;
              else
            	  aInputPage = prop.getPageValueIfPresent();

            ((PRObjectWrapperExtended)wrapper).prAdd(tools, this, this.getName(), index, aInputPage);
          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prAdd(ContentPage)" +
                                                      " for Java Page " + this.getReference() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ( (isExecutableCreated) && (tools != null) )
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }


      if (autoSubscriptPageProperty)
      {
        ClipboardPage cp = prop.getPageValue();
        cp.putString("pxListSubscript", Integer.toString(nListSubscriptIndex));

        //
        //  Adjust the list subscripts of elements later in the list
        //
        if (usePosition)
        {
          // An insertion shifts every later element, so their pxListSubscript values are
          // renumbered starting after the new one.
          adjustListSubScriptInPageList(((aAtPosition + 1)));
        }        
      }


      // Thresholds of 0 or less switch that level off. Worked example: with warn 5000 and error
      // 10000, adding the 5001st element logs one warning, and adding the 10001st throws.
      if (gAlertClipboardListSizeEnabled)
      {
        int currentSize = mListValues.size();

        // First check the error threshold
        if ((gAlertClipboardListSizeError > 0) && (currentSize > gAlertClipboardListSizeError))
        {
          PRThread thread = ThreadContainer.get();
          if (thread != null)
          {
            IPRRequestor req = (IPRRequestor) thread.getRequestor();
            // The check is skipped when there is no thread. When a requestor exists, it is also
            // skipped if the requestor cannot be terminated or either the thread or the requestor
            // ignores the governor.
            if (req == null || ((req.allowTerminate()) && !((IPRThread) thread).isIgnoreDBByteGovernor() && !req.isIgnoreDBByteGovernor()))
            // if requestor isn't allowed to terminate, it is likely undergoing cleanup activity and exception should not be thrown
            {
              // Setting the high mark flag here also suppresses the warning check below for this
              // property. The exception is thrown after the element has been added.
              setListHitHighMarkFlag(true);

              String msg = StringUtils.concat(0, "The number of elements in this clipboard list property has exceeded ERROR level. ",
                  " Maximum size: ", String.valueOf(gAlertClipboardListSizeError), " Property reference: ", this
                  .getReferencePageNameString(), this.getReference());
              oLog.alert("PEGA0035", msg, currentSize, gAlertClipboardListSizeError, null, null);
              PRRuntimeException exception = new PRRuntimeException("Clipboard=ListSize\t" + msg);
              oLog.error(msg, exception);
              throw exception;
            }
          }
        }
        // Runs only while the high mark flag is unset, so a property logs the warning at most
        // once.
        if ((gAlertClipboardListSizeWarn > 0) && (currentSize > gAlertClipboardListSizeWarn) && (isListHitHighMarkFlag() != true))
        {
          PRThread thread = ThreadContainer.get();
          if (thread != null)
          {
            IPRRequestor req = (IPRRequestor) thread.getRequestor();
            if (req == null || ((req.allowTerminate()) && !((IPRThread) thread).isIgnoreDBByteGovernor() && !req.isIgnoreDBByteGovernor()))
            // if requestor isn't allowed to terminate, it is likely undergoing cleanup activity and exception should not be thrown
            {
              // set flag so that this message won't be logged repeatedly for the same clipboard property
              setListHitHighMarkFlag(true);

              String msg = StringUtils.concat(0, "The number of elements in this clipboard list property has exceeded WARN level. ",
                  " Maximum size: ", String.valueOf(gAlertClipboardListSizeWarn), " Property reference: ", this
                            .getReferencePageNameString(), this.getReference());
              oLog.alert("PEGA0035", msg, currentSize, gAlertClipboardListSizeWarn, null, null);

              // We generate a traceback for the first warning threshold logged for this property
              // so we can track the specific location of the code that is adding rows to this list.
              if (gAlertClipboardListSizeTraceback)
              {
                PRRuntimeException exception = new PRRuntimeException("Clipboard=ListSize\t" + msg);
                oLog.error(msg, exception);
              }
            }
          }
        }
      } // of Size limit checking ..

      // Each element takes on the read-only state of the list it joins.
      prop.setIsReadOnly(isReadOnly());

      if (prop.isPage())
      {
        // AJAX tracking always happens for page elements outside stream expansion. Clipboard
        // change tracking needs both aTrackChange and thread tracking.
        if (!aExpandingStream)
        {
          prop.trackChangeForAJAXStreams(null);
        }
        if ((aTrackChange) && (threadTrackChanges()))
        {
          prop.trackChange(null);
        }

        boolean               pageValueWasNull;
        ClipboardPageImpl pageValue;

         // retrieving the nested page value will revive it because this.mPageValue will be set.
        if (prop instanceof ClipboardPropertyImpl)
          pageValueWasNull = ((ClipboardPropertyImpl)prop).mPageValue == null;
        else
          pageValueWasNull = prop.isEmpty();
        pageValue = (ClipboardPageImpl)prop.getPageValue();
        // to auto lazy load the pages that contain a java object we have to
        // retrieve the java object from the java side
        if (!this.isSpecialJavaProperty())
        {
          // The return value is unused; the call is kept only for its effect on the page.
          pageValue.getClassName();
        }
        // A Java object is fetched only for pages that had no value before getPageValue revived
        // them. Special Java pages qualify only when no object is attached and auto list
        // subscripts are off.
        if ((pageValueWasNull) &&
             (pageValue.extendsEmbedJavaClass() ||
             (pageValue.isSpecialJavaPage() && (pageValue.getAttachedJavaObjectIfPresent() == null) && !gAutoListSubscript)))
        {
          needToGetObjectForJavaPage = true;
        }
      }

      if (needToGetObjectForJavaPage)
      {
        PRObjectWrapper wrapper = getParentJavaObject();

        if (wrapper != null)
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;

          try
          {
            if (oLog.isDebugEnabled())
              oLog.debug("getting new element from Java Page List " + getReference());

            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            // If prGetNew returns null, nothing is added to the wrapper and the element stops
            // being a special Java property.
            PRObjectWrapper newWrapper = wrapper.prGetNew(tools, this, this.getName());

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }


            if (newWrapper != null)
            {
              wrapper.prAdd(tools, this, this.getName(), index, newWrapper);
              ((ClipboardPageImpl)prop.getPageValue()).attachJavaObject(newWrapper);
            }
            else
            {
              // no new Java object, so the element is no longer treated as a special Java property
              prop.setAsSpecialJavaProperty(false);
            }
          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Page List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ( (isExecutableCreated) && (tools != null) )
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
	  
      else if(objectValueForJavaPage != null)
      {
        PRObjectWrapper wrapper = getParentJavaObject();

        if (wrapper != null)
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;

          try
          {
            if (oLog.isDebugEnabled())
              oLog.debug("adding element to Java Page List " + getReference());

            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

            wrapper.prAdd(tools, this, this.getName(), index, objectValueForJavaPage);

          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Page List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ((isExecutableCreated) && (tools != null))
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
      else if (objectValueForJavaObjectProperty != null) // add the Java object to the wrapper
      {
        PRObjectWrapper wrapper = getParentJavaObject();

        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended )
        {
          PublicAPI tools = null;
          boolean isExecutableCreated = false;
          try
          {
            if (oLog.isDebugEnabled())
              oLog.debug("adding element to Java Object List " + getReference());

            PRThread thread = getThread(); // This could return null
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                isExecutableCreated = true;
              }
            }

            int index = aAtPosition;
            if (!usePosition)
            {
              index = wrapper.prSize(tools, this, this.getName());
            }

            ((PRObjectWrapperExtended)wrapper).prAdd(tools, this, this.getName(), index, objectValueForJavaObjectProperty);

          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd()" +
                                                      " for Java Page List " + this.getName() +
                                                      ".  Message: " + ex.getMessage(),ex);
          }
          finally
          {
            if ((isExecutableCreated) && (tools != null))
            {
              ((IExecutable)tools).pop();
            }
          }
        }

      }


      // Storage stream tracking is skipped while expanding, so expansion does not mark the list as
      // changed.
      if(! aExpandingStream)
      {
        trackChangesForStorageStream(null,false);
      }

      // Runs for every non-lightweight addition, including during stream expansion. Tracking is
      // requested only when both the caller and the thread want it.
      noteChangeToValue(((aTrackChange) && (threadTrackChanges())), null, true);

    }   
    
}
