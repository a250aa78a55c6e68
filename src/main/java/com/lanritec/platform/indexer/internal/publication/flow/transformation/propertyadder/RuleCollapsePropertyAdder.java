/*
 * Adds a generated identifier property, _ruleCollapse, to the Rule- class of a published model.
 * addProperty does nothing when Rule- is absent. Otherwise the model factory registers the
 * property on Rule- with RuleCollapsePropertyGenerator as its generator name. propertyName and
 * destination report that same name and class.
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

public class RuleCollapsePropertyAdder implements PropertyAdder {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RuleCollapsePropertyAdder.class);

    /**
     * Property name and target class; they are used both for the guard and the generation and for
     * the values that propertyName and destination return.
     */
    private static final String PROPERTY_NAME = "_ruleCollapse";
    private static final String DESTINATION = "Rule-";

    private final ModelFactory modelFactory;

    @Inject
    public RuleCollapsePropertyAdder(ModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    @Override
    public void addProperty(PublishedDataModel publishedDataModel) {
        // A model without Rule- gets neither the property nor the debug line.
        if (publishedDataModel.hasClass(DESTINATION)) {
            generateCollapseProperty(publishedDataModel);
        }
    }

    @Override
    public String propertyName() {
        return PROPERTY_NAME;
    }

    @Override
    public String destination() {
        return DESTINATION;
    }

    /**
     * Silences the analyzer rule on calls to deprecated methods, for this method only.
     */
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    private void generateCollapseProperty(PublishedDataModel publishedDataModel) {
        PublishedClass dataPublishedClass = publishedDataModel.fetchClass(DESTINATION);

        // Registers _ruleCollapse as IDENTIFIER on Rule-, with RuleCollapsePropertyGenerator
        // passed as the generator name.
        this.modelFactory
                .forClass(dataPublishedClass)
                .generatedProperty(PROPERTY_NAME, PublishedType.IDENTIFIER, "RuleCollapsePropertyGenerator");

        // The check avoids building the log arguments when debug output is off.
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
                    publishedDataModel.getAppName(),
                    publishedDataModel.getTrackingId().orElse(""),
                    PROPERTY_NAME,
                    DESTINATION);
        }
    }
}
