package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.priv.util.OutputType;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * A Runtime interface is passed to the main() method of a Rule class.  It contains various
 * objects needed to execute the rule.  The <i>get</i> method will return various requested objects.
 */
public interface Runtime {
    /**
     * The current version of this interface.
     */
    public final static String VERSION = ModuleVersion.register("$Id: Runtime.java 0 2019-10-10 14:59:57Z - $");
    /**
     * The copyright notice.
     */
    public final static String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";


    /**
     * Return a specific runtime object.
     */
    <T> T get(Class<T> clazz);
    
    /** 
     * Return the PublicAPI object.
     */
    PublicAPI getTools();
    
    /**
     * Return the PegaAPI object.
     */
    PegaAPI getPega();

    /**
     * Return an initialized Parameter Page
     */
    ParameterPage parameterPageConstructor(List<InputBinding> inputBindings, List<OutputType> outputTypes);
}
