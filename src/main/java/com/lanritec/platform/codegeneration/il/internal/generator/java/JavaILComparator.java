package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.visitor.CloneVisitor;
import com.github.javaparser.ast.visitor.Visitable;
import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.GeneratedCodeMismatchException;
import com.lanritec.platform.codegeneration.il.ILELBridge;

/**
 * Utility class for comparing IL language generated java code against
 * classically generated java code to identify instances where the
 * IL language generates different semantic behavior versus the
 * original EL language.
 * 
 * Since the differences may be generated either for newly introduced
 * variables (A vs A1), for the reordering or literals, or for compound
 * expression behavior, we have to do normalization of the code before
 * doing the comparison
 * 
 *
 */
public class JavaILComparator {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private JavaILComparator() {}

  /**
   * Check if two sets of nodes are equivalent, returning a string mismatch
   * report if they are not equal, and null if they are equal.
   * 
   * @param ilJava     the generated IL form
   * @param elJava     the EL generated form
   * @param bridge     the bridge used while normalizing both forms
   * @return the mismatch report or null if equal
   */
  public static String generateReportIfNotEquivalent(Node ilJava, Node elJava, ILELBridge bridge) {
    // Treats any name ending in a digit as a generated variable to be renamed, so A1 and A compare
    // equal after normalization; a user name such as total2 is renamed too.
    Predicate<String> rewriteVar = new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        return Character.isDigit(input.charAt(input.length() - 1));
      }
    };
    
    // The IL tree is cloned before normalizing so the caller's tree is left unchanged; the EL tree
    // on the next line gets no clone, so the caller must not rely on it afterwards.
    Visitable normalizedIL = ilJava.accept(new CloneVisitor(), null);
    normalizedIL = normalizedIL.accept(new TranslatedCodeNormalizer(rewriteVar, bridge), null);
    Visitable normalizedEL = elJava.accept(new TranslatedCodeNormalizer(rewriteVar, bridge), null);
     
    // Equivalence is judged on printed source text only, so differences in formatting or comments
    // left by the printer count as mismatches.
    if(!normalizedIL.toString().equals(normalizedEL.toString())) {
      return createMismatchReport(normalizedIL, normalizedEL);
    } else {
      return null;
    }
    
  }
  
  /**
   * Throws only when the normalized forms differ; equal forms return normally.
   */
  public static void genExceptionIfNotEqual(Node ilJava, Node elJava, ILELBridge bridge) throws GeneratedCodeMismatchException {
    String report = generateReportIfNotEquivalent(ilJava, elJava, bridge);
    if(report != null) {
      throw new GeneratedCodeMismatchException(report);
    }
    
  }
  
  private static String createMismatchReport(Visitable normalizedIL, Visitable normalizedEL) {
    StringBuilder b = new StringBuilder();
    String il = normalizedIL.toString();
    String el = normalizedEL.toString();
    b.append(System.lineSeparator());
    b.append("IL: ").append(il).append(System.lineSeparator());
    b.append("EL: ").append(el).append(System.lineSeparator());
    // Four spaces line up the caret row under the text after the "IL: " and "EL: " prefixes.
    b.append("    ");
    // The caret line runs to the longer string, and past the end of the shorter one every position
    // is marked, e.g. "a+b" against "a+bc" gives three spaces then one caret.
    for(int i=0;i<Math.max(il.length(),el.length()); ++i) {
      char ilc = i < il.length() ? il.charAt(i) : '\0';
      char elc = i < el.length() ? el.charAt(i) : '\0';
      if(ilc != elc) {
        b.append('^');
      } else {
        b.append(' ');  
      }
    }
    b.append(System.lineSeparator());
    
    return b.toString();
  }
}
