/*
 * Evaluates a when-condition on a generated instance borrowed from the per-thread pool of the
 * parent container. It tells the runtime a when is about to be evaluated, then casts the instance
 * to WhenBlock and returns the result of evaluate. A ChainingException passes through unchanged.
 * Any other exception is logged and rethrown wrapped as an IndeterminateConditionalException.
 * After a successful borrow, the instance goes back to the pool in the finally block on every
 * path.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WhenBlock;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;

import java.lang.reflect.Constructor;

@Deprecated
public class LegacyWhenAspectInvokableRuleContainer<T> extends ReusableRuleContainer implements InvokableRuleContainer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected static final LogHelper oLog = new LogHelper(LegacyWhenAspectInvokableRuleContainer.class);

    public LegacyWhenAspectInvokableRuleContainer(String aAspect, Constructor<GeneratedJava> aConstructor,
                                                  PRClassLoader classLoaderForPeeking, PALStatisticFinder aStatsFinder) {
        super(aAspect, aConstructor, classLoaderForPeeking, aStatsFinder);
    }

    @Override
    public Object invoke(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage step, final ParameterPage params) {
            // The borrow sits outside the try, so if borrowing fails there is no instance to hand
            // back and returnInstance is not called.
            GeneratedJava genJava = borrowInstance(runtime.getPega());
            try {
                // The generated class must implement FUASupport and WhenBlock; a failed cast is a
                // plain exception and ends up wrapped by the generic catch below.
                runtime.getPega().beforeEvaluateWhen(((FUASupport) genJava).getTraceInfoForUnqualifiedVersion());
                WhenBlock when = (WhenBlock)genJava;
                return when.evaluate();
            } catch (ChainingException aErr) {
                throw aErr;
            } catch (Exception aErr) {
                oLog.error("Exception", aErr);
                String message;
                // With no message, only the exception's class name goes into the report.
                if (aErr.getMessage() == null) { // no message available, report the exception class only
                    message = StringUtils.concat(0, "Encountered a :", aErr.getClass().getName());
                } else {
                    message = StringUtils.concat(0, aErr.getClass().getName(), ":", aErr.getMessage());
                }
                // The original exception is kept as the cause, and the text starts with a fixed
                // tag and a tab before the detail.
                throw new IndeterminateConditionalException(StringUtils.concat(0, "LegacyWhenAspectInvokableRuleContainer.invoke-Exception", "\t", message), aErr);
            } finally {
                // Runs after evaluate has produced its value, or after an exception has been
                // rethrown.
                returnInstance(genJava);
            }
    }
}
