/*
 * Declares the helpers that code generators call to get Java source text for a property. The
 * generateJavaForPropertySet overloads take a property to read from, a property to generate for
 * and an assembler, and return the generated code as a String. Longer overloads add a flag for
 * declarative expressions, a parent page and, with a MultiStepContextAssembler, two suffix
 * strings. checkTargetForDeclarativeExpressions returns a boolean, and generateSetValue writes
 * into a caller's StringBuffer.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 ******************************************************************************
 * This interface has helper methods for the code generators
 ******************************************************************************
 */
public interface FUAModelHelper
{
    /**
     * Registers this interface's revision identifier with ModuleVersion when the interface is
     * initialized, and keeps whatever register returns.
     */
    public static final String VERSION =
        ModuleVersion.register ("$Id: FUAModelHelper.java 28680 2012-06-04 11:39:03Z DevUserA $");

    /**
     * Shortest overload. The interface sets no rule for how it relates to the longer ones, so
     * callers should not assume fixed defaults for the omitted flag or parent page.
     */
    public abstract String generateJavaForPropertySet (ClipboardProperty aPropertyToReadFrom,
                                                       ClipboardProperty aPropertyToGenerateSetFor, FirstUseAssembler aAssembler);

    public abstract String generateJavaForPropertySet (ClipboardProperty aPropertyToReadFrom,
                                                       ClipboardProperty aPropertyToGenerateSetFor, FirstUseAssembler aAssembler,
                                                       boolean aEvaluateDeclarativeExpressions);

    public abstract String generateJavaForPropertySet (ClipboardProperty aPropertyToReadFrom,
                                                       ClipboardProperty aPropertyToGenerateSetFor, FirstUseAssembler aAssembler,
                                                       boolean aEvaluateDeclarativeExpressions, ClipboardPage aParentPage);

    public boolean checkTargetForDeclarativeExpressions (FirstUseAssembler aAssembler,
                                                         ClipboardProperty aPropertyToGenerateSetFor, String acPageName,
                                                         CodeGenerator aCodeGen);

    /**
     * Returns nothing and takes a mutable StringBuffer, so any output is appended to aMethodCall
     * in place rather than handed back.
     */
    public void generateSetValue (StringBuffer aMethodCall, String acSetMethodName, String acValue);

    /**
     * Overloaded method which receives a scoped context assembler instead of a regular first use assembler, as an additional argument.
     */
    public abstract String generateJavaForPropertySet(ClipboardProperty aPropertyToReadFrom,
                                  ClipboardProperty aPropertyToGenerateSetFor,
                                  MultiStepContextAssembler aAssembler,
                                  boolean aEvaluateDeclarativeExpressions,
                                  ClipboardPage aParentPage, String aParamsSuffix, String aThreadSuffix);

}
