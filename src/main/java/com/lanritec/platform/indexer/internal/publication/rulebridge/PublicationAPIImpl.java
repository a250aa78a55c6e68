/*
 * Turns publish and unpublish requests into commands sent through the injected indexing
 * controller, resolving the storage service from the storage type prefix on each call. Publishing
 * splits the requested applications into the platform model and everything else, runs one command
 * per non-empty part under its own flow key, and merges the issues of whichever commands ran.
 * Unpublishing sends all requested applications in one command and returns its result as is.
 */
package com.lanritec.platform.indexer.internal.publication.rulebridge;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.controller.UnpublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class PublicationAPIImpl implements DataModelPublicationAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexingController controller;

    @Inject
    public PublicationAPIImpl(IndexingController controller) {
        this.controller = controller;
    }

    @Override
    public PublicationResult publishModel(String storageType, List<DataModelPublicationAPI.ApplicationData> applications) {
        // Filtering uses equals, so every copy of the platform model is dropped; [A,
        // PLATFORM_MODEL, B] becomes [A, B].
        List<DataModelPublicationAPI.ApplicationData> actualApplications = withoutPlatformModel(applications);

        // Each stays null when its command is skipped; mergedResults drops nulls, so a request
        // with neither part returns a result with no issues.
        CommandResults applicationResults = null;
        CommandResults platformResults = null;

        ExternalStorageService storage = ExternalStorageServiceImpl.fromPrefix(storageType);

        if (!actualApplications.isEmpty()) {
            applicationResults = controller.sendCommand(new PublishDataModelCommand(storage, FlowDefinition.key(storage, "Application"), actualApplications));
        }

        // Checked on the original list because actualApplications no longer holds it; the platform
        // command carries exactly one platform model however many copies were requested.
        if (containsPlatformModel(applications)) {
            platformResults = controller.sendCommand(new PublishDataModelCommand(storage, FlowDefinition.key(storage, "Platform"), ImmutableList.of(PublicationConstants.PLATFORM_MODEL)));
        }

        return mergedResults(applicationResults, platformResults);
    }

    @Override
    public PublicationResult unPublishModel(String storageType, List<ApplicationData> applications) {
        ExternalStorageService storage = ExternalStorageServiceImpl.fromPrefix(storageType);

        // The platform model, if requested, is not split out here and travels in the same command
        // as the applications.
        CommandResults results = controller.sendCommand(new UnpublishDataModelCommand(storage, FlowDefinition.key(storage, "Unpublish"), applications));
        return results.fetchResult(PublicationResult.class);
    }

    private List<DataModelPublicationAPI.ApplicationData> withoutPlatformModel(List<ApplicationData> applications) {
        return applications.stream().filter(application -> !application.equals(PublicationConstants.PLATFORM_MODEL)).collect(Collectors.toList());
    }

    private boolean containsPlatformModel(List<DataModelPublicationAPI.ApplicationData> applications) {
        return applications.contains(PublicationConstants.PLATFORM_MODEL);
    }

    /**
     * Issues are gathered from each non-null result and copied into a set, so one reported by both
     * commands appears once: application issues [x, y] and platform issues [y] give {x, y}.
     */
    private PublicationResult mergedResults(CommandResults applicationResults, CommandResults platformResults) {
        return PublicationResult.resultOf(
                ImmutableSet.copyOf(
                        Stream.of(applicationResults, platformResults).filter(Objects::nonNull)
                                .map(it ->
                                        it.fetchResult(PublicationResult.class).getIssues())
                                .reduce(new ArrayList(), (subtotal, element) -> {
                                    // The ArrayList passed as identity is filled in place and
                                    // returned, so all issue lists end up in that one list before
                                    // the set copy.
                                    subtotal.addAll(element);
                                    return subtotal;
                                })
                )
        );
    }
}
