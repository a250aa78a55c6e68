/*
 * Resets the platform data model for the search service by sending one reset command through the
 * indexing controller. The publication result in the returned command results is converted into an
 * execution result with the same issues. The reset itself is done by whichever handler the
 * controller routes the command to, so this class only builds the command and adapts its outcome.
 */
package com.lanritec.platform.indexer.internal.publication.controller.capability;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.publication.controller.ResetDataModelCommand;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.Objects;

import javax.inject.Inject;

public class ResetDataModelAction implements CapabilityAction {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private IndexingController controller;

    @Inject
    public ResetDataModelAction(IndexingController controller) {
        this.controller = Objects.requireNonNull(controller);
    }

    @Override
    public String getName() {
        return "Reset platform data model and Search and Reporting Service data";
    }

    @Override
    public String describeOnSuccess() {
        // Shown after success, because the reset erases indexed data, so applications must be
        // republished and the data re-indexed.
        return "all the indexed data are now erased, re-publish all applications and re-index your data";
    }

    @Override
    public SearchCapability getCapability() {
        return SearchCapability.SRS_RESET_DATA_MODEL;
    }

    @Override
    public ExecutionResult execute() {
        CommandResults results = controller.sendCommand(new ResetDataModelCommand(ExternalStorageServiceImpl.SEARCH_SERVICE));

        return results.transform(PublicationResult.class, result -> ExecutionResult.resultOf(result.getIssues()));
    }
}
