/*
 * Declares the operations any assembler implementation must supply. It has no method bodies, so
 * all behaviour lives in implementing classes. The methods work over state held by the
 * implementation and fall into groups: definition and key accessors, dependency notes taking a
 * StringMap, PageDescriptor or RuleDependencyInformation, expression translation returning
 * CodeGenerator or GeneratedCode, and text output through ICodeBuffer indent and emit methods.
 * Page context is carried by push and pop methods for step pages and scoped contexts, and the
 * signatures leave it to callers to balance them. getManager hands out the FUAManager, whose
 * getCodeBuffer returns the CodeBuffer subtype rather than the ICodeBuffer returned here.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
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
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.GenericAssembler;
import com.lanritec.belvarex.pub.generator.GenericAssemblerValidator;
import com.lanritec.belvarex.pub.generator.ICodeBuffer;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.codegeneration.il.ILGenerationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Assembler interface for new and original assemblers
 *
 */
public interface AssemblerBase
{
  /**
   * Interface fields are implicitly public, static and final. The value comes from a call to
   * ModuleVersion.register, so it is not a compile-time constant. It is computed when the
   * interface is initialized, which happens on first use of this field and not when an
   * implementing class is loaded, because the interface declares no default methods.
   */
  static final String VERSION = ModuleVersion.register("$Id: AssemblerBase.java 183948 2016-03-28 08:56:19Z DevUserA $");

  public EngineClassDefinition.I getDefiningClass();
  /**
   * Returns the same type as getDefiningClass. With setEffectiveDefiningClassFromDefinition, this
   * lets an implementation keep an effective class apart from the one passed to
   * setDefininingClass.
   */
  public EngineClassDefinition.I getEffectiveDefiningClass();
  public void setEffectiveDefiningClassFromDefinition();

  public void setDefininingClass( EngineClassDefinition.I eclsDefiningClass);
  public boolean isRuntime();
  public boolean isEditing();
  public boolean isILEditing();
  public boolean isPrimary();
  public boolean isEmbedded();
  public GenericAssembler getBuilder();
  /**
   * Both timing getters return a double array; its length and units are left to the
   * implementation.
   */
  public double[] getDeltaJavaAssembleTime();
  public double[] getDeltaJavaCompileTime();
  public GenericAssemblerValidator getGenericAssemblerValidator();
  public JavaGenerator getJavaBuilder();
  public FirstUseAssembler getCaller();
  public Database getDatabase();
  public StringMap getKeys();
  public String getAspect();
  public String getIdentification();
  public String getTempJavaName();
  public void setOverrideDefinition( ClipboardPage overrideDef );
  public void resetDefaultDefinition();
  public ClipboardPage getDefinition();
  public ClipboardPage getDefinition0();
  public String getPackageQualifierName();
  public String getMethodName();
  public String getUniqueID( String prefix );
  public int resetUniqueId( int newID );
  public String getGlobalUniqueID( String prefix );
  public void addImport( String importName );
  public void noteInstanceUsed( StringMap instanceKeys );
  public void noteInstanceUsed( StringMap instanceKeys, PageDescriptor page );
  public void noteInstanceUsed( RuleDependencyInformation ruleInfo );
  /**
   * Both parameters are Strings, so swapping them still compiles. Here the property name comes
   * first and the class second, which is the reverse of FUAManager.notePropertyUsed.
   */
  public void notePropertyUsed( String propertyName, String appliesToClassName, PageDescriptor page );
  public void notePropertyUsed( String propertyName, String appliesToClassName );
  public void noteDeclarativePropertyUsed( String propertyName, String pageContext );
  /**
   * The String form returns a StringBuffer and declares no exception, while the ExpressionMap
   * forms return nothing and declare FirstUseAssemblerException. Neither String nor ExpressionMap
   * can be a subtype of the other, so a bare null argument matches both one-argument overloads and
   * will not compile without a cast.
   */
  public StringBuffer addCode( String code );
  /**
   * addToSupport splits the same way as addCode: the String form returns a StringBuffer, the
   * ExpressionMap forms declare FirstUseAssemblerException, and a bare null argument is just as
   * ambiguous.
   */
  public StringBuffer addToSupport( String code );
  public void addCode( ExpressionMap map ) throws FirstUseAssemblerException;
  public void addCode( ExpressionMap map, String methodName )
    throws FirstUseAssemblerException;
  public void addCode( ExpressionMap map, String methodName, PageDescriptor page )
    throws FirstUseAssemblerException;
  public void addToSupport( ExpressionMap map ) throws FirstUseAssemblerException;
  public void addToSupport( ExpressionMap map, String methodName )
    throws FirstUseAssemblerException;
  public void generateUsedRuleSet();
  public PageDescriptor getStepPage();
  public PageDescriptor getPageDescriptor( String pageName, boolean wantIt );
  public String getClassForReferenceToPage( Assembler rb, String page, boolean proposedNewPage );
  public String guessPageClass( Assembler rb, String pageName,
                                boolean proposedNewPage, String msg );
  public String guessPageClassReturningNullOnUnknown( Assembler rb, String pageName,
                                                      boolean proposedNewPage, String msg );
  public void addKnownPageDescriptor( String pageName, String className );
  public PageClassLists getNormalizePagesAndClasses();
  public PageClassLists createAndPopulateNormalizedPagesAndClasses(ClipboardProperty propSource);
  public void clearNormalizedPagesAndClasses();
  public PageDescriptor getPrimaryDescriptor();
  /**
   * The three pushStepPage overloads (by name, by name and class, and by descriptor further down)
   * share one popStepPage that takes no arguments. Nothing in the signatures ties a pop to the
   * push it undoes.
   */
  public void pushStepPage( String pageName, boolean gotIt );
  public void pushStepPage( String pageName, String className, boolean gotIt, boolean addPage );
  public void popStepPage();
  public ClipboardPage getRuleBasis();
  public boolean haveRuleBasis();
  public StringExpression newStringExpression();
  public StringExpression newStringExpression( StringExpression oldString );
  public StringExpression newStringExpression( String oldString, boolean isLiteral );
  public void finishCtor( IExecutable executable, String ldef );
  public StringBuffer getCacheKey();
  public StringBuffer getRootJavaClassName();
  public String getLogHelperKey();

