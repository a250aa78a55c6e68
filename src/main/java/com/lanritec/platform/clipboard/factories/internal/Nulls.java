package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.belvarex.data.external.clipboard.BlobReader;
import com.lanritec.belvarex.data.external.clipboard.BlobReaderFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ListProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

public class Nulls
{
  private Nulls()
  {
    // Prevent instantiations
  }

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final BlobReaderFactory nullBlobReaderFactory = new BlobReaderFactory()
  {
    @Override
    public BlobReader getBlobReader(byte[] aByteBlob)
    {
      return Nulls.nullBlobReader;
    }
  };

  /*package*/
  static final BlobReader nullBlobReader = new NullBlobReader();

  private static class NullBlobReader
          implements BlobReader
  {
    @Override
    public int getPropertyIndex(int aPageStartOffset, String aPropertyName)
    {
      return 0;
    }

    @Override
    public int getPageListElementValueIndex(int aPlAndIdxOffset, int aPageListOccurrence)
    {
      return 0;
    }

    @Override
    public String getScalarListValue(int aListAndIdxOffset, int aListOccurrence)
    {
      return null;
    }

    @Override
    public int pageListSize(int aPageListOffset)
    {
      return 0;
    }

    @Override
    public int scalarListSize(int aScalarListOffset)
    {
      return 0;
    }

    @Override
    public char getMode(int aPageStartOffset, String aPropertyName)
    {
      return '\u0000';
    }

    @Override
    public Object getScalarValue(int aPageAndSOffset, String aPropertyName)
    {
      return null;
    }

    @Override
    public int pageSize(int aPageStartOffset)
    {
      return 0;
    }

    @Override
    public Iterator<String> pageIterator(int aPageStartOffset)
    {
      return null;
    }

    @Override
    public byte[] getBytes()
    {
      return new byte[ 0 ];
    }

    @Override
    public Object getScalarValue(int aScalarOffset)
    {
      return null;
    }

    @Override
    public int getPropertyEntryIndex(int aPageOffset, String aString)
    {
      return 0;
    }

    @Override
    public int getPropertyValueIndex(int aPropertyIdx)
    {
      return 0;
    }

    @Override
    public Object getScalarListValue(int aOffset)
    {
      return null;
    }

    @Override
    public int getScalarListEntryIndex(int aListStartIdx, int aScalarListIdx)
    {
      return 0;
    }

    @Override
    public int getPageListElementValueIndex(int aElementStartIdx)
    {
      return 0;
    }

    @Override
    public int getPageListElementEntryIndex(int aListStartIdx, int aPageListIdx)
    {
      return 0;
    }

  }

