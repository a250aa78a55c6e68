package com.lanritec.dsm.dnode.api.dataset.operation.features;

import java.util.Map;

/**
 * Datasets (especially Streams) may support acknowledgments. Reading a record may not be enough for performing
 * correct operation; the record may need to be acknowledged as well.
 */
public abstract class AcknowledgmentFeature implements Feature {

    /**
     * Actual acknowledgment.
     *
     * @param attributes record attributes. Implementer may need to read some attributes from them.
     */
    public abstract void toAcknowledge(Map<String, String> attributes);

    /**
     * Subclasses all report this abstract class as their feature class.
     */
    @Override
    public Class<? extends Feature> featureClass() {
        return AcknowledgmentFeature.class;
    }
}
