/*
 * Entry points of the code-generation pipeline, each taking a Page and producing one stage of
 * output: an ASTUnit, an ILUnit, or an AssemblyResult with Java or JSON code. The IL overloads
 * differ in how parsing and extension-function lookup are supplied. The first uses a source
 * Aspect, the second a Parser supplier, and the third a supplier plus a resolver that maps an
 * object and its argument IL types to a function descriptor. Every method reports failure with
 * AssemblyPipelineException.
 */
package com.lanritec.platform.codegeneration.pipeline;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public interface Pipelines {
    public static final String VERSION = ModuleVersion.register("$Id:$");

    public ILUnit generateIL(
            Page page, Aspect sourceAspect)
            throws AssemblyPipelineException;

    /**
     * Because the Parser comes through a Supplier, the implementation decides when, or whether, to
     * obtain one.
     */
    public ILUnit generateIL(
            Page page, Supplier<Parser> parser)
            throws AssemblyPipelineException;

    public ILUnit generateIL(
            Page page, Supplier<Parser> parser,
            BiFunction<
                    Object,
                    List<ILType>,
                    ILFunctionDescriptor> extensionResolver
            )
            throws AssemblyPipelineException;

    public AssemblyResult generateJava(
            Page requestorPage, Aspect sourceAspect, boolean inlineMode)
            throws AssemblyPipelineException;

    public AssemblyResult generateJavaForEditTime(
            Page requestorPage, Aspect sourceAspect, boolean inlineMode)
            throws AssemblyPipelineException;

    public AssemblyResult generateJSON(
            Page requestorPage, Aspect sourceAspect)
            throws AssemblyPipelineException;

    public ASTUnit generateAST(Page page, Aspect sourceAspect) throws AssemblyPipelineException;
}
