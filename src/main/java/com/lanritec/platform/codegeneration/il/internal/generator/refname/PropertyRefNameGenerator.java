/*
 * Produces the reference name of a property as a string expression rather than code that reads its
 * value. The inherited read logic splits a reference into a page prefix and a list of suffix
 * accesses. generateRead hands both to calculatePropertyReferenceChainAsString, and the overrides
 * here choose the page name and let every suffix qualify for dot form. The page name comes from an
 * anonymous visitor over the prefix that handles keyword references, page directory entries and
 * data page calls, and defers anything else to the base visitor.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.refname;

import com.github.javaparser.ast.expr.Expression;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.internal.PageReferenceChainUnwrapper;
import com.lanritec.platform.codegeneration.il.internal.generator.AbstractPropertyReadGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.DataPageDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;

import java.util.List;

public class PropertyRefNameGenerator extends AbstractPropertyReadGenerator {

  /**
   * Registering the version with the revision number
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");


  public PropertyRefNameGenerator(JavaCodeGenerator delegate) {
    super(delegate);
  }

  @Override
  protected Expression generateRead(ILFieldAccess fieldAccess, ILType targetType, boolean isLHS,
      PageReferenceChainUnwrapper reference, List<ILFieldAccess> suffixes, boolean ignoreDeclarative) {
    // The same string form is produced whatever the target type, write side or declarative flag.
    return calculatePropertyReferenceChainAsString(suffixes, reference.getPrefix(), false);
  }

  @Override
  protected Expression generateRead(ILReference reference) {
    // A bare reference with no field access has no name form here and fails at once.
    throw new UnsupportedOperationException("Use case is unknown at this moment so make it unsupported.");
  }

  @Override
  protected boolean checkIfQualifyForDot(boolean writeSide, int len, ILFieldAccess suffixInfo, String pageName) {
    // Returns true for any arguments, so every suffix is treated as eligible for dot form.
    return true;
  }

  @Override
  protected String calculatePageNameForPropertyReference(ILExpression prefix, boolean isLHS) {
    return prefix.accept(new ExceptionThrowingNodeVisitor<String>(){
      @Override
      public String visit(ILReference refrence) {
        if( !(refrence.getResolver() instanceof KeywordReferenceResolver)) {
          throw new UnsupportedOperationException();
        }
        KeywordReferenceResolver resolver = (KeywordReferenceResolver) refrence.getResolver();
        switch(resolver.getName()) {
          case STEP_PAGE:
            // The step page maps to an empty page name, while the top, parent and primary keywords
            // map to fixed words.
            return "";
          case TOP_PAGE:
            return "Top";
          case PARENT_PAGE:
            return "Parent";
          case PRIMARY_PAGE:
            return "Primary";
        }
        // Keywords not handled above, and non-keyword references checked earlier, never yield a
        // name from this visitor.
        return super.visit(refrence);
      }

      @Override
      public String visit(ILFieldAccess fieldAccess) {
        // Only entries of a page directory record are named here. A constant name is used as is,
        // so a constant "Customer" gives "Customer", and a name taken from a parameter record
        // gives an empty page name.
        if (fieldAccess.getRecord().getType() instanceof ILPageDirectoryRecordType) {
          ILExpression nameExpr = fieldAccess.getName();
          if (nameExpr instanceof ILConstant) {
            return (String)((ILConstant)nameExpr).getValue();
          } else if (nameExpr instanceof ILFieldAccess) {
            ILType nameRecordType = ((ILFieldAccess)nameExpr).getRecord().getType();
            if (nameRecordType instanceof ILParamRecordType) {
              return "";
            }
          }
        }
        return super.visit(fieldAccess);
      }

      @Override
      public String visit(ILFunctionCall functionCall) {
        ILFunctionDescriptor descriptor = functionCall.getDescriptor();
        if(descriptor instanceof DataPageDescriptor) {
          // A data page call is named by its descriptor's name; other function calls go to the
          // base visitor.
          return ((DataPageDescriptor)descriptor).getName();
        }
        return super.visit(functionCall);
      }
    });
  }

}
