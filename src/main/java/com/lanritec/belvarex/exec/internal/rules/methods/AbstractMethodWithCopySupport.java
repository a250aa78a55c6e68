package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Base for step methods whose result can also be copied into a "CopyTo" property; subclasses opt
 * in by overriding isCopySupported.
 */
public abstract class AbstractMethodWithCopySupport implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractMethodWithCopySupport.java 90851 2014-05-26 19:15:43Z BrookeHallam $");

  private static final LogHelper oLog = new LogHelper(AbstractMethodWithCopySupport.class);

  /**
   * Copy is off by default, so the copy helpers generate nothing unless a subclass returns true
   * here.
   */
  protected boolean isCopySupported()
  {
    return false;
  }
  /**
   Generate the code for a copy operation, based on the "CopyTo" parameter of the activity method parameters passed in.

   @param aContext Activity assembly data.
   @param aCopyFrom A property whose value will be transferred to the property specified by the "CopyTo" parameter.
   */
  protected void generatePropertyCopy(ActivityAssemblerContext aContext, ClipboardProperty aCopyFrom)
  {
    // A step without a "CopyTo" parameter gives null here, which the overload below treats as no
    // copy.
    ClipboardProperty copyTo = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent("CopyTo");

    generatePropertyCopy(aContext, copyTo, aCopyFrom);
  }

  /**
   Generate the code for a copy operation.

   @param aContext Activity assembly data.
   @param aCopyTo A property whose expression value will be the destination of the property copy operation.
   @param aCopyFrom A property whose value will be transferred to the property specified by aCopyTo.
   */
  protected void generatePropertyCopy(ActivityAssemblerContext aContext, ClipboardProperty aCopyTo, ClipboardProperty aCopyFrom)
  {
    // Nothing is generated when copying is unsupported or no destination property was given.
    if ( ! isCopySupported() || aCopyTo == null)
    {
      return;
    }
    // if CopyTo property is specified and has a non-blank value

    String copyToExpression = aCopyTo.getStringValue();

    // A blank destination expression means the user left CopyTo empty, so no set statement is
    // emitted.
    if (StringUtils.isBlank(copyToExpression))
    {
      return;
    }

    // generate code to copy value from the from parameter to the "CopyTo" parameter
    aContext.mFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(aCopyTo, aCopyFrom, aContext.mFUA));
  }

}
