package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base that holds the inputs for generating one function: API tools, the definition and
 * component pages, the assembler context and the set of external inputs. The constructor also
 * reads the first-use assembler from the assembler context and the segment result class name from
 * the definition. Subclasses override any of the empty hooks, which let them act before and after
 * the function, around an iteration, and at each iteration step.
 */
public abstract class FunctionGenerator {
    /** The Constant COPYRIGHT. */
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Ltd.";

    /** The Constant VERSION. */
    public static final String VERSION = ModuleVersion.register("$Id: FunctionGenerator.java 0 2019-10-10 14:59:39Z - $");

    public final PublicAPI tools;

    public final ClipboardPage definition;
    public final ClipboardPage component;
    public final ClipboardPage aAssemblerContext;

    public final Set<DeclarativeReference> externalInputs;

    public final FirstUseAssembler fua;

    /**
     * Starts empty and mutable; the base class never fills it, so subclasses manage it.
     */
    public final Set<String> executedComponents = new HashSet<>();

    public final String segmentationClassName;

    public FunctionGenerator(PublicAPI tools, ClipboardPage definition, ClipboardPage component, ClipboardPage aAssemblerContext, Set<DeclarativeReference> externalInputs) {
        this.tools = tools;
        this.definition = definition;
        this.component = component;
        this.aAssemblerContext = aAssemblerContext;
        this.externalInputs = externalInputs;
        // aAssemblerContext must not be null, and the .pyFUAInstance value must be a
        // FirstUseAssembler or this cast throws ClassCastException.
        fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
        this.segmentationClassName = definition.getString( "pySegmentResultClass" );
    }

    public void beforeFunction() { }
    public void beforeIteration() { }
    /**
     * Step hook without a driver index; the overload below adds one.
     */
    public void handleIterationStep(String componentPageName, String driverOutputPage, String outputPage, String driverName) { }
    public void handleIterationStep(String componentPageName, String driverOutputPage, String driverIndex, String outputPage, String driverName) { }
    public void afterIteration() { }
    public void afterFunction() { }

}
