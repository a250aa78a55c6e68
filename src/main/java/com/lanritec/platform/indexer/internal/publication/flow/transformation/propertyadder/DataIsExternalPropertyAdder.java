/*
 * Adds a generated true/false property, _isexternal, to the Data- class of a published model.
 * addProperty does nothing when Data- is absent. Otherwise the model factory registers the
 * property on Data- with DataIsExternalGenerator as its generator name.
 * RuleIsExternalPropertyAdder uses the same property name on Rule-, so the two differ only in
 * target class and generator name.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedType;

import javax.inject.Inject;

public class DataIsExternalPropertyAdder implements PropertyAdder {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    private static final LogHelper oLog = new LogHelper(DataIsExternalPropertyAdder.class);

    /**
     * Property name shared with RuleIsExternalPropertyAdder; it is kept distinct by being placed
     * on Data- rather than Rule-.
     */
    protected static final String IS_EXTERNAL_OBJECT = "_isexternal";
    private static final String IS_EXTERNAL_BASE_CLASS = "Data-";

    private final ModelFactory modelFactory;

    @Inject
    public DataIsExternalPropertyAdder(ModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    @Override
    public void addProperty(PublishedDataModel publishedDataModel) {
        // A model without Data- gets neither the property nor the debug line.
        if (publishedDataModel.hasClass(IS_EXTERNAL_BASE_CLASS)) {
            generateIsExternalProperty(publishedDataModel);
        }
    }

    /**
     * Reports the same property name and destination class that addProperty writes.
     */
    @Override
    public String propertyName() {
        return IS_EXTERNAL_OBJECT;
    }

    @Override
    public String destination() {
        return IS_EXTERNAL_BASE_CLASS;
    }

    private void generateIsExternalProperty(PublishedDataModel publishedDataModel) {
        PublishedClass dataPublishedClass = publishedDataModel.fetchClass(IS_EXTERNAL_BASE_CLASS);

        // Registers _isexternal as TRUEFALSE on Data-, with DataIsExternalGenerator passed as the
        // generator name.
        this.modelFactory
                .forClass(dataPublishedClass)
                .generatedProperty(IS_EXTERNAL_OBJECT, PublishedType.TRUEFALSE, "DataIsExternalGenerator");

        // The check avoids building the log arguments when debug output is off.
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
                    publishedDataModel.getAppName(),
                    publishedDataModel.getTrackingId().orElse(""),
                    IS_EXTERNAL_OBJECT,
                    IS_EXTERNAL_BASE_CLASS);
        }
    }
}
