/*
 * Copies a data flow rule page and overwrites its shapes with the components keyed by shape name.
 * Shapes without a matching component stay as they are. The copy is returned even when the page
 * has no shapes.
 */
package com.lanritec.dsm.dnode.impl.dataflow.overwrites;

import com.lanritec.dsm.dnode.api.dataflow.DataFlowUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * Applies a run's overwrite components to a data flow rule: each shape of the flow whose name has
 * an overwrite component takes that component's values (pyClassName and pyPurpose of the component
 * name the flow it belongs to and are not copied). The given rule page is left as it is.
 */
public final class DataFlowCustomizer {

    private DataFlowCustomizer() {
    }

    public static ClipboardPage overwriteComponents(PublicAPI tools, ClipboardPage dataFlow, Map<String, ClipboardPage> components) {
        // All changes go to this copy, since shapePage below comes from it.
        ClipboardPage customized = dataFlow.copy();
        ClipboardProperty shapes = customized.getIfPresent(DataFlowUtils.SHAPES);
        if (shapes == null) {
            return customized;
        }
        for (ClipboardProperty shape : shapes) {
            ClipboardPage shapePage = shape.getPageValue();
            // A shape with no name, or with no component under its name, gets null here and is
            // skipped.
            ClipboardPage component = components.get(shapePage.getStringIfPresent(DataFlowUtils.NAME));
            if (component != null) {
                for (Object key : component.keySet()) {
                    String property = String.valueOf(key);
                    // pxObjClass is skipped as well, so the shape keeps its own class.
                    if (!"pyClassName".equals(property) && !"pyPurpose".equals(property) && !"pxObjClass".equals(property)) {
                        // For example a component for shape "Source1" with pyRuleName "Other" sets
                        // Source1's pyRuleName to "Other" in the copy.
                        shapePage.getProperty(property).setValue(component.getProperty(property));
                    }
                }
            }
        }
        return customized;
    }
}
