package com.lanritec.dsm.dnode.api.dataflow.service;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Provides a factory to construct {@link DataFlow} instances
 */
public interface DataFlowFactory {

    /**
     * Configuration key under which the class name of the factory to use is stored.
     */
    public final static String DATA_FLOW_FACTORY_CLASS = "pyDataFlowFactoryClass";

    /**
     * Construct a new fully qualified dataflow, ready to be activated and
     * executed and possibly with component configuration applied.
     *
     * @param runConfig for data flow component configuration if required
     * @return a new data flow instance
     */
    DataFlow newInstance(PublicAPI requestor, DataFlowRunConfig runConfig);

}
