/*
 * Adapts an executable decision-table container to the function-style invoke contract. Each call
 * creates a new generated instance, runs it as an Activity, and then derives the string result by
 * applying the supplied transformer to the parameter page. Failures other than a missing property
 * are logged and rethrown as a PRRuntimeException that carries the exception class and message.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;

import java.lang.reflect.Constructor;
import java.util.function.Function;

/**
 * This class is a bridge that allows decision tables to be managed as executable actions
 * and then be converted into a simple function-style invokable. This class is <b>deprecated</b>.
 *
 */
@Deprecated
public class LegacyDecisionAspectInvokableRuleContainer extends ExecutableRuleContainer implements InvokableRuleContainer<String> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected static final LogHelper oLog = new LogHelper(LegacyDecisionAspectInvokableRuleContainer.class);

    private Function<ParameterPage, String> mResultTransformer;

    /**
     * Constructor for this container
     */
    public LegacyDecisionAspectInvokableRuleContainer(String aAspect, Constructor<? extends GeneratedJava> aConstructor,
                                                      Function<ParameterPage, String> aResultTransformer, PALStatisticFinder aStatsFinder, PRClassLoader loader) {
        // Instance creation, PAL counting and class loader touching all come from
        // ExecutableRuleContainer.
        super(aAspect, aConstructor, aStatsFinder, loader);
        mResultTransformer = aResultTransformer;
    }

    @Override
    public String invoke(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage step, ParameterPage params) {
        // Takes the counting path, so each invoke adds to the PAL statistics; the call sits
        // outside the try, so its failures propagate without the wrapping below.
        GeneratedJava genJava = this.borrowInstance(runtime.getPega());
        try {
            // A generated class that is not an Activity fails this cast and is reported through
            // the generic handler.
            Activity thisAction = (Activity) genJava;
            thisAction.perform();
            // The result comes from the parameter page as it stands once perform returns, not from
            // the activity itself.
            return mResultTransformer.apply(params);
        } catch (MissingPropertyException mpe) {
            // Missing properties propagate unlogged and unwrapped, keeping their own type for
            // callers.
            throw mpe;
        } catch (Exception aErr) {
            oLog.error("Exception encountered while executing a decision table", aErr);
            final String theMessage;
            // Without a message the text names only the exception class; otherwise it joins the
            // class name and the message with a colon.
            if (aErr.getMessage() == null) {
                theMessage = StringUtils.concat(0, "Encountered a :", aErr.getClass().getName());
            } else {
                theMessage = StringUtils.concat(0, aErr.getClass().getName(), ":", aErr.getMessage());
            }
            throw new PRRuntimeException(StringUtils.concat(0, "LegacyDecisionAspectInvokableRuleContainer.invoke-Exception",
                    "\t", theMessage), aErr);
        } finally {
            // The inherited returnInstance does nothing, so the instance is simply dropped.
            this.returnInstance(genJava);
        }
    }
}
