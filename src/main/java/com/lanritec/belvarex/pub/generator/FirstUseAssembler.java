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
 * Interface for the FirstUseAssembler
 */
public interface FirstUseAssembler
{
  /**
   * Registers this file's revision string when the interface is initialised.
   */
  public final String VERSION = ModuleVersion.register ("$Id: FirstUseAssembler.java 162823 2015-11-11 20:22:54Z RileyBrooks $");

  /**
   * Is this assembly running within runtime code generation?
   * @return true if running within runtime code generation
   */
  public boolean isRuntime();
  
  /**
   * Reports whether assembly is currently generating thunk code.
   */
  public boolean getInThunkGeneration();
  
  
  /**
   * Is this FirstUseAssembly running within rule editing?
   * @return true if rules are being edited
   */
  public boolean isEditing();
  
  /**
   * Is this FirstUseAssembly running within a GenericStandardRuleComposer?
   * @return true if rules are being edited
   */
  public boolean isILEditing();
  
  
  /**
   * Is this FirstUse assembly the primary alternative? Some FUA are embedded
   * and only report primary errors with secondary and tertiary strings.
   * @return true if this is the primary compilation
   */
  public boolean isPrimary();
  
  /**
   * Gets a boolean value indicating whether this is an embedded method in a surrounding informal language expression
   * @return true if this generator is embedded
   */
  boolean isEmbedded();
  
  /**
   * Get the builder
   */
  public GenericAssembler getBuilder();


  /**
   * Get the builder as a JavaBuilder
   */
  public JavaGenerator getJavaBuilder();
   
  /**
   * @return the caller of this assembler
   */
  public FirstUseAssembler getCaller();
  
  /**
   * Get the Database object
   */
  public Database getDatabase();

  /**
   * Get the Dictionary output
   */
  public Dictionary getDictionary();

  /**
   * Get current PRThread
   */
  public PRThread getThread();

  
  /**
   * Get keys
   */
  public StringMap getKeys();

  /**
   * Get instance identification.
   */
  public String getIdentification();

  
  /**
   * Get the Java object that is gradually being filled by an assembly
   */
  public String getJavaName();

  /**
   * Get the current Java expression
   */
  public CodeGenerator getCodeGenerator();

  /**
   * Translates a BelvaRex type reference to a Java reference
   * @param aType
   * @return the Java type
   */
  public String getJavaTypeForPegaType(char aType);
  
  
  /**
   * Get the rule being assembled
   */
  public ClipboardPage getDefinition();

  /** Set a new clipboard rule (definition page) as the current clipboard
   * Usually this is NOT needed as the calling FirstUseAssembler has already
   * set the new ClipboardRule object.  It is only used in extreme
   * cases when we need to switch to an "embedded" ClipboardRule 
   */
  public void setOverrideDefinition(ClipboardPage aNewDef);
  
  /**
   * Reset the definition back to the enclosed builder's definition.
   */
  public void resetDefaultDefinition();
  
  /**
   * Get the local properties of the rule
   */
  public ClipboardProperty getLocalParameters();

  /**
   * Get the created parameters of the rule
   */
  public ClipboardProperty getParameters();

  /**
   * Get the name of the method being generated
   */
  public String getMethodName();


  /**
   * Get a unique id for a new variable
   * @param aName is the intended name of the variable
   * @return The unique name of the variable
   */
  public String getUniqueID(String aName);

  
  /**
   * Add an import to the Java
   */
  public void addImport(String import_);

  /**
   * Add an class dependence to the library
   */
  public void noteClassDependence(String name_);

  /**
   * Add an instance to those used, automatically including associated properties
   * The descriptor is used to discover any properties that also need to be included.
   * @param inKey_ is the instance keys
   * @param aDescriptor is the descriptor if this instance is referenced by name
   */
  public void noteInstanceUsed(StringMap inKey_, PageDescriptor aDescriptor);

  /**
   * Add a instance to those used, automatically including associated properties
   * @param inKey_ is the instance keys
   */
  public void noteInstanceUsed(StringMap inKey_);

  /**
   * Add a property to those used, automatically including associated instance
   */
  public void notePropertyUsed(String name_, String inKey_);

  /**
   * Add a property to those used, automatically including associated instance
   * @param aName is the name for the property
   * @param aInstanceDescriptor is a descriptor to the instance for the property
   * @param aPageDescriptor is the page descriptor for the property
   */
  public void notePropertyUsed(String aName, String aInstanceDescriptor, PageDescriptor aPageDescriptor);
  
  /**
   * @return The current code buffer
   */     
  public StringBuffer addCode(String aCode);
  
