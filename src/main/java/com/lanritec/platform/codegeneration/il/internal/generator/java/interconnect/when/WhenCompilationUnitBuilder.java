package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.when;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.CompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * CompilationUnitBuilder for a When rule.
 * This class is responsible for generating the compilation unit for a When rule.
 * It extends the CompilationUnitBuilder class and implements the necessary methods
 * to generate the compilation unit.
 * <p>
 * It handles the specific requirements for a When rule, such as the package name,
 * package declaration, import declarations, and abstract class declaration.
 */
public class WhenCompilationUnitBuilder extends CompilationUnitBuilder
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public WhenCompilationUnitBuilder(JavaCodeGenerator delegate)
    {
        super(delegate);
    }

    @Override
    protected String getPackage()
    {
        // Fixed package, so every When rule class is generated in the same package.
        return "com.belvarex.generated.when";
    }

    @Override
    protected PackageDeclaration getPackageDeclaration()
    {
        return new PackageDeclaration(new Name(this.getPackage()));
    }

    @Override
    protected List<ImportDeclaration> getImportDeclarations()
    {
        // The stream collects into a new list, so addAll below can extend it; Arrays.asList alone
        // would be fixed-size.
        List<ImportDeclaration> importDeclaration = Arrays
                .asList("com.lanritec.platform.coreassemblers.when.AbstractWhen").stream()
                .map(s -> new ImportDeclaration(new Name(s), false, false)).collect(Collectors.toList());
        importDeclaration.addAll(getStandardImportDeclarations());
        return importDeclaration;
    }

    @Override
    protected ClassOrInterfaceType getAbstractClassDeclaration()
    {
        // Must match the simple name of the class imported above, or the generated extends clause
        // will not resolve.
        return new ClassOrInterfaceType("AbstractWhen");
    }
}