  /**
   * Takes no arguments and returns nothing, so it works only from state the implementation already
   * holds and leaves its result in that state.
   */
  public void assemble() throws FirstUseAssemblerException;

  public void generateCodeToCreateTemplateRuleChooser( String targetType );
  /**
   * These accessors use the raw java.util.Map type, so values read from them are Object and need
   * casts. Assigning the result to a parameterised Map variable draws an unchecked-conversion
   * warning.
   */
  public java.util.Map getLocalizedStrings();
  public void setLocalizedStrings( java.util.Map localizedStrings );
  public java.util.Map getPropertyDefinitions();
  public void setPropertyDefinitions( java.util.Map propertyDefinitions );
  public java.util.Map getStreamProperties();
  public void setStreamProperties( java.util.Map streamProperties );
  public String writeStreamProperties();
  public String writeLocalizedStrings();
  public String writePropertyDefinitions();

  public void getClassName( String pageName ) throws FirstUseAssemblerException;
  public int setVersion( ClipboardPage ruleDef );
  /**
   * Both setVersion forms return an int, but only this array form declares
   * FirstUseAssemblerException.
   */
  public int setVersion( ClipboardPage[] ruleDefs )
    throws FirstUseAssemblerException;
  public void getRules() throws FirstUseAssemblerException;
  public void getRules( PageDescriptor page ) throws FirstUseAssemblerException;
  public String getCode( StringBuffer primaryCode ) throws FirstUseAssemblerException;
  public void checkPromptedPages( String invocationContext );
  /**
   * Each of the three class-header methods returns nothing and takes the StringBuffer being built.
   * Their output can reach the caller only by being written into that buffer or into the
   * implementation's state.
   */
  public void addClassContext( StringBuffer primaryCode );
  public void addClassHeader( StringBuffer primaryCode );
  public void addClassHeaderForFUAReusable( StringBuffer primaryCode );
  public String getClassSource( StringBuffer code, IExecutable executable )
    throws FirstUseAssemblerException;
  /**
   * Takes the class name and source as Strings and reports through the returned
   * JavaCompilationResults. Unlike getClassSource just above, it declares no exception.
   */
  public JavaCompilationResults compileClass( String className, String code );
  public Dictionary getDictionary();
  public RulesetContext getEditContext();
  public String getJavaName();
  public ClipboardProperty getLocalParameters();
  public ClipboardProperty getParameters();
  public ClipboardProperty getPagesAndClasses();
  public PRThread getThread();
  public void noteClassDependence( String className );
  public CodeGenerator getCodeGenerator();
  public CodeGenerator getStringCodeGenerator();
  public CodeGenerator getStringWithVariableCodeGenerator();
  public CodeGenerator getBooleanCodeGenerator();
  public CodeGenerator getBooleanWithVariableCodeGenerator();
  public String getJavaTypeForPegaType( char charPegaType );
  /**
   * The getJavaForExpression overloads differ in the third argument: none, a CodeGenerator or a
   * GeneratedCode, followed by mustExist and an optional trailing boolean.
   */
  public GeneratedCode getJavaForExpression( String pegaCode, ClipboardProperty param, boolean mustExist );
  public GeneratedCode getJavaForExpression( String pegaCode, ClipboardProperty param, boolean mustExist, boolean isLocal );
  public GeneratedCode getJavaForExpression( String pegaCode, ClipboardProperty param, CodeGenerator result, boolean mustExist );
  public GeneratedCode getJavaForExpression( String pegaCode, ClipboardProperty param, CodeGenerator result, boolean mustExist, boolean isLocal );
  public GeneratedCode getStringForExpression( String pegaCode, ClipboardProperty paramList, boolean mustExist );
  public GeneratedCode getStringForExpression( String pegaCode, ClipboardProperty paramList, boolean mustExist, boolean isLocal );
  /**
   * The Java and String variants return GeneratedCode, but these Boolean variants return
   * CodeGenerator.
   */
  public CodeGenerator getBooleanForExpression( String pegaCode, ClipboardProperty param, boolean mustExist );
  public CodeGenerator getBooleanForExpression( String pegaCode, ClipboardProperty param, boolean mustExist, boolean isLocal );
  public CodeGenerator getBooleanForExpressionWithVariable( String pegaCode, ClipboardProperty param, boolean mustExist );
  public GeneratedCode getJavaForExpression( String pegaCode, ClipboardProperty param, GeneratedCode result, boolean mustExist );
  /**
   * The trailing boolean here is named checkExistence, whereas in the five-argument CodeGenerator
   * overload the same position is isLocal. Passing the wrong flag compiles without complaint.
   */
  public GeneratedCode getJavaForExpression( String pegaCode, ClipboardProperty param, GeneratedCode result, boolean mustExist, boolean checkExistence );
  public CodeGenerator translateExpression( String pegaCode, ClipboardProperty param, CodeGenerator result, boolean mustExist );
  public CodeGenerator translateExpression( String pegaCode, ClipboardProperty param, CodeGenerator result, boolean mustExist, boolean isLocal );
  /**
   * Unlike the expression methods, this takes pages and classes as a Map from String to
   * ClipboardPage instead of a ClipboardProperty, and takes a List of String errors instead of a
   * CodeGenerator.
   */
  public String translateCodeBlock( String pegaCode,
                                    Map<String, ClipboardPage> pagesAndClasses,
                                    boolean mustExist,
                                    List<String> errors );
  public String preprocessExpression( String pegaCode );
  /**
   * The errors parameter is a raw List, unlike the List<String> taken by translateCodeBlock, so
   * its elements are untyped.
   */
  public String preprocessExpression( String pegaCode, CodeGenerator result, List errors );
  public boolean addErrorMessages( ClipboardProperty param, CodeGenerator result );

