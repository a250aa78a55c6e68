/*
 * Maps the prefix of each external storage service to a ProcessingGroup built from that service's
 * bulk index provider. It then returns the group whose prefix matches the storage type of a
 * request.
 */
package com.lanritec.platform.indexer.internal.engine.processing;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.indexer.BulkIndexProvider;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Selects processing group for request
 */
public class ProcessingGroupFinder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<String, ProcessingGroup> processingGroups;

    @Inject
    ProcessingGroupFinder(Map<ExternalStorageService, BulkIndexProvider> bulkIndexProviders) {
        // Collectors.toMap throws IllegalStateException if two storage services share a prefix, so
        // construction fails instead of keeping one of them.
        processingGroups = bulkIndexProviders.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getPrefix(), entry -> new ProcessingGroup(entry.getValue())));
    }

    ProcessingGroup findProcessingGroup(ProcessingRequest request) {
        // A null storage type, a null prefix or an unknown prefix each ends in
        // NoSuchElementException, and the message names the tracking id and the storage.
        return findFor(request).orElseThrow(() -> new NoSuchElementException(String.format("Cannot find processing group for request with tracking id [%s] and storage [%s]",
                        request.getTrackingId(), request.getExternalStorageType())));
    }

    private Optional<ProcessingGroup> findFor(ProcessingRequest request) {
        return Optional.ofNullable(request)
                .map(ProcessingRequest::getExternalStorageType)
                .map(ExternalStorageService::getPrefix)
                .map(processingGroups::get);
    }
}
