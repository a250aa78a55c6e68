package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.invokedynamic.IdyConfig;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationContext;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.Collection;

public class IdyManagerImpl
        implements IdyManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IdyConfig mConfig;

    private final IdyInstrumentationHandler[] mDescriptorHandlers; // provided by constructor

    /**
     * Kept per thread so classes instrumented at the same time on different threads each see their
     * own current class name.
     */
    private ThreadLocal<String> mCurrentClassName = new ThreadLocal<String>();

    /**
     * The handler order from the collection is kept; the first handler to accept an instruction
     * wins.
     */
    public IdyManagerImpl(IdyConfig aConfig, Collection<IdyInstrumentationHandler> aDescriptorHandlers) {
        mDescriptorHandlers =
                aDescriptorHandlers.toArray(new IdyInstrumentationHandler[aDescriptorHandlers.size()]);
        mConfig = aConfig;
    }

    /**
     * Must run before instrument, since the library handler reads the current class name through
     * its manager.
     */
    @Override
    public void initialize() {
        for (int iii = 0; iii < mDescriptorHandlers.length; iii++) {
            mDescriptorHandlers[iii].setManager(this);
        }
    }

    /**
     * @param aClassBytecode bytecode of the class to instrument
     * @param aClassName     name of the class; null leaves the bytecode unchanged
     * @return the instrumented bytecode, or the original bytecode if instrumentation failed
     */
    @Override
    public byte[] instrument(byte[] aClassBytecode, String aClassName) {
        byte[] result = aClassBytecode;
        if (aClassName != null) {
            try {
                // Set before the reader runs because the field filter compares field owners with
                // this name during the visit.
                mCurrentClassName.set(aClassName); // IdyLibraryCallLinkageHandler uses it to leave field accesses
                                                   // in the owning class unchanged

                ClassReader cr = mConfig.newClassReader(aClassBytecode);

                /**
                 * The ClassWriter computes both the stack frames and the maximum stack and locals sizes.
                 */
                ClassWriter cw = mConfig.newClassWriter(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
                IdyInstrumentationContext instrumentationContext = new IdyInstrumentationContextImpl(this);
                ClassVisitor cv = mConfig.newInvokeDynamicClassVisitor(instrumentationContext, cw);
                // Frames and max sizes are recomputed because rewritten instructions change the
                // stack shape.
                cr.accept(cv, 0);

                result = cw.toByteArray();

            } catch (Exception e) {
                return result;
            } finally {
                // Cleared in every case so a pooled thread does not carry the name over to the
                // next class.
                mCurrentClassName.set(null);
            }
        }
        return result;
    }

    /**
     * @return IdyInstrumentationHandler[]
     */
    public IdyInstrumentationHandler[] getInstrumentationHandlers() {
        return mDescriptorHandlers;
    }

    @Override
    public void noteChange(VirtualRuleKey aKey) {
    }

    @Override
    public String getCurrentClassName() {
        return mCurrentClassName.get();
    }
}
