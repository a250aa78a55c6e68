/*
 * Exposes one page stored in a BlobReader as a PageDataProvider, addressed by the reader and the
 * page's index, with index 0 treated as the root. Lookups read the reader on each call and wrap
 * results in new providers: nested pages and lists become further Blob providers over the same
 * reader, or empty Map or List providers when the reader gives a negative value index. The only
 * writes accepted are putScalar and putScalarValue on the root, which go into a lazily created
 * MapProvider overlay that root scalar lookups check first. Visiting walks the blob properties,
 * skipping overridden scalar keys, then the overlay entries, and toString renders that walk as
 * pretty-printed JSON.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.data.external.clipboard.BlobReader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

public class BlobPageDataProvider implements PageDataProvider
{
  private final static String VERSION = ModuleVersion.register("$Id:$");
  private final static String BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY = "BlobPageDataProvider is read-only";

  /**
   * Index of this page inside the reader; 0 marks the root, the only index that accepts scalar
   * writes.
   */
  private final int currentProviderIndex;
  private final BlobReader blobReader;

  // Internal use only
  private MapProvider mutableMapProvider;


  public BlobPageDataProvider( BlobReader reader, int currentIndex )
  {
    // Public entry point starts without an overlay.
    this(reader, currentIndex, null);
  }

  BlobPageDataProvider( BlobReader reader, int currentIndex, MapProvider mutableDataProvider )
  {
    blobReader = reader;
    currentProviderIndex = currentIndex;
    mutableMapProvider = mutableDataProvider;
  }
  
  public boolean isModifiedSinceAdoption()
  {
    // True only when an overlay exists and holds at least one entry, so an overlay emptied by
    // clear reports false.
    if ( mutableMapProvider == null)
    {
    	return false;
    }
    else
    {
      return mutableMapProvider.size() > 0;
    }
  }
  
  public byte[] getBytes()
  {
    return blobReader.getBytes();
  }
  
  @Override
  public PageDataProvider copy()
  {
    // The copy shares the reader and index; the root's overlay is replaced by its MapProvider
    // copy, while embedded pages start with no overlay.
    return new BlobPageDataProvider(blobReader, currentProviderIndex, currentProviderIndex == 0  && mutableMapProvider != null ? mutableMapProvider.copy() : null);
  }

  @Override
  public ValueType type()
  {
    return ValueType.PAGE;
  }

  @Override
  public void clear()
  {
    // Only the root overlay is cleared; blob properties stay, so size is unchanged by this call.
    if (currentProviderIndex == 0 && mutableMapProvider != null)
    {
      mutableMapProvider.clear();
    }
  }

  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }

  @Override
  public int size()
  {
     // Counts blob properties only; entries added to the overlay are not included in this count or
     // in isEmpty.
     return blobReader.pageSize( currentProviderIndex );
  }
  
  @Override
  public void accept( DataProviderVisitor aDataProviderVisitor )
  {
    // The three accept overloads differ only in the visitStart and visitEnd form they use; the
    // property walk is shared.
    aDataProviderVisitor.visitStart( this );
    iterateOverPageAndAcceptVisitor( aDataProviderVisitor );
    aDataProviderVisitor.visitEnd( this );
  }

  @Override
  public void accept( String aKey, DataProviderVisitor aDataProviderVisitor )
  {
    aDataProviderVisitor.visitStart( aKey, this );
    iterateOverPageAndAcceptVisitor( aDataProviderVisitor );
    aDataProviderVisitor.visitEnd( aKey, this );
  }

  @Override
  public void accept( int aIndex, DataProviderVisitor aDataProviderVisitor )
  {
    aDataProviderVisitor.visitStart( aIndex, this );
    iterateOverPageAndAcceptVisitor( aDataProviderVisitor );
    aDataProviderVisitor.visitEnd( aIndex, this );
  }

  private void iterateOverPageAndAcceptVisitor( DataProviderVisitor aDataProviderVisitor )
  {
    // Names come in the reader's order for this page, and each name's mode character chooses which
    // getter wraps the value before it is visited under that name.
    Iterator<String> itr = blobReader.pageIterator( currentProviderIndex );

    while ( itr.hasNext() )
    {
      String propertyName = itr.next();
      char mode = blobReader.getMode( currentProviderIndex, propertyName );

      switch ( mode )
      {
        case 'o' :
        case 'u' :
        case 'l' :
          getScalarList( propertyName ).accept( propertyName, aDataProviderVisitor );
          break;

        case 's' :
        case 'J' :

          // keys overridden in the mutable map are visited with the map entries below
          if ( ( mutableMapProvider == null) || (mutableMapProvider != null && !mutableMapProvider.containsKey( propertyName ) ) )
          {
            getScalar( propertyName ).accept( propertyName, aDataProviderVisitor );
          }
          break;

        case 'L' :
          getPageList( propertyName ).accept( propertyName, aDataProviderVisitor );
          break;

        case 'G' :
        case 'O' :
        case 'S' :
        case 'g' :
          getPage( propertyName ).accept( propertyName, aDataProviderVisitor );
          break;

        default :
          // Modes not listed above are still reported, so the visitor sees every blob property
          // name.
          createTempNodeToCaptureName( aDataProviderVisitor, propertyName );
          break;
      }//end of switch
    }//end of while

    if ( mutableMapProvider != null)
    {
      // Overlay entries are visited after all blob properties, so an overridden scalar key appears
      // once, at the end of the walk.
      Iterator<Map.Entry<String, DataProvider>> mapProviderIterator = mutableMapProvider.iterator();
      while(mapProviderIterator.hasNext())
      {
        Map.Entry<String, DataProvider> entry = mapProviderIterator.next();
        entry.getValue().accept( entry.getKey(), aDataProviderVisitor );
      }
    }
  }

  private void createTempNodeToCaptureName( DataProviderVisitor aDataProviderVisitor, String propertyName )
  {
    // an empty scalar so the visitor still sees the property name
    ScalarProvider tempProvider = new ScalarProvider<>();
    tempProvider.accept( propertyName, aDataProviderVisitor );
  }

  @Override
  public PageDataProvider getPage( String aKey )
  {
    StringUtils.requireNonBlank( aKey );

    int propertyIndex = blobReader.getPropertyEntryIndex( currentProviderIndex, aKey );

    // Each call returns a new provider; a value index below 0 gives an empty MapProvider that is
    // not attached to this page, and a missing entry gives null.
    if ( propertyIndex > 0 )
    {
      int valueIndex = blobReader.getPropertyValueIndex( propertyIndex );
      if ( valueIndex >= 0 )
      {
        return new BlobPageDataProvider( blobReader, valueIndex ); 
      }
      else
      {
        return new MapProvider();
      }
    }
    else
    {
      return null;
    }
  }


  @Override
  public <T> ScalarDataProvider<T> getScalar( String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    int propertyIndex;
    //currentIndex is 0 only for root.
    if ( doesKeyBelongToMutableMap( aKey ) )
    {
      return mutableMapProvider.getScalar( aKey );
    }

    propertyIndex = blobReader.getPropertyEntryIndex( currentProviderIndex, aKey );

    if ( propertyIndex >= 0 )
    {
      ScalarProvider<T> scalarProvider = new ScalarProvider<>();
      // The value is read by entry index, and each call returns a new ScalarProvider, so setValue
      // on the result does not reach this page; writes go through putScalar at the root.
      scalarProvider.setValue( (T) blobReader.getScalarValue( propertyIndex ) );
      return scalarProvider;
    }

    return null;
  }

  @Override
  public <T> T getScalarValue( String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    // Same overlay precedence as getScalar, but the blob read is keyed by page index and name
    // rather than by entry index.
    return doesKeyBelongToMutableMap( aKey ) ? mutableMapProvider.getScalarValue( aKey ) : (T) blobReader.getScalarValue( currentProviderIndex, aKey );
  }

  private boolean doesKeyBelongToMutableMap( String aKey )
  {
    // False at every embedded index, so overlay entries only affect lookups on the root.
    return currentProviderIndex == 0 && mutableMapProvider != null && mutableMapProvider.containsKey( aKey );
  }

  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> getScalarList( String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    int propertyIndex;
    ListDataProvider<ScalarDataProvider<T>> scalarList = null;
    propertyIndex = blobReader.getPropertyEntryIndex( currentProviderIndex, aKey );
    // No entry gives null; an entry with a negative value index gives a new empty SCALARLIST
    // ListProvider, otherwise a read-only BlobListDataProvider over the same reader.
    if ( propertyIndex >= 0 )
    {
      int valueIndex = blobReader.getPropertyValueIndex( propertyIndex );
      if ( valueIndex >= 0 )
      {
        scalarList = new BlobListDataProvider<>( ValueType.SCALARLIST, blobReader, valueIndex );
      }
      else
      {
        scalarList = new ListProvider<>( ValueType.SCALARLIST );
      }
    }

    return scalarList;
  }

  @Override
  public ListDataProvider<PageDataProvider> getPageList( String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    int propertyIndex;
    ListDataProvider<PageDataProvider> pageList = null;
    propertyIndex = blobReader.getPropertyEntryIndex( currentProviderIndex, aKey );
    // Same three outcomes as getScalarList, with PAGELIST as the list type.
    if ( propertyIndex >= 0 )
    {
      int valueIndex = blobReader.getPropertyValueIndex( propertyIndex );
      if ( valueIndex >= 0 )
      {
        pageList = new BlobListDataProvider<>( ValueType.PAGELIST, blobReader, valueIndex );
      }
      else
      {
        pageList = new ListProvider<>( ValueType.PAGELIST );
      }
    }
    return pageList;
  }

  @Override
  public boolean containsKey( String aKey )
  {
    // Consults the blob only; a key that exists just in the overlay is not found here.
    int index = blobReader.getPropertyIndex( currentProviderIndex, aKey );
    return index >= 0;
  }

  @Override
  public DataProvider remove( String aKey )
  {
    return null;
  }

  @Override
  public PageDataProvider putPage( String aKey, PageDataProvider aValue )
  {
    throw new UnsupportedClipboardOperationException( BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public <T> ScalarDataProvider<T> putScalar( String aKey, ScalarDataProvider<T> aValue )
  {
    StringUtils.requireNonBlank( aKey );
    // Only the root accepts scalar writes; the overlay is created on first use, and the returned
    // value is whatever the overlay returns for that key.
    if ( currentProviderIndex == 0 )
    {
      if ( mutableMapProvider == null )
      {
        mutableMapProvider = new MapProvider();
      }
      return mutableMapProvider.putScalar( aKey, aValue );
    }
    throw new UnsupportedClipboardOperationException( "BlobPageDataProvider is read-only for embedded pages" );
  }

  @Override
  public <T> T putScalarValue( String aKey, T aValue )
  {
    StringUtils.requireNonBlank( aKey );
    // Same root-only overlay rule as putScalar, storing a bare value instead of a provider.
    if ( currentProviderIndex == 0 )
    {
      if ( mutableMapProvider == null )
      {
        mutableMapProvider = new MapProvider();
      }
      return mutableMapProvider.putScalarValue( aKey, aValue );
    }
    throw new UnsupportedClipboardOperationException( "BlobPageDataProvider is read-only for embedded pages" );
  }

  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList( String aKey, ListDataProvider<ScalarDataProvider<T>> aValue )
  {
    throw new UnsupportedClipboardOperationException( BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public ListDataProvider<PageDataProvider> putPageList( String aKey, ListDataProvider<PageDataProvider> aValue )
  {
    throw new UnsupportedClipboardOperationException( BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public void putAll( PageDataProvider aValue )
  {
    throw new UnsupportedClipboardOperationException( "BlobPageDataProvider putAll is only supported for BlobPageDataProvider source." );
  }

  @Override
  public boolean contains(DataProvider aValue)
  {
    throw new UnsupportedClipboardOperationException( "BlobPageDataProvider doesn't support contains" );
  }

  @Override
  public ValueType getChildType( String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    // The reader's mode character for the key is mapped to a ValueType, the same characters the
    // visitor walk dispatches on.
    return ValueType.getType( blobReader.getMode( currentProviderIndex, aKey ) );
  }

  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider( String aKey )
  {
    throw new UnsupportedClipboardOperationException( BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public ListDataProvider<PageDataProvider> createPageListProvider( String aKey )
  {
    throw new UnsupportedClipboardOperationException( BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public PageDataProvider createPageProvider( String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    // The returned MapProvider is new and empty and is not stored under aKey, so later getPage
    // calls do not see it.
    return new MapProvider();
  }

  @Override
  public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent( String aKey,
                                                                                 ComputeDataProviderFunction<P, R, String> aComputeFunction )
  {
    throw new UnsupportedClipboardOperationException( BLOB_PAGE_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public String toString()
  {
    return toJSON();
  }

  @Override
  public boolean isImmutable()
  {
    // Reports the page as read-only even though the root accepts scalar overlay writes.
    return true;
  }
  
  /**
   * Hashes the reader instance and the index, the same fields that equals compares.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The identity hash pairs with equals, which compares readers with ==; two providers over
    // equal but distinct readers hash apart.
    result = prime * result + System.identityHashCode( blobReader );
    result = prime * result + currentProviderIndex;
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    // Equal only when both share the same reader instance and index; the overlay is ignored,
    // as it is in hashCode.
    return this.blobReader == ((BlobPageDataProvider) obj).blobReader && this.currentProviderIndex == ((BlobPageDataProvider) obj).currentProviderIndex;
  }
  
  private String toJSON()
  {
    ObjectMapper mapper = new ObjectMapper();
    // The visitor gets this stack with a root ObjectNode pushed; after the walk, whatever node is
    // on top of the stack is written as indented JSON.
    Deque stack = new ArrayDeque<>();
    stack.push( mapper.createObjectNode() );

    accept( new JSONDataProviderVisitor( this, stack, mapper, null ) );
    
    try
    {
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString( stack.peek() );
    }
    catch (JsonProcessingException e)
    {
      // Serialization errors become an unchecked PRRuntimeException with the exception's text
      // appended to the message.
      throw new PRRuntimeException( "Exception while traversing over data provider " + e );
    }

  }
}
