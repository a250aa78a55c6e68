/*
 * Presents one list stored in a BlobReader as a read-only ListDataProvider, addressed only by the
 * reader and the list's index within it. Reads go to the reader on every call: size and get branch
 * on whether the list holds pages or scalars, and get wraps each element in a new provider. Writes
 * such as clear, add, set and computeIfAbsent throw UnsupportedClipboardOperationException. accept
 * walks the elements in order between visitStart and visitEnd.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.data.external.clipboard.BlobReader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

public class BlobListDataProvider<T extends DataProvider> implements ListDataProvider<T>
{
  private final static String VERSION = ModuleVersion.register("$Id:$");
  private final static String BLOB_LIST_DATA_PROVIDER_IS_READ_ONLY = "BlobListDataProvider is read-only";
  
  private final BlobReader blobReader;
  /**
   * Position of this list inside the reader; every reader lookup in this class is keyed on it.
   */
  private final int currentProviderIndex;
  /**
   * PAGELIST selects the page branches in size and get; any other value is treated as a scalar
   * list.
   */
  private final ValueType type;


  /**
   * Package-private; the instances shown are created by BlobPageDataProvider.getScalarList and
   * getPageList, over that page's reader.
   */
  BlobListDataProvider( ValueType valueType, BlobReader reader, int currentIndex )
  {
    type = valueType;
    blobReader = reader;
    currentProviderIndex = currentIndex;
  }

  @Override
  public ValueType type()
  {
    return type;
  }

  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }

  @Override
  public int size()
  {
    // Any type other than PAGELIST falls through to scalarListSize.
    return type == ValueType.PAGELIST 
                ? blobReader.pageListSize( currentProviderIndex )
                : blobReader.scalarListSize( currentProviderIndex );
  }
  
  @SuppressWarnings( "unchecked" )
  @Override
  public T get( int aIndex )
  {
    int idx;

    if ( type == ValueType.PAGELIST )
    {
      // A negative entry index means the reader has no element at aIndex, and get returns null
      // instead of throwing.
      idx = blobReader.getPageListElementEntryIndex( currentProviderIndex, aIndex );
      if ( idx >= 0 )
      {
        idx = blobReader.getPageListElementValueIndex( idx );
        // A negative value index yields a new empty MapProvider; otherwise the element is a
        // BlobPageDataProvider over the same reader at that index.
        return idx < 0 ? (T) new MapProvider() : (T) new BlobPageDataProvider( blobReader, idx );
      }
      else
      {
        return null;
      }
    }
    else
    {
      idx = blobReader.getScalarListEntryIndex( currentProviderIndex, aIndex );
      if ( idx >= 0 )
      {
        // A new ScalarProvider is filled on each call and not kept, so setting its value does not
        // change this list.
        ScalarProvider<Object> scalarProvider = new ScalarProvider<> ();
        scalarProvider.setValue( blobReader.getScalarListValue( idx ) );
        return (T) scalarProvider;
      }
      else
      {
        return null;
      }
    }
  }

  @Override
  public ListDataProvider<T> copy()
  {
    // Returns this instance itself, not a new list.
    return this;
  }

  @Override
  public void accept(DataProviderVisitor aVisitor)
  {
    aVisitor.visitStart( this );
    for ( int i = 0; i < size(); i++ )
    {
      DataProvider provider = get( i );
      if ( provider != null )
      {
        // Elements get 1-based positions: the element at index 0 is visited as position 1. Null
        // elements are skipped and their positions are not reused.
        provider.accept( i + 1, aVisitor );
      }
    }
    aVisitor.visitEnd( this );
  }

  @Override
  public void accept(String aKey, DataProviderVisitor aVisitor)
  {
    aVisitor.visitStart( aKey, this );
    for ( int i = 0; i < size(); i++ )
    {
      DataProvider provider = get( i );
      if ( provider != null )
      {
        provider.accept( i + 1, aVisitor );
      }
    }
    aVisitor.visitEnd( aKey, this );
  }

  @Override
  public void accept(int aIndex, DataProviderVisitor aVisitor)
  {
    throw new UnsupportedClipboardOperationException("This operation is not supported by this clipboard implementation");
  }

  @Override
  public void clear()
  {
    throw new UnsupportedClipboardOperationException( BLOB_LIST_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public boolean contains(T aValue)
  {
    throw new UnsupportedClipboardOperationException( "This operation is not supported by this clipboard implementation" );
  }

  @Override
  public void add(T aValue)
  {
    throw new UnsupportedClipboardOperationException( BLOB_LIST_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public void add(int aIndex, T aValue)
  {
    throw new UnsupportedClipboardOperationException( BLOB_LIST_DATA_PROVIDER_IS_READ_ONLY );

  }

  @Override
  public T set(int aIndex, T aValue)
  {
    throw new UnsupportedClipboardOperationException( BLOB_LIST_DATA_PROVIDER_IS_READ_ONLY );
  }

  @Override
  public T remove(int aIndex)
  {
    return null;
  }

  @Override
  public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent( int aIndex,
                                                                                ComputeDataProviderFunction<P, R, Integer> aComputeFunction )
  {
    throw new UnsupportedClipboardOperationException( BLOB_LIST_DATA_PROVIDER_IS_READ_ONLY );
  }
  
  @Override
  public boolean isImmutable()
  {
    // Reports the list as read-only to callers that check before writing.
    return true;
  }
  
}
