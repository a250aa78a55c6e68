/*
 * Static factory that wires the post-import detector and the operation scheduler to their concrete
 * data models, so callers get ready instances without building the models themselves.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

public class PostImportPopulationFactory {
    private final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Private constructor keeps this class static-only.
     */
    private PostImportPopulationFactory() {
    }

    /**
     * Returns the scalar property optimization detector
     */
    public static ScalarPropertyOptimizationDetector getScalarPropertyOptimizationDetector(PRThread prThread,
            List<DDLWrapper> ddlWrappers) {

        return new ScalarPropertyOptimizationDetector(new ScalarPropertyOptimizationDetectorDataModelImpl(prThread),
                ddlWrappers);
    }

    public static OperationScheduler getOperationScheduler(String importKey) {
        // Each call builds a fresh data model and scheduler; nothing is cached or shared between
        // calls.
        return new OperationSchedulerImpl(new OperationSchedulerDataModelImpl(), importKey);
    }

}
