/*
 * Answers three questions about a page list by running a When rule on each entry's page through
 * the runtime's rule dispatcher: whether any entry matches, where the first match sits, and how
 * many match. All three walk the list in iterator order with the same invocation, differing only
 * in when they stop and what they return.
 */
package com.lanritec.platform.executionengine.internal.intrinsic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.intrinsic.PageListUtility;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;

import java.util.Iterator;

public class PageListUtilityImpl implements PageListUtility
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public boolean isInPageListWhen(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
	                                final RuleHandle predicate,
	                                final ClipboardProperty list,
	                                final ParameterPage params) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			final ClipboardProperty entry = (ClipboardProperty) it.next();
			// The dispatcher is looked up from the runtime for every entry, and the loop stops at
			// the first true, so later entries are never evaluated.
			if (runtime.get(RuleDispatcher.class).invokeBoolean(runtime, predicate, entry.getPageValue(), params, Aspect.When, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int indexInPageListWhen(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
	                               final RuleHandle predicate,
	                               final ClipboardProperty list,
	                               final ParameterPage params) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			final ClipboardProperty entry = (ClipboardProperty) it.next();
			if (runtime.get(RuleDispatcher.class).invokeBoolean(runtime, predicate, entry.getPageValue(), params, Aspect.When, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY)) {
				// Returns the entry's own indexOf value, not a count of entries visited.
				return entry.indexOf();
			}
		}
		// -1 means no entry matched, including when the list is empty.
		return -1;
	}

	@Override
	public int countInPageListWhen(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
	                               final RuleHandle predicate,
	                               final ClipboardProperty list,
	                               final ParameterPage params) {
		// Despite its name this is a running count of matches; e.g. five entries of which the
		// second and fourth match give 2, and the predicate runs on all five since nothing stops
		// early.
		int index = 0;
		Iterator it = list.iterator();
		while (it.hasNext()) {
			final ClipboardProperty entry = (ClipboardProperty) it.next();
			if (runtime.get(RuleDispatcher.class).invokeBoolean(runtime, predicate, entry.getPageValue(), params, Aspect.When, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY)) {
				index++;
			}
		}
		return index;
	}

}
