/*
 * Turns an AutomationSchema into an ASTUnit for a parameterised action. parse first runs
 * processInputMappings and then processOutputMappings, which fill the instance fields (declared
 * parameters, page classes, validation calls, page names and the step-page expression). The body
 * builders and processExceptions then read those fields, so the two passes must come first. In
 * draft mode the body only returns a sample param page built from the simulation mappings.
 * Otherwise it validates the inputs, runs the implementation activity against a param page built
 * from the IN mappings, and returns the values read back through the OUT mappings. Each invalid
 * schema entry registers an error on its own location and then throws ParserException.
 */
package com.lanritec.platform.coreassemblers.automation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinding;
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTListConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTParamPageConstructor;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPlatformFunctionCall;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReference;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBindingBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBlockBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTConstantBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTFieldAccessBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTHelperBuilders;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTLetBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTListConstructorBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTListTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageAccessBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTParamPageConstructorBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPlatformFunctionCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReferenceBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReturnBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTRuleCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTRuleReferenceBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTScalarTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTUnitBuilder;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Parser for AutomationSchema; the fields below carry the results of the input and output passes
 * into the later body and exception builders.
 */
public class AutomationParser implements Parser<AutomationSchema> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * An IN mapping whose automation param equals this marker, compared case-insensitively, is bound
   * to a literal from getConstantValue instead of to a param field.
   */
  public static final String CONSTANT_IDENTIFIER = "~Constant~";
  /**
   * Name of the let-bound param page that the activity receives, and whose fields are read back
   * for outputs once the activity has run.
   */
  private static final String ACTIVITY_INPUT_PAGE = "activityInputPage";

  /**
   * Unit parameter declarations: Page and Step Page inputs are declared as TEXT, Page outputs as
   * their page type, Page List outputs as a list of that page type, and other kinds through
   * ASTTypeName.typeOf; Page List inputs are not declared.
   */
  private List<ASTVariableDeclaration> parameters = new ArrayList<>();
  /**
   * Maps a parameter name to its page type; it is read later to get class names for step pages,
   * page copies and output declarations.
   */
  private Map<String, ASTPageType> threadPageTypes = new HashMap<>();
  /**
   * Holds one AUTOMATION_validateInput call per input entry, in input order; generateValidations
   * wraps them in a single call.
   */
  private List<ASTExpression> inputValidations = new ArrayList<>();
  /**
   * Passed as the step page to the implementation call; it stays as this default reference unless
   * a Step Page input replaces it.
   */
  private ASTExpression stepPage = ASTReferenceBuilder.reference("myStepPage");
  /**
   * Set once an output Page parameter is named pyAutomationErrors; processExceptions needs this
   * when the schema declares automation errors.
   */
  private boolean containsPyAutomationErrorsPage = false;
  /**
   * TEXT constants naming the pages the wrapper call makes available: the implParam of the
   * matching mapping for each Page or Page List parameter, and the parameter's own name for a Step
   * Page input.
   */
  private List<ASTExpression> pagesToBeMadeAvailable = new ArrayList<>();
  /**
   * Chooses the simulation body in parse, and lets an output page have no OUT mapping in
   * addToPagesMadeAvailable.
   */
  private boolean isDraftModeON = false;

  /** {@inheritDoc} */
  @Override
  public Class getSchemaClass() {
    return AutomationSchema.class;
  }

  /** {@inheritDoc} */
  @Override
  public ASTUnit parse(ValueLocation<AutomationSchema> schema, RuleMetadata ruleMetadata) {
    String appliesToClass = schema.value().getClassName().value();
    String ruleName = schema.value().getRuleName().value();
    String pxObjClass = schema.value().getRuleType().value();

    // A null flag counts as off, and the comparison is case-sensitive, so only the exact text
    // "true" turns draft mode on.
    isDraftModeON =  schema.value().isDraftModeOn().value() != null ?  schema.value().isDraftModeOn().value().equals("true") : false  ;
    // These two passes must run before either body is built, because the builders look up
    // threadPageTypes and read parameters and the collected lists. Outputs run second, so an
    // output with the same name as an input overwrites its page type.
    processInputMappings(schema);
    processOutputMappings(schema);

    // build the AST for the Automation
    if (isDraftModeON) {
      // The draft unit has no validations and no implementation call, and gets an empty error-code
      // list, so processExceptions and its pyAutomationErrors check are not run.
      return ASTUnitBuilder.unit(
          Aspect.ParamAction,
          ruleName,
          ASTPageTypeBuilder.pageType(appliesToClass),
          ASTPageTypeBuilder.pageType(pxObjClass),
          ASTBlockBuilder.block(buildLogicForSimulation(schema)),
          parameters,
          threadPageTypes,
          ruleMetadata,
          schema,
          Collections.emptyList());
    }
    // Java evaluates arguments left to right, so buildLogic runs before processExceptions, and
    // errors from building the body are raised before the error-page check.
    return ASTUnitBuilder.unit(
        Aspect.ParamAction,
        ruleName,
        ASTPageTypeBuilder.pageType(appliesToClass),
        ASTPageTypeBuilder.pageType(pxObjClass),
        ASTBlockBuilder.block(buildLogic(schema)),
        parameters,
        threadPageTypes,
        ruleMetadata,
        schema,
        processExceptions(schema));
  }

  /**
   * For each input, checks the name and type, records declarations, page types and page names by
   * kind, then builds one validateInput call. Its seven arguments are: name, type, class name (or
   * an empty text), required flag, tools, the valid-values list and the default value. A null list
   * returns, and null entries are skipped.
   */
  private void processInputMappings(ValueLocation<AutomationSchema> schema){
    ListLocation<AutomationSchema.AutomationInput> inputs = schema.value().getAutomationInputs();
    if(inputs == null || inputs.value() == null) {
      return;
    }
    // process input mappings
    for (ValueLocation<AutomationSchema.AutomationInput> input : inputs.value()) {
      if ((input == null) || (input.value() == null)) {
        continue;
      }
      String paramName = input.value().getParamName().value();
      String paramType = input.value().getParamType().value();

      // A null or empty name or type is fatal; the error is registered on the name location even
      // when only the type is missing.
      if (!isValidParamNameAndType(paramName, paramType)) {
        input.value().getParamName().registerError("", "param name or paramType cannot be null or empty");
        throw new ParserException("param name or paramType cannot be null or empty");
      }

      // Each case below appends exactly one more argument (the class name, or an empty text by
      // default), so every validateInput call gets the same argument order.
      List<ASTExpression> arguments = new ArrayList<>();
      arguments.add(new ASTConstant(paramName, ILScalar.TEXT));
      arguments.add(new ASTConstant(paramType, ILScalar.TEXT));
      // The type is upper-cased before matching, so "Page List", "page list" and "PAGE LIST" all
      // select the same case; "Step Page" with a space does not match "STEPPAGE".
      switch (paramType.toUpperCase()) {
        case "PAGE":
        {
          String className = input.value().getPageClass().value();
          if(!isValidClassName(className)) {
            input.value().getPageClass().registerError("", "className cannot be null or empty for Page or Step Page param");
            throw new ParserException("className cannot be null or empty for Page or Step Page param");
          }
          arguments.add(new ASTConstant(className, ILScalar.TEXT));
          // The Page input is declared as a TEXT parameter, while its class is kept separately in
          // threadPageTypes.
          parameters.add(new ASTVariableDeclaration(ASTScalarTypeBuilder.scalarType(ILScalar.TEXT), paramName));
          threadPageTypes.put(paramName, ASTPageTypeBuilder.pageType(className));

          // process the mapping for page
          ListLocation<AutomationSchema.AutomationMapping> allMappings = schema.value().getAutomationMappings();
          // A null mapping list fails the whole parse here, before any single mapping is checked.
          if (allMappings.value() == null) {
            allMappings.registerError("", "Mapping cannot be empty");
            throw new ParserException("Mapping cannot be empty");
          }
          boolean bSet = false;
          List<ValueLocation<AutomationSchema.AutomationMapping>> mappings = new ArrayList<>();
          // Only IN mappings are searched, and the first one whose automation param equals
          // paramName wins. For example, input "Customer" mapped IN to implParam "CustPage" adds
          // the constant "CustPage".
          for (ValueLocation<AutomationSchema.AutomationMapping> mapping : allMappings.value().stream()
              .filter(p -> "IN".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
            String autoParamName = mapping.value().getAutomationParam().value();
            if (paramName.equals(autoParamName)) {
              pagesToBeMadeAvailable.add(ASTConstantBuilder.astConstant(mapping.value().getImplParam().value(), ILScalar.TEXT));
              bSet = true;
              break;
            }
          }
          // Every Page input must have a matching IN mapping; draft mode does not relax this.
          if (!bSet) {
            allMappings.registerError("", "Error in finding input Parameter mapping for " + paramName);
            throw new ParserException("Error in finding input Parameter mapping for " + paramName);
          }
        }
        break;
        case "STEPPAGE":
        {
          String className = input.value().getPageClass().value();
          if(!isValidClassName(className)) {
            input.value().getPageClass().registerError("", "className cannot be null or empty for Page or Step Page param");
            throw new ParserException("className cannot be null or empty for Page or Step Page param");
          }
          arguments.add(new ASTConstant(className, ILScalar.TEXT));
          parameters.add(new ASTVariableDeclaration(ASTScalarTypeBuilder.scalarType(ILScalar.TEXT), paramName));
          threadPageTypes.put(paramName, ASTPageTypeBuilder.pageType(className));
          // A Step Page needs no mapping; its own parameter name is added as the page to make
          // available.
          pagesToBeMadeAvailable.add(ASTConstantBuilder.astConstant(paramName, ILScalar.TEXT));
          // This must follow the threadPageTypes.put above, because getStepPageExpression reads
          // the class from that map when caller clipboard access is off. With several Step Page
          // inputs, the last one processed sets stepPage.
          stepPage = this.getStepPageExpression(schema, paramName);
        }
        break;
        case "PAGE LIST":
        {
          String className = input.value().getPageClass().value();
          if(!isValidClassName(className)) {
            input.value().getPageClass().registerError("", "className cannot be null or empty for Page List");
            throw new ParserException("className cannot be null or empty for Page List");
          }
          arguments.add(new ASTConstant(className, ILScalar.TEXT));
          // A Page List input only records its page type; it is not added to parameters.
          threadPageTypes.put(paramName, ASTPageTypeBuilder.pageType(className));

          // process the mapping for page list
          ListLocation<AutomationSchema.AutomationMapping> allMappings = schema.value().getAutomationMappings();
          if (allMappings.value() == null) {

            // The error is registered only when the list location has a backing property, but the
            // exception is thrown either way.
            if(null != allMappings.prop()) {
              allMappings.registerError("", "Mapping cannot be empty");
            }

            throw new ParserException("Mapping cannot be empty");
          }
          boolean bSet = false;
          // The same first-match search over IN mappings as the Page case, adding the mapped
          // implParam name.
          for (ValueLocation<AutomationSchema.AutomationMapping> mapping : allMappings.value().stream().filter(p -> "IN".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
            String autoParamName = mapping.value().getAutomationParam().value();
            if (paramName.equals(autoParamName)) {
              pagesToBeMadeAvailable.add(ASTConstantBuilder.astConstant(mapping.value().getImplParam().value(), ILScalar.TEXT));
              bSet = true;
              break;
            }
          }
          if (!bSet) {
            allMappings.registerError("", "Error in finding input Parameter mapping for " + paramName);
            throw new ParserException("Error in finding input Parameter mapping for " + paramName);
          }
        }
        break;
        // Any other type is resolved by ASTTypeName.typeOf; its ParserException is reported on the
        // type location and thrown again with an input-specific message.
        default:
          arguments.add(new ASTConstant("", ILScalar.TEXT));
          try {
            parameters.add(new ASTVariableDeclaration(ASTTypeName.typeOf(paramType), paramName));
          } catch (ParserException e) {
            input.value().getParamType().registerError(" ", "Unsupported parameter type, parameterType for input = " + paramType);
            throw new ParserException("Unsupported parameter type, parameterType for input = " + paramType);
          }
      }
      // The raw required value becomes a TRUEFALSE constant, followed by the tools reference that
      // the validator receives.
      arguments.add(new ASTConstant(input.value().getRequired().value(), ILScalar.TRUEFALSE));
      arguments.add(new ASTReference("tools"));

      // Valid values keep their schema order; when the list is absent, an empty TEXT list is
      // passed.
      ListLocation<AutomationSchema.ValidValue> validValues = input.value().getValidValues();
      List<String> values = new ArrayList<>();
      if (validValues != null && validValues.value() != null) {
        for (ValueLocation<AutomationSchema.ValidValue> v : validValues.value()) {
          values.add(v.value().getValidValue().value());
        }
      }
      arguments.add(new ASTListConstructor(values, ASTScalarTypeBuilder.scalarType(ILScalar.TEXT)));
      // Optional default value - an empty value is passed when none is provided
      String defaultValue = input.value().getDefaultValue().value();
      if (defaultValue == null) {
        defaultValue = "";
      }
      arguments.add(new ASTConstant(defaultValue, ILScalar.TEXT));
      // Each non-null input adds exactly one validation call, so the wrapper later checks inputs
      // in schema order.
      inputValidations.add(new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_validateInput, arguments));
    }
  }
  /**
   * When allowCallerClipboardAccess parses as true (Boolean.valueOf accepts "true" in any case),
   * the step page is direct page access by name. Otherwise it is an AUTOMATION_getResourcePage
   * call with tools, the name and the class from threadPageTypes, so the name must already be
   * registered there.
   */
  private ASTExpression getStepPageExpression(ValueLocation<AutomationSchema> schema, String paramName) {
    String asRuleCall = schema.value().getAllowCallerClipboardAccess().value();
    if (asRuleCall != null && Boolean.valueOf(asRuleCall)) {
      return ASTPageAccessBuilder.pageAccess(paramName);
    } else {
      List<ASTExpression> arguments2 = new ArrayList<>();
      arguments2.add(new ASTReference("tools"));
      arguments2.add(new ASTConstant(paramName, ILScalar.TEXT));
      arguments2.add(new ASTConstant(threadPageTypes.get(paramName).getClassName(), ILScalar.TEXT));
      return new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_getResourcePage, arguments2);
    }
  }
  /**
   * Returns the error codes of the declared automation errors, in order, or an empty list when
   * none are declared. Declaring any error requires an output Page named pyAutomationErrors, which
   * only processOutputMappings records, so this must run after that pass.
   */
  private List<String> processExceptions(ValueLocation<AutomationSchema> schema) {
    List <ValueLocation<AutomationSchema.AutomationError>> automationErrors  = schema.value().getAutomationErrors().value();
    if(!containsPyAutomationErrorsPage && automationErrors != null && !automationErrors.isEmpty()){
      schema.value().getAutomationErrors().registerError(" ", "pyAutomationErrors is not defined as an output page.");
      throw new ParserException("pyAutomationErrors is not defined as an output page.");
    }
    return (automationErrors == null) ? Collections.emptyList() : automationErrors.stream().map(x -> x.value().getErrorCode().value()).collect(Collectors.toList());
  }

  /**
   * Mirrors the input pass without validation calls: each output is declared by kind, and each
   * Page or Page List output must be linked to an OUT mapping through addToPagesMadeAvailable. A
   * null list returns, and null entries are skipped.
   */
  private void processOutputMappings(ValueLocation<AutomationSchema> schema){
    ListLocation<AutomationSchema.AutomationOutput> outputs = schema.value().getAutomationOutputs();
    if(outputs == null || outputs.value() == null) {
      return;
    }
    // process output mappings
    for (ValueLocation<AutomationSchema.AutomationOutput> output : outputs.value()) {
      if(output == null || output.value() == null){
        continue;
      }
      String paramName = output.value().getParamName().value();
      String paramType = output.value().getParamType().value();

      if (!isValidParamNameAndType(paramName, paramType)) {
        output.value().getParamName().registerError("", "param name or paramType cannot be null or empty");
        throw new ParserException("param name or paramType cannot be null or empty");
      }

      switch (paramType.toUpperCase()) {
        case "PAGE LIST":
          // This variable's scope is the whole switch block, which is why the PAGE case below
          // assigns to it without declaring it again.
          String className = output.value().getPageClass().value();
          if(!isValidClassName(className)){
            output.value().getPageClass().registerError("", "className cannot be null or empty for Page List");
            throw new ParserException("className cannot be null or empty for Page List");
          }
          parameters.add(
              new ASTVariableDeclaration(ASTListTypeBuilder.listType(ASTPageTypeBuilder.pageType(className)), paramName));
          threadPageTypes.put(paramName, ASTPageTypeBuilder.pageType(className));
          addToPagesMadeAvailable(paramName, schema);
          break;
        case "PAGE":
          className = output.value().getPageClass().value();
          if(!isValidClassName(className)){
            output.value().getPageClass().registerError("", "className cannot be null or empty for Page or Step Page param");
            throw new ParserException("className cannot be null or empty for Page or Step Page param");
          }
          parameters.add(new ASTVariableDeclaration(ASTPageTypeBuilder.pageType(className), paramName));
          threadPageTypes.put(paramName, ASTPageTypeBuilder.pageType(className));
          // The flag stays true once any output Page is named pyAutomationErrors; the name match
          // is case-sensitive.
          containsPyAutomationErrorsPage = containsPyAutomationErrorsPage || ("pyAutomationErrors").equals(paramName);
          addToPagesMadeAvailable(paramName, schema);
          break;
        default:
          try {
            parameters.add(new ASTVariableDeclaration(ASTTypeName.typeOf(paramType), paramName));
          } catch (ParserException e) {
            output.value().getParamType().registerError(" ", "Unsupported parameter type for output, parameterType = " + paramType);
            throw new ParserException("Unsupported parameter type, parameterType for output = " + paramType);
          }
      }
    }
  }

  /**
   * Adds the implParam of the first OUT mapping whose automation param equals paramName. A null
   * mapping list is always fatal; a missing match is fatal only outside draft mode.
   */
  private void addToPagesMadeAvailable(String paramName, ValueLocation<AutomationSchema> schema){
    ListLocation<AutomationSchema.AutomationMapping> allMappings = schema.value().getAutomationMappings();
    if (allMappings.value() == null) {
      allMappings.registerError("", "Mapping cannot be empty");
      throw new ParserException("Mapping cannot be empty");
    }
    boolean bSet = false;
    for (ValueLocation<AutomationSchema.AutomationMapping> mapping : allMappings.value().stream().filter(p -> "OUT".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
      String autoParamName = mapping.value().getAutomationParam().value();
      if (paramName.equals(autoParamName)) {
        pagesToBeMadeAvailable.add(ASTConstantBuilder.astConstant(mapping.value().getImplParam().value(), ILScalar.TEXT));
        bSet = true;
        break;
      }
    }
    // In draft mode an output page with no OUT mapping is accepted and simply adds no page name.
    if(!isDraftModeON && !bSet) {
      allMappings.registerError("", "Error in finding output Parameter mapping for " + paramName);
      throw new ParserException("Error in finding output Parameter mapping for " + paramName);
    }
  }

  // generate the main logic for Automation execution
  private List<ASTStatement> buildLogic(ValueLocation<AutomationSchema> schema) {
    // The validation wrapper comes first, when any inputs exist, so inputs are checked before the
    // implementation runs.
    List<ASTStatement> logic = new ArrayList<>(generateValidations());
    logic.add(callImplementation(schema));
    return logic;
  }

  // generate the main logic for Automation in simulation mode - return - schema driven sample parampage
  private ASTStatement buildLogicForSimulation(ValueLocation<AutomationSchema> schema) {
     return callSimulation(schema);
  }

  /**
   * Binds the activity page name to an empty param page and returns the param page built from the
   * simulation mappings; no activity is called.
   */
  private ASTStatement callSimulation(ValueLocation<AutomationSchema> schema) {
    return ASTLetBuilder.let(
        Arrays.asList(ASTBindingBuilder.bind(ACTIVITY_INPUT_PAGE, ASTParamPageConstructorBuilder.paramPageCtor(Collections.emptyList()))),
        ASTBlockBuilder.block(
            Arrays.asList(ASTReturnBuilder.ret(createASTParamPageConstructorForSimulationOutput(schema)))));
  }

    /**
     * Rejects a null or empty activity name, then chooses how to run it. With caller clipboard
     * access, it makes a direct rule call on stepPage. Otherwise it calls
     * AUTOMATION_executeRuleWrapper with a rule reference, stepPage, the activity page and the
     * list of pages to make available. Both target the activity named actImpl under the schema's
     * class.
     */
    private ASTStatement callImplementation(ValueLocation<AutomationSchema> schema) {
    String actImpl = schema.value().getAutomationActivity().value();
    if (actImpl == null || actImpl.isEmpty()) {
      schema.value().getAutomationActivity().registerError("", "Implementation cannot be null or empty");
      throw new ParserException("Implementation cannot be null or empty");
    }
    ASTStatement executeStmt;
    String asRuleCall = schema.value().getAllowCallerClipboardAccess().value();
    // The same Boolean.valueOf test as getStepPageExpression, so the step-page form and the call
    // form always change together.
    if (asRuleCall != null && Boolean.valueOf(asRuleCall)) {
      executeStmt =  ASTRuleCallBuilder.ruleCall(
          ASTHelperBuilders.stringMap(
              ASTHelperBuilders.keyVal("pxObjClass", "Rule-Obj-Activity"),
              ASTHelperBuilders.keyVal("pyRuleName", actImpl),
              ASTHelperBuilders.keyVal("pyClassName", schema.value().getClassName().value())),
          Aspect.Action,
          stepPage,
          ASTReferenceBuilder.reference(ACTIVITY_INPUT_PAGE),
          schema.value().getAutomationActivity());
    }
    else {
      executeStmt = ASTPlatformFunctionCallBuilder.astPlatformFunctionCallBuilder(
          PlatformFunction.AUTOMATION_executeRuleWrapper,
          Arrays.asList(
              ASTRuleReferenceBuilder.ruleReference(
                  ASTHelperBuilders.stringMap(
                      ASTHelperBuilders.keyVal("pxObjClass", "Rule-Obj-Activity"),
                      ASTHelperBuilders.keyVal("pyRuleName", actImpl),
                      ASTHelperBuilders.keyVal("pyClassName", schema.value().getClassName().value())),
                  Aspect.Action,
                  schema.value().getAutomationActivity()),
              stepPage,
              ASTReferenceBuilder.reference(ACTIVITY_INPUT_PAGE),
              ASTListConstructorBuilder.astListConstructor(pagesToBeMadeAvailable, ASTScalarTypeBuilder.scalarType(ILScalar.TEXT))
          ), schema.value().getAutomationActivity());
    }

    // The output param page reads fields of the same activityInputPage binding, so it must come
    // after executeStmt inside this block to see the values the activity set.
    return ASTLetBuilder.let(
        Arrays.asList(ASTBindingBuilder.bind(ACTIVITY_INPUT_PAGE, createASTParamPageConstructor(schema))),
        ASTBlockBuilder.block(
            Arrays.asList(
                executeStmt,
                ASTReturnBuilder.ret(createASTParamPageConstructorForOutput(schema)))));
  }

  /**
   * Produces no statements when there are no inputs; otherwise it produces one
   * validateInputWrapper call whose arguments are all the collected validateInput calls.
   */
  private List<ASTStatement> generateValidations() {
   List<ASTPlatformFunctionCall> logicWrapper = new ArrayList<>();
    if(!inputValidations.isEmpty()) {
      logicWrapper.add(new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_validateInputWrapper, inputValidations));
    }
    List<ASTStatement> validation = new ArrayList<>();
    validation.addAll(logicWrapper);
    return validation;
  }

  // generate a parampage from the mappings for method arguments
  private ASTParamPageConstructor createASTParamPageConstructor(ValueLocation<AutomationSchema> schema) {
    ListLocation<AutomationSchema.AutomationMapping> inputs = schema.value().getAutomationMappings();
    if (inputs.value() == null) {
      return ASTParamPageConstructorBuilder.paramPageCtor(Collections.emptyList());
    }
    List<ASTBinding> inputBindings = new ArrayList<>();
    // IN mappings are handled by type: Page List and Page are copied by platform calls, other
    // kinds read the field param.<name>, and the constant marker binds a literal.
    for (ValueLocation<AutomationSchema.AutomationMapping> input : inputs.value().stream().filter(p -> "IN".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
      String tarName = input.value().getImplParam().value();
      String srcName = input.value().getAutomationParam().value();
      // skip mappings without an automation param
      if(srcName == null || srcName.isEmpty()){
        continue;
      }
      if ("Page List".equalsIgnoreCase(input.value().getType().value())) {
        List<ASTExpression> arguments = new ArrayList<>();
        arguments.add(new ASTReference("tools"));
        arguments.add(new ASTConstant(srcName, ILScalar.TEXT));
        inputBindings.add(ASTBindingBuilder.bind(tarName, new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_copyPageListParam, arguments)));
      } else if ("Page".equalsIgnoreCase(input.value().getType().value())) {
        List<ASTExpression> arguments = new ArrayList<>();
        arguments.add(new ASTReference("tools"));
        arguments.add(new ASTConstant(srcName, ILScalar.TEXT));
        // The class is looked up by the automation param name, so it needs a page type registered
        // by the input or output pass.
        arguments.add(new ASTConstant(threadPageTypes.get(srcName).getClassName(), ILScalar.TEXT));
        inputBindings.add(ASTBindingBuilder.bind(tarName, new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_copyPageParam, arguments)));
      } else if(!srcName.equalsIgnoreCase(CONSTANT_IDENTIFIER)){
        inputBindings.add(ASTBindingBuilder.bind(tarName, ASTFieldAccessBuilder.fieldAccess(
            ASTReferenceBuilder.reference("param"), srcName), input.value().getImplParam()));
      } else {
        String constVal = input.value().getConstantValue().value();
        String constType = input.value().getType().value();
        try {
          // The constant's scalar type comes from typeOf on the mapping's type, and the constant
          // keeps its value location for error reporting.
          inputBindings.add(ASTBindingBuilder.bind(tarName, ASTConstantBuilder.astConstant(constVal, ((ASTScalarType) ASTTypeName.typeOf(constType)).getType(), input.value().getConstantValue()), input.value().getConstantValue()));
        } catch (ParserException e) {
          input.value().getType().registerError(" ", "Unsupported parameter type for input constant type, parameterType = " + constType);
          throw new ParserException("Unsupported parameter for input constant type, parameterType for input = " + constType);
        }
      }
    }
    List<ASTVariableDeclaration> outputTypes = new ArrayList<>();

    // Each OUT mapping becomes a declaration named by its implParam. The type is a list of the
    // page type for Page List, the registered page type for Page (which must exist), or typeOf for
    // any other kind.
    for (ValueLocation<AutomationSchema.AutomationMapping> output : inputs.value().stream().filter(p -> "OUT".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
      String name = output.value().getImplParam().value();
      String paramType = output.value().getType().value();
      String autoParamName = output.value().getAutomationParam().value();
      ASTTypeName typeName;
      if ("Page List".equalsIgnoreCase(paramType)) {
        typeName = ASTListTypeBuilder.listType(threadPageTypes.get(autoParamName));
      } else if ("PAGE".equalsIgnoreCase(paramType)) {
        typeName = threadPageTypes.get(autoParamName);

        // An OUT Page mapping whose automation param was never registered as a page parameter is
        // reported on that mapping.
        if(typeName == null){
          output.value().getAutomationParam().registerError("", String.format("Param %s is not defined in Pages and Classes",autoParamName));
          throw new ParserException(String.format("Param %s is not defined in Pages and Classes",autoParamName));
        }
      } else {
        try {
          typeName = ASTTypeName.typeOf(paramType);
        } catch (ParserException e) {
          output.value().getType().registerError(" ", "Unsupported parameter type for output type, parameterType for output " + " = " + paramType);
          throw new ParserException("Unsupported parameter for output type, parameterType for output = " + paramType);
        }
      }
      ASTVariableDeclaration vd = new ASTVariableDeclaration(typeName, name);
      outputTypes.add(vd);
    }
    return ASTParamPageConstructorBuilder.paramPageCtor(inputBindings, outputTypes);
  }

  // generate a value-based parampage from mappings to pull results from the activity parampage
  private ASTParamPageConstructor createASTParamPageConstructorForOutput(ValueLocation<AutomationSchema> schema) {
    // Copies results back by reversing names. For example, an OUT mapping with automation param
    // "Result" and implParam "ActResult" binds Result to activityInputPage.ActResult. An empty
    // automation param is skipped.
    ListLocation<AutomationSchema.AutomationMapping> mappings = schema.value().getAutomationMappings();
    if (mappings.value() == null) {
      return ASTParamPageConstructorBuilder.paramPageCtor(Collections.emptyList());
    }
    List<ASTBinding> outputBindings = new ArrayList<>();
    for (ValueLocation<AutomationSchema.AutomationMapping> output : mappings.value().stream().filter(p -> "OUT".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
      String tarName = output.value().getImplParam().value();
      String srcName = output.value().getAutomationParam().value();
      if ("".equals(srcName) ) {
        continue;
      }
      outputBindings.add(ASTBindingBuilder.bind(srcName,
          ASTFieldAccessBuilder.fieldAccess(ASTReferenceBuilder.reference(ACTIVITY_INPUT_PAGE), tarName)));
    }
    return ASTParamPageConstructorBuilder.paramPageCtor(outputBindings);
  }

  // generate a value-based parampage to get simulation data
  private ASTParamPageConstructor createASTParamPageConstructorForSimulationOutput(ValueLocation<AutomationSchema> schema) {
    // Builds the sample result from the simulation mappings. Scalar OUT entries bind typed
    // constants; Page entries bind AUTOMATION_copyDataPageParam with tools, the "D_EmptyDT" name
    // and the class; Page List entries bind AUTOMATION_copyListTypeDataPageParam with tools and
    // that name.
    ListLocation<AutomationSchema.AutomationMapping> mappings = schema.value().getSimulationMappings();
    if (mappings.value() == null) {
      return ASTParamPageConstructorBuilder.paramPageCtor(Collections.emptyList());
    }
    List<ASTBinding> outputBindings = new ArrayList<>();
    for (ValueLocation<AutomationSchema.AutomationMapping> output : mappings.value().stream().filter(p -> "OUT".equals(p.value().getInOut().value())).collect(Collectors.toList())) {
      // bind each result param to a constant or to an empty data page
      String paramType = output.value().getType().value();
      String tarName = output.value().getAutomationParam().value();

      // "PAGE" and "Page List" are compared case-insensitively; every other type goes down the
      // constant path.
      if(!paramType.equalsIgnoreCase("PAGE") && !paramType.equalsIgnoreCase("Page List"))
      {
        String constVal = output.value().getConstantValue().value();
        String constType = output.value().getType().value();
        try {
          outputBindings.add(ASTBindingBuilder.bind(tarName, ASTConstantBuilder.astConstant(constVal, ((ASTScalarType) ASTTypeName.typeOf(constType)).getType(), output.value().getConstantValue()), output.value().getConstantValue()));
        } catch (ParserException e) {
          output.value().getType().registerError(" ", "Unsupported parameter type for input constant type, parameterType = " + constType);
          throw new ParserException("Unsupported parameter for input constant type, parameterType for input = " + constType);
        }
      } else {
        List<ASTExpression> arguments = new ArrayList<>();
        arguments.add(new ASTReference("tools"));
        arguments.add(new ASTConstant("D_EmptyDT", ILScalar.TEXT));
        if("Page".equalsIgnoreCase(paramType)) {
          // The class comes from threadPageTypes under the automation param name, so the simulated
          // page must also be declared as an output or input page.
          arguments.add(new ASTConstant(threadPageTypes.get(tarName).getClassName(), ILScalar.TEXT));
          outputBindings.add(ASTBindingBuilder.bind(tarName,
              new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_copyDataPageParam, arguments)));
        } else {
          outputBindings.add(ASTBindingBuilder.bind(tarName,
              new ASTPlatformFunctionCall(PlatformFunction.AUTOMATION_copyListTypeDataPageParam, arguments)));
        }
        }
    }
    return ASTParamPageConstructorBuilder.paramPageCtor(outputBindings);
  }

  /**
   * True only when both values are non-null and non-empty; a whitespace-only name or type still
   * passes.
   */
  private boolean isValidParamNameAndType(String paramName, String paramType){
    return ((paramName != null && !paramName.isEmpty())
        && (paramType != null && !paramType.isEmpty())) ;
  }

  /**
   * Same rule for a class name: null or empty fails, and whitespace passes.
   */
  private boolean isValidClassName(String className){
    return ((className != null && !className.isEmpty()));
  }
}
