/*
 * Holds one value as a leaf of the provider tree, typed SCALAR. After construction, every read and
 * write except equals and hashCode goes through value() and writeValue(), so a subclass can
 * redirect storage by overriding those two.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

public class ScalarProvider<T> implements ScalarDataProvider<T>
{
  private final static String VERSION = ModuleVersion.register( "$Id:$" );

  private T mValue;

  public ScalarProvider(final T aValue)
  {
    mValue = aValue;
  }

  public ScalarProvider()
  {
  }

  /**
   * The copy shares the same value object; only the holder is new.
   */
  @Override
  public ScalarProvider<T> copy()
  {
    return new ScalarProvider<T>( value() );
  }

  @Override
  public T getValue()
  {
    return value();
  }

  /**
   * Returns the previous value, for example null on the first set of a fresh provider.
   */
  @Override
  public T setValue( final T aValue )
  {
    final T oldValue = value();
    writeValue( aValue );
    return oldValue;
  }

  @Override
  public ValueType type() {
    return ValueType.SCALAR;
  }

  @Override
  public void clear()
  {
    writeValue( null );
  }

  @Override
  public void accept( final DataProviderVisitor aVisitor )
  {
    aVisitor.visit(this);
  }

  @Override
  public void accept( final String aKey, final DataProviderVisitor aVisitor )
  {
    aVisitor.visit(aKey , this);
  }

  @Override
  public void accept( final int aIndex, final DataProviderVisitor aVisitor )
  {
    aVisitor.visit(aIndex ,this);
  }

  /**
   * A null value prints as an empty string.
   */
  @Override
  public String toString()
  {
    return value() == null ? "" : value().toString();
  }

  protected T value()
  {
    return mValue;
  }

  protected void writeValue( final T aValue )
  {
    mValue = aValue;
  }

  /**
   * Two providers both holding null are equal, and a null value hashes to 0.
   */
  @Override
  public boolean equals( Object o )
  {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;

    final ScalarProvider<?> that = (ScalarProvider<?>) o;

    return mValue != null ? mValue.equals( that.mValue ) : that.mValue == null;

  }

  @Override
  public int hashCode()
  {
    return mValue != null ? mValue.hashCode() : 0;
  }
}
