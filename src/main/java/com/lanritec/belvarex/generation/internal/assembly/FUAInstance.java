/*
 * Generates, times and compiles the Java source for one assembled rule. getClassSource first loads
 * the rule's definitions by its keys (getRules), then runs getCode, which writes a method header
 * and either one edited version or an if/else chain that picks between every runtime version
 * (assemble), followed by the support, static-variable and trace-info sections, with the imports
 * and class header placed in front. compileClass then compiles the text with a pooled compiler.
 * Most state, including buffers, known pages, the step-page stack, the name space and dependency
 * records, lives in the shared FUAManagerImpl, so nested instances for inlined rules write into
 * the same output. mIndex selects the definition that getDefinition returns, so version loops move
 * it and leave it on the default version.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.google.common.base.Function;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.CachedAlias;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.AssemblerBase;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.generation.external.assembly.ReferenceInformation;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.ExpressionParserConfigReader;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.generation.internal.assembly.translator.TranslatorHarness;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.GenericAssembler;
import com.lanritec.belvarex.pub.generator.GenericAssemblerValidator;
import com.lanritec.belvarex.pub.generator.ICodeBuffer;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.codegeneration.ast.types.ASTGroupType;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.ast.types.ASTValueType;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FUAInstance implements AssemblerBase
{
  /**
   * Holds the revision identifier registered with ModuleVersion when the class is initialized.
   */
  private static final String VERSION = ModuleVersion.register( "$Id: FUAInstance.java 183948 2016-03-28 08:56:19Z builduser $" );

  /** Non-transient LogHelper used to log anything that does not need to know the class/rule instance being generated. */
  public final static LogHelper oLog = new LogHelper(FUAInstance.class);
  /** a logger that will log when inlining of an extension rule is skipped */
  public final static LogHelper oLogExtensionPointInlining = new LogHelper("ExtensionPointInliningLogging");
  public final static LogHelper oLogNotFoundDiag = new LogHelper(RuleNotFoundException.class.getName() + ":Diagnostics");

  /**
   * Shared assembly manager holding the runtime/editing flag, database, dictionary, name space,
   * known pages, step-page stack and the content and support buffers. A nested instance built from
   * a caller takes the caller's manager, so both write into one class.
   */
  public FUAManagerImpl mManager;

  /**
   * Calling assembler when this instance is nested; null marks the primary instance for isPrimary.
   * finishCtor clears it. getRules uses it to pick the page that resolved the keys, and in editing
   * mode to decide where database errors are attached.
   */
  protected Assembler mFromFUA;

  /**
   * Rule-type builder that writes method headers, bodies and class interfaces. The same object is
   * cast to JavaGenerator and to GenericAssemblerValidator, so it has to implement both for
   * getCode and for the parameter and pages-and-classes lookups.
   */
  private GenericAssembler mBuilder;

  /**
   * The primary class for the instance of the rule that this FUAInstance is
   * assembling from the keys. If the rule uses inheritance, this is likely to
   * differ from the class specified by the key, although the primary class must
   * inherit from the key's class.
   */
  protected EngineClassDefinition.I mClass;
  /**
   * The defining class of the rule being assembled, taken from the class of the definition page.
   * Falls back to mClass if that class is not found.
   */
  private EngineClassDefinition.I mEffectiveDefiningClass;

  /**
   * Keys identifying the rule to resolve, such as pxObjClass and pyClassName. getClassName may
   * fill in pyClassName. For transient or thunk generation getRules treats this map itself as the
   * definition page.
   */
  public StringMap mKeys;
  /**
   * Values are kept in the order of the class's key property list, and absent keys are stored as
   * empty strings. The identification, cache-key, temporary-name, method-name and logger-name
   * builders all reuse this array.
   */
  String mKeyValues[]; // created by calling getKeyValues() the first time
                       // one of the key based names is requested
  int mClassNameIndexInKeyPropertyList = -1; // index of "pyClassName" property in list of key properties.  If -1, no class name handling is applicable

  /**
   * Map holding stream properties for the stream from which this rule instance
   * is generated
   */
  Map mStreamProperties;
  /** Map holding property definitions for the stream from which this rule instance is generated */
  Map mPropertyDefinitions;
  /**
   * Map holding localized strings for the stream from which this rule instance
   * is generated
   */
  Map mLocalizedStrings;
  
  @Deprecated
  private boolean         useIL                       = false;
  @Deprecated
  private boolean         mUseElOptimizedCode         = false;
  /**
   * Raised by FUABridge while it translates the left-hand side of an assignment and lowered after
   * that translation returns, so getIsILAssignmentTarget reports true during that call.
   */
  private boolean mILAssignmentTarget = false; 

  /**
   * Adapter that lets the IL expression translator reach this instance. It maps variables back to
   * property references, translates expressions with the code generator for the expected type,
   * maps page names to classes for the page directory, checks whether called rules exist, and
   * pushes and pops step pages through the manager. When declarative APIs are in use, it gathers
   * the when-change references left by each translation.
   */
  class FUABridge implements ILELBridge {
    
    final AssemblyContext mContext;
    final Dictionary dictionary;
    private List<DeclarativeReference> willChanges = new ArrayList<DeclarativeReference>();
    /**
     * Accumulates when-change declarative references across every translateExpression call made on
     * this bridge. Entries are appended and not cleared here.
     */
    private List<DeclarativeReference> whenChanges = new ArrayList<DeclarativeReference>();
    /**
     * Once set through setPageDirectory, its type is returned by getPageDirectoryRecordType in
     * place of a newly built name-to-class directory.
     */
    private ILPageDirectory pageDirectory;
    
    public FUABridge(AssemblyContext mContext, Dictionary dictionary) {
      this.mContext = mContext;
      this.dictionary = dictionary;
    }

    /**
     * Reverse lookup in the manager's property-reference buffer, which maps a reference to its
     * variable name. It scans the entries and returns the first key whose value equals the
     * variable, or null when the buffer is absent or has no match. Cost is linear in the buffer
     * size.
     */
    @Override
    public String lookupRefByVar(String variable) {
      Map<String, String> propRefBuffer = FUAInstance.this.getManager().getPropRefBuffer();
      if(propRefBuffer != null) {
        for (Map.Entry<String, String> entry : FUAInstance.this.getManager().getPropRefBuffer().entrySet()) {
          if (entry.getValue().equals(variable))
            return entry.getKey();
        }
      }
      return null;
    }

    @Override
    public String createStaticReferenceFor(String expr) {
      return mContext.calculateStaticVariableNameForArrayExpression(expr);
    }

    @Override
    public String createStaticQueryReferenceFor(String expr) {
      return mContext.calculateStaticVariableNameForQuery(expr);
    }

    /**
     * True when this instance is being invoked declaratively or is assembling a declarative rule.
     * translateExpression collects when-change references only in that case.
     */
    @Override
    public boolean useDeclarativeAPIs() {
      return FUAInstance.this.isDeclarativeInvoked()
          || FUAInstance.this.isDeclarativeRule();
    }

    @Override
    public boolean getExpectedAvoidJavaPropertyLookup() {
      return mContext.getExpectedAvoidJavaPropertyLookup();
    }

    @Override
    public ILNode translateExpression(String expression, ASTTypeName expectedType)
        throws ConfigurationParserException, ILGenerationException {
      // Defaults to a right-hand-side translation, which includes preprocessing.
      return this.translateExpression(expression, expectedType, false);
    }

    /**
     * Translates one expression into an IL node. A right-hand expression is preprocessed first
     * with the date-time preprocessor type and a new local error list. An assignment target skips
     * preprocessing and uses the left-hand-side property-set generator, with the instance's
     * assignment flag raised around the call. The result of the instance's translateExpression is
     * cast to ILNode.
     */
    @Override
    public ILNode translateExpression(String expression, ASTTypeName expectedType,boolean isAssignmentTarget)
        throws ConfigurationParserException, ILGenerationException {
      if(!isAssignmentTarget) {
        expression = mContext.getFUAInstance().preprocessExpression(expression,
            GeneratedCodeImpl.getDateTimeForPreprocessorTypeInstance(), new ArrayList<Object>());
      }
      if(isAssignmentTarget)
        FUAInstance.this.setIsILAssignmnetTarget(true);
      final CodeGenerator generatorForExpectedType = isAssignmentTarget ? GeneratedCodeImpl.getLHSForPropertySetInstance() : getGeneratorForExpectedType(expectedType);
      final ILNode returnNode = (ILNode) mContext.getFUAInstance().translateExpression(expression, null, generatorForExpectedType);
      // Copies the when-change references recorded by the translation just made into this bridge's
      // list, so they build up across expressions.
      if(this.useDeclarativeAPIs()) {
        List<DeclarativeReference> whenChangesTmp = mContext.getFUAInstance()
            .getWhenChangeDeclarativeReferences();
        if(whenChangesTmp!=null) {
          whenChanges.addAll(whenChangesTmp);
        }
      }
      if(isAssignmentTarget)
        FUAInstance.this.setIsILAssignmnetTarget(false);
      return returnNode;
    }
    /**
     * Maps an AST type to the code generator that describes the wanted Java result. UNKNOWN gives
     * null (no expected type). Each supported scalar maps to its with-variable generator, pages
     * map to the page-record generator and values to the value generator. Lists and groups map to
     * a ClipboardProperty generator whose type and mode characters encode the element kind. Any
     * other type throws UnsupportedOperationException.
     */
    private CodeGenerator getGeneratorForExpectedType(ASTTypeName type) {
      if(type == ASTTypeName.UNKNOWN) {
        return null;
      }
      if(type instanceof ASTScalarType) {
        final ILScalar scalarType = ((ASTScalarType) type).getType();
        switch (scalarType) {
        case TRUEFALSE:
          return FUAInstance.this.getBooleanWithVariableCodeGenerator();
        case TEXT:
          return FUAInstance.this.getStringWithVariableCodeGenerator();
        case INTEGER:
          return FUAInstance.this.getIntegerTypeWithVariableInstance();
        case DOUBLE:
          return FUAInstance.this.getDoubleWithVariableInstance();
        case DECIMAL:
          return FUAInstance.this.getDecimalTypeWithVariableInstance();
        case DATE:
          return FUAInstance.this.getDateTypeWithVariableInstance();
        case TIMEOFDAY:
          return FUAInstance.this.getTimeOfDayTypeWithVariableInstance();
        case DATETIME:
          return FUAInstance.this.getDateTimeTypeWithVariableInstance();
        default:
          throw new UnsupportedOperationException("Not yet supporting translating expressions of type: " + scalarType);
        }
      } else if(type instanceof ASTPageType) {
        return FUAInstance.this.getPageRecordTypeWithVariableInstance();
      } else if(type instanceof ASTListType || type instanceof ASTGroupType) {
        // A list of scalars gives type 'T' with mode 'l', and a group of pages gives '*' with 'G'.
        // Lower-case modes mark scalar collections and upper-case modes mark page collections, the
        // same letters that ReferenceInformationImpl checks in isSomePageMode.
        ASTTypeName valueType = (type instanceof ASTListType) ? ((ASTListType) type).getValueType() : ((ASTGroupType) type).getValueType();
        char pegaType;
        char mode;
        if(valueType instanceof ASTScalarType) {
          pegaType = 'T';
          mode = (type instanceof ASTListType) ? 'l' : 'g';
        } else if(valueType instanceof ASTPageType) {
          pegaType = '*';
          mode = (type instanceof ASTListType) ? 'L' : 'G';
        } else {
          throw new UnsupportedOperationException("Not yet supporting translating expressions of type: " + type);
        }
        return new GeneratedCodeImpl(TypeCodesJavaImpl.CLIPBOARD_PROPERTY.getName(), pegaType, mode, 4, true);
      } else if(type instanceof ASTValueType) {
        return FUAInstance.this.getValueTypeWithVariableInstance();
      } else {
        throw new UnsupportedOperationException("Not yet supporting translating expressions of type: " + type);
      }
    }
    @Override
    public ILPageRecordType createRecordType(String className) {
      return ILPageRecordType.safeCreate(this.dictionary, className);
    }

    @Override
    public ILPageRecordType getPageRecordType() {
      return ILPageRecordType.createAnyType(dictionary);
    }

    /**
     * Returns the directory type set through setPageDirectory, if there is one. Otherwise it
     * builds a new type whose resolver maps a page name to a class name on demand. The resolver
     * asks the instance for a page descriptor without flagging missing pages. A descriptor without
     * a class for a D_ or Declare_ name is resolved from the declarative page definition cache,
     * falling back to the defined primary page class. A name with no descriptor resolves to
     * "$ANY".
     */
    @Override
    public ILPageDirectoryRecordType getPageDirectoryRecordType() {
      return pageDirectory != null ? pageDirectory.getType() :
        new ILPageDirectoryRecordType(new Function<String, String>() {
          @Override
          public String apply(String input) {
            final PageDescriptor pd = FUABridge.this.mContext.getFUAInstance().getPageDescriptor(input, false);
            if (pd != null) {
              if(pd.getClassName() == null && isDeclarativePage(input)){
                //In case of declarative pages like D_pageName/Declare_pageName fallback to resolve page name to class mapping from Declarative page definition cache instead of calling FUAInstance getPageDescriptor()
                DeclarativePageDefinition dDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
                    .getDefinitionIfPresent(FUABridge.this.mContext.getThread(), 
                    (IPRRequestor)FUABridge.this.mContext.getThread().getRequestor(),
                    input);
                if(dDef != null){
                  return dDef.getClassName();
                }
                return FUABridge.this.mContext.getDefinedPrimaryPageClassName();  
              }
              return pd.getClassName();
            }
            return "$ANY";
          }}, this.dictionary);        
    }
    
    @Override
    public void setPageDirectory(ILPageDirectory pageDirectory) {
      this.pageDirectory = pageDirectory;
    }
    
    @Override
    public Dictionary getDictionary() {
      return this.dictionary;
    }

    @Override
    public boolean supportsPropertyReferenceConstants() {
      return mContext.getFUAInstance().getManager().supportsPropertyReferenceConstants();
    }

    /**
     * Reports whether the rule named by a call node can be opened. The class is the current step
     * page's class when there is a step page, else the node's pyClassName. The rule-name key
     * depends on the aspect (activity, decision, model or when), and other aspects throw. Editing
     * mode opens through the context's openRule and runtime through the thread's database. A
     * DatabaseException is logged and reported as false.
     */
    @Override
    public boolean exist(StringMap nodeKeys, Aspect aspect) {
      // A fresh key map is built instead of passing nodeKeys on, so only the class, the aspect's
      // rule-name key and pxObjClass take part in the lookup.
      StringMap keys = new HashStringMap();
      
      /*
         The class of the current step page is preferred over the class given in the node keys,
         because the node keys do not know the step page of the reference.
       */
      String pyClassName;
      PageDescriptor stepPageClass = FUAInstance.this.getStepPage();
      if (stepPageClass != null) {
        pyClassName = stepPageClass.getClassName();
      } else {
        pyClassName = nodeKeys.getString("pyClassName");
      }
      
      // pyClassName has to be non-empty here, since charAt(0) is read directly. A class beginning
      // with '$' is supplied at run time, so existence cannot be checked and true is returned.
      if(pyClassName.charAt(0) == '$') {
        // class is only known at runtime -> assume rule exists
        return true;
      }

      keys.putString("pyClassName", pyClassName);
      switch(aspect) {
      case ParamAction:
      case Action:
        keys.putString("pyActivityName", nodeKeys.getString("pyRuleName"));
        break;
      case Decision:
        // For decisions, the key name depends on the rule type in pxObjClass; a decision tree, for
        // example, uses pyDecisionTreeName.
        keys.putString(getDecisionRuleKeyName(nodeKeys), nodeKeys.getString("pyRuleName"));
        break;
      case Model:
        keys.putString("pyModelName", nodeKeys.getString("pyRuleName"));
        break;
      case When:
        keys.putString("pyBlockName", nodeKeys.getString("pyRuleName"));
        break;
      default:
        throw new UnsupportedOperationException("Unable to check rule for aspect: " + aspect);
      }
      keys.putString("pxObjClass", nodeKeys.getString("pxObjClass"));
      ClipboardPage cp;
      try {
        cp = null;
        // Editing mode reads through the context so that unsaved rule versions in the edit context
        // are seen; runtime reads the thread's database directly.
        if(mContext.isEditing()) {
          cp = mContext.openRule(keys,false);
        } else {
          cp = mContext.getThread().getDatabase().open(keys, false);    
        }
      } catch(DatabaseException e) {
        oLog.error("Rule Does not exist in database for keys = " + keys);
        return false;
      }
      return (cp != null);
    }

    @Override
    public List<DeclarativeReference> getWillChanges() {
      return willChanges;
    }

    @Override
    public List<DeclarativeReference> getWhenChanges() {
      return whenChanges;
    }
    
    /**
     * Pushes a descriptor named "Primary" for the given class onto the manager's step-page stack.
     * aNewPrimary is not consulted and the push is made with false. The context's page descriptor
     * factory is cast to FUAManager, so the context has to supply the manager as that factory.
     */
    @Override
    public void pushStepPage(String aPageClassName, boolean aNewPrimary) {
      FUAManager manager = (FUAManager) mContext.getPageDescriptorFactory();
      PageDescriptor pd = manager.createPageDescriptor("Primary", aPageClassName, false, false);
      manager.pushStepPage(pd, false);
    }
    
    @Override
    public void popStepPage() {
      ((FUAManager) mContext.getPageDescriptorFactory()).popStepPage();
      
    }
    
    @Override
    public PageDescriptor getStepPage() {
      return ((FUAManager) mContext.getPageDescriptorFactory()).getStepPage();
    }

    @Override
    public String preprocessExpression(String expression) {
      return mContext.getFUAInstance().preprocessExpression(expression);
    }
    
    /**
     * Reads the setting from the expression parser configuration instance on each call.
     */
    @Override
    public boolean isPropertyQueryDisabled() {
      ExpressionParserConfigReader expressionParserConfigReader = ExpressionParserConfigReader.getInstance();
      return expressionParserConfigReader.isPropertyQueryDisabled();
    }
  }

  /**
   * Picks the key property that names a decision rule from its rule type in pxObjClass: map values
   * use pyMapName, decision tables pyPurpose and decision trees pyDecisionTreeName. Any other type
   * throws UnsupportedOperationException, and a null type throws NullPointerException because Java
   * cannot switch on a null string.
   */
  static String getDecisionRuleKeyName(StringMap nodeKeys) {
    final String pxObjClass = nodeKeys.getString("pxObjClass");
    switch(pxObjClass) {
    case "Rule-Obj-MapValue":
      return "pyMapName";
    case "Rule-Declare-DecisionTable" : 
      return "pyPurpose";
    case "Rule-Declare-DecisionTree" : 
      return "pyDecisionTreeName";
    default:
      throw new UnsupportedOperationException("Not supported by IL");
    }
    
  }

  /**
   * When true, getRules loads only the default version through openDefault, and assemble writes a
   * comment into the generated code saying that circumstanced versions are ignored.
   */
  protected boolean mIgnoreCircumstance = false;

  /**
   * Marks a rule run directly from an instance handle. The keys page becomes the single
   * definition, assemble does not require a default version, the generated code records the handle
   * in a comment, and compileClass also counts a transient compile.
   */
  public boolean mIsTransientRuleImpl = false;

  /**
   * Set while generating a thunk. As for a transient rule, the keys page is the only definition.
   * assemble treats every version as unconditional, and compile failures plus the second
   * assembly-error log line are not logged.
   */
  public boolean mInThunkGeneration = false;

  /** The AspectType (see AspectNames for the possible values) */
  private String mAspect;

  /** The Aspect Source (Stream Property name, "" for none or null to inherit parent's source) */
  private String mAspectSource;

  /**
   * If mRuntime is true, then this is an array of RuleCandidates used by this
   * instance. If mRuntime is false, then this is an array containing one
   * ClipboardPage retrieved from a RulesetContext.
   */
  protected Object mDefinitions[];

  /**
   * Definitions saved by setOverrideDefinition and put back by resetDefaultDefinition; null when
   * no override is active. mSaveDefiningPages below pairs with it.
   */
  Object mSaveDefinitions[] = null;

  /**
   * While assembling this rule, these are the ClipboardPages used
   * from mDefinitions. The page may have been pulled from the RuleCandidate in
   * mDefinitions.
   */
  ClipboardPage[] mDefiningPages;

  ClipboardPage[] mSaveDefiningPages = null;

  /**
   * Rule API level encoded as an integer, for example 401 for "04-01". It starts at 401 and is
   * replaced by setVersion when a definition carries a parsable pyJavaGenerateAPIVersion.
   */
  protected int mRuleAPIVersion = 401;

  /**
   * If mKeys specifies a rule implementation, then this is the index of the the
   * definition in mDefinitions.
   */
  protected int mIndex = 0;

  /**
   * Gates getMethodName: while false that method returns null instead of a name. It is set through
   * setInAccess.
   */
  private boolean mInAccess;

  /**
   * Together with mIsDeclarativeInvoked, decides whether FUABridge uses declarative APIs and
   * collects when-change references.
   */
  boolean mIsDeclarativeRule = false;

  boolean mIsDeclarativeInvoked = false;

  /**
   * Set through setWhenChangeDeclarativeReferences. FUABridge copies it after each translation in
   * declarative mode and skips it when it is null.
   */
  private List mWhenChangeList = null;

  private List mWillChangeList = null;

  /**
   * Deprecated locate-page switch. setLocatePageMethodName turns it on only when pages and classes
   * has a row whose page name starts with "locate". generateLocatePageCode writes nothing while it
   * is off or no method name is set.
   */
  protected boolean mIsLocatePageSupported = false;

  String mLocatePageMethodName = null;

  String mDeclarativePageContext = null;

  CodeGenerator mDeclarativeTarget = null;

  boolean mIsMyStepPageChecked = true;

  /**
   * Cache of the normalized pages-and-classes lists. getNormalizePagesAndClasses builds it once
   * and reuses it until clearNormalizedPagesAndClasses or
   * createAndPopulateNormalizedPagesAndClasses replaces it.
   */
  private PageClassLists        mNormalizedPagesAndClasses        = null;

  /** used only when pages and classes overriding is done */
  private ClipboardProperty     mOverridePagesAndClassesProperty  = null;
  
  /**
   * Flag to indicate that this FUA instance is generating code for being
   * inlined into another rule by the calling (nesting) FUAInstance.  Otherwise, this uses the default value of false.
   */
  protected boolean mInlining = false;
  
  /**
   * Holds the trimmed, lower-cased repeat type. setCurrentRepeatType stores blank input as null.
   */
  private String mCurrentRepeatType = null;

  /** wall clock and cpu time consumed generating the code in getClassSource(). */
  private double[] mDeltaJavaAssembleTime = new double[2];

  /** wall clock and cpu time consumed calling compileClass(). */
  private double[] mDeltaJavaCompileTime = new double[2];

  /**
   * Assembler through which this instance emits code and reads its definition. Steps such as
   * getDefinition, addCode, assemble and getCode are called on it rather than directly on this
   * instance.
   */
  final Assembler mAssembler;

  /**
   * Builds a primary instance with the given manager. mFromFUA stays null, so isPrimary is true.
   */
  public FUAInstance(Assembler aAssembler, FUAManagerImpl aManager)
  {
    mManager = aManager;
    mAssembler = aAssembler;
  }

  /**
   * Builds a nested instance that shares the caller's manager and aspect. With a null caller
   * nothing is copied, and the manager stays null until setManager is called.
   */
  public FUAInstance(Assembler aMyAssembler, Assembler aFromFUA)
  {
    mAssembler = aMyAssembler;
    if (aFromFUA != null)
    {
      mManager = (FUAManagerImpl) (aFromFUA.getManager());
      mFromFUA = aFromFUA;
      mAspect = aFromFUA.getAspect();
    }
  }

  /**
   * Constructor that creates its own {@linkplain Assembler} and takes the
   * manager and aspect from the given 'parent' FUAInstance.
   * 
   * @param aFromFUA
   *            The 'parent' FUAInstance.
   */
  protected FUAInstance(FUAInstance aFromFUA)
  {
    mAssembler = new Assembler(mManager);
    if (aFromFUA != null)
    {
      mManager = aFromFUA.mManager;
      mAspect = aFromFUA.mAspect;
    }
  }

  public final EngineClassDefinition.I getDefiningClass()
  {
    return mClass;
  }

  /**
   * Differs from getDefiningClass when the definition page belongs to a subclass. It is null until
   * setEffectiveDefiningClassFromDefinition runs, which getCode and addCodeForSingleVersion do
   * first.
   */
  public final EngineClassDefinition.I getEffectiveDefiningClass()
  {
    return mEffectiveDefiningClass;
  }

  public void setDefininingClass(EngineClassDefinition.I aDefiningClass)
  {
    mClass = aDefiningClass;
  }

  /**
   * Runtime and editing are the two modes of the shared manager; isEditing returns the negation of
   * this flag.
   */
  public boolean isRuntime()
  {
    return mManager.mRuntime;
  }

  public boolean isEditing()
  {
    return !mManager.mRuntime;
  }

  public boolean isILEditing()
  {
    return mManager.isILEditing;
  }

  /**
   * An instance is primary when it has no caller. finishCtor makes any instance primary by
   * clearing mFromFUA.
   */
  public boolean isPrimary()
  {
    return (mFromFUA == null);
  }

  public boolean isEmbedded()
  {
    return !(mFromFUA == null);
  }

  public GenericAssembler getBuilder()
  {
    return mBuilder;
  }

  /**
   * assemble, getCode and addCodeForSingleVersion need the builder to implement JavaGenerator for
   * this cast to succeed.
   */
  public JavaGenerator getJavaBuilder()
  {
    return (JavaGenerator) mBuilder;
  }

  public FirstUseAssembler getCaller()
  {
    return mFromFUA;
  }

  public Database getDatabase()
  {
    return mManager.mDatabase;
  }

  public StringMap getKeys()
  {
    return mKeys;
  }

  public String getAspect()
  {
    return mAspect;
  }

  /**
   * Returns the class name followed by the key values.
   */
  public String getIdentification()
  {
    if (mKeyValues == null)
    {
      getKeyValues();
    }
    StringBuilder ident = StringBuilderFactory.acquire(100);
    ident.append(mClass.getName());
    // A tab separates the class from the first key value, and dots separate the remaining values.
    // For class Rule-Obj-When with key values A and B, the result is "Rule-Obj-When\tA.B".
    char delim = '\t';
    for (int idx = 0; idx < mKeyValues.length; idx++)
    {
      ident.append(delim).append(mKeyValues[idx]);
      delim = '.';
    }
    return StringBuilderFactory.exchangeForString(ident);
  }

  /**
   * Joins the class name, every key value except an inherited pyClassName, and the aspect with
   * underscores, then replaces each '-' with '_'. For class Rule-Obj-When, values X and Y and
   * aspect Default, the result is Rule_Obj_When_X_Y_Default.
   */
  public String getTempJavaName()
  {
    if (mKeyValues == null)
    {
      getKeyValues();
    }

    StringBuilder ident = StringBuilderFactory.acquire(100);
    ident.append(mClass.getName());

    char delim = '_';
    for (int idx = 0; idx < mKeyValues.length; idx++)
    {
      if (idx != mClassNameIndexInKeyPropertyList)
      {
        ident.append(delim).append(mKeyValues[idx]);
      }
    }
    ident.append(delim).append(mAspect);
    StringUtils.replace(ident, '-', '_');
    return StringBuilderFactory.exchangeForString(ident);
  }

  /**
   * Forces rule resolution to use the given page as the only definition,
   * rather than a database page. The previous definitions are saved and can be
   * restored with {@linkplain #resetDefaultDefinition()}.
   * 
   * @param aDef
   *            A page to use as an override definition page.
   */
  public void setOverrideDefinition(ClipboardPage aDef)
  {
    // Saves the current arrays first so that resetDefaultDefinition can restore them. The page is
    // filtered before it is stored. At runtime it is wrapped as a RuleCandidate because
    // getDefinition expects candidates in that mode; editing mode stores the page itself.
    mSaveDefiningPages = mDefiningPages;
    mSaveDefinitions = mDefinitions;
    mDefiningPages = new ClipboardPage[1];
    mManager.filterSetUpAndApply(this, aDef);
    mDefiningPages[0] = aDef;
    mDefinitions = new Object[1];
    if (mManager.mRuntime)
    {
      mDefinitions[0] = PREngineProvider.getData().ctorPageRuleCandidate(aDef);
    }
    else
    {
      mDefinitions[0] = aDef;
    }
  }

  /**
   * Restores the definitions saved by
   * {@linkplain #setOverrideDefinition(ClipboardPage)}, if any.
   */
  public void resetDefaultDefinition()
  {
    // Restores only when something was saved, so a call without an earlier override leaves the
    // current definitions untouched.
    if ((mSaveDefiningPages != null) || (mSaveDefinitions != null))
    {
      mDefinitions = mSaveDefinitions;
      mDefiningPages = mSaveDefiningPages;
      mSaveDefinitions = null;
      mSaveDefiningPages = null;
    }
  }

  /**
   * Returns the definition page at mIndex. At runtime pages are resolved lazily: the page cache is
   * allocated on first use, and on a miss the entry at mIndex is loaded through the database if it
   * is a RuleCandidate (or used as is), filtered once and cached, so later calls skip both steps.
   * In editing mode mDefinitions already holds pages. mIndex has to be within mDefinitions.
   */
  public ClipboardPage getDefinition()
  {
    if (mManager.mRuntime)
    {
      if (mDefiningPages == null)
      {
        mDefiningPages = new ClipboardPage[mDefinitions.length];
      }
      ClipboardPage thePage = mDefiningPages[mIndex]; // getDefinition is
                                                      // called A LOT!
      if (thePage == null)
      {
        if (mDefinitions[mIndex] instanceof RuleCandidate)
        {
          thePage = ((RuleCandidate) mDefinitions[mIndex])
              .getPage((EngineDatabase) mManager.mDatabase);
        }
        else
        {
          thePage = (ClipboardPage) mDefinitions[mIndex];
        }
        mManager.filterSetUpAndApply(this, thePage);
        mDefiningPages[mIndex] = thePage;
      }
      return thePage;
    }
    return (ClipboardPage) mDefinitions[mIndex];
  }

  /**
   * Uses the same lazy load as getDefinition, but at runtime for the last definition, while
   * editing mode returns element 0. It expects mDefiningPages to be allocated already, which
   * getRules does.
   */
  public ClipboardPage getDefinition0()
  {
    if (mManager.mRuntime)
    {
      ClipboardPage thePage = mDefiningPages[mDefinitions.length - 1]; // getDefinition
                                                                       // is called
                                                                       // A LOT!
      if (thePage == null)
      {
        if (mDefinitions[mDefinitions.length - 1] instanceof RuleCandidate)
        {
          thePage = ((RuleCandidate) mDefinitions[mDefinitions.length - 1])
              .getPage((EngineDatabase) mManager.mDatabase);
        }
        else
        {
          thePage = (ClipboardPage) mDefinitions[mDefinitions.length - 1];
        }
        mManager.filterSetUpAndApply(this, thePage);
        mDefiningPages[mDefinitions.length - 1] = thePage;
      }
      return thePage;
    }
    return (ClipboardPage) mDefinitions[0];
  }

  public String getPackageQualifierName()
  {
    return StringUtils.getPackageQualifier(mAssembler.getDefiningClass());
  }

  /**
   * Returns the method name of the assembled rule. The method name will
   * uniquely assigned to this rule, and will be derived from the keys and
   * aspect name.
   */
  public String getMethodName()
  {
    String methodName = null;
    // Outside access mode no name is built and null is returned.
    if (mInAccess)
    {
      if (mKeyValues == null)
      {
        getKeyValues();
      }
      String className = mClass.getName();
      // Strips the rule-type prefix but keeps its trailing hyphen, ignoring case: "Rule-Obj-When"
      // becomes "-When" through substring(8), and "Rule-Declare-X" becomes "-Declare-X" through
      // substring(4).
      if (className.regionMatches(true, 0, "Rule-Obj-", 0, 9))
      {
        className = className.substring(8);
      }
      else if (className.regionMatches(true, 0, "Rule-", 0, 5))
      {
        className = className.substring(4);
      }

      StringBuilder ident = StringBuilderFactory.acquire(128);
      ident.append(className);
      for (int idx = 0; idx < mKeyValues.length; idx++)
      {
        ident.append('_').append(mKeyValues[idx]);
      }
      ident.append('_').append(mAspect);

      // The manager's name space turns the built string into a unique name. For example, class
      // Rule-Obj-When, values Work and IsDone and aspect Default give "-When_Work_IsDone_Default"
      // before that step.
      methodName = mManager.mNameSpace.getUnique(ident.substring(0, ident.length()));

      StringBuilderFactory.release(ident);
    }
    return methodName;
  }

  /**
   * Get a new unique attribute for use with this FUAInstance. The prefix will
   * be used to start the name. Unique names
   * are managed so that different names are generated for multiple calls.
   */
  public String getUniqueID(String aPrefix)
  {
    return mManager.mNameSpace.getUnique(aPrefix);
  }

  public int resetUniqueId(int aNewValue)
  {
    return mManager.mNameSpace.resetSimpleID(aNewValue);
  }

  /** simple global id counter **/
  static AtomicLong id = new AtomicLong(0);

  /**
   * Get a new name, unique across the whole generator, for use with this
   * FUAInstance. The prefix will be used to start the name. Generated names
   * use a global ID counter to generate a unique name.
   **/
  public String getGlobalUniqueID(String aPrefix)
  {
    // The counter is static, so it is shared by all instances, and incrementAndGet gives
    // concurrent callers distinct numbers. The first call returns aPrefix_1, for example "tmp_1",
    // and the next returns "tmp_2".
    long nextId = id.incrementAndGet();
    StringBuilder buff = new StringBuilder(aPrefix.length() + 15);
    buff.append(aPrefix).append("_").append(Long.toString(nextId));
    return buff.toString();
  }

  public void addImport(String aImport)
  {
    mManager.addImport(aImport, false);
  }

  /**
   * Records in the manager that the assembly used the rule identified by aKeys, resolved against
   * pageDesc. The cast null selects the manager overload that takes a class definition and a page
   * descriptor.
   */
  public void noteInstanceUsed(StringMap aKeys,
      PageDescriptor pageDesc)
  {
    mManager.noteInstanceUsed(aKeys, (ClassDefinition) null, pageDesc);
  }

  public void noteInstanceUsed(StringMap aKeys)
  {
    mManager.noteInstanceUsed(aKeys, null);
  }

  public void noteInstanceUsed(RuleDependencyInformation aMetaData)
  {
    mManager.noteInstanceUsed(aMetaData);
  }

  /**
   * Records that a property of the given class is used by the rule being
   * assembled. Property dependency is used to invalidate rules when a
   * property changes.
   */
  public void notePropertyUsed(String aClassName, String aPropertyName)
  {
    mManager.notePropertyUsed(aClassName, aPropertyName);
  }

  public void notePropertyUsed(String aClassName, String aPropertyName, PageDescriptor aPageDesc)
  {
    mManager.notePropertyUsed(aClassName, aPropertyName, aPageDesc);
  }
  /**
   * Records that a property is used declaratively with the given change type.
   */
  public void noteDeclarativePropertyUsed(String aPropertyName, String aChangeType)
  {
    mManager.noteDeclarativePropertyUsed(aPropertyName, aChangeType);
  }

  /** Add code written to the content buffer. */
  public StringBuffer addCode(String aCode)
  {
    // Returns the manager's buffer so that callers can chain append calls, as assemble does.
    return mManager.addCode(aCode);
  }

  /** Add code written to the support buffer, written after main content. */
  public StringBuffer addToSupport(String aCode)
  {
    return mManager.addToSupport(aCode);
  }

  /**
   * Add linked code from another rule instance, identified by the given keys,
   * to the content buffer.
   */
  public void addCode(ExpressionMap aKeys) throws FirstUseAssemblerException
  {
    mManager.addCode(mAssembler, aKeys, null, true);
  }

  public void addCode(ExpressionMap aKeys, String aAspect)
      throws FirstUseAssemblerException
  {
    mManager.addCode(mAssembler, aKeys, aAspect, true);
  }

  public void addCode(ExpressionMap aKeys, String aAspect, PageDescriptor aPageDesc)
      throws FirstUseAssemblerException
  {
    mManager.addCode(mAssembler, aKeys, aAspect, true, aPageDesc);
  }

  /**
   * Same as the matching addCode overloads but passes false, which is the flag these methods pair
   * with the support buffer.
   */
  public void addToSupport(ExpressionMap aKeys)
      throws FirstUseAssemblerException
  {
    mManager.addCode(mAssembler, aKeys, null, false);
  }

  public void addToSupport(ExpressionMap aKeys, String aAspect)
      throws FirstUseAssemblerException
  {
    mManager.addCode(mAssembler, aKeys, aAspect, false);
  }

  public void generateUsedRuleSet() {
    mManager.generateUsedRuleSet(getKeys().getString("pyClassName"));
  }

  public PageDescriptor getStepPage()
  {
    return mManager.getStepPage();
  }

  private String mExpressionBeingParsed = null;

  private boolean mAssemblingDeclarativePageContext;

  public void setExpressionBeingParsed(String aExpression)
  {
    mExpressionBeingParsed = aExpression;
  }

  public String getExpressionBeingParsed()
  {
    return mExpressionBeingParsed;
  }

  /**
   * Resolves the page name through the pages-and-classes helper against the manager's known pages.
   */
  public PageDescriptor getPageDescriptor(String aPageName,
      boolean aFlagMissing)
  {
    return FUAPagesAndClassesHelper.getPageDescriptor(this,
        mManager.mKnownPages, aPageName, aFlagMissing);
  }

  public String getClassForReferenceToPage(Assembler aFUA, String aPage,
      boolean aIsPrimaryReference)
  {
    return FUAPagesAndClassesHelper.getClassForReferenceToPage(this, aPage,
        aIsPrimaryReference, false);
  }

  /**
   * Asks the helper first. Only when it has no answer does a D_ or Declare_ name take its class
   * from the declarative page definition cache. Anything still unresolved falls back to
   * aDefaultClass, which may itself be null.
   */
  public final String guessPageClass(Assembler aFUA, String aReference,
      boolean aNestedStep, String aDefaultClass)
  {
    String guess = FUAPagesAndClassesHelper
        .guessPageClassReturningNullOnUnknown(aFUA, aReference, aNestedStep, aDefaultClass);
    if (guess == null){
  	    if (isDeclarativePage(aReference)){
          	DeclarativePageDefinition dDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
  	              .getDefinitionIfPresent(aFUA.getThread(), (IPRRequestor)aFUA.getThread().getRequestor(),
            	      aReference);
            	if(dDef != null){
           	  return dDef.getClassName();
            	}
          }  
  		guess = aDefaultClass;
    }
  	return guess;
  }
  
  /**
   * Pre-filter for declarative page names (D_ or Declare_ prefix), used to avoid redundant lookups
   * in the declarative page definition cache.
   */
  protected static boolean isDeclarativePage(String pageName) {
    if (pageName!=null && (pageName.startsWith("D_") || pageName.startsWith("Declare_"))){
      return true;
    }
    return false;
  }

  public String guessPageClassReturningNullOnUnknown(Assembler aFUA,
      String aReference, boolean aNestedStep, String aDefaultClass)
  {
    return FUAPagesAndClassesHelper
        .guessPageClassReturningNullOnUnknown(aFUA, aReference, aNestedStep, aDefaultClass);
  }

  /**
   * Records a literal page-to-class mapping in the manager's known pages, replacing any earlier
   * entry for that name. Nothing is recorded when either argument is null or empty after
   * unquoting, contains a dot (a property reference rather than a simple name), or names a class
   * starting with '$'. For example, "\"MyPage\"" with "\"Data-X\"" is unquoted and stored, while
   * "Primary.Sub" is ignored.
   */
  public void addKnownPageDescriptor(String aPageName, String aClassName)
  {
    if ((aPageName == null) || (aClassName == null))
    {
      return;
    }
    aPageName = StringUtils.unquote(aPageName);
    aClassName = StringUtils.unquote(aClassName);
    if ((aPageName.length() == 0) || (aClassName.length() == 0))
    {
      return;
    }

    // bail out if the page name or class name contains a property reference
    if (aPageName.indexOf('.') >= 0)
    {
      return;
    }
    if (aClassName.indexOf('.') >= 0)
    {
      return;
    }

    // bail out if this looks like this is pages and classes uses a class injected at runtime
    if (aClassName.charAt(0) == '$')
    {
      return;
    }

    PageDescriptor result = createPageDescriptor(aPageName, null, aClassName, true, false, false);
    mManager.mKnownPages.put(aPageName, result);
  }

  /**
   * Returns the cached lists when present. Otherwise it reads the pages-and-classes property named
   * by the builder from the current definition (none when no name is given) and normalizes it.
   * That step also caches the result and records the property for getPagesAndClasses.
   */
  public PageClassLists getNormalizePagesAndClasses()
  {
    if (mNormalizedPagesAndClasses != null)
    {
      return mNormalizedPagesAndClasses;
    }

    ClipboardProperty pagesAndClasses = null;
    String pageTable = getGenericAssemblerValidator().getPagesAndClassesName();
    if ((pageTable != null) && (pageTable.length() > 0))
    {
      pagesAndClasses = mAssembler.getDefinition().getIfPresent(pageTable);
    }
    return createAndPopulateNormalizedPagesAndClasses(pagesAndClasses);
  }

  /** create the PaC normalized map and populate with given PaC(s) */
  public PageClassLists createAndPopulateNormalizedPagesAndClasses(ClipboardProperty pagesAndClasses)
  {
    // Storing the property here makes getPagesAndClasses return it in place of the definition's
    // own list until clearNormalizedPagesAndClasses runs.
    mNormalizedPagesAndClasses = FUAPagesAndClassesHelper.normalizePagesAndClasses(pagesAndClasses);
    mOverridePagesAndClassesProperty = pagesAndClasses;
    return mNormalizedPagesAndClasses;
  }

  public void clearNormalizedPagesAndClasses()
  {
    mNormalizedPagesAndClasses = null;
    mOverridePagesAndClassesProperty = null;
  }

  /**
   * When the manager has no primary page, the fallback is an unnamed descriptor for the builder's
   * defined primary page class. The choice is printed to standard output when debug logging is on.
   */
  public PageDescriptor getPrimaryDescriptor()
  {
    PageDescriptor result = mManager.getPrimaryPage();
    if (result == null)
    {
      String useClass = mBuilder.getDefinedPrimaryPageClass();
      if (oLog.isDebugEnabled())
        System.out
            .println("<<<*>>>failed to get a class for primary page, using: "
                + useClass);
      result = createPageDescriptor("", null,
          useClass, false, false, false);
    }
    return result;
  }

  /**
   * The name decides what is pushed: null pushes an unnamed descriptor with no class, an empty
   * name pushes the current step page again, and any other name is resolved with missing pages
   * flagged. Unlike the other push overloads, this one does not add to known pages.
   */
  public void pushStepPage(String aPageName, boolean aNewPrimary)
  {
    PageDescriptor stepPage;
    if (aPageName == null)
    {
      stepPage = createPageDescriptor(null, null, false, false);
    }
    else if (aPageName.length() == 0)
    {
      stepPage = mManager.getStepPage();
    }
    else
    {
      stepPage = getPageDescriptor(aPageName, true);
    }
    mManager.pushStepPage(stepPage, aNewPrimary);
  }

  /**
   * Pushes a descriptor for the page and class, turning a null name into an empty one. It then
   * builds a second descriptor under the raw name for known pages, which is recorded only when
   * that name qualifies.
   */
  public void pushStepPage(String aPageName, String aClassName,
      boolean aIsExact, boolean aNewPrimary)
  {
    PageDescriptor stepPage = createPageDescriptor((aPageName == null ? ""  : aPageName), aClassName, aIsExact, false);
    mManager.pushStepPage(stepPage, aNewPrimary);
    addPageDescriptorToKnownPagesOnPushIfValid(createPageDescriptor( aPageName, null, aClassName, aIsExact, false, false));
  }

  public void pushStepPage(PageDescriptor aPage, boolean aNewPrimary)
  {
    mManager.pushStepPage(aPage, aNewPrimary);
    addPageDescriptorToKnownPagesOnPushIfValid( aPage);
  }

  /**
   * Only non-empty page names without a dot are remembered, so pushing "Primary.Sub" or an unnamed
   * page leaves known pages unchanged. A qualifying name overwrites any earlier entry.
   */
  private void addPageDescriptorToKnownPagesOnPushIfValid(PageDescriptor aPageDesc)
  {
    if(aPageDesc != null){
      String pageName = aPageDesc.getPageName();
      if((pageName != null) && (pageName.length() > 0) && (pageName.indexOf('.') == -1))
      {
        mManager.mKnownPages.put(pageName, aPageDesc);
      }
    }
  }

  /**
   * Known pages recorded by earlier pushes stay recorded after the pop.
   */
  public void popStepPage()
  {
    mManager.popStepPage();
  }

  /** Get a basis definition page for this instance. */
  public ClipboardPage getRuleBasis()
  {
    // A rule basis exists only in editing mode for the primary instance, where it is stored as the
    // second definition. Runtime and nested instances get null.
    if ((!mManager.mRuntime) && (mFromFUA == null)
        && (mDefinitions.length > 1))
    {
      return (ClipboardPage) mDefinitions[1];
    }
    return null;
  }

  /**
   * Same conditions as getRuleBasis, plus a non-null second entry.
   */
  public boolean haveRuleBasis()
  {
    return (!mManager.mRuntime) && (mFromFUA == null)
        && (mDefinitions.length > 1) && (mDefinitions[1] != null);
  }

  public StringExpression newStringExpression()
  {
    return new StringExprImpl(mManager);
  }

  public StringExpression newStringExpression(StringExpression aOriginal)
  {
    StringExprImpl newSE = new StringExprImpl(mManager);
    newSE.append(aOriginal);
    return newSE;
  }

  /**
   * A literal is appended as a plain string; otherwise the text is appended as an expression to
   * evaluate.
   */
  public StringExpression newStringExpression(String aInitial, boolean aIsLiteral)
  {
    StringExprImpl newSE = new StringExprImpl(mManager);
    if (aIsLiteral)
    {
      newSE.appendString(aInitial);
    }
    else
    {
      newSE.appendExpression(aInitial);
    }
    return newSE;
  }

  /**
   * Initializes the shared manager with the execution context and the primary page class, then
   * detaches from the caller so that this instance is primary for the rest of the assembly.
   */
  public void finishCtor(IExecutable aContext, String aPrimaryPageClassForAssembly)
  {
    mManager.initialize(aContext, aPrimaryPageClassForAssembly);
    mFromFUA = null; // remove link to caller
  }

  /**
   * Fills mKeyValues in key-property-list order from mKeys, storing "" for absent keys so the name
   * builders never append null. When the class uses inheritance, it also records the position of
   * pyClassName for the builders that skip it, so those builders call this before their loops.
   */
  private void getKeyValues()
  {
    List keyList = mClass.getKeyPropertyList();
    mKeyValues = new String[keyList.size()];
    Iterator keyFields = keyList.iterator();
    String sKeyField;
    for (int idx = 0; idx < mKeyValues.length; idx++)
    {
      sKeyField = (String) keyFields.next();
      if (mClass.usesInheritance() && "pyClassName".equals(sKeyField))
      {
        mClassNameIndexInKeyPropertyList = idx;
      }
      mKeyValues[idx] = mKeys.getString(sKeyField);
      if (mKeyValues[idx] == null)
      {
        mKeyValues[idx] = "";
      }
    }
  }

  /**
   * Returns a key made of the class name, the key values and the aspect,
   * separated by tabs.
   */
  public StringBuffer getCacheKey()
  {
    if (mKeyValues == null)
    {
      getKeyValues();
    }
    StringBuffer ident = new StringBuffer(100);
    ident.append(mClass.getName());
    for (int idx = 0; idx < mKeyValues.length; idx++)
    {
      ident.append('\t').append(mKeyValues[idx]);
    }
    // A null aspect is written as "Default", so assembling with no aspect and with aspect
    // "Default" gives the same key. For example, class Rule-Obj-When, values X and Y and no aspect
    // give "Rule-Obj-When\tX\tY\tDefault".
    ident.append("\t").append((mAspect == null) ? "Default" : mAspect);
    return ident;
  }

  /**
   * Starts with the aspect ("Default" when null), followed by the tab-separated key values without
   * an inherited pyClassName. Unlike getCacheKey, it leaves out the class name.
   */
  public StringBuffer getRootJavaClassName() {
    StringBuffer ident = new StringBuffer(100);
    ident.append((mAspect == null) ? "Default" : mAspect);
    if (mKeyValues == null) {
      getKeyValues();
    }
    for (int idx = 0; idx < mKeyValues.length; idx++) {
      if (idx != mClassNameIndexInKeyPropertyList) {
        ident.append('\t').append(mKeyValues[idx]);
      }
    }
    return ident;
  }
    
  
  /**
  * Returns the name of the logger for the generated class: the class name, the
  * key values (with an inherited class key moved to the end) and the aspect,
  * separated by dots, with characters invalid in Java identifiers replaced by '_'.
  */
  public String getLogHelperKey() {
    if (mKeyValues == null) {
      getKeyValues();
    }
    String suffix = null;
    String theClassName = mClass.getName();
    StringBuilder ident = StringBuilderFactory.acquire(theClassName.length() + 128);
    ident.append(theClassName);
  
    int idx;
    // With inheritance, the first key value is held back and appended after the others.
    if (mClass.usesInheritance()) {
      suffix = mKeyValues[0];
      idx = 1;
    } else {
      idx = 0;
    }
  
    for (; idx < mKeyValues.length; idx++) {
      // '\0' serves as a temporary separator so the final pass can tell separators from characters
      // inside values. Each '\0' becomes '.', and every other character that is not a Java
      // identifier part, including '-', becomes '_'. Class Rule-Obj-Activity with values
      // Work-Cover and Go and aspect Default gives Rule_Obj_Activity.Work_Cover.Go.Default.
      ident.append('\0').append(mKeyValues[idx]);
    }  
    if (suffix != null) {
      ident.append('\0').append(suffix);
    }
    // A null aspect or "(undefined)" adds no suffix.
    if ((mAspect != null) && !mAspect.equals("(undefined)")) {
      ident.append('\0').append(mAspect);
    }
  
   int len = ident.length();
   for (int pos =0; pos < len; pos++) {
     if (ident.charAt(pos)==0)
       ident.setCharAt(pos, '.');
     else if (!Character.isJavaIdentifierPart(ident.charAt(pos)))
       ident.setCharAt(pos, '_');
   }

    return StringBuilderFactory.exchangeForString(ident);
  }

  /**
   * Writes the runtime selection logic for all resolved versions into the content buffer. It looks
   * for a template name among the candidates and declares a rule chooser, unless there is one
   * unqualified version. It then emits an if/else-if chain in candidate order whose conditions ask
   * the chooser whether each version's circumstance and date range apply, with the version's code
   * in each branch. On return mIndex points at the unconditional version, or at the last one if
   * there is none.
   */
  public void assemble() throws FirstUseAssemblerException {
    // Assertions run only when enabled. The casts of mDefinitions entries to RuleCandidate below
    // need runtime mode.
    assert mManager.mRuntime;
    if (mIgnoreCircumstance) {
      addCode("/* ignoring circumstanced implementations of this assembled rule */\n");
    }
    if (mIsTransientRuleImpl) {
      addCode("/* This rule was directly executed by handle: '" + mKeys.getString(".pxInsHandle") + "' */\n");
      if (isPrimary()) {
        focusOnSupport();
        restoreFocus();
      }
    }
    // A default is missing when the last candidate, which the chain uses as its fallback, is
    // itself qualified. Transient and thunk assembly skip this check. For example, two
    // circumstanced candidates give missingDefault true and a final else that reports
    // FUAInstance-NoDefault.
    boolean missingDefault = (!mIsTransientRuleImpl) && (!mInThunkGeneration)
        && (((RuleCandidate) mDefinitions[mDefinitions.length - 1]).isQualified());

    /*
     * retrieve the Template name (if used). We will do this by going through
     * each definition until we find a Template name used, if any
     */
    String templateName = null;
    // mIndex is reused as the search counter here, so it ends at the first templated candidate or
    // past the end; the version loop below resets it.
    mIndex = 0;
    while (mIndex < mDefinitions.length) {
      RuleCandidate candidate = (RuleCandidate) mDefinitions[mIndex];
      if (candidate.getTemplateName() != null) {
        templateName = candidate.getTemplateName();
        break;
      }
      mIndex++;
    }

    boolean isOnly = false;
    String chooserVar = getUniqueID("ruleChooser");
    // A single version with a default needs no chooser and no if. Otherwise a template chooser or
    // a property chooser is declared under a unique variable name.
    if ((mDefinitions.length <= 1) && (!missingDefault)) {
      isOnly = true;
    } else if (templateName != null) {
      mAssembler.generateCodeToCreateTemplateRuleChooser(chooserVar);
    } else {
      generateCodeToCreatePropertyRuleChooser(chooserVar);
    }

    boolean firstIfClause = true;
    int defaultIdx = -1; // index of RuleCandidate that applies unconditionally

    // Generate code for 'if' clauses for each rule version
    for (mIndex = 0; mIndex < mDefinitions.length; mIndex++) {
      // A trace-info variable is registered for each branch from the definition at the current
      // mIndex. The unconditional branch exposes it through getTraceInfoForUnqualifiedVersion.
      String traceInfoVar = mManager.registerTraceInfoID(mAssembler.getRuleTraceInfo());
      boolean isLast = (mIndex + 1) == mDefinitions.length;
      RuleCandidate candidate = (RuleCandidate) mDefinitions[mIndex];

      Collection duplicates = null; // list of equivalent RuleCandidates
      // Collects the run of following candidates that the data layer rates as good as this one,
      // moving mIndex past each so it gets no branch of its own. The run stops at the first
      // candidate that differs. With candidates A, A2, B where A2 ties A, branches are emitted for
      // A, marked as duplicates, and for B.
      if (!isLast) {
        for (int nextCandidateIdx = mIndex + 1; nextCandidateIdx < mDefinitions.length; nextCandidateIdx++) {
          RuleCandidate possibleDuplicate = (RuleCandidate) mDefinitions[nextCandidateIdx];
          if (PREngineProvider.getData().invokeRuleChooserRulesAreAsGood(candidate, possibleDuplicate)) {
            if (duplicates == null) {
              duplicates = new ArrayList();
            }
            duplicates.add(possibleDuplicate);
            mIndex++; // skip the duplicate
          } else {
            break; // drop out as soon as one RuleCandidate fails test
          }
        }
      }

      // conditions are generated in rule index order
      mAssembler.addCode("/* handling ").append(mIndex + 1).append(" of ")
          .append(mDefinitions.length).append(" definitions")
          .append(isLast ? " (isLast) " : " ")
          .append(isOnly ? " (isOnly) " : " ").append("*/\n");

      // craft the circumstance logic
      String circumstanceProperty = candidate.getCircumstanceProperty();
      String circumstanceVal = candidate.getCircumstanceVal();
      String circumstanceDateProperty = candidate.getCircumstanceDateProperty();
      Date circumstanceDate = candidate.getCircumstanceDate();
      Date startDate = candidate.getStartDate();
      Date endDate = candidate.getEndDate();

      RuleResolutionStatistics.CircumstanceType circumstanceType = candidate.getCircumstanceType();
      String circumstancePropertyString;
      String circumstanceValString;
      String circumstanceDatePropertyString;
      String circumstanceTypeString;
      String circumstanceDateString;
      String startDateString;
      String endDateString;
      // The first branch opens with if, a final branch becomes a plain else when a default exists,
      // and the rest are else-if. The closing brace of the previous branch is part of the keyword.
      // Conditions are written for every branch except that final default else.
      if (!isOnly) {
        String ifString;
        if (firstIfClause) {
          ifString = "if";
          firstIfClause = false;
        } else if (isLast && !missingDefault) {
          ifString = "} else ";
        } else {
          ifString = "} else if";
        }
        mAssembler.addCode(ifString);
        if ((!isLast) || missingDefault) {
          // Each circumstance attribute becomes a Java literal, or "null" when absent. The value
          // is unquoted and escaped into a Java string, dates are formatted as date-time stamps,
          // and a missing type becomes "NONE" for CircumstanceType.valueOf. The generated
          // ruleApplies call is evaluated at run time against the tools object.
          circumstancePropertyString = (circumstanceProperty == null ? "null" : StringUtils.concat(0, "\"",circumstanceProperty, "\""));
          circumstanceValString = (circumstanceVal == null ? "null" : StringUtils.concat(0, "\"",StringUtils.escapeIntoJavaString(StringUtils.unquote(circumstanceVal)), "\""));
          circumstanceDatePropertyString = (circumstanceDateProperty == null ? "null"
                  : StringUtils.concat(0, "\"",circumstanceDateProperty, "\""));
          circumstanceTypeString = (circumstanceType == null ? "\"NONE\"" : "\"" + circumstanceType + "\"");
          circumstanceDateString = (circumstanceDate == null ? "null"
                  : StringUtils.concat(0, "\"",PREngineProvider.getExec()
                      .getDateTimeUtils().formatDateTimeStamp(circumstanceDate), "\""));
          startDateString = (startDate == null ? "null"
                  : StringUtils.concat(0, "\"",PREngineProvider.getExec()
                      .getDateTimeUtils().formatDateTimeStamp(startDate), "\""));
          endDateString = (endDate == null ? "null"
                  : StringUtils.concat(0, "\"",PREngineProvider.getExec()
                      .getDateTimeUtils().formatDateTimeStamp(endDate), "\""));
          mAssembler
              .addCode(" (")
              .append(chooserVar)
              .append(".ruleApplies(new RuleCharacteristicsImpl(")
              .append(circumstancePropertyString)
              .append(", ")
              .append(circumstanceValString)
              .append(", ")
              .append(circumstanceDatePropertyString)
              .append(", ")
              .append("RuleResolutionStatistics.CircumstanceType.valueOf(")
              .append(circumstanceTypeString).append(")")
              .append(" ,").append(circumstanceDateString).append(", ")
              .append(startDateString).append(", ").append(endDateString)
              .append(", tools))) ");
        }
      }
      // Each branch body opens here and is closed by the next branch keyword or by the final
      // closing brace after the loop.
      mAssembler.addCode("{\n");
      // A single candidate gets real code. Merged duplicates get only a comment listing them and a
      // methodAbsent call with FUAInstance-MultipleDefaultRules.
      if (duplicates == null) {
        mAssembler.addCode("/* Instance ").append(candidate).append(" */\n");
        // check availability now
        if (candidate.getAvailability().equals("Blocked")) {
          if (PREngineProvider.getExec().getDeclarativeCommon()
              .ignoreBlockedForwardChainingRules()
              && 
              (   
                candidate.getInstanceClass().getName().equals("Rule-Declare-Expressions")
                || candidate.getInstanceClass().getName().equals("Rule-Declare-OnChange")
                || candidate.getInstanceClass().getName().equals("Rule-Declare-Constraints"))) {
            mAssembler.addCode("if (oLog.isWarnEnabled()) {\n");
            mAssembler
                .addCode("oLog.warn(\"Ignoring blocked forward chaining rule '"
                + candidate.getHandle()
                    + "' due to prconfig.xml setting /Compatibility/IgnoreBlockedForwardChainingRules = true\");\n");
            mAssembler.addCode("}\n");
          } else {
            getJavaBuilder().methodAbsent(
                StringUtils.concat(0, "FUAInstance-Blocked\t", candidate.getHandle()));
          }
        } else {
          // Before the body, prompted pages listed in pages and classes get runtime presence and
          // class checks; then the version's code is generated.
          String pageTable = getGenericAssemblerValidator()
              .getPagesAndClassesName();
          if ((pageTable != null) && (pageTable.length() > 0)) {
            checkPromptedPages(pageTable);
          }
          addCodeForSingleVersion(isOnly);
        }
      } else {
        mAssembler.addCode("/*\n* There are duplicate Rule versions:\t");
        mAssembler.addCode("\n*\t").append(candidate);
        Iterator duplicateIter = duplicates.iterator();
        while (duplicateIter.hasNext()) {
          mAssembler.addCode("\n*\t").append(duplicateIter.next());
        }
        mAssembler.addCode("\n*/");
        getJavaBuilder().methodAbsent(
            StringUtils.concat(0, "FUAInstance-MultipleDefaultRules\t", mAssembler
                .getIdentification()));
      }
      // if this is an unconditional rule (no circumstance or date
      // qualification), remember it as the default version
      if (mInThunkGeneration
          || ((circumstanceVal == null) && (circumstanceDate == null)
              && (startDate == null) && (endDate == null))) {
        defaultIdx = mIndex;

        // For the primary, non-transient assembly, the support buffer receives a
        // getTraceInfoForUnqualifiedVersion method that returns this branch's trace variable, plus
        // a static rule-set getter. Focus is then restored so that later code goes back to the
        // content.
        if (!mIsTransientRuleImpl && isPrimary()) {
          focusOnSupport();
          addCode("public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion() {\n");
          addCode("\treturn ").append(traceInfoVar).append(";\n"); // assumes rule ruleset accessor is declared
          addCode("}\n");

          FUAManagerImpl.generateStaticRuleSetGetter(addCode(""), traceInfoVar);

          restoreFocus();
        }
      }
    } // end for(mIndex = 0; mIndex < mDefinitions.length; mIndex++)
    // Without a default, the chain ends in an else that reports FUAInstance-NoDefault at run time.
    // The primary class's getTraceInfoForUnqualifiedVersion then throws UnresolvedAssemblyError
    // instead of returning trace info.
    if (missingDefault) {
      mAssembler.addCode("} else {\n");
      getJavaBuilder().methodAbsent(
          StringUtils.concat(0, "FUAInstance-NoDefault\t", mAssembler.getIdentification()));
      if(isPrimary()) {
        focusOnSupport();
        addCode("public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion() {\n");
        addCode("\tthrow new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(\"FUAInstance-NoDefault\t").append(getIdentification()).append("\");\n");
        addCode("}\n");
        restoreFocus();
      }
    }
    // Closes the last branch. With a single version there was no if, so this brace closes the lone
    // opening brace written before its body.
    mAssembler.addCode("}\n");
    // Leaving mIndex on the default version matters because later getDefinition calls read the
    // definition at mIndex; getCode, for example, reads the applies-to class after assemble.
    mIndex = defaultIdx;

    // this will put the index on the right value. It'll be defaultIdx if a
    // default was found, if not, it will be mDefinitions.length - 1
    if (mIndex == -1) {
      mIndex = mDefinitions.length - 1;
    }
  }

  /**
   * Sets the effective defining class from the class of the current definition
   * page, falling back to mClass if that class is not found.
   */
  public void setEffectiveDefiningClassFromDefinition()
  {
    String ruleClass = getDefinition().getClassName(); // get defining class
                                                       // (that is
                                                       // executing the rule)
    EngineClassDefinition.I thisClass = PREngineProvider.getData().getClass(
        ruleClass);
    // A class unknown to the data layer falls back to mClass rather than leaving the field null.
    if (thisClass != null)
    {
      mEffectiveDefiningClass = thisClass;
    }
    else
    {
      mEffectiveDefiningClass = mClass;
    }
  }

  /**
   * Add code for the single version at 'mIndex'. Where the builder supports
   * version methods, the version is generated into the support buffer and
   * called from the content.
   */
  private void addCodeForSingleVersion(boolean aIsOnlyVersion)
  {
    setEffectiveDefiningClassFromDefinition();

    String versionMethod = null;
    boolean haveOptionalMethods;
    // A lone version is written inline as init, body and close. Builders that reject init or close
    // with UnsupportedOperationException, as IL builders may, still get the body.
    if (aIsOnlyVersion)
    {
      try {
        getJavaBuilder().methodInit();
      } catch(UnsupportedOperationException e) {
        // Don't care for IL generation
      }
      getJavaBuilder().methodBody(mIndex);
      try{
        getJavaBuilder().methodClose();
      } catch (UnsupportedOperationException e){
        // Don't care for IL generation
      }
    }
    else
    {
      // With several versions, the version is first tried as a separate method in the support
      // buffer. If the builder cannot write a version header, focus is restored and the body is
      // written inline. Otherwise the method is completed in the support buffer, focus returns to
      // the content, and the branch just calls that method.
      mAssembler.focusOnSupport();
      try
      {
        versionMethod = getJavaBuilder().methodVersionHeader(mIndex);
        haveOptionalMethods = true;
      }
      catch (UnsupportedOperationException ex)
      {
        haveOptionalMethods = false;
        restoreFocus();
      }

      if (haveOptionalMethods)
      {
        getJavaBuilder().methodInit();
        getJavaBuilder().methodBody(mIndex);
        getJavaBuilder().methodClose();
        getJavaBuilder().methodVersionFinish(mIndex);
        restoreFocus();
        getJavaBuilder().methodCallVersion(versionMethod);
      }
      else
      // not a supported builder to have optional methods
      {
        getJavaBuilder().methodBody(mIndex);
      }
    }
  }

  /**
   * Generates the code to create a template rule chooser for the class in the keys.
   */
  public void generateCodeToCreateTemplateRuleChooser(String aChooserVar)
  {
    generateCodeToCreateTemplateRuleChooser(mAssembler, aChooserVar, mKeys.getString("pyClassName"));
  }

  public static void generateCodeToCreateTemplateRuleChooser(Assembler aFUA, String aChooserVar, String aDefinedOnClass)
  {
    // The class to resolve against is read at run time from the primary page's pxObjClass. When
    // there is no primary page, it falls back to the keys' pyClassName fixed at assembly time.
    aFUA.addCode(
      "String appliesToClass = tools.getPrimaryPage() != null ? tools.getPrimaryPage().getString(\"pxObjClass\") : \""+aDefinedOnClass+"\";\n");
    aFUA.addCode("final RuleChooser ").append(aChooserVar).append(
        " = ((PegaDatabase) tools.getDatabase()).getRuleChooser(")
        .append("appliesToClass").append(", tools.getThread());\n");
  }

  /**
   * Declares a thread variable and a rule-resolution date taken from the thread's date override or
   * the current time, then declares the chooser from the database for the thread. The variable
   * names come from the name space so that several choosers in one class do not collide.
   */
  private void generateCodeToCreatePropertyRuleChooser(String aChooserVar)
  {
    // The thread class is imported because the generated statement names it.
    mAssembler.addImport("com.lanritec.belvarex.priv.context.PegaThread");
    String dateVar = mAssembler.getUniqueID("ruleResolutionDate");
    String threadVar = mAssembler.getUniqueID("thread");
    mAssembler.addCode("final PegaThread ").append(threadVar).append(
        " = (PegaThread) pega.getThread();\n");
    mAssembler.addCode("Date ").append(dateVar).append(" = ").append(threadVar)
        .append(".getRuleDateOverride();\n");
    mAssembler.addCode("if (").append(dateVar).append(" == null) {\n");
    mAssembler.addCode("\t").append(dateVar).append(" = new Date();\n");
    mAssembler.addCode("}\n");
    mAssembler.addCode("final RuleChooser ").append(aChooserVar).append(
        " = ((PegaDatabase) tools.getDatabase()).getRuleChooser(").append(
        "tools.getThread());\n");
  }

  /**
   * Getter method returns the map of localized strings associated with the
   * stream for which this rule is being generated.
   */
  public Map getLocalizedStrings()
  {
    return mLocalizedStrings;
  }

  /**
   * Sets the list of applicable localized strings which are associated with the
   * current translating stream or stream provider.
   */
  public void setLocalizedStrings(Map aLocalizedStrings)
  {
    mLocalizedStrings = aLocalizedStrings;
  }

  /**
   * Getter method returns the map of property definitions associated with the
   * stream for which this rule is being generated.
   */
  public Map getPropertyDefinitions()
  {
    return mPropertyDefinitions;
  }

  /**
   * Sets the list of applicable property definitions which are associated with
   * the current translating stream or stream provider.
   */
  public void setPropertyDefinitions(Map aPropertyDefinitions)
  {
    mPropertyDefinitions = aPropertyDefinitions;
  }

  /**
   * Getter method to return the current map of dynamic properties.
   * 
   * @return The dynamic stream properties map
   */
  public Map getStreamProperties()
  {
    return mStreamProperties;
  }

  /**
   * Setter method to set the map of dynamic property values for the stream
   * being translated.
   */
  public void setStreamProperties(Map aStreamProperties)
  {
    mStreamProperties = aStreamProperties;
  }

  /**
   * Creates the Java source for the list of dynamic
   * properties created during stream translation.
   * 
   * @return A String containing the Java source statements for the stream
   *         properties
   */
  public String writeStreamProperties()
  {
    // Emits a static map filled in a static initializer plus a public getter. With no stream
    // properties it emits a getter that returns null. For key a and value b, the initializer line
    // is oStreamProperties.put("a","b");.
    String value = "";
    StringBuilder genJava = StringBuilderFactory.acquire(1024 * 40);
    if (mStreamProperties != null)
    {
      genJava
          .append("private static final Map oStreamProperties = new HashMap();\n")
          .append("\tstatic {\n");
      for (Iterator iter = mStreamProperties.keySet().iterator(); iter
          .hasNext();)
      {
        String property = (String) iter.next();
        // Values are cast to String, so a map holding any other value type fails here with
        // ClassCastException.
        String propValue = (String) mStreamProperties.get(property);
        genJava.append("\t\toStreamProperties.put(\"" + property + "\",\""
            + propValue + "\");\n");
      }
      genJava
          .append("\t}\n\n\tpublic Map getStreamProperties() {\n\t\treturn oStreamProperties;\n\t}\n\n");
    }
    else
    {
      genJava.append("Map getStreamProperties() {\n\treturn null;\n\t}\n\n");
    }
    // substring copies the content before the builder goes back to the factory pool.
    value = genJava.substring(0, genJava.length());
    StringBuilderFactory.release(genJava);

    return value;
  }

  /**
   * Creates the Java source for the list of localized strings associated with
   * the current translating stream.
   * 
   * @return A String containing the Java source statements for the localized
   *         strings
   */
  public String writeLocalizedStrings()
  {

    StringBuilder genJava = StringBuilderFactory.acquire(1024 * 50);
    if (mLocalizedStrings != null)
    {
      genJava
          .append("private static final Map oLocalizedStrings = new HashMap();\n")
          .append("\tstatic {\n");
      for (Iterator iter = mLocalizedStrings.keySet().iterator(); iter
          .hasNext();)
      {
        String key = (String) iter.next();
        StringBuilder localizedString = StringBuilderFactory.acquire();

        // StringBuilder.append(Object) writes "null" for a key whose value is null.
        localizedString.append(mLocalizedStrings.get(key));
        // This replaces a single '\' with '\\'
        for (int pos = 0; (pos = StringUtils.indexOf(localizedString, '\\',
            pos)) > -1; pos += 2)
        {
          if ((pos == (localizedString.length() - 1))
              || (localizedString.charAt(pos + 1) != '\\'))
          {
            localizedString.insert(pos, '\\');
          }
        }
        genJava.append("\t\toLocalizedStrings.put(\"" + key + "\",\""
            + StringBuilderFactory.exchangeForString(localizedString)
            + "\");\n");
      }
      genJava
          .append("\t}\n\n\tpublic Map getLocalizedStrings() {\n\t\treturn oLocalizedStrings;\n\t}\n\n");
    }
    else
    {
      genJava.append("Map getLocalizedStrings() {\n\treturn null;\n\t}\n\n");
    }

    return StringBuilderFactory.exchangeForString(genJava);
  }

  /**
   * Creates the Java source for the list of property definitions
   * associated with the current stream translation.
   * 
   * @return A String containing the Java source statements for the stream
   *         property definitions
   */
  public String writePropertyDefinitions()
  {
    // Unlike the other writers, each definition is inserted as Java source rather than inside
    // quotes, so the map's values have to be valid Java expressions.
    StringBuilder genJava = StringBuilderFactory.acquire(1024 * 40);
    if (mPropertyDefinitions != null)
    {
      genJava
          .append(
              "private static final Map oPropertyDefinitions = new HashMap();\n")
          .append("\tstatic {\n");
      for (Iterator iter = mPropertyDefinitions.keySet().iterator(); iter
          .hasNext();)
      {
        String property = (String) iter.next();
        String definition = (String) mPropertyDefinitions.get(property);
        genJava.append("\t\toPropertyDefinitions.put(\"" + property + "\","
            + definition + ");\n");
      }
      genJava
          .append("\t}\n\n\tpublic Map getPropertyDefinitions() {\n\t\treturn oPropertyDefinitions;\n\t}\n\n");
    }
    else
    {
      genJava.append("Map getPropertyDefinitions() {\n\treturn null;\n\t}\n\n");
    }

    return StringBuilderFactory.exchangeForString(genJava);
  }

  public final void getClassName(String aStepClass) throws FirstUseAssemblerException
  {
    String specClass = mKeys.getString("pyClassName");
    if ((specClass == null) || (specClass.length() == 0))
    {
      if ((aStepClass != null) && (aStepClass.length() != 0))
      {
        specClass = aStepClass;
      }
      else
      {
        specClass = "@baseclass";
        // the following is to make it so that we get a callstack for
        // this when debug is on.
        if(oLogNotFoundDiag.isDebugEnabled()) {
          oLogNotFoundDiag.debug("RNF, set mKeys.pyClassName to @baseclass because no value was passed in or in mKeys: "
              + mKeys.toString(), new Throwable());
        }
      }
      mKeys.putString("pyClassName", specClass);
    }
    else
    {
      if ((aStepClass == null) || (aStepClass.length() == 0))
      {
        // when we are executing a rule that must be on a specific class,
        // we want to use that class
      }
      else
      {
        // if we are executing a rule directly, we want to use the
        // passed-in page class in resolving it
        EngineClassDefinition.I pageClass = PREngineProvider.getData().getClass(
            aStepClass);
        if (pageClass == null)
        {
          // log a warning. This may not be an error
          if (oLog.isWarnEnabled())
          {
            oLog.warn("FUAInstance getClassName is asking for a class that does not exist: "
                + aStepClass);
          }
        }
        else if (!pageClass.isInstanceOf(specClass))
        // specClass is expected to be a base class of aStepClass;
        // a mismatch is only reported when debugging is enabled.
        {
          // The message is logged at warn level but gated on debug. The stack trace is added when
          // info is also enabled.
          if (oLog.isDebugEnabled())
          {

            String theMessage = mKeys.toString()
                + ": rule expecting step page of class \"" + specClass
                + "\" but was passed step page of class \"" + aStepClass + "\"";
            if (oLog.isInfoEnabled())
            {
              Throwable theTrace = new Throwable("stack trace");
              oLog.warn(theMessage, theTrace);
            }
            else
            {
              oLog.warn(theMessage);
            }
          }
        }
      }
    }
  }

  /**
   * Converts a version string such as "04-02" into an integer such as 402,
   * using 2-digit values for the major and minor versions and ignoring
   * anything after them.
   */
  public static int getIntVersionNumber(String aStringVersionNumber)
      throws NumberFormatException
  {

    StringBuilder v = StringBuilderFactory.acquire(8);
    v.append(aStringVersionNumber);

    // Single-character input is padded to a two-digit major version with minor 00, so "5" becomes
    // "0500" and parses to 500.
    if (v.length() < 2)
    {
      v.insert(0, '0');
      v.append("00");
    }

    // handle all minor sub revs of 4 and 03 (eg 04-01 -> 401, 04-23 -> 423,
    // 3-1 -> 310)
    // Note - we ignore all patches
    if (v.charAt(1) == '-')
    {
      // we have either 3-2, 03-2, 04-2 or 04-03, want single digit if
      // possible
      v.deleteCharAt(1);
      // A one-digit major such as "3-1" becomes "31", then "031", and because the minor has one
      // digit another zero goes in at index 2, giving "0301" and 301. "4-03" becomes "0403" and
      // parses to 403.
      v.insert(0, '0');
      if ((v.length() < 4) || (v.charAt(3) == '-'))
      {
        // we have either 3-2 or 03-2, needs an additional 0
        v.insert(2, '0');
      }
    }
    // A two-digit major such as "04-02" drops its dash, giving "0402" and 402.
    if ((v.length() > 2) && (v.charAt(2) == '-'))
    {
      v.deleteCharAt(2);
    }
    if ((v.length() > 3) && (v.charAt(3) == '-'))
    {
      // we may have 4-03 -> 040-3, want it to be 04-3
      v.deleteCharAt(3);
      v.insert(2, '0');
    }

    // remove all extra fields
    if (v.length() > 4)
    {
      // Anything past four digits is cut, so "04-03A" gives 403 and "03-432" gives 343. Input that
      // is still not numeric makes parseInt throw NumberFormatException after finally has released
      // the builder.
      v.setLength(4);
    }

    try
    {
      return Integer.parseInt(v.toString());
    }
    finally
    {
      StringBuilderFactory.release(v);
    }
  }

  /**
   * Returns true if the passed in version string is above 04-01.
   * Notice that getIntVersionNumber("03-432") = 343; and "04-03A" = 403.
   * 
   * Note - this does a prefix match first, before performing a full integer
   * parse.
   */
  public static boolean isVersionAbove0401(String aStringVersionNumber)
  {
    // Common prefixes are answered without parsing: 04-02 and 05 are above, 03 and 04-01 are not.
    // Anything else, such as "04-10", goes through getIntVersionNumber, which gives 410 > 401. A
    // null argument throws NullPointerException.
    if (aStringVersionNumber.startsWith("04-02")
        || aStringVersionNumber.startsWith("05"))
    {
      return true;
    }
    else if (aStringVersionNumber.startsWith("03")
        || aStringVersionNumber.startsWith("04-01"))
    {
      return false;
    }
    return getIntVersionNumber(aStringVersionNumber) > 401;
  }

  /**
   * Configuration routine for the assembler, specifically setting the rule API
   * level for this run from the page's pyJavaGenerateAPIVersion. If there is no
   * version on the page, the default version is returned.
   */
  public int setVersion(ClipboardPage aPage)
  {
    // A JSP rule without the property is treated as 04-02, and that value is written back onto the
    // page so later reads see it. A parse failure is logged and leaves mRuleAPIVersion, which is
    // still returned, unchanged. A missing or empty version returns 401 without touching the
    // field.
    String version = aPage.getStringIfPresent("pyJavaGenerateAPIVersion");
    // JSP rules without this property are interpreted as version 04-02.
    if (version == null && mClass.getName().equals("Rule-Obj-JSP"))
    {
          aPage.putString("pyJavaGenerateAPIVersion", "04-02");
          version = "04-02";
    }

    if ((version != null) && (version.length() > 0))
    {
      try
      {
        mRuleAPIVersion = getIntVersionNumber(version);
      }
      catch (NumberFormatException nfe)
      {
        oLog.error("Invalid value for pyJavaGenerateAPIVersion ("
            + version + ") in rule: " + mAssembler.getIdentification()
            + ", specifically: " + aPage.getString("pzInsKey"));
      }
      return mRuleAPIVersion;
    }

    return 401;
  }

  /**
   * Configuration routine for the assembler, specifically setting the rule API
   * level for this run from the first candidate. For stream assemblers, all
   * candidates must have the same version.
   */
  public int setVersion(ClipboardPage[] aCandidates)
      throws FirstUseAssemblerException
  {
    // The array has to be non-empty. Only stream builders compare every candidate's version with
    // the first, throwing StreamBuilderAssembler-TypeMismatch on a difference; other builders look
    // at the first candidate only.
    int version = mAssembler.setVersion(aCandidates[0]);
    if (mBuilder instanceof StreamBuilderAssembler)
    {
      for (int candidateIdx = 1; candidateIdx < aCandidates.length; candidateIdx++)
      {
        if (version != mAssembler.setVersion(aCandidates[candidateIdx]))
        {
          throw new FirstUseAssemblerException(
              "StreamBuilderAssembler-TypeMismatch\t"
                  + mAssembler.getIdentification());
        }
      }
    }
    return version;
  }

  public final void getRules() throws FirstUseAssemblerException
  {
    getRules(null);
  }

  /**
   * Loads the rule's definitions and leaves mDefinitions, mDefiningPages and the API version ready
   * for assembly, or throws RuleNotFoundException with FUAInstance-RuleNotFound and the
   * identification. At runtime the source is the keys page (transient or thunk), the default
   * version only (ignore circumstance) or every version from the database. In editing mode the
   * single definition comes from the edit context. A DatabaseException is reported and then ends
   * in the same not-found exception.
   */
  public final void getRules(PageDescriptor aPageDesc) throws FirstUseAssemblerException
  {
    try
    {
      if (mManager.mRuntime)
      {
        Collection definitions = null;
        if (mIsTransientRuleImpl || mInThunkGeneration)
        {
          definitions = new ArrayList(1);
          definitions.add(PREngineProvider.getData().ctorPageRuleCandidate((ClipboardPage) mKeys));
        }
        else if (mIgnoreCircumstance)
        {
          definitions = new ArrayList(1);
          definitions.add(PREngineProvider.getData().ctorPageRuleCandidate(mManager.mDatabase.openDefault(mKeys, false)));
        }
        else
        {
          definitions = mManager.mDatabase.openAllVersions(mKeys);
        }

        if (!definitions.isEmpty())
        {
          // toArray keeps the order the database returned, which assemble uses as branch order.
          mDefinitions = definitions.toArray();
          // mDefiningPages is filled by the getDefinition() call.
          mDefiningPages = new ClipboardPage[mDefinitions.length];

          // Going through mAssembler.getDefinition with mIndex fills the page cache and filters
          // each candidate before its dependency is noted.
          for (mIndex = 0; mIndex < mDefinitions.length; mIndex++)
          {
            ClipboardPage oneDef = mAssembler.getDefinition();
            if (oneDef != null)
            {
              PageDescriptor pageUsedToRuleResolveKeys = null;
              /*
                Add dependency on the page used to resolve the rule. For report
                definitions, that page is flagged as the primary page for assembly.
               */
            
              if(mFromFUA == null){
                  // The primary instance ties the dependency to the manager's page for assembly,
                  // while a nested one uses the page its caller passed in.
                  pageUsedToRuleResolveKeys =  mManager.getPageForAssembly();
              } else {
                pageUsedToRuleResolveKeys = aPageDesc; 
              } 
              // Report definitions mark that page as the primary page for assembly and keep its
              // reliability, so the page has to be non-null for them.
              if("Rule-Obj-Report-Definition".equals(mKeys.getString("pxObjClass"))) {
                pageUsedToRuleResolveKeys.setPrimaryPageForAssembly(true, pageUsedToRuleResolveKeys.getPrimaryPageValueReliability());
              }
                
              // A nested instance whose assembler reports noInlining records no dependency here.
              if(isPrimary() || !mAssembler.noInlining()) {
                mManager.noteInstanceUsed(oneDef, mClass, pageUsedToRuleResolveKeys);
              }
            }
          } // end for (mIndex = 0; mIndex < mDefinitions.length; mIndex++)
          mIndex = 0;
          // Success depends on the first cached page. If it could not be loaded, the method falls
          // through to the not-found exception.
          ClipboardPage oneDef = mDefiningPages[0];
          if (oneDef != null)
          {
            // When the aspect names a stream property, each definition page is replaced by the
            // page embedded in that property, filtered like the rule page. Definitions without
            // such a page keep their rule page, and mIndex is reset to 0 afterwards.
            if (mAspectSource != null)
            {
              for (mIndex = 0; mIndex < mDefiningPages.length; mIndex++)
              {
                ClipboardProperty aspectStreamProperty = mDefiningPages[mIndex].getIfPresent(mAspectSource, true);
                if (aspectStreamProperty != null)
                {
                  ClipboardPage embeddedStreamPage = aspectStreamProperty.getPageValue();
                  if (embeddedStreamPage != null)
                  {
                    // Filter pages for embedded streams too
                    mManager.filterSetUpAndApply(this, embeddedStreamPage);

                    mDefiningPages[mIndex] = embeddedStreamPage;
                  }
                }
              }
              mIndex = 0;
            }

            // The API version is set from all defining pages, including substituted stream pages.
            setVersion(mDefiningPages);
            return;
          }
        }
      }
      else /* editing code path */
      {
        // Without an edit context there is nothing to open. Returning here skips the not-found
        // exception and leaves mDefinitions unchanged.
        if (mManager.mEditContext == null)
        {
          return;
        }
        // Editing uses only the default version. Its dependency is noted before any stream
        // substitution, and the page that is stored, possibly the embedded stream page, is
        // filtered first.
        ClipboardPage sample = mManager.mEditContext.open(mKeys);
        if (sample != null)
        {
          mManager.noteInstanceUsed(sample, mClass);

          // The aspect value may be the name of a stream to fetch.
          if (mAspectSource != null)
          {
            ClipboardProperty aspectStreamProperty = sample
                .getIfPresent(mAspectSource, true);
            if (aspectStreamProperty != null)
            {
              ClipboardPage embeddedStreamPage = aspectStreamProperty
                  .getPageValue();
              if (embeddedStreamPage != null) // ignore if no page is
                                              // embedded
              {
                sample = embeddedStreamPage;
              }
            }
          }
          mManager.filterSetUpAndApply(this, sample);

          // Editing keeps a single page rather than a candidate, so getDefinition returns it
          // directly.
          mDefinitions = new Object[] { sample };
          return;
        }
      }
    }
    catch (DatabaseException aErr)
    {
      if (mManager.mRuntime)
      {
        oLog.error(aErr.getMessage());
      }
      else
      {
        // In editing mode the error is attached to the caller's definition page as a
        // pzDatabaseExceptionForRule message.
        mFromFUA.getDefinition().addMessage(
            "pzDatabaseExceptionForRule\t" + aErr.getMessage());
      }
    }

    // no rule implementations have been found (including exceptions)
    StringBuilder msgDescr = StringBuilderFactory.acquire(200);
    msgDescr.append("FUAInstance-RuleNotFound\t");
    msgDescr.append(mAssembler.getIdentification());
    // Diagnostics are written before the exception is thrown; they do nothing unless the not-found
    // diagnostics logger has debug enabled.
    logDebugInfoForRuleNotFound(mKeys, mAssembler.getIdentification(), mManager.mThread, null);

    throw new RuleNotFoundException(StringBuilderFactory
        .exchangeForString(msgDescr));
  }

  /**
   * Writes the complete Java class into aCode and returns the generated class name held by the
   * manager. The content comes first: method header, the versions, method finish, used-ruleset
   * list, diagnostics, applies-to class and aspect code. Then the imports and class header are
   * appended to aCode, followed by the released content and support buffers, the static variables,
   * the trace-info code and the closing brace.
   */
  public String getCode(StringBuffer aCode) throws FirstUseAssemblerException
  {
    // The effective class is set from the definition at the current mIndex before any builder
    // call.
    setEffectiveDefiningClassFromDefinition();
    getJavaBuilder().methodHeader();
    // go and add code for all rule versions
    if (mManager.mRuntime)
    {
      mAssembler.assemble();
    }
    else
    {
      String pageTable = getGenericAssemblerValidator().getPagesAndClassesName();
      if ((pageTable != null) && (pageTable.length() > 0))
      {
        mAssembler.checkPromptedPages(pageTable);
      }
      addCodeForSingleVersion(true); // isOnly == true
    }
    getJavaBuilder().methodFinish();

    mManager.generateUsedRuleSet(getKeys().getString("pyClassName"));
    mAssembler.addCode(mManager.getRuleListDiagnostic(mAssembler));
    // assemble left mIndex on the default version, so the applies-to class comes from that
    // definition.
    mAssembler.addCode(mManager.getAppliesToClassName(mAssembler.getDefinition().getStringIfPresent("pyClassName")));
    mAssembler.addCode(mManager.getCodeToReturnAspect(mAspect));
    // The class context and header are written after the content has been
    // generated, and are placed before it.
    mAssembler.addClassContext(aCode);
    mAssembler.addClassHeader(aCode);
    // The content follows the header in aCode, which is why the header could be generated after
    // the content.
    aCode.append(mManager.getAndReleaseCode());

    aCode.append(mManager.getAndReleaseSupport()); // add everything else

    // Static variables are generated after the content buffers have been handed over, once all
    // content has been written.
    String propRef = mManager.genStaticVars();
    aCode.append(propRef);

    Map<String, RuleTraceInfo> mapTraceInfo = mManager.getRuleTraceInfo();
    // Trace info is emitted for each entry in the manager's map. A null map only logs a warning,
    // and the class is still closed.
    if (mapTraceInfo != null)
    {
      Iterator<Map.Entry<String, RuleTraceInfo>> iterEntries = mapTraceInfo.entrySet().iterator();

      while (iterEntries.hasNext() == true)
      {
        Map.Entry<String, RuleTraceInfo> meToGen = iterEntries.next();

        FUAManagerImpl.generateTraceInfoCode(aCode, meToGen.getKey(), meToGen.getValue());
      }
    }
    else /* mapTraceInfo is null */
    {
      oLog.warn("Rule generation complete, but no trace information: " + mAssembler.getDefinition().getString("pzInsKey"));
    }

    // finish the class!
    aCode.append("}\n");

    // replace "com.ibm.icu." package references with "com.lanritec.ibm.icu."
    if (aCode.indexOf("com.ibm.icu.") >= 0) {
      String aCodeTemp = aCode.toString();
      aCode.setLength(0);
      aCode.append(aCodeTemp.replaceAll("com.ibm.icu.","com.lanritec.ibm.icu."));
    }

    return mManager.mJavaName;
  }

  /**
   * For each pages-and-classes row in Prompt mode, generates run-time checks that the named page
   * exists and that the configured class is an ancestor of its class. Failures throw
   * PRRuntimeError with FUAInstance-PromptPageMissing or FUAInstance-PromptPageWrongClass. One
   * page variable, declared at the first prompted row, is reused for every check and set to null
   * afterwards; with no prompted rows nothing is written.
   */
  public void checkPromptedPages(String aPageTable)
  {
    Iterator iter = mAssembler.getDefinition()
        .getProperty(aPageTable).iterator();
    String pageVar = null;
    while (iter.hasNext())
    {
      ClipboardPage pageSpec = ((ClipboardProperty) iter.next()).getPageValue();
      if ("Prompt".equals(pageSpec.getString("pyPagesAndClassesMode")))
      {
        if (pageVar == null)
        {
          // The type is written before the unique name is obtained, and the first check then
          // appends the name, forming one declaration with assignment. Later rows only assign.
          mAssembler.addCode("\n// verify prompted pages\n").append(
              "ClipboardPage  ");
          pageVar = mAssembler.getUniqueID("promptedPage");
        }
        String pageName = pageSpec.getString("pyPagesAndClassesPage");
        String className = pageSpec.getString("pyPagesAndClassesClass");
        mAssembler.addCode(pageVar).append(" = tools.findPage(\"").append(
            pageName).append("\");\n").append("if (").append(pageVar).append(
            " == null) {\n").append(
            "\tthrow new PRRuntimeError(\"FUAInstance-PromptPageMissing\\t")
            .append(pageName).append("\");\n").append(
            "} else if (! tools.getDatabase().getClassDef(\"").append(className)
            .append("\").isAncestorOf(").append(pageVar).append(
                ".getClassName())) {\n").append(
                "\tthrow new PRRuntimeError(\"FUAInstance-PromptPageWrongClass\\t").append(pageName)
                .append("\\t").append(className).append("\\t\" + ").append(pageVar)
                .append(".getClassName());\n").append("}\n");
      }
    }
    if (pageVar != null)
    {
      mAssembler.addCode(pageVar).append(" = null;\n\n");
    }
  }

  public void addClassContext(StringBuffer aCode)
  {
    aCode.append(PRCodeConstants.sCopyright);
    for (String name : getManager().getImports())
    {
      aCode.append("import ").append(name).append(";\n");
    }
  }

  /**
   * Writes the class declaration, which extends the assembler's extension class and implements the
   * builder's interface, a static logger named by getLogHelperKey, and a constructor. The
   * constructor stores the API argument in its two API fields before any rule-specific constructor
   * body.
   */
  public void addClassHeader(StringBuffer aCode)
  {
    aCode.append("public class ").append(mManager.mJavaName).append("  extends ").
      append(mAssembler.getExtensionClass().getName()).append(" implements ").append(getJavaBuilder().getInterfaceName()).append(" {\n");
    aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey()).append("\");\n");
    aCode.append("\tpublic ").append(mManager.mJavaName).append("(PegaAPI aContext) {\n");

    aCode.append("\t\ttools = aContext;\n");
    aCode.append("\t\tpega = aContext;\n");

    String ruleSpecificInitLogic = getJavaBuilder().getConstructorBody();
    if (ruleSpecificInitLogic != null)
    {
      aCode.append(ruleSpecificInitLogic);
    }

    aCode.append("\t}\n");
  }

  public void addClassHeaderForFUAReusable(StringBuffer aCode)
  {
    aCode.append("public class ").append(mManager.mJavaName).append(" extends ").
      append(mAssembler.getExtensionClass().getName()).append(" implements ").append(getJavaBuilder().getInterfaceName()).append(" {\n");
    aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey()).append("\");\n");
    aCode.append("\tpublic ").append(mManager.mJavaName).append("(PegaAPI aContext) {\n");

    //Note: same as addClassHeader() but without assigning tools and pega

    String ruleSpecificInitLogic = getJavaBuilder().getConstructorBody();
    if (ruleSpecificInitLogic != null)
    {
      aCode.append(ruleSpecificInitLogic);
    }

    aCode.append("\t}\n");
  }

  /**
   * Loads the definitions, then times and runs the assembly. Function-call tracking is started,
   * the generate count is incremented, and the database is told that assembly of this rule type
   * for this class began and ended around getCode. The assemble-time delta is stored in
   * milliseconds. FirstUseAssemblerException passes through, and any other exception is logged and
   * wrapped as FUAInstance-AssembleFailed. getRules runs before the try, so its exception skips
   * the tracking calls.
   */
  public String getClassSource(StringBuffer code, IExecutable aexec) throws FirstUseAssemblerException
  {
    if (code == null)
    {
      // this should never happen, but it's better to warn here that in the
      // exception!
      throw new RuntimeException(
          "failed to allocate code buffer before calling getClassSource!");
    }

    double[] mInitialJavaAssembleTime = new double[2];

    String className = null;
    getRules(); // get original rule definition, will throw if none are
                // found.

    StringBuilder log = StringBuilderFactory.acquire(1024);
    try
    {
      // set up function call tracking
      LibraryRuntime.getInstance().startTrackingFunctionCallsForThisAssembly();

      /*
       * look up the PAL statistics and record the initial assembly times
       * before we start doing any assembly.
       */
      PALDuration palJavaGenerateTime = null;
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      palJavaGenerateTime = (PALDuration) mManager
          .getPALStat(psf.getJavaGenerateTime());
      ((PALCount) mManager.getPALStat(psf.getJavaGenerateCount()))
          .increment();

      PALDuration palJavaAssembleHLTime = (PALDuration) mManager
          .getPALStat(psf.getJavaAssembleHLTime());
      // The high-level assemble timer is expected to be running already. If it is not, a warning
      // with a stack trace is logged and assembly continues.
      if (!palJavaAssembleHLTime.isTiming()) {
        oLog.warn(
            "getClassSource: mJavaAssembleHLTime should be timming.",
            new Exception());
      }
      // Snapshot of the outer timer so the difference can be taken after getCode. Multiplying by
      // 1000 gives milliseconds; for example, 1.250 s to 1.262 s gives 12.
      mInitialJavaAssembleTime[0] = palJavaAssembleHLTime.getTimes()
          .getWallSeconds();
      mInitialJavaAssembleTime[1] = palJavaAssembleHLTime.getTimes()
          .getThreadCPUSeconds();

      palJavaGenerateTime.startRecursiveTiming();
      {
        Database dbimpl = aexec.getDatabase();
        String assemblyClass = mKeys.getString("pxObjClass");
        String forClass = mKeys.getString("pyClassName");

        // record the assembly of this class with the database
        dbimpl.recordAssembly(true, assemblyClass, forClass);
        // The finally block stops the generate timer and closes the database assembly record even
        // when getCode throws.
        try
        {
          className = mAssembler.getCode(code); // Execute the actual
                                                // assembly
        }
        finally
        {
          palJavaGenerateTime.stopTiming();
          dbimpl.recordAssembly(false, assemblyClass, forClass);
          // get the diff time consumed in this block of code
          mDeltaJavaAssembleTime[0] = (palJavaAssembleHLTime.getTimes()
              .getWallSeconds() - mInitialJavaAssembleTime[0]) * 1000;
          mDeltaJavaAssembleTime[1] = (palJavaAssembleHLTime.getTimes()
              .getThreadCPUSeconds() - mInitialJavaAssembleTime[1]) * 1000;
        }
      }
    }
    catch (FirstUseAssemblerException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      oLog.error("ERROR: ", e);
      if (!mInThunkGeneration)
      {
        oLog.error(className + " buildCode threw Exception", e);
      }
      // className is still null when getCode fails, so the message shows null in its place.
      throw new FirstUseAssemblerException("FUAInstance-AssembleFailed\t"
          + className + "\t" + log, e);
    }
    finally
    {
      LibraryRuntime.getInstance().stopTrackingFunctionCallsForThisAssembly();
      StringBuilderFactory.release(log, false);
    }

    return className;
  }

  /**
   * Compiles the generated source with a compiler borrowed from the node's pool and returns a
   * result holding the status, name, source and compiler log. The compile is timed, the
   * millisecond delta is stored, and the compiler is returned to the pool in finally. Any
   * exception sets status -1 and yields FAIL. Any other nonzero status only logs the compiler
   * output at info level and still reports SUCCESS.
   */
  public JavaCompilationResults compileClass(String className, String codeString)
  {
    JavaCompilationResults.JavaCompilationStatus result = JavaCompilationResults.JavaCompilationStatus.SUCCESS;
    String msg = null;
    PALDuration palCompileTime = null;
    double[] mInitialJavaCompileTime = new double[2];
   
    PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
    if (mIsTransientRuleImpl)
    {
      ((PALCount) mManager.getPALStat(psf.getTransientJavaCompileCount())).increment();
    }
    palCompileTime = (PALDuration) mManager.getPALStat(psf.getJavaCompileTime());
    ((PALCount) mManager.getPALStat(psf.getJavaCompileCount())).increment();

    StringBuffer log = StringBufferFactory.acquire(1024);
    int status;
    
    try
    {
      mInitialJavaCompileTime[0] = palCompileTime.getTimes().getWallSeconds();
      mInitialJavaCompileTime[1] = palCompileTime.getTimes().getThreadCPUSeconds();
      PRCompiler theCompiler = null;
      palCompileTime.startTiming();
      try
      {
        theCompiler = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
        status = theCompiler.compile(className, codeString, log);
      }
      finally
      {
        
        palCompileTime.stopTiming();
        // get the diff time consumed in this block of code
        mDeltaJavaCompileTime[0] = (palCompileTime.getTimes().getWallSeconds() - mInitialJavaCompileTime[0]) * 1000;
        mDeltaJavaCompileTime[1] = (palCompileTime.getTimes().getThreadCPUSeconds() - mInitialJavaCompileTime[1]) * 1000;

        ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
      }
    }
    catch (Exception aErr)
    {
      if (!mInThunkGeneration)
      {
        oLog.error(StringUtils.concat( 0, className, " compileClass threw Exception"), aErr);
      }

      status = -1;
    }
    finally
    {
      // The log buffer is converted and released in finally, so the message is available even
      // after a failed compile.
      msg = StringBufferFactory.exchangeForString(log);
      log = null;
    }

    if (status != 0)
    {
      oLog.info(msg); // info for compile warnings
    }
    if (status == -1)
    {
      result = JavaCompilationResults.JavaCompilationStatus.FAIL;
    }

    return new JavaCompilationResults(result, className, codeString, msg);
  }

  public Dictionary getDictionary()
  {
    return mManager.mDictionary;
  }

  public RulesetContext getEditContext()
  {
    return mManager.mEditContext;
  }

  public String getJavaName()
  {
    return mManager.mJavaName;
  }

  /**
   * This method returns the local parameters property from the definition of the rule.
   */
  public ClipboardProperty getLocalParameters()
  {
    String theName = getGenericAssemblerValidator().getLocalParametersName();
    if ((theName != null) && (theName.length() != 0))
    {
      return mAssembler.getDefinition().getIfPresent(theName);
    }
    return null;
  }

  public ClipboardProperty getParameters()
  {
    String theName = getGenericAssemblerValidator().getParametersName();
    if ((theName != null) && (theName.length() != 0))
    {
      return mAssembler.getDefinition().getIfPresent(theName);
    }
    return null;
  }

  /**
   * Prefers the property recorded by the normalization cache, which may be an override supplied
   * through createAndPopulateNormalizedPagesAndClasses, over the definition's own
   * pages-and-classes property. It returns null when no override is set and the builder names no
   * such property.
   */
  public ClipboardProperty getPagesAndClasses()
  {
    ClipboardProperty pAndCProperty = null;

    // pages and classes overriding case
    if(mOverridePagesAndClassesProperty != null)
    {
      pAndCProperty = mOverridePagesAndClassesProperty;
    }
    else
    {
      String pAndCName = getGenericAssemblerValidator().getPagesAndClassesName();
      if (pAndCName != null)
      {
        pAndCProperty = getDefinition().getProperty(pAndCName);
      }
    }
    return pAndCProperty;
  }

  public PRThread getThread()
  {
    return mManager.mThread;
  }

  public void noteClassDependence(String aClassName)
  {
    mManager.noteClassDependence(aClassName);
  }

  public CodeGenerator getCodeGenerator()
  {
    return new GeneratedCodeImpl();
  }

  public CodeGenerator getStringCodeGenerator()
  {
    return GeneratedCodeImpl.getStringTypeInstance();
  }

  public CodeGenerator getStringWithVariableCodeGenerator() {
    return GeneratedCodeImpl.getStringTypeWithVariableInstance();
  }
  
  public CodeGenerator getBooleanCodeGenerator()
  {
    return GeneratedCodeImpl.getBooleanTypeInstance();
  }
  public CodeGenerator getBooleanWithVariableCodeGenerator() {
    return GeneratedCodeImpl.getBooleanTypeWithVariableInstance();
  }

  /**
   * Maps a property type code character to the name of the Java type that holds its values.
   */
  public String getJavaTypeForPegaType(char aPegaType)
  {
    return TypeCodesPegaImpl.getFromPropertyInfoType(aPegaType).getJavaType()
        .getName();
  }

  /**
   * These overloads set aSupportLinkedReference to false and delegate to FUAJavaGenerateHelper
   * with mAssembler as the assembling context, so linked-reference support has to be asked for
   * explicitly.
   */
  public GeneratedCode getJavaForExpression(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank)
  {
    return getJavaForExpression(aExpression, aProp, aProcessBlank, false);
  }

  public GeneratedCode getJavaForExpression(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank, boolean aSupportLinkedReference)
  {
    return FUAJavaGenerateHelper.getJavaForExpression(aExpression, aProp,
        mAssembler, aProcessBlank, aSupportLinkedReference);
  }

  public GeneratedCode getJavaForExpression(String aExpression,
      ClipboardProperty aProp, CodeGenerator aExpectedType,
      boolean aProcessBlank)
  {
    return getJavaForExpression(aExpression, aProp, aExpectedType, aProcessBlank, false);
  }

  /**
   * The expected type is cast to GeneratedCode, so only generators of that type are accepted here.
   */
  public GeneratedCode getJavaForExpression(String aExpression,
      ClipboardProperty aProp, CodeGenerator aExpectedType,
      boolean aProcessBlank, boolean aSupportLinkedReference)
  {
    return FUAJavaGenerateHelper.getJavaForExpression(aExpression, aProp,
        ((GeneratedCode) aExpectedType), mAssembler, aProcessBlank, null, 
        aSupportLinkedReference);
  }

  public GeneratedCode getStringForExpression(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank)
  {
    return FUAJavaGenerateHelper.getStringForExpression(aExpression, aProp,
        mAssembler, aProcessBlank);
  }

  public GeneratedCode getStringForExpression(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank, boolean aSupportLinkedReference)
  {
    return FUAJavaGenerateHelper.getStringForExpression(aExpression, aProp,
        mAssembler, aProcessBlank, aSupportLinkedReference);
  }
  
  public CodeGenerator getBooleanForExpression(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank)
  {
    return getBooleanForExpression(aExpression, aProp, aProcessBlank, false);
  }
  
  public CodeGenerator getBooleanForExpression(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank, boolean aSupportLinkedReference)
  {
    return FUAJavaGenerateHelper.getBooleanForExpression(aExpression, aProp,
        mAssembler, aProcessBlank, aSupportLinkedReference);
  }

  public CodeGenerator getBooleanForExpressionWithVariable(String aExpression,
      ClipboardProperty aProp, boolean aProcessBlank) {
    return FUAJavaGenerateHelper.getBooleanForExpressionWithVariable(aExpression,
        aProp, mAssembler, aProcessBlank);
  }

  
  public GeneratedCodeImpl getJavaForExpression(String aExpression,
      ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
      boolean aProcessBlank)
  {
    return getJavaForExpression(aExpression, aProp, aExpectedTypeInfo, aProcessBlank, false);
  }
  
  public GeneratedCodeImpl getJavaForExpression(String aExpression,
      ClipboardProperty aProp, GeneratedCode aExpectedTypeInfo,
      boolean aProcessBlank, boolean aSupportLinkedReference)
  {
    return FUAJavaGenerateHelper.getJavaForExpression(aExpression, aProp,
        aExpectedTypeInfo, mAssembler, aProcessBlank, null,
        aSupportLinkedReference);
  }

  /**
   * Unlike getJavaForExpression, this goes through the helper's translateExpression. aExpectedType
   * has to be a GeneratedCode because of the cast.
   */
  public CodeGenerator translateExpression(String aExpression,
      ClipboardProperty aProp, CodeGenerator aExpectedType,
      boolean aProcessBlank)
  {
    return translateExpression(aExpression, aProp, aExpectedType, aProcessBlank, false);
  }

  public CodeGenerator translateExpression(String aExpression,
      ClipboardProperty aProp, CodeGenerator aExpectedType,
      boolean aProcessBlank, boolean aSupportLinkedReference)
  {
    return FUAJavaGenerateHelper.translateExpression(aExpression, aProp,
        ((GeneratedCode) aExpectedType), mAssembler, aProcessBlank, null,
        aSupportLinkedReference);
  }  

  /**
   * Translates a Java code block.
   * @param aCodeBlock = Java code that will be translated
   * @param actionPagesForErrorMessages = open action pages, used for diagnostics 
   * @return a string containing the translated code.
   */
  public String translateCodeBlock(String aCodeBlock
    , Map<String, ClipboardPage> actionPagesForErrorMessages
    , boolean aSupportLinkedReference
    , List<String> aErrorList)
  {
    return FUAJavaGenerateHelper.translateCodeBlock(aCodeBlock, actionPagesForErrorMessages,
        mAssembler, aSupportLinkedReference, aErrorList);
  }
     
  /**
   * Method is used to perform any required string manipulation of the incoming expression needed before code generation can be performed.
   * Any information messages are logged.
   * @param aExpression = original expression
   * @return a string that contains the processed expression string. 
   */
  public String preprocessExpression(String aExpression)
  {
    // Runs the preprocessor with no expected type and logs each message it collects at info level.
    List infoList = new ArrayList();
    String processedExpression = TranslatorHarness.preprocessDispatch(aExpression, null, infoList, getManager());
    if (!infoList.isEmpty())
    {
      for (int i=0; i<infoList.size(); i++)
      {
        oLog.info(infoList.get(i));
      }
    }
    return processedExpression;
  }

  /**
   * Method is used to perform any required string manipulation of the incoming expression needed before code generation can be performed.  
   * @param expression = original expression used for preprocessing
   * @param aExpectedTypeInfo = code generator instance with expected type
   * @param aErrorList - holder for error messages
   * @return a string that contains the processed expression string. 
   */
  public String preprocessExpression(String expression, CodeGenerator aExpectedTypeInfo, List aErrorList)
  {
    // Here the caller's list receives the messages instead of the log.
    return TranslatorHarness.preprocessDispatch(expression, aExpectedTypeInfo, aErrorList, getManager());      
  }

  /**
   * Copy all errors from a generated code instance to a specific property 
   * @param aProp - the property that is to recieve the errors
   * @param aGenCode - the generated code instance that contains the error messages to use
   * @return true if have error messages, false otherwise.
   */
  public boolean addErrorMessages(ClipboardProperty aProp, CodeGenerator aGenCode)
  {
    // Copies each error message onto aProp and returns true only when at least one was copied. A
    // null generator, a null property, or a null or empty list all give false.
    if (aGenCode == null)
    {
      return false;
    }
    
    boolean haveErrors = false;
    List errorMessages = aGenCode.getErrorMessages();
    if (aProp != null && errorMessages != null && !errorMessages.isEmpty())
    {
      Iterator errMsgIterator = errorMessages.iterator();
      while (errMsgIterator.hasNext())
      {
        String errMsg = (String)errMsgIterator.next();
        aProp.addMessage(errMsg);
      }
      haveErrors = true;
    }
    return haveErrors;
  }

  /**
   * Opens the default version of a rule by its keys, from the edit context when
   * editing, otherwise from the database. The page is filtered before it is returned.
   * 
   * @param aKeyPage - key information available for the item contained in a string map
   * @param aForceDBOpen
   *          if true, force a read from the database, despite edit context
   * @return The rule page
   * @exception DatabaseException
   *              if any problem is encountered with the database
   */
  public ClipboardPage openRule(StringMap aKeyPage, boolean aForceDBOpen)
      throws DatabaseException
  {
    // Both paths open the default version and filter it. Editing reads from the edit context
    // unless aForceDBOpen asks for the database.
    if (mAssembler.isEditing() && !aForceDBOpen)
    {
      ClipboardPage page = mAssembler.getEditContext().openDefault(aKeyPage);
      mManager.filterSetUpAndApply(this, page);
      return page;
    }
    ClipboardPage page = mAssembler.getDatabase().openDefault(aKeyPage,false);
    mManager.filterSetUpAndApply(this, page);
    return page;
  }

  public boolean isDeclarativeRule()
  {
    return mIsDeclarativeRule;
  }

  public void setDeclarativeInvoked(boolean aIsDeclarativeInvoked)
  {
    mIsDeclarativeInvoked = aIsDeclarativeInvoked;
  }

  public boolean isDeclarativeInvoked()
  {
    return mIsDeclarativeInvoked;
  }

  public void setDeclarativeRule(boolean aIsDeclarativeRule)
  {
    mIsDeclarativeRule = aIsDeclarativeRule;
  }

  public String getDeclarativePageContext()
  {
    return mDeclarativePageContext;
  }

  public void setDeclarativePageContext(String aDeclarativePageContext)
  {
    mDeclarativePageContext = aDeclarativePageContext;
  }

  /**
   * Method used to see if the locate page logic is used within the current rule
   */
  @Deprecated
  public boolean getLocatePageSupported()
  {
    return mIsLocatePageSupported;
  }

  /**
   * Method used to enable or disable the locate page logic
   */
  @Deprecated
  public void setLocatePageSupported(boolean aIsLocatePageSupported)
  {
    mIsLocatePageSupported = aIsLocatePageSupported;
  }

  /**
   * Method used to get the name of the locate page method that will be called during assembly and in some cases used during code generation
   */
  @Deprecated
  public String getLocatePageMethodName()
  {
    return mLocatePageMethodName;
  }

  /**
   * Method used to set the locate page method name that will be used during code generation
   */
  @Deprecated
  public void setLocatePageMethodName(String aLocatePageMethodName)
  {
    // only enable if we really need to...
    if (!isLocateMethodRequired())
    {
      mIsLocatePageSupported = false;
    }
    else
    {
      mIsLocatePageSupported = true;
      mLocatePageMethodName = aLocatePageMethodName;
    }
  }

  /**
   * Writes a page-locating method into the support buffer that returns the page for a name. With
   * aGenerateDefault it just calls tools.findPage. Otherwise, for each pages-and-classes row whose
   * page name starts with "locate", it emits a branch that evaluates the row's expression when the
   * page is present and runs the row's Locate activity when the expression is false or the page is
   * missing. The page must exist afterwards. Other names fall back to findPage.
   */
  @Deprecated
  public void generateLocatePageCode(ClipboardProperty aPAndCProperty,
      boolean aGenerateDefault)
  {
    if (!mIsLocatePageSupported || (mLocatePageMethodName == null))
    {
      // check to ensure that we've decided that we need to have a special
      // method
      // to locate pages
      return;
    }

    if ((aPAndCProperty == null) && (aGenerateDefault == false))
    {
      return;
    }

    mManager.focusOnSupport();

    mAssembler.addCode("\npublic ClipboardPage ").append(mLocatePageMethodName)
        .append("(String aName, boolean aIfPresent) {\n");
    // In the default case the method is closed here and generation ends.
    if (aGenerateDefault)
    {
      // special case - don't need to bother with any locate activities.
      mAssembler.addCode("return tools.findPage(aName, aIfPresent);\n").append(
          "} // end of locatePage method\n\n");
      mManager.restoreFocus();
      return;
    }
    // The generated method returns findPage for an empty name first, then opens a try whose
    // finally restores myStepPage. isPagePresent records whether the page existed before any
    // activity ran.
    mAssembler.addCode("ClipboardPage usePage = null;\n").append(
        "ClipboardPage myStepPage = tools.getStepPage();\n").append(
        "ClipboardPage originalStepPage = myStepPage;\n").append(
        "String pageClass = null;\n").append(
        "boolean evaluationResult = false;\n").append(
        "if (aName == null || aName.length() == 0) {\n").append(
        "// return a new empty page\n").append(
        "return tools.findPage(\"\", aIfPresent);\n").append(
        "} //  end if (aName == null || aName.length() == 0)\n ").append(
        "try {\n").append("myStepPage = tools.findPage(aName, true);\n")
        .append("boolean isPagePresent = (myStepPage != null);\n");

    if (aPAndCProperty == null)
    {
      // special case - don't need to bother with any locate activities.
      return;
    }

    boolean isFirstLocatePage = true;

    Iterator pAndCPropertyIterator = aPAndCProperty.iterator();

    while (pAndCPropertyIterator.hasNext())
    {
      ClipboardProperty stepPandCProperty = (ClipboardProperty) pAndCPropertyIterator
          .next();

      ClipboardPage stepPandCPage = stepPandCProperty.getPageValue();

      String locatePageName = stepPandCPage
          .getString("pyPagesAndClassesPage");
      String locatePageClass = stepPandCPage
          .getString("pyPagesAndClassesClass");
      String locatePageEvaluateExpression = null;
      CodeGenerator evaluationResultGenCode = null;

      // only process locate page rows in PandC
      if ((locatePageName != null) && (locatePageName.startsWith("locate")))
      {
        // The first locate row opens an if chain and later rows continue it with else if. The
        // closing else appears after the loop only when at least one row matched.
        if (isFirstLocatePage)
        {
          isFirstLocatePage = false;
          mAssembler.addCode("if (");
        }
        else
        {
          mAssembler.addCode(" else if (");
        }
        mAssembler.addCode("aName.equals(\"").append(locatePageName).append(
            "\")) {\n").append("pageClass = \"").append(locatePageClass)
            .append("\";\n");

        mAssembler.addCode("if (isPagePresent) {");
        locatePageEvaluateExpression = stepPandCPage
            .getString("pyLocatePageExpression");

        // The locate expression is translated as a boolean. Its primary code is emitted as
        // statements first, and its tertiary code is assigned to evaluationResult.
        evaluationResultGenCode = FUAJavaGenerateHelper.translateExpression(
            locatePageEvaluateExpression, stepPandCPage
                .getProperty("pyLocatePageExpression"), GeneratedCodeImpl
                .getBooleanTypeInstance(), mAssembler, false, null);

        mAssembler.addCode(evaluationResultGenCode.getPrimary()).append(
            "evaluationResult = ").append(
            evaluationResultGenCode.getTertiary()).append(";\n");

        mAssembler.addCode("} else {\n").append("// ").append(locatePageName)
            .append(" is missing; force activity to execute\n").append(
                "evaluationResult = false;\n").append(
                "} // end if(isPagePresent)\n");

        mAssembler.addCode("if (!evaluationResult) {\n").append(
            "myStepPage = tools.getPrimaryPage();\n").append(
            "// invoke the activity\n");
        ClipboardProperty locateActivityProperty = stepPandCPage
            .getProperty("pyLocatePageActivity");
        String locateActivityRef = stepPandCPage
            .getString("pyLocatePageActivity");

        // A blank activity reference only adds pzFUAActivityIsBlank to the row; the generated
        // branch then invokes nothing.
        if ((locateActivityRef == null)
            || (locateActivityRef.trim().length() == 0))
        {
          locateActivityProperty
              .addMessage("pzFUAActivityIsBlank");
        }
        else
        {
          String activityClass = null;
          String activityName = null;
          // A reference of the form Class.Activity is split at the first dot, and a bare name uses
          // the rule's own pyClassName. For example, "Data-Customer.LoadCustomer" gives class
          // Data-Customer and activity LoadCustomer.
          if (locateActivityRef.indexOf('.') != -1)
          {
            activityClass = locateActivityRef.substring(0, locateActivityRef
                .indexOf('.')).trim();
            activityName = locateActivityRef.substring(locateActivityRef
                .indexOf('.') + 1).trim();
          }
          else
          {
            activityClass = mAssembler.getDefinition().getString(
                "pyClassName");
            activityName = locateActivityRef.trim();
          }
          ClipboardPage locateActivityDef = FUAHelperImpl.getInstance()
              .checkActivityInstance(activityClass, null, activityName,
                  locateActivityProperty, mAssembler);
          FUAHelperImpl.getInstance().processScalarParameters(
              locateActivityDef, true,
              mManager.getPrimaryCode(), stepPandCPage
                  .getProperty("pyLocatePageActivityParameters"), null,
              mAssembler);

          // The activity has to be of type Locate, ignoring case. Otherwise a message is added and
          // the generated code logs and throws an unresolved-assembly error at run time. A valid
          // activity is called with keys held in a pooled StringMap that is released right after
          // the call.
          if ((locateActivityDef != null)
              && !locateActivityDef.getString("pyActivityType")
                  .equalsIgnoreCase("LOCATE"))
          {
            locateActivityProperty
                .addMessage("pzFUAActivityTypeMustBeLocate");
            mAssembler.addCode(
                "// Activity is not of type \"Locate\"\n").append(
                "oLog.error(\"Activity \\\"").append(locateActivityRef)
                .append("\\\" is not of type \\\"Locate\\\"\");\n")
                .append(
                    "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Activity \\\"")
                    .append(locateActivityRef).append(
                        "\\\" is not of type \\\"Locate\\\"\",this);\n");
          }
          else
          {
            mAssembler.addImport("com.lanritec.belvarex.pub.util.StringMap");
            mAssembler.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
            mAssembler.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
            mAssembler.addCode("StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n")
                .append("params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n")
                .append("params.putString(\"pyClassName\", \"").append(
                    activityClass).append("\");\n").append(
                    "params.putString(\"pyActivityName\", \"").append(
                        activityName).append("\");\n\n").append(
                    "tools.doActivity(params, myStepPage, newParamsPage);\n")
                .append(
                    "ThreadLocalStringMapFactoryImpl.getFactory().release(params);\n");
          }
        }
        mAssembler.addCode(
            "} // end if(!evaluationResult)\n");

        mAssembler.addCode("usePage = tools.findPage(aName, true);\n");
        mAssembler
            .addCode(
                "if (usePage == null) {\n")
            .append(
                "// locate activity was executed but the page is still missing\n")
            .append(
                "oLog.error(\"Could not locate Page \" + aName + \" after executing activity\");\n")
            .append(
                "throw new PRRuntimeException(\"Rule-Message:Locate page not loaded\");\n")
            .append("}\n");
        mAssembler.addCode("}");
      }
    }
    if (!isFirstLocatePage)
    {
      mAssembler.addCode(" else {\n").append(
          "usePage = tools.findPage(aName, aIfPresent);\n").append("}\n");
    }
    else
    {
      mAssembler.addCode("\n");
    }
    // A page still missing after lookup is created with the row's class when aIfPresent is false.
    // In a locate branch the page has already been checked above, so this mainly serves names that
    // no row matched.
    mAssembler.addCode(
        "if ((usePage == null) && (pageClass != null) && !aIfPresent) {\n")
        .append("usePage = tools.createPage(pageClass, aName);\n").append(
            "}\n");

    mAssembler
        .addCode("} finally {\n")
        .append("// reset myStepPage to its original value\n")
        .append("myStepPage = originalStepPage;\n")
        .append("}\n").append("return usePage;\n").append(
            "} // end of locatePage method\n\n");

    mManager.restoreFocus();

  }

  /**
   * Retrieve the generated code class for string types
   * 
   * @return a String code generation class
   */
  public CodeGenerator getStringTypeInstance()
  {
    return GeneratedCodeImpl.getStringTypeInstance();
  }

  /**
   * Retrieve the generated code class for boolean types
   * 
   * @return a Boolean code generation class
   */
  public CodeGenerator getBooleanTypeInstance()
  {
    return GeneratedCodeImpl.getBooleanTypeInstance();
  }

  public CodeGenerator getBooleanTypeWithVariableInstance() {
    return GeneratedCodeImpl.getBooleanTypeWithVariableInstance();
  }
  
  public CodeGenerator getIntegerTypeWithVariableInstance() {
    return GeneratedCodeImpl.getIntegerTypeWithVariableInstance();
  }

  public CodeGenerator getDoubleWithVariableInstance()  {
    return GeneratedCodeImpl.getDoubleTypeWithVariableInstance();
  }
  
  public CodeGenerator getDecimalTypeWithVariableInstance() {
    return GeneratedCodeImpl.getDecimalTypeWithVariableInstance();
  }

  public CodeGenerator getDateTypeWithVariableInstance() {
    return GeneratedCodeImpl.getDateTypeWithVariableInstance();
  }

  public CodeGenerator getTimeOfDayTypeWithVariableInstance() {
    return GeneratedCodeImpl.getTimeOfDayTypeWithVariableInstance();
  }

  public CodeGenerator getDateTimeTypeWithVariableInstance() {
    return GeneratedCodeImpl.getDateTimeTypeWithVariableInstance();
  }
  
  public CodeGenerator getPageRecordTypeWithVariableInstance() {
    return GeneratedCodeImpl.getPageRecordTypeWithVariableInstance();
  }

  public CodeGenerator getValueTypeWithVariableInstance() {
    return GeneratedCodeImpl.getValueTypeWithVariableInstance();
  }

  /**
   * Scans the pages-and-classes rows and stops at the first page name starting with "locate". With
   * no pages-and-classes name there is nothing to scan. Each row is expected to have a page name,
   * since startsWith is called on it directly.
   */
  @Deprecated
  public boolean isLocateMethodRequired()
  {
    String pAndCName = getGenericAssemblerValidator().getPagesAndClassesName();
    if (pAndCName == null)
    {
      // no pages and classes, so don't need locate.
      return false;
    }

    // retrieve the pages and classes definitions
    ClipboardProperty aPAndCProperty = mAssembler.getDefinition()
        .getProperty(pAndCName);

    Iterator pAndCPropertyIterator = aPAndCProperty.iterator();

    boolean isLocateMethodRequired = false;

    while (pAndCPropertyIterator.hasNext())
    {
      ClipboardProperty stepPandCProperty = (ClipboardProperty) pAndCPropertyIterator
          .next();

      ClipboardPage stepPandCPage = stepPandCProperty.getPageValue();

      String locatePageName = stepPandCPage
          .getString("pyPagesAndClassesPage");

      // process locate page rows in PandC
      if (locatePageName.startsWith("locate"))
      {
        // we found a locate page
        isLocateMethodRequired = true;
        break;
      }
    }
    return isLocateMethodRequired;
  }

  public boolean isMyStepPageChecked()
  {
    return mIsMyStepPageChecked;
  }

  public void setMyStepPageChecked(boolean aMyStepPageChecked)
  {
    mIsMyStepPageChecked = aMyStepPageChecked;
  }

  public void setDeclarativeTarget(CodeGenerator aCode)
  {
    mDeclarativeTarget = aCode;
  }

  public CodeGenerator getDeclarativeTarget()
  {
    return mDeclarativeTarget;
  }

  public String generateJavaForPropertySet(ClipboardProperty aLHS,
      ClipboardProperty aRHS)
  {
    return FUAModelHelperImpl.getInstance().generateJavaForPropertySet(aLHS,
        aRHS, mAssembler);
  }

  public List getWhenChangeDeclarativeReferences()
  {
    return mWhenChangeList;
  }

  public List getWillChangeDeclarativeReferences()
  {
    return mWillChangeList;
  }

  public void setWhenChangeDeclarativeReferences(List aWhenChangeRefs)
  {
    mWhenChangeList = aWhenChangeRefs;
  }

  public void setWillChangeDeclarativeReferences(List aWillChangeRefs)
  {
    mWillChangeList = aWillChangeRefs;
  }

  /**
   * Focus decides which buffer addCode writes to. Callers in this class follow focusOnSupport with
   * restoreFocus so that later content goes back to the main buffer.
   */
  public void focusOnSupport()
  {
    mManager.focusOnSupport();
  }

  public void restoreFocus()
  {
    mManager.restoreFocus();
  }

  public boolean checkWhenInstance(String aStepPPageClass, String aPageClass,
      String aWhenName, ClipboardProperty aWhenRef)
  {
    return FUAHelperImpl.getInstance().checkWhenInstance(mAssembler,
        aStepPPageClass, aPageClass, aWhenName, aWhenRef);
  }

  /**
   * Reports whether the helper found the model instance; the definition it returns is not kept.
   */
  public boolean checkModelInstance(String aStepPPageClass, String aPageClass,
      String aModelName, ClipboardProperty aModelRef)
  {
    return FUAHelperImpl.getInstance().checkModelInstance(mAssembler, aStepPPageClass,
        aPageClass, aModelName, aModelRef) != null;
  }

  public CodeGenerator getCodeGeneratorInstance()
  {
    return new GeneratedCodeImpl();
  }

  public void generateInit()
  {
    if (!mInlining)
    { // not needed for inlined code
      mAssembler.addCode(
          "\tpublic void fuaInit() {\n\t}\n\n"); // generates fuaInit() method in
                                                 // assembler object
    }
  }

  public void generateDestroy()
  {
    if (!mInlining)
    { // not needed for inlined code
      mAssembler.addCode(
          "\tpublic void fuaDestroy() {\n\t}\n\n"); // generates fuaDestroy() method
                                                    // in assembler object
    }
  }

  /**
   * The generated isAllowedInWeb returns a field of the same name, which the generated class or
   * its extension class has to declare for the source to compile.
   */
  public void generateMayStart()
  {
    if (!mInlining)
    { // not needed for inlined code
      mAssembler
          .addCode(
              "\tpublic boolean isAllowedInWeb() {\n\t return isAllowedInWeb;\n\t}\n\n"); // generates
                                                                                          // isAllowedInWeb()
                                                                                          // method
                                                                                          // in
                                                                                          // assembler
                                                                                          // object
    }
  }

  public String getCurrentRepeatType()
  {
    return mCurrentRepeatType;
  }

  public void setCurrentRepeatType(String currentRepeatType)
  {
    // make it null if the plain type has zero length
    if (currentRepeatType == null)
    {
      mCurrentRepeatType = null;
    }
    else
    {
      // The trimmed value is lower-cased, so " Repeat " becomes "repeat", and a value that is
      // blank after trimming is stored as null.
      mCurrentRepeatType = StringUtils.toLowerCase(null, currentRepeatType.trim());
      if (mCurrentRepeatType.length() == 0)
      {
        mCurrentRepeatType = null;
      }
    }
  }

  /**
   * Returns null both for an unknown page and for a known page registered without a class.
   */
  public String getClassForKnownPage(String aPageName)
  {
    PageDescriptor pdRef = (PageDescriptor) mManager.mKnownPages.get(aPageName);
    if (pdRef == null)
    {
      return null;
    }

    return pdRef.getClassName();
  }

  /**
   * Builds trace info from the definition at the current mIndex: instance key, space-separated key
   * values, ruleset, ruleset version and, when present, the update time. assemble calls this once
   * per branch, so mIndex decides which version it describes.
   */
  public RuleTraceInfo getRuleTraceInfo()
  {
    ClipboardPage cpDefinition = mAssembler.getDefinition();
    String        sKeyName = mAssembler.getKeyNameForDefinition(mAssembler.getThread(), cpDefinition);
    RuleTraceInfo rtiEntry = new RuleTraceInfo(cpDefinition.getString("pzInsKey"), 
                                               sKeyName,
                                               cpDefinition.getString("pyRuleSet"),
                                               cpDefinition.getString("pyRuleSetVersion"),
                                               cpDefinition.getStringIfPresent("pxUpdateDateTime"));  
    
    return rtiEntry;
  }

  /**
   * Parses one property reference and works out its mode and page class. A null reference means
   * the step page, no dot means a page name or a $ symbol, a leading dot means a property of the
   * step page, and anything else is a complex reference whose parent text is parsed as another
   * instance on demand. Mode 'S' marks a single page, 'G' and 'L' page groups and lists, and '?'
   * an unknown mode. Problems become messages on the error target.
   */
  public class ReferenceInformationImpl implements ReferenceInformation
  {
    /**
     * allow stream symbol references like "$this" & "$this-value".
     */
    public static final int OPTION_ALLOW_STREAM_SYMBOLS = 0x0001;

    /**
     * allow "$this" when the active stream element is a scalar property.
     */
    public static final int OPTION_ALLOW_THIS_FOR_THIS_VALUE = 0x0010;
    // *** PRIVATE FIELDS ***
    private final String mRef;
    /**
     * Page or property that receives validation messages. With any other object, or null, messages
     * are dropped.
     */
    private final Object mErrorTarget;
    private PageDescriptor mPageDesc = null;
    /**
     * Bit mask of OPTION_ flags, passed unchanged to parent and subscript references. For example,
     * 0x0011 allows both stream symbols and $this on a scalar.
     */
    private final int mOptions;

    /**
     * Starts as '?' and stays there when the reference cannot be resolved.
     */
    private char mMode = '?';
    /**
     * Parent reference. getParent builds it lazily from mParentRef; leading-dot references create
     * a step-page parent at once.
     */
    private ReferenceInformationImpl mParent = null;
    private String mParentRef = null;
    private String mLeafRef = null;
    private ClassInfo mPageClass = null;
    private ImmutablePropertyInfo mLeafPropertyInfo = null;
    /**
     * Set only for step-page references, from the step page's descriptor.
     * doWeKnowExactClassLeafIsDefinedOn reads it from the parent.
     */
    private boolean mIsExactClass = false;
    private boolean mIsStepPage = false;

    public ReferenceInformationImpl(String aRef, int aOptions, Object aErrorTarget)
    {
      this(aRef, aOptions, aErrorTarget, null);
    }

    public ReferenceInformationImpl(String aRef, int aOptions,
        Object aErrorTarget, List aSubscriptRefs)
    {
      mRef = aRef;
      mErrorTarget = aErrorTarget;
      mOptions = aOptions;
      if (mRef == null)
      {
        newStepPageRef();
      }
      else
      {
        // Splits at the last dot, but a dot inside a subscript must not count. For
        // ".Items(.Index)" the last dot is at 7; the text before it, ".Items(", ends in '(' and
        // has its only dot at 0, so dotIdx becomes 0 and the whole reference is handled as a
        // step-page property.
        int dotIdx = mRef.lastIndexOf('.');
        if (dotIdx > 0)
        {
          String temp = mRef.substring(0, dotIdx).trim();
          if ((temp.charAt(temp.length() - 1) == '(')
              && ((temp.lastIndexOf('.') == 0)))
          {
            dotIdx = temp.lastIndexOf('.');
          }
        }

        // With no dot, a name containing '$' is a stream symbol and anything else a page name. A
        // dot at 0 makes a step-page property; any later dot makes a complex reference such as
        // "Page.Prop".
        if (dotIdx == -1)
        {
          if (mRef.indexOf('$') >= 0)
          {
            // The mask test checks a single bit. Options 0x0001 let "$this" through, while 0x0010
            // alone rejects it with Generator-InvalidSymbolInRef.
            if ((mOptions & OPTION_ALLOW_STREAM_SYMBOLS) > 0)
            {
              newSymbolicRef();
            }
            else
            {
              addMessage("Generator-InvalidSymbolInRef", mRef, "$");
            }
          }
          else
          {
            newPageRef(aRef);
          }
        }
        else
        {
          if (dotIdx == 0)
          {
            newPropertyRef(aRef, aSubscriptRefs);
          }
          else
          {
            newComplexRef(dotIdx, aSubscriptRefs);
          }
        }
      }
    }

    /** {@inheritDoc} */
    @Override
	public PageDescriptor getParentsPageDesc()
    {
      // getParent builds the parent on first use, so these accessors may parse the parent text,
      // and add its messages, the first time they are called. A reference with no parent text,
      // such as a plain page name, has a null parent.
      ReferenceInformation parent = getParent(null);
      if (parent == null)
      {
        return null;
      }
      else
      {
          return parent.getPageDesc();
      }
    }
    
    /** {@inheritDoc} */
    @Override
	public boolean isLeafOnTheStepPage()
    {
      ReferenceInformation parent = getParent(null);
      if (parent == null)
      {
        return false;
      }
      else
      {
        return parent.isStepPage();
      }
    }
    
    /** {@inheritDoc} */
    @Override
	public boolean isStepPage()
    {
      return mIsStepPage;
    }
    
    /** {@inheritDoc} */
    @Override
	public PageDescriptor getPageDesc()
    {
      return mPageDesc;
    }
    
    /** {@inheritDoc} */
    @Override
	public ClassInfo getClassLeafIsDefinedOn()
    {
      ReferenceInformation parent = getParent(null);
      if (parent == null)
      {
        return null;
      }
      else
      {
        return parent.getPageClass();
      }      
    }
    
    /** {@inheritDoc} */
    @Override
	public boolean doWeKnowExactClassLeafIsDefinedOn()
    {
      // Reads the parent's field directly through the concrete type; only a step-page parent can
      // have it set.
      ReferenceInformationImpl parent = getParent(null);
      if (parent == null)
      {
        return false;
      }
      else
      {
        return parent.mIsExactClass;
      }      
    }
    
    /** {@inheritDoc} */
    @Override
	public ClassInfo getInitialClass()
    {
      // Walks up the parent chain to the outermost reference and returns its page class, for
      // example the class of Page for "Page.Sub.Prop".
      ReferenceInformation parent = getParent(null);
      if (parent == null)
      {
        return getPageClass();
      }
      else
      {
        return parent.getInitialClass();
      }      
    }

    /**
     * Handles $this and $this-value, which are only accepted while a stream builder is assembling;
     * any other assembler throws IllegalStateException. $this with no active element or with an
     * active page is a page reference, using the page's class when known. With an active scalar
     * property it is mode 's' and needs OPTION_ALLOW_THIS_FOR_THIS_VALUE. $this-value accepts an
     * active scalar property, rejects an active page, and with nothing active stays '?' without a
     * message.
     */
    private void newSymbolicRef()
    {
      if (mRef.equalsIgnoreCase("$this"))
      {
        mParentRef = "";

        if (!(FUAInstance.this.mAssembler instanceof StreamBuilderAssembler))
        {
          throw new IllegalStateException();
        }
        Object active = ((StreamBuilderAssembler) FUAInstance.this.mAssembler).getActive();
        if (active == null)
        {
          mMode = 'S';
        }
        else if (active instanceof StreamBuilderAssembler.Property)
        {
          // The message is added when the option is missing, but mode 's' is set either way.
          if ((mOptions & OPTION_ALLOW_THIS_FOR_THIS_VALUE) == 0)
          {
            addMessage("Generator-NoDollarThisWithScalarActiveProperty", mRef);
          }
          mMode = 's';
          mLeafRef = mRef;
        }
        else
        {
          // Any active object other than a property is treated as a page descriptor; a page
          // without a class leaves the page class unset.
          PageDescriptor activePage = (PageDescriptor) active;
          mMode = 'S';
          if (activePage.getClassName() != null)
          {
            mPageDesc = activePage;
            mPageClass = getClassInfo(activePage.getClassName(), "Generator-ActivePageHasUndefinedClass", activePage.getClassName());
          }
        }
      }
      else if (mRef.equalsIgnoreCase("$this-value"))
      {
        if (!(FUAInstance.this.mAssembler instanceof StreamBuilderAssembler))
        {
          throw new IllegalStateException();
        }
        Object active = ((StreamBuilderAssembler) FUAInstance.this.mAssembler).getActive();
        if (active != null)
        {
          if (active instanceof StreamBuilderAssembler.Property)
          {
            mMode = 's';
          }
          else
          {
            addMessage("Generator-NoDollarThisValueWithNonPageActiveProperty", mRef);
          }
        }
      }
      else
      {
        addMessage("Generator-InvalidSymbolInRef", mRef, "$");
      }
    }

    /**
     * Splits "Parent.Leaf" at the last dot into parent text and a leaf that keeps the dot. A
     * parent ending in '(' means the leaf carries a subscript: the subscript up to ')' is
     * validated and queued in aSubscriptRefs, and the leaf becomes the list property with its
     * subscript. For "Order.Items(.Idx)" the parent is "Order", ".Idx" is queued and the leaf is
     * ".Items(.Idx)". Mode and class then come from pages and classes, the parent's class, or a
     * gateway class.
     */
    private void newComplexRef(int aLastDotIdx, List aSubscriptRefs)
    {
      mParentRef = mRef.substring(0, aLastDotIdx).trim();
      if(mParentRef.charAt(mParentRef.length() - 1) == '(')
      {
        mParentRef = mParentRef.substring(0, mParentRef.lastIndexOf("."));

        int nCloseParens = mRef.indexOf(')', aLastDotIdx + 1);
        if(nCloseParens == -1)
        {
          addMessage("Generator-BadIntermediatePropertyTypeInReference",
              mRef, mParentRef);
          mMode = '?';
          mPageClass = null;
          mPageDesc = null;
          return;

        }
        String checkForInvalidSubscript = mRef.substring(aLastDotIdx, nCloseParens);

        if((checkForInvalidSubscript.indexOf('.', aLastDotIdx + 1) != -1) || (mRef.indexOf(')', nCloseParens+ 1) != -1))
        {
          throw new InvalidReferenceException(mRef, "invalid index for list property " + mParentRef);
        }

        String subscripPropRef = mRef.substring(aLastDotIdx, nCloseParens);
        mLeafRef = mRef.substring(mRef.lastIndexOf(".", aLastDotIdx - 1),
          nCloseParens + 1);

        if((aSubscriptRefs != null) && (subscripPropRef.length() > 0))
        {
          aSubscriptRefs.add(new ReferenceInformationImpl(subscripPropRef, mOptions, mErrorTarget, null));
        }
      }
      else
      {
        mLeafRef = mRef.substring(aLastDotIdx);
      }

      // A pages-and-classes entry for the whole reference wins; the parent is then not consulted.
      PageDescriptor pageDescr = findRefInPagesAndClasses(mRef);
      String refClass = null;
      if (pageDescr != null)
      {
        refClass = pageDescr.getClassName();
      }

      if (refClass == null)
      {
        // Not a pages & classes reference
        ReferenceInformation parentRef = getParent(aSubscriptRefs);
        if (parentRef == null)
        {
          mMode = '?';
          mPageClass = null;
          mPageDesc = null;
        }
        else if (isSomePageMode(parentRef.getMode()))
        {
          if (parentRef.getPageClass() == null)
          {
            mMode = '?';
            mPageClass = null;
            mPageDesc = null;
          }
          else
          {
            ImmutablePropertyInfo propertyInfo = parentRef.getPageClass()
                .getImmutablePropertyInfo(mLeafRef);
            if (propertyInfo == null)
            {
              addMessage("Generator-InvalidPropertyReference", mRef, parentRef
                  .getPageClass().getClassName(), mLeafRef);
              mMode = '?';
              mPageClass = null;
              mPageDesc = null;
            }
            else
            {
              mMode = propertyInfo.getMode();
              if (isSomePageMode(mMode))
              {
                refClass = propertyInfo.getEmbeddedPageClass();
                ClassInfo classInfo = getClassInfo(refClass, "Generator-PageInRefHasInvalidClass", mRef, refClass);
                mPageClass = classInfo;
                if (classInfo != null)
                {
                  mPageDesc = FUAInstance.this.createPageDescriptor(mRef, null, classInfo.getClassName(), false, false, false);
                }
              }
              else
              {
                mPageDesc = null;
                mPageClass = null;
              }
            }
          }
        }
        else
        {
          // Support for Java gateway classes
          String leafRef = parentRef.getLeafProperty();
          ClassInfo parentClass = parentRef.getClassLeafIsDefinedOn();

          if ((parentClass != null) && (leafRef != null))
          {
            PRThread tempThread = ThreadContainer.get();
            if ((tempThread != null) && (tempThread.getDictionary() != null))
            {
              String className = tempThread.getDictionary().getGatewayClass(parentClass.getClassName(), leafRef);
              mPageClass = tempThread.getDictionary().getClassInfo(className);
              mPageDesc = null;
            }
          }

          if (mPageClass == null)
          {
            addMessage("Generator-BadIntermediatePropertyTypeInReference", mRef, mParentRef);
            mMode = '?';
            mPageClass = null;
          }
        }
      }
      else
      {
        mMode = 'S';
        mPageDesc = pageDescr;
        mPageClass = getClassInfo(refClass, "Generator-PageInRefHasInvalidClass", mRef, refClass);
      }
    }

    /**
     * Handles references that start with a dot. Subscript text is validated and queued as in
     * newComplexRef, but the leaf then becomes the whole reference and the parent is a step-page
     * reference built at once. A pages-and-classes match gives mode 'S' with that class. Otherwise
     * the property info from the step page's class sets the mode and, for embedded pages, the
     * class and a descriptor obtained from the manager.
     */
    private void newPropertyRef(String aRef, List aSubscriptRefs)
    {
      int dotIdx = aRef.lastIndexOf('.');
      if (dotIdx > 0)
      {
        String temp = mRef.substring(0, dotIdx).trim();
        if ((temp.charAt(temp.length() - 1) == '('))
        {
          dotIdx = temp.length();
        }
        mParentRef = mRef.substring(0, dotIdx).trim();
        if(mParentRef.charAt(mParentRef.length() - 1) == '(')
        {
          mParentRef = mParentRef.substring(0, dotIdx -1);

          int nCloseParens = mRef.indexOf(')', dotIdx + 1);
          if(nCloseParens == -1)
          {
            addMessage("Generator-BadIntermediatePropertyTypeInReference",
                mRef, mParentRef);
            mMode = '?';
            mPageClass = null;
            return;
          }
          String checkForInvalidSubscript = mRef.substring(dotIdx, nCloseParens);

          if((checkForInvalidSubscript.indexOf('.', dotIdx + 1) != -1) || (mRef.indexOf(')', nCloseParens+ 1) != -1))
          {
            throw new InvalidReferenceException(mRef, "invalid index for list property " + mParentRef);
          }

          String subscripPropRef = mRef.substring(dotIdx, nCloseParens);

          if((aSubscriptRefs != null) && (subscripPropRef.length() > 0))
          {
            aSubscriptRefs.add(new ReferenceInformationImpl(subscripPropRef, mOptions, mErrorTarget, null));
          }
        }
      }

      // The parent text is reset to empty after subscript handling, so getParent never rebuilds a
      // parent from it; mParent is set explicitly below instead.
      mParentRef = "";
      mLeafRef = aRef;
      PageDescriptor pageDescr = findRefInPagesAndClasses(aRef);
      String refClass = null;
      if (pageDescr != null)
      {
        refClass = pageDescr.getClassName();
      }

      if (refClass == null)
      {
        // Not a pages & classes reference
        mParent = new ReferenceInformationImpl(null, mOptions, mErrorTarget);
        if (mParent.getPageClass() == null)
        {
          mMode = '?';
          mPageClass = null;
        }
        else
        {
          mLeafPropertyInfo = mParent.getPageClass().getImmutablePropertyInfo(aRef);
          if (mLeafPropertyInfo == null)
          {
            addMessage("Generator-InvalidPropertyReference", aRef, mParent
                .getPageClass().getClassName(), aRef);
            mMode = '?';
            mPageClass = null;
          }
          else
          {
            mMode = mLeafPropertyInfo.getMode();
            if (isSomePageMode(mMode))
            {
              refClass = mLeafPropertyInfo.getEmbeddedPageClass();
              ClassInfo classInfo = getClassInfo(refClass,
                  "Generator-PageInRefHasInvalidClass", aRef, refClass);
              mPageClass = classInfo;
              if (classInfo != null)
              {
                mPageDesc = FUAInstance.this.getManager().
                 createPageDescriptor(mRef, null, classInfo.getClassName(), false, false, false);
              }
            }
            else
            {
              mPageClass = null;
            }
          }
        }
      }
      else
      {
        mMode = 'S';
        mPageClass = getClassInfo(refClass, "Generator-PageInRefHasInvalidClass", aRef, refClass);
        mPageDesc = pageDescr;        
      }
    }
    
    /** {@inheritDoc} */
    @Override
	public ImmutablePropertyInfo getLeafPropertyInfo()
    {
      // Computed lazily for references whose constructor did not set it, from the parent's page
      // class and the leaf name.
      if (mLeafPropertyInfo == null)
      {
        ReferenceInformation parent = getParent(null);
        if (parent != null && parent.getPageClass()!=null)
        {
          mLeafPropertyInfo = parent.getPageClass().getImmutablePropertyInfo(mLeafRef);
          if (mLeafPropertyInfo == null)
          {
            addMessage("Generator-InvalidPropertyReference", mLeafRef, parent
                .getPageClass().getClassName(), mLeafRef);
          }
        }
      }
      return mLeafPropertyInfo;
    }
    

    /**
     * A name without a dot counts as a page only if pages and classes knows it. Otherwise the mode
     * stays 'S' with no class, and Generator-PageNotInPagesAndClasses is reported.
     */
    private void newPageRef(String aRef)
    {
      mMode = 'S';
      mLeafRef = mRef;
      mParentRef = "";

      PageDescriptor pageDescr = findRefInPagesAndClasses(aRef);
      String refClass = null;
      if (pageDescr != null)
      {
        refClass = pageDescr.getClassName();
      }
      if (refClass == null)
      {
        mPageClass = null;
        addMessage("Generator-PageNotInPagesAndClasses", aRef);
      }
      else
      {
        mPageClass = getClassInfo(refClass, "Generator-PageInRefHasInvalidClass", aRef, refClass);
        mPageDesc = pageDescr;
      }
    }

    /**
     * Takes the class, descriptor and exactness from the current step page. With no step page, or
     * one without a class, the reference is still a step page but of unknown class.
     */
    private void newStepPageRef()
    {
      mIsStepPage = true;
      mMode = 'S';
      mParentRef = "";
      mLeafRef = "";
      PageDescriptor stepPage = FUAInstance.this.mAssembler.getStepPage();
      if ((stepPage == null) || (stepPage.getClassName() == null))
      {
        mPageClass = null;
      }
      else
      {
        mPageClass = getClassInfo(stepPage.getClassName(), "Generator-StepPageHasUndefinedClass", stepPage.getClassName());
        mPageDesc = stepPage;
        mIsExactClass = stepPage.isExactClass();
      }
    }

    /** Use on the relative reference. */
    @Override
    public boolean isRelative()
    {
      return mRef.startsWith(".");
    }

    /**
     * Maps a class name to dictionary info. "+" and "-" give null silently, a missing or undefined
     * class gives null with the supplied message, and a classless class gives null without one.
     * Callers therefore read null as "no page class" whatever the cause.
     */
    private ClassInfo getClassInfo(String aClass, String aErrorMsg, String... aErrorParams)
    {
      if (aClass.equals("+") || aClass.equals("-"))
      {
        return null;
      }
      else
      {
        ClassInfo classInfo = FUAInstance.this.mAssembler.getDictionary().getClassInfo(aClass);
        if ((classInfo == null) || (classInfo.isUndefined()))
        {
          addMessage(aErrorMsg, aErrorParams);
          return null;
        }
        else if (classInfo.isClassless())
        {
          return null;
        }
        else
        {
          return classInfo;
        }
      }
    }

    /** {@inheritDoc} */
    @Override
	public boolean isSomePageMode()
    {
      return isSomePageMode(mMode);
    }

    /** {@inheritDoc} */
    @Override
	public String getReference()
    {
      return mRef;
    }

    private boolean isSomePageMode(char aMode)
    {
      return ((aMode == 'S')
          || (aMode == 'G') || (aMode == 'L'));
    }

    private boolean isSomeListOrGroupMode()
    {
      return ((mMode == 'g')
          || (mMode == 'l') || (mMode == 'G')
          || (mMode == 'L'));
    }

    /** {@inheritDoc} */
    @Override
	public char getMode()
    {
      return mMode;
    }

    /** {@inheritDoc} */
    @Override
	public ClassInfo getPageClass()
    {
      return mPageClass;
    }
    
    /** {@inheritDoc} */
    @Override
	public String getPageClassName()
    {
      return (mPageClass == null) ? null : mPageClass.getClassName();
    }

    private PageDescriptor findRefInPagesAndClasses(String aRef)
    {
      return findRefInPagesAndClasses_71(aRef);
    }
    
    /**
     * References containing '$' are not looked up. The normalized lists are searched by page and
     * by property, preferring contextual pages, and only an exact match (type 'E') counts. A
     * "$None" class is turned into an empty class name.
     */
    private PageDescriptor findRefInPagesAndClasses_71(String aRef)
    {
      if (aRef.indexOf('$') >= 0)
      {
        return null;
      }

      PageClassLists normalizedLists = FUAInstance.this.getNormalizePagesAndClasses();
      PageDescriptor desc = FUAPagesAndClassesHelper.resolvePageReferenceUsingPandCOnly(
          new FUAPagesAndClassesHelper.NormalizedReferenceForPandC(aRef), normalizedLists, FUAInstance.this.mManager, 
          true /* search by page */, true /* search by property */, 
          true /* prefer contextual page */, false /* devModeWarnings */);
      if (desc.getMatchType() == 'E')
      {
        if ("$None".equalsIgnoreCase(desc.getClassName()))
        {
          desc.setClass("", false);
        }
        return desc;
      }
      else
      {
        return null;
      }
    }

    private String stripParens(String aRef)
    {
      int parenIdx = aRef.indexOf('(');
      if (parenIdx == -1)
      {
        return aRef;
      }

      int lastParenRef = 0;

      StringBuilder result = StringBuilderFactory.acquire(aRef.length());
      while (parenIdx >= 0)
      {
        result.append(aRef.substring(lastParenRef, parenIdx));
        lastParenRef = parenIdx + 2;
        parenIdx = aRef.indexOf('(', lastParenRef);
      }
      result.append(aRef.substring(lastParenRef, aRef.length()));
      return StringBuilderFactory.exchangeForString(result);
    }

    /**
     * Builds the parent from mParentRef on the first request and keeps it. Empty parent text, as
     * for page names and step pages, means there is no parent. Subscript references found while
     * parsing the parent go into the list given by that first caller.
     */
    private ReferenceInformationImpl getParent(List aSubscriptRefs)
    {
      if ((mParent == null) && (mParentRef.length() > 0))
      {
        mParent = new ReferenceInformationImpl(mParentRef, mOptions, mErrorTarget, aSubscriptRefs);
      }
      return mParent;
    }

    /**
     * Joins the message key and its parameters with tabs before adding the result to the error
     * target. For example, the key Generator-PageNotInPagesAndClasses with parameter MyPage
     * becomes "Generator-PageNotInPagesAndClasses\tMyPage".
     */
    private void addMessage(String aMsg, String... aParams)
    {
      if (mErrorTarget != null)
      {
        StringBuilder msg = StringBuilderFactory.acquire();
        msg.append(aMsg);
        for (String param : aParams)
        {
          msg.append("\t").append(param);
        }
        aMsg = StringBuilderFactory.exchangeForString(msg);

        if (mErrorTarget instanceof ClipboardProperty)
        {
          ((ClipboardProperty) mErrorTarget).addMessage(aMsg);
        }
        else if (mErrorTarget instanceof ClipboardPage)
        {
          ((ClipboardPage) mErrorTarget).addMessage(aMsg);
        }
      }
    }
    
    /** {@inheritDoc} */
    @Override
	public String getLeafProperty()
    {
      return mLeafRef;
    }

    /** {@inheritDoc} */
    @Override
	public boolean isSimpleNamedPage()
    {
      // A simple named page is a page-mode reference with no parent, so a step-page reference also
      // qualifies.
      if (mMode != 'S')
      {
        return false;
      }
      else
      {
        ReferenceInformation parent = getParent(null);
        return (parent == null);
      }
    }
  }

  @Override
  public boolean isStackEmpty()
  {
    return mManager.isStackEmpty();
  }

  /**
   * Validate a literal string value to ensure that it is a
   * valid class. Checks that the given string is a simple literal,
   * and unquotes it if necessary. Then the dictionary is checked to
   * ensure that the literal name is a valid class.
   *
   * If a literal string is not found, the given class name is assumed
   * to be valid, as it isn't possbile to validate class literals.
   */
  public final boolean validateLiteralClassName(ClipboardProperty aProperty, String aClassName)
  {
    // sanity checks. Fast return on dangerous values
    if ((aClassName == null) || (aClassName.length() == 0))
    {
      return true;
    }

    // trivial unquoting. Only remove externals, not support embedded
    if (aClassName.charAt(0) == '\"')
    {
      // special handlings for $NONE and $CLASS
      if ("\"$NONE\"".equalsIgnoreCase(aClassName) || "\"$CLASS\"".equalsIgnoreCase(aClassName))
      {
        return true;
      }

      // Only quoted literals are checked. Unquoted text, such as an expression, is accepted, as
      // are "$NONE" and "$CLASS" in quotes in any letter case. For "\"Data-Missing\"" the
      // dictionary lookup fails and Database-BadClassDef is added to the property.
      String lookupClass = StringUtils.unquote(aClassName);
      if (lookupClass.length() > 0)
      {
        Dictionary dict = mAssembler.getDictionary();
        ClassInfo ci = dict.getClassInfo(lookupClass);
        if ((ci == null) || ci.isUndefined())
        {
          aProperty.addMessage(StringUtils.concat(0, "Database-BadClassDef\t", lookupClass));
          return false;
        }
      }
    }

    return true;
  }
  /**
   * returns a String holding the Key property values, separated by a space
   */
  @Override
  public String getKeyNameForDefinition(PRThread aThread, ClipboardPage aDefintion)
  {
      // Reads the key property list of the definition's own class from the thread's database and
      // joins the values with single spaces. Keys pyClassName and pyActivityName with values Work
      // and Go give "Work Go".
      ClassDefinition cdRef = aThread.getDatabase().getClassDef(aDefintion.getClassName());
      List lstKeys = cdRef.getKeyPropertyList();
      StringBuilder sbRetVal = StringBuilderFactory.acquire(); 
      for(int i=0;i<lstKeys.size();i++){
          sbRetVal.append(aDefintion.getString((String)lstKeys.get(i)));
          if(i+1 != lstKeys.size()) {
              sbRetVal.append(" ");
          }
      }
    return StringBuilderFactory.exchangeForString(sbRetVal);  
  }

  public HashMap getInlinedBlocks()
  {
    return mManager.getInlinedBlocks();
  }

  public void setInlinedBlocks(HashMap aInlinedBlocks)
  {
    mManager.setInlinedBlocks(aInlinedBlocks);
  }
  
  public PageDescriptor detectPageInPagesAndClasses(PropertyReference.I aReference)
  {
    return FUAPagesAndClassesHelper.detectPageInPagesAndClasses(mAssembler, aReference);
  }
  
  public String formatAsJavaString(String aExpression)
  {
    return FUAJavaGenerateHelper.formatAsJavaString(aExpression);
  }

  public String formatAsJavaAndHTMLString(String aExpression)
  {
    return FUAJavaGenerateHelper.formatAsJavaAndHTMLString(aExpression);
  }

  public GeneratedCode createGeneratedCode()
  {
    return new GeneratedCodeImpl();
  }

  public TypeCodesJava getJavaTypeCodeStringBuffer()
  {
    return TypeCodesJavaImpl.STRING_BUFFER;
  }

  public TypeCodesJava getJavaTypeCodeClipboardProperty()
  {
    return TypeCodesJavaImpl.CLIPBOARD_PROPERTY;
  }

  public TypeCodesJava getJavaTypeCodeString()
  {
    return TypeCodesJavaImpl.STRING;
  }

  public TypeCodesJava getJavaTypeCodeInt()
  {
    return TypeCodesJavaImpl.INT;
  }
  
  public TypeCodesJavaImpl getJavaTypeCodeLong()
  {
    return TypeCodesJavaImpl.LONG;
  }

  public TypeCodesJava getJavaTypeCodeClipboardPage()
  {
    return TypeCodesJavaImpl.CLIPBOARD_PAGE;
  }

  public TypeCodesJava getJavaTypeCodeBigDecimal()
  {
    return TypeCodesJavaImpl.BIG_DECIMAL;
  }

  public TypeCodesJava getJavaTypeCodeBool()
  {
    return TypeCodesJavaImpl.BOOLEAN;
  }

  public TypeCodesJava getJavaTypeCodeDate()
  {
    return TypeCodesJavaImpl.DATE;
  }

  public TypeCodesJava getJavaTypeCodeDouble()
  {
    return TypeCodesJavaImpl.DOUBLE;
  }

  public TypeCodesJava getJavaTypeCodeClipboardPropertyCollection()
  {
    return TypeCodesJavaImpl.CLIPBOARD_PROPERTY_COLLECTION;
  }
  
  public TypeCodesPega getPegaTypeCodeText()
  {
    return TypeCodesPegaImpl.TEXT;
  }

  public TypeCodesPega getPegaTypeCodeIncludedPage()
  {
    return TypeCodesPegaImpl.INCLUDED_PAGE;
  }

  public TypeCodesPega getPegaTypeCodeClipboardPropertyCollection()
  {
    return TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION;
  }

  public final TypeCodesPega getPegaTypeCodeFromName(String aName)
  {
    return TypeCodesPegaImpl.getFromName(aName);
  }

  /**
   * A non-null source makes getRules replace each definition page with the page embedded in that
   * stream property.
   */
  public void setAspect(String aAspect, String aAspectSource)
  {
    mAspect = aAspect;
    mAspectSource = aAspectSource;
  }
  
  public void setBuilder(GenericAssembler aBuilder)
  {
    mBuilder = aBuilder;

  }

  public void setInAccess(boolean aInAccess)
  {
    mInAccess = aInAccess;
  }
  /**
   * Retrieve the assembly manager instance.
   */
  public FUAManagerImpl getManager()
  {
    return mManager;
  }

  /**
   * For privileged use of this class only. Retrieve the rule definition array.
   */
  public Object[] getDefinitions()
  {
    return mDefinitions;
  }

  /**
   * Returns whether this instance assembles a transient rule implementation.
   */
  public boolean isTransientRuleImpl()
  {
    return mIsTransientRuleImpl;
  }

  /**
   * Sets whether this instance is generating a thunk.
   */

  public void setInThunkGeneration(boolean aInThunkGeneration)
  {
    mInThunkGeneration = aInThunkGeneration;
  }

  /**
   * Returns whether this instance is generating a thunk.
   */
  public boolean getInThunkGeneration()
  {
    return mInThunkGeneration;
  }
  public void setTransientRuleImpl(boolean aIsTransientRuleImpl)
  {
    mIsTransientRuleImpl = aIsTransientRuleImpl;

  }
  
  public int getIndex()
  {
    return mIndex;

  }
  
  /**
   * Set the flag to indicate that this FUA instance is generating code for being
   * inlined into another rule by the calling (nesting) FUAInstance.
   * 
   * @param aIsInlining
   */
  public void setInlining(boolean aIsInlining){
    mInlining = aIsInlining;
  }
  
  public boolean isInlining()
  {
    return mInlining;
  }
  
  /**
   * Returns the rule API version set by setVersion().
   */
  public int getRuleAPIVersion()
  {
    return mRuleAPIVersion;
  }

  public ReferenceInformation createReferenceInformation(String aRef, int aOptions, Object aErrorTarget,
      List aSubscriptRefs)
  {
    ReferenceInformation ri = new ReferenceInformationImpl(aRef, aOptions, aErrorTarget, aSubscriptRefs);
    return ri;
  }

  /**
   * For privileged use of this class only. Set the rule definition array from a thunk.
   */
  public void setDefinitions(Object[] aDefinitions)
  {
    // filter all of the pages when we set the definitions
    // into the FUA.
    for (Object def : aDefinitions) {
      if(def instanceof ClipboardPage)
        mManager.filterSetUpAndApply(this, (ClipboardPage)def);
    }
    mDefinitions = aDefinitions;
  }
  
  /**
   * For privileged use of this class only. Set the keys array.
   */
  public void setKeys(StringMap aKeys)
  {
     mKeys = aKeys;
  }
  
  /**
   * Method required by AssemblerBase. For privileged use of this class only. Set the assembly manager instance.
   */
  public void setManager(FUAManager aManager)
  {
    // The manager has to be the FUAManagerImpl implementation for this cast.
    mManager = (FUAManagerImpl)aManager;
  }
  
  /**
   * Method required by AssemblerBase. For privileged use of this class only
   */
  public double[] getDeltaJavaAssembleTime()
  {
    return mDeltaJavaAssembleTime;
  }
  
  /**
   * Method required by AssemblerBase. For privileged use of this class only. 
   */
  public double[] getDeltaJavaCompileTime()
  {
    return mDeltaJavaCompileTime;
  }
  
  /**
   * Method required by AssemblerBase. For privileged use of this class only. 
   */
  public GenericAssemblerValidator getGenericAssemblerValidator()
  {
    // Same builder object as getBuilder, cast to the validator interface that supplies the
    // parameter and pages-and-classes property names.
    return (GenericAssemblerValidator)mBuilder;
  }
  
  /**
   * Returns true if the rule being assembled is an extension rule and inlining
   * of extension rules is disabled.
   */
  public boolean canInlineIfExtensionRule() {
    // The assembly cache setting is checked first, so pyMethodStatus is read only when inlining of
    // extension rules is disabled. The log line reads the caller's definition, so it needs a
    // caller.
    boolean  result =  PREngineProvider.getGen().getAssemblyCache().isInlineExtensionRulesDisabled() && 
                getDefinition().getString("pyMethodStatus").equalsIgnoreCase("Extension");
    if (result && oLogExtensionPointInlining.isInfoEnabled()) {
      oLogExtensionPointInlining.info("skipping inlining for extension rule " + getDefinition().getString("pzInsKey") + 
          " while assembling " + this.getCaller().getDefinition().getString("pzInsKey"));
    }
    return result;
  }
  
  /**
   *  return the class loader of the requestor's node
   */
  public static ClassLoader getAssembledClassLoader(PublicAPI aTools)
  {
    ClassLoader theLoader = ((IPRNode)aTools.getRequestor().getNode()).getClassLoader();
    return theLoader;
  }
  
  /**
   * Analyze a property set of the LHS reference from the RHS reference.
   * @param aLHS  ClipboardProperty for the LHS reference
   * @param aRHS  ClipboardProperty for the RHS reference
   */
  public void analyzePropertySet(ClipboardProperty aLHS,
      ClipboardProperty aRHS)
  {
    FUAModelHelperImpl.getInstance().generateJavaForPropertySet(aLHS, aRHS, mAssembler, false, aLHS.getParentPage());
  }
  
  /**
   * @see AssemblerBase#getScopedContext(String)
   */
  @Override
  public PageDescriptor getScopedContext(String aContextName) {
    return mManager.getScopedContext(aContextName);
  }
  
  /**
   * @see AssemblerBase#pushScopedContext(Map)
   */
  @Override
  public void pushScopedContext(Map<String, String> aContexts) {
    // Each context name and class becomes a descriptor with an empty page name and the context
    // name as its scope. The descriptors are keyed by context name and handed to the manager as
    // one scope.
    Map<String, PageDescriptor> newScope = new HashMap<String, PageDescriptor>(aContexts.size());
    for(Map.Entry<String, String> entry : aContexts.entrySet()){
      PageDescriptor scope = createPageDescriptor("" /* not preknown since page-name is not provided, addressed at the time of push*/, entry.getKey(), entry.getValue(),
        false /* is exact */, false /* is parameter */);
      newScope.put(entry.getKey(), scope);
    }
    mManager.pushScopedContext(newScope);
  }

  /**
   * @see AssemblerBase#popScopedContext()
   */
  @Override
  public void popScopedContext() {
    mManager.popScopedContext();
  }
  
  /**
   * @see AssemblerBase#pushScopeAsStep(String, boolean)
   */
  @Override
  public boolean pushScopeAsStep(String aContextName, boolean aAsScopedStep) {
    // Pushes the named scope's class as the step page, keeping the scope name only when
    // aAsScopedStep is true. Returns false without pushing when no scope of that name is found.
    // The pushed page is not added to known pages.
    PageDescriptor scopePage = getScopedContext(aContextName);
    if(scopePage == null) {
      return false;
    }
    mManager.pushStepPage(createPageDescriptor("" /* not preknown since page-name is not provided, addressed at the time of push*/, aAsScopedStep ? scopePage.getScopeName() : null,
        scopePage.getClassName(), false /* is exact */, false /* is parameter */), false);
    return true;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.AssemblerBase#isAssemblingDeclarativePageContext()
   */
  @Override
  public boolean isAssemblingDeclarativePageContext() {
    return mAssemblingDeclarativePageContext;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.AssemblerBase#setAssemblingDeclarativePageContext(boolean)
   */
  @Override
  public void setAssemblingDeclarativePageContext(
      boolean aAssemblingDeclarativePageContext)
  {
    mAssemblingDeclarativePageContext = aAssemblingDeclarativePageContext;
  }

  /**
   * {@inheritDoc}
   * Top-level utility for getting current code buffer object.
   * @return the code buffer of the assembly manager
   */
  @Override
  public ICodeBuffer getCodeBuffer(){
    // The indentation and emit methods below forward to the manager's current code buffer and
    // return it for chaining.
    return mManager.getCodeBuffer();
  }
  
  /** {@inheritDoc} */
  @Override 
  public ICodeBuffer setIndentLevel(int aLevel){
    return mManager.getCodeBuffer().setIndentLevel(aLevel);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer setIndentContent(String aIndentContent){
    return mManager.getCodeBuffer().setIndentContent(aIndentContent);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer increaseIndent(){
    return mManager.getCodeBuffer().increaseIndent();
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer increaseIndent(int aLevels){
    return mManager.getCodeBuffer().increaseIndent(aLevels);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer decreaseIndent(){
    return mManager.getCodeBuffer().decreaseIndent();
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer decreaseIndent(int aLevels){
    return mManager.getCodeBuffer().decreaseIndent(aLevels);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emit(String aContent){
    return mManager.getCodeBuffer().emit(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitln(String aContent){
    return mManager.getCodeBuffer().emitln(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitEscaped(String aContent){
    return mManager.getCodeBuffer().emitEscaped(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitEscapedln(String aContent){
    return mManager.getCodeBuffer().emitEscapedln(aContent);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitCSF(String aContent){
    return mManager.getCodeBuffer().emitCSF(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitCSFln(String aContent){
    return mManager.getCodeBuffer().emitCSFln(aContent);
  }
  
  /** {@inheritDoc} */
  @Override 
  public ICodeBuffer setIndentLevelAS(int aLevel){
    return mManager.getCodeBuffer().setIndentLevelAS(aLevel);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer setIndentContentAS(String aIndentContent){
    return mManager.getCodeBuffer().setIndentContentAS(aIndentContent);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer increaseIndentAS(){
    return mManager.getCodeBuffer().increaseIndentAS();
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer increaseIndentAS(int aLevels){
    return mManager.getCodeBuffer().increaseIndentAS(aLevels);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer decreaseIndentAS(){
    return mManager.getCodeBuffer().decreaseIndentAS();
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer decreaseIndentAS(int aLevels){
    return mManager.getCodeBuffer().decreaseIndentAS(aLevels);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitAS(String aContent){
    return mManager.getCodeBuffer().emitAS(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitASln(String aContent){
    return mManager.getCodeBuffer().emitASln(aContent);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitASconst(String aContent){
    return mManager.getCodeBuffer().emitASconst(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitASconstln(String aContent){
    return mManager.getCodeBuffer().emitASconstln(aContent);
  }
  
  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitASraw(String aContent){
    return mManager.getCodeBuffer().emitASraw(aContent);
  }

  /** {@inheritDoc} */
  @Override
  public ICodeBuffer emitAScsf(String aContent){
    return mManager.getCodeBuffer().emitAScsf(aContent);
  }
  
  /** {@inheritDoc} */
  @Override
  public PageDescriptor createPageDescriptor(String aPageName,
      String aClassName, boolean aIsExact, boolean aIsParameter) {
    return mManager.createPageDescriptor(aPageName, aClassName, aIsExact, aIsParameter);
  }
  
  /** {@inheritDoc} */
  @Override
  public PageDescriptor createPageDescriptor(String aPageName,
      String aScopeName,
      String aClassName,
      boolean aIsExact,
      boolean aIsParameter) {
    return mManager.createPageDescriptor(aPageName, aScopeName, aClassName, aIsExact, aIsParameter);
  }
  
  /** {@inheritDoc} */
  @Override
  public PageDescriptor createPageDescriptor(String aPageName,
      String aScopeName,
      String aClassName,
      boolean aIsExact,
      boolean aIsParameter, boolean aIsPrimaryPageForAssemly) {
    return mManager.createPageDescriptor(aPageName, aScopeName, aClassName, aIsExact, aIsParameter, aIsPrimaryPageForAssemly);
  }
  
  /** {@inheritDoc} */
  @Override
  public PageDescriptor getPageForAssembly() {
    return mManager.getPageForAssembly();
  }
  
  /**
   *  debug info for rule not found
   *  keys: keys used to resolve the rule
   *  assemblerIdentifier: identification of the assembler
   *  thread: PRThread
   *  providedRSLHash: the ruleset list hash passed in by the caller, only logged
   * 
   */
  public static void logDebugInfoForRuleNotFound(StringMap aKeys, String aAssemblerIdentifier,PRThread aThread, String aProvidedRSLHash){

    // Every diagnostic is gated on the debug level of the not-found diagnostics logger. When
    // enabled, it logs the requestor, thread and user, the step, primary and work pages, the
    // encoded rule-set lists and application hash, rule sets in memory and in the database, the
    // class ancestry, and each candidate rule row with its visibility. If a candidate is visible,
    // it adds the rule-resolution cache entries and the bloom filter answer, then a stack trace.
    if(oLogNotFoundDiag.isDebugEnabled()){
      oLogNotFoundDiag.debug("****** logDebugInfoForRuleNotFound begin **************");
      oLogNotFoundDiag.debug("RNF, Requestor:    " + aThread.getRequestor().getId());
      oLogNotFoundDiag.debug("RNF, Thread:       " + aThread.getName());
      oLogNotFoundDiag.debug("RNF, User:         " + ((IPRRequestor)aThread.getRequestor()).getAuthentication().getUserName());

      ClipboardPage stepPage = aThread.getPublicAPI().getStepPage();
      ClipboardPage cpPrimary = aThread.getPublicAPI().getPrimaryPage();
      ClipboardPage pyWorkPage = aThread.getPublicAPI().findPage("pyWorkPage");

      StringBuilder sbDiagContent = new StringBuilder();
      sbDiagContent.append("RNF, Step Page:    ");
      if (stepPage == null)
      {
        sbDiagContent.append("(undefined)");
      }
      else
      {
        String sPageName = stepPage.getName();
        if(sPageName != null && !"".equals(sPageName)){
          // Identity comparison tells whether the step page is the primary page or the pyWorkPage
          // itself.
          if(stepPage == cpPrimary){
            sbDiagContent.append(sPageName).append(", is the Primary Page");
          }else if(stepPage == pyWorkPage){
            sbDiagContent.append(sPageName).append(", is the pyWorkPage");
          }else{
            sbDiagContent.append(sPageName);
          }
        }else{
          sbDiagContent.append("(unnamed)");
          if (stepPage.isEmbedded())
          {
            sbDiagContent.append(", Reference: ");
            sbDiagContent.append(stepPage.getReference());
          }
        }
        sbDiagContent.append(", pxObjClass: ").append(stepPage.getClassName());
      }
      oLogNotFoundDiag.debug(sbDiagContent.toString());

      sbDiagContent = new StringBuilder();
      sbDiagContent.append("RNF, Primary Page: ");
      if (cpPrimary == null)
      {
        sbDiagContent.append("(undefined)");
      }
      else
      {
        String sPageName = cpPrimary.getName();
        if(sPageName != null && !"".equals(sPageName)){
          if(cpPrimary.equals(pyWorkPage)){
            sbDiagContent.append(sPageName).append(", is the pyWorkPage");
          }else{
            sbDiagContent.append(sPageName);
          }
        }else{
          sbDiagContent.append("(unnamed)");
        }
        sbDiagContent.append(", pxObjClass: ").append(cpPrimary.getClassName());
      }
      oLogNotFoundDiag.debug(sbDiagContent.toString());

      sbDiagContent = new StringBuilder();   
      sbDiagContent.append("RNF, pyWorkPage:   ");
      if (pyWorkPage == null){
        sbDiagContent.append("(undefined)");
      }
      else{
        String sPageName = pyWorkPage.getName();
        if(sPageName != null && !"".equals(sPageName)){
          sbDiagContent.append(sPageName);
        }else{
          sbDiagContent.append("(unnamed)");
        }
        sbDiagContent.append(", pxObjClass: ").append(pyWorkPage.getClassName());
      }
      oLogNotFoundDiag.debug(sbDiagContent.toString());

      EngineDatabase database = ((EngineDatabase)aThread.getDatabase());
      // The rest runs inside one try, so a failing query ends the dump with a logged exception
      // instead of propagating it.
      try{
        IAuthorization auth = (IAuthorization)aThread.getAuthorization();  

        // Keys to resolve rules
        oLogNotFoundDiag.debug("RNF, Keys:         " + aKeys);
        oLogNotFoundDiag.debug("RNF, Assembler:    " + aAssemblerIdentifier);
    
        // RSL and AppHash..                
        String rslhWithPersonal = auth.getEncodedRuleSetList(true);   // with personal RSL
        String rslhWithOutPersonal = auth.getEncodedRuleSetList(false); // without personal RSL
            
        AppInfo appInfo = auth.getContext().getAppInfo();
        String appHash = "not applicable";
        if(appInfo!=null) {
          // For a personal application the hash is taken from the application it is built on, when
          // there is one.
          if(appInfo.getAppType().equals(AppInfo.AppType.Personal) && appInfo.getBuiltOn()!=null) {
            appHash = appInfo.getBuiltOn().getHash();
          } else {
            appHash = appInfo.getHash();
          }
        }            
        oLogNotFoundDiag.debug("RNF, RSLH w/ personal: " + rslhWithPersonal + ", RSLH w/o personal: " + rslhWithOutPersonal + ", passed in: " + aProvidedRSLHash);
        RulesetList ruleSets = auth.getRuleSets();
        oLogNotFoundDiag.debug("RNF, RSL in mem: "+ruleSets.toString());    
        EngineDatabase db = (EngineDatabase)aThread.getDatabase(); 
        ClipboardPage resultListPage = null;  
        String queryDataPageName = "QueryPage";
        // Query parameters are put on a scratch page named QueryPage and referenced in the SQL as
        // {QueryPage.property}. Result rows are read from pxResults of a separate results page,
        // which is removed from the clipboard afterwards.
        ClipboardPage queryDataPage = aThread.createPage("System-RuleSet-Index",queryDataPageName); 


        // query the index table to get the list of RuleSets, with versions, for the RSL hash without personal ruleset
        DatabaseTable ruleSetIndexTable = PREngineProvider.getData().getClassMap().getTableName("System-RuleSet-Index", db);
        String query ="select pzRuleSetName as \"pzRuleSetName\", pyRulesetVersion as \"pyRulesetVersion\" from " + ruleSetIndexTable.getFullyQualifiedTableName() + " where pzRulesetListHash = {" + queryDataPageName + ".pzRulesetListHash} order by pzRuleSetIndex";
        queryDataPage.putString("pzRulesetListHash", rslhWithOutPersonal);

        // use this page to get the class that holds the columns for the implicit class
        resultListPage = aThread.createPage("System-RuleSet-Index","");
        resultListPage.putString(".pyObjClass", "System-RuleSet-Index");
        database.executeRDB(query, resultListPage);

        // get the result from resultListPage node for pxResults
        ClipboardProperty results = resultListPage.getProperty("pxResults");

        StringBuilder sb = new StringBuilder();

        if (results != null)
        {
          Iterator it = results.iterator();
          String rsName;
          String rsVersion;

          // load Key pieces.
          sb.append('[');
          int j = 1;
          while (it.hasNext()){
            if (j++ != 1){
              sb.append("|");
            }
            ClipboardProperty rsProp = (ClipboardProperty)it.next();
            ClipboardPage rsPage = rsProp.getPageValue();
            if (oLog.isDebugEnabled())
            {
              oLog.debug("results page xml is : " + rsPage.getXML());
            }

            // Get the individual property values from the page
            rsName = rsPage.getString("pzRuleSetName");
            rsVersion = rsPage.getString("pyRulesetVersion");
            sb.append(rsName).append(':').append(rsVersion);
          }              
          sb.append(']');
        }

        if (resultListPage != null)
        {
          resultListPage.removeFromClipboard();
        }              
        oLogNotFoundDiag.debug("RNF, RSL in db (no personal): " + sb.toString()); 
        oLogNotFoundDiag.debug("RNF, AppHash: " + appHash);


        // split the instance name into class name and rule name
        String instanceClassName = aKeys.getString("pxObjClass");
        EngineClassDefinition.I instanceClass = PREngineProvider.getData().getClassMap().getDef(instanceClassName);
        String instanceName = PREngineProvider.getData().getInstanceName().getInstanceName(aKeys, instanceClass);
        String className = "";
        String ruleName = instanceName;
        // The instance name is split at the first '!' into class and rule name, so
        // "Work-Order!Approve" gives class Work-Order and rule Approve. Without '!' the whole name
        // is the rule name and the class is empty.
        int n = instanceName.indexOf('!');
        if (n != -1)
        {
          className = instanceName.substring(0, n);
          ruleName = instanceName.substring(n + 1);
        }

        DatabaseTable ancesstorTable = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-ClassAncestor", db);

        queryDataPage = aThread.createPage("Data-Rule-ClassAncestor",queryDataPageName); 
        // query the class ancestors of the class in the keys
        query ="select pxClassName as \"pxClassName\" from " + ancesstorTable.getFullyQualifiedTableName() + " where pxLeafClassName = {" + queryDataPageName + ".pxLeafClassName} order by pxHeight";

        queryDataPage.putString("pxLeafClassName", aKeys.getString("pyClassName"));

        // use this page to get the class that holds the columns for the implicit class
        resultListPage = aThread.createPage("Data-Rule-ClassAncestor","");
        resultListPage.putString(".pyObjClass", "Data-Rule-ClassAncestor");
        database.executeRDB(query, resultListPage);

        // get the result from resultListPage node for pxResults
        results = resultListPage.getProperty("pxResults");

        if (results != null)
        {
          Iterator it = results.iterator();
          // load Key pieces.
          sb.append('[');
          int k = 1;
          while (it.hasNext()){
            if (k++ != 1){
              sb.append("|");
            }
            ClipboardProperty rsProp = (ClipboardProperty)it.next();
            ClipboardPage rsPage = rsProp.getPageValue();
            if (oLog.isDebugEnabled())
            {
              oLog.debug("results page xml is : " + rsPage.getXML());
            }

            // Get the individual property values from the page
            sb.append(rsPage.getString("pxClassName"));
          }              
          sb.append(']');
        }       

        if (resultListPage != null)
        {
          resultListPage.removeFromClipboard();
        }              
        oLogNotFoundDiag.debug("RNF, Class hier in db for " +  aKeys.getString("pyClassName") + ": "+sb.toString());

        // Now query the rule summary for the candidates of the rule instance.
        DatabaseTable pr4RuleVwTable = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-Summary", db);
        // Candidate rows are looked up in the rule summary table by rule type and rule name.
        queryDataPage = aThread.createPage("Data-Rule-ClassAncestor",queryDataPageName);     

        query ="select pyClassName as \"pyClassName\", pyRuleset as \"pyRuleset\", pyRulesetVersion as \"pyRulesetVersion\", pyRuleAvailable as \"pyRuleAvailable\" from " + pr4RuleVwTable.getFullyQualifiedTableName() + " where pyClass = {" + queryDataPageName + ".pyClass} and upper(pyRuleName) = {" + queryDataPageName + ".pyRuleName}";
        queryDataPage.putString("pyClass", aKeys.getString("pxObjClass"));     
        queryDataPage.putString("pyRuleName", ruleName);        

        // use this page to get the class that holds the actual set
        resultListPage = aThread.createPage("Data-Rule-Summary","");
        resultListPage.putString(".pyObjClass", "Data-Rule-Summary");            
        database.executeRDB(query, resultListPage);

        results = resultListPage.getProperty("pxResults");
        int count = 0;
        boolean showDetails = false;  // prevent too much logging
        boolean haveVisibleCandidate = false;

        // next loop over the results, and check the visibility of each candidate's ruleset
        String clsName;
        String rsName;
        String rsVersion;
        String availability;


        ClipboardPage resultListPageRS = null;

        queryDataPage = aThread.createPage("System-RuleSet-Index",queryDataPageName);

        query ="select pyRulesetVersion as \"pyRulesetVersion\" from " + ruleSetIndexTable.getFullyQualifiedTableName() + " where pzRulesetListHash = {" + queryDataPageName + ".pzRulesetListHash} and pzrulesetname = {" + queryDataPageName + ".pzrulesetname}";

        if ((results != null)) {
          Iterator it = results.iterator();
          while (it.hasNext()){
            ClipboardProperty rsProp = (ClipboardProperty)it.next();
            ClipboardPage rsPage = rsProp.getPageValue();    

            // Details are logged for the first 999 candidates only; count keeps running so the
            // total can be reported.
            showDetails = ++count < 1000;   // prevent too much logging
            clsName = rsPage.getString("pyClassName");
            rsName = rsPage.getString("pyRuleset");
            rsVersion = rsPage.getString("pyRulesetVersion");  
            availability = rsPage.getString("pyRuleAvailable"); 

            if (showDetails) {
              oLogNotFoundDiag.debug("RNF, Rule_VW "  + count + ": className = " + clsName + ", ruleset = " + rsName + ":" + rsVersion + ", avail=" + availability);
            }

            // A candidate counts when its class equals the requested class, ignoring case, or is
            // an ancestor of it. An unknown class definition is ignored, and candidates marked
            // "No" for availability are skipped.
            boolean classMatch = false;
            // does the candidate's class match or is it an ancestor of the class name
            if (clsName!=null && clsName.length()>0) {
                if (clsName.equalsIgnoreCase(className)) {
                  classMatch = true;
                } 
                else {
                  // Is className  below clsName 
                  ClassDefinition cd = null;
                  try {
                    cd = PREngineProvider.getData().getClassMap().getDef(clsName);
                  } 
                  catch(BadClassDefinitionException e){
                  }
                  if (cd!=null && cd.isAncestorOf(className)) {
                    classMatch = true; 
                  }
                }
            }
            // next step: is the rule available?
            if (!classMatch || availability.equals("No")) {
              continue;
            }

            // Each matching candidate's rule set is then looked up in the rule-set index for the
            // list hash without personal rule sets. Any row found marks a visible candidate.
            queryDataPage.putString("pzRulesetListHash", rslhWithOutPersonal);
            queryDataPage.putString("pzrulesetname", rsName);

            // use this page to get the class that holds the actual set
            resultListPageRS = aThread.createPage("Data-Rule-Summary","");
            resultListPageRS.putString(".pyObjClass", "Data-Rule-Summary");      

            database.executeRDB(query, resultListPageRS);
            ClipboardProperty resultsRS = resultListPageRS.getProperty("pxResults");
            int countRuleSetIndex = 0;
            String rsVersionIndex;

            // log the visible versions of the candidate's ruleset
            if (resultsRS != null) {  
              Iterator itRS = resultsRS.iterator();
              while (itRS.hasNext()){
                ClipboardProperty rsPropRS = (ClipboardProperty)itRS.next();
                ClipboardPage rsPageRS = rsPropRS.getPageValue();  
                countRuleSetIndex++;  
                rsVersionIndex = rsPageRS.getString("pyRulesetVersion");  
                if (showDetails) {
                  oLogNotFoundDiag.debug("RNF,            RSL visibility: pyRulesetVersionIndex = " + rsVersionIndex);
                }
                haveVisibleCandidate = true;
              }
              if (countRuleSetIndex==0 && showDetails) {
                oLogNotFoundDiag.debug("RNF,            RSL visibility: none");
              }
            } // end of checking for rule availability in each rule set
            if (resultListPageRS != null) {
              resultListPageRS.removeFromClipboard();
            }              
          }   // end of checking for each candidate in the Rule summary   
        }         
        if (resultListPage != null)
        {
          resultListPage.removeFromClipboard();
        } 
        if (!showDetails) {
          oLogNotFoundDiag.debug("RNF, skipping list of rules because there are " + count + " candidates");
        }
        // The caches are inspected only when a visible candidate exists: the rule-resolution alias
        // for the key built with the personal list hash, the single-candidate alias keyed
        // SCR|TYPE|NAME in upper case, and the bloom filter.
        if (haveVisibleCandidate) {
          oLogNotFoundDiag.debug("RNF, !!!! visible candidate in DB !!!!");

          // now look for the same thing in RR cache, and the bloom filter. 
          CacheContainer cacheContainer = PREngineProvider.getData().getCacheContainer();
          String rrKey = cacheContainer.formatRRKey(instanceClass, instanceName, false, rslhWithPersonal);
          Map ruleResolutionAliases = cacheContainer.getRuleResolutionAliases();
          CachedAlias rrAlias = (CachedAlias)ruleResolutionAliases.get(rrKey);
          if (rrAlias!=null) {
            oLogNotFoundDiag.debug("RNF, FOUND RR alias for " + rrKey + ", status=" + rrAlias.getStatus());
          }
          else {
            oLogNotFoundDiag.debug("RNF, did NOT find RR alias for " + rrKey);
          }

          String singleCandKey =  "SCR|" + instanceClassName.toUpperCase() + "|" + ruleName.toUpperCase();
          CachedAlias singleCandidateAlias = (CachedAlias)ruleResolutionAliases.get(singleCandKey);
          if (singleCandidateAlias!=null) {
            RuleCandidate candidate = (RuleCandidate) singleCandidateAlias.getRRInfo().getCandidates().iterator().next();
            oLogNotFoundDiag.debug("RNF, FOUND single cand. RR alias for " + singleCandKey + ". ruleset=" + candidate.getRuleset() + ", class="+candidate.getClass()) ;
          }
          else {
            oLogNotFoundDiag.debug("RNF, did NOT find single cand. RR alias for " + singleCandKey);
          }
          boolean maybeExists =   cacheContainer.doesInstanceMaybeExist(instanceClass,instanceName);
          oLogNotFoundDiag.debug("RNF, RR bloom filter maybeExists=" + maybeExists);
        }
      else {
        oLogNotFoundDiag.debug("RNF, no visible candidates in DB"); 
      }

        // also log stack trace
        oLogNotFoundDiag.debug("RNF, stack trace follows",new Throwable());

      } catch(Exception ex) {
        oLogNotFoundDiag.debug("Caught exception during logDebugInfoForRuleNotFound: "+ex.getMessage(),ex);
      }
      oLogNotFoundDiag.debug("****** logDebugInfoForRuleNotFound end **************");
    }

}

  /**
   * Each call creates a new bridge, so when-change references collected by one bridge are not
   * shared with another.
   */
  public ILELBridge getILELBridge(AssemblyContext ctxt, Dictionary dictionary) {
    return new FUABridge(ctxt, dictionary);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.AssemblerBase#useElOptimizedCode()
   */
  @Override
  @Deprecated
  public boolean useElOptimizedCode() {
    return mUseElOptimizedCode;
  }
  
  @Override
  @Deprecated
  public void setUseElOptimizedCode(boolean useElOptimizedCode) {
    mUseElOptimizedCode = useElOptimizedCode;
  }  
  
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.AssemblerBase#useIL()
   */
  @Override
  @Deprecated
  public boolean useIL() {
    return useIL;
  }
  
  @Override
  @Deprecated
  public void setUseIL(boolean useIL) {
    this.useIL = useIL;
  }
  
  
  /**
   * Method is used to translate expression string to IL Node.
   * @param aExpression  the pega expression to be translated into an IL Node.
   * @param aProp  the property that the aExpression will be stuffed into, used for adding messages during parsing/translating.
   * @param aExpectedType   the specified type to be returned.
   * @return a ILNode translated from the aExpression string.
   * @throws ILGenerationException 
   * @throws ConfigurationParserException 
   */
  @Override
  public Object translateExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType)  throws ConfigurationParserException, ILGenerationException
  {
    // Uses mAssembler as the assembling context and the expression parser configuration instance,
    // so translations started through FUABridge come back through the assembler.
    return TranslatorHarness.translateExpressionToILDispatch(aExpression, aProp, aExpectedType, mAssembler, false, true, false, ExpressionParserConfigReader.getInstance());
  }

  public boolean getIsILAssignmentTarget() {
    return mILAssignmentTarget;
  }
  
  public void setIsILAssignmnetTarget(boolean assignTarget) {
    mILAssignmentTarget = assignTarget;
  }
  

}
