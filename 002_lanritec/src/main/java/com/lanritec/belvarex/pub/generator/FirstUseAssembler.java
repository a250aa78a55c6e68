/*
 * Declares what an assembler offers to code that writes Java source from a rule definition. It
 * hands out read-only context such as the database, dictionary, thread, keys, definition page and
 * parameters. It records dependencies, emits code into a main buffer or a support buffer,
 * translates expressions through CodeGenerator objects, and keeps the current step page as
 * PageDescriptor objects pushed and popped by name. Generated methods come from addMethod or
 * createMethod, and text is written through chainable ICodeBuffer calls. IAssemblyStreamSupport
 * extends this interface with stream-specific generation.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;

/**
 ***************************************************************************************
 *
 * Top-level interface of the Assemblers.
 * It provides instance data for use during assembly and
 *    some useful methods for that assembly.
 */

public interface FirstUseAssembler {

    /**
     * The $Id string is passed to ModuleVersion.register when the interface is initialized, and
     * its result is kept as VERSION.
     */
    String VERSION   = ModuleVersion.register("$Id: FirstUseAssembler.java 0 2019-10-10 14:59:54Z - $");
    String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    
    public boolean isRuntime();

    public boolean getInThunkGeneration();

    public boolean isEditing();
    
    public boolean isILEditing();

    boolean isPrimary();

    boolean isEmbedded();

    /**
     * The returned GenericAssembler exposes getDefinedPrimaryPageClass, the Java name of the
     * primary class.
     */
    public GenericAssembler getBuilder();

    public JavaGenerator getJavaBuilder();

    /**
     * Returns another FirstUseAssembler, so callers can move from one assembler to a related one
     * through the same interface.
     */
    public FirstUseAssembler getCaller();

    public Database getDatabase();

    public Dictionary getDictionary();

    public PRThread getThread();

    public StringMap getKeys();

    public String getIdentification();

    public String getJavaName();

    public CodeGenerator getCodeGenerator();   // returns the Java code generator

    /**
     * Maps a one-character type code to the name of a Java type, as a String.
     */
    public String getJavaTypeForPegaType(char pegaType);

    public ClipboardPage getDefinition();

    /**
     * Swaps in a different definition page; resetDefaultDefinition is the declared way back to the
     * default.
     */
    public void setOverrideDefinition(ClipboardPage override);
    
    public void resetDefaultDefinition();

    public ClipboardProperty getLocalParameters();

    public ClipboardProperty getParameters();

    public String getMethodName();

    public String getUniqueID(String suffix);

    public void addImport(String requestedImport);

    /**
     * Call this method to tell code generation that you need a reference to the
     * given class for compilation purposes; at compile time, the logic that indicates
     * that things have to be recompiled will automatically recompile this
     * rule assembly if the given class is changed.
     * @param classname The name of the class depended on.
     */
    public void noteClassDependence(String classname);

    /**
     * The two-argument form also takes the PageDescriptor the instance was reached through; the
     * form below takes only the keys.
     */
    public void noteInstanceUsed(StringMap keys, PageDescriptor pageDescriptor);

    public void noteInstanceUsed(StringMap keys);

    public void notePropertyUsed(String propertyName, String classname);

    /**
     * Like the overload above, plus the PageDescriptor the property belongs to.
     */
    public void notePropertyUsed(String propertyName, String classname, PageDescriptor pageDescriptor);

    /**
     * The String forms of addCode and addToSupport return a StringBuffer, while the ExpressionMap
     * forms return nothing and can throw FirstUseAssemblerException.
     */
    public StringBuffer addCode(String code);

    public StringBuffer addToSupport(String code);

    /**
     * FirstUseAssemblerException extends PRException and carries a message, optionally with a
     * cause.
     */
    public void addCode(ExpressionMap expressionMap)                   throws FirstUseAssemblerException;

