/*
 * Emits Java source for an Obj-Save step, with no validation and no early return. The generated
 * code reads the step page name and turns off the thread's auto-populate setting. It then saves
 * myStepPage either at once or deferred, depending on WriteNow, and restores the prior setting in
 * a finally block. A BadInputException is logged at debug level and any other PRException at error
 * level; neither is rethrown.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodObjSave implements ExecuteStepMethod
{
        // Version info
    private final static String VERSION = ModuleVersion.register
        ("$Id: MethodObjSave.java 51586 2013-04-10 19:40:55Z devthree $");

    public void executeActivityMethod(
        ActivityAssemblerContext aContext
    )
    {
        FirstUseAssembler aFUA = aContext.mFUA;

            // The name of the step page is obtained in Java at runtime.

        aFUA.addCode("String myPageName = myStepPage.getName();\n");

        // parm WriteNow
        ClipboardProperty writeNowRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WriteNow");
        String writenow = writeNowRef.getStringValue();
        // Each flag is normalised through interpretBoolean to the text true or false so it can be
        // pasted into the generated call as a Java literal.
        writenow = (new Boolean(StringUtils.interpretBoolean(writenow))).toString();

        // parm WithErrors
        ClipboardProperty withErrorsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WithErrors");
        String witherrors = withErrorsRef.getStringValue();
        witherrors = (new Boolean(StringUtils.interpretBoolean(witherrors))).toString();

        // parm OnlyIfNew
        ClipboardProperty onlyIfNewRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OnlyIfNew");
        String overwrite = onlyIfNewRef.getStringValue();
        // OnlyIfNew is kept in a variable named overwrite and is passed without inversion as the
        // second argument to save or saveDeferred.
        overwrite = (new Boolean(StringUtils.interpretBoolean(overwrite))).toString();

        // The prior auto-populate state is captured before the try so that the finally block can
        // restore it even when the save throws.
        aFUA.addCode("boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();\n");
        aFUA.addCode("try {\n");
        aFUA.addCode("tools.getThread().setDisableAutoPopulate(true);");

        // Any WriteNow that interpretBoolean maps to false, including one that is not recognised
        // as true, produces a deferred save.
        if ("true".equalsIgnoreCase(writenow)) {
            aFUA.addCode("tools.getDatabase().save(myStepPage, " + overwrite + ", true, " + witherrors + ");\n");
        } else {
            aFUA.addCode("tools.getDatabase().saveDeferred(myStepPage, " + overwrite + ", true, " + witherrors + ");\n");
        }
        aFUA.addCode("} catch (BadInputException bie) {\n");
        aFUA.addCode("if (oLog.isDebugEnabled()) oLog.debug(\"obj-save failed due to an invalid page.\", bie);\n");
        aFUA.addCode("} catch (PRException pre) {\n");
        aFUA.addCode("oLog.error(\"obj-save failed.\", pre);\n");
        aFUA.addCode("} finally {\n");
        aFUA.addCode("tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);");
        aFUA.addCode("}");

    }


}
