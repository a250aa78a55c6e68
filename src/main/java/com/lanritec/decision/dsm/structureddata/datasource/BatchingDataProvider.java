package com.lanritec.decision.dsm.structureddata.datasource;

import com.google.common.collect.ArrayListMultimap;
import com.lanritec.decision.dsm.structureddata.KeyDefinition;
import com.lanritec.decision.dsm.structureddata.KeyValue;
import com.lanritec.decision.dsm.structureddata.StructuredDataProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of {@link StructuredDataProvider} that will batch incomming results
 * of {@link BatchingDataProvider#getData(Collection, DataHandler)} calls to a single call of similar instance provided
 * in the constructor.
 */
public class BatchingDataProvider implements StructuredDataProvider {
  
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Inc.";

  /**
   * Revision information.
   */
  public static final String VERSION = ModuleVersion.register("$Id: BatchingDataProvider.java 0 2019-10-10 14:59:40Z - $");

  /**
   * Number of consecutive calls that add only keys already in the batch before it is flushed
   * anyway; with 10, the eleventh repeat in a row triggers a flush.
   */
  static final int BATCH_UNCHANGED_THRESHOLD = 10;
  
  /**
   * The delegated source that will be batched.
   */
  private final StructuredDataProvider delegatedDataSource;
  /**
   * The multimap of batched keys to their callbacks.
   */
  private final ArrayListMultimap<KeyValue, DataHandler> batch = ArrayListMultimap.create();

  /**
   * The maximum number of rows that can be batched.
   */
  private final int batchSize;

  /**
   * Calls in a row that added no new key; reset to zero by a new key and after every flush.
   */
  private int unchangedCount;
  
  /**
   * Instance of {@link BatchingDataProvider}.
   * @param delegatedDataSource
   * @param batchSize
   */
  public BatchingDataProvider(StructuredDataProvider delegatedDataSource, int batchSize) {
    this.delegatedDataSource = delegatedDataSource;
    this.batchSize = batchSize;
  }
  
  @Override
  public void getData(Collection<KeyValue> keys, DataHandler callback) {
    for (KeyValue key : keys) {
      getData(key, callback);
    }
  }
  
  private void getData(KeyValue key, DataHandler callback) {
    // put key and callback in the multimap. A new key means the batch has changed, so
    // the counter is reset; if the key is already batched, the counter of unchanged
    // calls is increased
    ArrayListMultimap<KeyValue, DataHandler> batch = getBatch();
    if (!batch.containsKey(key)) {
      unchangedCount = 0;
    } else {
      unchangedCount++;
    }
    batch.put(key, callback);
    // Size counts key and callback pairs, not distinct keys, so repeated keys fill the batch too;
    // the check is equality, so a batchSize of zero or less never flushes here and only close or
    // the repeat threshold does.
    if (getBatch().size() == batchSize || unchangedCount > BATCH_UNCHANGED_THRESHOLD) {
      executeBatch();
      unchangedCount = 0;
    }
  }
  
  @Override
  public Iterator<ClipboardPage> iterator() {
    return delegatedDataSource.iterator();
  }
  
  /**
   * Call delegated data source with all batched data and return results in a passed {@link DataHandler}.
   * 
   */
  private void executeBatch() {    
    if (getBatch().size() > 0) {
      // Each handled key is removed from the batch inside the callback, so what remains afterwards
      // is exactly the keys the delegate returned nothing for.
      delegatedDataSource.getData(new ArrayList<KeyValue>(getBatch().keySet()), new DataHandler() {
        
        @Override
        public void handle(KeyValue key, List<ClipboardPage> result) {
          List<DataHandler> handlers = getBatch().removeAll(key);
          if (handlers != null) {
            for (DataHandler handler : handlers) {
              handler.handle(key, result);
            }  
          }
        }
      });
      
      // Algorithms don't expect us to return null, so for all the other requests we just pass an empty result
      List<ClipboardPage> emptyList = Collections.emptyList();
      // Every callback gets exactly one answer per queued key: real results above, an empty list
      // here.
      for (KeyValue key : getBatch().keySet()) {
        List<DataHandler> handlers = getBatch().get(key);
        for (DataHandler handler : handlers) {
          handler.handle(key, emptyList);
        }  
      }
      
      // Cleared only after all callbacks ran, so keys removed above are not answered twice.
      getBatch().clear();
    }
  }  
  
  @Override
  public void close() {
    // Flushes pending keys first, so callbacks still queued get their answers before the delegate
    // is closed.
    executeBatch();
    delegatedDataSource.close();
  }

  /**
   * Protected so subclasses can reach the same multimap; all batch state goes through this
   * accessor.
   */
  protected ArrayListMultimap<KeyValue, DataHandler> getBatch() {
    return batch;
  }

  @Override
  public KeyDefinition getKeyDefinition() {
    return delegatedDataSource.getKeyDefinition();
  }
  
  @Override
  public String toString() {
    return delegatedDataSource.toString() + " [Batching mode]";
  }

}