    public void addCode(ExpressionMap expressionMap, String translator)  throws FirstUseAssemblerException;

    public void addCode(ExpressionMap expressionMap, String methodPrefix, PageDescriptor pageDescriptor) throws FirstUseAssemblerException;

    public void addToSupport(ExpressionMap expressionMap)              throws FirstUseAssemblerException;

    public void addToSupport(ExpressionMap expressionMap, String translator) throws FirstUseAssemblerException;


    // Expression handling

    public CodeGenerator getJavaForExpression(String text, ClipboardProperty step, CodeGenerator javaGenerator, boolean addCode);

    /**
     * The extra popupSubjectUsed flag is the only difference from the four-argument form; addCode
     * selects whether the result is also added to the code being assembled.
     */
    public CodeGenerator getJavaForExpression(String text, ClipboardProperty step, CodeGenerator javaGenerator, boolean addCode, boolean popupSubjectUsed);

    public CodeGenerator translateExpression(String expName, ClipboardProperty step, CodeGenerator javaGenerator, boolean addcode);
    
    public CodeGenerator translateExpression(String expName, ClipboardProperty step, CodeGenerator javaGenerator, boolean addcode, boolean popupSubjectUsed);

    /**
     * Returns the translated block as a String and also takes a caller-supplied list of error
     * strings.
     */
    public String translateCodeBlock(String code, Map<String, ClipboardPage> thunremap, boolean isStatic, List<String> errors);

    public String preprocessExpression(String expression);

    public String preprocessExpression(String expression, CodeGenerator javaGenerator, List unixshells);

    public PageDescriptor getStepPage();

    /**
     * The throwIfNotFound flag lets the caller choose between an exception and some other outcome
     * when pageName is unknown.
     */
    public PageDescriptor getPageDescriptor(String pageName, boolean throwIfNotFound);

    public PageDescriptor getPrimaryDescriptor();

    public void pushStepPage(String pageName, boolean isForStepPage);
    /**
     * The four-argument form names the class and says whether the page is primary and whether it
     * is global, matching the flags of createPageDescriptor.
     */
    public void pushStepPage(String classname, String pageName, boolean isPrimary, boolean stepPageGlobal);
    public void popStepPage();

    public RulesetContext getEditContext();

    public ClipboardPage getRuleBasis();

    /**
     * Lets a caller test for a rule basis before calling getRuleBasis.
     */
    public boolean haveRuleBasis();

    public StringExpression newStringExpression();
    public StringExpression newStringExpression(StringExpression expression);
    public StringExpression newStringExpression(String contents, boolean simpleString);

    public boolean addErrorMessages(ClipboardProperty message_s, CodeGenerator javaGenerator);

    /**
     * Callers must catch or declare each of the seven checked database exceptions listed here.
     */
    public ClipboardPage openRule(StringMap ruleKeys, boolean forceExternal) throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;

    public void addKnownPageDescriptor(String className, String pageName);
    
    /**
     * getStringCodeGenerator, the boolean variant and their WithVariable forms each return a
     * separate CodeGenerator, alongside getCodeGenerator and getCodeGeneratorInstance.
     */
    public CodeGenerator getStringCodeGenerator();
    
    public CodeGenerator getStringWithVariableCodeGenerator();
    
    public CodeGenerator getBooleanCodeGenerator();
    
    public CodeGenerator getBooleanWithVariableCodeGenerator();
    
    public boolean isDeclarativeRule();
    
    public boolean isDeclarativeInvoked();
    
    public void setDeclarativeRule(boolean declarativeRule);
    
    public void setDeclarativeInvoked(boolean declarativeInvoked);
    
    public boolean isMyStepPageChecked();
    
    public void setMyStepPageChecked(boolean isChecked);
    
    public String generateJavaForPropertySet( ClipboardProperty source, ClipboardProperty target ); 