  /**
   * Takes rule keys as a StringMap and declares seven exception types from the database package.
   * No common supertype is declared, so callers list or catch each one.
   */
  public ClipboardPage openRule( StringMap keys, boolean report )
    throws BadClassDefinitionException, ConfigurationException,
    MultipleCircumstancePropertiesException, MultipleRuleVersionException,
    BadInputException, BadInstanceDataException, DatabaseException;
  // DECLARATIVE
  public boolean isDeclarativeRule();

  public void setDeclarativeInvoked( boolean flag );

  public boolean isDeclarativeInvoked();

  public void setDeclarativeRule( boolean flag );

  public String getDeclarativePageContext();

  public void setDeclarativePageContext( String pageName );

  @Deprecated
  public boolean getLocatePageSupported();

  @Deprecated
  public void setLocatePageSupported( boolean flag );

  @Deprecated
  public String getLocatePageMethodName();

  @Deprecated
  public void setLocatePageMethodName( String pageName );

  @Deprecated
  public void generateLocatePageCode( ClipboardProperty plProperty, boolean simplePropertyName );

  /**
   * These return CodeGenerator just like getStringCodeGenerator and its siblings; the signatures
   * do not say whether the two groups return shared or new instances.
   */
  public CodeGenerator getStringTypeInstance();

