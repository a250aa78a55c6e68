/*
 * Routes a merged data model to the DataModelSender registered for its storage, using a
 * storage-to-sender map that is injected once and held immutably.
 */
package com.lanritec.platform.indexer.internal.engine.model.publisher;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.DataModelSender;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Map;

import javax.inject.Inject;

public class SenderSelector {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<ExternalStorageService, DataModelSender> senders;

  @Inject
  public SenderSelector(Map<ExternalStorageService, DataModelSender> senders) {
    // ImmutableMap.copyOf rejects null keys and values, and later changes to the injected map do
    // not reach this selector.
    this.senders = ImmutableMap.copyOf(senders);
  }

  /**
   * Sends the data model via appropriate data model sender according to storage type, on which the model is stored.
   */
  public DataModelPublisher.PublicationOutcome send(ExternalStorageService storage, IndexableGroup dataModel) {
    DataModelSender sender = senders.get(storage);
    // A storage without a registered sender is treated as a caller error: it throws with the
    // storage prefix rather than returning a failure outcome.
    if (null == sender) {
      throw new IllegalArgumentException("No data model sender for storage '" + storage.getPrefix() + "'");
    }
    return sender.send(dataModel);
  }
}
