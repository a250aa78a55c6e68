package com.lanritec.platform.executionengine.vtable.containers;

import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Used to wrap a Rule.
 */
public interface VirtualRuleContainer extends RuleContainer {
	/**
	 * Determines if this container references an instance which supports
	 * an execution, or if it is aspect only and requires additional resolution
	 * in order to obtain an instance
	 * 
	 * @return true if an instance is found, false otherwise
	 */
	public boolean isExecutable();
	
	/**
	 * Obtains the assigned aspect for this instance, orignally used to
	 * find it.
	 * 
	 * @return the aspect to access.
	 */
	public String getAspect();
	
	/**
	 * Upgrade an existing container to an alternate type.
	 * 
	 * @param aOnThread the thread which can be used to obtain metadata assemblies.
	 * @param aCandidate the cnadidate table which is getting built out (or holds it).
	 * @param aUsingHandler the assembly factory to use to generate.
	 * 
	 * @return the newly constructed/retrieved result.
	 */
	public VirtualRuleContainer upgrade(IPRThread aOnThread,
			VirtualTableCandidate aCandidate, AssemblyHandler aUsingHandler) throws FirstUseAssemblerException;
	
	/**
	 * Obtains the (DOTTED!) name of the class which implements this method.
	 * 
	 * @return the absolute path
	 */
	public String getInstanceClassName();
	
	/**
	 * Size guesstimate of this container.
	 * 
	 * @return the number of bytes.
	 */
	public int getEstimatedSize();
	
	/**
	 * Obtains the behavior of this container.
	 * 
	 * @return the behavior key for the rule.
	 */
	public VirtualRuleContainer.Behavior getBehavior();
	
	/**
	 * How the executions of a container relate to the class that implements it.
	 */
	public enum Behavior {
		/** Aspect only: an instance must be resolved before anything executes. */
		NOT_EXECUTABLE,
		/** Every execution runs the same implementing class. */
		ALWAYS_EXECUTES_SAME_CLASS,
		/** Executions may run different implementing classes (state dependent). */
		MAY_EXECUTE_DIFFERENT_CLASSES
	}

}