  public CodeGenerator getBooleanTypeInstance();

  public CodeGenerator getBooleanTypeWithVariableInstance();
  @Deprecated
  public boolean isLocateMethodRequired();
  // END DECLARATIVE

  // DECLARATIVE
  public boolean isMyStepPageChecked();
  public void setMyStepPageChecked( boolean flag );
  public void setDeclarativeTarget( CodeGenerator generator );
  public CodeGenerator getDeclarativeTarget();
  public String generateJavaForPropertySet( ClipboardProperty dest, ClipboardProperty parameter );
  public void analyzePropertySet(ClipboardProperty dest, ClipboardProperty parameter );
  public List getWhenChangeDeclarativeReferences();
  public List getWillChangeDeclarativeReferences();
  public void setWhenChangeDeclarativeReferences( List whenChangedRefs );
  public void setWillChangeDeclarativeReferences( List whenChangedRefs );
  /**
   * focusOnSupport and restoreFocus are declared with identical signatures on CodeBuffer and
   * FUAManager as well; nothing in these interfaces makes one forward to another.
   */
  public void focusOnSupport();
  public void restoreFocus();
  public boolean checkWhenInstance( String whenName, String appliesTo, String unqualifiedClass, ClipboardProperty parameters );
  /**
   * Returns a boolean and takes no assembler, whereas FUAHelper.checkModelInstance takes the
   * assembler first and returns a ClipboardPage.
   */
  public boolean checkModelInstance( String modelName, String appliesTo, String unqualifiedClass, ClipboardProperty parameters );
  public CodeGenerator getCodeGeneratorInstance();

  public void generateInit();

  public void generateDestroy();

  public void generateMayStart();

  public String getCurrentRepeatType();

  public void setCurrentRepeatType( String type );

  public String getClassForKnownPage( String pageName );

  public RuleTraceInfo getRuleTraceInfo();

  public boolean isStackEmpty();
  // END DECLARATIVE

  public boolean validateLiteralClassName( ClipboardProperty parameters, String literalValue );

  public String getKeyNameForDefinition( PRThread thread, ClipboardPage definition );

  /**
   * The concrete raw HashMap type is used, so setInlinedBlocks accepts no other Map implementation
   * at compile time, and values read back are Object.
   */
  public HashMap getInlinedBlocks();

  public void setInlinedBlocks( HashMap inlinedBlocks );

  public PageDescriptor detectPageInPagesAndClasses( PropertyReference.I ref );
  public String formatAsJavaString( String rawText );

  public String formatAsJavaAndHTMLString(String rawText);

  public GeneratedCode createGeneratedCode();
  /**
   * Apart from the last getter in this group, which takes a String name, each type-code getter
   * takes no arguments and returns a TypeCodesJava or TypeCodesPega value.
   */
  public TypeCodesJava getJavaTypeCodeStringBuffer();
  public TypeCodesJava getJavaTypeCodeClipboardProperty();
  public TypeCodesJava getJavaTypeCodeString();
  public TypeCodesJava getJavaTypeCodeInt();
  public TypeCodesJava getJavaTypeCodeLong();
  public TypeCodesJava getJavaTypeCodeClipboardPage();
  public TypeCodesJava getJavaTypeCodeBigDecimal();
  public TypeCodesJava getJavaTypeCodeBool();
  public TypeCodesJava getJavaTypeCodeDate();
  public TypeCodesJava getJavaTypeCodeDouble();
  public TypeCodesJava getJavaTypeCodeClipboardPropertyCollection();
  public TypeCodesPega getPegaTypeCodeText();
  public TypeCodesPega getPegaTypeCodeIncludedPage();
  public TypeCodesPega getPegaTypeCodeClipboardPropertyCollection();
  public TypeCodesPega getPegaTypeCodeFromName( String name );

  public void setAspect(String aspect, String aspectIdentification);
  public void setBuilder( GenericAssembler builder);
  public void setInAccess(boolean inAccess);
  public FUAManager getManager();
  public Object[] getDefinitions();
  public boolean isTransientRuleImpl();
  public void setTransientRuleImpl(boolean transientRuleImpl);
  public void setInThunkGeneration( boolean inThunkGeneration );
  public boolean getInThunkGeneration();
  public int getIndex();
  public void setInlining(boolean value);
  public boolean isInlining();
  public int getRuleAPIVersion();
  /**
   * The value parameter is Object and args is a raw List, so neither is type-checked at the call
   * site.
   */
  public ReferenceInformation createReferenceInformation( String key, int access,Object value, List args);
  public void setDefinitions(Object[] defs);
  public void setKeys(StringMap keys);
  public void setManager(FUAManager manager);

