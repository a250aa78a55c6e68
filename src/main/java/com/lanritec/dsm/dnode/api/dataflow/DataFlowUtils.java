/*
 * Follows data flow rules stored in the database: openDataFlow loads a rule page by its class and
 * name, and getPrimarySource takes the first Source shape from the page's shape list.
 * getUltimatePrimarySource alternates the two, stepping into each source whose input is another
 * data flow until it finds a source of another kind. The class is stateless and all its methods
 * are static. A missing rule, a flow without a source, a chain that loops or a database failure
 * surfaces as DNodeException.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reading of data flow rules (Rule-Decision-DDF). A data flow rule lists its shapes in the page list
 * pyShapes; each shape has its name (pyName) and type (pyShapeType). A source shape names its input
 * by kind (pyInputType), class (pyInputClass) and rule (pyRuleName); the first source shape is the
 * flow's primary source. Shapes other than sources name the shape before them (pyPrevious).
 */
public final class DataFlowUtils {

    /**
     * Property names and values as they appear on data flow rule pages; values are compared
     * exactly, letter case included.
     */
    public static final String DATA_FLOW_CLASS = "Rule-Decision-DDF";
    public static final String SHAPES = "pyShapes";
    public static final String NAME = "pyName";
    public static final String SHAPE_TYPE = "pyShapeType";
    public static final String INPUT_TYPE = "pyInputType";
    public static final String INPUT_CLASS = "pyInputClass";
    public static final String RULE_NAME = "pyRuleName";
    public static final String PREVIOUS = "pyPrevious";

    public static final String SOURCE = "Source";
    public static final String DESTINATION = "Destination";
    public static final String DATA_FLOW_INPUT = "DataFlow";

    private DataFlowUtils() {
    }

    /**
     * The primary source shape of the flow; when that source is itself a data flow, the primary
     * source of that flow, and so on down to the first source that is not a data flow.
     *
     * @throws DNodeException when a flow does not exist, has no source, or the flows' sources form a cycle
     */
    public static ClipboardPage getUltimatePrimarySource(PublicAPI tools, String className, String ruleName) {
        // Insertion order is kept so the cycle message lists the flows in the order they were
        // followed.
        Set<String> visited = new LinkedHashSet<>();
        String currentClass = className;
        String currentRule = ruleName;
        while (true) {
            // A repeated class.rule pair means the chain loops: when A.X has source B.Y and B.Y
            // has source A.X, the third visit fails and the message lists A.X and B.Y.
            if (!visited.add(currentClass + "." + currentRule)) {
                throw new DNodeException("Data flows %s have each other as primary source", visited);
            }
            // Opening throws when the rule is missing or the database fails, so every flow along
            // the chain has to exist.
            ClipboardPage source = getPrimarySource(openDataFlow(tools, currentClass, currentRule));
            if (source == null) {
                throw new DNodeException("Data flow %s.%s has no primary source", currentClass, currentRule);
            }
            // A source with no input type is also returned, because equals on the constant treats
            // a missing value as not a data flow.
            if (!DATA_FLOW_INPUT.equals(source.getStringIfPresent(INPUT_TYPE))) {
                return source;
            }
            currentClass = source.getString(INPUT_CLASS);
            currentRule = source.getString(RULE_NAME);
        }
    }

    /**
     * The first source shape of the data flow rule page, or null when it has none.
     */
    public static ClipboardPage getPrimarySource(ClipboardPage dataFlow) {
        ClipboardProperty shapes = dataFlow.getIfPresent(SHAPES);
        if (shapes != null) {
            for (ClipboardProperty shape : shapes) {
                ClipboardPage shapePage = shape.getPageValue();
                // Shapes are scanned in list order, so the first Source shape wins even when later
                // ones exist.
                if (SOURCE.equals(shapePage.getStringIfPresent(SHAPE_TYPE))) {
                    return shapePage;
                }
            }
        }
        return null;
    }

    static ClipboardPage openDataFlow(PublicAPI tools, String className, String ruleName) {
        // The keys give the rule's own class, the class it applies to and its name.
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", DATA_FLOW_CLASS);
        keys.putString("pyClassName", className);
        keys.putString("pyPurpose", ruleName);
        try {
            ClipboardPage dataFlow = tools.getDatabase().open(keys, true);
            // A missing rule becomes a DNodeException naming the class and rule, so callers never
            // get null.
            if (dataFlow == null) {
                throw new DNodeException("Data flow %s.%s does not exist", className, ruleName);
            }
            return dataFlow;
        } catch (DatabaseException e) {
            // Database failures are wrapped with the rule's names and keep the DatabaseException
            // as their cause.
            throw new DNodeException(e, "Unable to open data flow %s.%s", className, ruleName);
        }
    }
}
