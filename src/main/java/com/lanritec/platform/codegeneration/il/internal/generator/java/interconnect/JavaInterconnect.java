/*
 * Defines a hook that adjusts a generated class through its declaration, constructor and main
 * method, and returns the imports its changes need.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Set;

public interface JavaInterconnect {

    /**
     * Returned imports are merged with those of the other hooks by the registry.
     */
    Set<ImportDeclaration> post(ClassOrInterfaceDeclaration clazz,
                                  ConstructorDeclaration ctorDeclaration,
                                  MethodDeclaration mainMethod);

}
