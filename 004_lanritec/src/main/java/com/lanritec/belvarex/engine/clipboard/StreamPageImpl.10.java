/*
 * Removes, clears and measures the properties of a clipboard page whose data lives in a shared
 * stream. Each reference is first made absolute; where embedded stream pages exist, the call is
 * handed to the embedded page together with the rest of the reference. Otherwise the stream is
 * queried by property offset, and -1 means the property has no stream entry. Properties backed by
 * Java objects (mode 'r', mode 'y', or a page list whose attribute marks it as Java) are changed
 * through their PRObjectWrapper rather than the stream alone. Attribute lookups and property
 * objects come from mTopOfStreamPage, so change tracking and expanded-property cleanup act on that
 * page's property tree.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.Iterator;

/**
 * A page view over a stream: the stream holds the property data, and mPageIndex selects this
 * page's entry in it.
 */
public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI
{
  /**
   * Page used for attribute lookups and for fetching, finding and creating property objects during
   * removal; it is also the parent page for deletion tracking when a reference has no parent part.
   */
  private StreamPageImpl mTopOfStreamPage;
  /**
   * Passed to the stream's getNumProperties by size() to count this page's top-level properties.
   */
  private int mPageIndex;
  
  /**
   * Removes or clears the property at the given absolute reference. The read-only, synchronization,
   * reserved and protected rules are checked unless the matching override flags are set.
   * 
   * Fires change events as appropriate unless aAvoidChangeTracking is true
   * 
   */
  private void removeOrClearProperty( String aAbsoluteReference, boolean aOverrideReadOnly, boolean aOverrideProtection, boolean aAvoidChangeTracking, boolean aClearInsteadOfRemove )
  {
    // The parameter is already typed String, so this test fails only for null, which is rejected
    // with InvalidParameterException.
    if( !(aAbsoluteReference instanceof String) )
      throw new InvalidParameterException( "aReference", this.getClass().getName(), "remove(Object)", "must be a String.  page: "+getReference() );
    
    // Read-only is checked before synchronization. A synchronized page still allows clearing but
    // forbids removing a property.
    if( !aOverrideReadOnly && isReadOnly() )
      throw new ReadOnlyException( getReference(), this.getClass().getName(), "remove(String, boolean, boolean, boolean)" );

    if( !aClearInsteadOfRemove && isSynchronized() )
      throw new UnmodifiablePropertyException( getReference(), this.getClass().getName(), "remove(String, boolean, boolean, boolean)", "property on synchronized page cannot be removed" );
    
    // The reserved check uses only the last property name, so it runs before any stream lookup.
    String propName = PropertyReference.getLastProperty( aAbsoluteReference );
    if( !aOverrideProtection && PropertyInfoBase.hasAccessReserved( propName ) )
      throw new UnmodifiablePropertyException( getReference(), this.getClass().getName(), "removeOrClearValue()", "property is reserved" );
    
    // An offset of -1 means the stream has no entry for this reference. The attribute lookup below
    // passes true as its flag only in that case.
    int propOffset = getStream().getPropertyOffset( aAbsoluteReference );
    boolean propertyIsInStream = (propOffset != -1);
    
    String attr = mTopOfStreamPage.getAttribute( null, aAbsoluteReference, !propertyIsInStream );
    char mode = PropertyInfoBase.getModeFromAttribute( attr );
    
    // Mode 'r' marks a Java-backed scalar property. Mode 'y', or mode 'L' with a Java page list
    // attribute, marks a Java-backed list.
    boolean isJavaProperty = mode == 'r';
    boolean isJavaList = mode == 'y' || ( mode == 'L' && isJavaPageListAttribute( attr ) );
    
    if( !aOverrideProtection && PropertyInfoBase.isAttributePresent( attr, "@P" ) )
      throw new UnmodifiablePropertyException( getReference(), this.getClass().getName(), "removeOrClearValue()", "property is protected" );
    
    StreamPropertyImpl changedProperty = null;
    ClipboardPropertyBase parentOfChangedProperty = null;
    // With tracking on and a stream entry present, the property object is fetched through
    // getProperty with these flags. Its parent is captured before the stream is changed, because
    // trackDeletion needs it afterwards. In every other case findProperty is used, which may give
    // null; each later use checks for null.
    if( propertyIsInStream && !aAvoidChangeTracking )
    {
      // make sure there is an underlying property with that name, in case there is value set directly. We need to track a property removal
      changedProperty = mTopOfStreamPage.getProperty( aAbsoluteReference, true, false, true, '?' );
      if( (null != changedProperty) && (!aClearInsteadOfRemove) )
        parentOfChangedProperty = (ClipboardPropertyBase)changedProperty.getParentProperty();
    }
    else
      changedProperty = mTopOfStreamPage.findProperty( aAbsoluteReference ); 
    
    // A property that is neither in the stream nor Java-backed skips all data changes. Only the
    // expanded-property cleanup at the end runs for it.
    if( propertyIsInStream || isJavaProperty || isJavaList )
    {
      String oldValue = null;
      // An old value is read only for string mode or a Java property, and only if the stream holds
      // a value index. Otherwise trackChange receives null.
      if( mode == 's' || isJavaProperty )
      {
        int valueIndex = getStream().getPropertyValueIndex( aAbsoluteReference );
        if( valueIndex != -1 )
          oldValue = getStream().getStringUsingIndex( valueIndex );
      }
      
      // Track the removal or change for every kind of property: standard clipboard properties, embedded stream
      // properties and properties backed by Java objects alike.
      if( !aAvoidChangeTracking )
      {
        if( (changedProperty != null) )
        {
          if( aClearInsteadOfRemove )
          {
            changedProperty.trackChange( oldValue );
            
            // Clearing a group or list first records a deletion for each element and detaches it
            // with setParent(null), so stale element objects cannot be used. This happens only
            // when getTopLevelPage returns a page.
            if( PropertyInfoBase.isModeGroup( mode ) || PropertyInfoBase.isModeList( mode ) )
            {
              // before I clear, make all sub properties and pages invalid so they cannot be used further.
              ClipboardPage topLevelPage = getTopLevelPage( "Code-" );
              if( topLevelPage != null )
              {
                Iterator elementPropIter = changedProperty.iterator();
                while( elementPropIter.hasNext() )
                {
                  ClipboardPropertyBase elementProp = (ClipboardPropertyBase) elementPropIter.next();
                  PropertyReference ref = elementProp.getReferenceObject( topLevelPage );
                  elementProp.trackDeletion( ref, getParentPage(), changedProperty );
                  elementProp.setParent( null );
                }
              }
            }            
          }
          else
          {
            // Removing within the page: track the deletion against the parent page of the removed property.
            String parentPageRef = PropertyReference.removeLastProperty( aAbsoluteReference );
            ClipboardPage parentPage = mTopOfStreamPage;
            if( parentPageRef.length() > 0 )
              parentPage = mTopOfStreamPage.getPage( null, parentPageRef, false, false, 'S' );
            
            changedProperty.trackDeletion( PropertyReferencePool.get( aAbsoluteReference ), parentPage, parentOfChangedProperty );
            
            // A removed element of a group or list also marks the containing aggregate as changed,
            // with a null old value.
            if( parentOfChangedProperty != null )
            {
              char parentMode = parentOfChangedProperty.getMode();
              if( PropertyInfoBase.isModeGroup( parentMode ) || PropertyInfoBase.isModeList( parentMode ) )
                parentOfChangedProperty.trackChange( null );
            }
          }
        }
      }
      
      // A subscript on the last property decides the path. A named subscript addresses a group
      // member; an index or a symbolic subscript addresses a list element. A reference with no
      // subscript is handled in the final else branch.
      String subscript = PropertyReference.getSubscriptOfLastProperty( aAbsoluteReference );
      if( subscript != null && subscript.length() > 0 )
      {
        String refToPropertyWithoutSubscript = PropertyReference.removeSubscript( aAbsoluteReference );
        String aggregateAttr = mTopOfStreamPage.getAttribute( null, refToPropertyWithoutSubscript, false );
        char aggregateMode = PropertyInfoBase.getModeFromAttribute( aggregateAttr );
        // A named subscript is valid only when the aggregate's mode is group or unknown. Any other
        // mode throws InvalidReferenceException.
        if( !PropertyReference.isIndex( subscript ) && !PropertyReference.isSymbolic( subscript ) )
        {
          // Subscript is a name. Must refer to a property in a group
          if( PropertyInfoBase.isModeGroup( aggregateMode ) || PropertyInfoBase.isModeUnknown( aggregateMode ) )
          {
            // A Java-backed group member is not deleted from the stream. Its value is overridden
            // with an empty string and its expanded property is dropped, for both clear and
            // remove.
            if( mode == 'r' )
            {
              StreamPropertyImpl expandedProp = mTopOfStreamPage.getProperty( aAbsoluteReference, false, false, false, 'r' );
              expandedProp.setValueOverride( "", aOverrideReadOnly, !aAvoidChangeTracking, false, false );
              expandedProp.removeExpandedProperty();
            }
            else
            {
              if( aClearInsteadOfRemove )
                getStream().deletePropertyValue( aAbsoluteReference );
              else
                getStream().deleteProperty( aAbsoluteReference );
            }
            removeExpandedPages( aAbsoluteReference );
          }
          else
            throw new InvalidReferenceException( aAbsoluteReference, "invalid index for list property " + propName );
        }
        else
        {
          // Subscript is an index or symbolic. Must refer to an element of a list property.
          if( PropertyInfoBase.isModeList( aggregateMode ) || PropertyInfoBase.isModeUnknown( aggregateMode ) )
          {
            // The section ID from the stream decides whether the list holds pages ('L') or other
            // elements.
            char sectionID = getStream().getPropertySectionID( propOffset );

            boolean isJavaPageList = false;
            int javaPageListSize = 0;
            // The Java page list size is read before any stream change. It serves both the <last>
            // lookup and the stream reflection below.
            if( sectionID == 'L' && isJavaPageListAttribute( aggregateAttr ) )
            {
              isJavaPageList = true;
              javaPageListSize = size( refToPropertyWithoutSubscript );
            }
            
            int index;
            if( PropertyReference.isSymbolic( subscript ) )
            {
              // <last> is the only symbolic subscript accepted, compared without case. Its index
              // is the list size minus one, read from the Java size, the stream page list, size()
              // for Java properties, or the stream string list. An empty list gives -1 and the
              // method returns without changing data.
              if( subscript.equalsIgnoreCase( "<last>" ) )
              {
                int listPropOffset = getStream().getPropertyOffset( refToPropertyWithoutSubscript );
                int propValueOffset = getStream().getPropertyValueOffset( listPropOffset );

                if( sectionID == 'L' )
                {
                  if( isJavaPageList )
                    index = javaPageListSize - 1;
                  else
                    index = getStream().getPageListSize( propValueOffset ) - 1;
                }
                else if( mode == 'r' )
                  index = size( refToPropertyWithoutSubscript ) - 1;
                else
                  index = getStream().getStringListSize( propValueOffset ) - 1;
                
                if( index == -1 )
                  return;
              }
              else
                throw new InvalidReferenceException( aAbsoluteReference, "unrecognized or incompatible symbolic " + subscript + " subscript for property " + propName );
            }
            else
              index = PropertyReference.stringToIndex( subscript ) - 1;
              
            if( sectionID == 'L' )
            {
              if( isJavaPageList )
              {
                // A Java page list with no stream entry first gets an embedded stream property.
                // reflectJavaPageListInStream then receives the Java size so the stream has
                // entries to address by index.
                if( !propertyIsInStream )
                {
                  // we need an embedded stream prop that points to the Java props if we don't have one already.
                  createOrUpdateProperty( null, refToPropertyWithoutSubscript, true, null, attr, mode, false, true, false );
                }
                reflectJavaPageListInStream( refToPropertyWithoutSubscript, javaPageListSize );
              }
              
              // Clearing a Java page list goes through the page object, which honors the tracking
              // and read-only flags. A stream page list is cleared in the stream directly.
              if( aClearInsteadOfRemove )
              {
                // Clear the page within the page list by deleting all its properties.
                if( isJavaPageListAttribute( aggregateAttr ) )
                  getPage( null, aAbsoluteReference, false, false, 'S' ).clear( aAvoidChangeTracking, aOverrideReadOnly );
                else
                  getStream().clearPageInListProperty( refToPropertyWithoutSubscript, index );
              }
              else
              {
                // For a Java page list the wrapper removes the element first. The stream entry and
                // the expanded pages at that index are then removed for both kinds of page list.
                // Wrapper exceptions are rethrown as PRRuntimeException with the cause attached.
                if( isJavaPageListAttribute( aggregateAttr ) )
                {
                  ClipboardPropertyBase listProperty = (ClipboardPropertyBase) mTopOfStreamPage.getProperty( refToPropertyWithoutSubscript );
                  PRObjectWrapper wrapper = listProperty.getParentJavaObject();
                  if( wrapper != null )
                  {
                    if( oLog.isDebugEnabled() )
                    {
                      oLog.debug( "removing element from Java Property/Page List " + getReference() );
                    }    
                    
                    PublicAPI tools = null;
                    // Without a current thread the wrapper receives a null PublicAPI.
                    PRThread thread = getThread();
                    if( thread != null )
                      tools = thread.getPublicAPI();
                    try
                    {
                      wrapper.prRemove( tools, listProperty, listProperty.getName(), index );
                    }
                    catch (Exception ex)
                    {
                      throw new com.lanritec.belvarex.pub.PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prRemove() for Java Property/Page List " + refToPropertyWithoutSubscript + 
                                                                           ".  Message: " + ex.getMessage(), ex );
                    }
                  }
                }
                getStream().removePageFromListProperty( refToPropertyWithoutSubscript, index );
                removeExpandedPagesInList( refToPropertyWithoutSubscript, index );
              }
            }
            else
            {
              if( mode == 'r' )
              {
                // The index must satisfy 0 <= index < size, so a size of 3 allows 0 to 2.
                // Otherwise IndexOutOfBoundsException is thrown before the wrapper is called.
                int size = size(refToPropertyWithoutSubscript);
                if( index >= size || index < 0 )
                   throw new IndexOutOfBoundsException("Index: "+index + ", Size: "+size );				
                ClipboardPropertyBase listProperty = (ClipboardPropertyBase) mTopOfStreamPage.getProperty( refToPropertyWithoutSubscript );
                PRObjectWrapper wrapper = listProperty.getParentJavaObject();
                if( wrapper != null )
                {
                  if( oLog.isDebugEnabled() )
                  {
                    oLog.debug( "removing element from Java Property/Page List " + refToPropertyWithoutSubscript );
                  }    
                  PRThread thread = getThread();
                  PublicAPI tools = null;
                  if( thread != null )
                    tools = thread.getPublicAPI();
                  try
                  {
                    // Clearing sets the element to an empty string through prSet, while removing
                    // calls prRemove. The stream is not changed on this path, and a null wrapper
                    // makes it do nothing.
                    if( aClearInsteadOfRemove )
                    {
                      wrapper.prSet( tools, listProperty, listProperty.getName(), index, "" );
                    }
                    else
                    {
                      wrapper.prRemove( tools, listProperty, listProperty.getName(), index );
                    }
                  }
                  catch (Exception ex)
                  {
                    throw new com.lanritec.belvarex.pub.PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prRemove() for Java Property/Page List " + listProperty.getName() + 
                                                                         ".  Message: " + ex.getMessage(), ex );
                  }
                }
              }
              else
              {
                // Clear or remove the string in the string list property
                if( aClearInsteadOfRemove )
                  getStream().clearStringInListProperty( refToPropertyWithoutSubscript, index );
                else
                  getStream().removeStringFromListProperty( refToPropertyWithoutSubscript, index );
              }
            }
          }
          else
            throw new InvalidReferenceException( aAbsoluteReference, "invalid subscript for non-list property " + propName );
        }
      }
      else
      {
        // A Java scalar without a subscript is cleared or removed by overriding its value with an
        // empty string.
        if( mode == 'r' )
        {
          StreamPropertyImpl expandedProp = mTopOfStreamPage.getProperty( aAbsoluteReference, false, false, false, 'r' );
          expandedProp.setValueOverride( "", aOverrideReadOnly, !aAvoidChangeTracking, false, false );
          // removeExpandedProperty() is not called for a Java property here.
        }
        else
        {
          // A Java list is emptied through prClear before its stream entry is cleared or deleted.
          // PRRuntimeException passes through unchanged; any other exception is wrapped.
          if( isJavaList )
          {
            ClipboardPropertyBase listProperty = (ClipboardPropertyBase) mTopOfStreamPage.getProperty( aAbsoluteReference );
            PRObjectWrapper wrapper = listProperty.getParentJavaObject();
            if( wrapper != null )
            {
              try
              {
                PublicAPI tools = null;
                PRThread thread = getThread();
                if( thread != null )
                  tools = thread.getPublicAPI();
                if( oLog.isDebugEnabled() )
                  oLog.debug( "clearing Java Property/Page List " + getReference() );
                wrapper.prClear( tools, listProperty, listProperty.getName() );
              }
              catch( PRRuntimeException e )
              {
                throw e;
              }
              catch (Exception ex)
              {
                throw new com.lanritec.belvarex.pub.PRRuntimeException( "exception caught during invocation of PRObjectWrapper.prClear() for Java Property/Page List " + aAbsoluteReference + 
                                                                     ".  Message: " + ex.getMessage(), ex );
              }
            }
          }
          if( aClearInsteadOfRemove )
            getStream().deletePropertyValue( aAbsoluteReference );
          else
            getStream().deleteProperty( aAbsoluteReference );
        }
        // Expanded pages under the reference are dropped for every property handled in this
        // no-subscript branch.
        removeExpandedPages( aAbsoluteReference );
      }
      
      // Messages attached to the property are dropped only on clear; on remove the property entry
      // itself is deleted.
      if( aClearInsteadOfRemove )
        getStream().clearMessagesOnProperty( aAbsoluteReference );
    }
    
    // On remove, the expanded property object is dropped even when no stream change took place. On
    // clear of a mode 'J' property, the held Java object is released instead.
    if( !aClearInsteadOfRemove )
    {
      if( (changedProperty != null) )
        changedProperty.removeExpandedProperty();
    }
    else if( mode == 'J' )
    {
      if( changedProperty != null )
        changedProperty.mObjectValue = null; // clear Java property from Java side too. 
    }
  }

  public int size()
  {
    // Counts only this page's own top-level properties in the stream, found by mPageIndex.
    return getStream().getNumProperties( mPageIndex );
  }

  public int size( String aReference ){ return size( aReference, false ); }
  public int size( String aReference, boolean aAvoidAutoChain )
  {
    // navigateToBasePage fills the pooled two-slot array with the base page and the reference
    // relative to it. The array is released in finally, even if navigation throws.
    aReference = PropertyReference.entryHandle2Reference( aReference );
    
    Object[] objParams = ObjectArrayFactory.acquire( 2 );
    
    ClipboardPage basePage;
    try
    {
      PropertyReference.navigateToBasePage( this, aReference, objParams );
      basePage = (ClipboardPage)objParams[0];
      aReference = (String)objParams[1];
    }
    finally
    {
      ObjectArrayFactory.release( objParams );
    }

    // A reference that leads to another page is measured by that page.
    if( basePage != this )
      return basePage.size( aReference );
    
    String absoluteRef = createAbsoluteReference( aReference );
    
    // The pooled buffer receives the rest of the reference after the embedded page. It is released
    // on both the forwarding and the fall-through paths.
    if ( haveEmbeddedStreamPages() )
    {
      StringBuffer remainingRef = StringBufferFactory.acquire( 256 );
      StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage( absoluteRef, false, remainingRef );
      if (embeddedStreamPage != null)
      {
        String ref = StringPool.add( remainingRef );
        StringBufferFactory.release( remainingRef );
        return embeddedStreamPage.size( ref, aAvoidAutoChain );
      }
      StringBufferFactory.release( remainingRef );
    }
    
    int propOffset = getStream().getPropertyOffset( absoluteRef );
    // For a Java scalar the size is the length of its string value. For a Java list it is the size
    // reported by the property object, whether or not the stream has an entry.
    char mode = getModeFromProperty( propOffset, absoluteRef );
    if( mode == 'r' )
    {
      String value = getString( null, absoluteRef, false, aAvoidAutoChain );
      return value.length();
    }
    if( mode == 'y' || ( mode == 'L' && isJavaPage( absoluteRef ) ) )
    {
      return ( (StreamPropertyImpl)getProperty( aReference ) ).getJavaPropertySize();
    }
    // A property absent from the stream, and not Java-backed, has size 0.
    if( propOffset < 0 )
      return 0;
    
    return sizeInStream( aReference, absoluteRef, propOffset, mode, aAvoidAutoChain );
  }

  int sizeInStream( String aReference, String aAbsoluteReference, int aPropOffset, char aPropMode, boolean aAvoidAutoChain )
  {
    // Callers may pass null for the absolute reference or -1 for the offset; both are then
    // computed here.
    if (aAbsoluteReference == null )
      aAbsoluteReference = createAbsoluteReference(aReference);
    
    if( aPropOffset == -1 )
      aPropOffset = getStream().getPropertyOffset( aAbsoluteReference );

    if( aPropOffset < 0 )
      return 0;
    
    // A Java object property counts as 1 when a property exists and holds an object, and as 0
    // otherwise.
    if( aPropMode == 'J' ) // Java object
    {
      ClipboardProperty prop = getIfPresent(aReference);
      if( prop != null && prop.getObjectValue() != null )
        return 1;
      return 0;
    }

    // A property entry with no value index has size 0 in every mode below.
    int valueIndex = getStream().getPropertyValueIndex( aPropOffset );
    if( valueIndex < 0 )
      return 0;
    
    if( aPropMode == 's')
    {
      // String mode gives the length of the value, so "abc" has size 3.
      return getString( aPropOffset, null, aAbsoluteReference, false, aAvoidAutoChain ).length();
    }
    // String lists (modes 'l' and 'o') and page lists ('L') give their element counts, read at the
    // list offset found through the value index.
    if( aPropMode == 'l' || aPropMode == 'o' )
    {
      int listOffset = getStream().getStringOffset( valueIndex );
      return getStream().getStringListSize( listOffset );
    }
    if( aPropMode == 'L' )
    {
      int listOffset = getStream().getPageListOffset( valueIndex );
      return getStream().getPageListSize( listOffset );
    }
    // A page or group property?
    else if (PropertyInfoImpl.isModePage(aPropMode) || PropertyInfoImpl.isModeGroup(aPropMode))
    {
      // For a page or group, an index or symbolic subscript switches the count to the addressed
      // list entry's properties. A missing entry gives 0, and any mode not handled here also gives
      // 0.
      String subscript = PropertyReference.getSubscriptOfLastProperty( aAbsoluteReference );
      if( subscript != null && (PropertyReference.isIndex( subscript ) || PropertyReference.isSymbolic( subscript ))) 
      {
        int listEntryOffset = getStream().getListElementOffsetUsingSubscript( subscript, aPropOffset );
        if( listEntryOffset < 0 )
          return 0;
        
        valueIndex = getStream().getListEntryValueIndex( listEntryOffset );
      }
      return getStream().getNumProperties( valueIndex );
    }
    else
    {
      return 0;
    }
  }

  /**
   * Returns true when the stream holds a value index for the reference, after forwarding to an
   * embedded stream page when one covers it. The pooled buffer is released on both paths.
   */
  boolean hasValueBeenSet( String aAbsoluteReference )
  {
    if( haveEmbeddedStreamPages() )
    {
      StringBuffer remainingRef = StringBufferFactory.acquire( 256 );
      StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage( aAbsoluteReference, false, remainingRef );
      if (embeddedStreamPage != null)
      {
        String ref = StringPool.add( remainingRef );
        StringBufferFactory.release( remainingRef );
        return embeddedStreamPage.hasValueBeenSet( ref );
      }
      StringBufferFactory.release( remainingRef );
    }
    
    return getStream().getPropertyValueIndex( aAbsoluteReference ) != -1;
  }
  
  /**
   * Gives '?' when the property is neither in the stream nor has an attribute. A property absent
   * from the stream takes its mode from its attribute.
   */
  private char getModeFromProperty(int aPropertyOffset, String aAbsoluteReference)
  {
    char mode = '?';
    if( aPropertyOffset < 0 )
    {
      String attr = getAttribute( null, aAbsoluteReference, true );
      if( attr != null ) 
        mode = PropertyInfoBase.getModeFromAttribute( attr );
    }
    else
    {
      // In the stream, a subscripted reference to a group or list is converted to the scalar mode
      // of a single element. sizeInStream then measures the element, not the aggregate.
      mode = getStream().getPropertyMode( aPropertyOffset );
      String subscript = PropertyReference.getSubscriptOfLastProperty( aAbsoluteReference );
      if( subscript != null && ( PropertyInfoBase.isModeGroup(mode) || PropertyInfoBase.isModeList(mode) ) )
        mode = PropertyInfoBase.convertAggregateModeToScalar( mode ); 
    }
    
    return mode;
  }
}
