/*
 * Acts as a flow source that contributes nothing: it returns the incoming model unchanged, with no
 * classes or properties added.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.FlowSource;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import javax.inject.Inject;

public class UnpublishSource implements FlowSource {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  @Inject
  public UnpublishSource() {
  }

  @Override
  public PublishedDataModel fetchDataModel(PublishedDataModel model) {
    return model;
  }
}
