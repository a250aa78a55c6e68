/*
 * Wraps a reflective constructor of a generated rule class so that each borrow creates a fresh
 * instance, optionally counts the rule in the thread's PAL statistics, and touches the class
 * loader for that class. Unlike its aspect-only parent it reports itself executable, and upgrade
 * returns the container itself because there is nothing left to resolve. Two containers are equal
 * only with the same aspect and the same constructor. The rule handle and checksum are plain
 * mutable fields, set through setters after construction.
 */
package com.lanritec.platform.executionengine.vtable.containers;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.lang.reflect.Constructor;

/**
 * Handles an executable type leaf node.
 */
public class ExecutableRuleContainer extends AspectOnlyRuleContainer {

    private static final String VERSION = ModuleVersion.register(
            "$Id: ExecutableRuleContainer.java 107016 2014-09-30 18:46:34Z PatQuinn $");

    /**
     * The constructor to use to create a new instance of this <code>Activity</code>.
     */
    private final Constructor<GeneratedJava> mConstructor;

    /**
     * Metric collation class
     */
    private final PALStatisticFinder mStatsFinder;

    /**
     * The raw Constructor is stored as Constructor<GeneratedJava> by an unchecked assignment, so
     * the caller must pass a constructor of a GeneratedJava class that accepts a single PegaAPI
     * argument.
     */
    public ExecutableRuleContainer(final String aAspect, final Constructor aConstructor,
            final PALStatisticFinder aStatsFinder, final PRClassLoader loader) {
        super(aAspect, loader);
        this.mConstructor = aConstructor;
        this.mStatsFinder = aStatsFinder;
    }

    @Override
    public int hashCode() {
        // Hashes only the constructor; because equals also requires matching constructors, equal
        // containers still hash alike.
        return this.mConstructor.hashCode();
    }

    @Override
    public boolean equals(final Object aObj) {
        boolean equal = false;
        if (aObj instanceof ExecutableRuleContainer) {
            // Also requires the same aspect through the parent check, which uses instanceof and so
            // accepts any container subtype.
            equal = super.equals(aObj) && this.mConstructor.equals(((ExecutableRuleContainer) aObj).mConstructor);
        }
        return equal;
    }

    @Override
    public GeneratedJava borrowInstance(final PegaAPI aTools) {
        // The interface form always counts the rule in the PAL statistics.
        return this.borrowInstance(aTools, true);
    }

    public GeneratedJava borrowInstance(final PegaAPI aTools, final boolean aIncrementPAL) {

        try {
            // Builds a new instance on every call by passing the tools to the wrapped constructor;
            // a constructor that throws arrives here wrapped in InvocationTargetException.
            final GeneratedJava instance = this.mConstructor.newInstance(aTools);
            if (aIncrementPAL) {
                this.incrementPALStats(aTools, instance);
            }
            // Runs only after the instance exists; touchClassLoader fetches the engine's class
            // loader on first use when none was given at construction.
            this.touchClassLoader(this.getInstanceClassName());
            return instance;
        } catch (final Exception e) {
            // Any failure, including one from the statistics update or the class loader touch, is
            // rethrown unchecked with the implementing class in the message.
            throw new RuntimeException("Unable to instantiate a rule of type " + getInstanceClass(), e);
        }

    }

    @Override
    public Class<? extends GeneratedJava> getInstanceClass() {
        return this.mConstructor.getDeclaringClass();
    }

    @Override
    public VirtualRuleContainer upgrade(final IPRThread aOnThread, final VirtualTableCandidate aCandidate,
            final AssemblyHandler aUsingHandler) {
        // An executable container is already resolved, so the handler and candidate are ignored.
        return this;
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public String toString() {
        return String.format("%s;Executable:%s", super.toString(), this.getInstanceClass());
    }

    @Override
    public String getInstanceClassName() {
        return this.getInstanceClass().getName();
    }

    /**
     * Size guesstimate of this container.
     * 
     * @return the number of bytes.
     */
    @Override
    public int getEstimatedSize() {
        // The parent returns 4 for any subclass, so a plain ExecutableRuleContainer estimates 4 +
        // 4 = 8 bytes.
        return super.getEstimatedSize() + 4;
    }

    @Override
    public VirtualRuleContainer.Behavior getBehavior() {
        return VirtualRuleContainer.Behavior.ALWAYS_EXECUTES_SAME_CLASS;
    }

    /**
     * increment the PAL stats for the rule which is about to execute.
     * 
     * @param aTools Tools.
     * @param instance The new instance of this class which is going to execute.
     */
    protected void incrementPALStats(final PegaAPI aTools, final GeneratedJava instance) {
        // Statistics are skipped when there are no tools or no instance, and for instances that
        // are not FUASupport.
        if (aTools != null) {
            if (instance != null) {
                // For example, an instance reporting three used rules adds 3 to the rules-used
                // count and 1 to the rules-executed count.
                if (instance instanceof FUASupport) {

                    ((PALCount) ((IPAL) aTools.getThread().getPAL()).getStatVal(this.mStatsFinder.getRulesUsed()))
                            .add(((FUASupport) instance).getUsedRules().length);
                    ((PALCount) ((IPAL) aTools.getThread().getPAL()).getStatVal(
                            this.mStatsFinder.getRulesExecuted()))
                            .increment();
                }
            }
        }
    }

    /**
     * Handle and checksum take no part in equals or hashCode, and stay null and 0 until their
     * setters run.
     */
    private String mHandle;
    private int mCheckSum;

    /**
     * @return the ruleHandle
     */
    public String getRuleHandle() {
        return mHandle;
    }

    /**
     * @param aHandle the ruleHandle to set
     */
    public void setRuleHandle(final String aHandle) {
        this.mHandle = aHandle;
    }

    /**
     * @param aCheckSum the ruleChecksum to set
     */
    public void setRuleChecksum(final int aCheckSum) {
        this.mCheckSum = aCheckSum;
    }

    /**
     * @return the ruleChecksum
     */
    public int getRuleChecksum() {
        return mCheckSum;
    }

}
