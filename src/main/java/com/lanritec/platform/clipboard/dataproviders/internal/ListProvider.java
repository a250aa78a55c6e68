/*
 * Stores child data providers in order in an ArrayList, tagged with the ValueType passed at
 * construction, which type() reports. Reads, writes and index operations go straight to the list;
 * iterators returned from it refuse removal. Copies and visitor walks go through the children one
 * by one. Two lists are equal when their contents and list type match.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ListProvider<T extends DataProvider>  implements ListDataProvider<T>{
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final List<T> mData;
	
	private final ValueType listType;

	public ListProvider(ValueType listType){
		mData = new ArrayList<>();
		this.listType = listType;
	}

	@Override
	public ListProvider copy() {
		// A deep copy: each child is copied by its own copy(), and the list type is kept.
		ListProvider copiedProvider = new ListProvider<T>(type());
		Iterator<T> iter = iterator();
		while (iter.hasNext()) {
			copiedProvider.add(iter.next().copy());
		}
		return copiedProvider;
	}

	@Override
	public ValueType type() {
		return listType;
	}

	@Override
	public void accept(DataProviderVisitor aVisitor) {
		{
			Iterator<T> iter = iterator();
			DataProvider val;
			int index = 0;
			aVisitor.visitStart(this);
			while (iter.hasNext()) {
				val = iter.next();
				// Incremented before the call, so children are visited with positions starting at
				// 1, not 0.
				index++;
				val.accept(index, aVisitor);
			}
			aVisitor.visitEnd(this);
		}
	}
	
	@Override
	public void accept(String aKey, DataProviderVisitor aVisitor) {
		{
			Iterator<T> iter = iterator();
			DataProvider val;
			int index = 0;
			aVisitor.visitStart(aKey, this);
			while (iter.hasNext()) {
				val = iter.next();
				index++;
				// Same 1-based child positions as accept(visitor); only the start and end
				// callbacks carry the key.
				val.accept(index, aVisitor);
			}
			aVisitor.visitEnd(aKey, this);
		}		
	}

	@Override
	public void accept(int aIndex, DataProviderVisitor aVisitor) {
		
	}

	public Iterator<T> iterator() {
		final Iterator<T> iter = mData.iterator();
		// Wraps the list iterator so remove() throws; removal works only through remove(int).
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public T next() {
				return iter.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedClipboardOperationException("This operation is not supported by this clipboard implementation");
			}
		};
	}

	@Override
	public void clear() {
		mData.clear();
	}

	@Override
	public boolean isEmpty() {
		return mData.isEmpty();
	}

    @Override
    public int size() {
        return mData.size();
    }

	@Override
	public boolean contains(T aValue) {
		return mData.contains(aValue);
	}

	@Override
	public void add(T aValue) {
		mData.add(aValue);
	}

	@Override
	public void add(int aIndex, T aValue) {
		mData.add(aIndex, aValue);
		
	}

	@Override
	public T get( int aIndex ) {
		return mData.get(aIndex);
	}

	@Override
	public T remove( int aIndex ) {
		return mData.remove(aIndex);
	}

	@Override
	public String toString() {
		return mData.toString();
	}

	@Override
	public T set(int aIndex, T aValue) {
		return mData.set( aIndex, aValue );
	}

	@Override
	public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex,
			ComputeDataProviderFunction<P, R, Integer> aComputeFunction) {
		// The function is applied on every call with the index and this list; the list does not
		// check first whether a value is present.
		return (R) ((ComputeDataProviderFunction) aComputeFunction).apply(aIndex, this);
	}
	
	
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ListProvider<?> that = (ListProvider<?>) o;
      // Both the contents and the list type must match, so two empty lists of different types are
      // not equal.
      return mData.equals( that.mData ) && listType == that.listType;
    }

    @Override
    public int hashCode() {
      return Objects.hash( mData, listType );
    }
}
