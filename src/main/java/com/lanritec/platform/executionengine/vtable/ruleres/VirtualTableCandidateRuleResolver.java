/*
 * Declares the operations that resolve a rule key, together with a ruleset list, class name,
 * aspect or root clipboard element, to either a VirtualTableCandidate or one of its
 * VirtualRuleContainer objects. Most operations take a caller-supplied VirtualTableCandidateList,
 * and several declare FirstUseAssemblerException for resolution or assembly failures.
 */
package com.lanritec.platform.executionengine.vtable.ruleres;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.Set;

@Deprecated
public interface VirtualTableCandidateRuleResolver
{

    public abstract VirtualTableCandidate resolveExpression(IExecutable aExecutable, VirtualRuleKey aRuleKey,
            String aRuleSetList, String aRootClass,
            VirtualTableCandidateList aCandidateList) throws FirstUseAssemblerException;

    /**
     * This overload starts from an IExecutable and takes an instance class and assembly
     * parameters; the IPRThread overload below starts from a root element and declares no checked
     * exception.
     */
    public abstract VirtualTableCandidate resolveCandidate(IExecutable aFromExecutable, VirtualRuleKey aRuleKey,
            String aApplicableTo, String aInstanceClass, VirtualTableCandidateList aMemento,
            AssemblyParameters aAssemblyParams) throws FirstUseAssemblerException;

    public abstract String sanatizeAspect(PRThread aThread, ClassDefinition aClassDef, String aAspectKey)
        throws FirstUseAssemblerException;

    public abstract EngineClassDefinition.I fixupObjectClass(ClassDefinition aClassDef, ClipboardPage aRootTreeElement, String aClassName);

    public abstract String getHandleIfTransient(StringMap aRootThread);

    /**
     * An implementation that obtains the container through
     * VirtualTableCandidate.getExecutableContainerFor must pass null assembly parameters there,
     * because that method throws IllegalStateException otherwise. An aspect the candidate does not
     * hold makes that method throw FirstUseAssemblerException.
     */
    public abstract VirtualRuleContainer getContainerFromCandidate(IPRThread aFromPrThread, VirtualRuleKey aRuleKey,
            String aApplicableTo, String aAspect, AssemblyParameters aAssemblyParams,
            VirtualTableCandidate aCandidate) throws FirstUseAssemblerException;

    public abstract VirtualTableCandidate resolveCandidate(IPRThread aFromPrThread, StringMap aRootTreeElement,
            VirtualRuleKey aRuleKey, VirtualTableCandidateList aVTableMemento);

    public abstract VirtualRuleContainer lookupSingleCandidateImpl(StringMap aRootTreeElement, String aRuleSetList,
            String aApplicableTo, String aTransientHandle, VirtualRuleKey aRuleKey,
            VirtualTableCandidateList aCandidateList);

    /**
     * Yields a set of containers, unlike the resolveRule overloads, which each yield a single
     * container.
     */
    public abstract Set<VirtualRuleContainer> resolveModel(IExecutable aFromExecutable, StringMap aRootTreeElement,
            VirtualRuleKey aRuleKey, VirtualTableCandidateList aVTableMemento) throws FirstUseAssemblerException;

    public abstract VirtualRuleContainer resolveRule(IExecutable aFromExecutable, StringMap aRootTreeElement,
            String aRuleSetList, VirtualRuleKey aRuleKey, VirtualTableCandidateList aCandidateList)
        throws FirstUseAssemblerException;

    /**
     * This overload adds an applicable-to class, an aspect and assembly parameters, and takes no
     * ruleset list.
     */
    public abstract VirtualRuleContainer resolveRule(IExecutable aFromExecutable, VirtualRuleKey aRuleKey,
            StringMap aRootTreeElement, String aApplicableTo, String aAspect, VirtualTableCandidateList aCandidateList,
            AssemblyParameters aAssemblyParams) throws FirstUseAssemblerException;

    /**
     * Takes the same arguments as the resolveRule overload above but returns the candidate, so the
     * caller can reach its tenant, checksum and other aspect containers.
     */
    public abstract VirtualTableCandidate resolveRuleAndGetCandidate(IExecutable aFromExecutable,
            VirtualRuleKey aRuleKey, StringMap aRootTreeElement, String aApplicableTo, String aAspect,
            VirtualTableCandidateList aCandidateList, AssemblyParameters aAssemblyParams)
        throws FirstUseAssemblerException;
}
