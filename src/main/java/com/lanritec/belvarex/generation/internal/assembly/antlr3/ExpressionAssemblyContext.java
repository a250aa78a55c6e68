package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;

import java.util.List;

/**
 * Interface for assembly context in a Page Context in page-IL-based assemblies.
 * 
 * 
 */

public interface ExpressionAssemblyContext {
    static final String VERSION = ModuleVersion.register("$Id: ExpressionAssemblyContext.java 162559 2015-11-10 09:37:54Z DeveloperThree $");

    public void addDeclarativeReference(DeclarativeReference aRef);

    /**
     * Add errors encountered during expression assembly to our internal list. These will be included in the
     * ProcessingException thrown when the expression cannot be assembled correctly.
     * 
     * @param aErrorList
     */
    public abstract void addError(List aErrorList);

    /**
     * Add a single error encountered during expression assembly to our internal list. These will be included in the
     * ProcessingException thrown when the expression cannot be assembled correctly.
     * 
     * @param aError
     */
    public abstract void addError(String aError);

    /**
     * Add an Info message encountered during expression assembly to our internal list. These will be included in the
     * ProcessingException thrown when the expression cannot be assembled correctly.
     * 
     * @param aInfo
     */
    public abstract void addInfo(String aInfo);

    /**
     * Add a warning encountered during expression assembly to our internal list. These will be included in the
     * ProcessingException thrown when the expression cannot be assembled correctly.
     * 
     * @param aWarning
     */
    public abstract void addWarning(String aWarning);

    public abstract String getCurrentRepeatType();

    public abstract List getDeclarativeReferences();
    
    /**
     * Empties the list returned by getDeclarativeReferences, so later reads see only references
     * added after this call.
     */
    public abstract void clearDeclarativeReferences();

    public abstract List getErrorList();

    /**
     * Mirrors the flag set through CrossScopeAssemblyContext for the expected result of this
     * expression.
     */
    public boolean getExpectedForcePAndCLookup();

    public abstract int getExpectedGeneratedType();

    public abstract TypeCodesJavaImpl getExpectedJavaType();

    public abstract boolean getExpectedMustHaveVariable();

    public abstract TypeCodesPegaImpl getExpectedPegaType();

    public abstract boolean getExpectedUseIfPresent();
    
    public abstract boolean getExpectedAvoidJavaPropertyLookup();

    public abstract String getExpression();

    public abstract List getInfoList();

    public abstract boolean getRefNameOnly();

    /**
     * Get the list of warnings thrown during expression assembly.
     * 
     * @return
     */
    public abstract List getWarningList();

    /**
     * Return whether any errors occurred during expression assembly.
     * 
     * @return
     */
    public abstract boolean hasErrors();

    /**
     * Callers should check this before trusting the getExpected* values.
     */
    public boolean hasExpectedTypeInfo();

    /**
     * @param aExpression
     *            the expression to set
     */
    public abstract void setExpression(String aExpression);

    /**
     * Tells reference assembly whether the current page context is declarative.
     */
    public abstract boolean isAssemblingDeclarativePageContext();
    
    /**
     * Return whether this assembly should be creating general references or those that are simply intended for the name
     * of a property. Used primarily when assembling references in expressions.
     * 
     * @return
     */
    public abstract boolean isSupportingLinkedReference();

    /**
     * Paired with isSupportingLinkedReference; switching it changes whether general references or
     * bare property names are built.
     */
    public abstract void setIsSupportingLinkedReference(boolean aIsSupportingLinkedReference);

}
