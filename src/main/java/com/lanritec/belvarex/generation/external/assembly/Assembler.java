package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.GenericAssembler;
import com.lanritec.belvarex.pub.generator.ICodeBuffer;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IMethod;
import com.lanritec.belvarex.pub.generator.IRuleAssembly;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.codegeneration.il.ILGenerationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

/**
 * <p>
 * An assembler captures all of the state and knowledge needed to convert a single Pega Rule Definition into
 * standalone Java code.
 */

@SuppressWarnings("PMD.TooManyMethods")
public class Assembler implements FirstUseAssembler, MapSerializer
{

    private static final String VERSION = ModuleVersion.register("$Id: Assembler.java 183948 2016-03-28 08:56:19Z jsmith $");

    private static final LogHelper oLog = new LogHelper(Assembler.class);

    /**
     * Indicates the type of enclosing repeat being is "repeat" if repeat step.
     * 
     */

    public static final String REPEAT_TYPE_REPEAT = "repeat";

    /**
     * Tracks the assembler's actual implementation. All work of this assembler is delegated to it.
     * 
     */

    protected final AssemblerBase mAssemblerBase;

    /**
     * Creates an assembler from another given assembler by copying the context.
     * 
     * @param aFromAssembler - the assembler from which we take reference information
     */

    public Assembler(Assembler aFromAssembler)

    {
        mAssemblerBase = PREngineProvider.getGen().createAssemblerBase(this, aFromAssembler);
    }

    /**
     * Creates the start of an assembler.
     * 
     * @param aManager
     */

    public Assembler(FUAManager aManager)

    {
        mAssemblerBase = PREngineProvider.getGen().createAssemblerBase(this, aManager);
    }

    /**
     * Returns the time spent assembling Java.
     */

    public double[] getDeltaJavaAssembleTime()

    {
        return mAssemblerBase.getDeltaJavaAssembleTime();
    }

    /**
     * Returns the time spent compiling Java.
     */

    public double[] getDeltaJavaCompileTime()

    {
        return mAssemblerBase.getDeltaJavaCompileTime();
    }

    /**
     * @return Class definition of instance generated from this assembler.
     */

    public final EngineClassDefinition.I getDefiningClass()

    {
        return mAssemblerBase.getDefiningClass();
    }

    /**
     * @return Effective class definition of instance generated from this assembler. This method returns a more specific
     *         page class of the assembler, if a more specific page class was determined by the assembler. If assembly
     *         object is a generic rule, the effective class will be set accordingly, if resolved.
     */
    public final EngineClassDefinition.I getEffectiveDefiningClass()
    
    {
        return mAssemblerBase.getEffectiveDefiningClass();
    }

    /**
     * Sets the effective class definition of instance generated from this assembler to the definition of main class.
     */
    public void setEffectiveDefiningClassFromDefinition()

    {
        mAssemblerBase.setEffectiveDefiningClassFromDefinition();
    }

    /**
     * @return <code>true</code> if this assembler is currently checking in at runtime.
     */

    @Override
    public boolean isRuntime()

    {
        return mAssemblerBase.isRuntime();
    }

    /**
     * @return <code>true</code> if this is running in ACE currently
     */

    @Override
    public boolean isEditing()

    {
        return mAssemblerBase.isEditing();
    }

    /**
     * @return <code>true</code> if this is running in the Rule Form currently (only valid for IL rules).
     */

    @Override
    public boolean isILEditing()

    {
        return mAssemblerBase.isILEditing();
    }

    /**
     * Returns true if this assembler is for the primary rule for a first-use assembly operation (i.e., for the
     * outermost rule being assembled).
     */

    @Override
    public boolean isPrimary()

    {
        return mAssemblerBase.isPrimary();
    }

    /**
     * @return <code>true</code> if this is assembling an embedded macro (as distinguished from an "invokepzcode").
     */

    @Override
    public boolean isEmbedded()

    {
        return mAssemblerBase.isEmbedded();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public GenericAssembler getBuilder()

    {
        return mAssemblerBase.getBuilder();
    }

    @Override
    public JavaGenerator getJavaBuilder()

    {
        return mAssemblerBase.getJavaBuilder();
    }

    /**
     * @see com.lanritec.belvarex.pub.generator.FirstUseAssembler#getCaller()
     */
    @Override
    public FirstUseAssembler getCaller()

    {
        return mAssemblerBase.getCaller();
    }

    /**
     * @return The database object associated with this assembly.
     */

    @Override
    public Database getDatabase()

    {
        return mAssemblerBase.getDatabase();
    }

    /**
     * @return The key page for which this assembly is being done.
     */

    @Override
    public StringMap getKeys()

    {
        return mAssemblerBase.getKeys();
    }

    /**
     * Returns a rule qualification (such as "special", "trace", "try", or a circumstance definition name) of the aspect
     * of the rule for which this assembly is being done.
     */

    public String getAspect()

    {
        return mAssemblerBase.getAspect();
    }

    /**
     * Returns a string description of this assembly in the form <rule>/<version>/<aspect>
     */

    @Override
    public String getIdentification()

    {
        return mAssemblerBase.getIdentification();
    }

    /**
     * Returns the Java name for the rule which is the result of this assembly.
     * <p>
     * For optimized instances this may be simply the name of the generated class.
     * </p>
     */

    public String getTempJavaName()

    {
        return mAssemblerBase.getTempJavaName();
    }

    /**
     * Overrides the definition that this assembler will use for accessing, compiling, and executing this rule. This
     * method is intended for use by the engine internally and should be used with care by engine developers.
     */

    @Override
    public void setOverrideDefinition(ClipboardPage aDef)

    {
        mAssemblerBase.setOverrideDefinition(aDef);
    }

    /**
     * Resets the definition of the assembler to the definition originally set through a call to the Assembler
     * constructor.
     */

    @Override
    public void resetDefaultDefinition()

    {
        mAssemblerBase.resetDefaultDefinition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClipboardPage getDefinition()

    {
        return mAssemblerBase.getDefinition();
    }

    public ClipboardPage getDefinition0()

    {
        return mAssemblerBase.getDefinition0();
    }

    /**
     * <p>
     * Returns the Java qualifier for the class of the rule which is the result of this assembly.
     * </p>
     */

    public String getPackageQualifierName()

    {
        return mAssemblerBase.getPackageQualifierName();
    }

    /**
     * Returns the initial method name for this assembly.
     */

    @Override
    public String getMethodName()

    {
        return mAssemblerBase.getMethodName();
    }

    /**
     * Returns a unique identifier (e.g., variable name) for this assembly. This identifier is based on the argument
     * aPrefix.
     * 
     * @param aPrefix - an optional prefix for this identifier
     * @return an identifier that is unique within the context of the initial rule being assembled
     */

    @Override
    public String getUniqueID(String aPrefix)

    {
        return mAssemblerBase.getUniqueID(aPrefix);
    }

    /**
     * Returns a globally unique identifier (i.e., unique within this node or across JVMs in a cluster) for this
     * assembly.
     * 
     * @return an identifier that is likely unique within the context of this node.
     */

    public String getGlobalUniqueID(String aPrefix)

    {
        return mAssemblerBase.getGlobalUniqueID(aPrefix);
    }

    /**
     * Resets the unique id counter which is used in {@link #getUniqueID(String)} method
     * 
     * <p>
     * Every Assembler instance stores its own unique id counter, but in case when several assemblers use one JavaBuilder
     * instance (for example for generation of class containing several methods from several assmeblers) it's possible
     * that two unique ids can be equal in case when they have the same prefix. For exmaple unique id that has "pxLocal"
     * prefix can be generated two times in case of two assmeblers - each assembler has its local unique id counter and
     * this counter can be equal for different assemblers. To prevent such cases this method can be used. Return value
     * should be saved and restored after the end of method generation using the assembler.
     * </p>
     * 
     * @param aNewValue - new value of unique id counter
     * @return previous value of unique id counter
     */

    public int resetUniqueId(int aNewValue)

    {
        // Callers must save the value returned here and restore it after the shared generation
        // finishes.
        return mAssemblerBase.resetUniqueId(aNewValue);
    }

    /**
     * Adds a Java import statement for the generated code for this assembly.
     */

    @Override
    public void addImport(String aImport)

    {
        mAssemblerBase.addImport(aImport);
    }

    /**
     * Notes that an instance is used by this assembly. Note: the instance is encoded as a String Keys string.
     * 
     * @param aKeys - the instance keys of the used instance.
     * @param pageDesc -- descriptor of the page - used as instance key
     */

    @Override
    public void noteInstanceUsed(StringMap aKeys, PageDescriptor pageDesc)

    {
        mAssemblerBase.noteInstanceUsed(aKeys, pageDesc);
    }

    /**
     * Notes that an instance is used by this assembly. Note: the instance is encoded as a String Keys string.
     * 
     * @param aKeys - the instance keys of the used instance.
     */

    @Override
    public void noteInstanceUsed(StringMap aKeys)

    {
        // Same as the two-argument form, with no page descriptor.
        noteInstanceUsed(aKeys, null);
    }

    /**
     * Notes that an instance is used by this assembly.
     * 
     * @param aMetaData - the dependency information of the used instance.
     */

    public void noteInstanceUsed(RuleDependencyInformation aMetaData)

    {
        mAssemblerBase.noteInstanceUsed(aMetaData);
    }

    /**
     * Notes that a property is used by this assembly.
     * 
     * @param aClassName - the class of the property being used.
     * @param aPropertyName - the name of the property being used.
     */

    @Override
    @Deprecated
    public void notePropertyUsed(String aClassName, String aPropertyName)

    {
        mAssemblerBase.notePropertyUsed(aClassName, aPropertyName);
    }

    /**
     * Notes that a property is used by this assembly.
     * 
     * @param aClassName - the class of the property being used.
     * @param aPropertyName - the one-word form, with Java initial
     * @param aPageDesc - for indexed properties, the page descriptor
     */

    @Override
    public void notePropertyUsed(String aClassName, String aPropertyName, PageDescriptor aPageDesc)

    {
        mAssemblerBase.notePropertyUsed(aClassName, aPropertyName, aPageDesc);
    }

    /**
     * Notes that a system defined property has been used in declarative referencing.
     */

    public void noteDeclarativePropertyUsed(String aPropertyName, String aChangeType)

    {
        mAssemblerBase.noteDeclarativePropertyUsed(aPropertyName, aChangeType);
    }

    /**
     * <p>
     * Adds the code fragment to the generated Java for this rule. While a generated method captures added code, the
     * fragment goes to that method instead.
     * </p>
     * 
     * @param aCode - the code to add
     * @return the stringbuffer the code was added to.
     */

    @Override
    public StringBuffer addCode(String aCode)

    {
        // Output is diverted to the current generated method only while that method captures
        // add-code. Otherwise it goes to the base buffer.
        if (mCaptureAddCodeForMethod && mCurrentGeneratedMethod != null)
        {
            return mCurrentGeneratedMethod.addCode(aCode);
        } else
        {
            return mAssemblerBase.addCode(aCode);
        }
    }

    /**
     * <p>
     * Adds the code fragment to the support for the class containing the generated Java for this rule.
     * </p>
     * 
     * @param aCode - the code to add
     * @return the stringbuffer the code was added to.
     */

    @Override
    public StringBuffer addToSupport(String aCode)

    {
        return mAssemblerBase.addToSupport(aCode);
    }

    /**
     * Adds the code for the given expression keys.
     */

    @Override
    public void addCode(ExpressionMap aKeys)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.addCode(aKeys);
    }

    /**
     * Adds the code for the given expression keys and aspect.
     */

    @Override
    public void addCode(ExpressionMap aKeys, String aAspect)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.addCode(aKeys, aAspect);
    }

