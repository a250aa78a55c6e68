/*
 * Rebuilds the full deployment-level data model of one storage after some models change, and hands
 * the merged result to the sender for that storage. tryPublishDataModel fetches every model page
 * stored under the storage prefix. mingleChangedModels then swaps in the changed pages, matching
 * them to stored pages only by their "pyAppName" value. merge parses each page and combines the
 * groups under the "Deployment" label, and SenderSelector dispatches the result. Stored pages
 * whose application changed are always dropped, and the changed pages are added back only for
 * INCLUDE_DATA_MODEL.
 */
package com.lanritec.platform.indexer.internal.engine.model.publisher;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.PublishType;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.internal.engine.model.DataModelMerger;
import com.lanritec.platform.indexer.internal.engine.model.parser.DataModelParser;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class DeploymentLevelPublisher implements DataModelPublisher {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final DataModelFacade database;
  private final DataModelParser parser;
  private final DataModelMerger merger;
  private final SenderSelector senderSelector;

  @Inject
  public DeploymentLevelPublisher(DataModelFacade database, DataModelParser parser, DataModelMerger merger,
                                  SenderSelector senderSelector) {
    this.database = database;
    this.parser = parser;
    this.merger = merger;
    this.senderSelector = senderSelector;
  }

  @Override
  public PublicationOutcome tryPublishDataModel(ExternalStorageService storage,
                                                Collection<ClipboardPage> changedModels,
                                                PublishType publishType) {
    // CollectionUtils.isNotEmpty treats null as empty, so a null or empty change set causes no
    // database read and no send.
    if (CollectionUtils.isNotEmpty(changedModels)) {
      Collection<ClipboardPage> allModelPages = database.fetchModelPages(ImmutableList.of(storage.getPrefix()),
                                                                         DataModelFilterType.STORAGES);
      // Example: stored pages for applications A, B and C with a changed page for B give A, C and
      // the new B under INCLUDE_DATA_MODEL. Under any other publish type they give only A and C,
      // so B is left out of the published model.
      allModelPages = mingleChangedModels(allModelPages, changedModels, publishType);
      IndexableGroup mergedModel = merge(storage, allModelPages);
      return senderSelector.send(storage, mergedModel);
    }
    // The "NO_CHANGES" reason is the only way this method reports failure itself; every other
    // outcome comes from the sender.
    return PublicationOutcome.failure(ImmutableSet.of("NO_CHANGES"));
  }

  /**
   * Groups are merged in page order: surviving stored pages first, then any appended changed
   * pages.
   */
  private IndexableGroup merge(ExternalStorageService storage, Collection<ClipboardPage> allModelPages) {
    Collection<IndexableGroup> groups = allModelPages.stream()
        .map(parser::readDataModel)
        .collect(Collectors.toList());
    return merger.merge("Deployment", storage, groups);
  }

  private Collection<ClipboardPage> mingleChangedModels(Collection<ClipboardPage> allModelPages,
                                                        Collection<ClipboardPage> changedModels,
                                                        PublishType publishType) {
    // A set collapses duplicates, so several changed pages of one application count as one name.
    Set<String> changedApplications = changedModels.stream()
        .map(this::extractApplicationName)
        .collect(Collectors.toSet());
    // The capacity covers the largest possible result, where nothing is removed and every changed
    // page is appended.
    List<ClipboardPage> deploymentModels = new ArrayList<>(allModelPages.size() + changedModels.size());
    for (ClipboardPage existingModel : allModelPages) {
      // Matching is by application name alone, so every stored page of a changed application is
      // removed, however many share that name.
      if (!isChanged(existingModel, changedApplications)) {
        deploymentModels.add(existingModel);
      }
    }
    if (PublishType.INCLUDE_DATA_MODEL == publishType) {
      deploymentModels.addAll(changedModels);
    }
    return deploymentModels;
  }

  private boolean isChanged(ClipboardPage existingModel, Set<String> changedApplications) {
    return changedApplications.contains(extractApplicationName(existingModel));
  }

  private String extractApplicationName(ClipboardPage model) {
    return model.getString("pyAppName");
  }
}
