package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.AspectOnlyRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Implements a class name leaf node.
 */
public class ClassNameRuleContainer extends AspectOnlyRuleContainer {

    private static final String VERSION = ModuleVersion.register(
            "$Id: ClassNameRuleContainer.java 96446 2014-07-03 16:08:38Z ChrisHolt $");

    private static final String GENERATED_PACKAGE_PREFIX = "com.belvarex.generated.";

    /**
     * Storage for the class name.
     */
    private final String mClassNameSuffix;

    /**
     * Construct this object
     * 
     * @param aAspect the aspect associated with this instance.
     * @param aPackage the package name associated with this instance.
     * @param aClassName the class name associated with this instance.
     */
    public ClassNameRuleContainer(final String aAspect, final String aPackage, final String aClassName) {
        super(aAspect);
        StringBuilder builder = StringBuilderFactory.acquire();
        try {
            // Keep only the part of the package after the generated prefix, followed by the class name.
            builder.append(aPackage, GENERATED_PACKAGE_PREFIX.length(), aPackage.length()).append('.')
                    .append(aClassName);
            this.mClassNameSuffix = builder.toString();
        }
        finally {
            StringBuilderFactory.release(builder);
        }
    }

    @Override
    public VirtualRuleContainer upgrade(final IPRThread aOnThread, final VirtualTableCandidate aCandidate,
                                        final AssemblyHandler aUsingHandler) throws FirstUseAssemblerException {
        // Loads the named generated class for the aspect rather than looking it up by aspect
        // alone.
        return aUsingHandler.loadForAspect(aOnThread, aCandidate, this.getAspect(), this.getInstanceClassName());
    }

    @Override
    public int hashCode() {
        // Equal containers share the same suffix, so hashing only the suffix is consistent with
        // equals.
        return this.mClassNameSuffix.hashCode();
    }

    @Override
    public boolean equals(final Object aObj) {
        boolean equal = false;
        if (aObj instanceof ClassNameRuleContainer) {
            equal = super.equals(aObj) && this.mClassNameSuffix.equals(((ClassNameRuleContainer) aObj).mClassNameSuffix);
        }
        return equal;
    }

    @Override
    public String toString() {
        return String.format("%s;Class:%s", super.toString(), this.mClassNameSuffix);
    }

    @Override
    public String getInstanceClassName() {
        // Re-adds the prefix stripped in the constructor, e.g. package "com.belvarex.generated.a"
        // with class "B" yields "com.belvarex.generated.a.B".
        return "com.belvarex.generated." + this.mClassNameSuffix;
    }
}
