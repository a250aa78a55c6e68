/*
 * Turns IL field reads, keyword references and assignments into JavaParser expressions and
 * statements that read or write page properties. A read first builds the page expression, then
 * tries a query-builder call when useQueryAPI allows it, and falls back to property-reference
 * calls when that path is ruled out or throws one of the caught exceptions. A write unwraps the
 * target, sends list and group targets to a setValue call, and builds a setViaPropRef call for
 * everything else. createPropRefArrayFrom and createQueryRefFrom build the path arguments and may
 * hoist them into static names through the delegate's bridge and interconnect types. Apart from
 * the static logger and name calculator there is no shared state; flags on the delegate and its
 * bridge decide which call shape is produced.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.ArrayCreationLevel;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.ArrayCreationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.DynamicSelectorUnwrapper;
import com.lanritec.platform.codegeneration.il.internal.IndexedPropertyAccess;
import com.lanritec.platform.codegeneration.il.internal.PageReferenceChainUnwrapper;
import com.lanritec.platform.codegeneration.il.internal.generator.AbstractPropertyReadGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.PropertyReference;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.QueryReference;
import com.lanritec.platform.codegeneration.il.internal.generator.java.util.SpecialSelectorDetectingVisitor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.util.TopOrParentDetectingVisitor;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.Sink;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.DefaultActionTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.UnsupportedTypeException;
import com.lanritec.platform.codegeneration.il.types.functions.DataPageDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageAccessGenerator extends AbstractPropertyReadGenerator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A single instance serves every fallback read of every generator, unlike the calculators that
     * generateRead creates for each call.
     */
    private static final ComplexPropRefMethodNameCalculator COMPLEX_PROP_REF_CALCULATOR = new ComplexPropRefMethodNameCalculator();
    private static final Logger slfLog = LoggerFactory.getLogger(PageAccessGenerator.class);

    //Responsible for code generation of reading properties

    public PageAccessGenerator(JavaCodeGenerator delegate) {
        super(delegate);
    }

    /**
     * True only when the expression is an ILFieldAccess whose record is typed as a page record;
     * any other expression, null included, fails the instanceof test and yields false.
     */
    public static boolean isAccessOntoPage(ILExpression access) {
        return (access instanceof ILFieldAccess &&
                ((ILFieldAccess) access).getRecord().getType() instanceof ILPageRecordType);
    }

    @Override
    protected Expression generateRead(ILFieldAccess fieldAccess, ILType targetType, boolean isLHS, PageReferenceChainUnwrapper reference, List<ILFieldAccess> suffixes, boolean ignoreDeclarative) {
        // prefix is the Java expression for the page the property is read from.
        Expression prefix;
        // A record that is a call to a data page descriptor is generated as that call and used as
        // the page, instead of visiting the chain prefix.
        if (fieldAccess.getRecord() instanceof ILFunctionCall &&
                ((ILFunctionCall) fieldAccess.getRecord()).getDescriptor() instanceof DataPageDescriptor) {
            prefix = (Expression) delegate.functionCallGenerator.generateCall((ILFunctionCall) fieldAccess.getRecord(), true);
        } else {
            prefix = (Expression) reference.getPrefix().accept(delegate);
        }
        // An UnsupportedOperationException thrown inside useQueryAPI is outside the try below, so
        // it reaches the caller instead of triggering the fallback.
        if (useQueryAPI(targetType, fieldAccess, suffixes.size(), isLHS)) {
            try {
                MethodCallExpr call = new MethodCallExpr();
                ScalarReadMethodNameCalculator nameCalculator = new ScalarReadMethodNameCalculator();
                String methodName = targetType.accept(nameCalculator);
                // The scope is either a hoisted static query name or the inline builder chain, as
                // chosen in createQueryRefFrom.
                call.setScope(createQueryRefFrom(targetType, suffixes));
                call.setName(methodName);
                // The argument order is the tools name, the page, an optional type enum, then the
                // dynamic selectors.
                call.addArgument(new NameExpr("tools"));
                call.addArgument(prefix);
                // Page and cell record targets get no type enum; for other targets a field type
                // that is not a scalar throws, is caught below, and the fallback builds the read.
                if (!(targetType instanceof ILPageRecordType) && !(targetType instanceof ILCellRecordType)) {
                    call.addArgument(captureTypeAsImmutableInfoEnum(fieldAccess));
                }
                DynamicSelectorUnwrapper dynamicSelectorUnwrapper = new DynamicSelectorUnwrapper(fieldAccess);
                List<ILExpression> dynamicSelectors = dynamicSelectorUnwrapper.getDynamicSelectors();
                // Each dynamic selector is visited by the delegate and appended in the order the
                // unwrapper returns them.
                dynamicSelectors.forEach(x -> call.addArgument((Expression) x.accept(delegate)));
                return call;
            } catch (UnsupportedTypeException | UnsupportedOperationException | IllegalStateException e) {
                if (slfLog.isDebugEnabled()) {
                    slfLog.debug(String.format("Input param values fieldAccess=%s, targetType=%s, isLHS=%b, reference=%s, suffixes=%s, ignoreDeclarative=%b", fieldAccess, targetType, isLHS, reference, suffixes, ignoreDeclarative), e);
                }
            }
        }
        // fall back
        MethodCallExpr call = new MethodCallExpr();
        // Single-suffix right-hand reads without the FORCE_READ_VIA_PROP_REF hint call a method
        // directly on the page; every other shape goes through the complex property-reference
        // call.
        if (suffixes.size() == 1 && !isLHS && !fieldAccess.hasHint(ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF)) {
            if (delegate.getBridge().getExpectedAvoidJavaPropertyLookup()) {
                // The cast is wrapped in parentheses so the generated text calls the method on the
                // cast page rather than casting the call's result.
                prefix = new EnclosedExpr(new CastExpr(new ClassOrInterfaceType("PegaClipboardPage"), prefix));
                call.setScope(prefix);
                call.setName(targetType.accept(new SimplePropRefMethodNameCalculator(delegate, fieldAccess)));
                // This branch always passes the chain string, false and true, and ignores the
                // declarative and ignoreDeclarative flags.
                call.addArgument(calculatePropertyReferenceChainAsString(suffixes, reference.getPrefix(), false));
                call.addArgument(new BooleanLiteralExpr(false));
                call.addArgument(new BooleanLiteralExpr(true));
            } else {
                call.setScope(prefix);
                call.setName(targetType.accept(new SimplePropRefMethodNameCalculator(delegate, fieldAccess)));
                // With declarative APIs on, a leading name argument is added, except for the
                // getIfPresent and getObject methods, which take only the chain string.
                if (delegate.useDeclarativeAPIs() && !"getIfPresent".equals(call.getName().asString()) && !"getObject".equals(call.getName().asString())) {
                    call.addArgument(new NameExpr("pega"));
                }
                call.addArgument(calculatePropertyReferenceChainAsString(suffixes, reference.getPrefix(), false));
                // ignoreDeclarative adds a trailing true only in this branch.
                if (ignoreDeclarative) {
                    call.addArgument(new BooleanLiteralExpr(true));
                }
            }
        } else {
            call.setScope(new NameExpr("pega"));
            call.setName(targetType.accept(COMPLEX_PROP_REF_CALCULATOR));
            // The arguments are the chain string, the property-reference array, the page, false,
            // and the access's checked flag.
            call.addArgument(calculatePropertyReferenceChainAsString(suffixes, reference.getPrefix(), false));
            call.addArgument(createPropRefArrayFrom(reference));
            call.addArgument(prefix);
            call.addArgument(new BooleanLiteralExpr(false));
            call.addArgument(new BooleanLiteralExpr(fieldAccess.isChecked()));
            if (slfLog.isDebugEnabled()) {
                slfLog.debug(String.format("Fall back to generate call=%s for targetType=%s", call, targetType));
            }
            // A VALUE target returns at once with getObjectValue chained on, so it gets neither
            // the trailing boolean nor the getPageValue wrap.
            if (ILValueType.VALUE.equals(targetType)) {
                MethodCallExpr getObjValueCall = new MethodCallExpr();
                getObjValueCall.setScope(call);
                getObjValueCall.setName("getObjectValue");
                return getObjValueCall;
            } else {
                // Calls other than getViaPropRef and getStringViaPropRef take one more boolean
                // that mirrors useDeclarativeAPIs.
                if (!"getViaPropRef".equals(call.getName().asString()) && !"getStringViaPropRef".equals(call.getName().asString())) {
                    if (delegate.useDeclarativeAPIs()) {
                        call.addArgument(new BooleanLiteralExpr(true));
                    } else {
                        call.addArgument(new BooleanLiteralExpr(false));
                    }
                }
            }
        }
        // A page-record target wraps whichever fallback call was built, so a direct single-suffix
        // read becomes page.method("...").getPageValue().
        if (targetType instanceof ILPageRecordType) {
            call = new MethodCallExpr(call, "getPageValue");
        }

        return call;
    }


    @Override
    protected Expression generateRead(ILReference reference) {
        // Only the TOP_PAGE keyword produces a call; other keywords and non-keyword references
        // return null.
        if (reference.getResolver() instanceof KeywordReferenceResolver) {
            KeywordReferenceResolver resolver = (KeywordReferenceResolver) reference.getResolver();
            switch (resolver.getName()) {
                case TOP_PAGE:
                    MethodCallExpr call = new MethodCallExpr();
                    call.setScope((Expression) reference.accept(delegate));
                    call.setName("getProperty");
                    // For TOP_PAGE the page name resolves to "Top", so the generated call is
                    // getProperty("Top") on the visited reference.
                    call.addArgument(SafeJavaParser.createStringLiteral(calculatePageNameForPropertyReference(reference, false)));
                    return call;
                default:
            }
        }
        return null;
    }

    private Expression captureTypeAsImmutableInfoEnum(ILFieldAccess fieldAccess) {
        // Each listed scalar maps to its own type constant; any other scalar, text included, maps
        // to TYPE_TEXT.
        if (fieldAccess.getType() instanceof ILScalar) {
            ILScalar scalar = (ILScalar) fieldAccess.getType();
            switch (scalar) {
                case DOUBLE:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_DOUBLE");
                case TRUEFALSE:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_TRUEFALSE");
                case INTEGER:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_INTEGER");
                case DECIMAL:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_DECIMAL");
                case DATE:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_DATE");
                case DATETIME:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_DATETIME");
                case TIMEOFDAY:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_TIMEOFDAY");
                default:
                    return new NameExpr("ImmutablePropertyInfo.TYPE_TEXT");
            }
        }
        // generateRead catches this and falls back to the property-reference call.
        throw new UnsupportedOperationException(String.format("Query Builder does not currently support non ILScalar types. Type received: %s", fieldAccess.getType()));
    }

    @Override
    protected boolean checkIfQualifyForDot(boolean writeSide, int len, ILFieldAccess suffixInfo, String pageName) {
        // False only for a read of a single plain suffix on an unnamed page; for example a read
        // with len 1, no index and pageName "" gives false, while the same read with pageName
        // "Top" gives true.
        return (writeSide || (!writeSide && (len > 1 || suffixInfo instanceof IndexedPropertyAccess)) || !"".equals(pageName));
    }

    @Override
    protected String calculatePageNameForPropertyReference(ILExpression prefix, boolean isLHS) {
        // Only Top and Parent keyword references get a name; anything else, other keywords
        // included, gives the empty string, which marks the page as unnamed.
        if (prefix instanceof ILReference) {
            ILReference ref = (ILReference) prefix;
            if (ref.getResolver() instanceof KeywordReferenceResolver) {
                KeywordReferenceResolver resolver = (KeywordReferenceResolver) ref.getResolver();
                switch (resolver.getName()) {
                    case TOP_PAGE:
                        return "Top";
                    case PARENT_PAGE:
                        return "Parent";
                    default:
                }
            }
        }
        return "";
    }

    @Override
    public Expression generateRead(ILExpression expression) {
        return super.generateRead(expression);
    }

    public ExpressionStmt generateWrite(ILAssignment fieldAssignment) {
        Sink target = fieldAssignment.getTarget();

        //the address is a temporary wrapping and needs to be unwrapped
        if (target instanceof ILFieldAddress) {
            target = (Sink) ((ILFieldAddress) target).getValue();
        }

        //toss all list and group assignments ( all, not just appends) to the setValue method
        if (target instanceof ILFieldAccess && (target.getType() instanceof ILListType || target.getType() instanceof ILGroupType)) {
            return generateCollectionWrite((ILFieldAccess) target, fieldAssignment.getValue());
        } else {
            // Plain field accesses are used as they are; indexed accesses are wrapped with their
            // selector hint, and any other sink leaves null for the unwrapper.
            ILFieldAccess targetAsFieldLike = null;
            if ((target instanceof ILFieldAccess)) {
                targetAsFieldLike = ((ILFieldAccess) target);
            } else if (target instanceof ILIndexedAccess) {
                // SELECTOR_EXPRESSION is tested first, so it wins when both hints are present.
                if (target.hasHint(ILExpression.CompilerHints.SELECTOR_EXPRESSION)) {
                    targetAsFieldLike = new IndexedPropertyAccess((ILIndexedAccess) target, ILExpression.CompilerHints.SELECTOR_EXPRESSION);
                } else if (target.hasHint(ILExpression.CompilerHints.SELECTOR_INSERT)) {
                    targetAsFieldLike = new IndexedPropertyAccess((ILIndexedAccess) target, ILExpression.CompilerHints.SELECTOR_INSERT);
                } else {
                    targetAsFieldLike = new IndexedPropertyAccess((ILIndexedAccess) target);
                }
            }

            // The unwrapper splits the target into the page prefix and the chain of suffix
            // accesses used by every argument below.
            PageReferenceChainUnwrapper reference = new PageReferenceChainUnwrapper(targetAsFieldLike);
            List<ILFieldAccess> suffixes = reference.getSuffix();
            ILExpression prefix = reference.getPrefix();

            MethodCallExpr call = new MethodCallExpr();

            // The argument order is the chain string built in write mode, the property-reference
            // array, the page, the value, the entry code, false, and the validate flag.
            call.setScope(new NameExpr("pega"));
            call.setName("setViaPropRef");
            call.addArgument(calculatePropertyReferenceChainAsString(suffixes, prefix, true));
            call.addArgument(createPropRefArrayFrom(reference));
            call.addArgument((Expression) reference.getPrefix().accept(delegate));


            // Platform assignment optimizations may rewrite the value before the delegate visits
            // it.
            ILExpression value = JavaParserHelper.applyPlatformAssingnmentOptimizations(target, fieldAssignment.getValue());

            Expression exValue = (Expression) value.accept(delegate);
            // A null literal is written as an empty string literal, so the setter never receives
            // null.
            if (exValue instanceof NullLiteralExpr) {
                exValue = SafeJavaParser.createStringLiteral("");
            }
            call.addArgument(exValue);

            StringLiteralExpr entryCode = null;
            // The entry code is read from the assignment's original target, not the unwrapped one;
            // when it is null a fixed default literal is used.
            if (fieldAssignment.getTarget().getEntryCode() != null) {
                entryCode = SafeJavaParser.createStringLiteral(fieldAssignment.getTarget().getEntryCode());
            } else {
                entryCode = SafeJavaParser.createStringLiteral("s?N");
            }
            call.addArgument(entryCode);


            call.addArgument(new BooleanLiteralExpr(false));

            boolean validate = fieldAssignment.isChecked();
            call.addArgument(new BooleanLiteralExpr(validate));
            return new ExpressionStmt(call);
        }
    }

    private ExpressionStmt generateCollectionWrite(ILFieldAccess target, ILExpression source) {
        MethodCallExpr call = new MethodCallExpr();
        // The target is generated with the left-hand flag set, and setValue is called on that
        // result with the generated source.
        call.setScope(generateRead(target, target.getType(), true));
        call.setName("setValue");
        call.addArgument(generateRead(source));
        return new ExpressionStmt(call);
    }


    private void appendPropertyRefernceParts(ILFieldAccess from, List<Expression> to) {
        // The name must be an ILConstant holding a String, or the casts throw; each suffix adds
        // exactly two entries, its name and then its selector or an empty string.
        to.add(SafeJavaParser.createStringLiteral((String) ((ILConstant) from.getName()).getValue()));

        if (from instanceof IndexedPropertyAccess) {
            ILExpression selector = ((IndexedPropertyAccess) from).getSelector();
            // A constant selector without the SELECTOR_EXPRESSION hint is converted with false;
            // dynamic or hinted selectors use true.
            if (!from.hasHint(ILExpression.CompilerHints.SELECTOR_EXPRESSION) && selector instanceof ILConstant) {
                to.add(selectorToStringExpression(selector, false));
            } else {
                to.add(selectorToStringExpression(selector, true));
            }
        } else {
            to.add(new StringLiteralExpr(""));
        }
    }

    /**
     * The array layout is page name, empty string, then a name and selector pair per suffix, so n
     * suffixes give 2 + 2n entries; for Top with plain suffixes A and B it is {"Top", "", "A", "",
     * "B", ""}.
     */
    Expression createPropRefArrayFrom(PageReferenceChainUnwrapper chain) {
        List<ILFieldAccess> suffixes = chain.getSuffix();
        NodeList<Expression> propRef = new NodeList<>();
        propRef.add(SafeJavaParser.createStringLiteral(calculatePageNameForPropertyReference(chain.getPrefix(), true)));
        propRef.add(new StringLiteralExpr(""));
        for (int i = 0; i < suffixes.size(); i++) {
            appendPropertyRefernceParts(suffixes.get(i), propRef);
        }

        // A static reference is used only when the bridge supports constants and every entry is a
        // string literal; a computed selector forces the array inline.
        boolean useStaticRef = delegate.getBridge().supportsPropertyReferenceConstants();

        if (useStaticRef) {
            for (Expression expr : propRef) {
                if (!(expr instanceof StringLiteralExpr)) {
                    useStaticRef = false;
                    break;
                }
            }
        }
        NodeList<ArrayCreationLevel> level = new NodeList<>();
        level.add(new ArrayCreationLevel());
        // This builds the expression new String[]{...} from the collected entries.
        ArrayCreationExpr arrayExpr = new ArrayCreationExpr(new ClassOrInterfaceType("String"), level, new ArrayInitializerExpr(propRef));


        if (useStaticRef) {
            // The name comes from the array's source text, and the array is registered with the
            // interconnect type before the null check, so a null name still registers it and the
            // inline array is returned.
            String varname = delegate.getBridge().createStaticReferenceFor(arrayExpr.toString());
            PropertyReference reference = delegate.lookupInterConnectType(PropertyReference.class);
            reference.addReferenceForClass(arrayExpr, varname, "String []");
            if (varname != null) {
                return new NameExpr(varname);
            }
        }
        //if any of the parts is variable, or unable to conjure up a var name, generate it directly into the body
        return arrayExpr;
    }

    private Expression createQueryRefFrom(ILType targetType, List<ILFieldAccess> suffixes) {
        QueryReference reference = delegate.lookupInterConnectType(QueryReference.class);

        // The query chain starts from FUAUtil.createQueryBuilder() and is extended by the
        // interconnect type for this target type and suffix chain.
        MethodCallExpr buildQuery = reference.getQuery(new MethodCallExpr(new NameExpr("FUAUtil"), "createQueryBuilder"), targetType, suffixes);
        // The query is hoisted for unit generation or when the bridge supports constants; it is
        // registered before its name is returned, and the name is not checked for null here.
        if (delegate.unitGeneration || delegate.getBridge().supportsPropertyReferenceConstants()) {
            String varname = delegate.getBridge().createStaticQueryReferenceFor(buildQuery.toString());
            reference.addQueryReference(targetType, suffixes, varname);

            return new NameExpr(varname);
        }
        return buildQuery;
    }

    private boolean cannotUseQueryApi(ILType targetType) {
        // The visitor rejects every type by default and accepts scalars, page records, cell
        // records and, among platform records, only the date record.
        return targetType.accept(new DefaultActionTypeVisitor<Boolean>() {
            @Override
            protected Boolean handle(ILType type) {
                return true;
            }

            @Override
            public Boolean visit(ILScalar scalar) {
                return false;
            }

            @Override
            public Boolean visit(ILPlatformRecordType platformRecordType) {
                return !PlatformRecords.DATE_RECORD.equals(targetType);
            }

            @Override
            public Boolean visit(ILPageRecordType pageRecordType) {
                return false;
            }

            @Override
            public Boolean visit(ILCellRecordType cellRecordType) {
                return false;
            }
        });
    }

    private boolean useQueryAPI(ILType targetType, ILFieldAccess fieldAccess, int size, boolean isLHS) {
        boolean disabledPropertyQuery = delegate.getBridge().isPropertyQueryDisabled();
        // This initial value decides only when property query is disabled, allowing just scalars
        // and the date record; otherwise the visitor decides, which also admits page and cell
        // records.
        boolean doNotUseQueryApi = !(targetType instanceof ILScalar) && !PlatformRecords.DATE_RECORD.equals(targetType);
        if (!disabledPropertyQuery) {
            doNotUseQueryApi = cannotUseQueryApi(targetType);
        }
        if (doNotUseQueryApi) {
            return false;
        }

        // A Top or Parent reference, or a special selector anywhere in the access, rules out the
        // query path.
        if (containsTopOrParent(fieldAccess)) {
            return false;
        }
        if (containsSpecialSelector(fieldAccess)) {
            return false;
        }

        // A record indexed through a text-to-other type conversion throws instead of returning
        // false, so generateRead cannot fall back in that case.
        if (fieldAccess.getRecord() instanceof ILIndexedAccess) {
            ILIndexedAccess indexedAccess = (ILIndexedAccess) fieldAccess.getRecord();
            ILExpression selector = indexedAccess.getSelector();
            if (selector instanceof ILTypeConvert) {
                ILTypeConvert selectorConvert = (ILTypeConvert) selector;
                if (selectorConvert.getSource().getType() == ILScalar.TEXT) {
                    throw new UnsupportedOperationException("Query Resolver can't handle PropertyList with subscript of text to integer type convert");
                }
            }
        }
        // For a single-suffix read, non-text or unchecked targets qualify, and a checked text
        // target qualifies only when declarative APIs are on, asked of the delegate when query is
        // enabled and of the bridge otherwise; all other shapes qualify only when unchecked.
        if (size == 1 && !isLHS && !fieldAccess.hasHint(ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF)) {
            return targetType != ILScalar.TEXT || !fieldAccess.isChecked() || (!disabledPropertyQuery ? delegate.useDeclarativeAPIs() : delegate.getBridge().useDeclarativeAPIs());
        } else {
            return !fieldAccess.isChecked();
        }
    }

    private boolean containsSpecialSelector(ILFieldAccess fieldAccess) {
        return fieldAccess.accept(new SpecialSelectorDetectingVisitor());
    }

    private boolean containsTopOrParent(ILFieldAccess fieldAccess) {
        return fieldAccess.accept(new TopOrParentDetectingVisitor());
    }
}
