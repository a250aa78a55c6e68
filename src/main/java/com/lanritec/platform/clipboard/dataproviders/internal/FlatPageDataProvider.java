/*
 * Presents one row of a flat, column-based list as a page, so callers can read and write it like a
 * nested page. singleFrame is a page tree shared by all rows of the list, where each scalar holds
 * an Integer column index instead of a value; currRow holds the actual values for this row. Nested
 * pages and lists are wrapped again with the same list and row index, so lookups at any depth
 * resolve against this row. A "pxListNodeMetaData" entry in the frame is hidden and shown as a
 * derived pxObjClass scalar, when one can be derived for the row.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.functions.internal.ComputeValueFunctionDefaults;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FlatPageDataProvider<S> implements PageDataProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(FlatPageDataProvider.class);

  private static final String PX_OBJ_CLASS = "pxObjClass";
  /**
   * Position of this row in flatListProvider; passed on to every nested wrapper so it reads the
   * same row.
   */
  private final int rowIndex;
  final List<S> currRow;
  final PageDataProvider singleFrame;
  private final FlatListDataProvider flatListProvider;

  public FlatPageDataProvider(
      FlatListDataProvider aFlatListDataProvider, int aCurrRow, PageDataProvider aSingleFrame) {
    flatListProvider = aFlatListDataProvider;
    rowIndex = aCurrRow;
    // The row list is used directly and not copied, so putScalarValue writes land in
    // flatListProvider's storage.
    currRow = (List<S>) (List) flatListProvider.getRow(rowIndex);
    singleFrame = aSingleFrame; // Single flat tree for a single row representation.
  }

  @Override
  public PageDataProvider getPage(String aKey) {
    {
      StringUtils.requireNonBlank(aKey);
      // The nested frame is taken or created through computeIfAbsent on the shared frame, so every
      // row sees the same nested page layout.
      return new FlatPageDataProvider<S>(
          flatListProvider,
          rowIndex,
          singleFrame.computeIfAbsent(aKey, ComputeValueFunctionDefaults.CREATE_PAGE_PROVIDER));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> ScalarDataProvider<T> getScalar(String aKey) {
    {
      StringUtils.requireNonBlank(aKey);
      // The frame stores a column index here, not the value; for example an index of 2 means the
      // value is currRow.get(2).
      Integer valIndex = (Integer) singleFrame.getScalarValue(aKey);
      if (valIndex == null) {
        // pxObjClass has no column of its own, so it falls back to the list's per-row metadata;
        // any other unmapped key gives null.
        if (PX_OBJ_CLASS.equals(aKey)) {
          return returnScalarNode();
        } else return null;
      } else {
        ScalarDataProvider<T> provider;
        provider =
            new FlatListDataProviderImpl.ScalarDataProviderForFlatPage<T>(
                (List) currRow, valIndex);
        return provider;
      }
    }
  }

  private <T> ScalarDataProvider<T> returnScalarNode() {
    // A null from the metadata lookup gives a null provider rather than an empty scalar.
    T value = flatListProvider.getMetaDataForGivenRow(singleFrame, currRow);
    if (value != null) {
      ScalarProvider<T> provider = new ScalarProvider<T>();
      provider.setValue(value);
      return provider;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getScalarValue(String aKey) {
    StringUtils.requireNonBlank(aKey);
    Integer index = (Integer) singleFrame.getScalarValue(aKey);
    if (index == null) {
      if (PX_OBJ_CLASS.equals(aKey)) {
        // Same fallback as getScalar, but returns the raw value instead of wrapping it.
        return (T) flatListProvider.getMetaDataForGivenRow(singleFrame, currRow);
      } else return null;
    } else return (T) currRow.get(index);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ListDataProvider<PageDataProvider> getPageList(String aKey) {
    {
      StringUtils.requireNonBlank(aKey);
      ListDataProvider<PageDataProvider> pageList = singleFrame.getPageList(aKey);
      // The frame's list describes the layout only; the wrapper binds it to this row's values, and
      // the final flag marks a page list.
      return null == pageList
          ? null
          : (ListDataProvider) new FlatListDataProviderImpl.FlatListDataProviderEmbeddedListNode(
              flatListProvider, rowIndex, pageList, false);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> getScalarList(String aKey) {
    {
      StringUtils.requireNonBlank(aKey);
      ListDataProvider<ScalarDataProvider<T>> scalarList = singleFrame.getScalarList(aKey);
      // Same as getPageList, but the true flag marks a scalar list.
      return null == scalarList
          ? null
          : (ListDataProvider) new FlatListDataProviderImpl.FlatListDataProviderEmbeddedListNode(
              flatListProvider, rowIndex, scalarList, true);
    }
  }

  @Override
  public ValueType type() {
    return ValueType.PAGE;
  }

  @Override
  public boolean containsKey(String aKey) {
    // pxObjClass counts as present only when the metadata entry exists and a class can actually be
    // derived for this row.
    if (PX_OBJ_CLASS.equals(aKey)) {
      return singleFrame.containsKey("pxListNodeMetaData")
          && getScalar(PX_OBJ_CLASS) != null;
    } else return singleFrame.containsKey(aKey);
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public int size() {
    // The hidden metadata entry is replaced by pxObjClass; when no class can be derived it is
    // dropped from the count. For example, 4 frame keys including the metadata entry and no class
    // give 3.
    return singleFrame.containsKey("pxListNodeMetaData")
            && getScalar(PX_OBJ_CLASS) == null
        ? singleFrame.size() - 1
        : singleFrame.size();
  }

  @Override
  public ValueType getChildType(String aKey) {
    StringUtils.requireNonBlank(aKey);
    return singleFrame.getChildType(aKey);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider(String aKey) {
    StringUtils.requireNonBlank(aKey);
    // Creates the layout in the shared frame, then returns it wrapped for this row.
    singleFrame.createScalarListProvider(aKey);
    return getScalarList(aKey);
  }

  @Override
  public ListDataProvider<PageDataProvider> createPageListProvider(String aKey) {
    StringUtils.requireNonBlank(aKey);
    singleFrame.createPageListProvider(aKey);
    return getPageList(aKey);
  }

  @Override
  public PageDataProvider createPageProvider(String aKey) {
    StringUtils.requireNonBlank(aKey);
    singleFrame.createPageProvider(aKey);
    return getPage(aKey);
  }

  @Override
  public PageDataProvider putPage(String aKey, PageDataProvider aValue) {
    return null;
  }

  @Override
  public <T> T putScalarValue(String aKey, T aValue) {
    StringUtils.requireNonBlank(aKey);
    // A non-null result means the key already has a column in the list.
    Integer colIndex = (Integer) singleFrame.getScalarValue(aKey);
    if (colIndex != null) {
      // Rows may be shorter than the column count, so the row is padded first; for example
      // colIndex 5 on a row of size 3 adds three "" values, giving size 6, before set(5).
      ensureSize(colIndex);
      currRow.set(colIndex, (S) aValue);
    } else {
      // pxObjClass is derived from metadata when that exists, so a write is ignored rather than
      // given a column.
      if (PX_OBJ_CLASS.equals(aKey)
          && singleFrame.containsKey("pxListNodeMetaData")) {
        return null;
      }
      // A new key becomes a new column across the list; the frame then maps the key to the last
      // column index, and this row's value is stored there.
      flatListProvider.addColumn(aKey, rowIndex);
      singleFrame.putScalarValue(aKey, flatListProvider.numberOfColumns() - 1);
      currRow.set(flatListProvider.numberOfColumns() - 1, (S) aValue);
    }
    // Returns null on both paths, not the previous value.
    return null;
  }

  @Override
  public <T extends Object> ScalarDataProvider<T> putScalar(
      String aKey, ScalarDataProvider<T> aValue) {
    StringUtils.requireNonBlank(aKey);
    putScalarValue(aKey, aValue.getValue());
    // The value is copied into the row, so the returned provider wraps the stored value, not
    // aValue.
    return getScalar(aKey);
  }

  private void ensureSize(Integer colIndex) {
    while (colIndex + 1 > currRow.size()) {
      // Empty strings fill the new cells until index colIndex exists.
      currRow.add((S) "");
    }
  }

  @Override
  public void clear() {
    return;
  }

  @Override
  public void accept(DataProviderVisitor aVisitor) {
    {
      aVisitor.visitStart(this);
      // Same walk as iterator(): the metadata entry is swapped for pxObjClass, or skipped when the
      // row has none.
      Iterator<Entry<String, com.lanritec.platform.clipboard.dataproviders.DataProvider>> iter =
          ((MapProvider) singleFrame).iterator();
      while (iter.hasNext()) {
        Entry<String, DataProvider> entry = iter.next();
        DataProvider value = entry.getValue();
        String key = entry.getKey();
        if ("pxListNodeMetaData".equals(key)) {
          DataProvider provider = getScalar(PX_OBJ_CLASS);
          if (provider != null) invokeAcceptForType(aVisitor, provider, PX_OBJ_CLASS);
          continue;
        }
        invokeAcceptForType(aVisitor, value, key);
      }
      aVisitor.visitEnd(this);
    }
  }

  @Override
  public void accept(String aKey, DataProviderVisitor aVisitor) {
    {
      // Same traversal as accept(visitor); only the start and end callbacks carry the key.
      aVisitor.visitStart(aKey, this);
      Iterator<Entry<String, DataProvider>> iter = ((MapProvider) singleFrame).iterator();
      while (iter.hasNext()) {
        Entry<String, DataProvider> entry = iter.next();
        DataProvider value = entry.getValue();
        String key = entry.getKey();
        if ("pxListNodeMetaData".equals(key)) {
          DataProvider provider = getScalar(PX_OBJ_CLASS);
          if (provider != null) invokeAcceptForType(aVisitor, provider, PX_OBJ_CLASS);
          continue;
        }
        invokeAcceptForType(aVisitor, value, key);
      }
      aVisitor.visitEnd(aKey, this);
    }
  }

  @Override
  public void accept(int aIndex, DataProviderVisitor aVisitor) {
    {
      // Same traversal again, with the list position in place of a key.
      aVisitor.visitStart(aIndex, this);
      Iterator<Entry<String, DataProvider>> iter = ((MapProvider) singleFrame).iterator();
      while (iter.hasNext()) {
        Entry<String, DataProvider> entry = iter.next();
        DataProvider value = entry.getValue();
        String key = entry.getKey();
        if ("pxListNodeMetaData".equals(key)) {
          DataProvider provider = getScalar(PX_OBJ_CLASS);
          if (provider != null) invokeAcceptForType(aVisitor, provider, PX_OBJ_CLASS);
          continue;
        }
        invokeAcceptForType(aVisitor, value, key);
      }
      aVisitor.visitEnd(aIndex, this);
    }
  }

  @Override
  public boolean isImmutable() {
    return flatListProvider.isImmutable();
  }

  private void invokeAcceptForType(DataProviderVisitor aVisitor, DataProvider value, String key) {
    // The type comes from the frame's child, but the visited provider is fetched again through
    // this page so it reads this row.
    if (value.type() == ValueType.PAGE) getPage(key).accept(key, aVisitor);
    else if (value.type() == ValueType.PAGELIST) getPageList(key).accept(key, aVisitor);
    else if (value.type() == ValueType.SCALARLIST) getScalarList(key).accept(key, aVisitor);
    else getScalar(key).accept(key, aVisitor);
  }

  public Iterator<Map.Entry<String, DataProvider>> iterator() {
    // Walks the shared frame and wraps each entry for this row, hiding the metadata entry behind
    // pxObjClass.
    return new Iterator<Map.Entry<String, DataProvider>>() {
      final Iterator<Entry<String, DataProvider>> iter =
          ((MapProvider) singleFrame).iterator(); // get the single frame.
      // hasNext() fetches and wraps one entry ahead and keeps it here until next() takes it.
      Map.Entry<String, DataProvider> reservedEntry = null;

      @Override
      public boolean hasNext() {
        if (reservedEntry != null) return true;
        else if (iter.hasNext()) {
          Entry<String, DataProvider> entry = iter.next();
          String key = entry.getKey();
          if ("pxListNodeMetaData".equals(key)) {
            ScalarDataProvider provider = getpxObjClass((ListProvider) entry.getValue());
            // When no class can be derived, the metadata entry is dropped without reserving
            // anything, and the answer depends on whether more frame entries follow.
            if (provider == null) return iter.hasNext();
            else reservedEntry = createMapEntry(PX_OBJ_CLASS, provider);
          } else {
            reservedEntry = getWrapperEntry(entry);
          }
          return true;
        }
        return false;
      }

      @Override
      public Entry<String, DataProvider> next() {
        if (reservedEntry != null) {
          Entry<String, DataProvider> entry = reservedEntry;
          reservedEntry = null;
          return entry;
        } else return getWrapperEntry(iter.next());
      }

      @Override
      public void remove() {
        throw new UnsupportedClipboardOperationException(
            "This operation is not supported by this clipboard implementation");
      }

      // Rebuilds the value through this page's getters, so the entry holds a row-bound wrapper
      // rather than the frame's index.
      private Entry<String, DataProvider> getWrapperEntry(Entry<String, DataProvider> entry) {
        String key = entry.getKey();
        DataProvider dataProvider = getValue(key, entry.getValue().type());
        Entry<String, DataProvider> ent = createMapEntry(key, dataProvider);
        return ent;
      }

      private Entry<String, DataProvider> createMapEntry(String key, DataProvider dataProvider) {
        Entry<String, DataProvider> ent =
            new Entry<String, DataProvider>() {
              @Override
              public String getKey() {
                return key;
              }

              @Override
              public DataProvider getValue() {
                return dataProvider;
              }

              @Override
              public DataProvider setValue(DataProvider aValue) {
                throw new UnsupportedClipboardOperationException(
                    "This operation is not supported by this clipboard implementation");
              }
            };
        return ent;
      }

      // Picks the getter by the frame child's type; any type other than page, page list or scalar
      // list goes through getScalar.
      private DataProvider getValue(String key, ValueType type) {
        DataProvider provider;
        if (type == ValueType.PAGE) provider = getPage(key);
        else if (type == ValueType.PAGELIST) provider = getPageList(key);
        else if (type == ValueType.SCALARLIST) provider = getScalarList(key);
        else provider = getScalar(key);
        return provider;
      }
    };
  }

  private ScalarDataProvider getpxObjClass(ListProvider aListProvider) {
    // An absent or empty metadata list means no pxObjClass for this row.
    if (aListProvider != null && aListProvider.size() > 0) {
      return getScalar(PX_OBJ_CLASS);
    }
    return null;
  }

  @Override
  public PageDataProvider copy() {
    // Builds a MapProvider from the visible entries, so the copy holds values rather than column
    // indexes and no longer depends on the flat list.
    MapProvider copiedProvider = new MapProvider();
    Iterator<Entry<String, DataProvider>> iter = iterator();
    while (iter.hasNext()) {
      Map.Entry<String, DataProvider> entry = iter.next();
      copiedProvider.getData().put(entry.getKey(), entry.getValue().copy());
    }
    return copiedProvider;
  }

  @Override
  public DataProvider remove(String aKey) {
    return null;
  }

  @Override
  public void putAll(PageDataProvider aValue) {
  }

  @Override
  public boolean contains(DataProvider aValue) {
    return false;
  }

  @Override
  public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList(
      String aKey, ListDataProvider<ScalarDataProvider<T>> aValue) {
    return null;
  }

  @Override
  public ListDataProvider<PageDataProvider> putPageList(
      String aKey, ListDataProvider<PageDataProvider> aValue) {
    return null;
  }

  @Override
  public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent(
      String aKey, ComputeDataProviderFunction<P, R, String> aComputeFunction) {
    return null;
  }
}
