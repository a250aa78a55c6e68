/*
 * Holds one clipboard page as a HashMap from child name to DataProvider, where each child is a
 * scalar, a list or a nested page, so pages nest into a tree. Typed getters and putters all read
 * and write that one map and cast the stored child to the requested type. Creators build an empty
 * child, store it under the name and return it for filling. copy() and the accept methods walk the
 * tree recursively, with each child handling its own part.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MapProvider implements PageDataProvider
{
  private final static String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * Children keyed by name, also handed out live by getData(), so outside writes go straight into
   * this page. HashMap order is unspecified, so copy, iteration and visits see children in no
   * fixed order.
   */
  final Map<String, DataProvider> mData;

  public MapProvider() {
    mData = new HashMap<>();
  }

  /**
   * Deep copy: each child's own copy() is stored under the same key in a fresh MapProvider, so the
   * result can change without touching this page.
   */
  @Override
  public MapProvider copy() {
    final MapProvider copiedProvider = new MapProvider();
    getData().forEach( ( key, dataProvider ) ->
    {
      final DataProvider provider = copiedProvider.getData().put( key, dataProvider.copy() );
    } );
    return copiedProvider;
  }

  /**
   * Rejects a blank key and returns null when nothing is stored. A child that is not a
   * PageDataProvider fails the cast with ClassCastException.
   */
  @Override
  public PageDataProvider getPage( final String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    return (PageDataProvider) getData().get( aKey );
  }

  /**
   * Returns null both for a missing key and for a scalar holding null. The child must be a
   * ScalarProvider, or the cast throws.
   */
  @Override
  public <T> T getScalarValue( final String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    final ScalarProvider<T> sp = (ScalarProvider<T>) getData().get( aKey );
    return sp == null ? null : sp.getValue();
  }

  /**
   * Walks a snapshot taken at call time, so puts and removes made during the loop don't disturb
   * it; removal through the iterator throws UnsupportedClipboardOperationException.
   */
  public Iterator<Map.Entry<String, DataProvider>> iterator()
  {

    final Map<String, DataProvider> iterableCopy = new HashMap<String, DataProvider>();
    getData().forEach( iterableCopy::put );
    final Iterator<Map.Entry<String, DataProvider>> iter = iterableCopy.entrySet().iterator();

    return new Iterator<Map.Entry<String, DataProvider>>()
    {

      @Override
      public boolean hasNext()
      {
        return iter.hasNext();
      }

      @Override
      public Map.Entry<String, DataProvider> next()
      {
        return iter.next();
      }

      @Override
      public void remove()
      {
        throw new UnsupportedClipboardOperationException( "This operation is not supported by this clipboard implementation" );
      }


    };
  }

  /**
   * Unlike iterator(), this is the map's live view: removing an entry here removes the child from
   * the page.
   */
  public Set<Map.Entry<String, DataProvider>> entrySet()
  {
    return getData().entrySet();
  }

  /**
   * Each child gets accept(key, visitor), so nested pages and scalars report their name between
   * this page's visitStart and visitEnd. The three overloads differ only in the name or index on
   * those two events.
   */
  @Override
  public void accept( final DataProviderVisitor aVisitor )
  {
    aVisitor.visitStart( this );
    getData().forEach( ( key, dataProvider ) -> dataProvider.accept( key, aVisitor ) );
    aVisitor.visitEnd( this );
  }

  @Override
  public void accept( final String aKey, final DataProviderVisitor aVisitor )
  {
    aVisitor.visitStart( aKey, this );
    getData().forEach( ( key, dataProvider ) -> dataProvider.accept( key, aVisitor ) );
    aVisitor.visitEnd( aKey, this );
  }

  @Override
  public void accept( final int aIndex, final DataProviderVisitor aVisitor )
  {
    aVisitor.visitStart( aIndex, this );
    getData().forEach( ( key, dataProvider ) -> dataProvider.accept( key, aVisitor ) );
    aVisitor.visitEnd( aIndex, this );
  }

  @Override
  public void putAll( final PageDataProvider aValue )
  {
    throw new UnsupportedClipboardOperationException( "This operation is not supported by this clipboard implementation" );
  }

  @Override
  public ValueType type()
  {
    return ValueType.PAGE;
  }

  @Override
  public <T> ScalarDataProvider<T> getScalar( final String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    return (ScalarDataProvider<T>) getData().get( aKey );
  }

  @Override
  public void clear()
  {
    getData().clear();
  }

  @Override
  public boolean isEmpty()
  {
    return getData().isEmpty();
  }

  @Override
  public int size()
  {
    return getData().size();
  }

  /**
   * Has no blank check, unlike the other key methods; a blank or absent key just yields false.
   */
  @Override
  public boolean containsKey( final String aKey )
  {
    return getData().containsKey( aKey );
  }

  @Override
  public ListDataProvider<ScalarDataProvider<?>> getScalarList( final String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    return (ListDataProvider<ScalarDataProvider<?>>) getData().get( aKey );
  }

  @Override
  public ListDataProvider<PageDataProvider> getPageList( final String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    return (ListDataProvider<PageDataProvider>) getData().get( aKey );
  }

  /**
   * Reuses the scalar already under the key, or creates and stores a new one, then sets it. On an
   * empty page, putScalarValue("age", 5) adds a scalar holding 5 and returns 5, the new value
   * rather than the old one.
   */
  @Override
  public <T> T putScalarValue( final String aKey, final T aValue )
  {
    StringUtils.requireNonBlank( aKey );
    ScalarDataProvider<T> current = getScalar( aKey );
    if ( current == null )
    {
      current = newChildScalarValue( aKey );
    }
    current.setValue( aValue );
    return aValue;
  }

  /**
   * Matches with equals, so a different provider with equal content counts as contained. A null
   * argument throws NullPointerException.
   */
  @Override
  public boolean contains( final DataProvider aValue )
  {
    Objects.requireNonNull( aValue );
    return getData().containsValue( aValue );
  }

  @Override
  public DataProvider remove( final String aKey )
  {
    StringUtils.requireNonBlank( aKey );
    return getData().remove( aKey );
  }

  private <T> ScalarProvider<T> newChildScalarValue( final String aKey )
  {
    final ScalarProvider<T> provider = new ScalarProvider<T>();
    getData().put( aKey, provider );
    return provider;
  }

  /**
   * Makes no presence check of its own: the function receives the key and this page, and its
   * result is cast unchecked to R.
   */
  @Override
  public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent( final String aKey, final ComputeDataProviderFunction<P, R, String> aFunction )
  {
    return (R) ( (ComputeDataProviderFunction) aFunction ).apply( aKey, this );
  }

  public Map<String, DataProvider> getData()
  {
    return mData;
  }

  @Override
  public String toString()
  {
    return Values.acquirePageWithProvider( this, FeatureFactory.EMPTY_FEATURE_FACTORY ).toString();
  }

  /**
   * Reports a missing child as ValueType.UNKNOWN rather than null.
   */
  @Override
  public ValueType getChildType( final String aName )
  {
    StringUtils.requireNonBlank( aName );
    final DataProvider provider = mData.get( aName );
    return provider != null ? provider.type() : ValueType.UNKNOWN;
  }

  /**
   * Each create method replaces any child that already has the name and returns the new, empty
   * provider.
   */
  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider( final String aName )
  {
    StringUtils.requireNonBlank( aName );
    final ListDataProvider<ScalarDataProvider<T>> provider = new ListProvider<>( ValueType.SCALARLIST );
    getData().put( aName, provider );
    return provider;
  }

  @Override
  public ListDataProvider<PageDataProvider> createPageListProvider( final String aName )
  {
    StringUtils.requireNonBlank( aName );
    final ListDataProvider<PageDataProvider> provider = new ListProvider<>( ValueType.PAGELIST );
    getData().put( aName, provider );
    return provider;
  }

  @Override
  public PageDataProvider createPageProvider( final String aName )
  {
    StringUtils.requireNonBlank( aName );
    final PageDataProvider provider = new MapProvider();
    getData().put( aName, provider );
    return provider;
  }

  /**
   * Each put method stores the given provider as is, replacing any child under the key, and
   * returns the argument, not the child it replaced.
   */
  @Override
  public PageDataProvider putPage( final String aKey, final PageDataProvider aValue )
  {
    StringUtils.requireNonBlank( aKey );
    return put( aKey, aValue );
  }

  @Override
  public <T> ScalarDataProvider<T> putScalar( final String aKey, final ScalarDataProvider<T> aValue )
  {
    StringUtils.requireNonBlank( aKey );
    return put( aKey, aValue );
  }

  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList( final String aKey, final ListDataProvider<ScalarDataProvider<T>> aValue )
  {
    StringUtils.requireNonBlank( aKey );
    return put( aKey, aValue );
  }

  @Override
  public ListDataProvider<PageDataProvider> putPageList( final String aKey, final ListDataProvider<PageDataProvider> aValue )
  {
    StringUtils.requireNonBlank( aKey );
    return put( aKey, aValue );
  }

  private <T extends DataProvider> T put( final String aKey, final T aValue )
  {
    getData().put( aKey, aValue );
    return aValue;
  }

  /**
   * Needs the exact same class and equal maps, which compare children by their own equals;
   * hashCode uses the same map, so the two agree.
   */
  @Override
  public boolean equals( Object o )
  {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;

    MapProvider obj = (MapProvider) o;

    return getData().equals( obj.getData() );

  }

  @Override
  public int hashCode()
  {
    return getData().hashCode();
  }
}
