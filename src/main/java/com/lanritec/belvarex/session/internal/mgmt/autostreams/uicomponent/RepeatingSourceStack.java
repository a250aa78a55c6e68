/*
 * Holds one stack of source reference strings per thread, reached through getInstance, with the
 * innermost repetition on top. push, pop and peek go straight to the deque.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Deque;
import java.util.LinkedList;

/**
 * The repeating sources (page lists and groups a grid, repeat or list renders from) open on the
 * current Java thread, innermost on top: RepeatingUIComponent pushes its context when it begins
 * and pops it when it ends; components check it to know whether they render inside a
 * repetition.
 */
public final class RepeatingSourceStack
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private static final ThreadLocal<RepeatingSourceStack> INSTANCE = new ThreadLocal<RepeatingSourceStack>() {
		@Override
		protected RepeatingSourceStack initialValue() {
			return new RepeatingSourceStack();
		}
	};

	/** A LinkedList, as the expression evaluator's repeating stack, since a context may be null. */
	private final Deque<String> sources = new LinkedList<String>();

	private RepeatingSourceStack() {
	}

	public static RepeatingSourceStack getInstance() {
		return INSTANCE.get();
	}

	public boolean isEmpty() {
		return sources.isEmpty();
	}

	public void push(String sourceReference) {
		sources.push(sourceReference);
	}

	public String pop() {
		// Throws NoSuchElementException when nothing is open, so every pop needs an earlier
		// matching push.
		return sources.pop();
	}

	/**
	 * Answers null both when the stack is empty and when the top context is null; only isEmpty
	 * tells the two apart.
	 */
	public String peek() {
		return sources.peek();
	}
}
