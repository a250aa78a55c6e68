/*
 * Converts a parsed expression tree, given as node-info objects from an AssemblyContext, into IL
 * nodes by visiting each node kind and building the matching IL construct. When an expression node
 * is processed at level 0, it sets up shared state used by all nested calls: the page directory,
 * the parameter reference, the local-variable resolver and the platform function registry. Until
 * then those fields are null. Constants, operators, functions and references build IL and pass it
 * through the type-convert factory. Assignments take a scoped, property-to-property, page-to-page
 * or normal path, and a stack of enclosing blocks supplies the context names that scoped
 * assignments use.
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
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation.ILBinaryOp;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression.CompilerHints;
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
 * Transforms assembly context nodes to IL Nodes.
 */
public class ILTransformer extends AbstractPRNodeVisitor<AssemblyContext, ILNode> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ILTransformer.class);

  /**
   * Stack of blocks being transformed, pushed and popped around each block body; scoped
   * assignments read the innermost block's context names from its top, so they must be reached
   * from inside a block.
   */
  private final Deque<PRBlockNodeInfo> blockScope = new ArrayDeque<>();

  /**
   * Reference to the parameter page, created while processing a level-0 expression; it is null
   * before that and is handed to reference-prefix conversion and page-read transformation.
   */
  private ILReference param;

  /**
   * Resolves names declared as local variables in the context; built at level 0 from the context's
   * local-variable list.
   */
  private LegacyActivityLocalResolver localResolver;

  /**
   * Platform function registry built at level 0; reference processing takes the
   * property-collection filter function from it.
   */
  PlatformFunctionRegistry platformFunctions;

  final ILTypeConvertFactory typeConvertFactory;
  final ILConstantFactory constFactory;
  final FunctionNodeHandler functionNodeHandler;
  /**
   * Page directory created at level 0 and passed to every convertIfNeeded call and page-read
   * transformation; it is null until then.
   */
  ILPageDirectory pageDirectory;

  public ILTransformer(ILTypeConvertFactory typeConvertFactory, ILConstantFactory constFactory) {
    this.typeConvertFactory = typeConvertFactory;
    this.constFactory = constFactory;
    // The handler is given this transformer so that function and data-page processing can use its
    // state.
    this.functionNodeHandler= new FunctionNodeHandler(this);
  }

  /**
   * Returns null until an expression node has been processed at level 0.
   */
  public ILReference getParamReference() {
    return param;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public ILNode processNode(AssemblyContext ctxt, PRNodeInfo node, int level) {
    // The superclass dispatches to the overload matching the node's concrete type.
    ILNode ilTree = super.processNode(ctxt, node, level);
    // When the context asks for the left-hand side of a property set, a Sink result gets its entry
    // code from the original node, so that subscripted targets are handled by retrieveEntryCode.
    if (ctxt.getGenerateLHSForPropertySet() && ilTree instanceof Sink) {
      ((Sink) ilTree).setEntryCode(retrieveEntryCode(node));
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("Expression=" + ctxt.getExpression());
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
    // Builds a constant from the node's Java type name and literal text, then lets the factory add
    // any conversion the node requires.
    ILExpression expr = constFactory.createILNode(el.getJavaType().getName(), el.getText());
    return typeConvertFactory.convertIfNeeded(el, expr, ctxt.getDictionary(), pageDirectory);
  }

  @Override
  public ILNode processNode(final AssemblyContext ctxt, PRExpressionNodeInfo el, int level) {
    // Only the outermost expression sets up the shared fields; nested expressions reuse them, so
    // processing a nested tree on a fresh instance would leave them null.
    if (level == 0) {
      // Bootstrap the library nodes
      ILPageDirectoryRecordType pageDirectoryRecordType = new ILPageDirectoryRecordType(new Function<String, String>() {
        @Override
        public String apply(String input) {
          // A page name with no descriptor resolves to the class name "$ANY"; otherwise it
          // resolves to the descriptor's class name.
          PageDescriptor pd = ctxt.getPageDescriptor(input, false);
          return pd == null ? "$ANY" : pd.getClassName();
        }
      }, ctxt.getDictionary());
      this.pageDirectory = new ILPageDirectory(pageDirectoryRecordType);

      // Resolves a parameter name to its IL type by scanning the rule parameters for an entry
      // whose name matches, and returns null when there are no parameters or no entry matches.
      ILParamRecordType paramType = new ILParamRecordType(new Function<String, ILType>() {
        @Override
        public ILType apply(String input) {
          ClipboardProperty paramPropList = ctxt.getRuleParameters();
          if (paramPropList != null) {
              for (Iterator iter = paramPropList.iterator(); iter.hasNext(); ) {
                ClipboardProperty clipProp = (ClipboardProperty) iter.next();
                ClipboardPage cp = clipProp.getPageValue();
                if (cp.getString("pyParametersParamName").equals(input)) {
                  String typeString = cp.getString("pyParametersParamType");
                  // The parameter type string is interpreted against an "any" page record type for
                  // the context's dictionary.
                  return TransformerHelper.getParamTypeFromString(ILPageRecordType.createAnyType(ctxt.getDictionary()), typeString);
                }
              }
          }
          return null;
        }
      });

      this.param = new ILReference(new KeywordReferenceResolver(paramType,
          KeywordReferenceResolver.Keyword.PARAM_PAGE, false));

      ClipboardProperty localPropList = ctxt.getLocalVariables();
      Map<String, ILType> localVariables = new HashMap<>();
      if (localPropList != null) {
          // The local-variable list is read by index from 1 through size inclusive; if a name
          // repeats, the later entry's type replaces the earlier one in the map.
          for (int i = 1; i <= localPropList.size(); i++) {
            ClipboardPage cp = localPropList.getPageValue(i);

            String typeString = cp.getString("pyParametersParamType");
            String name = cp.getString("pyParametersParamName");
            localVariables.put(name, TransformerHelper.getLocalTypeFromString(ctxt, typeString));
          }
      }

      // Local references are resolved through a local record type built from the collected
      // name-to-type map under the name "local".
      this.localResolver = new LegacyActivityLocalResolver(new ILLocalRecordType(localVariables), "local");
      // The function registry is based on the page record type of "@baseclass" from the
      // dictionary.
      this.platformFunctions = new PlatformFunctionRegistry( ILPageRecordType.safeCreate(ctxt.getDictionary(), "@baseclass") );
    }

    // Perform the actual conversion to IL
    ILNode result = processNode(ctxt, el.getSourceNode(), level);

    // Apply top level expression type conversions
    if (result instanceof ILExpression) {
      // Expression promotions are applied at every level, not only at the top, because the source
      // node is processed at the same level as its wrapper.
      result = typeConvertFactory.applyExpressionPromotions(el, el.getSourceNode(), (ILExpression) result);
    }

    // Validate the entire tree at the end
    if (level == 0 && !ctxt.getRefNameOnly()) {
      // Validation runs once on the finished top-level tree and is skipped when the context only
      // wants reference names; any failure it raises propagates to the caller.
      new ILTreeValidator().analyze(result);
    }

    return result;
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRFunctionNodeInfo el, int level) {
    // Function nodes are transformed only when runtime resolution is enabled; otherwise the call
    // fails at once.
    if(!ctxt.isRufRuntimeResolutionEnabled()){
      throw new UnsupportedOperationException("Setting isRufRuntimeResolutionEnabled to false is not supported!");
    }
    // The handler's result is treated as an expression and converted to the node's required type
    // if needed.
    return typeConvertFactory.convertIfNeeded(el, (ILExpression)functionNodeHandler.process(ctxt,el,level), ctxt.getDictionary(), pageDirectory);
  }

  @SuppressWarnings("static-access")
  @Override
  public ILNode processNode(AssemblyContext ctxt, PROperatorNodeInfo el, int level) {

    // Stays null when the operator node has no operands, so only the factory call at the end sees
    // it.
    ILExpression o = null;

    // Three operands mean a conditional expression; a second operand alone means a binary
    // operation; only a first operand means a unary operation.
    if (el.getOperand3() != null)  {
      ILExpression condition = (ILExpression) processNode(ctxt, el.getOperand1(), level + 1);
      ILExpression trueBranch = (ILExpression) processNode(ctxt, el.getOperand2(), level + 1);
      ILExpression falseBranch = (ILExpression) processNode(ctxt, el.getOperand3(), level + 1);

      o = createTernaryOperationNode(ctxt, el, condition, trueBranch, falseBranch);

    } else if (el.getOperand2() != null) {
      // The node's own IL type is the result type of the binary operation.
      ILType type = TransformerHelper.getILTypeFromEL(ctxt, el);

      ILExpression leftNode = (ILExpression) processNode(ctxt, el.getOperand1(), level + 1);
      ILExpression rightNode = (ILExpression) processNode(ctxt, el.getOperand2(), level + 1);

      ILType leftNodeType = leftNode.getType();
      ILType rightNodeType = rightNode.getType();

      final ILBinaryOp ilOp = ILBinaryOp.getOperator(el.getOperatorText());

      // For operators that do not force a true/false result, each operand whose type differs from
      // the result type is promoted to it along the Java dimension.
      if (!ilOp.forcesTrueFalseType()) {
        if (!leftNodeType.equals(type)) {
          leftNode = JavaOnlyTypePromoter.promoteAlongJavaDimension(leftNode, type);
        }

        if (!rightNodeType.equals(type)) {
          rightNode = JavaOnlyTypePromoter.promoteAlongJavaDimension(rightNode, type);
        }
      } else {
        // For true/false operators, the operands must already share a type; a mismatch is allowed
        // only when a side is a date-or-time scalar, and then every side not already DATETIME is
        // wrapped in a DATETIME conversion after one outer conversion is removed.
        if (!leftNodeType.equals(rightNodeType)) {

          if (leftNodeType instanceof ILScalar && ((ILScalar)leftNodeType).isDateOrTimeType() ||
                  rightNodeType instanceof ILScalar && ((ILScalar)rightNodeType).isDateOrTimeType()) {
            // should be always ILScalar datetime.
            if (!leftNodeType.equals(ILScalar.DATETIME)) {
              leftNode = new ILTypeConvert(ILScalar.DATETIME, TransformerHelper.unwrapSingleTypeConvert(leftNode),
                      new CompilerHints[0]);
            }

            if (!rightNodeType.equals(ILScalar.DATETIME)) {
              rightNode = new ILTypeConvert(ILScalar.DATETIME, TransformerHelper.unwrapSingleTypeConvert(rightNode),
                      new CompilerHints[0]);
            }
          } else {
            // Operands of different types where neither is a date-or-time scalar mean the input
            // tree lacked a conversion, so transformation stops with a semantic error.
            throw new SemanticAnalysisException(String.format("Missing type conversion in input EL tree: %s %s %s", leftNodeType, ilOp, rightNodeType));
          }
        }
      }

      o = new ILBinaryOperation(leftNode, rightNode, type, ilOp, new CompilerHints[0]);
    }
    else if (el.getOperand1() != null) {
      ILType type = TransformerHelper.getILTypeFromEL(ctxt, el);

      // An empty operator text makes the unary node a pass-through, so the operand's IL is
      // returned directly and the final conversion is skipped.
      if ("".equals(el.getOperatorText()))
        return processNode(ctxt, el.getOperand1(), level + 1);
      ILNode target = processNode(ctxt, el.getOperand1(), level + 1);

      o = new ILUnaryOperation((ILExpression) target, type, el.getOperatorText());
    }

    return typeConvertFactory.convertIfNeeded(el, o, ctxt.getDictionary(), pageDirectory);

  }

  @Override
  public ILNode processNode(final AssemblyContext ctxt, final PRReferenceNodeInfo el, final int level) {
    // The names "tools" and "this" both map to the tools reference with no conversion applied.
    if ("tools".equals(el.getText()) || "this".equals(el.getText()))
      return new ILReference(LegacyReferenceResolver.TOOLS);

    // A property collection becomes a call to the platform's property-reference filter, with the
    // reference text, the step page and a mode field reference as arguments; this is rejected for
    // data pages.
    if (el.getPegaType() == TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION) {

      if (el.getParameterizedPage() != null) {
        throw new UnsupportedOperationException("The IL does not yet support ClipboardPropertyCollections on Data Pages");
      }

      // This es.lookup value is filtered by the Platform property collection filter
      List<ILExpression> arguments = new ArrayList<>();

      // not really good but it is  prefix and not the path that is wanted
      arguments.add(ILConstant.create(el.getText()));

      arguments.add(new ILReference(LegacyReferenceResolver.MYSTEPPAGE_CLIPBOARDPAGE));

      try {
        // Mode 'S' selects the MODE_PAGE field and any other mode selects MODE_STRING. Both are
        // found by reflection, so if either field is missing the transformation fails with
        // IllegalStateException.
        if (el.getMode() == 'S')
          arguments.add(new ILReference(PlatformReferences.createPropInfoModeFieldRef(PropertyInfo.class.getField("MODE_PAGE"))));
        else
          arguments.add(new ILReference(PlatformReferences.createPropInfoModeFieldRef(PropertyInfo.class.getField("MODE_STRING"))));
      } catch (NoSuchFieldException | SecurityException e) {
        throw new IllegalStateException("Unexpected exception", e);
      }

      return new ILFunctionCall(this.platformFunctions.get(PlatformFunction.propertyReferenceFilter), arguments);
    }

    final List<PRNodeInfo> members = el.getElementInfo();
    // The first member is the reference prefix and is expected to be a reference node.
    PRReferenceNodeInfo prefix = (PRReferenceNodeInfo) members.get(0);
    // A prefix with the text "null" produces the null value, and the remaining members are
    // ignored.
    if ("null".equals(prefix.getText())) {
      return ILNullValue.NULL;
    }

    ILExpression firstRecord;
    // Data-page references go through the function handler; other prefixes are converted by the
    // helper, which is told whether the prefix is the whole reference.
    if (el.getParameterizedPage() != null) {
      firstRecord = (ILExpression) this.functionNodeHandler.process(ctxt, el, level);
    } else {
      firstRecord = TransformerHelper.convertReferencePrefixToIL(ctxt, el, prefix,
          this.pageDirectory, this.param, this.localResolver, members.size() == 1);
    }

    final List<String> membersAsString = el.getReferenceList();

    // With more than one member, the record type of the first record chooses the access form: page
    // and page-directory records become page reads, while parameter and local records allow one
    // field only. Other record types are left to the visitor's defaults.
    if (members.size() > 1) {
      return (ILNode) firstRecord.getType().accept(new ExceptionThrowingTypeVisitor<ILExpression>() {
        @Override
        public ILExpression visit(ILPageRecordType pageRecordType) {
          return createPageReadExpression(firstRecord, members, ctxt, el, membersAsString, level);
        }

        @Override
        public ILExpression visit(ILPageDirectoryRecordType pageDirectoryType) {
          return createPageReadExpression(firstRecord, members, ctxt, el, membersAsString, level);
        }

        @Override
        public ILExpression visit(ILParamRecordType paramRecordType) {
          // A parameter reference such as a prefix plus one name has two members; a deeper path
          // like prefix.name.sub has three and is rejected.
          if (members.size() != 2) {
            throw new IllegalStateException ("Nested parameter references are not supported in the EL");
          }

          // TransformerHelper resolves the field type from the Pega type
          ILType fieldType = TransformerHelper.getILTypeForParameterAccess(ctxt, el.getPegaType());

          ILExpression access = null;
          // Included-page parameters carry the PARAM_TEXT_AS_PAGE hint on their field access;
          // other parameter types carry no hints.
          if(TypeCodesPegaImpl.INCLUDED_PAGE.equals(el.getPegaType())) {
            access = new ILFieldAccess(fieldType,
                firstRecord,
                new ILIdentifierText(membersAsString.get(1)),
                false,
                new CompilerHints[]{CompilerHints.PARAM_TEXT_AS_PAGE});
          }

          else {
             access  = new ILFieldAccess(fieldType,
                firstRecord,
                new ILIdentifierText(membersAsString.get(1)),
                false,
                new CompilerHints[0]);
          }

          return typeConvertFactory.convertIfNeeded(el, access, ctxt.getDictionary(), pageDirectory);
        }

        @Override
        public ILExpression visit (ILLocalRecordType localRecordType) {
          if (members.size() != 2) {
            throw new IllegalStateException ("Nested parameter references are not supported in the EL");
          }
          String fieldName = membersAsString.get(1);

          // The field type comes from the local record type, keyed by the field name.
          ILType fieldType = localRecordType.resolve(fieldName);

          ILFieldAccess access  = new ILFieldAccess(fieldType,
              firstRecord,
              new ILIdentifierText(fieldName),
              false,
              new CompilerHints[]{});

          return typeConvertFactory.convertIfNeeded(el, access, ctxt.getDictionary(), pageDirectory);
        }
      });
    }

    // A single-member reference is just the converted prefix.
    return typeConvertFactory.convertIfNeeded(el, firstRecord, ctxt.getDictionary(), pageDirectory);
  }


  /**
   * Delegates to a new PageReferenceTransformer on each call, passing this transformer's page
   * directory and parameter reference, so both must already be set.
   */
  ILExpression createPageReadExpression(ILExpression page, List<PRNodeInfo> members, final AssemblyContext ctxt, final PRReferenceNodeInfo el, final List<String> membersAsString, final int level) {

    return new PageReferenceTransformer(typeConvertFactory, ctxt, pageDirectory, param, this).
        transformPageRead(page, el, level);
  }


  @Override
  public ILNode processNode(AssemblyContext ctxt, PRBlockNodeInfo el, int level) {
    List<ILStatement> stmts = new ArrayList<>();
    // The block is pushed before its body is processed so that scoped assignments inside it can
    // see it; the finally clause pops it even when a statement fails, which keeps the stack
    // balanced.
    blockScope.push(el);
    try {
      for (PRNodeInfo e : el.getBlockBody()) {
        // Every body element must transform into a statement, or the cast fails.
        stmts.add((ILStatement) processNode(ctxt, e, level + 1));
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
    // A side counts as scoped only when it names a context, the context has a scoped assembler,
    // and that name resolves to a scoped context.
    boolean isLHSScoped = lhsScope != null && scopedFUA != null && ctxt.getFUAInstance().getScopedContext(lhsScope) != null;
    boolean isRHSScoped = rhsScope != null && scopedFUA != null && ctxt.getFUAInstance().getScopedContext(rhsScope) != null;

    final TypeCodesValueForm rhsValueForm = rhs.getValueForm();
    final TypeCodesJavaImpl rhsTypeJava = rhs.getPromotedJavaType();
    final TypeCodesJavaImpl lhsTypeJava = lhs.getPromotedJavaType();


      //make sure rhs is always not VFORM_PEGA_PROPERTY_REFERENCE
    if (rhsValueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
      throw new UnsupportedOperationException();
    }

    // The right-hand side must have a known promoted Java type; null or UNKNOWN is rejected.
    if (rhsTypeJava == null || rhsTypeJava == TypeCodesJavaImpl.UNKNOWN) {
      throw new UnsupportedOperationException();
    } else {
      boolean isPageToPage = false;
      boolean isPropToProp = false;

      // Page-to-page requires the right side to be a clipboard page and the left side's promoted
      // rules type to be '?'; property-to-property requires both sides to be clipboard properties.
      // Page-to-page is tested first.
      if (lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PROPERTY || lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PAGE) {

        if ((rhs.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE)
            && (lhs.getPromotedPegaType().getRulesType() == '?')) {
          isPageToPage = true;

        } else if (lhsTypeJava == TypeCodesJavaImpl.CLIPBOARD_PROPERTY && rhs.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
          isPropToProp = true;
        }
      }

      boolean validate = false;
      // Validation after assignment is kept only when requested and the target is not a page-mode
      // property; a target with no property info still validates.
      if (el.isValidateAfterAssignment() && (lhs.getPropertyInfo() == null || !lhs.getPropertyInfo().isModePage()))
        validate = true;

      // A scoped left side wins over every other case. The later handlers are reached only when
      // the left side is unscoped, so the flag they receive is always false.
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
  }


  /**
   * Processes a node with the named scope pushed as the current step page and pops it in finally;
   * a null scope processes the node without touching the assembler. A non-null scope needs the
   * context to have a scoped assembler.
   */
  private ILExpression processInScope(AssemblyContext ctxt, String scope, PRNodeInfo node, int level) {
    MultiStepContextAssembler msca = ctxt.getScopedFUA();
    if (scope != null)
      msca.pushScopeAsStep(scope, true);
    try {
      return (ILExpression) processNode(ctxt, node, level + 1);
    } finally {
      if (scope != null)
        msca.popStepPage();
    }
  }

  /**
   * Copies one property cell into another by binding the source cell's address and the target cell
   * to unique variables, then assigning the source's "value" field to the target's "value" field
   * inside a let.
   */
  private ILStatement handlePropToPropAssignment(AssemblyContext ctxt, boolean isLHSScoped, boolean isRHSScoped,
                                                 PRNodeInfo lhs, PRNodeInfo rhs, boolean validate, int level) {

    String srcVar = ctxt.getUniqueID("pzSourceVar");
    String tgtVar = ctxt.getUniqueID("pzTargetVar");
    ILExpression tgtCell = (ILExpression) processNode(ctxt, lhs, level + 1);

    // An outer type conversion on the target is dropped so the binding holds the property cell
    // itself.
    if (tgtCell instanceof ILTypeConvert) {
      tgtCell = ((ILTypeConvert) tgtCell).getSource(); // remove outer type convert from @value property access
    }

    ILBinding<String> tgt = new ILBinding<>(tgtCell.getType(), tgtVar, tgtCell);
    ILFieldAccess tgtValue = new ILFieldAccess(tgtCell.getType(),
        new ILReference(new LegacyReferenceResolver(tgt.getType(), tgtVar)),
        new ILIdentifierText("value"), validate, new CompilerHints[0]);

    ILFieldAccess srcExpr = null;
    ILExpression srcVperval = (ILExpression) processNode(ctxt, rhs, level + 1);

    // The right side must be a field access, possibly wrapped in one conversion; any other shape
    // fails the cast.
    if (srcVperval instanceof ILTypeConvert) {
      srcExpr = (ILFieldAccess) ((ILTypeConvert) srcVperval).getSource();
    } else {
      srcExpr = (ILFieldAccess) srcVperval;
    }

    ILFieldAddress srcCell = new ILFieldAddress(srcExpr);
    ILBinding<String> src = new ILBinding<>(srcCell.getType(), srcVar, srcCell);
    ILFieldAccess srcValue = new ILFieldAccess(srcExpr.getType(),
        new ILReference(new LegacyReferenceResolver(src.getType(), srcVar)),
        new ILIdentifierText("value"), validate, new CompilerHints[0]);

    // The entry code is computed as if there were no final subscript, unlike retrieveEntryCode.
    String entryCode = PRNodeInfo.getEntryCode(lhs.getPropertyInfo(), false);
    tgtValue.setEntryCode(entryCode);
    // The source binding is listed before the target binding.
    return new ILLet(Arrays.asList(new ILBinding[]{src, tgt}),
        new ILBlock(Arrays.asList(new ILStatement[] {
            new ILAssignment(tgtValue, srcValue, validate)})));
  }

  /**
   * Builds nested frames for assignments whose target, and maybe source, live in scoped contexts.
   * The result nests as optional source frame, then the source binding, then the target frame,
   * then the assignment.
   */
  private ILStatement handleScopedAssignment(AssemblyContext ctxt, boolean isRHSScoped, PRNodeInfo lhs, PRNodeInfo rhs,
                                             boolean validate, int level) {
    String srcVar = ctxt.getUniqueID("pzSourceVar");
    ILStatement result = null;
    // The context names used here come from the innermost block, not from the assignment node.
    PRBlockNodeInfo currentBlock = blockScope.peek();

    // The right side is transformed first, inside the source scope only when it is scoped; the
    // left side is always transformed inside the block's target context.
    ILExpression ilRHS = processInScope(ctxt, isRHSScoped ? currentBlock.getSourceContextName() : null, rhs, level);
    ILExpression ilLHS = processInScope(ctxt, currentBlock.getTargetContextName(), lhs, level);

    // Reduces the left IL to the node that receives the value: a field access or indexed access is
    // used as is, while a conversion or field address gives its inner node.
    Sink sinkLeft = ilLHS.accept (new ExceptionThrowingNodeVisitor<Sink>() {
      @Override
      public Sink visit(ILFieldAccess access) {
        return access;
      }

      @Override
      public Sink visit(ILTypeConvert typeConvert) {
        ILExpression source = typeConvert.getSource();
        return (Sink) source; // should be an ILFieldAccess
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

    // The assignment reads the right side through the source variable bound in the outer let, not
    // by repeating the expression.
    ILBlock ilBlock = new ILBlock(Arrays.asList(new ILStatement[] {
        new ILAssignment(sinkLeft, new ILReference(new LegacyReferenceResolver(ilRHS.getType(), srcVar)), validate)
    }));

    PageDescriptor leftPD = ctxt.getScopedFUA().getScopedContext(currentBlock.getTargetContextName());
    ILPageRecordType leftScopeType = ILPageRecordType.safeCreate(ctxt.getDictionary(), leftPD.getClassName());
    // The target frame rebinds the step page to the model target page, typed with the class of the
    // target scope's page descriptor.
    ILExpression getLeftScopePage = new ILReference(new KeywordReferenceResolver(leftScopeType, KeywordReferenceResolver.Keyword.MODEL_TARGET, false));

    ILLetPage lhsScopedBlock = new ILLetPage(
        ctxt.getFUAInstance().getUniqueID("ctxt_frame"),
        new ILBinding<>(leftScopeType,
            new ILReference(new KeywordReferenceResolver(leftScopeType, KeywordReferenceResolver.Keyword.STEP_PAGE, false)),
            getLeftScopePage),
        ilBlock
    );

    // The right side is bound outside the target frame, so it is evaluated before the step page is
    // switched to the target.
    ILLet rhsCalculationBlock = new ILLet(Arrays.asList(new ILBinding[] {
        new ILBinding<>(ilRHS.getType(), srcVar, ilRHS)
    }), new ILBlock(Arrays.asList(new ILStatement[] {
        lhsScopedBlock
    })));

    // A scoped right side adds an outer frame that rebinds the step page to the model source page,
    // so the source expression evaluates against it.
    if(isRHSScoped) {
      PageDescriptor rightPD = ctxt.getScopedFUA().getScopedContext(currentBlock.getSourceContextName());
      ILPageRecordType rightScopeType = ILPageRecordType.safeCreate(ctxt.getDictionary(), rightPD.getClassName());
      ILExpression getRightScopePage = new ILReference(new KeywordReferenceResolver(rightScopeType, KeywordReferenceResolver.Keyword.MODEL_SOURCE, false));

      result = new ILLetPage(
          ctxt.getFUAInstance().getUniqueID("ctxt_frame"),
          new ILBinding<>(rightScopeType,
              new ILReference(new KeywordReferenceResolver(rightScopeType, KeywordReferenceResolver.Keyword.STEP_PAGE, false)),
              getRightScopePage),
          new ILBlock(Arrays.asList(new ILStatement[] {
              rhsCalculationBlock
          }))
      );

    } else {
      result = rhsCalculationBlock;
    }

    return result;
  }

  /**
   * Assigns an ordinary right side to a target sink, adding conversions until the right type
   * equals the target type.
   */
  private ILStatement handleNormalAssignment(AssemblyContext ctxt, final PRNodeInfo lhs, PRNodeInfo rhs, boolean validate,
                                             int level) {
    // LHS
    Sink ilLeft = processNode(ctxt, lhs, level + 1).accept(new ExceptionThrowingNodeVisitor<Sink>() {
      @Override
      public Sink visit(ILFieldAccess access) {
        return access;
      }

      @Override
      public Sink visit(ILTypeConvert typeConvert) {
        ILExpression source = typeConvert.getSource();
        return (Sink) source; // should be an ILFieldAccess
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

    // RHS
    ILExpression ilRight = (ILExpression) processNode(ctxt, rhs, level + 1);
    // Remembers when the right side is the empty text constant, so a collection target can receive
    // null instead.
    ILNullValue value = null;
    if (ilRight instanceof ILConstant && ilRight.getType() == ILScalar.TEXT
        && ((String) ((ILConstant) ilRight).getValue()).isEmpty()) {
      value = ILNullValue.NULL;
    }

    // Introduce check for auto-conversion when assigning
    // This is relevant for promoted setters.
    while (!ilLeft.getType().equals(ilRight.getType())) {

      // Each pass either exits through one of the special cases below or wraps the right side in a
      // conversion built with the target type, which ends the loop when the conversion reports
      // that type. A text-typed conversion whose source already has the target type is removed,
      // and the UNWRAPPED_TEXT_CONVERT hint is put on its source.
      if (ilRight instanceof ILTypeConvert && ilRight.getType() == ILScalar.TEXT) {

        ILExpression rightSource = ((ILTypeConvert)ilRight).getSource();

        // If the inner expressions matches, then we do additional transformation before returning
        if (ilLeft.getType().equals(rightSource.getType())) {

          // Try to unwrap the outer layer from the expression and add a hint
          ILExpression unwrappedWithHint = rightSource.accept(new DefaultActionNodeVisitor<ILExpression>() {

            // Node kinds other than conversion, field access and indexed access yield null, so no
            // unwrapping takes place and the general conversion below is applied.
            @Override
            protected ILExpression handle(ILNode node) {
              // Clear hint on default
              return null;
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

            // The new hint is placed first, before the existing ones; for example, hints [A, B]
            // become [UNWRAPPED_TEXT_CONVERT, A, B].
            CompilerHints[] mergeTextConvertHint(ILExpression expr) {
              CompilerHints[] existing = expr.getHints();
              CompilerHints[] result = new CompilerHints[existing.length + 1];
              result[0] = CompilerHints.UNWRAPPED_TEXT_CONVERT;
              System.arraycopy(existing, 0, result, 1, existing.length);
              return result;
            }
          });

          if (unwrappedWithHint != null) {
            // Replace the fieldAccess with the primitive type directly with a hint and break
            ilRight = unwrappedWithHint;
            break;
          }
        }
      }

      // A date-record conversion around an inner conversion whose type equals the target type is
      // replaced by that inner conversion, rebuilt with only the EL_WRONG_PLATFORM_DATE_CONVERT
      // hint.
      if (ilRight instanceof ILTypeConvert && ilRight.getType().equals(PlatformRecords.DATE_RECORD)) {
        ILExpression rightSource = ((ILTypeConvert) ilRight).getSource();
        if (rightSource instanceof ILTypeConvert && ilLeft.getType().equals(rightSource.getType())) {
          ilRight = new ILTypeConvert(rightSource.getType(), ((ILTypeConvert)rightSource).getSource(),
                  new CompilerHints[]{CompilerHints.EL_WRONG_PLATFORM_DATE_CONVERT});
          break;
        }
      }

      // special case for EL - if assigning to a collection and the RHS is empty text, convert the null value
      if (ilLeft.getType() instanceof ILCollectionType && value != null) {
        // A collection target assigned the empty text gets a conversion of the null value instead
        // of the text.
        ilRight = new ILTypeConvert(ilLeft.getType(), value, new CompilerHints[0]);
      } else {
        // Any other mismatch is bridged by a conversion to the target type marked
        // TYPE_CONVERT_VIA_CODE.
        ilRight = new ILTypeConvert(ilLeft.getType(), ilRight, new CompilerHints[]{CompilerHints.TYPE_CONVERT_VIA_CODE});
      }
    }

    // The entry code accounts for a final subscript on the target reference.
    ilLeft.setEntryCode(retrieveEntryCode(lhs));
    return new ILAssignment(ilLeft, ilRight, validate);
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRSuffixNodeInfo el, int level) {
    // Suffix nodes are consumed while their reference is processed, so reaching them here directly
    // is an error.
    throw new IllegalStateException(); // Handled in the reference node info
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRPageNodeInfo el, int level) {
      throw new UnsupportedOperationException();
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRErrorNodeInfo el, int level) {
    // An error node from parsing stops the transformation.
    throw new TransformationException("Error in processing PRErrorNodeInfo.");
  }

  @Override
  public ILNode processNode(AssemblyContext ctxt, PRKeywordNodeInfo el, int level) {
      throw new UnsupportedOperationException();
  }

  /**
   * Handles the actual creation of ternary operation node by performing necessary promotions
   */
  public static ILTernaryOperation createTernaryOperationNode (AssemblyContext ctxt, PRNodeInfo el,
      ILExpression condition, ILExpression trueBranch, ILExpression falseBranch) {
    // The result type comes from the node's Java type; both branches are promoted to it along the
    // Java dimension, while the condition is left unchanged.
    ILType opType = TransformerHelper.getILTypeFromTypeCodeJava(ctxt, el.getJavaType());
    return new ILTernaryOperation(condition,
        JavaOnlyTypePromoter.promoteAlongJavaDimension(trueBranch, opType),
        JavaOnlyTypePromoter.promoteAlongJavaDimension(falseBranch, opType),
        opType);
  }

  private ILStatement handlePageToPageAssignment(AssemblyContext ctxt, boolean isLHSScoped, boolean isRHSScoped,
                                                 PRNodeInfo lhs, PRNodeInfo rhs, boolean validate, int level) {
    // Always throws, so an assignment classified as page-to-page ends in this exception.
    throw new UnsupportedOperationException("page to page is not supported yet");
  }

  /**
   * Computes the entry code for a target, noting whether the reference ends in a subscript.
   */
  private String retrieveEntryCode(PRNodeInfo lhs) {
    //we need to determine if the LHS expression is selector if so we need to calculate the entryCode for the expression without selector
    List elements = null;
    // Property info is read from the original node before an expression wrapper is removed.
    ImmutablePropertyInfo propertyInfo = lhs.getPropertyInfo();
    if (lhs instanceof PRExpressionNodeInfo) {
      lhs = ((PRExpressionNodeInfo) lhs).getSourceNode();
    }

    if (lhs instanceof PRReferenceNodeInfo) {
      elements = ((PRReferenceNodeInfo) lhs).getElementInfo();
    }
    boolean hasFinalSubscript = false;
    if (elements != null) {
      int len = elements.size();
      // Only references with more than one element are checked; the last element is then taken to
      // be a suffix, and a non-zero selector type marks a subscript. For example, elements
      // [prefix, suffix with selector type 0] give false.
      if (len > 1) {
        PRSuffixNodeInfo info = (PRSuffixNodeInfo) elements.get(len - 1);
        hasFinalSubscript = info.getSelectorType() != 0;
      }
    }
    return PRNodeInfo.getEntryCode(propertyInfo, hasFinalSubscript);
  }

}
