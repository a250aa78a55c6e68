package com.lanritec.platform.codegeneration.il.internal.pipeline;

import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.ILRuntimeException;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.internal.LocationFactory;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.generator.GenerationResult;
import com.lanritec.platform.codegeneration.generator.Generator;
import com.lanritec.platform.codegeneration.generator.GeneratorFactory;
import com.lanritec.platform.codegeneration.il.ILConstantFactory;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.ast.DefaultParserKey;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaClassNameGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionRegistry;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.optimization.internal.Optimizer;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.AssemblyResult;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterFactory;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;
import com.lanritec.platform.codegeneration.sa.SemanticAnalyzer;
import com.lanritec.platform.codegeneration.sa.SemanticAnalyzerFactory;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedPipelines implements Pipelines {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(FixedPipelines.class);

  /**
   * Used to get the generic Optimizer pointered to by this guy.
   */
  public static final String GENERIC_OPTIMIZER = "*";

  private final Map<DefaultParserKey, Provider<Parser>> parserFactories;

  private final GeneratorFactory generatorFactory;

  private final LegacyAdapterFactory adapterFactory;

  private SemanticAnalyzerFactory semanticAnalyzerFactory;

  private Map<String, Optimizer> optimizerFactory;

  private JavaClassNameGenerator classNameGenerator;

  private LocationFactory locationFactory;

  private final ClassMap classMap;

  private final ILConstantFactory constFactory;

  @Inject
  public FixedPipelines(
      Map<DefaultParserKey, Provider<Parser>> parserFactories,
      GeneratorFactory generatorFactory,
      LegacyAdapterFactory adapterFactory,
      SemanticAnalyzerFactory semanticAnalyzerFactory,
      Map<String, Optimizer> optimizerFactory,
      JavaClassNameGenerator classNameGenerator,
      LocationFactory locationFactory,
      ClassMap classMap,
      ILConstantFactory constFactory) {
    this.parserFactories = parserFactories;
    this.generatorFactory = generatorFactory;
    this.adapterFactory = adapterFactory;
    this.semanticAnalyzerFactory = semanticAnalyzerFactory;
    this.optimizerFactory = optimizerFactory;
    this.classNameGenerator = classNameGenerator;
    this.locationFactory = locationFactory;
    this.classMap = classMap;
    this.constFactory = constFactory;
  }

  /**
   * Generates Java {@link AssemblyResult} including generated classname, Java code,
   * "willChanges"-set, and "whenChanges"-set for the provided rule of the provided aspect.
   *
   * @param page          to pass in the page to generate java code for
   * @param aspect the single production aspect that identifies this rule
   * @param isTransient true if the given rule is transient
   * @return generated class name, code and change sets
   */
  @Override
  public AssemblyResult generateJava(Page page, Aspect aspect, boolean isTransient)
      throws AssemblyPipelineException {
      // The runtime flag is true here; the edit time entry point passes false to the adapter
      // factory.
      return generateJava(page, aspect, isTransient, true);
  }

  private AssemblyResult generateJava(Page page, Aspect aspect, boolean isTransient, boolean isRuntime)
      throws AssemblyPipelineException {
    // Read before the try block so every catch branch can log which rule failed.
    String insKey = (String) page.getScalarValue("pzInsKey");
    try {
      ASTUnit ast = astFrom(page, aspect);
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("AST={}", ast.toString());
      }

      ILELBridge adapter = adapterFactory.create(ast, isRuntime);
      ILUnit unit = ilFrom(adapter, ast);
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("IL={}", unit.toString());
      }

      // Chooses the optimizer by rule class, falling back to the generic one when that class has
      // none.
      unit = getOptimizer((String) page.getScalarValue("pxObjClass")).optimize(unit, adapter);
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("Optimized IL={}", unit.toString());
      }
      Generator generator = generatorFactory.create(adapter, GeneratorFactory.Target.JAVA);
      String className = classNameGenerator.generate (unit, isTransient);
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("Classname={}", className);
      }

      GenerationResult genResult = genResultFrom(generator, unit, isTransient, className, page);
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("Generated code={}", genResult.getCode());
      }

      return new AssemblyResult(genResult.getQualifiedClassName(), genResult.getCode(),
          adapter.getWillChanges(), adapter.getWhenChanges());
    }
    catch (ILRuntimeException | UnsupportedOperationException ilrte) {
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("Encountered ILRuntimeException during FixedPipelines for: " + insKey, ilrte);
      }
      // The null check is redundant with instanceof but harmless; an NPE cause is always logged at
      // error level.
      if (ilrte.getCause() != null && ilrte.getCause() instanceof NullPointerException) {
        slf4jLog.error("NullPointerException in assembly FixedPipeline for: " + insKey, ilrte);
      }
      
      // The original exception is kept as the cause so callers can inspect it.
      throw new AssemblyPipelineException(ilrte.getMessage(), ilrte);
    }
    catch (RuntimeException rte) {
      // Other runtime exceptions are unexpected, so they are always logged as errors before
      // wrapping.
      slf4jLog.error("Unexpected RuntimeException in assembly FixedPipeline for: " + insKey, rte);
      throw new AssemblyPipelineException(rte.getMessage(), rte);
    }
    catch (Exception ex) {
      if(slf4jLog.isDebugEnabled()) {
        slf4jLog.debug("Encountered exception during FixedPipelines for: " + insKey, ex);
      }
      // Checked exceptions are wrapped the same way so callers only ever see
      // AssemblyPipelineException.
      throw new AssemblyPipelineException(ex.getMessage(), ex); 
    }
  }

  /**
   * Returns null when neither the rule class nor the generic "*" key is registered, and the caller
   * then throws NullPointerException.
   */
  Optimizer getOptimizer(String instanceClass) {
    Optimizer optimizer = optimizerFactory.get(instanceClass);
    if(optimizer==null) {	  
      optimizer=optimizerFactory.get(GENERIC_OPTIMIZER);
    }
    return optimizer;
  }


  /**
   * Generates Java {@link AssemblyResult} including generated classname, Java code,
   * "willChanges"-set, and "whenChanges"-set for the provided rule of the provided aspect for EditTime.
   *
   * @param page          to pass in the page to generate java code for
   * @param aspect the single production aspect that identifies this rule
   * @param isTransient true if the given rule is transient
   * @return generated class name, code and change sets
   */
  @Override
  public AssemblyResult generateJavaForEditTime(Page page, Aspect aspect, boolean isTransient)
      throws AssemblyPipelineException {
      return generateJava(page, aspect, isTransient, false);
  }


  /**
   * Returns JSON text such that this text can be parsed into expression/"data-transform i.e. binary object structure" a.k.a
   * "function" structure
   * 
   * @param page          to pass in the page to generate JSON for
   * @param aspect the single production aspect that identifies this rule
   */
  @Override
  public AssemblyResult generateJSON(Page page, Aspect aspect) throws AssemblyPipelineException {
    try {
      ASTUnit ast = astFrom(page, aspect);
      // Uses the single-argument adapter factory, unlike generateJava which also passes the
      // runtime flag.
      ILELBridge adapter = adapterFactory.create(ast);
      ILUnit unit = ilFrom(adapter, ast);

      Generator generator = generatorFactory.create(adapter, GeneratorFactory.Target.JSON);

      // JSON output has no class name and no change sets, so empty lists are returned.
      return new AssemblyResult(null, generator.generateCode(unit , false, null), 
          Collections.EMPTY_LIST, Collections.EMPTY_LIST);

    } catch (Exception e) {
        throw new AssemblyPipelineException(e.getMessage(), e);
    }
  }

  /**
   * Generates platform-independent IL for the provided rule of the provided class name and given instance key.
   *
   * @param pageToOperateOn to pass in the page to generate IL code for.
   * @param aspect the single production aspect that identifies this rule
   * @return IL that matches the input.
   * @throws com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException
   */
  @Override
  public ILUnit generateIL(Page pageToOperateOn, Aspect aspect) throws AssemblyPipelineException {
    // A null extension resolver selects the default function resolution.
    return generareIL(
        pageToOperateOn,
        parser((String) pageToOperateOn.getScalarValue("pxObjClass"), aspect),
        null);
  }

  /**
   * Generates platform-independent IL for the provided rule of the provided class name and given instance key.
   * You can supply your own Parser
   *
   * @param pageToOperateOn to pass in the page to generate IL code for.
   * @param  parser supplies the parser to use
   * @return IL that matches the input.
   * @throws com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException
   */
  @Override
  public ILUnit generateIL(Page pageToOperateOn, Supplier<Parser> parser) throws AssemblyPipelineException {
    return generareIL(
        pageToOperateOn,
        parser.get(),
        null /*use the default*/
    );
  }

  @Override
  public ILUnit generateIL(Page pageToOperateOn, Supplier<Parser> parser,
      BiFunction<Object, List<ILType>, ILFunctionDescriptor> extensionResolver) throws AssemblyPipelineException {
    return generareIL(
        pageToOperateOn,
        parser.get(),
        extensionResolver
    );
  }

  private ILUnit ilFrom(
      ILELBridge adapter,
      ASTUnit ast,
      BiFunction<Object, List<ILType>, ILFunctionDescriptor> extensionResolver) {
    // Platform functions are resolved against the @baseclass page type of the bridge's dictionary.
    PlatformFunctionRegistry platformFunctions = new PlatformFunctionRegistry(
        ILPageRecordType.safeCreate(adapter.getDictionary(), "@baseclass"));
    SemanticAnalyzer sa =
            this.semanticAnalyzerFactory.create(adapter, this.constFactory, platformFunctions, extensionResolver);
    // The cast assumes the analyzer returns an ILUnit for a whole AST unit.
    return (ILUnit)sa.visit(ast);
  }

  private ILUnit generareIL(
      Page pageToOperateOn,
      Parser parser,
      BiFunction<Object, List<ILType>, ILFunctionDescriptor> extensionResolver)
      throws AssemblyPipelineException {
    try {
      ASTUnit ast = this.astFrom(pageToOperateOn, parser);
      ILELBridge adapter = adapterFactory.create(ast);
      return ilFrom(adapter, ast, extensionResolver);
    }
    catch (Exception e) {
      throw new AssemblyPipelineException(e.getMessage(), e);
    }
  }

  private Parser parser(String ruleType, Aspect aspect) {
	  // Parsers are looked up by rule class together with aspect; the message names only the
	  // aspect.
	  Provider<Parser> parserProvider = this.parserFactories.get(new DefaultParserKey(ruleType,aspect));
	  if(parserProvider == null) {
		  throw new UnsupportedOperationException("Unsupported rule type: "+aspect);
	  }
    return parserProvider.get();
  }

  @Override
  public ASTUnit generateAST(Page pageToOperateOn, Aspect aspect) throws AssemblyPipelineException {
    try {
      return this.astFrom(pageToOperateOn, aspect);
    }
    catch (Exception e) {
      throw new AssemblyPipelineException(e.getMessage(), e);
    }
  }

  private ASTUnit astFrom(Page pageToOperateOn, Aspect aspect) {
    return astFrom(pageToOperateOn,parser((String) pageToOperateOn.getScalarValue("pxObjClass"), aspect));
  }

  private ASTUnit astFrom(Page pageToOperateOn, Parser parser){
    // Supplier-based callers may pass a null parser, so it is rejected here with a clear message.
    if(parser == null) {
      throw new UnsupportedOperationException("No parser passed to generate ast for this rule.");
    }

    if(parser.getSchemaClass() == null) {
      throw new UnsupportedOperationException("No schema associated with this parser");
    }
    try {
      ValueLocation valueLocation = locationFactory.create(parser.getSchemaClass(), pageToOperateOn);
      // Rule metadata is read from the page before parsing, so a missing key part stops parsing
      // with a ParserException.
      ASTUnit astUnit = parser.parse(valueLocation, getRuleMetaData(pageToOperateOn)); 
      return astUnit;
    } catch (ReflectiveOperationException e) {
      // Reflection failures while building the value location are reported as parser errors.
      throw new ParserException("Error in parsing the schema",e);
    }
  }

  private ILUnit ilFrom(ILELBridge adapter, ASTUnit ast) {
    return ilFrom(adapter, ast, null /*use the default*/);
  }

  private GenerationResult genResultFrom(Generator generator,
      ILUnit ilUnit,
      boolean isTransientClass,
      String className, Page clipboardPage) {
    try {
      return generator.generate(ilUnit, isTransientClass, className);
    }
    // any ***uncaught*** exception during code generation must be added to Clipboardpage
    catch (Exception generationException) {
      // The error is only recorded on pages that support messages; the exception is rethrown
      // either way.
      if(clipboardPage.hasFeature(Feature.MESSAGES)) {
        // Some exceptions have no message, so the exception class name is recorded instead.
        String errMsg = (generationException.getMessage()  != null)? generationException.getMessage() : generationException.getClass().toString() ;
        ((MessagingFeature) clipboardPage.getFeature(Feature.MESSAGES)).addMessage(null, errMsg);
      }
      // re-throw the exception for its surrounding catch
      throw generationException;
    }
  }

  private RuleMetadata getRuleMetaData(Page clipboardPage) {
    String pxInsKey = (String) clipboardPage.getScalarValue("pzInsKey");
    String rulesetName = (String) clipboardPage.getScalarValue("pyRuleSet");
    String ruleSetVersion = (String) clipboardPage.getScalarValue("pyRuleSetVersion");
    String pxUpdateDateTime = (String) clipboardPage.getScalarValue("pxUpdateDateTime");
    String pzCheckSum = (String) clipboardPage.getScalarValue("pzChecksum");

    String tracerKeyName = getTracerKeyName(clipboardPage);

    // Missing metadata becomes empty strings, except the checksum, which defaults to "0".
    pxInsKey = pxInsKey != null? pxInsKey: "";
    rulesetName = rulesetName != null? rulesetName: "";
    ruleSetVersion = ruleSetVersion != null? ruleSetVersion: "";
    pxUpdateDateTime = pxUpdateDateTime != null? pxUpdateDateTime: "";
    pzCheckSum = pzCheckSum != null? pzCheckSum: "0";

    return new RuleMetadata(pxInsKey, rulesetName, ruleSetVersion, pxUpdateDateTime, pzCheckSum, tracerKeyName);
  }

  private String getTracerKeyName(Page ruleDefinition) {
    String className = (String) ruleDefinition.getScalarValue("pxObjClass");
    // getDefOrNull may return null for an unknown class, which then fails on the next line.
    ClassDefinition whenDef = this.classMap.getDefOrNull(className);

    // Key values are joined with single spaces in key order, for example keys A and B with values
    // "x" and "y" give "x y".
    List lstKeys = whenDef.getKeyPropertyList();
    StringBuilder sbRetVal = StringBuilderFactory.acquire();
    for(int i=0 ; i<lstKeys.size(); i++) {
      String keyValue = (String) ruleDefinition.getScalarValue((String)lstKeys.get(i));
      if( keyValue == null ) {
        // Every key property must be present; a missing one stops parsing.
        throw new ParserException("Unable to get When Key part = "+lstKeys.get(i));
      }

      sbRetVal.append(keyValue);
      if(i+1 != lstKeys.size()) {
        sbRetVal.append(" ");
      }
    }

    // Returns the builder taken from StringBuilderFactory; it must not be used after this
    // exchange.
    return StringBuilderFactory.exchangeForString(sbRetVal);
  }
}
