package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.decision;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ExceptionDescriptor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.CompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Code generator for decision rule types.
 * This class is responsible for generating the compilation unit for decision rules.
 * It extends the CompilationUnitBuilder class and implements the necessary methods
 * to generate the compilation unit.
 */
public class DecisionCompilationUnitBuilder extends CompilationUnitBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Decision rule type name; selects the generated package and the abstract base class
    private final Supplier<String> decisionRuleType;

    public DecisionCompilationUnitBuilder(JavaCodeGenerator delegate, Supplier<String> decisionRuleType)
    {
        super(delegate);
        this.decisionRuleType = decisionRuleType;
    }

    @Override
    protected String getPackage()
    {
        // The type name is lower-cased for the package, for example "Table" gives
        // com.belvarex.generated.table; a null supplier value throws NullPointerException.
        return "com.belvarex.generated." + decisionRuleType.get().toLowerCase();
    }

    @Override
    protected PackageDeclaration getPackageDeclaration()
    {
        return new PackageDeclaration(new Name(this.getPackage()));
    }

    @Override
    protected List<ImportDeclaration> getImportDeclarations()
    {
        // The imported base class name must match getAbstractClassDeclaration, for example "Table"
        // imports AbstractTable and extends AbstractTable.
        List<ImportDeclaration> importDeclaration = Arrays.asList("com.lanritec.platform.coreassemblers.decision.Abstract"
                + decisionRuleType.get(), List.class.getCanonicalName(), ExceptionDescriptor.class.getCanonicalName(),
                Arrays.class.getCanonicalName(), Collections.class.getCanonicalName()).stream()
                .map(s -> new ImportDeclaration(new Name(s), false, false)).collect(Collectors.toList());
        importDeclaration.addAll(getStandardImportDeclarations());
        return importDeclaration;
    }

    @Override
    protected ClassOrInterfaceType getAbstractClassDeclaration()
    {
        // Uses the type name as given, without lower-casing, so it matches the imported class
        // name.
        return new ClassOrInterfaceType("Abstract" + decisionRuleType.get());
    }

}