  public interface AllDataProvider
          extends ScalarDataProvider, PageDataProvider, ListDataProvider<DataProvider>, Cloneable
  {
    AllDataProvider copy();

    void accept(int aIndex, DataProviderVisitor aVisitor);

    void accept(String aKey, DataProviderVisitor aVisitor);

    <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent(String aKey,
                                                                           ComputeDataProviderFunction<P, R, String> aComputeFunction);

    <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex,
                                                                           ComputeDataProviderFunction<P, R, Integer> aComputeFunction);
  }

  public static abstract class AbstractAllDataProvider
          implements AllDataProvider
  {

    public ValueType type()
    {
      return ValueType.UNKNOWN;
    }

    public boolean isEmpty()
    {
      return true;
    }

    public AllDataProvider copy()
    {
      return this;
    }

    public void clear()
    {
      // nothing
    }

    public void accept(int aIndex, DataProviderVisitor aVisitor)
    {
      // nothing
    }

    public void accept(DataProviderVisitor aVisitor)
    {
      // nothing
    }

    public void accept(String aKey, DataProviderVisitor aVisitor)
    {
      // nothing
    }

    @Override public Object getValue() {
      return null;
    }

    @Override public Object setValue(Object aValue) {
      return null;
    }

    @Override public PageDataProvider getPage(String aKey) {
      return null;
    }

    @Override public <T> ScalarDataProvider<T> getScalar(String aKey) {
      return null;
    }

    @Override public <T> ListDataProvider<ScalarDataProvider<T>> getScalarList(String aKey) {
      return null;
    }

    @Override public ListDataProvider<PageDataProvider> getPageList(String aKey) {
      return null;
    }

    @Override public PageDataProvider putPage(String aKey, PageDataProvider aValue) {
      return null;
    }

    @Override public <T> ScalarDataProvider<T> putScalar(String aKey, ScalarDataProvider<T> aValue) {
      return null;
    }

    @Override public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList(String aKey,
                                                                               ListDataProvider<ScalarDataProvider<T>> aValue) {
      return null;
    }

    @Override public ListDataProvider<PageDataProvider> putPageList(String aKey,
      ListDataProvider<PageDataProvider> aValue) {
      return null;
    }

    @Override public ValueType getChildType(String aKey) {
      return ValueType.UNKNOWN;
    }

    @Override
    public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider(String aKey)
    {
      return new ListProvider<>(ValueType.SCALARLIST);
    }

    @Override
    public ListDataProvider<PageDataProvider> createPageListProvider(String aKey)
    {
      return new ListProvider<>(ValueType.PAGELIST);
    }

    @Override
    public PageDataProvider createPageProvider(String aKey)
    {
      return new MapProvider();
    }

    @Override public <T> T getScalarValue(String aKey) {
      return null;
    }

    @Override public <T> T putScalarValue(String aKey, T aValue) {
      return null;
    }

    @Override public boolean containsKey(String aKey) {
      return false;
    }

    @Override public DataProvider remove(String aKey) {
      return null;
    }

    @Override public void putAll(PageDataProvider aValue) {
      // nothing
    }

    @Override public boolean contains(DataProvider aValue) {
      return false;
    }

    @Override public int size() {
      return 0;
    }

    @Override public void add(DataProvider aValue) {
      // nothing
    }

    @Override public void add(int aIndex, DataProvider aValue) {
      // nothing
    }

    @Override public DataProvider get(int aIndex) {
      return null;
    }

    @Override public DataProvider set(int aIndex, DataProvider aValue) {
      return null;
    }

    @Override public DataProvider remove(int aIndex) {
      return null;
    }

    @Override public void addAll(ListDataProvider<DataProvider> aValue) {
      // nothing
    }

    @Override public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent(String aKey,
                                                                                           ComputeDataProviderFunction<P, R, String> aComputeFunction) {
      return null;
    }

    @Override public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex,
                                                                                            ComputeDataProviderFunction<P, R, Integer> aComputeFunction) {
      return null;
    }
  }

  public static final DataProvider nullDataProvider = new AbstractAllDataProvider()
  {
  };

  public static final DataProvider unsupportedDataProvider = new AbstractAllDataProvider()
  {
  };

  public static final RuntimeTreeImpl nullRuntimeTree()
  {
    return new RuntimeTreeImpl(new FeatureDataImpl(null));
  }

  public static final DataProvider nullScalarListProvider = new AbstractAllDataProvider()
  {

    public ValueType type()
    {
      return ValueType.SCALARLIST;
    }

  };

  public static final DataProvider nullPageListProvider = new AbstractAllDataProvider()
  {

    public ValueType type()
    {
      return ValueType.PAGELIST;
    }

  };

  static final FeatureDataTree.FeatureData gNullFdata = new FeatureDataImpl(null);

  public final static FeatureDataTree gNullFeatureMetadataTree = new NullFeatureDataTree();

  static class NullFeatureDataTree implements FeatureDataTree
  {

    @Override
    public FeatureData getNodeInfo()
    {
      return gNullFdata;
    }

    @Override
    public FeatureDataTree getChildNodeInfo(String aReference)
    {
      return this;
    }

    @Override
    public FeatureDataTree getElementNodeInfo(int aIdx)
    {
      return this;
    }

    @Override
    public void clearExcept( Predicate<Feature> featurePredicate )
    {
      // Nothing to do.
    }

    @Override
    public FeatureDataTree getWithFeatureAndData(Feature aFeature, PropertyInternal aProp, Object... aData)
    {
      return this;
    }

    @Override
    public boolean hasChildren()
    {
      return false;
    }

    @Override
    public FeatureDataTree getWithoutFeatures(PropertyInternal aProp, Feature... aFeature)
    {
      return this;
    }

    @Override
    public void accept(FeatureDataTreeVisitor aVisitor)
    {
      // Nothing to do.
    }

    @Override
    public void accept(String aString, FeatureDataTreeVisitor aVisitor)
    {
      // Nothing to do.
    }

    @Override
    public void accept(int aIndex, FeatureDataTreeVisitor aVisitor)
    {
      // Nothing to do.
    }

    @Override
    public Iterator<Map.Entry<Object, FeatureDataTree>> iterator()
    {
      return Collections.emptyIterator();
    }

    @Override
    public FeatureDataTree copy()
    {
      return new NullFeatureDataTree();
    }

    @Override
    public boolean containsKey(Object key)
    {
      return false;
    }

    @Override
    public int childrenSize()
    {
      return 0;
    }

    @Override
    public ValueType type()
    {
      return null;
    }

    @Override
    public FeatureDataTree mimic(Feature aFeature, PropertyInternal sourceProperty)
    {
      return sourceProperty.getRuntimeTree();
    }

    @Override
    public void clear()
    {
      // Nothing to do
    }
  }

  public static final FeatureDataTree.FeatureData nullFeatureMetaData()
  {
    return gNullFdata;
  }
}
