/*
 * Declares an operation that publishes data model definitions to a storage service and reports the
 * result as a PublicationOutcome. Success is decided only by whether the outcome's issue
 * collection is empty.
 */
package com.lanritec.platform.indexer.engine.model.management;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;

public interface DataModelPublisher {

  PublicationOutcome tryPublishDataModel(
          ExternalStorageService storageService,
          Collection<ClipboardPage> dataModelDefinitions,
          PublishType type);

  class PublicationOutcome {
    private final Collection<String> issues;

    private PublicationOutcome(Collection<String> issues) {
      this.issues = issues;
    }

    public static PublicationOutcome success() {
      // Each call builds a new outcome with an empty immutable set.
      return new PublicationOutcome(ImmutableSet.of());
    }

    public static PublicationOutcome failure(Collection<String> issues) {
      return new PublicationOutcome(issues);
    }

    public boolean isSuccessful() {
      // A failure built from an empty collection also reports success, because only emptiness is
      // checked.
      return issues.isEmpty();
    }

    public Collection<String> getIssues() {
      return issues;
    }
  }
}