  /**
   * @return The current support buffer
   */     
  public StringBuffer addToSupport(String aCode);
  
  
  /**
   * Get the corresponding java code for this expression (in informal language)
   * assuming that the primary page reference is correct
   */       
  public void addCode(ExpressionMap aExpressionMap) throws FirstUseAssemblerException;
  
  /**
   * Get the corresponding java code for this expression (in informal language)
   * for the given page reference and required property
   */       
  public void addCode(ExpressionMap aExpressionMap, String aPropertyReference) throws FirstUseAssemblerException;
  
  /**
   * Get the corresponding java code for this expression (in informal language)
   * for the given page reference and required property
   */       
  public void addCode(ExpressionMap aExpressionMap, String aPropertyReference, PageDescriptor aPageDescriptor) throws FirstUseAssemblerException;
  
  /**
   * Get reference to the initialization code of FUA.
   */       
  public void addToSupport(ExpressionMap aExpressionMap) throws FirstUseAssemblerException;
  
  /**
   * Get reference to the initialization code of FUA.
   */       
  public void addToSupport(ExpressionMap aExpressionMap, String aPropertyReference) throws FirstUseAssemblerException;
  
  
  /**
   * Get the corresponding java code for this existing expression (in Java)
   * for the primary (Whole rule) page reference 
   */       
  public CodeGenerator getJavaForExpression(String aExpressionName, ClipboardProperty aPage, CodeGenerator aGenerator, boolean aHasMeta);
 
  /**
   * Get the corresponding java code for this existing expression (in Java)
   * for the named page reference
   */       
  public CodeGenerator getJavaForExpression(String aExpressionName, ClipboardProperty aPage,CodeGenerator aGenerator, boolean aChecked, boolean aHasMeta);
  
  /**
   * Translate the given expression (name) without being sure that it goes to Java
   * or PL.  Rather we return a Code Generator which should just have a name ie. var in it
   * whose value IS the expression (name) requested.
   * The generator can also hold errors and the like to be reported by the caller and any
   * other information generally held by a code generator.
   * Use this if and only if you want a single "name" back rather than a Java object.
   */
  public CodeGenerator translateExpression(String aExpressionName, ClipboardProperty aNamedProperty, CodeGenerator aGenerator, boolean aTest);
  
  /**
   * Translate the given expression (name) without being sure that it goes to Java
   * or PL.  Rather we return a Code Generator which should just have a name ie. var in it
   * whose value IS the expression (name) requested.
   * The generator can also hold errors and the like to be reported by the caller and any
   * other information generally held by a code generator.
   * Use this if and only if you want a single "name" back rather than a Java object.
   */
  public CodeGenerator translateExpression(String aExpressionName, ClipboardProperty aNamedProperty, CodeGenerator aGenerator, boolean aChecked, boolean aTest);
  

  /**
   * Translate a block of code from BelvaRex to Java. This is done for code that
   * can't be reduced to an expression.
   * 
   * @param aExpressionName the block of code
   * @param aNamedProperty the pages that are to be encountered in the block of code
   * @param aPeekBelvaRex
   * @param aErrors is filled with any errors generated.
   */
  public String translateCodeBlock (String aExpressionName, Map<String,ClipboardPage> aNamedProperty, boolean aPeekBelvaRex, List<String> aErrors);


  /**
   * Pre process the expression for some internal use
   */
  public String preprocessExpression(String aExpression);


  /**
   * Pre process the expression for some internal use
   */
  public String preprocessExpression(String aExpression,CodeGenerator aGenerator, List aMsgs);

  /**
   * Get the page that is the current step page
   */
  public PageDescriptor getStepPage();

  /**
   * Get the current page descriptor for a particular page
   */
  public PageDescriptor getPageDescriptor(String aPageName, boolean aNullException);

  /**
   * Get the descriptor that maps to the primary clipboard.
   */
  public PageDescriptor getPrimaryDescriptor();


  /**
   * Set the step page to be used by the algorithm
   */
  public void pushStepPage(String aStepPage, boolean aForce);


  /**
   * Set the step page to be used by the algorithm
   */
  public void pushStepPage(String aPageName, String aPageClass, boolean aPageList, boolean aPageGroup);


  /**
   * Remove the last step page from the stack
   */
  public void popStepPage();


  /**
   * Get the rules context to be used for retrieving rules during editing.
   */
  public RulesetContext getEditContext();

  // Get the rule basis
  public ClipboardPage getRuleBasis();
  
  // Is there a rule basis
  public boolean haveRuleBasis();
  

