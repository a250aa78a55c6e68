/*
 * Holds the injected interconnects keyed by class. It returns one of them by its class, or runs
 * all of them over a generated class and gathers their imports.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class JavaInterconnectRegistry {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<Class, JavaInterconnect> interconnectors;

    @Inject
    public JavaInterconnectRegistry(Map<Class, JavaInterconnect> interconnectors) {
        this.interconnectors = interconnectors;
    }

    /**
     * The cast to T is unchecked, so a value mapped under the wrong key only fails where the
     * caller uses the result.
     */
    public <T> T lookup(Class<T> interconnectType) {
        JavaInterconnect interconnect = interconnectors.get(interconnectType);
        if (interconnect == null) {
            throw new IllegalArgumentException("Unknown interconnect " + interconnectType);
        }
        return (T) interconnect;
    }

    /**
     * Each hook gets the same declarations in the map's iteration order. Later hooks see the
     * earlier hooks' changes, and the set holds one copy of any import that is returned twice.
     */
    public Set<ImportDeclaration> post(ClassOrInterfaceDeclaration clazz, ConstructorDeclaration ctorDeclaration, MethodDeclaration mainMethod) {
        Set<ImportDeclaration> declaredImports = new HashSet<>();
        for (JavaInterconnect interconnect : interconnectors.values()) {
            declaredImports.addAll(interconnect.post(clazz,ctorDeclaration,mainMethod));
        }
        return declaredImports;
    }
}
