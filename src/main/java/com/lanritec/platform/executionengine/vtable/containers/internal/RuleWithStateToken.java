/*
 * Wraps an executable container together with a state token. Instance handling, aspect, class name
 * and invocation are all forwarded to the delegate, while whether it may run comes from the token.
 * upgrade does not reuse the wrapper. It asks the assembly handler to load a container for the
 * delegate's aspect and class name. The behavior is reported as MAY_EXECUTE_DIFFERENT_CLASSES.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

public class RuleWithStateToken implements VirtualRuleContainer, InvokableRuleContainer {

    private static final String VERSION = ModuleVersion.register("$Id: RuleWithStateToken.java 96446 2014-07-03 16:08:38Z DevUserTwo $");

    /**
     * Read on every isExecutable call; it is the only thing this wrapper decides on its own.
     */
    private final VirtualRuleKeyStateToken mStateToken;
    /**
     * Final and never replaced, so the result of upgrade is a separate container and not a changed
     * wrapper.
     */
    private final ExecutableRuleContainer mDelegate;

    public RuleWithStateToken(ExecutableRuleContainer aDelegate, VirtualRuleKeyStateToken aStateToken) {
        mStateToken = aStateToken;
        mDelegate = aDelegate;
    }

    @Override
    public void returnInstance(GeneratedJava aInstance) {
        mDelegate.returnInstance(aInstance);
    }

    @Override
    public GeneratedJava borrowInstance(PegaAPI aTools) {
        return mDelegate.borrowInstance(aTools);
    }

    @Override
    public Class<? extends GeneratedJava> getInstanceClass() {
        return mDelegate.getInstanceClass();
    }

    @Override
    public boolean isExecutable() {
        // Unlike SingletonRuleContainer, which always answers true, executability here is asked of
        // the token each time.
        return mStateToken.isValid();
    }

    @Override
    public String getAspect() {
        return mDelegate.getAspect();
    }

    @Override
    public VirtualRuleContainer upgrade(IPRThread aOnThread, VirtualTableCandidate aCandidate, AssemblyHandler aUsingHandler) throws FirstUseAssemblerException {
        // The token is not consulted. The handler is given the delegate's aspect and instance
        // class name, and whatever container it returns is used in place of this wrapper.
        return aUsingHandler.loadForAspect(aOnThread, aCandidate, getAspect(), getInstanceClassName());
    }

    @Override
    public String getInstanceClassName() {
        return mDelegate.getInstanceClassName();
    }

    @Override
    public int getEstimatedSize() {
        // Adds 9 for this wrapper's two reference fields on top of the delegate's own estimate.
        return 9 + mDelegate.getEstimatedSize();
    }

    @Override
    public Behavior getBehavior() {
        // Callers must not assume one fixed class, since upgrade may yield a container with a
        // different loaded class.
        return Behavior.MAY_EXECUTE_DIFFERENT_CLASSES;
    }

    @Override
    public Object invoke(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage step, ParameterPage params) {
        // The delegate must implement InvokableRuleContainer or this cast fails; its result comes
        // back as it is.
        return ((InvokableRuleContainer)mDelegate).invoke(runtime, step, params);
    }

    /**
     * Package-private, so code in this package can reach the wrapped container directly.
     */
    ExecutableRuleContainer getDelegate() {
        return mDelegate;
    }
}