  public boolean canInlineIfExtensionRule();

  /**
   * pushScopedContext takes a Map from String to String and popScopedContext takes nothing.
   * pushScopeAsStep returns a boolean, which pushStepPage does not.
   */
  public void pushScopedContext(Map<String, String> contextMap);
  public void popScopedContext();
  public boolean pushScopeAsStep( String pageName, boolean gotIt );
  public PageDescriptor getScopedContext( String pageName );
  public boolean isAssemblingDeclarativePageContext();
  public void setAssemblingDeclarativePageContext( boolean flag );

  public ICodeBuffer getCodeBuffer();

  /**
   * Each indent and emit method returns an ICodeBuffer, so calls can be chained on the result.
   * getCodeBuffer above exposes only ICodeBuffer, while FUAManager.getCodeBuffer returns the
   * CodeBuffer subtype.
   */
  public ICodeBuffer setIndentLevel( int level );
  public ICodeBuffer setIndentContent( String content );
  public ICodeBuffer increaseIndent();
  public ICodeBuffer increaseIndent( int count );
  public ICodeBuffer decreaseIndent();
  public ICodeBuffer decreaseIndent( int count );

  public ICodeBuffer emit( String text );
  public ICodeBuffer emitln( String text );
  public ICodeBuffer emitEscaped( String text );
  public ICodeBuffer emitEscapedln( String text );
  public ICodeBuffer emitCSF( String text );
  public ICodeBuffer emitCSFln( String text );

  /**
   * The AS-suffixed group repeats the indent and emit methods under its own names and adds const,
   * raw and csf emit variants; these also return ICodeBuffer.
   */
  public ICodeBuffer setIndentLevelAS( int level );
  public ICodeBuffer setIndentContentAS( String content );
  public ICodeBuffer increaseIndentAS();
  public ICodeBuffer increaseIndentAS( int count );
  public ICodeBuffer decreaseIndentAS();
  public ICodeBuffer decreaseIndentAS( int count );

  public ICodeBuffer emitAS( String text );
  public ICodeBuffer emitASln( String text );
  public ICodeBuffer emitASconst( String text );
  public ICodeBuffer emitASconstln( String text );

  public ICodeBuffer emitASraw( String text );
  public ICodeBuffer emitAScsf( String text );

  public PageDescriptor createPageDescriptor( String pagesClass,
                                              String stepPageName,
                                              boolean isInDefinition,
                                              boolean isStepPrimary );

  /**
   * The three createPageDescriptor overloads differ only in how many String and boolean arguments
   * they take, so the compiler picks one by count alone. Same-typed arguments can be swapped
   * without error: the second String here is appliesToClass, but in the first overload it is the
   * step page name.
   */
  public PageDescriptor createPageDescriptor( String pageName,
                                              String appliesToClass,
                                              String className,
                                              boolean fromStep,
                                              boolean fromDefinition );

  public PageDescriptor createPageDescriptor( String openPageName,
                                              String appliesToClassName,
                                              String closePageName,
                                              boolean insideMethod,
                                              boolean fromStep,
                                              boolean fromDefinition );

  /**
   * Here the boolean is named addPage; the matching FUAManager.pushStepPage names its boolean
   * isDefinition.
   */
  public void pushStepPage( PageDescriptor descriptor, boolean addPage );
  public PageDescriptor getPageForAssembly();

  @Deprecated
  public boolean useElOptimizedCode();

  @Deprecated
  public void setUseElOptimizedCode( boolean queriedVal );

  /**
   * This three-argument form takes no mustExist flag, returns Object instead of CodeGenerator, and
   * declares ConfigurationParserException and ILGenerationException. Callers need a cast to use
   * the result as anything but Object.
   */
  public Object translateExpression(String pegaCode, ClipboardProperty paramList, CodeGenerator result)
    throws ConfigurationParserException, ILGenerationException;

  @Deprecated
  public boolean useIL();

  @Deprecated
  public void setUseIL(boolean queriedVal);

}
