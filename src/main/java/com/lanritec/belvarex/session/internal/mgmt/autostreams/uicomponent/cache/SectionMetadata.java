/*
 * Holds one section's metadata together with a stack of child indexes that tracks the current
 * position while a component tree is walked. Each pushIndexStack opens a nesting level at -1,
 * increment moves it to the next child slot, and popIndexStack closes it, so pushes and pops must
 * be paired. A processed flag marks a section whose metadata came from the cache.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

import java.util.Deque;
import java.util.LinkedList;

public class SectionMetadata {

	private static final String VERSION = ModuleVersion.register("$Id$");

	private String uniqueHash;
	private IUIComponentMetadata metadata;
	private boolean hasVisibilityCondition = false;
	private boolean hasSectionIncludes = false;
	private boolean isNonTemplate = false;
	private Deque<Integer> indexStack = new LinkedList<>();
	private boolean isProcessed = false;

	public SectionMetadata(String uniqueHash, IUIComponentMetadata metadata) 
	{
		super();
		this.uniqueHash = uniqueHash;
		this.metadata = metadata;
	}

	public void setHasVisibilityConditionStatus(boolean hasVisibilityCondition)
	{
		this.hasVisibilityCondition = hasVisibilityCondition;
	}

	public void setHasSectionIncludesStatus(boolean hasSectionIncludes)
	{
		this.hasSectionIncludes = hasSectionIncludes;
	}

	public void setIsNonTemplateStatus(boolean isNonTemplate)
	{
		this.isNonTemplate = isNonTemplate;
	}

	public IUIComponentMetadata getMetadata() 
	{
		return metadata;
	}

	public String getUniqueHash() {
		return uniqueHash;
	}

	/**
	 * Starts at -1 so that the first increment yields 0, the index of the first child.
	 */
	public void pushIndexStack(){
		indexStack.push(-1);
	}

	public int popIndexStack() {
		return indexStack.pop();
	}

	/**
	 * Needs a prior pushIndexStack, since pop on an empty LinkedList throws
	 * NoSuchElementException. Returns the new value: a top of -1 becomes 0, and 0 is returned.
	 */
	public int increment() {
		int index = indexStack.pop();
		indexStack.push(++index);
		return index;
	}

	public int decrement() {
		if (indexStack.isEmpty()) {
			// nothing to decrement when pushes and pops are not paired
			return -1;
		} else {
			int index = indexStack.pop();
			indexStack.push(--index);
			return index;
		}
	}

	public int peekIndex() {
		return indexStack.peek();
	}

	public boolean isProcessed() {
		return isProcessed;
	}

	public void markProcessed() {
		isProcessed = true;
	}

	// Returns the index one level below the top, or the top index if there is only one level.
	public int getParentIndex() {
		if (indexStack.isEmpty()) {
			return -1;
		}
		int ccStack = indexStack.pop();
		if (indexStack.isEmpty()) {
			indexStack.push(ccStack);
			return ccStack;
		}
		int pcStack = indexStack.peek();
		indexStack.push(ccStack);
		return pcStack;
	}
}