    /**
     * Returns an array of Strings rather than one String; checkProp is passed in with the
     * reference property and local variable name.
     */
    public String []generateStepPageReference( ClipboardProperty refProp, String localVar, boolean checkProp );
    
    /**
     * The declarative reference lists are raw Lists, so element types are not checked at compile
     * time.
     */
    public List getWhenChangeDeclarativeReferences();
    
    public List getWillChangeDeclarativeReferences();
    
    public void setWhenChangeDeclarativeReferences( List references );
    
    public void setWillChangeDeclarativeReferences( List references );
    
    /**
     * focusOnSupport and restoreFocus have no parameters, so the assembler itself holds which
     * buffer is current between the two calls.
     */
    public void focusOnSupport();
    
    public void restoreFocus();
    
    public boolean checkWhenInstance(String classname, String pgName, String prefix, ClipboardProperty steps);
    
    /**
     * Takes the same parameters as checkWhenInstance and returns a boolean result in the same way.
     */
    public boolean checkModelInstance(String classname, String pgName, String prefix, ClipboardProperty steps);
    
    CodeGenerator getCodeGeneratorInstance();
    
    void setCurrentRepeatType(String type);
    
    public String getClassForPage(String pageName, boolean useStepPage);
    
    
    /**
     * addMethod returns a plain IMethod, while createMethod returns an IGeneratedMethod, which
     * extends IMethod.
     */
    public IMethod addMethod(String methodName);

    /**
     * Text for the new method goes in through put, and close completes it and returns its name in
     * the source.
     */
    public IGeneratedMethod createMethod(String methodType, boolean withName);
    
    public IGeneratedMethod createMethod(String methodType, boolean withName, String prefix);

    public String getMethodNameForKey(String activityKey);

    public void summarizeGeneratedMethods(String className);
    
    /**
     * These mirror ICodeBuffer and return it, so calls can be chained, for example
     * increaseIndent().emitln(text).
     */
    public ICodeBuffer setIndentLevel(int level);
    public ICodeBuffer setIndentContent(String text);
    public ICodeBuffer increaseIndent();
    public ICodeBuffer increaseIndent(int amount);
    public ICodeBuffer decreaseIndent();
    public ICodeBuffer decreaseIndent(int amount);
    public ICodeBuffer emit(String text);
    public ICodeBuffer emitln(String text);
    public ICodeBuffer emitEscaped(String text);
    public ICodeBuffer emitEscapedln(String text);
    public ICodeBuffer emitCSF(String text);
    public ICodeBuffer emitCSFln(String text);
    
    /**
     * The AS variants repeat the indent and emit set above as a second family, with extra const,
     * raw and csf forms.
     */
    public ICodeBuffer setIndentLevelAS(int level);
    public ICodeBuffer setIndentContentAS(String text);
    public ICodeBuffer increaseIndentAS();
    public ICodeBuffer increaseIndentAS(int amount);
    public ICodeBuffer decreaseIndentAS();
    public ICodeBuffer decreaseIndentAS(int amount);
    public ICodeBuffer emitAS(String text);
    public ICodeBuffer emitASln(String text);
    public ICodeBuffer emitASconst(String text);
    public ICodeBuffer emitASconstln(String text);
    public ICodeBuffer emitASraw(String text);
    public ICodeBuffer emitAScsf(String text);
    
    PageDescriptor createPageDescriptor(String className, String pageName, boolean isPrimary, boolean isEmbedded);
    /**
     * Same as the four-argument form with an isStepPageGlobal flag added.
     */
    PageDescriptor createPageDescriptor(String className, String pageName, boolean isPrimary, boolean isEmbedded, boolean isStepPageGlobal);

    public boolean noInlining();
    
    /**
     * Unlike the CodeGenerator-returning overloads, this form returns Object and declares the
     * broad Exception.
     */
    public Object translateExpression(String text, ClipboardProperty p, CodeGenerator j) throws Exception;
    
    public IRuleAssembly getRuleAssembly();

}