  /**
   * @return a new string expression ready for use
   */
  public StringExpression newStringExpression();
  
  /**
   * @return a new string expression ready for use
   */
  public StringExpression newStringExpression(StringExpression aStringExpression);
  
  
  /**
   * @return a new string expression ready for use
   */
  public StringExpression newStringExpression(String aStringConstant, boolean aCorrectForJava);
  

  /**
   * Check the error messages in any generator and report on any errors found.
   * @param aPage is updated with the editing errors.
   * @param aGen is a generator generated for the current rule.
   * @return true if there are any errors.
   */
  public boolean addErrorMessages(ClipboardProperty aPage, CodeGenerator aGen);
  

  /**
   * Open a rule in the given context
   */
  public ClipboardPage openRule(StringMap aKeys, boolean aExtended) throws BadClassDefinitionException, ConfigurationException,MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException;
  

  /**
   * Keep track of a page now known as having a specific page class
   * 
   * @param aPageName
   * @param aClassName
   */
  void addKnownPageDescriptor(String aPageName, String aClassName);
  


  /**
   * this method will return the code generator to generate string code.
   */
  public CodeGenerator getStringCodeGenerator();
  
  /**
   * @return the code generator to generate string code with variable.
   **/ 
  public CodeGenerator getStringWithVariableCodeGenerator();
  
  /**
   * @return the code generator to generate boolean code.
   **/ 
  public CodeGenerator getBooleanCodeGenerator();
  
  /**
   * @return the code generator to generate boolean code with variable.
   **/
  public CodeGenerator getBooleanWithVariableCodeGenerator();
  
  /**
   * Check to see if this is a declarative rule
   * @return true if this is a declarative rule
   */
  boolean isDeclarativeRule();
  
  /**
   * Companion flag to isDeclarativeRule, set through setDeclarativeInvoked.
   */
  boolean isDeclarativeInvoked();
  
  /**
   * Set the declarative rule flag
   */
  void setDeclarativeRule(boolean aDeclarativeRule);
  
  /**
   * Sets the flag read by isDeclarativeInvoked.
   */
  void setDeclarativeInvoked(boolean aDeclarativeInvoked);

  /**
   * Access to the mMyStepPageIsChecked hack flag
   * @return state of the mMyStepPageIsChecked hack flag
   */
  boolean isMyStepPageChecked();

  /**
   * Sets the flag read by isMyStepPageChecked.
   */
  void setMyStepPageChecked(boolean aMyStepPageIsChecked);
  
  /**
   * Generates code for a property set
   * @param aDestination is the property reference to update
   * @param aValueSource is a property reference whose value should be used 
   * @return the generated code
   */
  public String generateJavaForPropertySet(ClipboardProperty aDestination, ClipboardProperty aValueSource);

  /**
   * Generate step page code
   * @param aDest is the "Parameter" for the property (e.g. Param.Input)
   * @param aRef is the "reference" (.Input or FirstUse.Input)
   * @param aUseParameter is the parameter page
   * @return the segments of java code for the fetch of a step page
   */
  public String[] generateStepPageReference(ClipboardProperty aDest, String aRef, boolean aUseParameter);

  /**
   * Returns the List of DeclarativeReference objects associated with the When conditions on a property
   * when the when condition is declarative in nature (references other properties on other pages)
   * @return the list of declarative references
   */
  @SuppressWarnings("rawtypes")
  List getWhenChangeDeclarativeReferences();

  /**
   * Returns the List of DeclarativeReference objects associated with a willChangeSetterCall
   * @return the list of declarative references
   */
  @SuppressWarnings("rawtypes")
  List getWillChangeDeclarativeReferences();
  
  /**
   * Sets the List of DeclarativeReference objects associated with the generation of code for the When conditions for this code generator
   * 
   * @param aReferences
   */
  @SuppressWarnings("rawtypes")
  void setWhenChangeDeclarativeReferences(List aReferences);

  /**
   * Sets the List of DeclarativeReference objects associated with a willChangeSetterCall for this code generator
   * 
   * @param aReferences
   */
  @SuppressWarnings("rawtypes")  
  void setWillChangeDeclarativeReferences(List aReferences);
  /**
   * Marks the beginning of a section of code that is support code not linked to the primary generation of code
   */     
   void focusOnSupport();

