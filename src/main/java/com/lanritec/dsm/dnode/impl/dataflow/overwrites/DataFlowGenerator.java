/*
 * Turns each shape of a rule page into a builder call on DataFlow.DataFlowBuilder, in page order.
 * Source shapes are dispatched on their input type, and the first source becomes the primary one.
 * Destination shapes are attached to the shape named in their previous field. Any shape type or
 * input type that is not handled throws a DNodeException before the flow is built, so the
 * parameter page is then left untouched.
 */
package com.lanritec.dsm.dnode.impl.dataflow.overwrites;

import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowUtils;
import com.lanritec.dsm.dnode.api.dataflow.DataFlows;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.impl.dataset.datapage.DataPageDataSet;
import com.lanritec.dsm.dnode.impl.dataset.rd.ReportDefinitionDataSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Builds an executable data flow from a data flow rule page (one whose shapes a run has
 * customized), shape by shape in the order the page lists them: sources that are data flows, data
 * pages or report definitions, or the abstract source; destinations that are data flows or the
 * abstract destination. A shape of any other kind is not generated from the page: the flow fails
 * with its name and kind. The flow is also left in the parameter page under DATA_FLOW, as running
 * the rule leaves it.
 */
public class DataFlowGenerator {

    /**
     * Input type values matched in addSource and addDestination; the data flow input type comes
     * from DataFlowUtils instead.
     */
    static final String DATA_PAGE_INPUT = "DataPage";
    static final String REPORT_DEFINITION_INPUT = "ReportDefinition";
    static final String ABSTRACT_INPUT = "Abstract";

    private static final DataFlowGenerator INSTANCE = new DataFlowGenerator();

    /**
     * Package-private, so other code in this package can make its own instance besides the shared
     * one.
     */
    DataFlowGenerator() {
    }

    public static DataFlowGenerator getInstance() {
        return INSTANCE;
    }

    public DataFlow generate(PublicAPI tools, ClipboardPage dataFlow, ParameterPage params) {
        // The rule's class and purpose become the flow's class and name and are repeated in every
        // error message.
        String className = dataFlow.getString("pyClassName");
        String name = dataFlow.getString("pyPurpose");
        DataFlow.DataFlowBuilder builder = DataFlow.newBuilder(name, className);
        ClipboardProperty shapes = dataFlow.getIfPresent(DataFlowUtils.SHAPES);
        // Only the first source shape is primary, whatever its kind; for shapes Source A,
        // Destination D, Source B, A is primary and B is not.
        boolean primary = true;
        if (shapes != null) {
            for (ClipboardProperty shape : shapes) {
                ClipboardPage shapePage = shape.getPageValue();
                String shapeType = shapePage.getStringIfPresent(DataFlowUtils.SHAPE_TYPE);
                if (DataFlowUtils.SOURCE.equals(shapeType)) {
                    addSource(tools, builder, shapePage, primary, className, name);
                    primary = false;
                } else if (DataFlowUtils.DESTINATION.equals(shapeType)) {
                    addDestination(tools, builder, shapePage, className, name);
                } else {
                    // A shape without a shape type also lands here, since null equals neither
                    // constant.
                    throw unsupported(shapePage, shapeType, className, name);
                }
            }
        }
        DataFlow flow = builder.build();
        // Stored only after the whole flow is built, so a failing shape leaves no flow in params.
        params.put(DataFlows.DATA_FLOW_PARAM, flow);
        return flow;
    }

    private static void addSource(PublicAPI tools, DataFlow.DataFlowBuilder builder, ClipboardPage shape, boolean primary,
                                  String className, String name) {
        // The shape's name is the source's id in the flow.
        String id = shape.getString(DataFlowUtils.NAME);
        String inputType = shape.getStringIfPresent(DataFlowUtils.INPUT_TYPE);
        String inputClass = shape.getStringIfPresent(DataFlowUtils.INPUT_CLASS);
        String ruleName = shape.getStringIfPresent(DataFlowUtils.RULE_NAME);
        if (DataFlowUtils.DATA_FLOW_INPUT.equals(inputType)) {
            // A nested data flow is resolved by its input class and rule name.
            builder.withDataFlowSource(id, DataFlows.instance(tools, inputClass, ruleName), primary);
        } else if (DATA_PAGE_INPUT.equals(inputType)) {
            // A data page source needs only the rule name, while a report definition needs both
            // class and rule.
            builder.withDataPageSource(id, new DataPageDataSet(ruleName), primary);
        } else if (REPORT_DEFINITION_INPUT.equals(inputType)) {
            builder.withReportDefinitionSource(id, new ReportDefinitionDataSet(inputClass, ruleName), primary);
        } else if (ABSTRACT_INPUT.equals(inputType)) {
            // An abstract source is added without the primary flag, yet it still uses up the
            // first-source slot.
            builder.withAbstractSource(id);
        } else {
            throw unsupported(shape, inputType, className, name);
        }
    }

    private static void addDestination(PublicAPI tools, DataFlow.DataFlowBuilder builder, ClipboardPage shape,
                                       String className, String name) {
        String inputType = shape.getStringIfPresent(DataFlowUtils.INPUT_TYPE);
        // The name of the shape this destination is fed from.
        String previous = shape.getString(DataFlowUtils.PREVIOUS);
        if (DataFlowUtils.DATA_FLOW_INPUT.equals(inputType)) {
            builder.withDataFlowDestination(previous, DataFlows.instance(tools,
                    shape.getString(DataFlowUtils.INPUT_CLASS), shape.getString(DataFlowUtils.RULE_NAME)));
        } else if (ABSTRACT_INPUT.equals(inputType)) {
            // Each abstract destination gets its own new operator.
            builder.withAbstractDestination(shape.getString(DataFlowUtils.NAME), previous, DataOperator.<ClipboardPage>create());
        } else {
            throw unsupported(shape, inputType, className, name);
        }
    }

    private static DNodeException unsupported(ClipboardPage shape, String kind, String className, String name) {
        // For example a source of input type "Filter" named S1 in Data-Customer.Ingest reports
        // "Shape S1 (Filter) of data flow Data-Customer.Ingest …"; a missing kind appears as null.
        return new DNodeException("Shape %s (%s) of data flow %s.%s cannot be generated from the rule page",
                shape.getStringIfPresent(DataFlowUtils.NAME), kind, className, name);
    }
}
