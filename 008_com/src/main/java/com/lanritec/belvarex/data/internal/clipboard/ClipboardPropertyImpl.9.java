package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A clipboard property that can hold a single value, a page, or a group; group elements are kept
 * as properties on the page value, keyed by subscript.
 */
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{

  protected static final LogHelper oLog =
            new LogHelper(ClipboardPropertyImpl.class);


  private ClipboardPageImpl mPageValue;

  /**
   * Returns the dictionary, or null when the parent page does not use dictionary lookup.
   */
  @Override
  protected EngineDictionary.I getDictionary()
  {
    ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
    if ( ( parentPage != null ) && !parentPage.useDictionaryLookup() )
    {
      return null;
    }
    return DictionaryImpl.getDictionary();
  }

  /**
   * Return string value
   * @return string value of property
   */
  @Override
  public String toString()
  {
    expandStream();
    String value = (String)getValue('s');
    if ( !isString() )
    {
      return "";
    }
    else
    {
      return value;
    }
  }

  // If it's a group property, add this item's value into a new entry
  /**
   * Add a new entry to group
   * @param aGroupSubscript Pointer ([n]) value for new group entry
   * @param aValue Value for a Pega property of any type
   */
  @Override
  public void add(String aGroupSubscript, Object aValue)
  {
    boolean markElementChanged = false;
    PRObjectWrapperExtended objectValueForJavaPage = null;   // when the new property is a Java Page, its java object is stored here and added afterwards
    boolean needToGetObjectForJavaPage = false;
    boolean shouldWriteClipboardContentToWrapper = false;

    if ( isIndistinctGroup() )
    {
      // try to make it the correct type
      // Note: have to do this BEFORE changing the mode to 'G'
      lookupDictionaryDefinition();
    }

    // If the dictionary lookup left the group indistinct and the value is not a String, Page or
    // Property, the group becomes an object group.
    if ( isIndistinctGroup() && !( aValue instanceof String ) && !( aValue instanceof ClipboardPage ) && !( aValue instanceof ClipboardProperty ) )
    {
      setMode( 'O' ); // make a group of objects, since the object is not a Page or Property or String
    }

    // In the property branch this element is discarded and replaced by the passed property under
    // the same subscript.
    ClipboardPropertyBase newProp = (ClipboardPropertyBase)getPageValue().getProperty( aGroupSubscript );

    // Object groups store every value as a Java element 'J', strings and pages included; this
    // check comes first so the type branches below are skipped.
    if ( checkMode() == 'O' )
    {
      newProp.setMode( 'J' );
      newProp.setValue( aValue );
    }
    else if ( aValue instanceof String )
    {

      // A string added to an indistinct group or to a single page 'S' turns this property into
      // 'g'.
      if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
      {
        setMode( 'g' );
      }

      // The element mode follows the group mode: a 'G' group gives a page element 'S', any other
      // gives 's'.
      if ( checkMode() == 'G' )
      {
        newProp.setMode( 'S' );
      }
      else
      {
        newProp.setMode( 's' );
      }

      newProp.setValue( aValue );
    }
    else if ( aValue instanceof ClipboardPage )
    {

      if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
      {
        setMode( 'G' );
      }

      newProp.setMode( 'S' ); // must actually be a page group
      markElementChanged = true; // the added element is marked as changed further below
      newProp.setValueOverride( aValue, false, true, true, false );
      ClipboardPage pageValue = newProp.getPageValue();

      // A special Java page needs a Java object on the parent wrapper; the flags set here pick
      // which follow-up runs after the element is placed.
      boolean isJavaPage = ( (ClipboardPageAPI)pageValue ).isSpecialJavaPage();
      if (isJavaPage)
      {
        objectValueForJavaPage = (PRObjectWrapperExtended)( (ClipboardPageImpl)aValue ).getAttachedJavaObject( false );
        if ( objectValueForJavaPage == null )
        {
          // In a Java property group, non-empty page content is written into the wrapper; an empty
          // page with no object attached gets a new object instead.
          if ( isSpecialJavaProperty() )
          {
            // content of the new page is written into the wrapper later
            if ( !( (ClipboardPage)aValue ).isEmpty() )
            {
              shouldWriteClipboardContentToWrapper = true;
            }
            else
            {
              if ( pageValue.getAttachedJavaObjectIfPresent() == null )
              {
                // do new to get an object which will be used with prAdd() later
                needToGetObjectForJavaPage = true;
              }
            }
          }
          else
          {
            // do new to get an object which will be used with prAdd() later
            needToGetObjectForJavaPage = true;
          }
        }
      }
    }
    else if ( aValue instanceof ClipboardProperty )
    {
      // The passed property itself becomes the element under aGroupSubscript, so the caller's
      // instance is placed, not a copy made here.
      newProp = (ClipboardPropertyBase)aValue;
      this.getPageValue().put( aGroupSubscript, newProp );
      if ( newProp.isPage() )
      {

        if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
        {
          setMode( 'G' );
        }


        ClipboardPage pageValue = newProp.getPageValue();
        // make sure we mark the properties as Java Properties/Pages if needed
        if ( isSpecialJavaProperty() != ( (ClipboardPageAPI)pageValue ).isSpecialJavaPage() )
        {
          ( (ClipboardPageAPI)pageValue ).setAsSpecialJavaPage( isSpecialJavaProperty(), true );
        }

        boolean isJavaPage = ( (ClipboardPageAPI)pageValue ).isSpecialJavaPage();
        if (isJavaPage)
        {
          objectValueForJavaPage = (PRObjectWrapperExtended)pageValue.getAttachedJavaObject( false );
          if ( objectValueForJavaPage == null )
          {
            if ( isSpecialJavaProperty() )
            {
              if (  !pageValue.isEmpty() )
              {
                shouldWriteClipboardContentToWrapper = true;
              }
              else
              {
                // do new to get an object which will be used with prAdd() later
                if ( pageValue.getAttachedJavaObjectIfPresent() == null )
                {
                  needToGetObjectForJavaPage = true;
                }
              }
            }
            else
            {
              // do new to get an object which will be used with prAdd() later
              needToGetObjectForJavaPage = true;
            }
          }
        }
      }
      else if ( newProp.isString() )
      {
        if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
        {
          setMode( 'g' );
        }
      }
      else if ( newProp.checkMode() == 'J' )
      {
        if ( ( isIndistinctGroup() ) || ( checkMode() == 'S' ) )
        {
          setMode( 'O' );
        }
      }
      else if ( newProp.isUnknown() )
      {
        // An element of unknown mode takes the element mode of this group: 'G' gives 'S', 'g'
        // gives 's', 'O' gives 'J'; for other modes it stays unknown.
        if ( checkMode() == 'G' )
        {
          newProp.setMode( 'S' );
        }
        else if ( checkMode() == 'g' )
        {
          newProp.setMode( 's' );
        }
        else if ( checkMode() == 'O' )
        {
          newProp.setMode( 'J' );
        }
      }
      else
      {
        // Reached for any other element mode.
        throw new WrongModeException( newProp.getName(), newProp.getModeName(), this.getClass().getName(), "add(String, Object)", "a String, Page, or Java Object" );
      }
      // a group cannot be an element of a group
      if ( ( newProp.isGroup() ) && ( this.isGroup() ) )
      {
        throw new WrongModeException( newProp.getName(), newProp.getModeName(), this.getClass().getName(), "add(String, Object)", "a String, Page, or Java Object" );
      }
    }
    else
    {
      // Values that are not a String, Page or Property are only accepted by object groups, which
      // were handled above.
      throw new InvalidParameterException( "aValue", this.getClass().getName(), "add(String, Object)", "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"" );
    }

    // The element is read back from the page value so the steps below act on what is actually
    // stored; in the property branch that is the passed property, not newProp.
    ClipboardPropertyBase placedProp = (ClipboardPropertyBase)getPageValue().get( aGroupSubscript );
    if ( placedProp.isPage() )
    {
      boolean pageValueWasNull;
      // For this class a null mPageValue means the element's page did not exist before
      // getPageValue below created it; other implementations fall back to isEmpty.
      if (placedProp instanceof ClipboardPropertyImpl) {
        pageValueWasNull = ((ClipboardPropertyImpl)placedProp).mPageValue == null;
      } else {
        pageValueWasNull = placedProp.isEmpty();
      }
      ClipboardPageImpl page = (ClipboardPageImpl)placedProp.getPageValue();
      // The subscript is written on every add, so the page always knows which element it is, e.g.
      // "Home".
      page.putString( "pxSubscript", aGroupSubscript );
      // make sure the page class is resolved
      page.getClassName();
      // A Java page created just now still has no Java object, so the new-object path is forced;
      // it only runs if no existing object was found earlier.
      if ( pageValueWasNull && page.isSpecialJavaPage() )
      {
        needToGetObjectForJavaPage = true;
      }
    }

    // mark element as changed
    if ( markElementChanged )
    {
      // Only pages added by value are marked here; the group itself is marked at the end for every
      // add.
      placedProp.noteChangeToValue( true, null, false );
    }

    // At most one Java follow-up runs, in this priority: push an existing Java object, else create
    // one with prGetNew, else write the page content into the wrapper.
    if ( objectValueForJavaPage != null )
    {
      // Without a parent Java object the element stays on the clipboard only and no Java call is
      // made.
      PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended)getParentJavaObject();
      if ( wrapper != null )
      {
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "adding element to Java Page Group " + getReference() );
          }
          PRThread thread = getThread();
          // call with tools if we have them
          if ( thread != null )
          {
            // The thread's own PublicAPI is used when present; otherwise a new executable is
            // created and popped in finally. With no thread, prAdd gets null tools.
            tools = thread.getPublicAPI();
            if ( tools == null )
            {
              tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread );
              isExecutableCreated = true;
            }
          }
          wrapper.prAdd( tools, this, getName(), aGroupSubscript, objectValueForJavaPage );
        }
        catch (PRRuntimeException ex)
        {
          // Runtime exceptions pass through unchanged; any other exception is wrapped with the
          // group name.
          throw ex;
        }
        catch ( Exception ex )
        {
          throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prAdd() for Java Page Group " + getName() + ".  Message: " + ex.getMessage(), ex );
        }
        finally
        {
          // cleanup any tools if we created them
          if ( isExecutableCreated )
          {
            if (tools != null)
            {
              ( (IExecutable)tools ).pop();
            }
          }
        }
      }
    }
    else if ( needToGetObjectForJavaPage )
    {
      PRObjectWrapperExtended wrapper = (PRObjectWrapperExtended)getParentJavaObject();
      if ( wrapper != null )
      {
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "getting new element from Java Page Group " + getReference() );
          }
          PRThread thread = getThread();
          // call with tools if we have them
          if ( thread != null )
          {
            tools = thread.getPublicAPI();
            if ( tools == null )
            {
              tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread );
              isExecutableCreated = true;
            }
          }
          // wrapper2 is the new item in the group
          PRObjectWrapperExtended wrapper2 = (PRObjectWrapperExtended)wrapper.prGetNew( tools, this, getName() );
          if ( wrapper2 != null )
          {
            wrapper.prAdd( tools, this, getName(), aGroupSubscript, wrapper2 );
            ( (ClipboardPageImpl)placedProp.getPageValue() ).attachJavaObject( wrapper2 );
          }
          else
          {
            // A null from prGetNew marks the element as not a special Java property, so later adds
            // skip the Java side for it.
            placedProp.setAsSpecialJavaProperty( false );      // remember for next time
          }
        }
        catch (PRRuntimeException ex)
        {
          throw ex;
        }
        catch ( Exception ex )
        {
          throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prAdd() for Java Page Group " + getName() + ".  Message: " + ex.getMessage(), ex );
        }
        finally
        {
          // cleanup any tools if we created them
          if ( isExecutableCreated )
          {
            if (tools!=null)
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
    }
    else if (shouldWriteClipboardContentToWrapper)
    {
      PRObjectWrapper wrapper = getParentJavaObject();
      if ( (wrapper != null) && (wrapper instanceof PRObjectWrapperExtended ))
      {
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug( "Writing clipboard content into Wrapper " + getReference() );
        }
        PRThread thread = getThread();
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try
        {
          if ( thread != null )
          {
            tools = thread.getPublicAPI();
            if ( tools == null )
            {
              tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread );
              isExecutableCreated = true;
            }
          }
          // now flush the clipboard content to the wrapper object
          ( (PRObjectWrapperExtended)wrapper ).prAdd( tools, this, getName(), aGroupSubscript, placedProp.getPageValue() );
        }
        catch (PRRuntimeException ex)
        {
          throw ex;
        }
        catch ( Exception ex )
        {
          throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapperExtended.prAdd(ContentPage) for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex );
        }
        finally
        {
          // cleanup any tools if we created them
          if ( isExecutableCreated )
          {
            if (tools!=null)
            {
              ((IExecutable)tools).pop();
            }
          }
        }
      }
    }

    // Runs for every successful add, whether or not a Java call was made.
    setAsInitialized(); // have to mark everything initialized for the property
    noteChangeToValue( true, null, false );
  }

  /**
   * Return the "raw" string data stored at the clipboard level,
   * without auto-chaining.
   */
  @Override
  public String getRawStringValue()
  {
    return (String)getValue( 's', true );
  }

  /**
   *  Returns a new empty internal Page whose parent is this property.
   *  For a page property with an existing page value, the class of that page
   *  is copied into the new page; inside a group or list the subscript is set.
   */
  @Override
  public ClipboardPage createInternalPage()
  {
    ClipboardPageImpl pageValue = (ClipboardPageImpl)newPage();
    pageValue.setParent(this);
    // Only a single page with an existing page value copies its class, so the new page keeps the
    // same class.
    if ( checkMode() == 'S' && mPageValue != null )
    {
      // auto-populate is disabled while copying the class
      PRThread thread = getThread();
      boolean autoPopulateStatus = thread.getDisableAutoPopulate();
      try
      {
        thread.setDisableAutoPopulate( true );
        pageValue.putString( "pxObjClass", mPageValue.getString( "pxObjClass" ) );
      }
      finally
      {
        // The previous auto-populate state is restored even if putString throws.
        thread.setDisableAutoPopulate( autoPopulateStatus );
      }
    }
    // if we are in a group or list, the page needs its subscript to know which element it is

    ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
    if ( parentProp != null && ( parentProp.checkMode() == 'G' || parentProp.checkMode() == 'L' ) )
    {
      isReferenceFlag();
      // The link is saved and restored in finally, so an exception while setting the subscript
      // never leaves the property unlinked.
      ReferencePropertyLink.I refInfoBackup;
      refInfoBackup = getmReferenceInformation();
      setmReferenceInformation( null ); // prevent redirection while setting the subscript
      try
      {
        if ( parentProp.checkMode() == 'G' )
        {
          // In a group the subscript is this property's name.
          pageValue.putString( "pxSubscript", mName );
        }
        else // must be 'L'
        {
          // In a list the subscript is the position as a string, e.g. "3", and is set only when
          // gAutoListSubscript is on and this is not a reference property.
          if ( gAutoListSubscript && !hasReference() )
          {
            pageValue.putString( "pxListSubscript", Integer.toString( indexOf() ) );
          }
        }
      }
      finally
      {
        setmReferenceInformation( refInfoBackup );
      }
    }
    return pageValue;
  }

  // Returns the property that operations on this property act on: the source of a reference
  // property (or an associated property), otherwise this property itself.
  @Override
  protected ClipboardPropertyAPI getThis( boolean aRequireInitialization, boolean aAvoidAssociationCheck, boolean aCheckIfRefPropIsDefinedAsReference )
  {
    // When reference properties are switched off globally, every call acts on this property.
    if ( gDisableReferenceProperties == true )
    {
      return this;
    }
    ClipboardPropertyBase predeterminedSourceProperty = null;

    // Associations are checked only when not suppressed, auto-populate is enabled and the property
    // has a parent.
    if ( (!aAvoidAssociationCheck) &&
         ClipboardSettings.gEnableAutoPopulate &&
         ( mParent != null )
       )
    {
      predeterminedSourceProperty = this.checkAssociation();
    }
    if ( isReferenceFlag() )
    {
      // if we checked associations and found it, note a redirection
      if ( predeterminedSourceProperty != null )
      {
        getmReferenceInformation().setLastRedirection( System.currentTimeMillis() );
      }
      ClipboardPropertyAPI lThis = predeterminedSourceProperty; // first include association
      // For a property source an association wins over the explicit reference; for a top-level
      // page source the result is the association or this itself.
      if ( !getmReferenceInformation().isReferringATopLevelPage() )
      {
        if ( lThis == null ) // if there was no association, check the explicit reference
        {
          lThis = (ClipboardPropertyAPI)getmReferenceInformation().getSourceProperty( this, aCheckIfRefPropIsDefinedAsReference, false );
        }
      }
      else
      {
        if ( aRequireInitialization )
        {
          // The returned source is not used; lThis stays the association or this.
          getmReferenceInformation().getSource(this, aCheckIfRefPropIsDefinedAsReference, false);
        }
        if ( lThis == null )
        {
          lThis = this;
        }
      }
      // Logging only happens when info is enabled and the top-level page exists and is not in XML.
      if ( ClipboardObject.oLogReferenceInformation.isInfoEnabled() && ( getTopLevelPage() != null ) && !( (ClipboardPageAPI)getTopLevelPage() ).isInXML() )
      {
        PRThread thread = getThread();
        if (thread != null )
        {
          PegaAPI pega              = (PegaAPI)thread.getPublicAPI();
          if ( pega != null && pega.isTraceEnabled( "Reference Properties", (String)null ) )
          {
            pega.logTraceEvent( "Reference Properties", "Reference Property", null, (String)null, StringUtils.concat(0, getReference(), " to ", lThis.getReference()), "Using reference", true, ClipboardPageFactoryImpl.acquire(), null, null );
          }
        }
        ReferencePropertyLink.oDereferenceLog.info(thread.getRequestor().getDiagID() + ": Redirecting from " + this.getReference() + " to " + lThis.getReference());
      }
      return lThis;
    }
    else if ( aRequireInitialization )
    {
      // A property that is not a reference cannot be used where initialization is required.
      throw new InvalidReferenceException( getReference(), "Cannot modify value of Reference Property without first linking it to another property using Property-Ref" );
    }
    else
    {
      return this;
    }
  }

  @Override
  protected ClipboardPropertyAPI getThis( boolean aRequireInitialization, boolean aAvoidAssociationCheck )
  {
    // Defaults to checking whether the reference property is defined as a reference.
    return getThis(aRequireInitialization, aAvoidAssociationCheck, true);
  }

  /**
   * Returns true if this property is a reference property.
   */
  @Override
  public boolean hasReference()
  {
    return isReferenceFlag();
  }

  /**
   * Returns true if there is another reference property
   * that refers to this property
   */
  @Override
  public boolean hasBackReference()
  {
    Set<ReferencePropertyLink.I> backReferences = getmBackReferenceInformation( false );
    // A null set and an empty set both mean no back references.
    return (backReferences != null) && !backReferences.isEmpty();
  }

  /**
   * Obtain the set of backlinks that refer to this property.  This checks the validity of
   * the back links by iterating through them and verifying each link (invalid ones will
   * be removed as a result).
   * @return Set set of back links
   */
  @Override
  public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs)
  {
    // Stale links are removed first, so the returned set holds only verified links.
    removeInvalidBackLinks();  // ensure correctness
    return getmBackReferenceInformation( aReturnCopyOfBackRefs );
  }

  /*
   * Removes all stale backlinks and replaces links that verify to a different link.
   * Auto-populate is disabled while verifying.
   */
  private void removeInvalidBackLinks()
  {
    // Work is done on a copy; the live set is replaced only after all links are verified.
    Set<ReferencePropertyLink.I> backReferencesCopy = getmBackReferenceInformation( true );
    // If there are no backreferences then we are done
    if ( backReferencesCopy.isEmpty() )
    {
      return;
    }

    PRThread lThread = getThread();
    // Without a thread the auto-populate setting is neither changed nor restored.
    boolean autoPopulateStatus = lThread != null ? lThread.getDisableAutoPopulate() : false;
    try
    {
      if ( lThread != null )
      {
        lThread.setDisableAutoPopulate( true );
      }
      // iterate through the copy of the backlinks, removing the stale ones
      Iterator<ReferencePropertyLink.I> backRefsCopyiter = backReferencesCopy.iterator();
      List<ReferencePropertyLink.I> newLinks = null; // put verified replacement backlinks here
      // for each link, verify that it still is legal
      while ( backRefsCopyiter.hasNext() )
      {
        ReferencePropertyLink.I link = backRefsCopyiter.next();
        // A null result means the link is stale; a different object is its replacement; the same
        // object is kept as is.
        ReferencePropertyLinkBase verifiedLink = ((ReferencePropertyLinkBase)link).verifyFixedLink( this );

        if ( verifiedLink == null )
        {
          // we are stale, so remove
          if ( ReferencePropertyLink.oLog.isDebugEnabled() )
          {
            ReferencePropertyLink.oLog.debug( "getValidBackReferences for " + getReference() + ": removing stale backlink - " + link.getReferencePropertyReference() );
          }
          backRefsCopyiter.remove();
        }
        else if ( verifiedLink != link )
        {
          if ( newLinks == null )
          {
            // Replacements are added after the loop, since adding to the set while iterating it
            // could invalidate the iterator.
            newLinks = new LinkedList<>();
          }
          backRefsCopyiter.remove();
          // put the verified link in a list.
          newLinks.add( verifiedLink );
        }
      }
      // Add the verified links to the verified Set
      if ( newLinks != null )
      {
        backReferencesCopy.addAll( newLinks );
      }
    }
    finally
    {
      // Return AutoPopulate status to its previous state.
      if ( lThread != null )
      {
        lThread.setDisableAutoPopulate( autoPopulateStatus );
      }
    }

    // save the verified copy
    setmBackReferenceInformation( backReferencesCopy );

  }


  /**
   * Returns a set of Strings, where each string identifies a property
   * that refers to this property.
   */
  @Override
  public Set getPropertiesThatReference()
  {
    // Returns null, not an empty set, when no referring property is found.
    Set<String> results = null;
    if ( hasBackReference() )
    {
      // get a copy of the valid back references, because we iterate the set
      Set<ReferencePropertyLink.I> backLinksCopy = getValidBackReferences( true );
      Iterator<ReferencePropertyLink.I> backLinksCopyIter = backLinksCopy.iterator();
      while ( backLinksCopyIter.hasNext() )
      {
        ReferencePropertyLink.I reflink = backLinksCopyIter.next();
        // take the reference of the actual referring property
        ClipboardPropertyImpl referringProp = (ClipboardPropertyImpl)reflink.getReferenceProperty( this );
        // Links whose referring property cannot be resolved are skipped.
        if (referringProp != null)
        {
          if ( results == null )
          {
            results = new HashSet<>();
          }
          results.add( referringProp.getReference() );
        }
      }
    }
    if ( ReferencePropertyLink.oLog.isDebugEnabled() )
    {
      ReferencePropertyLink.oLog.debug( "getPropertiesThatReference for " + getReference() + " end: " + (results == null ? "<null>" : results.toString()) );
    }

    return results;
  }

  /**
   * Returns the number of levels from the reference property to the parent
   */
  @Override
  public int getReferenceParentLevel()
  {
    return getmReferenceInformation().getNumLevelsFromRefPropToParent();

  }


  /**
   * Return the reference of the source pointed to by the reference.
   * @return source reference or empty string
   */
  @Override
  public String getReferenceString()
  {
    return getReferenceString( true );
  }

  public String getReferenceString( boolean aReportDebuggingError )
  {
    // A non-reference gives an empty string here, while getReferencePageNameString gives null.
    if ( !isReferenceFlag() )
    {
      return "";
    }
    // A top-level reference may resolve to a page or to a property.
    if ( getmReferenceInformation().isReferringATopLevelPage() )
    {
      ClipboardObject source = getmReferenceInformation().getSource( this, true, true );
      if ( source instanceof ClipboardPage )
      {
        return ( (ClipboardPage)source ).getReference();
      }
      return ( (ClipboardProperty)source ).getReference();
    }
    ClipboardProperty source = getmReferenceInformation().getSourceProperty( this, true, isDefinedAsAssociation() );
    return source.getReference();
  }

  /**
   * Returns the page name string found in the Reference.
   */
  @Override
  public String getReferencePageNameString()
  {
    if ( !isReferenceFlag() )
    {
      return null;
    }
    return getmReferenceInformation().getSourcePageName();
  }

  /**
   * Reset a reference property by resetting its reference.
   * The matching back link on the source and the forward link on the top level page
   * are removed as well.
   * @return true if the reference was cleared; otherwise, false
   */
  @Override
  public boolean resetReferenceInformation()
  {
    if ( !isReferenceFlag() )
    {
      // False only for a non-reference; otherwise the link is cleared and true returned, even when
      // the cleanup below is skipped.
      return false;
    }
    ReferencePropertyLink.I ref = getmReferenceInformation();
    if (ref != null && isDefinedAsReference())
    {
      if (ReferencePropertyLink.oLog.isDebugEnabled())
      {
        ReferencePropertyLink.oLog.debug("resetReferenceInformation: resetting reference prop - " + this.getReference() + " ref info: " + ref );
      }
      int numBackRefsRemoved = 0;
      // make sure we remove ourselves from the source we refer to.
      ClipboardObject source = ref.getSource(this, true, true);  // potentially a page, not a property
      // don't do this if the source is ourselves
      if ( source != null && source != this )
      {
        // get all backlinks on the source property/page
        Set<ReferencePropertyLink.I> backRefs = null;
        // False asks for the set itself rather than a copy, so remove(ref) below changes the
        // source's backlinks.
        if (source instanceof ClipboardPageAPI)
        {
          backRefs = ( (ClipboardPageAPI)source ).getValidBackReferences( false );
        }
        else
        {
          backRefs = ( (ClipboardPropertyAPI)source ).getValidBackReferences( false );
        }
        if ( backRefs != null )
        {
          // remove the matching backlink
          if ( backRefs.remove(ref) && ReferencePropertyLink.oLog.isDebugEnabled() )
          {
            ReferencePropertyLink.oLog.debug("resetReferenceInformation: removing backlink matching forward link - " + this);
          }
          if ( numBackRefsRemoved == 0 && ReferencePropertyLink.oLog.isDebugEnabled() )
          {
            backRefs = null;
            if (source instanceof ClipboardPageAPI)
            {
              backRefs = ( (ClipboardPageAPI)source ).getValidBackReferences( false );
            }
            else
            {
              backRefs = ( (ClipboardPropertyAPI)source ).getValidBackReferences( false );
            }
            ReferencePropertyLink.oLog.info( "resetReferenceInformation: src had backlinks, but none that matched! backlinks - " + backRefs );
          }
        }
        else if ( ReferencePropertyLink.oLog.isDebugEnabled()  )
        {
          ReferencePropertyLink.oLog.info("resetReferenceInformation: src had no backlinks!");
        }
      }
      // The link is also dropped from the top-level page's forward links, if it is listed there.
      ClipboardPageBase topPage = ( (ClipboardPageBase)getTopLevelPage() );
      if (topPage != null)
      {
        // remove the reference information from this top level page's forward links (if there is an entry there)
        Set forwardLinks = topPage.getNamedPageReferenceForwardLinks();
        if (forwardLinks != null)
        {
          forwardLinks.remove(ref);
        }
      }
    }
    // Cleared for every reference property, whether or not it is defined as a reference.
    setmReferenceInformation( null );
    return true;
  }

}
