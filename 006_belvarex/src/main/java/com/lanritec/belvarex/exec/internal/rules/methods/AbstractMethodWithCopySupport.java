/*
 * Base for step methods whose generated code can also copy a value into the destination property
 * named by the step's CopyTo parameter. Subclasses pass the source property to
 * generatePropertyCopy. Code is emitted only when the subclass overrides isCopySupported to return
 * true and a non-blank CopyTo expression exists; otherwise the copy request produces nothing.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

public abstract class AbstractMethodWithCopySupport implements ExecuteStepMethod
{
    public static final String      COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
    public static final String      VERSION   = ModuleVersion.register("$Id: AbstractMethodWithCopySupport.java 0 2019-10-10 14:59:02Z - $");
    private final static LogHelper  oLog      = new LogHelper(AbstractMethodWithCopySupport.class);

    /**
     * Off by default; a subclass must return true before generatePropertyCopy emits anything.
     */
    protected boolean isCopySupported()
    {
        return false;
    }

    protected void generatePropertyCopy(ActivityAssemblerContext aContext, ClipboardProperty aCopyFrom)
    {
        // getIfPresent may yield null when the step has no CopyTo parameter, which the overload
        // below treats as nothing to copy.
        ClipboardProperty copyTo = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent("CopyTo");
        generatePropertyCopy(aContext, copyTo, aCopyFrom);
    }

    /**
     * This method generates code to copy value from the Copy From property to the Copy To property.
     */
    protected void generatePropertyCopy(ActivityAssemblerContext aContext, ClipboardProperty aCopyTo, ClipboardProperty aCopyFrom)
    {
        // only generate code if copy is supported by the method, and has destination property defined
        if (!isCopySupported() || (aCopyTo == null)) { return; }
        String copyToExpression = aCopyTo.getStringValue();
        // A CopyTo parameter that holds only whitespace produces no code either.
        if (StringUtils.isBlank(copyToExpression)) { return; }
        // The model helper builds the property-set statement from both properties, and it is
        // appended to the step's generated code.
        aContext.mFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(aCopyTo, aCopyFrom, aContext.mFUA));
    }
}
