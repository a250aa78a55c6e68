package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Objects;

public class QueueProcessorMetadataExtractor {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  @VisibleForTesting
  static final Collection<String> METADATA_PROPERTIES =
      ImmutableSet.of("pzMessageID", "pzQueueProcessorName", "pzProcessingErrorDetails",
                      "pzAttempts", "pzAcquireLockAttempts", "pzAcquireLockFirstAttempt", "pzTimeForProcessing",
                      "pzLastExecutionDateTime"
      );

  private final PublicAPI api;

  public QueueProcessorMetadataExtractor(PublicAPI api) {
    this.api = Objects.requireNonNull(api) ;
  }

  /**
   * Extract properties being considered as metadata from message entry. The metadata properties
   * present on the message page are copied to a new page of the same class.
   *
   * @param contextPage message clipboard page
   * @return clipboard page containing all metadata found on the message page
   */
  public ClipboardPage extractMetadata(ClipboardPage contextPage) {
    // The copy gets the message page's class but an empty page name, so it is not bound to a named
    // clipboard page.
    ClipboardPage metadata = api.createPage(contextPage.getClassName(), "");

    // Only properties present on the message are copied; absent ones are skipped rather than added
    // as empty values, so an empty message yields an empty page.
    METADATA_PROPERTIES.stream().filter(contextPage::containsKey).map(contextPage::getProperty)
        .forEach(metadata::put);
    return metadata;
  }

}
