/*
 * Wraps an ExecutableRuleContainer and forwards every container operation to it. On top of that it
 * adds a function-style invoke that runs the created instance as an Activity and returns null,
 * plus the model queries for trace information and the super-class-model flag. The flag is read
 * from the generated instance's metadata on the first call and cached in a volatile field for
 * later calls. Each method that borrows an instance hands it back through returnInstance in a
 * finally block.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.ModelContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.Map;

/**
 * This class is a bridge that allows old-style models to be managed as a queue of executable actions and then
 * be converted into a simple function-style invokable.
 * <p>
 * This class is <b>deprecated</b>.
 */
@Deprecated
public class LegacyModelAspectInvokableRuleContainer implements InvokableRuleContainer<Object>, ModelContainer {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected static final LogHelper oLog = new LogHelper(LegacyModelAspectInvokableRuleContainer.class);

    /**
     * Used to store if the super class pointer is enabled
     */
    private volatile Boolean mExecutesSuper;

    /**
     * The container that this instance delegates to
     */
    private final ExecutableRuleContainer mDelegate;

    /**
     * Constructor for this instance.
     *
     * @param aDelegate the value to place into the delegate.
     */
    public LegacyModelAspectInvokableRuleContainer(final ExecutableRuleContainer aDelegate) {
        this.mDelegate = aDelegate;
        // Null means the metadata has not been read yet.
        this.mExecutesSuper = null;

    }


    @Override
    public Object invoke(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage step, ParameterPage params) {
        // The delegate's single-argument borrow counts this run in the PAL statistics.
        GeneratedJava instance = this.borrowInstance(runtime.getPega());
        try {
            Activity thisModel = (Activity) instance;
            thisModel.perform();
        } catch (Exception aErr) {
            oLog.error("Exception encountered while executing a data transform", aErr);
            final String theMessage;
            if (aErr.getMessage() == null) {
                theMessage = StringUtils.concat(0, "Encountered a :", aErr.getClass().getName());
            } else {
                // Throwable.toString gives the class name, then ": ", then the message.
                theMessage = aErr.toString();
            }
            throw new PRRuntimeException(StringUtils.concat(0, "LegacyModelAspectInvokableRuleContainer.invoke-Exception",
                    "\t", theMessage), aErr);
        } finally {
            this.returnInstance(instance);
        }

        // data transforms have no meaningful return value
        return null;
    }

    @Override
    public void returnInstance(GeneratedJava aInstance) {
        // Instances are handed back to the delegate that created them.
        this.mDelegate.returnInstance(aInstance);
    }

    @Override
    public GeneratedJava borrowInstance(PegaAPI aTools) {
        return this.mDelegate.borrowInstance(aTools);
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(final com.lanritec.platform.executionengine.runtime.Runtime thisThread) {
        // Also takes the counting borrow, and the generated class must implement FUASupport or the
        // cast throws ClassCastException.
        final GeneratedJava instance = this.borrowInstance(thisThread.getPega());
        try {
            return ((FUASupport) instance).getTraceInfoForUnqualifiedVersion();
        } finally {
            this.returnInstance(instance);
        }
    }

    @Override
    public boolean isCallSuperClassModelEnabled(final PegaAPI aTools) {
        boolean answer = false;
        // Threads arriving before the cache is set may each do the lookup; volatile makes the
        // stored Boolean visible to later readers.
        if (this.mExecutesSuper == null) {
            // Read the flag from the rule metadata once and cache it.
            final GeneratedJava instance = this.mDelegate.borrowInstance(aTools, false);
            try {
                // An instance without metadata, or with null metadata, leaves the answer false,
                // and false is cached as well.
                if (instance instanceof MetadataAvail) {
                    final Map<String, String> metadata = ((MetadataAvail) instance).getMetadata();
                    if (metadata != null) {
                        // Only the .pyCallSuperClassModel metadata entry decides the flag.
                        answer = StringUtils.interpretBoolean(metadata
                                .get(".pyCallSuperClassModel"));
                    }
                }
                // The value is stored only after the lookup completes without throwing, so a
                // failed read is retried on the next call.
                this.mExecutesSuper = answer ? Boolean.TRUE : Boolean.FALSE;
            } finally {
                this.returnInstance(instance);
            }
        } else {
            // The cached Boolean is unboxed, and it is never null on this path.
            answer = this.mExecutesSuper;
        }
        return answer;
    }


    // Delegating methods

    @Override
    public Class<? extends GeneratedJava> getInstanceClass() {
        return mDelegate.getInstanceClass();
    }

    @Override
    public boolean isExecutable() {
        // Replaces the interface default of true with the delegate's answer.
        return mDelegate.isExecutable();
    }

    @Override
    public String getAspect() {
        return mDelegate.getAspect();
    }

    @Override
    public VirtualRuleContainer upgrade(IPRThread aOnThread, VirtualTableCandidate aCandidate, AssemblyHandler aUsingHandler) throws FirstUseAssemblerException {
        // ExecutableRuleContainer.upgrade returns the delegate itself, not this wrapper.
        return mDelegate.upgrade(aOnThread, aCandidate, aUsingHandler);
    }

    @Override
    public String getInstanceClassName() {
        return mDelegate.getInstanceClassName();
    }

    @Override
    public int getEstimatedSize() {
        // Adds 5 to the delegate's estimate; a plain ExecutableRuleContainer delegate gives 8, so
        // 13 in total.
        int estimatedSize = 5;
        estimatedSize += mDelegate.getEstimatedSize();
        return estimatedSize;
    }

    @Override
    public VirtualRuleContainer.Behavior getBehavior() {
        // Behavior is whatever the delegate reports, which is ALWAYS_EXECUTES_SAME_CLASS for
        // ExecutableRuleContainer.
        return mDelegate.getBehavior();
    }

}
