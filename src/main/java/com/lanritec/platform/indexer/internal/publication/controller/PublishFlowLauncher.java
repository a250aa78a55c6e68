/*
 * Resolves a flow definition by identifier and runs it through the flow runner, turning the flow's
 * outcome into a publication result instead of an exception. Definitions are indexed once, at
 * construction, by their string form. An unknown identifier still throws, but a failure inside the
 * flow is logged with the flow type and storage prefix and mapped to a fixed message for the user.
 * Issue codes from a completed flow are translated into readable messages before being returned.
 */
package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.indexer.internal.publication.error.PublicationErrorCodes;
import com.lanritec.platform.indexer.internal.publication.flow.FlowRunner;
import com.lanritec.platform.indexer.publication.error.ModelBuildingException;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

@SuppressWarnings("squid:S1452")
public class PublishFlowLauncher {
    @SuppressWarnings({"unused", "squid:S1144"})
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PublishFlowLauncher.class);

    /**
     * Keyed by each definition's toString value, which is the identifier callers pass to
     * runPublication.
     */
    private final Map<String, FlowDefinition> storageFlows;
    private final FlowRunner flowRunner;

    @Inject
    public PublishFlowLauncher(Set<FlowDefinition> storageFlows, FlowRunner flowRunner) {
        // Two definitions with the same string form make construction fail with an
        // IllegalArgumentException that names the duplicate identifier.
        this.storageFlows = Mappers.map(storageFlows,
                FlowDefinition::toString,
                id -> new IllegalArgumentException("Duplicate flow definition identifier: '" + id +"' bound to Guice."));
        this.flowRunner = flowRunner;
    }

    PublicationResult runPublication(String flowDefinitionId, List<DataModelPublicationAPI.ApplicationData> applications, FlowType flowType) {
        // Selection happens outside the try, so an unknown identifier propagates as an
        // IllegalArgumentException instead of becoming a failure result.
        FlowDefinition flowDef = selectFlowDefinition(flowDefinitionId);

        PublicationResult result;
        try {
            result = transposeResults(flowRunner.executeModelFlow(flowDef, applications, flowType));
        } catch (DatabaseException exc) {
            oLog.error(exc, "[Model publication] The flow '%s' for storage '%s' failed due to a '%s' error", flowType, flowDef.getStorage().getPrefix(), "database");
            result = PublicationResult.failure("There was an issue reading/updating data from the database.");
        } catch (ModelBuildingException exc) {
            oLog.error(exc, "[Model publication] The flow '%s' for storage '%s' failed due to a '%s' error", flowType, flowDef.getStorage().getPrefix(), "class structure");
            result = PublicationResult.failure("Failed to build the data model. Check your class definitions and database structure. The detailed information can be found in logs.");
        } catch (Exception exc) {
            oLog.error(exc, "[Model publication] The flow '%s' for storage '%s' failed due to a '%s' error", flowType, flowDef.getStorage().getPrefix(), "runtime");
            result = PublicationResult.failure("Unknown issue, try publishing again. If the issue persists, contact your system administrator.");
        }

        return result;
    }

    private FlowDefinition selectFlowDefinition(String storageType) {
        FlowDefinition flowDef = storageFlows.get(storageType);
        if (null == flowDef) {
            throw new IllegalArgumentException("No data model publication flow defined for the storage '" + storageType + "'");
        }

        return flowDef;
    }

    private PublicationResult transposeResults(PublicationResult result) {
        // Each issue code is replaced by its message from the error-code table, and a code with no
        // entry becomes a generic internal-error message, so the number of issues is kept.
        return PublicationResult.resultOf(result.getIssues().stream()
                .map(issueCode -> PublicationErrorCodes.ERRORS.getOrDefault(issueCode, "Internal error during data model publication. Please check the logs."))
                .collect(Collectors.toList()));
    }

}
