/*
 * Declares services offered to modules: fixing namespace characters in a name, listing aspects for
 * a class definition, creating a legacy adapter factory, and compiling a named Java source string
 * for a thread.
 */
package com.lanritec.belvarex.generation.external;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterFactory;

import java.util.List;

public interface PRGenProviderForModules {
   public static final String VERSION = "$Id:$";

   String fixNamespaceCharacters(String name);

   /**
    * Callers must handle or declare FirstUseAssemblerException.
    */
   List<String> getAspectsForClass(PRThread prthread, ClassDefinition classdefinition) throws FirstUseAssemblerException;

   LegacyAdapterFactory createLegacyAdapterFactory();

   JavaCompilationResults getCompilationResult(String classNameArg, String sourceCodeArg, PRThread thread, boolean skipAppDatabase);
}
