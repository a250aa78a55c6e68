/*
 * Assembles the generated Java for a step with a repeating list of name and expression rows,
 * processed in list order. A row with a blank name has its expression emitted for its side effects
 * only. A row with a name emits a property set, then an optional copy of that property to the
 * row's CopyTo target. The copy goes through the inherited generatePropertyCopy, which acts only
 * because this class enables copy support.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

import java.util.Iterator;

/**
Activity method assembler that evaluates each row of expressions, setting the named property where one is given.
*/

public class MethodCollectionCallFunction extends AbstractMethodWithCopySupport
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodCollectionCallFunction.java 90851 2014-05-26 19:15:43Z BrookeHallam $");

  private static final LogHelper oLog = new LogHelper(MethodCollectionCallFunction.class);

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler fua = aContext.mFUA;

    if (fua.isEditing() && ! ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
    {
      return;
    }

    Iterator<ClipboardProperty> it = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

    // process each row of params

    while (it.hasNext())
    {
      ClipboardPage params = it.next().getPageValue();
      ClipboardProperty lhs = params.getProperty("PropertiesName");
      ClipboardProperty rhs = params.getProperty("PropertiesValue");

      if (StringUtils.isBlank(lhs.getStringValue()))
      {
        String expression = rhs.getStringValue();
        CodeGenerator code = fua.translateExpression(expression, rhs, fua.getStringCodeGenerator(), false);

        // CRLF and lone CR are turned into LF, and each later line gets a comment prefix, so a
        // multi-line expression stays commented. For example, a\r\nb becomes // Expression: a and
        // // b.
        fua.addCode( "// Expression: ").append(expression.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\n// ")).append('\n');

        {
          String primary = code.getPrimary();

          if (!StringUtils.isBlank(primary))
          {
            fua.addCode(primary);
          }
        }

        {
          String tertiary = code.getTertiary();

          // The tertiary code becomes a statement only when it is non-blank, assembled without
          // unresolved errors, and more than a bare variable name, since a lone name followed by a
          // semicolon is not a valid Java statement.
          if (!StringUtils.isBlank(tertiary) && ! code.getHasUnresolvedAssemblyError() &&  ! code.isTertiaryVariableNameOnly())
          {
            fua.addCode(tertiary).append(";\n");
          }
        }

      }
      else
      {
        // assume object, do set
        fua.addCode(fua.generateJavaForPropertySet(lhs, rhs));

        fua.addCode("\n");

        ClipboardProperty copyTo = params.getIfPresent("CopyTo");

        // The property just set is the copy source. A missing or blank CopyTo makes
        // generatePropertyCopy return without emitting anything.
        this.generatePropertyCopy(aContext, copyTo, lhs);
      }
    }
  }

  /**
   * Copying to a "CopyTo" property is supported by this method.
   *
   * @return true
   */
  @Override
  protected boolean isCopySupported()
  {
    // Without this override the inherited false would make generatePropertyCopy skip every CopyTo.
    return true;
  }

}
