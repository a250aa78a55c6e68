package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{
  @Override
  public Object remove(int aIndex)
  {
    return remove(aIndex, true);
  }
  
  @Override
  public Object remove(int aIndex, boolean aTrackChange)
  {
	  return remove(aIndex, aTrackChange, false);
  }
  
  @Override
  public Object remove( int aIndex, boolean aTrackChange, boolean aOverrideReadOnly )
  {
    if (!isList())
    {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "remove(int)", "a List");
    }
    
    // Light-weight result lists are handed to removeResultRow before the read-only check and
    // before any change tracking.
    if (isLightWeightList()) {
      return removeResultRow(aIndex);
    }

    if( !aOverrideReadOnly && isReadOnly() )
    {
      throw new ReadOnlyException(getReference(), getClass().getName(), "remove(int, boolean)");
    }

    if (isLightweight())
    {
      // Light-weight elements are not property objects, so nothing is tracked and null is returned
      // instead of the removed value.
      getListValues().remove(aIndex - 1);
      return null;
    }

    ClipboardPropertyBase prop = (ClipboardPropertyBase) getListValues().get(aIndex - 1);
    // References are gathered before removal, because trackDeletion needs them once the element is
    // detached. When tracking is off this stays null and is passed to the AJAX tracking as null.
    List<ReferenceAndContext> ref = aTrackChange ? prop.getAllReferences() : null;
    // Back references are cleared while prop is still in the list. Each referent that still exists
    // loses its forward link, so no surviving property points at the removed element.
    updateForwardReferenceOnRemoval(prop);

    prop = (ClipboardPropertyBase) getListValues().remove(aIndex - 1);
      
    char mode = checkMode();

    // The subscript is 1-based, like aIndex. For example, removing item 2 of 4 leaves the old
    // items 3 and 4 at positions 2 and 3, and each gets its new position written to
    // pxListSubscript. Elements that hold a reference are left unchanged.
    int indexOfRemoveProp = aIndex;
    
    if( gAutoListSubscript )
    {
      if( ( mode == 'L' ) && !isReadOnly() )
      {
        List<ClipboardPropertyBase> listValues = getListValues();
        Iterator<ClipboardPropertyBase> iter = listValues.listIterator();
        int index = 1;
        while (iter.hasNext())
        {
          ClipboardPropertyBase listProp = iter.next();
          if (index >= indexOfRemoveProp)
          {
            if (!listProp.hasReference())
            {
              ((ClipboardPropertyAPI)listProp.getPageValue().getProperty("pxListSubscript")).setValue(Integer.toString(index), true);
            }
          }
          index++;
        }
      } 
    }
    
    setListHitHighMarkFlag(false);

    try
    {
      boolean removeFromObject = false;
      PRThread thread = getThread();
      // Only these modes pass the removal on to the backing Java object. Mode 'y' always does, and
      // the others only for Java-backed properties.
      if ( mode == 'y')  //Java Page List
      {
        removeFromObject = true;
      }
      else if( mode == 'L' )
      {
        if (isSpecialJavaProperty() || extendsEmbedJava(false)) {
			removeFromObject = true;
		}
      }
      else if (mode == 'l' || mode == 'o')
      {
        if (isSpecialJavaProperty()) {
			removeFromObject = true;
		}
      }
   
      // call the Java remove
      if( removeFromObject )
      {
          PRObjectWrapper wrapper = getJavaPageWrapper();
          if( wrapper == null )
          {
            wrapper = getParentJavaObject();
          }
          if( wrapper != null )
          {
            if( oLog.isDebugEnabled() )
            {
              oLog.debug( "removing element from Java Property/Page List " + getReference() );
            }

            PublicAPI tools = null;
            boolean isExecutableCreated = false;
            try
            {
            	if (thread != null)
            	{
            		tools = thread.getPublicAPI();
            		if (tools == null)
            		{ // if not found, use the session to create one
            		  // and pop it again in the finally clause
            			tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
            			// The executable is popped in the finally clause only when it was created
            			// here. One already on the thread is left alone. When there is no thread,
            			// tools stays null and prRemove receives null.
            			isExecutableCreated = true;
            		}
            	}
        	  
	            if (wrapper instanceof PRObjectWrapperExtended) {
					((PRObjectWrapperExtended) wrapper).prRemove(tools,
							this, getName(), aIndex - 1, aTrackChange,
							aOverrideReadOnly);
				} else {
					// The Java wrapper takes a 0-based index, while this method takes a 1-based
					// one.
					wrapper.prRemove(tools, this, getName(), aIndex - 1);
				}
            }
            catch( Exception ex )
            {
              throw new PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prRemove() for Java Property/Page List " + getName() + ".  Message: " + ex.getMessage(), ex );
            } finally {
            	if (isExecutableCreated && tools != null) {
        			((IExecutable)tools).pop();
        		}
			}
          }
      }
    }
    finally
    {
      // This block runs even when the Java-side removal throws. The element has already left the
      // list by then, so it must still be detached from its parent, its page cache and the
      // list-element flag.
      ClipboardPage ppage = getParentPage();
      prop.trackChangesForStorageStream(ppage, false);
      prop.setParent(null);
      prop.setTopLevelPageCache( null );
      if (aTrackChange) {
			prop.trackDeletion(ref, ppage, this);
		}
      prop.trackAddOrDeleteForAJAXStreams(ref, ppage, this);
      prop.setIsListElementFlag( false );
      
	  if (aTrackChange) {
		  noteChangeToValue(true, null, true);
	  } else {
		 trackChangeForAJAXStreams(null);
	  }
    }

    return prop;
  }
  
  private void updateForwardReferenceOnRemoval(ClipboardPropertyBase prop) {
	Set<ReferencePropertyLink.I> backRefs = prop.getValidBackReferences(false);
	if(backRefs != null)
	{
		for(ReferencePropertyLink.I backRef : backRefs)
		{
			// The weak reference may already have been cleared. A null referent is skipped.
			ClipboardPropertyImpl referent = (ClipboardPropertyImpl) backRef.getWeakReferenceOfFixedProperty().get();
			if(referent != null)
			{
					referent.setmReferenceInformation(null);
			}
		}
		prop.setmBackReferenceInformation(null);
	}
 }
  
  
  /*package*/void mimic( ClipboardProperty aSource, boolean aCopyChangeLists, ClipboardPageBase aParentPage, ClipboardPageBase aTopLevelPage, boolean aMimicName, boolean aAvoidChangeTracking, ReferencePropertyDuplicator referencePropertyDuplicator, ClipboardObject aTargetParent )
  {
	ClipboardPropertyAPI prop = getThis();
	// A scalar declared as a reference is assigned through setValue rather than copied field by
	// field. Lists still take the full copy.
	if ( isReferringAnotherPropertyImplementation(prop) && !prop.isList() )
    {
		// for scalar properties defined as reference - avoid mimic, use setValue instead. 
		prop.setValue(aSource);
		return;
    }
	    
    ClipboardPropertyImpl target = (ClipboardPropertyImpl) prop;
    boolean releaseSource = false;
    // Virtual elements are first turned into concrete properties. releaseSource makes sure the
    // concrete copy is handed back to the factory at the end.
    if(aSource instanceof VirtualListPropertyElementWrapper)
    {
         aSource = ((VirtualListPropertyElementWrapper) aSource).getClipboardPropertyImpl(this, aTargetParent);
         releaseSource = true;
    }
    else if(aSource instanceof VirtualClipboardPropertyImpl)
    {
        aSource = ((VirtualClipboardPropertyImpl) aSource).getClipboardPropertyImpl(aParentPage);
        releaseSource = true;
    }
    // For any other implementation the copy goes through the public API only. The read-only flag
    // is lifted for the copy and set back further down.
    if (!(aSource instanceof ClipboardPropertyImpl))
    {
      ClipboardPropertyAPI source = (ClipboardPropertyAPI) aSource;
      boolean isReadOnly = target.isReadOnly();
      if (isReadOnly) {
		  target.setIsReadOnly(false); // allow setup setValue during mimic
	  }
      target.clearValue();
      if (!source.isEmpty())
      {
        if (source.isList())
        {
          if (source.isNewGenProperty())
          {
            // The association flag is forced to 'n' while elements are copied, so cached
            // association elements are not used. The finally clause restores it even if a copy
            // fails.
            char isAssoc = getmIsDefinedAsAssociation(); // keep for temporary use
            try
            { // during mimic;
              setmIsDefinedAsAssociation('n'); // as not to "cheat" on any
                                               // cached elements
              Iterator iterator = source.iterator();
              while (iterator.hasNext())
              {
                ClipboardProperty sourceToMimic = (ClipboardProperty) iterator.next();
                ClipboardPropertyImpl copyProp;
                if (target.checkMode() == 'l')
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, sourceToMimic, 's');
                }
                else
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                }
                // The element is added to the list before it is mimicked, so the recursive copy
                // already sees its parent.
                addToList( false, 0, copyProp, true, true, true );

                copyProp.mimic(sourceToMimic, aCopyChangeLists, aParentPage, aTopLevelPage, true, aAvoidChangeTracking,referencePropertyDuplicator, aTargetParent);
              }
            }
            finally
            {
              setmIsDefinedAsAssociation(isAssoc);
            }
          }
          else
          {
            Iterator iter = source.iterator();
            while (iter.hasNext()) {
				add(iter.next(), !aAvoidChangeTracking /*aTrackChange*/ );
			}
          }
        }
        else
        {
          target.setValue(source.getValue(source.checkMode()), aAvoidChangeTracking);
        }
      }

      target.setAttrErrorFlag(source.hasAttrError());
      target.setAttrEncryptedFlag(source.isEncrypted());
      target.setAttrIncompatibleFlag(source.hasAttrIncompatible());
      target.setAttrProtectedFlag(source.hasAttrProtected());
      target.setAttrUndefinedFlag(source.hasAttrUndefined());
      target.setIsDefinedAsLightweightFlag(source.isLightweight());

      // copy message messages from source to target
      target.setmMessages(source.getMessageListInternal());
      overrideTargetPropertyMode( source );

      if (aMimicName) {
		  target.mName = source.getName();
	  }

      if (aCopyChangeLists) {
		  ChangedPropertyListsImpl.copyChangeList(source, target, aParentPage, aTopLevelPage);
	  }
      if(source.getmRuntimeQualifierMap() != null && source.getmRuntimeQualifierMap().size() > 0)
      {
      	setmRuntimeQualifierMap( new HashStringMap(source.getmRuntimeQualifierMap()));
      }
      if (aAvoidChangeTracking) {
 	    	  target.trackChangeForAJAXStreams(null);
 	    	  target.trackChangesForStorageStream(null, false);
      }
      else
      {
          target.noteChangeToValue(true, null, false); // set the value to the right place in the change lists
      }
      if (isReadOnly) {
		  target.setIsReadOnly(true);
	  }
       return;
    }

    ClipboardPropertyImpl source = (ClipboardPropertyImpl) aSource;
    // A Java-backed property still in the default ' ' state is copied as 'I'.
    if (source.getmValueIs() == ' ' && source.isSpecialJavaProperty())
    {
      // a special Java property still in the default non-state ' ' is treated as 'I'
      target.setmValueIs('I');
    }
    else
    {
      target.setmValueIs(source.getmValueIs());
    }
    target.setAttrErrorFlag(source.isAttrErrorFlag());
    target.setAttrIncompatibleFlag(source.isAttrIncompatibleFlag());
    target.setAttrProtectedFlag(source.isAttrProtectedFlag());
    target.setAttrUndefinedFlag(source.isAttrUndefinedFlag());
    target.setIsDefinedAsLightweightFlag(source.isDefinedAsLightweightFlag());

    if (source.getmLW() != null)
    {
      if (target.getmLW() == null) {
		  target.setmLW(new LW());
	  }
      target.getmLW().mLightweightListClass = source.getmLW().mLightweightListClass;
    }

    StringMap referenceDataObjKeys = source.getRuntimeDataObjectKeys();
    if (referenceDataObjKeys != null) {
		target.setRuntimeDataObjectKeys(referenceDataObjKeys);
	}

    StringMap referencedataObjParams = source.getRuntimeDataObjectParams();
    if (referencedataObjParams != null) {
		target.setRuntimeDataObjectParams(referencedataObjParams);
	}

    // The association state is reset to undefined on the copy rather than taken from the source.
    target.setmIsDefinedAsAssociation('u'); // set to undefined

    target.setmIsDefinedAsAutoPopulate( source.getmIsDefinedAsAutoPopulate() );

    String assocDeclareTemplate = source.getmAssocDeclareTemplate();
    if( assocDeclareTemplate != null )
    {
      target.setmAssocDeclareTemplate( assocDeclareTemplate );
    }

    target.setUseAssocKeyAtRuntimeFlag(source.isUseAssocKeyAtRuntimeFlag());

    target.setIsDefAsRetrieveEachPageSeperately(source.getIsDefAsRetrieveEachPageSeperately());

    List sourceMessages = source.getmMessages();
    if( sourceMessages != null )
    {
      target.setmMessages(new LinkedList(sourceMessages)); // make copy
    }

    // The property info is shared with the source, while the message list above gets a new list.
    target.mInfo = source.mInfo;

    if (aMimicName) {
		target.mName = source.mName;
	}

    if (aCopyChangeLists) {
		ChangedPropertyListsImpl.copyChangeList(source, target, aParentPage, aTopLevelPage);
	}

    if(source.getmRuntimeQualifierMap() != null && source.getmRuntimeQualifierMap().size() > 0)
    {
    	setmRuntimeQualifierMap( new HashStringMap(source.getmRuntimeQualifierMap()));
    }
    switch (target.checkMode())
    {
		case 'l':
		case 'L':
		case 'o':
		// An undefined target mode is treated as a list, so a container is always created for it.
		case 'u': // if undefined force create a list
		case 'y':
      {
        initContainer();
		   if (isLightweight()){
				if ( source.getmLW() != null )
				{
					if ( getmLW() == null )
					{
						setmLW(new LW());
					}
					if ( source.getmLW().mLightweightListColumns != null )
					{
						getmLW().mLightweightListColumns = (ArrayList)source.getmLW().mLightweightListColumns.clone();
					}
					if ( source.getmLW().mLightweightListDefinitions != null )
					{
						getmLW().mLightweightListDefinitions = (ArrayList)source.getmLW().mLightweightListDefinitions.clone();
					}
				}
              Iterator iterator = source.iterator();
              // copy the cached rows
              while (iterator.hasNext())
              {
              	String [] row = (String[])iterator.next();
              	// Each row array is copied, so editing a row of the copy leaves the source row
              	// unchanged. Column and definition lists are cloned only at the list level.
              	String [] rowCopy = new String[row.length];
              	System.arraycopy(row, 0, rowCopy, 0, row.length);
          		mListValues.add(rowCopy);
              }
              break;
		   }
         char isAssoc = getmIsDefinedAsAssociation(); // keep for temporary use
         try
         { // during mimic;
           setmIsDefinedAsAssociation('n'); // as not to "cheat" on any cached
                                            // elements

              Iterator iterator = source.iterator();
              while (iterator.hasNext())
              {
                ClipboardProperty sourceToMimic = (ClipboardProperty) iterator.next();
                ClipboardPropertyImpl copyProp;
                if (target.checkMode() == 'l')
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, sourceToMimic, 's');
                }
                else
                {
                  copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                }

                // (recursively) mimic actual content of list and make new list items, on target
                addToList( false, 0, copyProp, true, true, true );

                copyProp.mimic(sourceToMimic, aCopyChangeLists, aParentPage, aTopLevelPage, true, aAvoidChangeTracking,referencePropertyDuplicator, aTargetParent);
              }
         }
         finally
         {
           setmIsDefinedAsAssociation(isAssoc);
         }

        break;
      }
      case 'G':
      case 'g':
      case 'S':
      case 'O':
      case 'U': // undefined did as page below
      {
        // A Java-backed source may not have built its page yet. Reading it here makes mPageValue
        // available for the check below.
        if ( source.mPageValue == null && source.isSpecialJavaProperty() )
        {
          // Prefetch the page value of the source
          source.getPageValue();
        }
        
        // Check if the source property of embedded Java page/page list has a page or not, if not create it.
        if (!source.isSpecialJavaProperty() && source.isListElement())
        {
          ClipboardPropertyImpl parentProperty = (ClipboardPropertyImpl)source.getParentProperty();
          if ( parentProperty != null && parentProperty.isSpecialJavaProperty())
          {
            source.getPageValue();
          }
        }
        
        if( source.mPageValue == null)
        {
          target.mPageValue = null;
        }
        else
        {
          char isAssoc = getmIsDefinedAsAssociation(); // keep for temporary use
          try
          {
            setmIsDefinedAsAssociation('n');

            ClipboardPageImpl copyPage = new ClipboardPageImpl();
            // A new empty page is installed first, then filled from the source. The target never
            // shares the source page.
            target.setValueOverride( copyPage,true, true, true, true);
            
            target.mPageValue.putAll(source.mPageValue, (byte)1, aAvoidChangeTracking, aTopLevelPage,true, referencePropertyDuplicator);
            
            
            List messages = source.mPageValue.getMessages();
            if ( messages != null )
            {
              target.mPageValue.setMessages(new LinkedList(messages)); // make copy
            }

            target.mPageValue.setPageStatus(source.mPageValue.getValidity());

          }
          finally
          {
            setmIsDefinedAsAssociation(isAssoc);
          }
        }
        break;
      }
      case 'J':
      {
        if (source.getmObjectValue() != null) {
			setmObjectValue(source.getmObjectValue());
		}
        break;
      }
      case 's':
      {
        // Native data is fetched for the target's type, which may differ from the source's.
        target.setPropertyValue( (String)source.getValue( 's',true ));
        target.setCachedNativeData( source.getCachedNativeData( target.checkType() ) );
        if (isSpecialJavaProperty())
        {
          setJavaPropertyValue(target.mStringValue);
        }
        break;
      }
      default:
      {
        break;
      }
    }

    // update encrypted flag after source clone
    target.setAttrEncryptedFlag(source.isAttrEncryptedFlag());
    
    if ( source.mPropertyStream == null)
    {
      target.mPropertyStream = null;
    }
    else
    {
      target.mPropertyStream = source.mPropertyStream.copy();
    }    

    if (aAvoidChangeTracking)
    {
      // No change note is made here, so the set flag is copied directly to keep the copy's state
      // the same as the source's.
      target.setValueHasBeenSetFlag(source.isValueHasBeenSetFlag());
      target.trackChangeForAJAXStreams(null);
    }
    else
    {
      target.noteChangeToValue(true, null, false); // set the value to the right place in the change lists
    }

    if (source.getmReferenceInformation() != null && referencePropertyDuplicator !=null )
    {
    	// The duplicator may defer the link until the whole copy is done. When it does not take
    	// the link, the link is copied and attached here right away.
    	if(!referencePropertyDuplicator.addForwardReference(this, source))
    	{
    		ReferencePropertyLink.I copyOfLink = ReferencePropertyLinkBuilder.copy(source.getmReferenceInformation());
		target.setmReferenceInformation(copyOfLink);
		target.setmIsDefinedAsReference( source.getmIsDefinedAsReference() );
    	}
    }

    if( source.hasBackReference() && referencePropertyDuplicator !=null )
    {
    	if(!referencePropertyDuplicator.addBackReference(this, source))
    	{
    		Set<ReferencePropertyLink.I> backRefInformation = new HashSet<ReferencePropertyLink.I>();
    		Set<ReferencePropertyLink.I> backReferencesCopy = source.getmBackReferenceInformation(true);
    		Iterator<ReferencePropertyLink.I> backReferencesCopyIter = backReferencesCopy.iterator();
    		while(backReferencesCopyIter.hasNext())
    		{
    			// Each back link is copied and, where the source can resolve it, fixed to the
    			// physical property. Links that cannot be resolved are kept unfixed.
    			ReferencePropertyLink.I backLink = ReferencePropertyLinkBuilder.copy(backReferencesCopyIter.next());
    			if ( ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled() && target.getmBackReferenceInformation(false).contains( backLink ) )
    			{
    				ReferencePropertyLink.oCopyOperationsLog.debug( "    adding duplicate back reference" );
    			}

    			ClipboardPropertyImpl referenceProperty = (ClipboardPropertyImpl)backLink.getReferenceProperty( source );
    			if ( referenceProperty != null )
    			{
    				((ReferencePropertyLinkBase) backLink).fixToPhysicalProperty(referenceProperty);
    			}
    			backRefInformation.add(backLink);
    		}        
    		target.setmBackReferenceInformation(backRefInformation);
    	}
    }
        
    if ( releaseSource )
    {
      ClipboardPropertyFactory.release(aSource);
    }
  }

  private void overrideTargetPropertyMode( ClipboardPropertyAPI source )
  {
    PropertyInfoAPI.I sourceInfo = source.getPropertyInfo();
    // The mode is only replaced when the source knows it. Otherwise the target keeps its own info.
    if( !sourceInfo.isModeUnknown() ) {
		mInfo = validateAndGetInfo( sourceInfo );
	}
  }

  private PropertyInfoAPI.I validateAndGetInfo( PropertyInfoAPI.I source )
  {
    // Info that is not a PropertyInfoImpl is looked up again in the dictionary cache by its entry
    // code.
    if( !( source instanceof PropertyInfoImpl ) ) {
		return DictionaryCacheImpl.getPropertyInfo( source.getEntryCode() );
	}

    return source;
  }

  protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class );
  
  private void adjustListSubScriptInPageList( int aFromIndex )
  {
    // Indexes are 0-based and the subscripts written are 1-based. For example, element 0 gets "1".
    adjustListSubScriptInPageList( aFromIndex, mListValues.size() - 1 );
  }

  private void adjustListSubScriptInPageList( int aFromIndex, int aToIndex )
  {
    // An end past the last element is clamped. On an empty list the end becomes -1 and the loop
    // does not run.
    if( aToIndex >= mListValues.size() )
    {
      aToIndex = mListValues.size() - 1;
    }

    for( int i=aFromIndex; i <= aToIndex; i++ )
    {
      ClipboardPropertyBase prop = (ClipboardPropertyBase)mListValues.get( i );
      ClipboardPage cp = prop.getPageValue();
      cp.putString( "pxListSubscript", Integer.toString( i + 1 ) );
    }
  }

  private void adjustListSubScriptInLightweightList( int aFromIndex )
  {
    adjustListSubScriptInLightweightList( aFromIndex, getListValues().size() - 1 );
  }

  private void adjustListSubScriptInLightweightList( int aFromIndex, int aToIndex )
  {
	
    List listValues = getListValues();
    
    if( aToIndex >= listValues.size() )
    {
      aToIndex = listValues.size() - 1;
    }

    for( int i=aFromIndex; i <= aToIndex; i++ )
    {
      String[] theRow = (String[])listValues.get( i );
			// Column 0 of a light-weight row holds the subscript, 1-based.
			theRow[0] = Integer.toString(i + 1);
    }
  }
  
  @Override
  public ClipboardProperty copy() {
		// The copy uses a fresh duplicator, so reference links are resolved only within this copy.
		ClipboardPropertyImpl prop=(ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, this);
		ReferencePropertyDuplicator referencePropertyDuplicator = AfterCopy_ReferencePropertyDuplicator.create();
		prop.mimic(this, referencePropertyDuplicator, getParent() );
		return prop;
  }
    
  protected String mStringValue;
  private ClipboardPageImpl mPageValue;

  PropertyInfoAPI.I mInfo;

  private StorageStream mPropertyStream;
}