    /**
     * Adds the code for the given expression keys and aspect with respect to the given page descriptor.
     */

    @Override
    public void addCode(ExpressionMap aKeys, String aAspect, PageDescriptor aPageDesc)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.addCode(aKeys, aAspect, aPageDesc);
    }

    /**
     * Adds the support code for the given expression keys.
     * 
     * @throws FirstUseAssemblerException if failed to add support code for expression
     */

    @Override
    public void addToSupport(ExpressionMap aKeys)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.addToSupport(aKeys);
    }

    /**
     * Adds the support code for the given expression keys and aspect.
     */

    @Override
    public void addToSupport(ExpressionMap aKeys, String aAspect)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.addToSupport(aKeys, aAspect);
    }

    /**
     * Adds the code which generates the UsedRuleSet that this rule uses.
     */

    public void generateUsedRuleSet()

    {
        mAssemblerBase.generateUsedRuleSet();
    }

    /**
     * @return the PageDescriptor for the Step Page which is accessible at the current location in the code.
     */

    @Override
    public PageDescriptor getStepPage()

    {
        return mAssemblerBase.getStepPage();
    }

    /**
     * Finds or creates a descriptor for the given properties. If the page name is "Primary", the primary descriptor is
     * returned for the assembly.
     * 
     * @param aPageName - the name of the page for which we need a descriptor
     * @param aFlagMissing - if true, and the page is not found then the current error target will be notified via a call
     *            to the <code>pageUsed</code> method.
     * @return a descriptor for the given page name and class. Or null if no page descriptor could be found.
     * 
     * @see com.lanritec.belvarex.pub.generator.FUAErrorTarget#pageUsed
     */

    @Override
    public PageDescriptor getPageDescriptor(String aPageName, boolean aFlagMissing)

    {
        return mAssemblerBase.getPageDescriptor(aPageName, aFlagMissing);
    }

    /**
     * Informs the assembler that a page of the given class has been established under the given name in the current
     * thread. Code generator may find this information useful when resolving child references in recursive functions.
     */

    @Override
    public void addKnownPageDescriptor(String aPageName, String aClassName)

    {
        mAssemblerBase.addKnownPageDescriptor(aPageName, aClassName);
    }

    /**
     * Normalized Pages and Classes is a cleaned up version of the PagesAndClasses. It is obtained by running through
     * PagesAndClasses and getting the actual page name using the compiler helper if the name is vague.
     */

    public PageClassLists getNormalizePagesAndClasses()

    {
        return mAssemblerBase.getNormalizePagesAndClasses();
    }

    /**
     * Assign a list of normalized pages and classes if the current assembler is an inline subassembler.
     * 
     * @param pagesAndClasses - full property version of the Pages and Classes table
     */

    public PageClassLists createAndPopulateNormalizedPagesAndClasses(ClipboardProperty pagesAndClasses)

    {
        return mAssemblerBase.createAndPopulateNormalizedPagesAndClasses(pagesAndClasses);
    }

    /**
     * Clears out any previously-normalized pages-and-classes table. This should only be called from FUAManager.
     */

    public void clearNormalizedPagesAndClasses()

    {
        mAssemblerBase.clearNormalizedPagesAndClasses();
    }

    /**
     * @return the PageDescriptor for the ultimate container of this rule, or one of its primary ancestors.
     */

    @Override
    public PageDescriptor getPrimaryDescriptor()

    {
        return mAssemblerBase.getPrimaryDescriptor();
    }

    /**
     * causes all classwide operations to be done with respect to the page described by the name given in aPageName. This
     * method artifically sets the page name, but does not generate any code. It should only be called from the context
     * of an auto-generated method.
     */

    @Override
    public void pushStepPage(String aPageName, boolean aNewPrimary)

    {
        mAssemblerBase.pushStepPage(aPageName, aNewPrimary);
    }

    /**
     * Causes all classwide operations to be done with respect to the page described by the name supplied. This method
     * artifically sets the page name but does not generate any code. It should only be called from the context of an
     * auto-generated method.
     */

    @Override
    public void pushStepPage(String aPageName, String aClassName, boolean aIsExact, boolean aNewPrimary)

    {
        mAssemblerBase.pushStepPage(aPageName, aClassName, aIsExact, aNewPrimary);
    }

    /**
     * Causes all class-wide operations to be done with respect to a specified page.
     * 
     * @param aPage - Page Descriptor
     */
    public void pushStepPage(PageDescriptor aPage, boolean aNewPrimary)

    {
        mAssemblerBase.pushStepPage(aPage, aNewPrimary);
    }

    /**
     * @return the class name associated with the given page name. If it can't be determined at compile time this
     *         method returns null.
     * 
     * @param aPage - Page whose class we are looking for.
     * @param aIsPrimaryReference true if page is self or primary; false if anything circumscribed.
     */

    @Override
    public String getClassForPage(String aPage, boolean aIsPrimaryReference)

    {
        return mAssemblerBase.getClassForReferenceToPage(this, aPage, aIsPrimaryReference);
    }

    /**
     * used to reset to the previous step page that was active before pushStepPage was called.
     */

    @Override
    public void popStepPage()

    {
        mAssemblerBase.popStepPage();
    }

    /**
     * In declarative rules, this property is the "left hand side" and the primary step page for the assembly.
     * 
     * @return A Clipboard Page representing the rule definition.
     */

    @Override
    public ClipboardPage getRuleBasis()

    {
        return mAssemblerBase.getRuleBasis();
    }

    /**
     * In declarative rules, this property is the "left hand side".
     * 
     * @return True if we have previously put a property in RuleBasis.
     */

    @Override
    public boolean haveRuleBasis()

    {
        return mAssemblerBase.haveRuleBasis();
    }

    /**
     * Returns a code generator suitable for building a StringExpression. If the code generator does not build a
     * StringExpression an exception will be thrown.
     */

    @Override
    public StringExpression newStringExpression()

    {
        return mAssemblerBase.newStringExpression();
    }

    /**
     * Returns a code generator suitable for building a StringExpression. If the code generator does not build a
     * StringExpression an exception will be thrown.
     */

    @Override
    public StringExpression newStringExpression(StringExpression aOriginal)

    {
        return mAssemblerBase.newStringExpression(aOriginal);
    }

    /**
     * Returns a code generator suitable for building a StringExpression. If the code generator does not build a
     * StringExpression an exception will be thrown.
     */

    @Override
    public StringExpression newStringExpression(String aInitial, boolean aIsLiteral)

    {
        return mAssemblerBase.newStringExpression(aInitial, aIsLiteral);
    }

    /**
     * Completes the initialization of this assembler before assembly.
     * 
     * @param aContext - the Executable Context that will be used to run the final product
     */

    public void finishCtor(IExecutable aContext, String aPrimaryPageClassForAssembly)

    {
        mAssemblerBase.finishCtor(aContext, aPrimaryPageClassForAssembly);
    }

    /**
     * Returns a parameter cache key value for a rule assembly.
     */

    public StringBuffer getCacheKey()

    {
        return mAssemblerBase.getCacheKey();
    }

    /**
     * Returns the name we used for the class coming from the rule that we are assembling.
     */

    public StringBuffer getRootJavaClassName()

    {
        return mAssemblerBase.getRootJavaClassName();
    }

    /**
     * Returns a LogHelperKey for logging first-use assembly and/or LoadClass requests.
     */

    public String getLogHelperKey()

    {
        return mAssemblerBase.getLogHelperKey();
    }

    /**
     * Does the assembly for a given prepared assembler.
     * 
     * @throws FirstUseAssemblerException - if the assembly fails
     */

    public void assemble()
            throws FirstUseAssemblerException

    {
        mAssemblerBase.assemble();
    }

    public void generateCodeToCreateTemplateRuleChooser(String aChooserVar)

    {
        mAssemblerBase.generateCodeToCreateTemplateRuleChooser(aChooserVar);
    }

    public Map getLocalizedStrings()

    {
        return mAssemblerBase.getLocalizedStrings();
    }

    public void setLocalizedStrings(Map aLocalizedStrings)

    {
        mAssemblerBase.setLocalizedStrings(aLocalizedStrings);
    }

    public Map getPropertyDefinitions()

    {
        return mAssemblerBase.getPropertyDefinitions();
    }

    public void setPropertyDefinitions(Map aPropertyDefinitions)

    {
        mAssemblerBase.setPropertyDefinitions(aPropertyDefinitions);
    }

    public Map getStreamProperties()

    {
        return mAssemblerBase.getStreamProperties();
    }

    public void setStreamProperties(Map aStreamProperties)

    {
        mAssemblerBase.setStreamProperties(aStreamProperties);
    }

    public String writeStreamProperties()

    {
        return mAssemblerBase.writeStreamProperties();
    }

    public String writeLocalizedStrings()

    {
        return mAssemblerBase.writeLocalizedStrings();
    }

    public String writePropertyDefinitions()

    {
        return mAssemblerBase.writePropertyDefinitions();
    }

    /**
     * Gets the Java class name for the rule.
     * 
     * @param aStepClass - the defining class of the step page we're using. (Not necessarily the defining class of the
     *            rule being assembled!)
     * 
     * @throws FirstUseAssemblerException - if there is no class name.
     */

    public final void getClassName(String aStepClass)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.getClassName(aStepClass);
    }

    /**
     * Fills out the JavaVersion property, and returns the version of the rule.
     */

    public int setVersion(ClipboardPage aPage)

    {
        return mAssemblerBase.setVersion(aPage);
    }

    /**
     * @param aCandidates - the rule candidates.
     * @return the number of matches in the candidates, which is one if the arguments were legitimate.
     */

    protected int setVersion(ClipboardPage[] aCandidates)
            throws FirstUseAssemblerException

    {
        return mAssemblerBase.setVersion(aCandidates);
    }

    /**
     * Finds the rules that match the definition of the item we're defining.
     * <p>
     * If none or multiple candidates for the rule are found, an exception is thrown with the appropriate message.
     * </p>
     */

    public final void getRules()
            throws FirstUseAssemblerException

    {
        mAssemblerBase.getRules();
    }

    /**
     * Will try the normal rule-lookup.
     * 
     * <p>
     * If none or multiple candidates for the rule are found at the page, an exception is thrown with the appropriate
     * message.
     * </p>
     * 
     * @param aPageDesc Descriptor of Page from which we're looking for the rule
     */

    public final void getRules(PageDescriptor aPageDesc)
            throws FirstUseAssemblerException

    {
        mAssemblerBase.getRules(aPageDesc);
    }

    /**
     * Returns the code of the assembly, raising an exception if the code is null.
     * 
     * @param aCode - initial contents of the support object
     * @return a non-null support buffer with all of the code from the input
     */

    public String getCode(StringBuffer aCode)
            throws FirstUseAssemblerException

    {
        return mAssemblerBase.getCode(aCode);
    }

    /**
     * Checks to see if the pages prompted in the step table actually exist. If they don't, prompt an error in their
     * place.
     * 
     * @param aPageTable the handle to the table of step pages to be checked.
     */

    public void checkPromptedPages(String aPageTable)

    {
        mAssemblerBase.checkPromptedPages(aPageTable);
    }

    /**
     * Adds a non-static class context to the beginning of aCode.
     * 
     * @param aCode - the object containing the code for the class header, which might not be there.
     */

    public void addClassContext(StringBuffer aCode)

    {
        mAssemblerBase.addClassContext(aCode);
    }

    /**
     * Adds the class header to the given code.
     * 
     * @param aCode - the object containing the code for the class header, which might not be there.
     */

    public void addClassHeader(StringBuffer aCode)

    {
        mAssemblerBase.addClassHeader(aCode);
    }

    /**
     * Returns the Java source of the generated class.
     * 
     * @return A String containing the actual source of the class, so we can make further editing decisions.
     */

    public String getClassSource(StringBuffer code, IExecutable aCaller)
            throws FirstUseAssemblerException

    {
        return mAssemblerBase.getClassSource(code, aCaller);
    }

    public JavaCompilationResults compileClass(String className, String codeString)

    {
        return mAssemblerBase.compileClass(className, codeString);
    }

    /**
     * @return the active dictionary for this assembly.
     */

    @Override
    public Dictionary getDictionary() // for use by standard subroutines of generating code

    {
        return mAssemblerBase.getDictionary();
    }

    /**
     * @return a context which allows database locates to include the rules managed and created by the code being
     *         edited.
     */

    @Override
    public RulesetContext getEditContext()

    {
        return mAssemblerBase.getEditContext();
    }

    /**
     * @return the name of the java class to be generated for the rule being assembled.
     */

    @Override
    public String getJavaName()

    {
        return mAssemblerBase.getJavaName();
    }

    /**
     * @return a clipboard property of parameter-decls, or null if not found
     */

    @Override
    public ClipboardProperty getLocalParameters()

    {
        return mAssemblerBase.getLocalParameters();
    }

    @Override
    public ClipboardProperty getParameters()

    {
        return mAssemblerBase.getParameters();
    }

    /**
     * @return the assembler's pages and classes property. This is used by FUAs that perform page inference while
     *         assembling.
     */

    public ClipboardProperty getPagesAndClasses()

    {
        return mAssemblerBase.getPagesAndClasses();
    }

    /**
     * @return the PRThread in which this assembler was created.
     */

    @Override
    public PRThread getThread()

    {
        return mAssemblerBase.getThread();
    }

    /**
     * <p>
     * Records that the rule being assembled depends on some other class.
     * </p>
     * 
     * @param aClassName - the name of the defining class to log.
     */

    @Override
    public void noteClassDependence(String aClassName)

    {
        mAssemblerBase.noteClassDependence(aClassName);
    }

    /**
     * @return a generator for a code string
     */

    @Override
    public CodeGenerator getCodeGenerator()

    {
        return mAssemblerBase.getCodeGenerator();
    }

    /**
     * @return a generator for a String
     */

    @Override
    public CodeGenerator getStringCodeGenerator()

    {
        return mAssemblerBase.getStringCodeGenerator();
    }

    /**
     * @return a generator for a String with a string variable
     */

    @Override
    public CodeGenerator getStringWithVariableCodeGenerator()

    {
        return mAssemblerBase.getStringWithVariableCodeGenerator();
    }

    /**
     * @return a code generator for a boolean
     */

    @Override
    public CodeGenerator getBooleanCodeGenerator()

    {
        return mAssemblerBase.getBooleanCodeGenerator();
    }

    /**
     * @return a code generator for a boolean with a string variable
     */

    @Override
    public CodeGenerator getBooleanWithVariableCodeGenerator()

    {
        return mAssemblerBase.getBooleanWithVariableCodeGenerator();
    }

    /**
     * @return the matching Java type for the given Pega type.
     */

    @Override
    public String getJavaTypeForPegaType(char aPegaType)

    {
        return mAssemblerBase.getJavaTypeForPegaType(aPegaType);
    }

    /**
     * <p>
     * Translates a Pega expression into Java code.
     * </p>
     * 
     * @param aExpression - the expression to convert
     * @param aProp - the property in which the errors are stashed and against which the class of the expression is found
     * @param aProcessBlank - blank input is processed
     * @return the Java code for this expression, the expression's class name, and the number of unprocessed characters
     *         in the expression
     */

    public GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp, boolean aProcessBlank)

    {
        return mAssemblerBase.getJavaForExpression(aExpression, aProp, aProcessBlank);
    }

    public GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp, boolean aProcessBlank,
            boolean aSupportLinkedReference)

    {
        return mAssemblerBase.getJavaForExpression(aExpression, aProp, aProcessBlank, aSupportLinkedReference);
    }

    /**
     * <p>
     * Translates a Pega expression into Java code.
     * </p>
     * 
     * @param aExpression - the expression to convert
     * @param aProp - the property in which the errors are stashed and against which the class of the expression is found
     * @param aExpectedType - the type into which the output of this routine will be converted
     * @param aProcessBlank - blank input is processed
     * @return the Java code for this expression, the expression's class name, and the number of unprocessed characters
     *         in the expression
     */

    @Override
    public GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp,
            CodeGenerator aExpectedType, boolean aProcessBlank)

    {
        return mAssemblerBase.getJavaForExpression(aExpression, aProp, aExpectedType, aProcessBlank);
    }

    @Override
    public CodeGenerator getJavaForExpression(String aExpression, ClipboardProperty aProp,
            CodeGenerator aExpectedType, boolean aProcessBlank, boolean aSupportLinkedReference)

    {
        return mAssemblerBase.getJavaForExpression(aExpression, aProp, aExpectedType, aProcessBlank,
                aSupportLinkedReference);
    }

    /**
     * Translates a Pega expression into Java code producing a String.
     * 
     * @param aExpression - the expression to convert
     * @param aProp - the property in which the errors are stashed and against which the class of the expression is found
     * @param aProcessBlank - blank input is processed
     * @return The Java code for this expression, the expression's class name, and the number of unprocessed characters
     *         in the expression.
     */

    public GeneratedCode getStringForExpression(String aExpression, ClipboardProperty aProp, boolean aProcessBlank)

    {
        return mAssemblerBase.getStringForExpression(aExpression, aProp, aProcessBlank);
    }

    public GeneratedCode getStringForExpression(String aExpression, ClipboardProperty aProp, boolean aProcessBlank,
            boolean aSupportLinkedReference)

    {
        return mAssemblerBase.getStringForExpression(aExpression, aProp, aProcessBlank, aSupportLinkedReference);
    }

    /**
     * Translates a Pega expression into Java code producing a boolean, without linked reference support.
     * 
     * @param aExpression - the expression to convert
     * @param aProp - the property in which the errors are stashed and against which the class of the expression is found
     * @param aProcessBlank - blank input is processed
     * @return the code generator for this expression
     */

    public CodeGenerator getBooleanForExpression(String aExpression, ClipboardProperty aProp, boolean aProcessBlank)

    {
        // Linked-reference support is off in this overload.
        return getBooleanForExpression(aExpression, aProp, aProcessBlank, false);
    }

    public CodeGenerator getBooleanForExpression(String aExpression, ClipboardProperty aProp, boolean aProcessBlank,
            boolean aSupportLinkedReference)

    {
        return mAssemblerBase.getBooleanForExpression(aExpression, aProp, aProcessBlank, aSupportLinkedReference);
    }

    /**
     * Same as getBooleanForExpression() except if a boolean can't be found, it returns a BooleanWithVariable
     */

    public CodeGenerator getBooleanForExpressionWithVariable(String aExpression, ClipboardProperty aProp,
            boolean aProcessBlank)

    {
        return mAssemblerBase.getBooleanForExpressionWithVariable(aExpression, aProp, aProcessBlank);
    }

    /**
     * <p>
     * Translates a Pega expression into Java code.
     * </p>
     * 
     * @param aExpression - the expression to convert
     * @param aProp - the property in which the errors are stashed
     * @param aExpectedTypeInfo - information about the type into which the output of this routine will be converted
     * @param aProcessBlank - blank input is processed
     * @return the Java code for this expression and additional type information about the expression
     */

    public GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp,
            GeneratedCode aExpectedTypeInfo, boolean aProcessBlank)

    {
        return mAssemblerBase.getJavaForExpression(aExpression, aProp, aExpectedTypeInfo, aProcessBlank);
    }

    public GeneratedCode getJavaForExpression(String aExpression, ClipboardProperty aProp,
            GeneratedCode aExpectedTypeInfo, boolean aProcessBlank, boolean aSupportLinkedReference)

    {
        return mAssemblerBase.getJavaForExpression(aExpression, aProp, aExpectedTypeInfo, aProcessBlank,
                aSupportLinkedReference);
    }

    /**
     * Translates a Pega expression into code, without linked reference support.
     * 
     * @param aExpression - the expression to convert
     * @param aProp - the property in which the errors are stashed
     * @param aExpectedType - information about the type into which the output of this routine will be converted
     * @param aProcessBlank - blank input is processed
     * @return the code generator for this expression
     */

    @Override
    public CodeGenerator translateExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType,
            boolean aProcessBlank)

    {
        // Linked-reference support is off in this overload.
        return translateExpression(aExpression, aProp, aExpectedType, aProcessBlank, false);
    }

    @Override
    public CodeGenerator translateExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType,
            boolean aProcessBlank, boolean aSupportLinkedReference)

    {
        return mAssemblerBase.translateExpression(aExpression, aProp, aExpectedType, aProcessBlank,
                aSupportLinkedReference);
    }

    /**
     * Translates a code block into Java. Code blocks are code in the language where certain escape sequences are
     * replaced with Java.
     * 
     * @param aCodeBlock - the block of code to convert.
     * @return the Java Code for this code-block
     */

    @Override
    public String translateCodeBlock(String aCodeBlock, Map<String, ClipboardPage> actionPagesForErrorMessages,
            boolean aSupportLinkedReference, List<String> aErrorList)

    {
        return mAssemblerBase.translateCodeBlock(aCodeBlock, actionPagesForErrorMessages, aSupportLinkedReference,
                aErrorList);
    }

    /**
     * Pre-processes code fragments such as code blocks or expressions.
     * 
     * @param aExpression expression to preprocess
     * @return expression string with all child expressions replaced
     */
    @Override
    public String preprocessExpression(String aExpression)

    {
        return mAssemblerBase.preprocessExpression(aExpression);
    }

    /**
     * Pre-processes code fragments such as code blocks or expressions.
     * 
     * @param expression expression to preprocess
     * @param aExpectedTypeInfo defines what we expect to return from the expression (string or boolean)
     * @return expression string with all child expressions replaced
     */
    @Override
    public String preprocessExpression(String expression, CodeGenerator aExpectedTypeInfo, List aErrorList)

    {
        return mAssemblerBase.preprocessExpression(expression, aExpectedTypeInfo, aErrorList);
    }

    /**
     * Helper method for adding the error messages attached to a code generator to the property <code>aProp</code>
     * 
     * @param aProp the clipboard property that will receive the error messages
     * @param aGenCode the code generator to be examined
     * @return true is any error messages were added; otherwise, false
     */
    @Override
    public boolean addErrorMessages(ClipboardProperty aProp, CodeGenerator aGenCode)

    {
        return mAssemblerBase.addErrorMessages(aProp, aGenCode);
    }

    /**
     * Open a rule through the normal rule resolution mechanism.
     * 
     * @param aKeyPage - the defining keys for the rule.
     * @exception MultipleCircumstancePropertiesException
     * @exception MultipleRuleVersionException - if there is more than one rule which resolves as a potential match.
     * @exception BadInputException
     * @exception BadInstanceDataException
     * @exception DatabaseException
     */

    @Override
    public ClipboardPage openRule(StringMap aKeyPage, boolean aForceDBOpen)
            throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException,
            MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException

    {
        return mAssemblerBase.openRule(aKeyPage, aForceDBOpen);
    }

    /**
     * Returns whether the rule being generated has the declarative indicator on or not.
     */

    @Override
    public boolean isDeclarativeRule()

    {
        return mAssemblerBase.isDeclarativeRule();
    }

    /**
     * Sets whether a declarative target method has been invoked in the current assembler.
     * 
     * @param aIsDeclarativeInvoked true - target method has been invoked, false - target has not been invoked
     */
    @Override
    public void setDeclarativeInvoked(boolean aIsDeclarativeInvoked)

    {
        mAssemblerBase.setDeclarativeInvoked(aIsDeclarativeInvoked);
    }

    /**
     * Checks whether a declarative target method has been invoked in the current assembler.
     * 
     * @return true if declarative target method has been invoked in current assembler; otherwise, false
     */
    @Override
    public boolean isDeclarativeInvoked()

    {
        return mAssemblerBase.isDeclarativeInvoked();
    }

    /**
     * Sets whether the rule being generated has the declarative indicator on or not.
     */

    @Override
    public void setDeclarativeRule(boolean aIsDeclarativeRule)

    {
        mAssemblerBase.setDeclarativeRule(aIsDeclarativeRule);
    }

    /**
     * @return Returns the class name of the page context the declarative method is operating in or null.
     */

    public String getDeclarativePageContext()

    {
        return mAssemblerBase.getDeclarativePageContext();
    }

    /**
     * @param aDeclarativePageContext The class name of the declarative rule context.
     */

    public void setDeclarativePageContext(String aDeclarativePageContext)

    {
        mAssemblerBase.setDeclarativePageContext(aDeclarativePageContext);
    }

    /**
     * Gets whether this assembler is capable of supporting locating pages.
     * 
     * @return The call Locate Page Supported.
     */

    @Deprecated
    public boolean getLocatePageSupported()

    {
        return mAssemblerBase.getLocatePageSupported();
    }

    /**
     * Sets whether an Assembler is capable of supporting locating pages.
     * 
     * @param aIsLocatePageSupported
     */

    @Deprecated
    public void setLocatePageSupported(boolean aIsLocatePageSupported)

    {
        mAssemblerBase.setLocatePageSupported(aIsLocatePageSupported);
    }

    /**
     * Gets the name for a locate pzd_step_page method
     * 
     * @return The call Locate Page Method name for this assembler.
     */

    @Deprecated
    public String getLocatePageMethodName()

    {
        return mAssemblerBase.getLocatePageMethodName();
    }

    /**
     * Sets the name for a locate pzd step page method
     * 
     * @param aLocatePageMethodName
     */

    @Deprecated
    public void setLocatePageMethodName(String aLocatePageMethodName)

    {
        mAssemblerBase.setLocatePageMethodName(aLocatePageMethodName);
    }

    /**
     * Generates the locate page code.
     * 
     * @param aPAndCProperty - the property that carries the pages and classes
     * @param aGenerateDefault - TRUE requests that a default method be defined.
     */

    @Deprecated
    public void generateLocatePageCode(ClipboardProperty aPAndCProperty, boolean aGenerateDefault)

    {
        mAssemblerBase.generateLocatePageCode(aPAndCProperty, aGenerateDefault);
    }

    /**
     * Generate a reference to the step page identified by theProp.
     * 
     * @param theProp - a ClipboardProperty identifying the current step-page
     * @param aVarName - a name for the result
     * @return the resulting code
     */
    @Override
    public String[] generateStepPageReference(ClipboardProperty theProp, String aVarName, boolean aIfPresent)

    {
        // The builder is cast to Assembler. This throws ClassCastException if the builder is some
        // other GenericAssembler.
        return PREngineProvider.getExec().getAssemblerHelper().generateStepPageReference(
                (Assembler) mAssemblerBase.getBuilder(), theProp, false, null, aVarName, aIfPresent);
    }

    /**
     * helper routine to create an instance of the String type.
     * 
     * @return The created instance.
     */

    public CodeGenerator getStringTypeInstance()

    {
        return mAssemblerBase.getStringTypeInstance();
    }

    /**
     * helper routine to create an instance of BooleanType. This object will be used to describe a boolean
     * expression
     * 
     * @return The created instance.
     */

    public CodeGenerator getBooleanTypeInstance()

    {
        return mAssemblerBase.getBooleanTypeInstance();
    }

    /**
     * helper routine to create an instance of BooleanTypeWithVariable. This object will be used to describe a
     * boolean expression (which can fail to be a true boolean expression)
     * 
     * @return The created instance.
     */

    public CodeGenerator getBooleanTypeWithVariableInstance()

    {
        return mAssemblerBase.getBooleanTypeWithVariableInstance();
    }

    /**
     * Return TRUE if the generated code for this rule includes a locate step page method
     * 
     * @return TRUE if locate step page is required.
     */

    @Deprecated
    public boolean isLocateMethodRequired()

    {
        return mAssemblerBase.isLocateMethodRequired();
    }

    /**
     * Gets whether the current rule has been checked for the myStepPage
     * 
     */

    @Override
    public boolean isMyStepPageChecked()

    {
        return mAssemblerBase.isMyStepPageChecked();
    }

    /**
     * Sets whether the current rule has been checked for the myStepPage
     */

    @Override
    public void setMyStepPageChecked(boolean aMyStepPageChecked)

    {
        mAssemblerBase.setMyStepPageChecked(aMyStepPageChecked);
    }

    /**
     * Maintains the declarative target property.
     * 
     * @param aCode - the new value for the targetName
     */

    public void setDeclarativeTarget(CodeGenerator aCode)

    {
        mAssemblerBase.setDeclarativeTarget(aCode);
    }

    /**
     * Maintains the declarative target property.
     * 
     * @return a stored CodeGenerator
     */

    public CodeGenerator getDeclarativeTarget()

    {
        return mAssemblerBase.getDeclarativeTarget();
    }

    /**
     * For use by declarative reference generation implementations.
     * <p>
     * Generate code for modification of an item.
     * </p>
     * 
     * @param aLHS -- the property containing the name of the property where we are placing this value.
     * @param aRHS -- property that carries the code and the error stash property
     * @return the code for this assignment
     */

    @Override
    public String generateJavaForPropertySet(ClipboardProperty aLHS, ClipboardProperty aRHS)

    {
        return mAssemblerBase.generateJavaForPropertySet(aLHS, aRHS);
    }

    /**
     * Analyzes a property set before code generation.
     * 
     * @param aLHS -- the property containing the name of the property where we are placing this value.
     * @param aRHS -- property that carries the code and the error stash property
     */

    public void analyzePropertySet(ClipboardProperty aLHS, ClipboardProperty aRHS)

    {
        mAssemblerBase.analyzePropertySet(aLHS, aRHS);
    }

    /**
     * Return the property that models the when and will change declarative analysis.
     * 
     * @return the property that models the when property deslarative references.
     */

    @Override
    public List getWhenChangeDeclarativeReferences()

    {
        return mAssemblerBase.getWhenChangeDeclarativeReferences();
    }

    /**
     * Return the property that models the when and will change declarative analysis.
     * 
     * @return the property that models the will change property deslarative references.
     */

    @Override
    public List getWillChangeDeclarativeReferences()

    {
        return mAssemblerBase.getWillChangeDeclarativeReferences();
    }

    /**
     * Set the property that models the when and will change declarative analysis.
     * 
     * @param aWhenChangeRefs - the when change references
     */

    @Override
    public void setWhenChangeDeclarativeReferences(List aWhenChangeRefs)

    {
        mAssemblerBase.setWhenChangeDeclarativeReferences(aWhenChangeRefs);
    }

    /**
     * Set the property that models the when and will change declarative analysis.
     * 
     * @param aWillChangeRefs - the will change references
     */

    @Override
    public void setWillChangeDeclarativeReferences(List aWillChangeRefs)

    {
        mAssemblerBase.setWillChangeDeclarativeReferences(aWillChangeRefs);
    }

    /**
     * Re-targets the code-generation to the support buffer.
     */

    @Override
    public void focusOnSupport()

    {
        mAssemblerBase.focusOnSupport();
    }

    /**
     * Re-targets the code-generation back to where it was before focusing on support.
     */

    @Override
    public void restoreFocus()

    {
        mAssemblerBase.restoreFocus();
    }

    /**
     * Does a data-description consistency check for the data-level references.
     * 
     * @return TRUE if check is successfully handled.
     */

    @Override
    public boolean checkWhenInstance(String aStepPPageClass, String aPageClass, String aWhenName,
            ClipboardProperty aWhenRef)

    {
        return mAssemblerBase.checkWhenInstance(aStepPPageClass, aPageClass, aWhenName, aWhenRef);
    }

    /**
     * Does a data-description consistency check for the data-level references.
     * 
     * @param aStepPPageClass - the declaring step page for this reference
     * @param aModelName - the instance name of the property being used
     * @return TRUE if the check is good.
     */

    @Override
    public boolean checkModelInstance(String aStepPPageClass, String aPageClass, String aModelName,
            ClipboardProperty aModelRef)

    {
        return mAssemblerBase.checkModelInstance(aStepPPageClass, aPageClass, aModelName, aModelRef);
    }

    @Override
    public CodeGenerator getCodeGeneratorInstance()

    {
        return mAssemblerBase.getCodeGeneratorInstance();
    }

    /**
     * Generates the init override method.
     */
    public void generateInit()

    {
        mAssemblerBase.generateInit();
    }

    /**
     * Generates the destroy override method.
     */
    public void generateDestroy()

    {
        mAssemblerBase.generateDestroy();
    }

    /**
     * Generates the mayStart override method.
     */
    public void generateMayStart()

    {
        mAssemblerBase.generateMayStart();
    }

    /**
     * Returns type of enclosing repeat process object. This field is set by the step that is generating code that may
     * be inside of a repeat step (and therefore vulnerable to the continue/break subtleties).
     * 
     * @return the type of the enclosing repeat, or null if not enclosed in a repeat.
     */
    public String getCurrentRepeatType()

    {
        return mAssemblerBase.getCurrentRepeatType();
    }

    /**
     * Sets type of enclosing repeat stack object. This field is set by the step that is generating code that may be
     * inside of a repeat step (and therefore vulnerable to the continue/break subtleties).
     * 
     * @param currentRepeatType the type of the enclosing repeat.
     */
    @Override
    public void setCurrentRepeatType(String currentRepeatType)

    {
        mAssemblerBase.setCurrentRepeatType(currentRepeatType);
    }

    /**
     * Attempts to retrieve the name of the page class for the page given in aPageName.
     * 
     * @param aPageName - the scoped name of the page step for which we wish to determine a page classname.
     * @return the page class name for the named page
     */

    public String getClassForKnownPage(String aPageName)

    {
        return mAssemblerBase.getClassForKnownPage(aPageName);
    }

    /**
     * Returns the trace information of the rule.
     */

    public RuleTraceInfo getRuleTraceInfo()

    {
        return mAssemblerBase.getRuleTraceInfo();
    }

    /**
     * @returns TRUE if there are no current step pages on the stack.
     */

    public boolean isStackEmpty()

    {
        return mAssemblerBase.isStackEmpty();
    }

    /**
     * Guards against unknown class names that are included in literals.
     * 
     * @param aProperty
     * @param aClassName
     * @return
     */

    public final boolean validateLiteralClassName(ClipboardProperty aProperty, String aClassName)

    {
        return mAssemblerBase.validateLiteralClassName(aProperty, aClassName);
    }

    /**
     * Determines the table name to use in generated code to refer to a rule.
     * 
     * @param aThread - the thread to be used
     * @param aDefintion - the definition for which a keyname is required
     * @return a table name suitable for embedding in code which will be executed in an online scenario.
     */

    public String getKeyNameForDefinition(PRThread aThread, ClipboardPage aDefintion)

    {
        return mAssemblerBase.getKeyNameForDefinition(aThread, aDefintion);
    }

    /**
     * This is the repository of blocks that have been inlined.
     * 
     * 
     * @return repository of blocks that have been inlined
     */
    public HashMap getInlinedBlocks()

    {
        return mAssemblerBase.getInlinedBlocks();
    }

    /**
     * This is the repository of blocks that have been inlined.
     * 
     * @param aInlinedBlocks repository of blocks that have been inlined
     */
    public void setInlinedBlocks(HashMap aInlinedBlocks)

    {
        mAssemblerBase.setInlinedBlocks(aInlinedBlocks);
    }

    /**
     * This method is called to determine if the given reference is a item in pages and classes.
     * 
     * @param aReference - PropertyReference object that is being checked.
     * @return the page descriptor found for the reference.
     */
    public PageDescriptor detectPageInPagesAndClasses(PropertyReference.I aReference)

    {
        return mAssemblerBase.detectPageInPagesAndClasses(aReference);
    }

    /**
     * <p>
     * Modify the string to be parsable by the Java parser.
     * </p>
     * 
     * @param aExpression - the code fragment we're converting
     * @return a Java-safe string which represents the original
     */
    public String formatAsJavaString(String aExpression)

    {
        return mAssemblerBase.formatAsJavaString(aExpression);
    }

    public String formatAsJavaAndHTMLString(String aExpression)

    {
        return mAssemblerBase.formatAsJavaAndHTMLString(aExpression);
    }

    /**
     * Creates an empty generated code object.
     * 
     * @return a reference to a freshly-created code-object
     */
    public GeneratedCode createGeneratedCode()

    {
        return mAssemblerBase.createGeneratedCode();
    }

    /**
     * @see com.lanritec.belvarex.priv.generator.FUAJava#getJavaTypeCodeStringBuffer()
     */

    public TypeCodesJava getJavaTypeCodeStringBuffer()

    {
        return mAssemblerBase.getJavaTypeCodeStringBuffer();
    }

    /**
     * @see com.lanritec.belvarex.priv.generator.FUAJava#getJavaTypeCodeClipboardProperty()
     */

    public TypeCodesJava getJavaTypeCodeClipboardProperty()

    {
        return mAssemblerBase.getJavaTypeCodeClipboardProperty();
    }

    /**
     * Find or return the type that means String in Java.
     * 
     * @return a singleton reference to the Java type that means String
     */
    public TypeCodesJava getJavaTypeCodeString()

    {
        return mAssemblerBase.getJavaTypeCodeString();
    }

    /**
     * Find or return the type that means int in Java.
     * 
     * @return a singleton reference to the Java type that means int
     */
    public TypeCodesJava getJavaTypeCodeInt()

    {
        return mAssemblerBase.getJavaTypeCodeInt();
    }

    /**
     * Find or return the type that means long in Java.
     * 
     * @return a singleton reference to the Java type that means long
     */
    public TypeCodesJava getJavaTypeCodeLong()

    {
        return mAssemblerBase.getJavaTypeCodeLong();
    }

    /**
     * Find or return the type that means (page value) temp in Java.
     * 
     * @return a singleton reference to the Java type that means (page value) temp
     */
    public TypeCodesJava getJavaTypeCodeClipboardPage()

    {
        return mAssemblerBase.getJavaTypeCodeClipboardPage();
    }

    /**
     * Find or return the type that means BigDecimal.
     * 
     * @return a singleton reference to the Java type that BigDecimal
     */
    public TypeCodesJava getJavaTypeCodeBigDecimal()

    {
        return mAssemblerBase.getJavaTypeCodeBigDecimal();
    }

    /**
     * Find or return the type that means boolean in Java.
     * 
     * @return a singleton reference to the Java type that means boolean
     */
    public TypeCodesJava getJavaTypeCodeBool()

    {
        return mAssemblerBase.getJavaTypeCodeBool();
    }

    /**
     * Find or return the type that means Date in Java.
     * 
     * @return a singleton reference to the Java type that means Date
     */
    public TypeCodesJava getJavaTypeCodeDate()

    {
        return mAssemblerBase.getJavaTypeCodeDate();
    }

    /**
     * Find or return the type that means double in Java.
     * 
     * @return a singleton reference to the Java type that means double
     */
    public TypeCodesJava getJavaTypeCodeDouble()

    {
        return mAssemblerBase.getJavaTypeCodeDouble();
    }

    /**
     * Find or return the type that means Collection value in Java.
     * 
     * @return a singleton reference to the Java type that means Collection value
     */
    public TypeCodesJava getJavaTypeCodeClipboardPropertyCollection()

    {
        return mAssemblerBase.getJavaTypeCodeClipboardPropertyCollection();
    }

    // ///////////////////////////////////////////////
    // ///////////////////////////////////////////////
    // //// ///
    // //// Section 4: General Type Handling ///
    // //// ///
    // ///////////////////////////////////////////////
    // ///////////////////////////////////////////////
    // ///////////////////////////////////////////////
    //

    /**
     * Find or return the type that means String in Pega.
     * 
     * @return a singleton reference to the Pega type that means String
     */
    public TypeCodesPega getPegaTypeCodeText()

    {
        return mAssemblerBase.getPegaTypeCodeText();
    }

    /**
     * Find or return the type that means (page value) temp in Pega.
     * 
     * @return a singleton reference to the Pega type that means (page value) temp
     */
    public TypeCodesPega getPegaTypeCodeIncludedPage()

    {
        return mAssemblerBase.getPegaTypeCodeIncludedPage();
    }

    /**
     * Find or return the type that means collection value.
     * 
     * @return a singleton reference to the Pega type that means collection value
     */
    public TypeCodesPega getPegaTypeCodeClipboardPropertyCollection()

    {
        return mAssemblerBase.getPegaTypeCodeClipboardPropertyCollection();
    }

    /**
     * Find or return the type that means aName.
     * 
     * @return a singleton reference to the Pega type that means aName. (Or null, if we fail.)
     */

    public final TypeCodesPega getPegaTypeCodeFromName(String aName)

    {
        return mAssemblerBase.getPegaTypeCodeFromName(aName);
    }

    /**
     * Sets aspect and rule source for this assembler
     */
    public void setAspect(String aAspect, String aAspectSource)

    {
        mAssemblerBase.setAspect(aAspect, aAspectSource);
    }

    /**
     * Sets builder for this assembler
     */
    public void setBuilder(GenericAssembler aBuilder)

    {
        mAssemblerBase.setBuilder(aBuilder);
    }

    /**
     * Sets the value of inAccess for this assembler
     */
    public void setInAccess(boolean aInAccess)

    {
        mAssemblerBase.setInAccess(aInAccess);
    }

    /**
     * @see com.lanritec.belvarex.priv.generator.FUASupport#getManager()
     */
    public FUAManager getManager()

    {
        return mAssemblerBase.getManager();
    }

    /**
     * @see com.lanritec.belvarex.priv.generator.FUASupport#getDefinitions()
     */
    public Object[] getDefinitions()

    {
        return mAssemblerBase.getDefinitions();
    }

    /**
     * @see com.lanritec.belvarex.priv.generator.FUASupport#isTransientRuleImpl()
     */
    public boolean isTransientRuleImpl()

    {
        return mAssemblerBase.isTransientRuleImpl();
    }

    /**
     * @see com.lanritec.belvarex.priv.generator.FUASupport#setTransientRuleImpl(boolean)
     */
    public void setTransientRuleImpl(boolean aIsTransientRuleImpl)

    {
        mAssemblerBase.setTransientRuleImpl(aIsTransientRuleImpl);
    }

    public void setInThunkGeneration(boolean aInThunkGeneration)

    {
        mAssemblerBase.setInThunkGeneration(aInThunkGeneration);
    }

    @Override
    public boolean getInThunkGeneration()

    {
        return mAssemblerBase.getInThunkGeneration();
    }

    /**
     * Returns the index of the rule inside of the rule set that contains the rule associated with the currently
     * assembled expression.
     */
    public int getIndex()

    {
        return mAssemblerBase.getIndex();
    }

    /**
     * Sets whether this assembly is an inlining assembly.
     * 
     * @param aIsInlining
     */
    public void setInlining(boolean aIsInlining)

    {
        mAssemblerBase.setInlining(aIsInlining);
    }

    /**
     * Returns true if this assembly is an inlining assembly.
     */
    public boolean isInlining()

    {
        return mAssemblerBase.isInlining();
    }

    public int getRuleAPIVersion()

    {
        return mAssemblerBase.getRuleAPIVersion();
    }

    /******************************** BEGIN CODEGEN EXPLORATION ********************************/

    // first, processing methods
    public ReferenceInformation createReferenceInformation(String aRef, int aOptions, Object aErrorTarget,
            List aSubscriptRefs)

    {
        return mAssemblerBase.createReferenceInformation(aRef, aOptions, aErrorTarget, aSubscriptRefs);
    }

    public ReferenceInformation createReferenceInformation(String aRef, int aOptions, Object aErrorTarget)

    {
        // Same as the four-argument form, with no subscript references.
        return mAssemblerBase.createReferenceInformation(aRef, aOptions, aErrorTarget, null);
    }

    public void setDefinitions(Object[] aDefinitions)

    {
        mAssemblerBase.setDefinitions(aDefinitions);
    }

    public void setDefininingClass(EngineClassDefinition.I aDefiningClass)

    {
        mAssemblerBase.setDefininingClass(aDefiningClass);
    }

    public void setKeys(StringMap aKeys)

    {
        mAssemblerBase.setKeys(aKeys);
    }

    public void setManager(FUAManager aManager)

    {
        mAssemblerBase.setManager(aManager);
    }

    /**
     * Determines whether an extension rule can be inlined.
     */
    public boolean canInlineIfExtensionRule()

    {
        return mAssemblerBase.canInlineIfExtensionRule();
    }

    /**
     * THIS METHOD EXISTS SOLELY TO SUPPORT ENGINE DEVELOPERS IN IN- AND OUT-OF-FOCUS DEBUGGING. DO NOT CALL UNLESS YOU
     * KNOW WHAT YOU ARE DOING!
     */
    public AssemblerBase getBug11518Handle()

    {
        return mAssemblerBase;
    }

    /************************** BEGIN INLINING STUFF ******************************/

    /**
     * Pushes page context names (i.e. contexts) onto a context stack.
     */
    public void pushScopedContext(Map<String, String> aContexts)

    {
        mAssemblerBase.pushScopedContext(aContexts);
    }

    /**
     * Removes the page context names from the top of a context stack.
     */
    public void popScopedContext()

    {
        mAssemblerBase.popScopedContext();
    }

    /**
     * Pushes the page context onto context stack, if the page class/step name matches at least the parent class/step
     * name.
     */
    public boolean pushScopeAsStep(String aContextName, boolean aAsScopedStep)

    {
        return mAssemblerBase.pushScopeAsStep(aContextName, aAsScopedStep);
    }

    /**
     * Returns the page descriptor of the scoped context for a step or a page name.
     */

    public PageDescriptor getScopedContext(String aContextName)

    {
        return mAssemblerBase.getScopedContext(aContextName);
    }

    /**
     * A method known by name; registered in the manager's generated method map.
     * 
     */
    public class RuntimeMethod implements IMethod

    {
        /**
         * If the method is declared as an entry-point, indicate so here. Unless changed, the method is not an external
         * entry point.
         */
        protected boolean mExternalEntry = false;

        /**
         * Keeps the parameter declaration, if any, to be inserted into the method header when the method is closed.
         */
        protected String mParamDeclaration;

        /**
         * Represents one external parameter.
         */
        protected class ExternalEntryParams

        {
            protected final String mParamName;
            protected final String mDefaultValue;
            protected final String mDataType;

            /**
             * Instantiates a new external entry params.
             *
             * @param aParamName the a param name
             * @param aDataType the a data type
             * @param aDefaultValue the a default value
             */
            protected ExternalEntryParams(String aParamName, String aDataType, String aDefaultValue)

            {
                mParamName = aParamName;
                mDefaultValue = aDefaultValue;
                mDataType = aDataType;
            }

            @Override
            public boolean equals(Object other)

            {
                if (other instanceof ExternalEntryParams)
                {
                    ExternalEntryParams o1 = (ExternalEntryParams) other;
                    // This throws NullPointerException if any field is null.
                    // declareExternalParameter never creates an entry with null fields.
                    return mParamName.equals(o1.mParamName) && mDefaultValue.equals(o1.mDefaultValue)
                            && mDataType.equals(o1.mDataType);
                }

                return false;
            }

            @Override
            public int hashCode()

            {
                // The hash is a sum of the field hashes, so it is consistent with equals, which
                // compares all three fields.
                return mParamName.hashCode() + mDefaultValue.hashCode() + mDataType.hashCode();
            }
        }

        /**
         * Formal parameters of external entry point, if any.
         */
        protected List<ExternalEntryParams> mExternalParameters;

        /**
         * The real name of the method: either a unique name derived from the proposed one, or the name of the found
         * duplicate.
         */
        public String mRealName;

        @SuppressWarnings("PMD.UnnecessaryConstructor")
        public RuntimeMethod()
        
        {
            super();
        }
        
        public RuntimeMethod(String name)

        {
            this();
            // The method is registered in the manager's shared map under its given name, and that
            // name is kept as the real name.
            Map<String, RuntimeMethod> methodMap = mAssemblerBase.getManager().getGeneratedMethodMap();
            methodMap.put(name, this);
            mRealName = name;
        }

        /**
         * Marks this method as an 'external entry point' for the rule being generated.
         */

        @Override
        public void declareExternalEntry()


        {
            mExternalEntry = true;
        }

        /**
         * Keeps the parameter declaration, which is inserted into the method header when the method is closed.
         */
        @Override
        public void setParameterDeclaration(String aDeclaration)

        {
            mParamDeclaration = aDeclaration;
        }

        /**
         * Adds a parameter to an external entry. Incomplete declarations and duplicate names are ignored.
         * 
         * @param aParamName the parameter name
         */
        @Override
        public void declareExternalParameter(String aParamName, String aJavaType, String aDefault)

        {
            // Declarations missing a name, type or default are silently ignored.
            if (aParamName == null || aDefault == null || aJavaType == null)
            {
                return;
            }

            if (mExternalParameters == null)
            {
                mExternalParameters = new ArrayList<>();
            }

            for (ExternalEntryParams oneParam : mExternalParameters)
            {
                // Names are compared without regard to case, so a later "Foo" after "foo" is
                // ignored and the first declaration wins.
                if (oneParam.mParamName.equalsIgnoreCase(aParamName))
                {
                    return;
                }
            }

            mExternalParameters.add(new ExternalEntryParams(aParamName, aJavaType, aDefault));
            return;
        }
    }

    /**
     * A method whose code is collected during generation; on close it is merged with an identical existing method, if
     * any.
     */
    public class GeneratedMethod extends RuntimeMethod implements IGeneratedMethod

    {
        /**
         * The buffer into which the method will incrementally acquire data until the end of the method is found. We
         * have to use a separate buffer since we don't want to add the code to the outerscope code block until later
         * (because we may throw away the method altogether).
         */
        protected final StringBuffer mBuffer;

        /**
         * The name proposed by the user. The field exists so that it can be used in close().
         */
        protected final String mProposedName;

        /**
         * The key under which the method is registered in the map of generated includes, or null.
         */
        protected final String mInsKey;

        /**
         * Length of the stored method.
         */
        public int mMethodLength;

        /**
         * The number of times this was used.
         */
        public int mUseCount;

        /**
         * Digest of the generated code, used to find identical methods.
         */
        protected String mCodeHash;

        /**
         * used internally for deciding whether addcode of this assembler level uses the method buffer or the callers
         * buffer.
         */
        protected final boolean mCaptureAddCode;

        /**
         * Container for references to the name of this generated method that have to be generated before the name is
         * known.
         */
        protected List<GeneratedMethodFixup> mFixups;

        /**
         * store buffer unique name and offset where to insert method name.
         */
        protected class GeneratedMethodFixup

        {
            protected final StringBuffer mBuffer;
            protected final int mOffset;

            protected GeneratedMethodFixup(StringBuffer aBuf)

            {
                mBuffer = aBuf;
                // The offset is the buffer's length at registration time, so the name is later
                // inserted at the point where insertMethodName was called.
                mOffset = aBuf.length();
            }
        }

        protected GeneratedMethod(String aProposedName, boolean aCaptureAddCode, String aInsKey)

        {
            super();
            StringBuffer localBuffer = null;
            mCaptureAddCode = aCaptureAddCode;
            // Generated methods are written into the support code. close() calls restoreFocus to
            // undo this.
            mAssemblerBase.focusOnSupport();
            if (mCaptureAddCode)
            {
                // In capture mode the code goes straight into the shared code buffer after this
                // mark, and close() either keeps or clears that section. Otherwise the code
                // collects in a private buffer, and mBuffer stays null in capture mode.
                getManager().getCodeBuffer().mark();
            } else
            {
                localBuffer = new StringBuffer(4096);
            }
            mInsKey = aInsKey;
            mBuffer = localBuffer;
            mProposedName = aProposedName;
            mExternalEntry = false;
            if (mGeneratedMethodStack == null)
            {
                mGeneratedMethodStack = new Stack<>();
            }
            // The previous current method is pushed, even when it is null, so generated methods
            // can nest and close() can restore the outer one.
            mGeneratedMethodStack.push(mCurrentGeneratedMethod);
            mCurrentGeneratedMethod = this;
            // From here on, Assembler.addCode routes into this method until close() pops it.
            mCaptureAddCodeForMethod = mCaptureAddCode;
        }

        @Override
        public StringBuffer put(String aText)

        {
            if (mCaptureAddCode)
            {
                return mAssemblerBase.addCode(aText);
            } else
            {
                return mBuffer.append(aText);
            }
        }

        protected StringBuffer addCode(String aText)

        {
            if (mCaptureAddCode)
            {
                return mAssemblerBase.addCode(aText);
            } else
            {
                return mBuffer.append(aText);
            }
        }

        @Override
        public void insertMethodName(StringBuffer aBuffer)

        {
            // The name is not known until close(), because a duplicate may supply it. These
            // recorded positions are filled in then.
            if (mFixups == null)
            {
                mFixups = new ArrayList<>();
            }
            mFixups.add(new GeneratedMethodFixup(aBuffer));
        }

        @Override
        public String close()

        {
            // Closing flattens the method's code, fixes up forward references to its name and pops
            // the method stack, in that order. Every GeneratedMethod must be closed exactly once,
            // innermost first, or the method stack and focus fall out of step.
            CodeBuffer codeBuffer = null;
            StringBuffer theBuffer = null;
            if (mCaptureAddCode)
            {
                codeBuffer = getManager().getCodeBuffer();
                theBuffer = codeBuffer.addCode(""); // get the current codeBuffer...
            } else
            {
                theBuffer = mBuffer;
            }

            // The digest is taken over the code with the parameter declaration spliced in, so two
            // bodies that differ only in their parameters never share a hash.
            String theCode = theBuffer.toString();

            if (mParamDeclaration != null)
            {
                // The declaration goes in front of the first ")" in the buffer, which is taken to
                // be the closing parenthesis of the method header. If the buffer has no ")",
                // nothing is inserted.
                int pos = theBuffer.indexOf(")");
                if (pos >= 0)
                {
                    // This copy only feeds the hash. The real buffer is changed further down, and
                    // only when the method is kept.
                    StringBuffer newBuffer = new StringBuffer(theBuffer.length() + mParamDeclaration.length());
                    newBuffer.append(theBuffer);
                    newBuffer.insert(pos, mParamDeclaration);
                    theCode = newBuffer.toString();
                }
            }

            mCodeHash = PREngineProvider.getExec().getPRCryptoUtils().digestString(theCode);

            // see if we've already created a method for this code...

            Map<String, RuntimeMethod> mGeneratedMethodMap = mAssemblerBase.getManager().getGeneratedMethodMap();
            // The generated-method map holds both name-keyed entries (from RuntimeMethod(String))
            // and hash-keyed entries (from here), so a lookup by hash finds only methods that were
            // closed.
            RuntimeMethod singleton = mGeneratedMethodMap.get(mCodeHash);

            // if we think that we found an existing entry for this generated method -- be cautious! Problems may result
            // if the method has a disparity of external entry points

            if (singleton != null)
            {
                // Identical code is still kept as a separate method when both sides are external
                // entries but their parameter lists differ. For example, [] against null counts as
                // equal, while [p] against null counts as different.
                if (mExternalEntry && mExternalEntry == singleton.mExternalEntry)
                {
                    // List.equals compares element by element in order, using
                    // ExternalEntryParams.equals, so the same parameters declared in a different
                    // order count as different.
                    if (mExternalParameters != null && singleton.mExternalParameters != null)
                    {
                        if (!mExternalParameters.equals(singleton.mExternalParameters))
                        {
                            singleton = null; // we'll copy this entry, not overwrite!
                        }
                    } else if ((mExternalParameters != null || singleton.mExternalParameters != null)
                            && (mExternalParameters != null || !singleton.mExternalParameters.isEmpty())
                            && (singleton.mExternalParameters != null || mExternalParameters == null
                                    || !mExternalParameters.isEmpty()))
                    {
                        singleton = null;
                    }
                }

                // there is one situation when the determination does not center on the compared parameters, and that is
                // what to do if the two methods match in code and name but they are distinguished by a disparity in
                // being an entry point.

                else if (mExternalEntry)
                {
                    // A duplicate that is an entry point promotes the stored method to an entry
                    // point and gives it this method's parameters, so the dispatch map still lists
                    // the method.
                    singleton.mExternalEntry = true;
                    singleton.mExternalParameters = mExternalParameters;
                }
            }

            // if we don't have a prior entry, then try to create one now. If we do then
            // we need to go back and fix the already-created names...

            if (singleton == null)
            {
                // A new method takes a unique name built from the proposed one, and is registered
                // under its code hash so that later identical bodies reuse it.
                mRealName = getUniqueID(mProposedName);
                if (mGeneratedMethodMap.containsKey(mCodeHash))
                {
                    // Same code but different external parameters: keep both entries.
                    mCodeHash = mCodeHash + mRealName;
                }
                mGeneratedMethodMap.put(mCodeHash, this);
                // The use count starts at one for the first definition. Each later duplicate, or
                // each lookup through getMethodNameForKey, adds one to the kept method.
                mUseCount = mUseCount + 1;

                // in the case where the name is key-linked into the code, create a linkage back to this object in the
                // map of generated includes

                if (mInsKey != null)
                {
                    // The include map links mInsKey to this method, so getMethodNameForKey can
                    // return the real name to callers that know only the key.
                    Map<String, GeneratedMethod> includeMap = mAssemblerBase.getManager().getGeneratedIncludeMap();
                    includeMap.put(mInsKey, this);
                }
            }

            // reuse the name of the identical method found before

            else
            {
                // The cast holds because only GeneratedMethod.close puts entries under a code
                // hash. A RuntimeMethod registered by name under a string equal to a digest would
                // fail here.
                mRealName = singleton.mRealName;
                ((GeneratedMethod) singleton).mUseCount = ((GeneratedMethod) singleton).mUseCount + 1;
            }

            // process the fixups in reverse order so anything with
            // a lower index doesn't have it throw off by an inserted method name.

            if (mFixups != null)
            {
                // Fixups are recorded in the order they were created, so each one's offset is
                // lower than or equal to the next in the same buffer. Inserting from the last one
                // backward keeps the earlier offsets valid.
                Collections.reverse(mFixups);
                for (GeneratedMethodFixup fixup : mFixups)
                {
                    fixup.mBuffer.insert(fixup.mOffset, mRealName);
                }
                // Clearing the list means a second close cannot insert the name twice.
                mFixups = null;
            }

            // we're done with generating the code: keep it if it's new, drop it if it's a duplicate
            if (singleton == null)
            {
                if (mParamDeclaration != null)
                {
                    int pos = theBuffer.indexOf(")");
                    if (pos >= 0)
                    {
                        // Here the declaration is put into the real buffer. The hashed copy above
                        // was only used to compute the digest.
                        theBuffer.insert(pos, mParamDeclaration);
                    }
                }

                // Turns out we did OK, so add the method declaration
                if (!mCaptureAddCode)
                {
                    // In capture mode the code is already in the manager's code buffer. In
                    // buffered mode it must be appended to the caller's output now, while focus is
                    // still on the support buffer.
                    mAssemblerBase.addCode(theBuffer.toString());
                }
                mMethodLength = theBuffer.length();
            } else
            {
                // A duplicate's body is dropped. In capture mode this clears the code buffer's
                // current section before acceptToMark flattens it.
                theBuffer.setLength(0);
            }

            // The pop restores the enclosing method, which may be null, and its capture mode, so
            // the addCode routing goes back to what it was before this method opened.
            mCurrentGeneratedMethod = mGeneratedMethodStack.pop();
            mCaptureAddCodeForMethod = mCurrentGeneratedMethod == null ? false
                    : mCurrentGeneratedMethod.mCaptureAddCode;

            if (mCaptureAddCode)
            {
                // This merges everything captured since mark() in the constructor into the
                // enclosing levels of the code buffer.
                codeBuffer.acceptToMark(); // flatten the capture buffer into the main levels...
            }

            // This balances the focusOnSupport call made in the constructor.
            mAssemblerBase.restoreFocus();

            return mRealName;
        }
    }

    @Override
    public IGeneratedMethod createMethod(String aProposedName, boolean aCaptureAddCode)

    {
        // The method is not linked to any include key.
        return createMethod(aProposedName, aCaptureAddCode, null);
    }

    @Override
    public IMethod addMethod(String name)

    {
        // The constructor registers the method in the manager's map as a side effect.
        return new RuntimeMethod(name);
    }

    @Override
    public IGeneratedMethod createMethod(String aProposedName, boolean aCaptureAddCode, String aInsKey)

    {
        GeneratedMethod method = new GeneratedMethod(aProposedName, aCaptureAddCode, aInsKey);
        return method;
    }

    @Override
    public String getMethodNameForKey(String aInsKey)

    {
        String result = null;

        Map<String, GeneratedMethod> includeMap = mAssemblerBase.getManager().getGeneratedIncludeMap();
        // Each successful lookup counts as one more use of the method. A key that is unknown, or
        // whose method has not been named yet, gives null.
        GeneratedMethod method = includeMap.get(aInsKey);
        if (method != null && method.mRealName != null)
        {
            result = method.mRealName;
            method.mUseCount = method.mUseCount + 1;
        }

        return result;
    }

    @Override
    public void summarizeGeneratedMethods(String aIdentifier)

    {
        mAssemblerBase.getManager().summarizeGeneratedMethods(aIdentifier);
    }

    /**
     * Generates, into the support code, the mapping of the external entry methods with their parameters and the
     * method dispatching to them.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    protected boolean generateDispatchMapForGeneratedMethods()

    {
        Map<String, RuntimeMethod> generatedMethodMap = mAssemblerBase.getManager().getGeneratedMethodMap();
        List<RuntimeMethod> allMethods = new ArrayList<>();
        for (RuntimeMethod method : generatedMethodMap.values())
        {
            if (method.mExternalEntry)
            {
                allMethods.add(method);
            }
        }

        // All of this output goes to the support buffer, and restoreFocus is called below to
        // balance it.
        focusOnSupport();

        if (!allMethods.isEmpty())
        {
            // Each external entry becomes one static map entry from its real name to a String[][]
            // of {name, type, default} per parameter. A method with no parameters maps to an empty
            // array.
            addCode("protected static final Map pzExternalMethodMapping = new HashMap();\n");
            addCode("protected static final Map pzExternalMethodCache = new Hashtable();\n");
            addCode("static {\n");

            for (RuntimeMethod method : allMethods)
            {
                // we write out an array of Strings for each parameter which contain:
                // the parameter name
                // the Java type
                // the default value

                StringBuilder argTypes = new StringBuilder(256);
                String delimeter = "";
                if (method.mExternalParameters != null)
                {
                    for (RuntimeMethod.ExternalEntryParams oneParam : method.mExternalParameters)
                    {
                        argTypes.append(delimeter);
                        // Parameter names and types are placed inside Java string literals as
                        // they are. Default values are escaped for a Java string literal.
                        argTypes.append(" {\"").append(oneParam.mParamName).append("\", \"").append(oneParam.mDataType)
                                .append("\", \"").append(StringUtils.escapeIntoJavaString(oneParam.mDefaultValue)).append("\"}");
                        delimeter = ", ";
                    }
                }

                addCode("pzExternalMethodMapping.put(\"").append(method.mRealName).append("\", new String[][] {")
                        .append(argTypes).append("});\n");

                // After the map entry is written, the same text is prefixed with "name(" and
                // recorded as an extra dependency, so the entry points form part of what the
                // assembly depends on.
                argTypes.insert(0, "(");
                argTypes.insert(0, method.mRealName);
                mAssemblerBase.getManager().noteAdditionalDependency(argTypes.toString());
            }

            addCode("}\n");
        }

        if (!allMethods.isEmpty())
        {
            // The dispatch method is emitted only when there is at least one external entry,
            // because it refers to the maps declared above.
            addCode("protected boolean pzDispatchToInvokedMethod() {\n");
            addCode("return pega.dispatchToGeneratedMethodInRule(this, pzExternalMethodMapping, pzExternalMethodCache);\n");
            addCode("}\n");
        }

        restoreFocus();
        // Always returns false.
        return false;
    }

    /**
     * Determines whether we are assembling a declarative page context.
     * 
     * @return TRUE if we are assembling a declarative page context.
     */

    public boolean isAssemblingDeclarativePageContext()

    {
        return mAssemblerBase.isAssemblingDeclarativePageContext();
    }

    /**
     * Sets the flag that indicates to the assembler that is is assembling the declarative page context.
     */
    public void setAssemblingDeclarativePageContext(boolean aAssemblingDeclarativePageContext)

    {
        mAssemblerBase.setAssemblingDeclarativePageContext(aAssemblingDeclarativePageContext);
    }

    @Override
    public ICodeBuffer setIndentLevel(int aLevel)

    {
        return mAssemblerBase.getCodeBuffer().setIndentLevel(aLevel);
    }

    @Override
    public ICodeBuffer setIndentContent(String aIndentContent)

    {
        return mAssemblerBase.getCodeBuffer().setIndentContent(aIndentContent);
    }

    @Override
    public ICodeBuffer increaseIndent()

    {
        return mAssemblerBase.getCodeBuffer().increaseIndent();
    }

    @Override
    public ICodeBuffer increaseIndent(int aLevels)

    {
        return mAssemblerBase.getCodeBuffer().increaseIndent(aLevels);
    }

    @Override
    public ICodeBuffer decreaseIndent()

    {
        return mAssemblerBase.getCodeBuffer().decreaseIndent();
    }

    @Override
    public ICodeBuffer decreaseIndent(int aLevels)

    {
        return mAssemblerBase.getCodeBuffer().decreaseIndent(aLevels);
    }

    @Override
    public ICodeBuffer emit(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emit(aContent);
    }

    @Override
    public ICodeBuffer emitln(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitln(aContent);
    }

    @Override
    public ICodeBuffer emitEscaped(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitEscaped(aContent);
    }

    @Override
    public ICodeBuffer emitEscapedln(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitEscapedln(aContent);
    }

    @Override
    public ICodeBuffer emitCSF(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitCSF(aContent);
    }

    @Override
    public ICodeBuffer emitCSFln(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitCSFln(aContent);
    }

    @Override
    public ICodeBuffer setIndentLevelAS(int aLevel)

    {
        return mAssemblerBase.getCodeBuffer().setIndentLevelAS(aLevel);
    }

    @Override
    public ICodeBuffer setIndentContentAS(String aIndentContent)

    {
        return mAssemblerBase.getCodeBuffer().setIndentContentAS(aIndentContent);
    }

    @Override
    public ICodeBuffer increaseIndentAS()

    {
        return mAssemblerBase.getCodeBuffer().increaseIndentAS();
    }

    @Override
    public ICodeBuffer increaseIndentAS(int aLevels)

    {
        return mAssemblerBase.getCodeBuffer().increaseIndentAS(aLevels);
    }

    @Override
    public ICodeBuffer decreaseIndentAS()

    {
        return mAssemblerBase.getCodeBuffer().decreaseIndentAS();
    }

    @Override
    public ICodeBuffer decreaseIndentAS(int aLevels)

    {
        return mAssemblerBase.getCodeBuffer().decreaseIndentAS(aLevels);
    }

    @Override
    public ICodeBuffer emitAS(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitAS(aContent);
    }

    @Override
    public ICodeBuffer emitASln(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitASln(aContent);
    }

    @Override
    public ICodeBuffer emitASconst(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitASconst(aContent);
    }

    @Override
    public ICodeBuffer emitASconstln(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitASconstln(aContent);
    }

    @Override
    public ICodeBuffer emitASraw(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitASraw(aContent);
    }

    @Override
    public ICodeBuffer emitAScsf(String aContent)

    {
        return mAssemblerBase.getCodeBuffer().emitAScsf(aContent);
    }

    @Override
    public PageDescriptor createPageDescriptor(String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter)

     
    {
        return mAssemblerBase.createPageDescriptor(aPageName, aClassName, aIsExact, aIsParameter);
    }

    /**
     * Returns page descritor for a page.
     * <p>
     * Page descriptor value is judged from page name, context name, and class namei, in this priority order. When page
     * request is made from a PropertyReference, a name like,
     * "((.pxPrimaryPageBottlePage.pxTotal)) (CheckerService/Verification);" is passed in as the pege name argument.
     * Expected context name is 'pxPrimaryPageBottlePage'.
     * </p>
     */

    public PageDescriptor createPageDescriptor(String aPageName, String aScopeName, String aClassName,
            boolean aIsExact, boolean aIsParameter)

    {
        return mAssemblerBase.createPageDescriptor(aPageName, aScopeName, aClassName, aIsExact, aIsParameter);
    }

    @Override
    public PageDescriptor createPageDescriptor(String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter, boolean aIsPrimaryPageForAssembly)

    {
        // Passes a null scope name.
        return mAssemblerBase.createPageDescriptor(aPageName, null, aClassName, aIsExact, aIsParameter, aIsPrimaryPageForAssembly);
    }

    /**
     * Gets the {@link PageDescriptor} that is the 'primary page' for this assembly.
     * 
     * @return The 'page' to use for assembly.
     */
    public PageDescriptor getPageForAssembly()

    {
        return mAssemblerBase.getPageForAssembly();
    }

    /**
     * provide details of the assembler: its keys, aspect and definition keys
     */
    @Override
    public void toMap(SortedMap<String, Object> aOutput)

    {
        ClassDefinition insClass = getDefiningClass();

        StringMap rawKeys = getKeys();
        Map<String, String> keys = new TreeMap<>();

        // Only the defining class's key properties are reported, sorted through the TreeMap. This
        // throws if getDefiningClass() returns null.
        for (Object k : insClass.getKeyPropertyList())
        {
            String key = k.toString();
            keys.put(key, rawKeys.getString(key));
        }
        aOutput.put("keys", keys);
        // The key is spelled "asepct" as it stands. Consumers of this map must use that exact
        // string.
        aOutput.put("asepct", getAspect());

        Object[] defs = getDefinitions();
        if (defs != null)
        {
            String[] defKeys = new String[defs.length];
            for (int i = 0; i < defKeys.length; i++)
            {
                if (defs[i] instanceof RuleCandidate)
                {
                    defKeys[i] = ((RuleCandidate) defs[i]).getHandle();
                } else if (defs[i] instanceof ClipboardPage)
                {
                    defKeys[i] = ((ClipboardPage) defs[i]).getStringIfPresent("pzInsKey");
                }
                if (defKeys[i] == null)
                {
                    // Definitions that are neither candidates nor pages, or that have no key, are
                    // reported as "key unknown" so the array has no nulls.
                    defKeys[i] = "key unknown";
                }
            }
            aOutput.put("definitionKeys", defKeys);
        }
    }

    @Override
    public boolean noInlining()

    {
        // Inlining is turned off whenever the engine uses a vtable for this aspect.
        return PREngineProvider.getGen().useVTableFor(getAspect());
    }

    public Class<?> getExtensionClass()

    {
        return AbstractFUASupport.class;
    }

    public Assembler getAlternateAssembler(String ruleVersion, Object aFua)

    {
        // Always returns this assembler, whatever version and FUA are given.
        return this;
    }

    @Deprecated
    public boolean useElOptimizedCode() 
    {
        return mAssemblerBase.useElOptimizedCode();
    }

    @Deprecated
    public void setUseElOptimizedCode(boolean aUseElOptimizedCode)
    {
        mAssemblerBase.setUseElOptimizedCode(aUseElOptimizedCode);
    }
    
    /**
     * The three fields below track nested generated methods. They are changed only in
     * GeneratedMethod's constructor and close().
     */
    protected Stack<GeneratedMethod> mGeneratedMethodStack;
    protected GeneratedMethod mCurrentGeneratedMethod;
    protected boolean mCaptureAddCodeForMethod;

    @Override
    public Object translateExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType)
      throws ConfigurationParserException, ILGenerationException
         
    {
        return mAssemblerBase.translateExpression(aExpression, aProp, aExpectedType);
    }

    @Deprecated
    public boolean useIL()

    {
        return mAssemblerBase.useIL();
    }

    @Deprecated
    public void setUseIL(boolean aUseIL)

    {
        mAssemblerBase.setUseIL(aUseIL);
    }

	@Override
	public IRuleAssembly getRuleAssembly() {
		// Always returns null.
		return null;
	}

}
