/*
 * Turns an IL unit into a JavaParser CompilationUnit that holds one public class. The class is
 * named after the given class name, or "empty", and extends the type the subclass supplies. build
 * sets the delegate's unitGeneration flag and then adds members in order: the constructor, the
 * protected evaluate method, one private method per local function and an optional getErrorList
 * method. Last, it puts the static ruleTracer field at position 0. Method bodies come from
 * visiting IL bodies with the delegate, and Java types come from the delegate's type translator.
 * The imports are the subclass's list plus whatever the delegate's javaInterconnect returns after
 * it sees the finished class.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.ReferenceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionDefinition;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.types.records.ILExceptionType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build a JavaParser Compilation Unit out of a given IL AST.
 *
 */
@SuppressWarnings("unchecked")
public abstract class CompilationUnitBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Our delegate */
    protected JavaCodeGenerator delegate;

    /**
     * Any custom imports that we need to make available for generated code.
     */
    private static final List<String> standardImports = Arrays.asList(
      "com.lanritec.ibm.icu.math.BigDecimal",
      "com.lanritec.belvarex.priv.PegaAPI",
      "com.lanritec.belvarex.priv.EvaluateFunction",
      "com.lanritec.belvarex.priv.FUAUtil",
      "com.lanritec.belvarex.priv.FUAUtil.C2VOp",
      "com.lanritec.belvarex.priv.tracer.RuleTraceInfo",
      "com.lanritec.belvarex.pub.clipboard.ClipboardPage",
      "com.lanritec.belvarex.pub.clipboard.ClipboardProperty",
      "com.lanritec.belvarex.pub.context.PRStackFrame",
      "com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo",
      "com.lanritec.belvarex.pub.dictionary.PropertyInfo",
      "com.lanritec.belvarex.pub.runtime.ParameterPage",
      "com.lanritec.belvarex.pub.runtime.PublicAPI",
      "com.lanritec.platform.coreassemblers.when.AbstractWhen",
      "com.lanritec.platform.executionengine.intrinsic.PageListUtility",
      "com.lanritec.platform.executionengine.runtime.Aspect",
      "com.lanritec.platform.executionengine.runtime.Loadtime",
      "com.lanritec.platform.executionengine.runtime.RuleDispatcher",
      "com.lanritec.platform.executionengine.runtime.RuleDispatcher.StackBehavior",
      "com.lanritec.platform.executionengine.runtime.RuleHandle",
      "com.lanritec.platform.executionengine.runtime.RuleHandleFactory",
      "com.lanritec.platform.executionengine.runtime.Runtime",
      "java.util.Date"
    );

    /**
     * Each name in standardImports becomes a non-static, single-type import. Then one non-static
     * on-demand import of the util package is appended, because the last constructor flag is
     * isAsterisk. The result therefore has one more entry than standardImports. A new list is
     * built on each call, and build does not call this method itself.
     */
    protected List<ImportDeclaration> getStandardImportDeclarations()
    {
        List<ImportDeclaration> standardImportDeclarations = standardImports.stream()
                .map( s -> new ImportDeclaration(new Name(s), false, false)).collect(Collectors.toList());
        // allows us to invoke any of the static util methods in pega.util without having to import
        // each individual class
        standardImportDeclarations.add( new ImportDeclaration(new Name("com.lanritec.belvarex.pub.util"), false, true));

        return standardImportDeclarations;
    }

    private static final Logger slf4jLog = LoggerFactory.getLogger(CompilationUnitBuilder.class );

    /**
     * The delegate is shared state. build writes its unitGeneration flag and reads its
     * javaInterconnect, and every generated body and type comes from visiting IL nodes with the
     * delegate or its type translator.
     */
    public CompilationUnitBuilder(JavaCodeGenerator delegate)
    {
        this.delegate = delegate;
    }

    public CompilationUnit build(ILUnit ilUnit, boolean isTransient, String className)
    {
        // A null name falls back to "empty". The constructor is built from this same variable, so
        // its name always matches the class name.
        if( className == null)
        {
            className = "empty" ;
        }

        // Mark the delegate as generating a whole unit
        delegate.unitGeneration = true;

        // The package comes from the subclass hook.
        PackageDeclaration packageDeclaration = getPackageDeclaration();
        NodeList<BodyDeclaration<?>> bodyDeclarations = new NodeList<>();

        // Generate the constructor
        ConstructorDeclaration ctorDeclaration = getConstructorDeclaration(className,ilUnit);
        // Members appear in the class in the order they are added to this list: constructor,
        // evaluate, local functions, then getErrorList.
        bodyDeclarations.add(ctorDeclaration);


        // Generate the main method
        MethodDeclaration  mainMethod = generateMainMethod(ilUnit.getMain(), ilUnit.getAspect());
        bodyDeclarations.add(mainMethod);

        // Generate the local functions (if there are any)
        if (ilUnit.getLocalFunctions() != null)
        {

            // Local functions are emitted in the iteration order of the map that getLocalFunctions
            // returns. Each key becomes the name of a private method.
            for (Map.Entry<String, ILFunctionDefinition> entry : ilUnit.getLocalFunctions().entrySet())
            {
                // Generate the a local function
                bodyDeclarations.add(generateLocalMethod(entry.getKey(), entry.getValue()));
            }
        }


        // getErrorList is generated only when the unit declares at least one exception type.
        // Unlike getLocalFunctions, this list is not null-checked, so a null list would throw
        // NullPointerException.
        if(!ilUnit.getExceptionTypes().isEmpty()) {
            bodyDeclarations.add(overrideExceptionList(ilUnit.getExceptionTypes()));
        }


        // Generate the abstract class
        ClassOrInterfaceType abstractClassDeclaration = getAbstractClassDeclaration();

        // The arguments, in order, are: public modifier, no annotations, false meaning a class
        // rather than an interface, the name, no type parameters, an extended-types list holding
        // only the subclass's base type, no implemented types, and the members.
        ClassOrInterfaceDeclaration classDeclaration =  new ClassOrInterfaceDeclaration(
                                                                                        EnumSet.of(Modifier.PUBLIC),
                                                                                        new NodeList<>(),
                                                                                        false,
                                                                                        new SimpleName(className),
                                                                                        new NodeList<>(),
                                                                                        NodeList.nodeList(abstractClassDeclaration),
                                                                                        new NodeList<>(),
                                                                                        bodyDeclarations
                                                                                    );
        // put the runtime tracer field at the top of the class
        classDeclaration.getMembers().add(0, getTracerDeclaration(ilUnit));
        List<TypeDeclaration<?>> classDeclarations = new ArrayList<>();
        classDeclarations.add(classDeclaration);

        /* Collect the declared imports plus those required by the interconnect */
        List<ImportDeclaration> declaredImports = getImportDeclarations();
                                // post runs only after the class is fully assembled, so it sees
                                // the final constructor and evaluate method. Its imports are
                                // appended after the declared ones, and no duplicates are removed
                                // here.
                                declaredImports.addAll(delegate.javaInterconnect.post(classDeclaration, ctorDeclaration, mainMethod));
        NodeList<ImportDeclaration> imports = NodeList.nodeList(declaredImports);
        NodeList<TypeDeclaration<?>> decls = NodeList.nodeList(classDeclarations);

        // The trailing null leaves the compilation unit without a module declaration.
        return new CompilationUnit(packageDeclaration,
                                   imports,
                                   decls,
                                   null);
    }

    /**
     * Generates the main(evaluate) method.
     * @param ilFunctionDefinition the main function definition
     * @param aspect the aspect corresponding to Model code, Action Code etc
     * @return the evaluate method declaration
     */
    protected MethodDeclaration generateMainMethod(ILFunctionDefinition ilFunctionDefinition, Aspect aspect)
    {
        /* Create the parameter list for the primary evaluate method.
            protected T evaluate (final Runtime runtime, ClipboardPage myStepPage, final ParameterPage params) { ... }
         */
        List<Parameter> parameters = new ArrayList<>();

        // Add the 'final Runtime runtime' parameter
        parameters.add( new Parameter(EnumSet.of(Modifier.FINAL),
                new ClassOrInterfaceType("Runtime"),
                new SimpleName("runtime")));



        // Add the ‘ClipboardPage myStepPage’
        if (aspect == Aspect.Model)
        {
            // For the Model aspect the step page parameter is not final.
            parameters.add( new Parameter(new ClassOrInterfaceType("ClipboardPage"),
                    new SimpleName("myStepPage")));
        }
        else
        {
            // Every aspect other than Model gets a final step page, like the runtime and params
            // parameters.
            parameters.add( new Parameter(EnumSet.of(Modifier.FINAL),
                    new ClassOrInterfaceType("ClipboardPage"),
                    new SimpleName("myStepPage")));
        }

        // Add the 'final ParameterPage params' parameter
        parameters.add( new Parameter(EnumSet.of(Modifier.FINAL),
                                      new ClassOrInterfaceType("ParameterPage"),
                new SimpleName("params")));

        // Add the ‘PegaAPI pega = runtime.getPega()’
        ClassOrInterfaceType pegaAPIType = new ClassOrInterfaceType("PegaAPI");
        // Builds runtime.getPega() with no arguments as the initializer of a final local. The
        // tools local below is built the same way from runtime.getTools().
        MethodCallExpr pegaCall = new MethodCallExpr();
        pegaCall.setScope(new NameExpr("runtime")) ;
        pegaCall.setName("getPega");
        VariableDeclarator pegaVariableDeclarator = new VariableDeclarator(pegaAPIType, new SimpleName("pega"),pegaCall );
        VariableDeclarationExpr pegaVariableDeclarationExpr =  new VariableDeclarationExpr(pegaVariableDeclarator, Modifier.FINAL );

        // Add the ‘PublicAPI tools = runtime.getTools()’
        ClassOrInterfaceType publicAPIType = new ClassOrInterfaceType("PublicAPI");
        MethodCallExpr toolsCall = new MethodCallExpr();
        toolsCall.setScope(new NameExpr("runtime"));
        toolsCall.setName("getTools");

        VariableDeclarator toolsVariableDeclarator = new VariableDeclarator(publicAPIType, new SimpleName("tools"), toolsCall);
        VariableDeclarationExpr toolsVariableDeclarationExpr =  new VariableDeclarationExpr(toolsVariableDeclarator, Modifier.FINAL );

        //visit the statements of this function definition
        Statement methodBody = (Statement) ilFunctionDefinition.getBody().accept(delegate);

        // The return type is the IL signature's return type run through the delegate's type
        // translator, so the declared type of evaluate varies from unit to unit.
        Type type = ilFunctionDefinition.getSignature().getReturnType().accept(delegate.getJavaTypeTranslator());

        // The method is protected, with the fixed name evaluate and the parameters (runtime,
        // myStepPage, params) in that order.
        MethodDeclaration mainDeclaration = new MethodDeclaration( EnumSet.of(Modifier.PROTECTED),
                                                                  "evaluate",
                                                                   type,
                                                                   NodeList.nodeList(parameters));

        // The cast requires the delegate to turn the IL body into a block. Any other Statement
        // would throw ClassCastException here.
        BlockStmt methodBodyUpdated = (BlockStmt) methodBody;

        // The two locals go in at index 0 and then 1, ahead of the translated statements, so the
        // body can refer to them. Inserting at 1 depends on the first insert having happened
        // already.
        methodBodyUpdated.getStatements().add(0, new ExpressionStmt(pegaVariableDeclarationExpr));
        methodBodyUpdated.getStatements().add(1, new ExpressionStmt(toolsVariableDeclarationExpr));
        mainDeclaration.setBody(methodBodyUpdated);

        return mainDeclaration;
    }

    /**
     * customized main declaration method for local function.
     * @param functionName function name
     * @param ilFunctionDefinition function definition defined by il
     * @return parsed java method declaration created based on functionname and ilfunctionDeclaration
     */



    protected MethodDeclaration generateLocalMethod(String functionName, ILFunctionDefinition ilFunctionDefinition) {
        // Unlike evaluate, a local method takes exactly the IL function's declared parameters, in
        // declaration order. Each is made final and typed through the translator, and no locals
        // are injected into the body.
        List<Parameter> parameters = new ArrayList<>();


        for(ILVariableDeclaration var: ilFunctionDefinition.getParameters()) {
            parameters.add(new Parameter(EnumSet.of(Modifier.FINAL) ,
                    var.getType().accept(delegate.getJavaTypeTranslator()),
                    new SimpleName(var.getName())));
        }

        Type type = ilFunctionDefinition.getSignature().getReturnType().accept(delegate.getJavaTypeTranslator());

        // The method is private and named by the map key that build passes in.
        MethodDeclaration functionDeclaration = new MethodDeclaration(EnumSet.of(Modifier.PRIVATE) ,functionName , type , NodeList.nodeList(parameters));

        Statement methodBody = (Statement) ilFunctionDefinition.getBody().accept(delegate);

        // The same block-cast requirement as in generateMainMethod applies here.
        functionDeclaration.setBody((BlockStmt) methodBody);

        return functionDeclaration;

    }


    /**
     * Builds the declaration that adds a {@code RuleTraceInfo} instance to the generated class.
     * {@code
     * private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(insKey, tracerKeyName,
     * rulesetName, rulesetVersion, updateDateTime);
     * }
     * @return the generated declaration. Never {@code null}.
     */
    protected FieldDeclaration getTracerDeclaration(ILUnit ilUnit)
    {
        // All five constructor arguments are emitted as string literals from the unit's rule
        // metadata. Their order is insKey, tracer key name, ruleset name, ruleset version and
        // update date-time.
        String keyName = ilUnit.getRuleMetadata().getTracerKeyName();

        ClassOrInterfaceType traceInfoInterfaceType = new ClassOrInterfaceType("RuleTraceInfo");
        ObjectCreationExpr newTraceCreation = new ObjectCreationExpr();
        newTraceCreation.setType(traceInfoInterfaceType);
        newTraceCreation.setArguments(NodeList.nodeList(new StringLiteralExpr(ilUnit.getRuleMetadata().getInsKey()),
                new StringLiteralExpr(keyName),
                new StringLiteralExpr(ilUnit.getRuleMetadata().getRulesetName()),
                new StringLiteralExpr(ilUnit.getRuleMetadata().getRuleSetVersion()),
                new StringLiteralExpr(ilUnit.getRuleMetadata().getUpdateDateTime())));

        // The field name ruleTracer is the name that getBaseClassConstructorArgs passes to super,
        // so renaming one means renaming the other.
        VariableDeclarator traceVar = new VariableDeclarator(traceInfoInterfaceType,new SimpleName("ruleTracer") , newTraceCreation);

        return new FieldDeclaration(
                EnumSet.of(Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL),
                traceVar);
    }

    /**
     * Produces public ClassName(final Loadtime loadtime) { super(...); }, where the super
     * arguments come from getBaseClassConstructorArgs.
     */
    protected ConstructorDeclaration getConstructorDeclaration(String generatedClassName,ILUnit ilUnit)
    {
        NodeList<Statement> stmts = new NodeList<>();

        /* Add super(...) with the base class constructor arguments */
        MethodCallExpr call = new MethodCallExpr();
        // super is modelled as an unscoped method call named super, which prints as a super(...)
        // call. It is the constructor's only statement.
        call.setName("super");
        call.setArguments(getBaseClassConstructorArgs(ilUnit));
        stmts.add(new ExpressionStmt(call));


        BlockStmt blockStmt = new BlockStmt(stmts);

        ClassOrInterfaceType loadtimeClassOrInterfaceType = new ClassOrInterfaceType("Loadtime");
        Parameter parameter = new Parameter(EnumSet.of(Modifier.FINAL),loadtimeClassOrInterfaceType,new SimpleName("loadtime") );

        // This is the same null-to-"empty" fallback as in build, so a direct caller passing null
        // still gets a constructor that matches build's default class name.
        if( generatedClassName == null )
        {
            generatedClassName = "empty" ;
        }

        NodeList<AnnotationExpr> annotation = new NodeList<>() ;
        NodeList<TypeParameter> typeparam = new NodeList<>() ;
        NodeList<ReferenceType> ref = new NodeList<>() ;

        // The constructor has no annotations, type parameters or thrown types.
        return new ConstructorDeclaration(EnumSet.of(Modifier.PUBLIC) ,annotation,typeparam, new SimpleName(generatedClassName),NodeList.nodeList(parameter), ref, blockStmt);
    }

    /**
     * By default only the static ruleTracer field is passed to the base constructor. A static
     * field may be referenced inside an explicit super call, unlike instance members.
     */
    protected NodeList<Expression> getBaseClassConstructorArgs(ILUnit ilUnit)
    {
        return NodeList.nodeList(new NameExpr("ruleTracer"));
    }

    /**
     * build calls the package, import and base-type hooks once each, after the members are
     * generated.
     */
    protected abstract PackageDeclaration getPackageDeclaration();
    protected abstract String getPackage();
    protected abstract List<ImportDeclaration> getImportDeclarations();
    protected abstract ClassOrInterfaceType getAbstractClassDeclaration();

    /**
     * Logs each node at error level, together with its parent and that parent's children, or notes
     * that the node has no parent.
     */
    private void logNodeListDetails (List<? extends Node> nodes){
        for (Node n : nodes) {
            if ((n.getParentNode().isPresent())) {
                slf4jLog.error("for Node {}, current parent is {} \n and that parent has the following children: " , n, n.getParentNode() );
                for (Node child : n.getParentNode().get().getChildNodes()) {
                    slf4jLog.error("Child Node {},  " , child);

                }
            } else {
                slf4jLog.error("for Node {}, current parent is null: "  , n);
            }

        }
    }


    /**
     * Generates getErrorList() { return Arrays.asList(new ExceptionDescriptor(...), ...); } with
     * one constructor call per exception type, in list order. For example, errors "A" and "B"
     * produce Arrays.asList(new ExceptionDescriptor("A"), new ExceptionDescriptor("B")).
     */
    private static BodyDeclaration overrideExceptionList(List<ILExceptionType> exceptionTypes) {

        MethodDeclaration bodyDeclaration = new MethodDeclaration();
        bodyDeclaration.setName("getErrorList");
        bodyDeclaration.setModifiers(EnumSet.of(Modifier.PUBLIC));
        // The return type is a single ClassOrInterfaceType whose name text includes the generic
        // argument.
        bodyDeclaration.setType(new ClassOrInterfaceType("List<ExceptionDescriptor>"));

        MethodCallExpr asListCall = new MethodCallExpr();
        // The scope is the unqualified text Arrays, taken from the class's simple name.
        asListCall.setScope(new NameExpr(Arrays.class.getSimpleName()));
        asListCall.setName("asList");
        List<Expression> args = exceptionTypes.stream().map(x -> {
            NodeList<Expression> inputs = NodeList.nodeList(new StringLiteralExpr(x.getError()));
            // A null scope on both the creation and its type prints a plain new
            // ExceptionDescriptor(...).
            ObjectCreationExpr objectCreationExpr = new ObjectCreationExpr( null, new ClassOrInterfaceType(null,"ExceptionDescriptor" ) ,inputs);
            return objectCreationExpr;
        }).collect(Collectors.toList());
        asListCall.setArguments(NodeList.nodeList(args));

        NodeList<Statement> blockStmts = NodeList.nodeList(new ReturnStmt(asListCall));
        BlockStmt blockStmt = new BlockStmt(blockStmts);

        bodyDeclaration.setBody(blockStmt);

        return bodyDeclaration;
    }

}
