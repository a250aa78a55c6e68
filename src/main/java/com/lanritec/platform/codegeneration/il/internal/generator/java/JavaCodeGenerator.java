/*
 * Translates an IL tree into JavaParser AST nodes by visiting it: each visit method returns the
 * Java expression or statement for one IL node kind, and it builds children by calling
 * accept(this) on them. Loops, page-context lets, page reads and writes, function calls, type
 * conversions and field removal go to helper generators built in the constructor. Each helper gets
 * this generator back, so it re-enters the same visitor for its sub-nodes. The visits share
 * mutable state: the variable stack that maps logical names such as iter, sourcePage and
 * currentLoopOffset to generated identifiers, plus the flags unitGeneration, isDeclarativeContext
 * and inILParamCtorScope. visit(ILUnit) picks a compilation-unit builder by aspect and records the
 * qualified class name before building. The emitted code assumes the names tools, pega, runtime
 * and myStepPage are in scope wherever it is placed.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.generator.AbstractJavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.InstanceIdCalculator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.JavaInterconnect;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.JavaInterconnectRegistry;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.PlatformFunctionCaller;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.PropertyReference;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.QueryReference;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.RuleDispatchCaller;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.RuleHandleReference;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.RuntimeReference;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.automation.AutomationCompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.datatransform.DataTransformCompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.decision.DecisionCompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.when.WhenCompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILBinaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILBlock;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILEvaluateWithPage;
import com.lanritec.platform.codegeneration.il.nodes.ILExitLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldRemove;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionDefinition;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILIf;
import com.lanritec.platform.codegeneration.il.nodes.ILIfElse;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILLet;
import com.lanritec.platform.codegeneration.il.nodes.ILLetPage;
import com.lanritec.platform.codegeneration.il.nodes.ILListConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILLoop;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.nodes.ILProgramText;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILStatement;
import com.lanritec.platform.codegeneration.il.nodes.ILTernaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILTracePoint;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.ILUnaryOperation;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ParameterOutputDescriptor;
import com.lanritec.platform.codegeneration.il.nodes.references.ExceptionThrowingReferenceResolverVisitor;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReturn;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.PlatformEnumReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.PlatformFieldReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.UnresolvableReferenceException;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILConstantFormVisitor;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.cforms.CharacterConstantForm;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILLocalRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaCodeGenerator extends AbstractJavaCodeGenerator {

    /**
     * Registers this class's id string with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slfLog = LoggerFactory.getLogger(JavaCodeGenerator.class);

    /**
     * The helper generators below are created once per JavaCodeGenerator and hold a reference back
     * to it, so they share its variable stack and flags.
     */
    private final LoopGenerator loopGenerator;

    private final RitualisticMultiStepContextGenerator multiStepContextGenerator;

    private final MultiScopeContextGenerator multiScopeContextGenerator;

    private final DefaultJavaValue defaultJavaValue;

    private final JavaTypeTranslator javaTypeTranslator;

    /**
     * Left non-final and null-checked in getTracerCall and generateCatchStatements; with no trace
     * generator those methods yield null or an empty catch list.
     */
    private TraceGenerator traceGenerator;

    final PageAccessGenerator pageAccessGenerator;

    final FunctionCallGenerator functionCallGenerator;

    final JavaInterconnectRegistry javaInterconnect;

    final FieldRemoveJavaGenerator fieldRemoveJavaGenerator;

    boolean unitGeneration = false;

    /**
     * Set by visit(ILUnit) for Decision units; useDeclarativeAPIs reports true while it is set,
     * whatever the bridge says.
     */
    boolean isDeclarativeContext = false;

    /**
     * True only while visit(ILParamConstructor) is building its binding values; parameter-record
     * reads pass it to JavaParserHelper.getParamExpressionForType.
     */
    boolean inILParamCtorScope = false;

    /**
     * Filled in by visit(ILUnit) from the builder's package and the inherited class name, before
     * the builder runs, so getQualifiedClassName is usable during the build.
     */
    String qualifiedClassName = null;

    /**
     * Maps logical variable names to the identifiers currently in scope: peek(name) gives the
     * innermost generated name, and push/pop bracket a nested scope.
     */
    public final VariableStack variableStack;

    /**
     * Builds every helper generator in a fixed order and wires them to one shared translator, one
     * default-value helper and one runtime reference.
     */
    public JavaCodeGenerator(final ILELBridge bridge, final InstanceIdCalculator instanceIdCalculator) {

        super(bridge);

        this.javaTypeTranslator = new JavaTypeTranslator();
        this.defaultJavaValue = new DefaultJavaValue();
        // The loop and context generators receive this instance while it is still under
        // construction; they must not call back into it from their constructors, because later
        // fields such as variableStack are not yet assigned.
        this.loopGenerator = new LoopGenerator(defaultJavaValue, this, javaTypeTranslator);

        this.multiStepContextGenerator = new RitualisticMultiStepContextGenerator(defaultJavaValue, this,
                javaTypeTranslator);
        this.multiScopeContextGenerator = new MultiScopeContextGenerator(defaultJavaValue, this, javaTypeTranslator);
        this.pageAccessGenerator = new PageAccessGenerator(this);
        this.functionCallGenerator = new FunctionCallGenerator(this);

        // A single RuntimeReference is shared by the interconnect registry and the field-remove
        // generator, so both emit against the same runtime handle.
        final RuntimeReference runtime = new RuntimeReference();

        this.javaInterconnect = createJavaInterconnectorReg(instanceIdCalculator, runtime);

        this.fieldRemoveJavaGenerator = new FieldRemoveJavaGenerator(this, javaTypeTranslator, runtime);
        this.variableStack = new VariableStack();
        this.traceGenerator = new DefaultTraceGenerator(this);

    }

    /**
     * Builds the class-keyed registry that lookupInterConnectType reads; each interconnect is
     * stored under its own class so that a lookup by class returns the matching instance.
     */
    private JavaInterconnectRegistry createJavaInterconnectorReg(final InstanceIdCalculator instanceIdCalculator,
            final RuntimeReference runtime) {
        final RuleHandleReference ruleHandleReference = new RuleHandleReference(instanceIdCalculator);
        final Map<Class, JavaInterconnect> interconnectors = new HashMap<>();

        interconnectors.put(RuleHandleReference.class, ruleHandleReference);
        interconnectors.put(RuntimeReference.class, runtime);
        // The dispatch caller and the platform function caller get the same rule-handle and
        // runtime objects that are registered on their own, so all three refer to one shared
        // instance.
        interconnectors.put(RuleDispatchCaller.class, new RuleDispatchCaller(ruleHandleReference, runtime));
        interconnectors.put(PropertyReference.class, new PropertyReference());
        interconnectors.put(PlatformFunctionCaller.class,
                new PlatformFunctionCaller(runtime, ruleHandleReference, this));
        interconnectors.put(QueryReference.class, new QueryReference(this));

        // The registry map is wrapped as unmodifiable, so the set of interconnects is fixed once
        // construction completes.
        return new JavaInterconnectRegistry(Collections.unmodifiableMap(interconnectors));
    }

    public JavaTypeTranslator getJavaTypeTranslator() {
        return javaTypeTranslator;
    }

    @Override
    public Expression visit(final ILNullValue nullValue) {
        return new NullLiteralExpr();
    }

    @Override
    public Expression visit(final ILConstant constant) {
        // A constant is translated through its type's constant form, which calls back the visit
        // overload matching the runtime class of the value.
        final ILType type = constant.getType();

        final ILConstantForm<Object> constForm = type.getConstantForm();

        if (constForm != null) {

            return constForm.accept(new ILConstantFormVisitor<Expression>() {
                @Override
                public Expression visit(String value) {
                    // Character constants may arrive with their quotes attached; a leading and a
                    // trailing single quote are each stripped on their own, so 'a' becomes a and
                    // is emitted as the char literal a.
                    if (CharacterConstantForm.class.isAssignableFrom(constForm.getClass())) {
                        if (value.charAt(0) == '\'') {
                            value = value.substring(1);
                        }
                        if (value.charAt(value.length() - 1) == '\'') {
                            value = value.substring(0, value.length() - 1);
                        }
                        return new CharLiteralExpr(value);
                    } else {
                        // Any other text constant becomes a Java string literal built by the
                        // parser helper.
                        return SafeJavaParser.createStringLiteral(value);
                    }
                }

                @Override
                public Expression visit(Integer value) {
                    return new IntegerLiteralExpr(value.toString());
                }

                @Override
                public Expression visit(BigDecimal value) {
                    // compareTo ignores scale, so 0.00, 1.0 and 10.000 map to the shared ZERO, ONE
                    // and TEN fields instead of a factory call.
                    if (value.compareTo(BigDecimal.ZERO) == 0) {
                        return JavaParserHelper
                                .createFieldAccessExpr(new NameExpr(BigDecimal.class.getSimpleName()), "ZERO");
                    }
                    if (value.compareTo(BigDecimal.ONE) == 0) {
                        return JavaParserHelper
                                .createFieldAccessExpr(new NameExpr(BigDecimal.class.getSimpleName()), "ONE");
                    }
                    if (value.compareTo(BigDecimal.TEN) == 0) {
                        return JavaParserHelper
                                .createFieldAccessExpr(new NameExpr(BigDecimal.class.getSimpleName()), "TEN");
                    }
                    // Any other value is emitted as BigDecimal.valueOf applied to a double literal
                    // of the value's string form, so 2.5 becomes BigDecimal.valueOf(2.5); the
                    // simple class name is used, so the generated file must import the matching
                    // BigDecimal.
                    return JavaParserHelper.createMethodCallExpr(new NameExpr(BigDecimal.class.getSimpleName()),
                            "valueOf", new DoubleLiteralExpr(value.toString()));
                }

                @Override
                public Expression visit(Double value) {
                    return new DoubleLiteralExpr(value.toString());
                }

                @Override
                public Expression visit(Boolean value) {
                    return new BooleanLiteralExpr(value);
                }

                @Override
                public Expression visit(Character value) {
                    return new CharLiteralExpr(String.valueOf(value));
                }

                @Override
                public Expression visit(Object value) {

                    // Values of any other class are looked up on the step page at run time: the
                    // value's string form becomes a bare name passed to myStepPage.getObject.
                    return JavaParserHelper.createMethodCallExpr(new NameExpr("myStepPage"), "getObject",
                            SafeJavaParser.createNameExpr(value.toString()));
                }
            }, constant.getValue());

        } else {
            // A constant whose type has no constant form cannot be emitted at all.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Expression visit(final ILTypeConvert typeConvert) {
        // A new TypeConvertGenerator is made per conversion; it receives the page-access generator
        // so that conversions of page reads can reuse it.
        final TypeConvertGenerator tcc = new TypeConvertGenerator(this, typeConvert, pageAccessGenerator);
        return tcc.generate();
    }

    @Override
    public Expression visit(final ILUnaryOperation unaryOperation) {
        // The operator code is chosen from the operand's scalar type, and the result is wrapped in
        // two sets of parentheses so that it binds as one operand wherever it is placed.
        return new EnclosedExpr(new EnclosedExpr(UnaryOperatorGenerator.generate(
                (Expression) unaryOperation.getTarget().accept(this), unaryOperation.getOperator(),
                (ILScalar) unaryOperation.getTarget().getType())));
    }

    @Override
    public Expression visit(final ILBinaryOperation binaryOperation) {
        /* extract the expressions from the tree */
        final Expression bExpr = BinaryOperatorGenerator.generate((Expression) binaryOperation.getLeft().accept(this),
                (Expression) binaryOperation.getRight().accept(this), binaryOperation.getOperator(),
                (ILScalar) binaryOperation.getLeft().getType());
        // Parentheses are kept by default so the Java precedence cannot regroup the IL tree; the
        // DO_NOT_GENERATE_PARENS hint lets the caller drop them. The operator is chosen from the
        // left operand's scalar type.
        if (binaryOperation.hasHint(ILExpression.CompilerHints.DO_NOT_GENERATE_PARENS)) {
            return bExpr;
        } else {
            return new EnclosedExpr(bExpr);
        }
    }

    @Override
    public Expression visit(final ILTernaryOperation ternaryOperation) {
        final ILExpression trueBranch = ternaryOperation.getTrueBranch();
        final ILExpression falseBranch = ternaryOperation.getFalseBranch();
        ILExpression condition = ternaryOperation.getCondition();
        // A condition that only converts raw program text is unwrapped, so the text is used
        // directly as the Java condition without the conversion call.
        if (condition instanceof ILTypeConvert && ((ILTypeConvert) condition).getSource() instanceof ILProgramText) {
            condition = ((ILTypeConvert) condition).getSource();
        }
        final ConditionalExpr expr = new ConditionalExpr((Expression) condition.accept(this),
                (Expression) trueBranch.accept(this), (Expression) falseBranch.accept(this));

        return new EnclosedExpr(expr);
    }

    @Override
    public Expression visit(final ILListConstructor list) {
        final MethodCallExpr listExpr = new MethodCallExpr();
        // Each element is visited in order; a non-empty list becomes Arrays.asList(e1, e2, ...),
        // which keeps the IL order.
        final List<Expression> values = list.getValues().stream().map(v -> (Expression) v.accept(this))
                .collect(Collectors.toList());
        if (values != null && !values.isEmpty()) {
            listExpr.setScope(new NameExpr("Arrays"));
            listExpr.setName("asList");
            listExpr.setArguments(NodeList.nodeList(values));
        } else {
            // An empty list becomes Collections.<String>emptyList(), giving the call an explicit
            // element type.
            listExpr.setScope(new NameExpr("Collections"));
            listExpr.setName("emptyList");
            listExpr.setTypeArguments(NodeList.nodeList(new ClassOrInterfaceType("String")));
        }

        return listExpr;
    }

    @Override
    public Expression visit(final ILFieldAccess fieldAccess) {
        // Field reads are dispatched on the type of the record being read; record kinds without an
        // override here fall to the exception-throwing defaults.
        return fieldAccess.getRecord().getType().accept(new ExceptionThrowingTypeVisitor<Expression>() {
            @Override
            public Expression visit(ILPageRecordType pageRecordType) {
                return pageAccessGenerator.generateRead(fieldAccess);
            }

            @Override
            public Expression visit(ILPageDirectoryRecordType pageDirectoryType) {

                // The two hints pick how a page is located: FORCE_SAFE_FIND is checked first and
                // wins over FORCE_LEGACY_FINDPAGE; without either, the call goes on pega.
                final boolean forceTools = fieldAccess.hasHint(ILExpression.CompilerHints.FORCE_LEGACY_FINDPAGE);

                final boolean forceSafeCreateRuntime = fieldAccess.hasHint(ILExpression.CompilerHints.FORCE_SAFE_FIND);

                final MethodCallExpr call = new MethodCallExpr();

                if (forceSafeCreateRuntime) {

                    return generateSafeFindPage(fieldAccess);
                } else if (forceTools) {
                    call.setScope(new NameExpr("tools"));
                } else {
                    call.setScope(new NameExpr("pega"));
                }
                call.setName(resolveFindPage(fieldAccess));
                call.addArgument((Expression) fieldAccess.getName().accept(JavaCodeGenerator.this));
                // Only the pega form takes a second, class-name argument; the tools form is called
                // with the page name alone.
                if (!forceTools) {
                    Expression className = null;
                    // A constant name equal to PrImArYpAgE in any letter case gets a null class
                    // argument instead of one derived from the type.
                    if ((fieldAccess.getName() instanceof ILConstant) && "PrImArYpAgE"
                            .equalsIgnoreCase(((ILConstant) fieldAccess.getName()).getValue().toString())) {
                        className = new NullLiteralExpr();
                    } else {
                        // Reads through a page directory are expected to yield a page record type;
                        // any other result type fails on this cast.
                        final ILPageRecordType type = (ILPageRecordType) fieldAccess.getType();
                        switch (type.getTypeRoot()) {
                        // For DOLLAR_ANY the literal $Any is passed when there is no page class or
                        // the class is $Any itself; any other class gives a null cast to String,
                        // so the argument still has a static String type.
                        case DOLLAR_ANY:
                            if (type.getPageClass() == null) {
                                className = SafeJavaParser.createStringLiteral("$Any");
                            } else {
                                if ("$Any".equals(type.getPageClass().getClassName())) {
                                    className = SafeJavaParser.createStringLiteral("$Any");
                                } else {
                                    className = new CastExpr(new ClassOrInterfaceType("String"), new NullLiteralExpr());
                                }
                            }
                            break;
                        case DOLLAR_NONE:
                            className = SafeJavaParser.createStringLiteral("$None");
                            break;
                        case BASECLASS:
                            // BASECLASS passes the page's own class name as the literal.
                            className = SafeJavaParser.createStringLiteral(type.getPageClass().getClassName());
                            break;
                        default:
                        }
                    }

                    call.addArgument(className);
                }
                return call;
            }

            @Override
            public Expression visit(ILTypeVariable typeVariable) {
                // A type variable is read as if it were its bound, by running this same visitor on
                // the bound.
                return typeVariable.getBound().accept(this);
            }

            @Override
            public Expression visit(ILCellRecordType cellRecordType) {
                // Only the member named value can be read from a cell, and only when it is named
                // by an identifier; the read goes through createCellRead with getStringValue for
                // text.
                if (fieldAccess.getName() instanceof ILIdentifierText) {
                    final ILIdentifierText id = (ILIdentifierText) fieldAccess.getName();
                    if (!"value".equals(id.getValue())) {
                        throw new UnsupportedOperationException();
                    }

                    return createCellRead(fieldAccess, fieldAccess.getType(), true);
                } else {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public Expression visit(ILPlatformRecordType platformRecordType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Expression visit(ILParamRecordType paramRecordType) {
                // Parameter reads are built by JavaParserHelper; the current inILParamCtorScope
                // flag lets it emit differently inside a parameter-page constructor.
                final ILType type = fieldAccess.getType();

                return JavaParserHelper.getParamExpressionForType(type, fieldAccess, null, inILParamCtorScope);
            }

            @Override
            public Expression visit(ILLocalRecordType localRecordType) {
                // A local record field is a plain Java variable: the constant name is emitted as a
                // bare identifier.
                final String value = (String) ((ILConstant) fieldAccess.getName()).getValue();
                return SafeJavaParser.createNameExpr(value);
            }

            @Override
            public Expression visit(ILScalar scalar) {
                // Reading a field whose record is a scalar becomes tools.getParamValue("name");
                // the name must be a text constant.
                final NodeList<Expression> args = new NodeList<>();
                final String value = (String) ((ILConstant) fieldAccess.getName()).getValue();
                args.add(SafeJavaParser.createStringLiteral(value));

                final MethodCallExpr md = new MethodCallExpr();
                md.setScope(new NameExpr("tools"));
                md.setName("getParamValue");
                md.setArguments(args);

                return md;
            }

            @Override
            public Expression visit(ILIteratorRecordType iteratorRecordType) {
                // An iterator record reads its source through the innermost iter variable on the
                // variable stack, so nested loops each use their own iterator.
                final MethodCallExpr md = new MethodCallExpr();
                md.setScope(new NameExpr(variableStack.peek("iter")));
                md.setName("getSource");

                return md;
            }
        });
    }

    @Override
    public Node visit(final ILPageDirectory pageDirectory) {
        // Page directories are only handled as the record of a field access, never visited on
        // their own.
        throw new IllegalStateException();
    }

    /**
     * Emits record.method() on the cell, with the method chosen from the requested value type;
     * useGetStringValue picks getStringValue over toString for TEXT.
     */
    protected Expression createCellRead(final ILFieldAccess cellValueRead, final ILType type,
            final boolean useGetStringValue) {
        final MethodCallExpr call = new MethodCallExpr();
        call.setScope((Expression) cellValueRead.getRecord().accept(this));
        call.setName(type.accept(new ExceptionThrowingTypeVisitor<String>() {
            @Override
            public String visit(ILScalar scalar) {
                switch (scalar) {
                case TEXT:
                    return useGetStringValue ? "getStringValue" : "toString";
                case TRUEFALSE:
                    return "toBoolean";
                case DOUBLE:
                    return "toDouble";
                case INTEGER:
                    return "toInteger";
                default:
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public String visit(ILPageRecordType pageRecordType) {
                return "getPageValue";
            }

            @Override
            public String visit(ILPlatformRecordType platformRecordType) {
                // Only the date platform record has a cell reader, toDate; other platform records
                // fall to the default, which throws.
                if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
                    return "toDate";
                }
                return super.visit(platformRecordType);
            }

            @Override
            public String visit(ILCellRecordType cellRecordType) {
                // For a nested cell type the method follows the scalar type of its value member,
                // so a cell of INTEGER cells reads with toInteger.
                final ILType valueType = cellRecordType.resolve("value");
                if (valueType instanceof ILScalar) {
                    return visit((ILScalar) valueType);
                }

                throw new UnsupportedOperationException("");
            }
        }));
        return call;
    }

    @Override
    public Expression visit(final ILFieldAddress fieldAddress) {

        // TODO: maybe run a separate visitor pass to check whether a property is
        // primary or not

        final Expression cell = pageAccessGenerator.generateRead(fieldAddress);

        // The page-access generator returns null when it cannot read the addressed cell, and that
        // is turned into an error naming the address.
        if (cell == null) {
            throw new UnsupportedOperationException("Cannot not perform Cell<X> read on " + fieldAddress.getValue());
        } else {
            return cell;
        }

    }

    @Override
    public Expression visit(final ILReference namedReference) {
        // Named references are resolved through their resolver kind; kinds not handled here throw
        // through the visitor's defaults.
        return namedReference.getResolver().accept(new ExceptionThrowingReferenceResolverVisitor<Expression>() {
            @Override
            public Expression visit(LegacyReferenceResolver legacyReference) {
                final String name = legacyReference.getName();

                // A legacy name that has an entry on the variable stack is replaced by its
                // innermost generated identifier; otherwise the name is emitted as written.
                if (variableStack.getVarStack(name) != null) {
                    return SafeJavaParser.createNameExpr(variableStack.peek(name));
                }

                // ToDo All legacy references named 'pyThis' should be re-written a keyword
                // references.
                return SafeJavaParser.createNameExpr(name);
            }

            @Override
            public <E extends Enum<E>> Expression visit(PlatformEnumReferenceResolver<E> platformEnumReference) {
                final Enum<?> value = platformEnumReference.getValue();
                // Only FUAUtil.C2VOp constants can be emitted, as FUAUtil.C2VOp.NAME; any other
                // enum reference is unresolvable.
                if (value instanceof FUAUtil.C2VOp) {
                    return SafeJavaParser.createNameExpr("FUAUtil.C2VOp." + value.name());
                }
                throw new UnresolvableReferenceException(platformEnumReference);
            }

            @Override
            public Expression visit(PlatformFieldReferenceResolver platformFieldReference) {
                // A platform field becomes SimpleClassName.fieldName, so the generated file needs
                // that class imported.
                final Field field = platformFieldReference.getValue();
                return SafeJavaParser.createNameExpr(
                        platformFieldReference.getReference().getSimpleName() + "." + field.getName());
            }

            @Override
            public Expression visit(KeywordReferenceResolver keywordReference) {

                // Keyword pages map to fixed expressions; isIgnoreDeclarative wraps them in a cast
                // to PegaClipboardPage.
                switch (keywordReference.getName()) {
                case STEP_PAGE:

                    // For the step page the cast is also parenthesised, so a method call written
                    // after it applies to the cast result rather than to the bare name.
                    if (keywordReference.isIgnoreDeclarative()) {
                        return new EnclosedExpr(new CastExpr(new ClassOrInterfaceType("PegaClipboardPage"),
                                new NameExpr("myStepPage")));
                    } else {
                        return new NameExpr("myStepPage");
                    }

                case PRIMARY_PAGE:
                    if (keywordReference.isIgnoreDeclarative()) {
                        return new CastExpr(
                                new ClassOrInterfaceType("PegaClipboardPage"),
                                JavaParserHelper.createMethodCallExpr(new NameExpr("tools"),
                                        "getPrimaryPage"));
                    } else {
                        return JavaParserHelper.createMethodCallExpr(new NameExpr("tools"),
                                "getPrimaryPage");
                    }

                // Parent and top pages emit the same myStepPage expression as the step page.
                case PARENT_PAGE:
                case TOP_PAGE:

                    if (keywordReference.isIgnoreDeclarative()) {
                        return new CastExpr(new ClassOrInterfaceType("PegaClipboardPage"),
                                new NameExpr("myStepPage"));
                    } else {
                        return new NameExpr("myStepPage");
                    }

                // Model source and target become scoped step-context lookups keyed by the strings
                // SOURCE and TARGET.
                case MODEL_SOURCE:
                    return JavaParserHelper.createMethodCallExpr(new NameExpr("pega"),
                            "getScopedStepContext",
                            new StringLiteralExpr("SOURCE"));
                case MODEL_TARGET:
                    return JavaParserHelper.createMethodCallExpr(new NameExpr("pega"),
                            "getScopedStepContext",
                            new StringLiteralExpr("TARGET"));
                case PARAM_PAGE:
                    return JavaParserHelper.createMethodCallExpr(new NameExpr("tools"),
                            "getParameterPage");
                }

                // Reached by any keyword the switch does not return for.
                throw new IllegalStateException("Unknown keyword page type: " + keywordReference.getName());
            }
        });
    }

    @Override
    public Node visit(ILAssignment fieldAssignment) {

        // When both sides read a cell's value, the whole cell is copied with
        // target.setValue(sourceCell) instead of reading and then writing the value.
        if (JavaParserHelper.isCellValueAccess(fieldAssignment.getTarget())
                && JavaParserHelper.isCellValueAccess(fieldAssignment.getValue())) {

            final ILFieldAccess tgt = (ILFieldAccess) fieldAssignment.getTarget();
            final ILFieldAccess src = (ILFieldAccess) fieldAssignment.getValue();

            final MethodCallExpr call = new MethodCallExpr();
            call.setScope((Expression) tgt.getRecord().accept(this));
            call.setName("setValue");
            call.addArgument((Expression) src.getRecord().accept(this));

            return new ExpressionStmt(call);
        } else if (JavaParserHelper.isCollectionAssignment(fieldAssignment)) {

            // Collection assignments also use setValue, but with the target and source expressions
            // themselves rather than their records.
            final ILExpression tgt = fieldAssignment.getTarget();
            final ILExpression src = fieldAssignment.getValue();

            final MethodCallExpr call = new MethodCallExpr();
            call.setScope((Expression) tgt.accept(this));
            call.setName("setValue");
            call.addArgument((Expression) src.accept(this));

            return new ExpressionStmt(call);
        } else {
            // Other assignments are dispatched first on the target's node kind and then, for field
            // access, on the type of its record.
            return fieldAssignment.getTarget().accept(new ExceptionThrowingNodeVisitor<ExpressionStmt>() {
                @Override
                public ExpressionStmt visit(final ILFieldAccess fieldAccess) {
                    return fieldAccess.getRecord().getType().accept(new ExceptionThrowingTypeVisitor<ExpressionStmt>() {
                        @Override
                        public ExpressionStmt visit(ILCellRecordType cellRecordType) {
                            return pageAccessGenerator.generateWrite(fieldAssignment);
                        }

                        @Override
                        public ExpressionStmt visit(ILPageRecordType pageRecordType) {
                            return pageAccessGenerator.generateWrite(fieldAssignment);
                        }

                        @Override
                        public ExpressionStmt visit(ILLocalRecordType localRecordType) {
                            // A string-buffer local is appended to rather than reassigned, so
                            // target.append(value) is emitted; the type is matched by identity
                            // with PlatformRecords.STRING_BUFFER.
                            if (fieldAssignment.getTarget().getType() == PlatformRecords.STRING_BUFFER) {
                                final MethodCallExpr call = new MethodCallExpr(
                                        (Expression) fieldAccess.accept(JavaCodeGenerator.this), "append",
                                        NodeList.nodeList(
                                                (Expression) fieldAssignment.getValue().accept(JavaCodeGenerator.this)));
                                return new ExpressionStmt(call);
                            } else {

                                // Any other local gets a plain Java assignment, target = value.
                                final AssignExpr assign = new AssignExpr(
                                        (Expression) fieldAccess.accept(JavaCodeGenerator.this),
                                        (Expression) fieldAssignment.getValue().accept(JavaCodeGenerator.this),
                                        AssignExpr.Operator.ASSIGN);

                                return new ExpressionStmt(assign);
                            }
                        }

                        @Override
                        public ExpressionStmt visit(ILParamRecordType paramRecordType) {
                            // Parameter writes become tools.putParamValue("name", propertyInfo,
                            // value); PARAM_TEXT_AS_PAGE changes the property-info constant, and
                            // the value first passes through the platform assignment rewrites.
                            final MethodCallExpr call = new MethodCallExpr(new NameExpr("tools"),
                                    "putParamValue");
                            call.addArgument(SafeJavaParser
                                    .createStringLiteral(((ILIdentifierText) fieldAccess.getName()).getValue()));
                            call.addArgument(new NameExpr(JavaParserHelper.getPropertyInfo(fieldAccess.getType(),
                                    fieldAccess.hasHint(ILExpression.CompilerHints.PARAM_TEXT_AS_PAGE))));
                            final ILExpression value = JavaParserHelper
                                    .applyPlatformAssingnmentOptimizations(fieldAccess, fieldAssignment.getValue());
                            call.addArgument((Expression) value.accept(JavaCodeGenerator.this));
                            return new ExpressionStmt(call);
                        }
                    });
                }

                @Override
                public ExpressionStmt visit(final ILIndexedAccess indexedAccess) {
                    // Indexed and addressed targets are written by the page-access generator, like
                    // cell and page records.
                    return pageAccessGenerator.generateWrite(fieldAssignment);
                }

                @Override
                public ExpressionStmt visit(final ILFieldAddress fieldAddress) {
                    return pageAccessGenerator.generateWrite(fieldAssignment);
                }
            });
        }
    }

    @Override
    public Node visit(ILBlock block) {
        final NodeList<Statement> stmts = new NodeList<>();

        // Each child is visited and added through addNodeToStmtList, which wraps expressions and
        // splices the statements of child blocks into this block.
        for (final ILStatement stmt : block.getStatements()) {
            final Node node = stmt.accept(this);
            addNodeToStmtList(stmts, node);
        }
        // Any block which contains exactly one statement which itself is a block will
        // not be nested.
        if (stmts.size() == 1 && stmts.get(0) instanceof BlockStmt) {
            return stmts.get(0);
        } else {
            return new BlockStmt(stmts);
        }
    }

    @Override
    public Node visit(ILLetPage letPage) {
        // A let-page is sent to the multi-step context generator only for the assignment shapes
        // accepted by useRitualisticMultiStepContextGenerator; all others use the multi-scope
        // generator.
        if (useRitualisticMultiStepContextGenerator(letPage)) {
            return multiStepContextGenerator.handle(letPage);
        } else {
            return multiScopeContextGenerator.handle(letPage);
        }

    }

    @Override
    public Node visit(ILLet let) {
        // A let whose only statement is a loop goes to the loop generator; single-binding page
        // contexts go to a context generator; anything else is a plain block.
        if (isLoop(let)) {
            return loopGenerator.handle(let);
        } else if (isMultiScopeContext(let)) {
            // Under unit generation, or when the one binding is named sourcePage, the multi-scope
            // generator is used; otherwise the multi-step one.
            if (unitGeneration || "sourcePage".equals(let.getBindings().get(0).getName())) {
                return multiScopeContextGenerator.handle(let);
            } else {
                return multiStepContextGenerator.handle(let);
            }
        } else {
            final NodeList<Statement> stmts = new NodeList<>();

            // Plain lets emit the binding declarations first, so the logic statements that follow
            // can refer to them.
            for (final ILBinding<String> b : let.getBindings()) {
                stmts.add(generateBinding(b));
            }

            for (final ILStatement s : let.getLogic().getStatements()) {
                final Node temp = s.accept(this);
                // Expressions from the logic are wrapped as statements; visit results that are
                // neither are not added.
                if (temp instanceof Statement) {
                    stmts.add((Statement) temp);
                } else if (temp instanceof Expression) {
                    stmts.add(new ExpressionStmt((Expression) temp));
                }
            }

            return new BlockStmt(stmts);
        }
    }

    /**
     * Emits a local declaration, JavaType name = value;, where the type comes from the IL type
     * through javaTypeTranslator; bindings with non-String names yield null.
     */
    protected ExpressionStmt generateBinding(final ILBinding binding) {
        if (binding.getName() instanceof String) {
            final Expression e = (Expression) binding.getValue().accept(this);

            final Type type = binding.getType().accept(javaTypeTranslator);
            final VariableDeclarator variableDeclarator = new VariableDeclarator(type,
                    new SimpleName((String) binding.getName()), e);
            return new ExpressionStmt(new VariableDeclarationExpr(variableDeclarator));
        } else {
            return null;
        }
    }

    @Override
    public Node visit(ILIndexedAccess ilIndexedAccess) {
        // The page-access generator returns null for collections it cannot index, which is
        // reported with the collection in the message.
        final Expression read = pageAccessGenerator.generateRead(ilIndexedAccess);

        if (read == null) {
            throw new UnsupportedOperationException(
                    "Unable to perform indexed read on " + ilIndexedAccess.getCollection());
        }

        return read;
    }

    @Override
    public Node visit(ILFunctionCall ilFunctionCall) {
        // All calls go through the function-call generator, with false as its second argument.
        return functionCallGenerator.generateCall(ilFunctionCall, false);
    }

    @Override
    public Node visit(ILProgramText iLProgramText) {
        // Under unit generation raw @java text is rejected.
        if (unitGeneration) {
            throw new UnsupportedOperationException("Support for @java has been deprecated and removed!");
        }
        // Otherwise the text is placed into the output as written, as a parenthesised name node.
        return new EnclosedExpr(new NameExpr(iLProgramText.getValue()));
    }

    @Override
    public Node visit(ILParamConstructor paramConstructor) {
        // Emits runtime.parameterPageConstructor(inputs, outputs), where inputs is a list of new
        // InputBinding("name", value) and outputs a list of new OutputType("name", propertyInfo,
        // className).
        try {
            // The flag is raised before any binding value is visited, so parameter reads inside
            // those values know they are within a constructor.
            this.inILParamCtorScope = true;

            final MethodCallExpr newParameterPage = new MethodCallExpr();
            final NodeList<Expression> inputBindings = new NodeList<>();
            final NodeList<Expression> outputTypes = new NodeList<>();

            for (final ILBinding binding : paramConstructor.getBindings()) {
                final NodeList<Expression> args = new NodeList<>();
                args.add(new StringLiteralExpr(binding.getName().toString()));
                args.add((Expression) binding.getValue().accept(this));
                final ObjectCreationExpr inputBinding = new ObjectCreationExpr(null,
                        new ClassOrInterfaceType(null, "InputBinding"), args);
                inputBindings.add(inputBinding);
            }

            for (final ParameterOutputDescriptor descriptor : paramConstructor.getOutputTypes()) {
                final NodeList<Expression> args = new NodeList<>();
                args.add(new StringLiteralExpr(descriptor.getOutputName().toString()));
                // Each output carries a PropertyInfo constant and a page class name, or null when
                // the type is not a page or a collection of pages.
                args.add(getPropertyInfoForType(descriptor.getType()));
                args.add(getOutputClass(descriptor.getType()));
                final ObjectCreationExpr outputType = new ObjectCreationExpr(null,
                        new ClassOrInterfaceType(null, "OutputType"), args);
                outputTypes.add(outputType);
            }

            // An empty input or output list is passed as null rather than as an empty list.
            final Expression inputArray = getMethodCallForOutputOrInput(inputBindings);
            final Expression outputArray = getMethodCallForOutputOrInput(outputTypes);

            newParameterPage.setScope(new NameExpr("runtime"));
            newParameterPage.setName("parameterPageConstructor");
            newParameterPage.setArguments(NodeList.nodeList(inputArray, outputArray));

            return newParameterPage;
        } finally {
            // Cleared in finally so a failing binding value cannot leave later parameter reads in
            // constructor mode.
            this.inILParamCtorScope = false;
        }
    }

    /**
     * Generates tracer method calls around the traced statement.
     */
    @Override
    public Node visit(final ILTracePoint tracePoint) {
        final NodeList<Statement> stmts = new NodeList<>();

        // The traced statement is converted before any tracer code is built, and expressions
        // become expression statements.
        final Statement statement = convertTracerExpression((tracePoint.getStatement()));

        final AbstractTracerMetaData metaData = tracePoint.getTracerMetaData();

        if (metaData.isPrologAndEpilogEnabled()) {

            // A traced block runs inside try { prolog; block } with the tracer's catch clauses and
            // the epilog in finally, so the epilog runs even when the block throws.
            if (tracePoint.getStatement() instanceof ILBlock) {

                try {
                    // e is pushed only while the try statement is built, so catch clauses made by
                    // the trace generator see their own entry, and it is popped even if building
                    // fails.
                    variableStack.push("e");
                    stmts.add(new TryStmt(
                            new BlockStmt(new NodeList<>(getTracerCall(tracePoint.getTracerMetaData(), true),
                                    statement)),
                            new NodeList<>(generateCatchStatements()), new BlockStmt(new NodeList<>(
                                    getTracerCall(tracePoint.getTracerMetaData(), false)))));

                } finally {
                    variableStack.pop("e");
                }
            } else if (statement instanceof BreakStmt) {
                // Notes:: no epilogue for break statements.
                stmts.add(getTracerCall(tracePoint.getTracerMetaData(), true));
                stmts.add(statement);
            } else {
                // Other statements are framed by the prolog and the epilog, without a try, so a
                // thrown exception skips the epilog.
                stmts.add(getTracerCall(tracePoint.getTracerMetaData(), true));
                stmts.add(statement);
                stmts.add(getTracerCall(tracePoint.getTracerMetaData(), false));
            }
        } else {

            // With prolog and epilog off, a single tracer call is emitted before the statement.
            stmts.add(getTracerCall(metaData));

            stmts.add(statement);
        }
        return new BlockStmt(stmts);
    }

    @Override
    public Node visit(ILLoop loop) {
        // The IL loop becomes while (condition) { ... } with the body built by generateLoopBlock.
        return new WhileStmt((Expression) loop.getCondition().accept(this), generateLoopBlock(loop));
    }

    private BlockStmt generateLoopBlock(ILLoop loop) {

        final List<Statement> stmts = new ArrayList<>();

        // The loop counter named by the current currentLoopOffset entry is incremented first, so
        // the count written below already includes this pass.
        stmts.add(new ExpressionStmt(
                new UnaryExpr(new NameExpr(variableStack.peek("currentLoopOffset")),
                        UnaryExpr.Operator.POSTFIX_INCREMENT)));

        // The counter is published as the text parameter pyForEachCount on each pass, so code in
        // the body can read it.
        stmts.add(new ExpressionStmt(new MethodCallExpr(new NameExpr("pega"), "putParamValue",
                new NodeList<>(new StringLiteralExpr("pyForEachCount"),
                        new MethodCallExpr(new NameExpr("Integer"), "toString",
                                new NodeList<>(new NameExpr(variableStack.peek("currentLoopOffset"))))))));

        final ILBinding binding = loop.getBinding();

        // The binding's name is remapped to its innermost generated identifier before it is
        // declared, so nested loops that reuse a name do not clash.
        final String exprName = variableStack.peek((String) binding.getName());

        stmts.add(
                generateBinding(new ILBinding<>(binding.getType(), exprName, binding.getValue())));

        // Body statements are visited in order and must produce Statement nodes; unlike
        // visit(ILBlock), they are neither wrapped nor flattened.
        loop.getBody().getStatements().stream().forEach(s -> {
            stmts.add((Statement) s.accept(this));
        });

        return new BlockStmt(NodeList.nodeList(stmts));
    }

    /**
     * Turns the visit result into a statement: statements pass through and expressions are
     * wrapped; a null result also passes through as null.
     */
    private Statement convertTracerExpression(final ILStatement traceStatement) {
        final Node statement = traceStatement.accept(this);

        if (statement instanceof Statement) {
            return (Statement) statement;
        } else if (statement instanceof Expression) {
            return new ExpressionStmt((Expression) statement);
        } else {
            return (Statement) statement;
        }
    }

    /**
     * Returns the prolog call when isProlog is true and the epilog call otherwise, or null when no
     * trace generator is set.
     */
    protected Statement getTracerCall(final AbstractTracerMetaData tracerMetaData, final boolean isProlog) {
        Statement stmt = null;
        // Create the tracer call if needed.
        if (traceGenerator != null) {
            stmt = traceGenerator.getTracerCall(tracerMetaData, isProlog);
        }
        return stmt;
    }

    /**
     * The single-call variant used when prolog and epilog are disabled; also null without a trace
     * generator.
     */
    private Statement getTracerCall(final AbstractTracerMetaData tracerMetaData) {
        Statement stmt = null;
        // Create the tracer call if needed.
        if (traceGenerator != null) {
            stmt = traceGenerator.getTracerCall(tracerMetaData);
        }
        return stmt;
    }

    /**
     * Produces Arrays.asList(items...) or, for an empty list, a null literal; the given NodeList
     * becomes the call's argument list.
     */
    private Expression getMethodCallForOutputOrInput(final NodeList<Expression> outputTypes) {
        final MethodCallExpr methodCall = new MethodCallExpr();
        if (outputTypes.isEmpty()) {
            return new NullLiteralExpr();
        }
        methodCall.setName("asList");
        methodCall.setScope(new NameExpr(Arrays.class.getSimpleName()));
        methodCall.setArguments(outputTypes);
        return methodCall;
    }

    /**
     * Maps an output type to the PropertyInfo constant the runtime uses to create the parameter.
     */
    private Expression getPropertyInfoForType(final ILType type) {
        if (type instanceof ILScalar) {
            switch ((ILScalar) type) {
            case TRUEFALSE:
                return new NameExpr("PropertyInfo.TYPE_TRUEFALSE");
            case DOUBLE:
                return new NameExpr("PropertyInfo.TYPE_DOUBLE");
            case INTEGER:
                return new NameExpr("PropertyInfo.TYPE_INTEGER");
            case DECIMAL:
                return new NameExpr("PropertyInfo.TYPE_DECIMAL");
            case DATE:
                return new NameExpr("PropertyInfo.TYPE_DATE");
            case DATETIME:
                return new NameExpr("PropertyInfo.TYPE_DATETIME");
            case TIMEOFDAY:
                return new NameExpr("PropertyInfo.TYPE_TIMEOFDAY");

            // TEXT and any unlisted scalar fall through to TYPE_TEXT below.
            default:
            }
        } else if (type instanceof ILPageRecordType) {
            return new NameExpr("PropertyInfo.MODE_PAGE");
        } else if (type instanceof ILListType) {
            final ILType valueType = JavaParserHelper.getCollectionValueType((ILCollectionType) type);
            if (valueType instanceof ILPageRecordType) {
                return new NameExpr("PropertyInfo.MODE_PAGE_LIST");
            }
        }
        return new NameExpr("PropertyInfo.TYPE_TEXT");
    }

    /**
     * For a collection the element type decides; a page type, or a collection of pages, gives its
     * class name as a string literal, and anything else gives null.
     */
    private Expression getOutputClass(final ILType type) {
        ILType effectiveType = type;
        if (type instanceof ILCollectionType) {
            effectiveType = JavaParserHelper.getCollectionValueType((ILCollectionType) type);
        }
        if (effectiveType instanceof ILPageRecordType) {
            final String className = ((ILPageRecordType) effectiveType).getPageClass().getClassName();
            return SafeJavaParser.createStringLiteral(className);
        }
        return new NullLiteralExpr();
    }

    public ILELBridge getBridge() {
        return bridge;
    }

    /**
     * Picks the lookup method name for a page-directory read.
     */
    private String resolveFindPage(final ILFieldAccess fieldAccess) {
        final ILExpression fieldAccessName = fieldAccess.getName();
        // When the page name is itself read from a field of the parameter page, plain findPage is
        // used even for a checked access.
        if (fieldAccessName instanceof ILFieldAccess) {
            final ILFieldAccess fa = (ILFieldAccess) fieldAccessName;
            if (fa.getRecord() instanceof ILReference) {
                final ILReference param = (ILReference) fa.getRecord();
                if (param.getResolver() instanceof KeywordReferenceResolver) {
                    final KeywordReferenceResolver resolver = (KeywordReferenceResolver) param.getResolver();
                    if (resolver.getName() == KeywordReferenceResolver.Keyword.PARAM_PAGE) {
                        return "findPage";
                    }
                }
            }
        }
        // Otherwise a checked access uses findPageWithException and an unchecked one findPage.
        if (fieldAccess.isChecked()) {
            return "findPageWithException";
        } else {
            return "findPage";
        }
    }

    @Override
    public Node visit(ILReturn ilReturn) {
        // The returned expression is visited and placed into a Java return statement.
        return new ReturnStmt((Expression) ilReturn.getExpr().accept(this));
    }

    @Override
    public Node visit(ILFunctionDefinition ilFunctionDefinition) {
        // Function definitions are rejected here; the compilation-unit builders emit them.
        throw new UnsupportedOperationException(String.format("The main method and all local functions are generated in %s now.", CompilationUnitBuilder.class.getName()));
    }

    @Override
    public Node visit(final ILUnit ilUnit) {

        // The unit's aspect selects the builder: When, ParamAction, Decision and Model each have
        // one, and any other aspect is rejected.
        final CompilationUnitBuilder unitBuild;

        switch (ilUnit.getAspect()) {
        case When:
            unitBuild = new WhenCompilationUnitBuilder(this);
            break;
        case ParamAction:
            unitBuild = new AutomationCompilationUnitBuilder(this);
            break;
        case Decision:

            unitBuild = new DecisionCompilationUnitBuilder(this, getDecisionRuleType(ilUnit));
            // Decision units switch the generator into declarative context, so useDeclarativeAPIs
            // becomes true for the code built afterwards.
            isDeclarativeContext = true;
            break;
        case Model:
            unitBuild = new DataTransformCompilationUnitBuilder(this);
            break;
        default:
            throw new UnsupportedOperationException(
                    String.format("Aspect %s is not currently supported by IL", ilUnit.getAspect()));
        }
        // The qualified name is recorded before build runs, because the builder may read it
        // through getQualifiedClassName while it builds.
        qualifiedClassName = unitBuild.getPackage() + "." + className;
        return unitBuild.build(ilUnit, this.isTransient, this.className);

    }

    /**
     * The supplier yields DecisionTree when the rule type's page class is exactly
     * Rule-Declare-DecisionTree, and DecisionTable for every other class.
     */
    private Supplier<String> getDecisionRuleType(ILUnit ilUnit) {
        return ilUnit.getRuleType().getPageClass().getClassName().equals("Rule-Declare-DecisionTree") ?
                (() -> "DecisionTree")
                : () -> "DecisionTable";
    }

    @Override
    public Node visit(ILIf ilIf) {
        // An IL if has no else branch, so the else part of the Java if is null.
        return new IfStmt((Expression) ilIf.getCondition().accept(this), (Statement) ilIf.getLogic().accept(this), null);
    }

    @Override
    public Node visit(ILIfElse ifElse) {
        // The chain is built from the last branch back to the first, each new if taking the
        // previous result as its else; with branches c0, c1, c2 and an else block E this gives if
        // (c0) ... else if (c1) ... else if (c2) ... else E.
        IfStmt tmp = null;
        for (int i = ifElse.getIfs().size() - 1; i >= 0; i--) {
            final ILIf c = ifElse.getIfs().get(i);
            if (i == (ifElse.getIfs().size() - 1)) {
                // An else block is attached to the last branch only if it exists and has
                // statements; otherwise that branch is built by visit(ILIf).
                if (ifElse.getElseBlock() != null && !ifElse.getElseBlock().getStatements().isEmpty()) {
                    tmp = new IfStmt((Expression) c.getCondition().accept(this), (Statement) c.getLogic().accept(this),
                            (Statement) ifElse.getElseBlock().accept(this));
                } else {
                    tmp = (IfStmt) c.accept(this);
                }

            } else {
                tmp = new IfStmt((Expression) c.getCondition().accept(this), (Statement) c.getLogic().accept(this),
                        tmp);
            }

        }
        // With an empty list of branches the loop does not run and null is returned.
        return tmp;
    }

    @Override
    public Node visit(ILEvaluateWithPage evaluateWithPage) {

        // Wraps the expression in an anonymous EvaluateFunction whose apply(ClipboardPage
        // myStepPage) returns it, and passes that to pega.evaluateWithPage with the page.
        ILExpression ilExpr = evaluateWithPage.getExpression();
        if (ilExpr.hasHint(ILExpression.CompilerHints.UNWRAPPED_TEXT_CONVERT)) {
            // The UNWRAPPED_TEXT_CONVERT hint adds an explicit conversion to TEXT before
            // generation, which also makes the function's type argument the text type.
            ilExpr = new ILTypeConvert(ILScalar.TEXT, ilExpr);
        }
        BlockStmt methodBody = null;

        // The expression is generated once and used as apply's body; step-page references in it
        // become myStepPage, which here is apply's parameter.
        final Expression expr = (Expression) ilExpr.accept(this);
        methodBody = new BlockStmt(new NodeList<>(new ReturnStmt(expr)));
        // The same Java class type is used as apply's return type and as EvaluateFunction's type
        // argument.
        final ClassOrInterfaceType typeVar = ilExpr.getType().accept(new ILTypeToJavaType(ilExpr));

        final MethodDeclaration method = new MethodDeclaration(EnumSet.of(Modifier.PUBLIC), new NodeList<>(),
                new NodeList<>(), typeVar, new SimpleName("apply"),
                new NodeList<>(new Parameter(new ClassOrInterfaceType("ClipboardPage"),
                        new SimpleName("myStepPage"))),
                new NodeList<>(), methodBody);

        final ObjectCreationExpr anonymousClass = new ObjectCreationExpr(null,
                new ClassOrInterfaceType(null, new SimpleName("EvaluateFunction"),
                        new NodeList<>(typeVar)),
                new NodeList<>(), new NodeList<>(), new NodeList<BodyDeclaration<?>>(method));

        final MethodCallExpr call = new MethodCallExpr();
        call.setScope(new NameExpr("pega"));
        call.setName("evaluateWithPage");

        final Expression sourcePage = (Expression) evaluateWithPage.getPage().accept(this);

        final NameExpr sourcePageNameExpr = new NameExpr("sourcePage");
        // A page expression that is exactly the name sourcePage is replaced by its innermost
        // generated identifier from the variable stack.
        if (sourcePageNameExpr.equals(sourcePage)) {
            call.addArgument(new NameExpr(variableStack.peek("sourcePage")));
        } else {
            call.addArgument(sourcePage);
        }
        call.addArgument(anonymousClass);

        Expression ret = call;
        // INTEGER and DOUBLE results are cast to int and double; other types are returned uncast.
        if (ILScalar.INTEGER.equals(ilExpr.getType())) {
            ret = new CastExpr(PrimitiveType.intType(), ret);
        } else if (ILScalar.DOUBLE.equals(ilExpr.getType())) {
            ret = new CastExpr(PrimitiveType.doubleType(), ret);
        }
        return ret;
    }

    @Override
    public Node visit(ILFieldRemove fieldRemove) {

        // Field removal is delegated to the generator that shares the runtime reference.
        return this.fieldRemoveJavaGenerator.generateFieldRemove(fieldRemove);
    }

    /**
     * Returns the interconnect registered under the given class in the constructor's registry.
     */
    public <T> T lookupInterConnectType(final Class<T> interconnectType) {
        return javaInterconnect.lookup(interconnectType);
    }

    @Override
    protected String getQualifiedClassName() {
        return qualifiedClassName;
    }

    /**
     * True when the bridge asks for declarative APIs or when a Decision unit has set declarative
     * context.
     */
    public boolean useDeclarativeAPIs() {
        return bridge.useDeclarativeAPIs() || isDeclarativeContext();
    }

    public boolean isDeclarativeContext() {
        return isDeclarativeContext;
    }

    private Expression generateSafeFindPage(final ILFieldAccess fieldAccess) {

        // The page's own class name is used when the field's type is a page record; otherwise
        // @baseclass is passed.
        final String pageClass = fieldAccess.getType() instanceof ILPageRecordType
                ? ((ILPageRecordType) fieldAccess.getType()).getPageClass().getClassName()
                : "@baseclass";

        final MethodCallExpr call = new MethodCallExpr();
        call.setScope(new NameExpr("runtime"));
        call.setName("safeFindPage");
        // Emits runtime.safeFindPage(name, class), taken whenever the field access carries
        // FORCE_SAFE_FIND.
        call.addArgument((Expression) fieldAccess.getName().accept(this));
        call.addArgument(new StringLiteralExpr(pageClass));
        return call;
    }

    /**
     * A let counts as a loop only when its logic holds exactly one statement that is a loop,
     * either bare or inside a trace point.
     */
    private boolean isLoop(ILLet let) {

        if (let.getLogic().getStatements().size() != 1) {
            return false;
        }

        final ILStatement stmt = let.getLogic().getStatements().get(0);

        if (stmt instanceof ILLoop) {
            return true;
        }

        if (stmt instanceof ILTracePoint && ((ILTracePoint) stmt).getStatement() instanceof ILLoop) {
            return true;
        }

        return false;
    }

    /**
     * Exactly one binding qualifies, except a new parameter page, and only when the first logic
     * statement is not an if, an if-else or a function call.
     */
    private boolean isMultiScopeContext(final ILLet let) {
        if (let.getBindings().size() == 1) {
            // exclude new parameter lets
            if (let.getBindings().get(0).getValue() instanceof ILParamConstructor) {
                return false;
            }

            final ILStatement stmt = let.getLogic().getStatements().get(0);
            if (stmt instanceof ILIfElse || stmt instanceof ILIf || stmt instanceof ILFunctionCall) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public Statement visit(ILExitLoop exitLoop) {
        // An exit-loop node becomes a Java break statement.
        return new BreakStmt(" ");
    }

    /**
     * Used by visit(ILBlock): expressions are wrapped as statements, and the statements of a block
     * child are spliced in one level, so a nested block does not add braces.
     */
    protected void addNodeToStmtList(final List<Statement> stmts, final Node node) {
        Statement child = null;
        if (node instanceof Statement) {
            child = (Statement) node;
        } else {
            child = new ExpressionStmt((Expression) node);
        }
        if (child instanceof BlockStmt) {
            stmts.addAll(((BlockStmt) child).getStatements());
        } else {
            stmts.add(child);
        }
    }

    /**
     * Outside unit generation, picks the multi-step generator when the let-page's only statement
     * is a let whose first statement is an assignment, or is a let-page one level deeper whose
     * first statement is an assignment.
     */
    private boolean useRitualisticMultiStepContextGenerator(ILLetPage letPage) {

        if (!unitGeneration && letPage.getLogic().getStatements().size() == 1
                && (letPage.getLogic().getStatements().get(0) instanceof ILLet)) {

            final ILLet let = (ILLet) letPage.getLogic().getStatements().get(0);

            ILStatement stmt = let.getLogic().getStatements().get(0);

            if (stmt instanceof ILAssignment) {
                return true;
            }

            if (stmt instanceof ILLetPage) {
                stmt = ((ILLetPage) stmt).getLogic().getStatements().get(0);
                if (stmt instanceof ILAssignment) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates the catch clauses for a traced try block to the trace generator, or returns an
     * empty list when none is set.
     */
    protected NodeList<CatchClause> generateCatchStatements() {
        NodeList<CatchClause> catchClauses = new NodeList<>();
        if (traceGenerator != null) {
            catchClauses = traceGenerator.generateCatchStatements();
        }

        return catchClauses;
    }
}
