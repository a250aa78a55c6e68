/*
 * Translates a parsed expression tree of PR node infos into IL nodes, one typed processNode
 * overload per node kind, and wraps most results in type conversions through the type-convert
 * factory. A level-0 expression node must be handled first, because it builds the page directory,
 * the Param reference, the local-variable resolver and the platform function registry. Those
 * fields are then shared by reference lookup, by the function handler and by each page-reference
 * transformer, all of which get this instance. Blocks push themselves on a scope stack that scoped
 * assignments read. Assignments are classified as scoped, property-to-property, page-to-page or
 * normal, and each kind builds its own binding and assignment structure.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.google.common.base.Function;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.AbstractPRNodeVisitor;
import com.lanritec.belvarex.generation.internal.assembly.il.nodes.ILTypeConvertFactory;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.PRKeywordNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.ILConstantFactory;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLetPage;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.nodes.ILTernaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.Sink;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyActivityLocalResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.PlatformReferences;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionRegistry;
import com.lanritec.platform.codegeneration.il.types.records.ILLocalRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;
import com.lanritec.platform.codegeneration.il.validator.ILTreeValidator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Visitor that returns one ILNode per PR node. Its per-transformation fields are replaced each
 * time a level-0 expression is processed, so the nodes built before that point keep the earlier
 * directory and resolvers.
 */
