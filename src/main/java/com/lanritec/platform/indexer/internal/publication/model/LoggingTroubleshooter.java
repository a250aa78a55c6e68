/*
 * Counts and logs what one import reports against one model. Every report of either kind
 * increments a counter that isFresh reads. Only conflict reports feed the map from property name
 * to ruleset, which detects the same property name arriving from two rulesets.
 */
package com.lanritec.platform.indexer.internal.publication.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.model.ModelTroubleshooter;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Troubleshooter of one import into a published data model: logs each property imported from the
 * engine (at debug level) and each property name that comes from more than one ruleset in the
 * same import (as a warning), naming the model's application and tracking id. The factory reports
 * every property to both methods. One instance serves one import: it is fresh until the first
 * report.
 */
public class LoggingTroubleshooter implements ModelTroubleshooter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(LoggingTroubleshooter.class);

    private final PublishedDataModel model;

    /**
     * Counts every report of either kind; isFresh only checks whether it is still zero.
     */
    private int reports;

    /**
     * The ruleset of each property name seen so far in this import.
     */
    private final Map<String, String> rulesets = new HashMap<>();

    public LoggingTroubleshooter(PublishedDataModel model) {
        this.model = model;
    }

    @Override
    public boolean isFresh() {
        return reports == 0;
    }

    @Override
    public void reportImportedProperty(PublishedProperty<?> recorded) {
        reports++;
        // The message is built only when debug logging is enabled.
        if (LOG.isDebugEnabled()) {
            LOG.debug("[Model publication][%s][Track: '%s'] Property '%s' of type %s imported from class '%s' (ruleset '%s')%s",
                    model.getAppName(), model.getTrackingId().orElse(""), recorded.getPropertyName(), recorded.getType(),
                    recorded.getDefintionClass(), recorded.getRuleset(),
                    recorded.getImportDetails() == null ? "" : ": " + recorded.getImportDetails());
        }
    }

    @Override
    public void reportRulesetConflict(PublishedProperty<?> property) {
        reports++;
        // Keeps the first ruleset seen for each name, so later reports are always compared with
        // that first one. For rulesets R1, R2 and R3 in that order, R1 is stored silently, R2
        // warns R1 against R2, and R3 warns R1 against R3.
        String earlier = rulesets.putIfAbsent(property.getPropertyName(), property.getRuleset());
        // A first sighting returns null and never warns, and a repeat of the same ruleset is equal
        // and stays silent.
        if (earlier != null && !Objects.equals(earlier, property.getRuleset())) {
            LOG.warn("[Model publication][%s][Track: '%s'] Property '%s' is defined in ruleset '%s' and in ruleset '%s'",
                    model.getAppName(), model.getTrackingId().orElse(""), property.getPropertyName(), earlier,
                    property.getRuleset());
        }
    }
}
