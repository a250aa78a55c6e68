/*
 * Holds the injected PropertyValueGenerators indexed by their generator names. For a property
 * marked as generated, it writes the value from the matching generator into the JSON document
 * under the property's name.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.json.simple.JSONObject;

public class GeneratorLauncher {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(GeneratorLauncher.class);

    private final Map<String, PropertyValueGenerator> generators;

    @Inject
    public GeneratorLauncher(final Set<PropertyValueGenerator> generators) {
        // Collectors.toMap throws IllegalStateException when two generators report the same name,
        // so duplicate names make construction fail.
        this.generators = ImmutableMap.copyOf(generators
                .stream()
                .collect(Collectors.toMap(PropertyValueGenerator::getGeneratorName, it -> it)));
    }

    /**
     * Returns true only when a value was written. It returns false for a non-generated property
     * and for an unknown generator name, which is logged as a warning; in both cases json is left
     * unchanged.
     */
    public boolean attemptGeneratingValue(IndexableProperty property,
                                          ClipboardPage sourcePage,
                                          JSONObject json) {
        if (property.isGenerated()) {
            String generatorName = property.getGeneratorName().get();

            PropertyValueGenerator generator = generators.get(generatorName);

            if (null != generator) {
                json.put(property.getName(), generator.generateValue(property, sourcePage));
                return true;
            } else {
                LOG.warn(
                        "[Indexer] Property '%s' attempts using a non-existing generator '%s' - check the generator name in the published data model.",
                        property.getName(),
                        generatorName);
            }

        }

        return false;
    }
}