public class ILTransformer extends AbstractPRNodeVisitor<AssemblyContext, ILNode> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ILTransformer.class);

  /**
   * Stack of the enclosing blocks, innermost on top. Block processing pushes and pops it, and
   * scoped assignment peeks it for the target and source context names. ArrayDeque.peek yields
   * null when no block is open.
   */
  private final Deque<PRBlockNodeInfo> blockScope = new ArrayDeque<PRBlockNodeInfo>();

  final ILTypeConvertFactory typeConvertFactory;

  final ILConstantFactory constFactory;

  /**
   * Built with this transformer, so the handler can call back into it for nested nodes and
   * parameterized-page references.
   */
  final FunctionNodeHandler functionNodeHandler;

  /**
   * Replaced on every level-0 expression and null before the first one. Constants, functions,
   * operators and references hand it to convertIfNeeded, and page reads hand it to the
   * page-reference transformer.
   */
  ILPageDirectory pageDirectory;

  /**
   * Reference to the Param page keyword, rebuilt at level 0. Reference prefixes resolve against
   * it, and page reads receive it.
   */
  private ILReference param;

  /**
   * Resolves names under the "local" prefix against the types built from the context's local
   * variables at level 0.
   */
  private LegacyActivityLocalResolver localResolver;
  
  /**
   * Registry of platform functions, rebuilt at level 0. Property-collection references look up
   * propertyReferenceFilter in it.
   */
  PlatformFunctionRegistry platformFunctions;
  
  public ILTransformer(ILTypeConvertFactory typeConvertFactory, ILConstantFactory constFactory) {
    this.typeConvertFactory = typeConvertFactory;
    this.constFactory = constFactory;
    // The handler gets this before the constructor finishes, so it must not rely on the
    // per-transformation fields at construction time, since they are only set at level 0.
    functionNodeHandler = new FunctionNodeHandler(this);
  }

  /**
   * Returns null until a level-0 expression has been processed.
   */
  public ILReference getParamReference() {
    return this.param;
  }
  
  @Override
  public ILNode processNode(AssemblyContext aContext, PRNodeInfo aNode, int aLevel) {
    // The entry code is added after the subtree is built, so it is attached only to the outermost
    // result, and only when that result can act as an assignment target.
    ILNode ilTree = super.processNode(aContext, aNode, aLevel);

    // Attach the entry code when the LHS of a property set is generated
    if (aContext.getGenerateLHSForPropertySet() && (ilTree instanceof Sink)) {
      ((Sink) ilTree).setEntryCode(retrieveEntryCode(aNode));
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Expression=" + aContext.getExpression());
      if (ilTree != null) {
        oLog.debug("ILTree=" + ilTree.toString());
      } else {
        oLog.debug("ILTree=NULL");
      }
    }

    return ilTree;
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRConstantNodeInfo el, int level) {
    // The literal text is parsed by the constant factory according to the node's Java type name.
    // The constant may then be wrapped in a conversion the node's types call for.
    ILExpression expr = constFactory.createILNode(el.getJavaType().getName(), el.getText());
    return typeConvertFactory.convertIfNeeded(el, expr, ctxt.getDictionary(), pageDirectory);
  }

  @Override
  public ILNode processNode(final AssemblyContext ctxt, PRExpressionNodeInfo el,
                                 int level) {
    // Only the outermost expression sets up the shared state. Nested expressions reuse the
    // directory, Param reference, local resolver and registry built here.
    if (level == 0) {
      // Maps a page name to its class name through the context's page descriptor. A name without a
      // descriptor maps to "$ANY", so unknown pages still get a record type instead of failing
      // here.
      ILPageDirectoryRecordType pageDirectoryRecordType = new ILPageDirectoryRecordType(new Function<String, String>() {
        @Override
        public String apply(String input) {
          // TODO Review context assembler page descriptor lookup
          PageDescriptor pd = ctxt.getPageDescriptor(input, false);
          return pd == null ? "$ANY" : pd.getClassName();
        }        
      }, ctxt.getDictionary());
      pageDirectory = new ILPageDirectory(pageDirectoryRecordType);
      // Resolves a parameter name by scanning the rule parameters in order and matching
      // pyParametersParamName exactly, case included. The first match supplies the type from
      // pyParametersParamType. It returns null when the rule has no parameters or no entry
      // matches.
      ILParamRecordType paramType = new ILParamRecordType(new Function<String, ILType>() {
        @Override
        public ILType apply(String input) {
          ClipboardProperty paramPropList = ctxt.getRuleParameters();
          if (paramPropList != null) {
            Iterator iter = paramPropList.iterator();
            while (iter.hasNext()) {
              ClipboardProperty clipProp = (ClipboardProperty) iter.next();
              ClipboardPage cp = clipProp.getPageValue();
              if (cp.getString("pyParametersParamName").equals(input)) {
                String typeString = cp.getString("pyParametersParamType");
                return TransformerHelper.getParamTypeFromString(ILPageRecordType.createAnyType(ctxt.getDictionary()),
                                                          typeString);
              }
            }
          }
          return null;
        }  
      });
      // Built without resolving any name yet. The param record type above looks names up lazily,
      // as field accesses on this reference ask for them.
      this.param = new ILReference(new KeywordReferenceResolver(paramType, KeywordReferenceResolver.Keyword.PARAM_PAGE, false));
      //Initialize local property list
      ClipboardProperty localPropList = ctxt.getLocalVariables();
      // Maps each local variable name to the IL type derived from its type string. If a name
      // occurs twice, the later entry replaces the earlier one.
      Map<String,ILType> localVariables = new HashMap<String,ILType>();
      if (localPropList != null) {
        // The clipboard list is read with indexes 1 through size inclusive, so a list of three
        // entries reads pages 1, 2 and 3.
        for (int i=1; i <= localPropList.size(); i++) {
          ClipboardPage cp = localPropList.getPageValue(i);
          String typeString = cp.getString("pyParametersParamType");
          String name = cp.getString("pyParametersParamName");
          localVariables.put(name,
              TransformerHelper.getLocalTypeFromString(ctxt, typeString));
        }
      }
      this.localResolver = new LegacyActivityLocalResolver(new ILLocalRecordType(localVariables), "local");
      // The registry's functions are typed against the record type of the "@baseclass" class in
      // the context dictionary.
      this.platformFunctions = new PlatformFunctionRegistry(ILPageRecordType.safeCreate(ctxt.getDictionary(), "@baseclass"));
    }

    // The wrapped node is processed at the same level, so a top-level source node still sees level
    // 0, and its operands start at level 1.
    ILNode result = processNode(ctxt, el.getSourceNode(), level);
    if (result instanceof ILExpression) {
      // Promotions apply only to expression results. Statements such as blocks and assignments
      // pass through unchanged.
      result = typeConvertFactory.applyExpressionPromotions(el, el.getSourceNode(), (ILExpression)result);
    }
    // The validator runs once on the finished tree from the top level. It is skipped when the
    // context asks only for the reference name.
    if (level == 0 && !(ctxt.getRefNameOnly())) {
      new ILTreeValidator().analyze(result);
    }
    return result;
  }  
  
  @Override
  public ILNode processNode(AssemblyContext ctxt, PRFunctionNodeInfo el, int level) {
    // Only runtime resolution of functions is handled. With it turned off, every function node is
    // rejected here.
    if (!ctxt.isRufRuntimeResolutionEnabled()) {
      throw new UnsupportedOperationException("Setting isRufRuntimeResolutionEnabled to false is not supported!");
    }
    // The handler's result is cast to ILExpression, so a function node must always produce an
    // expression before the type conversion is applied.
    return typeConvertFactory.convertIfNeeded(el, (ILExpression) functionNodeHandler.process(ctxt, el, level), ctxt.getDictionary(), pageDirectory);
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PROperatorNodeInfo el, int level) {
    // The case is chosen by the highest operand present: a third operand makes a ternary, a second
    // a binary operation, and a first alone a unary operation. With none present, null reaches
    // convertIfNeeded.
    ILExpression result = null;
    if (el.getOperand3() != null) {
      ILExpression condition = (ILExpression) processNode(ctxt, el.getOperand1(), level + 1);
      ILExpression trueBranch = (ILExpression) processNode(ctxt, el.getOperand2(), level + 1);
      ILExpression falseBranch = (ILExpression) processNode(ctxt, el.getOperand3(), level + 1);

      result = createTernaryOperationNode(ctxt, el, condition, trueBranch, falseBranch);
    } else if (el.getOperand2() != null) {
      // The result type comes from the operator node's own type codes, not from the operands.
      ILType type = TransformerHelper.getILTypeFromEL(ctxt, el);
      ILExpression leftNode = (ILExpression) processNode(ctxt, el.getOperand1(), level + 1);
      ILExpression rightNode = (ILExpression) processNode(ctxt, el.getOperand2(), level + 1);
      ILType leftNodeType = leftNode.getType();
      ILType rightNodeType = rightNode.getType();
      
      ILBinaryOperation.ILBinaryOp ilOp = ILBinaryOperation.ILBinaryOp.getOperator(el.getOperatorText());

      // For operators that do not force a true/false result, each operand whose type differs from
      // the result type is promoted along the Java dimension to that type.
      if (!ilOp.forcesTrueFalseType()) {
        if (!leftNodeType.equals(type)) {
          leftNode = JavaOnlyTypePromoter.promoteAlongJavaDimension(leftNode, type); 
        }
        if (!rightNodeType.equals(type)) {
          rightNode = JavaOnlyTypePromoter.promoteAlongJavaDimension(rightNode, type);
        }
      } else {
        // For operators that force a true/false result, the operands must already share a type.
        // The one mismatch accepted is one involving a date or time scalar.
        if (!leftNodeType.equals(rightNodeType)) {
          if ( (leftNodeType instanceof ILScalar && ((ILScalar) leftNodeType).isDateOrTimeType())
              || (rightNodeType instanceof ILScalar && ((ILScalar) rightNodeType).isDateOrTimeType())) {
            // Both sides are brought to DATETIME. Each side is first stripped of a single wrapping
            // conversion, so a DATE compared with a TEXT converts both operands to DATETIME, while
            // a side already of type DATETIME stays as it is.
            if (!leftNodeType.equals(ILScalar.DATETIME)) {
              leftNode = new ILTypeConvert(ILScalar.DATETIME, TransformerHelper.unwrapSingleTypeConvert(leftNode));
            }
            if (!rightNodeType.equals(ILScalar.DATETIME)) {
              rightNode = new ILTypeConvert(ILScalar.DATETIME, TransformerHelper.unwrapSingleTypeConvert(rightNode));
            }
          } else {
            // Any other operand type mismatch in a comparison is a semantic error in the input
            // tree.
            throw new SemanticAnalysisException(String.format(
                "Missing type conversion in input EL tree: %s %s %s", leftNodeType, ilOp, rightNodeType));
          }
        }
      }

      result = new ILBinaryOperation(leftNode, rightNode, type, ilOp);
    } else if (el.getOperand1() != null) {
      ILType type = TransformerHelper.getILTypeFromEL(ctxt, el);
      // An empty operator text marks a pass-through. The operand's node is returned as is, without
      // building a unary node or applying this node's conversion.
      if ("".equals(el.getOperatorText())) {
        return processNode(ctxt, el.getOperand1(), level + 1);
      }

      ILNode target = processNode(ctxt, el.getOperand1(), level + 1);
      result = new ILUnaryOperation((ILExpression) target, type, el.getOperatorText());
    }
    return typeConvertFactory.convertIfNeeded(el, result, ctxt.getDictionary(), pageDirectory);
  }

  @Override
  public ILNode processNode(final AssemblyContext ctxt, final PRReferenceNodeInfo el, final int level) {
    // The keywords "tools" and "this" both resolve to the tools reference, whatever members follow
    // them.
    if ("tools".equals(el.getText()) || "this".equals(el.getText())) {
      // TODO Distinguish between Keywords
      return new ILReference(LegacyReferenceResolver.TOOLS);
    }

    // A property-collection reference becomes a call to propertyReferenceFilter with three
    // arguments: the reference text, the current step page, and a mode field. Parameterized pages
    // are rejected for it.
    if (el.getPegaType() == TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION) {
      if (el.getParameterizedPage() != null) {
        throw new UnsupportedOperationException(
        "The IL does not yet support ClipboardPropertyCollections on Data Pages");
      }
      List<ILExpression> arguments = new ArrayList<ILExpression>();
      arguments.add(ILConstant.create(el.getText()));
      arguments.add(new ILReference(LegacyReferenceResolver.MYSTEPPAGE_CLIPBOARDPAGE));
      try {
        // Mode 'S' passes the MODE_PAGE field, and any other mode passes MODE_STRING. Both fields
        // are looked up by reflection on PropertyInfo, and a lookup failure is rethrown as
        // IllegalStateException.
        if (el.getMode() == 'S') {
          arguments.add(
              new ILReference(
                  PlatformReferences.createPropInfoModeFieldRef(
                      PropertyInfo.class.getField("MODE_PAGE"))));
        } else {
           arguments.add(
               new ILReference(
                   PlatformReferences.createPropInfoModeFieldRef(
                       PropertyInfo.class.getField("MODE_STRING"))));
        }
      } catch (NoSuchFieldException | SecurityException e) {
        throw new IllegalStateException("Unexpected exception", e);
      }
      // This call is returned without going through convertIfNeeded.
      return new ILFunctionCall(platformFunctions.get(PlatformFunction.propertyReferenceFilter), arguments);
      
    }
    
    // The first member is the prefix that names the root record. A prefix of "null" yields the
    // null value at once, whatever follows it.
    List<PRNodeInfo> members = el.getElementInfo();
    PRReferenceNodeInfo prefix = (PRReferenceNodeInfo) members.get(0);
    if ("null".equals(prefix.getText())) { return ILNullValue.NULL; }
    ILExpression firstRecord;

    // A parameterized page is resolved through the function handler. Otherwise the prefix is
    // converted directly, and the last argument tells the helper whether the prefix is the whole
    // reference.
    if (el.getParameterizedPage() != null) {
      firstRecord = (ILExpression) functionNodeHandler.process(ctxt, el, level);
    } else {
      firstRecord = TransformerHelper.convertReferencePrefixToIL(ctxt, el, prefix, pageDirectory, param, localResolver, members
          .size() == 1);
    }

    final List<String> membersAsString = el.getReferenceList();

    // With more than one member, the record type of the prefix picks how the remaining members are
    // read. Page and page-directory records both go through the page-reference transformer.
    if (members.size() > 1) {
      return firstRecord.getType().accept(new ExceptionThrowingTypeVisitor<ILExpression>() {
        @Override
        public ILExpression visit(ILPageRecordType pageRecordType) {
          return createPageReadExpression(firstRecord, members, ctxt, el, membersAsString, level);
        }
        @Override
        public ILExpression visit(ILPageDirectoryRecordType pageDirectoryType) {
          return createPageReadExpression(firstRecord, members, ctxt, el, membersAsString, level);
        };

        @Override
        public ILExpression visit(ILParamRecordType paramRecordType) {
          // A Param reference must have exactly two members, as in Param.X, which gives a single
          // field access named X. A deeper path is rejected.
          if (members.size() != 2) { throw new IllegalStateException(
              "Nested parameter references are not supported in the EL"); }
          ILType fieldType = TransformerHelper.getILTypeForParameterAccess(ctxt, el.getPegaType());
          ILExpression access = null;
          /*
                 * OK, this is an ugly hack: AN included param page is represented by a property type and
                 * a string value (since there's no mechanism to transport a clipboard page into a
                 * parameter page)
                 * 
                 * So we need to convert the text value to the page index somehow. The logic to do this
                 * lives in CONTEXT, and (as usual) we'd prefer to NOT emit java code here.
                 * 
                 * So the access is marked with a compiler hint.
                 */
          if (TypeCodesPegaImpl.INCLUDED_PAGE.equals(el.getPegaType())) {
            // An included page carried as a parameter arrives as text, so the access gets the
            // PARAM_TEXT_AS_PAGE hint. Turning that text into a page is left to whatever consumes
            // the hint.
            access = new ILFieldAccess(fieldType, firstRecord, new ILIdentifierText(membersAsString.get(1)),
                                       false, ILExpression.CompilerHints.PARAM_TEXT_AS_PAGE);
          } else {
            access = new ILFieldAccess(fieldType, firstRecord, new ILIdentifierText(membersAsString.get(1)),
                                       false);
          }
          return typeConvertFactory.convertIfNeeded(el, access, ctxt.getDictionary(), pageDirectory);
        }

        @Override
        public ILExpression visit(ILLocalRecordType localRecordType) {
          // Locals follow the same two-member rule as Param. The field type comes from the local
          // record type built at level 0.
          if (members.size() != 2) { throw new IllegalStateException(
              "Nested parameter references are not supported in the EL"); }  
          String fieldName = membersAsString.get(1); // TODO Legacy implementation only equalsIgnoreCase
          ILType fieldType = localRecordType.resolve(fieldName);
          ILFieldAccess access = new ILFieldAccess(fieldType, firstRecord, new ILIdentifierText(fieldName),
                                     false);
          return typeConvertFactory.convertIfNeeded(el, access, ctxt.getDictionary(), pageDirectory);
        }
      });
    }
    // A single-member reference is just the converted prefix record.
    return typeConvertFactory.convertIfNeeded(el, firstRecord, ctxt.getDictionary(), pageDirectory);
  }

  ILExpression createPageReadExpression(ILExpression page, List<PRNodeInfo> members, AssemblyContext ctxt,
                                                PRReferenceNodeInfo el, List<String> membersAsString, int level) {
    // A new page-reference transformer is built for each page read. It shares the current
    // directory, the Param reference and this visitor for nested nodes.
    return new PageReferenceTransformer(typeConvertFactory, ctxt, pageDirectory, this.param, this)
        .transformPageRead(page, el, level);

  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRBlockNodeInfo el, int level) {
    List<ILStatement> stmts = new ArrayList<ILStatement>();
    // The block is pushed before its statements are processed, so scoped assignments inside it see
    // it on top. The finally pop restores the stack even when a statement throws.
    blockScope.push(el);
    try {
      for (PRNodeInfo stmt : el.getBlockBody()) {
        // Each child's node is cast to ILStatement, so a block body may hold only nodes that
        // become statements.
        stmts.add((ILStatement) processNode(ctxt, stmt, level + 1));
      }
    } finally {
      blockScope.pop();
    }
    return new ILBlock(stmts);
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRAssignmentNodeInfo el, int level) {
    PRNodeInfo lhs = el.getTargetReference();
    PRNodeInfo rhs = el.getSourceExpression();
    String lhsScope = el.getTargetContextName();
    String rhsScope = el.getSourceContextName();

    MultiStepContextAssembler scopedFUA = ctxt.getScopedFUA();
    // A side counts as scoped only when the assignment names a context, a scoped assembler exists,
    // and the assembler instance knows that context name.
    boolean isLHSScoped = lhsScope != null && scopedFUA != null
        && ctxt.getFUAInstance().getScopedContext(lhsScope) != null;
    boolean isRHSScoped = rhsScope != null && scopedFUA != null
        && ctxt.getFUAInstance().getScopedContext(rhsScope) != null;
    TypeCodesValueForm rhsValueForm = rhs.getValueForm();

    TypeCodesJavaImpl rhsTypeJava = rhs.getPromotedJavaType();
    TypeCodesJavaImpl lhsTypeJava = lhs.getPromotedJavaType();

    // rhs is a property reference
    if (rhsValueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
      throw new UnsupportedOperationException();

    // The source's promoted Java type must be known before the assignment can be classified.
    if (rhsTypeJava == null || rhsTypeJava == TypeCodesJavaImpl.UNKNOWN)
      throw new UnsupportedOperationException();

    // The classification compares the target's promoted Java type with the source's unpromoted
    // Java type.
    boolean isPageToPage = false;
    boolean isPropToProp = false;

    // Page to page case
    if (((lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) || (lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PAGE))
        // pages, top level props
     && (rhs.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
        // must be a page, not a prop
      ) {
      // Even when both types match the page pattern, the flag is set only for rules type '?'.
      // Other rules types get neither flag and fall to the normal assignment.
      if (lhs.getPromotedPegaType().getRulesType() == '?') isPageToPage = true;
      // initially names only, later maybe compat
    }
    else if (lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PROPERTY
        && rhs.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
      // Property to property is chosen only when both sides are clipboard properties and the
      // page-to-page pattern did not match first.
      isPropToProp = true;
    }

    // validate only applies to a scalar setter
    boolean validate = false;
    // Validation is requested only for a scalar target: one with no property info or whose
    // property is not in page mode.
    if (el.isValidateAfterAssignment()) {
      if ((lhs.getPropertyInfo() == null) || (lhs.getPropertyInfo().isModePage() == false)) {
        validate = true;
      }
    }
    // A scoped target takes precedence, so a scoped property-to-property assignment is built by
    // the scoped handler. The later branches therefore always receive false for isLHSScoped.
    if (isLHSScoped) {
      return handleScopedAssignment(ctxt, isRHSScoped, lhs, rhs, validate, level);
    } else if (isPropToProp) {
      return handlePropToPropAssignment(ctxt, isLHSScoped, isRHSScoped, lhs, rhs, validate, level);
    } else if (isPageToPage) {
      return handlePageToPageAssignment(ctxt, isLHSScoped, isRHSScoped, lhs, rhs, validate, level);
    } else {
      return handleNormalAssignment(ctxt, lhs, rhs, validate, level);
    }
  }

  /**
   * Visit Node in a scoped context, the current block scope is temporarilly switched for a
   * configured scope and the node is visited.
   * 
   * @param ctxt
   *          Assembly Context
   * @param scope
   *          Name of the scope in a block
   * @param node
   *          Node to visit
   * @param level
   *          Level
   */
  private ILExpression processInScope(AssemblyContext ctxt, String scope, PRNodeInfo node, int level) {
    MultiStepContextAssembler msca = ctxt.getScopedFUA();
    // With a null scope nothing is pushed or popped, so the scoped assembler is never touched and
    // may be absent.
    if (scope != null) {
      // The pop in the finally block keeps the assembler's step stack balanced even when
      // processing the node throws.
      msca.pushScopeAsStep(scope, true);
    }
    try {
      return (ILExpression) processNode(ctxt, node, level + 1);
    } finally {
      if (scope != null) {
        msca.popStepPage();
      }

    }
  }

  /**
   * Create ILnode for <propname1>-><propname2> where <propname1> and/or <propname2> might be in a
   * scoped context.
   * 
   */
  private ILStatement handlePropToPropAssignment(AssemblyContext ctxt, boolean isLHSScoped,
                                                     boolean isRHSScoped, PRNodeInfo lhs, PRNodeInfo rhs,
                                                     boolean validate, int level) {
    // The unique names keep the source and target bindings of several assignments in one context
    // from clashing.
    String srcVar = ctxt.getUniqueID("pzSourceVar");
    String tgtVar = ctxt.getUniqueID("pzTargetVar");

    // The target is processed before the source. An outer conversion is stripped so that the
    // binding holds the property cell itself.
    ILExpression tgtCell = (ILExpression) processNode(ctxt, lhs, level + 1);
    if (tgtCell instanceof ILTypeConvert) {
      tgtCell = ((ILTypeConvert) tgtCell).getSource();
    }
    ILBinding<String> tgt = new ILBinding<String>(tgtCell.getType(), tgtVar, tgtCell);

    // The write goes through the bound target variable's "value" field, so the target cell is
    // evaluated once in the binding and not in the assignment.
    ILFieldAccess tgtValue = new ILFieldAccess(tgtCell.getType(), new ILReference(
        new LegacyReferenceResolver(tgt.getType(), tgtVar)), new ILIdentifierText("value"), validate);

    ILFieldAccess srcExpr = null;
    ILExpression rhsExpression = (ILExpression) processNode(ctxt, rhs, level + 1);
    if (rhsExpression instanceof ILTypeConvert) {
      // The source must be a field access, possibly under a single conversion. Any other node kind
      // fails this cast with a ClassCastException.
      srcExpr = (ILFieldAccess) ((ILTypeConvert) rhsExpression).getSource();
    } else {
      srcExpr = (ILFieldAccess) rhsExpression;
    }

    // The source is bound by its address, and its "value" field is read through the bound name,
    // mirroring how the target is handled.
    ILFieldAddress srcCell = new ILFieldAddress(srcExpr);
    ILBinding<String> src = new ILBinding<String>(srcCell.getType(), srcVar, srcCell);
    ILFieldAccess srcValue = new ILFieldAccess(srcExpr.getType(), new ILReference(
        new LegacyReferenceResolver(src.getType(), srcVar)), new ILIdentifierText("value"), validate);

    // The entry code is computed here with no final subscript, unlike the other assignment paths,
    // which inspect the reference's last element.
    String entryCode = PRNodeInfo.getEntryCode(lhs.getPropertyInfo(), false);
    tgtValue.setEntryCode(entryCode);
    // The source binding is listed before the target binding. The body is a single assignment from
    // the source value to the target value.
    return new ILLet(Arrays.asList(src, tgt), new ILBlock(Arrays
        .<ILStatement> asList(new ILAssignment(tgtValue, srcValue, validate))));
  }

  /**
   * Assignment expression where lhs is in scoped context. RHS might be in a scoped context as well
   * 
   * Note: Page to Page Assignment is excluded by design for scoped context
   * 
   * @param ctxt
   *          Assembly Context
   * @param isRHSScoped
   *          Flag on whether RHS in a scoped context
   * @param lhs
   *          Target Property Reference
   * @param rhs
   *          Source expression
   * @param validate
   *          Flag on whether validation is necessary
   * @param level
   *          Assembly Level
   */
  private ILStatement handleScopedAssignment(AssemblyContext ctxt, boolean isRHSScoped, PRNodeInfo lhs,
                                                 PRNodeInfo rhs, boolean validate, int level) {
    // Create a handle for the source variable
    String srcVar = ctxt.getUniqueID("pzSourceVar");
    ILStatement result = null;

    // The context names come from the innermost enclosing block, not from the assignment node's
    // own context names.
    PRBlockNodeInfo currentBlock = blockScope.peek();
    // The source is processed before the target. It is processed in the source scope only when
    // that side is scoped, while the target is always processed in the block's target context.
    ILExpression ilRHS = processInScope(ctxt, isRHSScoped ? currentBlock.getSourceContextName() : null,
                                        rhs, level);
    ILExpression ilLHS = processInScope(ctxt, currentBlock.getTargetContextName(), lhs, level);

    // LHS (Assignment Target)
    Sink sinkLeft = ilLHS.accept(new ExceptionThrowingNodeVisitor<Sink>() {
      // FieldAccesses are Targets in an Assignment
      @Override
      public Sink visit(ILFieldAccess access) {
        return access;
      }
      @Override
      public Sink visit(ILTypeConvert typeConvert) {
        ILExpression source = typeConvert.getSource(); 
        return (Sink)source;
      }
      @Override
      public Sink visit(ILFieldAddress address) {
        return (Sink) address.getValue();
      }
      @Override
      public Sink visit(ILIndexedAccess access) {
        return access;
      }
    });

    sinkLeft.setEntryCode(retrieveEntryCode(lhs));

    // The assignment reads the source through srcVar, which the ILLet below binds to the source
    // expression.
    ILBlock ilBlock = new ILBlock(Arrays.asList((ILStatement) new ILAssignment(sinkLeft, new ILReference(
        new LegacyReferenceResolver(ilRHS.getType(), srcVar)),
        validate)));

    // We want to create the name scoped block of
    // ctxt.data[ctxt.rule_source].TargetContext/SourceContext

    // Destination Scoped Context Block
    PageDescriptor leftPD = ctxt.getScopedFUA().getScopedContext(currentBlock.getTargetContextName());
    // The target context's class, taken from its page descriptor, types the frame that rebinds the
    // step page to the model target page for the assignment.
    ILPageRecordType leftScopeType = ILPageRecordType.safeCreate(ctxt.getDictionary(), leftPD.getClassName());
    ILExpression getLeftScopePage = new ILReference(new KeywordReferenceResolver(leftScopeType, KeywordReferenceResolver.Keyword.MODEL_TARGET, false));
    // Each frame gets a fresh unique name from the assembler instance, so nested or repeated
    // frames do not clash.
    ILLetPage lhsScopedBlock = new ILLetPage(ctxt.getFUAInstance().getUniqueID("ctxt_frame"),
                               new ILBinding<>(leftScopeType, new ILReference(
                                   new KeywordReferenceResolver(leftScopeType, KeywordReferenceResolver.Keyword.STEP_PAGE, false)),
                                   getLeftScopePage),
                               ilBlock);

    // The nesting from outside in is: an optional source frame, then the srcVar binding, then the
    // target frame, then the assignment. The source value is therefore computed before the step
    // page switches to the target.
    ILLet rhsCalculationBlock
           = new ILLet(Arrays.asList(new ILBinding<String>(ilRHS.getType(),
                                      srcVar,
                                      ilRHS)),
                       new ILBlock(Arrays.<ILStatement>asList(lhsScopedBlock)));

    // Create the name scoped block on the source, if needed
    if (isRHSScoped) {
      PageDescriptor rightPD = ctxt.getScopedFUA().getScopedContext(currentBlock.getSourceContextName());
      ILPageRecordType rightScopeType = ILPageRecordType.safeCreate(ctxt.getDictionary(), rightPD.getClassName());
      ILExpression getRightScopePage = new ILReference(new KeywordReferenceResolver(rightScopeType, KeywordReferenceResolver.Keyword.MODEL_SOURCE, false));
      result = new ILLetPage(ctxt.getFUAInstance().getUniqueID("ctxt_frame"),
                    new ILBinding<>(rightScopeType, new ILReference(
                                          new KeywordReferenceResolver(rightScopeType, KeywordReferenceResolver.Keyword.STEP_PAGE, false)),
                                          getRightScopePage),
                    new ILBlock(Arrays.<ILStatement>asList(rhsCalculationBlock)));      
    } else {
      result = rhsCalculationBlock;
    }

    return result;
  }

  private ILStatement handleNormalAssignment(AssemblyContext ctxt, PRNodeInfo lhs, PRNodeInfo rhs,
                                                 boolean validate, int level) {
    // Unlike the scoped handler, an address target is resolved by visiting its value again, so
    // nested addresses and conversions are unwrapped step by step.
    Sink ilLeft = processNode(ctxt, lhs, level + 1).accept(new ExceptionThrowingNodeVisitor<Sink>() {
      // FieldAccesses are Targets in an Assignment
      @Override
      public Sink visit(ILFieldAccess access) {
        return access;
      }

      @Override
      public Sink visit(ILTypeConvert typeConvert) {
        ILExpression source = typeConvert.getSource();
        return (Sink) source;
      }

      @Override
      public Sink visit(ILFieldAddress address) {
        return address.getValue().accept(this);
      }

      @Override
      public Sink visit(ILIndexedAccess access) {
        return access;
      }
    });

    ILExpression ilRight = (ILExpression) processNode(ctxt, rhs, level + 1);

    ILExpression ilRightNull = null;
    // An empty text constant is noted here, so that assigning "" to a collection becomes a
    // conversion of the null value.
    if (ilRight instanceof ILConstant && ilRight.getType() == ILScalar.TEXT) {
      if (((String) ((ILConstant) ilRight).getValue()).isEmpty()) {
        ilRightNull = ILNullValue.NULL;
      }
    }

    // The loop wraps or unwraps the source until its type matches the target's. The fallback
    // conversion at the end of each pass is meant to produce the target type and end the loop.
    while (!ilLeft.getType().equals(ilRight.getType())) {
      // special case: unwrap an ILTypeConvert from string if we can, so we can attach the convert to
      // the thing we're unwrapping
      // NOTE: we might have to randomly unwrap-type-convert o thing that is plausibly right.
      if (ilRight instanceof ILTypeConvert && ilRight.getType() == ILScalar.TEXT) {
        ILExpression rightSource = ((ILTypeConvert) ilRight).getSource();
        // When the source converts to TEXT from a value that already has the target type, the
        // conversion is dropped. The inner node is rebuilt with the UNWRAPPED_TEXT_CONVERT hint.
        if (ilLeft.getType().equals(rightSource.getType())) {
          ILExpression unwrappedWithHint = rightSource.accept(new DefaultActionNodeVisitor<ILExpression>() {
            @Override
            protected ILExpression handle(ILNode node) {
              // Node kinds other than the three rebuilt below give null, so the code falls through
              // to the other conversion cases.
              return null; // means the implementation isn't complete!
            }

            @Override
            public ILExpression visit(ILTypeConvert typeConvert) {
              return new ILTypeConvert(typeConvert.getType(), typeConvert.getSource(),
                                       mergeTextConvertHint(typeConvert));
            }

            @Override
            public ILExpression visit(ILFieldAccess fieldAccess) {
              return new ILFieldAccess(fieldAccess.getType(), fieldAccess.getRecord(), fieldAccess.getName(),
                                       fieldAccess.isChecked(), mergeTextConvertHint(fieldAccess));
            }

            @Override
            public ILExpression visit(ILIndexedAccess ilIndexedAccess) {
              return new ILIndexedAccess(ilIndexedAccess.getCollection(), ilIndexedAccess.getSelector(),
                                         mergeTextConvertHint(ilIndexedAccess));
            }

            // The new hint goes first, followed by the existing ones. For example, hints [A, B]
            // become [UNWRAPPED_TEXT_CONVERT, A, B].
            ILExpression.CompilerHints[] mergeTextConvertHint(ILExpression expr) {
              ILExpression.CompilerHints[] existing = expr.getHints();
              ILExpression.CompilerHints[] result = new ILExpression.CompilerHints[existing.length + 1];
              result[0] = ILExpression.CompilerHints.UNWRAPPED_TEXT_CONVERT;
              System.arraycopy(existing, 0, result, 1, existing.length);
              return result;
            }
          });
          if (unwrappedWithHint != null) {
            ilRight = unwrappedWithHint;
            break;
          }
        }
      }
      if (ilRight instanceof ILTypeConvert && ilRight.getType().equals(PlatformRecords.DATE_RECORD)) {
        ILExpression rightSource = ((ILTypeConvert) ilRight).getSource();
        // A conversion to the platform date record that wraps another conversion whose type equals
        // the target is rebuilt as that inner conversion, marked with the
        // EL_WRONG_PLATFORM_DATE_CONVERT hint.
        if (rightSource instanceof ILTypeConvert && ilLeft.getType().equals(rightSource.getType())) {
          ilRight = new ILTypeConvert(rightSource.getType(), ((ILTypeConvert) rightSource).getSource(),
                                      ILExpression.CompilerHints.EL_WRONG_PLATFORM_DATE_CONVERT);
          break;
        }
      }
      // A collection target assigned from "" receives a conversion of null. Every other mismatch
      // gets a conversion marked TYPE_CONVERT_VIA_CODE.
      if (ilLeft.getType() instanceof ILCollectionType && ilRightNull != null) {
        ilRight = new ILTypeConvert(ilLeft.getType(), ilRightNull);
      } else {
        ilRight = new ILTypeConvert(ilLeft.getType(), ilRight, ILExpression.CompilerHints.TYPE_CONVERT_VIA_CODE);
      }

    }
    // The entry code is attached after the type loop. The loop never replaces the target, so the
    // code lands on the sink that is actually written.
    ilLeft.setEntryCode(retrieveEntryCode(lhs));
    return new ILAssignment(ilLeft, ilRight, validate);
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRSuffixNodeInfo el, int level) {
    // Suffix nodes are not transformed on their own. Reaching this overload directly always
    // throws.
    throw new IllegalStateException();
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRPageNodeInfo el, int level) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public ILNode processNode(AssemblyContext ctxt, PRErrorNodeInfo el, int level) {
    // An error node in the input tree stops the whole transformation.
    throw new TransformationException("Error in processing PRErrorNodeInfo.");
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRKeywordNodeInfo el, int level) {
    throw new UnsupportedOperationException();
  }

  /**
   * The operation type comes from the node's Java type. Both branches are promoted to it along the
   * Java dimension, and the condition is left untouched.
   */
  public static ILTernaryOperation createTernaryOperationNode(AssemblyContext ctxt, PRNodeInfo el,
      ILExpression condition, ILExpression trueBranch, ILExpression falseBranch) {
    ILType opType = TransformerHelper.getILTypeFromTypeCodeJava(ctxt, el.getJavaType());
    return new ILTernaryOperation(condition, JavaOnlyTypePromoter.promoteAlongJavaDimension(trueBranch, opType), 
        JavaOnlyTypePromoter.promoteAlongJavaDimension(falseBranch, opType), opType);
  }

  private ILStatement handlePageToPageAssignment(AssemblyContext ctxt, boolean isLHSScoped,
      boolean isRHSScoped, PRNodeInfo lhs, PRNodeInfo rhs, boolean validate, int level) {
    // Every page-to-page assignment that is not scoped ends here with an exception.
    throw new UnsupportedOperationException("page to page is not supported yet");
  }
  
  private String retrieveEntryCode(PRNodeInfo lhs) {
    List elements = null;
    // The property info is read before any unwrapping, so it comes from the node as passed in,
    // even when that node is an expression wrapper.
    ImmutablePropertyInfo propertyInfo = lhs.getPropertyInfo();
    if (lhs instanceof PRExpressionNodeInfo) {
      lhs = ((PRExpressionNodeInfo) lhs).getSourceNode();
    }
      
    // Only a reference, possibly inside an expression wrapper, can report a final subscript. Any
    // other node gets false.
    if (lhs instanceof PRReferenceNodeInfo) {
      elements = ((PRReferenceNodeInfo) lhs).getElementInfo();
    }
    boolean hasFinalSubscript = false;
    if (elements != null) {
      int len = elements.size();
      // If there is only one PRSuffixNodeInfo, means it is not a referenced property.
      // So, we need to ensure that len > 1.
      if (len > 1) {
        Object obj = elements.get(len - 1);
        // The last element is cast to a suffix node, so references with more than one element must
        // end in a suffix.
        PRSuffixNodeInfo info = (PRSuffixNodeInfo) obj;
        hasFinalSubscript = info.getSelectorType() != 0;
      }
    }
    return PRNodeInfo.getEntryCode(propertyInfo, hasFinalSubscript);
  }
}
