/*
 * Compares the two values packed into an ID generation record's aggregated field. When they
 * disagree, it sends an "ID drift detected" entry to the injected logger with the node ID and the
 * helper's getInsKey value for the prefix.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.LogHelper;

import java.util.Optional;

@Singleton
public class IDGenerationDriftDetector {
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(IDGenerationDriftDetector.class);
    private IDGenerationLogger idGenerationLogger;
    private NodeIdProvider nodeIdProvider;

    @Inject
    public IDGenerationDriftDetector(IDGenerationLogger idGenerationLogger, NodeIdProvider nodeIdProvider) {
        this.idGenerationLogger = idGenerationLogger;
        this.nodeIdProvider = nodeIdProvider;
    }

    void validateIdAndLog(IDGenerationInfo idGenerationInfo, String aPrefix, long batchSize) {

        if (!idGenerationInfo.getLastReservedId().isPresent()) {
            return;
        }
        Optional<String> aggregatedField = idGenerationInfo
                .getAggregatedField();
        if (!aggregatedField.isPresent()) {
            oLog.warn("ID Generation drift could not be determined, [%s] contains no data",
                    "pzAggregatedField");
            return;
        }
        if (idGenerationInfo.getAggregatedFieldPyLastReservedField() != IDGenerationHelper.unObfuscate(idGenerationInfo.getAggregatedFieldPxServiceFiled())) {
            idGenerationLogger.log(new IdGenerationLogDTO (idGenerationInfo.getTimeStamp(), batchSize,aPrefix,idGenerationInfo.getAggregatedFieldPyLastReservedField(),idGenerationInfo.getAggregatedFieldPxServiceFiled(),IDGenerationHelper.getInsKey(aPrefix),nodeIdProvider.getNodeId(),"ID drift detected"));
        }
    }

}
