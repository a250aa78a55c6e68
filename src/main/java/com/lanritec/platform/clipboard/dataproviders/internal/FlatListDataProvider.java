package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;

import java.util.List;

/**
 * Interface can be used to provide list in flat way structure.
 */
public interface FlatListDataProvider
{
  /**
   * Version information
   */
  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Shared logger for implementations; interface fields are implicitly public static final, so one
   * instance serves every implementer.
   */
  LogHelper oLog = new LogHelper(FlatListDataProvider.class);

  /**
   * Data node to hold list row metadata information
   */
  String LIST_NODE_METADATA = "pxListNodeMetaData";

  /**
   * latch data provider.
   *
   * @param aColumn column names.
   * @param aRows   rows column values.
   * @param aDataRowMetaData list row metadata.
   * @param isFlatList Flat list.
   */
  void adoptToFlatDataSource(List<String> aColumn, List<List<Object>> aRows, List<List<String[]>> aDataRowMetaData, boolean isFlatList);

  /**
   * returns row data.
   *
   * @param indexNum row index number.
   * @return row data.
   */
  List<Object> getRow(int indexNum);

  /**
   * add columns to current column names.
   *
   * @param aColumnName column name.
   * @param aColumnSize new column count.
   */
  void addColumn(String aColumnName, final int aColumnSize);

  /**
   * return no.of columns.
   *
   * @return no.of columns count.
   */
  int numberOfColumns();

  /**
   * Return metadata for given row.
   *
   * @param aDataProvider list data provider
   * @param aRows         row keys
   * @param <T>           metadata type
   * @param <S>           row key type
   * @return metadata
   */
  <T, S> T getMetaDataForGivenRow(final PageDataProvider aDataProvider, List<S> aRows);

    /**
     * @return whether this provider is immutable
     */
    default boolean isImmutable()
    {
        // Implementations are mutable unless they override this.
        return false;
    }
}
