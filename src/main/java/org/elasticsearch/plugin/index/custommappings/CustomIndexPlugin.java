/*
 * Registers two actions with the node, each pairing an action singleton with the transport class
 * that executes it. Because classes are passed rather than instances, the node does the
 * construction, and nothing here supplies their dependencies.
 */
package org.elasticsearch.plugin.index.custommappings;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.bulk.CustomBulkAction;
import org.elasticsearch.action.bulk.TransportCustomBulkAction;
import org.elasticsearch.action.index.CustomIndexAction;
import org.elasticsearch.action.index.TransportCustomIndexAction;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Registers on the node the index and bulk actions that leave out of a document the properties
 * whose values the index mapping cannot parse, instead of failing the document.
 */
public class CustomIndexPlugin extends Plugin implements ActionPlugin {

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // One handler covers bulk requests and the other single index requests; each ties the
        // action's INSTANCE to the transport class that runs it.
        return Arrays.asList(
                new ActionHandler<>(CustomBulkAction.INSTANCE, TransportCustomBulkAction.class),
                new ActionHandler<>(CustomIndexAction.INSTANCE, TransportCustomIndexAction.class));
    }
}
