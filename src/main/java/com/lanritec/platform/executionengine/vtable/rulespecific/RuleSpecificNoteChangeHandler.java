/*
 * Callback through which a strategy reacts to a changed rule handle, given the virtual table, its
 * key and a data access object for follow-up queries.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDataAccessObject;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

@FunctionalInterface
public interface RuleSpecificNoteChangeHandler {

    void noteChange(VirtualTableImpl virtualTable, final String aHandle, VirtualRuleKey aTableKey, VirtualTableDataAccessObject mDAO);
}