  /**
   * Closes a section of code that is support code not linked to the primary generation of code
   */     
   void restoreFocus();
  
   
  /**
   * Encode a check when in the buffer
   * @param aName is the property being checked
   * @param aPageExpr
   * @param aClassName is the classname for the page reference
   * @param aStepPageName is the new step page to use.
   * @return the result of the check
   */
  public boolean checkWhenInstance(String aName, String aPageExpr, String aClassName, ClipboardProperty aStepPageName);

  
  /**
   * Encode a check model instance in the buffer
   * @param aApplies
   * @param aName is the model property being used.
   * @param aClassName is the classname for the page reference
   * @param aCurrentStepPage is the new step page to use.
   * @return the result of the check
   */
  public boolean checkModelInstance(String aApplies, String aName, String aClassName, ClipboardProperty aCurrentStepPage);
  
  
  /**
   * Return the (Revisable) code generator
   * NOTE:  The FirstUseAssembler is expected to create the class of CodeGenerator to be used 
   * and this method is used to return the appropriate instance of CodeGenerator
   */
  public CodeGenerator getCodeGeneratorInstance();
  /**
   * Indicate that the next property use has or does
   * not have a value reference
   * @param aName the next property to use
   */
  void setCurrentRepeatType(String aName);
  
  /**
   * Return the class of the given page name if it is known from the context
   * otherwise return the most general class allowed.
   */
  String getClassForPage(String aPageName, boolean aWorkword);
  
  /**
   * Registers a method under the given name in the generated output.
   */
  public IMethod addMethod(String aMethodName);
  
  /**
   * Creates a generated method. aMinStep is passed through to the implementation.
   */
  public IGeneratedMethod createMethod(String aMethodName, boolean aMinStep);

  /**
   * Same as the two-argument form, with an extra aRTName passed through.
   */
  public IGeneratedMethod createMethod(String aMethodName, boolean aMinStep, String aRTName);

  /**
   * Looks up the generated method name stored for a key.
   */
  public String getMethodNameForKey(String aMethodKey);


	/** This does a summing of the all output for one method.
	   	 * @param aMethod is the method to sum up.
	   	 */
   void summarizeGeneratedMethods(String aMethod);
  
   /**
    * The methods from here through emitAScsf mirror ICodeBuffer one for one. Each returns a
    * buffer, so calls can be chained.
    */
   ICodeBuffer setIndentLevel(int aLevel);

   ICodeBuffer setIndentContent(String aIndentContent);

   ICodeBuffer increaseIndent();

   ICodeBuffer increaseIndent(int aCount);

   ICodeBuffer decreaseIndent();

   ICodeBuffer decreaseIndent(int aCount);

   ICodeBuffer emit(String aJavaCode);

   ICodeBuffer emitln(String aCodeLine);

   ICodeBuffer emitEscaped(String aCode);

   ICodeBuffer emitEscapedln(String aCodeLine);

   ICodeBuffer emitCSF(String aCode);

   ICodeBuffer emitCSFln(String aCodeLine);

   /**
    * The AS variants act on the support buffer and its own indent level, separate from the main
    * code buffer.
    */
   ICodeBuffer setIndentLevelAS(int aLevel);

   ICodeBuffer setIndentContentAS(String aIndentContent);

   ICodeBuffer increaseIndentAS();

   ICodeBuffer increaseIndentAS(int aCount);

   ICodeBuffer decreaseIndentAS();

   ICodeBuffer decreaseIndentAS(int aCount);

   ICodeBuffer emitAS(String aString);

   ICodeBuffer emitASln(String aString);

   ICodeBuffer emitASconst(String aString);

   ICodeBuffer emitASconstln(String aString);

   ICodeBuffer emitASraw(String aString);

   ICodeBuffer emitAScsf(String aString);
   
   /**
    * Two overloads that differ only in their trailing booleans. Check the argument count and order
    * carefully, because swapping flags compiles without error.
    */
   public PageDescriptor createPageDescriptor(String aFullPath, String aClass, boolean aFullUpdate, boolean aPagesClass);
   public PageDescriptor createPageDescriptor(String aPagePath, String aClass, boolean aLoop, boolean aGroup, boolean aCheckPoint);
   
   /**
    * Reports whether the assembler is to avoid inlining generated code.
    */
   public boolean noInlining();
   
 /**
  * Translate an expression into an Object (which when formatted as a String will be Java)
  * @param aExpressionString   The expression to translate
  * @param aClipboard          The clipboard that this expression is being generated within
  * @param aCodeGenerator      The generator being used by callers.
  * 
  * 
  * @return A single component.   Should only throw an exception for serious errors
  */
 public Object translateExpression(String aExpressionString, ClipboardProperty aClipboard, CodeGenerator aCodeGenerator) throws Exception;
  
  /**
   * Returns the rule assembly this assembler works for.
   */
  public IRuleAssembly getRuleAssembly();
}
