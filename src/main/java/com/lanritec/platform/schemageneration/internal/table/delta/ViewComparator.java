/*
 * Decides whether two views match by rendering each as CREATE DDL without grant statements and
 * comparing the two texts ignoring case.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.renderer.ViewRenderer;
import com.lanritec.platform.schemageneration.internal.table.View;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewComparator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ViewRenderer viewRenderer;

    @Inject
    public ViewComparator(ViewRenderer viewRenderer) {
        this.viewRenderer = viewRenderer;
    }

    public boolean areViewsEquivalent(View baseView, View modelView, DBInfoMap infoMap) throws SchemaGenerationException {

        // Each render gets its own new empty map, so the two calls never share that map.
        String baseViewString = viewRenderer.getCreateDDLWithoutGrantStatements(baseView, infoMap, new HashMap<>());
        String modelViewString = viewRenderer.getCreateDDLWithoutGrantStatements(modelView, infoMap, new HashMap<>());

        // Only letter case is ignored; any other textual difference, such as spacing, makes the
        // views unequal.
        return baseViewString.equalsIgnoreCase(modelViewString);
    }
}
