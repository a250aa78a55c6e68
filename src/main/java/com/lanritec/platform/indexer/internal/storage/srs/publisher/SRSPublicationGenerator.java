/*
 * Builds the JSON request body that publishes one indexable group to the search service.
 * generatePublicationQuery wraps the fixed publishDataModel mutation text under "query" and the
 * model input under "variables", then serializes both with Gson. The model input comes from a
 * GroupGenerator created for each call with this instance and the group. Through that instance the
 * generator can reach the normalizer and type resolver held here.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.search.saas.ClassNameNormalizer;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Generates a GraphQL query for SRS publication.
 */
public class SRSPublicationGenerator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final LogHelper LOG = new LogHelper(SRSPublicationGenerator.class);

    /**
     * The mutation declares a $model variable of type ModelInput; its value must come from the
     * "variables" object built in generatePublicationQuery.
     */
    private static final String PUBLISH_QUERY = "mutation publish($model: ModelInput) {" +
            "        publishDataModel(model:$model) {status, info {classes {apiName, originalName, propertyCount, unstructuredPropertyCount}}}" +
            "    }";

    private final Gson gson = new Gson();
    /**
     * These two fields and LOG are package-visible, so same-package code holding this instance,
     * such as the GroupGenerator created below, can reach them.
     */
    final ClassNameNormalizer normalizer;
    final SRSTypeResolver typeResolver;

    @Inject
    public SRSPublicationGenerator(final ClassNameNormalizer normalizer, final SRSTypeResolver typeResolver) {
        this.normalizer = Objects.requireNonNull(normalizer);
        this.typeResolver = Objects.requireNonNull(typeResolver);
    }

    public String generatePublicationQuery(final IndexableGroup group) {
        // A fresh GroupGenerator for each call means nothing tied to one group carries over into
        // the next request.
        final GroupGenerator generator = new GroupGenerator(this, group);

        final JsonObject root = new JsonObject();
        root.addProperty("query", PUBLISH_QUERY);
        root.add("variables", generator.generateModelInput());
        // Gson turns the tree into a string; the quotes and line breaks in PUBLISH_QUERY are
        // escaped as ordinary JSON string content.
        return gson.toJson(root);
    }

}
